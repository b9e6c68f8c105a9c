/*
 * Lists the files in the public Downloads directory whose names end with the extension the
 * application object reports, lets the user pick one, and hands the chosen File to the application
 * object before finishing with RESULT_OK. onCreate scans the directory once through a
 * FilenameFilter and backs a list view with the result. A row click stores m_SelectedPosition,
 * enables the select button and refreshes the list so the adapter repaints the highlighted row.
 * The select button reads the file at that position.
 */
package com.brirevik.iqcontrol.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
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
import com.brirevik.iqcontrol.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class Activity_SelectFileName extends Activity
{
	// ------------------------------------------------------------------
	// public - data members
	// ------------------------------------------------------------------
	public static final String C_SelectFileNameExt_ALL = "*.*";
	/**
	 * Extensions are matched with String.endsWith, so each constant includes its leading dot;
	 * C_SelectFileNameExt_ALL is instead a marker that turns filtering off.
	 */
	public static final String C_SelectFileNameExt_CMD = ".cmd";
	public static final String C_SelectFileNameExt_BIN = ".bin";
	public static final String C_SelectFileNameExt_CNF = ".cnf";
	public static final String C_SelectFileNameExt_IVR = ".ivr";
	public static final String C_SelectFileNameExt_SEC = ".sec";
	
	// ------------------------------------------------------------------
	// private - data members
	// ------------------------------------------------------------------
	private Application_IQControl m_App = null;
	/**
	 * Filled once in onCreate; the directory is not scanned again while the activity lives.
	 */
	private ArrayList<File> m_Files = null;
	private SelectFileName_ListViewAdapter m_ListViewAdapter = null;
	private SelectFileName_OnItemClickListener m_OnItemClickListener = null;
	/**
	 * -1 until a row is clicked; the adapter compares it with each row position to set the
	 * highlight.
	 */
	private int m_SelectedPosition = -1;

	// ------------------------------------------------------------------
	// public - constructor
	// ------------------------------------------------------------------
	public Activity_SelectFileName()
	{
		// -- init instance
		m_App = Application_IQControl.GetInstance();
		m_Files = null;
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
		// -- get reference to application
		Log.i("Activity_SelectFileName", "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectfilename);
		// Same getter as the constructor, so the reference is unchanged.
		m_App = Application_IQControl.GetInstance();

		// -- disable select button until a file is selected
		findViewById(R.id.SelectFileName_Button_SelectFile).setEnabled(false);

		// -- scan for files
		m_Files = new ArrayList<File>();
		// listFiles yields null when the path is not a readable directory; the list then stays
		// empty.
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The filter takes the extension currently set on the application object, e.g. ".bin"
		// keeps "log.bin" but drops "log.bin.txt".
		File[] files = directory.listFiles(new SelectFileName_FileNameFilter(m_App.SelectFileNameExt_Get()));
		if (files != null)
		{
			for (File f : files)
				m_Files.add(f);
		}

		// -- init list view adapter
		m_ListViewAdapter = new SelectFileName_ListViewAdapter(this, m_Files);
		ListView listView = findViewById(R.id.SelectFileName_ListView_FileNames);
		listView.setAdapter(m_ListViewAdapter);

		// -- init list view row click listener
		m_OnItemClickListener = new SelectFileName_OnItemClickListener();
		// Looks up the same list view again; both lookups return one ListView.
		listView = findViewById(R.id.SelectFileName_ListView_FileNames);
		listView.setOnItemClickListener(m_OnItemClickListener);
	}

	@Override
	public void onDestroy()
	{
		Log.i("Activity_SelectFileName", "onDestroy()");
		// Nothing is registered here, so there is nothing to release.
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_selectfilename, menu);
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
	// public - event handlers
	// ------------------------------------------------------------------
	public void OnBtnClicked_SelectFileName_Button_SelectFile(View view)
	{
		Log.i("Activity_SelectFileName", "OnBtnClicked_SelectFileName_Button_SelectFile()");
		// The select button is enabled only after a row click, so m_SelectedPosition is a valid
		// index here.
		File selectedFile = m_Files.get(m_SelectedPosition);
		Intent resultIntent = new Intent();
		// The result goes through the application object; the returned intent stays empty.
		m_App.BTSelectedFile_Set(selectedFile);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	// ------------------------------------------------------------------
	// private - implementation: AdapterView.OnItemClickListener
	// ------------------------------------------------------------------
	private final class SelectFileName_OnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			// -- store clicked row
			findViewById(R.id.SelectFileName_Button_SelectFile).setEnabled(true);
			// The list view is backed by m_Files, so the clicked position indexes that list
			// directly.
			m_SelectedPosition = position;

			// -- notify list view
			m_ListViewAdapter.notifyDataSetChanged();
		}
	}

	// ------------------------------------------------------------------
	// private - implementation: list view adapter
	// ------------------------------------------------------------------
    private final class SelectFileName_ListViewAdapter extends ArrayAdapter<File>
    {
		// -- data
		private Context m_Context;
		/**
		 * Same list instance as the activity's m_Files.
		 */
		private ArrayList<File> m_Files;
	
		// -- constructor
		public SelectFileName_ListViewAdapter(Context context, ArrayList<File> files)
		{
			// Handing the list to ArrayAdapter makes the row count follow its size.
			super(context, R.layout.layout_selectfilename_listview_row, files);
			m_Context = context;
			m_Files = files;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView;
			File file;
			TextView textView_FileName;
			TextView textView_FileInfo;

		    // -- create / reuse row view
		    rowView = convertView;
		    // A recycled row is reused; a new one is inflated only when none is offered.
		    if (rowView == null)
		    	rowView = ((Activity) m_Context).getLayoutInflater().inflate(R.layout.layout_selectfilename_listview_row, parent, false);

		    // -- get file for row
	    	file = m_Files.get(position);
	    	// The tag keeps the row's file with its view.
	    	rowView.setTag(file);

			// -- set text views
			textView_FileName = rowView.findViewById(R.id.SelectFileName_ListView_TextView_FileName);
			textView_FileName.setText(file.getName());
			textView_FileInfo = rowView.findViewById(R.id.SelectFileName_ListView_TextView_FileInfo);
			// The info line joins the size resource string, ": ", the length in bytes and the
			// bytes resource string; File.length gives 0 for a file that no longer exists.
			textView_FileInfo.setText(m_App.ResourceString_Get(R.string.CommunicationLog_Size) + ": " + file.length() + " " + m_App.ResourceString_Get(R.string.CommunicationLog_Bytes));

			// -- highlight selected row
			if (m_SelectedPosition == position)
				rowView.setBackgroundColor(Color.RED);
			else
				rowView.setBackgroundColor(Color.WHITE);
		  
		    // The background was set in both branches because a recycled row keeps its old color.
		    return rowView;
		}
    }

	// ------------------------------------------------------------------
	// private - implementation: file name filter
	// ------------------------------------------------------------------
    private final class SelectFileName_FileNameFilter implements FilenameFilter
    {
    	/**
    	 * Overwritten by the constructor, which may store null; accept treats null like all files.
    	 */
    	private String m_FileExt = C_SelectFileNameExt_ALL;

    	public SelectFileName_FileNameFilter(String fileExt)
    	{
    		m_FileExt = fileExt;
    	}

		@Override
		public boolean accept(File dir, String filename)
		{
			// Matching is case-sensitive: with ".cmd", "run.cmd" is accepted but "run.CMD" is not.
			boolean accept = false;
			// A null or all-files extension accepts every file name.
			if (!(m_FileExt == null || m_FileExt.equals(C_SelectFileNameExt_ALL)))
			{
				if (filename.endsWith(m_FileExt))
					accept = true;
			}
			else
				accept = true;
			return accept;
		}
    }
}
