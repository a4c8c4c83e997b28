/*
 * Keeps a SQLite table of communes searchable by name or postal code. createDataBase fills it once
 * from a semicolon-separated asset and stores with each name an accent-free upper-case search
 * form. openDataBase must then be called to set the handle that both queries use. Name lookups
 * apply the same search form to the typed text, so "eve" and "Év" both match a row stored as
 * "EVRY".
 */
package com.elmevia.cityutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Normalizer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database of French communes the city chooser searches. It is built on first use from
 * assets/communes.txt (one commune a line: insee;commune;codepostal;latitude;longitude).
 */
public class PHOCityDatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "cities.db";
	private static final String ASSET_FILE = "communes.txt";
	private static final String TABLE = "communes";
	/**
	 * The columns the queries return. "search" is left out, so cursors carry the displayed name
	 * and never its search form.
	 */
	private static final String[] COLUMNS = new String[] { "_id", "insee", "commune", "codepostal", "latitude", "longitude" };

	private final Context _ctx;
	/**
	 * Set only by openDataBase, so getCityBeginWith and getCityWithCP need that call first.
	 */
	private SQLiteDatabase _db;

	public PHOCityDatabaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		_ctx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "search" holds searchForm of the name, so accents and case never need folding at query
		// time.
		db.execSQL("CREATE TABLE communes (_id INTEGER PRIMARY KEY, insee TEXT, commune TEXT, "
				+ "search TEXT, codepostal TEXT, latitude TEXT, longitude TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Fills the database from the asset file when it is still empty.
	 */
	public void createDataBase() throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		// count(*) always yields one row, so moveToFirst and getInt(0) are safe even on an empty
		// table.
		Cursor count = db.rawQuery("SELECT count(*) FROM communes", null);
		count.moveToFirst();
		boolean empty = count.getInt(0) == 0;
		count.close();
		// A non-empty table means an earlier run already imported, so the asset is read at most
		// once per database.
		if (!empty) {
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(_ctx.getAssets().open(ASSET_FILE), "UTF-8"));
		// One transaction for all inserts, committed only when the whole file was read. An
		// exception while reading rolls back every row, and the table stays empty for the next
		// try.
		db.beginTransaction();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// split drops trailing empty fields: "a;b;c;d;" gives 4 fields, so a line missing
				// its longitude is skipped along with short or blank lines.
				String[] fields = line.split(";");
				if (fields.length < 5) {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put("insee", fields[0]);
				values.put("commune", fields[1]);
				values.put("search", searchForm(fields[1]));
				values.put("codepostal", fields[2]);
				values.put("latitude", fields[3]);
				values.put("longitude", fields[4]);
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			// Runs on both success and failure, ending the transaction before the asset stream is
			// closed.
			db.endTransaction();
			reader.close();
		}
	}

	public void openDataBase() throws SQLException {
		_db = getReadableDatabase();
	}

	/**
	 * The communes whose name starts with the text, accents and case aside.
	 */
	public Cursor getCityBeginWith(String text) {
		// The search form plus "%" makes a prefix match, ordered by the displayed name: "st-é"
		// becomes "ST-E%".
		return _db.query(TABLE, COLUMNS, "search LIKE ?", new String[] { searchForm(text) + "%" }, null, null, "commune");
	}

	/**
	 * The communes whose postal code starts with the text.
	 */
	public Cursor getCityWithCP(String text) {
		// A prefix match on the raw text, sorted by code and then by name: "130" finds every code
		// from 13000 to 13099.
		return _db.query(TABLE, COLUMNS, "codepostal LIKE ?", new String[] { text + "%" }, null, null, "codepostal, commune");
	}

	private static String searchForm(String name) {
		// NFD splits each accented letter into its base letter and a combining mark, \p{M} removes
		// the marks, and the result is upper-cased: "Saint-Étienne" gives "SAINT-ETIENNE".
		return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
	}
}
