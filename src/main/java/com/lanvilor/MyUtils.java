/*
 * Static helpers for Android screens that browse files: storage checks that warn through a dialog,
 * comparators and listing routines for File objects, size formatting, MD5 hashing, a lazily built
 * map from file extension to icon drawable, and helpers for the app version, device id, ad banner
 * and image thumbnails. The listing methods follow one pattern: list with an optional
 * FilenameFilter, treat a null listing as empty, then sort with the given Comparator or fall back
 * to File's natural path order. The only shared state is the extension map, which is built on
 * first request and reused afterwards.
 */
package com.lanvilor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MyUtils {

    /**
     * Accepts both read-only and read-write mounts, so it suits callers that only read. Any other
     * storage state shows an alert with a single OK button and returns false.
     */
    static boolean mediaReadable(Context context) {
        String status = Environment.getExternalStorageState();
        boolean readOnly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
        boolean readWrite = Environment.MEDIA_MOUNTED.equals(status);
        boolean ok = readOnly || readWrite;
        if (!ok) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.media_problem);
            builder.setMessage(R.string.media_not_mounted);
            builder.setPositiveButton(R.string.button_ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return ok;
    }

    /**
     * Stricter than mediaReadable: only a read-write mount passes, so a read-only card still shows
     * the alert and yields false.
     */
    static boolean mediaMounted(Context context) {
        String status = Environment.getExternalStorageState();
        boolean ok = Environment.MEDIA_MOUNTED.equals(status);
        if (!ok) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.media_problem);
            builder.setMessage(R.string.media_not_mounted);
            builder.setPositiveButton(R.string.button_ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return ok;
    }

    /**
     * Orders by name ignoring case, so "apple" sorts before "Banana". The other comparators fall
     * back to this one to break ties.
     */
    static class FileNameComparator implements Comparator<File> {
        public int compare(File arg0, File arg1) {
            String s0 = arg0.getName();
            String s1 = arg1.getName();
            return (s0.compareToIgnoreCase(s1));
        }
    }

    /**
     * Smallest file first. Equal lengths are ordered by name, so the order is stable and total for
     * distinct names.
     */
    static class FileSizeComparator implements Comparator<File> {
        public int compare(File arg0, File arg1) {
            long i0 = arg0.length();
            long i1 = arg1.length();
            if (i0 > i1)
                return 1;
            if (i0 < i1)
                return -1;
            return new FileNameComparator().compare(arg0, arg1);
        }
    }

    /**
     * The signs are reversed compared with the size comparator, so the newest file comes first.
     * Files with equal timestamps are ordered by name.
     */
    static class FileTimeComparator implements Comparator<File> {
        public int compare(File arg0, File arg1) {
            long i0 = arg0.lastModified();
            long i1 = arg1.lastModified();
            if (i0 > i1)
                return -1;
            if (i0 < i1)
                return 1;
            return new FileNameComparator().compare(arg0, arg1);
        }
    }

    /**
     * The extension is the lowercased text after the last dot. When there is no dot, lastIndexOf
     * gives -1, so the substring starts at 0 and the whole name is used: "README" compares as
     * "readme", "a.TXT" as "txt" and ".bashrc" as "bashrc".
     */
    static class FileTypeComparator implements Comparator<File> {
        public int compare(File arg0, File arg1) {
            String name0 = arg0.getName();
            String ext0 = name0.substring(name0.lastIndexOf('.') + 1, name0.length()).toLowerCase();
            String name1 = arg1.getName();
            String ext1 = name1.substring(name1.lastIndexOf('.') + 1, name1.length()).toLowerCase();
            int res = ext0.compareTo(ext1);
            if (res == 0) {
                return new FileNameComparator().compare(arg0, arg1);
            } else {
                return res;
            }
        }
    }

    /**
     * Integer division truncates, so 2047 gives "1KB" and 1023 gives "1023 bytes". There is no
     * space before "KB", but there is one before "bytes".
     */
    static String sizeOfDirectoryAsString(long fileSize) {
        if (fileSize >= 1024) {
            String size = String.valueOf(fileSize / 1024);
            return size + "KB";
        }
        return fileSize + " bytes";
    }

    /**
     * Uses the same thresholds and text as the long overload, applied to the recursive total from
     * sizeOfDirectory.
     */
    static String sizeOfDirectoryAsString(File directory) {
        long fileSize = sizeOfDirectory(directory);
        if (fileSize >= 1024) {
            String size = String.valueOf(fileSize / 1024);
            return size + "KB";
        }
        return fileSize + " bytes";
    }

    /**
     * Adds file lengths depth-first. A path that is neither a file nor a listable directory, such
     * as a missing path, lists as null and counts as 0.
     */
    static long sizeOfDirectory(File dir) {
        long size = 0;
        if (dir.isFile()) {
            size = dir.length();
        } else {
            File[] subFiles = dir.listFiles();
            if (subFiles != null) {
                for (File file : subFiles) {
                    if (file.isFile()) {
                        size += file.length();
                    } else {
                        size += sizeOfDirectory(file);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Collects every file under the path, then sorts the whole result at once. A null comparator
     * sorts by File's natural order, which compares full paths, so entries from different folders
     * interleave by path.
     */
    static ArrayList<File> listFilesRecursively(String directory,
            Comparator<File> sortFunction, FilenameFilter filter) {

        ArrayList<File> myList = new ArrayList<File>();
        File dir = new File(directory);
        listFilesRecursively(myList, dir, filter);

        if (sortFunction != null) {
            Collections.sort(myList, sortFunction);
        } else {
            Collections.sort(myList);
        }
        return myList;
    }

    /**
     * The filter applies at each level to files and directories alike, so a directory it rejects
     * is never entered. Only files are added, never directories. A start path that is itself a
     * file is added without checking the filter.
     */
    private static void listFilesRecursively(ArrayList<File> myList,
            File dir, FilenameFilter filter) {

        if (dir.isFile()) {
            myList.add(dir);

        } else {
            File[] fList = dir.listFiles(filter);
            if (fList != null) {
                for (File file : fList) {
                    if (file.isFile()) {
                        myList.add(file);
                    } else {
                        listFilesRecursively(myList, file, filter);
                    }
                }
            }
        }
    }

    /**
     * Delegates to the String overload through the File's path, so both overloads behave the same.
     */
    static ArrayList<File> directoryContents(File directory, Comparator<File> sortFunction,
            FilenameFilter filter) {
        return directoryContents(directory.getPath(), sortFunction, filter);
    }

    /**
     * Rejects names starting with a dot, which hides Unix-style hidden files and directories.
     */
    static class DotsFileFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return (!name.startsWith("."));
        }
    }

    /**
     * Lists one level only, without recursion. A null filter lists every entry, and a null
     * listing, from a missing or unreadable directory, gives an empty list rather than null.
     */
    static ArrayList<File> directoryContents(String directory, Comparator<File> sortFunction,
            FilenameFilter filter) {
        File dir = new File(directory);
        File[] fileArray = null;

        if (filter != null) {
            fileArray = dir.listFiles(filter);
        } else {
            fileArray = dir.listFiles();
        }

        if (fileArray != null) {
            ArrayList<File> fileList = new ArrayList<File>(Arrays.asList(fileArray));
            if (sortFunction != null) {
                Collections.sort(fileList, sortFunction);
            } else {
                Collections.sort(fileList);
            }
            return (fileList);
        } else {
            return new ArrayList<File>();
        }
    }

    /**
     * Hidden entries are filtered out before the directory test, and the result is sorted by
     * File's natural path order.
     */
    static ArrayList<File> directorySubdirectories(File directory) {
        File[] fileArray = directory.listFiles(new DotsFileFilter());

        ArrayList<File> myList = new ArrayList<File>();
        // A path that is not a readable directory lists as null and has no subdirectories.
        if (fileArray == null) {
            return myList;
        }
        for (File file : fileArray) {
            if (file.isDirectory()) {
                myList.add(file);
            }
        }
        Collections.sort(myList);
        return myList;
    }

    /**
     * The result reflects only the final delete of the path itself. Failures on children are not
     * reported, except that a leftover child makes that last delete fail. A missing path skips the
     * loop and returns the result of delete, which is false.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            // Children are removed first because File.delete fails on a non-empty directory. A
            // plain file or an unreadable directory lists as null and has none to remove.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * The thresholds are strict, so exactly 1048576 bytes takes the K branch and prints "1024.0K".
     * For 1572864 bytes: the remainder 524288 becomes 524288*1000000/1048576 = 500000, which is
     * padded to "500000". Its first digit is the tenths, which gives "1.5M". The fraction is
     * truncated, not rounded. The product stays below about 1.05e12, well within long range.
     */
    static String formatFileSize(long fileSize) {
        String sizeString;
        long mb = 1024 * 1024;
        if (fileSize > mb) {
            long remainder = (fileSize % mb) * 1000000 / mb;
            String remainderString = String.format("%06d", remainder);
            String bigSize = Long.toString(fileSize / mb);
            sizeString = bigSize + "." + remainderString.substring(0, 1) + "M";
        } else {
            long kb = 1024;
            if (fileSize > kb) {
                long remainder = (fileSize % kb) * 1000 / kb;
                String remainderString = String.format("%03d", remainder);
                String bigSize = Long.toString(fileSize / kb);
                sizeString = bigSize + "." + remainderString.substring(0, 1) + "K";
            } else {
                sizeString = Long.toString(fileSize) + " bytes";
            }
        }
        return sizeString;
    }

    /**
     * Calling digest() also resets md, so the same MessageDigest cannot be read twice for one
     * input. Bytes up to 0xf get a leading "0", so each byte yields exactly two lowercase hex
     * digits: 0x0a becomes "0a", and a 16-byte MD5 gives 32 characters.
     */
    public static String digestToHexString(MessageDigest md) {
        byte[] digestBytes = md.digest();
        StringBuffer digestSb = new StringBuffer();
        for (int i = 0; i < digestBytes.length; i++) {
            if ((digestBytes[i] & 0xff) <= 0xf)
                digestSb.append("0");
            digestSb.append(Integer.toString(digestBytes[i] & 0xff, 16));
        }
        return digestSb.toString();
    }

    /**
     * A missing or unreadable file throws from the FileInputStream constructor before any reading.
     * An unavailable MD5 algorithm is wrapped in an unchecked RuntimeException, so callers declare
     * only the I/O exceptions.
     */
    public static String getMD5(File file) throws FileNotFoundException, IOException {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buf = new byte[65536];
            // Reads in 64 KiB chunks until read returns -1. Only the numBytesRead bytes filled in
            // each pass are hashed, so a short final chunk adds no stale bytes.
            int numBytesRead = bis.read(buf);
            while (numBytesRead != -1) {
                md.update(buf, 0, numBytesRead);
                numBytesRead = bis.read(buf);
            }
        } finally {
            // Runs on both normal and failing reads, so the stream is closed before an IOException
            // reaches the caller.
            bis.close();
        }

        return digestToHexString(md);
    }

    /**
     * Created on the first call to fileExtToResId() and kept for the life of the class.
     */
    private static HashMap<String, Integer> fileExtToResId;

    /**
     * Callers get this same map instance every time, so anything they put into it is seen by later
     * callers. Keys are lowercase extensions without the dot, so lookups must lowercase the name
     * first; an unknown extension returns null.
     */
    public static HashMap<String, Integer> fileExtToResId() {
        if (fileExtToResId == null) {
            fileExtToResId = new HashMap<String, Integer>();

            fileExtToResId.put("doc", R.drawable.browser_doc);
            fileExtToResId.put("docx", R.drawable.browser_doc);
            fileExtToResId.put("xls", R.drawable.browser_doc);
            fileExtToResId.put("xlsx", R.drawable.browser_doc);
            fileExtToResId.put("html", R.drawable.browser_html);
            fileExtToResId.put("bmp", R.drawable.browser_img);
            fileExtToResId.put("png", R.drawable.browser_img);
            fileExtToResId.put("jpg", R.drawable.browser_img);
            fileExtToResId.put("jpeg", R.drawable.browser_img);
            fileExtToResId.put("avi", R.drawable.browser_movie);
            fileExtToResId.put("3gp", R.drawable.browser_movie);
            fileExtToResId.put("mp4", R.drawable.browser_movie);
            fileExtToResId.put("mov", R.drawable.browser_movie);
            fileExtToResId.put("wmv", R.drawable.browser_movie);
            fileExtToResId.put("mp3", R.drawable.browser_music);
            fileExtToResId.put("m4a", R.drawable.browser_music);
            fileExtToResId.put("aac", R.drawable.browser_music);
            fileExtToResId.put("mid", R.drawable.browser_music);
            fileExtToResId.put("smf", R.drawable.browser_music);
            fileExtToResId.put("amr", R.drawable.browser_music);
            fileExtToResId.put("wav", R.drawable.browser_music);
            fileExtToResId.put("wma", R.drawable.browser_music);
            fileExtToResId.put("pdf", R.drawable.browser_pdf);
            fileExtToResId.put("txt", R.drawable.browser_txt);
            fileExtToResId.put("zip", R.drawable.browser_zip);
            fileExtToResId.put("rar", R.drawable.browser_zip);
        }

        return fileExtToResId;
    }

    /**
     * Reads the system Resources, not an app Context. Each size constant is masked separately, so
     * the check passes for the large and extra-large size classes and not for small or normal.
     */
    public static boolean isScreenSizeLarge() {
        int screenLayout = Resources.getSystem().getConfiguration().screenLayout;
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE
                || (screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * A package that cannot be found gives an empty string instead of an exception.
     */
    public static String getVersionNumber(Context context) {
        String versName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versName = "";
        }
        return versName;
    }

    /**
     * Does nothing unless both the ad view and its frame exist in the current layout. The
     * animation on adEmptyView starts whether the banner is being shown or hidden.
     */
    public static void updateAd(Activity activity, boolean visible) {
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        final ViewGroup adViewFrame = (ViewGroup) activity.findViewById(R.id.adViewFrame);
        if ((adView != null) && (adViewFrame != null)) {
            Animation a = AnimationUtils.loadAnimation(activity, R.anim.admob);
            activity.findViewById(R.id.adEmptyView).startAnimation(a);
            // Hiding uses GONE, so the frame takes no layout space. Showing sends a new request
            // each time, carrying the location that AndroidApp.getLocation() gives at that moment.
            if (!visible) {
                adViewFrame.setVisibility(View.GONE);
            } else {
                adViewFrame.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest();
                adRequest.setLocation(AndroidApp.getLocation());
                adView.loadAd(adRequest);
            }
        }
    }

    /**
     * Before FROYO, the telephony device id is tried first, and ANDROID_ID is used when there is
     * no telephony service or it gives no id. On FROYO and later, ANDROID_ID is the only source.
     */
    public static String getDeviceId(Context context) {
        String identifier = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (tm != null) {
                identifier = tm.getDeviceId();
            }
            if (identifier == null) {
                identifier = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } else
            identifier = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        return identifier;
    }

    /**
     * Decodes in two passes. The first pass reads only the dimensions; the second pass decodes a
     * downsampled bitmap whose larger side is at most about size pixels, wrapped in a size-by-size
     * drawable. Any exception, including division by zero when size is 0, returns null.
     */
    public static BitmapDrawable decodeBitmap(String path, Context context, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.outWidth = 0;
        opts.outHeight = 0;
        opts.inSampleSize = 1;
        try {
            BitmapFactory.decodeFile(path, opts);

            // Zero dimensions after the bounds pass mean the file could not be read as an image,
            // so null is returned without a full decode. The next statement is a ceiling division,
            // giving ceil(max(width, height) / size), with a minimum of 1.
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                // Round the sample size up to a power of 2
                int sampleSize = Math.max(
                        Math.max((size + opts.outWidth - 1) / size, (size + opts.outHeight - 1)
                                / size), 1);
                // For size 96 and a 1000x600 image, the ceilings are 11 and 7, so the starting
                // value is 11. The loop clears the lowest set bit, 1011 to 1010 to 1000, which
                // leaves 8, and the shift makes it 16. Values that are already a power of two skip
                // this block.
                if (sampleSize > 1 && (sampleSize & (sampleSize - 1)) != 0) {
                    while ((sampleSize & (sampleSize - 1)) != 0) {
                        sampleSize &= sampleSize - 1;
                    }
                    sampleSize <<= 1;
                }
                opts.inSampleSize = sampleSize;
                // Must be reset to false, or the second decodeFile would again return only the
                // bounds and no pixels.
                opts.inJustDecodeBounds = false;
                Bitmap thumb = BitmapFactory.decodeFile(path, opts);
                if (thumb == null)
                    return null;
                else {
                    BitmapDrawable thumbDrawable = new BitmapDrawable(context.getResources(),
                            thumb);
                    thumbDrawable.setGravity(Gravity.CENTER);
                    // The bounds are the requested square, not the bitmap's own size. CENTER
                    // gravity keeps the image at its natural size in the middle of that square.
                    thumbDrawable.setBounds(0, 0, size, size);
                    return thumbDrawable;
                }
            } else
                return null;
        } catch (Exception e) {
            return null;
        }
    }
}
