/*
 * Uploads one file per queued intent to a remote storage account and reports progress through
 * status-bar notifications. onStartCommand runs on the main thread for each request: it refreshes
 * the RemoteApi handle, counts the request and wakes a worker sleeping between retries.
 * onHandleIntent runs the requests one at a time on the worker thread: it resolves the file's
 * name, path and size, then calls upload in a retry loop under a partial wake lock. upload checks
 * the quota, opens a server-side upload, posts the file through uploadFile and confirms it with
 * the file's MD5 hash. onDestroy sets mDestroyed and aborts the request, and the counting stream
 * checks that flag on every chunk so an upload in progress stops.
 */
package com.lanvilor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.lanvilor.common.CommonFunctions;
import com.lanvilor.common.RemoteApi;
import com.lanvilor.common.RemoteApiException;
import com.lanvilor.login.LoginActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class UploadService extends IntentService {

	/**
	 * Used in uploadFile only as request header values named after the connection parameters; the
	 * client's own read timeout is set separately there to 15 seconds.
	 */
	private static final String FORSHARED_SOCKET_TIMEOUT = "600000";

	private static final String FORSHARED_CONNECTION_TIMEOUT = "600000";

	public static final String ACTION_UPLOADED_FILE = "com.lanvilor.ACTION_UPLOADED_FILE";
	/**
	 * These three are overwritten for each intent in onHandleIntent, then read by upload,
	 * uploadFile and the notification text.
	 */
	private String mFilePath;
	private String mLocalFileName;
	private RemoteApi mForSharedSoap;
	/**
	 * Written on the main thread by onDestroy and read on the worker thread and inside stream
	 * writes, so it is volatile.
	 */
	private volatile boolean mDestroyed;
	private long mFileSize;
	/**
	 * mCurrentUpload counts intents taken up by the worker and mTotalUploads counts start
	 * requests, so the title shows, for example, 2 of 3 while later requests are still queued.
	 */
	private volatile int mCurrentUpload;
	private volatile int mTotalUploads;
	/**
	 * Zero means a new file in folderId; any other value names an existing file whose content is
	 * replaced.
	 */
	private long mUpdateFileId;
	private Thread mHandleIntentThread;
	private volatile int mUploaded;
	private UploadListener mUploadListener;
	/**
	 * Kept in a field so onDestroy can abort a post that is blocking the worker.
	 */
	private HttpPost httppost;
	
	public UploadService() {
		super("Upload Service");
	}

	/**
	 * A RemoteApiException thrown here ends the retry loop in onHandleIntent, and any other
	 * exception makes it retry. For example, a 5 MB file with 3 MB free fails at once, with the
	 * free space in the message.
	 */
	private void upload(long folderId) throws Exception {
		long freeSpace = mForSharedSoap.getFreeSpace();
		if (mFileSize > freeSpace) {
			throw new RemoteApiException(getString(R.string.upload_service_error_free_space, 
					MyUtils.formatFileSize(freeSpace)));
		}

		long maxFileSize = mForSharedSoap.getMaxFileSize();
		if (mFileSize > maxFileSize) {
			throw new RemoteApiException(getString(R.string.upload_service_error_file_size, 
					MyUtils.formatFileSize(maxFileSize)));
		}

		String sessionKey = mForSharedSoap.createUploadSessionKey(folderId);
		int dataCenter = mForSharedSoap.getNewFileDataCenter();
		String uploadUrl = mForSharedSoap.getUploadFormUrl(dataCenter, sessionKey);
		long fileId;
		if (mUpdateFileId != 0) {
			fileId = mForSharedSoap.uploadStartFileUpdate(mUpdateFileId, "", mFileSize);
		} else {
			fileId = mForSharedSoap.uploadStartFile(folderId, mLocalFileName, mFileSize);
		}

		String fileHash;
		try {
			fileHash = uploadFile(fileId, uploadUrl);
			
		} catch (Exception e) {
			mForSharedSoap.uploadCancelFile(fileId);
			throw e;
		}
		mUploadListener.onEnd();
		// Runs only after a 200 response. Any non-empty error string becomes a RemoteApiException,
		// so a rejected hash is not retried.
		String error = mForSharedSoap.uploadFinishFile(fileId, fileHash);
		if (!CommonFunctions.isEmptyString(error)) {
			throw new RemoteApiException(getResources().getString(R.string.upload_service_error_unsuccessful));
		}
	}

	/**
	 * Makes two passes over the file: first it hashes the whole file locally in 64 KB chunks, then
	 * it streams the file again inside the multipart post. The returned hex digest is the hash
	 * that uploadFinishFile checks.
	 */
	private String uploadFile(long fileId, String formUrl) throws Exception {
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(1000 * 15));
		File file = new File(mFilePath);
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		MessageDigest digest = MessageDigest.getInstance("MD5");

		byte[] bytes = new byte[64 * 1024];
		int read;
		while ((read = bis.read(bytes)) > 0) {
			digest.update(bytes, 0, read);
		}
		bis.close();

		ForSharedFileEntity ent = new ForSharedFileEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		StringBody resumableFileId = new StringBody(String.valueOf(fileId));
		// The first byte is always zero, so each attempt sends the whole file again from its
		// start.
		StringBody resumableFirstByte = new StringBody("0");

		ent.addPart("resumableFileId", resumableFileId);
		ent.addPart("resumableFirstByte", resumableFirstByte);
		if (mUpdateFileId != 0) {
			// The multipart part is named after the file itself, in both the update case and the
			// new-file case.
			ent.addPart(file.getName(), new FileBody(file));
		} else {
			ent.addPart(file.getName(), new FileBody(file));
		}

		httppost = new HttpPost(formUrl);
		httppost.setEntity(ent);
		httppost.addHeader(CoreConnectionPNames.CONNECTION_TIMEOUT, FORSHARED_CONNECTION_TIMEOUT);
        httppost.addHeader(CoreConnectionPNames.SO_TIMEOUT, FORSHARED_SOCKET_TIMEOUT);
		
		HttpResponse resp = client.execute(httppost);
		// Only status 200 counts as success. Any other status throws a plain Exception, which
		// makes onHandleIntent wait and retry.
		if (resp.getStatusLine().getStatusCode() == 200) {
			return MyUtils.digestToHexString(digest);
		}
		throw new Exception("Http reported error: " + resp.getStatusLine().getStatusCode());
	}

	/**
	 * Runs on the main thread. It raises mDestroyed before aborting the post, so the worker's loop
	 * and the counting stream both see the cancellation. The catch blocks cover the case where no
	 * intent has been handled yet.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		if (httppost != null) {
			httppost.abort();
		}
		try {
			mHandleIntentThread.interrupt();
		} catch (NullPointerException e) {
		}
		try {
			// Finishing the current listener cancels the progress notification and, in most cases,
			// posts the summary. Its mFinished flag then blocks progress calls that arrive late
			// from the worker.
			mUploadListener.onFinish();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * A fresh UploadListener per intent resets the error and finished flags for each file.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		mHandleIntentThread = Thread.currentThread();
		mCurrentUpload++;
		mUploadListener = new UploadListener();
		long folderId = intent.getExtras().getLong("FOLDER_ID");
		// getLong returns 0 for a missing key, so an intent without UPDATE_FILE_ID is uploaded as
		// a new file.
		mUpdateFileId = intent.getExtras().getLong("UPDATE_FILE_ID");
		String[] projection = { MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };

		Cursor cursor = null;
		try {
			// Content URIs give name, path and size from the media store; if the query returns no
			// cursor, the URI path is read as a plain file, and a missing file is dropped without
			// notice. A cursor without a row is reported as a file that cannot be read.
			cursor = getContentResolver().query(
					intent.getData(), projection, null, null, null);
		} catch (SecurityException e) {
			mUploadListener.onError(getString(R.string.upload_security_error));
			return;
		}
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				mUploadListener.onError(getString(R.string.upload_security_error));
				return;
			}
			int nameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
			mLocalFileName = cursor.getString(nameColumnIndex);
			int pathColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			mFilePath = cursor.getString(pathColumnIndex);
			int sizeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
			mFileSize = cursor.getLong(sizeColumnIndex);
			cursor.close();
		} else {
			String path = intent.getData().getPath();
			File file = new File(path);
			if (!file.exists()) {
				return;
			}
			mLocalFileName = file.getName();
			mFilePath = file.getPath();
			mFileSize = file.length();
		}

		PowerManager.WakeLock wakeLock = null;
		try {
			wakeLock = 
				((PowerManager) this.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Upload Service");
			wakeLock.acquire();
			// retry on transient errors: short delay for the first 10 attempts, longer afterwards
			long errorCount = 0;
			// The loop ends on success, on a RemoteApiException, or once onDestroy has set
			// mDestroyed. With 10 s for the first ten failures and 60 s after that, ten failed
			// tries take about 100 s before the longer wait begins.
			while (!mDestroyed) {
				mUploadListener.onBegin();
				try {
					upload(folderId);
					mUploaded++;
					
					sendBroadcast(new Intent(ACTION_UPLOADED_FILE));
					
					break;
					
				} catch (RemoteApiException e) {
					mUploadListener.onError(e.getMessage());
					break;

				} catch (Exception e) {
					e.printStackTrace();
					long delay = 60000;
					if (errorCount < 10) {
						delay = 10000;
					}
					errorCount++;
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e1) {
					}
				}
			}
		} finally {
			// Released in finally so the device can sleep again however the loop ended.
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so the counter already includes requests that are
		// still waiting. The interrupt lets a worker that is sleeping between retries try again at
		// once.
		mForSharedSoap = RemoteApi.getService();				
		mTotalUploads++;
		try {
			mHandleIntentThread.interrupt();
		} catch (NullPointerException e) {
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every method locks the listener, because the worker thread and the main thread both call
	 * into it. Progress, finish and error notifications use separate IDs, so an error or summary
	 * stays visible after the progress entry is cancelled.
	 */
	private class UploadListener {

		private static final int PROGRESS_NOTIFICATION_ID = 0;
		private static final int FINISH_NOTIFICATION_ID = 1;
		private static final int ERROR_NOTIFICATION_ID = 2;
		private NotificationManager mNM;
		private Notification mPN;
		private RemoteViews contentView;
		private boolean mError;
		private boolean mFinished;

		private UploadListener() {
			mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			mPN = new Notification();
			contentView = new RemoteViews(getPackageName(), R.layout.notification_loading_file);
		}

		/**
		 * Records mError so onFinish can tell whether a failure happened. The message is shown
		 * together with the current local file name.
		 */
		public void onError(String message) {
			synchronized (this) {
				if (mFinished) {
					return;
				}
				mError = true;
				Context context = getApplicationContext();
				Intent notificationIntent = new Intent(UploadService.this, LoginActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(UploadService.this, 0, notificationIntent, 0);

				Notification notification = new Notification(R.drawable.uploading, 
						getResources().getString(R.string.upload_service_ticker_uploading_error), 
						System.currentTimeMillis());
				notification.flags = Notification.FLAG_AUTO_CANCEL;

				notification.setLatestEventInfo(context, 
						getResources().getString(R.string.upload_service_ticker_uploading_error), message + ": " + mLocalFileName, contentIntent);

				mNM.notify(ERROR_NOTIFICATION_ID, notification);
			}
		}

		/**
		 * Rebuilds the whole progress notification on each call. The tap action opens the
		 * cancel-upload activity.
		 */
		public void onProgress(long current, long total) {
			synchronized (this) {
				if (mFinished) {
					return;
				}
				contentView.setTextViewText(R.id.upload_title, 
						getResources().getString(R.string.upload_service_title, mCurrentUpload, mTotalUploads, mLocalFileName));

				// current 512 KB of total 2 MB gives 25.
				int percents = (int) (current * 100 / total);
				
				contentView.setTextViewText(R.id.upload_percents, percents + "%");

				contentView.setProgressBar(R.id.upload_progress, 100, percents, false);
				contentView.setTextViewText(R.id.upload_bytes, 
						MyUtils.formatFileSize(current) + " / " + MyUtils.formatFileSize(total));

				Intent intent = new Intent(CancelLoadingServiceActivity.ACTION_CANCEL_UPLOAD, null,
						UploadService.this, CancelLoadingServiceActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(
                        UploadService.this, 0, intent, 0);

				mPN.icon = R.drawable.uploading;
				mPN.tickerText = getResources().getString(R.string.upload_service_ticker_uploading);
				mPN.when = System.currentTimeMillis();
				mPN.contentView = contentView;
				mPN.contentIntent = contentIntent;
				mPN.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

				mNM.notify(PROGRESS_NOTIFICATION_ID, mPN);
			}
		}

		/**
		 * The summary is left out only when the single requested upload failed and nothing was
		 * uploaded. For example, with mError true, mUploaded 0 and mTotalUploads 1 there is no
		 * summary, but with two requests it reads 1 of 2 or 0 of 2.
		 */
		public void onFinish() {
			synchronized (this) {
				mFinished = true;
				mNM.cancel(PROGRESS_NOTIFICATION_ID);
				if (mError && mUploaded == 0 && mTotalUploads == 1) {
					return;
				}
				Context context = getApplicationContext();
				Intent notificationIntent = new Intent(UploadService.this, LoginActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(UploadService.this, 0, notificationIntent, 0);

				Notification notification = new Notification(R.drawable.uploading, 
						getResources().getString(R.string.upload_service_ticker_uploading_finished), 
						System.currentTimeMillis());
				notification.flags = Notification.FLAG_AUTO_CANCEL;

				notification.setLatestEventInfo(context, 
						getResources().getString(R.string.upload_service_ticker_uploading_finished), 
						getResources().getString(R.string.upload_service_event_uploaded, mUploaded, mTotalUploads), contentIntent);

				mNM.notify(FINISH_NOTIFICATION_ID, notification);
			}
		}

		/**
		 * Called at the start of every attempt, so a retry resets the bar to 0% and shows the
		 * session-start text.
		 */
		public void onBegin() {
			synchronized (this) {
				if (mFinished) {
					return;
				}
				contentView.setTextViewText(R.id.upload_title, 
						getResources().getString(R.string.upload_service_title, mCurrentUpload, mTotalUploads, mLocalFileName));

				contentView.setProgressBar(R.id.upload_progress, 100, 0, false);
				contentView.setTextViewText(R.id.upload_percents, "0%");
				contentView.setTextViewText(R.id.upload_bytes, 
						getResources().getString(R.string.upload_service_session_init));
				contentView.setImageViewResource(R.id.icon, R.drawable.uploading);

				Intent intent = new Intent(CancelLoadingServiceActivity.ACTION_CANCEL_UPLOAD, null,
						UploadService.this, CancelLoadingServiceActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(
                        UploadService.this, 0, intent, 0);

				mPN.icon = R.drawable.uploading;
				mPN.tickerText = getResources().getString(R.string.upload_service_ticker_uploading);
				mPN.when = System.currentTimeMillis();
				mPN.contentView = contentView;
				mPN.contentIntent = contentIntent;
				mPN.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

				mNM.notify(PROGRESS_NOTIFICATION_ID, mPN);
			}
		}

		/**
		 * Called between a successful post and uploadFinishFile: the bar shows 100% while the
		 * server confirms the hash.
		 */
		public void onEnd() {
			synchronized (this) {
				if (mFinished) {
					return;

				}
				contentView.setTextViewText(R.id.upload_title,
						getResources().getString(R.string.upload_service_title, mCurrentUpload, mTotalUploads, mLocalFileName));

				contentView.setProgressBar(R.id.upload_progress, 100, 100, false);
				contentView.setTextViewText(R.id.upload_percents, "100%");

				contentView.setTextViewText(R.id.upload_bytes,
					getResources().getString(R.string.upload_service_session_close));
				contentView.setImageViewResource(R.id.icon, R.drawable.uploading);

				Intent intent = new Intent(CancelLoadingServiceActivity.ACTION_CANCEL_UPLOAD, null,
						UploadService.this, CancelLoadingServiceActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(
                        UploadService.this, 0, intent, 0);

				mPN.icon = R.drawable.uploading;
				mPN.tickerText = getResources().getString(R.string.upload_service_ticker_uploading);
				mPN.when = System.currentTimeMillis();
				mPN.contentView = contentView;
				mPN.contentIntent = contentIntent;
				mPN.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

				mNM.notify(PROGRESS_NOTIFICATION_ID, mPN);
			}
		}
	}

	/**
	 * Wraps the output stream that the client writes the body to, so that progress can be counted.
	 */
	private class ForSharedFileEntity extends MultipartEntity {

		private OutputStream lastOutputStream;
		private long mContentLength;
		private CountingOutputStream countingStream;
		MessageDigest mDigest;

		public ForSharedFileEntity(HttpMultipartMode mode) {
			super(mode);
			try {
				mDigest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			// When the client passes a different stream, a new counter is built from zero and 0%
			// is reported. Repeated writes to the same stream keep the running count.
			if (lastOutputStream == null || !lastOutputStream.equals(outstream)) {
				lastOutputStream = outstream;
				countingStream = new CountingOutputStream(outstream);
				// This is the length of the whole multipart body, headers included, so percentages
				// are counted against that length rather than the file size.
				mContentLength = getContentLength();
				mUploadListener.onProgress(0, mContentLength);
			}
			super.writeTo(countingStream);
		}

		private class CountingOutputStream extends FilterOutputStream {

			private OutputStream wrappedOutputStream;
			private long transferred;
			long mPrevPercents;

			public CountingOutputStream(OutputStream out) {
				super(out);
				wrappedOutputStream = out;
			}

			/**
			 * Single-byte writes go straight through FilterOutputStream to the wrapped stream, so
			 * they are neither counted nor hashed.
			 */
			@Override
			public void write(int oneByte) throws IOException {
				super.write(oneByte);
			}

			@Override
			public void write(byte[] buffer, int offset, int length) throws IOException {
				// Throwing here stops client.execute in the middle of the body. upload then
				// cancels the server file, and the retry loop exits because mDestroyed is set.
				if (mDestroyed) {
					throw new IOException(getResources().getString(R.string.upload_service_canceled));
				}
				wrappedOutputStream.write(buffer, offset, length);
				mDigest.update(buffer, offset, length);
				transferred += length;
				int percents = (int) (transferred * 100 / mContentLength);
				// mPrevPercents is updated after every chunk, so the comparison is with the
				// previous write. With 1,000,000 bytes in total, going from 15,000 to 18,000 stays
				// at 1% and posts nothing, while going on to 20,000 reaches 2% and posts progress.
				if (percents - mPrevPercents >= 1) {
					mUploadListener.onProgress(transferred, mContentLength);
				}
				mPrevPercents = percents;
			}
		}
	}
	CountDownTimer mTimeoutTimer;

}
