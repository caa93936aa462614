/*
 * Replacement for AQuery's BasicHandle, which the served android-query 0.25.9 lacks: an account
 * handle that sends the HTTP Basic Authorization header of its name and password.
 */
package com.androidquery.auth;

import android.util.Base64;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.net.HttpURLConnection;

import org.apache.http.HttpRequest;

public class BasicHandle extends AccountHandle {

	private final String mUsername;
	private final String mPassword;

	public BasicHandle(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	private String header() {
		String userPassword = mUsername + ":" + mPassword;
		return "Basic " + Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
	}

	@Override
	public boolean authenticated() {
		// The credentials go with each request; there is no token to fetch first.
		return true;
	}

	@Override
	protected void auth() {
	}

	@Override
	public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
		// A refused name and password do not expire: the 401 goes back to the caller.
		return false;
	}

	@Override
	public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
		return false;
	}

	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
		request.addHeader("Authorization", header());
	}

	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpURLConnection conn) {
		conn.setRequestProperty("Authorization", header());
	}
}
