package com.brirevik.iqcontrol.activities;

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
import android.widget.TextView;

import com.brirevik.iqcontrol.Application_IQControl;
import com.brirevik.iqcontrol.Preferences_IQControl;
import com.brirevik.iqcontrol.R;
import com.brirevik.iqcontrol.dialogs.DialogFragment_EditText;

import static com.brirevik.iqcontrol.dialogs.DialogFragment_Types.*;

/**
 * Sends four configurable commands over Bluetooth or SMS. The mode flag is read once, when the
 * instance is built, so the mode cannot change while this instance lives. Each command text is
 * edited by long click and stored separately per mode.
 */
public class Activity_QuickControl extends FragmentActivity implements DialogFragment_EditText.DialogFragment_EditTextListener
{
	//Constants
	private static final int C_AlertDialog_EditText_TurnOn = 1;
	private static final int C_AlertDialog_EditText_TurnOff = 2;
	private static final int C_AlertDialog_EditText_Status = 3;
	private static final int C_AlertDialog_EditText_Restart = 4;
	//------------------------------------------------------

	//IQControl application instance
	private Application_IQControl m_App = Application_IQControl.GetInstance();
	
	//Behaviors
	private Notification_Handler m_Notification_Handler = new Notification_Handler();
	
	//States
	private boolean m_IsBTMode = m_App.QuickControlIsBTMode_Get();
	
	//Private data
	private String m_CmdValTurnOn;
	private String m_CmdValTurnOff;
	private String m_CmdValStatus;
	private String m_CmdValRestart;
	/**
	 * Which command the open edit dialog belongs to: one of the C_AlertDialog_EditText_* values,
	 * or 0 when none is pending. onDialogPositiveClick relies on this, not on the dialog's Type.
	 */
	private int m_AlertDialogShow = 0;
	
	//Publics
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("Activity_QuickControl","onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quickcontrol);
		//A command edit dialog open before the activity was re-created still writes to its command
		if (savedInstanceState != null)
			m_AlertDialogShow = savedInstanceState.getInt("m_AlertDialogShow");

		{//Set textView movement method
			TextView textViewInfoCommLog = findViewById(R.id.QuickControl_TextView_Info_CommunicationLog);
			textViewInfoCommLog.setMovementMethod(new ScrollingMovementMethod());
			textViewInfoCommLog.setFocusable(false);
			textViewInfoCommLog.setOnLongClickListener(new OnLongClickListener_CommunicationLog_Clear());
		}
		{//Set long click listeners for buttons that changes command values
			findViewById(R.id.QuickControl_Button_TurnOn).setOnLongClickListener(new OnLongClickListener_TurnOn());
			findViewById(R.id.QuickControl_Button_TurnOff).setOnLongClickListener(new OnLongClickListener_TurnOff());
			findViewById(R.id.QuickControl_Button_Status).setOnLongClickListener(new OnLongClickListener_Status());
			findViewById(R.id.QuickControl_Button_Restart).setOnLongClickListener(new OnLongClickListener_Restart());
		}
	}//end-onCreate
	
