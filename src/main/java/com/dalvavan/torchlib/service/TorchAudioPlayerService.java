package com.dalvavan.torchlib.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;

import com.dalvavan.torchlib.activity.AudioPlayerActivity;
import com.dalvavan.torchlib.activity.ModelApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * This service implements the audio player of the client.
 * 
 */
public class TorchAudioPlayerService extends Service implements MediaController.MediaPlayerControl, 
	MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
	
	public static final String URL_KEY = "mUrl";
	public static final String AUTH_KEY =  "mAuth";
	
	private static final String TAG = "TorchAudioPlayerService";
	private static final boolean DEBUG = false;
	private static final int ONGOING_NOTIFICATION = 1;
	
	private MediaPlayer mMediaPlayer;
	private String mUrl, mAuth;
	private IBinder mBinder;
	private onPreparedListener mListener;
	private int buffer;
	private boolean isPrepared, released;

	@Override public IBinder onBind(Intent pIntent) { return mBinder; }
	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override public boolean onUnbind(Intent pIntent) {	return true; }
	/**
	 * START_STICKY asks the system to recreate the service if its process is killed; the start
	 * intent itself is not read.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY;	}
	@Override
	public void onCreate() {
		mBinder = new TorchAudioPlayerServiceBinder();
		isPrepared = false;
		super.onCreate();
	}
	@Override public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A custom local service binder, returns the TorchAudioPlayerService class.
	 */
	public class TorchAudioPlayerServiceBinder extends Binder {
		public TorchAudioPlayerService getService() { return TorchAudioPlayerService.this; }
	}
	
	/**
	 * Configures the MediaPlayer with a URL and authorization token.
	 */
	public void setUpMedia(String url, String auth) {
		// Only a URL different from the current one, or a released player, builds a new player;
		// repeating the same URL keeps the current player and ignores a new auth value. url must
		// not be null.
		if(!url.equals(mUrl) || released) {
			this.mUrl = url;
			this.mAuth = auth;
			Uri uri = Uri.parse(mUrl);
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", mAuth);
	
			// The old player is let go, and the flags cleared so the status and control methods act
			// on the new player.
			if (mMediaPlayer != null) mMediaPlayer.release();
			released = false;
			isPrepared = false;
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			// setDataSource is looked up and called by reflection with the headers map so the
			// Authorization header goes with the request. A failure is printed and handled as a
			// player error: the player is released and the error shown.
			try {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Class  playerClass = mMediaPlayer.getClass();
				@SuppressWarnings("unchecked")
				Method setDataSourceMethod = playerClass.getMethod("setDataSource", Context.class, Uri.class, Map.class);
				setDataSourceMethod.invoke(mMediaPlayer, this, uri, headers);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The listener is set before prepareAsync so the prepared callback cannot be
				// missed.
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.prepareAsync();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canPause()
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canSeekBackward()
	 */
	@Override
	public boolean canSeekBackward() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canSeekForward()
	 */
	@Override
	public boolean canSeekForward() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#getBufferPercentage()
	 */
	@Override
	public int getBufferPercentage() {
		return buffer;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#getCurrentPosition()
	 */
	@Override
	public int getCurrentPosition() {
		// A released player must not be queried, so 0 is reported instead.
		return mMediaPlayer != null && !released ? mMediaPlayer.getCurrentPosition() : 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#getDuration()
	 */
	@Override
	public int getDuration() {
		return mMediaPlayer != null && !released ? mMediaPlayer.getDuration() : 0;
	}

	@Override
	public int getAudioSessionId() {
		return mMediaPlayer != null && !released ? mMediaPlayer.getAudioSessionId() : 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#isPlaying()
	 */
	@Override
	public boolean isPlaying() {
		return mMediaPlayer != null && !released ? mMediaPlayer.isPlaying() : false;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#pause()
	 */
	@Override
	public void pause() {
		if(mMediaPlayer != null && !released) mMediaPlayer.pause();
		// The foreground state is dropped even when there is no usable player.
		background();
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#seekTo(int)
	 */
	@Override
	public void seekTo(int pos) {
		if(mMediaPlayer != null && !released) mMediaPlayer.seekTo(pos);
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#start()
	 */
	@Override
	public void start() {
		if(mMediaPlayer != null && !released) mMediaPlayer.start();
		// Playing promotes the service to the foreground. The notification reopens the player
		// screen with the same URL and auth.
		foreground();
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		isPrepared = true;
		if(mListener != null) mListener.onPrepared();
	}
	/**
	 * True if the MediaPlayer object is prepared.
	 */
	public boolean isPrepared() { return isPrepared; }
	/**
	 * Puts this service in the foreground. 
	 * This marks it as doing something forefront the user is aware of.
	 */
	@SuppressWarnings("deprecation")
	private void foreground() {
		ModelApplication application = (ModelApplication)getApplication();
		Notification notification = new Notification(application.getId$iconId(),application.getString$app_name(),
					System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, AudioPlayerActivity.class);
		notificationIntent.putExtra(URL_KEY, mUrl);
		notificationIntent.putExtra(AUTH_KEY, mAuth);
		// FLAG_UPDATE_CURRENT puts this URL and auth in the one pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.setLatestEventInfo(this, application.getString$app_name(), "Playing Audio", pendingIntent);
		// The same non-zero id is reused, so each start replaces the one ongoing notification.
		startForeground(ONGOING_NOTIFICATION, notification);
	}
	/**
	 * Puts this service in the background.
	 * This marks it as doing something in the background so can be killed if necessary.
	 * Background services are more likely to be killed by the OS.
	 */
	private void background() {
		// true also removes the notification.
		stopForeground(true);
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		// The flag is set before release so the guarded methods stop touching the player.
		// Returning true marks the error handled, so no completion callback follows.
		released = true;
		mMediaPlayer.release();
		String error = "MediaPlayer error what: "+ what + ", extra: " + extra;
		Log.e("TorchActivity",error);
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		return true;
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate(android.media.MediaPlayer, int)
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// percent runs 0 to 100 and is served by getBufferPercentage.
		buffer = percent;
	}
	/**
	 * An implementation of a listener watching for a prepared MediaPlayer.
	 * 
	 */
	public interface onPreparedListener {
		/**
		 * This method runs when the MediaPlayer is prepared.
		 */
		public void onPrepared();
	}
	/**
	 * Set a listener to internally run. E.g. Run some View code once
	 * the MediaPlayer is prepared.
	 */
	public void setOnPreparedListener(onPreparedListener l) {
		this.mListener = l;
	}
	/**
	 * If it exists, release() the MediaPlayer object.
	 */
	public void release() {
		// The flag is set first so status calls return defaults. stopSelf ends the service once no
		// clients remain bound.
		released = true;
		if(mMediaPlayer != null) mMediaPlayer.release();
		stopSelf();
	}

}
