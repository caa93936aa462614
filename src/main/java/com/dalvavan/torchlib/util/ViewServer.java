/*
 * Keeps a registry of activities that the app fills through addWindow, removeWindow and
 * setFocusedWindow, and answers inspection requests from it on a daemon thread started by the
 * first get call. The registry and focused window are shared between the app's threads and the
 * server thread, so every method that reads or changes them holds the instance's monitor. Each
 * connection reads one command line, writes the answer and closes.
 */
package com.dalvavan.torchlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process's one view server. Once got, it listens on VIEW_SERVER_PORT of the loopback address,
 * so a view-inspection tool on this machine can ask it, one command a connection:
 * "LIST" gives a line for each added window (its id and the activity's title), "GET_FOCUS" the
 * focused window's line, and "DUMP id" that window's view tree, a line for each view (class, id
 * and bounds) indented by its depth. Every answer ends with the line "DONE.".
 */
public class ViewServer implements Runnable {
	public static final int VIEW_SERVER_PORT = 4939;
	private static final String TAG = ViewServer.class.getName();

	/**
	 * Created lazily by get under the class lock, then returned for the rest of the process.
	 */
	private static ViewServer sServer;

	/**
	 * Keys are windowId strings. Insertion order is kept, so LIST prints windows in the order they
	 * were added. Adding the same activity again replaces its entry.
	 */
	private final Map<String, Activity> mWindows = new LinkedHashMap<String, Activity>();
	private Activity mFocusedWindow;
	private final ServerSocket mServerSocket;

	/**
	 * The socket is null when binding failed, and in that case no thread ever calls run.
	 */
	private ViewServer(ServerSocket serverSocket) {
		mServerSocket = serverSocket;
	}

	public static synchronized ViewServer get(Context context) {
		if (sServer == null) {
			ServerSocket serverSocket = null;
			try {
				// The backlog is 10. If binding fails, the failure is only logged and a server
				// with no socket is still kept, so the add and remove calls keep working but
				// nothing answers. Later get calls return that same instance and never try to bind
				// again.
				serverSocket = new ServerSocket(VIEW_SERVER_PORT, 10, InetAddress.getLoopbackAddress());
			} catch (IOException e) {
				Log.w(TAG, "Could not listen on port " + VIEW_SERVER_PORT, e);
			}
			sServer = new ViewServer(serverSocket);
			if (serverSocket != null) {
				Thread thread = new Thread(sServer, "ViewServer");
				// As a daemon, the listener never keeps the process alive by itself.
				thread.setDaemon(true);
				thread.start();
			}
		}
		return sServer;
	}

	public synchronized void addWindow(Activity activity) {
		mWindows.put(windowId(activity), activity);
	}

	public synchronized void removeWindow(Activity activity) {
		mWindows.remove(windowId(activity));
		// The check compares identity, so GET_FOCUS can never report a window that has been
		// removed.
		if (mFocusedWindow == activity) {
			mFocusedWindow = null;
		}
	}

	public synchronized void setFocusedWindow(Activity activity) {
		mFocusedWindow = activity;
	}

	@Override
	public void run() {
		// An IOException from one connection is logged and the loop goes on to the next accept.
		// The loop stops only once the socket is closed.
		while (!mServerSocket.isClosed()) {
			try {
				Socket client = mServerSocket.accept();
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
					PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"));
					// Only the first line is read. At end of stream readLine gives null, which
					// matches no command, so the client gets just "DONE.".
					answer(in.readLine(), out);
					out.println("DONE.");
					out.flush();
				} finally {
					client.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "Connection failed", e);
			}
		}
	}

	/**
	 * Holds the same monitor as addWindow and removeWindow, so one reply never sees the registry
	 * change halfway.
	 */
	private synchronized void answer(String command, PrintWriter out) {
		if ("LIST".equals(command)) {
			for (Activity activity : mWindows.values()) {
				out.println(windowId(activity) + " " + activity.getTitle());
			}
		} else if ("GET_FOCUS".equals(command)) {
			if (mFocusedWindow != null) {
				out.println(windowId(mFocusedWindow) + " " + mFocusedWindow.getTitle());
			}
		} else if (command != null && command.startsWith("DUMP ")) {
			// substring(5) drops "DUMP " and trim removes any stray spaces: "DUMP 1a2b " looks up
			// "1a2b". An unknown id prints nothing before "DONE.".
			Activity activity = mWindows.get(command.substring(5).trim());
			if (activity != null) {
				dump(activity.getWindow().getDecorView(), 0, out);
			}
		}
	}

	private static void dump(View view, int depth, PrintWriter out) {
		// The indent is one space per level. The decor view has none, its children one, their
		// children two.
		for (int i = 0; i < depth; i++) {
			out.print(' ');
		}
		// The bounds are the view's left, top, right and bottom in its parent's coordinates.
		out.println(view.getClass().getName() + " id=" + idName(view) + " " + view.getLeft() + ","
				+ view.getTop() + "," + view.getRight() + "," + view.getBottom());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), depth + 1, out);
			}
		}
	}

	private static String idName(View view) {
		if (view.getId() == View.NO_ID) {
			return "NO_ID";
		}
		try {
			// This gives the bare entry name, without package or type. An id with no matching
			// resource throws NotFoundException, and then the number is printed in decimal
			// instead.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return String.valueOf(view.getId());
		}
	}

	private static String windowId(Activity activity) {
		// Uses the identity hash in hex, which is the same for the whole life of one activity
		// object.
		return Integer.toHexString(System.identityHashCode(activity));
	}
}
