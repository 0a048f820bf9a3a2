/*
 * Stores and finds the app's images in a folder on external storage, split into temp, photos and
 * collection subfolders, and keeps collection images registered in the media store. Each file name
 * starts with a millisecond timestamp from newFile, so the reverse-sorted listing puts newer files
 * first. A suffix carries a face direction or a product ID, which getIsLeft and getProductId read
 * back. Collection saves and deletes touch both the file and its media store row, matched by
 * absolute path in the DATA column. The bitmap helpers at the end scale, crop and find the box of
 * pixels that differ from a background colour.
 */
package jp.oblevel.vanquish.eyewear;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SDカード上のファイル(一時ファイル・撮影画像・コレクション)とメディアストアを扱うユーティリティ.
 */
public class IOUtils {

	private static final String TAG = "V-O-O-V";
	/** SDカード上のアプリのフォルダ */
	private static final String APP_DIR = "VanquishEyewear";
	/** コレクション画像のファイル名に入った商品ID */
	private static final Pattern PRODUCT_ID = Pattern.compile("_(VQ-(\\d+)-\\d+)\\.jpg$");

	/** アプリのフォルダ内のフォルダ(なければ作る) */
	private static File dir(String name) {
		// The result of mkdirs is ignored; if the folder cannot be made, the later write fails
		// with an IOException from the output stream instead.
		File dir = new File(Environment.getExternalStorageDirectory(), APP_DIR + "/" + name);
		dir.mkdirs();
		return dir;
	}

	/** フォルダ内に、時刻とsuffixを名前に持つまだないファイル */
	private static File newFile(File dir, String suffix) {
		long time = System.currentTimeMillis();
		File file;
		// On a name clash the time is raised by one millisecond until a free name is found, so two
		// saves in the same millisecond still get distinct, ordered names.
		while ((file = new File(dir, time + suffix)).exists()) {
			time++;
		}
		return file;
	}

