/*
 * Drives the background screen from a face photo and eyewear extras. It waits for the photo to
 * show at 720 pixels tall, taps the third background thumbnail and checks the blended image, then
 * switches the background list and saves through the menu. The saved collection file is checked
 * for the product ID in its name, black at the bottom left and some white pixels in a band at the
 * lower right.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import com.devsmart.android.ui.HorizontalListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BackgroundTest extends AppTest {

	/** 背景素材の灰色 */
	private static final int BACKGROUND = Color.rgb(128, 128, 128);

	/** 暗いピクセルの数 (顔の口) */
	private static int dark(Bitmap bmp) {
		int count = 0;
		// Only the first 600 rows are scanned, and a pixel counts when all three channels are
		// below 60.
		for (int y = 0; y < 600; y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				int c = bmp.getPixel(x, y);
				count += Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60 ? 1 : 0;
			}
		}
		return count;
	}

	/** サムネイルで顔を背景にポアソン合成し、ロゴと商品IDを入れてコレクションに保存する */
	@Test
	public void faceIsBlendedIntoBackgroundAndSaved() throws Exception {
		SelectBackgroundActivity select = Robolectric.buildActivity(SelectBackgroundActivity.class, withPhoto(SelectBackgroundActivity.class)
				.putExtra("eyewear_is_metal", true).putExtra("eyewear_product_id", 1003).putExtra("eyewear_color_id", 2)).setup().get();
		ImageView person = select.findViewById(R.id.person);
		// The photo is decoded on a background thread, so the test waits until the drawable is a
		// bitmap 720 pixels tall.
		await(() -> person.getDrawable() instanceof BitmapDrawable && shown(person).getHeight() == 720);
		Bitmap photoOnly = shown(person);
		HorizontalListView list = select.findViewById(R.id.scroll);
		assertEquals(6, list.getAdapter().getCount());

		View item = list.getChildAt(2);
		float x = (item.getLeft() + item.getRight()) / 2f;
		// A down and an up at the same point over the item's centre make a tap on the third item.
		touch(list, MotionEvent.ACTION_DOWN, x, 20);
		touch(list, MotionEvent.ACTION_UP, x, 20);
		await(() -> shown(person) != photoOnly);
		Bitmap blended = shown(person);
		// マスクの外は背景のまま、中は顔の勾配 (口) が入る
		assertTrue(near(BACKGROUND, blended.getPixel(5, 715)));
		assertTrue(near(BACKGROUND, blended.getPixel(475, 5)));
		assertTrue(dark(blended) > 200);

		select.findViewById(R.id.cosplayers).performClick();
		await(() -> select.findViewById(R.id.royal_servant).getVisibility() == View.VISIBLE);
		assertEquals(5, list.getAdapter().getCount());

		// メニューの保存 → ロゴと商品IDを入れてコレクションに保存し、その画像で開く
		await(() -> shown(person) != blended);
		click(select.findViewById(R.id.navi_bar), 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		VanquishCollection collection = next(select, VanquishCollection.class);
		assertEquals("1/1", ((TextView) collection.findViewById(R.id.title)).getText().toString());
		List<String> saved = IOUtils.getImageFilePathList();
		// The extras product 1003 and colour 2 appear in the newest collection name as VQ-1003-2.
		assertTrue(saved.get(0).contains("VQ-1003-2"));
		File file = IOUtils.getImageFileFromUri(select, (Uri) collection.getIntent().getParcelableExtra("uri"));
		Bitmap image = BitmapFactory.decodeFile(file.getPath());
		assertTrue(near(Color.BLACK, image.getPixel(5, 715)));
		int white = 0;
		for (int y = 650; y < 672; y++) {
			for (int px = 295; px < 480; px++) {
				white += near(Color.WHITE, image.getPixel(px, y)) ? 1 : 0;
			}
		}
		assertTrue(white > 50);
	}
}
