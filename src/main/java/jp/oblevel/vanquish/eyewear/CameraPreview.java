/*
 * Shows a live camera preview in a view sized to its parent, keeping the camera's aspect ratio and
 * turned 90 degrees for a portrait screen. The constructor opens the camera and reads its preview
 * size. onMeasure uses that size, and the surface callbacks attach the holder and restart the
 * preview. The camera stays open until stop() releases it, and every other method dereferences
 * mCamera, so stop() has to be the last call on an instance.
 */
package jp.oblevel.vanquish.eyewear;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 *
 * このクラスは、カメラのプレビューを表示するビューです。
 * 画面は縦持ち、カメラは横向きの前提で、プレビューを90度回して表示します。
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	// プレビューの大きさの合わせ方
	public static enum LayoutMode {
		// 縦横比を保ったまま親レイアウトに収める
		FitToParent
	}

	// 開いているカメラ
	private Camera mCamera;

	// 開いているカメラのID
	private int mCameraId;

	// カメラのプレビューサイズ（カメラは横向きなので width > height）
	private Camera.Size mPreviewSize;

	public CameraPreview(Activity activity, int cameraId, LayoutMode mode) {
		super(activity);
		mCameraId = cameraId;
		// Camera.open throws a RuntimeException when the camera is absent or in use, so
		// construction fails rather than leaving mCamera null.
		mCamera = Camera.open(cameraId);
		mPreviewSize = mCamera.getParameters().getPreviewSize();

		// 縦持ちの画面に合わせてプレビューを90度回す
		mCamera.setDisplayOrientation(90);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * 親レイアウトに収まる最大の大きさを、プレビューの縦横比を保って決める
	 * プレビューは90度回して表示するので、カメラの幅が画面の高さになる
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Width and height are swapped because the preview is shown turned by 90 degrees, so a
		// 640x480 camera size gives a view 480 wide and 640 tall.
		int previewWidth = mPreviewSize.height;
		int previewHeight = mPreviewSize.width;

		// 親の方が横長なら高さを、そうでなければ幅を親に合わせる
		if (parentWidth * previewHeight > parentHeight * previewWidth) {
			setMeasuredDimension(parentHeight * previewWidth / previewHeight, parentHeight);
		} else {
			setMeasuredDimension(parentWidth, parentWidth * previewHeight / previewWidth);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("V-O-O-V", e.getMessage(), e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Stopping before starting restarts the preview after a size or format change.
		// surfaceChanged always follows surfaceCreated, so the display is already attached by
		// then.
		mCamera.stopPreview();
		mCamera.startPreview();
	}

	// カメラの解放は stop() で行う
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * このカメラがフロントカメラかどうか
	 */
	public boolean isFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * 端末にフロントカメラがあるかどうか
	 */
	public boolean hasFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Every camera on the device is checked, not only the open one, so true can come back
		// while a back camera is open.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * プレビューを止めてカメラを解放する
	 */
	public void stop() {
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	/**
	 * プレビューを再開する
	 */
	public void startPreview() {
		mCamera.startPreview();
	}

	/**
	 * JPEGで撮影する
	 */
	public void takePicture(Camera.PictureCallback callback) {
		// The shutter and raw callbacks are null, so only the JPEG callback runs. Android stops
		// the preview after a picture, and startPreview resumes it.
		mCamera.takePicture(null, null, callback);
	}
}
