/*
 * Robolectric tests of downloads and of opening files by a tap, against RemoteServiceStub. The app
 * calls startService for each download, but the tests create and start DownloadService themselves
 * with AppRule.runService, feeding it each recorded intent with the next start id. finish then
 * waits for the service to stop itself, destroys it and joins its worker thread before the
 * notifications are checked. Notification 10 shows progress and is gone after the service ends,
 * and notification 11 holds the summary text. Files land under the user files folder and are
 * checked there.
 */
package com.lanvilor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilor.media.ImageActivity;
import com.lanvilor.media.MediaPlayerService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import remote.RemoteServiceStub;

/**
 * Jobs 11 and 12: downloads through DownloadService and its notification, and files opened by a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * account() sets this field and open() reads it, so each test calls account() first.
     */
    private RemoteServiceStub.Account mAccount;
    private ListView mList;

    /** A new account with these root files (name, bytes, ...). */
    void account(Object... files) {
        mAccount = mApp.account(mApp.newAccount());
        // The arguments come in name and bytes pairs, hence the step of 2.
        for (int i = 0; i < files.length; i += 2) {
            mApp.stub.addFile(mAccount, mAccount.rootId, (String) files[i], (byte[]) files[i + 1]);
        }
    }

    /** Logs the account in; returns its file list. */
    RootActivity open() {
        RootActivity root = mApp.logIn(mAccount.login).get();
        mList = root.findViewById(R.id.my_forshared_listview);
        return root;
    }

    /**
     * Unlike BrowseTest.local, this only builds the path and creates nothing.
     */
    static File local(String path) {
        return new File(((AndroidApp) RuntimeEnvironment.getApplication()).getUserFilesDir() + "My files/" + path);
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into "null" rather than throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Lets the service end as Android ends it once its last start is handled, and waits for its worker. */
    static void finish(ServiceController<?> service, String worker, int starts) throws InterruptedException {
        // The service stops itself with the id of its last handled start, so a count of 2 means
        // both starts were handled.
        AppRule.waitFor(() -> shadowOf(service.get()).getStopSelfId() == starts);
        service.destroy();
        join(worker);
    }

    /** Waits for the worker thread of a destroyed IntentService to end. */
    static void join(String worker) throws InterruptedException {
        // An IntentService names its worker thread "IntentService[name]". If no such thread
        // exists, the loop passes without checking anything.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[" + worker + "]")) {
                thread.join(20000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** Taps the progress notification, sees the question and answers Yes; returns the intent of the service stopped. */
    static Intent cancelFromNotification(int id, int question) throws Exception {
        // The progress notification's content intent opens the cancel screen, which is then built
        // from the intent Robolectric recorded.
        AppRule.waitFor(() -> notification(id) != null);
        notification(id).contentIntent.send();
        Intent cancel = AppRule.shadowApp().getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(CancelLoadingServiceActivity.class, cancel).setup().get();
        assertEquals(activity.getString(question), ((TextView) activity.findViewById(R.id.text)).getText().toString());
        AppRule.click(activity.findViewById(R.id.button_yes));
        assertTrue(activity.isFinishing());
        return AppRule.shadowApp().getNextStoppedService();
    }

    @Test
    public void downloadFileFromContextMenu() throws Exception {
        byte[] data = "hello download".getBytes();
        account("a.txt", data);
        open();
        AppRule.contextMenu(AppRule.row(mList, "a.txt"), R.string.context_menu_download);
        // runService builds the service from the recorded intent and starts it with start id 1.
        ServiceController<DownloadService> service = AppRule.runService(DownloadService.class, AppRule.shadowApp().getNextStartedService());
        AppRule.waitFor(() -> local("a.txt").exists());
        assertArrayEquals(data, Files.readAllBytes(local("a.txt").toPath()));
        AppRule.waitFor(() -> AppRule.row(mList, "a.txt").findViewById(R.id.downloaded).getVisibility() == View.VISIBLE);
        finish(service, "Download Service", 1);
        // After the single download, the progress notification is gone and the summary counts it.
        assertNull(notification(10));
        assertEquals("1 of 1 files downloaded", text(notification(11)));
        // The server records the download against the file.
        assertEquals(1, mApp.stub.children(mAccount.rootId).get(0).downloadCount);
    }

    @Test
    public void downloadSeveralThroughMenuAndAFolder() throws Exception {
        account("a.txt", "one".getBytes(), "b.txt", "two".getBytes(), "c.txt", "three".getBytes());
        long folder = mApp.stub.createFolder(mAccount, mAccount.rootId, "Docs");
        mApp.stub.addFile(mAccount, mApp.stub.createFolder(mAccount, folder, "Inner"), "d.txt", "four".getBytes());
        RootActivity root = open();
        // Download mode: the header row comes first, then Docs, a.txt, b.txt, c.txt
        AppRule.clickMenu(root, R.id.menu_download);
        // Rows 2 and 4 are a.txt and c.txt, so b.txt stays unchecked and must not be downloaded.
        shadowOf(mList).performItemClick(2);
        shadowOf(mList).performItemClick(4);
        AppRule.click(root.findViewById(R.id.button_multi_operation));
        ServiceController<DownloadService> service = AppRule.runService(DownloadService.class, AppRule.shadowApp().getNextStartedService());
        // The second checked file comes as a second start intent, delivered to the same service as
        // start id 2.
        service.withIntent(AppRule.shadowApp().getNextStartedService()).startCommand(0, 2);
        AppRule.waitFor(() -> local("a.txt").exists() && local("c.txt").exists());
        assertFalse(local("b.txt").exists());
        finish(service, "Download Service", 2);
        assertEquals("2 of 2 files downloaded", text(notification(11)));

        AppRule.contextMenu(AppRule.row(mList, "Docs"), R.string.context_menu_download);
        service = AppRule.runService(DownloadService.class, AppRule.shadowApp().getNextStartedService());
        // Handling the folder's intent leads to one more startService, and the test waits for it
        // before feeding it in as start 2.
        AppRule.waitFor(() -> AppRule.shadowApp().peekNextStartedService() != null);
        service.withIntent(AppRule.shadowApp().getNextStartedService()).startCommand(0, 2);
        // The folder tree is rebuilt locally, so the nested file lands under Docs/Inner.
        AppRule.waitFor(() -> local("Docs/Inner/d.txt").exists());
        finish(service, "Download Service", 2);
        // Only the nested file is counted, which gives 1 of 1.
        assertEquals("1 of 1 files downloaded", text(notification(11)));
    }

    @Test
    public void cancelDownloadFromNotification() throws Exception {
        account("a.txt", "bytes".getBytes());
        open();
        AppRule.contextMenu(AppRule.row(mList, "a.txt"), R.string.context_menu_download);
        // The service stays on its first call while the stand-in is busy
        synchronized (mApp.stub) {
            ServiceController<DownloadService> service = AppRule.runService(DownloadService.class, AppRule.shadowApp().getNextStartedService());
            assertEquals(DownloadService.class.getName(), cancelFromNotification(10, R.string.cancel_download_question).getComponent().getClassName());
            // The service is destroyed while the stub is still held, so its first call cannot have
            // finished.
            service.destroy();
        }
        // The worker is joined only after the stub is released, so the blocked call can return.
        join("Download Service");
        assertFalse(local("a.txt").exists());
        assertNull(notification(10));
        // The cancelled download counts in the summary as 0 of 1.
        assertEquals("0 of 1 files downloaded", text(notification(11)));
    }

    @Test
    public void tapDownloadsThenOpensTheImageViewer() throws Exception {
        byte[] png = SyncTest.png();
        account("pic.png", png);
        RootActivity root = open();
        // The only file is at position 0. The tap downloads it first and then opens the viewer on
        // the local copy.
        shadowOf(mList).performItemClick(0);
        AppRule.waitFor(() -> local("pic.png").exists());
        assertArrayEquals(png, Files.readAllBytes(local("pic.png").toPath()));
        Intent view = shadowOf(root).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(Uri.fromFile(local("pic.png")), view.getData());
    }

    @Test
    public void tapOpensThePlayerAnotherAppOrCantView() throws Exception {
        account("song.mp3", "ID3".getBytes(), "doc.pdf", "%PDF".getBytes());
        RootActivity root = open();
        // A local copy opens at once
        local("").mkdirs();
        Files.write(local("song.mp3").toPath(), "ID3".getBytes());
        shadowOf(mList).performItemClick(1);
        Intent play = AppRule.shadowApp().getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(local("song.mp3")), play.getData());

        shadowOf(mList).performItemClick(0);
        AppRule.waitFor(() -> local("doc.pdf").exists());
        // The PDF is opened in another app through ACTION_VIEW with its MIME type.
        Intent other = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("application/pdf", other.getType());

        // With activity checking on, no app handles the PDF view intent, so the same tap, now on a
        // local copy, shows the file_view_failed dialog.
        AppRule.shadowApp().checkActivities(true);
        shadowOf(mList).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(root.getString(R.string.file_view_failed), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void invalidLinkPageShowsAnError() throws Exception {
        account("a.txt", "bytes".getBytes());
        open();
        // Renamed elsewhere: the listed link names no file any more
        mApp.stub.children(mAccount.rootId).get(0).name = "b.txt";
        shadowOf(mList).performItemClick(0);
        // The progress dialog is shown first and is then replaced by the error dialog.
        AppRule.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.app().getString(R.string.file_downloading_wrong_link), shadowOf(dialog).getMessage().toString());
        assertFalse(local("a.txt").exists());
        // The cache folder must hold exactly one entry after the failed download.
        assertEquals(0, new File(mApp.app().getUserCacheDir()).list().length - 1);
    }
}
