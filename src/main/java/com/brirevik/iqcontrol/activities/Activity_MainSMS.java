package com.brirevik.iqcontrol.activities;

import android.content.Intent;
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
import android.widget.TextView;

import com.brirevik.iqcontrol.Application_IQControl;
import com.brirevik.iqcontrol.HistorySend;
import com.brirevik.iqcontrol.Preferences_IQControl;
import com.brirevik.iqcontrol.R;
import com.brirevik.iqcontrol.dialogs.DialogFragment_EditText;

import static com.brirevik.iqcontrol.dialogs.DialogFragment_Types.*;

/**
 * Screen for sending SMS text to the number held by the application. It also shows the SMS
 * communication log and keeps a history of sent texts for autocomplete.
 */
public class Activity_MainSMS extends FragmentActivity implements DialogFragment_EditText.DialogFragment_EditTextListener
{
	//states
	private static final int C_GUIState_NumberIsNotSet = 1;
	private static final int C_GUIState_NumberSet = 2;
	
	//Private application reference
	private Application_IQControl m_App = Application_IQControl.GetInstance();
	
	//To get "smsStateChanged" notifications
	private Notification_Handler m_SMSNotification_Handler = new Notification_Handler(); 
	
	//History send
	private HistorySend m_HistorySend = new HistorySend();
	
	//Publics
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("Activity_MainSMS","onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainsms);
		
		{//Set textView movement method
			TextView textViewInfoCommLog = findViewById(R.id.MainSMS_TextView_Info_CommunicationLog);
			textViewInfoCommLog.setMovementMethod(new ScrollingMovementMethod());
			textViewInfoCommLog.setFocusable(false);
			textViewInfoCommLog.setOnLongClickListener(new OnLongClickListener_CommunicationLog_Clear());
		}
		
		{//Read history - set list in autocomplete
			// History is loaded once per instance and written back only in onDestroy. Texts added
			// since then stay in memory until the activity is destroyed.
			m_HistorySend.Set(Preferences_IQControl.StringArray_Get(Activity_MainSMS.this, Preferences_IQControl.C_Preferences_Key_MainSMS_HistorySend));
			AutoCompleteTextView actv = findViewById(R.id.MainSMS_AutoCompleteTextView_ToSend);
			ArrayAdapter<String> aa = new ArrayAdapter<String>(Activity_MainSMS.this, android.R.layout.select_dialog_item, m_HistorySend.Get());
			actv.setAdapter(aa);
		}
	}//end-onCreate	

	@Override
	protected void onDestroy() {
		Log.i("Activity_MainSMS","onDestroy()");
		
		Preferences_IQControl.StringArray_Set(Activity_MainSMS.this, Preferences_IQControl.C_Preferences_Key_MainSMS_HistorySend, m_HistorySend.Get());
		
		super.onDestroy();
	}//end-onDestroy

	@Override
	protected void onResume() {
		Log.i("Activity_MainSMS","onResume()");
		super.onResume();
		
		// Marks SMS mode before anything else. Activity_QuickControl reads this flag when it is
		// constructed.
		m_App.QuickControlIsBTMode_Set(false);
		// The number is read here and written back in onPause under the same key, whose value is
		// "", with "" as the default. A missing preference therefore yields "", which GUIState_Set
		// treats as no number.
		m_App.SMSNumber_Set(Preferences_IQControl.String_Get(Activity_MainSMS.this,Preferences_IQControl.C_Preferences_Key_MainSMS_TelephoneNumber,""));

		//Add this handler for state change notifications
		m_App.Notification_Add(m_SMSNotification_Handler);
		
		// Runs after the number is reloaded, so the label and buttons match the stored number.
		GUIState_Set();
		TextView_Info_Communication_Update();
	}//end-onResume()
	
