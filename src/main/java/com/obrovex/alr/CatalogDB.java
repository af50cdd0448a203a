/*
 * Keeps a catalog browser's position and filters and runs its queries against a SQLite file stored
 * under the library path. The screen, letter key, selected names and filters live in public
 * fields. writeState saves them to row id 1 of libstate, and readState loads them back. The
 * getPresent* methods set noFlet before a branch is entered. The getCursorNN methods then read
 * state, flet_first, name_one, name_two and the getWhere filter clause, and put their result in
 * the shared cursor field. When a level has nothing to choose from, they also step state up or
 * down and call the neighbouring level, guided by movedown.
 */
package com.obrovex.alr;

import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.obrovex.formats.AlBookScan;
import com.obrovex.formats.AlGenre;
import com.obrovex.formats.AlScan;
import com.reader.implement.R;

public class CatalogDB extends SQLiteOpenHelper {
	public  static long DBMAGIC = 197418122L;

	/**
	 * getPresentAuthor, getPresentSeries and getPresentTitles turn on noFlet only when the
	 * distinct count is below this limit and option bit 0x100 is clear.
	 */
	private static final int MAX_FLET = 16384;

	/**
	 * Sets the direction for skipped levels: true moves to the next deeper screen, false moves
	 * back toward the first screen.
	 */
	public	boolean movedown = false;
	public 	int     state = 0;
	/**
	 * Letter key that the letter-level queries compare with the low 16 bits of flet_author,
	 * flet_series or flet_title.
	 */
	public	int		flet_first = 0;
	/**
	 * Holds the chosen author on author screens, or the chosen series name when getCursor13 runs.
	 */
	public  String  name_one = null;
	public	String	name_two = null;
	
	public	String	filterLang = null;
	public	int		filterGanre = 0;
	/**
	 * filterBeNew selects a recency window from 1 to 4, and 0 means no window; getWhere ignores
	 * any other value.
	 */
	public  int     filterBeNew = 0, filterNew = 0;
	public  String  filterText = null;
	/**
	 * The normalized form of filterText from AlBookScan.getDBStr; getWhere puts it into the LIKE
	 * patterns, while filterText is the raw text shown and saved.
	 */
	private String  filterTextReal = null;
	/**
	 * noFlet skips the letter screen of a branch; async is only restored from libstate here.
	 */
	public  boolean noFlet = false, async = false;
	/**
	 * A value of -1 means no year filter; getWhere applies the filter only for values of 0 or
	 * more.
	 */
	public  int     filterYear = -1;
	
	private static final String FSECT = " \u2022 ";
	
	/**
	 * Holds the result of the latest getCursorNN call; most of them set it to null when the query
	 * throws.
	 */
	public	Cursor  cursor = null;

	/**
	 * Set when libstate has no row or reading it fails.
	 */
	public	boolean isErrorIdent = false;
	/**
	 * Loaded from the rst column of libstate by readState.
	 */
	public  long 	baseDate = 0;

	/**
	 * Opened on the first getRDB call and reused for both reads and writes.
	 */
	private SQLiteDatabase read_db = null;
	private SQLiteStatement writeStmt = null;

	
	/**
	 * Screens are numbered by branch: authors 1 to 4, series 17 to 19, titles 33 to 34. The skip
	 * code relies on this, so state -= 17 from 17, or state -= 33 from 33, lands on SCREEN_FIRST
	 * (0).
	 */
	public final static int SCREEN_NODB = 255;
	public final static int SCREEN_FIRST = 00;

	public final static int SCREEN_AUTHOR_LETTER = 01;
	public final static int SCREEN_AUTHOR_LIST = 02;
	public final static int SCREEN_AUTHOR_SERIES = 03;	
	public final static int SCREEN_AUTHOR_BOOKS = 04;

	public final static int SCREEN_SERIES_LETTER = 17;
	public final static int SCREEN_SERIES_LIST = 18;
	public final static int SCREEN_SERIES_BOOKS = 19;

	public final static int SCREEN_TITLE_LETTER = 33;
	public final static int SCREEN_TITLE_BOOKS = 34;

