/*
 * Opens a screen that shows the info page bundled in the app's assets, in a WebView taken from the
 * info layout.
 */
package jp.oblevel.vanquish.eyewear;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * アプリのインフォメーション画面.
 */
public class VanquishInfomation extends Activity {

	/** アセットにあるインフォメーションページ */
	private static final String INFO_URL = "file:///android_asset/info.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		WebView webView = (WebView) findViewById(R.id.infoWebview);
		webView.loadUrl(INFO_URL);
	}
}
