/*
 * Tests VIP sign-in on the fifth tab. The site checks the credentials: a wrong password leaves the
 * dialog open with a "Failure: " toast, and a right one logs in, keeps the username, and adds a
 * VIP feed row to the more list. Logging out empties the kept login and removes the row again. The
 * sign-up button opens the sign-up page in a browser.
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

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.model.Article;
import com.dalvavan.torchlib.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void signInIsCheckedByTheSiteKeptAndOpensTheVipFeeds() throws Exception {
		final TorchActivity activity = startMain().get();
		// The fifth tab shows the more list, with the login button in the header.
		activity.findViewById(R.id.button_five).performClick();
		Button login = (Button) activity.findViewById(R.id.header_login_button);
		assertEquals(View.VISIBLE, login.getVisibility());
		assertEquals("Login", login.getText().toString());
		login.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.vip_login_username)).setText("reader");
		EditText password = (EditText) dialog.findViewById(R.id.vip_login_password);
		password.setText("wrong");
		dialog.findViewById(R.id.sign_in_button).performClick();
		// Sign-in runs asynchronously, so the test waits for any toast to appear.
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failure: "));
		assertTrue(dialog.isShowing());
		assertFalse(activity.mModel.isLoggedIn());

		password.setText("ringside");
		// The keyboard's done action submits the form just as the sign-in button does.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		until(() -> "Logged in.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
		assertEquals("Logout", login.getText().toString());
		ListView moreList = (ListView) activity.findViewById(R.id.more_list);
		// Logged in, the more list has 5 rows instead of 4, because the VIP feed row is added.
		assertEquals(5, moreList.getAdapter().getCount());
		SharedPreferences kept = activity.getSharedPreferences("login", 0);
		assertEquals("reader", kept.getString("username", ""));
		// A new Model reading the kept login reports logged in, so the login outlasts this screen.
		assertTrue(new Model(activity, new String[] {""}, 0, "http://localhost:8765/vip/exclusive.rss").isLoggedIn());

		dropCache(activity);
		idle(100);
		// With the VIP row added, row 1 is the VIP feed, and it shows just one article.
		moreList.getChildAt(1).findViewById(R.id.more_left_cell).performClick();
		until(() -> activity.mArticleListAdapter.getCount() == 1
				&& "VIP: behind the scenes".equals(((Article) activity.mArticleListAdapter.getItem(0)).getTitle()));

		// Back returns to the more list, where the header button is Login or Logout again.
		activity.onBackPressed();
		login.performClick();
		assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.mModel.isLoggedIn());
		// Logging out also empties the kept login preferences.
		assertTrue(kept.getAll().isEmpty());
		assertEquals("Login", login.getText().toString());
		assertEquals(4, moreList.getAdapter().getCount());
	}

	@Test
	public void signUpOpensTheSignupPageInABrowser() throws Exception {
		TorchActivity activity = startMain().get();
		activity.findViewById(R.id.button_five).performClick();
		activity.findViewById(R.id.header_right_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sign_up_button).performClick();
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8765/signup.html", browser.getDataString());
		// The browser intent is a VIEW of the sign-up page in the BROWSABLE category.
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
	}
}
