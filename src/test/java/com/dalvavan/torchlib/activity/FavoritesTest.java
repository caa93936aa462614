package com.dalvavan.torchlib.activity;

import static com.dalvavan.torchlib.activity.TestSupport.articleRows;
import static com.dalvavan.torchlib.activity.TestSupport.idle;
import static com.dalvavan.torchlib.activity.TestSupport.nextStarted;
import static com.dalvavan.torchlib.activity.TestSupport.startMain;
import static com.dalvavan.torchlib.activity.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.model.Article;
import com.dalvavan.torchlib.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	private static SharedPreferences favorites() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("favoriteList", Context.MODE_PRIVATE);
	}

	private static View articleRow(TorchActivity activity, int position) {
		ListView rows = articleRows(activity);
		idle(100);
		return rows.getChildAt(position + rows.getHeaderViewsCount() - rows.getFirstVisiblePosition());
	}

	private static void swipe(View row, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 10, 0));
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

		final Model nextStart = new Model(activity, new String[] {"http://localhost:8765/news.rss"}, 0, "");
		until(() -> nextStart.getFavoritesCount() == 2);
		assertTrue(nextStart.isFavorite(first));

		activity.findViewById(R.id.header_left_button).performClick();
		assertEquals(TorchActivity.ViewState.FAVORITE_LIST, activity.mCurrentState);
		final ListView panel = (ListView) activity.findViewById(R.id.favorites_list);
		idle(600);
		panel.getChildAt(0).performClick();
		assertEquals(TorchActivity.ViewState.ARTICLE_LIST, activity.mCurrentState);
		Article opened = (Article) nextStarted().getSerializableExtra("mArticle");
		assertTrue(activity.isFavorite(opened));

		activity.findViewById(R.id.header_left_button).performClick();
		idle(600);
		panel.getChildAt(0).findViewById(R.id.favorite_cell_favicon).performClick();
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
		swipe(row, 200, 150);
		assertEquals(TorchActivity.ViewState.ARTICLE_LIST, activity.mCurrentState);
		swipe(row, 10, 300);
		assertEquals(TorchActivity.ViewState.FAVORITE_LIST, activity.mCurrentState);
		swipe(row, 300, 10);
		assertEquals(TorchActivity.ViewState.ARTICLE_LIST, activity.mCurrentState);
	}

	@Test
	public void malformedStoredFavoriteIsDropped() throws Exception {
		favorites().edit().putString("1", "no length here").commit();
		TorchActivity activity = startMain().get();
		assertEquals(0, activity.mModel.getFavoritesCount());
		assertTrue(favorites().getAll().isEmpty());
	}
}
