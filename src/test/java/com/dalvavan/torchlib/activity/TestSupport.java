/*
 * Helpers for the activity tests. They advance Robolectric's main looper by hand while background
 * work runs on real threads, and start the main activity against the loopback SiteServer, waiting
 * for its first load. They also simulate a pull-to-refresh and read the intents the app started.
 */
package com.dalvavan.torchlib.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.androidquery.util.AQUtility;
import com.dalvavan.torchlib.R;

import java.io.File;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import site.SiteServer;

/** Runs the main looper as the host would, while the site replacement answers. */
final class TestSupport {
	private TestSupport() {
	}

	/**
	 * Polls up to 400 times, checking before each step so an already true condition returns at
	 * once. Each miss advances the main looper 50 ms of clock time and sleeps 10 ms of real time
	 * for background threads, so failure comes after about 4 s real and 20 s looper time.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		fail("timed out");
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the launcher activity and waits for the first feed, the ticker and the splash fade. */
	static ActivityController<TorchActivity> startMain() throws Exception {
		// A second call finds the port taken and returns, so every test may call this.
		SiteServer.start();
		final ActivityController<TorchActivity> controller = Robolectric.buildActivity(TorchActivity.class).setup();
		until(() -> controller.get().mArticleListAdapter.getCount() > 0 && controller.get().mScrollText.articlesLoaded()
				&& controller.get().findViewById(R.id.splash) == null);
		return controller;
	}

	/** Drops AQuery's cached copies, as their minute runs out, so the next request goes to the site. */
	static void dropCache(Context context) {
		for (File cached : AQUtility.getCacheDir(context).listFiles()) {
			cached.delete();
		}
	}

	/** Drags the article list down and lets go, as a pull to refresh. */
	static void pull(TorchActivity activity) {
		// All events share one down time; the moves run from y 110 to 500 in steps of 30, fourteen
		// of them, then the finger lifts at 500.
		long t = SystemClock.uptimeMillis();
		activity.mArticleListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 110; y <= 500; y += 30) {
			activity.mArticleListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		activity.mArticleListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
	}

	static ListView articleRows(TorchActivity activity) {
		return activity.mArticleListView.getRefreshableView();
	}

	static Intent nextStarted() {
		// Pops the oldest started intent not yet read; gives null once none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