	@Override
	protected void onDestroy() {
		Log.i("Activity_QuickControl","onDestroy()");
		super.onDestroy();
	}//end-onDestroy

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("m_AlertDialogShow", m_AlertDialogShow);
	}//end-onSaveInstanceState

	/**
	 * Registers with the application, then rereads the command texts under mode-specific keys.
	 * TURNON, TURNOFF, STATUS and RESTART are used when nothing is stored. In BT mode the selected
	 * device is dereferenced, so one must be selected before this screen opens in that mode.
	 */
	@Override
	protected void onResume() {
		Log.i("Activity_QuickControl","onResume()");
		super.onResume();
		//Register activity on application
		m_App.Activity_QuickControl_Set(Activity_QuickControl.this);
		
		//Read the command values from preferences
		m_CmdValTurnOn = Preferences_IQControl.String_Get(Activity_QuickControl.this, m_IsBTMode?Preferences_IQControl.C_Preferences_Key_QuickControl_BTTurnOn:Preferences_IQControl.C_Preferences_Key_QuickControl_SMSTurnOn, Preferences_IQControl.C_Preferences_DefVal_QuickControl_TurnOn);
		m_CmdValTurnOff = Preferences_IQControl.String_Get(Activity_QuickControl.this, m_IsBTMode?Preferences_IQControl.C_Preferences_Key_QuickControl_BTTurnOff:Preferences_IQControl.C_Preferences_Key_QuickControl_SMSTurnOff, Preferences_IQControl.C_Preferences_DefVal_QuickControl_TurnOff);
		m_CmdValStatus = Preferences_IQControl.String_Get(Activity_QuickControl.this, m_IsBTMode?Preferences_IQControl.C_Preferences_Key_QuickControl_BTStatus:Preferences_IQControl.C_Preferences_Key_QuickControl_SMSStatus, Preferences_IQControl.C_Preferences_DefVal_QuickControl_Status);
		m_CmdValRestart = Preferences_IQControl.String_Get(Activity_QuickControl.this, m_IsBTMode?Preferences_IQControl.C_Preferences_Key_QuickControl_BTRestart:Preferences_IQControl.C_Preferences_Key_QuickControl_SMSRestart, Preferences_IQControl.C_Preferences_DefVal_QuickControl_Restart);
		
		//update info text view
		{
			//Set the text with deviceName or Number
			String textToSetOnDevice = m_IsBTMode ? m_App.BTSelectedDevice_Get().getName() : m_App.SMSNumber_Get();
			//set text
			TextView textView = findViewById(R.id.QuickControl_TextView_Info_Device);
			textView.setText(textToSetOnDevice);
		}
		
		//Update
		TextView_Info_Communication_Update(); //at least once must be displayed
		
		//Add notification handler
		m_App.Notification_Add(m_Notification_Handler);
	}//end-onResume()
	
	/**
	 * The handler is removed before its queue is purged, so a queued exit or log refresh
	 * cannot act on the paused activity. Commands are saved under the same keys onResume reads,
	 * keeping BT and SMS sets apart. Deregistering comes last.
	 */
	@Override
	protected void onPause() {
		Log.i("Activity_QuickControl","onPause()");
		super.onPause();
		
		//Remove notification handler
		m_App.Notification_Del(m_Notification_Handler);
		//Cancel notification messages (exit, state changed)
		m_Notification_Handler.removeMessages(Application_IQControl.C_Notification_BTDisconnected);
		m_Notification_Handler.removeMessages(Application_IQControl.C_Notification_CommunicationLog);
		
		//Write local stored background activity variables to persistent storage
		Preferences_IQControl.String_Set(Activity_QuickControl.this, m_IsBTMode?Preferences_IQControl.C_Preferences_Key_QuickControl_BTTurnOn:Preferences_IQControl.C_Preferences_Key_QuickControl_SMSTurnOn, m_CmdValTurnOn);
		Preferences_IQControl.String_Set(Activity_QuickControl.this, m_IsBTMode?Preferences_IQControl.C_Preferences_Key_QuickControl_BTTurnOff:Preferences_IQControl.C_Preferences_Key_QuickControl_SMSTurnOff, m_CmdValTurnOff);
		Preferences_IQControl.String_Set(Activity_QuickControl.this, m_IsBTMode?Preferences_IQControl.C_Preferences_Key_QuickControl_BTStatus:Preferences_IQControl.C_Preferences_Key_QuickControl_SMSStatus, m_CmdValStatus);
		Preferences_IQControl.String_Set(Activity_QuickControl.this, m_IsBTMode?Preferences_IQControl.C_Preferences_Key_QuickControl_BTRestart:Preferences_IQControl.C_Preferences_Key_QuickControl_SMSRestart, m_CmdValRestart);
		
		//De register activity from application
		m_App.Activity_QuickControl_Set(null);
	}//end-onPause()
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_quickcontrol, menu);
		return true;
	}//end-onCreateoptionsMenu
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}//end-onOptionsItemsSelected

	//GUI callbacks
	public void OnBtnClicked_QuickControl_Button_TurnOn(View v)
	{
    	Log.i("Activity_QuickControl","OnBtnClicked_QuickControl_Button_TurnOn()");
    	QuickControl_SendString(m_CmdValTurnOn);
	}
	
	public void OnBtnClicked_QuickControl_Button_TurnOff(View v)
	{
    	Log.i("Activity_QuickControl","OnBtnClicked_QuickControl_Button_TurnOff()");
    	QuickControl_SendString(m_CmdValTurnOff);
	}
	
	public void OnBtnClicked_QuickControl_Button_Status(View v)
	{
    	Log.i("Activity_QuickControl","OnBtnClicked_QuickControl_Button_Status()");
    	QuickControl_SendString(m_CmdValStatus);
	}
	
	public void OnBtnClicked_QuickControl_Button_Restart(View v)
	{
    	Log.i("Activity_QuickControl","OnBtnClicked_QuickControl_Button_Restart()");
    	QuickControl_SendString(m_CmdValRestart);
	}
	
	//Updates

	private void TextView_Info_Communication_Update()
	{
		// The mode picks which log is shown. The clear listener uses the same flag, so it clears
		// the log being shown.
		String CommunicationLogString = null;
		if(m_IsBTMode)
			CommunicationLogString = m_App.BTCommunicationLog_GetString();
		else
			CommunicationLogString = m_App.SMSCommunicationLog_GetString();
		
		//set string
		TextView textViewInfoCommLog = findViewById(R.id.QuickControl_TextView_Info_CommunicationLog);
		// The log is parsed as HTML, so markup in it is rendered rather than shown as text.
		textViewInfoCommLog.setText(Html.fromHtml(CommunicationLogString));
	}

	private void QuickControl_SendString(String command)
	{	
		// The mode alone picks the channel. The command text is passed unchanged.
		if(m_IsBTMode)
			m_App.BTOutputStream_WriteCmd(command);
		else
			m_App.SMSSend(command);
	}//end-QuickControl_SendString()

	//DialogFragment_EditText callback
	@Override
	public void onDialogPositiveClick(int Type,String Text) {
		// The target command is the one recorded by the long-click listener that opened the
		// dialog. With 0 or any other value, no command changes. The new text is persisted only in
		// onPause.
		switch(m_AlertDialogShow)
		{
		case C_AlertDialog_EditText_TurnOn:
			m_CmdValTurnOn = Text;
			break;
		case C_AlertDialog_EditText_TurnOff:
			m_CmdValTurnOff = Text;
			break;
		case C_AlertDialog_EditText_Status:
			m_CmdValStatus = Text;
			break;
		case C_AlertDialog_EditText_Restart:
			m_CmdValRestart = Text;
			break;
		}
		//no dialog pending anymore
		m_AlertDialogShow = 0;
	}
	@Override
	public void onDialogNegativeClick(int Type) {
		//Do nothing
	}

	//onLongClickListeners inner classes
	private final class OnLongClickListener_CommunicationLog_Clear implements View.OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v) {
			Log.i("Activity_QuickControl","OnLongClickListener_CommunicationLog_Clear");
			if(m_IsBTMode)
				m_App.BTCommunicationLog_Clear();
			else
				m_App.SMSCommunicationLog_Clear();
			return true;
		}
	}//end-class-OnLongClickListener_CommunicationLog_Clear
	
	/**
	 * The four edit listeners differ only in the command shown and the marker they set. Opening
	 * another edit dialog before answering the first one overwrites the marker, so the answer goes
	 * to the later command.
	 */
	private final class OnLongClickListener_TurnOn implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			Log.i("Activity_QuickControl","OnLongClickListener_TurnOn");
			//create DialogFragment...
			DialogFragment_EditText dialog = new DialogFragment_EditText();				
			dialog.m_Type = C_Type_EditText_CommandText;
			dialog.m_DefaultText = m_CmdValTurnOn;
			// Set before show so the positive click writes into TurnOn.
			m_AlertDialogShow = C_AlertDialog_EditText_TurnOn;
			//show.
			dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
			return true;
		}
	}//end-class-OnLongClickListener_TurnOn
	
	private final class OnLongClickListener_TurnOff implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			Log.i("Activity_QuickControl","OnLongClickListener_TurnOff");
			//create DialogFragment...
			DialogFragment_EditText dialog = new DialogFragment_EditText();				
			dialog.m_Type = C_Type_EditText_CommandText;
			dialog.m_DefaultText = m_CmdValTurnOff;
			m_AlertDialogShow = C_AlertDialog_EditText_TurnOff;
			//show.
			dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
			return true;
		}
	}//end-class-OnLongClickListener_TurnOff
	
	private final class OnLongClickListener_Status implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			Log.i("Activity_QuickControl","OnLongClickListener_Status");
			//create DialogFragment...
			DialogFragment_EditText dialog = new DialogFragment_EditText();				
			dialog.m_Type = C_Type_EditText_CommandText;
			dialog.m_DefaultText = m_CmdValStatus;
			m_AlertDialogShow = C_AlertDialog_EditText_Status;
			//show.
			dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
			return true;
		}
	}//end-class-OnLongClickListener_Status
	
	private final class OnLongClickListener_Restart implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			Log.i("Activity_QuickControl","OnLongClickListener_Restart");
			//create DialogFragment...
			DialogFragment_EditText dialog = new DialogFragment_EditText();				
			dialog.m_Type = C_Type_EditText_CommandText;
			dialog.m_DefaultText = m_CmdValRestart;
			m_AlertDialogShow = C_AlertDialog_EditText_Restart;
			//show.
			dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
			return true;
		}
	}//end-class-OnLongClickListener_Restart

	//Notifications
	private final class Notification_Handler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Runs on the main thread where the activity was built. A disconnect closes the screen, a
			// log change redraws the log, and other codes are ignored.
			switch(msg.what)
			{
			case Application_IQControl.C_Notification_BTDisconnected:
				finish();
				break;
			case Application_IQControl.C_Notification_CommunicationLog:
				TextView_Info_Communication_Update();
				break;
			}//end-switch
		}//end-handleMessage
	}//end-class-Notification_Handler
}//end-public_class_Activity_QuickControl
