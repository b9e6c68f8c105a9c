/*
 * Holds the app-wide state for an Android controller that talks to a device over a Bluetooth
 * socket and over SMS, reachable through a static instance set in onCreate. A receive thread reads
 * socket bytes, and BTProcessReceivedData frames them into packets of '#', a hex length, a PIN and
 * a payload. Each payload is either logged as ASCI text or used to drive a file upload or
 * download, one packet number at a time. Each transfer packet is built by
 * BTDownloadUpload_PreparePacketToSend and written by a sender thread, which retransmits it on a
 * timer until a matching reply arrives or the attempts run out. Activities register Handlers to
 * get empty messages for log changes, progress, transfer end and disconnects, and the first
 * registered handler turns on the disconnect and SMS receivers.
 */
package com.brirevik.iqcontrol;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Android creates one instance per process; onCreate stores it so threads, receivers and
 * activities can reach the shared state through GetInstance.
 */
public class Application_IQControl extends Application {

	public final static int C_HistorySendNumItems = 50;
	
	/**
	 * Codes that Notification_Send posts to every registered Handler as empty messages, so
	 * handlers read them from Message.what.
	 */
	public final static int C_Notification_BTDisconnected = 1;
	public final static int C_Notification_CommunicationLog = 2;
	public final static int C_Notification_DownloadUploadFinished = 3;
	public final static int C_Notification_DownloadUploadProgress = 4;
	
	private static Application_IQControl m_ApplicationIQControl;

	/**
	 * Returns null until onCreate has run.
	 */
	public static Application_IQControl GetInstance()
	{
		return m_ApplicationIQControl;
	}
	
	// Notification Handlers
	private Activity m_Activity_MainBT = null;
	private Activity m_Activity_QuickControl = null;
	
	/**
	 * Handlers that receive notification codes; the same handler may appear more than once, and
	 * the list size decides when the broadcast receivers are registered and unregistered.
	 */
	private LinkedList<Handler> m_NotificationHandlers = new LinkedList<Handler>();
	
	// Quick Control
	private boolean m_QuickControlIsBTMode = false;
	
	// Select file
	private String m_SelectFileNameExt = null;
	
	public String ResourceString_Get(int resourceId)
	{
		return getResources().getString(resourceId);
	}
	
	// Bluetooth
	public final static int C_BTGUIState_NotConnected = 1;
	/**
	 * GUI states are single bits, so they can be combined with C_BTGUIState_Flag_UploadDownload
	 * and tested with a mask; BTIsConnecting_Get tests only the Connecting bit.
	 */
	public final static int C_BTGUIState_Connecting = 2;
	public final static int C_BTGUIState_Connected = 4;
	public final static int C_BTGUIState_Mask = C_BTGUIState_NotConnected | C_BTGUIState_Connecting | C_BTGUIState_Connected;
	
	/**
	 * Bit outside C_BTGUIState_Mask, so masking recovers the connection state while a transfer is
	 * flagged, e.g. 4|8 = 12 masks back to 4.
	 */
	public final static int C_BTGUIState_Flag_UploadDownload = 8;
	
	/**
	 * Outcome of handling one reply in BTProcessReceivedPacket; None means the transfer goes on
	 * with the next packet.
	 */
	public final static int C_BTDownloadUpload_Result_None = 0;
	public final static int C_BTDownloadUpload_Result_DownloadFinished = 1;
	public final static int C_BTDownloadUpload_Result_DownloadError = 2;
	public final static int C_BTDownloadUpload_Result_UploadFinished = 3;
	public final static int C_BTDownloadUpload_Result_UploadError = 4;

	/**
	 * Kind of transfer in progress; with None, replies other than ASCI text are ignored. Modes 1,
	 * 2, 3, 4 and 6 upload a file, while 5, 7 and 8 download into one.
	 */
	public final static int C_BTDownloadUploadMode_None = 0;
	public final static int C_BTDownloadUploadMode_UpgradeFirmware = 1;
	public final static int C_BTDownloadUploadMode_UploadNewIVR = 2;
	public final static int C_BTDownloadUploadMode_UploadSecurityList = 3;
	public final static int C_BTDownloadUploadMode_UploadConfiguration = 4;
	public final static int C_BTDownloadUploadMode_DownloadConfiguration = 5;
	public final static int C_BTDownloadUploadMode_UploadCommands = 6;
	public final static int C_BTDownloadUploadMode_DownloadCommands = 7;
	public final static int C_BTDownloadUploadMode_DownloadLogEvents = 8;

	/**
	 * Retransmits after the first send; PreparePacketToSend asks the sender thread for this plus
	 * one writes, 10 in all.
	 */
	private final static int C_BTPacketRetransmits = 9;
	
	// Received data processing states
	private final static int C_BTRcv_Ps_None = 0;
	/**
	 * Receive framing states: after '#' come four hex length characters, then four PIN characters,
	 * then the payload.
	 */
	private final static int C_BTRcv_Ps_WaitingForLength = 1;
	private final static int C_BTRcv_Ps_WaitingForPin = 2;
	private final static int C_BTRcv_Ps_WaitingForData = 3;
	
	private int m_BTGUIState = C_BTGUIState_NotConnected;
	private BluetoothDevice m_BTSelectedDevice = null;
	/**
	 * A non-null socket is what BTIsConnected reports as connected, and BTThreadReceive reads from
	 * it.
	 */
	private BluetoothSocket m_BTSocket = null;
	private OutputStream m_BTOutputStream = null;
	
	/**
	 * Both threads are created in BTThreadReceive_Start, and each clears its own field when its
	 * run loop ends.
	 */
	private BTThreadReceive m_BTThreadReceive = null;
	private BTThreadPacketSender m_BTThreadPacketSender = null;

	private BTDevice_BroadcastReceiver m_BTBroadcastReceiver = new BTDevice_BroadcastReceiver();
	
	/**
	 * Rolling HTML log for the Bluetooth link; SMS traffic has its own log below.
	 */
	private CommunicationLog m_BTCommunicationLog = new CommunicationLog();
	
	/**
	 * Sound that BTDisconnect plays only when a socket was open.
	 */
	private MediaPlayer m_BTMPDisconnect = null;

	/**
	 * Digits prefixed to every outgoing packet; BTSelectedDevicePin_Set pads them to at least
	 * four.
	 */
	private String m_BTSelectedDevicePin = "";
	
	// Received data processing states
	private int m_BTRcvState = C_BTRcv_Ps_None;
	/**
	 * Framing state used only by the receive thread: the payload length still expected, and a
	 * buffer that first holds the four header characters and then the payload.
	 */
	private short m_BTPacketBytesNum = 0;
	private byte[] m_BTPacketBuffer = null;
	private int m_BTPacketBufferBytes = 0;
	
