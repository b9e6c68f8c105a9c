/*
 * Drives the Bluetooth screen. The user picks a device, then a background task opens a serial
 * socket to it in up to three attempts and stores the result in the shared Application_IQControl
 * instance. The screen state is kept there as an int made of connection bits plus an
 * upload/download flag. Each redraw goes through GUIState_Set(), which reads that state back, so
 * onResume can rebuild the screen. The application posts notifications to a Handler that is
 * registered only between onResume and onPause; they drive redraws, the log view and the progress
 * bar, while the dialog callbacks carry out disconnect, transfer cancel and PIN storage.
 */
package com.brirevik.iqcontrol.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirevik.iqcontrol.Application_IQControl;
import com.brirevik.iqcontrol.HistorySend;
import com.brirevik.iqcontrol.Preferences_IQControl;
import com.brirevik.iqcontrol.ProgressBar_Text;
import com.brirevik.iqcontrol.R;
import com.brirevik.iqcontrol.dialogs.DialogFragment_EditText;
import com.brirevik.iqcontrol.dialogs.DialogFragment_TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import static com.brirevik.iqcontrol.dialogs.DialogFragment_Types.*;

/**
 * Implements both dialog listener interfaces, so the PIN, disconnect and cancel dialogs shown here
 * report their button presses back to this activity through the onDialog* callbacks below.
 */
public class Activity_MainBT
    extends FragmentActivity
    implements DialogFragment_EditText.DialogFragment_EditTextListener
             , DialogFragment_TextView.DialogFragment_TextViewListener
{

// =============================================================================
//                         Private constants and data
// =============================================================================

    private static final int C_ResultRequestCode_SelectDeviceBT = 1234
                           , C_ResultRequestCode_DeviceSettingsBT = 1235
                           , C_ConnectAttemptsMax = 3
                           ;

    /**
     * Connection state, socket, stream, selected device and log live in this shared object, not in
     * the activity, so a new instance of the activity reads them back in onResume.
     */
    private Application_IQControl           m_App = Application_IQControl.GetInstance();
    /**
     * Created with the activity on the main thread, so its messages are handled there and may
     * touch views. It only receives messages while it is added in onResume.
     */
    private Notification_Handler            m_BTNotification_Handler = new Notification_Handler();
    /**
     * Set in onCreate. One instance is reused for every transfer and is attached or detached by
     * GUIState_Set().
     */
    private ProgressBar_Text                m_ProgressBarText = null;
    /**
     * Send history. It is loaded from preferences in onCreate and written back in onDestroy.
     */
    private HistorySend                     m_HistorySend = new HistorySend();


// =============================================================================
//                            Private Classes
// =============================================================================

    private final class OnLongClickListener_OnBtnClicked_MainBT_Button_DisconnectCancel
        implements View.OnLongClickListener
    {
        /**
         * One button covers three cases, and the first match decides the question: a running
         * download, then an upload, then a plain connection. A running transfer is therefore
         * offered a cancel before a disconnect is offered.
         */
        @Override
        public boolean onLongClick(View v)
        {
            DialogFragment_TextView DialogFragment_TextView_To_Show = new DialogFragment_TextView();

            if (m_App.BTIsDownloading_Get())
            {
                // Cancel download question
                DialogFragment_TextView_To_Show.m_Type = C_Type_TextView_AskCancelDownload;

                DialogFragment_TextView_To_Show.show(getSupportFragmentManager(), "NoticeDialogFragment");
            }
            else if (m_App.BTIsUploading_Get())
            {
                // Cancel upload question
                DialogFragment_TextView_To_Show.m_Type = C_Type_TextView_AskCancelUpload;

                DialogFragment_TextView_To_Show.show(getSupportFragmentManager(), "NoticeDialogFragment");
            }
            else if (m_App.BTIsConnected())
            {
                // Disconnect question
                DialogFragment_TextView_To_Show.m_Type = C_Type_TextView_AskDisconnect;

                DialogFragment_TextView_To_Show.show(getSupportFragmentManager(), "NoticeDialogFragment");
            }

            // The long click is consumed even when no case matched and no dialog was shown, so no
            // normal click follows it.
            return true;
        }
    }


// -----------------------------------------------------------------------------

    private final class OnLongClickListener_OnBtnClicked_MainBT_Button_DeviceSettings
        implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v)
        {
            Log.i("Activity_MainBT", "OnLongClickListener_OnBtnClicked_MainBT_Button_DeviceSettings");

            // The dialog opens with the PIN currently stored for the selected device. Its result
            // arrives in onDialogPositiveClick(int, String).
            DialogFragment_EditText DialogFragment_EditText_To_Show = new DialogFragment_EditText();

            // Device PIN entry
            DialogFragment_EditText_To_Show.m_Type = C_Type_EditText_Pin;
            DialogFragment_EditText_To_Show.m_DefaultText = m_App.BTSelectedDevicePin_Get();

            DialogFragment_EditText_To_Show.show(getSupportFragmentManager(), "NoticeDialogFragment");

            return true;
        }
    }


