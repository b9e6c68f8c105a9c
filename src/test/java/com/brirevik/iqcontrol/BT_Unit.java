package com.brirevik.iqcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirevik.iqcontrol.activities.Activity_MainBT;
import com.brirevik.iqcontrol.activities.Activity_SelectDeviceBT;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test helper that plays the remote unit on the Bluetooth socket the app connects to (it reads
 * what the app writes and feeds frames back), and walks the screens as a user does.
 */
public class BT_Unit
{
  public final BluetoothDevice m_Device;
  public final BluetoothSocket m_Socket;
  private final StringBuilder m_Received = new StringBuilder();

  public BT_Unit(String address, String name) throws IOException
  {
    m_Device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(m_Device).setName(name);
    // Robolectric hands every caller the same socket, so this is the one the app connects.
    m_Socket = m_Device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
  }

  public static Application_IQControl App() { return Application_IQControl.GetInstance(); }

  public static void Idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs the main looper until the condition holds; fails after 30 s. */
  public void Wait(BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Read();
      Idle();
      try { Thread.sleep(20); } catch (InterruptedException e) { }
    }
  }

  public static String Text(Activity activity, int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString().replace('\u00A0', ' ');
  }

  public static AlertDialog Dialog()
  {
    Idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Types text into the open edit dialog and presses its positive button. */
  public static void Dialog_Answer(String text)
  {
    AlertDialog dialog = Dialog();
    ((EditText) dialog.findViewById(R.id.DialogFragment_EditText_Text)).setText(text);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Idle();
  }

  public static String Frame(String pin, String body) { return "#" + String.format("%04X", (pin + body).length()) + pin + body; }

  public void Send(String pin, String body) throws IOException
  {
    shadowOf(m_Socket).getInputStreamFeeder().write(Frame(pin, body).getBytes("US-ASCII"));
    shadowOf(m_Socket).getInputStreamFeeder().flush();
  }

  /** Moves what the app has written so far into the received buffer. */
  private void Read()
  {
    try
    {
      InputStream sink = shadowOf(m_Socket).getOutputStreamSink();
      byte[] buffer = new byte[sink.available()];
      sink.read(buffer);
      m_Received.append(new String(buffer, "US-ASCII"));
    }
    catch (IOException e) { throw new RuntimeException(e); }
  }

  /** Everything the app has written and no frame has taken yet. */
  public String Received()
  {
    Read();
    String received = m_Received.toString();
    m_Received.setLength(0);
    return received;
  }

  /** The next frame the app writes, without its start and length. */
  public String Frame_Next()
  {
    int[] length = {0};
    Wait(() -> {
      int start = m_Received.indexOf("#");
      if (start < 0 || m_Received.length() < start + 5) return false;
      m_Received.delete(0, start);
      length[0] = Integer.parseInt(m_Received.substring(1, 5), 16);
      return m_Received.length() >= 5 + length[0];
    });
    String frame = m_Received.substring(5, 5 + length[0]);
    m_Received.delete(0, 5 + length[0]);
    return frame;
  }

  /** The next frame that differs from the given one, skipping its retransmits. */
  public String Frame_NextNew(String last)
  {
    String frame = Frame_Next();
    while (frame.equals(last)) frame = Frame_Next();
    return frame;
  }

  /** The unit ends the link: the app's receive thread sees the stream end. */
  public void Hangup() throws IOException
  {
    shadowOf(m_Socket).getInputStreamFeeder().close();
    Wait(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getSimpleName().equals("BTThreadReceive")));
  }

  /** Connect as a user does: pick this device in the scan list, give the PIN, wait for the result. */
  public void Connect(ActivityController<Activity_MainBT> main, String pin)
  {
    main.get().findViewById(R.id.MainBT_Button_ConnectDisconnectCancel).performClick();
    Intent request = shadowOf(main.get()).getNextStartedActivity();
    main.pause();
    ActivityController<Activity_SelectDeviceBT> select = Robolectric.buildActivity(Activity_SelectDeviceBT.class, request).setup();
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, m_Device));
    Idle();
    ListView list = select.get().findViewById(R.id.SelectDeviceBT_ListView_Devices);
    list.performItemClick(null, list.getCount() - 1, 0);
    select.get().findViewById(R.id.SelectDeviceBT_Button_ConnectToDevice).performClick();
    Dialog_Answer(pin);
    shadowOf(main.get()).receiveResult(request, shadowOf(select.get()).getResultCode(), shadowOf(select.get()).getResultIntent());
    select.pause().stop().destroy();
    main.resume();
    Wait(() -> !App().BTIsConnecting_Get());
  }
}
