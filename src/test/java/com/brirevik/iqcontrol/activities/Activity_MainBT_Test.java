/*
 * Drives Activity_MainBT and the screens it opens, Activity_SelectDeviceBT and
 * Activity_QuickControl, while BT_Unit plays the remote unit on Robolectric's socket. Tests cover
 * connecting through device pick and PIN dialog, three failed attempts, framed commands and
 * answers, broken frames, a log filled from another thread, disconnect by user or by the unit, a
 * PIN change and Quick Control commands. SetUp builds the main screen without connecting, and
 * TearDown hangs up so the receive thread ends before the next test.
 */
package com.brirevik.iqcontrol.activities;

import static com.brirevik.iqcontrol.BT_Unit.App;
import static com.brirevik.iqcontrol.BT_Unit.Dialog;
import static com.brirevik.iqcontrol.BT_Unit.Dialog_Answer;
import static com.brirevik.iqcontrol.BT_Unit.Frame;
import static com.brirevik.iqcontrol.BT_Unit.Idle;
import static com.brirevik.iqcontrol.BT_Unit.Text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirevik.iqcontrol.BT_Unit;
import com.brirevik.iqcontrol.Preferences_IQControl;
import com.brirevik.iqcontrol.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Quick control in Bluetooth mode, connect, commands, disconnect and PIN change, through
 * Activity_MainBT and the screens it opens, with the test playing the remote unit on Robolectric's
 * Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_MainBT_Test
{
  /**
   * PINs are kept in preferences under the device address, so this doubles as that key.
   */
  private static final String C_Address = "00:11:22:33:44:55";
  private BT_Unit m_Unit;
  private ActivityController<Activity_MainBT> m_Main;

  @Before
  public void SetUp() throws Exception
  {
    m_Unit = new BT_Unit(C_Address, "IQ Unit");
    // Not connected yet: each test that needs a link calls Connect itself.
    m_Main = Robolectric.buildActivity(Activity_MainBT.class).setup();
  }

  @After
  public void TearDown() throws Exception
  {
    m_Unit.Hangup();
  }

  private String Log() { return Text(m_Main.get(), R.id.MainBT_TextView_Info_CommunicationLog); }

  private void SendText(String text)
  {
    ((EditText) m_Main.get().findViewById(R.id.MainBT_AutoCompleteTextView_ToSend)).setText(text);
    m_Main.get().findViewById(R.id.MainBT_Button_Send).performClick();
    // Runs the work the Send press posted, so its frame is written before Received is read.
    Idle();
  }

  @Test
  public void Connect_ListsDevicesAsksPinAndStartsTheLink() throws Exception
  {
    // A PIN saved for this address pre-fills the PIN dialog.
    Preferences_IQControl.String_Set(RuntimeEnvironment.getApplication(), C_Address, "1234");
    m_Main.get().findViewById(R.id.MainBT_Button_ConnectDisconnectCancel).performClick();
    Intent request = shadowOf(m_Main.get()).getNextStartedActivity();
    ActivityController<Activity_SelectDeviceBT> selectController = Robolectric.buildActivity(Activity_SelectDeviceBT.class, request).setup();
    Activity_SelectDeviceBT select = selectController.get();
    BT_Unit other = new BT_Unit("66:77:88:99:AA:BB", "Other");
    // Found in this order, so the unit under test is row 1.
    for (BluetoothDevice device : new BluetoothDevice[]{other.m_Device, m_Unit.m_Device})
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    Idle();
    ListView list = select.findViewById(R.id.SelectDeviceBT_ListView_Devices);
    assertEquals(2, list.getCount());
    TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.SelectDeviceBT_ListView_TextView_Bottom);
    assertEquals(C_Address, row.getText().toString());
    // The connect button stays disabled until a device row is picked.
    assertFalse(select.findViewById(R.id.SelectDeviceBT_Button_ConnectToDevice).isEnabled());
    list.performItemClick(null, 1, 1);
    assertTrue(select.findViewById(R.id.SelectDeviceBT_Button_ConnectToDevice).isEnabled());
    select.findViewById(R.id.SelectDeviceBT_Button_ConnectToDevice).performClick();
    Idle();
    // The PIN dialog outlives a re-created screen and still answers for the picked device.
    select = selectController.recreate().get();
    AlertDialog dialog = Dialog();
    assertEquals("1234", ((EditText) dialog.findViewById(R.id.DialogFragment_EditText_Text)).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Idle();
    // The positive button hands the device and PIN back and finishes the picker.
    assertTrue(select.isFinishing());

    // Robolectric does not deliver the result, so it is passed to the main screen by hand.
    shadowOf(m_Main.get()).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    m_Unit.Wait(() -> !App().BTIsConnecting_Get());
    // On connect the app writes the raw text SIMCOMSPPFORAPP, unframed, followed by its first
    // frame.
    assertEquals("SIMCOMSPPFORAPP" + Frame("1234", "ASCI7605START"), m_Unit.Received());
    assertEquals("IQ Unit", Text(m_Main.get(), R.id.MainBT_TextView_Info_Device));
    assertEquals("Disconnect", Text(m_Main.get(), R.id.MainBT_Button_ConnectDisconnectCancel));
    for (int id : new int[]{R.id.MainBT_Button_Send, R.id.MainBT_Button_QuickControl, R.id.MainBT_Button_DeviceSettings})
      assertTrue(m_Main.get().findViewById(id).isEnabled());
  }

  @Test
  public void Connect_FailingThreeTimesReturnsToNotConnected() throws Exception
  {
    // A closed socket makes every connect attempt fail; the app gives up after the third.
    m_Unit.m_Socket.close();
    m_Unit.Connect(m_Main, "1234");
    assertTrue(Log(), Log().contains("Connect attempt 3") && Log().contains("Connect failed"));
    assertEquals("Not connected", Text(m_Main.get(), R.id.MainBT_TextView_Info_Device));
    assertFalse(App().BTIsConnected());
    assertFalse(m_Main.get().findViewById(R.id.MainBT_Button_Send).isEnabled());
  }

  @Test
  public void Commands_AreFramedSentAndAnswersLogged() throws Exception
  {
    m_Unit.Connect(m_Main, "1234");
    m_Unit.Received();
    SendText("STATUS");
    SendText("OUT1 ON");
    // Text that is only spaces sends no frame, so only two frames arrive.
    SendText("  ");
    // Each frame is "#", the length of PIN plus body as four hex digits, then both:
    // "1234ASCISTATUS" has 14 chars, giving "#000E1234ASCISTATUS".
    assertEquals(Frame("1234", "ASCISTATUS") + Frame("1234", "ASCIOUT1 ON"), m_Unit.Received());
    assertTrue(Log(), Log().contains("Sent: STATUS") && Log().contains("Sent: OUT1 ON"));

    m_Unit.Send("1234", "ASCIALARM OFF");
    // An ASCI body is a text answer and is logged without its prefix.
    m_Unit.Wait(() -> Log().contains("Received: ALARM OFF"));
    m_Unit.Send("1234", "OK  ");
    // Any other body is logged as unknown, with its trailing spaces trimmed.
    m_Unit.Wait(() -> Log().contains("Unknown packet: OK"));
  }

  @Test
  public void Frames_BadLengthShortFrameAndRestartAreHandled() throws Exception
  {
    m_Unit.Connect(m_Main, "1234");
    // Not a hex length, then a length below 8, then a frame cut short by a new start: only the
    // last, whole frame is taken.
    String bytes = "#ZZZZ1234ASCIBAD" + "#00071234ASC" + Frame("1234", "ASCICUT").substring(0, 10) + Frame("1234", "ASCIWHOLE");
    shadowOf(m_Unit.m_Socket).getInputStreamFeeder().write(bytes.getBytes("US-ASCII"));
    m_Unit.Wait(() -> Log().contains("Received: WHOLE"));
    // None of the three broken frames may reach the log, even as an unknown packet.
    assertFalse(Log(), Log().contains("BAD") || Log().contains("CUT") || Log().contains("Unknown"));
  }

  @Test
  public void Log_TakesLinesFromAnotherThreadWhileTheScreensComeAndGo() throws Exception
  {
    m_Main.pause();
    Handler handler = new Handler(Looper.getMainLooper());
    // An array lets the thread hand back a failure for the main thread to check.
    Throwable[] error = {null};
    Thread receive = new Thread(() -> {
      try { for (int i = 0; i < 20000; i++) App().BTCommunicationLog_AddReceived("LINE " + i); }
      catch (Throwable e) { error[0] = e; }
    });
    receive.start();
    // Reads the log and adds and drops a handler on the main thread while the other thread keeps
    // writing lines.
    while (receive.isAlive())
    {
      App().BTCommunicationLog_GetString();
      App().Notification_Add(handler);
      App().Notification_Del(handler);
    }
    assertNull(error[0]);
    // The log is kept as HTML, each received line wrapped in a font tag and ended by a line break.
    assertTrue(App().BTCommunicationLog_GetString().endsWith("LINE 19999</font><br/>"));
  }

  @Test
  public void Disconnect_ByLongClickAsksThenDisconnects() throws Exception
  {
    m_Unit.Connect(m_Main, "1234");
    m_Main.get().findViewById(R.id.MainBT_Button_ConnectDisconnectCancel).performLongClick();
    AlertDialog dialog = Dialog();
    // The long click asks first; the positive button disconnects.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Idle();
    assertFalse(App().BTIsConnected());
    assertTrue(Log(), Log().contains("Info: Disconnected"));
    assertEquals("Not connected", Text(m_Main.get(), R.id.MainBT_TextView_Info_Device));
    assertEquals("Connect", Text(m_Main.get(), R.id.MainBT_Button_ConnectDisconnectCancel));
    assertFalse(m_Main.get().findViewById(R.id.MainBT_Button_Send).isEnabled());
  }

  @Test
  public void Drop_ByUnitShowsNoticeAndClosesQuickControl() throws Exception
  {
    m_Unit.Connect(m_Main, "1234");
    Intent drop = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, m_Unit.m_Device);
    // The unit dropping the link is seen through the system's ACL disconnect broadcast for this
    // device.
    RuntimeEnvironment.getApplication().sendBroadcast(drop);
    Idle();
    assertFalse(App().BTIsConnected());
    assertEquals("Device disconnected", shadowOf(Dialog()).getTitle().toString());
    assertEquals("Not connected", Text(m_Main.get(), R.id.MainBT_TextView_Info_Device));
    m_Main.recreate();
    // The notice is shown again after the screen is re-created.
    assertEquals("Device disconnected", shadowOf(Dialog()).getTitle().toString());

    // Again, with Quick Control open over the main screen.
    m_Unit.Hangup();
    // Clears Robolectric's device state so the new unit gets a fresh socket for the second link.
    ShadowBluetoothDevice.reset();
    m_Unit = new BT_Unit(C_Address, "IQ Unit");
    m_Unit.Connect(m_Main, "1234");
    m_Main.get().findViewById(R.id.MainBT_Button_QuickControl).performClick();
    Intent intent = shadowOf(m_Main.get()).getNextStartedActivity();
    m_Main.pause();
    ActivityController<Activity_QuickControl> quick = Robolectric.buildActivity(Activity_QuickControl.class, intent).setup();
    RuntimeEnvironment.getApplication().sendBroadcast(drop);
    Idle();
    // Quick Control finishes itself on the drop and leaves the main screen to show the state.
    assertTrue(quick.get().isFinishing());
    quick.pause();
    m_Main.resume();
    assertEquals("Not connected", Text(m_Main.get(), R.id.MainBT_TextView_Info_Device));
    assertEquals("Connect", Text(m_Main.get(), R.id.MainBT_Button_ConnectDisconnectCancel));
  }

  @Test
  public void Pin_LongClickOnDeviceSettingsStoresANewPin() throws Exception
  {
    m_Unit.Connect(m_Main, "1234");
    m_Main.get().findViewById(R.id.MainBT_Button_DeviceSettings).performLongClick();
    AlertDialog dialog = Dialog();
    // The PIN dialog opens with the current PIN and is answered only after a re-created screen.
    assertEquals("1234", ((EditText) dialog.findViewById(R.id.DialogFragment_EditText_Text)).getText().toString());
    m_Main.recreate();
    Dialog_Answer("77");
    // A short PIN is padded with leading zeros to four digits: "77" becomes "0077".
    assertEquals("0077", Preferences_IQControl.String_Get(RuntimeEnvironment.getApplication(), C_Address, ""));
    m_Unit.Received();
    SendText("STATUS");
    // Frames after the change carry the new PIN.
    assertEquals(Frame("0077", "ASCISTATUS"), m_Unit.Received());
  }

  @Test
  public void QuickControl_SendsFramedCommandsKeptApartFromSMS() throws Exception
  {
    m_Unit.Connect(m_Main, "1234");
    m_Main.get().findViewById(R.id.MainBT_Button_QuickControl).performClick();
    Intent intent = shadowOf(m_Main.get()).getNextStartedActivity();
    m_Main.pause();
    ActivityController<Activity_QuickControl> quick = Robolectric.buildActivity(Activity_QuickControl.class, intent).setup();
    assertEquals("IQ Unit", Text(quick.get(), R.id.QuickControl_TextView_Info_Device));
    m_Unit.Received();
    for (int id : new int[]{R.id.QuickControl_Button_TurnOn, R.id.QuickControl_Button_TurnOff, R.id.QuickControl_Button_Status, R.id.QuickControl_Button_Restart})
      quick.get().findViewById(id).performClick();
    assertEquals(Frame("1234", "ASCITURNON") + Frame("1234", "ASCITURNOFF") + Frame("1234", "ASCISTATUS") + Frame("1234", "ASCIRESTART"), m_Unit.Received());

    quick.get().findViewById(R.id.QuickControl_Button_TurnOn).performLongClick();
    // A long click edits the command this button sends.
    Dialog_Answer("POWER ON");
    quick.pause();
    assertEquals("POWER ON", Preferences_IQControl.String_Get(RuntimeEnvironment.getApplication(), "BTTurnOn", ""));
    // Bluetooth and SMS keep their own commands, so only the BTTurnOn entry changes.
    assertEquals("", Preferences_IQControl.String_Get(RuntimeEnvironment.getApplication(), "SMSTurnOn", ""));
    quick.resume();
    quick.get().findViewById(R.id.QuickControl_Button_TurnOn).performClick();
    // The button now sends the edited command instead of TURNON.
    assertEquals(Frame("1234", "ASCIPOWER ON"), m_Unit.Received());
  }
}
