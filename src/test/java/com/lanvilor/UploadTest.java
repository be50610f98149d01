package com.lanvilor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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

    /** A media store of one picked file per content://media.test/N Uri, while the file is there. */
    public static class Media extends ContentProvider {
        /**
         * Static and shared by every test in the run; a file's position in the list is the N in
         * its Uri.
         */
        static final List<File> sFiles = new ArrayList<File>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A segment past the end of the list throws instead of returning an empty cursor.
            File file = sFiles.get(Integer.parseInt(uri.getLastPathSegment()));
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE});
            // A deleted file yields a cursor with columns but no rows, the case
            // fileSizeAndFreeSpaceErrors uses for a file the store no longer lists.
            if (file.exists()) {
                cursor.addRow(new Object[] {file.getName(), file.getPath(), file.length()});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * These tests only query the provider, so the other operations do nothing.
         */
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
        // Bytes follow the index and the path length, so files with different paths differ; for
        // DCIM/photo.jpg (14 characters) they begin 14, 45, 76, 107 and then wrap as bytes.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + path.length());
        }
        Files.write(file.toPath(), data);
        // The provider is registered on the first media() call after a clear, so a test that skips
        // the clear does not register it again.
        if (Media.sFiles.isEmpty()) {
            Robolectric.setupContentProvider(Media.class, "media.test");
        }
        Media.sFiles.add(file);
        return Uri.parse("content://media.test/" + (Media.sFiles.size() - 1));
    }

    /** Runs the upload service on every intent the app started, till each one is handled. */
    static ServiceController<UploadService> upload(int count) {
        // The first intent starts the service, and each further one is delivered with start id 2,
        // 3 and so on up to count, so count must match the number of intents the app started.
        ServiceController<UploadService> service = AppRule.runService(UploadService.class, AppRule.shadowApp().getNextStartedService());
        for (int i = 2; i <= count; i++) {
            service.withIntent(AppRule.shadowApp().getNextStartedService()).startCommand(0, i);
        }
        return service;
    }

    /** Checks that the folder holds the file with the same bytes and MD5. */
    void assertUploaded(long folderId, File file) throws Exception {
        // The upload runs asynchronously, so the name must appear before the children are read.
        AppRule.waitFor(() -> mApp.stub.children(folderId).stream().anyMatch(item -> item.name.equals(file.getName())));
        byte[] data = Files.readAllBytes(file.toPath());
        // Every child with that name is checked, so a duplicate with other bytes would also fail.
        for (RemoteServiceStub.Item item : mApp.stub.children(folderId)) {
            if (item.name.equals(file.getName())) {
                assertArrayEquals(data, item.data);
                // Compares the app's MD5 of the local file with the stub's MD5 of the stored
                // bytes, so both hashing paths must agree.
                assertEquals(MyUtils.getMD5(file), RemoteServiceStub.md5(item.data));
            }
        }
    }

    /** Picks the upload dialog's choice and hands the Uri back from the system picker; returns the type asked for. */
    static String pick(RootActivity root, int choice, Uri picked) {
        AppRule.clickMenu(root, R.id.menu_upload);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog position picks the media type; the tests show 0 as images, 1 as video and 2
        // as audio.
        shadowOf(choices.getListView()).performItemClick(choice);
        // The request must arrive wrapped in a chooser, and the Uri is handed back as if the user
        // had picked it.
        Intent chooser = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(root).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The wrapped request's MIME type, which the tests compare with the choice made.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType();
    }

    RootActivity open() {
        // Sets mAccount, which assertUploaded and the root folder checks read.
        mAccount = mApp.account(mApp.newAccount());
        return mApp.logIn(mAccount.login).get();
    }

    @Test
    public void uploadPictureThroughThePicker() throws Exception {
        Media.sFiles.clear();
        RootActivity root = open();
        Uri picked = media("DCIM/photo.jpg", 70000);
        assertEquals("image/*", pick(root, 0, picked));
        ServiceController<UploadService> service = upload(1);
        assertUploaded(mAccount.rootId, Media.sFiles.get(0));
        DownloadTest.finish(service, "Upload Service", 1);
        // Notification 1 carries the summary once the service ends.
        assertEquals("1 of 1 files uploaded", DownloadTest.text(DownloadTest.notification(1)));
        // The list reloads after the upload
        AppRule.waitFor(() -> root.mCurrentFolder.getContents().size() == 1);
    }


    @Test
    public void uploadFilesThroughUploadActivity() throws Exception {
        Media.sFiles.clear();
        RootActivity root = open();
        media("Docs/one.txt", 3000);
        media("Docs/two.bin", 150000);
        AppRule.clickMenu(root, R.id.menu_upload);
        // Choice 3 opens UploadActivity instead of the system picker.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        Intent intent = shadowOf(root).getNextStartedActivity();
        UploadActivity browse = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        ListView list = browse.findViewById(R.id.listview);
        // Docs is entered first, then both files are clicked to select them; OK then queues one
        // upload per file.
        shadowOf(list).performItemClick(list.getPositionForView(AppRule.row(list, "Docs")));
        shadowOf(list).performItemClick(list.getPositionForView(AppRule.row(list, "one.txt")));
        shadowOf(list).performItemClick(list.getPositionForView(AppRule.row(list, "two.bin")));
        AppRule.click(browse.findViewById(R.id.button_ok));
        assertTrue(browse.isFinishing());
        // Two intents, one per selected file.
        ServiceController<UploadService> service = upload(2);
        assertUploaded(mAccount.rootId, Media.sFiles.get(0));
        assertUploaded(mAccount.rootId, Media.sFiles.get(1));
        DownloadTest.finish(service, "Upload Service", 2);
        assertEquals("2 of 2 files uploaded", DownloadTest.text(DownloadTest.notification(1)));
    }

    @Test
    public void uploadFilesSharedFromOtherApps() throws Exception {
        Media.sFiles.clear();
        open();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, media("DCIM/a.jpg", 5000));
        ArrayList<Uri> several = new ArrayList<Uri>(Arrays.asList(media("DCIM/b.jpg", 6000), media("DCIM/c.jpg", 7000)));
        Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, several);
        for (Intent shared : new Intent[] {send, sendMultiple}) {
            List<ResolveInfo> targets = mApp.app().getPackageManager().queryIntentActivities(shared, 0);
            // Both share actions must resolve to FileMoveActivity, and only the first match is
            // used.
            assertEquals(FileMoveActivity.class.getName(), targets.get(0).activityInfo.name);
            shared.setClassName(mApp.app(), targets.get(0).activityInfo.name);
            FileMoveActivity move = Robolectric.buildActivity(FileMoveActivity.class, shared).setup().get();
            // Paste is pressed only after the app's folder tree has loaded.
            AppRule.waitFor(() -> mApp.app().mAllFolders != null);
            AppRule.click(move.findViewById(R.id.button_paste));
            assertTrue(move.isFinishing());
        }
        // Three intents from two shares: the single send gives one and the multiple send gives one
        // per Uri.
        ServiceController<UploadService> service = upload(3);
        for (File file : Media.sFiles) {
            assertUploaded(mAccount.rootId, file);
        }
        DownloadTest.finish(service, "Upload Service", 3);
        assertEquals("3 of 3 files uploaded", DownloadTest.text(DownloadTest.notification(1)));
    }

    @Test
    public void fileSizeAndFreeSpaceErrors() throws Exception {
        Media.sFiles.clear();
        RootActivity root = open();
        // One byte over the stub's MAX_FILE_SIZE.
        pick(root, 0, media("DCIM/big.jpg", (int) RemoteServiceStub.MAX_FILE_SIZE + 1));
        ServiceController<UploadService> service = upload(1);
        AppRule.waitFor(() -> DownloadTest.notification(2) != null);
        // Errors go to notification 2, with the limit in K and the file name.
        assertEquals("The file is too big (maximum 1024.0K): big.jpg", DownloadTest.text(DownloadTest.notification(2)));
        DownloadTest.finish(service, "Upload Service", 1);
        // No summary notification is left after a refused file.
        assertNull(DownloadTest.notification(1));

        // A file of QUOTA - 1000 bytes leaves exactly 1000 bytes free, and song.mp3 is 1001 bytes,
        // one too many.
        mApp.stub.addFile(mAccount, mAccount.rootId, "full.bin", new byte[(int) (RemoteServiceStub.QUOTA - 1000)]);
        assertEquals("audio/*", pick(root, 2, media("Music/song.mp3", 1001)));
        service = upload(1);
        AppRule.waitFor(() -> DownloadTest.text(DownloadTest.notification(2)).contains("song.mp3"));
        assertEquals("Not enough space in your account (1000 bytes free): song.mp3", DownloadTest.text(DownloadTest.notification(2)));
        DownloadTest.finish(service, "Upload Service", 1);
        // Only full.bin remains, so the song was not stored.
        assertEquals(1, mApp.stub.children(mAccount.rootId).size());

        // The media store no longer lists the picked file.
        Uri gone = media("DCIM/gone.jpg", 10);
        // The file is deleted after its Uri is made, so the provider's query returns no row.
        Media.sFiles.get(Media.sFiles.size() - 1).delete();
        pick(root, 0, gone);
        service = upload(1);
        // A file the store no longer lists is reported under the upload security error.
        AppRule.waitFor(() -> DownloadTest.text(DownloadTest.notification(2)).startsWith(root.getString(R.string.upload_security_error)));
        DownloadTest.finish(service, "Upload Service", 1);
        assertEquals(1, mApp.stub.children(mAccount.rootId).size());
    }

    @Test
    public void cancelUploadFromNotification() throws Exception {
        Media.sFiles.clear();
        RootActivity root = open();
        assertEquals("video/*", pick(root, 1, media("Movies/clip.mp4", 90000)));
        // The service stays on its first call while the stand-in is busy
        synchronized (mApp.stub) {
            ServiceController<UploadService> service = upload(1);
            // Notification 0 shows progress; its cancel asks cancel_upload_question and sends an
            // intent back to UploadService.
            assertEquals(UploadService.class.getName(), DownloadTest.cancelFromNotification(0, R.string.cancel_upload_question).getComponent().getClassName());
            service.destroy();
        }
        // Waits for the service's thread, after the lock is released, before the results are
        // checked.
        DownloadTest.join("Upload Service");
        assertTrue(mApp.stub.children(mAccount.rootId).isEmpty());
        assertNull(DownloadTest.notification(0));
        // The summary counts the cancelled file as not uploaded.
        assertEquals("0 of 1 files uploaded", DownloadTest.text(DownloadTest.notification(1)));
    }
}
