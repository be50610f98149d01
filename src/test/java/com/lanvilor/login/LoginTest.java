/*
 * Walks the login screens through to the file list: register, log in, and the login process's
 * error dialog with its Switch account, Exit and Retry buttons. It also covers a restart that
 * skips the login, logout, and a second account after the first one logs out. register() and
 * logIn() build a LoginActivity and press the dialog's positive button; AppRule.runLoginProcess
 * then runs the process and returns its result code. storedLogin() and savedState() read what
 * outlasts the activities: the saved username and the state file in the cache.
 */
package com.lanvilor.login;

import static com.lanvilor.BrowseTest.dialog;
import static com.lanvilor.BrowseTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lanvilor.AppRule;
import com.lanvilor.BrowseTest;
import com.lanvilor.MoveTest;
import com.lanvilor.R;
import com.lanvilor.RootActivity;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import remote.RemoteServiceStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public AppRule mApp = new AppRule();

    private String storedLogin() {
        // Null when no account is saved.
        return PreferenceManager.getDefaultSharedPreferences(mApp.app()).getString("account_username", null);
    }

    /**
     * Fills the Register dialog and presses Register once the button allows it.
     */
    private ActivityController<LoginActivity> register(String login) {
        ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog dialog = AppRule.fillDialog(start.get(), R.id.start_register,
                new int[] {R.id.username_edit, R.id.password_edit, R.id.confirm_password_edit}, login, "secret", "secreT");
        // Register stays disabled while the two passwords differ.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.confirm_password_edit)).setText("secret");
        AppRule.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return start;
    }

    private ActivityController<LoginActivity> logIn(String login, String password) {
        ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog dialog = AppRule.fillDialog(start.get(), R.id.start_login, new int[] {R.id.username_edit, R.id.password_edit}, login, password);
        AppRule.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return start;
    }

    /**
     * The login process's error dialog: its message, Switch account and Exit, and Retry or not.
     */
    private static AlertDialog errorDialog(String message, boolean retry) {
        AlertDialog dialog = dialog();
        assertEquals(message, message(dialog));
        // Neutral and negative must show for every error; the tests treat them as Switch account
        // and Exit.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Retry, the positive button, shows only when the caller expects it.
        assertEquals(retry, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        return dialog;
    }

    private File savedState() {
        File state = new File(mApp.app().getCacheDir(), "state");
        // The write happens off the test's path, so the helper waits for a non-empty file and then
        // idles the tasks so the write can finish.
        AppRule.waitFor(() -> state.length() > 0);
        AppRule.idleTasks();
        return state;
    }

    @Test
    public void registerOpensTheFileList() {
        String login = "new" + System.nanoTime() + "@example.com";
        ActivityController<LoginActivity> start = register(login);
        // The whole process ends in RESULT_OK for a fresh registration.
        assertEquals(Activity.RESULT_OK, mApp.runLoginProcess(start.get()));
        mApp.openRoot(start.get());
        // The loaded tree is rooted at the new account's root folder.
        assertEquals(mApp.account(login).rootId, mApp.app().mRootFolder.getId());
        assertEquals(login, storedLogin());
    }

    @Test
    public void registeringAnExistingAccountOffersSwitchAccount() {
        // newAccount has already created this login, so registering it again fails.
        ActivityController<LoginActivity> start = register(mApp.newAccount());
        mApp.runLoginProcess(start.get());
        AlertDialog dialog = errorDialog(RemoteServiceStub.ACCOUNT_EXISTS, false);
        Activity process = dialog.getOwnerActivity();
        // Switch account ends the process with RESULT_FIRST_USER, and that result is then passed
        // to the starting activity by hand.
        AppRule.click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(process).getResultCode());
        shadowOf(start.get()).receiveResult(process.getIntent(), Activity.RESULT_FIRST_USER, null);
        // The start screen stays open for another try, and nothing about the account is kept.
        assertFalse(start.get().isFinishing());
        assertNull(storedLogin());
        assertFalse(mApp.app().isAccountConfigured());
    }

    @Test
    public void wrongPasswordShowsTheTranslatedMessage() {
        ActivityController<LoginActivity> start = logIn(mApp.newAccount(), "wrong");
        mApp.runLoginProcess(start.get());
        // The message is the app's own string, not the server's text.
        AlertDialog error = errorDialog(mApp.app().getString(R.string.error_invalid_username_or_password), false);
        AppRule.click(error.getButton(AlertDialog.BUTTON_NEGATIVE));
        // Exit cancels and quits the app.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(error.getOwnerActivity()).getResultCode());
        assertTrue(mApp.app().isQuited());
    }

    /**
     * Logs in while the service can't be reached, and returns the error dialog that offers Retry.
     */
    private AlertDialog logInWhileOffline(String login, String password) throws Throwable {
        // With the https proxy route down, the login fails with connection_refused and Retry
        // shown.
        AppRule.withProxyDown("https.proxyPort", () -> mApp.runLoginProcess(logIn(login, password).get()));
        return errorDialog(mApp.app().getString(R.string.connection_refused), true);
    }

    @Test
    public void aNetworkErrorOffersRetry() throws Throwable {
        AlertDialog error = logInWhileOffline(mApp.newAccount(), "secret");
        // The route is back once withProxyDown returns, so Retry now succeeds.
        AppRule.click(error.getButton(AlertDialog.BUTTON_POSITIVE));
        AppRule.waitFor(error.getOwnerActivity()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(error.getOwnerActivity()).getResultCode());
    }

    @Test
    public void aRetryThatFailsOtherwiseShowsItsOwnError() throws Throwable {
        // Offline and with a wrong password, the first error is the network one.
        AlertDialog error = logInWhileOffline(mApp.newAccount(), "wrong");
        AppRule.click(error.getButton(AlertDialog.BUTTON_POSITIVE));
        // Retry reaches the server, which refuses the password, so a new dialog replaces the old
        // one.
        AppRule.waitFor(() -> dialog() != error && dialog().isShowing());
        // The new dialog offers no Retry.
        errorDialog(mApp.app().getString(R.string.error_invalid_username_or_password), false);
    }

    @Test
    public void logInOpensTheFileListAndTheNextStartToo() {
        String login = mApp.newAccount();
        mApp.stub.createFolder(mApp.account(login), mApp.account(login).rootId, "docs");
        // The premium flag is set on the stub before login, so the login can read it.
        mApp.account(login).premium = true;
        ActivityController<RootActivity> root = mApp.logIn(login);
        assertEquals(mApp.account(login).rootId, mApp.app().mRootFolder.getId());
        assertTrue(mApp.app().isAccountPremium());
        savedState();
        // The activity is torn down only after the state file has been written.
        root.pause().stop().destroy();
        // The process ends: the file list in memory is gone, the settings and the state file stay.
        mApp.app().mRootFolder = null;
        ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).setup();
        // With an account saved, the start screen finishes at once and the tree is back in memory,
        // with docs first.
        assertTrue(start.get().isFinishing());
        assertEquals("docs", mApp.app().mRootFolder.getContents().get(0).getName());
        mApp.openRoot(start.get());
    }

    @Test
    public void logOutAfterConfirmingClearsTheAccount() throws IOException {
        String login = mApp.newAccount();
        mApp.stub.addFile(mApp.account(login), mApp.account(login).rootId, "a.txt", new byte[] {1});
        ActivityController<RootActivity> root = mApp.logIn(login);
        File local = BrowseTest.local(mApp, "a.txt");
        File state = savedState();

        AppRule.clickMenu(root.get(), R.id.menu_logout);
        assertEquals(mApp.app().getString(R.string.confirm_logout), message(dialog()));
        // Negative declines the logout, so the local copy and the account stay.
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(local.exists());
        assertTrue(mApp.app().isAccountConfigured());

        AppRule.clickMenu(root.get(), R.id.menu_logout);
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming deletes the local copy, the state file and the saved login.
        assertFalse(local.exists());
        assertFalse(state.exists());
        assertNull(storedLogin());
        assertFalse(mApp.app().isAccountConfigured());
        assertTrue(root.get().isFinishing());
        Intent next = shadowOf(root.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The new LoginActivity stays open, since no account is configured.
        assertFalse(Robolectric.buildActivity(LoginActivity.class, next).setup().get().isFinishing());
    }

    /**
     * Cuts the file and opens the paste screen once its tree has this many top-level folders.
     */
    private ExpandableListView cut(ActivityController<RootActivity> root, String name, int folders) {
        // The cut comes from the row's context menu; openMove waits for the given number of
        // top-level folders.
        AppRule.contextMenu(AppRule.row((ListView) root.get().findViewById(R.id.my_forshared_listview), name), R.string.context_menu_cut);
        return MoveTest.tree(MoveTest.openMove(root.get(), folders));
    }

    @Test
    public void theNextAccountPastesIntoItsOwnFolders() throws IOException {
        String first = mApp.newAccount();
        mApp.stub.createFolder(mApp.account(first), mApp.account(first).rootId, "docs");
        mApp.stub.addFile(mApp.account(first), mApp.account(first).rootId, "a.txt", new byte[] {1});
        ActivityController<RootActivity> root = mApp.logIn(first);
        // The first account's tree has one top-level folder, docs.
        cut(root, "a.txt", 1);
        BrowseTest.local(mApp, "a.txt");
        AppRule.clickMenu(root.get(), R.id.menu_logout);
        // Logs out while the cut is still pending.
        AppRule.click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

        String second = mApp.newAccount();
        mApp.stub.createFolder(mApp.account(second), mApp.account(second).rootId, "music");
        mApp.stub.createFolder(mApp.account(second), mApp.account(second).rootId, "photos");
        mApp.stub.addFile(mApp.account(second), mApp.account(second).rootId, "b.txt", new byte[] {1});
        // The paste screen for the second account shows its own two folders, with photos among
        // them, rather than the first account's docs.
        AppRule.row(cut(mApp.logIn(second), "b.txt", 2), "photos");
    }
}
