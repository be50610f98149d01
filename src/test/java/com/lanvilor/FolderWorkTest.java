/*
 * Drives folder and file operations on RootActivity's list against the remote stub. Each case logs
 * into an account that holds the folder docs and the files old.txt and two.txt, then works the
 * menus, context menus and dialogs. It checks both the list shown (names of mCurrentFolder) and
 * the stub's own contents (serverNames). newFolder and rename fill in and confirm their dialogs
 * and let queued work run before they return. failSecondPage grows the folder past one page and
 * makes the next page fail, so the Retry row's handling can be checked. PlatformDialogs gives
 * Activity.showDialog the device's order of create and prepare.
 */
package com.lanvilor;

import static com.lanvilor.BrowseTest.dialog;
import static com.lanvilor.BrowseTest.local;
import static com.lanvilor.BrowseTest.names;
import static com.lanvilor.BrowseTest.serverNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import remote.RemoteServiceStub;

/**
 * New folder, rename, delete, properties and share, on the file list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderWorkTest.PlatformDialogs.class)
public class FolderWorkTest {
    /**
     * Robolectric's showDialog calls onPrepareDialog before the dialog is created (its views not
     * there yet) and only once; the platform creates it first and prepares it on every show.
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        /**
         * The Activity this shadow is attached to, whose real method is called below.
         */
        @RealObject
        private Activity mActivity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector with @Direct runs Activity's own showDialog and skips this shadow, so
            // the dialog is created before it is prepared, and it is prepared on every show.
            return reflector(Platform.class, mActivity).showDialog(id, args);
        }

        @ForType(Activity.class)
        interface Platform {
            @Direct
            boolean showDialog(int id, Bundle args);
        }
    }

    @Rule
    public AppRule mApp = new AppRule();

    /**
     * These fields are set afresh in logIn before each case.
     */
    private RemoteServiceStub.Account mAccount;
    private long mRootId;
    /**
     * The stub item for old.txt; cases set its download count or read its name after a rename.
     */
    private RemoteServiceStub.Item mFile;
    private RootActivity mRoot;
    /**
     * The file list that RootActivity shows.
     */
    private ListView mList;

    /**
     * The stub is filled before logging in so the first listing already holds all three items.
     */
    @Before
    public void logIn() {
        String login = mApp.newAccount();
        mAccount = mApp.account(login);
        mRootId = mAccount.rootId;
        mApp.stub.createFolder(mAccount, mRootId, "docs");
        mFile = mApp.stub.addFile(mAccount, mRootId, "old.txt", new byte[] {1, 2});
        mApp.stub.addFile(mAccount, mRootId, "two.txt", new byte[] {3});
        mRoot = mApp.logIn(login).get();
        mList = (ListView) mRoot.findViewById(R.id.my_forshared_listview);
    }

    private void newFolder(String name) {
        AppRule.clickMenu(mRoot, R.id.menu_new_folder);
        ((EditText) dialog().findViewById(R.id.folder_name_edit)).setText(name);
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Lets the create request and its list update run before the caller checks.
        AppRule.idleTasks();
    }

    private void rename(String from, String to) {
        AppRule.contextMenu(AppRule.row(mList, from), R.string.context_menu_rename);
        EditText name = (EditText) dialog().findViewById(R.id.EditText01);
        // The rename dialog opens with the current name filled in.
        assertEquals(from, name.getText().toString());
        name.setText(to);
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        AppRule.idleTasks();
    }

    @Test
    public void newFolderFromTheMenu() {
        newFolder("new");
        // The new folder shows only after the create call returns, so the wait comes before the
        // exact checks.
        AppRule.waitFor(() -> names(mRoot.mCurrentFolder).contains("new"));
        // The list and the server hold the same order: docs, new, old.txt, two.txt.
        assertEquals(List.of("docs", "new", "old.txt", "two.txt"), names(mRoot.mCurrentFolder));
        assertEquals(List.of("docs", "new", "old.txt", "two.txt"), serverNames(mApp, mRootId));
        // The success toast puts the new name after the folder_created text.
        assertEquals(mRoot.getString(R.string.folder_created) + ": new", ShadowToast.getTextOfLatestToast());
        AppRule.row(mList, "new");
    }

    /**
     * Gives the folder a second page, reloads, and lets loading that page fail.
     */
    private void failSecondPage() {
        // Adds 25 files, f00.txt to f24.txt (two digits from %02d), bringing the root to 28 items,
        // more than the 20 its first page shows.
        for (int i = 0; i < 25; i++) {
            mApp.stub.addFile(mAccount, mRootId, String.format("f%02d.txt", i), new byte[1]);
        }
        AppRule.clickMenu(mRoot, R.id.menu_reload);
        // Waits for the first page of 20 entries before the next page is made to fail.
        AppRule.waitFor(() -> names(mRoot.mCurrentFolder).size() == 20);
        // Leaves a null Retry row after the 20 loaded entries.
        BrowseTest.failNextPage(mApp, mRoot, mList);
    }

    @Test
    public void newFolderAfterAFailedPageKeepsTheRetryRowLast() {
        failSecondPage();
        newFolder("new");
        AppRule.waitFor(() -> names(mRoot.mCurrentFolder).contains("new"));
        List<String> names = names(mRoot.mCurrentFolder);
        // The new folder takes its place among the loaded entries in name order, not after the
        // Retry row.
        assertEquals(List.of("docs", "new", "f00.txt"), names.subList(0, 3));
        // 20 loaded entries, the new folder and the Retry row make 22, and the Retry row, a null
        // entry, stays last at index 21.
        assertEquals(22, names.size());
        assertEquals(null, names.get(21));
    }

    @Test
    public void newFolderWithATakenOrEmptyName() {
        newFolder("docs");
        // A taken name ends in the folder_exists_error toast.
        AppRule.waitFor(() -> mRoot.getString(R.string.folder_exists_error).equals(ShadowToast.getTextOfLatestToast()));
        newFolder("");
        // An empty name creates nothing and shows no second toast, so there is one toast in all.
        assertEquals(List.of("docs", "old.txt", "two.txt"), names(mRoot.mCurrentFolder));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void renameRenamesTheLocalCopyToo() throws IOException {
        // local gives old.txt a local copy and returns that file.
        File old = local(mApp, "old.txt");
        rename("old.txt", "new.txt");
        AppRule.waitFor(() -> names(mRoot.mCurrentFolder).contains("new.txt"));
        // The stub item itself carries the new name.
        assertEquals("new.txt", mFile.name);
        assertFalse(old.exists());
        // The local copy is renamed within its own directory, not copied.
        assertTrue(new File(old.getParentFile(), "new.txt").exists());
        assertEquals(mRoot.getString(R.string.file_renamed, "old.txt", "new.txt"), ShadowToast.getTextOfLatestToast());
        // An empty name is not sent.
        rename("new.txt", "");
        // The stub name stays the same after the empty rename.
        assertEquals("new.txt", mFile.name);
    }

    @Test
    public void deleteOneAfterConfirming() throws IOException {
        File copy = local(mApp, "old.txt");
        AppRule.contextMenu(AppRule.row(mList, "old.txt"), R.string.context_menu_delete);
        // Delete asks first, and the negative button leaves the file on the server.
        assertEquals(mRoot.getString(R.string.confirm_delete_file), BrowseTest.message(dialog()));
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        AppRule.idleTasks();
        assertTrue(serverNames(mApp, mRootId).contains("old.txt"));

        AppRule.contextMenu(AppRule.row(mList, "old.txt"), R.string.context_menu_delete);
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        AppRule.waitFor(() -> !names(mRoot.mCurrentFolder).contains("old.txt"));
        // The positive button removes the server item and the local copy, with a toast that names
        // the file.
        assertEquals(List.of("docs", "two.txt"), serverNames(mApp, mRootId));
        assertFalse(copy.exists());
        assertEquals(mRoot.getString(R.string.file_deleted, "old.txt"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteSeveralInSelectMode() {
        // menu_delete enters select mode, which adds the single Select all header.
        AppRule.clickMenu(mRoot, R.id.menu_delete);
        assertEquals(1, mList.getHeaderViewsCount());
        View button = mRoot.findViewById(R.id.button_multi_operation);
        // The multi operation button stays disabled until a row is checked.
        assertFalse(button.isEnabled());
        AppRule.row(mList, "docs");
        // The header selects all; then docs is left out.
        BrowseTest.tap(mList, mList.getChildAt(0));
        assertTrue(button.isEnabled());
        // Unchecks docs after select all, leaving old.txt and two.txt checked.
        BrowseTest.tap(mList, AppRule.row(mList, "docs"));
        AppRule.click(button);
        AppRule.waitFor(() -> names(mRoot.mCurrentFolder).size() == 1);
        // Only the two checked files are deleted, so docs alone remains on the server and in the
        // list; the toast counts 2.
        assertEquals(List.of("docs"), serverNames(mApp, mRootId));
        assertEquals(List.of("docs"), names(mRoot.mCurrentFolder));
        // Leaving select mode removes the header again.
        assertEquals(0, mList.getHeaderViewsCount());
        assertEquals(mRoot.getString(R.string.files_deleted, 2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectAllLeavesOutTheRetryRow() {
        failSecondPage();
        AppRule.clickMenu(mRoot, R.id.menu_delete);
        // Scrolls to the top so child indexes line up: child 0 is the header, children 1 to 20 are
        // the loaded rows and child 21 is the Retry row.
        mList.setSelection(0);
        AppRule.row(mList, "docs");
        BrowseTest.tap(mList, mList.getChildAt(21));
        // Tapping the Retry row does not check it.
        assertFalse(mList.isItemChecked(21));
        // The header selects all rows but the Retry row.
        BrowseTest.tap(mList, mList.getChildAt(0));
        AppRule.click(mRoot.findViewById(R.id.button_multi_operation));
        // The 20 loaded rows are deleted, not 21.
        AppRule.waitFor(() -> mRoot.getString(R.string.files_deleted, 20).equals(ShadowToast.getTextOfLatestToast()));
        // 28 items minus 20 deleted leaves 8 on the server.
        assertEquals(8, serverNames(mApp, mRootId).size());
    }

    @Test
    public void propertiesShowDateDownloadsSharedAndLink() {
        // Set on the stub item before the dialog opens, so the dialog must read it back as 3.
        mFile.downloadCount = 3;
        AppRule.contextMenu(AppRule.row(mList, "old.txt"), R.string.context_menu_file_properties);
        // The dialog fills in after loading, and the link field appearing shows that it is done.
        AppRule.waitFor(() -> dialog().findViewById(R.id.EditText01) != null);
        String text = ((TextView) dialog().findViewById(R.id.TextView01)).getText().toString();
        // The text starts with the upload date label.
        assertTrue(text, text.startsWith(mRoot.getString(R.string.file_date_uploaded) + ": "));
        assertTrue(text, text.contains(mRoot.getString(R.string.file_downloaded_count) + ": 3\n"));
        assertTrue(text, text.contains(mRoot.getString(R.string.file_shared) + ": " + mRoot.getString(R.string.button_yes)));
        // The link field holds the stub's download link for the file.
        assertEquals(mFile.downloadLink(), ((EditText) dialog().findViewById(R.id.EditText01)).getText().toString());
    }

    @Test
    public void shareSendsTheLinkToAnotherApp() {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.mail";
        target.activityInfo.name = "org.example.mail.ComposeActivity";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.nonLocalizedLabel = "Mail";
        // One activity registered for text/plain ACTION_SEND gives the share chooser exactly one
        // entry.
        shadowOf(mRoot.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);

        AppRule.contextMenu(AppRule.row(mList, "old.txt"), R.string.context_menu_share);
        ListView targets = (ListView) shadowOf(dialog()).getView();
        assertEquals(1, targets.getAdapter().getCount());
        // Picking the entry sends an explicit ACTION_SEND to that component.
        shadowOf(targets).performItemClick(0);
        Intent sent = shadowOf(mRoot).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.mail.ComposeActivity", sent.getComponent().getClassName());
        assertEquals(mRoot.getString(R.string.sharing_title, "old.txt"), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text carries both the file name and its download link.
        assertEquals(mRoot.getString(R.string.sharing_text, "old.txt", mFile.downloadLink()), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
