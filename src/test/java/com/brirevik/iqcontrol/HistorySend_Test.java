/*
 * Tests HistorySend, the fixed ring of fifty sent texts: Set takes a stored array (empty or null
 * gives fifty empty slots) and resumes writing after the stored items, while Add drops
 * case-insensitive duplicates and wraps to slot 0 once all fifty are full.
 */
package com.brirevik.iqcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/**
 * The ring of sent texts behind the suggestions: its empty slots, its write position, its duplicate
 * rule and its wrap.
 */
public class HistorySend_Test
{
  @Test
  public void Set_GivesFiftySlotsAndContinuesAfterTheStoredItems()
  {
    HistorySend history = new HistorySend();
    // An empty stored array still yields fifty slots, filled with empty strings rather than null.
    history.Set(new String[0]);
    assertEquals(50, history.Get().length);
    assertEquals("", history.Get()[49]);

    String[] stored = new String[50];
    Arrays.fill(stored, "");
    stored[0] = "A";
    stored[1] = "B";
    history.Set(stored);
    // With A and B in slots 0 and 1, the next write lands in slot 2.
    history.Add("C");
    assertArrayEquals(new String[]{"A", "B", "C", ""}, Arrays.copyOf(history.Get(), 4));
  }

  @Test
  public void Add_SkipsDuplicatesIgnoringCaseAndWrapsAfterFifty()
  {
    HistorySend history = new HistorySend();
    history.Set(null);
    history.Add("status");
    // Equal to "status" ignoring case, so it is skipped and TURNON takes slot 1.
    history.Add("STATUS");
    history.Add("TURNON");
    assertArrayEquals(new String[]{"status", "TURNON", ""}, Arrays.copyOf(history.Get(), 3));

    // i runs from 2 to 49 and fills slots 2 to 49, so NEW must wrap to slot 0 while C49 stays in
    // slot 49.
    for (int i = 2; i < 50; i++) history.Add("C" + i);
    history.Add("NEW");
    assertEquals("NEW", history.Get()[0]);
    assertEquals("C49", history.Get()[49]);
  }
}
