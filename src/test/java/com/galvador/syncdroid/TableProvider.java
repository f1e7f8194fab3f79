/*
 * Backs every content URI with a table in one in-memory SQLite database, so tests can insert and
 * read back without a system provider. Each public call first maps the URI through table(), which
 * creates the table with only _id. Insert and update add their value columns up front through
 * addColumns, while query, update and delete run inside withColumns, which adds the column an
 * error names and retries. A numeric last segment becomes an _id filter through where().
 */
package com.galvador.syncdroid;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A system provider for the tests, where Robolectric has none: each path (content://a/x/y) is a
 * table x_y in memory, a trailing number selects a row by _id, and columns appear as they are
 * first used.
 */
public class TableProvider extends ContentProvider {

	/**
	 * Captures the name after an optional table prefix: "no such column: groups.title" gives
	 * title.
	 */
	private static final Pattern MISSING = Pattern.compile("no such column: (?:\\w+\\.)?(\\w+)");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		return true;
	}

	private String table(Uri uri) {
		List<String> segments = new ArrayList<String>(uri.getPathSegments());
		if (!segments.isEmpty() && TextUtils.isDigitsOnly(segments.get(segments.size() - 1))) {
			segments.remove(segments.size() - 1);
		}
		String table = segments.isEmpty() ? "root" : TextUtils.join("_", segments).replace('-', '_');
		// a row's own table, such as mms/1/addr, takes a name SQL accepts
		table = Character.isDigit(table.charAt(0)) ? "t" + table : table;
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		return table;
	}

	private static String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		if (last == null || !TextUtils.isDigitsOnly(last)) {
			return selection;
		}
		// For groups/3 with selection title = ?, this gives _id = 3 AND (title = ?); the brackets
		// keep an OR in the selection inside the id filter.
		return "_id = " + last + (selection == null ? "" : " AND (" + selection + ")");
	}

	/** Runs the statement, adding each column that it names and the table lacks. */
	private <T> T withColumns(String table, java.util.concurrent.Callable<T> statement) {
		while (true) {
			try {
				return statement.call();
			} catch (SQLiteException e) {
				Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
				if (!m.find()) {
					throw e;
				}
				// Each pass adds one column, so a statement naming two absent columns runs three
				// times; NUMERIC is used because a name seen only in a filter or projection has no
				// value to take a type from.
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + m.group(1) + " NUMERIC");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The table's columns, named, since a cached "SELECT *" keeps the columns it was first prepared with. */
	private List<String> columns(String table) {
		List<String> columns = new ArrayList<String>();
		try (Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
			while (info.moveToNext()) {
				columns.add(info.getString(1));
			}
		}
		return columns;
	}

	private void addColumns(String table, ContentValues values) {
		List<String> columns = columns(table);
		for (String column : values.keySet()) {
			Object value = values.get(column);
			// Numbers and booleans give INTEGER and strings TEXT; null or any other value adds a
			// column with no declared type.
			String type = value instanceof Number || value instanceof Boolean ? "INTEGER" : value instanceof String ? "TEXT" : "";
			if (!columns.contains(column)) {
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
			}
		}
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
		final String table = table(uri);
		return withColumns(table, () -> {
			String[] named = projection != null ? projection : columns(table).toArray(new String[0]);
			Cursor cursor = db.query(table, named, where(uri, selection), args, null, null, order);
			// Counting makes the cursor run its query here, so a missing column fails inside the
			// withColumns retry rather than later in the caller.
			cursor.getCount();
			return cursor;
		});
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		addColumns(table, values);
		// The _id hack column lets an empty ContentValues still insert a row; a failed insert
		// returns -1, which is appended as it is.
		return ContentUris.withAppendedId(uri, db.insert(table, "_id", values));
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
		final String table = table(uri);
		addColumns(table, values);
		return withColumns(table, () -> db.update(table, values, where(uri, selection), args));
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] args) {
		final String table = table(uri);
		return withColumns(table, () -> db.delete(table, where(uri, selection), args));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
