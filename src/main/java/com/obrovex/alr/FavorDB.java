/*
 * Keeps favourites, OPDS downloads, OPDS bookmarks and a stored OPDS name in one SQLite table,
 * FAVORLIST, told apart by the kind code in R1 (1 to 4). Per-book bookmarks go in BOOKMARKLIST,
 * and both tables live in favorAR.db under the library path. Public methods go through getRDB,
 * which opens one writable connection on first use and keeps it, while onCreate and onUpgrade work
 * on the database they are handed. DF holds local-time milliseconds, and callers must close the
 * cursors returned here.
 */
package com.obrovex.alr;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import com.reader.implement.R;

import java.io.File;

public class FavorDB extends SQLiteOpenHelper {
	/**
	 * Cached by getRDB; null until its first call.
	 */
	private SQLiteDatabase read_db = null;
	private static final Time bdlocaltime = new Time(Time.getCurrentTimezone());

	private final static int DB_VER = 5;

	public final static String FAVORNAME = "/favorAR.db";
    public final static String FAVORTABLE = "FAVORLIST";
	public final static String BMKTABLE = "BOOKMARKLIST";

	/**
	 * R1 kind codes for FAVORLIST rows: 1 favourite, 2 OPDS download, 3 OPDS bookmark, 4 OPDS
	 * name.
	 */
	private final static int FV_FAVOR = 1;
    private final static int FV_OPDSDOWNLOAD = FV_FAVOR + 1;
    private final static int FV_OPDSBOOKMARK = FV_OPDSDOWNLOAD + 1;
    private final static int FV_OPDSNAMES = FV_OPDSBOOKMARK + 1;

    public final static int BMKSORT_DATEDESC = 0;
	public final static int BMKSORT_DATEASC = BMKSORT_DATEDESC + 1;
	public final static int BMKSORT_POS = BMKSORT_DATEDESC + 2;
	public final static int BMKSORT_NAME = BMKSORT_DATEDESC + 3;

	/**
	 * Appended to list queries unless the caller asks for all rows.
	 */
	private final static String ADD_LIMIT0 = " LIMIT 512"; 
	
	 public FavorDB() {
		 // The wrapper sends every openOrCreateDatabase call on this context to the file at the
		 // full library path, creating it if needed.
		 super(new ContextWrapper(AlApp.main_context) {
	         @Override
	         public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
	        	 return SQLiteDatabase.openDatabase(PrefManager.getLibraryDBPath() + FAVORNAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
	         }
	     }, PrefManager.getLibraryDBPath() + FAVORNAME, null, DB_VER);
	        
	}
	 
	 public FavorDB(int j) {
		super(AlApp.main_context, PrefManager.getLibraryDBPath() + FAVORNAME, null, DB_VER);
	        
	}
	 
	/**
	 * For a new file, creates both tables, copies bookmarks from the older database and inserts an
	 * OPDS name row.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(
			    "CREATE TABLE " + FAVORTABLE + " (_ID " + 	"	INTEGER PRIMARY KEY," +
		     "FNAME " +	"	TEXT NOT NULL," +					// filename
		     "PNAME " +	"	TEXT NOT NULL," + 		    // text for show
		     "CP " +	"	INTEGER," +				
		     "POS " +		"	INTEGER," +
		     "SZ " +			"	INTEGER," +
		     "TM " +		"	INTEGER," +
		     "TP" +	 	"		INTEGER," +
		     "DF"	 +		"		INTEGER," +
		     "R1"	 +		"		INTEGER," +
		     "R2"	 +		"		TEXT," +
		     "R3"	 +		"		TEXT);");
		
		addBookmarkTable(db);
		
		copyOldBmk(db);
		correctOPDSName(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs each version step in turn. From 1 to 5: step 2 adds the bookmark table and copies
		// old bookmarks, step 3 corrects R1 in both tables, step 4 does nothing, and step 5
		// inserts the OPDS name row.
		int i = oldVersion;
		
		while (i < newVersion) {
			i++;
			switch (i) {
				case 2:
					addBookmarkTable(db);
					copyOldBmk(db);
					break;
					
				case 3:
					correctFavor(db);
					correctBookmark(db);
					break;
					
				case 5:
					correctOPDSName(db);
					break;
			}			
		}
	}
	
	private void correctFavor(SQLiteDatabase db) {
		// Marks every existing row as kind 1; a failure is logged and the upgrade goes on.
		try {
			db.execSQL("UPDATE " + FAVORTABLE + " SET R1 = 1;");
		} catch (Exception e) {
			Log.e("correct favor", "error");
			e.printStackTrace();
		}
	}
	
	private void correctBookmark(SQLiteDatabase db) {
		try {
			// Stores -(POS + 32) in R1, so a bookmark at POS 100 gets R1 = -132; errors are logged
			// and ignored.
			db.execSQL("UPDATE " + BMKTABLE + " SET R1 = ((POS + 32) * -1);");
		} catch (Exception e) {
			Log.e("correct bookmark", "error");
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts a kind-4 row whose FNAME is the keynetlib preference, or empty if that is null,
	 * without looking for an existing row.
	 */
	private void correctOPDSName(SQLiteDatabase db) {
		ContentValues vl = new ContentValues();
		String s = PrefManager.getString(R.string.keynetlib);
			vl.put("FNAME", s == null ? "" : s);
			vl.put("PNAME", "1");
			vl.put("R1", FV_OPDSNAMES);
		
		db.insert(FAVORTABLE, null, vl);
	}
	
