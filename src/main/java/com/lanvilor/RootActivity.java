/*
 * Shows the user's remote folder tree one folder at a time and lets the user open, download,
 * upload, share, rename, delete, move and copy entries. The current RemoteFile folder loads its
 * contents through the RemoteApi and reports back through the FoldersListener callbacks on this
 * activity. The list adapter is bound directly to that folder's contents list. Each finished load
 * starts a SynchronizationTask, which compares entries with local copies under the user files
 * directory, loads preview thumbnails and redraws the list. Scrolling to the last row asks the
 * folder for its next page, and mScrollLock blocks repeat requests. A multi-selection mode adds a
 * select-all header row, which shifts every list position by one.
 */
package com.lanvilor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilor.billing.BillingActivity;
import com.lanvilor.common.FoldersListener;
import com.lanvilor.common.RemoteApi;
import com.lanvilor.common.RemoteApiException;
import com.lanvilor.common.RemoteFile;
import com.lanvilor.login.LoginActivity;
import com.lanvilor.media.ImageActivity;
import com.lanvilor.media.MediaPlayerService;
import com.lanvilor.search.PublicSearchActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParserException;

public class RootActivity extends Activity implements FoldersListener, OnItemClickListener, OnScrollListener {
    /**
     * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * resets the folder-name field before each showing.
     */
    private static final int DIALOG_UPLOAD_TYPE_ID = 1;
    private static final int DIALOG_CREATE_FOLDER_ID = 0;
    /**
     * Context menu item IDs, including CONTEXT_MENU_FILE_PROPERTIES_ID (8), must stay distinct
     * because onContextItemSelected switches on them.
     */
    private static final int CONTEXT_MENU_SHARE_ID = 0;
    private static final int CONTEXT_MENU_CUT_ID = 1;
    private static final int CONTEXT_MENU_COPY_ID = 2;
    private static final int CONTEXT_MENU_FILE_PROPERTIES_ID = 8;
    private static final int CONTEXT_MENU_RENAME_ID = 3;
    private static final int CONTEXT_MENU_DELETE_ID = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_ID = 5;
    private static final int CONTEXT_MENU_CLEAR_ID = 6;
    private static final int CONTEXT_MENU_SYNC_ID = 7;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     * REQUEST_CUT_OR_COPY_FILES (2) is declared further down and must not clash with these four
     * values.
     */
    private static final int REQUEST_PICK_FILE = 0;
    private static final int ACTIVITY_RESULT_SEARCH = 1;
    private static final int FILE_VIEW_REQUEST_CODE = 3;
    private static final int DOWNLOADS_REQUEST_CODE = 4;
	/**
	 * Receiving this action only sets mShouldRefresh; the reload itself happens in onStart, the
	 * next time the screen becomes visible.
	 */
	public static final String BROADCAST_DELAYED_REFRESH = "com.lanvilor.BROADCAST_DELAYED_REFRESH";

    /**
     * Files ticked in selection mode. getView reads this set to draw each row's check mark, so
     * recycled views show the right state even after the list scrolls. onItemClick adds and
     * removes entries, and cancelMultiOperationMode drops those of the current folder.
     */
    private final HashSet<RemoteFile> mCheckedFiles = new HashSet<RemoteFile>();
    /**
     * Binds the current folder's contents list itself, not a copy, so appends made by the folder
     * show up after notifyDataSetChanged. A null element in the last slot stands for the "loading
     * next page" row.
     */
    private class ForSharedListAdapter extends ArrayAdapter<RemoteFile> {
        private ArrayList<RemoteFile> items;
        private LayoutInflater mInflater;

