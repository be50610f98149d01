package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.app.Service;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilor.login.LoginActivity;
import com.lanvilor.login.LoginProcessActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.function.ThrowingRunnable;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import remote.RemoteServiceStub;

/**
 * Starts the remote service stand-in and trusts its certificates, mounts the external storage,
 * and drives the app the way a user does: from the launcher through the login screens.
 */
public class AppRule extends ExternalResource {
    private static final AtomicInteger sAccounts = new AtomicInteger();

    public RemoteServiceStub stub;

    @Override
    protected void before() throws IOException, GeneralSecurityException {
        stub = RemoteServiceStub.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.tls.socketFactory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public AndroidApp app() {
        return (AndroidApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, while background tasks go on.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the steps while this proxy port property ("http.proxyPort" or "https.proxyPort") points
     * at a closed port, as when the network is down for that scheme.
     */
    public static void withProxyDown(String property, ThrowingRunnable steps) throws Throwable {
        String port = System.getProperty(property);
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty(property, String.valueOf(closed.getLocalPort()));
        try {
            steps.run();
        } finally {
            System.setProperty(property, port);
        }
    }

    /**
     * An account made on the stand-in, with a login of its own.
     */
    public String newAccount() {
        String login = "user" + sAccounts.incrementAndGet() + "." + System.nanoTime() + "@example.com";
        assertEquals("", stub.signup(login, "secret"));
        return login;
    }

    public RemoteServiceStub.Account account(String login) {
        return stub.account(login);
    }

    /**
     * Clicks the view and lets what the click posted run.
     */
    public static void click(View view) {
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills and confirms the dialog that the button opens, as a user would.
     */
    public static AlertDialog fillDialog(Activity activity, int buttonId, int[] fields, String... values) {
        activity.findViewById(buttonId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        return dialog;
    }

    /**
     * Runs the started LoginProcessActivity until it finishes and hands its result back.
     * @return the result code.
     */
    public int runLoginProcess(LoginActivity login) {
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        ActivityController<LoginProcessActivity> process = Robolectric.buildActivity(LoginProcessActivity.class, intent).setup();
        waitFor(() -> process.get().isFinishing() || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().getOwnerActivity() == process.get());
        int result = shadowOf(process.get()).getResultCode();
        if (process.get().isFinishing()) {
            shadowOf(login).receiveResult(intent, result, null);
        }
        return result;
    }

    /**
     * Starts the app from its launcher and logs in with the login dialog.
     * @return the file list that opens.
     */
    public ActivityController<RootActivity> logIn(String login) {
        ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog dialog = fillDialog(start.get(), R.id.start_login, new int[] {R.id.username_edit, R.id.password_edit}, login, "secret");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Activity.RESULT_OK, runLoginProcess(start.get()));
        return openRoot(start.get());
    }

    /**
     * Builds the RootActivity that the activity started and waits for its first page.
     */
    public ActivityController<RootActivity> openRoot(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, intent).setup();
        waitFor(() -> root.get().mCurrentFolder.reachedEndOfFolder() || root.get().mCurrentFolder.getContents().size() > 0);
        idleTasks();
        return root;
    }

    /**
     * Lets pending background tasks and their results run.
     */
    public static void idleTasks() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks an options menu item, as a user does from the menu key.
     */
    public static void clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Long-presses the row and picks the context menu entry with this title.
     */
    public static void contextMenu(View row, int titleId) {
        assertTrue(row.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String title = row.getContext().getString(titleId);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /**
     * The list row that shows this text, in its first line or as a whole, laid out on screen.
     */
    public static View row(AbsListView list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView first = child instanceof TextView ? (TextView) child : (TextView) child.findViewById(R.id.firstLine);
            if (first != null && text.equals(first.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Creates and starts the service for an intent the app sent to startService.
     */
    public static <T extends Service> ServiceController<T> runService(Class<T> service, Intent intent) {
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    public static ShadowApplication shadowApp() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }
}
