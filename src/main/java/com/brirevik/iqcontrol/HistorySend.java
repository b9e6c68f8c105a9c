/*
 * Keeps a fixed-size ring of recently sent strings. Set loads a saved array, or blank slots when
 * it is null or the wrong length, and puts the write position at the first empty slot. Add writes
 * new items there and wraps to the start so the oldest are overwritten. Get returns the live
 * backing array.
 */
package com.brirevik.iqcontrol;

public class HistorySend
{
  private String []      m_ArrayString    = null;
  private int            m_ArrayStringIdx = 0;
  
  public HistorySend()
  {
  }
  
  public void Set(String []ArrayString)
  {
    int               Idx;
 
    m_ArrayString    = ArrayString;
    if (m_ArrayString != null)
    {
      if (m_ArrayString.length != Application_IQControl.C_HistorySendNumItems)
      {
        m_ArrayString = new String [Application_IQControl.C_HistorySendNumItems];
        for (Idx = 0; Idx < m_ArrayString.length; Idx ++)
        {
          m_ArrayString[Idx] = "";
        }
      }
    }
    else
    { //Don't allow NULL
      m_ArrayString = new String [Application_IQControl.C_HistorySendNumItems];
      for (Idx = 0; Idx < m_ArrayString.length; Idx ++)
      {
        m_ArrayString[Idx] = "";
      }
    }
    //Next write position is the first empty slot
    m_ArrayStringIdx = 0;
    for (Idx = 0; Idx < m_ArrayString.length; Idx ++)
    {
      if (m_ArrayString[Idx] == "")
      {
        m_ArrayStringIdx = Idx;
        break;
      }
    }
  }

  public String []Get()
  {
    return m_ArrayString;
  }

  /**
   * Skips an item that equals, ignoring case, one stored before the write position. With 4 slots
   * and position 3, a new item lands in slot 3 and the position wraps to 0.
   */
  public void Add(String Item)
  {
    int           Idx;

    for (Idx = 0; Idx < m_ArrayStringIdx; Idx ++)
    {
      if (m_ArrayString[Idx].equalsIgnoreCase(Item))
      {
        break;
      }
    }
    if (Idx >= m_ArrayStringIdx)
    {
      m_ArrayString[m_ArrayStringIdx] = Item;
      m_ArrayStringIdx ++;
      if (m_ArrayStringIdx == m_ArrayString.length)
      {
        m_ArrayStringIdx = 0;
      }
    }
  }
}
