/*
 * Runs the Twitter OAuth sign-in inside a WebView and returns the resulting credentials to the
 * calling activity. The consumer key, consumer secret and callback URL come from the starting
 * intent. RequestTokenTask fetches a request token and loads its authorization page. When that
 * page redirects to the callback URL, the verifier goes to AccessTokenTask, which needs the
 * mRequestToken set by the first task before the page loaded. Success gives RESULT_OK with
 * user_id, screen_name, token and token_secret; any failure or refusal finishes without a result.
 */
package jp.oblevel.vanquish.eyewear.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/* Twitter の OAuth 認証画面 (結果は user_id, screen_name, token, token_secret) */
public class TwitterOAuthActivity extends Activity {

	private static final String TAG = "V-O-O-V";

	private String mCallback;
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mCallback = intent.getStringExtra("callback");
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(intent.getStringExtra("consumer_key"), intent.getStringExtra("consumer_secret"));

		mWebView = new WebView(this);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URLs that do not start with the callback string load normally in the WebView.
				if (!url.startsWith(mCallback)) {
					return false;
				}
				// コールバックに戻ってきた
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null) {
					// 拒否された (RESULT_CANCELED)
					Log.i(TAG, "Twitter認証が拒否されました");
					// No setResult was called, so the caller receives RESULT_CANCELED with no
					// data.
					finish();
				} else {
					new AccessTokenTask().execute(verifier);
				}
				return true;
			}
		});
		setContentView(mWebView);

		// The network calls run on background threads, and the WebView stays blank until
		// onPostExecute loads the authorization URL.
		new RequestTokenTask().execute();
	}

	/* リクエストトークンを取って認証ページを開く */
	class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {

		@Override
		protected RequestToken doInBackground(Void... params) {
			try {
				return mTwitter.getOAuthRequestToken(mCallback);
			} catch (TwitterException te) {
				Log.e(TAG, "リクエストトークンが取れません", te);
				return null;
			}
		}

		@Override
		protected void onPostExecute(RequestToken token) {
			if (token == null) {
				finish();
				return;
			}
			mRequestToken = token;
			mWebView.loadUrl(token.getAuthorizationURL());
		}
	}

	/* アクセストークンを取って結果を返す */
	class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {

		@Override
		protected AccessToken doInBackground(String... params) {
			try {
				return mTwitter.getOAuthAccessToken(mRequestToken, params[0]);
			} catch (TwitterException te) {
				Log.e(TAG, "アクセストークンが取れません", te);
				return null;
			}
		}

		@Override
		protected void onPostExecute(AccessToken token) {
			if (token != null) {
				Intent data = new Intent();
				data.putExtra("user_id", token.getUserId());
				data.putExtra("screen_name", token.getScreenName());
				data.putExtra("token", token.getToken());
				data.putExtra("token_secret", token.getTokenSecret());
				setResult(RESULT_OK, data);
			}
			finish();
		}
	}

}
