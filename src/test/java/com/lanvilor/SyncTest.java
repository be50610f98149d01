/*
 * Checks how the file list marks each remote file against its local copy, and how the Update
 * action brings the two back in line. open() fills a new account's root on the stub server, logs
 * in, writes the local copies and reloads. It sets mAccount, mRoot and mList, which mark() and the
 * tests read, so it must run first. mark() waits for the folder's synchronization check, then
 * reports which of two row indicators is visible. The private path rule is reached by reflection.
 */
package com.lanvilor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvilor.common.RemoteFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import remote.RemoteServiceStub;

/**
 * Job 14: local copies kept in step with the remote files, and the rules that tell them apart.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * A new rule instance per test supplies the app, the stub server and the UI helpers used
     * below.
     */
    @Rule
    public AppRule mApp = new AppRule();

    private RemoteServiceStub.Account mAccount;
    private RootActivity mRoot;
    private ListView mList;

    /** Logs a new account with these root files (name, bytes, ...) in, then puts local copies (name, bytes, ...) and reloads. */
    void open(Object[] remote, Object... local) throws Exception {
        mAccount = mApp.account(mApp.newAccount());
        // Both arrays hold name/bytes pairs, so the index steps by two; an odd length would throw
        // on the missing bytes entry.
        for (int i = 0; i < remote.length; i += 2) {
            mApp.stub.addFile(mAccount, mAccount.rootId, (String) remote[i], (byte[]) remote[i + 1]);
        }
        mRoot = mApp.logIn(mAccount.login).get();
        mList = mRoot.findViewById(R.id.my_forshared_listview);
        for (int i = 0; i < local.length; i += 2) {
            // A name may include a folder, as Old/x.txt does, so its parents are created first.
            DownloadTest.local((String) local[i]).getParentFile().mkdirs();
            Files.write(DownloadTest.local((String) local[i]).toPath(), (byte[]) local[i + 1]);
        }
        // The local copies exist before this reload, so the check it starts can see them.
        AppRule.clickMenu(mRoot, R.id.menu_reload);
    }

    /** "downloaded", "desync" or "" as the row shows it, once the check has run. */
    String mark(String name) {
        // Reading the rows before the check has finished could show no mark even for a file that
        // matches.
        AppRule.waitFor(() -> mRoot.mCurrentFolder.mFolderSynchronizationChecked);
        View row = AppRule.row(mList, name);
        // If both views were visible, downloaded would win, because it is tested first.
        return row.findViewById(R.id.downloaded).getVisibility() == View.VISIBLE ? "downloaded"
                : row.findViewById(R.id.desync).getVisibility() == View.VISIBLE ? "desync" : "";
    }

    void waitForMark(String name, String mark) {
        // Polls until the row shows the wanted mark, since the mark can change after the first
        // check, for instance once an upload or download ends.
        AppRule.waitFor(() -> mark.equals(mark(name)));
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 by 30 PNG, all black because the raster starts zeroed, so the app can decode
        // it as a preview.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    @Test
    public void updateBothWays() throws Exception {
        // Both local copies differ from the remote bytes, so both start out desync.
        open(new Object[] {"a.txt", "remote a".getBytes(), "b.txt", "remote b".getBytes()},
                "a.txt", "local a, edited".getBytes(), "b.txt", "old b".getBytes());
        waitForMark("a.txt", "desync");
        waitForMark("b.txt", "desync");
        // Entry 0 is taken to be a.txt, the first file added; the wait on its data below relies on
        // that.
        long id = mApp.stub.children(mAccount.rootId).get(0).id;

        AppRule.contextMenu(AppRule.row(mList, "a.txt"), R.string.context_menu_update);
        // Choice 0 of the update dialog sends the local copy up: an upload service start follows,
        // and the remote bytes become the local ones.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        ServiceController<UploadService> upload = AppRule.runService(UploadService.class, AppRule.shadowApp().getNextStartedService());
        AppRule.waitFor(() -> new String(mApp.stub.item(id).data).equals("local a, edited"));
        waitForMark("a.txt", "downloaded");
        DownloadTest.finish(upload, "Upload Service", 1);
        // Still two files, so the upload overwrote a.txt in place instead of adding a second item.
        assertEquals(2, mApp.stub.children(mAccount.rootId).size());

        AppRule.contextMenu(AppRule.row(mList, "b.txt"), R.string.context_menu_update);
        // Choice 1 goes the other way, replacing the local b.txt with the remote bytes through the
        // download service.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ServiceController<DownloadService> download = AppRule.runService(DownloadService.class, AppRule.shadowApp().getNextStartedService());
        waitForMark("b.txt", "downloaded");
        assertArrayEquals("remote b".getBytes(), Files.readAllBytes(DownloadTest.local("b.txt").toPath()));
        DownloadTest.finish(download, "Download Service", 1);
    }

    @Test
    public void orphansRemovedAndPreviewsShown() throws Exception {
        byte[] png = png();
        // gone.txt and the Old folder have no remote counterpart; pic.png matches its remote file
        // byte for byte.
        open(new Object[] {"pic.png", png, "b.txt", "b".getBytes()},
                "pic.png", png, "gone.txt", "gone".getBytes(), "Old/x.txt", "x".getBytes());
        // Both orphans go, including the whole Old folder with its file, not only top-level files.
        AppRule.waitFor(() -> !DownloadTest.local("gone.txt").exists() && !DownloadTest.local("Old").exists());
        // Entry 1 of the listing is taken to be pic.png.
        RemoteFile pic = mRoot.mCurrentFolder.getContents().get(1);
        AppRule.waitFor(() -> pic.mIcon != null);
        assertEquals(pic.mIcon, ((ImageView) AppRule.row(mList, "pic.png").findViewById(R.id.icon)).getDrawable());
        assertEquals("downloaded", mark("pic.png"));
        // b.txt has no local copy, so its row shows no mark.
        assertEquals("", mark("b.txt"));
        assertTrue(DownloadTest.local("pic.png").exists());
    }

    @Test
    public void isWithinRule() throws Exception {
        // isWithin is private and static, so it is looked up by name and called with a null
        // target.
        Method isWithin = RootActivity.class.getDeclaredMethod("isWithin", String.class, File.class);
        isWithin.setAccessible(true);
        // The paths below are built by plain string concatenation, so base is taken to end with a
        // separator.
        String base = mApp.app().getUserFilesDir();
        File outside = new File(base, "../outside");
        outside.mkdirs();
        new File(base).mkdirs();
        // A link inside base that points outside it, used by the last case.
        Files.createSymbolicLink(new File(base, "link").toPath(), outside.toPath());
        assertEquals(true, isWithin.invoke(null, base, new File(base + "My files/a.txt")));
        assertEquals(true, isWithin.invoke(null, base.substring(0, base.length() - 1), new File(base + "a.txt")));
        // The base folder itself does not count as within.
        assertEquals(false, isWithin.invoke(null, base, new File(base)));
        // Dot-dot segments are resolved: My files/../../a.txt climbs out of base.
        assertEquals(false, isWithin.invoke(null, base, new File(base + "My files/../../a.txt")));
        // A sibling whose name only starts with the base text (base without its separator, plus 2)
        // is outside, although its path string begins with the base.
        assertEquals(false, isWithin.invoke(null, base.substring(0, base.length() - 1), new File(base.substring(0, base.length() - 1) + "2/a.txt")));
        // A path through the link is outside, because it resolves to the link's target.
        assertEquals(false, isWithin.invoke(null, base, new File(base + "link/a.txt")));
    }

    @Test
    public void checkSynchronizationRule() throws Exception {
        // Text and application files are compared by size, then MD5; other types only need a local copy
        open(new Object[] {"same.txt", "12345".getBytes(), "size.txt", "12345".getBytes(), "md5.pdf", "12345".getBytes(),
                "pic.png", png(), "none.txt", "1".getBytes()},
                "same.txt", "12345".getBytes(), "size.txt", "1234".getBytes(), "md5.pdf", "12346".getBytes(), "pic.png", "other".getBytes());
        // md5.pdf has 5 bytes on both sides and differs only in the last byte, so only the MD5
        // tells the copies apart; size.txt is 5 bytes remote against 4 local.
        waitForMark("md5.pdf", "desync");
        waitForMark("size.txt", "desync");
        waitForMark("same.txt", "downloaded");
        // pic.png is marked downloaded even though its local bytes are not a PNG at all.
        waitForMark("pic.png", "downloaded");
        assertEquals("", mark("none.txt"));
    }
}