	public final static String LIBRARYNAME = "/catalogAR.db";

	/**
	 * Returns navigation and filters to the first screen with no filter; filterBeNew and async
	 * keep their values.
	 */
	void init2NULL() {
		state = 0;
		flet_first = 0;
		name_one = null;
		name_two = null;
		filterLang = null;
		filterGanre = 0;
		filterNew = 0;
		filterText = filterTextReal = null;
		filterYear = -1;		
		noFlet = false;
	}

	/**
	 * The wrapped context makes openOrCreateDatabase open the absolute path from PrefManager with
	 * CREATE_IF_NECESSARY, instead of a file in the app's database folder. No schema is created,
	 * so the queries below rely on libstate and listall already being in the file; their
	 * exceptions are caught and printed.
	 */
	public CatalogDB() { 
		super(new ContextWrapper(AlApp.main_context) {
			 
				@Override
				public SQLiteDatabase openOrCreateDatabase(String name,int mode, SQLiteDatabase.CursorFactory factory) {
					SQLiteDatabase result = null;
					result = SQLiteDatabase.openDatabase(
							 PrefManager.getLibraryDBPath() + LIBRARYNAME, null,
							 SQLiteDatabase.CREATE_IF_NECESSARY);
					return result;

				}
			 }, PrefManager.getLibraryDBPath() + LIBRARYNAME, null, 1);		
	}

