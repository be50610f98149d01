/*
 * Downloads remote files to local storage on the IntentService worker thread and reports progress
 * and results through status-bar notifications. A file intent resolves a direct link through
 * RemoteApi, appends a signature parameter, streams the body into a temporary file and checks it.
 * It then moves the file to its destination and broadcasts ACTION_FILE_DOWNLOADED. A folder intent
 * walks the remote tree and queues one file intent, back to this same service, for each entry
 * missing locally. onStartCommand (main thread) updates counters and wakes a sleeping worker, and
 * onDestroy sets mDestroyed, closes the live connection and finishes the notification, which ends
 * the retry and copy loops.
 */
package com.lanvilor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.lanvilor.common.RemoteApi;
import com.lanvilor.common.RemoteApiException;
import com.lanvilor.common.RemoteFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadService extends IntentService {
    /**
     * Both timeouts are in milliseconds: 600000 ms is ten minutes for connecting and for each
     * blocking read.
     */
    public static final int FORSHARED_DOWNLOAD_CONNECTION_TIMEOUT = 600000;
    public static final int FORSHARED_READ_CONNECTION_TIMEOUT = 600000;

    /**
     * Broadcast once per file, after it has been moved to its destination path.
     */
    public static final String ACTION_FILE_DOWNLOADED = "com.lanvilor.ACTION_FILE_DOWNLOADED";

    public static final String ACTION_DOWNLOAD_FILE = "com.lanvilor.ACTION_DOWNLOAD_FILE";
    public static final String ACTION_DOWNLOAD_DIR_CONTENTS = "com.lanvilor.ACTION_DOWNLOAD_DIR_CONTENTS";

    private AndroidApp mForSharedApp;
    /**
     * Holds the connection of the current attempt so onDestroy, running on another thread, can
     * close its stream and unblock a pending read.
     */
    private HttpURLConnection mConnection;

    private RemoteApi mForSharedSoap;
    private DownloadListener mDownloadListener;

    private String mFileName;
    /**
     * Set by onDestroy on the main thread and polled by the worker's retry loops and copy loop;
     * volatile so the worker sees the change.
     */
    private volatile boolean mDestroyed;
    /**
     * mDownloaded counts successful files, mTotalDownloads counts file intents received,
     * mCurrentDownload counts file intents the worker has started, and mDirCount counts folder
     * intents not yet listed; the first three feed the "n of m" notification texts.
     */
    private volatile int mDownloaded;
    private volatile int mTotalDownloads;
    private volatile int mDirCount;
    private volatile int mCurrentDownload;
    /**
     * Set by onHandleIntent so onStartCommand and onDestroy can interrupt the worker's sleep
     * between retries.
     */
    private Thread mHandleIntentThread;

    /**
     * Draws the ongoing progress notification (id 10), a final summary (id 11) and error notices
     * (id 12). Each method locks the listener, and once onFinish sets mFinished the progress and
     * error methods do nothing, so a late call from the worker cannot re-post the progress
     * notification that onFinish cancelled.
     */
    private class DownloadListener {
        private static final int PROGRESS_NOTIFICATION_ID = 10;
        private static final int FINISH_NOTIFICATION_ID = 11;
        private static final int ERROR_NOTIFICATION_ID = 12;

        private NotificationManager mNM;
        private Notification mPN;
        /**
         * One custom layout reused and rewritten on every update of the progress notification.
         */
        RemoteViews contentView;
        private boolean mFinished;
        private boolean mError;

        private DownloadListener() {
            mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mPN = new Notification();
            contentView = new RemoteViews(getPackageName(), R.layout.notification_loading_file);
        }

        /**
         * Resets the view to 0% with the "requesting URL" text before the direct link is asked
         * for; tapping the notification opens the cancel activity.
         */
        public void onBegin() {
            synchronized (this) {
                if (!mFinished) {
                    contentView.setTextViewText(R.id.upload_title, getString(R.string.download_service_title, mCurrentDownload, mTotalDownloads, mFileName));
                    contentView.setTextViewText(R.id.upload_percents, "0%");
                    contentView.setProgressBar(R.id.upload_progress, 100, 0, false);
                    contentView.setTextViewText(R.id.upload_bytes, getString(R.string.download_service_request_url));
                    contentView.setImageViewResource(R.id.icon, R.drawable.downloading);

                    Intent startingIntent = new Intent(CancelLoadingServiceActivity.ACTION_CANCEL_DOWNLOAD, null, DownloadService.this, CancelLoadingServiceActivity.class);

                    PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, startingIntent, 0);

                    mPN.icon = R.drawable.downloading;
                    mPN.tickerText = getString(R.string.download_service_ticker_downloading);
                    mPN.when = System.currentTimeMillis();
                    mPN.contentView = contentView;
                    mPN.contentIntent = contentIntent;
                    // The ongoing flag keeps the notification from being swiped away, and
                    // alert-once stops each progress update from alerting again.
                    mPN.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

                    mNM.notify(PROGRESS_NOTIFICATION_ID, mPN);
                }
            }
        }

        public void onProgress(long current, long total) {
            synchronized (this) {
                if (!mFinished) {
                    // The product is taken in long before dividing: 524288 of 2097152 bytes gives
                    // 100 * 524288 / 2097152 = 25; a total of 0 is shown as 100% so nothing
                    // divides by zero.
                    int percentage = total == 0 ? 100 : (int) (100 * current / total);

                    contentView.setTextViewText(R.id.upload_title, getResources().getString(R.string.download_service_title, mCurrentDownload, mTotalDownloads, mFileName));
                    contentView.setTextViewText(R.id.upload_percents, percentage + "%");
                    contentView.setProgressBar(R.id.upload_progress, 100, percentage, false);
                    contentView.setTextViewText(R.id.upload_bytes, MyUtils.formatFileSize(current) + " / " + MyUtils.formatFileSize(total));
                    contentView.setImageViewResource(R.id.icon, R.drawable.downloading);

                    Intent startingIntent = new Intent(CancelLoadingServiceActivity.ACTION_CANCEL_DOWNLOAD, null, DownloadService.this, CancelLoadingServiceActivity.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, startingIntent, 0);

                    mPN.icon = R.drawable.downloading;
                    mPN.tickerText = getResources().getString(R.string.download_service_ticker_downloading);
                    mPN.when = System.currentTimeMillis();
                    mPN.contentView = contentView;
                    mPN.contentIntent = contentIntent;
                    mPN.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

                    mNM.notify(PROGRESS_NOTIFICATION_ID, mPN);
                }
            }
        }

        /**
         * Marks mError for onFinish and posts a separate auto-cancelling notice, naming the
         * message and the current file, that opens DownloadsActivity.
         */
        public void onError(String message) {
            synchronized (this) {
                if (!mFinished) {
                    mError = true;

                    Context context = getApplicationContext();

                    Intent notificationIntent = new Intent(DownloadService.this, DownloadsActivity.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, notificationIntent, 0);
                    
                    Notification errorNotification = new Notification(R.drawable.downloading, getResources().getString(R.string.download_service_ticker_downloading_error), System.currentTimeMillis());
                    errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
                    errorNotification.setLatestEventInfo(context, getResources().getString(R.string.download_service_ticker_downloading_error), message + " - " + mFileName, contentIntent);

                    mNM.notify(ERROR_NOTIFICATION_ID, errorNotification);
                }
            }
        }

        /**
         * Called from onDestroy; cancels the progress notification and posts "mDownloaded of
         * mTotalDownloads". With one file intent that failed, mError is true, mDownloaded is 0 and
         * the total is 1, so no summary is posted.
         */
        public void onFinish() {
            synchronized (this) {
                mFinished = true;

                mNM.cancel(PROGRESS_NOTIFICATION_ID);

                // A single failed download already has its error notification
                if (!(mError && mDownloaded == 0 && mTotalDownloads == 1)) {
                    Context context = getApplicationContext();

                    Intent notificationIntent = new Intent(DownloadService.this, DownloadsActivity.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, notificationIntent, 0);
                    
                    Notification completedNotification = new Notification(R.drawable.downloading, getResources().getString(R.string.download_service_ticker_downloading_finished), System.currentTimeMillis());
                    completedNotification.flags = Notification.FLAG_AUTO_CANCEL;

                    String title = getResources().getString(R.string.download_service_ticker_downloading_finished);
                    String text = getResources().getString(R.string.download_service_event_downloaded, mDownloaded, mTotalDownloads);
                    completedNotification.setLatestEventInfo(context, title, text, contentIntent);

                    mNM.notify(FINISH_NOTIFICATION_ID, completedNotification);
                }
            }
        }

        /**
         * Shows the folder name while its listing is requested; the byte text is cleared because
         * no size is known yet.
         */
        public void onRequestRemoteDirContents(String remoteDirName) {
            synchronized (this) {
                if (!mFinished) {
                    contentView.setTextViewText(R.id.upload_title, getResources().getString(R.string.download_service_request_folder_contents, remoteDirName));
                    contentView.setTextViewText(R.id.upload_percents, "0%");
                    contentView.setProgressBar(R.id.upload_progress, 100, 0, false);
                    contentView.setTextViewText(R.id.upload_bytes, "");
                    contentView.setImageViewResource(R.id.icon, R.drawable.downloading);

                    Intent startingIntent = new Intent(CancelLoadingServiceActivity.ACTION_CANCEL_DOWNLOAD, null, DownloadService.this, CancelLoadingServiceActivity.class);

                    PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, startingIntent, 0);

                    mPN.icon = R.drawable.downloading;
                    mPN.tickerText = getResources().getString(R.string.download_service_ticker_downloading);
                    mPN.when = System.currentTimeMillis();
                    mPN.contentView = contentView;
                    mPN.contentIntent = contentIntent;
                    mPN.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

                    mNM.notify(PROGRESS_NOTIFICATION_ID, mPN);
                }
            }
        }
    }

    public DownloadService() {
        super("Download Service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each startService call, before the intent is queued, so the
        // total counts downloads still waiting in the queue.
        mForSharedSoap = RemoteApi.getService();
        mForSharedApp = (AndroidApp) getApplication();

        if (intent.getAction().equals(ACTION_DOWNLOAD_FILE))
            mTotalDownloads++;
        else if (intent.getAction().equals(ACTION_DOWNLOAD_DIR_CONTENTS))
            mDirCount++;

        // Wake up a worker waiting between retries
        try {
            // The thread field is null until the first intent reaches onHandleIntent; the caught
            // NullPointerException covers that case.
            mHandleIntentThread.interrupt();
        } catch (NullPointerException e1) {
        }

        // The superclass queues the intent for the single worker thread, which handles intents one
        // at a time in arrival order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mHandleIntentThread = Thread.currentThread();
        PowerManager.WakeLock wl = null;

        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off for the whole intent,
            // retry sleeps included; the finally block releases it even when a handler throws.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Download Service");
            wl.acquire();

            if (intent.getAction().equals(ACTION_DOWNLOAD_FILE)) {
                // Missing extras come back as 0 for the longs and null for the strings.
                long sourceFileId = intent.getLongExtra("SOURCE_FILE_ID", 0);
                String sourceFileUrl = intent.getStringExtra("SOURCE_FILE_URL");
                long sourceFileSize = intent.getLongExtra("SOURCE_FILE_SIZE", 0);
                String tempFilePath = intent.getStringExtra("TEMP_FILE_PATH");
                String destinationFilePath = intent.getStringExtra("DESTINATION_FILE_PATH");

                handleDownloadFileIntent(sourceFileId, sourceFileUrl, sourceFileSize, tempFilePath, destinationFilePath);
            } else if (intent.getAction().equals(ACTION_DOWNLOAD_DIR_CONTENTS)) {
                long dirId = intent.getLongExtra("ID", 0);
                String dirPath = intent.getStringExtra("PATH");

                handleDownloadDirContentsIntent(dirId, dirPath);
            }

        } finally {
            if (wl != null)
                wl.release();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;

        try {
            // Closing the current stream makes a read blocked in downloadFile fail at once instead
            // of waiting up to the ten-minute read timeout. NullPointerException covers "no
            // connection opened yet" and IOException is ignored.
            mConnection.getInputStream().close();
        } catch (NullPointerException e) {
        } catch (IOException e) {
        }

        try {
            // Ends a retry sleep early so the loop rechecks mDestroyed and exits.
            mHandleIntentThread.interrupt();
        } catch (NullPointerException e) {
        }

        try {
            // Null when no intent has been handled, in which case no summary is shown.
            mDownloadListener.onFinish();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Retries until success, a RemoteApiException or service destruction. A RemoteApiException is
     * treated as final: the error is shown and the loop ends. Any other exception, such as a
     * network failure, a bad HTTP status, a size mismatch or a cancel, leads to a wait and another
     * attempt.
     */
    private void handleDownloadFileIntent(long fileId, String fileUrl, long fileSize, String tempFilePath, String downloadFilePath) {
        mCurrentDownload++;

        long retries = 0;

        // Each file gets a fresh listener, and this one is the one onDestroy finishes.
        mDownloadListener = new DownloadListener();

        File file = new File(tempFilePath);
        // The temp file's name is the name shown in every notification for this download.
        mFileName = file.getName();

        while (!mDestroyed) {
            // Discards any partial temp file before each attempt, so every attempt starts from
            // byte zero.
            file.delete();
            mDownloadListener.onBegin();

            try {
                // A null direct link is turned into a RemoteApiException, so an unusable link
                // stops the retries instead of looping.
                String directUrl = mForSharedSoap.getDirectLink(fileUrl);

                if (directUrl == null)
                    throw new RemoteApiException(getResources().getString(R.string.file_downloading_wrong_link));

                // The direct link is signed with a digest of the logged-in user name
                String fileUrlWithSign = directUrl + "&dd=" + digestToHexString(highSecretLoginDigest());

                downloadFile(fileUrlWithSign, file, fileSize);

                try {
                    // The completion report is best effort: the file is already on disk, so a
                    // failure here is ignored and does not cause a retry.
                    mForSharedSoap.downloadFinished(fileId);
                } catch (Exception e) {
                }

                mDownloaded++;

                File newName = new File(downloadFilePath);
                // Parent folders are created first because renameTo does not create them.
                newName.getParentFile().mkdirs();
                file.renameTo(newName);
                sendBroadcast(new Intent(ACTION_FILE_DOWNLOADED));

                // Hands the final path to the application's scanFile after the broadcast has gone
                // out.
                mForSharedApp.scanFile(downloadFilePath);

                break;
            } catch (RemoteApiException e) {
                mDownloadListener.onError(e.getMessage());
                break;
            } catch (Exception e) {
            }

            // Removes the partial file of a failed attempt before waiting.
            file.delete();
            // Short delay for the first 10 retries, then a longer one
            long delay = (retries++ < 10) ? 10000 : 60000;

            try {
                // An interrupt from a new intent or from onDestroy only ends the wait early; the
                // loop condition decides whether another attempt follows.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Lists the whole remote tree first, then queues file intents back to this service; they run
     * after this intent has returned, in listing order. A failed listing is retried with the same
     * backoff as a file.
     */
    private void handleDownloadDirContentsIntent(long dirId, String dirPath) {
        long retries = 0;

        mDownloadListener = new DownloadListener();
        mDownloadListener.onRequestRemoteDirContents(new File(dirPath).getName());

        while (!mDestroyed) {
            try {
                LinkedHashMap<RemoteFile, String> entries = requestDirContents(dirId, dirPath);
                // Decremented only after a listing succeeds.
                mDirCount--;

                for (Map.Entry<RemoteFile, String> entry : entries.entrySet()) {
                    // Temp files are kept flat in the user cache folder under the remote name;
                    // isInsideDir skips a name whose canonical path leaves that folder, such as
                    // one containing "../".
                    String cacheDir = mForSharedApp.getUserCacheDir() + "/";
                    String tempFilePath = cacheDir + entry.getKey().getName();
                    if (!isInsideDir(new File(cacheDir), new File(tempFilePath)))
                        continue;

                    // Entries whose destination already exists are skipped, so existing files are
                    // never downloaded again.
                    if (!new File(entry.getValue()).exists()) {
                        Intent downloadIntent = new Intent(this, DownloadService.class);
                        downloadIntent.setAction(ACTION_DOWNLOAD_FILE);
                        downloadIntent.putExtra("SOURCE_FILE_ID", entry.getKey().getId());
                        downloadIntent.putExtra("SOURCE_FILE_URL", entry.getKey().mInfo.downloadLink);
                        downloadIntent.putExtra("SOURCE_FILE_SIZE", entry.getKey().getSize());
                        downloadIntent.putExtra("TEMP_FILE_PATH", tempFilePath);
                        downloadIntent.putExtra("DESTINATION_FILE_PATH", entry.getValue());

                        // Goes through onStartCommand, which raises mTotalDownloads once for each
                        // queued file.
                        startService(downloadIntent);
                    }
                }

                break;
            } catch (Exception e) {
            }

            // The post-increment compares the old value, so retries 0 to 9 wait 10000 ms and every
            // later wait is 60000 ms.
            long delay = (retries++ < 10) ? 10000 : 60000;

            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Depth-first walk: files map to dirPath/name and folders recurse with that path as the new
     * base. Any RemoteApi failure propagates, so the caller retries the whole listing.
     */
    private void getItems(long dirId, String dirPath, LinkedHashMap<RemoteFile, String> entries) throws Exception {
        for (RemoteFile item : mForSharedSoap.getItems(dirId)) {
            if (!isInsideDir(new File(dirPath + "/"), new File(dirPath + "/" + item.getName())))
                continue;

            if (item.isDirectory()) {
                getItems(item.getId(), dirPath + "/" + item.getName(), entries);
            } else {
                entries.put(item, dirPath + "/" + item.getName());
            }
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments, and the added separator stops "/a/bc" from
     * passing as inside "/a/b". Example: base /data/cache with file /data/cache/../x resolves to
     * /data/x and fails.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * LinkedHashMap keeps the order in which entries were found, which is the order their file
     * intents are queued.
     */
    public LinkedHashMap<RemoteFile, String> requestDirContents(long dirId, String dirPath) throws Exception {
        LinkedHashMap<RemoteFile, String> entries = new LinkedHashMap<RemoteFile, String>();
        getItems(dirId, dirPath, entries);

        return entries;
    }

    private void downloadFile(String fileUrl, File file, long totalLength) throws Exception {
        // Shows 0% before the connection is opened, since connecting can take up to the connect
        // timeout.
        mDownloadListener.onProgress(0, totalLength);

        long downloaded = 0;
        long percentage = 0;

        BufferedOutputStream bufferedOutputStream;
        BufferedInputStream bufferedInputStream;
        FileOutputStream fileOutputStream;

        // 4 * 16 * 1024 = 65536 bytes read per chunk.
        byte[] buffer = new byte[4 * 16 * 1024];
        int count;

        mConnection = (HttpURLConnection) new URL(fileUrl).openConnection();
        mConnection.setConnectTimeout(FORSHARED_DOWNLOAD_CONNECTION_TIMEOUT);
        mConnection.setReadTimeout(FORSHARED_READ_CONNECTION_TIMEOUT);

        // Only a 200 response is written to disk; any other status is turned into an exception
        // below.
        if (mConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            fileOutputStream = new FileOutputStream(file);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedInputStream = new BufferedInputStream(mConnection.getInputStream());

            count = bufferedInputStream.read(buffer, 0, buffer.length);
            // Stops at end of stream or as soon as the service is destroyed.
            while (count != -1 && !mDestroyed) {
                bufferedOutputStream.write(buffer, 0, count);
                downloaded += count;

                int currentPercentage = totalLength == 0 ? 100 : (int) (100 * downloaded / totalLength);
                // The notification is updated only when the whole percentage has risen by at least
                // one, so there are at most about 100 updates whatever the file size; the 1% step
                // of a 10485760-byte file is 104857 bytes, just under two full chunks.
                if (currentPercentage - percentage >= 1) {
                    mDownloadListener.onProgress(downloaded, totalLength);
                    percentage = currentPercentage;
                }

                count = bufferedInputStream.read(buffer, 0, buffer.length);
            }

            bufferedOutputStream.flush();
            bufferedInputStream.close();
            bufferedOutputStream.close();

            // A cancel throws a plain Exception; the caller's loop then sees mDestroyed and exits
            // without retrying.
            if (mDestroyed) {
                throw new Exception("Download canceled by user.");
            } else {
                // An error page in place of the file becomes a RemoteApiException, which ends the
                // retries, while a size mismatch is a plain Exception and is retried.
                if (fileIsInvalidLinkResultXML(file)) {
                    file.delete();
                    throw new RemoteApiException(getResources().getString(R.string.file_downloading_wrong_link));
                } else if (totalLength != file.length()) {
                    throw new Exception(getResources().getString(R.string.file_downloading_size_error));
                }
            }
        } else {
            // Non-200 responses are raised with the server's status message and retried by the
            // caller.
            String responseMessage = "HTTP response message: " + mConnection.getResponseMessage();
            throw new Exception(responseMessage == null ? String.valueOf(mConnection.getResponseCode()) : mConnection.getResponseMessage());
        }
    }

    // The server answers an invalid link with an XML error page instead of the file
    public static boolean fileIsInvalidLinkResultXML(File file) throws IOException {
        // Only the first 65536 characters (8 * 8 * 1024) are examined; unfilled slots of the
        // buffer stay '\0' and do not affect the contains checks.
        char[] cbuf = new char[8 * 8 * 1024];
        FileReader reader = new FileReader(file);

        try {
            // An empty file makes read return -1, so it is not an error page. A match needs both
            // the XML declaration and the invalid-link sentence.
            if (reader.read(cbuf, 0, cbuf.length) > 0) {
                String s = new String(cbuf);
                if (s.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") && s.contains("The file link that you requested is not valid."))
                    return true;
            }
        } finally {
            reader.close();
        }

        return false;
    }

    /**
     * Each byte becomes two lowercase hex digits, zero-padded: 0x0A gives "0a" and 0xF3 gives
     * "f3", so a 16-byte MD5 yields 32 characters. Calling digest() finishes and resets the digest
     * it is given.
     */
    private static String digestToHexString(MessageDigest digest) {
        byte[] messageDigest = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++) {
            if ((0xFF & messageDigest[i]) <= 0x0F)
                hexString.append("0");
            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
        }
        return hexString.toString();
    }

    /**
     * Feeds MD5 with a fixed prefix plus the stored account user name, or the prefix alone when
     * none is stored, and returns it unfinished for digestToHexString. A missing MD5 provider
     * becomes a RuntimeException, which handleDownloadFileIntent treats as retryable.
     */
    private MessageDigest highSecretLoginDigest() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String username = sharedPref.getString(AndroidApp.ACCOUNT_USERNAME_KEY, "");

        String secret = "high_secret" + username;
        byte[] secretBytes = secret.getBytes();

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        digest.update(secretBytes, 0, secretBytes.length);
        return digest;
    }
}
