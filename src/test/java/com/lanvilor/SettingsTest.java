/*
 * Walks the settings screen reached from the root activity's options menu and checks the effect of
 * each entry. tap finds an entry by its title, clicks its row and runs pending tasks. suggestions
 * counts the stored search suggestions through the provider's content URI, so the test can wait
 * for the clear-history entry to take effect. After the three checkbox entries are turned off, the
 * test reads their stored values and then shows how the player setting changes opening a
 * downloaded song.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.widget.ListView;

import com.lanvilor.search.GlobalSearchSuggestionProvider;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Settings from the file list's options menu: version, contact link, auto refresh, clear search
 * history, built-in viewer and player.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * Taps the settings entry with this title.
     */
    private static Preference tap(AppPreferenceActivity settings, int titleId) {
        // Compares by visible title rather than key, so renaming a title string changes which
        // entry is found.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference preference = (Preference) list.getAdapter().getItem(i);
            // String.valueOf turns a null title into "null" instead of throwing.
            if (settings.getString(titleId).equals(String.valueOf(preference.getTitle()))) {
                // Clicks by position with no view, which is enough for the preference list to
                // handle the click.
                list.performItemClick(null, i, 0);
                // Runs the tasks the click queued, so its stored value or started activity is
                // ready when tap returns.
                AppRule.idleTasks();
                return preference;
            }
        }
        throw new AssertionError("no setting " + settings.getString(titleId));
    }

    private int suggestions() {
        Cursor cursor = mApp.app().getContentResolver().query(
                Uri.parse("content://" + GlobalSearchSuggestionProvider.AUTHORITY + "/suggestions"), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void settingsAreShownAndStoredUnderTheirReadersKeys() throws IOException {
        String login = mApp.newAccount();
        ActivityController<RootActivity> root = mApp.logIn(login);
        // Stores one query so that clearing the history has something to remove.
        new SearchRecentSuggestions(mApp.app(), GlobalSearchSuggestionProvider.AUTHORITY, GlobalSearchSuggestionProvider.MODE).saveRecentQuery("cats", null);
        AppRule.waitFor(() -> suggestions() == 1);

        // The item breaks out of its case, so the menu reports it unhandled.
        AppRule.clickMenu(root.get(), R.id.menu_settings);
        // The menu only asks for the settings activity. The test builds it from the captured
        // intent so that the intent's extras and action reach it.
        Intent intent = shadowOf(root.get()).getNextStartedActivity();
        AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup().get();
        // The version entry's summary is the app name followed by its version.
        assertEquals("Lanvilor 1.0", tap(settings, R.string.settings_about_version).getSummary());
        tap(settings, R.string.settings_about_contacts);
        Intent contact = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.app_contact_url)), contact.getData());

        tap(settings, R.string.settings_clear_search_history);
        AppRule.waitFor(() -> suggestions() == 0);

        tap(settings, R.string.settings_interactive_folders);
        tap(settings, R.string.settings_use_builtin_image_viewer);
        tap(settings, R.string.settings_use_builtin_player);
        android.content.SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(mApp.app());
        // The default true passed to getBoolean means false here can only come from a stored
        // false. One tap turned each entry off from its default of on.
        assertFalse(stored.getBoolean("auto_refresh_preference", true));
        assertFalse(stored.getBoolean("builtin_image_viewer_preference", true));
        assertFalse(stored.getBoolean("builtin_player_preference", true));

        // With the built-in player off, a downloaded song goes to another app.
        File song = DownloadsTest.put(mApp, login, "song.mp3", new byte[10], 2000000000000L);
        DownloadsActivity downloads = DownloadsTest.openDownloads(root.get()).get();
        DownloadsTest.tap(DownloadsTest.list(downloads), "song.mp3");
        Intent view = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
        // The song opens in another app by its MIME type, and no service is started for it.
        assertEquals(null, AppRule.shadowApp().getNextStartedService());
    }
}
