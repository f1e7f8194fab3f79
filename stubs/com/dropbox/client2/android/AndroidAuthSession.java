// Stand-in for the Dropbox Core SDK v1, which no registry serves: only the members this app calls.
// There is no sign-in service: startOAuth2Authentication completes at once, as the user's
// return to the app after approving would, and finishAuthentication then links the session.
package com.dropbox.client2.android;

import android.content.Context;

import java.io.File;

public class AndroidAuthSession {

	/** The result of the last started authentication, read when the app resumes. */
	private static String pendingToken = null;

	private final Context context;
	private String accessToken = null;

	public AndroidAuthSession(Context context) {
		this.context = context;
	}

	/**
	 * The folder that plays the account's Dropbox: the system property dropbox.root, or a folder
	 * under the app's files dir.
	 */
	public File getRoot() {
		String root = System.getProperty("dropbox.root");
		return root != null ? new File(root) : new File(context.getFilesDir(), "dropbox");
	}

	/**
	 * Ignores its context and opens no sign-in screen, unlike the SDK, which starts its auth
	 * activity; the token is ready at once.
	 */
	public void startOAuth2Authentication(Context context) {
		pendingToken = "token-" + System.currentTimeMillis();
	}

	public boolean authenticationSuccessful() {
		return pendingToken != null;
	}

	public void finishAuthentication() {
		if (pendingToken == null) {
			throw new IllegalStateException("no authentication was started");
		}
		accessToken = pendingToken;
		pendingToken = null;
	}

	public void setOAuth2AccessToken(String token) {
		accessToken = token;
	}

	public String getOAuth2AccessToken() {
		return accessToken;
	}

	public boolean isLinked() {
		return accessToken != null;
	}

	public void unlink() {
		accessToken = null;
	}
}