	/**
	 * Returns FNAME of the first kind-4 row, or an empty string when there is none or the query
	 * fails.
	 */
	public String getOPDSName() {
		String s = "";
		
		try {
			String params [] = new String[1];
		    params[0] = Integer.toString(FV_OPDSNAMES);
		  
		    Cursor c = getRDB().rawQuery("SELECT FNAME FROM " + FAVORTABLE + " WHERE R1 = ?", params);
		  
		    if (c.moveToNext()) { 	
		    	s = c.getString(0);
		    }
		    
		    c.close(); 	
		}  catch (Exception e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * A found kind-4 row is updated in place; a failed lookup counts as not found and leads to an
	 * insert. A null name is stored as an empty string.
	 */
	public void setOPDSName(String cr) {
		boolean find = false;
		
		try {
			String params [] = new String[1];
		    params[0] = Integer.toString(FV_OPDSNAMES);
		  
		    Cursor c = getRDB().rawQuery("SELECT FNAME FROM " + FAVORTABLE + " WHERE R1 = ?", params);
		  
		    if (c.moveToNext()) { 	
		    	find = true;
		    }
		    
		    c.close(); 	
		}  catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			ContentValues vl = new ContentValues();
			vl.put("FNAME", cr == null ? "" : cr);
			vl.put("PNAME", "1");
			vl.put("R1", FV_OPDSNAMES);
			
			if (find)
				getRDB().update(FAVORTABLE, vl, "R1 = " + Integer.toString(FV_OPDSNAMES), null);
			else
				getRDB().insert(FAVORTABLE, null, vl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps columns 7, 8 and 2 of the older database's cursor to book name, file name and bookmark
	 * name. A row that fails to insert is logged and skipped, so the copy continues.
	 */
	private void copyOldBmk(SQLiteDatabase db) {
		try {
			Cursor c;
			c = AlApp.main_DB.getOldBmk();
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();

				do {
					try {
						saveBookmark(db, c.getString(7), c.getString(8), c.getString(2), c.getInt(6), c.getInt(3), c.getInt(4), c.getLong(5));	// cp, pos, sz, tm
					} catch (Exception e) {
						Log.e("clone bmk", "error insert");
						e.printStackTrace();
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e("clone bmk", "error all");
			e.printStackTrace();
		}
	}
	
	/**
	 * Every column is NOT NULL, so each insert must supply all of them; saveBookmark writes R1 as
	 * 0.
	 */
	private void addBookmarkTable(SQLiteDatabase db) {
		db.execSQL(
			    "CREATE TABLE " + BMKTABLE + " (_ID " + 	"	INTEGER PRIMARY KEY," +
		     "FNAME " +	"	TEXT NOT NULL," +					// filename
		     "PNAME " +	"	TEXT NOT NULL," + 		    // text for show
		     "BNAME" +	"	TEXT NOT NULL," +	
		     "CP " +	"	INTEGER NOT NULL," +				
		     "POS " +		"	INTEGER NOT NULL," +
		     "SZ " +			"	INTEGER NOT NULL," +
		     "DF"	 +		"		INTEGER NOT NULL," +
		     "R1"	 +		"		INTEGER NOT NULL);");
	}
	
	 /**
	  * Returns false if a kind-1 row already has this FNAME, otherwise inserts and returns true.
	  * DF is written as text, but the INTEGER column affinity stores it as a number, so ordering
	  * by DF stays numeric.
	  */
	 public boolean addFavor(String pname, String fname) {
		 SQLiteDatabase db = getRDB();
			
			String params [] = new String[2];
		    params[0] = fname;
		    params[1] = Integer.toString(FV_FAVOR);
		    
		    Cursor c = getRDB().rawQuery("SELECT COUNT(*) FROM " + FAVORTABLE + " WHERE FNAME = ? AND R1 = ?", params);
		    if (c.getCount() > 0)
			    while (c.moveToNext()) {
			    	if (c.getInt(0) > 0) {
			    		c.close();
			    		return false;
			    	}
			    }
		    
		    if (c != null)
		    	c.close();
		 
		 
		 
		    ContentValues vl = new ContentValues();
		    bdlocaltime.setToNow();
		    String dt = Long.toString(bdlocaltime.toMillis(true));
	   
		    vl.put("FNAME", fname);
		    vl.put("PNAME", pname);
		    vl.put("DF", dt);
		    vl.put("R1", FV_FAVOR);
		    
		    db.insert(FAVORTABLE, null, vl);
		    
		    return true;
	 }
	 
	 /**
	  * The same duplicate check and insert as addFavor, for kind 2.
	  */
	 public boolean addDownLoads(String pname, String fname) {
		 SQLiteDatabase db = getRDB();
			
			String params [] = new String[2];
		    params[0] = fname;
		    params[1] = Integer.toString(FV_OPDSDOWNLOAD);
		    
		    Cursor c = getRDB().rawQuery("SELECT COUNT(*) FROM " + FAVORTABLE + " WHERE FNAME = ? AND R1 = ?", params);
		    if (c.getCount() > 0)
			    while (c.moveToNext()) {
			    	if (c.getInt(0) > 0) {
			    		c.close();
			    		return false;
			    	}
			    }
		    
		    if (c != null)
		    	c.close();
		 
		 
		 
		    ContentValues vl = new ContentValues();
		    bdlocaltime.setToNow();
		    String dt = Long.toString(bdlocaltime.toMillis(true));
	   
		    vl.put("FNAME", fname);
		    vl.put("PNAME", pname);
		    vl.put("DF", dt);
		    vl.put("R1", FV_OPDSDOWNLOAD);
		    
		    db.insert(FAVORTABLE, null, vl);
		    
		    return true;
	 }
	 
	 /**
	  * Inserts with no duplicate check and always returns true. FNAME holds the OPDS key that
	  * getOPDSBookmarkCursor filters on, and R2 holds the link.
	  */
	 public boolean addOPDSBookmark(String fname, String pname, String link) {
		 SQLiteDatabase db = getRDB();
		 
		    ContentValues vl = new ContentValues();
			    bdlocaltime.setToNow();
			    String dt = Long.toString(bdlocaltime.toMillis(true));
		   
			    vl.put("FNAME", fname);
			    vl.put("PNAME", pname);
			    vl.put("R2", link);
			    vl.put("DF", dt);
			    vl.put("R1", FV_OPDSBOOKMARK);
			    
			    db.insert(FAVORTABLE, null, vl);
			    
			    return true;
	 }

		/**
		 * Renames a row of any kind by its _ID.
		 */
		public void FavorRenameNum(int num, String s) {
			SQLiteDatabase db = getRDB();

			ContentValues vl = new ContentValues();

		    vl.put("PNAME", s);
			db.update(FAVORTABLE, vl, "_ID = " + Integer.toString(num), null);
			
			return;
					
		}
		
	     /**
	      * getWritableDatabase runs onCreate or onUpgrade when needed, so the first call may
	      * create or migrate the file.
	      */
	     public SQLiteDatabase getRDB() {
	    	 if (read_db == null) {
	    		 read_db = getWritableDatabase();
	    	 }
	    	 
	    	 return read_db;
	     }
	     
	     
	     /**
	      * Columns are _id, FNAME, PNAME and DF, newest first, with at most 512 rows unless all is
	      * true.
	      */
	     public Cursor getFavorCursor(boolean all) {
		    	String adv = "";
		    	if (!all)
		    		adv = ADD_LIMIT0;

			    String params [] = new String[1];
			    params[0] = Integer.toString(FV_FAVOR);
			    
			    return getRDB().rawQuery("SELECT _id, FNAME, PNAME, DF" + " FROM " + FAVORTABLE + " WHERE R1 = ?" + " ORDER BY DF" + " DESC" + adv, params);
		    }

	     /**
	      * Kind-3 rows for one OPDS key, capped at 256 unless all is true; column 4 is the link.
	      */
	     public Cursor getOPDSBookmarkCursor(String opds, boolean all) {
	    	 	String adv = "";
	    	 	if (!all)
	    	 		adv = " LIMIT 256";
	    	 
		    	String params [] = new String[2];
			    params[0] = Integer.toString(FV_OPDSBOOKMARK);
			    params[1] = opds;
			    
			    return getRDB().rawQuery("SELECT _id, FNAME, PNAME, DF, R2" + " FROM " + FAVORTABLE + " WHERE R1 = ?" + " AND FNAME = ?"+ " ORDER BY DF" + " DESC" + adv, params);
		    }
	     public Cursor getDownloadsCursor(boolean all) {
	    	String adv = "";
		    	if (!all)
		    		adv = ADD_LIMIT0;

			    String params [] = new String[1];
			    params[0] = Integer.toString(FV_OPDSDOWNLOAD);
			    
			    return getRDB().rawQuery("SELECT _id, FNAME, PNAME, DF" + " FROM " + FAVORTABLE + " WHERE R1 = ?" + " ORDER BY DF" + " DESC" + adv, params);
		    }
	     
	     /**
	      * Returns 0 when the query fails.
	      */
	     public int getFavorCursorCount() {
	    	 int res = 0;
	    	 try {
	    		 String params [] = new String[1];
				 params[0] = Integer.toString(FV_FAVOR);
	    		 Cursor c = getRDB().rawQuery("SELECT COUNT(*) FROM " + FAVORTABLE + " WHERE R1 = ?", params);
	    		 
	    		 while (c.moveToNext()) {
	    			 res = c.getInt(0);
	    		 }
	    		 c.close();
	    	 }  catch (Exception e) {
	    	}
 		    return res;
	     }
	     
	     
	     /**
	      * The id is narrowed to int; returns true only when exactly one row was deleted.
	      */
	     public boolean FavordelDeletedNum(long id) {

	    	 if (getRDB().delete(FAVORTABLE, "_id = " + Integer.toString((int)id), null) == 1) {
	    		return true; 
	    	 }
	    	 
	    	 return false;
	     }
	    
	     
	     public void favorAllDeleted() {
	    	 getRDB().delete(FAVORTABLE, "_ID != -1 AND R1 = 1", null);
	     }
	     
	     /**
	      * Deletes favourites whose file is gone, checking the FNAME text before the first ':', so
	      * "/books/a.fb2:3" is tested as "/books/a.fb2". After each deletion the cursor is closed
	      * and the query restarts, so no scan continues over a changed table. The loop ends after
	      * a pass that deletes nothing.
	      */
	     public void favordelDeleted() {
		    LabTop1:	
		    while (true) {
		    		Cursor ctm = getFavorCursor(true);
		    		while (ctm != null && ctm.moveToNext()) {
		    			int iid = ctm.getInt(0);
		    			String ic = ctm.getString(1);
		    			
		    			if (ic.indexOf(':') != -1) {
		    				ic = ic.substring(0, ic.indexOf(':'));
		    			}
		    			    
		    			if (!new File(ic).exists())
		    				if (getRDB().delete(FAVORTABLE, "R1 = 1 AND _id = " + Integer.toString(iid), null) == 1) {
		    					if (ctm != null)
		    						ctm.close();
		    					continue LabTop1;
		    				}
		    		}
		    		if (ctm != null)
		    			ctm.close();
		    		break;
		    	}

		   
	     }
	     
	     
	     /**
	      * The same missing-file cleanup as favordelDeleted, for kind-2 rows.
	      */
	     public void opdsDownLoaddelDeleted() {
		    LabTop1:	
		    while (true) {
		    		Cursor ctm = getDownloadsCursor(true);
		    		while (ctm != null && ctm.moveToNext()) {
		    			int iid = ctm.getInt(0);
		    			String ic = ctm.getString(1);
		    			
		    			if (ic.indexOf(':') != -1) {
		    				ic = ic.substring(0, ic.indexOf(':'));
		    			}
		    			    
		    			if (!new File(ic).exists())
		    				if (getRDB().delete(FAVORTABLE, "R1 = 2 AND _id = " + Integer.toString(iid), null) == 1) {
		    					if (ctm != null)
		    						ctm.close();
		    					continue LabTop1;
		    				}
		    		}
		    		if (ctm != null)
		    			ctm.close();
		    		break;
		    	}

	     }
	     
	     /**
	      * Counts the rows of getBookmarkGlobalCursor, returning 0 when it is empty.
	      */
	     public int getBookmarkCursorCount0(String fname) {
	    	 int res = 0;
	    	 Cursor c = getBookmarkGlobalCursor();
	    	 
	    	 if ((c != null) && (c.moveToNext())) {
    			res = c.getCount();
	    	 }
	    	 
	    	 if (c != null) {
	    		 c.close();
	    	 }
	    	 
	    	 return res;
	     }
	     
	     
	     /**
	      * One row for each distinct pair of book name and file name, with a constant 0 in columns
	      * 0 and 3.
	      */
	     public Cursor getBookmarkGlobalCursor() { 
	    	String params [] = new String[0];
	    	
	    	return getRDB().rawQuery("SELECT distinct 0, PNAME, FNAME, 0 FROM " + BMKTABLE +" ORDER BY DF" + " DESC", params);	    	
	     }
	     
	    /**
	     * BMKSORT_DATEDESC and any unknown stype fall through to newest first; at most 512 rows
	     * unless all is true.
	     */
	    public Cursor getBookmarkCursor(boolean all, String fname, int stype) { 
	    	String adv = "";
	    	if (!all)
	    		adv = ADD_LIMIT0;
	    	
	    	String params [] = new String[1];
		    params[0] = fname;
		    switch (stype) {
		    	case BMKSORT_DATEASC:
				    return getRDB().rawQuery("SELECT _id, BNAME, DF, POS, SZ" + " FROM " + BMKTABLE +" WHERE FNAME = ? ORDER BY DF" + " ASC" + adv, params);
		    	case BMKSORT_NAME:
				    return getRDB().rawQuery("SELECT _id, BNAME, DF, POS, SZ" + " FROM " + BMKTABLE +" WHERE FNAME = ? ORDER BY BNAME" + " ASC" + adv, params);
		    	case BMKSORT_POS:
				    return getRDB().rawQuery("SELECT _id, BNAME, DF, POS, SZ" + " FROM " + BMKTABLE +" WHERE FNAME = ? ORDER BY POS" + " ASC" + adv, params);
		    	default:
				    return getRDB().rawQuery("SELECT _id, BNAME, DF, POS, SZ" + " FROM " + BMKTABLE +" WHERE FNAME = ? ORDER BY DF" + " DESC" + adv, params);
		    }
	    }
	     

	     public boolean BookmarkdelDeletedNum(long id) {

	    	 if (getRDB().delete(BMKTABLE, "_id = " + Integer.toString((int)id), null) == 1) {
	    		return true; 
	    	 }
	    	 
	    	 return false;
	     }
	    	 

	     /**
	      * Returns true if at least one bookmark of the file was removed.
	      */
	     public boolean delBookmarkAll(String fname) {
	    	 String whereClause = "FNAME =  ? "; 
	    	 String whereArgs[] = {fname}; 
	    	 
	    	 
	         if (getRDB().delete(BMKTABLE, whereClause, whereArgs) >= 1) {
	        	 return true; 
	         } 
	    	 
	    	 return false;
	     }
	     
		 /**
		  * Stamps the bookmark with the current time and writes through the cached connection.
		  */
		 public boolean saveBookmark(String pname, String fname, String bname, int cp, int bpos, int bsz) {
			    bdlocaltime.setToNow();
			    long dt = bdlocaltime.toMillis(true);
			    
  			    return saveBookmark(getRDB(), pname, fname, bname, cp, bpos, bsz, dt);
		 }
		 
		 /**
		  * Takes the database as a parameter so copyOldBmk can write through the database being
		  * created or upgraded; always returns true.
		  */
		 private boolean saveBookmark(SQLiteDatabase db, String pname, String fname, String bname, int cp, int bpos, int bsz, long dt) {
			 ContentValues vl = new ContentValues();
			 
			    vl.put("PNAME", pname);
			    vl.put("FNAME", fname);
			    vl.put("BNAME", bname);
			    vl.put("R1", 0);
			    vl.put("POS", bpos);
			    vl.put("CP", cp);
			    vl.put("DF", dt);
			    vl.put("SZ", bsz);
			    
			    db.insert(BMKTABLE, null, vl);
			    
			    return true;
		 }
}
