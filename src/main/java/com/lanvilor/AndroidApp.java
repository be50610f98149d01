/*
 * Prepares the app when its process starts and holds shared state for the rest of the app. Startup
 * wipes and recreates the external cache folder, deletes loose files from the external files
 * folder, and builds a RemoteApi service from the stored credentials. A preference listener keeps
 * that service in step with later credential changes. The app also keeps a folder tree that the
 * onFolder callbacks edit in place, and a root folder that is serialized to a "state" file. It
 * also receives network location fixes, runs media scans and maps raw error text to localized
 * messages.
 */
package com.lanvilor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lanvilor.common.RemoteApi;
import com.lanvilor.common.RemoteFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

/*
 * AndroidApp class represents this application.
 * It's  initialized when OS starts the application.
 * This class keeps some persistent data and provides
 * useful general methods.
 */
public class AndroidApp extends Application implements LocationListener {
    public static boolean SAMSUNG;
    public static final String PREFERENCE_SYNC_EXTENSIONS = "PREFERENCE_SYNC_EXTENSIONS";
    /**
     * One extension per line. The trailing newline adds no empty entry, because readLine returns
     * "xls" and then null.
     */
    public final static String DEFAULT_EXTENSIONS = "doc\nods\nodt\ntxt\nxls\n";

    public static final String ACCOUNT_USERNAME_KEY = "account_username";
    public static final String ACCOUNT_PASSWORD_KEY = "account_password";
    public static final String ACCOUNT_PREMIUM_KEY = "account_premium";

    
    public static String ACTION_REGISTER = "com.lanvilor.REGISTER";
    public static String ACTION_LOGIN = "com.lanvilor.LOGIN";
    
    
    /**
     * Written only by onLocationChanged and read through the static getter, so callers get null
     * until the first network fix arrives.
     */
    private static Location sLocation;

    public static Location getLocation() {
        return sLocation;
    }

