/*
 * Lets the user browse the external storage and choose files to upload. onCreate creates the list
 * adapter over mFiles before the first showDirectory call, because showDirectory refills that list
 * in place and then notifies the adapter. onItemClick either enters a folder or toggles a file in
 * mCheckedFiles, and getView reads the same set to draw each checkbox. The OK button starts
 * UploadService once for each checked file and then closes the screen.
 */
package com.lanvilor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Picks files on the external storage for upload into the folder given by the "FOLDER_ID" extra.
 * Folders are listed first and entered by a tap; files are checked by a tap. Upload hands each
 * checked file to UploadService and closes.
 */
public class UploadActivity extends Activity implements OnItemClickListener {
    /**
     * Checked files stay in this set across folder changes, because showDirectory never clears it.
     * A File compares by its path, so the same file found again in another visit counts as the
     * same entry.
     */
    private final HashSet<File> mCheckedFiles = new HashSet<File>();
    /**
     * The adapter holds this exact list object, so it is cleared and refilled in place. Replacing
     * it with a new list would leave the adapter showing stale rows.
     */
    private final ArrayList<File> mFiles = new ArrayList<File>();
    private File mCurrentDir;
    private UploadAdapter mListAdapter;

    /**
     * Lists the directory without dot-entries, folders before files, each part sorted by name.
     */
    private void showDirectory(File directory) {
        // onBackPressed reads this value to choose between going up a level and leaving the
        // screen.
        mCurrentDir = directory;
        setTitle(directory.getName());
        mFiles.clear();
        // The contents are walked twice so the sort order inside each group is kept. For example,
        // [a.txt, b/, c/] becomes [b/, c/, a.txt].
        ArrayList<File> contents = MyUtils.directoryContents(directory, new MyUtils.FileNameComparator(), new MyUtils.DotsFileFilter());
        for (File file : contents) {
            if (file.isDirectory()) {
                mFiles.add(file);
            }
        }
        for (File file : contents) {
            if (!file.isDirectory()) {
                mFiles.add(file);
            }
        }
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back goes up one folder and leaves the screen from the top of the storage.
        if (mCurrentDir.equals(Environment.getExternalStorageDirectory())) {
            super.onBackPressed();
        } else {
            showDirectory(mCurrentDir.getParentFile());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before setContentView leaves mListAdapter null, so nothing after this point
        // may run.
        if (!MyUtils.mediaReadable(this)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_upload);

        ListView listView = (ListView) findViewById(R.id.listview);
        mListAdapter = new UploadAdapter(this, mFiles);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id defaults to 0 when the extra is missing, and it is passed to every upload
                // unchanged.
                long folderId = getIntent().getLongExtra("FOLDER_ID", 0);
                // A HashSet has no fixed order, so uploads start in no particular order. With
                // nothing checked, the button only closes the screen.
                for (File file : mCheckedFiles) {
                    Intent uploadIntent = new Intent(UploadActivity.this, UploadService.class);
                    uploadIntent.setData(Uri.fromFile(file));
                    uploadIntent.putExtra("FOLDER_ID", folderId);
                    startService(uploadIntent);
                }
                finish();
            }
        });

        // This must run after mListAdapter is set, because showDirectory calls
        // notifyDataSetChanged on it.
        showDirectory(Environment.getExternalStorageDirectory());
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = mFiles.get(position);
        if (file.isDirectory()) {
            showDirectory(file);
        } else {
            // remove returns false when the file was not in the set, so a single lookup toggles
            // the check: the first tap adds the file and the second removes it.
            if (!mCheckedFiles.remove(file)) {
                mCheckedFiles.add(file);
            }
            // The set changed but the list did not, so the rows are redrawn for getView to reread
            // mCheckedFiles.
            mListAdapter.notifyDataSetChanged();
        }
    }

    private class UploadAdapter extends ArrayAdapter<File> {
        private LayoutInflater mInflater;

        public UploadAdapter(Context context, ArrayList<File> files) {
            super(context, R.layout.list_item_upload, files);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView == null ? mInflater.inflate(R.layout.list_item_upload, parent, false) : convertView;
            File file = getItem(position);
            String name = file.getName();
            ((TextView) view.findViewById(R.id.firstLine)).setText(name);

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            if (file.isDirectory()) {
                icon.setImageResource(R.drawable.browser_dir);
                // Folders get no checkbox, because a tap on a folder opens it instead of checking
                // it.
                checkBox.setVisibility(View.GONE);
            } else {
                // The extension is the text after the last dot, lowercased, so "Photo.JPG" gives
                // "jpg". A name with no dot gives index -1 and hence the whole name, so "README"
                // gives "readme". An unknown key falls back to browser_unk.
                Integer resId = MyUtils.fileExtToResId().get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                icon.setImageResource(resId != null ? resId : R.drawable.browser_unk);
                checkBox.setVisibility(View.VISIBLE);
                // The checked state is set in both directions because a recycled row keeps
                // whatever its earlier file showed.
                checkBox.setChecked(mCheckedFiles.contains(file));
            }
            return view;
        }
    }
}
