package jp.oblevel.vanquish.eyewear.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import jp.oblevel.vanquish.eyewear.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric 上の端末側を用意する (起動とテストが使う): マウントしたSDカード、
 * カメラ (HostCamera と撮影されるJPEG)、メディアストア (MediaStoreProvider)、効果音、
 * Twitter サーバ (TwitterServer) と Facebook の代わりの保存先.
 */
public class Host {

	/** Twitter のアカウント名 */
	public static final String SCREEN_NAME = "vanquish_tester";

	public static void install(boolean frontCamera) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		if (frontCamera) {
			addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		HostCamera.setJpeg(photo());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Context app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.kirakira),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		TwitterServer.setScreenName(SCREEN_NAME);
		TwitterServer.start();
		System.setProperty("facebook.stub.dir", Files.createTempDirectory("facebook").toString());
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** カメラが撮る横長 640x480 のJPEG: 縦持ちで撮った顔 (横倒しの肌色の顔と目) */
	public static byte[] photo() {
		Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.rgb(90, 110, 130));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(230, 180, 150));
		canvas.drawOval(109, 80, 509, 380, paint);
		paint.setColor(Color.rgb(40, 30, 30));
		canvas.drawCircle(319, 170, 18, paint);
		canvas.drawCircle(319, 290, 18, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}
}
