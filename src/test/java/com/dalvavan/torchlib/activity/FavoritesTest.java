/*
 * Tests favorites on the main screen. Ticking a row stores the article in the "favoriteList"
 * preferences, and a fresh Model reads it back. The header button opens a sliding panel whose rows
 * open or remove favorites, swipes across the window open and close that panel, and a malformed
 * stored entry is dropped on load. Each step runs the main looper, through TestSupport, long
 * enough for layout and the slide animations.
 */
package com.dalvavan.torchlib.activity;

import static com.dalvavan.torchlib.activity.TestSupport.articleRows;
import static com.dalvavan.torchlib.activity.TestSupport.idle;
import static com.dalvavan.torchlib.activity.TestSupport.nextStarted;
import static com.dalvavan.torchlib.activity.TestSupport.startMain;
import static com.dalvavan.torchlib.activity.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.model.Article;
import com.dalvavan.torchlib.model.Model;
import com.dalvavan.torchlib.view.PanelSliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	/**
	 * One entry per favorite. The key is the article's hashCode in decimal and the value is its
	 * getPseudoBencodedArticle text.
	 */
	private static SharedPreferences favorites() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("favoriteList", Context.MODE_PRIVATE);
	}

	private static View articleRow(TorchActivity activity, int position) {
		ListView rows = articleRows(activity);
		// The looper runs first so the list has laid out its child rows.
		idle(100);
		// Child index is the adapter position plus the header count minus the first visible
		// position. For example, position 1 with one header and nothing scrolled gives child 2.
		return rows.getChildAt(position + rows.getHeaderViewsCount() - rows.getFirstVisiblePosition());
	}

	/** A swipe as the host delivers it to the window, from and to window x, then the looper runs. */
	private static void swipe(TorchActivity activity, View row, float fromX, float toX) {
		int[] at = new int[2];
		row.getLocationInWindow(at);
		// The vertical middle of the row in window coordinates. The x values are already window
		// coordinates.
		float y = at[1] + row.getHeight() / 2f;
		View window = activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t and come 20 ms apart, so they count as one
		// gesture.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
		// 600 ms lets the panel's slide animation finish before the state is checked.
		idle(600);
	}

	@Test
	public void checkedRowsBecomeStoredFavoritesThatThePanelOpensAndRemoves() throws Exception {
		final TorchActivity activity = startMain().get();
		articleRow(activity, 0).findViewById(R.id.article_cell_favicon).performClick();
		articleRow(activity, 1).findViewById(R.id.article_cell_favicon).performClick();
		assertEquals("2", ((TextView) activity.findViewById(R.id.favorite_count)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.header_left_button_count).getVisibility());
		Article first = (Article) activity.mArticleListAdapter.getItem(0);
		assertEquals(first.getPseudoBencodedArticle(), favorites().getString(String.valueOf(first.hashCode()), null));

		// A new Model reads the stored favorites the way the next start would. It loads them
		// asynchronously, hence the wait.
		final Model nextStart = new Model(activity, new String[] {"http://localhost:8765/news.rss"}, 0, "");
		until(() -> nextStart.getFavoritesCount() == 2);
		assertTrue(nextStart.isFavorite(first));

		activity.findViewById(R.id.header_left_button).performClick();
		assertEquals(TorchActivity.ViewState.FAVORITE_LIST, activity.mCurrentState);
		final ListView panel = (ListView) activity.findViewById(R.id.favorites_list);
		idle(600);
		// Tapping a favorite closes the panel and opens that article.
		panel.getChildAt(0).performClick();
		assertEquals(TorchActivity.ViewState.ARTICLE_LIST, activity.mCurrentState);
		Article opened = (Article) nextStarted().getSerializableExtra("mArticle");
		assertTrue(activity.isFavorite(opened));

		activity.findViewById(R.id.header_left_button).performClick();
		idle(600);
		panel.getChildAt(0).findViewById(R.id.favorite_cell_favicon).performClick();
		// Removal waits for the row's slide-out: the count is still 2 right after the tap and
		// drops to 1 only after the 600 ms idle.
		assertEquals(2, activity.mModel.getFavoritesCount());
		idle(600);
		assertEquals(1, activity.mModel.getFavoritesCount());
		assertFalse(activity.isFavorite(opened));
		assertEquals(1, favorites().getAll().size());
		assertEquals("1", ((TextView) activity.findViewById(R.id.favorite_count)).getText().toString());
	}

	@Test
	public void uncheckingARowRemovesTheFavorite() throws Exception {
		TorchActivity activity = startMain().get();
		View box = articleRow(activity, 0).findViewById(R.id.article_cell_favicon);
		box.performClick();
		box.performClick();
		assertEquals(0, activity.mModel.getFavoritesCount());
		assertTrue(favorites().getAll().isEmpty());
		assertEquals(View.GONE, activity.findViewById(R.id.header_left_button_count).getVisibility());
	}

	@Test
	public void swipesOpenAndCloseThePanel() throws Exception {
		TorchActivity activity = startMain().get();
		View row = articleRow(activity, 1);
		int width = activity.getWindow().getDecorView().getWidth();
		// A short leftward move from x 200 to 150 acts as a tap on row 1. The article opens and
		// the panel stays closed.
		swipe(activity, row, 200, 150);
		assertEquals(TorchActivity.ViewState.ARTICLE_LIST, activity.mCurrentState);
		assertEquals(activity.mArticleListAdapter.getItem(1), nextStarted().getSerializableExtra("mArticle"));
		// A rightward swipe from near the left edge opens the panel, starts no article and leaves
		// the row unpressed.
		swipe(activity, row, 10, 300);
		assertEquals(TorchActivity.ViewState.FAVORITE_LIST, activity.mCurrentState);
		assertNull(nextStarted());
		assertFalse(row.isPressed());
		// A leftward swipe starting 5 px from the right edge closes the panel again.
		swipe(activity, row, width - 5, 10);
		assertEquals(TorchActivity.ViewState.ARTICLE_LIST, activity.mCurrentState);
		assertNull(nextStarted());
	}

	@Test
	public void removingFromAScrolledPanelSlidesOutTheTappedRow() throws Exception {
		TorchActivity activity = startMain().get();
		// Twenty favorites make the panel scroll. setSelection(19) brings the last one into view,
		// so the tapped row is not child 0.
		for (int i = 0; i < 20; i++) {
			Article saved = new Article();
			saved.setLink("http://localhost:8765/saved/" + i);
			activity.addFavorite(saved);
		}
		activity.findViewById(R.id.header_left_button).performClick();
		ListView panel = (ListView) activity.findViewById(R.id.favorites_list);
		panel.setSelection(19);
		idle(600);
		View last = panel.getChildAt(panel.getChildCount() - 1);
		last.findViewById(R.id.favorite_cell_favicon).performClick();
		// The tapped row, not whichever child shares its index, carries the slide-out animation.
		assertNotNull(last.getAnimation());
		idle(600);
		assertEquals(19, activity.mModel.getFavoritesCount());
	}

	@Test
	public void panelsAreLaidOutInsideTheSliderWhereverItStands() {
		Context context = RuntimeEnvironment.getApplication();
		PanelSliderView slider = new PanelSliderView(context);
		for (int i = 0; i < 3; i++) {
			slider.addView(new View(context));
		}
		// Measured at 320 by 400 and placed at (10, 50) in its parent. The child still gets
		// 0,0,320,400, since children are laid out in the slider's own coordinates.
		slider.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		slider.layout(10, 50, 330, 450);
		View top = slider.getChildAt(1);
		assertEquals("0,0,320,400", top.getLeft() + "," + top.getTop() + "," + top.getRight() + "," + top.getBottom());
	}

	@Test
	public void malformedStoredFavoriteIsDropped() throws Exception {
		// A stored value that is not in the expected format. Loading drops it from the preferences
		// as well as from the model.
		favorites().edit().putString("1", "no length here").commit();
		TorchActivity activity = startMain().get();
		assertEquals(0, activity.mModel.getFavoritesCount());
		assertTrue(favorites().getAll().isEmpty());
	}
}