	// Download / Upload
	private File m_BTSelectedFile = null;
	/**
	 * During a transfer only the stream chosen by the mode in BTDownloadUpload_Start is opened;
	 * BTDownloadUpload_Reset closes both and sets them to null.
	 */
	private volatile FileInputStream m_BTFileInputStream_ToUpload = null;
	private volatile FileOutputStream m_BTFileOutputStream_ToSave = null;
	
	private volatile int m_BTDownloadUploadMode = C_BTDownloadUploadMode_None;
	/**
	 * Number the next reply must carry, written as four hex digits in each request; it advances
	 * only on an accepted reply and doubles as download progress.
	 */
	private volatile short m_BTPacketNumberNext = 0;
	/**
	 * File length taken at upload start and the running count of file bytes consumed; the upload
	 * counts as finished when the two are equal.
	 */
	private volatile long m_BTBytesToUpload = 0;
	private volatile long m_BTBytesReaded = 0;
	
	/**
	 * Last packet built, written again by the sender thread on each retransmit.
	 */
	private volatile byte[] m_BTPacketToSend = null;
	private volatile Object m_BTPacketToSendLock = new Object();
	
	// SMS
	public final static String C_ACTION_SMS_RECEIVED ="android.provider.Telephony.SMS_RECEIVED"; 

	/**
	 * Configured peer number; SMSSend sends to it, and incoming SMS are taken only from senders
	 * whose number ends with it.
	 */
	private String m_SMSNumber = "";
	private CommunicationLog m_SMSCommunicationLog = new CommunicationLog();

	private SMS_BroadcastReceiver m_SMSBroadcastReceiver = new SMS_BroadcastReceiver();

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before anything else uses GetInstance; the disconnect sound is loaded once here and
		// may be null if MediaPlayer.create fails.
		m_ApplicationIQControl = this;
		
