/*
 * Checks the top screen: the handover from the splash, the website and information items of the
 * menu, and the removal of temporary files. Temporary files must go both when the top activity is
 * destroyed and when the application terminates.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class TopMenuTest extends AppTest {

	/** スプラッシュが消えてトップメニューが出る */
	@Test
	public void splashFadesIntoTopMenu() throws Exception {
		// Only create runs, so the layouts are checked before start and resume.
		ActivityController<VanquishEyewearActivity> controller = Robolectric.buildActivity(VanquishEyewearActivity.class).create();
		Activity top = controller.get();
		assertEquals(View.VISIBLE, top.findViewById(R.id.splash_container).getVisibility());
		assertEquals(View.INVISIBLE, top.findViewById(R.id.main_container).getVisibility());
		controller.start().resume().visible();
		await(() -> top.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, top.findViewById(R.id.splash_container).getVisibility());
	}

	/** ウェブサイトをブラウザで開く */
	@Test
	public void websiteOpensInBrowser() throws Exception {
		Activity top = VanquishStart.launch();
		menu(top, 3);
		Intent intent = shadowOf(top).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The link comes from the website_url string.
		assertEquals(top.getString(R.string.website_url), intent.getDataString());
	}

	/** インフォメーション画面がアセットのページを表示する */
	@Test
	public void informationShowsItsPage() throws Exception {
		Activity top = VanquishStart.launch();
		menu(top, 5);
		WebView web = next(top, VanquishInfomation.class).findViewById(R.id.infoWebview);
		assertEquals("file:///android_asset/info.html", shadowOf(web).getLastLoadedUrl());
		// Opening info.html through the asset manager throws if the page is not packaged, so the
		// loaded URL must point at a real asset.
		top.getAssets().open("info.html").close();
	}

	/** トップ画面の終了時とアプリの終了時に一時ファイルを消す */
	@Test
	public void tempFilesAreDeletedOnExit() throws Exception {
		ActivityController<VanquishEyewearActivity> top = Robolectric.buildActivity(VanquishEyewearActivity.class).setup();
		File temp = new File(IOUtils.saveTempFile(face()));
		// Destroying the top activity must remove a file saved after it started.
		top.destroy();
		assertTrue(!temp.exists());
		temp = new File(IOUtils.saveTempFile(face()));
		// onTerminate alone must remove the second file.
		RuntimeEnvironment.getApplication().onTerminate();
		assertTrue(!temp.exists());
	}
}
