/*
 * Stores and reads app settings in one private SharedPreferences file. String_Set and String_Get
 * handle single values under the key constants declared here. StringArray_Set joins an array into
 * one string, with '|' after each element, and saves it through String_Set. StringArray_Get reads
 * that string back through String_Get and splits it again. The constants group keys and default
 * command texts by the screen that uses them.
 */
package com.brirevik.iqcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Preferences_IQControl
{
  ////////////////////////////////////////////////
  // MainSMS activity //////////////////////////
  //////////////////////////////////////////////
  //Preferences keys
  public final static String                     C_Preferences_Key_MainSMS_TelephoneNumber    = "";
  public final static String                     C_Preferences_Key_MainSMS_HistorySend        = "SMSHistorySend";

  //MainSMS activity //////////////////////////
  
  ////////////////////////////////////////////////
  // QuickControl activity //////////////////////////
  //////////////////////////////////////////////
  public final static String                     C_Preferences_DefVal_QuickControl_Status     = "STATUS";
  public final static String                     C_Preferences_DefVal_QuickControl_TurnOn    = "TURNON";
  public final static String                     C_Preferences_DefVal_QuickControl_TurnOff   = "TURNOFF";
  public final static String                     C_Preferences_DefVal_QuickControl_Restart   = "RESTART";

  //SMS
  public final static String                     C_Preferences_Key_QuickControl_SMSStatus   = "SMSStatus";
  public final static String                     C_Preferences_Key_QuickControl_SMSTurnOn   = "SMSTurnOn";
  public final static String                     C_Preferences_Key_QuickControl_SMSTurnOff  = "SMSTurnOff";
  public final static String                     C_Preferences_Key_QuickControl_SMSRestart  = "SMSRestart";
  //BT
  public final static String                     C_Preferences_Key_QuickControl_BTStatus    = "BTStatus";
  public final static String                     C_Preferences_Key_QuickControl_BTTurnOn    = "BTTurnOn";
  public final static String                     C_Preferences_Key_QuickControl_BTTurnOff   = "BTTurnOff";
  public final static String                     C_Preferences_Key_QuickControl_BTRestart   = "BTRestart";
  
  //QuickControl activity //////////////////////////
  
  
  ////////////////////////////////////////////////
  // MainBT activity //////////////////////////
  //////////////////////////////////////////////
  //Preferences keys
  public final static String                     C_Preferences_Key_MainBT_HistorySend        = "BTHistorySend";
  public final static String                     C_Preferences_Key_FileName_DownloadConfiguration  = "FileName_DownloadConfiguration";
  public final static String                     C_Preferences_Key_FileName_DownloadCommands       = "FileName_DownloadCommands";
  public final static String                     C_Preferences_Key_FileName_DownloadLogEvents      = "FileName_DownloadLogEvents";

  //MainBT activity //////////////////////////
  
  
  ////////////////////////////////////////////////
  // VARIOUS //////////////////////////
  //////////////////////////////////////////////
  private static final String                    C_Preferences_IQControl_Name                 = "Preferences_IQControl";
  
  /**
   * MODE_PRIVATE opens the private preferences file. commit() writes synchronously before returning.
   */
  public static void String_Set(Context Context, String Key, String Value)
  {
    SharedPreferences Preferences;
    SharedPreferences.Editor Editor;
    
    Preferences = Context.getSharedPreferences(
      C_Preferences_IQControl_Name, Context.MODE_PRIVATE);
    Editor = Preferences.edit();
    Editor.putString(Key, Value);
    Editor.commit();
  }

  /**
   * A null array returns at once, so the value saved earlier stays. A null element is stored as an
   * empty item. Items must not contain '|', since it is the separator. For example, {"a", null,
   * "b"} is saved as "a||b|".
   */
  public static void StringArray_Set(Context Context, String Key, String []StringArray)
  {
    int                i;
    String             SaveString = "";
    
    if (StringArray == null)
    {
      return;
    }
    for (i = 0; i < StringArray.length; i ++)
    {
      if (StringArray[i] != null)
      {
        SaveString += StringArray[i];
      }
      // Appended after every element, including the last, so the number of elements equals the
      // number of separators.
      SaveString += "|";
    }
    String_Set(Context, Key, SaveString);
    Log.i("StringArray_Set()", SaveString);
  }
  
  /**
   * Opens the same named file as String_Set and returns DefValue when Key has no entry.
   */
  public static String String_Get(Context Context, String Key, String DefValue)
  {
    SharedPreferences Preferences;
    
    Preferences = Context.getSharedPreferences(
      C_Preferences_IQControl_Name, Context.MODE_PRIVATE);
    return Preferences.getString(Key, DefValue);
  }
  
  /**
   * Rebuilds the array saved by StringArray_Set. A missing key reads as "", which gives an empty
   * array, not null.
   */
  public static String []StringArray_Get(Context Context, String Key)
  {
    int                i0;
    int                i1;
    int                Len;
    List<String>       Array     = new ArrayList<String>();
    String             SaveString;
    
    SaveString = String_Get(Context, Key, "");
    Len = SaveString.length();
    i0  = 0;
    // Tracing "a||b|" (length 5): the '|' at 1 gives "a" and i0=2; the '|' at 2 equals i0 and
    // gives ""; the '|' at 4 gives "b" and i0=5. That ends the loop, so the trailing separator
    // adds no item and three items come back.
    while (i0 < Len)
    {
      i1 = SaveString.indexOf("|", i0);
      // Text after the last separator is kept as a final item, so a value without a trailing '|'
      // still yields its tail.
      if (i1 < 0)
      {
        Array.add(SaveString.substring(i0));
        break;
      }
      else if (i1 == i0)
      {
        Array.add("");
      }
      else
      {
        Array.add(SaveString.substring(i0, i1));
      }
      i0 = i1 + 1;
    }
    String [] ArrayS = Array.toArray(new String[0]);
    Log.i("StringArray_Get()", (ArrayS == null) ? "NULL" : Integer.toString(ArrayS.length));
    return ArrayS;
  }
}
