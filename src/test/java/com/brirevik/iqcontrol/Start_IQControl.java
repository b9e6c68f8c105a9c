package com.brirevik.iqcontrol;

import android.widget.Button;

import com.brirevik.iqcontrol.activities.Activity_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric does the host's part, making the app from its manifest and launching
 * Activity_Main, and this prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start_IQControl
{
  @Test
  public void Start()
  {
    Activity_Main activity = Robolectric.setupActivity(Activity_Main.class);
    System.out.println("Application: " + Application_IQControl.GetInstance().getClass().getSimpleName());
    System.out.println("Screen: " + activity.getClass().getSimpleName());
    System.out.println("  [" + ((Button) activity.findViewById(R.id.Main_Button_Bluetooth)).getText() + "]");
    System.out.println("  [" + ((Button) activity.findViewById(R.id.Main_Button_SMS)).getText() + "]");
  }
}
