/*
 * Drives the eyewear screens under Robolectric: placing the photo by drag and pinch on
 * SelectEyewearActivity, fitting frames on VanquishComposite, then handing the chosen model to
 * SelectBackgroundActivity. Each test builds its activity through start. Each move to another
 * screen is checked only on the intent read with getNextStartedActivity, so that next screen never
 * runs.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.devsmart.android.ui.HorizontalListView;

import org.junit.Test;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;
import org.robolectric.Robolectric;

public class EyewearTest extends AppTest {

	/** 色3のアイウェア素材の色 */
	private static final int COLOR_3 = Color.rgb(20, 40, 140);

	/**
	 * setup takes the activity through create, start and resume before it is returned.
	 * alreadyIkemen is added as the already_ikemen boolean extra on top of the intent from
	 * withPhoto.
	 */
	private static <T extends Activity> T start(Class<T> cls, boolean alreadyIkemen) throws Exception {
		return Robolectric.buildActivity(cls, withPhoto(cls).putExtra("already_ikemen", alreadyIkemen)).setup().get();
	}

	/** ドラッグとピンチで置いた位置・大きさのまま 480x639 に描き直して合成画面へ */
	@Test
	public void placedPhotoIsRedrawnAsPlaced() throws Exception {
		SelectEyewearActivity select = start(SelectEyewearActivity.class, false);
		View view = select.findViewById(R.id.eyewear_select_imageview);
		touch(view, MotionEvent.ACTION_DOWN, 100, 200);
		touch(view, MotionEvent.ACTION_MOVE, 120, 230);
		// Pointer index 1 is packed into the action bits, so a second finger lands at (220, 230)
		// beside the first. The next move spreads the two fingers from 100 px to 150 px apart, a
		// 1.5 times pinch, after a one-finger drag of 20 right and 30 down.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 230, 220, 230);
		touch(view, MotionEvent.ACTION_MOVE, 95, 230, 245, 230);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 95, 230, 245, 230);
		touch(view, MotionEvent.ACTION_UP, 95, 230);
		PositionAndScale placed = ((org.metalev.multitouch.photosortr.PhotoSortrView) view).getPositionAndScale();
		// The expected scale is the pinch ratio times the view width over 480: a 720 px wide view
		// gives 1.5 * 720 / 480 = 2.25.
		assertEquals(1.5f * view.getWidth() / 480, placed.getScale(), 0.01f);

		select.findViewById(R.id.go_composite).performClick();
		Intent intent = shadowOf(select).getNextStartedActivity();
		assertEquals(VanquishComposite.class.getName(), intent.getComponent().getClassName());
		Bitmap bmp = BitmapFactory.decodeFile(intent.getStringExtra("bmp"));
		assertEquals(480, bmp.getWidth());
		assertEquals(639, bmp.getHeight());
		// 写真の点 (x, 330) が置かれた位置: 顔の左端 (x=100) の内側は肌色、外側は背景
		float k = 480f / select.getResources().getDisplayMetrics().widthPixels;
		// 240 and 319.5 are half of 480 and 639. A photo point is therefore taken from the photo
		// centre, multiplied by the placed scale and shifted by the offsets. k then converts it
		// from screen pixels to the 480 px wide output.
		int y = Math.round((placed.getYOff() + placed.getScale() * (330 - 319.5f)) * k);
		for (int x : new int[] { 90, 110, 250 }) {
			int px = Math.round((placed.getXOff() + placed.getScale() * (x - 240)) * k);
			assertEquals("x=" + x, x != 90, near(SKIN, bmp.getPixel(px, y)));
		}
	}

	/** イケメン効果、フレームとモデルと色の選択で顔にアイウェアを描き、背景選択へ */
	@Test
	public void eyewearIsFittedAndPassedToBackgrounds() throws Exception {
		VanquishComposite composite = start(VanquishComposite.class, false);
		// The original below is copied to RGB_565 as well, so the pixel at (10, 10) outside the
		// mask can be compared exactly.
		await(() -> composite.bmp.getConfig() == Bitmap.Config.RGB_565);
		// スキンアンプ: マスク(顔)の中は変わり、外は同じ
		Bitmap original = face().copy(Bitmap.Config.RGB_565, false);
		assertNotEquals(original.getPixel(250, 250), composite.bmp.getPixel(250, 250));
		assertEquals(original.getPixel(10, 10), composite.bmp.getPixel(10, 10));

		HorizontalListView list = composite.findViewById(R.id.scroll);
		assertEquals(37, list.getAdapter().getCount());
		composite.findViewById(R.id.plastic).performClick();
		assertEquals(16, list.getAdapter().getCount());
		View item = list.getChildAt(1);
		await(() -> item.getRight() > 0);
		// This is the middle of the visible part of the second child, with its right edge clipped
		// to the list width. The DOWN and UP at that spot must set color_3's tag to the tapped
		// model.
		float x = (item.getLeft() + Math.min(item.getRight(), list.getWidth())) / 2f - list.getScrollX();
		touch(list, MotionEvent.ACTION_DOWN, x, 20);
		touch(list, MotionEvent.ACTION_UP, x, 20);
		assertEquals("plastic/5002-3.png", composite.findViewById(R.id.color_3).getTag());

		composite.findViewById(R.id.color_3).performClick();
		ImageView person = composite.findViewById(R.id.person);
		await(() -> near(COLOR_3, shown(person).getPixel(250, 320)));

		click(composite.findViewById(R.id.navi_bar), 1);
		Intent intent = shadowOf(composite).getNextStartedActivity();
		assertEquals(SelectBackgroundActivity.class.getName(), intent.getComponent().getClassName());
		// Defaults opposite to the expected values make a missing extra fail.
		assertFalse(intent.getBooleanExtra(composite.getString(R.string.extra_eyewear_is_metal), true));
		assertEquals(5002, intent.getIntExtra(composite.getString(R.string.extra_eyewear_product_id), 0));
		assertEquals(3, intent.getIntExtra(composite.getString(R.string.extra_eyewear_color_id), 0));

		// 戻るキーはイケメン済みのままアイウェア選択へ、戻るボタンは閉じる
		composite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		intent = shadowOf(composite).getNextStartedActivity();
		assertEquals(SelectEyewearActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(composite.getString(R.string.extra_already_ikemen), false));
		click(composite.findViewById(R.id.navi_bar), 0);
		assertTrue(composite.isFinishing());
	}

	/** イケメン効果の後、モデルを選ばずに「次へ」: 顔に描いたモデル(色1のタグ)と色1を渡す */
	@Test
	public void untouchedNextPassesTheModelTheFaceWears() throws Exception {
		VanquishComposite composite = start(VanquishComposite.class, false);
		View color1 = composite.findViewById(R.id.color_1);
		// Nothing is tapped in this test: the product and colour ids below must match the model in
		// the color_1 tag, 1037 and 1.
		await(() -> "metal/1037-1.png".equals(color1.getTag()));
		click(composite.findViewById(R.id.navi_bar), 1);
		Intent intent = shadowOf(composite).getNextStartedActivity();
		assertEquals(1037, intent.getIntExtra(composite.getString(R.string.extra_eyewear_product_id), 0));
		assertEquals(1, intent.getIntExtra(composite.getString(R.string.extra_eyewear_color_id), 0));
	}
}
