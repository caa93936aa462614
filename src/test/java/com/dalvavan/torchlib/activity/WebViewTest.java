/*
 * Tests WebViewActivity, opened by an intent whose mUrl and mOverride extras give the page and
 * whether same-site links stay inside it. Robolectric's WebView loads nothing, so the tests reach
 * the activity's WebViewClient through the shadow and call its callbacks by hand. They check the
 * navigation bar, where each kind of link is routed, and the answer to an HTTP auth request with
 * or without the name and password stored in the "login" preferences.
 */
package com.dalvavan.torchlib.activity;

import static com.dalvavan.torchlib.activity.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvavan.torchlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private static final String PAGE = "http://localhost:8765/about.html";
	private static final String CONTACT = "http://localhost:8765/contact.html";
	private static final String AUDIO = "http://localhost:8765/audio/show.mp3";

	private static ActivityController<WebViewActivity> open(String url, boolean override) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("mUrl", url).putExtra("mOverride", override);
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
	}

	/**
	 * commit writes synchronously, so the activity opened next reads the login at once.
	 */
	private static void logIn() {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit()
				.putString("username", "reader").putString("password", "ringside").commit();
	}

	@Test
	public void loadsThePageWithItsNavBarAndKeepsItsLinks() {
		ActivityController<WebViewActivity> controller = open(PAGE, true);
		WebViewActivity activity = controller.get();
		WebView view = (WebView) activity.findViewById(R.id.webview);
		ShadowWebView web = shadowOf(view);
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.header_right_button).getVisibility());

		WebViewClient client = web.getWebViewClient();
		// Two history entries leave the view on the second, so it can go back but not forward.
		web.pushEntryToHistory(PAGE);
		web.pushEntryToHistory(CONTACT);
		client.onPageStarted(view, CONTACT, null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_left).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.nav_right).getVisibility());
		// Each button maps to one WebView call, each counted exactly once by the shadow below.
		activity.findViewById(R.id.nav_left).performClick();
		activity.findViewById(R.id.nav_right).performClick();
		activity.findViewById(R.id.nav_reload).performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals(1, web.getReloadInvocations());
		client.onPageFinished(view, CONTACT);
		assertEquals(View.GONE, activity.findViewById(R.id.web_progress).getVisibility());

		// A link on the same site stays in the view and starts nothing; audio goes to the player,
		// and any other host goes to an outside intent.
		assertFalse(client.shouldOverrideUrlLoading(view, CONTACT));
		assertNull(nextStarted());
		assertTrue(client.shouldOverrideUrlLoading(view, AUDIO));
		Intent player = nextStarted();
		assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(AUDIO, player.getStringExtra("mUrl"));
		// Not logged in, the player gets no auth extra.
		assertNull(player.getStringExtra("mAuth"));
		assertTrue(client.shouldOverrideUrlLoading(view, "https://www.youtube.com/watch?v=1"));
		assertEquals("https://www.youtube.com/watch?v=1", nextStarted().getDataString());

		// Not logged in, an auth request is refused rather than left waiting.
		final boolean[] cancelled = {false};
		client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, "localhost", "VIP");
		assertTrue(cancelled[0]);

		// Recreating reloads the URL from the intent, not the last page navigated to.
		controller.recreate();
		assertEquals(PAGE, shadowOf((WebView) controller.get().findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void withoutOverrideEveryLinkGoesOutside() {
		WebViewActivity activity = open(PAGE, false).get();
		WebView view = (WebView) activity.findViewById(R.id.webview);
		// With mOverride false, even a same-site link is sent outside as ACTION_VIEW.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, CONTACT));
		Intent outside = nextStarted();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(CONTACT, outside.getDataString());
	}

	@Test
	public void loggedInTheAudioGetsTheAuthAndTheVipHostTheLogin() {
		logIn();
		// An audio URL opened directly is handed to the player, and the activity finishes itself.
		assertTrue(open(AUDIO, true).get().isFinishing());
		Intent player = nextStarted();
		assertEquals(AUDIO, player.getStringExtra("mUrl"));
		// The auth extra is the Basic header built from the stored name and password.
		assertEquals("Basic cmVhZGVyOnJpbmdzaWRl", player.getStringExtra("mAuth"));

		WebView view = (WebView) open(PAGE, true).get().findViewById(R.id.webview);
		final String[] given = new String[2];
		// Logged in, a request for the VIP realm proceeds with the stored name and password
		// instead of being cancelled.
		shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				given[0] = username;
				given[1] = password;
			}
		}, "localhost", "VIP");
		assertEquals("reader", given[0]);
		assertEquals("ringside", given[1]);
	}
}
