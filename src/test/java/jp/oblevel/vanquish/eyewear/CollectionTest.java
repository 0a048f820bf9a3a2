/*
 * Tests the collection viewer with images saved directly through IOUtils: paging, the product
 * link, sharing by email, deleting both file and media row, and the back key returning to the main
 * screen. It also checks that keys other than back reach focused views, and that an empty
 * collection shows a toast and closes.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CollectionTest extends AppTest {

	/** 送り・商品情報・メール・削除 (ファイルとメディアストアの行)・戻るキー */
	@Test
	public void collectionBrowsesSharesAndDeletes() throws Exception {
		Activity top = VanquishStart.launch();
		ContentResolver cr = top.getContentResolver();
		Uri saved = IOUtils.addCollectionImageAsApplication(cr, "VQ-1001-2", face());
		// This image is saved second, so the newest-first list shows it first, as 1/2, with the
		// info button gone.
		IOUtils.addCollectionImageAsApplication(cr, "VQ-9999-1", face());
		menu(top, 2);
		VanquishCollection collection = next(top, VanquishCollection.class);
		TextView title = collection.findViewById(R.id.title);
		View info = collection.findViewById(R.id.info);
		assertEquals("1/2", title.getText().toString());
		assertEquals(View.GONE, info.getVisibility());

		collection.findViewById(R.id.next).performClick();
		// The second image is VQ-1001-2, and its link uses only the model part, VQ-1001.
		assertEquals("2/2", title.getText().toString());
		info.performClick();
		assertEquals(collection.getString(R.string.collection_link, "VQ-1001"), shadowOf(collection).getNextStartedActivity().getDataString());

		shadowOf(collection).clickMenuItem(R.id.menu_email);
		// The started intent carries the send intent in EXTRA_INTENT, and that inner intent holds
		// the saved Uri as its stream.
		Intent send = shadowOf(collection).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));

		// The path is read before deleting, because the Uri no longer resolves afterwards.
		File file = IOUtils.getImageFileFromUri(collection, saved);
		collection.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the dialog click finish before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		// With the row gone, a query on its Uri finds nothing.
		assertFalse(cr.query(saved, new String[] { MediaStore.Images.Media.DATA }, null, null, null).moveToFirst());
		assertEquals("1/1", title.getText().toString());

		collection.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(collection).getNextStartedActivity();
		assertEquals(VanquishEyewearActivity.class.getName(), back.getComponent().getClassName());
		// Exactly these two flags must be set, and no others.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, back.getFlags());
		assertTrue(collection.isFinishing());
	}

	/** 戻る以外のキーは画面に届く: フォーカスした商品情報ボタンをDパッドの決定キーで押す */
	@Test
	public void otherKeysReachTheFocusedButton() throws Exception {
		VanquishCollection collection = openCollection();
		// Focus from touch lets the D-pad centre key press the info button.
		assertTrue(collection.findViewById(R.id.info).requestFocusFromTouch());
		collection.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		collection.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals(collection.getString(R.string.collection_link, "VQ-1001"), shadowOf(collection).getNextStartedActivity().getDataString());
	}

	/** コレクションが空ならトーストを出して閉じる */
	@Test
	public void emptyCollectionShowsToastAndFinishes() {
		// Started with no extras and no saved images, the screen finds the collection empty.
		Activity collection = Robolectric.buildActivity(VanquishCollection.class).setup().get();
		assertEquals("画像が撮影されていません.", ShadowToast.getTextOfLatestToast());
		assertTrue(collection.isFinishing());
	}
}
