/*
 * Plays the URI given in each start intent with a MediaPlayer, shows an ongoing notification with
 * the file name and elapsed/total time, and lets an in-process activity control playback through
 * LocalBinder. Each start command releases any earlier player before creating the new one. A
 * CountDownTimer that ticks every second refreshes the notification and pushes the time text to
 * the progress listener. Completion, error and prepared events are forwarded to the one client
 * listener of each kind; without a completion listener, the end of playback stops the service.
 * pause, start and rewind do nothing before a player exists.
 */
package com.lanvilor.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.widget.Toast;

import com.lanvilor.R;

public class MediaPlayerService extends Service implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener {

	/**
	 * notify and cancel share this id, so each update replaces the same notification.
	 */
	private static final int MEDIA_PLAYER_NOTIFICATION_ID = 100;

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	private MediaPlayer mPlayer;
	private String mFileName = "";
	/**
	 * stopSelf with this id stops the service only if no newer start command has arrived.
	 */
	private int mServiceStartId;
	private NotificationManager mNotificationManager;
	private CountDownTimer mProgressTimer;
	private OnProgressListener mOnProgressListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;

	/**
	 * Hands the service object itself to clients bound in the same process.
	 */
	public class LocalBinder extends Binder {
		MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(mp);
		} else {
			// With no client listening, reaching the end ends the service.
			stopSelf(mServiceStartId);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(mp, what, extra);
		}
		// The service stops on any error; returning false also makes MediaPlayer report completion
		// to onCompletion.
		stopSelf(mServiceStartId);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(mp);
		}
	}
	
	/**
	 * Rebuilds the whole notification on every call; tapping it opens MediaPlayerActivity.
	 * FLAG_ONLY_ALERT_ONCE keeps the once-a-second updates from alerting again, and
	 * FLAG_ONGOING_EVENT keeps the user from clearing it.
	 */
	private void showNotification(String text) {
		Notification notif = new Notification(R.drawable.player,
				getString(R.string.media_player_service_ticker_playing, mFileName),
				System.currentTimeMillis());
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(getApplicationContext(), MediaPlayerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notif.flags = notif.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
		notif.setLatestEventInfo(context, mFileName, text,
				contentIntent);
		mNotificationManager.notify(MEDIA_PLAYER_NOTIFICATION_ID, notif);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mServiceStartId = startId;
		// A new start command replaces the current file, so the old player is stopped and freed to
		// keep only one playing.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
		mFileName = intent.getData().getLastPathSegment();
		// MediaPlayer.create returns a prepared player, or null if the URI cannot be opened.
		mPlayer = MediaPlayer.create(this, intent.getData());
		if (mPlayer == null) {
			Toast.makeText(this, R.string.media_player_creation_failed, Toast.LENGTH_LONG).show();
			stopSelf();
			return START_NOT_STICKY;
		}
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		mPlayer.start();
		mProgressTimer.start();
		showNotification(getString(R.string.media_player_service_playing, getPlayingTime()));
		// If the process is killed, the system restarts the service with this intent, so the same
		// file plays again from the start.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A Long.MAX_VALUE duration keeps the timer ticking every 1000 ms until it is cancelled;
		// onFinish is left empty.
		mProgressTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {

			@Override
			public void onFinish() { }

			@Override
			public void onTick(long millisUntilFinished) {
				try
				{
					if (mPlayer != null)
					{
						String playingTime = getPlayingTime();
						if (mPlayer.isPlaying()) {
							showNotification(getResources().getString(R.string.media_player_service_playing, playingTime));
						} else {
							showNotification(getResources().getString(R.string.media_player_service_paused, playingTime));
						}
						
						// Without a listener only the listener call is skipped; the notification
						// has already been refreshed.
						if (mOnProgressListener == null) return;
						mOnProgressListener.onProgress(playingTime);
					}
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		// The timer stops first; the player is released but not set to null, and a later tick
		// would still call it.
		mProgressTimer.cancel();
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
		mNotificationManager.cancel(MEDIA_PLAYER_NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	void setOnProgressListener(OnProgressListener listener) {
		mOnProgressListener = listener;
	}

	void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
	}

	void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
	}

	void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
	}

	void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	/**
	 * Cancelling the timer freezes the time display, so the paused time is pushed once to the
	 * listener and the notification.
	 */
	void pause() {
		if (mPlayer == null) return;
		mPlayer.pause();
		mProgressTimer.cancel();
		if (mOnProgressListener != null) {
			mOnProgressListener.onProgress(getPlayingTime());
		}
		showNotification(getResources().getString(R.string.media_player_service_paused, getPlayingTime()));
	}

	void start() {
		if (mPlayer == null) return;
		mPlayer.start();
		mProgressTimer.start();
		showNotification(getResources().getString(R.string.media_player_service_playing, getPlayingTime()));
	}

	String getStreamName() {
		return mFileName;
	}

	void rewind() {
		if (mPlayer == null) return;
		// Seeks to the start without changing play or pause state and reports the new time
		// straight away.
		mPlayer.seekTo(0);
		if (mOnProgressListener != null) {
			mOnProgressListener.onProgress(getPlayingTime());
		}
	}

	boolean isPlaying() {
		if (mPlayer == null) return false;
		return mPlayer.isPlaying();
	}

	/**
	 * Formats elapsed/total time, adding hour fields only when the duration reaches an hour. A
	 * position of 75,500 ms in a 3,725,000 ms track gives "00:01:15/01:02:05"; a 200,000 ms track
	 * gives "01:15/03:20". Any exception yields an empty string.
	 */
	public String getPlayingTime() {
		if (mPlayer == null) return "";
		try {
			int current = mPlayer.getCurrentPosition();
			int duration = mPlayer.getDuration();
			int second = (current / 1000) % 60;
			int minute = (current / 1000) / 60 % 60;
			int hour = (current / 1000) / 3600;
			int total_second = (duration / 1000) % 60;
			int total_minute = (duration / 1000) / 60 % 60;
			int total_hour = (duration / 1000) / 3600;
			return total_hour != 0 ? String.format(
					"%02d:%02d:%02d/%02d:%02d:%02d", hour, minute, second,
					total_hour, total_minute, total_second) : String.format(
					"%02d:%02d/%02d:%02d", minute, second, total_minute,
					total_second);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Receives the formatted time from each timer tick and from pause and rewind.
	 */
	interface OnProgressListener {
		void onProgress(String value);
	}
}
