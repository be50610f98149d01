/*
 * Tracks the percentages that the download and upload services write into their notifications, and
 * the progress dialog of a tap download. percents reads back every value set on the
 * R.id.upload_percents view through RemoteViews' private action list. field walks the class chain
 * to reach the fields of those actions, and assertSteps checks the shape of the sequence. The
 * single test runs a download, an upload and a tap download one after another on files added to
 * the AppRule's account, and waits for each service to stop before reading its notification.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import remote.RemoteServiceStub;

/**
 * Progress counting: the services post a new percentage only when it grew by a whole step, and the
 * tap download counts its dialog in KiB.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    @Rule
    public AppRule mApp = new AppRule();

    /** Every percentage the notification's view was given, in order. */
    static List<Integer> percents(int notification) throws Exception {
        List<Integer> result = new ArrayList<Integer>();
        // RemoteViews records each setter call as an action in its private mActions list, so
        // reading that list in order replays every text the view was given.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (List<?>) actions.get(DownloadTest.notification(notification).contentView)) {
            // Integer.valueOf on the left compares by value with the boxed mViewId, and actions
            // for other views are skipped.
            if (Integer.valueOf(R.id.upload_percents).equals(field(action, "mViewId"))) {
                // The text carries a percent sign, for example "42%", and removing it leaves the
                // number to parse.
                result.add(Integer.parseInt(field(action, "mValue").toString().replace("%", "")));
            }
        }
        return result;
    }

    /**
     * Looks in the object's own class and then in each superclass, so a field declared in a parent
     * class is found too. Gives null when no class in the chain has the field.
     */
    static Object field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field.get(object);
                }
            }
        }
        return null;
    }

    /** After the two 0% of the start, each posted percentage is a whole step above the last, up to 100. */
    static void assertSteps(List<Integer> percents) {
        assertEquals(Integer.valueOf(0), percents.get(0));
        assertEquals(Integer.valueOf(0), percents.get(1));
        for (int i = 2; i < percents.size(); i++) {
            assertTrue(percents.toString(), percents.get(i) > percents.get(i - 1));
        }
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
        // More than five values shows that progress was posted in between, not only 0, 0 and 100.
        assertTrue(percents.toString(), percents.size() > 5);
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Fills the buffer with the repeating pattern 0..250, so the content is not all one
            // value.
            data[i] = (byte) (i % 251);
        }
        return data;
    }

    @Test
    public void percentageSteps() throws Exception {
        // UploadTest.Media.sFiles is static, so it is cleared here to keep files picked by earlier
        // tests out of this upload.
        UploadTest.Media.sFiles.clear();
        RemoteServiceStub.Account account = mApp.account(mApp.newAccount());
        mApp.stub.addFile(account, account.rootId, "big.bin", bytes(1500000));
        // 300 KiB plus 10 bytes, used to show that the dialog counts whole KiB.
        mApp.stub.addFile(account, account.rootId, "mid.txt", bytes(300 * 1024 + 10));
        mApp.stub.addFile(account, account.rootId, "empty.txt", new byte[0]);
        RootActivity root = mApp.logIn(account.login).get();
        ListView list = root.findViewById(R.id.my_forshared_listview);

        AppRule.contextMenu(AppRule.row(list, "big.bin"), R.string.context_menu_download);
        ServiceController<DownloadService> download = AppRule.runService(DownloadService.class, AppRule.shadowApp().getNextStartedService());
        // The service calls stopSelf with start id 1 once the first download job has finished, so
        // the notification is complete when it is read.
        AppRule.waitFor(() -> shadowOf(download.get()).getStopSelfId() == 1);
        assertSteps(percents(10));
        // An empty file is 100% at once
        AppRule.contextMenu(AppRule.row(list, "empty.txt"), R.string.context_menu_download);
        // The second request goes to the same service instance with start id 2, and its finish
        // then closes the whole batch.
        download.withIntent(AppRule.shadowApp().getNextStartedService()).startCommand(0, 2);
        AppRule.waitFor(() -> DownloadTest.local("empty.txt").exists());
        DownloadTest.finish(download, "Download Service", 2);
        assertEquals("2 of 2 files downloaded", DownloadTest.text(DownloadTest.notification(11)));

        UploadTest.pick(root, 0, UploadTest.media("DCIM/up.jpg", 900000));
        ServiceController<UploadService> upload = UploadTest.upload(1);
        AppRule.waitFor(() -> shadowOf(upload.get()).getStopSelfId() == 1);
        List<Integer> sent = percents(0);
        // The last 100% tells the bytes are sent and the service confirms them
        assertEquals(Integer.valueOf(100), sent.remove(sent.size() - 1));
        assertSteps(sent);
        DownloadTest.finish(upload, "Upload Service", 1);

        shadowOf(list).performItemClick(list.getPositionForView(AppRule.row(list, "mid.txt")));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        AppRule.waitFor(() -> DownloadTest.local("mid.txt").exists());
        // (300 × 1024 + 10) bytes counted in KiB is 300, with the 10 extra bytes dropped, both for
        // the maximum and for the final progress.
        assertEquals(300, dialog.getMax());
        assertEquals(300, dialog.getProgress());
    }
}
