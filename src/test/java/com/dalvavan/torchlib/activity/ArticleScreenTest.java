/*
 * Checks the article screen. It covers the shown fields and the processed HTML body, favoriting,
 * sharing through a chooser, the image overlay, links inside the body, the reload that refetches
 * only after ninety seconds, and the finish when the feed index is missing. Each test reaches the
 * screen the way the app does: the main screen starts an intent, and the test builds
 * ArticleActivity from the intent nextStarted returns.
 */
package com.dalvavan.torchlib.activity;

import static com.dalvavan.torchlib.activity.TestSupport.dropCache;
import static com.dalvavan.torchlib.activity.TestSupport.idle;
import static com.dalvavan.torchlib.activity.TestSupport.nextStarted;
import static com.dalvavan.torchlib.activity.TestSupport.startMain;
import static com.dalvavan.torchlib.activity.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.model.Article;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleScreenTest {

	/**
	 * The position indexes the main screen's adapter, and showArticle must start exactly the
	 * intent that nextStarted picks up next.
	 */
	private static ArticleActivity open(int position) throws Exception {
		TorchActivity main = startMain().get();
		main.showArticle((Article) main.mArticleListAdapter.getItem(position));
		return Robolectric.buildActivity(ArticleActivity.class, nextStarted()).setup().get();
	}

	private static String text(ArticleActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String body(ArticleActivity activity) {
		// This is the HTML last handed to loadDataWithBaseURL, so the checks see the body after
		// the activity has processed it.
		return shadowOf((WebView) activity.findViewById(R.id.article_view_body)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsTheArticleSharesItAndShowsItsImage() throws Exception {
		ArticleActivity activity = open(0);
		assertEquals("Main event set for Saturday", text(activity, R.id.article_view_title));
		assertEquals("Tue, 15 Dec 2026", text(activity, R.id.article_view_date));
		assertEquals("Staff Writer", text(activity, R.id.article_view_author));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.article_view_author).getVisibility());
		String body = body(activity);
		// The text and the icon image stay, while the header image, iframes and width attributes
		// are stripped out.
		assertTrue(body, body.contains("The main event is set") && body.contains("icon.png"));
		assertFalse(body, body.contains("header.png") || body.contains("iframe") || body.contains("width="));

		CheckBox favorite = (CheckBox) activity.findViewById(R.id.article_triangle);
		assertFalse(favorite.isChecked());
		favorite.performClick();
		// Ticking the box adds the article to the model that the application holds.
		assertEquals(1, ((ModelApplication) activity.getApplication()).getModel().getFavoritesCount());

		activity.findViewById(R.id.header_right_button).performClick();
		// Sharing wraps a SEND intent in a chooser, and the SEND intent's text is the article's
		// link.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share to", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://localhost:8765/news/1.html", send.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.article_view_image).performClick();
		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay.isShowing());
		overlay.findViewById(R.id.overlay_dismiss_button).performClick();
		assertFalse(overlay.isShowing());

		WebView view = (WebView) activity.findViewById(R.id.article_view_body);
		// True means the WebView does not load the link itself. Instead the activity starts
		// another screen with the URL in "mUrl".
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost:8765/about.html"));
		assertEquals("http://localhost:8765/about.html", nextStarted().getStringExtra("mUrl"));
	}

	@Test
	public void emptyAuthorIsHidden() throws Exception {
		// The article at position 1 has an empty author, so the author view is GONE rather than
		// just empty.
		assertEquals(View.GONE, open(1).findViewById(R.id.article_view_author).getVisibility());
	}

	@Test
	public void reloadFetchesTheFeedAgainOnlyAfterNinetySeconds() throws Exception {
		final ArticleActivity activity = open(0);
		// Edits the file the local site serves. The finally block writes the original back so
		// later tests see the usual feed.
		File feed = new File(SiteServer.ROOT, "news.rss");
		String original = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
		try {
			Files.write(feed.toPath(), original.replace("is set for Saturday", "moved to Sunday").getBytes(StandardCharsets.UTF_8));
			dropCache(activity);
			activity.findViewById(R.id.article_view_reload).performClick();
			idle(500);
			// The first click comes within ninety seconds of the last fetch, so no fetch happens:
			// the body keeps the old text and the reload button stays.
			assertFalse(body(activity).contains("moved to Sunday"));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.article_view_reload).getVisibility());

			// Moves the stored fetch time 91 s back, just past the 90 s limit. commit writes
			// synchronously, so the next click already sees it.
			activity.getSharedPreferences("mPrefs", 0).edit().putLong("mTimeStamp", System.currentTimeMillis() - 91000).commit();
			activity.findViewById(R.id.article_view_reload).performClick();
			// During the fetch the reloading indicator shows. Afterwards it is GONE and the reload
			// button is back.
			assertEquals(View.VISIBLE, activity.findViewById(R.id.article_view_reloading).getVisibility());
			until(() -> body(activity).contains("moved to Sunday"));
			assertEquals(View.GONE, activity.findViewById(R.id.article_view_reloading).getVisibility());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.article_view_reload).getVisibility());
		} finally {
			Files.write(feed.toPath(), original.getBytes(StandardCharsets.UTF_8));
			dropCache(activity);
		}
	}

	@Test
	public void withoutAFeedIndexTheScreenFinishes() throws Exception {
		TorchActivity main = startMain().get();
		// The intent carries the article but no feed index, so onCreate already finishes the
		// screen.
		Intent intent = new Intent(main, ArticleActivity.class).putExtra("mArticle", (Article) main.mArticleListAdapter.getItem(0));
		assertTrue(Robolectric.buildActivity(ArticleActivity.class, intent).create().get().isFinishing());
	}
}
