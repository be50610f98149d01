package com.lanvilor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvilor.AppRule;
import com.lanvilor.R;
import com.lanvilor.RootActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import remote.RemoteServiceStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public AppRule mApp = new AppRule();

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp.app());
    }

    /**
     * Fills the Register dialog and presses Register once the button allows it.
     */
    private ActivityController<LoginActivity> register(String login) {
        ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog dialog = AppRule.fillDialog(start.get(), R.id.start_register,
                new int[] {R.id.username_edit, R.id.password_edit, R.id.confirm_password_edit}, login, "secret", "secreT");
        Button register = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(register.isEnabled());
        ((EditText) dialog.findViewById(R.id.confirm_password_edit)).setText("secret");
        ((EditText) dialog.findViewById(R.id.username_edit)).setText("");
        assertFalse(register.isEnabled());
        ((EditText) dialog.findViewById(R.id.username_edit)).setText(login);
        AppRule.click(register);
        return start;
    }

    /**
     * The login process's error dialog: its message, and which buttons it offers.
     */
    private static AlertDialog errorDialog(String message, boolean retry) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(retry, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        return dialog;
    }

    /**
     * Log out's menu case ends with break, so the click reports false.
     */
    private static void logOutMenu(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        AppRule.idleTasks();
    }

    @Test
    public void registerOpensTheFileList() {
        String login = "new" + System.nanoTime() + "@example.com";
        ActivityController<LoginActivity> start = register(login);
        assertEquals(Activity.RESULT_OK, mApp.runLoginProcess(start.get()));
        mApp.openRoot(start.get());
        assertEquals(mApp.account(login).rootId, mApp.app().mRootFolder.getId());
        assertEquals(login, prefs().getString("account_username", null));
        assertTrue(mApp.app().isAccountConfigured());
    }

    @Test
    public void registeringAnExistingAccountOffersSwitchAccount() {
        String login = mApp.newAccount();
        ActivityController<LoginActivity> start = register(login);
        assertEquals(0, mApp.runLoginProcess(start.get()));
        AlertDialog dialog = errorDialog(RemoteServiceStub.ACCOUNT_EXISTS, false);
        Activity process = dialog.getOwnerActivity();
        AppRule.click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(process).getResultCode());
        shadowOf(start.get()).receiveResult(process.getIntent(), Activity.RESULT_FIRST_USER, null);
        assertFalse(start.get().isFinishing());
        assertNull(prefs().getString("account_username", null));
        assertFalse(mApp.app().isAccountConfigured());
    }

    @Test
    public void logInOpensTheFileList() {
        String login = mApp.newAccount();
        mApp.logIn(login);
        assertEquals(mApp.account(login).rootId, mApp.app().mRootFolder.getId());
    }

    @Test
    public void wrongPasswordShowsTheTranslatedMessage() {
        String login = mApp.newAccount();
        ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog dialog = AppRule.fillDialog(start.get(), R.id.start_login, new int[] {R.id.username_edit, R.id.password_edit}, login, "wrong");
        AppRule.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        mApp.runLoginProcess(start.get());
        AlertDialog error = errorDialog(mApp.app().getString(R.string.error_invalid_username_or_password), false);
        AppRule.click(error.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(mApp.app().isQuited());
    }

    @Test
    public void configuredAccountOpensTheSavedListOnTheNextStart() {
        String login = mApp.newAccount();
        mApp.stub.createFolder(mApp.account(login), mApp.account(login).rootId, "docs");
        ActivityController<RootActivity> root = mApp.logIn(login);
        File state = new File(mApp.app().getCacheDir(), "state");
        AppRule.waitFor(() -> state.length() > 0);
        AppRule.idleTasks();
        root.pause().stop().destroy();
        // The process ends: the file list in memory is gone, the settings and the state file stay.
        mApp.app().mRootFolder = null;
        ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(start.get().isFinishing());
        assertEquals("docs", mApp.app().mRootFolder.getContents().get(0).getName());
        mApp.openRoot(start.get());
    }

    @Test
    public void logOutAfterConfirmingClearsTheAccount() throws IOException {
        String login = mApp.newAccount();
        mApp.stub.addFile(mApp.account(login), mApp.account(login).rootId, "a.txt", new byte[] {1});
        ActivityController<RootActivity> root = mApp.logIn(login);
        File local = new File(mApp.app().getUserFilesDir() + "My files/a.txt");
        local.getParentFile().mkdirs();
        new FileOutputStream(local).close();
        File state = new File(mApp.app().getCacheDir(), "state");
        AppRule.waitFor(() -> state.length() > 0);
        AppRule.idleTasks();

        logOutMenu(root.get());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.app().getString(R.string.confirm_logout),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        AppRule.click(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(local.exists());
        assertTrue(mApp.app().isAccountConfigured());

        logOutMenu(root.get());
        AppRule.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(local.exists());
        assertFalse(state.exists());
        assertNull(prefs().getString("account_username", null));
        assertFalse(mApp.app().isAccountConfigured());
        assertTrue(root.get().isFinishing());
        Intent next = shadowOf(root.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(LoginActivity.class, next).setup().get().isFinishing());
    }
}
