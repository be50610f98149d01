/*
 * A dialog-style screen that controls playback run by MediaPlayerService: it binds on create and
 * wires its widgets only once the connection delivers the service instance. On connect it shows
 * the stream name and time, registers callbacks that keep the time text and the play/pause buttons
 * in step, and sets click handlers that call the service. Stop unbinds, closes the screen and
 * stops the service. onDestroy clears the callbacks before unbinding.
 */
package com.lanvilor.media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvilor.R;

public class MediaPlayerActivity extends Activity {

	/**
	 * Null until the connection arrives and again after an unexpected disconnect.
	 */
	private MediaPlayerService mBoundService;
	/**
	 * Stop, error and onDestroy can each reach doUnbindService, so this flag keeps unbindService
	 * to one call per bind.
	 */
	private boolean mIsBound;
	TextView mStreamTitle;
	TextView mTextProgress;
	ImageButton mButtonRewind;
	ImageButton mButtonPause;
	ImageButton mButtonPlay;
	Button mButtonStop;
	private ServiceConnection mConnection = new ServiceConnection() {
		
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds because the in-process service returns its LocalBinder from onBind.
			MediaPlayerActivity.this.mBoundService = ((MediaPlayerService.LocalBinder) service).getService();
			mStreamTitle.setText(mBoundService.getStreamName());
			mTextProgress.setText(mBoundService.getPlayingTime());
			mBoundService.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					mStreamTitle.setText(mBoundService.getStreamName());
					mTextProgress.setText(mBoundService.getPlayingTime());
					mButtonPause.setVisibility(View.VISIBLE);
					mButtonPlay.setVisibility(View.GONE);
				}
			});


			mBoundService.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Rewinding keeps the track ready to replay; with this listener set, the
					// service does not stop itself at completion.
					mBoundService.rewind();
					mButtonPause.setVisibility(View.GONE);
					mButtonPlay.setVisibility(View.VISIBLE);
				}
			});
			
			mBoundService.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// The service ignores this return value and calls stopSelf after invoking this
					// listener.
					doUnbindService();
					finish();
					return false;
				}
			});
			
			mBoundService.setOnProgressListener(new MediaPlayerService.OnProgressListener() {

				@Override
				public void onProgress(String value) {
					mTextProgress.setText(value);
				}
				
			});
			
			// The service may already be paused or playing when this screen opens, for example
			// from its notification, so the buttons follow its current state.
			mButtonPause.setVisibility(mBoundService.isPlaying() ? View.VISIBLE : View.GONE);
			mButtonPlay.setVisibility(mBoundService.isPlaying() ? View.GONE : View.VISIBLE);
			
			mButtonPause.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mBoundService.pause();
					mButtonPause.setVisibility(View.GONE);
					mButtonPlay.setVisibility(View.VISIBLE);
				}
			});
			
			mButtonPlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mBoundService.start();
					mButtonPlay.setVisibility(View.GONE);
					mButtonPause.setVisibility(View.VISIBLE);
				}
			});
			
			mButtonRewind.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mBoundService.rewind();
				}
			});
			
			mButtonStop.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Unbinding first lets stopService destroy the service, since a service still
					// bound with BIND_AUTO_CREATE stays alive.
					doUnbindService();
					finish();
					stopService(new Intent(MediaPlayerActivity.this, MediaPlayerService.class));
				}
				
			});
		}

		// Called when the connection with the service is disconnected
		// unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			MediaPlayerActivity.this.mBoundService = null;
		}
	};

	private void doBindService() {
		// BIND_AUTO_CREATE creates the service if it is not running; such a service has no player,
		// so the name and time shown are empty.
		bindService(new Intent(this, MediaPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	private void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.activity_player);
		setTitle(R.string.media_player_title);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.player_dlg);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		mStreamTitle = (TextView) findViewById(R.id.player_title);
		mTextProgress = (TextView) findViewById(R.id.player_time);
		mButtonRewind = (ImageButton) findViewById(R.id.player_rewind);
		mButtonPause = (ImageButton) findViewById(R.id.player_pause);
		mButtonPlay = (ImageButton) findViewById(R.id.player_play);
		mButtonStop = (Button) findViewById(R.id.player_stop);
		// Binding comes last so the views exist before onServiceConnected writes to them.
		doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service may not be connected yet or already disconnected
		if (mBoundService != null) {
			// The service can outlive this screen, so clearing its callbacks stops them from
			// touching destroyed views.
			mBoundService.setOnProgressListener(null);
			mBoundService.setOnPreparedListener(null);
			mBoundService.setOnCompletionListener(null);
			mBoundService.setOnErrorListener(null);
		}
		doUnbindService();
	}
}
