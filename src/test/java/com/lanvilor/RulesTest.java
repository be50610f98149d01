/*
 * Checks the data rules under the account and folder code. It covers how RemoteFile sorts, how a
 * reload merges the server's listing into the folder on screen, and how AndroidApp keeps its
 * loaded folder tree in step with folder events. It also covers how error texts turn into messages
 * and how the saved state restores the tree. item builds detached RemoteFile objects for the tests
 * that need no server. The other tests go through the AppRule's account and a logged-in
 * RootActivity, and use named, which fails the test at once when a name is missing.
 */
package com.lanvilor;

import static com.lanvilor.BrowseTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.lanvilor.common.RemoteFile;
import com.lanvilor.login.LoginActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import remote.RemoteServiceStub;

/**
 * The rules the account and folder jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * Fills in id, name, kind and parent id directly. The result has no parent object and no
     * contents.
     */
    private static RemoteFile item(long id, String name, boolean directory, long parentId) {
        RemoteFile file = new RemoteFile();
        file.setId(id);
        file.getInfo().name = name;
        file.getInfo().directory = directory;
        file.getInfo().parentId = parentId;
        return file;
    }

    private static RemoteFile named(RemoteFile folder, String name) {
        for (RemoteFile file : folder.getContents()) {
            if (file.getName().equals(name)) {
                return file;
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void foldersSortFirstThenByName() {
        List<RemoteFile> files = new ArrayList<RemoteFile>(List.of(item(1, "b", false, 0), item(2, "b", true, 0),
                item(3, "B", false, 0), item(4, "a", true, 0), item(5, "a", false, 0)));
        Collections.sort(files);
        // Folders come first (4 "a", then 2 "b"), then files. Files compare by case-sensitive
        // name, so "B" (3) sorts before "a" (5) and "b" (1), because capitals order before small
        // letters.
        assertEquals(List.of(4L, 2L, 3L, 5L, 1L), files.stream().map(RemoteFile::getId).toList());
    }

    @Test
    public void reloadMergesTheServersListIntoTheShownOne() {
        String login = mApp.newAccount();
        RemoteServiceStub.Account account = mApp.account(login);
        long folder = mApp.stub.createFolder(account, account.rootId, "f");
        RemoteServiceStub.Item a = mApp.stub.addFile(account, account.rootId, "a.txt", new byte[1]);
        RemoteServiceStub.Item b = mApp.stub.addFile(account, account.rootId, "b.txt", new byte[1]);
        RootActivity root = mApp.logIn(login).get();
        RemoteFile shownA = named(root.mCurrentFolder, "a.txt");

        // On the server, a is renamed and grows to 5 bytes, b moves into folder f, and c is added,
        // all while the old listing is on screen.
        a.name = "z.txt";
        a.data = new byte[5];
        b.parentId = folder;
        mApp.stub.addFile(account, account.rootId, "c.txt", new byte[1]);
        AppRule.clickMenu(root, R.id.menu_reload);
        AppRule.waitFor(() -> names(root.mCurrentFolder).contains("c.txt"));
        // b has left the root, the folder still leads, and the files are in name order.
        assertEquals(List.of("f", "c.txt", "z.txt"), names(root.mCurrentFolder));
        // The renamed entry is the same object as before, updated in place, so references taken
        // before the reload stay valid.
        assertSame(shownA, named(root.mCurrentFolder, "z.txt"));
        assertEquals(5, shownA.getSize());
        // A newly merged file gets the shown folder as its parent.
        assertSame(root.mCurrentFolder, named(root.mCurrentFolder, "c.txt").getParent());
        assertTrue(root.mCurrentFolder.reachedEndOfFolder());
    }

    @Test
    public void folderTreeIsBuiltSearchedAndKeptInStep() {
        RemoteFile top = item(1, "My files", true, -1);
        RemoteFile[] all = {top, item(2, "b", true, 1), item(3, "a", true, 1), item(4, "x", true, 3), item(5, "c", true, 4)};
        // Links the flat array into a tree by each entry's parentId, with children sorted by name.
        // A path is the names from the top joined with '/'.
        top.populateWithFoldersTree(all);
        assertEquals(List.of("a", "b"), names(top));
        assertEquals("My files/a/x/c", all[4].getPath());
        assertSame(all[4], top.findSubFolder(5));
        // findSubFolder also matches the folder it is called on, and gives null for an id that is
        // not in the tree.
        assertSame(top, top.findSubFolder(1));
        assertNull(top.findSubFolder(99));

        AndroidApp app = mApp.app();
        // Without a loaded tree the updates are ignored.
        app.onFolderCreated(item(6, "m", true, 3));
        app.onFolderDeleted(4);
        // Folder 3 ("a") still holds only x, so neither the create nor the delete reached it.
        assertEquals(List.of("x"), names(all[2]));

        // Once the tree is set as mAllFolders, folder events change it.
        app.mAllFolders = top;
        RemoteFile shown = item(6, "m", true, 3);
        app.onFolderCreated(shown);
        // Adding a file to the created folder's contents does not show up in the tree's entry for
        // it, so the tree keeps its own entry rather than the object it was given.
        shown.getContents().add(item(7, "f.txt", false, 6));
        assertEquals(List.of("m", "x"), names(all[2]));
        assertEquals(List.of(), names(top.findSubFolder(6)));
        assertSame(all[2], top.findSubFolder(6).getParent());
        app.onFolderRenamed(4, "k");
        // After the rename, x becomes k and the children re-sort to k before m.
        assertEquals(List.of("k", "m"), names(all[2]));
        // Moves folder 4 out of a and into b (id 2).
        app.onFoldersMoved(2, new long[] {4}, false);
        assertEquals(List.of("m"), names(all[2]));
        assertEquals(List.of("k"), names(all[1]));
        app.onFolderRenamed(4, "j");
        // A rename just before the delete does not get in the way. Deleting 4 also removes its
        // subfolder c (5) from the tree.
        app.onFolderDeleted(4);
        assertEquals(List.of(), names(all[1]));
        assertNull(top.findSubFolder(5));
        // An unknown id leaves the tree as it is.
        app.onFolderDeleted(99);
        assertEquals(List.of("a", "b"), names(top));
    }

    @Test
    public void translateMessageMapsKnownErrors() {
        AndroidApp app = mApp.app();
        // Each pair is the server text and the message expected. The known login error must match
        // exactly, since a trailing dot makes it pass through unchanged, and both wordings of an
        // unresolved host map to the same message.
        String[][] cases = {
            {null, app.getString(R.string.network_error)},
            {RemoteServiceStub.WRONG_LOGIN, app.getString(R.string.error_invalid_username_or_password)},
            {RemoteServiceStub.WRONG_LOGIN + ".", RemoteServiceStub.WRONG_LOGIN + "."},
            {"connect failed: Network unreachable", app.getString(R.string.network_unreachable)},
            {"Host is unresolved: api.lanvilor.com:80", app.getString(R.string.error_host_unresolved)},
            {"Unable to resolve host search.lanvilor.com: Connection refused", app.getString(R.string.error_host_unresolved)},
            {"Network is unreachable", app.getString(R.string.network_unreachable)},
            {"connect failed: Connection refused", app.getString(R.string.connection_refused)},
            {"Connection timed out", app.getString(R.string.connection_timed_out)},
            {RemoteServiceStub.NOT_EMAIL, app.getString(R.string.error_not_email)},
        };
        for (String[] c : cases) {
            // The input text also serves as the failure message, so a failing case names its own
            // row.
            assertEquals(c[0], c[1], app.translateMessage(c[0]));
        }
    }

    @Test
    public void savedStateRestoresTheTreeAndWithoutItTheAccountLogsInAgain() throws Exception {
        String login = mApp.newAccount();
        RemoteServiceStub.Account account = mApp.account(login);
        long docs = mApp.stub.createFolder(account, account.rootId, "docs");
        mApp.stub.addFile(account, docs, "in.txt", new byte[7]);
        ActivityController<RootActivity> root = mApp.logIn(login);
        ListView list = (ListView) root.get().findViewById(R.id.my_forshared_listview);
        BrowseTest.tap(list, AppRule.row(list, "docs"));
        AppRule.waitFor(() -> names(root.get().mCurrentFolder).contains("in.txt"));
        // Tearing the activity down and running the pending tasks lets background work finish
        // before the state is saved.
        root.pause().stop().destroy();
        AppRule.idleTasks();

        AndroidApp app = mApp.app();
        RemoteFile saved = app.mRootFolder;
        // Save, clear, restore: the restored root is a new object with the same id, paths, sizes,
        // md5 sums and end-of-folder flags.
        app.savePersistentState();
        app.mRootFolder = null;
        app.restorePersistentState();
        RemoteFile restored = app.mRootFolder;
        assertNotSame(saved, restored);
        assertEquals(saved.getId(), restored.getId());
        RemoteFile in = named(named(restored, "docs"), "in.txt");
        assertEquals("My files/docs/in.txt", in.getPath());
        assertEquals(7, in.getSize());
        assertEquals(named(named(saved, "docs"), "in.txt").getInfo().md5, in.getInfo().md5);
        assertTrue(named(restored, "docs").reachedEndOfFolder());

        // Without the state file the stored account logs in again.
        assertTrue(new File(app.getCacheDir(), "state").delete());
        app.mRootFolder = null;
        // With no saved tree, the login screen does not close at once, and the login process
        // succeeds with the stored account, leading to the same root folder.
        ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).setup();
        assertFalse(start.get().isFinishing());
        assertEquals(Activity.RESULT_OK, mApp.runLoginProcess(start.get()));
        mApp.openRoot(start.get());
        assertEquals(account.rootId, app.mRootFolder.getId());
    }
}
