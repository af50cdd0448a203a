package com.obrovex.alr;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import java.io.File;
import java.util.ArrayList;

/**
 * Recent books and the reading state saved for each (position, tune, code page, size and the time
 * of the last save), in the application's database folder. FNAME is the name the book is opened
 * by: a file path, with ":member" for a book inside an archive. The old bookmark table is only
 * read, by FavorDB when it copies old bookmarks.
 */
public class WorkDB extends SQLiteOpenHelper {
	private SQLiteDatabase read_db = null;

	private final static int DB_VER = 1;

	public final static String WORKNAME = "workAR.db";
	public final static String RECENTTABLE = "RECENTLIST";
	public final static String OLDBMKTABLE = "BOOKMARKS";

	/**
	 * Row cap for the recent list read without "all".
	 */
	private final static String ADD_LIMIT0 = " LIMIT 512";

	/**
	 * Opened before the preferences are read, so the file stays in the application's own database
	 * folder.
	 */
	public WorkDB() {
		super(AlApp.main_context, WORKNAME, null, DB_VER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + RECENTTABLE + " (_id INTEGER PRIMARY KEY, FNAME TEXT NOT NULL, PNAME TEXT," +
				" POS INTEGER, TUNE INTEGER, CP INTEGER, SZ INTEGER, TM INTEGER);");
		db.execSQL("CREATE TABLE " + OLDBMKTABLE + " (_id INTEGER PRIMARY KEY, FNAME TEXT NOT NULL, PNAME TEXT," +
				" BNAME TEXT, CP INTEGER, POS INTEGER, SZ INTEGER, TM INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The writable database is opened once and cached; it is opened again after close().
	 */
	public SQLiteDatabase getRDB() {
		if (read_db == null || !read_db.isOpen())
			read_db = getWritableDatabase();

		return read_db;
	}

	private int getID(String sql, String[] params) {
		int res = -1;
		Cursor c = getRDB().rawQuery(sql, params);
		if (c.moveToNext())
			res = c.getInt(0);
		c.close();
		return res;
	}

	/**
	 * The book read last before the open one (the last one read when none is open), or -1.
	 */
	public int getPrevBookID() {
		return getID("SELECT _id FROM " + RECENTTABLE + " WHERE _id != ? ORDER BY TM DESC LIMIT 1",
				new String[] {Integer.toString(AlApp.main_book.book_idbase0)});
	}

	/**
	 * The book read last, or -1.
	 */
	public int getLastBookID() {
		return getID("SELECT _id FROM " + RECENTTABLE + " ORDER BY TM DESC LIMIT 1", null);
	}

	private DBBookInfo getBookInfo(String where, String param) {
		DBBookInfo res = null;
		Cursor c = getRDB().rawQuery("SELECT _id, FNAME, POS, TUNE, CP FROM " + RECENTTABLE + " WHERE " + where, new String[] {param});
		if (c.moveToNext()) {
			res = new DBBookInfo();
			res.id = c.getInt(0);
			res.fullName = c.getString(1);
			res.pos = c.getInt(2);
			res.tune = c.getInt(3);
			res.cp = c.getInt(4);
		}
		c.close();
		return res;
	}

	public DBBookInfo getBookInfo1(int id) {
		return getBookInfo("_id = ?", Integer.toString(id));
	}

	/**
	 * The saved state of the book opened by fullName, or null when it was never opened.
	 */
	public DBBookInfo getBookInfo0(String fullName) {
		return getBookInfo("FNAME = ?", fullName);
	}

	/**
	 * Progress and time of the last save, e.g. "25.00%, 2024-01-05 10:20", or null for a book
	 * never opened.
	 */
	public String getLastTimeFile(String fileName) {
		String res = null;
		Cursor c = getRDB().rawQuery("SELECT POS, SZ, TM FROM " + RECENTTABLE + " WHERE FNAME = ?", new String[] {fileName});
		if (c.moveToNext()) {
			Time tm = new Time(Time.getCurrentTimezone());
			tm.set(c.getLong(2));
			// Time.month is 0-based, hence the + 1.
			res = String.format("%.2f%%, %04d-%02d-%02d %02d:%02d", c.getInt(1) > 0 ? c.getInt(0) * 100.0f / c.getInt(1) : 0.0f,
					tm.year, tm.month + 1, tm.monthDay, tm.hour, tm.minute);
		}
		c.close();
		return res;
	}

	/**
	 * Columns: 0 _id, 1 name, 2 time, 3 position, 4 size, 5 display name; the last read first.
	 */
	public Cursor getRecentCursor(boolean all) {
		return getRDB().rawQuery("SELECT _id, FNAME, TM, POS, SZ, PNAME FROM " + RECENTTABLE + " ORDER BY TM DESC" + (all ? "" : ADD_LIMIT0), null);
	}

	/**
	 * The id is cut to int; true only when exactly one row was removed.
	 */
	public boolean RecentdelDeletedNum(long id) {
		return getRDB().delete(RECENTTABLE, "_id = ?", new String[] {Integer.toString((int) id)}) == 1;
	}

	/**
	 * Removes the rows whose file is gone. Text after ':' is dropped before the check, so
	 * "/sd/a.zip:/x.fb2" checks "/sd/a.zip".
	 */
	public void RecentdelDeleted() {
		ArrayList<String> ids = new ArrayList<String>();
		Cursor c = getRecentCursor(true);
		while (c.moveToNext()) {
			String f = c.getString(1);
			if (f.indexOf(':') != -1)
				f = f.substring(0, f.indexOf(':'));
			if (!new File(f).exists())
				ids.add(Integer.toString(c.getInt(0)));
		}
		c.close();

		for (String id : ids)
			getRDB().delete(RECENTTABLE, "_id = ?", new String[] {id});
	}

	public void RecentAllDeleted() {
		getRDB().delete(RECENTTABLE, null, null);
	}

	public int saveFileInfo01(int id, String name, int pos, int tune, int cp, int size) {
		return saveNeedFileInfo1(id, name, null, pos, tune, cp, size);
	}

	/**
	 * Updates row id, or with id -1 the row of name, and stamps it with the current time; a book
	 * without a row gets a new one. A null pname keeps the stored display name. Returns the row id,
	 * or -1 when the insert fails.
	 */
	public int saveNeedFileInfo1(int id, String name, String pname, int pos, int tune, int cp, int size) {
		if (id == -1) {
			DBBookInfo bi = getBookInfo0(name);
			if (bi != null)
				id = bi.id;
		}

		ContentValues vl = new ContentValues();
		vl.put("FNAME", name);
		if (pname != null)
			vl.put("PNAME", pname);
		vl.put("POS", pos);
		vl.put("TUNE", tune);
		vl.put("CP", cp);
		vl.put("SZ", size);
		vl.put("TM", System.currentTimeMillis());

		if (id != -1 && getRDB().update(RECENTTABLE, vl, "_id = ?", new String[] {Integer.toString(id)}) == 1)
			return id;

		return (int) getRDB().insert(RECENTTABLE, null, vl);
	}

	/**
	 * Columns as FavorDB copies them: 2 bookmark text, 3 position, 4 size, 5 time, 6 code page,
	 * 7 display name, 8 file name.
	 */
	public Cursor getOldBmk() {
		return getRDB().rawQuery("SELECT _id, FNAME, BNAME, POS, SZ, TM, CP, PNAME, FNAME FROM " + OLDBMKTABLE, null);
	}
}
