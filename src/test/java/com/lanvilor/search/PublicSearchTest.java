/*
 * Checks public search from both of its entry points. The quick path builds the search dialog's
 * ACTION_SEARCH intent by hand and opens SearchResultsActivity. That screen shows a count toast, a
 * first page of ten and then the rest, and it stores the query as a suggestion that settings can
 * clear. The advanced path fills PublicSearchActivity's form, builds the results from the intent
 * the form started, and adds a result to the folder the root screen is in. The static helpers
 * open, results, waitForPage, names and searchIntent are shared with ReportAbuseTest. Shared files
 * carry a per-test keyword, so searches match only them.
 */
package com.lanvilor.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanvilor.AppPreferenceActivity;
import com.lanvilor.AppRule;
import com.lanvilor.R;
import com.lanvilor.RootActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import remote.RemoteServiceStub;

@RunWith(RobolectricTestRunner.class)
public class PublicSearchTest {
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * The timestamp keeps the keyword unique, so files shared by other tests never match it.
     */
    private final String mKeyword = "find" + System.nanoTime();

    /** Shares files with these names and sizes from another account. */
    private void share(Object... namesAndSizes) {
        // A second account owns the files, so they are found through public search and not in the
        // searcher's own list.
        RemoteServiceStub.Account owner = mApp.account(mApp.newAccount());
        for (int i = 0; i < namesAndSizes.length; i += 2) {
            // Arguments come in name, size pairs. The size must be an Integer, and the name is
            // prefixed with the keyword.
            mApp.stub.addFile(owner, owner.rootId, mKeyword + namesAndSizes[i], new byte[(Integer) namesAndSizes[i + 1]]);
        }
    }


    /** Builds the activity the app started last and lets it settle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails early when the app started some other screen, instead of building the wrong one.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Builds the results screen for the intent and waits until its page has come. */
    static SearchResultsActivity results(Intent intent) {
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        waitForPage(results);
        return results;
    }

    static void waitForPage(SearchResultsActivity results) {
        ListAdapter adapter = ((ListView) results.findViewById(R.id.search_results_listview)).getAdapter();
        // An empty list counts as done. Otherwise the last item must be non-null, so a trailing
        // null item is treated as a page still on its way.
        AppRule.waitFor(() -> adapter.getCount() == 0 || adapter.getItem(adapter.getCount() - 1) != null);
    }

