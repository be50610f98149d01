/*
 * Lists the files under the app's user files directory on a background thread, sorted by the order
 * saved in a preference, and shows them with thumbnails that a second thread decodes after the
 * list appears. Both threads report to the UI thread through mHandler: the listing message
 * installs a new adapter and starts a ThumbnailLoader, and each icon message only redraws the
 * rows. Tapping a row opens the file, and a context menu deletes or exports one file. The options
 * menu enters a multiple-choice mode with a select-all header, where one shared button deletes or
 * exports the checked files and back or cancel leaves the mode. Each finished-download broadcast
 * reloads the list, except while that mode is active.
 */
package com.lanvilor;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilor.media.ImageActivity;
import com.lanvilor.media.MediaPlayerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class DownloadsActivity extends Activity implements OnItemClickListener {
	/**
	 * Broadcast with no extras once a delete from this list goes ahead.
	 */
	public static final String ACTION_REMOVED_DOWNLOADED_FILE = "com.lanvilor.ACTION_REMOVED_DOWNLOADED_FILE";
	/**
	 * Message.what that ThumbnailLoader posts after it stores one file's icon.
	 */
	public static final int MESSAGE_ICON_CHANGED = 1;
	private static final int CONTEXT_MENU_CLEAR = 0;
	private static final int CONTEXT_MENU_EXPORT = 1;
	private static final int DELETE_OPTIONS_MENU_ITEM = 0;
	private static final int DIALOG_SORT_BY = 0;
	private static final int EXPORT_ACTIVITY_REQUEST_CODE = 0;
	private static final int EXPORT_OPTIONS_MENU_ITEM = 2;
	private static final int MESSAGE_GETTING_DIRECTORY_CONTENTS_COMPLETED = 0;
	/**
	 * Preference key holding an index into comparators; the sort dialog stores the row index it
	 * was given.
	 */
	private static final String SETTINGS_DOWNLOADS_ACTIVITY_SORT_BY = "SETTINGS_DOWNLOADS_ACTIVITY_SORT_BY";
	private static final int SORT_BY_OPTIONS_MENU_ITEM = 1;
	/**
	 * Index order is time, type, name, size, and index 0 (time) is the default. The sort dialog's
	 * row index selects from this list directly, so R.array.downloads_activity_sort_by_items must
	 * name the same orders in the same positions.
	 */
	ArrayList<Comparator<File>> comparators = new ArrayList<Comparator<File>>(
			Arrays.asList(
			  new MyUtils.FileTimeComparator(),
              new MyUtils.FileTypeComparator(),
              new MyUtils.FileNameComparator(),
              new MyUtils.FileSizeComparator()
	        )
	    );
	private Button mButtonMultiOperation;
	/**
	 * Files checked in multiple-choice mode. getView draws each row's check box from this set, so
	 * it has to agree with the ListView's own checked positions, and cancelMultiOperationMode
	 * clears both.
	 */
	private HashSet<ExtendedFile> mCheckedFiles = new HashSet<ExtendedFile>();
	/**
	 * Set in onDestroy so that the handler drops messages from threads that finish after the
	 * activity is gone.
	 */
	private boolean mDestroyed;
	/**
	 * Current listing, shared by reference with the adapter. It is null until the first listing
	 * message arrives, unless media is unreadable, which makes it an empty list.
	 */
	private ArrayList<ExtendedFile> mFiles;
	private AndroidApp mForSharedApp;

	/**
	 * Created on the main thread with no looper argument, so it runs on the main looper. The
	 * listing thread and the thumbnail loader post here, which keeps every list and view change on
	 * the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (mDestroyed) return;
			
			switch (msg.what) {
				case MESSAGE_GETTING_DIRECTORY_CONTENTS_COMPLETED:
					mProgressBar.setVisibility(ProgressBar.GONE);
					
					// The list built by the thread in setAdapterForListView. It replaces the
					// previous listing, and the new adapter wraps this same object.
					mFiles = (ArrayList<ExtendedFile>) msg.obj;

	    			mListAdapter = new DownloadsAdapter(DownloadsActivity.this, R.layout.list_item_file, mFiles);
	    			mListView.setAdapter(mListAdapter);
	    			
	    			final Context appContext = getApplicationContext();
	    			
		    		// This code is necessary to compute thumbnail's size as: file list item height + 20 px.
		    		post(new Runnable() {
						public void run() {
			    			int height;
			    			View view = mListView.getChildAt(0);
			    			
			    			// Example: a first row 56 px tall gives a 76 px thumbnail. An empty
			    			// listing has no child row, so the fixed 64 px is used.
			    			if (view != null)
								height = view.getHeight() + 20;
							else
			    				height = 64; // default thumbnail height
			    			
			    			// The loader iterates a shallow copy, so removals from mFiles do not
			    			// change its length mid-loop. The ExtendedFile objects are shared, so
			    			// icons it sets appear in the adapter. A loader of an earlier listing
			    			// stops.
			    			if (mThumbnailLoader != null) mThumbnailLoader.cancel();
			    			mThumbnailLoader = new ThumbnailLoader((ArrayList<ExtendedFile>) mFiles.clone(), mHandler, appContext, height);
			    			mThumbnailLoader.start();
						}
					});
		    		break;
		    	case MESSAGE_ICON_CHANGED:
		    		// msg.obj is not read here. The icon is already stored on the shared
		    		// ExtendedFile, so redrawing lets getView pick it up.
		    		mListAdapter.notifyDataSetChanged();
		    		break;
			}
			super.handleMessage(msg);
		}
	};
    private View mHeaderView;
    private ListView mListView;
	private DownloadsAdapter mListAdapter;
	private DownloadsReceiver mReceiver = new DownloadsReceiver();
	private ProgressBar mProgressBar;
	private SharedPreferences mSettings;

    private ThumbnailLoader mThumbnailLoader;
	
	/**
	 * Undoes startMultiOperationMode. It hides the button bar, drops checks in both the ListView
	 * and mCheckedFiles, and removes the header, so list positions again equal mFiles indices. The
	 * redraw then hides the check boxes and shows any rows removed from mFiles.
	 */
	private void cancelMultiOperationMode() {
		findViewById(R.id.layout_multi_operation).setVisibility(LinearLayout.GONE);
		mButtonMultiOperation.setEnabled(false);
		mListView.clearChoices();
		mListView.setItemsCanFocus(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListView.removeHeaderView(mHeaderView);
		mCheckedFiles.clear();
		mListAdapter.notifyDataSetChanged();
    }

	/**
	 * Reads the preference on each call, including from the listing thread. A missing value gives
	 * 0, which is time order.
	 */
	private Comparator<File> currentComparator() {
		int sort_by = mSettings.getInt(SETTINGS_DOWNLOADS_ACTIVITY_SORT_BY, 0);
		return comparators.get(sort_by);
	}
	
	/**
	 * Picks a viewer from the MIME type of the file's extension. Example: "song.MP3" gives "mp3",
	 * then "audio/mpeg", then main type "audio", so the built-in player service starts unless its
	 * preference is off. A name with no extension falls back to "text/plain" and a generic view
	 * intent.
	 */
	private void renderFile(File file) {
		if (!MyUtils.mediaReadable(this)) return;
		Uri data = Uri.fromFile(file);
		String mimeType = null;
		String uriString = data.toString();
		int dotIndex = uriString.lastIndexOf('.');

		// The second test excludes a URI that ends in a dot, which would give an empty extension.
		if (dotIndex != -1 && dotIndex < uriString.length() - 1) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(uriString.substring(dotIndex + 1, uriString.length()).toLowerCase());
		}

		if (mimeType == null) {
			mimeType = "text/plain";
		}

		// The part before the slash, e.g. "image" from "image/png".
		String mainType = mimeType.split("/")[0];

		// Both built-in viewer preferences default to true when they were never set.
		if (mainType.equals("audio") && mSettings.getBoolean("builtin_player_preference", true)) {
			startService(new Intent(this, MediaPlayerService.class).setData(data));
		} else if (mainType.equals("image") && mSettings.getBoolean("builtin_image_viewer_preference", true)) {
			startActivity(new Intent(this, ImageActivity.class).setData(data));
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(data, mimeType);

			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) { // such an activity wasn't found
				new Builder(this).setTitle(file.getName())
				    .setMessage(R.string.file_view_failed)
				    .setPositiveButton(R.string.button_close, null)
				    .show();
			}
		}
	}
	
	/**
	 * Any running loader is stopped first, so it cannot keep setting icons on a listing that is
	 * being replaced.
	 */
	private void setAdapterForListView() {
		if (mThumbnailLoader != null) mThumbnailLoader.cancel();
    	
    	// With unreadable media, mFiles becomes empty so that the menu code's size check meets no
    	// null. The list view keeps the adapter it already had.
    	if (!MyUtils.mediaReadable(this)) {
    		mFiles = new ArrayList<ExtendedFile>();
    		return;
    	}
    	
    	mProgressBar.setVisibility(View.VISIBLE);
		// Each call starts a new thread that lists the directory recursively, sorts by the current
		// comparator and wraps each file in an ExtendedFile with no icon. The result reaches
		// mHandler as message 0.
		new Thread(new Runnable() {
			public void run() {
				ArrayList<File> files = MyUtils.listFilesRecursively(mForSharedApp.getUserFilesDir(), currentComparator(), null);
				ArrayList<ExtendedFile> result = new ArrayList<ExtendedFile>(files.size());
                for (File file : files) {
                	result.add(new ExtendedFile(file));
                }
				Message msg = mHandler.obtainMessage(MESSAGE_GETTING_DIRECTORY_CONTENTS_COMPLETED);
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Returns false on an empty listing, and the menu handlers then do nothing. Once the header is
	 * added, list position p maps to mFiles index p - 1, which onItemClick and both action buttons
	 * rely on.
	 */
	private boolean startMultiOperationMode() {
		if (mFiles.size() == 0) return false;
		
		findViewById(R.id.layout_multi_operation).setVisibility(LinearLayout.VISIBLE);
		
		// Unset the adapter so that the header can be added
		mListView.setAdapter(null);

		mListView.addHeaderView(mHeaderView, null, true);
		// Restore correspondence between View and adapter as it was unset for header addition
		mListView.setAdapter(mListAdapter);
		
		// Rows that cannot take focus pass their clicks to onItemClick, where checks are toggled.
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		return true;
	}
	
	/**
	 * Ads are shown only for non-premium accounts. They use the large form in portrait or on a
	 * large screen.
	 */
	private void updateAd() {
    	if (!mForSharedApp.isAccountPremium()) {
    		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            boolean isLargeAppearance = isPortrait || MyUtils.isScreenSizeLarge();
    		MyUtils.updateAd(this, isLargeAppearance);
    	}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code of 3 from the export screen reloads the listing. Any other result
        // keeps the current list.
        if (requestCode == EXPORT_ACTIVITY_REQUEST_CODE) {
            if (resultCode == 3) {
            	setAdapterForListView();
            }
        }
    }
    
    @Override
    public void onBackPressed() {
    	// In multiple-choice mode, back leaves the mode instead of closing the activity.
    	if (mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
    		cancelMultiOperationMode();
    	} else {
    		super.onBackPressed();
    	}
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateAd();
	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without mounted media, the selection is consumed and nothing is done.
        if (!MyUtils.mediaMounted(this)) return true;
        
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
        case CONTEXT_MENU_CLEAR:
            // info.position indexes mFiles directly, because the context menu is only built
            // outside multiple-choice mode, where there is no header. The entry leaves the list
            // only if the file was removed; otherwise a toast names the file.
            if (mFiles.get(info.position).getFile().delete()) {
            	mFiles.remove(info.position);
            	mListAdapter.notifyDataSetChanged();
                sendBroadcast(new Intent(ACTION_REMOVED_DOWNLOADED_FILE));
            } else {
                Toast.makeText(this, mFiles.get(info.position).getFile().getName() + ": " +
                    getResources().getString(R.string.delete_local_file_failed),
                    Toast.LENGTH_SHORT).show();
            }
            return true; 
        case CONTEXT_MENU_EXPORT:
        	// Export receives a one-element path list under "FILE_LIST", and its result comes back
        	// through onActivityResult.
        	ArrayList<String> paths = new ArrayList<String>();
            paths.add(mFiles.get(info.position).getFile().getPath());
            
            Intent intentToExport = new Intent(this, ExportActivity.class);
            intentToExport.putStringArrayListExtra("FILE_LIST", paths);
            startActivityForResult(intentToExport, EXPORT_ACTIVITY_REQUEST_CODE);
        	return true;
        default:
            return super.onContextItemSelected(item);
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mForSharedApp = (AndroidApp) getApplication();
        
        // finish() only asks for the activity to close; the setup below still runs in this call.
        if (!mForSharedApp.isAccountConfigured()) {
        	finish();
        }
        
        setTitle(R.string.downloads_title);
        setContentView(R.layout.activity_downloads);

        mListView = (ListView) findViewById(R.id.downloads_listview);
        mButtonMultiOperation = (Button) findViewById(R.id.button_multi_operation);
        mButtonMultiOperation.setEnabled(false);
    	mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
    	mSettings = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// Paired with the unregisterReceiver in onDestroy.
    	registerReceiver(mReceiver, new IntentFilter(DownloadService.ACTION_FILE_DOWNLOADED));

    	registerForContextMenu(mListView);
        mListView.setOnItemClickListener(this);

    	// Inflated once with the list as parent for its layout parameters but not attached. It is
    	// added and removed as multiple-choice mode starts and ends.
    	mHeaderView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_header_select_all, mListView, false);
        setAdapterForListView();
        
        updateAd();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	// No context menu in multiple-choice mode, so context positions never need the header
    	// offset.
    	if (mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE) return;
    	
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(mFiles.get(info.position).getFile().getName()); 
        menu.add(0, CONTEXT_MENU_EXPORT, 1, R.string.context_menu_export_to_filesystem);
        menu.add(0, CONTEXT_MENU_CLEAR, 1, R.string.context_menu_delete_from_downloads);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch(id) {
    	case DIALOG_SORT_BY: {
    		// The preselected row comes from the preference at the time the dialog is created.
    		int sort_by = mSettings.getInt(SETTINGS_DOWNLOADS_ACTIVITY_SORT_BY, 0);
			Builder builder = new Builder(this);
			builder.setTitle(R.string.sort_title)
			    .setSingleChoiceItems(R.array.downloads_activity_sort_by_items, sort_by, new DialogInterface.OnClickListener() {
					// Saves the chosen index, commits it at once so the listing thread reads the
					// new value, closes the dialog and relists.
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = mSettings.edit();
						editor.putInt(SETTINGS_DOWNLOADS_ACTIVITY_SORT_BY, which);
						editor.commit();
					    dismissDialog(DIALOG_SORT_BY);
						setAdapterForListView();
					}
				})
			    .setNegativeButton(R.string.button_cancel, null);
			return builder.create();
    	}
    	default: {
    		return super.onCreateDialog(id);
    	}
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, SORT_BY_OPTIONS_MENU_ITEM, 0, R.string.options_menu_sort_by)
        .setIcon(android.R.drawable.ic_menu_sort_by_size);

    	menu.add(0, EXPORT_OPTIONS_MENU_ITEM, 0, R.string.options_menu_export_to_filesystem)
	    .setIcon(android.R.drawable.ic_menu_send);

    	menu.add(0, DELETE_OPTIONS_MENU_ITEM, 0, R.string.options_menu_delete_from_downloads)
	    .setIcon(android.R.drawable.ic_menu_delete);

    	return true;
    }
    
    @Override
    protected void onDestroy() {
    	// The loader is stopped and the flag set before the receiver is removed. The handler's
    	// check then drops messages already queued.
    	if (mThumbnailLoader != null) mThumbnailLoader.cancel();

    	mDestroyed = true;
    	
		unregisterReceiver(mReceiver);
		super.onDestroy();
    }

	/**
	 * In multiple-choice mode, position 0 is the header. The ListView has already toggled the
	 * clicked row's checked state before this listener runs.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			// A header element was pressed.
			if (position == 0) {
				// An unchecked header means select-all was just turned off, so every check is
				// dropped. Otherwise each row is checked: with 3 files, positions 1, 2 and 3.
				if (!mListView.isItemChecked(0)) {
					mCheckedFiles.clear();
					mListView.clearChoices();
				} else {
					// Adding an entry that is already in the set changes nothing.
					mCheckedFiles.addAll(mListAdapter.mFiles);
					for (int i = 0; i < mListAdapter.mFiles.size(); i++) {
						mListView.setItemChecked(i + 1, true);
					}
				}
			} else {
				// Header occupies position zero.
				ExtendedFile file = mListAdapter.mFiles.get(position - 1);
				
				// Toggling keeps the set in step with the ListView's own toggle of this row.
				if (mCheckedFiles.contains(file)) {
					mCheckedFiles.remove(file);
				} else {
					mCheckedFiles.add(file);
				}
			}
			// The action button is enabled only while at least one file is checked.
			mButtonMultiOperation.setEnabled(mCheckedFiles.size() > 0);
		} else {
			// Outside multiple-choice mode there is no header, so the position indexes mFiles
			// directly.
			renderFile(mFiles.get(position).getFile());
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case SORT_BY_OPTIONS_MENU_ITEM:
            showDialog(DIALOG_SORT_BY);
            break;
        case DELETE_OPTIONS_MENU_ITEM:
            // Each entry into the mode replaces the label and listener, so one button serves both
            // delete and export.
            if (!MyUtils.mediaMounted(this)) return true;
        	if (!startMultiOperationMode()) return true;
        	mButtonMultiOperation.setText(R.string.context_menu_delete);
            mButtonMultiOperation.setOnClickListener(new OnClickListener() {
    			public void onClick(View view) {
    		        if (MyUtils.mediaMounted(DownloadsActivity.this)) {
    				ArrayList<ExtendedFile> files = new ArrayList<ExtendedFile>();
    				// The sparse array can hold false entries for rows that were unchecked. Keys
    				// are list positions: key 0, the header, is skipped and the others shift down
    				// by one. Example: checked keys {0, 2, 3} give mFiles indices 1 and 2.
    				SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();

    	            for (int i = 0; i < checkedItems.size(); i++) {
    	            	if (checkedItems.get(checkedItems.keyAt(i)) && checkedItems.keyAt(i) != 0) files.add(mFiles.get(checkedItems.keyAt(i) - 1));
    	            }

    	            // One broadcast covers the whole batch, sent only if something was selected.
    	            if (files.size() > 0)
    	            	sendBroadcast(new Intent(ACTION_REMOVED_DOWNLOADED_FILE));
    	            
    	            // Files are gathered before any removal, so removing from mFiles cannot shift
    	            // the positions being read above.
    	            for (ExtendedFile file : files) {
    	            	// The entry leaves the list only when the file was removed, as with a
    	            	// single delete.
    	            	if (file.getFile().delete()) {
    	            		mFiles.remove(file);
    	            	} else {
    	            		Toast.makeText(DownloadsActivity.this, file.getFile().getName() + ": " +
    	            			getResources().getString(R.string.delete_local_file_failed),
    	            			Toast.LENGTH_SHORT).show();
    	            	}
    	            }
    		        }
	                
    				// The mode is left even when media is not mounted. The redraw in
    				// cancelMultiOperationMode also shows the removals.
    				cancelMultiOperationMode();
    			}
    		});
                
    		((Button) findViewById(R.id.button_cancel)).setOnClickListener(new OnClickListener() {
    			public void onClick(View view) {
    				cancelMultiOperationMode();
    			}
    		});

    		break;
    	case EXPORT_OPTIONS_MENU_ITEM:
            if (!MyUtils.mediaMounted(this)) return true;
	    	if (!startMultiOperationMode()) return true;
	        mButtonMultiOperation.setText(R.string.button_export);
            mButtonMultiOperation.setOnClickListener(new OnClickListener() {
    			public void onClick(View view) {
    		        if (MyUtils.mediaMounted(DownloadsActivity.this)) {
    				ArrayList<String> filePaths = new ArrayList<String>();
    				SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();

    	            // Same header skip and one-position shift as in the delete button.
    	            for (int i = 0; i < checkedItems.size(); i++) {
    	            	if (checkedItems.get(checkedItems.keyAt(i)) && checkedItems.keyAt(i) != 0)
    	            		filePaths.add(mFiles.get(checkedItems.keyAt(i) - 1).getFile().getPath());
    	            }

    	            // The export screen opens only with at least one path.
    	            if (filePaths.size() > 0) {
    					Intent intentToExport = new Intent(DownloadsActivity.this, ExportActivity.class);
    		            intentToExport.putStringArrayListExtra("FILE_LIST", filePaths);
    		            startActivityForResult(intentToExport, EXPORT_ACTIVITY_REQUEST_CODE);
    	            }
    		        }
                    
    				// The checks are cleared as soon as export starts, before the export screen
    				// returns.
    				cancelMultiOperationMode();
    			}
    		});

    		((Button) findViewById(R.id.button_cancel)).setOnClickListener(new OnClickListener() {
    			public void onClick(View view) {
    				cancelMultiOperationMode();
    			}
    		});

	    	break;
        default:
        	return false;
        }
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Returning false hides the options menu in multiple-choice mode, so another mode cannot
    	// be started on top of it.
    	if (mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE) return false;
    	
    	return true;
    }

	/**
	 * Keeps the list it is given as its own field, the same object as the activity's mFiles.
	 * Inside this class, mFiles means that field.
	 */
	private class DownloadsAdapter extends ArrayAdapter<ExtendedFile> {	    
		private ArrayList<ExtendedFile> mFiles;
		private LayoutInflater mInflater;

		public DownloadsAdapter(Context context, int textViewResourceId, ArrayList<ExtendedFile> objects) {
		    super(context, textViewResourceId, objects);
		    mFiles = objects;
		    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    ExtendedFile file = mFiles.get(position);
		    // Reuses a recycled row when the list offers one.
		    View view = convertView == null ?
		        mInflater.inflate(R.layout.list_item_file, parent, false) :
		        convertView;

	        String fileName = file.getFile().getName();
	        // Text after the last dot, or "" when there is none. Example: "photo.JPG" gives "JPG",
	        // which is lowercased at lookup.
	        String ext = fileName.lastIndexOf(".") == -1 ? "" :
	            fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());

	        ((TextView) view.findViewById(R.id.firstLine)).setText(fileName);
	        ((TextView) view.findViewById(R.id.secondLine)).setText(getString(R.string.file_size, MyUtils.formatFileSize(file.getFile().length())));

	        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
	        // A decoded thumbnail wins. Otherwise the icon comes from the extension, and an
	        // unknown extension uses browser_unk.
	        if (file.getIcon() != null) {
	        	imageView.setImageDrawable(file.getIcon());
	        } else {
	            Integer resId = MyUtils.fileExtToResId().get(ext.toLowerCase());
	            imageView.setImageResource(resId != null ? resId : R.drawable.browser_unk);
	        }

	        ((CheckedTextView) view.findViewById(android.R.id.text1)).setVisibility(mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE ? View.GONE : View.VISIBLE);
	        ((CheckedTextView) view.findViewById(android.R.id.text1)).setChecked(mCheckedFiles.contains(file));

		    return view;
	    }
    }
    
	/**
	 * Relists only outside multiple-choice mode, since a new listing would change which files the
	 * checked positions refer to.
	 */
	private class DownloadsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE)
				setAdapterForListView();
		}
	}
    
    /**
     * Pairs a file with its thumbnail, which stays null until the loader sets it. equals is not
     * overridden, so mCheckedFiles matches entries by identity.
     */
    public static class ExtendedFile {
    	File mFile;
    	BitmapDrawable mIcon;
    	
    	public ExtendedFile(File file) {
			this.mFile = file;
		}
    	public File getFile() {
			return mFile;
		}
    	public BitmapDrawable getIcon() {
			return mIcon;
		}
    	public void setIcon(BitmapDrawable icon) {
			this.mIcon = icon;
		}
    }
    
    /**
     * Decodes each file's thumbnail in list order at the given height, stores it on the entry and
     * posts MESSAGE_ICON_CHANGED for each file. Cancellation is checked between files, so a decode
     * already under way runs to the end.
     */
    public class ThumbnailLoader extends Thread {
    	Context context;
    	Handler handler;
    	List<ExtendedFile> fileList;
    	
    	private int mHeight;
    	/**
    	 * volatile so that a cancel set on the UI thread is seen by the loop.
    	 */
    	volatile boolean cancel;
    	
    	ThumbnailLoader(List<ExtendedFile> fileList, Handler handler, Context context, int height) {
    		super("Thumbnail Loader");
    		this.fileList = fileList;
    		this.handler = handler;
    		this.context = context;
			this.mHeight = height;
    	}
    	
    	public void cancel() {
    		cancel = true;
    	}
    	
    	public void run() {
    		int length = fileList.size();
    		
    		for (int i = 0; i < length; i++) {
    			if (cancel) return;
    			
    			BitmapDrawable bitmap = MyUtils.decodeBitmap(fileList.get(i).mFile.getPath(), context, mHeight);
    			// If the decode yields null, getView falls back to the extension icon.
    			fileList.get(i).setIcon(bitmap);
    			
    			final Message msg = handler.obtainMessage(DownloadsActivity.MESSAGE_ICON_CHANGED);
    			msg.obj = fileList.get(i);
    			msg.sendToTarget();
    		}
    	}
    }
}
