/*
 * Tests the camera screen: taking, retaking and accepting a photo, switching cameras when a front
 * camera exists, and the error shown when external storage is missing. The first test checks that
 * the accepted photo reaches eyewear selection as an upright 480x639 image with its facing flag,
 * and that the original is kept in photos.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

public class CameraTest extends AppTest {

	/** 顔枠を反転して撮影、撮り直し、使う → 撮影画像(480幅)と向きがアイウェア選択へ、元画像は保存 */
	@Test
	public void takenPhotoGoesToEyewearSelection() throws Exception {
		Activity top = VanquishStart.launch();
		menu(top, 0);
		VanquishCamera camera = next(top, VanquishCamera.class);
		// With no front camera registered, the switch button stays invisible.
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.cam_switch).getVisibility());
		ViewFlipper flipper = camera.findViewById(R.id.camera_view_flipper);
		// Flipping the guide before shooting makes the photo count as facing right, which the
		// false extra and the _R name reflect.
		camera.findViewById(R.id.flip_guide).performClick();
		camera.findViewById(R.id.take).performClick();
		// Idling the main looper lets the picture callback run, so the flipper moves to the review
		// page.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, flipper.getDisplayedChild());
		click(camera.findViewById(R.id.camera_after), 0);
		assertEquals(0, flipper.getDisplayedChild());
		camera.findViewById(R.id.take).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(camera.findViewById(R.id.camera_after), 1);

		Intent intent = shadowOf(camera).getNextStartedActivity();
		assertEquals(SelectEyewearActivity.class.getName(), intent.getComponent().getClassName());
		// The default of true makes this assertion fail if the extra is missing.
		assertFalse(intent.getBooleanExtra(camera.getString(R.string.extra_facing_left), true));
		Bitmap photo = BitmapFactory.decodeFile(intent.getStringExtra(camera.getString(R.string.extra_bitmap)));
		assertEquals(480, photo.getWidth());
		assertEquals(639, photo.getHeight());
		// 縦持ちで撮った顔が正立する: 中央は顔、右上の角は背景
		assertTrue(near(SKIN, photo.getPixel(250, 330)));
		assertFalse(near(SKIN, photo.getPixel(470, 10)));
		// After one retake and one accepted shot, exactly one file must be in photos.
		List<String> kept = IOUtils.getPhotosImageFilePathList();
		assertEquals(1, kept.size());
		assertEquals(Boolean.FALSE, IOUtils.getIsLeft(kept.get(0)));
	}

	/** フロントカメラがあれば切り替えボタンが出て、もう一方のカメラを開く */
	@Test
	public void switchOpensTheOtherCamera() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Registering camera 1 as front makes hasFrontCamera true, so the switch appears and a
		// click opens ID 1.
		ShadowCamera.addCameraInfo(1, front);
		VanquishCamera camera = Robolectric.buildActivity(VanquishCamera.class).setup().get();
		View cameraSwitch = camera.findViewById(R.id.cam_switch);
		assertEquals(View.VISIBLE, cameraSwitch.getVisibility());
		cameraSwitch.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	/** SDカードがなければエラーダイアログ */
	@Test
	public void noSdCardShowsError() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(VanquishCamera.class).setup();
		assertEquals("書き込みができるSDカードがマウントされていません",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