    static List<String> names(SearchResultsActivity results) {
        ListAdapter adapter = ((ListView) results.findViewById(R.id.search_results_listview)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((PublicRemoteFile) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** The search dialog's intent: ACTION_SEARCH to RootActivity's default searchable activity. */
    static Intent searchIntent(RootActivity root, String query) throws Exception {
        // The searchable activity is read from RootActivity's android.app.default_searchable
        // meta-data. The value is appended right after the package name, so it must be a relative
        // class name starting with a dot.
        String searchable = root.getPackageManager().getActivityInfo(root.getComponentName(), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable");
        return new Intent(Intent.ACTION_SEARCH).setClassName(root, root.getPackageName() + searchable)
                .putExtra(SearchManager.QUERY, query);
    }

    private int suggestions(Context context) {
        // Queries the suggestion provider's search_suggest_query path with the keyword as the one
        // selection argument, and counts the rows.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + GlobalSearchSuggestionProvider.AUTHORITY
                + "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] {mKeyword}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void simpleSearchCountsPagesAndKeepsTheQuery() throws Exception {
        // Twelve pairs give the files 00.txt to 11.txt at 10 bytes each, which spans more than one
        // page of results.
        Object[] files = new Object[24];
        for (int i = 0; i < files.length; i += 2) {
            files[i] = String.format("%02d.txt", i / 2);
            files[i + 1] = 10;
        }
        share(files);
        RootActivity root = mApp.logIn(mApp.newAccount()).get();
        AppRule.clickMenu(root, R.id.menu_search);
        // The search menu item must open the platform search dialog; this field is set only once
        // that dialog is shown.
        assertNotNull(ReflectionHelpers.getField(root.getSystemService(Context.SEARCH_SERVICE), "mSearchDialog"));

        SearchResultsActivity results = results(searchIntent(root, mKeyword));
        // The toast carries the full count of 12, while only the first page of 10 is listed.
        assertEquals(results.getString(R.string.search_results_count, 12), ShadowToast.getTextOfLatestToast());
        assertEquals(10, names(results).size());
        assertEquals(View.VISIBLE, results.findViewById(R.id.adViewFrame).getVisibility());
        // After the first row is looked up, the next page is awaited and the list holds all 12.
        AppRule.row((ListView) results.findViewById(R.id.search_results_listview), mKeyword + "00.txt");
        waitForPage(results);
        assertEquals(12, names(results).size());

        // The search just run is saved as one suggestion, and the wait lets it arrive.
        AppRule.waitFor(() -> suggestions(root) == 1);
        AppRule.clickMenu(root, R.id.menu_settings);
        PreferenceActivity settings = open(root, AppPreferenceActivity.class);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The clear history entry is found by its title text and clicked; afterwards no
            // suggestions match.
            if (settings.getString(R.string.settings_clear_search_history).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
            }
        }
        assertEquals(0, suggestions(root));
    }

    /** Fills the advanced search form: category, extension, size limit and value, order, sort type. */
    private SearchResultsActivity advanced(Activity from, int category, int extension, int limit, String size, int order, int sort) {
        // Expects the last screen started to be the advanced search form.
        PublicSearchActivity search = open(from, PublicSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_keyword)).setText(mKeyword);
        ((Spinner) search.findViewById(R.id.search_category)).setSelection(category);
        // The category's selection is handed on through the main looper. Idling lets the extension
        // choices follow the category before an extension index is picked.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) search.findViewById(R.id.search_extension)).setSelection(extension);
        ((Spinner) search.findViewById(R.id.search_size_limits)).setSelection(limit);
        ((EditText) search.findViewById(R.id.search_size_limit)).setText(size);
        // The order is given as the view id of the ascending or descending choice.
        search.findViewById(order).performClick();
        ((Spinner) search.findViewById(R.id.search_sort_type)).setSelection(sort);
        AppRule.click(search.findViewById(R.id.execute_public_search));
        // The form's execute button starts the results screen, which is built from that intent.
        return results(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void advancedSearchFiltersAndAddsToTheCurrentFolder() throws Exception {
        // Sizes are in bytes: three mp3 files, one wav file and one text file.
        share("a.mp3", 3000, "b.mp3", 1000, "c.mp3", 9000, "d.wav", 4000, "e.txt", 3000);
        String login = mApp.newAccount();
        RemoteServiceStub.Account account = mApp.account(login);
        long inbox = mApp.stub.createFolder(account, account.rootId, "inbox");
        ActivityController<RootActivity> root = mApp.logIn(login);
        ListView files = (ListView) root.get().findViewById(R.id.my_forshared_listview);
        View row = AppRule.row(files, "inbox");
        // Opening inbox makes it the current folder, which is where search results are later
        // added.
        files.performItemClick(row, files.getPositionForView(row), inbox);
        AppRule.idleTasks();
        assertEquals(inbox, mApp.app().getCurrentFolder());

        AppRule.clickMenu(root.get(), R.id.menu_search_advanced);
        // The root screen is paused and stopped as if hidden behind the search screens, so its
        // refresh on return can be checked.
        root.pause().stop();
        // Audio, mp3, at most 5 KB, ascending by size.
        SearchResultsActivity results = advanced(root.get(), 1, 1, 1, "5", R.id.search_sort_order_acs, 2);
        // c.mp3 at 9000 bytes is over 5 KB, and b at 1000 bytes comes before a at 3000.
        assertEquals(Arrays.asList(mKeyword + "b.mp3", mKeyword + "a.mp3"), names(results));
        // Audio of any extension, at least 2 KB, descending by name.
        AppRule.clickMenu(results, Menu.FIRST);
        results = advanced(results, 1, 0, 0, "2", R.id.search_sort_order_desc, 3);
        // The 2 KB minimum drops b.mp3 and the audio category drops e.txt; the remaining names d,
        // c, a come in descending order.
        assertEquals(Arrays.asList(mKeyword + "d.wav", mKeyword + "c.mp3", mKeyword + "a.mp3"), names(results));

        AppRule.contextMenu(AppRule.row((ListView) results.findViewById(R.id.search_results_listview), mKeyword + "d.wav"),
                R.string.search_results_context_menu_add_to_account);
        String added = results.getString(R.string.file_added_to_account, mKeyword + "d.wav");
        // The test waits for the confirming toast before it checks the stub.
        AppRule.waitFor(() -> added.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mKeyword + "d.wav", mApp.stub.children(inbox).get(0).name);
        // The copy holds the file's 4000 bytes, not just its name.
        assertEquals(4000, mApp.stub.children(inbox).get(0).data.length);
        // Adding a file marks the root screen for a reload.
        assertTrue(root.get().mShouldRefresh);
        root.restart().resume();
        // Restarting the root screen reloads inbox, which now lists the added file.
        AppRule.waitFor(() -> files.getAdapter().getCount() == 1 && files.getAdapter().getItem(0) != null);
        AppRule.row(files, mKeyword + "d.wav");
    }

    @Test
    public void nothingFoundOffersANewSearch() throws Exception {
        RootActivity root = mApp.logIn(mApp.newAccount()).get();
        SearchResultsActivity results = results(searchIntent(root, mKeyword));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With nothing found, a dialog says so and the search dialog stays closed.
        assertEquals(results.getString(R.string.search_results_empty), shadowOf(dialog).getMessage());
        assertNull(ReflectionHelpers.getField(results.getSystemService(Context.SEARCH_SERVICE), "mSearchDialog"));
        AppRule.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming the dialog opens the search dialog again for a new query.
        assertNotNull(ReflectionHelpers.getField(results.getSystemService(Context.SEARCH_SERVICE), "mSearchDialog"));
    }

    @Test
    public void anyCategoryDropsTheExtensionPickedBefore() throws Exception {
        share("a.mp3", 3000, "e.txt", 3000);
        RootActivity root = mApp.logIn(mApp.newAccount()).get();
        AppRule.clickMenu(root, R.id.menu_search_advanced);
        PublicSearchActivity search = open(root, PublicSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_keyword)).setText(mKeyword);
        Spinner category = (Spinner) search.findViewById(R.id.search_category);
        category.setSelection(1);
        // Idling applies the category before an extension is chosen for it.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) search.findViewById(R.id.search_extension)).setSelection(1);
        // Going back to any category must clear mp3 as the extension.
        category.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        AppRule.click(search.findViewById(R.id.execute_public_search));
        // Both the mp3 and the text file are found, so no extension filter was left over.
        assertEquals(Arrays.asList(mKeyword + "a.mp3", mKeyword + "e.txt"), names(results(shadowOf(search).getNextStartedActivity())));
    }
}
