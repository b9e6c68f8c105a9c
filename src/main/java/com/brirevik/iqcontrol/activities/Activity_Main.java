/*
 * Launcher screen that asks for runtime permissions and opens the Bluetooth or SMS control
 * screens. On Android versions above Lollipop MR1, it requests the permissions listed in
 * Permission.PERMISSIONS unless they are already held. Each button starts its screen as a new
 * activity.
 */
package com.brirevik.iqcontrol.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brirevik.iqcontrol.R;
import com.brirevik.iqcontrol.permissions.Permission;

public class Activity_Main extends Activity
{
  public Activity_Main()
  {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Log.i("Activity_Main", "onCreate()");
    // Runtime permission prompts exist from API 23, the first level above LOLLIPOP_MR1, so older
    // devices skip the request.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
      requestRuntimePermissions();
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
  }

  @Override
  protected void onDestroy()
  {
    Log.i("Activity_Main", "onDestroy()");
    super.onDestroy();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if (id == R.id.action_settings)
    {
      // The settings item is consumed with no action.
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void OnBtnClicked_Main_Button_Bluetooth(View View)
  {
    Log.i("Activity_Main", "OnBtnClicked_Main_Button_Bluetooth()");
    startActivity(new Intent(this, Activity_MainBT.class));
  }

  public void OnBtnClicked_Main_Button_SMS(View View)
  {
    Log.i("Activity_Main", "OnBtnClicked_Main_Button_GSMSMS()");
    startActivity(new Intent(this, Activity_MainSMS.class));
  }

  private void requestRuntimePermissions() {
    if (!Permission.alreadyHavePermissions(this)) {
      ActivityCompat.requestPermissions(this, Permission.PERMISSIONS, 101);
    }
  }

  /**
   * The grant results are only passed to the superclass, and nothing on this screen reacts to a
   * refusal.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
