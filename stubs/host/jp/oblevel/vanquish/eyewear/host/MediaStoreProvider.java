package jp.oblevel.vanquish.eyewear.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 端末のメディアストア(authority "media")の代わり. Robolectric にはないので、実行時に
 * Robolectric.setupContentProvider で登録する. 行はメモリに持ち、行のUri か
 * "列=?" の条件(_data, _display_name など)で検索・削除する.
 */
public class MediaStoreProvider extends ContentProvider {

	private final List<ContentValues> rows = new ArrayList<ContentValues>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put(MediaStore.MediaColumns._ID, nextId++);
		rows.add(row);
		return ContentUris.withAppendedId(uri, row.getAsLong(MediaStore.MediaColumns._ID));
	}

	/** Uri と条件に合う行か */
	private boolean matches(ContentValues row, Uri uri, String selection, String[] args) {
		String last = uri.getLastPathSegment();
		if (last.matches("\\d+") && !last.equals(row.getAsString(MediaStore.MediaColumns._ID))) {
			return false;
		}
		if (selection == null) {
			return true;
		}
		String column = selection.replaceAll("\\s*=\\s*\\?\\s*$", "").trim();
		return args[0].equals(row.getAsString(column));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			if (matches(row, uri, selection, args)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int count = 0;
		for (Iterator<ContentValues> it = rows.iterator(); it.hasNext();) {
			if (matches(it.next(), uri, selection, args)) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}
}