// -----------------------------------------------------------------------------

    private final class OnLongClickListener_CommunicationLog_Clear
        implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v)
        {
            Log.i("Activity_MainBT", "OnLongClickListener_CommunicationLog_Clear");

            // This only clears the stored log. The text view is redrawn by
            // TextView_Info_Communication_Update(), which the handler calls on
            // C_Notification_CommunicationLog.
            m_App.BTCommunicationLog_Clear();

            return true;
        }
    }


// -----------------------------------------------------------------------------

    private final class AsyncTask_BTConnect
        extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs off the UI thread, so it touches no views and only writes its results into the
            // application object.
            Log.i("Activity_MainBT", "AsyncTask_BTConnect.doInBackground(): Enter");

            // Set by the device selection activity. onActivityResult starts this task only when
            // the device is not null.
            BluetoothDevice BluetoothDevice_SelectedDevice = m_App.BTSelectedDevice_Get();
            BluetoothDevice BluetoothDevice_ResultDevice = null;
            BluetoothSocket BluetoothSocket_Result = null;
            OutputStream OutputStream_Result = null;

            // Makes up to C_ConnectAttemptsMax (3) attempts. A success leaves the loop with break,
            // so after the loop a non-null stream means the last attempt worked.
            for (int i = 0; i < C_ConnectAttemptsMax; i = i + 1)
            {
                // Cleared at the start of each attempt, so values from a failed attempt never
                // carry into the next one.
                BluetoothSocket_Result = null;
                OutputStream_Result = null;

                // Because i counts from 0, the lines read e.g. the attempt text followed by " 1
                // ...", " 2 ..." and " 3 ...".
                m_App.BTCommunicationLog_AddInfo(m_App.ResourceString_Get(R.string.CommunicationLog_ConnectAttempt) + " " + Integer.toString((i + 1)) + " ...");

                try
                {
                    // Serial Port Profile UUID
                    BluetoothSocket_Result = BluetoothDevice_SelectedDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

                    // Discovery is cancelled before connect(), because a running discovery slows
                    // down a Bluetooth connection.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

                    // Blocks until connected or throws IOException, which sends control to the
                    // catch block below.
                    BluetoothSocket_Result.connect();


                    // On success the per-attempt lines are removed, so the log is empty before
                    // onPostExecute adds the connected line.
                    m_App.BTCommunicationLog_Clear();


                    OutputStream_Result = BluetoothSocket_Result.getOutputStream();

                    // This fixed string is the first thing written after connecting. A failed
                    // write also lands in the catch block and counts as a failed attempt.
                    OutputStream_Result.write("SIMCOMSPPFORAPP".getBytes());


                    try
                    {
                        // Waits one second after writing the string before the task finishes and
                        // the connected state is set.
                        Thread.sleep(1000);
                    }
                    catch (Exception e)
                    {
                    }


                    break;
                }
                catch (IOException e)
                {
                    Log.i("AsyncTask_BTConnect.doInBackground()", "Exception");

                    // Both resources are closed quietly, stream first, so the next attempt starts
                    // with a fresh socket. Errors from close are ignored.
                    if (OutputStream_Result != null)
                    {
                        try
                        {
                            OutputStream_Result.close();
                        }
                        catch (Exception e2)
                        {
                        }
                    }

                    if (BluetoothSocket_Result != null)
                    {
                        try
                        {
                            BluetoothSocket_Result.close();
                        }
                        catch (Exception e2)
                        {
                        }
                    }

                    // Reset to null, so that after a final failed attempt the code after the loop
                    // sees a failure and stores nulls.
                    BluetoothSocket_Result = null;
                    OutputStream_Result = null;


                    // Four pauses of 500 ms give a 2 second wait after each failed attempt,
                    // including the third. Three failures therefore add at least 6 seconds of
                    // waiting on top of the connect time.
                    Thread.yield();
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e2)
                    {
                    }

                    Thread.yield();
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e2)
                    {
                    }

                    Thread.yield();
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e2)
                    {
                    }

                    Thread.yield();
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e2)
                    {
                    }
                }
            }

            // Only a successful run keeps the device. After three failures the selected device is
            // replaced by null.
            if (OutputStream_Result != null)
            {
                BluetoothDevice_ResultDevice = BluetoothDevice_SelectedDevice;
            }

            // Socket, stream and device are stored together. onPostExecute reads the outcome back
            // through BTIsConnected(), not from this task.
            m_App.BTSocket_Set(BluetoothSocket_Result);
            m_App.BTOutputStream_Set(OutputStream_Result);
            m_App.BTSelectedDevice_Set(BluetoothDevice_ResultDevice);

            return null;
        }

        /**
         * Runs on the UI thread once doInBackground has stored the result. The connection state
         * then goes to connected or back to not connected.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            if (m_App.BTIsConnected())
            {
                // Received-data processing is reset before the receive thread starts, so the new
                // connection does not begin with state left from an earlier one.
                m_App.BTProcessReceivedData_Reset();

                m_App.BTThreadReceive_Start();

                m_App.BTCommunicationLog_AddInfo(m_App.ResourceString_Get(R.string.CommunicationLog_Connected));

                // Written through the NoLog variant, unlike user input in
                // OnBtnClicked_MainBT_Button_Send.
                m_App.BTOutputStream_WriteCmdNoLog("7605START");

                GUIState_Set(Application_IQControl.C_BTGUIState_Connected);
            }
            else
            {
                m_App.BTCommunicationLog_AddInfo(m_App.ResourceString_Get(R.string.CommunicationLog_ConnectFailed));

                // Going back to not connected re-enables the connect button that the connecting
                // state disabled.
                GUIState_Set(Application_IQControl.C_BTGUIState_NotConnected);
            }
        }
    }


// -----------------------------------------------------------------------------

    private final class Notification_Handler
        extends Handler
    {
        @Override
        public void handleMessage(Message inputMessage)
        {
            // Message codes come from Application_IQControl, and unknown codes are ignored.
            // Because the handler is removed in onPause, these run only while the activity is
            // resumed, which TextView_Info_Communication_Update() relies on.
            switch (inputMessage.what)
            {
                // Connection lost
                case Application_IQControl.C_Notification_BTDisconnected:
                {
                    // The state is reset before the dialog is shown, so the screen already reads
                    // not connected behind it.
                    GUIState_Set(Application_IQControl.C_BTGUIState_NotConnected);

                    DialogFragment_TextView DialogFragment_TextView_To_Show = new DialogFragment_TextView();

                    DialogFragment_TextView_To_Show.m_Type = C_Type_TextView_InfoDisconnected;

                    DialogFragment_TextView_To_Show.show(getSupportFragmentManager(), "NoticeDialogFragment");
                }
                break;

                // Communication log changed
                case Application_IQControl.C_Notification_CommunicationLog:
                    TextView_Info_Communication_Update();
                    break;

                // Back to plain connected state. The upload/download flag is cleared, so the progress
                // bar is removed.
                case Application_IQControl.C_Notification_DownloadUploadFinished:
                    GUIState_Set(Application_IQControl.C_BTGUIState_Connected);
                    break;

                // Download/upload progress changed
                case Application_IQControl.C_Notification_DownloadUploadProgress:
                    GUIState_ProgressBar_Set();
                    break;

                default:
                    break;
            }
        }
    }


// =============================================================================
//                             Activity methods
// =============================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i("Activity_MainBT", "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mainbt);

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Inflated once without a parent. GUIState_Set() attaches it to the layout and detaches it
        // as the upload/download flag changes.
        m_ProgressBarText = (ProgressBar_Text)getLayoutInflater().inflate(R.layout.progressbar_text, null);

        TextView TextView_Info_CommunicationLog = findViewById(R.id.MainBT_TextView_Info_CommunicationLog);

        // The log scrolls inside its own view and cannot take focus, so focus stays on the
        // buttons; GUIState_Set() requests it on the connect button.
        TextView_Info_CommunicationLog.setMovementMethod(new ScrollingMovementMethod());
        TextView_Info_CommunicationLog.setFocusable(false);
        TextView_Info_CommunicationLog.setOnLongClickListener(new OnLongClickListener_CommunicationLog_Clear());


        // The history is loaded before the adapter is built from it.
        // OnBtnClicked_MainBT_Button_Send builds a new adapter after each send.
        m_HistorySend.Set(Preferences_IQControl.StringArray_Get(this, Preferences_IQControl.C_Preferences_Key_MainBT_HistorySend));

        AutoCompleteTextView AutoCompleteTextView_ToSend = this.findViewById(R.id.MainBT_AutoCompleteTextView_ToSend);
        AutoCompleteTextView_ToSend.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, m_HistorySend.Get()));


        Button btnDisconnectCancel = this.findViewById(R.id.MainBT_Button_ConnectDisconnectCancel);

        // Only long clicks are set here. A long click offers cancel or disconnect, depending on
        // the current transfer and connection.
        btnDisconnectCancel.setOnLongClickListener(new OnLongClickListener_OnBtnClicked_MainBT_Button_DisconnectCancel());


        Button btnDeviceSettings = this.findViewById(R.id.MainBT_Button_DeviceSettings);

        btnDeviceSettings.setOnLongClickListener(new OnLongClickListener_OnBtnClicked_MainBT_Button_DeviceSettings());
    }


// -----------------------------------------------------------------------------

    @Override
    protected void onDestroy()
    {
        Log.i("Activity_MainBT", "onDestroy()");

        // Saves the send history under the same key that onCreate loads it from.
        Preferences_IQControl.StringArray_Set(this, Preferences_IQControl.C_Preferences_Key_MainBT_HistorySend, m_HistorySend.Get());

        super.onDestroy();
    }


// -----------------------------------------------------------------------------

    @Override
    protected void onResume()
    {
        Log.i("Activity_MainBT", "onResume()");

        super.onResume();


        // Must happen first: GUIState_Set() and TextView_Info_Communication_Update() find views
        // through the activity stored in the application, and GUIState_Set() does nothing while it
        // is null.
        m_App.Activity_MainBT_Set(this);

        // From here on the application can post notifications to this activity's handler.
        m_App.Notification_Add(m_BTNotification_Handler);


        // Cleared on every return to this screen. The quick control button sets it to true just
        // before starting the quick control activity.
        m_App.QuickControlIsBTMode_Set(false);


        // Redraws from the stored state, because it may have changed while the activity was paused
        // and received no notifications.
        GUIState_Set();

        TextView_Info_Communication_Update();
    }


// -----------------------------------------------------------------------------

    @Override
    protected void onPause()
    {
        Log.i("Activity_MainBT", "onPause()");

        super.onPause();


        // The handler is removed first, then pending messages of the four handled types are
        // dropped, so none of them reaches the views after the pause.
        m_App.Notification_Del(m_BTNotification_Handler);

        m_BTNotification_Handler.removeMessages(Application_IQControl.C_Notification_BTDisconnected);
        m_BTNotification_Handler.removeMessages(Application_IQControl.C_Notification_CommunicationLog);
        m_BTNotification_Handler.removeMessages(Application_IQControl.C_Notification_DownloadUploadFinished);
        m_BTNotification_Handler.removeMessages(Application_IQControl.C_Notification_DownloadUploadProgress);


        // With no registered activity, GUIState_Set() returns early.
        m_App.Activity_MainBT_Set(null);
    }


// -----------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_mainbt, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


// -----------------------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        // Back is ignored while connecting or transferring. While connected it asks to disconnect
        // instead, and the default back handling runs only when not connected.
        if (m_App.BTIsConnecting_Get())
        {
            return;
        }

        if (m_App.BTIsDownloading_Get())
        {
            return;
        }

        if (m_App.BTIsUploading_Get())
        {
            return;
        }

        if (m_App.BTIsConnected())
        {
            DialogFragment_TextView DialogFragment_TextView_To_Show = new DialogFragment_TextView();

            // Disconnect question
            DialogFragment_TextView_To_Show.m_Type = C_Type_TextView_AskDisconnect;

            DialogFragment_TextView_To_Show.show(getSupportFragmentManager(), "NoticeDialogFragment");
            return;
        }

        super.onBackPressed();
    }


// =============================================================================
//                              Events handling
// =============================================================================

    public void OnBtnClicked_MainBT_Button_Send(View v)
    {
        Log.i("Activity_MainBT", "OnBtnClicked_MainBT_Button_Send()");

        // The view is an AutoCompleteTextView, looked up here through its EditText base type.
        EditText EditText_ToSend = this.findViewById(R.id.MainBT_AutoCompleteTextView_ToSend);

        String StringToSend = EditText_ToSend.getText().toString().trim();

        // The field is cleared even when the trimmed text is empty, so input that is only
        // whitespace simply disappears.
        EditText_ToSend.setText("");


        if (StringToSend.length() < 1)
        {
            return;
        }


        m_App.BTOutputStream_WriteCmd(StringToSend);



        // After the entry is added, a new adapter is set so the suggestions include it. The
        // existing adapter is not updated in place.
        m_HistorySend.Add(StringToSend);

        AutoCompleteTextView AutoCompleteTextView_ToSend = this.findViewById(R.id.MainBT_AutoCompleteTextView_ToSend);
        AutoCompleteTextView_ToSend.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, m_HistorySend.Get()));
    }


// -----------------------------------------------------------------------------

    public void OnBtnClicked_MainBT_Button_Connect(View v)
    {
        Log.i("Activity_MainBT", "OnBtnClicked_MainBT_Button_Connect()");

        // Ignored while connected; a long click on the same button disconnects instead.
        if (m_App.BTIsConnected())
        {
            return;
        }


        // Cleared before selection, so that onActivityResult can tell from a null device that none
        // was chosen.
        m_App.BTSelectedDevice_Set(null);

        Intent intent = new Intent(this, Activity_SelectDeviceBT.class);
        // The result comes back in onActivityResult under C_ResultRequestCode_SelectDeviceBT.
        startActivityForResult(intent, C_ResultRequestCode_SelectDeviceBT);
    }


// -----------------------------------------------------------------------------

    public void OnBtnClicked_MainBT_Button_QuickControl(View v)
    {
        Log.i("Activity_MainBT", "OnBtnClicked_MainBT_Button_QuickControl()");

        // Set before the activity starts, and cleared again in onResume when this screen returns.
        Application_IQControl.GetInstance().QuickControlIsBTMode_Set(true);

        startActivity(new Intent(this, Activity_QuickControl.class));
    }


// -----------------------------------------------------------------------------

    public void OnBtnClicked_MainBT_Button_DeviceSettings(View v)
    {
        Log.i("Activity_MainBT", "OnBtnClicked_MainBT_Button_DeviceSettings()");

        Intent intent = new Intent(this, Activity_DeviceSettingsBT.class);
        // On return, onActivityResult starts a download or upload if the transfer mode is not
        // none.
        startActivityForResult(intent, C_ResultRequestCode_DeviceSettingsBT);
    }


// -----------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Any result other than OK ends here for both request codes, so e.g. backing out of device
        // selection leaves the state unchanged.
        if (resultCode != RESULT_OK)
        {
            return;
        }


        switch (requestCode)
        {
            case C_ResultRequestCode_SelectDeviceBT:
            {
                // Null means the selection activity returned OK without setting a device.
                if (m_App.BTSelectedDevice_Get() == null)
                {
                    return;
                }

                // The state becomes connecting, which disables the connect button until the
                // task finishes and so prevents a second connect.
                GUIState_Set(Application_IQControl.C_BTGUIState_Connecting);

                new AsyncTask_BTConnect().execute();
            }
            break;


            case C_ResultRequestCode_DeviceSettingsBT:
            {
                // The shared progress view is reset to 0 before any new transfer, so it does not
                // show the last value of the previous one.
                m_ProgressBarText.Number_Set(0);


                // 0: nothing to download or upload
                if (m_App.BTDownloadUploadMode_Get() == Application_IQControl.C_BTDownloadUploadMode_None)
                {
                    return;
                }

                // Only a return value of 0 switches to connected with a transfer running. Any
                // other value leaves the state unchanged.
                if (m_App.BTDownloadUpload_Start() == 0)
                {
                    // Connected and downloading/uploading
                    GUIState_Set(Application_IQControl.C_BTGUIState_Connected | Application_IQControl.C_BTGUIState_Flag_UploadDownload);
                }

            }
            break;


            default:
                break;
        }


    }


// =============================================================================
//                            Private methods
// =============================================================================

    private void GUIState_ProgressBar_Set()
    {
        // Called on each progress notification. Whether the number is a packet number or a percent
        // is set by Type_Set() in GUIState_Set().
        m_ProgressBarText.Number_Set(m_App.BTDownloadUploadProgress_Get());
    }


// -----------------------------------------------------------------------------

    private void GUIState_BTActionButtons_SetEnabled(Activity Activity_Current, boolean NewStateIsEnabled)
    {
        // These three buttons share one enabled state: they are enabled only when connected and no
        // transfer is running.
        Activity_Current.findViewById(R.id.MainBT_Button_Send).setEnabled(NewStateIsEnabled);

        Activity_Current.findViewById(R.id.MainBT_Button_QuickControl).setEnabled(NewStateIsEnabled);

        Activity_Current.findViewById(R.id.MainBT_Button_DeviceSettings).setEnabled(NewStateIsEnabled);
    }


// -----------------------------------------------------------------------------

    private void GUIState_Set(final int NewState)
    {
        // The state is stored in the application before the redraw, so this redraw and later
        // onResume calls read the same value.
        Application_IQControl.GetInstance().BTGuiState_Set(NewState);

        GUIState_Set();
    }


// -----------------------------------------------------------------------------

    private void GUIState_Set()
    {
        // Inputs stay disabled unless the connected case enables them, and the transfer flag below
        // can disable them again.
        boolean Inputs_ActionsEnabled = false;


        // Views are found through the registered activity rather than through this, so nothing is
        // drawn while the activity is paused.
        Activity CurrentActivity = m_App.Activity_MainBT_Get();
        if (CurrentActivity == null)
        {
            return;
        }


        // Example: Connected | Flag_UploadDownload masks to Connected in the switch, which shows
        // the device name and enables the inputs. The flag block then changes the button text to
        // Cancel and disables the inputs again.
        int GuiState = m_App.BTGuiState_Get();


        TextView TextView_Info_Device = CurrentActivity.findViewById(R.id.MainBT_TextView_Info_Device);
        Button Button_ConnectDisconnectCancel = CurrentActivity.findViewById(R.id.MainBT_Button_ConnectDisconnectCancel);


        // Connection state bits: not connected, connecting or connected
        switch (GuiState & Application_IQControl.C_BTGUIState_Mask)
        {
            case Application_IQControl.C_BTGUIState_NotConnected:
                TextView_Info_Device.setText(R.string.MainBT_TextView_Info_Device_NotConnected);
                Button_ConnectDisconnectCancel.setText(R.string.MainBT_Button_ConnectDisconnectCancel_Connect);
                Button_ConnectDisconnectCancel.setEnabled(true);
                break;

            // While connecting, the button keeps the Connect text but is disabled, which blocks a
            // second connect task.
            case Application_IQControl.C_BTGUIState_Connecting:
                TextView_Info_Device.setText(R.string.MainBT_TextView_Info_Device_Connecting);
                Button_ConnectDisconnectCancel.setText(R.string.MainBT_Button_ConnectDisconnectCancel_Connect);
                Button_ConnectDisconnectCancel.setEnabled(false);
                break;

            case Application_IQControl.C_BTGUIState_Connected:
                // The connected state requires a selected device, because getName() is called on it
                // without a check.
                TextView_Info_Device.setText(m_App.BTSelectedDevice_Get().getName());
                Button_ConnectDisconnectCancel.setText(R.string.MainBT_Button_ConnectDisconnectCancel_Disconnect);
                Button_ConnectDisconnectCancel.setEnabled(true);
                Inputs_ActionsEnabled = true;
                break;


            default:
                break;
        }


        // Flag: download/upload of device settings in progress
        if ((GuiState & Application_IQControl.C_BTGUIState_Flag_UploadDownload) != 0)
        {
            // The progress view is attached only when no view with the progress bar id is found,
            // and removed below only when one is found. This avoids adding the single inflated
            // instance a second time.
            if (CurrentActivity.findViewById(R.id.MainBT_UploadDownload_ProgressBar) == null)
            {
                LinearLayout LinearLayout_ProgressBar = CurrentActivity.findViewById(R.id.MainBT_LinearLayout_ProgressBar);
                LinearLayout_ProgressBar.addView(m_ProgressBarText);
            }

            // If both flags are set, the percent type of an upload wins because it is set last.
            if (m_App.BTIsDownloading_Get())
            {
                m_ProgressBarText.Type_Set(ProgressBar_Text.C_Type_Packet_Number);
            }
            if (m_App.BTIsUploading_Get())
            {
                m_ProgressBarText.Type_Set(ProgressBar_Text.C_Type_Percent);
            }


            Button_ConnectDisconnectCancel.setText(R.string.MainBT_Button_ConnectDisconnectCancel_Cancel);
            Inputs_ActionsEnabled = false;
        }
        else
        {
            if (CurrentActivity.findViewById(R.id.MainBT_UploadDownload_ProgressBar) != null)
            {
                LinearLayout LinearLayout_ProgressBar = CurrentActivity.findViewById(R.id.MainBT_LinearLayout_ProgressBar);
                LinearLayout_ProgressBar.removeView(m_ProgressBarText);
            }
        }


        GUIState_BTActionButtons_SetEnabled(CurrentActivity, Inputs_ActionsEnabled);

        // Focus moves to the connect/disconnect/cancel button after every redraw.
        Button_ConnectDisconnectCancel.requestFocus();
    }


// -----------------------------------------------------------------------------

    private void TextView_Info_Communication_Update()
    {
        // Uses the registered activity without a null check, so it may only run between onResume
        // and onPause; both callers keep to this.
        TextView TextView_Info_CommunicationLog = Application_IQControl.GetInstance().Activity_MainBT_Get().findViewById(R.id.MainBT_TextView_Info_CommunicationLog);


        // The stored log string is parsed as HTML, so any markup in it formats the view.
        TextView_Info_CommunicationLog.setText(Html.fromHtml(Application_IQControl.GetInstance().BTCommunicationLog_GetString()));
    }


// =============================================================================
//                         DialogFragment_EditText
// =============================================================================

    @Override
    public void onDialogPositiveClick(int DialogType, String NewText)
    {

        switch (DialogType)
        {
            // Device PIN entry
            case C_Type_EditText_Pin:
                // The PIN is saved in preferences with the selected device's address as the key,
                // so each device keeps its own PIN. A selected device is needed here; the device
                // settings button that opens this dialog is enabled only in the connected state.
                m_App.BTSelectedDevicePin_Set(NewText);

                Preferences_IQControl.String_Set(this, m_App.BTSelectedDevice_Get().getAddress(), m_App.BTSelectedDevicePin_Get());
                break;


            default:
                break;
        }

    }


// -----------------------------------------------------------------------------

    @Override
    public void onDialogNegativeClick(int DialogType) {}


// =============================================================================
//                         DialogFragment_TextView
// =============================================================================

    @Override
    public void onDialogPositiveClick(int DialogType)
    {

        switch (DialogType)
        {
            // Disconnect question
            case C_Type_TextView_AskDisconnect:
                // Disconnects, logs the disconnect and redraws as not connected, which leaves only
                // the connect button enabled.
                m_App.BTDisconnect();

                m_App.BTCommunicationLog_AddInfo(m_App.ResourceString_Get(R.string.CommunicationLog_Disconnected));

                GUIState_Set(Application_IQControl.C_BTGUIState_NotConnected);
                break;

            // Cancel download question
            case C_Type_TextView_AskCancelDownload:
                // The transfer may have ended while the dialog was open; then nothing is stopped
                // or logged. Either kind of running transfer passes this check, so the two cancel
                // cases differ only in the log text.
                if ((!m_App.BTIsDownloading_Get())&&(!m_App.BTIsUploading_Get()))
                {
                    break;
                }

                m_App.BTDownloadUpload_Stop();

                m_App.BTCommunicationLog_AddInfo(m_App.ResourceString_Get(R.string.CommunicationLog_DownloadCancelled));

                // Setting plain Connected clears the transfer flag, so GUIState_Set() removes the
                // progress view and re-enables the inputs.
                GUIState_Set(Application_IQControl.C_BTGUIState_Connected);
                break;

            // Cancel upload question
            case C_Type_TextView_AskCancelUpload:
                if ((!m_App.BTIsDownloading_Get())&&(!m_App.BTIsUploading_Get()))
                {
                    break;
                }

                m_App.BTDownloadUpload_Stop();

                m_App.BTCommunicationLog_AddInfo(m_App.ResourceString_Get(R.string.CommunicationLog_UploadCancelled));

                GUIState_Set(Application_IQControl.C_BTGUIState_Connected);
                break;

            default:
                break;
        }

    }

}
