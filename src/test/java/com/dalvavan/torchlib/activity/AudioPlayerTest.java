/*
 * Tests the audio player service and its screen against Robolectric's media player shadow. setUp
 * registers a sixty-second clip and routes binding to one service instance, so the activity and
 * the test drive the same object. The tests follow prepare, play in the foreground, pause, release
 * on back, the fresh player made for a new or retried URL, the single back from the media
 * controller, and the toast shown on a player error.
 */
package com.dalvavan.torchlib.activity;

import static com.dalvavan.torchlib.activity.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.service.TorchAudioPlayerService;
import com.dalvavan.torchlib.view.NoHideMediaController;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	/**
	 * This URL is only registered with the player shadow and is never fetched.
	 */
	private static final String AUDIO = "http://localhost:8765/audio/show.mp3";
	/**
	 * Passed as the "mAuth" extra and expected back unchanged in the notification's intent.
	 */
	private static final String AUTH = "Basic cmVhZGVyOnJpbmdzaWRl";

	private Application mApplication;
	private TorchAudioPlayerService mService;

	/** The host's part: the device plays the URL, and binding reaches the service. */
	@Before
	public void setUp() {
		mApplication = RuntimeEnvironment.getApplication();
		// MediaInfo(60000, 0) gives a 60 s duration and no preparation delay, so preparing
		// finishes on the next looper run.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApplication, Uri.parse(AUDIO)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		mService = Robolectric.buildService(TorchAudioPlayerService.class).create().get();
		// Any bindService call to this component connects with this binder, so the activity
		// reaches mService.
		shadowOf(mApplication).setComponentNameAndServiceForBindService(
				new ComponentName(mApplication, TorchAudioPlayerService.class), mService.onBind(null));
	}

	@Test
	public void playerPreparesPlaysInTheForegroundPausesAndReleases() {
		Intent intent = new Intent(mApplication, AudioPlayerActivity.class).putExtra("mUrl", AUDIO).putExtra("mAuth", AUTH);
		AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
		// Besides binding, the activity also starts the service.
		assertEquals(TorchAudioPlayerService.class.getName(),
				shadowOf(mApplication).getNextStartedService().getComponent().getClassName());
		// Running the looper lets the asynchronous prepare finish, and the screen then hides its
		// progress view.
		idle(100);
		assertTrue(mService.isPrepared());
		assertEquals(60000, mService.getDuration());
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

		mService.start();
		assertTrue(mService.isPlaying());
		// Playing puts the service in the foreground. Its notification reopens the player screen
		// with the same URL and auth.
		Notification playing = shadowOf(mService).getLastForegroundNotification();
		Intent reopen = shadowOf(playing.contentIntent).getSavedIntent();
		assertEquals(AudioPlayerActivity.class.getName(), reopen.getComponent().getClassName());
		assertEquals(AUDIO, reopen.getStringExtra("mUrl"));
		assertEquals(AUTH, reopen.getStringExtra("mAuth"));

		mService.pause();
		assertFalse(mService.isPlaying());
		// Pausing leaves the foreground.
		assertTrue(shadowOf(mService).isForegroundStopped());

		// Going back stops the service and releases the player, so the duration reads 0.
		activity.onBackPressed();
		assertTrue(shadowOf(mService).isStoppedBySelf());
		assertEquals(0, mService.getDuration());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Reads the private field so the test can check the exact player instance the service holds.
	 */
	private MediaPlayer player() throws Exception {
		Field player = TorchAudioPlayerService.class.getDeclaredField("mMediaPlayer");
		player.setAccessible(true);
		return (MediaPlayer) player.get(mService);
	}

	@Test
	public void anotherOrRetriedUrlGetsAFreshPlayerAndTheNotificationFollows() throws Exception {
		String other = "http://localhost:8765/audio/other.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApplication, Uri.parse(other)),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		mService.setUpMedia(AUDIO, AUTH);
		idle(100);
		MediaPlayer first = player();
		mService.start();
		mService.setUpMedia(other, AUTH);
		// A different URL releases the old player, which reaches the END state, and clears the
		// prepared flag until the new player is ready.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertFalse(mService.isPrepared());
		idle(100);
		mService.start();
		Notification playing = shadowOf(mService).getLastForegroundNotification();
		assertEquals(other, shadowOf(playing.contentIntent).getSavedIntent().getStringExtra("mUrl"));

		// After an error, setting up the same URL again prepares a fresh player. The 30000
		// duration shows it holds the second clip.
		mService.onError(player(), 1, -1004);
		mService.setUpMedia(other, AUTH);
		idle(100);
		assertEquals(30000, mService.getDuration());
	}

	@Test
	public void backBeforeTheServiceConnectsOrAKeyPressGoesBackOnce() {
		Intent intent = new Intent(mApplication, AudioPlayerActivity.class).putExtra("mUrl", AUDIO);
		// The looper has not run, so the service connection has not been delivered yet. Back must
		// still finish the screen.
		AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).create().start().get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		Host host = Robolectric.buildActivity(Host.class).create().get();
		NoHideMediaController controller = new NoHideMediaController(host);
		// The controller consumes both the down and the up event, yet the host counts only one
		// back press.
		assertTrue(controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, host.backs);
	}

	/** A screen that counts its back presses. */
	public static class Host extends Activity {
		/**
		 * The number of onBackPressed calls.
		 */
		int backs;

		@Override
		public void onBackPressed() {
			backs++;
		}
	}

	@Test
	public void playerErrorReleasesThePlayerAndIsShown() {
		mService.setUpMedia(AUDIO, null);
		// A player the service does not hold is passed in. onError reports the error handled and
		// shows "what" and "extra" in a toast, and afterwards nothing plays and the position is 0.
		assertTrue(mService.onError(new MediaPlayer(), 1, -1004));
		assertEquals("MediaPlayer error what: 1, extra: -1004", ShadowToast.getTextOfLatestToast());
		assertFalse(mService.isPlaying());
		assertEquals(0, mService.getCurrentPosition());
	}
}
