/*
 * Exercises FileMoveActivity, which pastes items cut or copied in the file list into a folder
 * picked from a tree of the account's folders. logIn builds a root with dest/inner/deep,
 * src/in.txt, a.txt and b.txt, and gives the three files local copies so their moves and copies
 * can be checked on disk too. Each case starts a cut or copy from RootActivity and builds the
 * started FileMoveActivity with openMove, which waits until the tree shows the expected number of
 * top-level folders. finish then checks the result code and hands it back to the file list. A
 * finished paste ends with RESULT_OK, and cancelling an error ends with RESULT_FIRST_USER.
 */
package com.lanvilor;

import static com.lanvilor.BrowseTest.dialog;
import static com.lanvilor.BrowseTest.local;
import static com.lanvilor.BrowseTest.names;
import static com.lanvilor.BrowseTest.serverNames;
import static com.lanvilor.BrowseTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import remote.RemoteServiceStub;

/**
 * Cut and copy through FileMoveActivity's folder tree.
 */
@RunWith(RobolectricTestRunner.class)
public class MoveTest {
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * Ids of the stub folders made in logIn: src, dest and dest's child inner.
     */
    private RemoteServiceStub.Account mAccount;
    private long mSrc;
    private long mDest;
    private long mInner;
    private RootActivity mRoot;
    private ListView mList;

    @Before
    public void logIn() throws IOException {
        String login = mApp.newAccount();
        mAccount = mApp.account(login);
        // createFolder returns the new folder's id, which is kept for later reads of its children.
        mDest = mApp.stub.createFolder(mAccount, mAccount.rootId, "dest");
        mInner = mApp.stub.createFolder(mAccount, mDest, "inner");
        mApp.stub.createFolder(mAccount, mInner, "deep");
        mSrc = mApp.stub.createFolder(mAccount, mAccount.rootId, "src");
        mApp.stub.addFile(mAccount, mSrc, "in.txt", new byte[1]);
        mApp.stub.addFile(mAccount, mAccount.rootId, "a.txt", new byte[1]);
        mApp.stub.addFile(mAccount, mAccount.rootId, "b.txt", new byte[1]);
        mRoot = mApp.logIn(login).get();
        // Local copies are made after logging in.
        local(mApp, "src/in.txt");
        local(mApp, "a.txt");
        local(mApp, "b.txt");
        mList = (ListView) mRoot.findViewById(R.id.my_forshared_listview);
    }

    /**
     * Opens the FileMoveActivity that the file list started, with its folder tree loaded.
     */
    public static FileMoveActivity openMove(Activity root, int groups) {
        Intent intent = shadowOf(root).getNextStartedActivityForResult().intent;
        FileMoveActivity move = Robolectric.buildActivity(FileMoveActivity.class, intent).setup().get();
        ExpandableListView tree = tree(move);
        // The tree fills after loading, so the activity is returned only once the group count
        // matches.
        AppRule.waitFor(() -> tree.getExpandableListAdapter().getGroupCount() == groups);
        return move;
    }

    public static ExpandableListView tree(FileMoveActivity move) {
        return (ExpandableListView) move.findViewById(R.id.paste_file_title_list_view);
    }


    /**
     * Waits for the paste to end and hands its result to the file list.
     */
    private void finish(FileMoveActivity move, int result) {
        // A paste ends by finishing the activity.
        AppRule.waitFor(move::isFinishing);
        assertEquals(result, shadowOf(move).getResultCode());
        // Delivering the result lets the file list refresh; idleTasks then runs the queued work.
        shadowOf(mRoot).receiveResult(move.getIntent(), result, null);
        AppRule.idleTasks();
    }

    @Test
    public void cutAFileIntoAFolderOfTheTree() {
        AppRule.contextMenu(AppRule.row(mList, "a.txt"), R.string.context_menu_cut);
        FileMoveActivity move = openMove(mRoot, 2);
        ExpandableListView tree = tree(move);
        // Tapping dest opens it; tapping inner chooses it, and the title then names it.
        tap(tree, AppRule.row(tree, "dest"));
        tap(tree, AppRule.row(tree, "inner"));
        assertEquals(move.getString(R.string.paste_file_title, "inner"), move.getTitle().toString());
        // inner's own child deep must show once inner is chosen.
        AppRule.row(tree, "deep");
        // The paste button pastes into the chosen folder.
        AppRule.click(move.findViewById(R.id.button_paste));
        finish(move, Activity.RESULT_OK);

        AppRule.waitFor(() -> !names(mRoot.mCurrentFolder).contains("a.txt"));
        // inner now holds a.txt beside deep; the names are sorted so the stub's order does not
        // matter.
        assertEquals(List.of("a.txt", "deep"), serverNames(mApp, mInner).stream().sorted().toList());
        String files = mApp.app().getUserFilesDir() + "My files/";
        // The local copy moves with the file, to the same path it has on the server.
        assertTrue(new File(files + "dest/inner/a.txt").exists());
        assertFalse(new File(files + "a.txt").exists());
    }

