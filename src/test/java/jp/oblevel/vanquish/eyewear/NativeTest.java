/*
 * Calls two private routines by reflection, each taking three bitmaps, on 20x20 grey images:
 * poissonBlendFullNative on CosplayAsyncTask and skinAmplifyFullNative on VanquishComposite. Both
 * use MASK, which is white on the square from 5 to 14 and black elsewhere. Both tests require
 * every checked pixel outside that square to stay unchanged.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;

/** ネイティブライブラリの規則 (小さな画像で) */
public class NativeTest extends AppTest {

	private static final int N = 20;

	private static Bitmap image(java.util.function.IntBinaryOperator gray) {
		Bitmap bmp = Bitmap.createBitmap(N, N, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < N; y++) {
			for (int x = 0; x < N; x++) {
				int v = gray.applyAsInt(x, y);
				bmp.setPixel(x, y, Color.rgb(v, v, v));
			}
		}
		return bmp;
	}

	private static boolean inMask(int x, int y) {
		return x >= 5 && x < 15 && y >= 5 && y < 15;
	}

	private static final Bitmap MASK = image((x, y) -> inMask(x, y) ? 255 : 0);

	/**
	 * This is a four-neighbour Laplacian on the red channel. It reads one pixel on each side, so
	 * callers keep x and y between 1 and N - 2.
	 */
	private static int laplacian(Bitmap bmp, int x, int y) {
		return Color.red(bmp.getPixel(x - 1, y)) + Color.red(bmp.getPixel(x + 1, y)) + Color.red(bmp.getPixel(x, y - 1))
				+ Color.red(bmp.getPixel(x, y + 1)) - 4 * Color.red(bmp.getPixel(x, y));
	}

	private static void call(Object target, String name, Bitmap... bitmaps) throws Exception {
		// Looks the method up by name with exactly three Bitmap parameters. The cast hands the
		// array over as the three arguments rather than as one.
		Method method = target.getClass().getDeclaredMethod(name, Bitmap.class, Bitmap.class, Bitmap.class);
		method.setAccessible(true);
		method.invoke(target, (Object[]) bitmaps);
	}

	/** ポアソンブレンド: マスクの中は顔のラプラシアン、外は背景のまま */
	@Test
	public void blendKeepsFaceLaplacianInsideAndBackgroundOutside() throws Exception {
		// / 2 * 2 rounds the squared distance down to an even number: at (13, 10) it is 9, stored
		// as 8, which gives 68.
		Bitmap face = image((x, y) -> 60 + ((x - 10) * (x - 10) + (y - 10) * (y - 10)) / 2 * 2);
		Bitmap background = image((x, y) -> 30 + 4 * x);
		Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
		call(new CosplayAsyncTask(), "poissonBlendFullNative", face, result, MASK);
		for (int y = 1; y < N - 1; y++) {
			for (int x = 1; x < N - 1; x++) {
				if (!inMask(x, y)) {
					assertEquals(background.getPixel(x, y), result.getPixel(x, y));
				} else if (inMask(x - 1, y) && inMask(x + 1, y) && inMask(x, y - 1) && inMask(x, y + 1)) {
					// Only pixels with all four neighbours inside the mask are compared, within 4
					// levels.
					assertTrue(Math.abs(laplacian(face, x, y) - laplacian(result, x, y)) <= 4);
				}
			}
		}
	}

	/** スキンアンプ: マスクの外は元のまま、中はなめらかになる */
	@Test
	public void skinEffectSmoothsOnlyInsideMask() throws Exception {
		// A checkerboard of 140 and 160, so every horizontal neighbour pair differs by 20.
		Bitmap src = image((x, y) -> (x + y) % 2 == 0 ? 140 : 160);
		Bitmap dst = Bitmap.createBitmap(N, N, Bitmap.Config.ARGB_8888);
		// The activity is only built, never set up, since the call needs just an instance.
		call(Robolectric.buildActivity(VanquishComposite.class).get(), "skinAmplifyFullNative", src, dst, MASK);
		int before = 0;
		int after = 0;
		for (int y = 0; y < N; y++) {
			for (int x = 0; x < N - 1; x++) {
				if (!inMask(x, y)) {
					assertEquals(src.getPixel(x, y), dst.getPixel(x, y));
				} else if (inMask(x + 1, y)) {
					before += Math.abs(Color.red(src.getPixel(x + 1, y)) - Color.red(src.getPixel(x, y)));
					after += Math.abs(Color.red(dst.getPixel(x + 1, y)) - Color.red(dst.getPixel(x, y)));
				}
			}
		}
		// Inside the mask there are 9 pairs in each of 10 rows, 180 pairs differing by 20 for 1800
		// in total before. The smoothed sum must therefore fall below 900.
		assertTrue(after < before / 2);
	}
}
