/*
 * Exercises ExportActivity, which copies or moves local downloads into a chosen folder of external
 * storage. Most cases start on the downloads screen with DownloadsTest's helpers and choose Export
 * from a row's context menu or from select mode. openExport then builds the ExportActivity that
 * was started, and finish waits for it to close and feeds its result code back to the downloads
 * screen through receiveResult. A copy ends with RESULT_FIRST_USER + 1 and a move with
 * RESULT_FIRST_USER + 2, even when the file vanished before the button was pressed. One case
 * starts ExportActivity directly with a FILE_LIST extra of paths.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Export of downloaded files to the device's storage, from the downloads screen's context menu or
 * its menu Export: browse folders, copy or move there, new folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Gives the stub, the accounts and the login for the downloads cases, and the app context for
     * the direct start.
     */
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * Builds the ExportActivity the downloads screen started.
     */
    private static ExportActivity openExport(Activity downloads) {
        // Robolectric only records startActivityForResult, so the export screen is built from that
        // intent and set up to the resumed state.
        Intent intent = shadowOf(downloads).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
    }


    /**
     * Waits for the export to end and hands its result to the downloads screen.
     */
    private static int finish(ExportActivity export, Activity downloads) {
        AppRule.waitFor(() -> export.isFinishing());
        // This is the code the export set before finishing; the downloads screen acts on it only
        // once it is delivered.
        int result = shadowOf(export).getResultCode();
        // Passing the export's own intent as the request matches the recorded start, so the
        // downloads screen receives the result; no result data is sent.
        shadowOf(downloads).receiveResult(export.getIntent(), result, null);
        return result;
    }

    @Test
    public void copiesIntoABrowsedFolderBesideATakenName() throws IOException {
        String login = mApp.newAccount();
        ActivityController<RootActivity> root = mApp.logIn(login);
        // The download holds "new" so its copy can be told apart from the older file of the same
        // name.
        File song = DownloadsTest.put(mApp, login, "song.mp3", "new".getBytes(), 2000000000000L);
        File music = new File(Environment.getExternalStorageDirectory(), "Media/Music");
        // song.mp3 is already taken in Media/Music, holding "old", so the copy has to take a
        // numbered name.
        FileUtils.writeStringToFile(new File(music, "song.mp3"), "old", "UTF-8");
        new File(music, "Rock").mkdirs();
        DownloadsActivity downloads = DownloadsTest.openDownloads(root.get()).get();

        AppRule.contextMenu(AppRule.row(DownloadsTest.list(downloads), "song.mp3"), R.string.context_menu_export_to_filesystem);
        ExportActivity export = openExport(downloads);
        ExpandableListView tree = (ExpandableListView) export.findViewById(R.id.list_view);
        // Tapping Media opens it so that its child Music can be found and tapped next; each row's
        // position comes from its view because the tree mixes groups and children.
        tree.performItemClick(AppRule.row(tree, "Media"), tree.getPositionForView(AppRule.row(tree, "Media")), 0);
        View musicRow = AppRule.row(tree, "Music");
        tree.performItemClick(musicRow, tree.getPositionForView(musicRow), 0);
        // The title names the chosen folder, here Music.
        assertEquals(export.getString(R.string.export_title, "Music"), export.getTitle());

        AppRule.click(export.findViewById(R.id.button_new_folder));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.folder_name_edit)).setText("Live");
        AppRule.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The new folder is made inside the chosen folder on disk and joins the tree at once.
        assertTrue(new File(music, "Live").isDirectory());
        assertNotNull(AppRule.row(tree, "Live"));

        AppRule.click(export.findViewById(R.id.button_copy));
        // A copy ends with RESULT_FIRST_USER + 1.
        assertEquals(Activity.RESULT_FIRST_USER + 1, finish(export, downloads));
        // Because song.mp3 is taken, the copy lands as "song (2).mp3"; the older file is untouched
        // and the download stays, since a copy keeps its source.
        assertEquals("new", FileUtils.readFileToString(new File(music, "song (2).mp3"), "UTF-8"));
        assertEquals("old", FileUtils.readFileToString(new File(music, "song.mp3"), "UTF-8"));
        assertTrue(song.exists());
    }

    @Test
    public void movesSelectedFilesIntoAFolder() throws IOException {
        String login = mApp.newAccount();
        ActivityController<RootActivity> root = mApp.logIn(login);
        DownloadsTest.put(mApp, login, "song.mp3", "song".getBytes(), 2000000000000L);
        File note = DownloadsTest.put(mApp, login, "note.txt", "note".getBytes(), 2000000000000L);
        File media = new File(Environment.getExternalStorageDirectory(), "Media");
        // Media has to exist on storage to be offered as a row.
        media.mkdirs();
        DownloadsActivity downloads = DownloadsTest.openDownloads(root.get()).get();

        // Menu item 2 enters select mode for export; its multi operation button then opens the
        // export screen with the checked files.
        AppRule.clickMenu(downloads, 2);
        DownloadsTest.tap(DownloadsTest.list(downloads), "note.txt");
        AppRule.click(downloads.findViewById(R.id.button_multi_operation));
        ExportActivity export = openExport(downloads);
        ExpandableListView tree = (ExpandableListView) export.findViewById(R.id.list_view);
        // This is captured before the export ends, so names below waits for the list rebuilt after
        // the move.
        ListAdapter shown = DownloadsTest.list(downloads).getAdapter();
        // export_original in a row's context menu moves the files straight into that row's folder,
        // without choosing the folder first.
        AppRule.contextMenu(AppRule.row(tree, "Media"), R.string.export_original);
        assertEquals(Activity.RESULT_FIRST_USER + 2, finish(export, downloads));
        assertFalse(note.exists());
        assertEquals("note", FileUtils.readFileToString(new File(media, "note.txt"), "UTF-8"));
        // Only song.mp3 was left unchecked, so it alone remains.
        assertEquals(Arrays.asList("song.mp3"), DownloadsTest.names(downloads, shown));
    }

    /**
     * Exports a downloaded file that vanishes before the button is pressed; returns the result.
     */
    private int exportVanished(int button) throws IOException {
        String login = mApp.newAccount();
        ActivityController<RootActivity> root = mApp.logIn(login);
        File song = DownloadsTest.put(mApp, login, "song.mp3", "song".getBytes(), 2000000000000L);
        DownloadsActivity downloads = DownloadsTest.openDownloads(root.get()).get();
        AppRule.contextMenu(AppRule.row(DownloadsTest.list(downloads), "song.mp3"), R.string.context_menu_export_to_filesystem);
        ExportActivity export = openExport(downloads);
        // Deleting after the export screen opens but before the button is pressed leaves the copy
        // or move with a missing source.
        song.delete();
        AppRule.click(export.findViewById(button));
        return finish(export, downloads);
    }

    @Test
    public void copyOfAVanishedFileSaysSoAndEnds() throws IOException {
        // Even with its only file gone, the copy reports the same code as a successful one.
        assertEquals(Activity.RESULT_FIRST_USER + 1, exportVanished(R.id.button_copy));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("song.mp3"));
        // With no folder chosen, the export writes to the storage root, as
        // aCopyGoesOnWhenTheScreenTurns shows; here nothing may appear there.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "song.mp3").exists());
    }

    @Test
    public void aTakenNameGetsTheFirstFreeNumberBeforeItsExtension() throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        File photo = new File(storage, "Camera/photo.jpg");
        File notes = new File(storage, "Camera/notes");
        File music = new File(storage, "My.Music");
        // Each file holds its own path as text, so every copy can be traced to its source;
        // My.Music starts with photo.jpg, photo (2).jpg and notes.
        for (File file : new File[] {photo, notes, new File(music, "photo.jpg"), new File(music, "photo (2).jpg"), new File(music, "notes")}) {
            FileUtils.writeStringToFile(file, file.getPath(), "UTF-8");
        }
        // Started directly with absolute paths in FILE_LIST, with no account and no downloads
        // screen.
        Intent intent = new Intent(mApp.app(), ExportActivity.class)
                .putStringArrayListExtra("FILE_LIST", new ArrayList<String>(Arrays.asList(photo.getPath(), notes.getPath())));
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        // export_copy on a row copies into that row's folder.
        AppRule.contextMenu(AppRule.row((ExpandableListView) export.findViewById(R.id.list_view), "My.Music"), R.string.export_copy);
        AppRule.waitFor(() -> export.isFinishing());
        // photo.jpg and photo (2).jpg are taken, so the first free number, 3, is used and placed
        // before ".jpg".
        assertEquals(photo.getPath(), FileUtils.readFileToString(new File(music, "photo (3).jpg"), "UTF-8"));
        // A name without an extension gets its number at the end; the dot in the folder name
        // My.Music plays no part.
        assertEquals(notes.getPath(), FileUtils.readFileToString(new File(music, "notes (2)"), "UTF-8"));
        // Three files were there before and two copies were added, making five, so nothing else
        // was written.
        assertEquals(5, music.list().length);
    }

    @Test
    public void aCopyGoesOnWhenTheScreenTurns() throws IOException {
        String login = mApp.newAccount();
        ActivityController<RootActivity> root = mApp.logIn(login);
        DownloadsTest.put(mApp, login, "song.mp3", "song".getBytes(), 2000000000000L);
        DownloadsActivity downloads = DownloadsTest.openDownloads(root.get()).get();
        AppRule.contextMenu(AppRule.row(DownloadsTest.list(downloads), "song.mp3"), R.string.context_menu_export_to_filesystem);
        ActivityController<ExportActivity> export = Robolectric.buildActivity(ExportActivity.class,
                shadowOf(downloads).getNextStartedActivityForResult().intent).setup();
        // The copy starts before the screen turns.
        AppRule.click(export.get().findViewById(R.id.button_copy));
        Configuration landscape = new Configuration(export.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity; export.get() then returns the new
        // instance, which must still end the copy the old one began.
        export.configurationChange(landscape);
        assertEquals(Activity.RESULT_FIRST_USER + 1, finish(export.get(), downloads));
        // No folder was browsed, so the copy lands in the storage root.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "song.mp3").exists());
    }

    @Test
    public void aFileThatCannotBeMovedIsNamed() throws IOException {
        exportVanished(R.id.button_move);
        // A failed move's toast ends with the file's path, checked here by its last segment.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("/song.mp3"));
    }
}
