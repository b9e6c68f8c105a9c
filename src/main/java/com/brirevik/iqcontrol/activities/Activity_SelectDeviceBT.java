/*
 * Lists nearby Bluetooth devices found by discovery, lets the user pick one and enter its pin,
 * then passes device and pin to the application object and finishes with RESULT_OK. onCreate
 * builds a list view backed by m_BluetoothDevices, registers one receiver for found and
 * discovery-finished broadcasts and starts discovery; the receiver appends each found device and
 * refreshes the adapter. A row click stores m_SelectedPosition and enables the connect button,
 * which opens a pin dialog prefilled with the pin stored under that device's address. A positive
 * answer saves the pin under the address, records the device and returns, and onDestroy cancels
 * discovery and unregisters the receiver.
 */
package com.brirevik.iqcontrol.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirevik.iqcontrol.Application_IQControl;
import com.brirevik.iqcontrol.Preferences_IQControl;
import com.brirevik.iqcontrol.R;
import com.brirevik.iqcontrol.dialogs.DialogFragment_EditText;

import java.util.ArrayList;

import static com.brirevik.iqcontrol.dialogs.DialogFragment_Types.*;

public class Activity_SelectDeviceBT extends FragmentActivity implements DialogFragment_EditText.DialogFragment_EditTextListener
{
	// ------------------------------------------------------------------
	// private - data members
	// ------------------------------------------------------------------
	private Application_IQControl m_App = null;
	/**
	 * Default adapter, fetched in onCreate; the same object starts discovery there and cancels it
	 * in onDestroy.
	 */
	private BluetoothAdapter m_BTAdapter = null;
	/**
	 * A single instance handles both registered actions, so one unregisterReceiver call in
	 * onDestroy releases it.
	 */
	private BTScan_BroadcastReceiver m_BTScanReceiver = null;
	/**
	 * The adapter holds this same list object, so rows added here by the receiver show after
	 * notifyDataSetChanged; the connect and dialog handlers index it with m_SelectedPosition.
	 */
	private ArrayList<BluetoothDevice> m_BluetoothDevices = null;
	private SelectDeviceBT_ListViewAdapter m_ListViewAdapter = null;
	private SelectDeviceBT_OnItemClickListener m_OnItemClickListener = null;
	/**
	 * Index of the clicked row in m_BluetoothDevices, -1 until a row is clicked; the adapter
	 * compares it with each position to paint the highlight.
	 */
	private int m_SelectedPosition = -1;

	// ------------------------------------------------------------------
	// public - constructor
	// ------------------------------------------------------------------
	public Activity_SelectDeviceBT()
	{
		// -- init instance
		m_App = Application_IQControl.GetInstance();
		// Views, adapter and receiver need a created activity, so only the application reference
		// is set before onCreate.
		m_BTAdapter = null;
		m_BTScanReceiver = null;
		m_BluetoothDevices = null;
		m_ListViewAdapter = null;
		m_OnItemClickListener = null;
		m_SelectedPosition = -1;
	}

	// ------------------------------------------------------------------
	// protected - overridden methods
	// ------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i("Activity_SelectDeviceBT", "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectdevicebt);

		// -- disable connect button until a device is selected
		findViewById(R.id.SelectDeviceBT_Button_ConnectToDevice).setEnabled(false);

		// -- init list view
		m_BluetoothDevices = new ArrayList<BluetoothDevice>();
		// -- a list and selection from before the activity was re-created stay, so an open pin
		// dialog still answers for the device it was opened for
		if (savedInstanceState != null)
		{
			// The restored list replaces the empty one before the adapter is built, so adapter and
			// receiver share the restored instance; keys match those written in
			// onSaveInstanceState.
			m_BluetoothDevices = savedInstanceState.getParcelableArrayList("m_BluetoothDevices");
			m_SelectedPosition = savedInstanceState.getInt("m_SelectedPosition");
		}
		ListView listView_Devices = findViewById(R.id.SelectDeviceBT_ListView_Devices);
		// Passing the list itself, not a copy, is what lets the receiver's additions reach the
		// view.
		m_ListViewAdapter = new SelectDeviceBT_ListViewAdapter(this, m_BluetoothDevices);
		m_OnItemClickListener = new SelectDeviceBT_OnItemClickListener();
		listView_Devices.setAdapter(m_ListViewAdapter);
		listView_Devices.setOnItemClickListener(m_OnItemClickListener);

