/*
 * Robolectric tests of the RootActivity file list against RemoteServiceStub, run through AppRule.
 * Each test makes a fresh account, fills it on the stub, logs in and checks mCurrentFolder and the
 * laid-out rows. Background loading is asynchronous, so every check after a tap, scroll or reload
 * waits with AppRule.waitFor. The tests cover sort order, entering a folder and going back,
 * reloading, the auto refresh setting, paging, retrying a failed page, and refreshing an empty
 * folder.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilor.common.RemoteFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import remote.RemoteServiceStub;

/**
 * Browsing the file list; also the small helpers the other tests of the folder jobs share.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * JUnit runs the rule's before() ahead of each test, so each test gets a new stub and a
     * mounted external storage.
     */
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * A folder's contents can hold null entries for rows not yet loaded. They stay null in the
     * result so that waits can check for them.
     */
    static List<String> names(RemoteFile folder) {
        List<String> names = new ArrayList<String>();
        for (RemoteFile file : folder.getContents()) {
            names.add(file == null ? null : file.getName());
        }
        return names;
    }

    /**
     * Names are read straight from the stub, as the server side holds them, so they can be
     * compared with what the app shows.
     */
    static List<String> serverNames(AppRule app, long folderId) {
        return app.stub.children(folderId).stream().map(item -> item.name).toList();
    }

    /**
     * Makes a local copy under the user's files folder, as a download leaves it.
     */
    public static File local(AppRule app, String path) throws IOException {
        // The path is the user files folder followed directly by "My files/" and the relative
        // path, the same shape as DownloadTest.local.
        File file = new File(app.app().getUserFilesDir() + "My files/" + path);
        // mkdirs creates every missing level of a nested path such as "Docs/Inner/x.txt".
        file.getParentFile().mkdirs();
        // The file is left empty, which is enough for the app's checks on whether a local copy
        // exists.
        new FileOutputStream(file).close();
        return file;
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }


    /**
     * The position and id come from the row itself, as a real tap would pass them, and pending
     * background tasks then run.
     */
    static void tap(AbsListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppRule.idleTasks();
    }

    /**
     * The layout pass at 480 by 800 is what brings the last rows on screen. The paging tests rely
     * on it to make the list ask for its next page.
     */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * The returned editor changes nothing until the caller commits it.
     */
    private SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(mApp.app()).edit();
    }

    /**
     * Scrolls to the end while the password was changed elsewhere, so the service refuses the next
     * page and the list keeps its Retry row; then the password is right again.
     */
    static void failNextPage(AppRule app, RootActivity root, ListView list) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app.app());
        // A wrong saved password makes the next page request fail.
        settings.edit().putString("account_password", "old").commit();
        scrollToEnd(list);
        AppRule.waitFor(() -> root.mCurrentFolder.mGetNextFailed);
        // The password is restored only after the failure flag is seen, so a later Retry succeeds.
        settings.edit().putString("account_password", "secret").commit();
    }

    /**
     * Folder "b" is made before "a", and "z.txt" before "c.txt", so a correct order shows the list
     * is sorted by name and not by creation order.
     */
    @Test
    public void foldersFirstThenFilesEnterBackReloadAndAutoRefresh() {
        String login = mApp.newAccount();
        RemoteServiceStub.Account account = mApp.account(login);
        mApp.stub.createFolder(account, account.rootId, "b");
        long a = mApp.stub.createFolder(account, account.rootId, "a");
        mApp.stub.addFile(account, account.rootId, "z.txt", new byte[3]);
        mApp.stub.addFile(account, account.rootId, "c.txt", new byte[3]);
        mApp.stub.addFile(account, a, "inner.txt", new byte[3]);
        RootActivity root = mApp.logIn(login).get();
        ListView list = (ListView) root.findViewById(R.id.my_forshared_listview);
        assertEquals(List.of("a", "b", "c.txt", "z.txt"), names(root.mCurrentFolder));
        // Folder "a" holds one file, so its second line reads "1 files".
        assertEquals("1 files", ((TextView) AppRule.row(list, "a").findViewById(R.id.secondLine)).getText().toString());

        tap(list, AppRule.row(list, "a"));
        AppRule.waitFor(() -> names(root.mCurrentFolder).contains("inner.txt"));
        assertEquals("a", root.getTitle().toString());
        AppRule.row(list, "inner.txt");
        // Back from the subfolder returns to the same root folder object.
        root.onBackPressed();
        assertSame(root.mRootFolder, root.mCurrentFolder);
        assertEquals(root.getString(R.string.files_title), root.getTitle().toString());
        AppRule.idleTasks();

        mApp.stub.addFile(account, account.rootId, "d.txt", new byte[3]);
        // Reload picks up "d.txt", which was added on the server after the list was loaded.
        AppRule.clickMenu(root, R.id.menu_reload);
        AppRule.waitFor(() -> names(root.mCurrentFolder).contains("d.txt"));
        assertEquals(List.of("a", "b", "c.txt", "d.txt", "z.txt"), names(root.mCurrentFolder));
        AppRule.row(list, "d.txt");

        // With auto refresh off, a folder opened before shows what it showed.
        mApp.stub.addFile(account, a, "new.txt", new byte[3]);
        // Auto refresh is turned off before the tap. The folder then shows the contents it loaded
        // earlier, so "new.txt" is missing and no wait is needed.
        settings().putBoolean("auto_refresh_preference", false).commit();
        tap(list, AppRule.row(list, "a"));
        assertEquals(List.of("inner.txt"), names(root.mCurrentFolder));
    }

    @Test
    public void pagesOfTwentyLoadAsTheListScrolls() {
        // 45 files arrive as 20 + 20 + 5, so the first page holds f00 to f19 and scrolling must
        // load the rest.
        String login = mApp.newAccount();
        RemoteServiceStub.Account account = mApp.account(login);
        List<String> all = new ArrayList<String>();
        for (int i = 0; i < 45; i++) {
            // The zero padding keeps name order equal to creation order, so f09 sorts before f10.
            all.add(String.format("f%02d.txt", i));
            mApp.stub.addFile(account, account.rootId, all.get(i), new byte[1]);
        }
        RootActivity root = mApp.logIn(login).get();
        ListView list = (ListView) root.findViewById(R.id.my_forshared_listview);
        assertEquals(all.subList(0, 20), names(root.mCurrentFolder));
        while (!root.mCurrentFolder.reachedEndOfFolder()) {
            int shown = root.mCurrentFolder.getContents().size();
            scrollToEnd(list);
            // Each pass waits until the list grows and no null rows are left.
            AppRule.waitFor(() -> root.mCurrentFolder.getContents().size() > shown && !names(root.mCurrentFolder).contains(null));
        }
        assertEquals(all, names(root.mCurrentFolder));
        AppRule.idleTasks();
        // Once the end is reached, the adapter holds exactly the 45 files and no extra row.
        assertEquals(45, list.getAdapter().getCount());
    }

    @Test
    public void failedPageOffersRetry() {
        String login = mApp.newAccount();
        RemoteServiceStub.Account account = mApp.account(login);
        for (int i = 0; i < 30; i++) {
            mApp.stub.addFile(account, account.rootId, String.format("f%02d.txt", i), new byte[1]);
        }
        RootActivity root = mApp.logIn(login).get();
        ListView list = (ListView) root.findViewById(R.id.my_forshared_listview);
        failNextPage(mApp, root, list);
        // Scrolling again brings the retry row into view as the last child.
        scrollToEnd(list);
        View next = list.getChildAt(list.getChildCount() - 1);
        assertEquals(root.getString(R.string.network_error), ((TextView) next.findViewById(R.id.TextView01)).getText().toString());
        AppRule.click(next.findViewById(R.id.Button01));
        AppRule.waitFor(() -> root.mCurrentFolder.reachedEndOfFolder() && root.mCurrentFolder.getContents().size() == 30);
        assertFalse(names(root.mCurrentFolder).contains(null));
    }

    @Test
    public void anEmptyFolderAskedForItsNextPageStaysEmpty() {
        RootActivity root = mApp.logIn(mApp.newAccount()).get();
        RemoteFile folder = root.mCurrentFolder;
        assertTrue(folder.refresh(root, mApp.app().getForSharedSoap(), true, false));
        // A new refresh is taken once the first one has ended.
        AppRule.waitFor(() -> folder.refresh(root, mApp.app().getForSharedSoap(), false, false));
        AppRule.idleTasks();
        // The refresh leaves the folder empty, with no null rows.
        assertEquals(List.of(), names(folder));
    }
}
