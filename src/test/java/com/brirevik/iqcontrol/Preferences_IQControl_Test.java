/*
 * Checks that a string array kept in preferences as one text survives a round trip: each slot is
 * written followed by "|", with null written as empty, and reading splits that text back into
 * slots.
 */
package com.brirevik.iqcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "|" separated string arrays that keep the history of sent texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Preferences_IQControl_Test
{
  @Test
  public void StringArray_RoundTripKeepsEmptyAndNullSlots()
  {
    Context context = RuntimeEnvironment.getApplication();
    // A key that was never set reads back as an empty array, not null.
    assertArrayEquals(new String[0], Preferences_IQControl.StringArray_Get(context, "Key"));

    Preferences_IQControl.StringArray_Set(context, "Key", new String[]{"a", null, "", "b"});
    // Four slots give four separators; the empty piece after the last "|" is not returned on
    // reading, so four slots come back.
    assertEquals("a|||b|", Preferences_IQControl.String_Get(context, "Key", null));
    assertArrayEquals(new String[]{"a", "", "", "b"}, Preferences_IQControl.StringArray_Get(context, "Key"));

    Preferences_IQControl.StringArray_Set(context, "Key", null);
    // A hand-written value with no trailing separator still reads as two slots.
    Preferences_IQControl.String_Set(context, "Key", "a|b");
    assertArrayEquals(new String[]{"a", "b"}, Preferences_IQControl.StringArray_Get(context, "Key"));
  }
}
