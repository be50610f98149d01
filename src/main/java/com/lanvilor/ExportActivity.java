/*
 * Lets the user pick a folder on external storage and then copies or moves the files named in the
 * launching intent's "FILE_LIST" extra into it. Folders are shown two levels deep in an expandable
 * list: groups are the subdirectories of the current folder, children are their subdirectories.
 * Clicking a child that has subfolders descends into it, and Back climbs until the storage root.
 * Copy, move and new-folder actions come from the buttons (acting on the current folder) or from a
 * long-press menu (acting on the pressed row). File work runs on a background thread, which
 * reports to the UI thread through a Handler that closes the progress dialog and finishes the
 * activity.
 */
package com.lanvilor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class ExportActivity extends Activity implements OnClickListener, OnChildClickListener {
	private static final int DIALOG_NEW_FOLDER = 0;
	private static final int DIALOG_PROGRESS_COPYING = 1;
	private static final int DIALOG_PROGRESS_MOVING = 2;
	private static final int COPY_MENU_ITEM = 0;
	private static final int MOVE_MENU_ITEM = 1;
	private static final int NEW_FOLDER_MENU_ITEM = 2;
	/**
	 * Folder whose subdirectories are the list's groups; the buttons act on it, and Back moves it
	 * up one level.
	 */
	private File mCurrentDir;
	private ExpandableListView mExpandableListView;
	private Button mButtonCopy, mButtonMove, mButtonNewFolder;
	/**
	 * Set in onDestroy so that messages still arriving from a worker thread are dropped instead of
	 * touching a finished activity.
	 */
	private boolean mDestroyed;
	private ExportAdapter mListAdapter;
	/**
	 * Target for the new-folder dialog. It is set just before each showDialog call because the
	 * dialog is built once and its OK handler reads this field only when clicked.
	 */
	private File mParentDirToCreateFolder;
	
	private static final int MESSAGE_COPYING_COMPLETED = 0;
	private static final int MESSAGE_MOVING_COMPLETED = 1;
	private static final int MESSAGE_COPYING_FAILED = 2;
	/**
	 * Created on the UI thread with the activity, so handleMessage runs there and may touch
	 * dialogs and views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			if (mDestroyed) {
				return;
			}
			
            switch (msg.what) {
            // successfully finish copying
            case MESSAGE_COPYING_COMPLETED:
            	dismissDialog(DIALOG_PROGRESS_COPYING);
            	// Copy and move finish with different result codes, one and two above
            	// RESULT_FIRST_USER, so the caller can tell which was done.
            	setResult(RESULT_FIRST_USER + 1);
            	finish();
                break;
            // successfully finish moving
            case MESSAGE_MOVING_COMPLETED:
            	dismissDialog(DIALOG_PROGRESS_MOVING);
            	setResult(RESULT_FIRST_USER + 2);
            	finish();
                break;
            // copying failed
            case MESSAGE_COPYING_FAILED:
            	// A failure only shows a toast; the worker goes on with the next file and still
            	// posts completion later.
            	Toast.makeText(ExportActivity.this, ((String)msg.obj), Toast.LENGTH_LONG).show();
            	break;
            }
            super.handleMessage(msg);
            
        }
	};

	/**
	 * Shows a non-cancelable progress dialog, then copies each listed file into destDir on a
	 * worker thread under a name that does not clash. Each failure is posted as a message, and
	 * completion is posted after every file has been tried.
	 */
	private void copyFilesToDirectory(final File destDir) 
	{
		showDialog(DIALOG_PROGRESS_COPYING);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				for (String filePath : getIntent().getStringArrayListExtra("FILE_LIST"))
				{
					File sourceFile = new File(filePath);
					File destFile = getDuplicateFile(destDir.getPath() + "/" + sourceFile.getName());
					
					try {
						FileUtils.copyFile(sourceFile, destFile);
					} 
					catch (FileNotFoundException e) {
						Message message = mHandler.obtainMessage(MESSAGE_COPYING_FAILED);
						message.obj = e.getLocalizedMessage();
						mHandler.sendMessage(message);
					} 
					catch (IOException e) {
						Message message = mHandler.obtainMessage(MESSAGE_COPYING_FAILED);
						message.obj = e.getLocalizedMessage();
						mHandler.sendMessage(message);
					}
				}
				
				Message message = mHandler.obtainMessage(MESSAGE_COPYING_COMPLETED);
				mHandler.sendMessage(message);
			}
		});
		thread.start();
	}
	
	/**
	 * Returns filePath unchanged if nothing exists there, or else the first free name with " (n)"
	 * inserted before the extension, counting n from 2. Example: if "/sdcard/Pics/a.jpg" exists,
	 * the regex splits it into "/sdcard/Pics", "a" and ".jpg", giving "/sdcard/Pics/a (2).jpg",
	 * then "a (3).jpg" if that exists too. A name with no dot, such as "/sdcard/notes", gives
	 * "/sdcard/notes (2)".
	 */
	private File getDuplicateFile(String filePath)
	{
		int index = 2;
		File outputFile = new File(filePath);
		while (outputFile.exists())
		{
			Pattern pattern = Pattern.compile("(.*)/([^/]*)(\\.[^./]*)$");
			// Matches the original path on every pass, so numbers replace each other instead of
			// piling up as "a (2) (3)".
			Matcher matcher = pattern.matcher(filePath);
			
			if (matcher.find())
				outputFile = new File(String.format("%s/%s (%d)%s", matcher.group(1), matcher.group(2), index, matcher.group(3)));
			else
				outputFile = new File(String.format("%s (%d)", filePath, index));
			
			index++;
		}
		
		return outputFile;
	}
	
	/**
	 * Moves by renaming each listed file into destDir, with the same renaming on name clashes as
	 * copying. A file that cannot be moved is reported as a failed copy is. Completion is posted
	 * once every file has been tried.
	 */
	private void moveFilesToDirectory(final File destDir)
	{
		showDialog(DIALOG_PROGRESS_MOVING);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				for (String filePath : getIntent().getStringArrayListExtra("FILE_LIST"))
				{
					File sourceFile = new File(filePath);
					// Uses the same non-clashing name as copying. renameTo reports failure only as
					// false, so the source path is sent as the toast text.
					if (!sourceFile.renameTo(getDuplicateFile(destDir.getPath() + "/" + sourceFile.getName())))
					{
						Message message = mHandler.obtainMessage(MESSAGE_COPYING_FAILED);
						message.obj = sourceFile.getPath();
						mHandler.sendMessage(message);
					}
				}
				
				Message message = mHandler.obtainMessage(MESSAGE_MOVING_COMPLETED);
				mHandler.sendMessage(message);
			}
		});
		thread.start();
	}
	
	@Override
	public void onBackPressed() 
	{
		// At the storage root the default Back handling applies; anywhere else Back shows the
		// parent folder's subdirectories.
		if (mCurrentDir.equals(Environment.getExternalStorageDirectory()))
		{
			super.onBackPressed();
			
			return;
		}
		
		mListAdapter = new ExportAdapter(MyUtils.directorySubdirectories(mCurrentDir.getParentFile()));
		mExpandableListView.setAdapter(mListAdapter);
		// mCurrentDir is updated after the adapter is built from its parent, so both refer to the
		// same folder.
		mCurrentDir = mCurrentDir.getParentFile();
		setTitle(getResources().getString(R.string.export_title, mCurrentDir.getName()));
	}
	
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
	{
		// Resolves the clicked child the same way the adapter does, by listing the group folder's
		// subdirectories again.
		File selectedDirectory = MyUtils.directorySubdirectories(mListAdapter.mFileList.get(groupPosition)).get(childPosition);
		// A folder with no subfolders is not entered, so the list never becomes empty; such a
		// folder can still be targeted through the long-press menu.
		if (MyUtils.directorySubdirectories(selectedDirectory).size() != 0)
		{
			mListAdapter = new ExportAdapter(MyUtils.directorySubdirectories(selectedDirectory));
			mExpandableListView.setAdapter(mListAdapter);
			mCurrentDir = selectedDirectory;
			
			setTitle(getResources().getString(R.string.export_title, mCurrentDir.getName()));
		}
		
		// Returning false leaves the click unconsumed for the list's own handling.
		return false;
	}
	
	public void onClick(View v) 
	{
		if (v == mButtonCopy)
		{
			copyFilesToDirectory(mCurrentDir);
		}
		else if (v == mButtonMove)
		{
			moveFilesToDirectory(mCurrentDir);
		}
		else if (v == mButtonNewFolder)
		{
			// The New Folder button creates its folder under the current folder, not under a
			// pressed row.
			mParentDirToCreateFolder = mCurrentDir;
			showDialog(DIALOG_NEW_FOLDER);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// Uses the packed position from the long press to decide whether a group or a child row
		// was chosen, and resolves it to a directory as onChildClick does.
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		switch (item.getItemId()) 
		{
			case COPY_MENU_ITEM:
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				{
					int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
					int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
					copyFilesToDirectory(MyUtils.directorySubdirectories(mListAdapter.mFileList.get(groupPos)).get(childPos));
				}
				else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
				{
					int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
					copyFilesToDirectory(mListAdapter.mFileList.get(groupPos));
				}
				// The item counts as handled even when the position is neither a group nor a
				// child, and then nothing happens.
				return true;
			case MOVE_MENU_ITEM:
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				{
					int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
					int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
					moveFilesToDirectory(MyUtils.directorySubdirectories(mListAdapter.mFileList.get(groupPos)).get(childPos));
				}
				else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
				{
					int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
					moveFilesToDirectory(mListAdapter.mFileList.get(groupPos));
				}
				return true;
			case NEW_FOLDER_MENU_ITEM:
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				{
					int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
					int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
					mParentDirToCreateFolder = MyUtils.directorySubdirectories(mListAdapter.mFileList.get(groupPos)).get(childPos);
					showDialog(DIALOG_NEW_FOLDER);
				}
				else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
				{
					int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
					mParentDirToCreateFolder = mListAdapter.mFileList.get(groupPos);
					showDialog(DIALOG_NEW_FOLDER);
				}
				return true;
		}
				
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Finishes before any view is set up when storage cannot be read; the early return keeps
		// the rest of setup from running.
		if (!MyUtils.mediaReadable(this)) 
		{
			finish();
			return;
		}
		
		setContentView(R.layout.activity_export);
		
		mExpandableListView = (ExpandableListView) findViewById(R.id.list_view);
		mButtonCopy = (Button) findViewById(R.id.button_copy);
		mButtonMove = (Button) findViewById(R.id.button_move);
		mButtonNewFolder = (Button) findViewById(R.id.button_new_folder);
		
		mButtonCopy.setOnClickListener(this);
		mButtonMove.setOnClickListener(this);
		mButtonNewFolder.setOnClickListener(this);
		registerForContextMenu(mExpandableListView);
		mExpandableListView.setHeaderDividersEnabled(true);
		mExpandableListView.setOnChildClickListener(this);
		
		// window title
		mCurrentDir = Environment.getExternalStorageDirectory();
		mParentDirToCreateFolder = mCurrentDir;
		setTitle(getResources().getString(R.string.export_title, mCurrentDir.getName()));

		mListAdapter = new ExportAdapter(MyUtils.directorySubdirectories(mCurrentDir));
	    mExpandableListView.setAdapter(mListAdapter);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
	{
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			// The menu header uses the adapter's folder name for the pressed row, which is a
			// String, hence the cast.
			menu.setHeaderTitle((String) mListAdapter.getChild(groupPos, childPos));
		}
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			menu.setHeaderTitle((String) mListAdapter.getGroup(groupPos));
		}
		
		// Item ids are the constants that onContextItemSelected switches on.
		menu.add(0, COPY_MENU_ITEM, 0, R.string.export_copy);
		menu.add(0, MOVE_MENU_ITEM, 0, R.string.export_original);
		menu.add(0, NEW_FOLDER_MENU_ITEM, 0, R.string.export_to_new_folder);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
        switch (id) 
        {
        	case DIALOG_NEW_FOLDER:
        		// Inflated once per dialog instance; the OK handler looks up the EditText in this
        		// same view.
        		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_create_folder, null);

        		return new AlertDialog.Builder(this)
        			.setTitle(R.string.options_menu_create_folder)
        			.setView(textEntryView)
        			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
        			{
        			    public void onClick(DialogInterface dialog, int whichButton) 
        			    {
        			    	EditText editText = (EditText) textEntryView.findViewById(R.id.folder_name_edit);
        			    	
        			    	// An empty name does nothing. Otherwise the folder is made under
        			    	// mParentDirToCreateFolder, and the list is rebuilt from mCurrentDir
        			    	// so a folder made under it or under one of its groups appears.
        			    	if (editText.getText().length() > 0)
        			    	{
        			    		(new File(mParentDirToCreateFolder.getPath() + "/" + editText.getText().toString())).mkdir();
        			    		ArrayList<File> nestedDirectories = MyUtils.directorySubdirectories(mCurrentDir);
        			    		mListAdapter = new ExportAdapter(nestedDirectories);
        			    		mExpandableListView.setAdapter(mListAdapter);
        			    	}
        			    }
        			})
        			.setNegativeButton(R.string.button_cancel, null)
                    .create();
        		
                    
        	case DIALOG_PROGRESS_COPYING:
        		ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.export_progress_copying));
                // Not cancelable, so the user stays on this screen until the handler dismisses it
                // and finishes.
                progressDialog.setCancelable(false);
                
                return progressDialog;
                
        	case DIALOG_PROGRESS_MOVING:
        		progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.export_progress_moving));
                progressDialog.setCancelable(false);
                
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }
	
	@Override
	protected void onDestroy() 
	{
		// Set before super.onDestroy so that any message handled afterwards sees it.
		mDestroyed = true;
		super.onDestroy();
	}
	
	/**
	 * Holds the current folder's subdirectories as groups. Children and child counts are read from
	 * disk again on every call, so the list always shows the folders as they are now.
	 */
	private class ExportAdapter extends BaseExpandableListAdapter
	{
		ArrayList<File> mFileList;
		
		public ExportAdapter(ArrayList<File> fileList)
		{
			mFileList = fileList;
		}
		
		public Object getChild(int groupPosition, int childPosition) 
		{
			return MyUtils.directorySubdirectories(mFileList.get(groupPosition)).get(childPosition).getName();
		}

		public long getChildId(int groupPosition, int childPosition) 
		{
			// Ids are the File hash codes, which depend on the path, so they stay stable as
			// hasStableIds promises.
			return MyUtils.directorySubdirectories(mFileList.get(groupPosition)).get(childPosition).hashCode();
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
		{
			// A fresh view is built on each call and convertView is not reused.
			TextView textView = getGenericView();
			textView.setText(getChild(groupPosition, childPosition).toString());
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			
            return textView;
		}

		public int getChildrenCount(int groupPosition) 
		{
			return MyUtils.directorySubdirectories(mFileList.get(groupPosition)).size();
		}

		public TextView getGenericView() 
		{
			 // Row height of 96 and left padding of 72 are raw pixels, so rows look the same in
			 // size whatever the screen density.
			 AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 96);
			 
		     TextView textView = new TextView(ExportActivity.this);
		     textView.setLayoutParams(layoutParams);
		     textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		     textView.setPadding(72, 0, 0, 0);
		     
		     return textView;
		}

		public Object getGroup(int groupPosition) 
		{
			return mFileList.get(groupPosition).getName();
		}

		public int getGroupCount() 
		{
			return mFileList.size();
		}

		public long getGroupId(int groupPosition) 
		{
			return mFileList.get(groupPosition).hashCode();
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
		{
			TextView textView = getGenericView();
			textView.setText(getGroup(groupPosition).toString());
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			
            return textView;
		}

		public boolean hasStableIds() 
		{
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			// Children must be selectable for onChildClick to be called.
			return true;
		}
	}
}