    /**
     * Registered in onCreate and unregistered in onTerminate. It is kept in a final field because
     * SharedPreferences does not hold its listeners strongly, and a listener with no other
     * reference could be collected.
     */
    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the two credential keys matter here; changes to the premium flag or the sync
            // extension list are ignored.
            if (ACCOUNT_USERNAME_KEY.equals(key) || ACCOUNT_PASSWORD_KEY.equals(key)) {
                final String account_username = mSettings.getString(ACCOUNT_USERNAME_KEY, "");
                final String account_password = mSettings.getString(ACCOUNT_PASSWORD_KEY, "");
                // Both values must be non-empty. A missing key reads as "" through the default, so
                // it counts as not configured.
                mIsAccountConfigured = !"".equals(account_username) && !"".equals(account_password);

                // With incomplete credentials the service field is set to null before
                // RemoteApi.destroy is called, so getForSharedSoap returns null from then on.
                if (!mIsAccountConfigured) {
                    mForSharedSoap = null;
                    RemoteApi.destroy();
                } else {
                    // The password argument carries a client tag. If getVersionNumber gives 1.2,
                    // the argument is "!!!android1.2!!:" followed by the password. onCreate builds
                    // the same string, and the two must stay identical.
                    mForSharedSoap = RemoteApi.getService(SERVER_NAME, account_username, "!!!android" + MyUtils.getVersionNumber(getApplicationContext()) + "!!:" + account_password);
                }
            }
        }
    }

    /**
     * Loaded from a string resource in onCreate and null before that. The service creation and
     * translateMessage both use it.
     */
    public String SERVER_NAME;

    private final PreferenceListener mPreferenceListener = new PreferenceListener();
    /**
     * Null whenever no account is configured, and getForSharedSoap returns it unchanged, so
     * callers must check for null.
     */
    RemoteApi mForSharedSoap;
    public RemoteFile mRootFolder;
    private SharedPreferences mSettings;
    private boolean mIsQuited;
    private boolean mIsAccountConfigured;
    /**
     * Folder tree edited by the onFolder callbacks. Each of them returns at once while this is
     * null, and logout sets it to null.
     */
    RemoteFile mAllFolders;
    long mCurrentFolder;

    /**
     * Held in a field because the anonymous client reaches its connection through it. A second
     * scanFile call replaces it, so callbacks from an earlier scan then use the newer connection.
     */
    private MediaScannerConnection scanner;
    /**
     * Filled once in onCreate. Duplicate lines and blank lines are kept as separate entries, a
     * blank line as an empty string.
     */
    private ArrayList<String> mSyncExtensions = new ArrayList<String>();

    private String getStateFileName() {
        // Kept in internal cache storage, so the state file works even when external storage is
        // not mounted.
        return getCacheDir() + "/state";
    }
    
    /**
     * Runs on every process start from onCreate, so cached downloads from the previous run are
     * discarded.
     */
    private void initialSetup() {
        // deleting application level cache directory
        final File cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/cache");

        try {
            // A failed delete, for example with storage unmounted, is ignored, and the mkdirs
            // below still runs.
            FileUtils.deleteDirectory(cacheDir);
        } catch (IOException e) {
        }

        // recreating the cache directory
        cacheDir.mkdirs();
        
        // The .nomedia marker keeps the Android media scanner from indexing cached files in this
        // folder.
        String path = getUserCacheDir() + "/.nomedia";
        File nomediaFile = new File(path);
        
        try {
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile();
            }
        } catch (IOException e1) {
        }
        
        // Deleting all files in the "files" directory
        final File[] dirlist = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/files").listFiles();
        // listFiles returns null when the folder is missing or unreadable, which happens on first
        // run or without mounted storage.
        if (dirlist != null) {
            for (File item : dirlist) {
                // Subfolders are skipped, so the folder from getUserFilesDir survives a restart;
                // only logout deletes it.
                if (item.isDirectory()) {
                    continue;
                }
                item.delete();
            }
        }
        

    }
    
    /**
     * Appends to the list without clearing it first, so calling it a second time would duplicate
     * every entry.
     */
    private void readSyncExtensionsFromPreferences() 
    {

        final BufferedReader reader = new BufferedReader(new StringReader(
                mSettings.getString(PREFERENCE_SYNC_EXTENSIONS/* key */,
                        DEFAULT_EXTENSIONS/* default value */)));
        
        try {
            String line = reader.readLine();
            while (line != null) {
                mSyncExtensions.add(line);
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    

    public long getCurrentFolder() {
        return mCurrentFolder;
    }

    public RemoteApi getForSharedSoap() {
        return mForSharedSoap;
    }

    /**
     * @return path to the external storage App "cache" directory
     */
    String getUserCacheDir() {
        // The same path that initialSetup wipes and recreates at startup.
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/cache";
    }

    public String getUserFilesDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/files/" + getResources().getString(R.string.app_files_root_dir);
    }

    public boolean isAccountConfigured() {
        return mIsAccountConfigured;
    }

    public boolean isAccountPremium() {
        // Defaults to false when the key is absent, which is the case after logout removes it.
        return mSettings.getBoolean(ACCOUNT_PREMIUM_KEY, false);
    }

    public boolean isQuited() {
        return mIsQuited;
    }

    /**
     * Local folders are deleted only when external storage is mounted, but the preferences and the
     * state file are cleared either way. Removing the credentials fires PreferenceListener, which
     * clears mIsAccountConfigured and the service. mRootFolder is left as it is.
     */
    public void logout() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            MyUtils.deleteDirectory(new File(getUserCacheDir()));
            MyUtils.deleteDirectory(new File(getUserFilesDir()));
        }

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.remove(ACCOUNT_USERNAME_KEY);
        editor.remove(ACCOUNT_PASSWORD_KEY);
        editor.remove(ACCOUNT_PREMIUM_KEY);
        editor.commit();
        
        // Once this file is deleted, a later restorePersistentState throws FileNotFoundException.
        final File state = new File(getStateFileName());
        state.delete();
        mAllFolders = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // initial setup
        SERVER_NAME = getResources().getString(R.string.app_server_name);
        // Runs before the credentials are read and does not depend on them.
        initialSetup();

        // Getting account credentials
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        final String account_username = mSettings.getString(ACCOUNT_USERNAME_KEY, "");
        final String account_password = mSettings.getString(ACCOUNT_PASSWORD_KEY, "");
        mIsAccountConfigured = !"".equals(account_username) && !"".equals(account_password);

        // Creating SOAP service
        if (mIsAccountConfigured) {
            mForSharedSoap = RemoteApi.getService(SERVER_NAME, account_username, "!!!android" + MyUtils.getVersionNumber(getApplicationContext()) + "!!:" + account_password);
        }
        // Registered only after the service has been created here, so the listener reacts only to
        // changes made after startup.
        mSettings.registerOnSharedPreferenceChangeListener(mPreferenceListener);

        readSyncExtensionsFromPreferences();
        
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean isNetworkProviderSupported = false;
            try {
                // isProviderEnabled throws IllegalArgumentException on devices with no network
                // provider, and that case is treated as unsupported.
                isNetworkProviderSupported = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (IllegalArgumentException exception) {
            }

            if (isNetworkProviderSupported) {
                // Asks for a fix at most every 1000 ms or 500 m. Callbacks arrive on the main
                // looper, because onCreate runs on the main thread.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 500, this);
            }
        }
    }

    /**
     * Looks up the parent node by parentId and adds a new node to it. It then re-sorts the
     * parent's children by RemoteFile's natural order.
     */
    public void onFolderCreated(RemoteFile remoteFile) {
        if (mAllFolders == null) {
            return;
        }

        final RemoteFile parentFolder = mAllFolders.findSubFolder(remoteFile.getInfo().parentId);
        // The tree gets its own entry: the list's folder object fills with files once it is opened.
        final RemoteFile folder = new RemoteFile();
        folder.setId(remoteFile.getId());
        folder.setInfo(remoteFile.getInfo());
        folder.setParent(parentFolder);
        parentFolder.getContents().add(folder);
        Collections.sort(parentFolder.getContents());
    }

    /**
     * Ignores an unknown id. A node whose parent is null is removed from the tree root itself.
     */
    public void onFolderDeleted(long folderId) {
        if (mAllFolders == null) {
            return;
        }

        final RemoteFile remoteFile = mAllFolders.findSubFolder(folderId);
        if (remoteFile == null) {
            return;
        }
        
        final RemoteFile parentFolder = (remoteFile.getParent() == null) ? mAllFolders : remoteFile.getParent();
        parentFolder.getContents().remove(remoteFile);
    }

    public void onFolderRenamed(long folderId, String newFolderName) {
        if (mAllFolders == null) {
            return;
        }

        final RemoteFile remoteFile = mAllFolders.findSubFolder(folderId);
        if (remoteFile == null) {
            return;
        }

        // The name is changed on the node in place, and the siblings are then re-sorted so their
        // order is recomputed after the change.
        remoteFile.getInfo().name = newFolderName;

        final RemoteFile parentFolder = (remoteFile.getParent() == null) ? mAllFolders : remoteFile.getParent();
        Collections.sort(parentFolder.getContents());
    }

    /**
     * Each listed node is added to the destination. In copy mode the same object also stays in its
     * old parent, so it appears in two lists and its parent link still points to the old folder.
     * In move mode it is removed from the old parent and given the new one.
     */
    public void onFoldersMoved(long destinationFolderId, long[] folderIds, boolean copyMode) {
        if (mAllFolders == null) {
            return;
        }

        final RemoteFile destinationFolder = mAllFolders.findSubFolder(destinationFolderId);
        for (final long folderId : folderIds) {
            final RemoteFile remoteFile = mAllFolders.findSubFolder(folderId);

            destinationFolder.getContents().add(remoteFile);

            if (!copyMode) {
                // The old parent must be read before setParent runs; otherwise the removal would
                // target the destination.
                final RemoteFile parentFolder = (remoteFile.getParent() == null) ? mAllFolders : remoteFile.getParent();
                parentFolder.getContents().remove(remoteFile);
                remoteFile.setParent(destinationFolder);
            }
        }

        Collections.sort(destinationFolder.getContents());
    }

    public void onLocationChanged(Location location) {
        sLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        
        mSettings.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
    }

    /**
     * Errors go to the caller. A missing file, such as on first run or after logout, throws
     * FileNotFoundException. The stream is closed in finally, even when readObject throws.
     */
    public void restorePersistentState() throws IOException, ClassNotFoundException {
        final ObjectInputStream input = new ObjectInputStream(new FileInputStream(getStateFileName()));

        try {
            mRootFolder = (RemoteFile) input.readObject();
        } finally {
            input.close();
        }

    }

    /**
     * Overwrites the state file. Errors are printed and swallowed, and a null mRootFolder is
     * written as null, which restore later reads back as null.
     */
    public void savePersistentState() {
        ObjectOutputStream os;

        try {
            os = new ObjectOutputStream(new FileOutputStream(getStateFileName()));

            try {
                os.writeObject(mRootFolder);
            } finally {
                os.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects without waiting for the scan. The scan is requested once the connection is up, and
     * the connection is closed in onScanCompleted.
     */
    public void scanFile(final String fileName) {
        scanner = new MediaScannerConnection(this, new MediaScannerConnectionClient() {

            public void onMediaScannerConnected() {
                try {
                    // An IllegalStateException, thrown when the connection is already gone, is
                    // ignored.
                    scanner.scanFile(fileName, null);
                } catch (IllegalStateException e) {
                }
            }

            public void onScanCompleted(String path, Uri uri) {
                if (path.equals(path)) {
                    scanner.disconnect();
                }
            }
        });
        scanner.connect();
    }

    public void setCurrentFolder(long currentFolder) {
        mCurrentFolder = currentFolder;
    }

    public void setQuited(boolean b) {
        mIsQuited = b;
    }

    public void setRootFolder(RemoteFile rootFolder) {
        mRootFolder = rootFolder;
    }

    /**
     * Checks the cases in order and the first match wins. Null or empty text means a network
     * error, and text that matches nothing is returned unchanged.
     */
    public String translateMessage(String message) {
        if (message == null || message.length() == 0) {
            return getString(R.string.network_error);
        } else if (message.equals("The Login and/or Password did not match our records")) {
            return getString(R.string.error_invalid_username_or_password);
        } else if (message.contains("Network unreachable")) {
            return getString(R.string.network_unreachable);
        }else if (message.contains("Host is unresolved: api." + SERVER_NAME + ":80")) {
            return getString(R.string.error_host_unresolved);
        } else if (message.contains(SERVER_NAME)) {
            return getString(R.string.error_host_unresolved);
        } else if (message.contains("Network is unreachable")) {
            return getString(R.string.network_unreachable);
        } else if (message.contains("Connection refused")) {
            return getString(R.string.connection_refused);
        }  else if (message.contains("Connection time")) {
            return getString(R.string.connection_timed_out);
        }  else if (message.equals("You should specify email as your login.")) {
            return getString(R.string.error_not_email);
        }

        return message;
    }
}
