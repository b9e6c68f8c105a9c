/*
 * Drives Activity_DeviceSettingsBT from a connected Activity_MainBT while BT_Unit plays the remote
 * unit. SetUp connects with PIN 1234, and the helpers open Settings, pick a file from Downloads or
 * answer a name dialog, then pass the result back to the main screen, which runs the transfer.
 * Uploads are checked packet by packet against ACK, REP and ERR answers, a long-click cancel and a
 * timeout. Downloads are checked by feeding numbered packets and reading the written file.
 * TearDown hangs up so the app's receive thread is gone before the next test.
 */
package com.brirevik.iqcontrol.activities;

import static com.brirevik.iqcontrol.BT_Unit.App;
import static com.brirevik.iqcontrol.BT_Unit.Dialog;
import static com.brirevik.iqcontrol.BT_Unit.Dialog_Answer;
import static com.brirevik.iqcontrol.BT_Unit.Idle;
import static com.brirevik.iqcontrol.BT_Unit.Text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirevik.iqcontrol.Application_IQControl;
import com.brirevik.iqcontrol.BT_Unit;
import com.brirevik.iqcontrol.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/**
 * Uploads and downloads started from Device Settings, with the test playing the remote unit's side
 * of the packet exchange on the Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_DeviceSettingsBT_Test
{
  private BT_Unit m_Unit;
  private ActivityController<Activity_MainBT> m_Main;
  private ActivityController<Activity_DeviceSettingsBT> m_Settings;
  /**
   * The intent Settings was started with, needed to route its result back to the main screen.
   */
  private Intent m_Request;
  /**
   * The public Downloads folder: uploads pick their files from it and downloads write into it.
   */
  private File m_Downloads;

  @Before
  public void SetUp() throws Exception
  {
    m_Downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    // Created up front so File_Make can write before any screen has touched the folder.
    m_Downloads.mkdirs();
    m_Unit = new BT_Unit("00:11:22:33:44:55", "IQ Unit");
    m_Main = Robolectric.buildActivity(Activity_MainBT.class).setup();
    m_Unit.Connect(m_Main, "1234");
    // Drops the connect handshake so the first Frame_Next sees only transfer traffic.
    m_Unit.Received();
  }

  @After
  public void TearDown() throws Exception
  {
    // Ends the stream and waits for the receive thread to stop, so it cannot carry into the next
    // test.
    m_Unit.Hangup();
  }

  private String Log() { return Text(m_Main.get(), R.id.MainBT_TextView_Info_CommunicationLog); }

  private byte[] File_Make(String name, byte[] data) throws Exception
  {
    Files.write(new File(m_Downloads, name).toPath(), data);
    return data;
  }

  private Activity_DeviceSettingsBT Settings_Open()
  {
    m_Unit.Received(); // retransmits of the last transfer's packets
    m_Main.get().findViewById(R.id.MainBT_Button_DeviceSettings).performClick();
    m_Request = shadowOf(m_Main.get()).getNextStartedActivity();
    // Pause the main screen as the platform would when Settings covers it; Settings_Return resumes
    // it.
    m_Main.pause();
    m_Settings = Robolectric.buildActivity(Activity_DeviceSettingsBT.class, m_Request).setup();
    return m_Settings.get();
  }

  private void Settings_Return()
  {
    // Settings must finish itself once a choice is made; Robolectric does not deliver the result,
    // so it is passed by hand.
    assertTrue(m_Settings.get().isFinishing());
    shadowOf(m_Main.get()).receiveResult(m_Request, shadowOf(m_Settings.get()).getResultCode(), shadowOf(m_Settings.get()).getResultIntent());
    m_Settings.pause().stop().destroy();
    m_Main.resume();
  }

  /** Picks the file with an upload button; the list holds only the given file, with its size. */
  private void Upload_Start(int button, String name)
  {
    Activity_DeviceSettingsBT settings = Settings_Open();
    settings.findViewById(button).performClick();
    Intent pick = shadowOf(settings).getNextStartedActivity();
    Activity_SelectFileName select = Robolectric.buildActivity(Activity_SelectFileName.class, pick).setup().get();
    ListView list = select.findViewById(R.id.SelectFileName_ListView_FileNames);
    // Other files in Downloads, such as notes.txt, must not show, so each button's filter decides
    // what is listed.
    assertEquals(1, list.getCount());
    TextView info = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.SelectFileName_ListView_TextView_FileInfo);
    assertEquals("Size: " + new File(m_Downloads, name).length() + " bytes", info.getText().toString());
    list.performItemClick(null, 0, 0);
    select.findViewById(R.id.SelectFileName_Button_SelectFile).performClick();
    // Back in Settings, this result starts the upload and finishes the screen, which
    // Settings_Return checks.
    shadowOf(settings).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    Settings_Return();
  }

  /** Acknowledges each packet of an upload and returns the data joined back. */
  private byte[] Upload_Take(String type) throws Exception
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    String frame = null;
    // Bounded at 100 packets so an upload that never sends its last packet fails instead of
    // looping.
    for (int number = 0; number < 100; number++)
    {
      // The app repeats a packet until it is answered, so repeats of the previous one are skipped.
      frame = m_Unit.Frame_NextNew(frame);
      // Frame layout: chars 0-3 PIN, 4-6 type, 7 a flag, 8-11 the packet number in hex, then
      // Base64 data; "1234UFW10001..." is packet 1 of a firmware upload with more to follow.
      assertEquals("1234" + type, frame.substring(0, 7));
      assertEquals(String.format("%04X", number), frame.substring(8, 12));
      data.write(Base64.decode(frame.substring(12), Base64.NO_WRAP));
      m_Unit.Send("1234", "UTR1" + String.format("%04X", number) + "ACK");
      // Flag '2' marks the last packet; it is acknowledged before the joined data is returned.
      if (frame.charAt(7) == '2') return data.toByteArray();
    }
    throw new AssertionError("no last packet");
  }

  private void Cancel_ByLongClick()
  {
    m_Main.get().findViewById(R.id.MainBT_Button_ConnectDisconnectCancel).performLongClick();
    // The positive button ends only the transfer: the link stays up and the state goes back to
    // Connected.
    Dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Idle();
    assertEquals(Application_IQControl.C_BTGUIState_Connected, App().BTGuiState_Get());
  }

  @Test
  public void Upload_EachButtonSendsItsFileInPackets() throws Exception
  {
    // A fixed seed keeps the file contents the same on every run.
    Random random = new Random(1);
    // 300 bytes are sent as packets of 128, 128 and 44 bytes.
    byte[] firmware = new byte[300];
    random.nextBytes(firmware);
    File_Make("firmware.bin", firmware);
    File_Make("notes.txt", new byte[10]);
    App().SelectFileNameExt_Set(Activity_SelectFileName.C_SelectFileNameExt_ALL);
    // With the ALL filter both files are listed, unlike the single file each upload button shows.
    ListView all = Robolectric.buildActivity(Activity_SelectFileName.class).setup().get().findViewById(R.id.SelectFileName_ListView_FileNames);
    assertEquals(2, all.getCount());

    Upload_Start(R.id.DeviceSettingsBT_Button_UpgradeFirmware, "firmware.bin");
    assertEquals("Cancel", Text(m_Main.get(), R.id.MainBT_Button_ConnectDisconnectCancel));
    // While uploading, the connect button reads Cancel and Send is disabled.
    assertFalse(m_Main.get().findViewById(R.id.MainBT_Button_Send).isEnabled());
    String first = m_Unit.Frame_Next();
    ProgressBar bar = m_Main.get().findViewById(R.id.MainBT_UploadDownload_ProgressBar);
    // The bar counts bytes sent, not acknowledged: after the first 128 of 300 bytes it shows 128 *
    // 100 / 300 = 42 before any answer.
    m_Unit.Wait(() -> bar.getProgress() == 128 * 100 / 300);
    // REP asks for packet 0 again, which comes back unchanged.
    m_Unit.Send("1234", "UTR10000REP");
    assertEquals(first, m_Unit.Frame_Next());
    m_Unit.Send("1234", "UTR10000ACK");
    // Frame_NextNew, since packet 0 may still be repeated before packet 1 arrives.
    String second = m_Unit.Frame_NextNew(first);
    assertTrue(second, second.startsWith("1234UFW10001"));
    m_Unit.Send("1234", "UTR10001ACK");
    String last = m_Unit.Frame_NextNew(second);
    // Number 0002 with flag 2 is the 44-byte tail.
    assertTrue(last, last.startsWith("1234UFW20002"));
    String sent = first.substring(12) + "|" + second.substring(12) + "|" + last.substring(12);
    // Each payload is the Base64 of its own slice, not a cut of one Base64 text of the whole file.
    assertEquals(Base64.encodeToString(firmware, 0, 128, Base64.NO_WRAP) + "|" + Base64.encodeToString(firmware, 128, 128, Base64.NO_WRAP)
      + "|" + Base64.encodeToString(firmware, 256, 44, Base64.NO_WRAP), sent);
    m_Unit.Send("1234", "UTR10002ACK");
    m_Unit.Wait(() -> Log().contains("Upload finished"));
    assertEquals(Application_IQControl.C_BTGUIState_Connected, App().BTGuiState_Get());
    // Once finished, the progress bar is removed from the layout and Send works again.
    assertNull(m_Main.get().findViewById(R.id.MainBT_UploadDownload_ProgressBar));
    assertTrue(m_Main.get().findViewById(R.id.MainBT_Button_Send).isEnabled());

    int[] buttons = {R.id.DeviceSettingsBT_Button_UploadNewIVR, R.id.DeviceSettingsBT_Button_UploadConfiguration, R.id.DeviceSettingsBT_Button_UploadCommands};
    String[] names = {"voice.ivr", "setup.cnf", "list.cmd"};
    String[] types = {"UIV", "UCF", "UCM"};
    for (int i = 0; i < buttons.length; i++)
    {
      // 100, 200 and 300 bytes, which need one, two and three packets.
      byte[] data = new byte[100 + 100 * i];
      random.nextBytes(data);
      File_Make(names[i], data);
      Upload_Start(buttons[i], names[i]);
      assertArrayEquals(data, Upload_Take(types[i]));
      // The next upload starts only after this one has brought the state back to Connected.
      m_Unit.Wait(() -> App().BTGuiState_Get() == Application_IQControl.C_BTGUIState_Connected);
    }

    // A security list is sent as lines: the empty line is dropped and each "\n" becomes "\r";
    // ISO-8859-1 keeps the accented letter a single byte both ways.
    File_Make("users.sec", "1111\n\n22\u00E92\n".getBytes("ISO-8859-1"));
    Upload_Start(R.id.DeviceSettingsBT_Button_UploadSecurityList, "users.sec");
    assertEquals("1111\r22\u00E92\r", new String(Upload_Take("STR"), "ISO-8859-1"));
    m_Unit.Wait(() -> Log().contains("Upload finished"));
  }

  @Test
  public void Upload_ErrorCancelAndTimeoutEndTheUpload() throws Exception
  {
    // 200 bytes, so the upload needs two packets and is still open after the first.
    File_Make("setup.cnf", new byte[200]);
    Upload_Start(R.id.DeviceSettingsBT_Button_UploadConfiguration, "setup.cnf");
    m_Unit.Frame_Next();
    // ERR on packet 0 ends the upload, logs an error and returns to Connected.
    m_Unit.Send("1234", "UTR10000ERR");
    m_Unit.Wait(() -> Log().contains("Upload error") && App().BTGuiState_Get() == Application_IQControl.C_BTGUIState_Connected);

    Upload_Start(R.id.DeviceSettingsBT_Button_UploadConfiguration, "setup.cnf");
    // Cancelled while packet 0 still waits for an answer.
    Cancel_ByLongClick();
    assertTrue(Log(), Log().contains("Upload cancelled"));

    Upload_Start(R.id.DeviceSettingsBT_Button_UploadConfiguration, "setup.cnf");
    // Without any answer the upload times out; Wait fails after 30 s, so the app's timeout must
    // come first.
    m_Unit.Wait(() -> Log().contains("Upload timed out"));
    assertEquals(Application_IQControl.C_BTGUIState_Connected, App().BTGuiState_Get());
  }

  @Test
  public void Download_EachButtonWritesItsFile() throws Exception
  {
    int[] buttons = {R.id.DeviceSettingsBT_Button_DownloadConfiguration, R.id.DeviceSettingsBT_Button_DownloadCommands, R.id.DeviceSettingsBT_Button_DownloadLogEvents};
    // The typed name, the file it becomes and the packet type, per button: "unit" gets ".cnf"
    // added, "unit.cmd" is kept as typed, "events" becomes "events.log".
    String[] typed = {"unit", "unit.cmd", "events"};
    String[] names = {"unit.cnf", "unit.cmd", "events.log"};
    String[] types = {"DCF", "DCN", "LOG"};
    for (int i = 0; i < buttons.length; i++)
    {
      Settings_Open().findViewById(buttons[i]).performClick();
      Dialog_Answer(typed[i]);
      Settings_Return();
      byte[] part1 = ("first part " + i).getBytes("US-ASCII");
      byte[] part2 = ("second part " + i).getBytes("US-ASCII");
      // A download request names the packet wanted: flag 1 and number 0000 to start.
      assertEquals("1234" + types[i] + "10000", m_Unit.Frame_Next());
      // The unit answers with the same type, flag and number, followed by the Base64 data.
      m_Unit.Send("1234", types[i] + "10000" + Base64.encodeToString(part1, Base64.NO_WRAP));
      // After packet 0 arrives the app asks for 0001 and counts one packet received.
      assertEquals("1234" + types[i] + "10001", m_Unit.Frame_NextNew("1234" + types[i] + "10000"));
      assertEquals(1, App().BTDownloadUploadProgress_Get());
      // Flag 2 marks the last packet, which ends the download and closes the file.
      m_Unit.Send("1234", types[i] + "20001" + Base64.encodeToString(part2, Base64.NO_WRAP));
      m_Unit.Wait(() -> App().BTGuiState_Get() == Application_IQControl.C_BTGUIState_Connected);
      assertTrue(Log(), Log().contains("Download finished"));
      byte[] both = Arrays.copyOf(part1, part1.length + part2.length);
      System.arraycopy(part2, 0, both, part1.length, part2.length);
      // The file is the decoded payloads joined in packet order.
      assertArrayEquals(both, Files.readAllBytes(new File(m_Downloads, names[i]).toPath()));
    }

    Activity_DeviceSettingsBT settings = Settings_Open();
    settings.findViewById(R.id.DeviceSettingsBT_Button_DownloadConfiguration).performClick();
    // The name dialog opens with the file name of the earlier configuration download.
    assertEquals("unit.cnf", ((EditText) Dialog().findViewById(R.id.DialogFragment_EditText_Text)).getText().toString());
    Dialog_Answer("");
    // An empty name is refused, so Settings stays open.
    assertFalse(settings.isFinishing());
  }

  @Test
  public void Download_WrongNumberAndUnknownPacketAreLoggedAndCancelStops() throws Exception
  {
    Settings_Open().findViewById(R.id.DeviceSettingsBT_Button_DownloadLogEvents).performClick();
    Dialog_Answer("events");
    Settings_Return();
    assertEquals("1234LOG10000", m_Unit.Frame_Next());
    // Number 0005 where 0000 is awaited is logged as unknown, not taken.
    m_Unit.Send("1234", "LOG10005QUJD");
    // An unknown packet type is logged the same way.
    m_Unit.Send("1234", "XYZ10000QUJD");
    m_Unit.Wait(() -> Log().contains("Unknown packet: LOG10005QUJD") && Log().contains("Unknown packet: XYZ10000QUJD"));
    assertEquals(0, App().BTDownloadUploadProgress_Get());
    // Neither packet is counted or written, so the file holds no bytes.
    assertEquals(0, new File(m_Downloads, "events.log").length());

    Cancel_ByLongClick();
    assertTrue(Log(), Log().contains("Download cancelled"));
  }
}
