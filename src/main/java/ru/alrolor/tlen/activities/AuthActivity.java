/*
 * Each page start in the WebView goes to parseUrl, which ignores every URL except the redirect
 * address. The first redirect ends the activity, so later pages are never read, and back leaves
 * the activity's default RESULT_CANCELED.
 */
package ru.alrolor.tlen.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * VK sign-in through the OAuth implicit flow in a WebView. Returns RESULT_OK with "token" and
 * "user_id" once the redirect carries them, RESULT_CANCELED on an error or back.
 */
public class AuthActivity extends Activity {

	static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CookieSyncManager.createInstance(this);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// onPageStarted fires as the redirect begins loading, so the values come from its
				// URL and the page's content is never needed.
				parseUrl(url);
			}
		});
		setContentView(webView);

		webView.loadUrl("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&scope=wall,photos"
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URL) + "&display=mobile&response_type=token");
	}

	private void parseUrl(String url) {
		// Sign-in pages and any other address pass through untouched, and only the redirect ends
		// the flow.
		if (!url.startsWith(REDIRECT_URL)) return;
		// The implicit flow returns its values in the fragment: blank.html#access_token=...&user_id=...
		// An error answer carries error=... and no token.
		Uri uri = Uri.parse(url.replace('#', '?'));
		String token = uri.getQueryParameter("access_token");
		String userId = uri.getQueryParameter("user_id");
		if (token != null && userId != null) {
			Intent intent = new Intent();
			intent.putExtra("token", token);
			intent.putExtra("user_id", Long.parseLong(userId));
			setResult(RESULT_OK, intent);
		}
		else setResult(RESULT_CANCELED);
		// Finishes on the first redirect whether or not a token came, so one result is set per
		// sign-in.
		finish();
	}
}
