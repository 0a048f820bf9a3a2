/*
 * Lets the user drag, scale and rotate the photo over a face guide, then bakes that transform into
 * a new bitmap and passes it on to the compositing screen. The guide is mirrored once after layout
 * when the face points right. onResume loads bmp into the multitouch view and onPause unloads it,
 * so the view holds images only while the screen is in front. When the transform button is tapped,
 * the bitmap is drawn rotated into a square and cropped to its non-transparent bounds. It is then
 * placed on a screen-sized canvas at the user's offset, resized to the camera target width,
 * cropped in height and saved as a temp file whose name travels in the Intent.
 */
package jp.oblevel.vanquish.eyewear;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.photosortr.PhotoSortrView;

public class SelectEyewearActivity extends VqCommonMenuActivity {
	private PhotoSortrView multiTouchView;
	private ImageView faceFrameView;
	
	/**
	 * Set only after the mirror is applied, so the layout listener, which runs on every layout
	 * pass, starts it just once.
	 */
	boolean orientationChecked = false;
	boolean alreadyIkemen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eyewear_select);

		multiTouchView = (PhotoSortrView) findViewById(R.id.eyewear_select_imageview);
		faceFrameView = (ImageView) findViewById(R.id.eyewear_guide);
		
		// 右向きの場合はガイドを左右反転する
		ViewTreeObserver observer = faceFrameView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			public void onGlobalLayout() {
				if(!orientationChecked) {
					if(!facingLeft) {
						// Mirrors horizontally with scale -1 about the screen's centre x;
						// fill-after keeps the mirrored state after the 10 ms animation.
						float xCenter = getResources().getDisplayMetrics().widthPixels / 2.0f;
						ScaleAnimation sa = new ScaleAnimation(1.0f, -1.0f, 1.0f, 1.0f,
								xCenter, 0);
						sa.setDuration(10);
						sa.setFillEnabled(true);
						sa.setFillAfter(true);
						faceFrameView.startAnimation(sa);
						orientationChecked = true;
					}
				}
			}
		});
		
		TextView textView = (TextView)findViewById(R.id.adjust_eye_textview);
		textView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// タッチを消費して下のViewに渡さない
				return true;
			}
		});
}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The current bmp is reloaded on each resume, so the view shows the bitmap as it stands at
		// that point.
		multiTouchView.loadImages(this, bmp);
		
		Intent intent = getIntent();
		alreadyIkemen = intent.getBooleanExtra(getString(R.string.extra_already_ikemen), false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		multiTouchView.unloadImages();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The D-pad centre key goes to the multitouch view and is consumed; other keys fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			multiTouchView.trackballClicked();
			handled = true;
		}
		return handled || super.onKeyDown(keyCode, event);
	}

	/**
	 * ユーザーが調整した位置・縮尺・回転で画像を描き直し、合成画面へ渡します。
	 * 
	 */
	public void onTransformTouched(View v) {
		// bmp: ユーザーが配置した画像
		// positionAndScale: ユーザーがドラッグ、縮尺した情報

		MultiTouchController.PositionAndScale positionAndScale = multiTouchView.getPositionAndScale();
		Log.d("V-O-O-V", "スケール:"+positionAndScale.getScale());
		Log.d("V-O-O-V", "アングル:"+(positionAndScale.getAngle()*180 /  (float)Math.PI));
		Log.d("V-O-O-V", "オフセット:"+(positionAndScale.getXOff() - (bmp.getWidth() * positionAndScale.getScale()/2))
				+","+(positionAndScale.getYOff() - (bmp.getHeight() * positionAndScale.getScale()/2)));

		Resources res = getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		
		float dst_width = bmp.getWidth() * positionAndScale.getScale();
		float dst_height = bmp.getHeight() * positionAndScale.getScale();
		
		// The side of a square that can hold the scaled bitmap at any rotation; with scale 1, a
		// 300x400 bitmap gives 500, with dx 100 and dy 50 centring it before rotation about the
		// square's centre.
		float tmpBmpSize = (float) Math.hypot(positionAndScale.getScale() * bmp.getWidth(), positionAndScale.getScale() * bmp.getHeight());
		Log.d("V-O-O-V", Math.hypot(positionAndScale.getScale() * bmp.getWidth(), positionAndScale.getScale() * bmp.getHeight())
				+":"+ bmp.getWidth()
				+":"+ bmp.getHeight());
		float dx = (tmpBmpSize/2) - (dst_width/2); 
		float dy = (tmpBmpSize/2) - (dst_height/2);
		Log.d("V-O-O-V", "translate:"+tmpBmpSize+","+dx+","+dy);

		Matrix matrix = new Matrix();
		
		matrix.postTranslate(dx, dy);
		matrix.postScale(positionAndScale.getScale() ,
				positionAndScale.getScale());
		matrix.postRotate( positionAndScale.getAngle()*180 /  (float)Math.PI, 
				tmpBmpSize/2, tmpBmpSize/2 );

		Bitmap tmpBmp = Bitmap.createBitmap((int) tmpBmpSize,
				(int) tmpBmpSize, Bitmap.Config.ARGB_8888);
		
		Canvas tmpCanvas = new Canvas(tmpBmp);
		tmpCanvas.drawColor(Color.TRANSPARENT);
		tmpCanvas.drawBitmap(bmp, matrix, null);
		
		{ // 変形した画像の透明な余白を切り取る
			// The four IOUtils bounds are used as left and top inclusive and right and bottom
			// exclusive when sizing and copying the crop.
			int left = IOUtils.getLeftSide(tmpBmp, 0);
			int right = IOUtils.getRightSide(tmpBmp, 0);
			int top = IOUtils.getTop(tmpBmp, 0);
			int bottom = IOUtils.getBottom(tmpBmp, 0);
			// 切り取ったサイズをもつイメージを作成
			Bitmap cropped = Bitmap.createBitmap(right-left, bottom-top, Bitmap.Config.ARGB_8888);
			for (int x = left; x < right; x++) {
				for (int y = top; y < bottom; y++) {
					int pixel = tmpBmp.getPixel(x, y);
					cropped.setPixel(x-left, y-top, pixel);
				}
			}
			tmpBmp.recycle();
			tmpBmp = cropped;
		}
		
		{
			// 切り取った画像を、ユーザーが選択した位置に合わせて画面の大きさの画像に配置する
			Bitmap translate = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
			Matrix matrix1 = new Matrix();
			// Places the crop's centre at the user's offset on a canvas the size of the display.
			matrix1.setTranslate(positionAndScale.getXOff()-(tmpBmp.getWidth()/2), positionAndScale.getYOff()-(tmpBmp.getHeight()/2));
			Canvas tmpCanvas1 = new Canvas(translate);			
			tmpCanvas1.drawColor(Color.TRANSPARENT);
			tmpCanvas1.drawBitmap(tmpBmp, matrix1, null);
			
			tmpBmp.recycle();
			tmpBmp = translate;
		}
		
		{			
			// リサイズする
			Matrix resizeMatrix = new Matrix();
			// Scales uniformly so the width matches VanquishCamera.targetWidth480; a screen twice
			// as wide as that is halved in both directions.
			float scale = (float) VanquishCamera.targetWidth480 / tmpBmp.getWidth();
			resizeMatrix.postScale(scale, scale);
			
			Bitmap resized = Bitmap.createBitmap(tmpBmp,0, 0, tmpBmp.getWidth(), tmpBmp.getHeight(), resizeMatrix, true);
			tmpBmp.recycle();
			tmpBmp = resized;
			
			tmpBmp = IOUtils.cropBitmapHeight(tmpBmp, VanquishCamera.targetHeight639);
			
		}
		
		String tempFileName;
		try {
			// bmp is replaced before the save is attempted, so it holds the transformed image even
			// if the save fails.
			bmp = tmpBmp;
			tempFileName = IOUtils.saveTempFile(tmpBmp);
		} catch (IOException e) {
			Toast.makeText(this, "一時ファイルが作成できません.", Toast.LENGTH_SHORT).show();
			Log.e("V-O-O-V", e.getMessage(), e);
			return;
		}

		Intent intent = new Intent(this, VanquishComposite.class);

		// Only the temp file name is passed, not the bitmap; the receiving screen reads the image
		// from that file.
		intent.putExtra(getString(R.string.extra_bitmap), tempFileName);
		intent.putExtra(getString(R.string.extra_facing_left), facingLeft);
		intent.putExtra(getString(R.string.extra_already_ikemen), alreadyIkemen);

		startActivity(intent);
	}
}
