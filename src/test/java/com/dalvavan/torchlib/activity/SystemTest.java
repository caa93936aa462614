/*
 * Robolectric tests of behaviour that spans the whole app rather than one screen, most starting
 * the main activity through TestSupport.startMain against the loopback site. They cover the debug
 * view server, which the test reaches over a plain socket. They also cover the crash handler,
 * which must report to the analytics agent's log and then pass the throwable on, the image cache
 * emptying on low memory, and a calendar feed reaching the model and the list adapter. Tests that
 * change process-wide state, the VIEW_SERVER flag and the default uncaught-exception handler, put
 * it back in finally so later tests do not inherit it.
 */
package com.dalvavan.torchlib.activity;

import static com.dalvavan.torchlib.activity.TestSupport.startMain;
import static com.dalvavan.torchlib.activity.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.dalvavan.torchlib.model.Event;
import com.dalvavan.torchlib.model.Model;
import com.dalvavan.torchlib.util.ViewServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

	/**
	 * Sends one newline-terminated command to the view server on the loopback port and returns
	 * everything written back, decoded as UTF-8. The read loop stops only at end of stream, so it
	 * relies on the server closing the connection after each answer; an answer with no close would
	 * block here.
	 */
	private static String ask(String command) throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), ViewServer.VIEW_SERVER_PORT);
		try {
			OutputStream out = socket.getOutputStream();
			out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read()) {
				answer.write(b);
			}
			return answer.toString("UTF-8");
		} finally {
			socket.close();
		}
	}

	@Test
	public void viewServerShowsTheMainWindowUntilItIsDestroyed() throws Exception {
		// A static flag, so it is reset in finally even when an assertion fails, or every later
		// test would run with the view server on.
		TorchActivity.VIEW_SERVER = true;
		try {
			ActivityController<TorchActivity> controller = startMain();
			String list = ask("LIST");
			// The LIST answer ends with the window's title line and then the terminator "DONE.",
			// which every answer below also ends with.
			assertTrue(list, list.endsWith(" Feed Reader\nDONE.\n"));
			// The window id is the first space-separated token of the answer, so with several
			// windows this takes the first one listed.
			String window = list.split(" ")[0];
			// With one window open, the focused-window answer is the same text as the whole list.
			assertEquals(list, ask("GET_FOCUS"));
			String tree = ask("DUMP " + window);
			// The four-space indent is the slider's depth in the dump, and its bounds start at the
			// origin with a width of 320.
			assertTrue(tree, tree.contains("\n    com.dalvavan.torchlib.view.PanelSliderView id=panel_slider 0,0,320,"));
			assertTrue(tree, tree.contains(" com.handmark.pulltorefresh.library.PullToRefreshListView id=article_list "));
			// Once destroyed, the window drops out of the list, and a dump of its old id yields
			// only the terminator.
			controller.pause().stop().destroy();
			assertEquals("DONE.\n", ask("LIST"));
			assertEquals("DONE.\n", ask("DUMP " + window));
		} finally {
			TorchActivity.VIEW_SERVER = false;
		}
	}

	@Test
	public void crashIsReportedThenHandedToThePreviousHandler() {
		// Saved so the process-wide handler can be restored in finally.
		Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handed = new ArrayList<Throwable>();
		// Installed before the activity exists, so it is the handler in place when the app
		// installs its own; the assertions below expect crashes to reach this one.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed.add(ex));
		try {
			// Created and then recreated, so creation runs twice; the count of one below shows
			// that a single crash is still reported only once.
			Robolectric.buildActivity(TorchActivity.class).create().recreate();
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			Throwable cause = new IllegalStateException("inner");
			RuntimeException crash = new RuntimeException("boom", cause);
			handler.uncaughtException(Thread.currentThread(), crash);
			StackTraceElement frame = cause.getStackTrace()[0];
			String msg = "(" + frame.getClassName() + "." + frame.getMethodName() + ": " + frame.getLineNumber() + ") boom";
			List<String> reported = new ArrayList<String>();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
				reported.add(item.msg);
			}
			// The logEvent line must appear exactly once; two entries would mean the report ran
			// twice for one crash.
			assertEquals(reported.toString(), 1, Collections.frequency(reported, "logEvent UncaughtException {msg=" + msg + "}"));
			assertTrue(reported.toString(), reported.contains("onError UncaughtException " + msg + " "));
			// The very throwable given to the app's handler is passed on to the handler that was
			// in place before it.
			assertSame(crash, handed.get(0));

			ShadowLog.clear();
			// A crash with no cause is not reported to the agent at all, yet it is still handed
			// on, which makes two handed throwables.
			handler.uncaughtException(Thread.currentThread(), new RuntimeException("no cause"));
			assertTrue(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
			assertEquals(2, handed.size());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(saved);
		}
	}

	@Test
	public void lowMemoryEmptiesTheImageCache() throws Exception {
		TorchActivity activity = startMain().get();
		// The header image loads asynchronously, so the test waits until it sits in AQuery's
		// memory cache before checking that it goes.
		until(() -> BitmapAjaxCallback.isMemoryCached("http://localhost:8765/img/header.png"));
		// Called on the Application, as the system would on low memory, not on the activity.
		activity.getApplication().onLowMemory();
		assertFalse(BitmapAjaxCallback.isMemoryCached("http://localhost:8765/img/header.png"));
	}

	@Test
	public void calendarIsParsedAndTheListNotified() throws Exception {
		TorchActivity activity = startMain().get();
		// The code fixes the calendar's address; AQuery serves a fresh cached copy without the network.
		String url = "https://www.google.com/calendar/feeds/events@group.calendar.google.com/public/full-noattendees"
				+ "?alt=rss&max-results=1000&orderby=starttime&sortorder=ascend&singleevents=true";
		// The cache file name is derived from the exact URL, so the address here must match the
		// one the app requests character for character, or this entry is never read.
		AQUtility.store(AQUtility.getCacheFile(AQUtility.getCacheDir(activity), url), ("<rss xmlns:gd=\"http://schemas.google.com/g/2005\"><channel><item>"
				+ "<title>Saturday card</title><pubDate>Wed, 16 Dec 2026 06:00:00 GMT</pubDate>"
				+ "<gd:when startTime=\"2026-12-19T19:00:00Z\" endTime=\"2026-12-19T23:00:00Z\"/>"
				+ "</item></channel></rss>").getBytes(StandardCharsets.UTF_8));
		// A one-element array so the anonymous observer can count into it.
		final int[] notified = {0};
		// Registered before loadCalendar starts, so no change notification can be missed.
		activity.mArticleListAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notified[0]++;
			}
		});
		activity.mModel.loadCalendar("events");
		until(() -> notified[0] > 0);
		// mEvents is private, so it is read by reflection; renaming it breaks this test at run
		// time, not at compile time.
		Field events = Model.class.getDeclaredField("mEvents");
		events.setAccessible(true);
		Event event = (Event) ((List<?>) events.get(activity.mModel)).get(0);
		// Title, start and end are joined with "|" for one comparison; start and end are the when
		// element's attributes kept as written, and the item's pubDate plays no part.
		assertEquals("Saturday card|2026-12-19T19:00:00Z|2026-12-19T23:00:00Z", field(event, "mTitle") + "|"
				+ field(event, "mStart") + "|" + field(event, "mEnd"));
	}

	/**
	 * Reads a private Event field by name; a name that does not exist throws NoSuchFieldException
	 * and fails the calling test.
	 */
	private static Object field(Event event, String name) throws Exception {
		Field field = Event.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(event);
	}
}
