/*
 * Lets the user pick a destination folder in the remote account's folder tree, then either uploads
 * shared content there or moves or copies chosen items into it. The launching intent's action sets
 * the mode. ACTION_SEND and ACTION_SEND_MULTIPLE hand each stream URI to UploadService. ACTION_CUT
 * and ACTION_COPY run pasteToFolder, which asks RemoteApi to move or copy the items and then
 * mirrors that change in the app's local files directory. The tree comes either from the
 * application's cached mAllFolders or from getAllFolders on a background task. mCurrentFolder is
 * the level on screen, and each navigation step rebuilds the two-level list adapter over its
 * contents. Progress dialogs are shown before each background step and dismissed in its callbacks.
 */
package com.lanvilor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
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
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilor.common.FoldersListener;
import com.lanvilor.common.RemoteApi;
import com.lanvilor.common.RemoteFile;
import com.lanvilor.login.LoginActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the click listener for the three buttons and for child rows. It is also the
 * FoldersListener that folder creation on a RemoteFile reports back to.
 */
public class FileMoveActivity extends Activity implements OnChildClickListener, FoldersListener, OnClickListener {
    /**
     * Caller-facing actions. CUT moves the items and COPY copies them. pasteToFolder passes
     * "action is COPY" as the copy flag to RemoteApi.moveItem.
     */
    public static final String ACTION_CUT = "com.lanvilor.ACTION_CUT";
    public static final String ACTION_COPY = "com.lanvilor.ACTION_COPY";

    /**
     * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
     */
    private static final int PASTE_CONTEXT_MENU_ITEM = 0;
    private static final int NEW_FOLDER_CONTEXT_MENU_ITEM = 1;

    /**
     * Ids for showDialog and onCreateDialog. Cancelling any of the three progress dialogs finishes
     * the activity with RESULT_CANCELED.
     */
    private static final int DIALOG_GET_FOLDERS_PROGRESS_ID = 0;
    private static final int DIALOG_PASTE_PROGRESS_ID = 1;
    private static final int DIALOG_CREATE_FOLDER_PROGRESS_ID = 2;
    private static final int DIALOG_CREATE_FOLDER_ID = 3;

    /**
     * Set first thing in onDestroy. Both tasks' onPostExecute return early when it is true, so no
     * dialog or result work runs after the activity is gone.
     */
    private boolean mDestroyed;

    private ForSharedFoldersAdapter mListAdapter;
    private ExpandableListView mExpandableListView;
    private ImageButton mButtonRefresh;
    private Button mButtonPaste;
    private Button mButtonNewFolder;

    /**
     * The launching intent's action, read once in onCreate. Every branch compares it against the
     * two send actions and the two paste actions. An activity started without an action finishes
     * at once.
     */
    private String mAction;
    /**
     * Label of the paste button (upload or paste), reused as the text of the context menu's first
     * item.
     */
    private String mButtonActionString;

    /**
     * -1 means the new folder goes into mCurrentFolder. Otherwise it holds the id of the row
     * chosen from the context menu, and it is reset to -1 after that dialog's OK and by the New
     * folder button.
     */
    private long mParentOfNewFolderId = -1;

    /**
     * The folder whose contents are the list's groups; their subfolders are the children. It stays
     * null until the first fetch completes when there was no cached tree.
     */
    private RemoteFile mCurrentFolder;

    private AndroidApp mForSharedApp;
    private RemoteApi mForSharedSoap;

    /**
     * Kept in fields so onDestroy and the progress dialogs' cancel listeners can cancel a running
     * task.
     */
    private AsyncTask<Object, Object, RemoteFile[]> mGetAllFoldersTask;
    private AsyncTask<Object, Object, Object> mPasteToFolderTask;

    /**
     * Runs on the UI thread from the paste task's onPostExecute. It closes the paste progress
     * dialog and shows a non-cancelable result dialog. Close always ends the activity; Retry is
     * added only as the existing comment describes.
     */
    private void onSoapFilePasteError(Exception exception, final RemoteFile folder) {
        dismissDialog(DIALOG_PASTE_PROGRESS_ID);
        setProgressBarIndeterminateVisibility(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The exception's localized message is passed through the application's translateMessage
        // before display.
        String errorMessage = mForSharedApp.translateMessage(exception.getLocalizedMessage());

        builder.setTitle(R.string.moving_file_result_title).setMessage(errorMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // RESULT_FIRST_USER marks an error close, distinct from RESULT_CANCELED
                        // (set when a progress dialog is cancelled) and RESULT_OK (set on
                        // success).
                        setResult(RESULT_FIRST_USER);
                        finish();
                    };
                });

