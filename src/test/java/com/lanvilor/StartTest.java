/*
 * Starts the app the way the launcher does and prints the visible texts of the first screen. The
 * test resolves the package's launch intent to an activity class, builds that activity with the
 * same intent, and then collectTexts walks the window's view tree depth-first, recording each
 * visible text view with its class name. The printed lines go to standard output before the
 * assertions, which require the login and register buttons.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvilor.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android creates AndroidApp, then opens the launcher activity. The README's start
 * command runs this class and so prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public AppRule mApp = new AppRule();

    @Test
    public void launcherShowsLoginAndRegister() throws Exception {
        AndroidApp app = mApp.app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        assertEquals(LoginActivity.class, launcher);
        // setup takes the activity through create, start and resume, so its layout is in place
        // before the views are read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        List<String> texts = new ArrayList<String>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println(app.getString(R.string.app_name) + " is running against the service stand-in on port " + mApp.stub.getPort());
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        assertEquals("lanvilor.com", app.SERVER_NAME);
        // Button extends TextView, so collectTexts records it with the "Button: " prefix that is
        // checked here.
        assertTrue(texts.contains("Button: " + app.getString(R.string.auth_choose_login)));
        assertTrue(texts.contains("Button: " + app.getString(R.string.auth_choose_register)));
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible is skipped along with everything under it, so hidden texts
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
