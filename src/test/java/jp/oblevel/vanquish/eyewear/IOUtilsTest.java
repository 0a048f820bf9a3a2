/*
 * A name with no facing or product part gives null, while 1_VQ-5003-4.jpg yields VQ-5003-4. Bounds
 * on a 10x10 bitmap come from its two drawn pixels.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** IOUtils の規則: ファイル名の読み方と画像の範囲 */
public class IOUtilsTest extends AppTest {

	@Test
	public void namesCarryFacingAndProduct() {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		assertNull(IOUtils.getIsLeft("1.png"));
		assertEquals("VQ-5003-4", IOUtils.getProductId(assets, "1_VQ-5003-4.jpg"));
		assertNull(IOUtils.getProductId(assets, "1.jpg"));
	}

	@Test
	public void boundsExcludeRightAndBottomAndCropStartsAtOffset() {
		Bitmap bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		bmp.setPixel(2, 3, Color.RED);
		bmp.setPixel(6, 7, Color.BLUE);
		// Pixels at (2, 3) and (6, 7) give left 2 and top 3, but right 7 and bottom 8, one past
		// the last drawn column and row.
		assertEquals(2, IOUtils.getLeftSide(bmp, 0));
		assertEquals(3, IOUtils.getTop(bmp, 0));
		assertEquals(7, IOUtils.getRightSide(bmp, 0));
		assertEquals(8, IOUtils.getBottom(bmp, 0));
		// Rows 3 to 7 are cut out, so the red pixel moves to row 0 and the blue one to row 4.
		Bitmap band = IOUtils.cropBitmapHeight(bmp, 3, 5);
		assertEquals(5, band.getHeight());
		assertEquals(Color.RED, band.getPixel(2, 0));
		assertEquals(Color.BLUE, band.getPixel(6, 4));
	}
}
