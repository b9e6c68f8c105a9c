/*
 * Launches Activity_Main under Robolectric and checks the permission request it makes on start. It
 * then clicks each of its two buttons and builds the screen named by the resulting intent.
 */
package com.brirevik.iqcontrol.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.brirevik.iqcontrol.Application_IQControl;
import com.brirevik.iqcontrol.R;
import com.brirevik.iqcontrol.permissions.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app starts, asks for its permissions, and its two buttons open the Bluetooth and SMS screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_Main_Test
{
  @Test
  public void Start_OpensBluetoothAndSMSScreens()
  {
    // Robolectric creates the application class named in the manifest, so this confirms
    // Application_IQControl is the one in use.
    assertEquals(Application_IQControl.class, RuntimeEnvironment.getApplication().getClass());
    Activity_Main activity = Robolectric.setupActivity(Activity_Main.class);
    ShadowActivity shadow = shadowOf(activity);

    // The last permission request must carry code 101 and exactly the entries of
    // Permission.PERMISSIONS, in the same order.
    ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
    assertEquals(101, request.requestCode);
    assertArrayEquals(Permission.PERMISSIONS, request.requestedPermissions);

    ((Button) activity.findViewById(R.id.Main_Button_Bluetooth)).performClick();
    // getNextStartedActivity removes the intent it returns, so the later call sees only the intent
    // from the SMS button.
    Intent intent = shadow.getNextStartedActivity();
    assertEquals(Activity_MainBT.class.getName(), intent.getComponent().getClassName());
    // Building and setting up the target activity from the intent shows the screen can actually
    // start.
    assertNotNull(Robolectric.buildActivity(Activity_MainBT.class, intent).setup().get());

    ((Button) activity.findViewById(R.id.Main_Button_SMS)).performClick();
    intent = shadow.getNextStartedActivity();
    assertEquals(Activity_MainSMS.class.getName(), intent.getComponent().getClassName());
    assertNotNull(Robolectric.buildActivity(Activity_MainSMS.class, intent).setup().get());
  }
}