	/**
	 * The handler is removed first, so no new notifications arrive. Queued log change messages are
	 * then dropped so they don't update views of a paused activity. A number set through the
	 * dialog reaches storage only here.
	 */
	@Override
	protected void onPause() {
		Log.i("Activity_MainSMS","onPause()");
		super.onPause();
		
		//Remove handler. As the activity is in background.
		m_App.Notification_Del(m_SMSNotification_Handler);
		
		//Remove pending state change notifications
		m_SMSNotification_Handler.removeMessages(Application_IQControl.C_Notification_CommunicationLog); 
		
		//Write local stored background activity variables to persistent storage
		Preferences_IQControl.String_Set(Activity_MainSMS.this, Preferences_IQControl.C_Preferences_Key_MainSMS_TelephoneNumber, m_App.SMSNumber_Get());
	}//end-onPause()
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_mainsms, menu);
		return true;
	}//end-onCreateOptionsMenu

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
	}

	//GUI callbacks
	public void OnBtnClicked_MainSMS_Button_Send(View v)
	{
		// Sends the typed text once, adds it to history and refreshes the suggestions.
		Log.i("Activity_MainSMS","OnBtnClicked_MainSMS_Button_Send()");
		//Read the text to send
		EditText editTextToSend = findViewById(R.id.MainSMS_AutoCompleteTextView_ToSend);
		// Trimmed, so whitespace-only input counts as empty and is not sent. The field is cleared
		// in either case.
		String stringToSend = editTextToSend.getText().toString().trim();
		
		//clean text
		editTextToSend.setText("");
		
		//Nothing to send
		if(stringToSend.length()<1) return;
		
		//Send message
		m_App.SMSSend(stringToSend);
		
		//Add to list, and update adapter
		m_HistorySend.Add(stringToSend);
		// A new adapter is built from the history after each send, so the suggestions include the
		// text just sent.
		AutoCompleteTextView actv = findViewById(R.id.MainSMS_AutoCompleteTextView_ToSend);
		ArrayAdapter<String> aa = new ArrayAdapter<String>(Activity_MainSMS.this, android.R.layout.select_dialog_item, m_HistorySend.Get());
		actv.setAdapter(aa);
	}//end-OnBtnClicked_MainSMS_Button_Send()
	
	public void OnBtnClicked_MainSMS_Button_SetNumber(View v)
	{
		Log.i("Activity_MainSMS","OnBtnClicked_MainSMS_Button_SetNumber()");
		//Show a dialog box to set number
		DialogFragment_EditText dialog = new DialogFragment_EditText();		
		// The result arrives in onDialogPositiveClick, which stores the text as the number
		// whatever the Type.
		dialog.m_Type = C_Type_EditText_TelephoneNumber;
		dialog.m_DefaultText = m_App.SMSNumber_Get();
		dialog.show(this.getSupportFragmentManager(), "NoticeDialogFragment");
	}
	
	public void OnBtnClicked_MainSMS_Button_QuickControl(View v)
	{
		// The flag is set again here because Activity_QuickControl reads it once, when the
		// instance is created after startActivity.
		Log.i("Activity_MainSMS","OnBtnClicked_MainSMS_Button_QuickControl()");
		//Explicitly show that is the SMS mode. To be used inside quick control.
		Application_IQControl.GetInstance().QuickControlIsBTMode_Set(false);
		Intent intent = new Intent(this,Activity_QuickControl.class);
		startActivity(intent);
	}
	
	//Updates
	private void TextView_Info_Communication_Update()
	{
		TextView textViewInfoCommLog = findViewById(R.id.MainSMS_TextView_Info_CommunicationLog);
		// The log is parsed as HTML, so markup in it is rendered rather than shown as text.
		textViewInfoCommLog.setText(Html.fromHtml(m_App.SMSCommunicationLog_GetString()));
	}
	
	//State
	private void GUIState_SMSActionButtons_SetEnabled(boolean enable)
	{
		Button buttonSend = findViewById(R.id.MainSMS_Button_Send);
		buttonSend.setEnabled(enable);
		
		Button buttonQuickControl = findViewById(R.id.MainSMS_Button_QuickControl);
		buttonQuickControl.setEnabled(enable);
	}//end-GUIState_SMSActionButtons_SetEnabled()
	
	private void GUIState_Set()
	{
		TextView textViewInfoConnectionTo = findViewById(R.id.MainSMS_TextView_Info_Device);
		
		// An empty number disables Send and QuickControl, so nothing can be sent until a number is
		// set.
		int NewState = C_GUIState_NumberSet;
		if(m_App.SMSNumber_Get().equals("")) NewState = C_GUIState_NumberIsNotSet; 
		
		switch(NewState)
		{
		case C_GUIState_NumberIsNotSet:
			textViewInfoConnectionTo.setText(R.string.MainSMS_TextView_Info_Device_NumberIsNotSet);
			GUIState_SMSActionButtons_SetEnabled(false);
			break;
		case C_GUIState_NumberSet:
			textViewInfoConnectionTo.setText(m_App.SMSNumber_Get());
			GUIState_SMSActionButtons_SetEnabled(true);
			break;
		}//end-switch(C_GUIState)
		
		//Request focus for set button (not send)
		Button buttonSetNumber = findViewById(R.id.MainSMS_Button_SetNumber);
		buttonSetNumber.requestFocus();
	}//end-GUIState_Set()

	//DialogFragment_EditText callback
	@Override
	public void onDialogPositiveClick(int Type,String Text) {
		//Set number to the application.
		Application_IQControl.GetInstance().SMSNumber_Set(Text);
		
		//Update screen
		GUIState_Set();
	}
	@Override
	public void onDialogNegativeClick(int Type) {
		//Do nothing.
	}
	
	/**
	 * Clears the application's SMS log. This listener does not refresh the view itself.
	 */
	private final class OnLongClickListener_CommunicationLog_Clear implements View.OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v) {
			Log.i("Activity_MainSMS","OnLongClickListener_CommunicationLog_Clear");
			m_App.SMSCommunicationLog_Clear();
			return true;
		}
	}//end-class-OnLongClickListener_CommunicationLog_Clear
	
	/**
	 * Built with the activity on the main thread, so handleMessage runs there and may touch views.
	 * Only the log change is handled; other codes are ignored.
	 */
	private final class Notification_Handler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case Application_IQControl.C_Notification_CommunicationLog:
				TextView_Info_Communication_Update();
				break;
			}//end-switch
		}//end-handleMessage
	}//end-class-Notification_Handler
}//end-public_class_Activity_MainSMS
