/*
 * Captures one photo from the device camera, rotates and mirrors it into a portrait bitmap, and
 * hands it to the eyewear selection screen. A ViewFlipper holds two pages: the live preview (child
 * 0) and the after view (child 1), which has the use, retake and flip controls. onResume builds a
 * CameraPreview and resets the flipper to the preview page, onPause tears the preview down, and
 * the camera switch button rebuilds it for the other camera. The JPEG callback stores the
 * processed image in bmp, which the use and retake handlers then read, and inProgress blocks a
 * second shot until that callback has run.
 */
package jp.oblevel.vanquish.eyewear;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.IOException;

/**
 *
 * このクラスは、カメラから画像を取り込むためのクラスです。
 */
public class VanquishCamera extends Activity {

	/**
	 * Despite the names, 639 is used as the crop width, and 480 is used both as the sampling
	 * divisor and as the crop height before rotation.
	 */
	public static final int targetWidth480 = 480;
	public static final int targetHeight639 = 639;

	/**
	 * Set when a shot is requested and cleared in the JPEG callback, so repeated taps on the
	 * shutter start only one capture.
	 */
	boolean inProgress = false;

	// プレビューのレイアウトのid
	private static final int previewIndex = 0;

	// アフタービューのレイアウトのid
	private static final int afterviewIndex = 1;

	// 顔枠が左向きかどうか
	private boolean facingLeft = true;

	// カメラプレビューのオブジェクト
	private CameraPreview mPreview;

	// 現在使用しているカメラのID
	private int currentCameraId;

	// カメラのプレビューの親レイアウト
	private RelativeLayout mLayout;

	// フリッパー
	private ViewFlipper flipper;

	// 顔枠の画像
	private ImageView faceFrameView;

	// アフタービューに表示するイメージ
	private Bitmap bmp;