		m_BTMPDisconnect = MediaPlayer.create(this, R.raw.disconnect);
	}
	
	/***************************************************************************
	 * Notification Handlers
	 **************************************************************************/
	public void Activity_MainBT_Set(Activity activity) { m_Activity_MainBT = activity; }
	public Activity Activity_MainBT_Get() { return m_Activity_MainBT; }
	public void Activity_QuickControl_Set(Activity activity) { m_Activity_QuickControl = activity; }
	public Activity Activity_QuickControl_Get() { return m_Activity_QuickControl; }
	
	/**
	 * Receivers are registered on the step from zero to one handler, so the app listens for link
	 * drops and SMS only while some handler is attached.
	 */
	public synchronized void Notification_Add(Handler handler)
	{
		m_NotificationHandlers.add(handler);
		if (m_NotificationHandlers.size() == 1)
		{
			IntentFilter intentFilterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED); 
			registerReceiver(m_BTBroadcastReceiver, intentFilterDisconnected);
			
			IntentFilter intentFilterSMSReceived = new IntentFilter(C_ACTION_SMS_RECEIVED);
			intentFilterSMSReceived.setPriority(1000000); // Primary priority. Must intercept incoming SMS, and so not passing them to other processes.
			registerReceiver(m_SMSBroadcastReceiver, intentFilterSMSReceived);
		}
	}
	
	/**
	 * remove deletes one occurrence per call, so the loop runs until every copy of the handler is
	 * gone; removing the last handler unregisters both receivers.
	 */
	public synchronized void Notification_Del(Handler handler)
	{
		while (true == m_NotificationHandlers.remove(handler));
		if (m_NotificationHandlers.size() == 0)
		{
			unregisterReceiver(m_BTBroadcastReceiver);
			unregisterReceiver(m_SMSBroadcastReceiver);
		}
	}
	
	/**
	 * Called from the receive thread, the sender thread and the receivers; synchronized so the
	 * list cannot change while it is walked.
	 */
	public synchronized void Notification_Send(int message)
	{
		for (Handler handler: m_NotificationHandlers) { handler.sendEmptyMessage(message); }
	}
	
	/***************************************************************************
	 * Quick Control
	 **************************************************************************/
	public void QuickControlIsBTMode_Set(boolean quickControlIsBTMode)
	{
		m_QuickControlIsBTMode = quickControlIsBTMode;
	}
	
	public boolean QuickControlIsBTMode_Get()
	{
		return m_QuickControlIsBTMode;
	}
	
	/***************************************************************************
	 * Select file
	 **************************************************************************/
	public void SelectFileNameExt_Set(String nameExt)
	{
		m_SelectFileNameExt = nameExt;
	}
	
	public String SelectFileNameExt_Get()
	{
		return m_SelectFileNameExt;
	}
	
	/***************************************************************************
	 * Bluetooth
	 **************************************************************************/
	public void BTProcessReceivedData_Reset()
	{
		// Drops any partial frame, so bytes arriving afterwards are ignored until the next '#'.
		m_BTRcvState = C_BTRcv_Ps_None;
		m_BTPacketBytesNum = 0;
		m_BTPacketBuffer = null;
		m_BTPacketBufferBytes = 0;
	}
	
	
	/**
	 * Feeds raw socket bytes through the framing state machine. Its state survives across calls,
	 * so a frame may arrive split over several reads. A '#' always restarts framing, so a '#'
	 * inside a payload cuts that packet off. Example: '#000C' gives length 12; the next four bytes
	 * are the PIN, leaving 8 payload bytes, and the 8th one triggers BTProcessReceivedPacket.
	 */
	private void BTProcessReceivedData(byte[] buffer, int bufferBytes)
	{
		for (int i = 0; i < bufferBytes; ++i)
		{
			if ('#' == buffer[i])
			{
				// Frame start
				m_BTPacketBuffer = new byte[4];
				// The 4-byte buffer created at '#' first collects the hex length characters.
				m_BTPacketBufferBytes = 0;
				m_BTRcvState = C_BTRcv_Ps_WaitingForLength;
			}
			else
			{
				switch (m_BTRcvState)
				{
					case C_BTRcv_Ps_None: {
						// Ignore asynchronous bytes
						break;
					}
					
					case C_BTRcv_Ps_WaitingForLength: {
						m_BTPacketBuffer[m_BTPacketBufferBytes] = buffer[i];
						++m_BTPacketBufferBytes;
						if (4 == m_BTPacketBufferBytes)
						{
							// Parse Num Items
							try
							{
								// Radix 16. Text that is not hex throws and lands in the catch,
								// which drops the frame. The length covers the PIN plus the
								// payload.
								m_BTPacketBytesNum = Short.parseShort(new String(m_BTPacketBuffer), 0x10);
								if (m_BTPacketBytesNum < 8) throw new Exception(); // Bluetooth master pin must have 4 digits. And the minimum packet must have 8 bytes.
								
								m_BTPacketBufferBytes = 0;
								m_BTRcvState = C_BTRcv_Ps_WaitingForPin;
							}
							catch (Exception e)
							{
								// Invalid length, wait for the next frame start
								m_BTRcvState = C_BTRcv_Ps_None;
							}
						}			
						break;
					}

					case C_BTRcv_Ps_WaitingForPin: {
						m_BTPacketBuffer[m_BTPacketBufferBytes] = buffer[i];
						++m_BTPacketBufferBytes;
						if (4 == m_BTPacketBufferBytes)
						{
							m_BTPacketBytesNum -= 4; // Decrease PIN characteres from packet data length.
							// A length of at least 8 leaves at least 4 payload bytes, so the
							// 4-byte header buffer is reused only for a payload of exactly 4 and
							// is otherwise replaced by one of exact size; either way the whole
							// buffer is payload when it is decoded.
							if (m_BTPacketBuffer.length < m_BTPacketBytesNum)
							{
								m_BTPacketBuffer = new byte[m_BTPacketBytesNum];
							}
							m_BTPacketBufferBytes = 0;
							m_BTRcvState = C_BTRcv_Ps_WaitingForData;							
						}
						break;
					}

					case C_BTRcv_Ps_WaitingForData: {
						m_BTPacketBuffer[m_BTPacketBufferBytes] = buffer[i];
						++m_BTPacketBufferBytes;
						// Completes when the count reaches the expected length; the state returns
						// to None, so further bytes wait for the next '#'.
						if (m_BTPacketBufferBytes == m_BTPacketBytesNum)
						{
							BTProcessReceivedPacket();
							m_BTRcvState = C_BTRcv_Ps_None;
						}
						break;
					}
				}
			}
		}		
	}
	
	
	
	/**
	 * Runs on the receive thread and interprets one complete payload. ASCI packets go to the log.
	 * Other packets are taken only during a transfer and only when their number matches
	 * m_BTPacketNumberNext; the mode then decides whether the transfer advances, ends or fails,
	 * and the next request is prepared.
	 */
	private void BTProcessReceivedPacket()
	{	
		// Trimmed so whitespace around the payload does not affect the prefix and length checks
		// below.
		String text = new String(m_BTPacketBuffer).trim();
		if (text.length() < 4)
		{
			// Received unknown packet
			BTCommunicationLog_AddReceived(ResourceString_Get(R.string.CommunicationLog_UnknownPacket) + ": " + text);
			return;
		}

		// Plain text responses, accepted even when no transfer is running.
		if (text.startsWith("ASCI"))
		{
			// Log device received commands and responses
			text = text.substring(4).trim();
			if (text.length() > 0) BTCommunicationLog_AddReceived(text);
			return;
		}
		
		// Outside a transfer, non-ASCI packets are dropped without logging.
		if (m_BTDownloadUploadMode == C_BTDownloadUploadMode_None) return;
		
		// Received text: TTTTXXXXDATA
		// TTTT: Packet type. Four characters
		// XXXX: Packet number received, hex. Four characters
		if (text.length() < 8)
		{
			// Received unknown packet
			BTCommunicationLog_AddReceived(ResourceString_Get(R.string.CommunicationLog_UnknownPacket) + ": " + text);
			return;			
		}
		
		// Get received packet number
		short recvPacketNumber = -1;
		// Any parse failure maps to -1, which fails the check below. Example: 'DCF1001A…' gives
		// 0x001A = 26, accepted only if 26 is the number expected.
		try { recvPacketNumber = Short.parseShort(text.substring(4, 8), 0x10); } catch (Exception e) { recvPacketNumber = -1; }
		if ((recvPacketNumber < 0) || (m_BTPacketNumberNext != recvPacketNumber))
		{
			// Received unknown packet
			BTCommunicationLog_AddReceived(ResourceString_Get(R.string.CommunicationLog_UnknownPacket) + ": " + text);
			return;						
		}
		
		int result = C_BTDownloadUpload_Result_None;

		// Initial packet link successfully
		switch (m_BTDownloadUploadMode)
		{
			case C_BTDownloadUploadMode_UpgradeFirmware:
			case C_BTDownloadUploadMode_UploadNewIVR:
			case C_BTDownloadUploadMode_UploadSecurityList:
			case C_BTDownloadUploadMode_UploadConfiguration:
			case C_BTDownloadUploadMode_UploadCommands:
			{
				// Upload replies are UTR1, the number, then ACK, REP or ERR, hence at least 11
				// characters.
				if ((text.length() < 11) || (!text.startsWith("UTR1")))
				{
					// Received unknown packet
					BTCommunicationLog_AddReceived(ResourceString_Get(R.string.CommunicationLog_UnknownPacket) + ": " + text);
					return;						
				}

				if (text.startsWith("ACK", 8))
				{
					// An ACK that arrives after every file byte was read ends the upload; any
					// other ACK moves to the next packet number.
					if (m_BTBytesReaded == m_BTBytesToUpload)
					result = C_BTDownloadUpload_Result_UploadFinished; else
					// All bytes uploaded.
					++m_BTPacketNumberNext;
				}
				else if (text.startsWith("REP", 8))
				{
					// Retransmit again the same
					m_BTThreadPacketSender.StartPacketTransmits(1);
					return;
				}
				else if (text.startsWith("ERR", 8))
				{
					// ERR ends the upload; the error is logged and the state is reset below.
					result = C_BTDownloadUpload_Result_UploadError;
				}
				else
				{
					// Received unknown packet
					BTCommunicationLog_AddReceived(ResourceString_Get(R.string.CommunicationLog_UnknownPacket) + ": " + text);
					return;						
				}
				break;
			}
			
			case C_BTDownloadUploadMode_DownloadConfiguration:
			{
				// Type 1 carries a block with more to follow, type 2 the last block; both are
				// saved below.
				if (text.startsWith("DCF1"))
				{
					++m_BTPacketNumberNext;
				}
				else if (text.startsWith("DCF2"))
				{
					result = C_BTDownloadUpload_Result_DownloadFinished;
				}
				else
				{
					// Received unknown packet
					BTCommunicationLog_AddReceived(ResourceString_Get(R.string.CommunicationLog_UnknownPacket) + ": " + text);
					return;						
				}
				break;
			}
			
			case C_BTDownloadUploadMode_DownloadCommands:
			{
				if (text.startsWith("DCN1"))
				{
					++m_BTPacketNumberNext;
				}
				else if (text.startsWith("DCN2"))
				{
					result = C_BTDownloadUpload_Result_DownloadFinished;
				}
				else
				{
					// Received unknown packet
					BTCommunicationLog_AddReceived(ResourceString_Get(R.string.CommunicationLog_UnknownPacket) + ": " + text);
					return;						
				}
				break;
			}
			
			case C_BTDownloadUploadMode_DownloadLogEvents:
			{
				if (text.startsWith("LOG1"))
				{
					++m_BTPacketNumberNext;
				}
				else if (text.startsWith("LOG2"))
				{
					result = C_BTDownloadUpload_Result_DownloadFinished;
				}
				else
				{
					// Received unknown packet
					BTCommunicationLog_AddReceived(ResourceString_Get(R.string.CommunicationLog_UnknownPacket) + ": " + text);
					return;						
				}
				break;
			}
		}
		
		// Write data
		switch (m_BTDownloadUploadMode)
		{
			case C_BTDownloadUploadMode_DownloadConfiguration:
			case C_BTDownloadUploadMode_DownloadCommands:
			case C_BTDownloadUploadMode_DownloadLogEvents:
			{
				// The payload after type and number is Base64. A decode or write failure turns any
				// result, finished included, into a download error.
				if (BTDownloadUpload_SaveData(text.substring(8)) != 0) result = C_BTDownloadUpload_Result_DownloadError;
				break;
			}
		}
		
		// Finished results stop retransmission here; error results leave that to
		// BTDownloadUpload_Reset below, which also stops it.
		switch (result)
		{
			case C_BTDownloadUpload_Result_DownloadFinished:
			case C_BTDownloadUpload_Result_UploadFinished:
			{
				m_BTThreadPacketSender.StartPacketTransmits(0);
				break;
			}
			
			case C_BTDownloadUpload_Result_DownloadError:
			case C_BTDownloadUpload_Result_UploadError:
			{
				break;
			}
			
			case C_BTDownloadUpload_Result_None: {
				// Stop retransmitting the acknowledged packet.
				m_BTThreadPacketSender.StartPacketTransmits(0);
				break;
			}
		}

		// Prepare new packet
		if (result == C_BTDownloadUpload_Result_None)
		{
			// Only a transfer that goes on prepares another packet: the next file block for
			// uploads, or a request for the next number for downloads. Either way the retransmit
			// count restarts.
			switch (m_BTDownloadUploadMode)
			{
				case C_BTDownloadUploadMode_UpgradeFirmware:
				case C_BTDownloadUploadMode_UploadNewIVR:
				case C_BTDownloadUploadMode_UploadConfiguration:
				case C_BTDownloadUploadMode_UploadSecurityList:
				case C_BTDownloadUploadMode_UploadCommands:
				{
					synchronized (m_BTPacketToSendLock)
					{
						if (BTDownloadUpload_PreparePacketToSend() != 0) result = C_BTDownloadUpload_Result_UploadError;
					}
					break;
				}

				case C_BTDownloadUploadMode_DownloadConfiguration:
				case C_BTDownloadUploadMode_DownloadCommands:
				case C_BTDownloadUploadMode_DownloadLogEvents:
				{
					synchronized (m_BTPacketToSendLock)
					{
						if (BTDownloadUpload_PreparePacketToSend() != 0) result = C_BTDownloadUpload_Result_DownloadError;
					}
					break;
				}
			}		
		}

		// Process result
		if (result != C_BTDownloadUpload_Result_None)
		{

			// Any final result logs its message, closes the file and clears the mode, then tells
			// handlers the transfer ended.
			switch (result)
			{
				case C_BTDownloadUpload_Result_DownloadError:
				{
					BTCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_DownloadError));
					break;
				}

				case C_BTDownloadUpload_Result_UploadError:
				{
					BTCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_UploadError));
					break;
				}

				case C_BTDownloadUpload_Result_DownloadFinished:
				{
					BTCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_DownloadFinished));
					break;
				}
				
				case C_BTDownloadUpload_Result_UploadFinished:
				{
					BTCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_UploadFinished));
					break;
				}
			}		

			BTDownloadUpload_Reset();
			Notification_Send(C_Notification_DownloadUploadFinished);
		}

	}

	
	/**
	 * Builds the next transfer packet from the mode, m_BTPacketNumberNext and, for uploads, the
	 * next file block. It stores the packet in m_BTPacketToSend and asks the sender thread to
	 * write it up to 10 times. Binary modes send up to 128 raw bytes, the security list one text
	 * line, and downloads no data. Returns -1 on a read or encoding failure.
	 */
	private int BTDownloadUpload_PreparePacketToSend()
	{
		// 128 bytes of data become 172 Base64 characters: 128 = 42*3 + 2, so 42*4 plus one padded
		// group of 4.
		final int C_DownloadUpload_BlockSize = 128;

		byte[] buffer = new byte[C_DownloadUpload_BlockSize];
		String sData;
		int fileBytes = 0;	// Bytes consumed from the file
		int lineBytes = 0;	// Bytes placed into the buffer
		boolean uploadFinished = false;
		
		Log.i("BTDownloadUpload_PreparePacketToSend()", "Enter");
		
		switch (m_BTDownloadUploadMode)
		{

			case C_BTDownloadUploadMode_UpgradeFirmware:
			case C_BTDownloadUploadMode_UploadNewIVR:
			case C_BTDownloadUploadMode_UploadConfiguration:
			case C_BTDownloadUploadMode_UploadCommands: {
				// Binary file
				try
				{
					// read may return fewer bytes than asked near the end of the file.
					fileBytes = m_BTFileInputStream_ToUpload.read(buffer, 0, C_DownloadUpload_BlockSize);
					lineBytes = fileBytes;
				} catch (Exception e) { return -1; }
				break;
			}

			case C_BTDownloadUploadMode_UploadSecurityList: {
				// Text file, one line per packet
				int readByte;
				while (true)
				{
					try
					{
						// Reads one byte at a time, so the stream stays just after the line end
						// for the next packet.
						readByte = m_BTFileInputStream_ToUpload.read();
						if (readByte < 0) break;
						++fileBytes;
						// Line ends are skipped until a character is stored, so blank lines and
						// the LF of a CRLF pair never produce empty packets.
						if ((readByte == 0x0A) || (readByte == 0x0D))
						{
							if (lineBytes == 0) continue; // Ignore leading LF and CR characteres.
							break;
						}
						if (lineBytes >= buffer.length - 1) continue; // Drop characters beyond the packet capacity.
					} catch (Exception e) { return -1; }

					buffer[lineBytes] = (byte)readByte;
					++lineBytes;
				}
				// Each line is sent with one CR terminator; at most 127 stored characters keep it
				// within 128 bytes. Example: 'ABC\r\n' sends 'ABC\r' and consumes 4 file bytes,
				// and the LF is skipped and counted at the start of the next call.
				buffer[lineBytes] = 0x0D;
				++lineBytes;
				break;
			}

			default:
			{
				// Downloads send no data, only the request header.
				fileBytes = 0;
				lineBytes = 0;
			}
		}

		// File bytes are counted rather than packet bytes, so dropped characters and skipped line
		// ends still let m_BTBytesReaded reach the file length.
		m_BTBytesReaded += fileBytes;
		if (m_BTBytesReaded == m_BTBytesToUpload) uploadFinished = true;
		// A short block is trimmed before encoding, so no stale bytes from the buffer are sent.
		byte[] b64Data = Base64.encode((lineBytes != C_DownloadUpload_BlockSize) ? Arrays.copyOf(buffer, lineBytes) : buffer, Base64.NO_WRAP); 

		// Send command
		sData = m_BTSelectedDevicePin;

		// Suffix 2 marks the packet carrying the last bytes of the file; download requests always
		// use suffix 1.
		switch (m_BTDownloadUploadMode)
		{
			case C_BTDownloadUploadMode_UpgradeFirmware: sData += uploadFinished ? "UFW2" : "UFW1"; break;
			case C_BTDownloadUploadMode_UploadNewIVR: sData += uploadFinished ? "UIV2" : "UIV1"; break;
			case C_BTDownloadUploadMode_UploadSecurityList: sData += uploadFinished ? "STR2" : "STR1"; break;
			case C_BTDownloadUploadMode_UploadConfiguration: sData += uploadFinished ? "UCF2" : "UCF1"; break;
			case C_BTDownloadUploadMode_UploadCommands: sData += uploadFinished ? "UCM2" : "UCM1"; break;
			case C_BTDownloadUploadMode_DownloadConfiguration: sData += "DCF1"; break;
			case C_BTDownloadUploadMode_DownloadCommands: sData += "DCN1"; break;
			case C_BTDownloadUploadMode_DownloadLogEvents: sData += "LOG1"; break;
		}

		// Packet number as four uppercase hex digits, e.g. 26 becomes 001A.
		sData += String.format("%04X", m_BTPacketNumberNext);
		switch (m_BTDownloadUploadMode)
		{
			case C_BTDownloadUploadMode_UpgradeFirmware:
			case C_BTDownloadUploadMode_UploadNewIVR:
			case C_BTDownloadUploadMode_UploadSecurityList:
			case C_BTDownloadUploadMode_UploadConfiguration:
			case C_BTDownloadUploadMode_UploadCommands:
			{
				sData += new String(b64Data);
				break;
			}
		}

		// Frame header is '#' plus the body length in four hex digits. Example: a download request
		// with PIN 0042 and number 26 has the 12-character body '0042DCF1001A', framed as
		// '#000C0042DCF1001A'.
		sData = "#" + String.format("%04X", sData.length()) + sData;

		// Stored before the sender is started, so its first write uses the new packet.
		try { m_BTPacketToSend = sData.getBytes("US-ASCII"); } catch (Exception e) { return -1; }
		// First transmission plus retransmits
		m_BTThreadPacketSender.StartPacketTransmits(C_BTPacketRetransmits + 1);
		return 0;
	}
	
	/**
	 * Ends any transfer: it stops retransmission first, then closes whichever stream is open and
	 * zeroes the counters. Used on finish, error, timeout, stop, failed start and disconnect.
	 */
	private void BTDownloadUpload_Reset()
	{
		m_BTThreadPacketSender.StartPacketTransmits(0);
		Log.i("BTDownloadUpload_Reset()", "Enter");
		try
		{
			if (m_BTFileInputStream_ToUpload != null) m_BTFileInputStream_ToUpload.close();
		}
		catch (Exception e) { }
		try
		{
			if (m_BTFileOutputStream_ToSave != null) m_BTFileOutputStream_ToSave.close();
		}
		catch (Exception e) { }

		m_BTDownloadUploadMode = C_BTDownloadUploadMode_None;
		m_BTPacketNumberNext = 0;
		m_BTFileInputStream_ToUpload = null;
		m_BTFileOutputStream_ToSave = null;
		m_BTBytesToUpload = 0;
		m_BTBytesReaded = 0;
	}
	
	/**
	 * Returns -1 when the text is not valid Base64 or the write fails, so the caller reports a
	 * download error.
	 */
	private int BTDownloadUpload_SaveData(String dataReceived)
	{
		try
		{
			byte[] bData = Base64.decode(dataReceived.getBytes("US-ASCII"), Base64.NO_WRAP);
			m_BTFileOutputStream_ToSave.write(bData);
		}
		catch (Exception e) { return -1; }

		return 0;
	}
	
	public int BTGuiState_Get() { return m_BTGUIState; }
	
	public void BTGuiState_Set(int GuiState) { m_BTGUIState = GuiState; }

	public BluetoothDevice BTSelectedDevice_Get()
	{
		return m_BTSelectedDevice;
	}

	public void BTSelectedDevice_Set(BluetoothDevice device)
	{
		m_BTSelectedDevice = device;
	}
	
	public String BTSelectedDevicePin_Get() { return m_BTSelectedDevicePin; }

	/**
	 * '42' becomes '0042'; text that does not parse as a short and negative values both give
	 * '0000'.
	 */
	public void BTSelectedDevicePin_Set(String pin)
	{
		short pinShort = 0;
		try
		{
			pinShort = Short.parseShort(pin);
			if (pinShort < 0) pinShort = 0;
		}
		catch (Exception e) { }
		m_BTSelectedDevicePin = String.format("%04d", pinShort);
		
	}
	
	public BluetoothSocket BTSocket_Get() { return m_BTSocket; }
	public void BTSocket_Set(BluetoothSocket socket) { m_BTSocket = socket; }

	public OutputStream BTOutputStream_Get() { return m_BTOutputStream; }
	public void BTOutputStream_Set(OutputStream os) { m_BTOutputStream = os; }
	/**
	 * Logs the command as sent unless the write threw.
	 */
	public void BTOutputStream_WriteCmd(String cmd)
	{
		String cmdSent = BTOutputStream_WriteCmdNoLog(cmd);
		if (cmdSent == null) return;
		BTCommunicationLog_AddSent(cmdSent);
	}

	/**
	 * Wraps the command as PIN + 'ASCI' + text behind a '#' and hex length header. Example: PIN
	 * 0042 and 'STATUS' give a 14-character body, so '#000E0042ASCISTATUS' is written. Returns
	 * null only on IOException; with no output stream nothing is written but the command is still
	 * returned.
	 */
	public String BTOutputStream_WriteCmdNoLog(String cmd)
	{
		String packet = m_BTSelectedDevicePin + "ASCI" + cmd;
		packet = "#" + String.format("%04X", packet.length()) + packet;
		try {
			if (m_BTOutputStream != null) {
				m_BTOutputStream.write(packet.getBytes("US-ASCII"));
			}
		} catch (IOException e) {
			return null;
		}
		return cmd;
	}
	
	/**
	 * Connection is judged by the socket field alone, independent of m_BTGUIState.
	 */
	public boolean BTIsConnected() { return m_BTSocket != null; }
	public boolean BTIsConnecting_Get() { return ((m_BTGUIState & C_BTGUIState_Connecting) != 0); }

	/**
	 * Tears the link down in order: the transfer first, so retransmission stops, then the stream,
	 * the socket and the sender thread. Closing the socket makes the receive thread's blocking
	 * read fail, which ends its loop.
	 */
	public void BTDisconnect()
	{
		boolean wasConnected = BTIsConnected();
		
		BTDownloadUpload_Reset();

		if (m_BTOutputStream != null)
			try {
				m_BTOutputStream.close();
			} catch (IOException e) {
			}
		if (m_BTSocket != null)
			try {
				m_BTSocket.close();
			} catch (IOException e) {
			}
		m_BTOutputStream = null;
		m_BTSocket = null;
		m_BTSelectedDevice = null;
		m_BTGUIState = C_BTGUIState_NotConnected; // A paused Activity_MainBT draws this on resume, not the dropped link.

		// A new sender thread is only created by the next BTThreadReceive_Start.
		m_BTThreadPacketSender.Exit();
		
		if (wasConnected && (m_BTMPDisconnect != null))
		{
			m_BTMPDisconnect.seekTo(0);
			m_BTMPDisconnect.start();
		}
	}

	/**
	 * Starts both threads for a socket already set; returns -1 while a receive thread still
	 * exists. The sender is started first, so replies handled by the receive thread find it in
	 * place.
	 */
	public int BTThreadReceive_Start()
	{
		if (m_BTThreadReceive != null) return -1;
		
		m_BTThreadPacketSender = new BTThreadPacketSender();
		m_BTThreadPacketSender.start();
		
		m_BTThreadReceive = new BTThreadReceive();
		m_BTThreadReceive.start();
		
		return 0;
	}
	
	public void BTCommunicationLog_AddInfo(String text) { m_BTCommunicationLog.AddString_Info(text); }
	public void BTCommunicationLog_AddReceived(String text) { m_BTCommunicationLog.AddString_Received(text); }
	public void BTCommunicationLog_AddSent(String text) { m_BTCommunicationLog.AddString_Sent(text); }
	public String BTCommunicationLog_GetString() { return m_BTCommunicationLog.GetString(); }
	public void BTCommunicationLog_Clear() { m_BTCommunicationLog.Clear(); }

	public void BTSelectedFile_Set(File file) { m_BTSelectedFile = file; }
	public File BTSelectedFile_Get() { return m_BTSelectedFile; }
	
	public void BTDownloadUploadMode_Set(int downloadUploadMode) { m_BTDownloadUploadMode = downloadUploadMode; }
	public int BTDownloadUploadMode_Get() { return m_BTDownloadUploadMode; }
	public boolean BTIsDownloading_Get()
	{
		switch (m_BTDownloadUploadMode)
		{
			case C_BTDownloadUploadMode_DownloadConfiguration:
			case C_BTDownloadUploadMode_DownloadCommands:			
			case C_BTDownloadUploadMode_DownloadLogEvents:
				return true;
		}
		return false;
	}

	public boolean BTIsUploading_Get()
	{
		switch (m_BTDownloadUploadMode)
		{
			case C_BTDownloadUploadMode_UpgradeFirmware:
			case C_BTDownloadUploadMode_UploadNewIVR:
			case C_BTDownloadUploadMode_UploadSecurityList:
			case C_BTDownloadUploadMode_UploadConfiguration:
			case C_BTDownloadUploadMode_UploadCommands:
				return true;
		}
		return false;
	}
	
	/**
	 * Uploads give a percentage, e.g. 300 of 1200 bytes read gives 25; downloads give the count of
	 * accepted packets.
	 */
	public int BTDownloadUploadProgress_Get()
	{
		int progress = 0;
		switch (m_BTDownloadUploadMode)
		{

			case C_BTDownloadUploadMode_UpgradeFirmware:
			case C_BTDownloadUploadMode_UploadNewIVR:
			case C_BTDownloadUploadMode_UploadSecurityList:
			case C_BTDownloadUploadMode_UploadConfiguration:
			case C_BTDownloadUploadMode_UploadCommands:
			{
				progress = (int)(m_BTBytesReaded * 100.0 / m_BTBytesToUpload);
				break;
			}

			case C_BTDownloadUploadMode_DownloadConfiguration:
			case C_BTDownloadUploadMode_DownloadCommands:			
			case C_BTDownloadUploadMode_DownloadLogEvents:
			{
				progress = m_BTPacketNumberNext;
				break;
			}
		}
		
		return progress;
	}
	/**
	 * Opens the selected file for the mode set earlier with BTDownloadUploadMode_Set and
	 * BTSelectedFile_Set, sends the first packet and logs the start. On any failure the transfer
	 * is reset and -1 is returned.
	 */
	public int BTDownloadUpload_Start()
	{
		int errorOpen = 0;
		
		Log.i("BTDownloadUpload_Start()", "Start");
		switch (m_BTDownloadUploadMode)
		{
			case C_BTDownloadUploadMode_UpgradeFirmware:
			case C_BTDownloadUploadMode_UploadNewIVR:
			case C_BTDownloadUploadMode_UploadSecurityList:
			case C_BTDownloadUploadMode_UploadConfiguration:
			case C_BTDownloadUploadMode_UploadCommands:
			{
				Log.i("BTDownloadUpload_Start()", "Upload: " + m_BTSelectedFile.getAbsolutePath());
				try
				{
					// Length is read before opening; a missing file gives 0 here, and the open
					// then throws.
					m_BTBytesToUpload = m_BTSelectedFile.length(); 
					m_BTFileInputStream_ToUpload = new FileInputStream(m_BTSelectedFile.getAbsolutePath());
				}
				catch (Exception e) { errorOpen = -1; break; }
				break;
			}

			case C_BTDownloadUploadMode_DownloadConfiguration:
			case C_BTDownloadUploadMode_DownloadCommands:			
			case C_BTDownloadUploadMode_DownloadLogEvents:
			{
				Log.i("BTDownloadUpload_Start()", "Download: " + m_BTSelectedFile.getAbsolutePath());
				try
				{
					// Creates or truncates the target file.
					m_BTFileOutputStream_ToSave = new FileOutputStream(m_BTSelectedFile.getAbsolutePath());
				}
				catch (Exception e) { errorOpen = -1; break; }
				break;				
			}
		}
		
		if (errorOpen == 0)
		{
			Log.i("BTDownloadUpload_Start()", "File opened");
			if (BTDownloadUpload_PreparePacketToSend() != 0) errorOpen = -1;
		}
		else
		{
			Log.i("BTDownloadUpload_Start()", "Can not open file");
		}

		switch (m_BTDownloadUploadMode)
		{
			case C_BTDownloadUploadMode_UpgradeFirmware:
			case C_BTDownloadUploadMode_UploadNewIVR:
			case C_BTDownloadUploadMode_UploadSecurityList:
			case C_BTDownloadUploadMode_UploadConfiguration:
			case C_BTDownloadUploadMode_UploadCommands:
			{
				if (errorOpen == 0)
				{
					BTCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_UploadStarted) + " " + m_BTSelectedFile.getName() + " ...");
				}
				else
				{
					BTCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_UploadStartError));
				}
				break;
			}

			case C_BTDownloadUploadMode_DownloadConfiguration:
			case C_BTDownloadUploadMode_DownloadCommands:			
			case C_BTDownloadUploadMode_DownloadLogEvents:
			{
				if (errorOpen == 0)
				{
					BTCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_DownloadStarted) + " " + m_BTSelectedFile.getName() + " ...");
				}
				else
				{
					BTCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_DownloadStartError));
				}
				break;				
			}
		}
		
		if (errorOpen != 0) { BTDownloadUpload_Reset(); return -1; }
		return 0;
	}
	
	/**
	 * Same reset as after an error, but nothing is logged and no notification is sent.
	 */
	public int BTDownloadUpload_Stop()
	{
		BTDownloadUpload_Reset();
		return 0;
	}
	
	public String SMSNumber_Get() { return m_SMSNumber; }
	public void SMSNumber_Set(String phoneNumber) { m_SMSNumber = phoneNumber; }
	
	public void SMSCommunicationLog_AddInfo(String text) { m_SMSCommunicationLog.AddString_Info(text); }
	public void SMSCommunicationLog_AddReceived(String text) { m_SMSCommunicationLog.AddString_Received(text); }
	public void SMSCommunicationLog_AddSent(String text) { m_SMSCommunicationLog.AddString_Sent(text); }
	public String SMSCommunicationLog_GetString() { return m_SMSCommunicationLog.GetString(); }
	public void SMSCommunicationLog_Clear() { m_SMSCommunicationLog.Clear(); }

	/**
	 * Sends only when the number passes PhoneNumberUtils.isGlobalPhoneNumber. No sent or delivery
	 * intents are passed, so the log can only say the text was queued.
	 */
	public void SMSSend(String sms)
	{		
		String phoneNumber = SMSNumber_Get();
		if (phoneNumber == "") return;
		if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber) == false) return;
		
	    SmsManager smsManager = SmsManager.getDefault();
	    smsManager.sendTextMessage(phoneNumber, null, sms, null, null);
	    SMSCommunicationLog_AddSent(sms);
	    SMSCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_SMSEnqueuedIntoMobilePhone));
	}

	/**
	 * Handles link-drop broadcasts; registered only while some notification handler is attached.
	 */
	private final class BTDevice_BroadcastReceiver extends BroadcastReceiver {
		public BTDevice_BroadcastReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String Action = intent.getAction();
			if (!Action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) return;

			// Drops reported while the Connecting bit is set are ignored.
			if (BTIsConnecting_Get()) return;
			
			BluetoothDevice bd_device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (m_BTSelectedDevice == null) return;
			// Only a drop of the selected device, matched by address, tears down the link.
			if (!(bd_device.getAddress().equals(m_BTSelectedDevice.getAddress()))) return;
			
			BTDisconnect();

			// Notify to Main Activity for updating views.
			BTCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_Disconnected));
			Notification_Send(C_Notification_BTDisconnected);
			Log.i("BTDevice_BroadcastReceiver()", "C_Notification_BTDisconnected");
		}
	}	
	
	/**
	 * Keeps at most 100 HTML-formatted entries and drops the oldest when full; each change
	 * notifies handlers with C_Notification_CommunicationLog. Methods are synchronized because
	 * both threads and the UI add entries.
	 */
	private final class CommunicationLog
	{
		public final static int C_StringsMax = 100;
		
		private LinkedList<String> m_LinkedListLogs = new LinkedList<String>();

		public synchronized void AddString_Info(String text)
		{
			if (m_LinkedListLogs.size() >= C_StringsMax) m_LinkedListLogs.removeFirst();
			// Each entry ends with a line break, so GetString can join entries with nothing in
			// between.
			m_LinkedListLogs.addLast("<font color='red'>" + ResourceString_Get(R.string.CommunicationLog_Info) + ":&nbsp;</font>" + "<font color='black'>" + text.trim() + "</font>" + "<br/>"); 
			Notification_Send(C_Notification_CommunicationLog);
		}
		
		public synchronized void AddString_Received(String text)
		{
			if (m_LinkedListLogs.size() >= C_StringsMax) m_LinkedListLogs.removeFirst();
			m_LinkedListLogs.addLast("<font color='red'>" + ResourceString_Get(R.string.CommunicationLog_Received) + ":&nbsp;</font>" + "<font color='black'>" + text.trim() + "</font>" + "<br/>"); 
			Notification_Send(C_Notification_CommunicationLog);
		}
		
		public synchronized void AddString_Sent(String text)
		{
			if (m_LinkedListLogs.size() >= C_StringsMax) m_LinkedListLogs.removeFirst();
			m_LinkedListLogs.addLast("<font color='red'>" + ResourceString_Get(R.string.CommunicationLog_Sent) + ":&nbsp;</font>" + "<font color='black'>" + text.trim() + "</font>" + "<br/>"); 
			Notification_Send(C_Notification_CommunicationLog);
		}
		
		public synchronized String GetString()
		{
			StringBuilder sb = new StringBuilder();
			for (String s: m_LinkedListLogs) sb.append(s);
			return sb.toString();
		}
		
		public synchronized void Clear()
		{
			m_LinkedListLogs.clear();
			Notification_Send(C_Notification_CommunicationLog);
		}					
	};
	
	/**
	 * Reads the socket until it closes or fails and hands each chunk to BTProcessReceivedData on
	 * this thread.
	 */
	private final class BTThreadReceive extends Thread
	{
		private InputStream m_BTInputStream = null;

		public BTThreadReceive()
		{
		}
		
		@Override
		public void run() {
			int bytesNum;

			final int bufferSize = 256;
			byte [] buffer = new byte[bufferSize];
			Log.i("BTThreadReceive::run()", "Begin");
			try {
				m_BTInputStream = m_BTSocket.getInputStream();
				try {
					do
					{
						// Blocks until data arrives; one read may hold part of a frame or several
						// frames, and the framing state handles both.
						bytesNum = m_BTInputStream.read(buffer, 0, buffer.length);
						Log.i("BTThreadReceive", "Readed " + Integer.toString(bytesNum) + " bytes");
						if (bytesNum < 0) break;
						BTProcessReceivedData(buffer, bytesNum);
					}
					while (true);
				} catch (IOException e) {
				}
			} catch (Exception e) {
			}
			// Clearing the field lets BTThreadReceive_Start create a new thread for the next
			// connection.
			m_BTThreadReceive = null;
			Log.i("BTThreadReceive::run()", "End");
		}
	}


	/**
	 * Writes m_BTPacketToSend on a timer until the requested count is used up, then times out the
	 * transfer unless a reply cancelled it first. StartPacketTransmits and Exit change its state
	 * under m_Lock and interrupt the sleep, so a new packet goes out at once.
	 */
	private final class BTThreadPacketSender extends Thread
	{
		private static final long m_C_TimeoutRetransmit = 1000L;
		
		private volatile int m_PacketTransmits = 0;		// -1. Cancel without posting any other notification. 0. No transmits. > 0. Number of transmits to send.
		private volatile int m_PacketTransmitted = 0;	// Number of retransmited packets.
		/**
		 * True from a start until a cancel or timeout; it separates waiting for a reply from
		 * idling.
		 */
		private volatile boolean m_Transmitting = false; // Is in transmit recovery function?
		private Object m_Lock = new Object();
		
		@Override
		public void run()
		{
			Log.i("BTThreadPacketSender::run()", "Begin");

			long timeoutSleep = 0;
			
			while (true)
			{
				synchronized (m_Lock)
				{
					// When idle it wakes every 10 s. While transmitting it waits 1 s after the
					// first two writes, 1.5 s after the 3rd to 5th, and 2 s after later ones. With
					// 10 writes and no reply, the timeout comes about 16.5 s after the first
					// write.
					if (false == m_Transmitting)					timeoutSleep = 10000L;
					else if (m_PacketTransmitted >= 6)	timeoutSleep = m_C_TimeoutRetransmit * 2;
					else if (m_PacketTransmitted >= 3)	timeoutSleep = m_C_TimeoutRetransmit * 3 / 2; 
					else																timeoutSleep = m_C_TimeoutRetransmit;
				}
				
				// An interrupt from StartPacketTransmits or Exit cuts the sleep short.
				try { sleep(timeoutSleep); } catch (InterruptedException e) { }
				
				// Verify if cancelled
				synchronized (m_Lock)
				{
					if (m_PacketTransmits < 0) break; // Requested cancel this thread
					// All writes are used and nothing stopped the wait, so the transfer is
					// reported as timed out and reset.
					if ((m_PacketTransmits == 0) && (m_Transmitting == true))
					{
						// Timeout processing
						m_Transmitting = false;
						switch (m_BTDownloadUploadMode)
						{
							case C_BTDownloadUploadMode_UpgradeFirmware:
							case C_BTDownloadUploadMode_UploadNewIVR:
							case C_BTDownloadUploadMode_UploadSecurityList:
							case C_BTDownloadUploadMode_UploadConfiguration:
							case C_BTDownloadUploadMode_UploadCommands:
							{
								BTCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_UploadTimeouted));
								break;
							}
							
							case C_BTDownloadUploadMode_DownloadConfiguration:
							case C_BTDownloadUploadMode_DownloadCommands:			
							case C_BTDownloadUploadMode_DownloadLogEvents:
							{
								BTCommunicationLog_AddInfo(ResourceString_Get(R.string.CommunicationLog_DonwloadTimeouted));
								break;
							}
						}
						BTDownloadUpload_Reset();
						Notification_Send(C_Notification_DownloadUploadFinished);
						continue;
					}
					// Reached with zero writes left and no transfer pending, so the thread just
					// sleeps again.
					if (m_PacketTransmits <= 0) continue;

					// Packet retransmission
					try
					{
						// The write happens under m_Lock, so StartPacketTransmits waits for a
						// write in progress.
						m_BTOutputStream.write(m_BTPacketToSend);
						--m_PacketTransmits;
						++m_PacketTransmitted;
						Notification_Send(C_Notification_DownloadUploadProgress);
					}
					catch (Exception e)
					{
						// A write failure drops the remaining attempts; m_Transmitting stays true,
						// so the next wake reports a timeout.
						if (m_PacketTransmits > 0) m_PacketTransmits = 0; 
					}
				}
			}
			
			// Cleared after Exit; the next BTThreadReceive_Start makes a new sender.
			m_BTThreadPacketSender = null;

			Log.i("BTThreadPacketSender::run()", "End");
		}
		
		/**
		 * Zero or less cancels and leaves the thread idle. A positive count restarts the attempt
		 * counter, so the wait between writes starts again at 1 s.
		 */
		public void StartPacketTransmits(int transmits)
		{
			synchronized (m_Lock)
			{
				if (transmits <= 0)
				{
					// Cancel transmits
					m_PacketTransmits = 0;
					m_PacketTransmitted = 0;
					m_Transmitting = false;
				}
				else
				{
					// Start transmit number
					m_PacketTransmits = transmits;
					m_PacketTransmitted = 0;
					m_Transmitting = true;
				}
				interrupt(); // May equally wake to all cases. Simplifying its use.
			}
		}
		
		public void Exit()
		{
			synchronized (m_Lock)
			{
				// The loop ends at its next check, which the interrupt brings forward.
				m_PacketTransmits = -1;
				interrupt(); // To release sleep.
			}
		}
		
	};
	
	// SMS Broadcaster Receiver handler
	private final class SMS_BroadcastReceiver extends BroadcastReceiver {
		public SMS_BroadcastReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each PDU is checked by sender. For a sender whose number ends with the configured
			// one, the broadcast is aborted so lower-priority receivers do not get it, and the
			// text is logged. Suffix matching lets a locally written number match a longer form
			// reported for the sender.
			if (!intent.getAction().equals(C_ACTION_SMS_RECEIVED)) return;

			Bundle bundle = intent.getExtras();
			if (bundle == null) return;

			Object[] pdusObj = (Object[])bundle.get("pdus");
			for(int i = 0; i < pdusObj.length; ++i) {
				SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])pdusObj[i]);
				String phoneNumber = currentMessage.getDisplayOriginatingAddress();
				// An empty configured number takes no SMS at all.
				if ((SMSNumber_Get().length() == 0) || (phoneNumber.endsWith(SMSNumber_Get()) == false)) continue;
				abortBroadcast();
				String message = currentMessage.getDisplayMessageBody().trim();
				if ((message == null) || (message.length() == 0)) continue;
				SMSCommunicationLog_AddReceived(message);
			}
		}
	}


}
