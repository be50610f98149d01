/*
 * Builds the settings screen in code, with no XML. The About section shows the app name and
 * version and a contact link opened through ACTION_VIEW. It is followed by a General checkbox, a
 * Privacy entry that clears search history, and two File rendering checkboxes. Each checkbox
 * stores a boolean under its key in the default shared preferences. A tap on the clear-history
 * entry is caught in onPreferenceTreeClick, which wipes the recent search suggestions.
 */
package com.lanvilor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;

import com.lanvilor.search.GlobalSearchSuggestionProvider;

public class AppPreferenceActivity extends PreferenceActivity 
{
    
    Preference clearCachePref;
    /**
     * Kept in a field so onPreferenceTreeClick can recognize it by identity.
     */
    Preference clearSearchHistory;

    /**
     * Reads the label resource of this app's own package info. It returns "" if the package lookup
     * fails.
     */
    public static String getApplicationName(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        String applicationName = "";
        try {
            applicationName = context.getString(packageManager.getPackageInfo (
                    context.getPackageName(), 0).applicationInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return applicationName;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.settings_title);

        // Screens made with createPreferenceScreen serve here as plain clickable rows inside the
        // root screen.
        final PreferenceScreen rootPreference = getPreferenceManager().createPreferenceScreen(this);

        final PreferenceCategory aboutCategory = new PreferenceCategory(this);
        aboutCategory.setTitle(R.string.settings_category_about);
        rootPreference.addPreference(aboutCategory);

        final PreferenceScreen version = getPreferenceManager().createPreferenceScreen(this);
        version.setTitle(R.string.settings_about_version);
        // Shows the label, a space and the version, for example "App 1.2".
        version.setSummary(getApplicationName(this) + " " + MyUtils.getVersionNumber(this));
        aboutCategory.addPreference(version);
        
        final PreferenceScreen contactPreference = getPreferenceManager().createPreferenceScreen(this);
        // The URL comes from a resource, and the system chooses which app opens it.
        contactPreference.setIntent(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(getResources().getString(R.string.app_contact_url))));
        contactPreference.setTitle(R.string.settings_about_contacts);
        contactPreference.setSummary(R.string.settings_about_contacts_summary);
        aboutCategory.addPreference(contactPreference);
        
        final PreferenceCategory generalCategory = new PreferenceCategory(this);
        generalCategory.setTitle(R.string.settings_category_general);
        rootPreference.addPreference(generalCategory);
        
        final CheckBoxPreference interactiveFoldersPreference = new CheckBoxPreference(this);
        // Other code reads this setting under this key string, so renaming the key would orphan
        // values users have already stored.
        interactiveFoldersPreference.setKey("auto_refresh_preference");
        interactiveFoldersPreference.setTitle(R.string.settings_interactive_folders);
        interactiveFoldersPreference.setSummary(R.string.settings_interactive_folders_summary);
        // The default is only written once this screen binds the preference, so any code that
        // reads the key elsewhere must pass its own default.
        interactiveFoldersPreference.setDefaultValue(true);
        generalCategory.addPreference(interactiveFoldersPreference);

        final PreferenceCategory privacyCategory = new PreferenceCategory(this);
        privacyCategory.setTitle(R.string.settings_category_privacy);
        rootPreference.addPreference(privacyCategory);

        // It has no key, so it stores nothing and acts only as a button.
        clearSearchHistory = getPreferenceManager().createPreferenceScreen(this);
        clearSearchHistory.setTitle(R.string.settings_clear_search_history);
        privacyCategory.addPreference(clearSearchHistory);
        
        final PreferenceCategory fileRenderingCategory = new PreferenceCategory(this);
        fileRenderingCategory.setTitle(R.string.settings_category_file_rendering);
        rootPreference.addPreference(fileRenderingCategory);

        final CheckBoxPreference builtinViewerPreference = new CheckBoxPreference(this);
        builtinViewerPreference.setKey("builtin_image_viewer_preference");
        builtinViewerPreference.setTitle(R.string.settings_use_builtin_image_viewer);
        builtinViewerPreference.setSummary(R.string.settings_use_builtin_image_viewer_summary);
        builtinViewerPreference.setDefaultValue(true);
        fileRenderingCategory.addPreference(builtinViewerPreference);
        
        final CheckBoxPreference builtinPlayerPreference = new CheckBoxPreference(this);
        builtinPlayerPreference.setKey("builtin_player_preference");
        builtinPlayerPreference.setTitle(R.string.settings_use_builtin_player);
        builtinPlayerPreference.setSummary(R.string.settings_use_builtin_player_summary);
        builtinPlayerPreference.setDefaultValue(true);
        fileRenderingCategory.addPreference(builtinPlayerPreference);

        
        setPreferenceScreen(rootPreference);
    }

    /**
     * Compares by identity against the stored row. It still calls super so the default handling
     * runs, and returns super's result.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {

        if (preference == clearSearchHistory) {
            // Uses the provider's own authority and mode, so it clears the same history that the
            // search UI records.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    GlobalSearchSuggestionProvider.AUTHORITY,
                    GlobalSearchSuggestionProvider.MODE);
            suggestions.clearHistory();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
