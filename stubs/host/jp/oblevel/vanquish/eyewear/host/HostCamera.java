package jp.oblevel.vanquish.eyewear.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 *
 * スマートフォンのカメラ装置の代わり。
 * VanquishCamera は CameraPreview を通して camera.takePicture(null, null, jpeg) で撮影し、
 * 受け取った JPEG をデコードする。ShadowCamera は空の配列を渡すので、
 * ここでは実行側が setJpeg で決めた JPEG のバイト列を渡す。
 * 端末と同じく、コールバックは takePicture から戻った後にメインスレッドで呼ぶ。
 * それ以外（開く・プレビュー・解放・シャッターと raw のコールバック）は ShadowCamera のまま。
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

	// 撮影で渡す JPEG
	private static byte[] jpeg = new byte[0];

	@RealObject
	private Camera realCamera;

	/**
	 * 撮影で渡す JPEG を決める
	 */
	public static void setJpeg(byte[] data) {
		jpeg = data;
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpegCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				HostCamera.super.takePicture(shutter, raw, null);
				if (jpegCallback != null) {
					jpegCallback.onPictureTaken(jpeg, realCamera);
				}
			}
		});
	}
}
