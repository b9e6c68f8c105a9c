package com.brirevik.iqcontrol.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * The run-time permissions that the manifest asks for: Bluetooth discovery needs the fine location
 * from API 29, SMS is sent and received, and files are read from and written to the public
 * Downloads folder.
 */
public class Permission {
  public static final String[] PERMISSIONS = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.SEND_SMS,
    Manifest.permission.RECEIVE_SMS,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  public static boolean alreadyHavePermissions(Context context) {
    for (String permission : PERMISSIONS) {
      if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
