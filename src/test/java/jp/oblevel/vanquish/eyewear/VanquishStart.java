/*
 * launch finds the launcher activity through the package manager instead of naming a class. The
 * top screen the other tests use is therefore whatever the manifest declares. start, the one test
 * here, installs the host side with a front camera before launching and saving the picture.
 */
package jp.oblevel.vanquish.eyewear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.oblevel.vanquish.eyewear.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * アプリの起動: 端末側 (stubs/host) を用意し、マニフェストのアプリケーションとランチャーの
 * アクティビティを Android と同じように起動して、スプラッシュの後の画面を target/vanquish-top.png に書く.
 * mvn test -Dtest=VanquishStart
 */
@RunWith(RobolectricTestRunner.class)
public class VanquishStart {

	/** ランチャーから起動し、スプラッシュ (3秒) を終える */
	public static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class name from the launcher intent is loaded and checked to be an Activity.
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, intent).setup().get();
		// Lets 3500 ms of main looper time pass, half a second beyond the splash length given
		// above.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		return activity;
	}

	/** 画面をPNGに書く */
	public static void screenshot(Activity activity, File file) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		// Creates the target folder when it is missing; the result is not checked.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception {
		Host.install(true);
		screenshot(launch(), new File("target/vanquish-top.png"));
	}
}
