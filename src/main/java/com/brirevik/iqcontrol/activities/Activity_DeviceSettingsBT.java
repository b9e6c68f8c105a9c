/*
 * Screen of actions on the selected Bluetooth device; it ends by handing back a chosen transfer.
 * Each upload button clears the selected file, records a mode and a file extension in the shared
 * application object, and opens the file picker. Each download button records a mode and asks for
 * a file name in a dialog. The activity returns RESULT_OK and finishes only once a file is set,
 * leaving the mode and file in the application object. Backing out resets the mode.
 */
package com.brirevik.iqcontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.brirevik.iqcontrol.Application_IQControl;
import com.brirevik.iqcontrol.Preferences_IQControl;
import com.brirevik.iqcontrol.R;
import com.brirevik.iqcontrol.dialogs.DialogFragment_EditText;

import java.io.File;

import static com.brirevik.iqcontrol.dialogs.DialogFragment_Types.*;

public class Activity_DeviceSettingsBT extends FragmentActivity
  implements DialogFragment_EditText.DialogFragment_EditTextListener
{
  /**
   * Request code that onActivityResult matches to recognise the file picker's answer.
   */
  public final static int        C_ResultRequestCode_FileNameSelect = 2345;
  
  Application_IQControl            m_App;
  
  public Activity_DeviceSettingsBT()
  {
    // Taken in the constructor, so the shared application state is available to every callback,
    // including onResume.
    m_App = Application_IQControl.GetInstance();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Log.i("Activity_DeviceSettingsBT", "onCreate()");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_devicesettingsbt);
  }

  @Override
  protected void onDestroy()
  {
    Log.i("Activity_DeviceSettingsBT", "onDestroy()");
    super.onDestroy();
  }
  
  @Override
  protected void onResume()
  {
    TextView         TextViewInfoDevice;
    
    Log.i("Activity_DeviceSettingsBT", "onResume()");
    super.onResume();
    TextViewInfoDevice = findViewById(R.id.DeviceSettingsBT_TextView_Info_Device);
    // Assumes a device was selected before this screen opened, because getName is called on it
    // without a null check.
    TextViewInfoDevice.setText(m_App.BTSelectedDevice_Get().getName());
  }

  @Override
  protected void onPause()
  {
    Log.i("Activity_DeviceSettingsBT", "onPause()");
    super.onPause();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_devicesettingsbt, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();
    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings)
    {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void OnBtnClicked_DeviceSettingsBT_Button_UpgradeFirmware(View View)
  {
    Log.i("Activity_DeviceSettingsBT", "OnBtnClicked_DeviceSettingsBT_Button_UpgradeFirmware()");
    // Cleared first so a file left from an earlier selection cannot pass the check in
    // onActivityResult. The other upload buttons follow the same order with their own modes and
    // extensions.
    m_App.BTSelectedFile_Set(null);
    m_App.BTDownloadUploadMode_Set(Application_IQControl.C_BTDownloadUploadMode_UpgradeFirmware);
    m_App.SelectFileNameExt_Set(Activity_SelectFileName.C_SelectFileNameExt_BIN);
    startActivityForResult(new Intent(this, Activity_SelectFileName.class), C_ResultRequestCode_FileNameSelect);
  }

  /**
   * Same sequence as the firmware button, for IVR files.
   */
  public void OnBtnClicked_BTDeviceSettings_Button_UploadNewIVR(View View)
  {
    Log.i("Activity_DeviceSettingsBT", "OnBtnClicked_BTDeviceSettings_Button_UploadNewIVR()");
    m_App.BTSelectedFile_Set(null);
    m_App.BTDownloadUploadMode_Set(Application_IQControl.C_BTDownloadUploadMode_UploadNewIVR);
    m_App.SelectFileNameExt_Set(Activity_SelectFileName.C_SelectFileNameExt_IVR);
    startActivityForResult(new Intent(this, Activity_SelectFileName.class), C_ResultRequestCode_FileNameSelect);
  }

  public void OnBtnClicked_DeviceSettingsBT_Button_UploadSecurityList(View View)
  {
    Log.i("Activity_DeviceSettingsBT", "OnBtnClicked_DeviceSettingsBT_Button_UploadSecurityList()");
    m_App.BTSelectedFile_Set(null);
    m_App.BTDownloadUploadMode_Set(Application_IQControl.C_BTDownloadUploadMode_UploadSecurityList);
    m_App.SelectFileNameExt_Set(Activity_SelectFileName.C_SelectFileNameExt_SEC);
    startActivityForResult(new Intent(this, Activity_SelectFileName.class), C_ResultRequestCode_FileNameSelect);
  }

  public void OnBtnClicked_DeviceSettingsBT_Button_UploadConfiguration(View View)
  {
    Log.i("Activity_DeviceSettingsBT", "OnBtnClicked_DeviceSettingsBT_Button_UploadConfiguration()");
    m_App.BTSelectedFile_Set(null);
    m_App.BTDownloadUploadMode_Set(Application_IQControl.C_BTDownloadUploadMode_UploadConfiguration);
    m_App.SelectFileNameExt_Set(Activity_SelectFileName.C_SelectFileNameExt_CNF);
    startActivityForResult(new Intent(this, Activity_SelectFileName.class), C_ResultRequestCode_FileNameSelect);
  }

  public void OnBtnClicked_DeviceSettingsBT_Button_DownloadConfiguration(View View)
  {
    Log.i("Activity_DeviceSettingsBT", "OnBtnClicked_DeviceSettingsBT_Button_DownloadConfiguration()");
    // Download modes take a file name instead of a picked file. The dialog is prefilled
    // with the last name saved for that mode, and onDialogPositiveClick acts on the mode stored
    // here.
    m_App.BTDownloadUploadMode_Set(Application_IQControl.C_BTDownloadUploadMode_DownloadConfiguration);
    DialogFragment_EditText EditTextDialog = new DialogFragment_EditText();
    EditTextDialog.m_Type        = C_Type_EditText_SaveToFile;
    EditTextDialog.m_Hint        = R.string.DialogFragment_EditText_Hint_FileNameCnf;
    EditTextDialog.m_DefaultText = Preferences_IQControl.String_Get(this, Preferences_IQControl.C_Preferences_Key_FileName_DownloadConfiguration, "");
    EditTextDialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
  }
  
  /**
   * Same flow as the other upload buttons, with the commands mode and extension.
   */
  public void OnBtnClicked_DeviceSettingsBT_Button_UploadCommands(View View)
  {
    Log.i("Activity_DeviceSettingsBT", "OnBtnClicked_DeviceSettingsBT_Button_UploadCommands()");
    m_App.BTSelectedFile_Set(null);
    m_App.BTDownloadUploadMode_Set(Application_IQControl.C_BTDownloadUploadMode_UploadCommands);
    m_App.SelectFileNameExt_Set(Activity_SelectFileName.C_SelectFileNameExt_CMD);
    startActivityForResult(new Intent(this, Activity_SelectFileName.class), C_ResultRequestCode_FileNameSelect);
  }

  /**
   * Same as the configuration download, but with the commands mode, hint and saved name.
   */
  public void OnBtnClicked_DeviceSettingsBT_Button_DownloadCommands(View View)
  {
    Log.i("Activity_DeviceSettingsBT", "OnBtnClicked_DeviceSettingsBT_Button_DownloadCommands()");
    m_App.BTDownloadUploadMode_Set(Application_IQControl.C_BTDownloadUploadMode_DownloadCommands);
    DialogFragment_EditText EditTextDialog = new DialogFragment_EditText();
    EditTextDialog.m_Type        = C_Type_EditText_SaveToFile;
    EditTextDialog.m_Hint        = R.string.DialogFragment_EditText_Hint_FileNameCmd;
    EditTextDialog.m_DefaultText = Preferences_IQControl.String_Get(this, Preferences_IQControl.C_Preferences_Key_FileName_DownloadCommands, "");
    EditTextDialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
  }

  /**
   * Same as the configuration download, but with the log-events mode, hint and saved name.
   */
  public void OnBtnClicked_DeviceSettingsBT_Button_DownloadLogEvents(View View)
  {
    Log.i("Activity_DeviceSettingsBT", "OnBtnClicked_DeviceSettingsBT_Button_DownloadLogEvents()");
    m_App.BTDownloadUploadMode_Set(Application_IQControl.C_BTDownloadUploadMode_DownloadLogEvents);
    DialogFragment_EditText EditTextDialog = new DialogFragment_EditText();
    EditTextDialog.m_Type        = C_Type_EditText_SaveToFile;
    EditTextDialog.m_Hint        = R.string.DialogFragment_EditText_Hint_FileNameLog;
    EditTextDialog.m_DefaultText = Preferences_IQControl.String_Get(this, Preferences_IQControl.C_Preferences_Key_FileName_DownloadLogEvents, "");
    EditTextDialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
  }

  public void onBackPressed()
  {
    // Resets the mode to none before leaving without a result.
    m_App.BTDownloadUploadMode_Set(Application_IQControl.C_BTDownloadUploadMode_None); 
    super.onBackPressed();
  }

  /**
   * Finishes with RESULT_OK only when the picker reported OK and a file was actually set. A
   * cancelled pick, or an OK without a file, keeps this screen open with the upload mode still
   * recorded.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent SelectResult)
  {
    switch (requestCode)
    {
      case C_ResultRequestCode_FileNameSelect:
      {
        if (resultCode != RESULT_OK)
        {
          break;
        }
        // Because each upload button first reset the file to null, a non-null value here means a
        // file was chosen in this pick.
        if (m_App.BTSelectedFile_Get() == null)
        {
          break;
        }
        this.setResult(RESULT_OK, new Intent());
        finish();
        break;
      }
    }
  }

  /**
   * Receives the name typed in a download dialog. An empty name is ignored and the screen stays
   * open. The mode decides the extension and the preference key, so the next dialog of the same
   * kind is prefilled with the full name.
   */
  public void onDialogPositiveClick(int Id, String FileName)
  {
    File        DirDownload;
    
    if (FileName.equals(""))
    {
      return;
    }
    switch (m_App.BTDownloadUploadMode_Get())
    {
      case Application_IQControl.C_BTDownloadUploadMode_DownloadConfiguration:
      {
        // The extension test is case-sensitive: "backup" becomes "backup.cnf", "backup.cnf" is
        // kept, and "backup.CNF" becomes "backup.CNF.cnf".
        if (!FileName.endsWith(".cnf"))
        {
          FileName += ".cnf";
        }
        Preferences_IQControl.String_Set(this, Preferences_IQControl.C_Preferences_Key_FileName_DownloadConfiguration, FileName);
        break;
      }
      case Application_IQControl.C_BTDownloadUploadMode_DownloadCommands:
      {
        if (!FileName.endsWith(".cmd"))
        {
          FileName += ".cmd";
        }
        Preferences_IQControl.String_Set(this, Preferences_IQControl.C_Preferences_Key_FileName_DownloadCommands, FileName);
        break;
      }
      case Application_IQControl.C_BTDownloadUploadMode_DownloadLogEvents:
      {
        if (!FileName.endsWith(".log"))
        {
          FileName += ".log";
        }
        Preferences_IQControl.String_Set(this, Preferences_IQControl.C_Preferences_Key_FileName_DownloadLogEvents, FileName);
        break;
      }
      // A mode that is not a download mode ends here without setting a file or a result.
      default:
      {
        return;
      }
    }
    // The file goes in the public Downloads directory under the adjusted name. Only the File
    // object is created here; nothing is written to disk.
    DirDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    m_App.BTSelectedFile_Set(new File(DirDownload, FileName));
    // The empty Intent carries no data; the outcome is the mode and file stored in the application
    // object.
    this.setResult(RESULT_OK, new Intent());
    finish();
  }

  /**
   * Cancelling a dialog keeps the download mode set; on this screen, only the back button resets
   * it.
   */
  public void onDialogNegativeClick(int Id)
  {
  }
}
