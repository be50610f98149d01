/*
 * Checks the file helpers behind the downloads screen against real files that the tests write into
 * the app's files directory under Robolectric. The helpers file and thumbnail create files with a
 * chosen length, modification time or pixel size, and sorted and decoded turn the results into
 * plain strings, so each assertion compares one expected list or size. The AppRule field supplies
 * the application whose files directory they all use, so it has to be in place before any helper
 * runs.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The rules under the downloads screen: its four orders, the sizes it shows, and the sample size
 * of its thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
public class MyUtilsTest {
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * Writes size zero bytes to the named file and then sets its modification time in
     * milliseconds, so the comparators see a chosen length and age. A file of the same name is
     * written over.
     */
    private File file(String name, int size, long time) throws IOException {
        File file = new File(mApp.app().getFilesDir(), name);
        FileUtils.writeByteArrayToFile(file, new byte[size]);
        file.setLastModified(time);
        return file;
    }

    private static List<String> sorted(List<File> files, Comparator<File> comparator) {
        // Each comparator sorts its own copy, so all four orders start from the same input order
        // and do not depend on the order a previous sort left behind.
        List<File> copy = new ArrayList<File>(files);
        Collections.sort(copy, comparator);
        List<String> names = new ArrayList<String>();
        for (File file : copy) {
            names.add(file.getName());
        }
        return names;
    }

    @Test
    public void comparatorsOrderByTimeTypeNameAndSizeWithNameBreakingTies() throws IOException {
        List<File> files = Arrays.asList(file("b.TXT", 30, 3000000), file("A.txt", 10, 2000000),
                file("c.mp3", 30, 2000000), file("readme", 20, 1000000), file("d.Png", 5, 4000000));
        // Newest first: d at 4000000 ms, then b at 3000000, then A.txt and c.mp3, which tie at
        // 2000000 so the name puts A first, then readme.
        assertEquals(Arrays.asList("d.Png", "b.TXT", "A.txt", "c.mp3", "readme"), sorted(files, new MyUtils.FileTimeComparator()));
        // By extension, ignoring case: mp3, then Png, then the dotless readme before txt, and the
        // two txt files fall back to name order.
        assertEquals(Arrays.asList("c.mp3", "d.Png", "readme", "A.txt", "b.TXT"), sorted(files, new MyUtils.FileTypeComparator()));
        // Names compare without regard to case, so A.txt comes before b.TXT.
        assertEquals(Arrays.asList("A.txt", "b.TXT", "c.mp3", "d.Png", "readme"), sorted(files, new MyUtils.FileNameComparator()));
        // Smallest first: 5, 10 and 20 bytes, then b.TXT and c.mp3 tie at 30 and go by name.
        assertEquals(Arrays.asList("d.Png", "A.txt", "readme", "b.TXT", "c.mp3"), sorted(files, new MyUtils.FileSizeComparator()));
        assertEquals(0, new MyUtils.FileNameComparator().compare(new File("Song.mp3"), new File("song.MP3")));
    }

    @Test
    public void formatFileSizeShowsBytesKilobytesAndMegabytesTruncatedToTenths() {
        assertEquals("0 bytes", MyUtils.formatFileSize(0));
        assertEquals("1024 bytes", MyUtils.formatFileSize(1024));
        // The unit changes only above 1024: 1024 stays in bytes, while 1025 / 1024 ≈ 1.001 prints
        // as 1.0K.
        assertEquals("1.0K", MyUtils.formatFileSize(1025));
        // 2047 / 1024 ≈ 1.999 would round to 2.0, so 1.9K shows that the tenths are cut rather
        // than rounded.
        assertEquals("1.9K", MyUtils.formatFileSize(2047));
        // Exactly 1048576 still prints in K, so M starts only above one MiB.
        assertEquals("1024.0K", MyUtils.formatFileSize(1048576));
        assertEquals("1.0M", MyUtils.formatFileSize(1048576 + 50000));
        assertEquals("1.5M", MyUtils.formatFileSize(1572864));
        // The largest int, passed as a long: 2147483647 / 1048576 ≈ 2047.999, cut to 2047.9M.
        assertEquals("2047.9M", MyUtils.formatFileSize(2147483647L));
    }

    /**
     * Saves a blank ARGB_8888 PNG of the given width and height, named after its dimensions, and
     * decodes it back at the requested thumbnail size. Two calls with the same dimensions write
     * over the same file.
     */
    private BitmapDrawable thumbnail(int width, int height, int size) throws IOException {
        File file = new File(mApp.app().getFilesDir(), width + "x" + height + ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return MyUtils.decodeBitmap(file.getPath(), mApp.app(), size);
    }

    private static String decoded(BitmapDrawable drawable) {
        return drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight();
    }

    @Test
    public void decodeBitmapSamplesByThePowerOfTwoThatFitsTheSize() throws IOException {
        // The factor is the smallest power of two that brings the longer side within size. 50x40
        // already fits, so it stays 1. 200x100 needs 2. 300x300 needs 4 because 150 is still too
        // big. 640x320 needs 8 because 160 is still too big.
        assertEquals("50x40", decoded(thumbnail(50, 40, 100)));
        assertEquals("100x50", decoded(thumbnail(200, 100, 100)));
        assertEquals("75x75", decoded(thumbnail(300, 300, 100)));
        BitmapDrawable wide = thumbnail(640, 320, 100);
        assertEquals("80x40", decoded(wide));
        // Whatever the bitmap's shape, the drawable's bounds are a square with sides equal to the
        // requested size.
        assertEquals(100, wide.getBounds().width());
        assertEquals(100, wide.getBounds().height());
        // A requested size of 0 gives no drawable.
        assertNull(thumbnail(50, 40, 0));
        // Makes the shadow BitmapFactory refuse data that is not a real image. Without this, the
        // 100 zero bytes below would decode into a bitmap instead of giving null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File broken = file("broken.png", 100, 0);
        assertNull(MyUtils.decodeBitmap(broken.getPath(), mApp.app(), 100));
    }

    @Test
    public void directoryHelpersTakeAPlainFile() throws IOException {
        // Both directory helpers accept an ordinary file. Listing subdirectories gives an empty
        // list, and deleting removes the file and reports true.
        File plain = file("plain.txt", 1, 0);
        assertEquals(new ArrayList<File>(), MyUtils.directorySubdirectories(plain));
        assertTrue(MyUtils.deleteDirectory(plain));
        assertFalse(plain.exists());
    }
}
