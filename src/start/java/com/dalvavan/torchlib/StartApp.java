/*
 * Runs the whole app inside Robolectric with native graphics. It starts the local site
 * replacement, launches the main activity and steps the main looper until the splash is gone and
 * the ticker has text. Then it prints the ticker, the article titles and each tab's drawable, and
 * renders the window to a PNG file. Unlike the tests, it asserts nothing.
 */
package com.dalvavan.torchlib;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavan.torchlib.activity.TorchActivity;
import com.dalvavan.torchlib.model.Article;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import site.SiteServer;

/**
 * The app's start here: Robolectric is its host. Starts the site replacement, then the manifest's
 * application and launcher activity, runs the main looper until the first feed and the ticker are
 * shown, prints what the main screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * The tab buttons in screen order. They are printed as Tab 1 to Tab 5.
	 */
	private static final int[] TABS = {R.id.button_one, R.id.button_two, R.id.button_three,
			R.id.button_four, R.id.button_five};

	@Test
	public void start() throws Exception {
		SiteServer.start();
		// setup drives the activity through create, start and resume.
		TorchActivity activity = Robolectric.buildActivity(TorchActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.article_list)).getRefreshableView();
		TextView ticker = (TextView) activity.findViewById(R.id.scrolltext);
		// The ticker's feed is asked for once the first feed is in the list.
		for (int i = 0; i < 300 && ("Loading...".equals(ticker.getText().toString())
				|| activity.findViewById(R.id.splash) != null); i++) {
			// idleFor moves the paused main looper's clock ahead 50 ms and runs what falls due.
			// The real sleep gives background fetch threads time to finish. After 300 rounds (15 s
			// of looper time, about 6 s of real sleep) the loop gives up and prints whatever is
			// shown.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		System.out.println("Ticker: " + ticker.getText());
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter can hold items that are not articles, so only Article items are printed.
			if (adapter.getItem(i) instanceof Article) {
				System.out.println("Article: " + ((Article) adapter.getItem(i)).getTitle());
			}
		}
		for (int tab = 0; tab < TABS.length; tab++) {
			ImageView button = (ImageView) activity.findViewById(TABS[tab]);
			// The entry name of the resource the drawable was made from tells which tab shows as
			// pressed.
			System.out.println("Tab " + (tab + 1) + ": " + activity.getResources().getResourceEntryName(
					shadowOf(button.getDrawable()).getCreatedFromResId()));
		}
		View root = activity.getWindow().getDecorView();
		// Uses the decor view's size after layout. A zero width or height would make createBitmap
		// throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, and its target folder must already exist.
		FileOutputStream png = new FileOutputStream("target/screen.png");
		// For PNG the quality value has no effect, since the format is lossless.
		screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Screen written to target/screen.png");
	}
}
