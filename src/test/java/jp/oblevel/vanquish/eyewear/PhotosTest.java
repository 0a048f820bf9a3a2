/*
 * Exercises VanquishPhotos, reached from item 1 of the top menu. The steps are paging by button
 * and by fling, deleting after a confirmation, sending the shown photo to eyewear selection, and
 * the back key. The title text shows position over count and is the main check after each step.
 * The second test covers the case with no photos.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotosTest extends AppTest {

	/** 撮った写真を送って削除し、残った写真でアイウェア選択へ (向きはファイル名から) */
	@Test
	public void keptPhotosCanBeBrowsedDeletedAndUsed() throws Exception {
		// The two photos are the same face, added once with true and once with false. The one left
		// after the delete must arrive with extra_facing_left true.
		IOUtils.addOriginalImageAsApplication(face(), true);
		IOUtils.addOriginalImageAsApplication(face(), false);
		Activity top = VanquishStart.launch();
		menu(top, 1);
		VanquishPhotos photos = next(top, VanquishPhotos.class);
		TextView title = photos.findViewById(R.id.title);
		assertEquals("1/2", title.getText().toString());
		photos.findViewById(R.id.next).performClick();
		assertEquals("2/2", title.getText().toString());
		// 左から右へのフリックで前の写真に戻る (アニメーションの終了後)
		View image = photos.findViewById(R.id.collection_image);
		// x runs 20, 60, ... 300: DOWN at 20, MOVE up to 260 and UP at 300, a 280 px swipe to the
		// right. Before each of the eight events, 100 ms of main looper time is let pass.
		for (float x = 20; x <= 300; x += 40) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			touch(image, x == 20 ? MotionEvent.ACTION_DOWN : x > 260 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, 200);
		}
		assertEquals("1/2", title.getText().toString());

		photos.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the deletion that the positive button queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/1", title.getText().toString());
		// The file is gone from storage too, not only from the pager.
		assertEquals(1, IOUtils.getPhotosImageFilePathList().size());

		View info = photos.findViewById(R.id.info);
		assertEquals(View.VISIBLE, info.getVisibility());
		info.performClick();
		Intent intent = shadowOf(photos).getNextStartedActivity();
		assertEquals(SelectEyewearActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(photos.getString(R.string.extra_facing_left), false));
		assertEquals(639, BitmapFactory.decodeFile(intent.getStringExtra("bmp")).getHeight());

		// 戻るキーはトップ画面まで戻る
		photos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		intent = shadowOf(photos).getNextStartedActivity();
		assertEquals(VanquishEyewearActivity.class.getName(), intent.getComponent().getClassName());
		// The flags must be exactly these two, with nothing else set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}

	/** 写真がなければトーストを出して閉じる */
	@Test
	public void noPhotosShowsToastAndFinishes() {
		// Nothing is added in this test, so setup alone must end in the toast and finishing.
		Activity photos = Robolectric.buildActivity(VanquishPhotos.class).setup().get();
		assertEquals("画像が撮影されていません.", ShadowToast.getTextOfLatestToast());
		assertTrue(photos.isFinishing());
	}
}