	private static void save(Bitmap bmp, File file, Bitmap.CompressFormat format) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			// Quality 100 matters only for JPEG, since PNG ignores it. The finally block closes
			// the stream even if compress throws.
			bmp.compress(format, 100, out);
		} finally {
			out.close();
		}
	}

	/** フォルダ内のファイル名一覧(新しい順) */
	private static List<String> list(File dir) {
		String[] names = dir.list();
		// dir.list() returns null when the folder cannot be read, and that becomes an empty list.
		// The ArrayList copy makes the list sortable.
		List<String> result = new ArrayList<String>(Arrays.asList(names == null ? new String[0] : names));
		// Reverse string order puts later timestamps first, as long as the names' timestamps have
		// the same number of digits.
		Collections.sort(result, Collections.reverseOrder());
		return result;
	}

	/** 書き込みができるSDカードがマウントされているか */
	public static boolean sdcardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// ---------- 一時ファイル ---------- //

	/** 一時ファイルにPNGで保存し、そのパスを返す */
	public static String saveTempFile(Bitmap bmp) throws IOException {
		File file = newFile(dir("temp"), ".png");
		save(bmp, file, Bitmap.CompressFormat.PNG);
		return file.getAbsolutePath();
	}

	public static Bitmap loadTempFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** 一時ファイルをすべて削除 */
	public static void deleteTempFiles() {
		// Only files directly inside temp are deleted, and a delete that fails is ignored.
		File[] files = dir("temp").listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	// ---------- 撮影画像 ---------- //

	/** 撮影画像を、顔の向き(_L: 左向き, _R: 右向き)をファイル名に付けて保存 */
	public static void addOriginalImageAsApplication(Bitmap bmp, boolean facingLeft) throws IOException {
		// The suffix is the only record of the face direction; getIsLeft reads it back.
		save(bmp, newFile(dir("photos"), facingLeft ? "_L.png" : "_R.png"), Bitmap.CompressFormat.PNG);
	}

	public static List<String> getPhotosImageFilePathList() {
		return list(dir("photos"));
	}

	public static Bitmap loadPhotosImage(String name) {
		return BitmapFactory.decodeFile(new File(dir("photos"), name).getAbsolutePath());
	}

	public static void deletePhotosImage(String name) throws IOException {
		// File.delete reports a missing or locked file by returning false, so that result is
		// turned into an IOException here.
		if (!new File(dir("photos"), name).delete()) {
			throw new IOException("削除できません: " + name);
		}
	}

	/** ファイル名の顔の向き. 向きがない場合はnull */
	public static Boolean getIsLeft(String name) {
		// Names with neither suffix, such as collection JPEGs, give null, so callers must check
		// before unboxing.
		if (name.endsWith("_L.png")) {
			return true;
		} else if (name.endsWith("_R.png")) {
			return false;
		}
		return null;
	}

	// ---------- コレクション ---------- //

	/** 合成画像を商品IDをファイル名に付けてJPEGで保存し、メディアストアに登録する */
	public static Uri addCollectionImageAsApplication(ContentResolver cr, String productIdStr, Bitmap bmp) {
		// productIdStr goes into the name unchanged; getProductId can recover it later only if it
		// has the VQ-digits-digits form.
		File file = newFile(dir("collection"), "_" + productIdStr + ".jpg");
		try {
			save(bmp, file, Bitmap.CompressFormat.JPEG);
		} catch (IOException e) {
			Log.e(TAG, "コレクション画像の保存に失敗しました.", e);
			// On failure no media store row is added and null is returned.
			return null;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The result is the new row's content Uri, or null if the insert fails.
		return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static List<String> getImageFilePathList() {
		return list(dir("collection"));
	}

	public static Bitmap loadImage(String name) {
		return BitmapFactory.decodeFile(new File(dir("collection"), name).getAbsolutePath());
	}

	/** ストリームから読み込み、ストリームを閉じる */
	public static Bitmap loadImage(InputStream is) throws IOException {
		try {
			// decodeStream returns null for data it cannot decode; the stream is closed in either
			// case.
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	/** コレクション画像のファイルとメディアストアの行を削除 */
	public static void deleteContentImage(Context context, String name) throws IOException {
		File file = new File(dir("collection"), name);
		// The file is deleted first, so if that fails the media store row is kept and the
		// exception names the file.
		if (!file.delete()) {
			throw new IOException("削除できません: " + name);
		}
		// The row is found by absolute path, the same value that was written into DATA on save.
		context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.DATA + "=?", new String[] { file.getAbsolutePath() });
	}

	/** コレクション画像のメディアストアのUri */
	public static Uri getFileUri(ContentResolver cr, String name) {
		String path = new File(dir("collection"), name).getAbsolutePath();
		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
		Uri uri = null;
		// With no matching row the result stays null.
		if (c.moveToFirst()) {
			uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
		}
		c.close();
		return uri;
	}

	/** 保存時の商品ID(VQ-型番-色). 商品IDがないか、型番がアセットにない場合はnull */
	public static String getProductId(AssetManager assets, String name) {
		Matcher m = PRODUCT_ID.matcher(name);
		if (!m.find()) {
			return null;
		}
		// A model counts only if its first colour image exists among the metal or the plastic
		// assets; opening and closing the stream serves as an existence check. Example: VQ-9999-1
		// with no 9999-1.png in either folder gives null.
		for (String type : new String[] { "metal", "plastic" }) {
			try {
				assets.open(type + "/" + m.group(2) + "-1.png").close();
				return m.group(1);
			} catch (IOException e) {
				// この種類にはない
			}
		}
		return null;
	}

	/** メディアストアのUriが指すファイル */
	public static File getImageFileFromUri(Context context, Uri uri) throws IOException {
		Cursor c = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
		// A path of null also covers a row with no data. The exists check rejects rows whose file
		// has been removed.
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (path == null || !new File(path).exists()) {
			throw new IOException("ファイルが見つかりません: " + uri);
		}
		return new File(path);
	}

	/** メディアストアのUriが指すファイルのバイト列 */
	public static byte[] loadImageByte(Context context, Uri uri) {
		try {
			// Guava reads the whole file into memory. Any lookup or read failure is logged and
			// turned into null.
			return Files.toByteArray(getImageFileFromUri(context, uri));
		} catch (IOException e) {
			Log.e(TAG, "画像の読み込みに失敗しました.", e);
			return null;
		}
	}

	// ---------- ビットマップ ---------- //

	/** 縦横比を保って指定の幅にする */
	public static Bitmap loadImageWidthBase(Bitmap bmp, int width) {
		// Integer division truncates: a 640x480 bitmap scaled to width 480 gets 480*480/640 = 360
		// rows.
		return Bitmap.createScaledBitmap(bmp, width, bmp.getHeight() * width / bmp.getWidth(), true);
	}

	/** 上端からoffsetの位置から指定の高さを切り取る */
	public static Bitmap cropBitmapHeight(Bitmap bmp, int offset, int height) {
		// The full width is kept; offset plus height must not exceed the bitmap height, or
		// createBitmap throws IllegalArgumentException.
		return Bitmap.createBitmap(bmp, 0, offset, bmp.getWidth(), height);
	}

	public static Bitmap cropBitmapHeight(Bitmap bmp, int height) {
		return cropBitmapHeight(bmp, 0, height);
	}

	/** valueと異なるピクセルの範囲 {左, 上, 右, 下} (右と下は含まない) */
	private static int[] bounds(Bitmap bmp, int value) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		// The box starts empty, with the minimums at the far edges and the maximums at zero, so
		// each differing pixel can only widen it. If no pixel differs, the result stays {w, h, 0,
		// 0}, with left past right.
		int[] b = { w, h, 0, 0 };
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Example: in a 4x3 bitmap where only pixel (1, 2) differs, the box becomes {1, 2,
				// 2, 3}.
				if (pixels[y * w + x] != value) {
					b[0] = Math.min(b[0], x);
					b[1] = Math.min(b[1], y);
					b[2] = Math.max(b[2], x + 1);
					b[3] = Math.max(b[3], y + 1);
				}
			}
		}
		return b;
	}

	/**
	 * Each of these four getters scans the whole bitmap again.
	 */
	public static int getLeftSide(Bitmap bmp, int value) {
		return bounds(bmp, value)[0];
	}

	public static int getTop(Bitmap bmp, int value) {
		return bounds(bmp, value)[1];
	}

	public static int getRightSide(Bitmap bmp, int value) {
		return bounds(bmp, value)[2];
	}

	public static int getBottom(Bitmap bmp, int value) {
		return bounds(bmp, value)[3];
	}
}