	/**
	 * The int argument is ignored; the path goes straight to SQLiteOpenHelper without the wrapper.
	 */
	public CatalogDB(int i) { 
		super(AlApp.main_context, PrefManager.getLibraryDBPath() + LIBRARYNAME, null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public SQLiteDatabase getRDB() {
		if (read_db == null) {
			read_db = this.getWritableDatabase();
		}
		
		return read_db;
	}
	
	/**
	 * Compiles the UPDATE once and reuses it. Null or empty strings are stored as "", any negative
	 * year as -1, and noFlet as 1 or 0 in the ver column. Only row id 1 is touched, so with no
	 * such row nothing is stored. Failures are printed, not thrown.
	 */
	public void writeState() {
		try {
			if (writeStmt == null) {
				SQLiteDatabase db = getRDB();
				if (db != null) 
					writeStmt =  db.compileStatement("UPDATE libstate SET state = ?, flet_first = ?, name_one = ?, name_two = ?, benew = ?, ganre = ?, lang = ?, filter = ?, yr = ?,ver = ? WHERE id = 1");
			}

			if (writeStmt != null) {
				writeStmt.bindLong(1, state);
				writeStmt.bindLong(2, flet_first);
				writeStmt.bindString(3, (name_one != null && name_one.length() > 0) ? name_one : "");
				writeStmt.bindString(4, (name_two != null && name_two.length() > 0) ? name_two : "");
				writeStmt.bindLong(5, filterBeNew);
				writeStmt.bindLong(6, filterGanre);
				writeStmt.bindString(7, (filterLang != null && filterLang.length() > 0) ? filterLang : "");
				
				writeStmt.bindString(8, (filterText != null && filterText.length() > 0) ? filterText : "");

				writeStmt.bindLong(9, filterYear >= 0 ? filterYear : -1L);
				
				writeStmt.bindLong(10, noFlet ? 1 : 0);
				
				writeStmt.execute();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void readState() {
		baseDate = 0;
		try {
			SQLiteDatabase db = getRDB();

			if (db != null) {
				// Column indexes below follow this select list: 0 state, 1 flet_first, 2 name_one,
				// 3 name_two, 4 benew, 5 async, 6 ganre, 7 lang, 8 filter, 9 ver, 10 rst, 11 yr.
				Cursor c = db.rawQuery("select state,flet_first,name_one,name_two,benew,async,ganre,lang,filter,ver,rst,yr from libstate ", null);
				
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					
					// baseDate is taken before the screen check, so it is loaded even when the
					// saved screen is rejected.
					baseDate = c.getLong(10);

					// only a known screen restores the saved state
					switch (c.getInt(0)) {
						 case CatalogDB.SCREEN_FIRST:
						 case CatalogDB.SCREEN_AUTHOR_LETTER:
						 case CatalogDB.SCREEN_AUTHOR_LIST:
						 case CatalogDB.SCREEN_AUTHOR_SERIES:
						 case CatalogDB.SCREEN_AUTHOR_BOOKS:
						 case CatalogDB.SCREEN_SERIES_LETTER:
						 case CatalogDB.SCREEN_SERIES_LIST:
						 case CatalogDB.SCREEN_SERIES_BOOKS:
						 case CatalogDB.SCREEN_TITLE_LETTER:
						 case CatalogDB.SCREEN_TITLE_BOOKS:
							 state = c.getInt(0);
							 filterGanre = c.getInt(6);
	
							String t2 = c.getString(7);
							// Empty strings, which writeState uses for null, leave the current
							// field value in place rather than clearing it.
							if (t2 != null && t2.length() > 0) {
								filterLang = t2;
							}
							
							String t3 = c.getString(8);
							if (t3 != null && t3.length() > 0) {
								// Restores filterText through makeFilterTextReal, so a saved text
								// whose normalized form is one character or less is cleared.
								makeFilterTextReal(t3,true);
							}
							
							String t0 = c.getString(2);
							if (t0 != null && t0.length() > 0) {
								name_one = t0;
							}
	
							String t1 = c.getString(3);
							if (t1 != null && t1.length() > 0) {
								name_two = t1;
							}
	
							flet_first = c.getInt(1);
	
	
							// noFlet is restored only if it was saved as 1 and option bit 0x100 is
							// still clear now.
							noFlet = (c.getInt(9) == 1) && ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x100) == 0); 
							async = c.getInt(5) != 0;
	
							filterBeNew = c.getInt(4);
							// Out-of-range values fall back to no window; for example, a saved 7
							// becomes 0.
							if (filterBeNew < 0 || filterBeNew > 4)
								filterBeNew = 0;
							
							filterYear = c.getInt(11);
							if (filterYear < -1)
								filterYear = -1;
							
							break;
						default:
							init2NULL();
							break;
					}
				} else {
					// Only the empty-table case sets the error flag; the fields keep their current
					// values.
					isErrorIdent = true;
				}
				if (c != null)
					c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isErrorIdent = true;
			// Any exception, such as a missing table, leaves the first screen with no filters.
			init2NULL();
		}
	}

	/**
	 * When the caller gives no flag, it comes from option bit 0x10.
	 */
	public boolean makeFilterTextReal(String str, boolean set) {
		return  makeFilterTextReal(str, set, (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x10) != 0);
	}
	/**
	 * Returns true only when the normalized text is longer than one character. With set, it stores
	 * both filterText and filterTextReal, or clears both; without set, it only checks the text.
	 */
	public boolean makeFilterTextReal(String str, boolean set, boolean first) {
		boolean result = false;
		if (str == null || str.length() <= 0) {
			if (set) {
				filterText = null;
				filterTextReal = null;
			}
			return result;
		}
		
		String real = AlBookScan.getDBStr(str, first);
		if (real.length() <= 1) {
			result = false;
			if (set) {
				filterText = null;
				filterTextReal = null;
			}			
		} else {
			result = true;			
			if (set) {
				filterText = str;
				filterTextReal = real;								
			}
		}

		return result;
	}
	
	/**
	 * Reads the filters of AlApp.main_library, not of this instance, and joins them in this order:
	 * language, genre, quoted text, year, recency window. Returns null when no filter is active.
	 * For example, lang "en" with year 2001 gives "en • 2001".
	 */
	public String getCurrentFiler() {
		StringBuilder cp = new StringBuilder();
		
		cp.setLength(0);
		if (AlApp.main_library.filterLang != null && AlApp.main_library.filterLang.length() > 0) {
			cp.append(AlApp.main_library.filterLang);
		}
		if (AlApp.main_library.filterGanre != 0) {
			if (cp.length() > 0)
				cp.append(FSECT);
			cp.append(AlGenre.getGanreName(AlApp.main_library.filterGanre));
		}
		if (AlApp.main_library.filterText != null && AlApp.main_library.filterText.length() > 0) {
			if (cp.length() > 0)
				cp.append(FSECT);
			cp.append("«" + AlApp.main_library.filterText + "»");
		}
		if (AlApp.main_library.filterYear != -1) {
			if (cp.length() > 0)
				cp.append(FSECT);
			cp.append(Integer.toString(AlApp.main_library.filterYear));
		}
		if (AlApp.main_library.filterBeNew > 0) {
			if (cp.length() > 0)
				cp.append(FSECT);

			switch (AlApp.main_library.filterBeNew) {
				case 1:
					cp.append(AlApp.main_resource.getString(R.string.filterlast7day));
					break;
				case 2:
					cp.append(AlApp.main_resource.getString(R.string.filterlast14day));
					break;
				case 3:
					cp.append(AlApp.main_resource.getString(R.string.filterlast31day));
					break;
				case 4:
					cp.append(AlApp.main_resource.getString(R.string.filterlast90day));
					break;
			}
		}

		if (cp.length() > 0)
			return cp.toString();
		else
			return null;
	}
	
	/**
	 * Removes every listall row that carries this rst and reports whether any row was removed.
	 */
	public boolean deleteFile(long key_rst) {
		int rdc = getRDB().delete("listall", "rst == " + Long.toString(key_rst), null);
		
		return  rdc > 0;		
	}

	/**
	 * Builds the filter conditions after a leading space. When first is true it adds "where", so
	 * the result can stand alone; otherwise it adds "AND", so it can follow an existing condition.
	 * With no filters it returns " ". For example, lang en and year 1999 with first false give "
	 * AND lang = 'en'  AND book_year = 1999".
	 */
	private String getWhere(boolean first) {
		StringBuilder str_sql = new StringBuilder();
		
		
		str_sql.setLength(0);
		str_sql.append(' ');
		if (filterLang != null && filterLang.length() > 0) {
			str_sql.append("lang = '");
			// Single quotes are doubled because the value is placed inside a quoted SQL literal.
			str_sql.append(filterLang.replace("'", "''"));
			str_sql.append("' ");
		}

		if (filterYear >= 0) {
			if (str_sql.length() > 1)
				str_sql.append(" AND ");
			
			str_sql.append("book_year = " + Integer.toString(filterYear));
		}
		
		if (filterGanre != 0) {
			if (str_sql.length() > 1)
				str_sql.append(" AND ");
			
			// Genre is a bit mask, so a row matches if it shares any bit with the filter.
			str_sql.append("(ganre & " + Integer.toString(filterGanre) + ") <> 0");
		}

		if (filterBeNew >= 1 && filterBeNew <=4) {
			if (str_sql.length() > 1)
				str_sql.append(" AND ");
			
			// The windows are 7, 14, 31 and 90 days in milliseconds: 604800000, 1209600000,
			// 2678400000 and 7776000000. dt is compared with the current time in milliseconds.
			switch (filterBeNew) {
				case 1:
					str_sql.append("(dt +  604800000 > " + Long.toString(System.currentTimeMillis()) + ") <> 0");
					break;
				case 2:
					str_sql.append("(dt + 1209600000 > " + Long.toString(System.currentTimeMillis()) + ") <> 0");
					break;
				case 3:
					str_sql.append("(dt + 2678400000 > " + Long.toString(System.currentTimeMillis()) + ") <> 0");
					break;
				case 4:
					str_sql.append("(dt + 7776000000 > " + Long.toString(System.currentTimeMillis()) + ") <> 0");
					break;
			}
		}
		
		// A row matches when the normalized text appears anywhere in the author, series or title
		// sort key.
		if (filterTextReal != null && filterText.length() > 0) {
			if (str_sql.length() > 1)
				str_sql.append(" AND ");
			
			String escaped = filterTextReal.replace("'", "''");
			str_sql.append("(author_sort LIKE '%");
			str_sql.append(escaped);
			str_sql.append("%' OR series_name_sort LIKE '%");
			str_sql.append(escaped);
			str_sql.append("%' OR title_sort LIKE '%");
			str_sql.append(escaped);
			str_sql.append("%' )");
		}
		if (first) {
			if (str_sql.length() > 1)
			str_sql.insert(1, "where ");
		} else
			if (str_sql.length() > 1)
			str_sql.insert(1, "AND ");
		
		return str_sql.toString();
	}

	/**
	 * First sets countEmptySeries to 1 if any filtered row has series_name '*'. Then the cursor
	 * gets the distinct author, series and title counts for the first screen.
	 */
	public void getCursor00() {
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				countEmptySeries = 0;
				Cursor cc = db.rawQuery("select count(series_name) from listall where series_name = '*' " + getWhere(false), null);
				if (cc != null && cc.getCount() == 1) {
					cc.moveToFirst();
					
					if (cc.getInt(0) > 0) {
						countEmptySeries = 1;
					}
				}
				if (cc != null)
					cc.close();
				cursor= db.rawQuery("select count(distinct author), count(distinct series_name), count(distinct title) from listall " + getWhere(true), null);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Is 0 or 1, as set by getCursor00.
	 */
	public int countEmptySeries = 0;
		
	/**
	 * Lists author letter keys with their author counts. With noFlet the level is skipped: going
	 * down moves to the author list, going up returns to the first screen.
	 */
	public void getCursor01() {
		if (noFlet) {
			if (movedown) {
				state++; 
				getCursor02();
			} else {
				state--;
				getCursor00(); 
			}
			return;
		}
		
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				cursor= db.rawQuery("select flet_author, count(distinct author) from listall " + getWhere(true) + " group by flet_author order by flet_author", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
	}
	
	/**
	 * With noFlet it lists all authors, ordered by letter key and then sort key; otherwise it
	 * lists only the authors under flet_first.
	 */
	public void getCursor02() {
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				if (noFlet) {
					cursor= db.rawQuery("select author, count(distinct rst) from listall " + getWhere(true) + " group by author order by flet_author, author_sort", null);
				} else {
					cursor= db.rawQuery("select author, count(distinct rst) from listall where (flet_author & 65535) = " + Integer.toString(flet_first) + " " + getWhere(false) + " group by author order by author_sort", null);
				}
				
				// If the only author is AlScan.NOT_VALUE, the level is skipped. Going down selects
				// it and opens its series; going up returns to the letter screen, which may itself
				// skip on to the first screen.
				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					if (cursor.getString(0).contentEquals(AlScan.NOT_VALUE)) {
						if (movedown) { 
							state++; 
							name_one = AlScan.NOT_VALUE; 
							cursor.close();
							getCursor03();
						} else {
							state--;
							cursor.close();
							getCursor01();
						}
					}
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
	}
	
	/**
	 * Lists the series of name_one with their book counts. A single NOT_VALUE series is skipped in
	 * the same way, either down to its books or back up to the author list.
	 */
	public void getCursor03() {
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				String args[] = {name_one};
				cursor = db.rawQuery("select series_name, count(distinct rst) from listall where author = ? " + getWhere(false) + " group by series_name order by series_name_sort", args); 

				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					if (cursor.getString(0).contentEquals(AlScan.NOT_VALUE)) {
						if (movedown) {
							state++; 
							name_two = AlScan.NOT_VALUE;
							cursor.close();
							getCursor04();
						} else {
							state--;
							cursor.close();
							getCursor02();
						}
					}
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
	}

	/**
	 * Lists the books of author name_one in series name_two, ordered by number in the series and
	 * then by title.
	 */
	public void getCursor04() {
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				String args[] = {name_one, name_two};
				cursor = db.rawQuery("select distinct title, series_num, file_name, file_type, file_size, rst, ganre, lang, book_year from listall  where author = ? AND series_name = ? " + getWhere(false)  + " order by series_num, title_sort", args);
			} 
		} catch (Exception e) {
			 e.printStackTrace();
			 cursor = null;
		}
	}


	/**
	 * Series branch letter screen. Rows whose letter key has low 16 bits equal to 42 are left out.
	 * When skipping upward, state -= 17 moves from 17 to the first screen.
	 */
	public void getCursor11() {
		if (noFlet) {
			if (movedown) {
				state++; 
				getCursor12();
			} else {
				state -= 17;
				getCursor00();
			}
			return;
		}

		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				cursor= db.rawQuery("select flet_series, count(distinct series_name) from listall where (flet_series & 65535) <> 42 " + getWhere(false) + " group by flet_series order by flet_series", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
	}

	/**
	 * Same exclusion as the letter screen; with noFlet it lists every series instead of only those
	 * under flet_first.
	 */
	public void getCursor12() {
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				if (noFlet) {
					cursor= db.rawQuery("select series_name, count(distinct rst) from listall where (flet_series & 65535) <> 42 " + getWhere(false) + " group by series_name order by flet_series, series_name_sort", null);
				} else {
					cursor= db.rawQuery("select series_name, count(distinct rst) from listall where (flet_series & 65535) = " + Integer.toString(flet_first) + " " + getWhere(false) + " group by series_name order by series_name_sort", null);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
	}

	/**
	 * Here name_one holds the series name; the columns match those of getCursor04.
	 */
	public void getCursor13() {
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				String args[] = {name_one};
				cursor = db.rawQuery("select distinct title, series_num, file_name, file_type, file_size, rst, ganre, lang, book_year from listall where series_name = ? " + getWhere(false) + " order by series_num, flet_title, title_sort", args);
			} 
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
	}
	
	
	/**
	 * When skipping upward, state -= 33 moves from 33 to the first screen.
	 */
	public void getCursor21() {
		if (noFlet) {
			if (movedown) {
				state++; 
				getCursor22();
			} else {
				state -= 33;
				getCursor00();
			}
			return;
		}

		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				cursor= db.rawQuery("select flet_title, count(distinct title) from listall " + getWhere(true) + " group by flet_title order by flet_title", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
	}

	/**
	 * A constant 0 takes the place of series_num, so the column layout matches getCursor04 and
	 * getCursor13.
	 */
	public void getCursor22() {
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				if (noFlet) {
					cursor= db.rawQuery("select distinct title, 0, file_name, file_type, file_size, rst, ganre, lang, book_year from listall " + getWhere(true) + " order by flet_title, title_sort", null);
				} else {
					cursor= db.rawQuery("select distinct title, 0, file_name, file_type, file_size, rst, ganre, lang, book_year from listall where (flet_title & 65535) = " + Integer.toString(flet_first) + " " + getWhere(false) + " order by flet_title, title_sort", null);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
	}

	/**
	 * Returns a new cursor of related authors that the caller must close, or null on failure. On
	 * the series list it gives the authors of seria_name. On an author's series it gives that
	 * series' other authors. On an author's books it gives the other authors of book rst. On any
	 * other screen it gives all authors of book rst.
	 */
	public Cursor getAnalizeAuthor(int rst, String seria_name) {
		Cursor c = null;
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				if (state == SCREEN_SERIES_LIST) {
					String args[] = {seria_name};
					c = db.rawQuery("select distinct flet_author, author from listall where (flet_author & 65535) <> 42 AND series_name = ? AND series_name <> '*' " + getWhere(false) + " order by flet_author, author_sort", args);
				} else if (state == SCREEN_AUTHOR_SERIES) {
					String args[] = {name_one, seria_name};
					c = db.rawQuery("select distinct flet_author, author from listall where (flet_author & 65535) <> 42 AND author <> ? AND series_name = ? AND series_name <> '*' " + getWhere(false) + " order by flet_author, author_sort", args);
				} else if (state == SCREEN_AUTHOR_BOOKS) {
					String args[] = {name_one};
					c = db.rawQuery("select distinct flet_author, author from listall where (flet_author & 65535) <> 42 AND author <> ? AND rst = " + Integer.toString(rst) + getWhere(false) + " order by flet_author, author_sort", args);
				} else {
					c = db.rawQuery("select distinct flet_author, author from listall where (flet_author & 65535) <> 42 AND rst = " + Integer.toString(rst) + getWhere(false) + " order by flet_author, author_sort", null);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return c;
	}

	/**
	 * Ignores the current filters, so every language in the catalog is listed.
	 */
	public Cursor getLangList() {
		Cursor c = null;
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				c = db.rawQuery("select distinct lang from listall order by lang", null);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return c;
	}
	
	public Cursor getYearList() {
		Cursor c = null;
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				c = db.rawQuery("select distinct book_year from listall order by book_year", null);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return c;
	}
	
	/**
	 * Returns null on the series list screen. Otherwise it gives the series in the same way as
	 * getAnalizeAuthor: the series itself, the other series of book rst, or all series of book
	 * rst.
	 */
	public Cursor getAnalizeSeries(int rst, String seria_name) {
		Cursor c = null;
		
		if (state == SCREEN_SERIES_LIST)
			return c;
		
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				if (state == SCREEN_AUTHOR_SERIES) {
					String args[] = {seria_name};
					c = db.rawQuery("select distinct flet_series, series_name from listall where (flet_series & 65535) <> 42 AND series_name = ? " + getWhere(false) + " order by flet_series, series_name_sort", args);
				} else 	if (state == SCREEN_SERIES_BOOKS) {
					String args[] = {name_one};
					c = db.rawQuery("select distinct flet_series, series_name from listall where (flet_series & 65535) <> 42 AND series_name <> ? AND rst = " + Integer.toString(rst) + getWhere(false) + " order by flet_series, series_name_sort", args);
				} else {
					c = db.rawQuery("select distinct flet_series, series_name from listall where (flet_series & 65535) <> 42 AND rst = " + Integer.toString(rst) + getWhere(false) + " order by flet_series, series_name_sort", null);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return c;
	}

	/**
	 * Counts filtered distinct authors and returns whether there are any. It also sets noFlet for
	 * the branch: for example, 500 authors with bit 0x100 clear gives true, while 20000 gives
	 * false.
	 */
	public boolean getPresentAuthor() {
		long ret = 0;
		
		noFlet = false;
		
		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				Cursor cc = db.rawQuery("select count(distinct author) from listall " + getWhere(true), null);
				
				if (cc != null && cc.getCount() > 0) {
					cc.moveToFirst();
					ret = cc.getLong(0);
					cc.close();
					noFlet = ret < MAX_FLET && (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x100) == 0;
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return  ret > 0;
	}

	public boolean getPresentSeries() {
		long ret = 0;
		
		noFlet = false;

		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				Cursor cc = db.rawQuery("select count(distinct series_name) from listall where (flet_series & 65535) <> 42 " + getWhere(false), null);
				
				if (cc != null && cc.getCount() > 0) {
					cc.moveToFirst();
					ret = cc.getLong(0);
					cc.close();
					noFlet = ret < MAX_FLET && (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x100) == 0;					
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return  ret > 0;
	}

	public boolean getPresentTitles() {
		long ret = 0;

		noFlet = false;

		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				Cursor cc = db.rawQuery("select count(distinct title) from listall " + getWhere(true), null);
				
				if (cc != null && cc.getCount() > 0) {
					cc.moveToFirst();
					ret = cc.getLong(0);
					cc.close();
					noFlet = ret < MAX_FLET && (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x100) == 0;					
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return  ret > 0;
	}
	
	/**
	 * Counts all listall rows with no filters applied and always leaves noFlet false.
	 */
	public long getPresentFilter() {
		long ret = 0;

		noFlet = false;

		try {
			SQLiteDatabase db = getRDB();
			if (db  != null) {
				Cursor cc = db.rawQuery("select count(*) from listall ", null);
				
				if (cc != null && cc.getCount() > 0) {
					cc.moveToFirst();
					ret = cc.getLong(0);
					cc.close();
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return  ret;
	}
	
}
