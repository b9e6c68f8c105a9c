/*
 * Drives Activity_MainSMS and Activity_QuickControl through their views under Robolectric. Each
 * test stores or enters the unit's number, then clicks buttons or injects SMS_RECEIVED broadcasts.
 * It then checks the last message recorded by the shadow SmsManager and the text of the views.
 * Open stores the number before the activity is built, and Send and Receive call Idle after
 * acting. Several tests destroy and rebuild an activity to check what it keeps across recreation.
 */
package com.brirevik.iqcontrol.activities;

import static com.brirevik.iqcontrol.BT_Unit.Dialog_Answer;
import static com.brirevik.iqcontrol.BT_Unit.Idle;
import static com.brirevik.iqcontrol.BT_Unit.Text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.brirevik.iqcontrol.Application_IQControl;
import com.brirevik.iqcontrol.Preferences_IQControl;
import com.brirevik.iqcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Number, send, receive and quick control in SMS mode, through Activity_MainSMS, its dialog and
 * Activity_QuickControl, with Robolectric's SmsManager and broadcasts standing in for the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_MainSMS_Test
{
  private static final String C_Number = "+4712345678";

  /**
   * Reads only the most recent text the shadow SmsManager recorded, so each check sees the last
   * send. It returns null after clearLastSentTextMessageParams if nothing has been sent since.
   */
  private static ShadowSmsManager.TextSmsParams LastSent() { return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams(); }

  private ActivityController<Activity_MainSMS> Open(String number)
  {
    // The number is written to preferences before the activity is built, so the screen starts with
    // it already set.
    Preferences_IQControl.String_Set(RuntimeEnvironment.getApplication(), "", number);
    return Robolectric.buildActivity(Activity_MainSMS.class).setup();
  }

  /**
   * The text is typed as given, untrimmed, so tests can check how surrounding spaces and blank
   * input are handled.
   */
  private void Send(Activity_MainSMS activity, String text)
  {
    ((EditText) activity.findViewById(R.id.MainSMS_AutoCompleteTextView_ToSend)).setText(text);
    activity.findViewById(R.id.MainSMS_Button_Send).performClick();
    Idle();
  }

  private static List<String> Suggestions(Activity_MainSMS activity)
  {
    // Copies the adapter's items into a list so a test can check which earlier sends are offered
    // as suggestions.
    ListAdapter adapter = ((AutoCompleteTextView) activity.findViewById(R.id.MainSMS_AutoCompleteTextView_ToSend)).getAdapter();
    List<String> items = new ArrayList<String>();
    for (int i = 0; i < adapter.getCount(); i++) items.add((String) adapter.getItem(i));
    return items;
  }

  /** A GSM SMS-DELIVER PDU from an international number, with the text in UCS-2. */
  private static byte[] Pdu(String number, String text) throws Exception
  {
    // Drops the leading plus sign. The length byte written next counts digits, not bytes:
    // 4712345678 gives 10.
    String digits = number.substring(1);
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    pdu.write(new byte[]{0x00, 0x04, (byte) digits.length(), (byte) 0x91});
    // An odd digit count is padded with F so the digits pack two per byte, each pair swapped: the
    // first pair 47 is written as hex 74.
    if (digits.length() % 2 == 1) digits += "F";
    for (int i = 0; i < digits.length(); i += 2) pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
    pdu.write(new byte[]{0x00, 0x08, 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00});
    // The text is encoded as UTF-16BE with a length byte counting bytes, so ALARM ON, with 8
    // characters, is written as 16 followed by 16 bytes.
    byte[] data = text.getBytes("UTF-16BE");
    pdu.write(data.length);
    pdu.write(data);
    return pdu.toByteArray();
  }

  private static void Receive(String number, String text) throws Exception
  {
    // The PDU goes in an Object array under the pdus extra and is sent as an ordered broadcast
    // with the SMS_RECEIVED action.
    Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Serializable) new Object[]{Pdu(number, text)});
    RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
    Idle();
  }

  @Test
  public void SetNumber_EnablesSendingAndIsKept()
  {
    // Built without Open, so this test has stored no number and both sending and quick control
    // must start disabled.
    ActivityController<Activity_MainSMS> controller = Robolectric.buildActivity(Activity_MainSMS.class).setup();
    Activity_MainSMS activity = controller.get();
    assertEquals("Number is not set", Text(activity, R.id.MainSMS_TextView_Info_Device));
    assertFalse(activity.findViewById(R.id.MainSMS_Button_Send).isEnabled());
    assertFalse(activity.findViewById(R.id.MainSMS_Button_QuickControl).isEnabled());

    activity.findViewById(R.id.MainSMS_Button_SetNumber).performClick();
    // The answer is padded with spaces, so seeing the bare number shows the input is trimmed
    // before use.
    Dialog_Answer(" " + C_Number + " ");
    assertEquals(C_Number, Text(activity, R.id.MainSMS_TextView_Info_Device));
    assertTrue(activity.findViewById(R.id.MainSMS_Button_Send).isEnabled());
    assertTrue(activity.findViewById(R.id.MainSMS_Button_QuickControl).isEnabled());

    // Destroying the activity and building a new one checks that the number survives into a fresh
    // instance.
    controller.pause().stop().destroy();
    activity = Robolectric.buildActivity(Activity_MainSMS.class).setup().get();
    assertEquals(C_Number, Text(activity, R.id.MainSMS_TextView_Info_Device));
    assertTrue(activity.findViewById(R.id.MainSMS_Button_Send).isEnabled());
  }

  @Test
  public void Send_SendsLogsAndKeepsHistory()
  {
    ActivityController<Activity_MainSMS> controller = Open(C_Number);
    Activity_MainSMS activity = controller.get();
    Send(activity, "STATUS");
    assertEquals(C_Number, LastSent().getDestinationAddress());
    assertEquals("STATUS", LastSent().getText());
    // Surrounding spaces must be dropped before the text is sent.
    Send(activity, " OUT1 ON ");
    assertEquals("OUT1 ON", LastSent().getText());
    String log = Text(activity, R.id.MainSMS_TextView_Info_CommunicationLog);
    assertTrue(log, log.contains("Sent: STATUS") && log.contains("Sent: OUT1 ON") && log.contains("Info: SMS enqueued"));
    // Both sent texts must appear among the suggestions, and the input field must be empty after a
    // send.
    assertTrue(Suggestions(activity).containsAll(List.of("STATUS", "OUT1 ON")));
    assertEquals("", Text(activity, R.id.MainSMS_AutoCompleteTextView_ToSend));

    // Clearing first means a null result proves the blank text sent nothing, rather than matching
    // the earlier OUT1 ON.
    shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    Send(activity, "   ");
    assertNull(LastSent());

    // The send history must still be offered as suggestions after the activity is recreated.
    controller.pause().stop().destroy();
    activity = Robolectric.buildActivity(Activity_MainSMS.class).setup().get();
    assertTrue(Suggestions(activity).containsAll(List.of("STATUS", "OUT1 ON")));
  }

  @Test
  public void Receive_ShowsOnlyTheUnitsSMSAndLongClickClears() throws Exception
  {
    Activity_MainSMS activity = Open(C_Number).get();
    Receive(C_Number, "ALARM ON");
    // Only the first SMS comes from the stored number, so HELLO must stay out of the log.
    Receive("+4787654321", "HELLO");
    String log = Text(activity, R.id.MainSMS_TextView_Info_CommunicationLog);
    assertTrue(log, log.contains("Received: ALARM ON"));
    assertFalse(log, log.contains("HELLO"));

    // A long click on the log empties it.
    activity.findViewById(R.id.MainSMS_TextView_Info_CommunicationLog).performLongClick();
    Idle();
    assertEquals("", Text(activity, R.id.MainSMS_TextView_Info_CommunicationLog));

    // With no number set, no SMS is the unit's.
    Application_IQControl.GetInstance().SMSNumber_Set("");
    Receive("+4787654321", "HELLO");
    assertEquals("", Text(activity, R.id.MainSMS_TextView_Info_CommunicationLog));
  }

  @Test
  public void QuickControl_SendsCommandsAndKeepsAnEditedOne()
  {
    Activity_MainSMS main = Open(C_Number).get();
    main.findViewById(R.id.MainSMS_Button_QuickControl).performClick();
    // The click only records an intent; building Activity_QuickControl from it checks that the
    // number is passed along.
    Intent intent = shadowOf(main).getNextStartedActivity();
    ActivityController<Activity_QuickControl> controller = Robolectric.buildActivity(Activity_QuickControl.class, intent).setup();
    Activity_QuickControl activity = controller.get();
    assertEquals(C_Number, Text(activity, R.id.QuickControl_TextView_Info_Device));

    // The two arrays are parallel: index i pairs each button with the exact text it must send.
    int[] buttons = {R.id.QuickControl_Button_TurnOn, R.id.QuickControl_Button_TurnOff, R.id.QuickControl_Button_Status, R.id.QuickControl_Button_Restart};
    String[] commands = {"TURNON", "TURNOFF", "STATUS", "RESTART"};
    for (int i = 0; i < buttons.length; i++)
    {
      activity.findViewById(buttons[i]).performClick();
      assertEquals(C_Number, LastSent().getDestinationAddress());
      assertEquals(commands[i], LastSent().getText());
    }

    // A long click opens a dialog whose answer replaces the Status button's command.
    activity.findViewById(R.id.QuickControl_Button_Status).performLongClick();
    Dialog_Answer("STATUS ALL");
    activity.findViewById(R.id.QuickControl_Button_Status).performClick();
    assertEquals("STATUS ALL", LastSent().getText());

    // Rebuilding from the same intent checks that the edited command is kept while TurnOn still
    // sends its default.
    controller.pause().stop().destroy();
    activity = Robolectric.buildActivity(Activity_QuickControl.class, intent).setup().get();
    activity.findViewById(R.id.QuickControl_Button_Status).performClick();
    assertEquals("STATUS ALL", LastSent().getText());
    activity.findViewById(R.id.QuickControl_Button_TurnOn).performClick();
    assertEquals("TURNON", LastSent().getText());
  }
}