        public ForSharedListAdapter(Context context, int textViewResourceId, ArrayList<RemoteFile> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The ids from getItemId stay tied to the same remote entry across data changes, and
         * onContextItemSelected looks entries up by that id.
         */
        @Override
        public boolean hasStableIds() {
        	return true;
        }
        /**
         * The remote id doubles as the row id; the null loading row maps to 0.
         */
        public long getItemId(int position) {
        	RemoteFile file = items.get(position);
        	if(file != null) {
        		return file.getId();
        	}
        	return 0;
        }

		/**
		 * Two view types keep convertView recycling from handing a file-row layout to the loading
		 * row, or the reverse.
		 */
		@Override
        public int getViewTypeCount() {
        	return 2;
        }
        
        /**
         * Only a null entry in the last slot is type 1. With five items where index 4 is null,
         * position 4 is type 1 and positions 0 to 3 are type 0.
         */
        @Override
        public int getItemViewType(int position) {
        	if(position == items.size() - 1 && items.get(position) == null)
        		return 1;
        	else
        		return 0;
        }
        
        @SuppressWarnings("boxing")
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;
            
            // Non-null entries get a file row; the null trailing entry gets the loading or retry
            // row.
            RemoteFile file = items.get(position);
            
            if (file != null) {
	            if (v == null) {
	                v = this.mInflater.inflate(R.layout.list_item_file, parent, false);
	            }
	            // Takes the text after the last dot, which is lowercased later at lookup.
	            // "photo.JPG" gives "JPG", "archive.tar.gz" gives "gz", and "README" or "name."
	            // gives "".
	            String extension = file.getName();
	            extension = (extension.lastIndexOf(".") == -1) ? "" : extension.substring(extension.lastIndexOf(".")+1,
	                    extension.length());
	            ImageView icon = (ImageView) v.findViewById(R.id.icon);
	            TextView firstLine = (TextView) v.findViewById(R.id.firstLine);
	            firstLine.setText(file.getName());
	            TextView secondLine = (TextView) v.findViewById(R.id.secondLine);
	            // mDownloaded and mSynchronized are written by SynchronizationTask. An out-of-date
	            // local copy shows the desync mark instead of the downloaded mark, and with no
	            // local copy neither mark shows.
	            if(!file.mSynchronized) {
	    	        ImageView downloaded = (ImageView) v.findViewById(R.id.downloaded);
    	        	downloaded.setVisibility(View.GONE);
    	        	ImageView desync = (ImageView) v.findViewById(R.id.desync);
    	        	desync.setVisibility(file.mDownloaded ? View.VISIBLE : View.GONE);
	            } else {
	    	        ImageView downloaded = (ImageView) v.findViewById(R.id.downloaded);
    	        	downloaded.setVisibility(file.mDownloaded ? View.VISIBLE : View.GONE);
    	        	ImageView desync = (ImageView) v.findViewById(R.id.desync);
    	        	desync.setVisibility(View.GONE);
	            }
	            // For directories getSize is shown through the files_count string; for files it is
	            // formatted as a byte size.
	            if (file.isDirectory()) {
	                secondLine.setText(getString(R.string.files_count, file.getSize()));
	                icon.setImageResource(R.drawable.browser_dir);
	            } else {
	                secondLine.setText(getString(R.string.file_size, MyUtils.formatFileSize(file.getSize())));
	                // mIcon is the thumbnail made by the preview pass. Without one, the icon comes
	                // from the extension table, falling back to the unknown-file icon.
	                if (file.mIcon != null) {
	                	icon.setImageDrawable(file.mIcon);
	                } else {
	                    Map<String,Integer> fileExtToResId = MyUtils.fileExtToResId();
	                    Integer res = fileExtToResId.get(extension.toLowerCase());
	                    icon.setImageResource(res != null ? res : R.drawable.browser_unk);
	                }
	            }
	            
	            // The check mark shows only in selection mode. In download selection mode it is
	            // also hidden for files that already have a local copy.
	            CheckedTextView checkBox = (CheckedTextView) v.findViewById(android.R.id.text1);
	            boolean notSelectable = mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE;
	            notSelectable = notSelectable || (mMultiOperationModeDownload && file.mDownloaded);
	            checkBox.setVisibility(notSelectable ? View.GONE : View.VISIBLE);
	            checkBox.setChecked(mCheckedFiles.contains(file));
	        } else {
	        	if (v == null)
	                v = this.mInflater.inflate(R.layout.list_item_next, parent, false);
	            final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.ProgressBar01);
	            final TextView textViewLoading = (TextView) v.findViewById(R.id.TextView01);
	            final Button buttonRetry = (Button) v.findViewById(R.id.Button01);
	            final ImageView alertImage = (ImageView) v.findViewById(R.id.Image01);

	            // The listener is set on every bind because the view may be recycled. Retry
	            // switches the row back to its loading look and repeats the next-page request that
	            // onScroll makes.
	            buttonRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
	                	alertImage.setVisibility(View.GONE);
	                    progressBar.setVisibility(View.VISIBLE);
	                    buttonRetry.setVisibility(View.INVISIBLE);
	                    textViewLoading.setText("Loading...");
	                    setProgressBarIndeterminateVisibility(true);
	                    mCurrentFolder.refresh(RootActivity.this, mForSharedSoap, true, false);
	                    mListAdapter.notifyDataSetInvalidated();
                    }
	            });
	            // mGetNextFailed, set by the folder after a failed page load, chooses between the
	            // error look with a Retry button and the loading look.
	            if (mCurrentFolder.mGetNextFailed) {
	            	alertImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    buttonRetry.setVisibility(View.VISIBLE);
                    textViewLoading.setText(R.string.network_error);
                } else {
                	alertImage.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    buttonRetry.setVisibility(View.INVISIBLE);
                    textViewLoading.setText(R.string.file_list_loading_progress);
	            }
	            textViewLoading.setTextSize(15);
	        }
            return v;
        }
    }
    /**
     * RemoteApi taken from the application object in onCreate and passed to every folder operation
     * and to DownloadTask.
     */
    private RemoteApi mForSharedSoap;
    
    /**
     * mRootFolder is the application's root; mCurrentFolder is the folder on screen, and its
     * listener is set to this activity while it is shown.
     */
    RemoteFile mRootFolder;
    RemoteFile mCurrentFolder;
    /**
     * Select-all header, attached to the list only while selection mode is on.
     */
    private View mHeaderView;
    private ListView mListView;
    private ForSharedListAdapter mListAdapter;
    /**
     * Runs the passes chosen by the mode bits in a fixed order: check downloaded, save state,
     * clean orphans, load previews. onPreExecute snapshots the contents on the UI thread. The
     * background loops therefore do not iterate a list the folder may still be appending to. The
     * RemoteFile objects themselves are shared, so their flag and icon changes appear in the
     * adapter.
     */
    private class SynchronizationTask extends AsyncTask<Object , Object, Object> {
    	/**
    	 * Bit flags combined with |. For example 0x1|0x2|0x8 = 0xB runs every pass except orphan
    	 * cleaning.
    	 */
    	static final int MODE_SAVE_PERSISTENT_STATE = 0x1;
    	static final int MODE_CHECK_FILES_DOWNLOADED = 0x2;
    	static final int MODE_CLEAN_ORPHAN_FILES = 0x4;
    	static final int MODE_LOAD_PREVIEW_IMAGES = 0x8;
    	
    	private AndroidApp mApp;
    	String mCurrentFolderPath;
    	private Context mContext;
    	private volatile int mMode;
    	ArrayList<RemoteFile> mFolderContents;
    	/**
    	 * Target height for thumbnail decoding; stays 64 when no row is on screen.
    	 */
    	private volatile int mItemHeight = 64;
    	public SynchronizationTask(Context context, int mode) {
    		this.mMode = mode;
    		this.mApp = RootActivity.this.mForSharedApp;
    		this.mContext = context;
    	}
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// ArrayList.clone is a shallow copy: a new list holding the same RemoteFile objects.
			mFolderContents = (ArrayList<RemoteFile>) mCurrentFolder.getContents().clone();
			// Local mirror directory of the shown folder: user files dir followed by the folder's
			// remote path.
			mCurrentFolderPath = mApp.getUserFilesDir() + mCurrentFolder.getPath();
			// Reads the height of the first visible row so thumbnails are decoded at row size.
			View view = mListView.getChildAt(0);
			if (null != view){
			    mItemHeight = view.getHeight();
			}		
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			// After cancellation the task no longer redraws the list.
			if (!isCancelled()) {
				mListAdapter.notifyDataSetChanged();
			}
		}
        /**
         * Deletes entries in the local folder whose names are missing from the remote listing.
         * With remote {a.txt, b.jpg} and local {a.txt, old.doc, sub}, it removes old.doc and,
         * recursively, the directory sub. If the directory cannot be listed, nothing happens.
         */
        private void cleanLocalFiles() {
        	ArrayList<String> fileNames = new ArrayList<String>();
            ArrayList<String> localFileNames = new ArrayList<String>();
            for (RemoteFile f: mFolderContents) {
                fileNames.add(f.getName());
            }
            File[] files = new File(mCurrentFolderPath).listFiles();
            if (files != null) {
                for (File f: files) {
                    localFileNames.add(f.getName());
                }
                localFileNames.removeAll(fileNames);
                // The media scan broadcast goes out only when at least one local entry is about to
                // be removed.
                if (localFileNames.size() != 0)
                    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            } else {
            	return;
            }
            for (String s: localFileNames) {
                File f = new File(mCurrentFolderPath + "/" + s);
                if (f.isDirectory())
                    try { FileUtils.deleteDirectory(f); } catch (IOException e) { }
                else
                    f.delete();
            }
		}
        /**
         * Compares sizes first and computes the MD5 only when they match. I/O errors reach the
         * caller, which treats them as out of date.
         */
        public boolean checkSynchronization(RemoteFile file, File localFile) throws FileNotFoundException, IOException {
            if (file.mInfo.size != localFile.length())
                return false;
            if (!file.mInfo.md5.equals(MyUtils.getMD5(localFile)))
                return false;
            return true;
        }
		@Override
        protected Object doInBackground(Object... params) {
			// For each non-null, non-directory entry, the local copy's existence sets mDownloaded.
			// mSynchronized starts as true and is checked by size and MD5 only for text/ and
			// application/ MIME types. "report.pdf" (application/pdf) is hashed; "song.mp3"
			// (audio/mpeg) counts as synchronized just by existing. An unknown extension yields no
			// MIME type and skips hashing.
			if ((mMode & MODE_CHECK_FILES_DOWNLOADED) != 0) {
				for(RemoteFile file: mFolderContents) {
					if(isCancelled())
						break;
					if(file == null || file.getInfo().directory)
						continue;
					File localFile = new File(mCurrentFolderPath + "/" + file.getName());
					file.mDownloaded = localFile.exists();
					file.mSynchronized = true;
					// Without a local copy, any stale thumbnail is dropped.
					if(!file.mDownloaded) {
						file.mIcon = null;
						continue;
					}
	                
	                boolean checkExactly = true;
	                if(checkExactly) {
	                	String fileName = file.getName();
	                	fileName = (fileName.lastIndexOf(".") == -1) ? "" : fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()).toLowerCase();
	                	String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName);
	                	if (mimeType != null) {
	                	    String majorType = mimeType.split("/")[0]; 
	                	    if(majorType.equals("text") || majorType.equals("application")) {
			                	try {
									file.mSynchronized = checkSynchronization(file, localFile);
								} catch (FileNotFoundException e) {
									file.mSynchronized = false;
								} catch (IOException e) {
									file.mSynchronized = false;
								}
	                	    }
	                	}
	                }
				}
				// One progress call after the whole loop redraws the list once with all new flags.
				publishProgress();
			}
			if ((mMode & MODE_SAVE_PERSISTENT_STATE) != 0) {
				// Saving the application state here keeps that work off the UI thread.
				mApp.savePersistentState();
			}
			if ((mMode & MODE_CLEAN_ORPHAN_FILES) != 0) {
				cleanLocalFiles();
			}
			// Relies on the mDownloaded flags set by the check pass. Each decoded thumbnail
			// publishes progress, so previews appear one by one; cancellation stops the pass at
			// the next entry.
			if ((mMode & MODE_LOAD_PREVIEW_IMAGES) != 0) {
				for(RemoteFile file: mFolderContents) {
					if(isCancelled())
						return null;
					if(file == null || file.getInfo().directory)
						continue;
					File localFile = new File(mCurrentFolderPath + "/" + file.getName());
					if(!file.mDownloaded) {
						file.mIcon = null;
						continue;
					}
					file.mIcon = MyUtils.decodeBitmap(localFile.getPath(), mContext, mItemHeight);
					if(file.mIcon != null) {
						publishProgress();
					}
				}
			}
	    	return null;
	    }
        @Override
        protected void onPostExecute(Object result) {
        	// AsyncTask skips onPostExecute for a cancelled task, and changeFolder cancels the
        	// task before switching. So the flag lands on the folder that was actually checked.
        	// changeFolder and onError read it to avoid repeating the check.
        	mCurrentFolder.mFolderSynchronizationChecked = true;
            if (!isCancelled()) {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Handles the app broadcasts registered in onCreate; the action decides the reaction.
     */
    private class MyForSharedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// A finished download restarts the check and the preview pass. The previous task is
        	// cancelled first so two tasks never write the same RemoteFile flags. cancel(false)
        	// lets it finish its current item; both loops stop at their next isCancelled check.
        	// A local copy removed on the downloads screen restarts them the same way.
        	if(intent.getAction().equals(DownloadService.ACTION_FILE_DOWNLOADED)
        	        || intent.getAction().equals(DownloadsActivity.ACTION_REMOVED_DOWNLOADED_FILE)) {
        		if (mSynchronizationTask != null)
        			mSynchronizationTask.cancel(false);
        		mSynchronizationTask = new SynchronizationTask(getApplicationContext(), SynchronizationTask.MODE_CHECK_FILES_DOWNLOADED
        				| SynchronizationTask.MODE_LOAD_PREVIEW_IMAGES);
        		mSynchronizationTask.execute();
        	}
            else if (intent.getAction().equals(UploadService.ACTION_UPLOADED_FILE)) {
                setProgressBarIndeterminateVisibility(true);
                mCurrentFolder.refresh(RootActivity.this, mForSharedSoap, false, false);
                mListAdapter.notifyDataSetChanged();
            } else if (intent.getAction().equals(BROADCAST_DELAYED_REFRESH)) {
            	mShouldRefresh = true;
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) ||
                    intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            }
        }
    }
    private MyForSharedReceiver mForSharedReceiver = new MyForSharedReceiver();
    private String mPayloadContents = null;
    public boolean mShouldRefresh;

    /**
     * The background pass for the shown folder. The receiver, onActivityResult, onError and
     * onFolderLoaded cancel it before replacing it.
     */
    private SynchronizationTask mSynchronizationTask;
    private AndroidApp mForSharedApp;
	/**
	 * True while selection mode was started for downloading; getView then hides the check marks of
	 * files that already have local copies.
	 */
	private boolean mMultiOperationModeDownload;
	/**
	 * Confirm button of selection mode. Its text and click action are replaced each time a mode
	 * starts, and it is enabled only while at least one file is checked.
	 */
	private Button mButtonMultiOperation;
	private BroadcastReceiver ejectReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
	        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
	        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
	        }
	    }
	};
	/**
	 * Default preferences: auto_refresh_preference, builtin_player_preference,
	 * builtin_image_viewer_preference and the account user name.
	 */
	private SharedPreferences mSettings;
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menu_search:
	        onSearchRequested();
	        return true;
	    case R.id.menu_buy_premium: {
	    	    Intent i = new Intent(this, BillingActivity.class);
                startActivity(i);
                break;
	    	}
	    case R.id.menu_new_folder:
	    	showDialog(DIALOG_CREATE_FOLDER_ID);
	    	return true;
	    case R.id.menu_upload:
	    	showDialog(DIALOG_UPLOAD_TYPE_ID);
	    	return true;
        // Started for a result so that returning reruns the download check in onActivityResult,
        // whatever the result code.
        case R.id.menu_downloads:
            if (MyUtils.mediaReadable(this)) {
                Intent i = new Intent(this, DownloadsActivity.class);
                startActivityForResult(i, DOWNLOADS_REQUEST_CODE);
            }
            break;
	    case R.id.menu_reload:
            setProgressBarIndeterminateVisibility(true);
            mCurrentFolder.refresh(this, mForSharedSoap, false, false);
            mListAdapter.notifyDataSetChanged();
            return true;
	    // Cut and copy share one flow; the item id, read again at click time, chooses the
	    // FileMoveActivity action.
	    case R.id.menu_cut:
	    case R.id.menu_copy: {
	        if(!startMultiOperationMode(false))
	            break;
	        mButtonMultiOperation.setText(item.getItemId() == R.id.menu_cut ? R.string.context_menu_cut : R.string.context_menu_copy);
	        mButtonMultiOperation.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                ArrayList<RemoteFile> checkedFiles = new ArrayList<RemoteFile>();
	                ArrayList<RemoteFile> checkedDirs = new ArrayList<RemoteFile>();
	                // The array can hold entries whose value is false for rows that were unchecked
	                // again, hence the get test below.
	                SparseBooleanArray checked = mListView.getCheckedItemPositions();
	                for(int i = 0; i < checked.size(); ++i)
	                {
	                    if(!checked.get(checked.keyAt(i)))
	                        continue;
	                    if(checked.keyAt(i) == 0)
	                        continue;// skip the header
	                    // List position 3 maps to contents index 2.
	                    RemoteFile file = mCurrentFolder.getContents().get(checked.keyAt(i) - 1);// positions are shifted by the header
	                    mCheckedFiles.remove(file);
	                    if(file.isDirectory()) {
	                        checkedDirs.add(file);
	                    } else {
	                        checkedFiles.add(file);
	                    }
	                }
	                // Ids and paths are parallel arrays: index i of filesIdsArray and
	                // filePathsArray describe the same file, and likewise for directories.
	                long filesIdsArray[] = new long[checkedFiles.size()];
	                long dirsIdsArray[] = new long[checkedDirs.size()];
	                String filePathsArray[] = new String[checkedFiles.size()];
	                String dirPathsArray[] = new String[checkedDirs.size()];
	                for(int i = 0; i < checkedFiles.size(); ++i) {
	                    filesIdsArray[i] = checkedFiles.get(i).getId();
	                    filePathsArray[i] = checkedFiles.get(i).getPath();
	                }
                    for(int i = 0; i < checkedDirs.size(); ++i) {
                        dirsIdsArray[i] = checkedDirs.get(i).getId();
                        dirPathsArray[i] = checkedDirs.get(i).getPath();
                    }
	                // With nothing selected, no move screen opens, but the mode still ends.
	                if(checkedFiles.size() > 0 || checkedDirs.size() > 0) {
	                    startActivityForResult(new Intent(RootActivity.this, FileMoveActivity.class)
	                        .setAction(item.getItemId() == R.id.menu_cut ? FileMoveActivity.ACTION_CUT : FileMoveActivity.ACTION_COPY)
	                        .putExtra("FILES", filesIdsArray)
	                        .putExtra("DIRS", dirsIdsArray)
	                        .putExtra("FILE_PATH_LIST", filePathsArray)
                            .putExtra("DIR_PATH_LIST", dirPathsArray)
	                        .putExtra("PARENT_ID", mCurrentFolder.getId()),
	                        REQUEST_CUT_OR_COPY_FILES);
	                }
	                cancelMultiOperationMode();
	            }});
	        findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                cancelMultiOperationMode();
	            }});
	        } break;
	    // Local copies are deleted right away, each only if its path stays inside the user files
	    // dir. The remote delete is then sent for all checked entries, and onFilesDeleted handles
	    // the confirmed result.
	    case R.id.menu_delete:
	        if(!startMultiOperationMode(false))
	            break;
            mButtonMultiOperation.setText(R.string.context_menu_delete);
            mButtonMultiOperation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without mounted media the click does nothing and selection mode stays open.
                    if (!MyUtils.mediaMounted(RootActivity.this))
                        return;
                    SparseBooleanArray checked = mListView.getCheckedItemPositions();
                    ArrayList<RemoteFile> checkedFiles = new ArrayList<RemoteFile>();
                    for(int i = 0; i < checked.size(); ++i)
                    {
                        if(!checked.get(checked.keyAt(i)))
                            continue;
                        if(checked.keyAt(i) == 0)
                            continue;// skip the header
                        RemoteFile file = mCurrentFolder.getContents().get(checked.keyAt(i) - 1);// positions are shifted by the header
                        File localFile = new File(mForSharedApp.getUserFilesDir() + mCurrentFolder.getPath() + "/" + file.getName());
                        if (isWithin(mForSharedApp.getUserFilesDir(), localFile))
                            localFile.delete();
                        checkedFiles.add(file);
                    }
                    setProgressBarIndeterminateVisibility(true);
                    mCurrentFolder.deleteFiles(mForSharedSoap, checkedFiles);
                    cancelMultiOperationMode();
                }});
            findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelMultiOperationMode();
                }});
            break;
        // Needs mounted media. startMultiOperationMode(true) also refuses when every file in the
        // folder already has a local copy.
        case R.id.menu_download: {
                if(!MyUtils.mediaMounted(RootActivity.this))
                    break;
                if(!startMultiOperationMode(true))
                    break;
                mButtonMultiOperation.setText(R.string.context_menu_download);
                mButtonMultiOperation.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!MyUtils.mediaMounted(RootActivity.this))
                            return;
                        SparseBooleanArray checked = mListView.getCheckedItemPositions();
                        for(int i = 0; i < checked.size(); ++i)
                        {
                            if(!checked.get(checked.keyAt(i)))
                                continue;
                            if(checked.keyAt(i) == 0)
                                continue;// skip the header
                            RemoteFile file = mCurrentFolder.getContents().get(checked.keyAt(i) - 1);// positions are shifted by the header
                            // Each checked entry is queued in DownloadService; folders are handled
                            // by downloadFile as well.
                            downloadFile(file, false);
                        }
                        cancelMultiOperationMode();
                    }});
                findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelMultiOperationMode();
                    }});
            } break;
	    case R.id.menu_search_advanced:
	        startActivity(new Intent(this, PublicSearchActivity.class));
	        break;
	    case R.id.menu_settings: {
                startActivity(new Intent(this, AppPreferenceActivity.class));
                break;
	        }
	    // An empty or unlistable user files dir logs out at once; if local files exist, the user
	    // is asked first.
	    case R.id.menu_logout: {
	        File[] fileCheck = new File(mForSharedApp.getUserFilesDir()).listFiles();
	        if(fileCheck == null || fileCheck.length == 0)
	        {
	            logout();
	            break;
	        }
	        AlertDialog dialog = new AlertDialog.Builder(this)
	        .setMessage(R.string.confirm_logout)
	        .setPositiveButton(R.string.options_menu_logout, new DialogInterface.OnClickListener() {
	            
	            public void onClick(DialogInterface dialog, int which) {
	                logout();
	            }
	        })
	        .setNegativeButton(R.string.button_cancel, null)
	        .create();
	        dialog.show();
	        break;
	        }
	    default:
	    }
		return false;
	}

    /**
     * Refuses on an empty folder. In download mode it also refuses when no non-directory entry
     * lacks a local copy: contents [dirA, b.txt with local copy] returns false. It then stops the
     * sync pass and the folder's requests and detaches the listener. Folder loads therefore cannot
     * change the list while positions are being ticked.
     */
    private boolean startMultiOperationMode(boolean download) {
    	if(mCurrentFolder.getContents().size() == 0)
    		return false;
        mMultiOperationModeDownload = download;
        if(mMultiOperationModeDownload) {
        	boolean allDownloaded = true;
        	for (RemoteFile file: mCurrentFolder.getContents()) {
        		if(file != null && !file.isDirectory() && !file.mDownloaded) {
        			allDownloaded = false;
        			break;
        		}
        	}
        	if(allDownloaded)
        		return false;
        }
    	
    	if (mSynchronizationTask != null)
			mSynchronizationTask.cancel(false);

        mCurrentFolder.cancelAll();
        mCurrentFolder.setListener(null);
        setProgressBarIndeterminateVisibility(false);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_multi_operation);
        layout.setVisibility(View.VISIBLE);
        // the header can only be added while no adapter is set
        mListView.setAdapter(null);
        mListView.addHeaderView(mHeaderView, null, true);
        // Rows must not take focus, or item clicks that toggle the check marks would not arrive.
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(mListAdapter);
        return true;
    }

    /**
     * Reverses startMultiOperationMode and releases the scroll lock so paging can resume. Requests
     * cancelled when the mode started are not reissued here.
     */
    private void cancelMultiOperationMode() {
        mMultiOperationModeDownload = false;
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_multi_operation);
        layout.setVisibility(View.GONE);
        mButtonMultiOperation.setEnabled(false);
        mListView.clearChoices();
        mListView.setItemsCanFocus(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.removeHeaderView(mHeaderView);
        for(RemoteFile file : mCurrentFolder.getContents())
            mCheckedFiles.remove(file);
        mListAdapter.notifyDataSetChanged();
        mCurrentFolder.setListener(this);
        mScrollLock = false;
    }

    /**
     * Result code for FileMoveActivity; a successful move or copy reloads the folder.
     */
    private static final int REQUEST_CUT_OR_COPY_FILES = 2;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_PICK_FILE:
            	// The picked content Uri goes to UploadService together with the id of the target
            	// folder.
            	Intent uploadIntent = new Intent(this, UploadService.class);
            	uploadIntent.setData(data.getData());
            	uploadIntent.putExtra("FOLDER_ID", mCurrentFolder.getId());
            	startService(uploadIntent);
                break;
            case ACTIVITY_RESULT_SEARCH:
                setProgressBarIndeterminateVisibility(true);
                mCurrentFolder.refresh(this, mForSharedSoap, false, false);
                break;
            case REQUEST_CUT_OR_COPY_FILES:
            if (resultCode == RESULT_OK) {
                setProgressBarIndeterminateVisibility(true);
                mCurrentFolder.refresh(this, mForSharedSoap, false, false);}
                break;
            default:
            }
        }
        if (requestCode == FILE_VIEW_REQUEST_CODE || requestCode == DOWNLOADS_REQUEST_CODE) {
        	if (mSynchronizationTask != null)
        		mSynchronizationTask.cancel(false);
    		mSynchronizationTask = new SynchronizationTask(getApplicationContext(), SynchronizationTask.MODE_CHECK_FILES_DOWNLOADED);
    		mSynchronizationTask.execute();
        }
    }

    /**
     * Back leaves selection mode first. Otherwise it stops the folder's loads and detaches from
     * it, then moves to the parent folder or leaves the screen at the root.
     */
    @Override
    public void onBackPressed() {
    	if(mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
    		cancelMultiOperationMode();
    		return;
    	}
	    mCurrentFolder.cancelRefresh();
	    mCurrentFolder.setListener(null);

	    mScrollLock = false;
	    setProgressBarIndeterminateVisibility(false);
	    
	    // Compares references: only the very root object counts as the top.
	    if (mCurrentFolder == mRootFolder) {
	        super.onBackPressed();// exit to initial screen
	    } else {
	        changeFolder(mCurrentFolder.getParent());
	    }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation decides the ad size; see updateAd.
        updateAd();
    }

	@Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Finds the entry by the remote id from getItemId rather than by position. If the entry is
        // gone because the list changed, the event is consumed with no action.
        final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        RemoteFile found = null;
        for (final RemoteFile file : mCurrentFolder.getContents()) {
        	if(file.getId() == info.id) {
        		found = file;
        		break;
        	}
        }
        final RemoteFile contextItem = found;
        if(contextItem == null)
        	return true;

        switch (item.getItemId()) {
        // Builds its own chooser of ACTION_SEND targets with icons and labels, leaving out this
        // app's own share target.
        case CONTEXT_MENU_SHARE_ID:
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.sharing_title, contextItem.getName()));
            final String[] from = { "icon", "name" };
            List<Map<String, Object>> fillMaps = new ArrayList<Map<String, Object>>();
            final List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(sendIntent, 0);
            for (int k = 0; k < activityList.size(); k++) {
                if(activityList.get(k).activityInfo.name.contains(mForSharedApp.getPackageName())) {
                    activityList.remove(k);
                    break;
                }
            }
            for (int k = 0; k < activityList.size(); k++) {
                ResolveInfo appInfo = activityList.get(k);
                if(appInfo.activityInfo.name.contains(mForSharedApp.getPackageName()))
                    continue;
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("icon", appInfo.loadIcon(getPackageManager()));
                map.put("name", getPackageManager().getApplicationLabel(appInfo.activityInfo.applicationInfo));
                fillMaps.add(map);
            }
            ListView lv = new ListView(this);
            lv.setCacheColorHint(0);
            lv.setBackgroundColor(0);
            final SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, android.R.layout.simple_list_item_1, from,
                new int[] { android.R.id.text1, android.R.id.text1 });
            // Both map keys are bound to text1: a String value becomes the row text and a Drawable
            // becomes its left icon.
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(final View view, final Object data, final String textRepresentation) {
                    if (data instanceof String) {
                        ((TextView) view).setText((String) data);
                    } else if (data instanceof Drawable) {
                        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds((Drawable) data, null, null, null);
                    }
                    return false;
                }
            });
            lv.setAdapter(adapter);
            final Dialog shareDialog = new AlertDialog.Builder(this).setView(lv).create();
            lv.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int i, long l) {
                    shareDialog.dismiss();
                    sendIntent.setClassName(activityList.get(i).activityInfo.packageName, activityList.get(i).activityInfo.name);
                    if(activityList.get(i).activityInfo.name.contains("facebook"))
                        sendIntent.putExtra(Intent.EXTRA_TEXT, contextItem.mInfo.downloadLink);
                    else
		                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sharing_text, contextItem.getName(),
		                        contextItem.mInfo.downloadLink));
                    startActivity(sendIntent);
                }
            });
            shareDialog.show();
            return true;
        // A single entry goes out as one-element arrays under the directory or file keys.
        // PARENT_ID comes from the entry's own info rather than from the current folder.
        case CONTEXT_MENU_CUT_ID:
        case CONTEXT_MENU_COPY_ID:
            long filesIdsArray[] = new long[1];
            filesIdsArray[0] = contextItem.getId();
            String filePathsArray[] = new String[1];
            filePathsArray[0] = contextItem.getPath();
            startActivityForResult(new Intent(RootActivity.this, FileMoveActivity.class)
            .setAction(item.getItemId() == CONTEXT_MENU_CUT_ID ? FileMoveActivity.ACTION_CUT : FileMoveActivity.ACTION_COPY)
            .putExtra(contextItem.isDirectory() ? "DIRS" : "FILES", filesIdsArray)
            .putExtra(contextItem.isDirectory() ? "DIR_PATH_LIST" : "FILE_PATH_LIST", filePathsArray)
            .putExtra("PARENT_ID", contextItem.getInfo().parentId),
                REQUEST_CUT_OR_COPY_FILES);
            return true;
        case CONTEXT_MENU_DOWNLOAD_ID:
        	if(MyUtils.mediaMounted(this))
        		downloadFile(contextItem, false);
        	return true;
        // Removes the local copy, which must exist and lie inside the user files dir. Directories
        // are deleted recursively with errors ignored. The row's downloaded flag and thumbnail are
        // cleared only after a file delete succeeds; a failed file delete shows a toast.
        case CONTEXT_MENU_CLEAR_ID:
        	if(MyUtils.mediaMounted(this)) {
	        	File localFile = new File(mForSharedApp.getUserFilesDir() + mCurrentFolder.getPath() + "/" + contextItem.getName());
	        	if(!localFile.exists() || !isWithin(mForSharedApp.getUserFilesDir(), localFile))
	        		return true;
	        	if(localFile.isDirectory())
	        		try {
						FileUtils.deleteDirectory(localFile);
					} catch (IOException e) {}
	        	else if (localFile.delete()) {
	        		contextItem.mDownloaded = false;
	        		contextItem.mIcon = null;
	        		mListAdapter.notifyDataSetChanged();
	        	} else {
	        		Toast.makeText(this, contextItem.getName() + ": " + getResources().getString(R.string.delete_local_file_failed),
	        				Toast.LENGTH_SHORT).show();
	        	}
        	}
        	return true;
        // Out-of-date copies can be uploaded, replacing the remote file via UPDATE_FILE_ID, or
        // downloaded again over the local copy.
        case CONTEXT_MENU_SYNC_ID: {
                CharSequence[] synchronizeMenuItems = new CharSequence[2];
                synchronizeMenuItems[0] = getResources().getString(R.string.synchronize_upload);
                synchronizeMenuItems[1] = getResources().getString(R.string.synchronize_download);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.synchronize_title, contextItem.getName()));
                builder.setSingleChoiceItems(synchronizeMenuItems, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        dialog.dismiss();
                        switch(choice)
                        {
                        case 0:// upload
                        	File syncFile = new File(mForSharedApp.getUserFilesDir() + mCurrentFolder.getPath() + "/" + contextItem.getName());
                        	if (!isWithin(mForSharedApp.getUserFilesDir(), syncFile))
                        	    break;
                        	Intent uploadIntent = new Intent(RootActivity.this, UploadService.class);
                        	uploadIntent.setData(Uri.fromFile(syncFile));
                        	uploadIntent.putExtra("FOLDER_ID", mCurrentFolder.getId());
                        	uploadIntent.putExtra("UPDATE_FILE_ID", contextItem.getId());
                        	startService(uploadIntent);
                            break;
                        case 1:// download
                        	if(MyUtils.mediaMounted(RootActivity.this))
                        		downloadFile(contextItem, true);
                            break;
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.create().show();
                return true;
            }
        // The rename is sent only for a non-empty name that differs from the current one; the
        // result arrives in onFileRenamed.
        case CONTEXT_MENU_RENAME_ID: {
                if(MyUtils.mediaMounted(this)) {
            	// custom dialog
                LayoutInflater factory = LayoutInflater.from(this);
    	        final View textEntryView = factory.inflate(R.layout.dialog_rename_file, null);
    	        final EditText nameEdit = ((EditText) textEntryView.findViewById(R.id.EditText01));
    	        nameEdit.setText(contextItem.getName());
            	AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.context_menu_rename).setView(textEntryView)
    	                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
    	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
    	                        if(nameEdit.getText().length() > 0 && !contextItem.getName().equals(nameEdit.getText().toString())) {
    	                            setProgressBarIndeterminateVisibility(true);
    	                            mCurrentFolder.renameFile(mForSharedSoap, contextItem, nameEdit.getText().toString());
    	                        }
    	                    }
    	                }).setNegativeButton(R.string.button_cancel, null).create();
                dialog.show();
                }
                return true;
            }
        // Asks for confirmation; mounted media is checked when the user confirms, and the result
        // arrives in onFilesDeleted.
        case CONTEXT_MENU_DELETE_ID: {
            AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(contextItem.getName())
            .setMessage(contextItem.isDirectory() ? R.string.confirm_delete_folder : R.string.confirm_delete_file)
            .setPositiveButton(R.string.context_menu_delete, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    if(MyUtils.mediaMounted(RootActivity.this)) {
                        setProgressBarIndeterminateVisibility(true);
                        ArrayList<RemoteFile> checked = new ArrayList<RemoteFile>();
                        checked.add(contextItem);
                        mCurrentFolder.deleteFiles(mForSharedSoap, checked);
                    }
                }
            })
            .setNegativeButton(R.string.button_cancel, null)
            .create();
            dialog.show();
            return true; 
        }
        // The request runs through the folder, and onReceivedFileInfo shows the answer.
        case CONTEXT_MENU_FILE_PROPERTIES_ID: {
            setProgressBarIndeterminateVisibility(true);
            mCurrentFolder.getFileInfo(mForSharedSoap, contextItem);
            return true; 
        }
        default:
            return super.onContextItemSelected(item);
        }
    }
	
    /**
     * Registers the broadcast receivers before anything can finish the activity, because onDestroy
     * unregisters them unconditionally. Then it binds the application's root folder, sets up list,
     * header and empty view, and starts the first load or sync.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_my_forshared);
        mListView = (ListView) findViewById(R.id.my_forshared_listview);

        IntentFilter filter = new IntentFilter();
    	filter.addAction(UploadService.ACTION_UPLOADED_FILE);
    	filter.addAction(DownloadService.ACTION_FILE_DOWNLOADED);
    	filter.addAction(DownloadsActivity.ACTION_REMOVED_DOWNLOADED_FILE);
    	filter.addAction(BROADCAST_DELAYED_REFRESH);
        registerReceiver(mForSharedReceiver, filter);
        IntentFilter iF = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        iF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iF.addAction(Intent.ACTION_MEDIA_EJECT);
        iF.addDataScheme("file");
        registerReceiver(ejectReceiver, iF);

        mForSharedApp = (AndroidApp) getApplication();
        mForSharedSoap = mForSharedApp.mForSharedSoap;
        // When the application holds no root folder, it is restored from saved state; a failed
        // restore closes the screen with mCurrentFolder still null.
        if (mForSharedApp.mRootFolder == null) {
            try {
                mForSharedApp.restorePersistentState();
            } catch (IOException e) {
                finish();
                return;
            } catch (ClassNotFoundException e) {
                finish();
                return;
            }
        }
        mRootFolder = mForSharedApp.mRootFolder;
        mCurrentFolder = mRootFolder;
        mCurrentFolder.setListener(this);
        // Keeps the application informed of which folder is on screen; changeFolder does the same.
        mForSharedApp.setCurrentFolder(mCurrentFolder.getId());
        mListAdapter = new ForSharedListAdapter(this, R.layout.list_item_file, mCurrentFolder.getContents());
        mListView.setAdapter(mListAdapter);
        
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        setTitle(getResources().getString(R.string.files_title) + " - " + mSettings.getString(AndroidApp.ACCOUNT_USERNAME_KEY, ""));
        registerForContextMenu(mListView);
        MyUtils.mediaReadable(this);
        
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        
        // Inflated once, then added and removed as selection mode starts and ends. The list checks
        // it like a row, so the layout root is a CheckedTextView.
        mHeaderView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.list_header_select_all, mListView, false);

        mButtonMultiOperation = (Button) findViewById(R.id.button_multi_operation);
        mButtonMultiOperation.setEnabled(false);
        
        setEmptyView();
        // Loads from the server when the folder is empty or auto refresh is on, which is the
        // default. With cached contents and auto refresh off, it only checks authorization and
        // starts the full sync pass one second later on the main thread.
        if (mCurrentFolder.getContents().size() == 0 || mSettings.getBoolean("auto_refresh_preference", true)) {
            setProgressBarIndeterminateVisibility(true);
            mCurrentFolder.refresh(this, mForSharedSoap, false, true);
        } else {
        	if (!mSettings.getBoolean("auto_refresh_preference", true)) {
        		mCurrentFolder.checkAuthorization(this, mForSharedSoap); 
        		Handler handler = new Handler();
        		handler.postDelayed(new Runnable() {
        			@Override
        			public void run() {
	            		mSynchronizationTask = new SynchronizationTask(getApplicationContext(), SynchronizationTask.MODE_SAVE_PERSISTENT_STATE
	            				| SynchronizationTask.MODE_CHECK_FILES_DOWNLOADED | SynchronizationTask.MODE_LOAD_PREVIEW_IMAGES);
	            		mSynchronizationTask.execute();
        			}
        		}, 1000);
        	}
        }
        
        updateAd();
    }

    /**
     * No menu in selection mode. Without the header, info.position indexes the contents directly,
     * and the loading row gets no menu.
     */
    @SuppressWarnings("boxing")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
    	if(mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE)
    		return;
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        if (mCurrentFolder.getContents().get(info.position) == null) {
            return;
        }
        menu.setHeaderTitle(mCurrentFolder.getContents().get(info.position).getName());
        RemoteFile file = mCurrentFolder.getContents().get(info.position);
        if(file == null)
            return;
        // Files get share, properties, and clear or download depending on whether a local copy
        // exists, plus update when that copy is out of date. Folders get download and clear.
        if (!file.isDirectory()) {
            menu.add(0, CONTEXT_MENU_SHARE_ID, 1, R.string.context_menu_share);
        }
        menu.add(0, CONTEXT_MENU_CUT_ID, 1, R.string.context_menu_cut);
        menu.add(0, CONTEXT_MENU_COPY_ID, 1, R.string.context_menu_copy);
        menu.add(0, CONTEXT_MENU_DELETE_ID, 1, R.string.context_menu_delete);
        menu.add(0, CONTEXT_MENU_RENAME_ID, 1, R.string.context_menu_rename);
        if (!file.isDirectory()) {
            if (file.mDownloaded) {
                menu.add(0, CONTEXT_MENU_CLEAR_ID, 1, R.string.context_menu_clear);
                if (!file.mSynchronized)
                    menu.add(0, CONTEXT_MENU_SYNC_ID, 1, R.string.context_menu_update);
            }
            else
                menu.add(0, CONTEXT_MENU_DOWNLOAD_ID, 1, R.string.context_menu_download);
            menu.add(0, CONTEXT_MENU_FILE_PROPERTIES_ID, 1, R.string.context_menu_file_properties);
        } else {
            menu.add(0, CONTEXT_MENU_DOWNLOAD_ID, 1, R.string.context_menu_download);
            menu.add(0, CONTEXT_MENU_CLEAR_ID, 1, R.string.context_menu_clear);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_UPLOAD_TYPE_ID:
            return new AlertDialog.Builder(this)
            .setTitle(R.string.upload_title)
            .setItems(R.array.my_forshared_upload_media_types, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selectedFileType) {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    // The choice index follows the order of the upload types array. Choices 0 to 2
                    // open the system picker filtered by MIME type, and the result comes back as
                    // REQUEST_PICK_FILE. Choice 3 opens the in-app upload screen directly.
                    switch (selectedFileType) {
                    case 0:
                        i.setType("image/*"); // any picture
                        i = Intent.createChooser(i, getResources().getString(R.string.select_picture) + ":");
                        break;
                    case 1:
                        i.setType("video/*"); // any video
                        i = Intent.createChooser(i, getResources().getString(R.string.select_video) + ":");
                        break;
                    case 2:
                        i.setType("audio/*"); // any music
                        i = Intent.createChooser(i, getResources().getString(R.string.select_audio) + ":");
                        break;
                    case 3:
                        i = new Intent(RootActivity.this, UploadActivity.class);
                        i.putExtra("FOLDER_ID", mCurrentFolder.getId());
                        startActivity(i);
                        return;
                    }
                    startActivityForResult(i, REQUEST_PICK_FILE);
                }
            })
            .create();
        case DIALOG_CREATE_FOLDER_ID:
            // Because managed dialogs are created once per id, this same view and its text field
            // are reused on every showing.
            final View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_create_folder, null);
            return new AlertDialog.Builder(this)
            .setTitle(R.string.options_menu_create_folder)
            .setView(textEntryView)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    EditText nameEdit = ((EditText) textEntryView.findViewById(R.id.folder_name_edit));
                    if(nameEdit.getText().length() > 0) {
                        setProgressBarIndeterminateVisibility(true);
                        mCurrentFolder.createFolder(getApplicationContext(), mForSharedSoap, nameEdit.getText().toString());
                    }
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    
                }
            })
            .create();
        }
        return null;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folders_menu, menu);
        return true;
    }
    
    @Override
    protected void onDestroy() {
        // Stops the foreground download, the sync pass and the folder's requests, then unregisters
        // both receivers. The null check covers an onCreate that finished early after a failed
        // restore.
        super.onDestroy();
        if(mDownloadTask != null)
            mDownloadTask.cancel(true);
    	if (mSynchronizationTask != null)
    		mSynchronizationTask.cancel(false);
        if (mCurrentFolder != null) {
            mCurrentFolder.cancelAll();
            mCurrentFolder.setListener(null);
        }
        
        unregisterReceiver(mForSharedReceiver);
        unregisterReceiver(ejectReceiver);
    }
    
    @Override
    public void onError(Exception exception) {
        setProgressBarIndeterminateVisibility(false);
        String errorMessage;
        if (exception instanceof XmlPullParserException) {
            errorMessage = getResources().getString(R.string.error_xml_pull_parser);
        }
        else {
            errorMessage = mForSharedApp.translateMessage(exception.getLocalizedMessage());
        }
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        mScrollLock = false;
        
        if (!mCurrentFolder.mFolderSynchronizationChecked) {
        	if (mSynchronizationTask != null)
        		mSynchronizationTask.cancel(false);
    		mSynchronizationTask = new SynchronizationTask(getApplicationContext(), SynchronizationTask.MODE_CHECK_FILES_DOWNLOADED
    				| SynchronizationTask.MODE_LOAD_PREVIEW_IMAGES);
    		mSynchronizationTask.execute();
        }
    }
    @Override
    public void onFileRenamed(RemoteFile file, String oldName, String newName) {
    	// Updates the application's folder record with the new name. The local copy is renamed
    	// only when both old and new paths lie inside the user files dir. A renamed non-empty
    	// directory triggers a full media scan; otherwise only the new path is scanned.
    	mForSharedApp.onFolderRenamed(file.getId(), newName);
        if (MyUtils.mediaMounted(this)) {
            File oldFile = new File(mForSharedApp.getUserFilesDir() + mCurrentFolder.getPath() + "/" + oldName);
            File newFile = new File(mForSharedApp.getUserFilesDir() + mCurrentFolder.getPath() + "/" + newName);
            if(oldFile.exists() && isWithin(mForSharedApp.getUserFilesDir(), oldFile)
                    && isWithin(mForSharedApp.getUserFilesDir(), newFile)) {
                oldFile.renameTo(newFile);
                if(newFile.isDirectory()) {
                    long newFileSize = FileUtils.sizeOfDirectory(newFile);
                    if(newFileSize > 0)
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    else
                        mForSharedApp.scanFile(newFile.getPath());
                }
            }
        }
        setProgressBarIndeterminateVisibility(false);
        mListAdapter.notifyDataSetChanged();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_renamed, oldName, newName),
                Toast.LENGTH_LONG).show();
    }
    @Override
    public void onFilesDeleted(ArrayList<RemoteFile> deletedFiles) {
        // For each confirmed deletion, folder records are dropped from the application even
        // without a local copy, and existing local copies inside the user files dir are removed.
        for (RemoteFile deletedFile : deletedFiles) {
            File file = new File(mForSharedApp.getUserFilesDir() + "/" + deletedFile.getPath());
            if(deletedFile.isDirectory())
                mForSharedApp.onFolderDeleted(deletedFile.getId());
            if (file.exists() && isWithin(mForSharedApp.getUserFilesDir(), file)) {
                if(deletedFile.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {}
                } else {
                    file.delete();
                }
            }
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        setProgressBarIndeterminateVisibility(false);
        // One deletion names the file in the toast; several show a count.
        if (deletedFiles.size() == 1) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.file_deleted, deletedFiles.get(0).getName()),
                    Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.files_deleted, deletedFiles.size()),
                    Toast.LENGTH_SHORT).show();
        }
        mListAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onFolderCreated(RemoteFile createdFolder) {
    	// Registers the new folder with the application before redrawing the list.
    	mForSharedApp.onFolderCreated(createdFolder);
        setProgressBarIndeterminateVisibility(false);
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.folder_created)+": "+createdFolder.getName(),
                Toast.LENGTH_SHORT).show();
        mListAdapter.notifyDataSetChanged();
    }
    @Override
    public void onFolderLoaded(int newItemsCount) {
        setProgressBarIndeterminateVisibility(false);
    	if (mSynchronizationTask != null)
    		mSynchronizationTask.cancel(false);
    	int syncMode = SynchronizationTask.MODE_SAVE_PERSISTENT_STATE | SynchronizationTask.MODE_CHECK_FILES_DOWNLOADED
    			| SynchronizationTask.MODE_LOAD_PREVIEW_IMAGES;
        if (mCurrentFolder.reachedEndOfFolder())
        	syncMode |= SynchronizationTask.MODE_CLEAN_ORPHAN_FILES;
		mSynchronizationTask = new SynchronizationTask(getApplicationContext(), syncMode);
		mSynchronizationTask.execute();

        mScrollLock = false;
        mListAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onFolderLoadingProgress(Integer progressCount) {
        // Redraws the list as entries arrive during a load.
        mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Inserts a logo image into the list's parent at index 1 and registers it as the list's empty
     * view, which the list shows while the adapter is empty.
     */
    private void setEmptyView() {
        ImageView emptyImageView = new ImageView(this);
        emptyImageView.setImageResource(R.drawable.logo_black);
        emptyImageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        emptyImageView.setVisibility(View.GONE);
        ((ViewGroup) mListView.getParent()).addView(emptyImageView, 1);
        mListView.setEmptyView(emptyImageView);
    }
    /**
     * Set when onScroll requests a page. onFolderLoaded, onError, changeFolder, onBackPressed and
     * cancelMultiOperationMode clear it.
     */
    private boolean mScrollLock = false;
    /**
     * Requests the next page once the last row is visible. With 20 files plus the loading row,
     * totalItemCount is 21; first visible 14 with 7 visible gives 14 + 7 = 21 and triggers the
     * request. Nothing is requested in selection mode, after a failed page, or at the end of the
     * folder.
     */
    public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	if(mScrollLock)
    		return;
    	if(mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE)
    		return;
        // lazy load
        if (mCurrentFolder.mGetNextFailed)
            return;
        if(totalItemCount <= 0)
        	return;
        if (mCurrentFolder.reachedEndOfFolder())
        	return;
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            mCurrentFolder.refresh(this, mForSharedSoap, true, false);
            mListAdapter.notifyDataSetChanged();
            mScrollLock = true;
        }
    }
    public void onScrollStateChanged(AbsListView list, int scrollState) { }
    public void onItemClick(AdapterView<?> arg, View v, int position, long id) {
    	// In selection mode position 0 is the header. Outside it, positions index the contents
    	// directly.
    	if(mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            if(position == 0) {// the header selects or clears all items
                if(!mListView.isItemChecked(0)) {// the list toggled the header before this call
                    mCheckedFiles.clear();
                    mListView.clearChoices();
                } else {
                    // Select-all checks list positions 1 to size, which are the file rows below
                    // the header; a loading row is no file and stays unchecked.
                    mCheckedFiles.addAll(mListAdapter.items);
                    mCheckedFiles.remove(null);
                    for(int i = 0; i < mListAdapter.items.size(); ++i)
                        mListView.setItemChecked(i+1, mListAdapter.items.get(i) != null);
                }
            } else {
                // List position 5 maps to items index 4.
                RemoteFile file = mListAdapter.items.get(position - 1);// positions are shifted by the header
                if(file == null) {
                    mListView.setItemChecked(position, false);// the loading row is no file
                } else if(mCheckedFiles.contains(file)) {
                    mCheckedFiles.remove(file);
                } else {
                    mCheckedFiles.add(file);
                }
            }
            // The confirm button is usable only while at least one file is checked.
            mButtonMultiOperation.setEnabled(mCheckedFiles.size() > 0);
    	} else {
        RemoteFile file = mListAdapter.items.get(position);
        if (file == null)
            return;
        if (file.isDirectory()) {
    		// Opening a folder switches the whole screen to the RemoteFile that getNext returns
    		// for this position.
    		changeFolder(mCurrentFolder.getNext(position));
    		return;
    	}
        // Opens a local copy if one exists. Otherwise it downloads into the cache dir with
        // DownloadTask, which moves the file into the folder dir and opens it when done.
        if (!MyUtils.mediaReadable(this))
            return;
        File localFile = new File(mForSharedApp.getUserFilesDir()
                +mCurrentFolder.getPath()+"/"+file.getName());
        if (!isWithin(mForSharedApp.getUserFilesDir(), localFile))
            return;
        if(!localFile.exists()) {
        	if (!isWithin(mForSharedApp.getUserCacheDir(), new File(mForSharedApp.getUserCacheDir() + "/" + file.getName())))
        		return;
        	new File(mForSharedApp.getUserCacheDir()).mkdirs();
    		mDownloadTask = new DownloadTask(file, mForSharedApp.getUserCacheDir() + "/" + file.getName());
    		mDownloadTask.execute();
    		return;
        } else { 
        	showFile(localFile);
        }
    	}
    }

	/**
	 * The single foreground download started by tapping a file; onDestroy cancels it.
	 */
	private DownloadTask mDownloadTask;
    
    /**
     * Downloads one file into a cache path behind a cancelable progress dialog counted in KiB. It
     * fetches the direct link, appends a digest parameter and streams the body. On success
     * onPostExecute moves the file into the folder dir and opens it.
     */
    private class DownloadTask extends AsyncTask<RemoteFile, Integer, Integer> {
        private ProgressDialog progressDialog;

        private RemoteFile mForSharedFile;
        private Exception mException;
        private String mDownloadPath;
        
        public DownloadTask(RemoteFile forSharedFile, String path) {
    		mForSharedFile = forSharedFile;
    		mDownloadPath = path;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(RootActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(mForSharedFile.getName() + " " +
                    getResources().getString(R.string.file_downloading_progress));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task with interruption; the streaming loop
                    // stops at its next isCancelled check.
                    DownloadTask.this.cancel(true);
                }
            });
            // Progress is counted in KiB to fit an int. A size of 5,000,000 bytes gives a maximum
            // of 4882, matching total / 1024 in the progress updates.
            progressDialog.setMax((int) (mForSharedFile.getSize() / 1024));
            progressDialog.show();
        }

        /**
         * Returns an MD5 digest fed with a fixed prefix and the stored user name, left unfinished
         * so that digestToHexString completes it.
         */
        private MessageDigest highSecretLoginDigest() {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RootActivity.this);
            String login = settings.getString(AndroidApp.ACCOUNT_USERNAME_KEY, "");
            byte[] highSecretBytes = ("high_secret" + login).getBytes();
            try {
                MessageDigest highSecret = MessageDigest.getInstance("MD5");
                highSecret.update(highSecretBytes, 0, highSecretBytes.length);
                return highSecret;
            } catch (final NoSuchAlgorithmException e) { throw new RuntimeException(e); }
        }

        /**
         * Read chunks of 64 KiB.
         */
        private static final int BUFFER_SIZE = 65536;
        private void downloadToFile(String downloadUrl, File destination, long fileSize) throws Exception {
            byte buffer[] = new byte[BUFFER_SIZE];

            URL url = new URL(downloadUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts are each 10 * 60000 ms, that is ten minutes.
            urlConnection.setConnectTimeout(10*60000);
            urlConnection.setReadTimeout(10*60000);
            // A non-200 status throws before the destination file is created.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new RemoteApiException(getResources().getString(R.string.network_error));
            }

            FileOutputStream outputStream = new FileOutputStream(destination);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());

            int read = bufferedInputStream.read(buffer, 0, BUFFER_SIZE);
            long total = 0;
            long previousPercent = 0;
            while ((read != -1) && !isCancelled()) {
                bufferedOutputStream.write(buffer, 0, read);
                total += read;
                // With fileSize 1,000,000 and total 65,536, the percentage is 6. Progress is
                // published only when the percentage rose by at least one since the previous
                // chunk.
                int percentCompleted = (int) ((100 * total) / fileSize);
                long diff = percentCompleted - previousPercent;
                if (diff >= 1) {
                    publishProgress((int) (total / 1024));
                }
                previousPercent = percentCompleted;
                read = bufferedInputStream.read(buffer, 0, BUFFER_SIZE);
            }
            bufferedInputStream.close();
            bufferedOutputStream.close();
            
            // A cancelled partial download is deleted. A body recognized as the service's
            // invalid-link XML is deleted and reported as a wrong link.
            File file = new File(mDownloadPath);
            if (isCancelled()) {
                file.delete();
            } else if (DownloadService.fileIsInvalidLinkResultXML(file)) {
                file.delete();
                throw new RemoteApiException(getResources().getString(R.string.file_downloading_wrong_link));
            }
        }
        
        @Override
        protected Integer doInBackground(RemoteFile... params) {
            // A partial wake lock keeps the CPU running during the transfer and is released in
            // finally. Any failure is stored for onPostExecute on the UI thread. A failed
            // downloadFinished report is ignored, so a finished file still counts.
            PowerManager.WakeLock wakeLock = null;
            try {
                PowerManager powerManager = (PowerManager) RootActivity.this.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Download Dialog");
                wakeLock.acquire();
                String realDownloadLink = mForSharedSoap.getDirectLink(mForSharedFile.getInfo().downloadLink);
                if(realDownloadLink == null)
                    throw new RemoteApiException(getResources().getString(R.string.file_downloading_wrong_link));
                // The digest is appended to the direct link as lowercase hex.
                realDownloadLink += "&dd=" + digestToHexString(highSecretLoginDigest());
                downloadToFile(realDownloadLink, new File(mDownloadPath), mForSharedFile.getSize());
                try {
                    mForSharedSoap.downloadFinished(mForSharedFile.getId());
                } catch (Exception e) { }
            } catch (final Exception e) {
                this.mException = e;
            } finally {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
            return 0;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
        	// After cancellation onCancelled shows the toast instead.
        	if(isCancelled())
        		return;
            progressDialog.dismiss();
            if (this.mException == null) {
                // This broadcast reaches this activity's receiver, which reruns the check and
                // preview passes.
                sendBroadcast(new Intent(DownloadService.ACTION_FILE_DOWNLOADED));
                File downloadedFile = new File(mDownloadPath);
                final String localFilesDir = mForSharedApp.getUserFilesDir() + mCurrentFolder.getPath();
                (new File(localFilesDir)).mkdirs();
                // The file is moved into the folder's local dir only if that path lies inside the
                // user files dir; otherwise the download is discarded.
                File appFile = new File(localFilesDir + "/" + mForSharedFile.getName());
                if (isWithin(mForSharedApp.getUserFilesDir(), appFile)) {
                    downloadedFile.renameTo(appFile);
                    showFile(appFile);
                    mForSharedApp.scanFile(appFile.getPath());
                } else {
                    downloadedFile.delete();
                }
            } else {
                // On failure the partial file is removed and the translated error is shown.
                new File(mDownloadPath).delete();
                new AlertDialog.Builder(RootActivity.this)
                   .setMessage(mForSharedApp.translateMessage(mException.getLocalizedMessage()))
                   .setPositiveButton(R.string.button_close, null)
                   .create()
                   .show();
                
            }
        }
        
        @Override
        protected void onCancelled() {
            Toast.makeText(RootActivity.this, mForSharedFile.getName() + " " +
                    getResources().getString(R.string.file_downloading_canceled) + ".", Toast.LENGTH_SHORT).show();
        }
        
    }

    /**
     * Two hex digits per byte: 0x0A becomes "0a", and the mask turns byte -1 into 255, "ff". An
     * MD5 hash of 16 bytes gives 32 characters.
     */
    private static String digestToHexString(MessageDigest digest) {
        byte[] hash = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // pad single-digit bytes with a leading zero
            if ((0xff & hash[i]) <= 15)
                hexString.append("0");
            hexString.append(Integer.toHexString(0xff & hash[i]));
        }
        return hexString.toString();
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. The trailing separator keeps
     * sibling dirs out: base "/data/u" becomes "/data/u/", so "/data/u2/x" is rejected, and so is
     * the base dir itself. Any canonicalization error counts as outside.
     */
    private static boolean isWithin(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            if (!base.endsWith(File.separator))
                base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Queues the transfer in DownloadService instead of a foreground task. A folder downloads its
     * contents into its own local path; a file downloads to a cache temp path and then to the
     * current folder's dir. Every path must pass isWithin, or nothing is queued.
     */
    private void downloadFile(RemoteFile file, boolean update) {
        new File(mForSharedApp.getUserCacheDir()).mkdirs();
        new File(mForSharedApp.getUserFilesDir() + mCurrentFolder.getPath()).mkdirs();
        Intent downloadIntent = new Intent(this, DownloadService.class);
        if (file.isDirectory()) {
            if (!isWithin(mForSharedApp.getUserFilesDir(), new File(mForSharedApp.getUserFilesDir() + file.getPath())))
                return;
            downloadIntent.setAction(DownloadService.ACTION_DOWNLOAD_DIR_CONTENTS);
            downloadIntent.putExtra("ID", file.getId());
            downloadIntent.putExtra("PATH", mForSharedApp.getUserFilesDir() + file.getPath());
        } else {
            if (!isWithin(mForSharedApp.getUserCacheDir(), new File(mForSharedApp.getUserCacheDir() + "/" + file.getName()))
                    || !isWithin(mForSharedApp.getUserFilesDir(),
                            new File(mForSharedApp.getUserFilesDir() + mCurrentFolder.getPath() + "/" + file.getName())))
                return;
            downloadIntent.setAction(DownloadService.ACTION_DOWNLOAD_FILE);
            downloadIntent.putExtra("SOURCE_FILE_ID", file.getId());
            downloadIntent.putExtra("SOURCE_FILE_URL", file.getInfo().downloadLink);
            downloadIntent.putExtra("SOURCE_FILE_SIZE", file.getSize());
            downloadIntent.putExtra("TEMP_FILE_PATH", mForSharedApp.getUserCacheDir() + "/" + file.getName());
            downloadIntent.putExtra("DESTINATION_FILE_PATH",
                    mForSharedApp.getUserFilesDir() + mCurrentFolder.getPath() + "/" + file.getName());
        }
        startService(downloadIntent);
    }

    private void showFile(File file) {
        // Takes the MIME type from the text after the last dot of the file URI, requiring at least
        // one character after it. Unknown types fall back to text/plain. "clip.MP4" gives "mp4",
        // then video/mp4, and goes to an external viewer.
        Uri uri = Uri.fromFile(file);
        String strUri = uri.toString();
        int n = strUri.lastIndexOf('.');
        String mimeType = null;
        if (n != -1 && n < strUri.length() - 1) {
            String ext = strUri.substring(n + 1, strUri.length()).toLowerCase();
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        if (mimeType == null)
            mimeType = "text/plain";

        String majorType = mimeType.split("/")[0];
        // Audio goes to the built-in player service and the four listed image types to the
        // built-in viewer, each only while its preference is on, which is the default.
        if (majorType.equals("audio") && mSettings.getBoolean("builtin_player_preference", true)) {
            Intent playAudio = new Intent(RootActivity.this, MediaPlayerService.class);
            playAudio.setData(uri);
            startService(playAudio);
        } else if ((mimeType.equals("image/jpeg") || mimeType.equals("image/bmp")
                || mimeType.equals("image/png") || mimeType.equals("image/gif"))
                && mSettings.getBoolean("builtin_image_viewer_preference", true)) {
            Intent viewImage = new Intent(RootActivity.this, ImageActivity.class);
            viewImage.setData(uri);
            startActivity(viewImage);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            try {
                // External viewers are started for a result so that returning reruns the download
                // check; with no viewer installed the user sees a dialog.
                startActivityForResult(intent, FILE_VIEW_REQUEST_CODE);
            } catch (final ActivityNotFoundException e) {
                new AlertDialog.Builder(RootActivity.this).setTitle(file.getName())
                        .setMessage(R.string.file_view_failed)
                        .setPositiveButton(R.string.button_close, null)
                        .create()
                        .show();
            }
        }
    }

    private void changeFolder(RemoteFile newFolder)
    {
    	// Detaches from the old folder and stops its work before switching, so its late callbacks
    	// do not reach this screen. A new adapter binds the new folder's list. The folder loads as
    	// in onCreate, except that the delayed sync runs only if this folder was never checked.
    	if (mSynchronizationTask != null)
    		mSynchronizationTask.cancel(false);
        mCurrentFolder.cancelRefresh();
        mCurrentFolder.setListener(null);
        mScrollLock = false;
        setProgressBarIndeterminateVisibility(false);
        mCurrentFolder = newFolder;
        mCurrentFolder.setListener(this);
        mForSharedApp.setCurrentFolder(mCurrentFolder.getId());
        if (mCurrentFolder == mRootFolder) {
            setTitle(R.string.files_title);
        }
        else {
            setTitle(mCurrentFolder.getName());
        }
        mListAdapter = new ForSharedListAdapter(RootActivity.this, R.layout.list_item_file, mCurrentFolder.getContents());
	    mListView.setAdapter(mListAdapter);
	    if (mCurrentFolder.getContents().size() == 0 || mSettings.getBoolean("auto_refresh_preference", true)) {
	        setProgressBarIndeterminateVisibility(true);
	        mCurrentFolder.refresh(this, mForSharedSoap, false, false);
	    } else {
        	if (!mSettings.getBoolean("auto_refresh_preference", true) && !mCurrentFolder.mFolderSynchronizationChecked) {
        		Handler handler = new Handler();
        		handler.postDelayed(new Runnable() {
        			@Override
        			public void run() {
                		mSynchronizationTask = new SynchronizationTask(getApplicationContext(), SynchronizationTask.MODE_SAVE_PERSISTENT_STATE
                				| SynchronizationTask.MODE_CHECK_FILES_DOWNLOADED | SynchronizationTask.MODE_LOAD_PREVIEW_IMAGES);
                		mSynchronizationTask.execute();
        			}
        		}, 1000);
        	}
	    }
    }
    
    private void logout() {
        // Stops the folder's loads and the upload, download and player services before the
        // application logs out, then opens the login screen in a new task and closes this one.
        mCurrentFolder.cancelRefresh();
        mCurrentFolder.setListener(null);
        stopService(new Intent(RootActivity.this, UploadService.class));
        stopService(new Intent(RootActivity.this, DownloadService.class));
        stopService(new Intent(this, MediaPlayerService.class));
        mForSharedApp.logout();
        startActivity(new Intent(RootActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_CREATE_FOLDER_ID:
            ((EditText) dialog.findViewById(R.id.folder_name_edit)).setText("");
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu hidden in selection mode.
        if(mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE)
            return false;
        boolean isPremium = mForSharedApp.isAccountPremium();
        MenuItem buyPremiumMenuItem = menu.findItem(R.id.menu_buy_premium);
        if (isPremium) {
            buyPremiumMenuItem.setVisible(false);
        }
        
    	menu.findItem(R.id.menu_buy_premium).setVisible(false);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs the refresh requested by BROADCAST_DELAYED_REFRESH; the flag is cleared first so it
        // runs once.
        if (mShouldRefresh) {
            mShouldRefresh = false;
            setProgressBarIndeterminateVisibility(true);
            mCurrentFolder.refresh(this, mForSharedSoap, false, false);
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void updateAd() {
    	// Premium accounts get no ad. The large ad shows in portrait or on large screens, the
    	// small one in landscape on smaller screens.
    	if(mForSharedApp.isAccountPremium())
    		return;
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean showLargeAd = portrait || MyUtils.isScreenSizeLarge();
        MyUtils.updateAd(this, showLargeAd);
    }

    @Override
    public void onReceivedFileInfo(RemoteFile file) {
        // Clears the progress indicator and builds lines for upload date, download count and
        // shared state. The download link goes into an EditText, where it can be selected and
        // copied.
        setProgressBarIndeterminateVisibility(false);
        
        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.dialog_file_properties, null);
        TextView firstMessage = (TextView) textEntryView.findViewById(R.id.TextView01);
        EditText editText = (EditText) textEntryView.findViewById(R.id.EditText01);

        String message = getResources().getString(R.string.file_date_uploaded) + ": " +
            file.getInfo().date.getTime().toLocaleString() + "\n";
        message += getResources().getString(R.string.file_downloaded_count) + ": " +
            file.getInfo().downloadCount + "\n";
        message += getResources().getString(R.string.file_shared) + ": " +
            (file.getInfo().shared ? getResources().getString(R.string.button_yes) :
                getResources().getString(R.string.button_no)) + "\n";
        message += getResources().getString(R.string.file_download_link) + ": ";
        firstMessage.setText(message);
        editText.setText(file.getInfo().downloadLink);
        
        (new AlertDialog.Builder(this))
            .setTitle(file.getName())
            .setView(textEntryView)
            .setPositiveButton(R.string.button_close, null)
            .create()
            .show();
    }
}
