/*
 * Drives the downloads screen under Robolectric against the remote stub. Each case makes an
 * account, logs in, places files on the stub and as local copies with put, then opens the screen
 * from the file list's menu with openDownloads. names waits for a list adapter other than the one
 * passed in and reads the file names from it. A caller that captures the adapter before a re-sort
 * or delete therefore reads the new list, not the stale one. ExportTest shares these static
 * helpers, since it starts from the same screen.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvilor.common.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import remote.RemoteServiceStub;

/**
 * The downloads screen (menu Downloads of the file list): local files listed, sorted four ways
 * with the choice remembered, opened, deleted one and several.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Supplies the stub server, the accounts and the login that every case here uses.
     */
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * A file in the account's root with the local copy a download leaves (logging in clears local
     * files, so this comes after), modified at that time.
     */
    public static File put(AppRule app, String login, String name, byte[] data, long time) throws IOException {
        RemoteServiceStub.Account account = app.account(login);
        app.stub.addFile(account, account.rootId, name, data);
        // The local path is the user files directory directly followed by the root item's name,
        // the same layout MoveTest reads as "My files/".
        File local = new File(app.app().getUserFilesDir() + app.stub.item(account.rootId).name + "/" + name);
        FileUtils.writeByteArrayToFile(local, data);
        // The newest-first order reads this time: b.txt (2000000009000) comes before a.mp3
        // (2000000000000), which comes before c.png (1000000000000).
        local.setLastModified(time);
        return local;
    }

    /**
     * Opens the downloads screen from the file list's menu and waits for its list.
     */
    public static ActivityController<DownloadsActivity> openDownloads(Activity root) {
        // The item breaks out of its case, so the menu reports it unhandled.
        AppRule.clickMenu(root, R.id.menu_downloads);
        // Robolectric records the start instead of launching it, so the screen is built from the
        // recorded intent, and setup() takes it through create, start and resume.
        Intent intent = shadowOf(root).getNextStartedActivityForResult().intent;
        ActivityController<DownloadsActivity> downloads = Robolectric.buildActivity(DownloadsActivity.class, intent).setup();
        // With null as the old adapter, this only waits for the first list to be set.
        names(downloads.get(), null);
        return downloads;
    }

    /**
     * The names listed once the list other than old is shown.
     */
    public static List<String> names(Activity downloads, ListAdapter old) {
        ListView list = list(downloads);
        // Any adapter passes when old is null; otherwise the wait holds until a new adapter
        // replaces the captured one, which the sort and export cases rely on.
        AppRule.waitFor(() -> list.getAdapter() != null && list.getAdapter() != old);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a DownloadsActivity.ExtendedFile, and only the name of its wrapped File
            // is compared.
            names.add(((DownloadsActivity.ExtendedFile) list.getAdapter().getItem(i)).getFile().getName());
        }
        return names;
    }

    public static ListView list(Activity downloads) {
        return (ListView) downloads.findViewById(R.id.downloads_listview);
    }

    public static void tap(ListView list, String name) {
        android.view.View row = AppRule.row(list, name);
        // performItemClick needs the row's adapter position, not its child index, so the position
        // is looked up from the view; idleTasks then lets the click's queued work run before the
        // caller checks.
        list.performItemClick(row, list.getPositionForView(row), 0);
        AppRule.idleTasks();
    }

    @Test
    public void listsSortsOpensAndDeletes() throws IOException {
        String login = mApp.newAccount();
        ActivityController<RootActivity> root = mApp.logIn(login);
        File a = put(mApp, login, "a.mp3", new byte[300], 2000000000000L);
        File b = put(mApp, login, "b.txt", new byte[200], 2000000009000L);
        File c = put(mApp, login, "c.png", new byte[100], 1000000000000L);

        DownloadsActivity downloads = openDownloads(root.get()).get();
        // Newest first until another order is chosen; then type, name and size.
        String[][] orders = {{"b.txt", "a.mp3", "c.png"}, {"a.mp3", "c.png", "b.txt"}, {"a.mp3", "b.txt", "c.png"}, {"c.png", "b.txt", "a.mp3"}};
        assertEquals(Arrays.asList(orders[0]), names(downloads, null));
        // Choice i of the sort dialog must give orders[i]: 0 newest first, 1 by type (mp3, png,
        // txt), 2 by name, 3 by size ascending (c.png 100, b.txt 200, a.mp3 300 bytes).
        for (int i = 0; i < 4; i++) {
            // Menu item 1 opens the sort choice dialog, which the next lines take as the latest
            // dialog.
            AppRule.clickMenu(downloads, 1);
            // This is captured before the choice so that names waits for the re-sorted adapter.
            ListAdapter old = list(downloads).getAdapter();
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(i);
            assertEquals(Arrays.asList(orders[i]), names(downloads, old));
        }

        downloads.finish();
        // The loop's last choice was size, so the reopened screen must still show orders[3].
        downloads = openDownloads(root.get()).get();
        assertEquals(Arrays.asList(orders[3]), names(downloads, null));
        tap(list(downloads), "b.txt");
        Intent view = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Tapping a row sends ACTION_VIEW with the file's own URI and a MIME type, here text/plain
        // for .txt.
        assertEquals(Uri.fromFile(b), view.getData());
        assertEquals("text/plain", view.getType());

        AppRule.contextMenu(AppRule.row(list(downloads), "a.mp3"), R.string.context_menu_delete_from_downloads);
        assertFalse(a.exists());
        // The most recent broadcast must announce the removal.
        assertEquals(DownloadsActivity.ACTION_REMOVED_DOWNLOADED_FILE, AppRule.shadowApp().getBroadcastIntents().get(AppRule.shadowApp().getBroadcastIntents().size() - 1).getAction());
        // The size order holds after a delete: c.png (100) then b.txt (200).
        assertEquals(Arrays.asList("c.png", "b.txt"), names(downloads, null));

        // Menu item 0 puts the list into select mode.
        AppRule.clickMenu(downloads, 0);
        ListView list = list(downloads);
        // The returned row is unused; the call makes sure rows are on screen before getChildAt(0)
        // reads the header.
        AppRule.row(list, "b.txt");
        // The header row, Select all.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // In this mode the multi operation button deletes every checked file.
        AppRule.click(downloads.findViewById(R.id.button_multi_operation));
        assertFalse(b.exists() || c.exists());
        // Both remaining files go, leaving an empty adapter.
        assertEquals(0, list(downloads).getAdapter().getCount());
    }

    @Test
    public void deletingALocalCopyClearsItsMarkInTheFileList() throws IOException {
        String login = mApp.newAccount();
        // The file is added before logging in, so the first listing holds invoice.pdf as its only
        // item, read below with get(0).
        mApp.stub.addFile(mApp.account(login), mApp.account(login).rootId, "invoice.pdf", new byte[] {1});
        ActivityController<RootActivity> root = mApp.logIn(login);
        BrowseTest.local(mApp, "invoice.pdf");
        // After the download broadcast the file list marks items that have a local copy, and the
        // wait below holds until invoice.pdf is marked.
        mApp.app().sendBroadcast(new Intent(DownloadService.ACTION_FILE_DOWNLOADED));
        RemoteFile invoice = root.get().mCurrentFolder.getContents().get(0);
        AppRule.waitFor(() -> invoice.mDownloaded);
        // As from the download notification: the file list is not resumed after this screen.
        DownloadsActivity downloads = openDownloads(root.get()).get();
        AppRule.contextMenu(AppRule.row(list(downloads), "invoice.pdf"), R.string.context_menu_delete_from_downloads);
        // The mark must clear while the file list stays paused, so clearing it cannot depend on a
        // resume.
        AppRule.waitFor(() -> !invoice.mDownloaded);
    }

    @Test
    public void deleteOfAVanishedFileSaysSo() throws IOException {
        String login = mApp.newAccount();
        ActivityController<RootActivity> root = mApp.logIn(login);
        File a = put(mApp, login, "a.mp3", new byte[300], 2000000000000L);
        DownloadsActivity downloads = openDownloads(root.get()).get();
        // The file disappears after the screen has built its list.
        a.delete();
        AppRule.contextMenu(AppRule.row(list(downloads), "a.mp3"), R.string.context_menu_delete_from_downloads);
        // The failure toast puts the file's name and a colon before the failure text.
        assertEquals("a.mp3: " + downloads.getString(R.string.delete_local_file_failed), ShadowToast.getTextOfLatestToast());
        // The row stays, since nothing was deleted.
        assertEquals(Arrays.asList("a.mp3"), names(downloads, null));
    }
}
