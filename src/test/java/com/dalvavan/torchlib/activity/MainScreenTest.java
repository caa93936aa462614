/*
 * Tests the main screen's navigation and list. It covers the first feed and the ticker, the tabs
 * that load a feed or open a page, the more list and the way back to it, pull to refresh, search
 * filtering, the two-step back with its exit prompt, and recreation that restores the panel and
 * feed without the splash. Feed fetches and filtering run off the main thread, so the checks poll
 * with until or run the looper with idle between steps.
 */
package com.dalvavan.torchlib.activity;

import static com.dalvavan.torchlib.activity.TestSupport.dropCache;
import static com.dalvavan.torchlib.activity.TestSupport.idle;
import static com.dalvavan.torchlib.activity.TestSupport.nextStarted;
import static com.dalvavan.torchlib.activity.TestSupport.pull;
import static com.dalvavan.torchlib.activity.TestSupport.startMain;
import static com.dalvavan.torchlib.activity.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.model.Article;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Tabs are told apart by the resource their drawable came from. A "_pressed" name marks the
	 * selected tab.
	 */
	private static String image(TorchActivity activity, int id) {
		ImageView view = (ImageView) activity.findViewById(id);
		return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Returns null while the list is empty, so the polling lambdas can run before a feed arrives.
	 */
	private static String firstTitle(TorchActivity activity) {
		if (activity.mArticleListAdapter.getCount() == 0) {
			return null;
		}
		return ((Article) activity.mArticleListAdapter.getItem(0)).getTitle();
	}

	/**
	 * Runs the looper first so the list has laid out its rows.
	 */
	private static View moreRow(TorchActivity activity, int row) {
		idle(100);
		return ((ListView) activity.findViewById(R.id.more_list)).getChildAt(row);
	}

	@Test
	public void startShowsFirstFeedAndTicker() throws Exception {
		TorchActivity activity = startMain().get();
		assertEquals("Main event set for Saturday", firstTitle(activity));
		assertEquals(3, activity.mArticleListAdapter.getCount());
		assertEquals("button_one_pressed", image(activity, R.id.button_one));
		assertEquals(View.VISIBLE, activity.mPanelSliderView.getVisibility());
		TextView ticker = (TextView) activity.findViewById(R.id.scrolltext);
		String shown = ticker.getText().toString();
		// The ticker rotates its headlines, so either one can be showing.
		assertTrue(shown, shown.equals("Breaking: card change for Saturday") || shown.equals("Tickets on sale now"));

		// Tapping the ticker opens the article for the headline currently shown.
		ticker.performClick();
		Intent article = nextStarted();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(shown, ((Article) article.getSerializableExtra("mArticle")).getTitle());
	}

	@Test
	public void tabsLoadTheirFeedOrOpenTheirPage() throws Exception {
		final TorchActivity activity = startMain().get();
		activity.findViewById(R.id.button_two).performClick();
		until(() -> "Saturday night card".equals(firstTitle(activity)));
		assertEquals("button_two_pressed", image(activity, R.id.button_two));
		assertEquals("button_one", image(activity, R.id.button_one));
		// mCurrentFeed holds the feed index, not the tab: tab two loads feed 3.
		assertEquals(3, activity.mCurrentFeed);

		// Tab four opens a page instead of a feed, so the feed and the selected tab stay as they
		// were.
		activity.findViewById(R.id.button_four).performClick();
		Intent page = nextStarted();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://localhost:8765/about.html", page.getStringExtra("mUrl"));
		assertTrue(page.getBooleanExtra("mOverride", false));
		assertEquals(3, activity.mCurrentFeed);
		assertEquals("button_two_pressed", image(activity, R.id.button_two));
	}

	@Test
	public void moreListHidesVipFeedsLoadsCellsAndComesBack() throws Exception {
		final TorchActivity activity = startMain().get();
		activity.findViewById(R.id.button_five).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.more_list).getVisibility());
		assertEquals("button_five_pressed", image(activity, R.id.button_five));
		// Logged out, the more list has 4 rows and no VIP feed.
		assertEquals(4, ((ListView) activity.findViewById(R.id.more_list)).getAdapter().getCount());
		TextView news = (TextView) moreRow(activity, 1).findViewById(R.id.more_left_cell).findViewById(R.id.more_cell_title);
		assertEquals("News", news.getText().toString());

		moreRow(activity, 0).performClick();
		Intent exclusives = nextStarted();
		assertEquals("http://localhost:8765/vip/index.html", exclusives.getStringExtra("mUrl"));
		// This page opens with mOverride false, unlike the tab's page.
		assertFalse(exclusives.getBooleanExtra("mOverride", true));

		// A row's left cell loads its feed and hides the more list.
		moreRow(activity, 2).findViewById(R.id.more_left_cell).performClick();
		until(() -> "Saturday night card".equals(firstTitle(activity)));
		assertEquals(View.GONE, activity.findViewById(R.id.more_list).getVisibility());

		// Search is opened and back is pressed, which returns to the more list with the search
		// closed and the tab bar shown.
		activity.findViewById(R.id.header_right_button).performClick();
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.more_list).getVisibility());
		assertEquals(TorchActivity.ViewState.MORE_LIST, activity.mCurrentState);
		assertEquals(View.GONE, activity.findViewById(R.id.search_box).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());
	}

	@Test
	public void pullToRefreshFetchesTheFeedAgain() throws Exception {
		final TorchActivity activity = startMain().get();
		File feed = new File(SiteServer.ROOT, "news.rss");
		String original = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
		try {
			Files.write(feed.toPath(), original.replace("Main event set", "Main event moved").getBytes(StandardCharsets.UTF_8));
			// The article is made a favorite before the refresh so the test can check its stored
			// copy gets the new title.
			activity.addFavorite((Article) activity.mArticleListAdapter.getItem(0));
			dropCache(activity);
			pull(activity);
			until(() -> "Main event moved for Saturday".equals(firstTitle(activity)));
			// Gives the refresh indicator time to finish after the list has updated.
			idle(2000);
			assertFalse(activity.mArticleListView.isRefreshing());
			// The favorite's changed content is stored as the list shows it.
			String stored = activity.getSharedPreferences("favoriteList", 0).getAll().values().toString();
			assertTrue(stored, stored.contains("Main event moved for Saturday"));
		} finally {
			Files.write(feed.toPath(), original.getBytes(StandardCharsets.UTF_8));
			dropCache(activity);
		}
	}

	@Test
	public void searchFiltersTheListAndClosingRestoresIt() throws Exception {
		final TorchActivity activity = startMain().get();
		EditText searchBox = (EditText) activity.findViewById(R.id.search_box);
		activity.findViewById(R.id.header_right_button).performClick();
		assertEquals(View.VISIBLE, searchBox.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tab_bar).getVisibility());

		searchBox.setText("champion nothing-else");
		// Only the interview is left, even though no article contains the second word, so such a
		// word does not rule out a match.
		until(() -> activity.mArticleListAdapter.getCount() == 1);
		assertEquals("Interview: the champion speaks", firstTitle(activity));

		// Articles handed to the adapter after a search are what the next search looks through.
		Article extra = new Article();
		extra.setTitle("Ringside extra");
		ArrayList<Article> updated = new ArrayList<Article>(activity.mModel.getArticles(activity.mCurrentFeed));
		updated.add(extra);
		// The list handed to the adapter here is what the next search filters.
		activity.mArticleListAdapter.updateArticles(updated, false);
		searchBox.setText("Ringside");
		until(() -> activity.mArticleListAdapter.getCount() == 1);
		assertEquals("Ringside extra", firstTitle(activity));

		activity.findViewById(R.id.header_right_button).performClick();
		assertEquals(View.GONE, searchBox.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());
		assertEquals("", searchBox.getText().toString());
		// Closing the search clears the text and restores all 3 articles.
		assertEquals(3, activity.mArticleListAdapter.getCount());

		// A pull to refresh while searching closes the search as the button does.
		activity.findViewById(R.id.header_right_button).performClick();
		searchBox.setText("champion");
		// Lets the filter apply before the pull.
		idle(500);
		pull(activity);
		until(() -> !activity.mIsSearchShowing);
		assertEquals(View.GONE, searchBox.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());
		assertEquals("", searchBox.getText().toString());
		until(() -> activity.mArticleListAdapter.getCount() == 3);
	}

	@Test
	public void backLeavesFavoritesThenAsksBeforeExit() throws Exception {
		TorchActivity activity = startMain().get();
		activity.findViewById(R.id.header_left_button).performClick();
		assertEquals(TorchActivity.ViewState.FAVORITE_LIST, activity.mCurrentState);
		// The first back only leaves the panel, so no prompt appears. The second back asks before
		// exiting.
		activity.onBackPressed();
		assertEquals(TorchActivity.ViewState.ARTICLE_LIST, activity.mCurrentState);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		activity.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to exit Feed Reader?", shadowOf(confirm).getMessage().toString());
		// Confirming finishes the activity once the looper has run.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreatedScreenComesBackOnItsPanelAndFeedWithoutSplash() throws Exception {
		ActivityController<TorchActivity> controller = startMain();
		controller.get().findViewById(R.id.header_left_button).performClick();
		// After recreation the favorites panel is open again.
		controller.recreate();
		assertEquals(TorchActivity.ViewState.FAVORITE_LIST, controller.get().mCurrentState);
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.favorites_list).getVisibility());

		controller.get().findViewById(R.id.header_left_button).performClick();
		controller.get().findViewById(R.id.button_five).performClick();
		// Recreated on the more list, the screen restores the more index, the more list state and
		// mCameFromMoreList, and shows no splash.
		controller.recreate();
		final TorchActivity activity = controller.get();
		until(() -> activity.findViewById(R.id.more_list).getVisibility() == View.VISIBLE);
		assertEquals(TorchActivity.MORE_INDEX, activity.mCurrentFeed);
		assertEquals(TorchActivity.ViewState.MORE_LIST, activity.mCurrentState);
		assertTrue(activity.mCameFromMoreList);
		assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
		assertEquals(View.VISIBLE, activity.mPanelSliderView.getVisibility());
	}
}
