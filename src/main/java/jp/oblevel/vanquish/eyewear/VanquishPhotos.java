/*
 * Shows the photos listed by IOUtils one at a time in an ImageSwitcher, and closes at once with a
 * toast when there are none. A horizontal fling or the on-screen callbacks move position by one
 * with wrap-around, load that bitmap with an in/out animation pair, and refresh the "n/total"
 * title and the info button. The showNext flag blocks new moves from the start of one move until
 * onAnimationEnd clears it. The delete callback asks for confirmation before removing the file and
 * its list entry, and the info callback hands the current image to SelectEyewearActivity through a
 * temp file.
 */
package jp.oblevel.vanquish.eyewear;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.util.List;

public class VanquishPhotos extends VqCommonMenuActivity implements ViewSwitcher.ViewFactory, Animation.AnimationListener,
		DialogInterface.OnClickListener {

	private static final String		TAG				= "VanquishCollection";
	/** ギャラリーに表示中の画像位置 */
	private int						position		= 0;
	/** ドラッグ量の閾値 */
	private static final int		THRESHOLD		= 150;
	/** ジェスチャー検出 */
	private GestureDetector			myGestureDetector;
	/** 画像切り替え */
	private ImageSwitcher			imageSwitcher;
	/** 左から右へのアニメーション(IN) */
	private AnimationSet			leftIn;
	/** 左から右へのアニメーション(OUT) */
	private AnimationSet			leftOut;
	/** 右から左へのアニメーション(IN) */
	private AnimationSet			rightIn;
	/** 右から左へのアニメーション(OUT) */
	private AnimationSet			rightOut;
	/** アニメーション終了判定 */
	private boolean					showNext		= true;
	/** 画像リスト */
	private List<String>			fileList;
	/** ダイアログID:　ファイル削除 */
	private static final int		DIALOG_ID_DELETE	= 1;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos);

		// 画像取得
		fileList = IOUtils.getPhotosImageFilePathList();
		// This check must come before setFactory, because makeView reads fileList.get(position)
		// and would throw on an empty list; the return stops the rest of onCreate after finish().
		if (fileList.isEmpty()) {
			Toast.makeText(this, "画像が撮影されていません.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// ジェスチャ
		myGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Log.d("V-O-O-V", "onSingletapUp");
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				Log.d("V-O-O-V", "onShowPress");
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				Log.d("V-O-O-V", "onScroll");
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				Log.d("V-O-O-V", "onLongPress");
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				Log.d("V-O-O-V", "onFling");
				boolean result = false;
				// Example: a drag from x=300 to x=100 spans 200 > 150 and velocityX is negative,
				// so showPrevious runs and position rises by one. Shorter drags return false and
				// leave the image as it is.
				if (Math.abs(e2.getX() - e1.getX()) > THRESHOLD) {
					showNext = false;
					if (velocityX < 0) {
						showPrevious();
					}
					else {
						showNext();
					}
					result = true;
				}
				return result;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				Log.d("V-O-O-V", "onDown");
				// While an animation runs this returns false, so the down event is left unconsumed
				// and the gesture is not claimed. No fling can then start a second move.
				return showNext;
			}
		});

		// イメージスイッチャー
		imageSwitcher = (ImageSwitcher)findViewById(R.id.collection_image);
		imageSwitcher.setFactory(this);
		imageSwitcher.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return myGestureDetector.onTouchEvent(event);
			}
		});

		// タイトルのセット
		setTitle();
		// 情報ボタンのセット
		setInfoBtn();

		// アニメーションのセット
		leftIn = (AnimationSet)AnimationUtils.loadAnimation(this, R.anim.right_in);
		leftOut = (AnimationSet)AnimationUtils.loadAnimation(this, R.anim.right_out);
		rightIn = (AnimationSet)AnimationUtils.loadAnimation(this, R.anim.left_in);
		rightOut = (AnimationSet)AnimationUtils.loadAnimation(this, R.anim.left_out);
		// Only rightIn and rightOut get the listener. Each move uses exactly one of them
		// (showPrevious uses rightOut, showNext uses rightIn), so onAnimationEnd fires once per
		// move and re-enables input.
		rightIn.setAnimationListener(this);
		rightOut.setAnimationListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ViewSwitcher.ViewFactory#makeView()
	 */
	@Override
	public View makeView() {
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setAdjustViewBounds(true);
		image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		image.setImageBitmap(IOUtils.loadPhotosImage(fileList.get(position)));
		return image;
	}

	/**
	 * 次の画像を表示(コールバック).
	 */
	public void onShowNext(View v) {
		if (showNext) {
			showNext = false;
			showNext();
		}
	}

	/**
	 * 以前の画像を表示.
	 */
	private void showPrevious() {
		// Moves forward and wraps: with 3 files, position 2 becomes 3, which is past the last
		// index, so it resets to 0. showNext mirrors this, taking -1 to the last index.
		position++;
		if (position > fileList.size() - 1) {
			position = 0;
		}
		imageSwitcher.setInAnimation(leftIn);
		imageSwitcher.setOutAnimation(rightOut);
		imageSwitcher.setImageDrawable(new BitmapDrawable(IOUtils.loadPhotosImage(fileList.get(position))));
		setTitle();
		setInfoBtn();
	}

	/**
	 * 以前の画像を表示(コールバック).
	 */
	public void onShowPrevious(View v) {
		if (showNext) {
			showNext = false;
			showPrevious();
		}
	}

	/**
	 * 画像削除(コールバック).
	 */
	public void onDeleteImage(View v) {
		// Builds and shows a new confirmation dialog on every call; its buttons report to onClick.
		onCreateDialog(DIALOG_ID_DELETE);
	}

	/**
	 * 各種情報ページへ(コールバック).
	 */
	public void onInfoClick(View v) {
		// The tag is the Boolean that setInfoBtn set. The button is hidden when that tag is null,
		// so a visible button carries a value.
		final boolean isLeft = (Boolean)v.getTag();
		String path;
		try {
			// The bitmap goes to the next screen as a temp file path; if saving fails, the method
			// logs and stays on this screen.
			path = IOUtils.saveTempFile(IOUtils.loadPhotosImage(fileList.get(position)));
		}
		catch (IOException ex) {
			Log.e(TAG, "画像が読み込めませんでした.");
			return;
		}
		Intent intent = new Intent(this, SelectEyewearActivity.class);
		intent.putExtra(getString(R.string.extra_bitmap), path);
		// 左右の目を渡す
		intent.putExtra(getString(R.string.extra_facing_left), isLeft);
		startActivity(intent);
	}

	/**
	 * タイトルのセット.
	 */
	private void setTitle() {
		TextView text = (TextView)findViewById(R.id.title);
		// Shows the 1-based index, e.g. position 0 of 5 files gives "1/5".
		text.setText(String.format("%d/%d", position + 1, fileList.size()));
	}

	/**
	 * 情報ボタンのセット.
	 */
	private void setInfoBtn() {
		final Button btn = (Button)findViewById(R.id.info);
		// ファイル名から左右判断
		btn.setTag(IOUtils.getIsLeft(fileList.get(position)));
		if (btn.getTag() == null) {
			btn.setVisibility(View.GONE);
		}
		else {
			btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * アニメーションの折り返しチェック用. showNextを使用して、アニメーション終了後に次のコールバックを可能にする
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		showNext = true;
	}

	/**
	 * 次の画像を表示.
	 */
	private void showNext() {
		position--;
		if (position < 0) {
			position = fileList.size() - 1;
		}
		imageSwitcher.setInAnimation(rightIn);
		imageSwitcher.setOutAnimation(leftOut);
		imageSwitcher.setImageDrawable(new BitmapDrawable(IOUtils.loadPhotosImage(fileList.get(position))));
		setTitle();
		setInfoBtn();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationStart(Animation animation) {
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ID_DELETE:
				AlertDialog ad = new AlertDialog.Builder(this).create();
				ad.setButton(AlertDialog.BUTTON_NEGATIVE, "キャンセル", this);
				ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", this);
				ad.setMessage(getResources().getString(R.string.confirm_delete));
				ad.show();
				dialog = ad;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;

			case DialogInterface.BUTTON_POSITIVE:
				// 削除処理
				try {
					// The file is deleted before the list entry is removed, so if deletion throws,
					// the list and position stay unchanged.
					IOUtils.deletePhotosImage(fileList.get(position));
					fileList.remove(position);
					if (fileList.isEmpty()) {
						Toast.makeText(this, "画像がなくなったので、再度撮影してください.", Toast.LENGTH_SHORT).show();
						finish();
					}
					else {
						// 削除した位置には次の画像が詰められているので、その画像を表示する
						position--;
						showNext = false;
						showPrevious();
					}
				}
				catch (IOException e) {
					Toast.makeText(this, "画像が削除できませんでした.", Toast.LENGTH_SHORT).show();
					Log.e(TAG, e.getMessage(), e);
				}
				break;
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;

		// Back is handled on key down by returning to VanquishEyewearActivity with CLEAR_TOP and
		// closing this screen. The back key-up and all other keys go to the superclass, and the ||
		// short-circuits once result is true.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Intent i = new Intent(this, VanquishEyewearActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				result = true;
			}

		}
		return result || super.dispatchKeyEvent(event);
	}
}