    @Test
    public void copySeveralIntoANewFolder() throws IOException {
        // menu_copy enters select mode; the multi operation button then opens the paste screen
        // with src and b.txt.
        AppRule.clickMenu(mRoot, R.id.menu_copy);
        tap(mList, AppRule.row(mList, "src"));
        tap(mList, AppRule.row(mList, "b.txt"));
        AppRule.click(mRoot.findViewById(R.id.button_multi_operation));
        FileMoveActivity move = openMove(mRoot, 2);
        ExpandableListView tree = tree(move);
        AppRule.click(move.findViewById(R.id.button_new_folder));
        ((EditText) dialog().findViewById(R.id.folder_name_edit)).setText("copies");
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The new folder joins the top level beside dest and src, making 3 groups.
        AppRule.waitFor(() -> tree.getExpandableListAdapter().getGroupCount() == 3);
        // paste_file_button on a row pastes straight into that row's folder.
        AppRule.contextMenu(AppRule.row(tree, "copies"), R.string.paste_file_button);
        finish(move, Activity.RESULT_OK);

        AppRule.waitFor(() -> names(mRoot.mCurrentFolder).contains("copies"));
        // The root's first child is taken as the new folder, copies.
        long copies = mApp.stub.children(mAccount.rootId).get(0).id;
        assertEquals(List.of("src", "b.txt"), serverNames(mApp, copies));
        // Copying src copies its content too.
        assertEquals(List.of("in.txt"), serverNames(mApp, mApp.stub.children(copies).get(0).id));
        // Root holds dest, src, a.txt, b.txt and copies: the originals stay, since a copy keeps
        // them.
        assertEquals(5, mApp.stub.children(mAccount.rootId).size());
        String files = mApp.app().getUserFilesDir() + "My files/";
        for (String path : new String[] {"copies/src/in.txt", "copies/b.txt", "src/in.txt", "b.txt"}) {
            // Local copies exist at both the old and the new paths.
            assertTrue(path, new File(files + path).exists());
        }
    }

    @Test
    public void aTakenNameForTheNewFolderIsShown() {
        AppRule.contextMenu(AppRule.row(mList, "a.txt"), R.string.context_menu_cut);
        FileMoveActivity move = openMove(mRoot, 2);
        AppRule.click(move.findViewById(R.id.button_new_folder));
        ((EditText) dialog().findViewById(R.id.folder_name_edit)).setText("dest");
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // A new folder named dest, which is taken, ends in the folder_exists_error toast.
        AppRule.waitFor(() -> move.getString(R.string.folder_exists_error).equals(ShadowToast.getTextOfLatestToast()));
        // The name dialog is closed by then, not kept open for another try.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void retryPastesIntoTheChosenRow() throws Throwable {
        AppRule.contextMenu(AppRule.row(mList, "a.txt"), R.string.context_menu_cut);
        FileMoveActivity move = openMove(mRoot, 2);
        // While the proxy port is unusable the paste fails, and an error dialog rather than the
        // progress dialog shows.
        AppRule.withProxyDown("https.proxyPort", () -> {
            AppRule.contextMenu(AppRule.row(tree(move), "dest"), R.string.paste_file_button);
            AppRule.waitFor(() -> dialog().isShowing() && !(dialog() instanceof ProgressDialog));
        });
        // Once the proxy is back, the positive button retries the paste into the row chosen first,
        // dest.
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        finish(move, Activity.RESULT_OK);
        assertEquals(List.of("a.txt", "inner"), serverNames(mApp, mDest).stream().sorted().toList());
    }

    @Test
    public void theNewFolderButtonAfterACancelledRowUsesTheLevelShown() {
        AppRule.contextMenu(AppRule.row(mList, "a.txt"), R.string.context_menu_cut);
        FileMoveActivity move = openMove(mRoot, 2);
        // paste_to_new_folder on dest opens the name dialog for a folder inside dest, and that
        // dialog is cancelled.
        AppRule.contextMenu(AppRule.row(tree(move), "dest"), R.string.paste_to_new_folder);
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        AppRule.click(move.findViewById(R.id.button_new_folder));
        ((EditText) dialog().findViewById(R.id.folder_name_edit)).setText("top");
        // After that cancel, the button must make top at the level shown, giving 3 groups and
        // leaving dest with inner only.
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        AppRule.waitFor(() -> tree(move).getExpandableListAdapter().getGroupCount() == 3);
        assertEquals(List.of("inner"), serverNames(mApp, mDest));
    }

    @Test
    public void aDeletedFolderLeavesTheTree() {
        AppRule.contextMenu(AppRule.row(mList, "a.txt"), R.string.context_menu_cut);
        // The first paste screen is left open and unused; its tree has dest and src.
        openMove(mRoot, 2);
        // dest has no local copy.
        AppRule.clickMenu(mRoot, R.id.menu_delete);
        // dest is deleted from the file list in select mode.
        tap(mList, AppRule.row(mList, "dest"));
        AppRule.click(mRoot.findViewById(R.id.button_multi_operation));
        AppRule.waitFor(() -> !names(mRoot.mCurrentFolder).contains("dest"));
        AppRule.contextMenu(AppRule.row(mList, "b.txt"), R.string.context_menu_cut);
        // A paste screen opened after the delete shows only src.
        AppRule.row(tree(openMove(mRoot, 1)), "src");
    }

    @Test
    public void aFolderCannotBeCutIntoItself() {
        AppRule.contextMenu(AppRule.row(mList, "src"), R.string.context_menu_cut);
        FileMoveActivity move = openMove(mRoot, 2);
        // Pastes src into itself.
        AppRule.contextMenu(AppRule.row(tree(move), "src"), R.string.paste_file_button);
        AppRule.waitFor(() -> dialog().isShowing() && !(dialog() instanceof ProgressDialog));
        AlertDialog error = dialog();
        assertEquals("A folder cannot be pasted into itself.", BrowseTest.message(error));
        // The error offers no retry button, only the negative one.
        assertEquals(View.GONE, error.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        AppRule.click(error.getButton(AlertDialog.BUTTON_NEGATIVE));
        // Cancelling the error ends with RESULT_FIRST_USER.
        finish(move, Activity.RESULT_FIRST_USER);
        // src still sits in the root, and its local copy stays in place.
        assertEquals(mAccount.rootId, mApp.stub.item(mSrc).parentId);
        assertTrue(new File(mApp.app().getUserFilesDir() + "My files/src/in.txt").exists());
    }
}