	// カメラの写真撮影のリスナー
	private Camera.PictureCallback jpegPictureListener = new Camera.PictureCallback() {

		// 撮影画像の圧縮・回転処理を行う
		public void onPictureTaken(byte[] data, Camera camera){

	    if (data != null) {

	    	// メモリ節約のため、適当な比率でイメージのサイズを落としてデコードします
	    	BitmapFactory.Options opt = new BitmapFactory.Options();
	    	// The first pass reads only the JPEG dimensions and allocates no pixels, so the sample
	    	// size can be chosen before the real decode.
	    	opt.inJustDecodeBounds = true;
	    	BitmapFactory.decodeByteArray(data, 0, data.length, opt);
	    	// Integer division of the height by 480: a height of 1920 gives 1920 / 480 = 4, a
	    	// quarter-size decode, and a height under 480 gives 0, which BitmapFactory treats like
	    	// 1 (no subsampling).
	    	int sampleSize = opt.outHeight / targetWidth480;
	    	opt.inSampleSize = sampleSize;
	    	opt.inJustDecodeBounds = false;
	    	bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

	    	// The crop region is 639 x 480 from the top-left of the decoded bitmap, so the decoded
	    	// image must be at least that large; after the 90 degree rotation the result is 480
	    	// wide and 639 tall.
	    	int w = targetHeight639;
	    	int h = targetWidth480;
				// Always 639 / 639f = 1.0, so this scale step leaves the size unchanged.
				float scale = targetHeight639 / (float) w;
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);

	    	// 縦に撮る想定で90度回転し、backCameraの場合はさらに反転する
	    	if(mPreview.isFrontCamera()){
	    		matrix.postRotate(90);
	    	}else{
					matrix.postRotate(90);
	    		String model = Build.MODEL;
	        Log.d("V-O-O-V", model);

	        // SH系の機種は横方向、それ以外は縦方向に反転
	        if(model.startsWith("SH") || model.endsWith("SH")){
	        	matrix.postScale(-1, 1);
	        }else{
	        	matrix.postScale(1, -1);
	        }
	    	}
	    	bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
	    	Log.d("V-O-O-V", "このサイズで画像を撮影しました→ size: (" + bmp.getWidth() + "," + bmp.getHeight() + ")");
	    	inProgress = false;
	    	// Moves from the preview page to the after view, which shows bmp.
	    	flipper.showNext();
	    }
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// SDカードがない場合は起動を終了する
		if(!IOUtils.sdcardAvailable()){

			AlertDialog.Builder adBuilder;
			adBuilder = new AlertDialog.Builder(this);
			adBuilder.setTitle("エラー");
			adBuilder.setMessage("書き込みができるSDカードがマウントされていません");
			// The activity finishes only when the user presses OK.
			adBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			adBuilder.show();
		}

		// タイトルバーを消してフルスクリーンにする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// レイアウトを設定
		setContentView(R.layout.camera);

		// カメラのビューフリッパー
		flipper = (ViewFlipper)findViewById(R.id.camera_view_flipper);
		faceFrameView = (ImageView)findViewById(R.id.faceframe);

		// 複数のカメラを区別するカメラIDの初期化
		currentCameraId = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// initCamera reads currentCameraId, so the camera chosen before a pause is the one
		// reopened.
		initCamera(currentCameraId);

		// 表示するビューフリッパーの状態（撮影するviewと撮影後保存するか撮り直すか選ぶview）を初期化
		int currentViewIndex = flipper.getDisplayedChild();
		// Returning from the next screen can leave the after view showing, so the preview page is
		// brought back on each resume.
		if (currentViewIndex != previewIndex) {
			flipper.setDisplayedChild(previewIndex);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Releases the camera while the activity is in the background; onResume creates a fresh
		// preview.
		destroyCamera();
	}

	/**
	 * カメラを初期化
	 * @param cameraId
	 */
	private void initCamera(int cameraId){

		// カメラプレビューを生成
		mPreview = new CameraPreview(this, currentCameraId, CameraPreview.LayoutMode.FitToParent);
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// プレビューを表示させるレイアウトのID取得
		mLayout = (RelativeLayout)findViewById(R.id.camerapreview_layout);
		// The preview is inserted at index 0, so it is the first child and the layout's other
		// views are drawn over it.
		mLayout.addView(mPreview, 0, previewLayoutParams);

		// フロントカメラがなければカメラ切り替えボタンを隠す
		Button changeCameraButton = (Button)findViewById(R.id.cam_switch);
		// Without a front camera there is nothing to switch to, so the button is hidden.
		if (!mPreview.hasFrontCamera()) {
			changeCameraButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 起動しているカメラを殺す
	 */
	private void destroyCamera(){
		// Stops the camera before the view is detached, and mPreview is set to null, so only a new
		// initCamera gives a usable preview.
		mPreview.stop();
		mLayout.removeView(mPreview);
		mPreview = null;

	}

	/**
	 * カメラ切り替えボタが押された場合に反応
	 * @param view
	 */
	public void onSwitchPhotoTouched(View view){
		// Toggles between camera ids 0 and 1: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0. The old preview
		// is torn down first, so the current camera is released before the other one opens.
		destroyCamera();

		// カメラの切り替え
		currentCameraId = (currentCameraId + 1) % 2;
		Log.d("V-O-O-V", "今から開くカメラ" + currentCameraId);

		initCamera(currentCameraId);
	}

	/**
	 * 撮影ボタンが押された場合に反応
	 * @param view
	 */
	public void onTakePhotoTouched(View view){
		// ボタン連打の制御
		if(!inProgress){
			mPreview.takePicture(jpegPictureListener);
			inProgress = true;
		}
	}

	/**
	 * この画像を保存ボタンが押された場合に反応
	 * @param view
	 */
	public void onUsePhotoTouched(View view){

		// The temp file path is what the next screen receives; if the file cannot be written,
		// nothing is started.
		String tempPathComment = null;
		try {
			// 一時ファイルを保存する
			tempPathComment = IOUtils.saveTempFile(bmp);
		} catch (IOException e) {
			Toast.makeText(this, "一時ファイルが作成できません.", Toast.LENGTH_SHORT).show();
			Log.e("V-O-O-V", e.getMessage(), e);
			return;
		}

		// 元サイズの撮影画像を保存
		try {
			// A failure here only shows a toast, and the flow still goes on to the eyewear screen.
			IOUtils.addOriginalImageAsApplication(bmp, facingLeft);
		} catch (IOException e) {
			Toast.makeText(this, "撮影画像が保存できません.", Toast.LENGTH_SHORT).show();
			Log.e("V-O-O-V", e.getMessage(), e);
		}

		// 画像を保存した後にメガネをかけさせる処理に飛ばす
		Intent intent = new Intent(this, SelectEyewearActivity.class);
		// The frame orientation chosen with the flip button is passed along with the image path.
		intent.putExtra(getString(R.string.extra_bitmap), tempPathComment);
		intent.putExtra(getString(R.string.extra_facing_left), facingLeft);
		startActivity(intent);
	}

	/**
	 * 再び撮影ボタンが押された場合に反応
	 * @param view
	 */
	public void onRetakePhotoTouched(View view){
		// Frees the captured bitmap's pixels; the next capture assigns a new bmp.
		bmp.recycle();
		flipper.showPrevious();
		// Restarts the preview, which the camera stops after takePicture.
		mPreview.startPreview();
	}

	/**
	 * 顔枠のアニメーションを左右で切り替え
	 */
	public void onFlipPhotoTouched(View view){
		float from = 1;
		float to = -1;

		// The face frame is mirrored horizontally: its X scale animates from 1 to -1 when it faces
		// left, and back from -1 to 1 otherwise.
		if(!facingLeft){
			from = -1;
			to = 1;
		}

		facingLeft = !facingLeft;

		// The pivot is the horizontal centre of the view, offset by its scroll, so the frame flips
		// in place.
		int pivot = faceFrameView.getWidth() / 2 + faceFrameView.getScrollX();

		ScaleAnimation sa = new ScaleAnimation(from, to, 1, 1, pivot, 0);
		sa.setDuration(100);
		sa.setFillEnabled(true);
		// Fill-after keeps the final mirrored scale once the 100 ms animation ends, so the frame
		// stays flipped.
		sa.setFillAfter(true);

		faceFrameView.startAnimation(sa);
	}
}
