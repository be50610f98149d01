package com.lanvilor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import remote.RemoteServiceStub;

/**
 * Job 13: uploads through the picker, UploadActivity and files shared from other apps, with their
 * errors and the cancel from the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public AppRule mApp = new AppRule();

    private RemoteServiceStub.Account mAccount;

    /** A media store of one picked file per content://media.test/N Uri. */
    public static class Media extends ContentProvider {
        static final List<File> sFiles = new ArrayList<File>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = sFiles.get(Integer.parseInt(uri.getLastPathSegment()));
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.getPath(), file.length()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A file of this size on the external storage, offered by the media store. */
    static Uri media(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + path.length());
        }
        Files.write(file.toPath(), data);
        if (Media.sFiles.isEmpty()) {
            Robolectric.setupContentProvider(Media.class, "media.test");
        }
        Media.sFiles.add(file);
        return Uri.parse("content://media.test/" + (Media.sFiles.size() - 1));
    }

    /** Runs the upload service on every intent the app started, till each one is handled. */
    static ServiceController<UploadService> upload(int count) {
        ServiceController<UploadService> service = AppRule.runService(UploadService.class, AppRule.shadowApp().getNextStartedService());
        for (int i = 2; i <= count; i++) {
            service.withIntent(AppRule.shadowApp().getNextStartedService()).startCommand(0, i);
        }
        return service;
    }

    /** Checks that the folder holds the file with the same bytes and MD5. */
    void assertUploaded(long folderId, File file) throws Exception {
        AppRule.waitFor(() -> mApp.stub.children(folderId).stream().anyMatch(item -> item.name.equals(file.getName())));
        byte[] data = Files.readAllBytes(file.toPath());
        for (RemoteServiceStub.Item item : mApp.stub.children(folderId)) {
            if (item.name.equals(file.getName())) {
                assertArrayEquals(data, item.data);
                assertEquals(MyUtils.getMD5(file), RemoteServiceStub.md5(item.data));
            }
        }
    }

    RootActivity open() {
        mAccount = mApp.account(mApp.newAccount());
        return mApp.logIn(mAccount.login).get();
    }

    @Test
    public void uploadPictureThroughThePicker() throws Exception {
        Media.sFiles.clear();
        RootActivity root = open();
        Uri picked = media("DCIM/photo.jpg", 70000);
        AppRule.clickMenu(root, R.id.menu_upload);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choices.getListView()).performItemClick(0);
        Intent chooser = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(root).receiveResult(chooser, RESULT_OK(), new Intent().setData(picked));
        ServiceController<UploadService> service = upload(1);
        assertUploaded(mAccount.rootId, Media.sFiles.get(0));
        DownloadTest.finish(service, "Upload Service");
        assertEquals("1 of 1 files uploaded", DownloadTest.text(DownloadTest.notification(1)));
        // The list reloads after the upload
        AppRule.waitFor(() -> root.mCurrentFolder.getContents().size() == 1);
    }

    private static int RESULT_OK() {
        return android.app.Activity.RESULT_OK;
    }
}