		// -- start scan for nearby devices
		m_BTAdapter = BluetoothAdapter.getDefaultAdapter();
		m_BTScanReceiver = new BTScan_BroadcastReceiver();	
		// The receiver is registered before discovery starts, so no early ACTION_FOUND broadcast
		// is lost.
		registerReceiver(m_BTScanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		registerReceiver(m_BTScanReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Results arrive asynchronously through m_BTScanReceiver on the main thread.
		m_BTAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy()
	{
		Log.i("Activity_SelectDeviceBT", "onDestroy()");

		// -- stop scan for nearby devices and release receiver
		m_BTAdapter.cancelDiscovery();
		unregisterReceiver(m_BTScanReceiver);

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// BluetoothDevice is Parcelable, so the whole list and the selected index survive
		// recreation and are read back in onCreate.
		outState.putParcelableArrayList("m_BluetoothDevices", m_BluetoothDevices);
		outState.putInt("m_SelectedPosition", m_SelectedPosition);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_selectdevicebt, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings)
			return true;

		return super.onOptionsItemSelected(item);
	}

	// ------------------------------------------------------------------
	// public - button handlers
	// ------------------------------------------------------------------
	public void OnBtnClicked_SelectDeviceBT_Button_ConnectToDevice(View view)
	{
		Log.i("Activity_SelectDeviceBT", "OnBtnClicked_SelectDeviceBT_Button_ConnectToDevice()");
		// The button is disabled until a row click sets m_SelectedPosition, so the index is at
		// least 0 here.
		BluetoothDevice selectedDevice = m_BluetoothDevices.get(m_SelectedPosition);

		// -- start dialog to enter device pin code
		DialogFragment_EditText editTextDialog = new DialogFragment_EditText();
		editTextDialog.m_Type = C_Type_EditText_Pin;
		// Pins are stored in preferences keyed by the device's hardware address; an empty default
		// shows when none was saved yet.
		editTextDialog.m_DefaultText = Preferences_IQControl.String_Get(this, selectedDevice.getAddress(), "");
		editTextDialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
	}

	// ------------------------------------------------------------------
	// public - implementation: 'DialogFragment_EditTextListener'
	// ------------------------------------------------------------------
	@Override
	public void onDialogPositiveClick(int type, String text)
	{
		// Reads the same position as the button handler, so the pin applies to the device the
		// dialog was opened for.
		BluetoothDevice selectedDevice = m_BluetoothDevices.get(m_SelectedPosition);

		// -- set the entered pin code
		m_App.BTSelectedDevicePin_Set(text);
		// The pin saved for next time is read back from the application object, so preferences
		// hold the same value it now uses.
		Preferences_IQControl.String_Set(this, selectedDevice.getAddress(), m_App.BTSelectedDevicePin_Get());

		// -- set the selected device
		m_App.BTSelectedDevice_Set(selectedDevice);

		// -- send result
		Intent resultIntent = new Intent();
		// The result intent carries no data; the caller reads device and pin from the application
		// object.
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	/**
	 * Cancelling the pin dialog keeps the activity open with the selection unchanged.
	 */
	@Override
	public void onDialogNegativeClick(int type)
	{
	}

	// ------------------------------------------------------------------
	// private - broadcast receiver
	// ------------------------------------------------------------------
	private final class BTScan_BroadcastReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
			BluetoothDevice device_bt = null;
			TextView textView_info = null;
	        String action = intent.getAction();
	        if (BluetoothDevice.ACTION_FOUND.equals(action))
	        {
	            // The found device travels in EXTRA_DEVICE; each broadcast appends one row.
	            device_bt = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            m_BluetoothDevices.add(device_bt);
	            m_ListViewAdapter.notifyDataSetChanged();
	        }
	        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
	        {
	        	// When discovery ends, the info text changes to the prompt to select a device.
	        	textView_info = findViewById(R.id.SelectDeviceBT_TextView_Info);
	        	textView_info.setText(R.string.SelectDeviceBT_TextView_Info_Select);
	        }
	    }
	}

	// ------------------------------------------------------------------
	// private - implementation: AdapterView.OnItemClickListener
	// ------------------------------------------------------------------
	private final class SelectDeviceBT_OnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			// -- store clicked row
			findViewById(R.id.SelectDeviceBT_Button_ConnectToDevice).setEnabled(true);
			// The list view is backed by m_BluetoothDevices, so the clicked position is also the
			// index into that list; refreshing repaints the highlight.
			m_SelectedPosition = position;

			// -- notify list view
			m_ListViewAdapter.notifyDataSetChanged();
		}
	}

	// ------------------------------------------------------------------
	// private - implementation: list view adapter
	// ------------------------------------------------------------------
    private final class SelectDeviceBT_ListViewAdapter extends ArrayAdapter<BluetoothDevice>
    {
		// -- data
		private Context m_Context;
		/**
		 * Same list instance as the activity's m_BluetoothDevices.
		 */
		private ArrayList<BluetoothDevice> m_BluetoothDevices;
	
		// -- constructor
		public SelectDeviceBT_ListViewAdapter(Context context, ArrayList<BluetoothDevice> bluetoothDevices)
		{
			// Handing the list to ArrayAdapter makes the row count follow its size.
			super(context, R.layout.layout_selectdevicebt_listview_row, bluetoothDevices);
			m_Context = context;
			m_BluetoothDevices = bluetoothDevices;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView;
			BluetoothDevice device;
			TextView textView_Top;
			TextView textView_Bottom;

		    // -- create / reuse row view
		    rowView = convertView;
		    // A recycled row is reused; a new one is inflated only when none is offered.
		    if (rowView == null)
		    	rowView = ((Activity) m_Context).getLayoutInflater().inflate(R.layout.layout_selectdevicebt_listview_row, parent, false);

		    // -- get device for row
	    	device = m_BluetoothDevices.get(position);
	    	// The tag keeps the row's device with its view.
	    	rowView.setTag(device);

			// -- set text views
			textView_Top = rowView.findViewById(R.id.SelectDeviceBT_ListView_TextView_Top);
			textView_Top.setText(device.getName());
			textView_Bottom = rowView.findViewById(R.id.SelectDeviceBT_ListView_TextView_Bottom);
			// The background is set in both branches because a recycled row keeps its old color;
			// only the row at m_SelectedPosition turns red.
			textView_Bottom.setText(device.getAddress());

			// -- highlight selected row
			if (m_SelectedPosition == position)
				rowView.setBackgroundColor(Color.RED);
			else
				rowView.setBackgroundColor(Color.WHITE);
		  
		    return rowView;
		}
    }
}