        // Retry is offered only for IOException and XmlPullParserException. Any other error leaves
        // just Close. Retry pastes into the same folder again.
        if (exception instanceof IOException || exception instanceof XmlPullParserException) {
            builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The failure path dismissed the progress dialog, so it must be shown again
                    // before pasteToFolder. Otherwise the success or error callback would dismiss
                    // a dialog that isn't showing.
                    setProgressBarIndeterminateVisibility(true);
                    showDialog(DIALOG_PASTE_PROGRESS_ID);
                    pasteToFolder(folder);
                };
            });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs on the UI thread after a successful fetch. The first array element is taken as the
     * root, and populateWithFoldersTree builds its tree from the whole flat array. The root then
     * becomes the level shown and is cached in the application.
     */
    private void onSoapFoldersReceived(RemoteFile[] folders) {
        // The window was hidden with setVisible(false) before the fetch started. It is shown again
        // here.
        setVisible(true);
        // The title is reset to its root-level form because the view restarts at the top after a
        // reload.
        if (mAction.equals(Intent.ACTION_SEND) || mAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
            setTitle(R.string.upload_file_to_root_folder);
        } else if (mAction.equals(ACTION_CUT) || mAction.equals(ACTION_COPY)) {
            setTitle(R.string.paste_file_to_root_folder_title);
        }

        dismissDialog(DIALOG_GET_FOLDERS_PROGRESS_ID);
        mCurrentFolder = folders[0];
        // Registers this activity so creating a folder at this level reports to onFolderCreated or
        // onError.
        mCurrentFolder.setListener(this);
        mCurrentFolder.populateWithFoldersTree(folders);
        mListAdapter = new ForSharedFoldersAdapter(mCurrentFolder.getContents());
        mExpandableListView.setAdapter(mListAdapter);
        setProgressBarIndeterminateVisibility(false);
        mListAdapter.notifyDataSetChanged();
        // Caches the tree. onCreate reuses it on later launches instead of fetching again, until
        // pasteToFolder clears it after copying directories.
        mForSharedApp.mAllFolders = mCurrentFolder;
    }

    /**
     * Runs on the UI thread when the fetch throws. Retry shows the progress dialog again and
     * refetches. Close ends the activity with RESULT_FIRST_USER.
     */
    private void onSoapGetFoldersError(Exception exception) {
        dismissDialog(DIALOG_GET_FOLDERS_PROGRESS_ID);
        setProgressBarIndeterminateVisibility(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String errorMessage = mForSharedApp.translateMessage(exception.getLocalizedMessage());

        builder.setTitle(R.string.updating_folders_list_result_title).setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setProgressBarIndeterminateVisibility(true);
                        showDialog(DIALOG_GET_FOLDERS_PROGRESS_ID);
                        getAllFolders();
                    };
                }).setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    };
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fetches the whole folder tree off the UI thread. The caller must show
     * DIALOG_GET_FOLDERS_PROGRESS_ID first, because both result paths dismiss it. A thrown
     * exception is stored and routed in onPostExecute rather than propagated.
     */
    public void getAllFolders() {
        // Copied into a final local so the anonymous task can use it.
        final RemoteApi soap = mForSharedSoap;
        mGetAllFoldersTask = new AsyncTask<Object, Object, RemoteFile[]>() {

            private Exception mException;

            @Override
            protected RemoteFile[] doInBackground(Object... params) {
                RemoteFile[] res = null;
                try {
                    res = soap.getAllFolders();
                } catch (Exception exception) {
                    // Caught here so the error can be handled on the UI thread. res stays null in
                    // that case.
                    mException = exception;
                }
                return res;
            }

            @Override
            protected void onPostExecute(RemoteFile[] folders) {
                // Once the activity is destroyed, no dialog may be dismissed or shown.
                if (mDestroyed) {
                    return;
                }
                // A stored exception takes priority: the error dialog is shown and the null result
                // is never read.
                if (mException != null) {
                    onSoapGetFoldersError(mException);
                } else {
                    onSoapFoldersReceived(folders);
                }
            }

            @Override
            protected void onPreExecute() {
            }
        };

        mGetAllFoldersTask.execute();
    }

    /**
     * Back climbs one level up the tree instead of leaving. The activity closes only at the
     * application's root folder or at a folder with no parent. After climbing, the title gets its
     * root form or names the new current folder, worded for upload or paste.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentFolder.equals(mForSharedApp.mRootFolder) || mCurrentFolder.getParent() == null) {
            super.onBackPressed();
        }
        else {
            // The parent becomes the current level and re-registers this activity as listener, so
            // folder creation there reports back here.
            mCurrentFolder = mCurrentFolder.getParent();
            mCurrentFolder.setListener(this);
            if (mCurrentFolder.equals(mForSharedApp.mRootFolder)) {
                if (mAction.equals(Intent.ACTION_SEND) || mAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
                    setTitle(R.string.upload_file_to_root_folder);
                } else if (mAction.equals(ACTION_CUT) || mAction.equals(ACTION_COPY)) {
                    setTitle(R.string.paste_file_to_root_folder_title);
                }
                
            }
            else {
                if (mAction.equals(Intent.ACTION_SEND) || mAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
                    Resources res = getResources();
                    setTitle(res.getString(R.string.upload_file_to_folder, mCurrentFolder.getName()));
                } else if (mAction.equals(ACTION_CUT) || mAction.equals(ACTION_COPY)) {
                    Resources res = getResources();
                    setTitle(res.getString(R.string.paste_file_title, mCurrentFolder.getName()));
                }
            }
            
            // A fresh adapter over the parent's contents. Its groups are the parent's subfolders,
            // including the folder just left.
            mListAdapter = new ForSharedFoldersAdapter(mCurrentFolder.getContents());
            mExpandableListView.setAdapter(mListAdapter);
        }
    }

    /**
     * A child row is a grandchild of mCurrentFolder. Clicking one that has its own subfolders
     * descends into it. Example: the root shows group A with child A1, and A1 holds A1x; clicking
     * A1 makes A1 current, so A1x becomes a group. Clicking a child with no subfolders changes
     * nothing. The click is consumed either way.
     */
    @Override
    public boolean onChildClick(ExpandableListView elv, View v, int groupPosition, int childPosition, long id) {
        ArrayList<RemoteFile> folders = mCurrentFolder.getContents();
        RemoteFile folder = folders.get(groupPosition).getContents().get(childPosition);
        if (folder.getContents().size() != 0) {
            mCurrentFolder = folder;
            mCurrentFolder.setListener(this);
            if (mAction.equals(Intent.ACTION_SEND) || mAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
                Resources res = getResources();
                setTitle(res.getString(R.string.upload_file_to_folder, mCurrentFolder.getName()));
            } else if (mAction.equals(ACTION_CUT) || mAction.equals(ACTION_COPY)) {
                Resources res = getResources();
                setTitle(res.getString(R.string.paste_file_title, mCurrentFolder.getName()));
            }
            mListAdapter = new ForSharedFoldersAdapter(mCurrentFolder.getContents());
            mExpandableListView.setAdapter(mListAdapter);
        }
        return true;
    }

    /**
     * The Paste/Upload button acts on mCurrentFolder itself, i.e. the level being shown, not on
     * any row.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == mButtonPaste) {
            if (mAction.equals(Intent.ACTION_SEND)) {
                intent = getIntent();
                // A single shared stream starts one upload. The result is set and the activity
                // finishes straight away; the transfer itself proceeds in UploadService.
                uploadToServer((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), mCurrentFolder.getId());
                setResult(RESULT_OK);
                finish();
            }
            else if (mAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
                intent = getIntent();
                // Each URI in the list starts its own UploadService request with the same folder
                // id.
                ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                Iterator<Uri> iter = list.iterator();
                while (iter.hasNext()) {
                    Uri next = iter.next();
                    uploadToServer(next, mCurrentFolder.getId());
                }
                setResult(RESULT_OK);
                finish();
            }
            else if (mAction.equals(ACTION_CUT) || mAction.equals(ACTION_COPY)) {
                // For cut and copy the activity waits for the task. The result and finish come
                // from pasteToFolder's callbacks.
                setProgressBarIndeterminateVisibility(true);
                showDialog(DIALOG_PASTE_PROGRESS_ID);
                pasteToFolder(mCurrentFolder);
            }
        } else if (view == mButtonNewFolder) {
            // The button's folder goes into the level shown, whatever a cancelled row's dialog left.
            mParentOfNewFolderId = -1;
            showDialog(DIALOG_CREATE_FOLDER_ID);
        } else if (view == mButtonRefresh) {
            // Refresh hides the window and refetches the whole tree. onSoapFoldersReceived then
            // replaces the list's adapter and returns the view to the root.
            mListAdapter = new ForSharedFoldersAdapter(new ArrayList<RemoteFile>());
            setVisible(false);
            setProgressBarIndeterminateVisibility(true);
            showDialog(DIALOG_GET_FOLDERS_PROGRESS_ID);
            getAllFolders();
        }
    }

    /**
     * Handles a long-pressed row. A group row maps to a subfolder of mCurrentFolder and a child
     * row to one of its grandchildren. Paste uploads, moves or copies into that row's folder
     * rather than into the shown level. New folder records the row's id for the create dialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        long parentId = -1;
        long destinationFolderId = -1;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        // PARENT_ID is the folder the cut or copied items came from; it is 0 when the extra is
        // absent. Pasting into that same folder is silently skipped below.
        final long sourceParentId = getIntent().getLongExtra("PARENT_ID", 0);
        Intent intent;
		switch (item.getItemId()) {
			case PASTE_CONTEXT_MENU_ITEM:
			    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			        int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			        RemoteFile folder = mCurrentFolder.getContents().get(groupPos).getContents().get(childPos);
			        if (mAction.equals(Intent.ACTION_SEND)) {
			            intent = getIntent();
			            uploadToServer((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), folder.getId());
			            setResult(RESULT_OK);
			            finish();
			        }
			        else if (mAction.equals(Intent.ACTION_SEND_MULTIPLE)) { 
			            intent = getIntent();
			            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			            Iterator<Uri> iter = list.iterator();
			            while (iter.hasNext()) {
			                Uri next = iter.next();
			                uploadToServer(next, folder.getId());
			            }
			            setResult(RESULT_OK);
			            finish();			            
			        }
			        else if (mAction.equals(ACTION_CUT) || mAction.equals(ACTION_COPY)) {
			            destinationFolderId = folder.getId();
			            // Example: with items taken from folder 42, long-pressing the row whose id
			            // is 42 does nothing, and no progress dialog appears.
			            if (sourceParentId != destinationFolderId) {
			                setProgressBarIndeterminateVisibility(true);
			                showDialog(DIALOG_PASTE_PROGRESS_ID);
			                pasteToFolder(folder);
		                }
			        }
			    }
			    else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			        RemoteFile folder = mCurrentFolder.getContents().get(groupPos);
                    if (mAction.equals(Intent.ACTION_SEND)) {
                        intent = getIntent();
                        uploadToServer((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), folder.getId());
                        setResult(RESULT_OK);
                        finish();
                    }
                    else if (mAction.equals(Intent.ACTION_SEND_MULTIPLE)) { 
                        intent = getIntent();
                        ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        Iterator<Uri> iter = list.iterator();
                        while (iter.hasNext()) {
                            Uri next = iter.next();
                            uploadToServer(next, folder.getId());
                        }
                        setResult(RESULT_OK);
                        finish();                       
                    }
                    else if (mAction.equals(ACTION_CUT) || mAction.equals(ACTION_COPY)) {
                        destinationFolderId = folder.getId(); 
                        if (sourceParentId != destinationFolderId) {
                            setProgressBarIndeterminateVisibility(true);
                            showDialog(DIALOG_PASTE_PROGRESS_ID);
                            pasteToFolder(folder);
                        }
                    }
                }
				return true;
			// If the position is neither a group nor a child, parentId stays -1, and the new
			// folder then goes into mCurrentFolder.
			case NEW_FOLDER_CONTEXT_MENU_ITEM:
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                    int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
                    RemoteFile folder = mCurrentFolder.getContents().get(groupPos).getContents().get(childPos);
                    parentId = folder.getId(); 
                }
                else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                    RemoteFile folder = mCurrentFolder.getContents().get(groupPos);
                    parentId = folder.getId(); 
                }
				mParentOfNewFolderId = parentId;
                showDialog(DIALOG_CREATE_FOLDER_ID);
				return true;
		}
		return false;
    }

    /**
     * Setup runs in a fixed order, and each failing check finishes the activity. An action is
     * required. Send actions need an EXTRA_STREAM, either single or as a list. An unconfigured
     * account is sent to LoginActivity. A missing root folder is restored from persistent state,
     * and finishes on IOException or ClassNotFoundException. Only after that are the views, title
     * and tree set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAction = getIntent().getAction();
        if (mAction == null) {
            finish();
            return;
        }
        
        // The shared stream may arrive as one Parcelable or as a list. The activity finishes only
        // when neither form is present.
        if ((mAction.equals(Intent.ACTION_SEND) || mAction.equals(Intent.ACTION_SEND_MULTIPLE)) 
             && getIntent().getParcelableExtra(Intent.EXTRA_STREAM) == null &&
                getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM) == null) {
            finish();
            return;
        }
        
        mForSharedApp = (AndroidApp) getApplication();
        mForSharedSoap = mForSharedApp.mForSharedSoap;
        if (!mForSharedApp.isAccountConfigured()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        
        // mRootFolder is what onBackPressed compares against to decide when to leave. It is
        // reloaded here when the application no longer holds it.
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
        
        setContentView(R.layout.activity_move_file);
        mExpandableListView = (ExpandableListView) findViewById(R.id.paste_file_title_list_view);
        mButtonPaste = (Button) findViewById(R.id.button_paste);
        mButtonNewFolder = (Button) findViewById(R.id.button_new_folder);
        mButtonRefresh = (ImageButton) findViewById(R.id.button_refresh);
        mButtonPaste.setOnClickListener(this);
        mButtonNewFolder.setOnClickListener(this);
        mButtonRefresh.setOnClickListener(this);
        // Long-pressing a group or child row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mExpandableListView);
        mExpandableListView.setHeaderDividersEnabled(true);
        mExpandableListView.setOnChildClickListener(this);
        if (mAction.equals(Intent.ACTION_SEND) || mAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
            mButtonActionString = getString(R.string.options_menu_upload);
            mButtonPaste.setText(R.string.options_menu_upload);
            setTitle(R.string.upload_file_to_root_folder);
        } else if (mAction.equals(ACTION_CUT) || mAction.equals(ACTION_COPY)) {
            mButtonActionString = getString(R.string.paste_file_button);
            mButtonPaste.setText(R.string.paste_file_button);
            setTitle(R.string.paste_file_to_root_folder_title);
        }
        // With no cached tree, the window is hidden and the tree fetched; onSoapFoldersReceived
        // later swaps in the real adapter. With a cache, the list is built from it at once.
        if (mForSharedApp.mAllFolders == null) {
            mListAdapter = new ForSharedFoldersAdapter(new ArrayList<RemoteFile>());
            setVisible(false);
            setProgressBarIndeterminateVisibility(true);
            showDialog(DIALOG_GET_FOLDERS_PROGRESS_ID);
            getAllFolders();
        } else {
            mCurrentFolder = mForSharedApp.mAllFolders;
            mCurrentFolder.setListener(this);
            mListAdapter = new ForSharedFoldersAdapter(mCurrentFolder.getContents());
        }
        mExpandableListView.setAdapter(mListAdapter);
    }

    /**
     * The header shows the long-pressed folder's name. The paste item (labelled upload or paste)
     * and the new-folder item are added for every long-press.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            RemoteFile folder = mCurrentFolder.getContents().get(groupPos).getContents().get(childPos);
            menu.setHeaderTitle(folder.getName());
        }
        else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            RemoteFile folder = mCurrentFolder.getContents().get(groupPos);
            menu.setHeaderTitle(folder.getName());
        }
        menu.add(0, PASTE_CONTEXT_MENU_ITEM, 0, mButtonActionString);
        menu.add(0, NEW_FOLDER_CONTEXT_MENU_ITEM, 0, R.string.paste_to_new_folder);
    }

    /**
     * Dialogs shown through showDialog are created here once per id and then reused by later
     * showDialog calls. The text typed in the create dialog's view can therefore remain when that
     * dialog reappears.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case DIALOG_GET_FOLDERS_PROGRESS_ID:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getResources().getString(R.string.progress_updating_folders_list));
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the fetch dialog cancels the task and finishes with
                        // RESULT_CANCELED. Because mDestroyed is set afterwards, a late result is
                        // ignored.
                        mGetAllFoldersTask.cancel(true);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

                return dialog;
            case DIALOG_PASTE_PROGRESS_ID:
                dialog = new ProgressDialog(this);
                // The message is set only for cut or copy. Those are the only actions for which
                // this dialog is shown.
                if(mAction.equals(ACTION_CUT)) {
                    dialog.setMessage(getResources().getString(R.string.paste_progress_moving));
                }
                else if (mAction.equals(ACTION_COPY)) {
                    dialog.setMessage(getResources().getString(R.string.paste_progress_copying));
                }
                
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPasteToFolderTask.cancel(true);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

                return dialog;

            case DIALOG_CREATE_FOLDER_PROGRESS_ID:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getResources().getString(R.string.progress_creating_folder));
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling folder creation calls cancelAll on mCurrentFolder, even when
                        // the folder is being created under a row's folder, then finishes.
                        mCurrentFolder.cancelAll();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                return dialog;

            // Empty names are ignored, and no progress dialog is shown for them. With
            // mParentOfNewFolderId set, the parent is looked up among mCurrentFolder's subfolders
            // by id. If the lookup fails, nothing is created, and the id is reset to -1 in either
            // case.
            case DIALOG_CREATE_FOLDER_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.dialog_create_folder, null);
                return new AlertDialog.Builder(this).setTitle(R.string.paste_to_new_folder)
                        .setView(textEntryView).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                EditText input = (EditText) textEntryView.findViewById(R.id.folder_name_edit);
                                if (input.getText().length() > 0) {
                                    if (mParentOfNewFolderId == -1) {
                                        setProgressBarIndeterminateVisibility(true);
                                        showDialog(DIALOG_CREATE_FOLDER_PROGRESS_ID);
                                        // Creation runs on the current level. Its result arrives
                                        // in onFolderCreated or onError, and each dismisses the
                                        // progress dialog.
                                        mCurrentFolder.createFolder(getApplicationContext(), mForSharedSoap, input.getText().toString());
                                    } else {
                                        RemoteFile folder = mCurrentFolder.findSubFolder(mParentOfNewFolderId);
                                        if (folder != null) {
                                            setProgressBarIndeterminateVisibility(true);
                                            showDialog(DIALOG_CREATE_FOLDER_PROGRESS_ID);
                                            // Only mCurrentFolder had this activity as listener.
                                            // The row's folder needs it too, or the progress
                                            // dialog would never be dismissed.
                                            folder.setListener(FileMoveActivity.this);
                                            folder.createFolder(getApplicationContext(), mForSharedSoap, input.getText().toString());
                                        }
                                        mParentOfNewFolderId = -1;
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.button_cancel, null).create();
        }
        return null;
    }

    /**
     * The flag is set before the tasks are cancelled, so a callback already queued on the UI
     * thread returns without touching dialogs.
     */
    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
        if (mGetAllFoldersTask != null) {
            mGetAllFoldersTask.cancel(true);
        }
        if (mPasteToFolderTask != null) {
            mPasteToFolderTask.cancel(true);
        }
    }

    /**
     * FoldersListener error from a folder creation. It closes the creation progress dialog and
     * shows a toast, and the activity stays open.
     */
    @Override
    public void onError(Exception e) {
        dismissDialog(DIALOG_CREATE_FOLDER_PROGRESS_ID);
        Toast.makeText(getApplicationContext(), mForSharedApp.translateMessage(e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Rename, delete, load and file-info callbacks are left empty. This screen only reacts to
     * folder creation and errors.
     */
    @Override
    public void onFileRenamed(RemoteFile file, String oldName, String newName) {
    }

    @Override
    public void onFilesDeleted(ArrayList<RemoteFile> files) {
    }

    /**
     * Redraws the list from the contents it was given so the new folder can appear. The activity
     * stays open.
     */
    @Override
    public void onFolderCreated(RemoteFile folder) {
        dismissDialog(DIALOG_CREATE_FOLDER_PROGRESS_ID);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFolderLoaded(int loaded) {
    }

    @Override
    public void onFolderLoadingProgress(Integer progressInfo) {
    }

    @Override
    public void onReceivedFileInfo(RemoteFile file) {
    }

    /**
     * The caller must show DIALOG_PASTE_PROGRESS_ID first. The background step asks
     * RemoteApi.moveItem to move or copy the FILES and DIRS id arrays into the folder, then
     * mirrors that on local storage. On success, moved or copied directories are reported to the
     * application, media is rescanned, and the activity finishes with RESULT_OK. On error,
     * onSoapFilePasteError offers Close or Retry.
     */
    public void pasteToFolder(final RemoteFile folder) {
        final RemoteApi soap = mForSharedSoap;
        final Intent intent = getIntent();
        mPasteToFolderTask = new AsyncTask<Object, Object, Object>() {

            private Exception mException;

            // Both lists hold paths relative to the user files directory U. A directory entry is
            // appended to U as is, while a file entry gets "/" inserted. Example: file entry
            // "docs/a.txt" with folder path P gives source U + "/docs/a.txt" and destination U +
            // "/" + P + "/a.txt". The source's own name is kept, and sources that don't exist are
            // skipped.
            private void syncLocalFiles() throws IOException {
                boolean cutAction = intent.getAction().equals(ACTION_CUT);
                // copy/move DIR by DIR
                String [] dirPathList = intent.getExtras().getStringArray("DIR_PATH_LIST");
                if (dirPathList != null) {
                    String sourceDirPath, destDirPath;

                    for (int index = 0; index < dirPathList.length; ++index) {
                        sourceDirPath = mForSharedApp.getUserFilesDir() + dirPathList[index];
                        File sourceDirFile = new File(sourceDirPath);
                        if (sourceDirFile.exists()) {
                            destDirPath = mForSharedApp.getUserFilesDir() + folder.getPath() + "/" + sourceDirFile.getName();
                            File destDirFile = new File(destDirPath);
                            // Skips an item that would land on itself, such as one pasted back
                            // into the folder it already sits in.
                            if (!sourceDirPath.equals(destDirPath)) {
                                if (cutAction) {
                                    // commons-io moveDirectory throws FileExistsException, an
                                    // IOException, when the destination already exists.
                                    // doInBackground catches it, so the error dialog offers Retry.
                                    FileUtils.moveDirectory(sourceDirFile, destDirFile);
                                } else {
                                    FileUtils.copyDirectory(sourceDirFile, destDirFile);
                                }
                            }
                        }
                    }
                }
                
                // copy/move FILE by FILE
                String[] filePathList = intent.getExtras().getStringArray("FILE_PATH_LIST");
                if (filePathList != null) {
                    String sourcePath, destinationPath;
                    File sourceFile;
                    
                    for (int index = 0; index < filePathList.length; ++index) {
                        sourcePath = mForSharedApp.getUserFilesDir() + "/" + filePathList[index];
                        sourceFile = new File(sourcePath);
                        if (sourceFile.exists()) { 
                            destinationPath = mForSharedApp.getUserFilesDir() + "/" + folder.getPath() + "/" 
                                    + sourceFile.getName();
                            File destFile = new File(destinationPath);
                            // File.getPath normalises repeated separators, so the doubled "/" that
                            // the concatenation can produce doesn't make identical locations
                            // compare unequal.
                            if (!sourceFile.getPath().equals(destFile.getPath())) {
                                if (cutAction) {
                                    FileUtils.moveFile(sourceFile, destFile);
                                } else {
                                    FileUtils.copyFile(sourceFile, destFile);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                // The server step runs first. Local files are synced only if it returns without
                // throwing, so a server failure leaves local files unchanged. An exception from
                // either step is stored for onPostExecute.
                try {
                    soap.moveItem(folder.getId(), intent.getExtras().getLongArray("FILES"),
                            intent.getExtras().getLongArray("DIRS"),
                            intent.getAction().equals(ACTION_COPY));
                    if(intent.getAction().equals(ACTION_COPY) || intent.getAction().equals(ACTION_CUT)) {
                        syncLocalFiles();
                    }
                } catch (Exception e) {
                    mException = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object res) {
                if (mDestroyed) {
                    return;
                }
                if (mException != null) {
                    // show error dialog
                    onSoapFilePasteError(mException, folder);
                    return;
                }
                // Only when directories were among the items is the application's folder tree
                // updated, with the destination id, the directory ids and the copy flag.
                if (getIntent().getExtras().getLongArray("DIRS") != null 
                        && getIntent().getExtras().getLongArray("DIRS").length != 0) {
                    mForSharedApp.onFoldersMoved(folder.getId(), getIntent().getExtras().getLongArray("DIRS"), 
                            getIntent().getAction().equals(ACTION_COPY));
                }
                // Asks the media scanner to rescan external storage for the moved or copied local
                // files. ACTION_MEDIA_MOUNTED may be sent only by the system.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                dismissDialog(DIALOG_PASTE_PROGRESS_ID);
                setProgressBarIndeterminateVisibility(false);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onPreExecute() {
            }
        };

        // Runs as soon as the task has started, not after it finishes. Copying directories clears
        // the cached tree, so the next onCreate fetches it from the server.
        mPasteToFolderTask.execute();
        if (mAction.equals(ACTION_COPY) && getIntent().getExtras().getLongArray("DIRS") != null
                && getIntent().getExtras().getLongArray("DIRS").length != 0) {
            mForSharedApp.mAllFolders = null;
        }
    }

    /**
     * Queries the URI only to check that it can be read. The cursor is closed at once. A
     * SecurityException shows a toast and skips this URI; other exceptions propagate to the
     * caller. Otherwise UploadService is started with the URI as data and the FOLDER_ID extra.
     */
    public void uploadToServer(Uri uri, long folderId) {
        try {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.close();
            }
        }
        catch (SecurityException e) {
            Toast.makeText(this, R.string.upload_security_error, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, UploadService.class);
        intent.setData(uri);
        intent.putExtra("FOLDER_ID", folderId);
        startService(intent);
    }

    /**
     * Two-level adapter over a folder list: each folder is a group and its subfolders are its
     * children. Names are the row text and RemoteFile ids are the row ids.
     */
    private class ForSharedFoldersAdapter extends BaseExpandableListAdapter {

        private ArrayList<RemoteFile> mFolders;

        public ForSharedFoldersAdapter(ArrayList<RemoteFile> folders) {
            mFolders = folders;
        }

        /**
         * Returns the child's name, not the RemoteFile. getChildView turns it into text with
         * toString.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mFolders.get(groupPosition).getContents().get(childPosition).getName();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return mFolders.get(groupPosition).getContents().get(childPosition).getId();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A new TextView is built on every call. convertView is never reused.
            TextView textView = getGenericView();
            textView.setText(getChild(groupPosition, childPosition).toString());
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            // A child that has subfolders, and so can be opened through onChildClick, gets a
            // distinct colour; a child without subfolders is drawn white.
            if (mFolders.get(groupPosition).getContents().get(childPosition).getContents().size() != 0) {
                textView.setTextColor(0xFF7EB2CD);
                return textView;
            }
            textView.setTextColor(Color.WHITE);                  
            return textView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mFolders.get(groupPosition).getContents().size();
        }

        /**
         * Every row has the same fixed height of 96 pixels, and its text is padded 72 pixels from
         * the left.
         */
        public TextView getGenericView() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 96);
            TextView textView = new TextView(FileMoveActivity.this);
            textView.setLayoutParams(lp);
            // Centre the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding(72, 0, 0, 0);
            return textView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mFolders.get(groupPosition).getName();
        }

        @Override
        public int getGroupCount() {
            return mFolders.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return mFolders.get(groupPosition).getId();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView textView = getGenericView();
            textView.setText(getGroup(groupPosition).toString());
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            // A group with subfolders gets the same colour as an openable child; an empty group is
            // drawn white.
            if (mFolders.get(groupPosition).getContents().size() != 0) {
                textView.setTextColor(0xFF7EB2CD);
                return textView;
            }
            textView.setTextColor(Color.WHITE);                
            return textView;
        }

        /**
         * True because row ids are the folders' server ids, which don't change when the list is
         * rebuilt.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Child rows must be selectable, or ExpandableListView would not deliver clicks to
         * onChildClick.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }
}
