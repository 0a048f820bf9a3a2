/*
 * Shared base for the Robolectric UI tests. It installs the host before each test, builds the next
 * activity from the intent the previous one started, and provides helpers for clicks, multi-touch
 * events and waiting on background work. It also draws a synthetic face photo with known colours
 * and compares colours with a tolerance, so tests can check images after scaling and compression.
 * Subclasses chain screens with next and signIn and check the results through IOUtils.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.oblevel.vanquish.eyewear.host.Host;
import jp.oblevel.vanquish.eyewear.host.TwitterServer;
import jp.oblevel.vanquish.eyewear.twitter.TwitterOAuthActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** テストの共通部分: 端末側を用意し、画面をたどる */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final int SKIN = Color.rgb(230, 180, 150);
	protected static final int MOUTH = Color.rgb(60, 20, 20);

	@Before
	public void installHost() throws Exception {
		// This runs before each test in every subclass.
		Host.install(false);
	}

	/** 前の画面が開いた画面を、その Intent で起動する */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The started activity must be of the expected class, otherwise the test fails here before
		// building it.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup drives create, start and resume, and reusing the same intent lets the extras reach
		// the new screen.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** 前の画面が渡すように、顔写真の一時ファイルを付けた Intent */
	protected static Intent withPhoto(Class<?> cls) throws Exception {
		// The extra holds the path of a PNG in the temp folder, not the bitmap itself.
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("bmp", IOUtils.saveTempFile(face()));
	}

	/** 保存したコレクション画像 */
	protected Uri saved;

	/** 顔写真をコレクションに保存し、トップメニューからコレクションを開く */
	protected VanquishCollection openCollection() throws Exception {
		Activity top = VanquishStart.launch();
		saved = IOUtils.addCollectionImageAsApplication(top.getContentResolver(), "VQ-1001-1", face());
		menu(top, 2);
		return next(top, VanquishCollection.class);
	}

	/** トップメニューの i 番目のボタン (撮る, 選ぶ, コレクション, ウェブ, 設定, インフォ) を押す */
	protected static void menu(Activity activity, int i) {
		((ViewGroup) activity.findViewById(R.id.btn_container)).getChildAt(i).performClick();
	}

	/** 親の i 番目の子を押す (idのないボタン) */
	protected static void click(View parent, int i) {
		((ViewGroup) parent).getChildAt(i).performClick();
	}

	/** 指の位置 (x, y の組) でタッチイベントを送る */
	protected static void touch(View view, int action, float... xy) {
		// Coordinates come in x, y pairs and pointer i gets id i; an odd trailing value is
		// ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now. The remaining arguments give zero for meta state,
		// buttons, device, edges, source and flags, with a precision of 1.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** ImageView に表示中の画像 */
	protected static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** メインスレッドを回しながら条件を待つ (AsyncTask は別スレッドで走る) */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Waits up to 30 seconds, running due main-looper tasks every 10 ms so onPostExecute
		// callbacks can run while the worker thread finishes.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timeout", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** 開かれた Twitter 認証画面でサインインし、結果を開いた画面に返す (ブラウザは TwitterServer が演じる) */
	protected static void signIn(Activity from) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(TwitterOAuthActivity.class.getName(), request.intent.getComponent().getClassName());
		Activity oauth = Robolectric.buildActivity(TwitterOAuthActivity.class, request.intent).setup().get();
		WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		// The first loaded URL shows that RequestTokenTask has finished and the authorization page
		// was requested.
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		TwitterServer.browse(web);
		// Finishing marks the end of the flow in either case, so the copied result code may be OK
		// or canceled.
		await(oauth::isFinishing);
		shadowOf(from).receiveResult(request.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
	}

	/** 位置合わせ後の顔写真 480x639: 灰色の背景に肌色の顔と口 */
	protected static Bitmap face() {
		Bitmap bmp = Bitmap.createBitmap(480, 639, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.GRAY);
		Paint paint = new Paint();
		paint.setColor(SKIN);
		// The face oval spans x 100 to 400 and y 130 to 530, and the mouth sits inside it at x 200
		// to 300, y 440 to 470.
		canvas.drawOval(100, 130, 400, 530, paint);
		paint.setColor(MOUTH);
		canvas.drawOval(200, 440, 300, 470, paint);
		return bmp;
	}

	/** 色が近いか (RGB_565 とJPEGの誤差を許す) */
	protected static boolean near(int expected, int actual) {
		// Each channel must differ by less than 16, so a difference of 15 passes and 16 fails.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 16 && Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
	}
}
