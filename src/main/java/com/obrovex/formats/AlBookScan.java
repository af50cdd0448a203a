/*
 * Scans e-book files, including entries inside ZIP archives, and pulls out title, authors, series,
 * language, year, genres and cover through one reused scanner object per format. scanFile handles
 * one file, optionally given as "archive:entry", and leaves the result in ActiveFile and
 * ActiveFormat for the getters to read. scanDirectory, entered with top1 true, loads author
 * aliases and options, recreates the SQLite catalog and its insert statement, and then walks
 * folders recursively. Each recognised file goes to a scanFileXXX method whose writeResult inserts
 * rows in batched transactions. At the end it commits, builds indexes and closes everything.
 */
package com.obrovex.formats;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.Task;
import com.obrovex.enjine.AlFileList;
import com.obrovex.enjine.AlFiles;
import com.obrovex.enjine.FBypass;
import com.obrovex.enjine.FEPUB;
import com.obrovex.enjine.FFB3;
import com.obrovex.enjine.FMOBI;
import com.obrovex.enjine.FPDB;
import com.obrovex.enjine.FZip;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Instances are stateful: the counters, the open database, the statement, the log stream and the
 * active file and format are fields shared by the whole recursive scan, so one scan runs per
 * instance at a time.
 */
@SuppressLint("DefaultLocale")
public class AlBookScan {

    /**
     * These codes are compared with ActiveFormat.ident in writeResult and stored in the file_type
     * column; writeResult only counts and writes books whose ident is one of the nine values
     * listed here.
     */
    public static final int TYPE_FB2 = 1;
    public static final int TYPE_EPUB = 2;
    public static final int TYPE_MOBI = 3;
    public static final int TYPE_TEXT = 4;
    public static final int TYPE_OFFICE = 5;
    public static final int TYPE_WEB = 6;
    public static final int TYPE_TCR = 7;
    public static final int TYPE_FB3 = 8;
    public static final int TYPE_OTHER = 11;


    /**
     * An alias whose value is exactly this string marks the author for removal instead of
     * renaming; writeResult handles it.
     */
    private static final String VALUE_FOR_DELETE = "-";
    private static final String PATH_ROOT = "/";

    /**
     * Minimum gap in milliseconds between progress messages sent to the Task during a directory
     * scan.
     */
    private static final long TIME_REPORT = 800;

    /**
     * Scratch buffer shared by the three static string helpers below; each of them clears it first
     * and returns a new String copied from it.
     */
    private static StringBuilder sdst = new StringBuilder();

    /**
     * One scanner per format, reused for every file; the scanFileXXX methods point ActiveFormat at
     * one of them and call reset before opening, so values from the previous book are not carried
     * over.
     */
    SFB3 fb3_scaner = new SFB3();
    SFB2 fb2_scaner = new SFB2();
    SEPUB epub_scaner = new SEPUB();
    SMOBI mobi_scaner = new SMOBI();
    SOtherBook other_scaner = new SOtherBook();

    /**
     * Holds the start time while a top-level scan runs, and the elapsed milliseconds once it has
     * finished.
     */
    private long time_scan = 0;
    /**
     * Time of the last progress report, advanced in steps of TIME_REPORT.
     */
    private long time_report = 0;
    /**
     * One file object is kept and repointed with resetNewFile for each plain file instead of being
     * recreated; it is closed before scanFile starts and at the end of a top-level scan.
     */
    private AlFiles ActiveFile = null;
    private AlScan ActiveFormat = null;
    /**
     * countFiles counts every readable, non-hidden regular file seen, countBooks the books
     * accepted by writeResult, and countError failed or empty files.
     */
    private int countFiles = 0;
    private int countBooks = 0;
    private int countError = 0;

    /**
     * Option flags decoded from one preference bitmask in readUseParameters.
     */
    private boolean useNoMedia = false;
    private boolean useCirillicUp = false;
    private boolean usePublishSeries = false;
    private boolean useNoENArticle = false;
    private boolean useUpperCase = false;

    /**
     * Progress format string, loaded from resources on the first top-level scan and cached.
     */
    private String report_fmt = null;

    /**
     * Decodes the user options bitmask, for example 0x28 turns on useNoMedia (0x20) and
     * useCirillicUp (0x08) only. Clearing fletSort_init makes getFLetSort rebuild its table on the
     * next call, so a changed Cyrillic-first setting takes effect.
     */
    private void readUseParameters () {
        int rrr =  PrefManager.getInt(R.string.keyoptuser_custom2);
        useNoMedia = (rrr & 0x20) != 0;
        useCirillicUp = (rrr & 0x08) != 0;
        usePublishSeries = (rrr & 0x04) != 0;
        useNoENArticle = (rrr & 0x10) != 0;
        useUpperCase = (rrr & 0x40) != 0;

        fletSort_init = false;
    }

    /**
     * Scans one file for display without writing to the catalog (write1 false). Only the part
     * before the first ':' names the disk file; the whole string goes to scanFileZIP to pick an
     * entry. Returns false when that file is missing, not a readable regular file, or a
     * MOBI-family file fails the PDB check. Other parse failures and unknown extensions still
     * return true, and in the unknown case ActiveFormat stays null, so the getters return null.
     */
    public boolean scanFile(String filename, boolean fullOpen) {
        readUseParameters();

        // The previous file is closed and both references are cleared before any early return, so
        // a failed call leaves no stale metadata for the getters.
        if (ActiveFile != null)
            ActiveFile.closeFile();
        ActiveFile = null;
        ActiveFormat = null;

        // For "/sdcard/books.zip:inner/a.fb2" the disk file is "/sdcard/books.zip"; without a ':'
        // the whole string is used.
        int i = filename.indexOf(':');
        String name = i == -1 ? filename : filename.substring(0, i);

        File fl = new File(name);
        if (!fl.exists() || !fl.isFile() || !fl.canRead())
            return false;

        // Lower-casing is only for the extension tests; fl keeps the original case for opening.
        name = name.toLowerCase();

        // Archives receive the full filename, entry part included, so scanFileZIP can locate the
        // requested entry.
        if (name.endsWith(".fbz") || name.endsWith(".zip"))  {
            if (ActiveFile == null)
                ActiveFile = new FBypass(fl.getAbsolutePath(), null);
            else
                ActiveFile.resetNewFile(fl.getAbsolutePath(), null, null);

            scanFileZIP(ActiveFile, filename, fullOpen);
        } else if (name.endsWith(".fb2")) {
            if (ActiveFile == null)
                ActiveFile = new FBypass(fl.getAbsolutePath(), null);
            else
                ActiveFile.resetNewFile(fl.getAbsolutePath(), null, null);

            scanFileFB2(ActiveFile, fullOpen, false);
        } else if (name.endsWith(".fb3")) {
            if (ActiveFile == null)
                ActiveFile = new FBypass(fl.getAbsolutePath(), null);
            else
                ActiveFile.resetNewFile(fl.getAbsolutePath(), null, null);

            scanFileFB3(ActiveFile, fullOpen, false);
        } else if (name.endsWith(".epub")) {
            if (ActiveFile == null)
                ActiveFile = new FBypass(fl.getAbsolutePath(), null);
            else
                ActiveFile.resetNewFile(fl.getAbsolutePath(), null, null);

            scanFileEPUB(ActiveFile, fullOpen, false);
        } else if (name.endsWith(".mobi") ||
                name.endsWith(".azw") || name.endsWith(".azw3") ||
                name.endsWith(".prc") || name.endsWith(".pdb")) {
            if (ActiveFile == null)
                ActiveFile = new FBypass(fl.getAbsolutePath(), null);
            else
                ActiveFile.resetNewFile(fl.getAbsolutePath(), null, null);

            // Only this branch reports failure to the caller, because scanFileMOBI is the only
            // scanner that returns false.
            if (!scanFileMOBI(ActiveFile, fullOpen, false))
                return false;
        }

        return true;
    }

    /**
     * Returns the raw cover image bytes from the last scanned book, or null when there is no
     * format or no cover.
     */
    public byte [] getCover() {
        if (ActiveFormat != null && ActiveFormat.image_cover != null)
            return ActiveFormat.image_cover.image_data;
        else
            return null;
    }

    public String getFileTitle() {
        return ActiveFormat != null ? ActiveFormat.book_title : null;
    }
    public ArrayList <String> getAllAuthor() {
        return ActiveFormat != null ? ActiveFormat.book_authors0 : null;
    }
        /**
         * Joins all authors with ", ", for example ["A", "B"] gives "A, B"; returns null when
         * there is no format or the author list is null or empty.
         */
        public String getFileAuthor() {
        if (ActiveFormat != null && ActiveFormat.book_authors0 != null && ActiveFormat.book_authors0.size() > 0) {
            StringBuilder ss = new StringBuilder();

            for (int i = 0; i < ActiveFormat.book_authors0.size(); i++) {
                ss.append(ActiveFormat.book_authors0.get(i));
                if (i < ActiveFormat.book_authors0.size() - 1)
                    ss.append(", ");
            }

            return ss.toString();
        } else
            return null;
    }

    /**
     * Builds "first author" plus ", …" when there are more, then " • " and the title, using the
     * "without author" and "without title" resource strings for missing parts; for ["A","B"] and
     * "T" the result is "A, … • T".
     */
    public String getShortFileAuthorAndTitle() {
        if (ActiveFormat != null) {
            StringBuilder ss = new StringBuilder();
            if (ActiveFormat.book_authors0 != null && ActiveFormat.book_authors0.size() > 0) {
                ss.append(ActiveFormat.book_authors0.get(0));
                if (ActiveFormat.book_authors0.size() > 1) {
                    ss.append(", \u2026");
                }
            } else {
                ss.append(AlApp.main_resource.getString(R.string.library_woauthor));
            }
            ss.append(" \u2022 ");
            if (ActiveFormat.book_title != null) {
                ss.append(ActiveFormat.book_title);
            } else {
                ss.append(AlApp.main_resource.getString(R.string.library_wotitle));
            }
            return ss.toString();
        } else
            return null;
    }

    /**
     * Builds an info block: language upper-cased and year on the first line, the series each
     * quoted with a non-zero number, and the genre names on the last line. For lang "ru", year
     * 2001 and series "S" number 2 the result is "RU, 2001\r\n\"S • 2.0\"". Each separator is
     * added only when text already precedes it.
     */
    public String getFileLang() {
        if (ActiveFormat != null) {
            StringBuilder ss = new StringBuilder();

            if (ActiveFormat.book_lang != null)
                ss.append(ActiveFormat.book_lang.toUpperCase());

            if (ActiveFormat.book_year > 0){
                if (ss.length() > 0)
                    ss.append(", ");

                ss.append(Integer.toString(ActiveFormat.book_year));
            }
            if (ActiveFormat.book_series != null && ActiveFormat.book_series.size() > 0) {
                if (ss.length() > 0)
                    ss.append("\r\n");

                for (int i = 0; i < ActiveFormat.book_series.size(); i++) {
                    ss.append('"').append(ActiveFormat.book_series.get(i).Name);
                    if (ActiveFormat.book_series.get(i).Num != 0) {
                        ss.append(" \u2022 ").append(Float.toString(ActiveFormat.book_series.get(i).Num));
                    }
                    ss.append('"');
                    if (i < ActiveFormat.book_series.size() - 1)
                        ss.append(", ");
                }
            }


            // A genre value of zero means none, and AlGenre is not called for it.
            if (ActiveFormat.book_genres0 != 0) {
                String ggg = AlGenre.getAllGanre(ActiveFormat.book_genres0);
                if (ggg != null && ggg.length() > 0) {
                    if (ss.length() > 0)
                        ss.append("\r\n");

                    ss.append(ggg);
                }
            }


            // An empty result gives null rather than "".
            if (ss.length() > 0)
                return ss.toString();
        }

        return null;
    }

    public String getFileAnnotation() {
        return ActiveFormat != null ? ActiveFormat.book_annotation : null;
    }

    /**
     * Prefers the format's full name, which can include the archive entry, and falls back to the
     * plain file's name.
     */
    public String getFileName() {
        return ActiveFormat != null ? ActiveFormat.getFullName() : (ActiveFile != null ? ActiveFile.getFullName() : null);
    }

    public String getPublicFileName() {
        return ActiveFormat != null ? ActiveFormat.getPublicFullName() : (ActiveFile != null ? ActiveFile.getPublicFullName() : null);
    }

    /**
     * Size of ActiveFile, the disk file itself even when the book came from an archive entry; 0
     * when nothing is open.
     */
    public int getPublicFileSize() {
        return ActiveFile != null ? ActiveFile.getSize() : 0;
    }

    /**
     * Open only between the setup and the cleanup of a top-level scanDirectory call; writeResult
     * and the schema helpers assume it is non-null.
     */
    SQLiteDatabase db = null;
    private int DB_VERSION = 1;

    /**
     * Any exception becomes false, so upgradeSchema and createIndex can stop at the first failed
     * statement.
     */
    public boolean execSQL(String s) {
        try {
            db.execSQL(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs only when the database version is below DB_VERSION, which holds for the freshly created
     * file scanDirectory makes. It creates libstate with one starting row and the listall table
     * that receives one row per author and series pair, then records the version. Returns false at
     * the first failed statement, leaving the version unchanged.
     */
    private boolean upgradeSchema() {
        if (db.needUpgrade(DB_VERSION)) {
            db.setPageSize(8192);
            db.setLockingEnabled(false);

            String sql = "CREATE TABLE IF NOT EXISTS libstate ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "state INTEGER NOT_NULL,"
                    + "flet_first INTEGER NOT_NULL,"
                    + "name_one VARCHAR NOT_NULL,"
                    + "name_two VARCHAR NOT_NULL,"
                    + "benew INTEGER NOT_NULL,"
                    + "async INTEGER NOT_NULL,"
                    + "ganre INTEGER NOT_NULL,"
                    + "lang VARCHAR NOT_NULL,"
                    + "filter VARCHAR NOT_NULL,"
                    + "yr INTEGER NOT NULL,"
                    + "ver INTEGER NOT NULL,"
                    + "rst INTEGER NOT NULL"
                    + ")";

            if (!execSQL(sql)) return false;
            // Seed state row: empty strings and zeros, yr -1, and the current time in milliseconds
            // as rst.
            sql = "INSERT INTO libstate (state, flet_first, name_one, name_two, benew, async, ganre, lang, filter, yr, ver, rst) VALUES (0,0,\"\",\"\",0,0,0,\"\",\"\",-1,0," + Long.toString(System.currentTimeMillis()) + ")";
            if (!execSQL(sql)) return false;
            sql = "CREATE TABLE IF NOT EXISTS listall ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "lang VARCHAR NOT_NULL,"
                    + "ganre VARCHAR NOT_NULL,"
                    + "flet_author INTEGER NOT NULL,"
                    + "author VARCHAR NOT NULL,"
                    + "author_sort VARCHAR NOT NULL,"
                    + "flet_series INTEGER NOT NULL,"
                    + "series_name VARCHAR NOT NULL,"
                    + "series_name_sort VARCHAR NOT NULL,"
                    + "series_num INTEGER NOT NULL,"
                    + "flet_title INTEGER NOT NULL,"
                    + "title VARCHAR NOT NULL,"
                    + "title_sort VARCHAR NOT NULL,"
                    + "file_name VARCHAR NOT NULL,"
                    + "file_size INTEGER NOT NULL,"
                    + "file_type INTEGER NOT NULL,"
                    + "book_year INTEGER NOT NULL,"
                    + "dt LONG NOT NULL,"
                    + "rst INTEGER NOT NULL"
             + ")";

            if (!execSQL(sql)) return false;

            // The version is written last, so an interrupted setup makes needUpgrade true again on
            // the next open.
            final int currVersion = db.getVersion();
            if (currVersion < DB_VERSION)
                db.setVersion(DB_VERSION);
        }
        return true;
    }

    /**
     * Creates one ascending index per column used to filter or sort the catalog. scanDirectory
     * calls it after all inserts, so the bulk inserts do not have to update these indexes row by
     * row. Returns false at the first failure, leaving later indexes uncreated.
     */
    private boolean createIndex () {
        String idx = "CREATE INDEX IF NOT EXISTS lang_index ON listall (lang ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS ganre_index ON listall (ganre ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS flet_author_index ON listall (flet_author ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS author_index ON listall (author ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS author_sort_index ON listall (author_sort ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS flet_series_index ON listall (flet_series ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS series_name_index ON listall (series_name ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS series_name_sort_index ON listall (series_name_sort ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS flet_title_index ON listall (flet_title ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS book_year_index ON listall (book_year ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS title_index ON listall (title ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS title_sort_index ON listall (title_sort ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS dt_index ON listall (dt ASC) ";
        if (!execSQL(idx)) return false;

        idx = "CREATE INDEX IF NOT EXISTS rst_index ON listall (rst ASC) ";
        if (!execSQL(idx)) return false;

        return true;
    }


    /**
     * Batch size for transactions: after this many counted writes writeResult commits and starts a
     * new transaction.
     */
    private static int MAXDBWRITE = 1024;
    /**
     * Counts inserted rows, plus authors skipped by the delete alias, in the current transaction.
     */
    private int countDBWrite = 0;

    /**
     * Running count of books written in this scan; its signed value goes into the rst column, see
     * writeResult.
     */
    private int numberFiles = 0;

    /**
     * Canonicalises only the parent folder and rebuilds the path with the original last name, then
     * compares the fully canonical form with the absolute one; they differ only when the last
     * component itself resolves elsewhere. For a folder link /sdcard/lib pointing to /storage/x,
     * the canonical form /storage/x differs from /sdcard/lib, giving true. A file without a parent
     * is compared as it is, and a parent that cannot be resolved gives false.
     */
    public static boolean isSymlink(File file) throws IOException {
        File canon;
        if (file.getParent() == null) {
            canon = file;
        } else {
            try {
                File canonDir = file.getParentFile().getCanonicalFile();
                canon = new File(canonDir, file.getName());
            } catch (Exception e) {
                canon = null;
            }
        }

        if (canon == null) return false;

        return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
    }


    /**
     * Plain prefix test against fixed system roots, so any path beginning with these characters
     * counts; null also counts as a system path. Callers pass lower-cased paths.
     */
    public static boolean isSystemPath0(String path) {
        return (path == null ||
                path.startsWith("/cache") ||
                path.startsWith("/data") ||
                path.startsWith("/dev") ||
                path.startsWith("/acct") ||
                path.startsWith("/sbin") ||
                path.startsWith("/sys") ||
                path.startsWith("/system") ||
                path.startsWith("/root") ||
                path.startsWith("/proc") ||
                path.startsWith("/res") ||
                path.startsWith("/selinux") ||
                path.startsWith("/etc")
        );
    }



    /**
     * Author aliases: normalised, upper-cased author name mapped to a replacement name or to
     * VALUE_FOR_DELETE. Null when no alias file was loaded.
     */
    private HashMap<String, String> aliase1 = null;
    /**
     * Reads aliases.utf8.txt from the catalog folder, first copying it from assets when it is
     * missing, API is 14 or higher and useLand("ru") holds. The file must be readable, writable
     * and longer than 3 bytes. Each line "key = value" becomes a map entry; a line whose key is
     * empty or which holds a second '=' is skipped. Runs of spaces, tabs and no-break spaces
     * collapse to one space, keys are upper-cased and trimmed, and a repeated key keeps the last
     * value and is logged.
     */
    private void loadAliase() {
        freeAliase();

        String fname = PrefManager.getString(R.string.keymain_catalog) + "AlReader/aliases.utf8.txt";
        File fl = new File(fname);
        if (!fl.exists()) {
            if (AlApp.IS_API >= 14 && AlApp.ourInstance.useLand("ru")) {
                try {
                    AlApp.ourInstance.copyFromAsert2Card(PrefManager.getString(R.string.keymain_catalog) + "AlReader", "aliases.utf8.txt", null, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        if (!fl.exists() || !fl.canRead() || !fl.canWrite() || fl.length() <= 3) return;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fl);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fis == null) return;

        aliase1 = new HashMap<>();

        StringBuffer value = new StringBuffer();
        StringBuffer key = new StringBuffer();

        int utf8_skip = 0;
        char utf8_char = 0;
        // state: 0 - ключ, 1 - значение, 2 - строка пропускается
        int state = 0;
        int readed;
        // Chunk buffer; the UTF-8 decoder state survives between chunks, so a character split
        // across two reads is still joined.
        byte[] data2read = new byte[4096];

        value.setLength(0);
        key.setLength(0);

        try {
            while ((readed = fis.read(data2read)) >= 1) {
                // A short read gets a newline placed after its data, so a last line with no
                // newline of its own is still committed.
                if (readed < data2read.length)
                    data2read[readed++] = '\n';

                for (int i = 0; i < readed; i++) {
                    // The signed byte is masked to 0..255 before the bit tests.
                    char cc = (char) data2read[i];
                    cc &= 255;

                    // простой декодер UTF-8 (до трех байт на символ)
                    switch (utf8_skip) {
                        // A utf8_skip of 16 means a whole character is ready. Example: bytes 0xD0
                        // 0x90. 0xD0 has bit 0x20 clear, so utf8_char = 0x10 << 6 = 0x400 and one
                        // more byte is expected; 0x90 & 0x3F adds 0x10, giving 0x410. Three-byte
                        // sequences pass through states 2 and 3.
                        case 0:
                            if ((cc & 0x80) == 0) {
                                utf8_char = cc;
                                utf8_skip = 16;
                            } else if ((cc & 0x20) == 0) {
                                utf8_char = (char) ((cc & 0x1f) << 6);
                                utf8_skip = 1;
                            } else {
                                utf8_char = (char) ((cc & 0x1f) << 6);
                                utf8_skip = 2;
                            }
                            break;
                        case 1:
                            utf8_char += (char) (cc & 0x3f);
                            utf8_skip = 16;
                            break;
                        case 2:
                            utf8_char = (char) ((utf8_char + (char) (cc & 0x3f)) << 6);
                            utf8_skip = 3;
                            break;
                        case 3:
                            utf8_char += (char) (cc & 0x3f);
                            utf8_skip = 16;
                            break;
                    }

                    // Continuation bytes are still pending, so nothing is added to key or value
                    // yet.
                    if (utf8_skip != 16) {
                        continue;
                    }

                    // The decoded character replaces cc and the decoder returns to waiting for a
                    // lead byte.
                    utf8_skip = 0;
                    cc = utf8_char;

                    // The first '=' after a non-empty key switches to the value; an '=' at the
                    // start of a line or a second '=' marks the line for skipping.
                    if (cc == '=') {
                        if (key.length() > 0 && state == 0) {
                            state = 1;
                        } else {
                            state = 2;
                        }
                    } else if (cc == '\n') {
                        if (state == 1 && key.length() > 0 && value.length() > 0) {
                            String kk = getUpperStr(key.toString().trim());
                            String vv = value.toString().trim();

                            String old = aliase1.put(kk, vv);

                            if (old != null) {
                                Log.d("ALIACE DUBLE \"" + kk + "\"", old + " > " + vv);
                            }
                        }

                        value.setLength(0);
                        key.setLength(0);

                        state = 0;
                    } else if (cc == ' ' || cc == 0xA0 || cc == '\t') {
                        if (state == 0 && key.length() > 0) {
                            if (key.charAt(key.length() - 1) != ' ')
                                key.append(' ');
                        } else if (state == 1 && value.length() > 0) {
                            if (value.charAt(value.length() - 1) != ' ')
                                value.append(' ');
                        }
                    } else if (cc < ' ' || cc == 0xfeff) {
                        continue;
                    } else if (cc == '.' || cc == ',') {
                        if (state == 0 && key.length() > 0) {
                            if (key.charAt(key.length() - 1) != ' ')
                                key.append(' ');
                        } else if (state == 1)
                            value.append('.');
                    } else {
                        if (state == 0) {
                            // In keys ё and Ё are stored as code 1045, the same mapping
                            // getAuthorUpperStr applies to author names before lookup.
                            if (cc == 'ё' || cc == 'Ё') {
                                key.append((char) 1045);
                            } else {
                                key.append(cc);
                            }
                        } else if (state == 1) {
                            value.append(cc);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the alias map; safe to call repeatedly because it checks for null.
     */
    private void freeAliase() {
        if (aliase1 != null) {
            aliase1.clear();
            aliase1 = null;
        }
    }

    /**
     * Error log stream, catalogAR.db.error next to the catalog, opened by a top-level scan and
     * written through writeLog.
     */
    private FileOutputStream fos = null;

    /**
     * Encoding buffer for writeLog; it grows when a message needs more space and is never shrunk.
     */
    private int writeLen = 1024*32;
    byte [] writeData = new byte[writeLen];

    /**
     * Measures the UTF-8 length first and reallocates the buffer to that length when it is not
     * smaller than the current one, then encodes and writes only the encoded bytes. Write errors
     * are printed and ignored.
     */
    private void writeLog(String s) {
        int cp = AlCodeConvert.char2utf8_test(s.toCharArray(), s.length());
        if (cp >= writeLen) {
            writeLen = cp;
            writeData = new byte[writeLen];
        }

        cp = AlCodeConvert.char2utf8(s.toCharArray(), s.length(), writeData);
        if (cp > 0) {
            try {
                fos.write(writeData, 0, cp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compiled INSERT into listall, created once per top-level scan and rebound for every row.
     */
    private SQLiteStatement writeStmt = null;

    /**
     * Releases everything a top-level scan opened, in order: statement, database, error log,
     * aliases. scanDirectory calls it when it returns early after setup.
     */
    private void closeScanState() {
        if (writeStmt != null) {
            writeStmt.close();
            writeStmt = null;
        }
        if (db != null) {
            db.close();
            db = null;
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fos = null;
        }
        freeAliase();
    }


    /**
     * True when the scan starts at the file system root; then symlinked folders are skipped
     * instead of being followed.
     */
    private boolean scanRootOnly = false;

    /**
     * Recursive scan. With top1 true it sets up the aliases, options, error log and a rebuilt
     * catalog, walks the tree, then commits, indexes and closes. Nested calls use top1 false and
     * only walk, reusing that shared state. Returns false when setup fails or the folder is
     * missing, unreadable, under a system path, or a symlink during a root scan; a folder skipped
     * for .nomedia returns true.
     */
    public boolean scanDirectory(String initial_path, boolean top1, Task task) {
        String fullName;
        // A null path falls back to the library scan path from preferences.
        if (initial_path == null)
            initial_path = PrefManager.getLibraryScanPath();

        if (top1) {
            try {
                // A failing alias load leaves aliase1 null, and the scan continues without
                // renaming authors.
                loadAliase();
            } catch (Exception e) {
                e.printStackTrace();
                freeAliase();
            }

            scanRootOnly = initial_path.equalsIgnoreCase(File.separator);
            readUseParameters();

            // The app-wide library object is closed and released before the catalog file below is
            // deleted and rebuilt.
            if (AlApp.main_library != null) {
                AlApp.main_library.close();
                AlApp.main_library = null;

                System.gc();
            }
            if (report_fmt == null)
                report_fmt = AlApp.main_resource.getString(R.string.library_reportfmt);

            if (fos == null) {
                final String path= PrefManager.getLibraryDBPath() + "/catalogAR.db.error";
                try {
                    fos = new FileOutputStream(path);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            countFiles = 0;
            countError = 0;
            countBooks = 0;
            time_scan = System.currentTimeMillis();
            // Starting one interval back makes the first file after any elapsed millisecond
            // trigger a progress report.
            time_report = time_scan - TIME_REPORT;

            // An existing catalog is deleted, so every top-level scan builds the table from empty;
            // a file present but not writable or not a regular file stops the scan.
            String dbname = PrefManager.getLibraryDBPath() + "/catalogAR.db";
            try {
                File fff = new File(dbname);
                if (fff != null && fff.exists()) {
                    if (!fff.canWrite() || !fff.isFile()) {
                        Log.e("libwrite", "no file or no write permission");
                        return false;
                    }

                    fff.delete();
                }

                db = SQLiteDatabase.openOrCreateDatabase(dbname, null);

                if (db == null) {
                    Log.e("libwrite", "open error");
                    return false;
                }

                if (!upgradeSchema()) {
                    Log.e("libwrite", "upgrade error");
                    return false;
                }

                if (writeStmt == null) {
                    // Placeholders follow the column list, not the table order: 1 lang, 2 ganre,
                    // 3-5 author fields, 6-9 series fields, 10-12 title fields, 13 file_name, 14
                    // rst, 15 file_type, 16 file_size, 17 dt, 18 book_year. writeResult binds by
                    // these positions.
                    fullName = "INSERT INTO listall (lang, ganre, flet_author, author, author_sort, flet_series, series_name, series_name_sort, series_num," +
                            " flet_title, title, title_sort," +
                            " file_name, rst, file_type, file_size, dt, book_year) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    writeStmt = db.compileStatement(fullName);
                }

                if (writeStmt == null) {
                    Log.e("libwrite", "state create error");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // writeResult opens a new transaction when countDBWrite is 0 and none is open, so this
            // must be reset for every scan.
            countDBWrite = 0;
            // Restarts the sequence stored in rst, so the first book written is numbered 1.
            numberFiles = 0;
        }

        File currentFolder = new File(initial_path);
        if (!currentFolder.exists() || !currentFolder.isDirectory() || !currentFolder.canRead()) {
            if (top1) closeScanState();
            return false;
        }

        String name0;
        try {
            // Both the absolute and the canonical path are checked, so a link pointing into a
            // system area is rejected even when its own path looks ordinary.
            name0 = currentFolder.getAbsolutePath().toLowerCase();
            if (isSystemPath0(name0)) {
                if (top1) closeScanState();
                return false;
            }

            name0 = currentFolder.getCanonicalPath().toLowerCase();
            if (isSystemPath0(name0)) {
                if (top1) closeScanState();
                return false;
            }

            // Symlinked folders are logged; they stop the walk only during a root scan and are
            // followed otherwise.
            if (isSymlink(currentFolder)) {
                Log.e("link dir", currentFolder.getAbsolutePath() + "^" + currentFolder.getCanonicalPath());
                if (scanRootOnly) {
                    if (top1) closeScanState();
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (top1) closeScanState();
            return false;
        }

        // With the option on, a folder holding .nomedia is skipped together with all its
        // subfolders, and the call still returns true.
        if (useNoMedia) {
            File nnn = new File(initial_path + "/.nomedia");
            if (nnn.exists()) return true;
        }

        // обход каталога выполняется внутри фильтра, сам список не нужен
        currentFolder.listFiles(new FilenameFilter() {
            // The filter always returns false, so listFiles builds an empty array; all scanning
            // happens as a side effect, depth-first, as each name is offered. Hidden names and
            // unreadable entries are ignored, and folders whose path contains these
            // backslash-separated temp markers are not entered.
            @Override
            @SuppressLint("DefaultLocale")
            public boolean accept(File dir, String filename) {
                if (filename.startsWith(".")) return false;

                File file = new File(dir + "/" + filename);
                if (!file.canRead()) return false;
                if (file.isDirectory()) {
                    String fullName = file.getAbsolutePath();
                    if (fullName == null) return false;
                    if (fullName.contains("\\tmp\\_d")) return false;
                    if (fullName.contains("\\tmp\\_net")) return false;

                    scanDirectory(fullName, false, task);
                } else if (file.isFile()) {

                    String name = filename.toLowerCase();

                    // Every readable regular file counts here, book or not.
                    countFiles++;

                    if (task != null) {
                        // time_report moves forward by a fixed step rather than to the current
                        // time, so after a long stall several following files may each send a
                        // report until it catches up. The format receives books, files and elapsed
                        // seconds.
                        if (System.currentTimeMillis() - time_report > TIME_REPORT) {
                            time_report += TIME_REPORT;
                            task.updText(String.format(report_fmt, countBooks, countFiles, ((System.currentTimeMillis() - time_scan) / 1000)));
                        }
                    }

                    // Each recognised extension repoints the shared ActiveFile and scans with
                    // write1 true, so the book goes to the catalog. Archives are passed a null
                    // entry name, which makes scanFileZIP scan every supported entry. The branches
                    // are tested in order, so the first matching extension decides.
                    if (name.endsWith(".zip") || name.endsWith(".fbz")) {
                        Log.e("zip", file.getAbsolutePath());
                        if (ActiveFile == null)
                            ActiveFile = new FBypass(file.getAbsolutePath(), null);
                        else
                            ActiveFile.resetNewFile(file.getAbsolutePath(), null, null);

                        scanFileZIP(ActiveFile, null, false);
                    } else if (name.endsWith(".fb2")) {
                        if (ActiveFile == null)
                            ActiveFile = new FBypass(file.getAbsolutePath(), null);
                        else
                            ActiveFile.resetNewFile(file.getAbsolutePath(), null, null);

                        Log.e("fb2", file.getAbsolutePath());
                        scanFileFB2(ActiveFile, false, true);
                    } else if (name.endsWith(".fb3")) {
                        if (ActiveFile == null)
                            ActiveFile = new FBypass(file.getAbsolutePath(), null);
                        else
                            ActiveFile.resetNewFile(file.getAbsolutePath(), null, null);

                        Log.e("fb3", file.getAbsolutePath());
                        scanFileFB3(ActiveFile, false, true);
                    } else if (name.endsWith(".epub")) {
                        if (ActiveFile == null)
                            ActiveFile = new FBypass(file.getAbsolutePath(), null);
                        else
                            ActiveFile.resetNewFile(file.getAbsolutePath(), null, null);

                        Log.e("epub", file.getAbsolutePath());
                        scanFileEPUB(ActiveFile, false, true);
                    } else if (name.endsWith(".mobi") ||
                            name.endsWith(".azw") || name.endsWith(".azw3") ||
                            name.endsWith(".prc") || name.endsWith(".pdb")) {
                        if (ActiveFile == null)
                            ActiveFile = new FBypass(file.getAbsolutePath(), null);
                        else
                            ActiveFile.resetNewFile(file.getAbsolutePath(), null, null);

                        Log.e("mobi", file.getAbsolutePath());
                        scanFileMOBI(ActiveFile, false, true);
                    } else if (isValidOtherExt(name)) {
                        if (ActiveFile == null)
                            ActiveFile = new FBypass(file.getAbsolutePath(), null);
                        else
                            ActiveFile.resetNewFile(file.getAbsolutePath(), null, null);

                        Log.e("other", file.getAbsolutePath());
                        scanFileOther(ActiveFile, false, true);
                    }
                }

                return false;
            }
        });

        // Cleanup after the walk: the last partial batch is committed, indexes are built in their
        // own transaction, then the statement, database, log and aliases are closed. Each step has
        // its own try so that a failure still lets the later steps run.
        if (top1) {
            if (ActiveFile != null)
                ActiveFile.closeFile();

            try {
                if (db != null) {
                    if (db.inTransaction()) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                Log.e("libwrite", "transact error");
            }

            try {
                db.beginTransaction();

                createIndex();
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                Log.e("libwrite", "index error");
            }
            try {
                writeStmt.close();
                writeStmt = null;
            } catch (Exception e) {
                Log.e("libwrite", "state error");
            }
            try {
                db.close();
                db = null;
            } catch (Exception e) {
                Log.e("libwrite", "close error");
            }

            // From here on time_scan holds the scan duration in milliseconds, which toString and
            // getResultStr read.
            time_scan = System.currentTimeMillis() - time_scan;
            Log.e("end scan", toString());

            if (fos != null) {
                try {
                    fos.close();
                    fos = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            freeAliase();
        }

        return true;
    }


    /** для оценки скорости сканирования **/
    @Override
    public String toString() {
        return Integer.toString(countBooks) + "/" + Integer.toString(countFiles) + "/" + Integer.toString(countError) +
                "/" + Long.toString((long)(time_scan / 1000.f)) +
                "/" + Float.toString(countBooks * 1000.f / (time_scan + 1));
    }


    /**
     * Same text as the progress messages, meaningful after a top-level scan has finished and
     * time_scan holds the duration.
     */
    public String getResultStr() {
        return String.format(AlApp.main_resource.getString(R.string.library_reportfmt),
                countBooks, countFiles, ((long)(time_scan / 1000.f)));
    }


    /**
     * Extensions for the generic scanner, matched on an already lower-cased name; bit 0x40 of the
     * second options mask turns all of them off.
     */
    public static final boolean isValidOtherExt(String name) {
        int rrr = PrefManager.getInt(R.string.keyoptuser_custom3);
        if ((rrr & 0x40) != 0) return false;

        if (name.endsWith(".txt") || name.endsWith(".html") || name.endsWith(".shtml") || name.endsWith(".htm") ||
                name.endsWith(".odt") || name.endsWith(".doc") || name.endsWith(".sxw") || name.endsWith(".docx") || name.endsWith(".docm") ||
                name.endsWith(".tcr") || name.endsWith(".pdb") || name.endsWith(".rtf"))
                return true;

        return false;
    }

    /**
     * Lists a ZIP (type 3 from FZip.isZIPFile) and scans its entries by extension. With a null
     * name every supported entry is scanned and written, nested archives recursively. With a name
     * it stops at the first matching entry, scans it without writing and returns true. Archive,
     * EPUB and MOBI entries match when either of name and "archive:entry" starts with the other,
     * so "a.zip:b.zip:c.fb2" selects b.zip and then c.fb2 inside it. FB2, FB3 and generic entries
     * need name to equal the key or be a prefix of it. The method always returns true.
     */
    public boolean scanFileZIP(AlFiles aFile, String name, boolean fullOpen) {
        ArrayList<AlFileList> alZIP = new ArrayList<AlFileList>();
        int type1 = FZip.isZIPFile(null, aFile, alZIP, ".zip");
        if (type1 == 3) {
            for (int i = 0; i < alZIP.size(); i++) {
                String name0 = alZIP.get(i).fName.toLowerCase();
                if (name0.endsWith(".zip") || name0.endsWith(".fbz"))  {
                    FZip aFile2 = new FZip(alZIP.get(i).fName, aFile, alZIP);
                    Log.e("zip", aFile.getFullName() + ":" + alZIP.get(i).fName);
                    if (name == null) {
                        scanFileZIP(aFile2, name, false);
                    } else {
                        String name2 = aFile.getFullName() + ":" + alZIP.get(i).fName;
                        if (name.startsWith(name2) || name2.startsWith(name)) {
                            scanFileZIP(aFile2, name, fullOpen);
                            return true;
                        } else {
                            Log.e("zip skip", aFile.getFullName() + ":" + alZIP.get(i).fName);
                        }
                    }
                } else if (name0.endsWith(".fb2")) {
                    FZip aFile2 = new FZip(alZIP.get(i).fName, aFile, alZIP);
                    if (name == null) {
                    Log.e("fb2", aFile.getFullName() + ":" + alZIP.get(i).fName);
                        scanFileFB2(aFile2, false, true);
                    }
                    else {
                        String name2 = aFile.getFullName() + ":" + alZIP.get(i).fName;
                        if (name.contentEquals(name2) || name2.startsWith(name)) {
                            scanFileFB2(aFile2, fullOpen, false);
                            return true;
                        } else {
                            Log.e("fb2 skip", aFile.getFullName() + ":" + alZIP.get(i).fName);
                        }
                    }

                } else if (name0.endsWith(".fb3")) {
                    FZip aFile2 = new FZip(alZIP.get(i).fName, aFile, alZIP);
                    if (name == null) {
                       Log.e("fb3", aFile.getFullName() + ":" + alZIP.get(i).fName);
                       scanFileFB3(aFile2, false, true);
                    } else {
                        String name2 = aFile.getFullName() + ":" + alZIP.get(i).fName;
                        if (name.contentEquals(name2) || name2.startsWith(name)) {
                            scanFileFB3(aFile2, fullOpen, false);
                            return true;
                        } else {
                            Log.e("fb3 skip", aFile.getFullName() + ":" + alZIP.get(i).fName);
                        }
                    }
                } else if (name0.endsWith(".epub")) {
                    FZip aFile2 = new FZip(alZIP.get(i).fName, aFile, alZIP);

                    if (name == null) {
                        Log.e("fb2", aFile.getFullName() + ":" + alZIP.get(i).fName);
                        scanFileEPUB(aFile2, false, true);
                    }
                    else {
                        String name2 = aFile.getFullName() + ":" + alZIP.get(i).fName;
                        if (name.startsWith(name2) || name2.startsWith(name)) {
                            scanFileEPUB(aFile2, fullOpen, false);
                            return true;
                        } else {
                            Log.e("epub skip", aFile.getFullName() + ":" + alZIP.get(i).fName);
                        }
                    }
                } else if (name0.endsWith(".mobi") ||
                        name0.endsWith(".azw") || name0.endsWith(".azw2") || name0.endsWith(".azw3") ||
                        name0.endsWith(".prc") || name0.endsWith(".pdb")) {
                    FZip aFile2 = new FZip(alZIP.get(i).fName, aFile, alZIP);

                    // MOBI-family entries are scanned only if the PDB check reports type 10; other
                    // entries with these extensions are passed over silently.
                    int type2 = FPDB.isPDBFile(null, aFile2, new ArrayList<AlFileList>(), ".azw");

                    if (type2 == 10) {
                        if (name == null) {
                            Log.e("mobi", aFile.getFullName() + ":" + alZIP.get(i).fName);
                            scanFileMOBI(aFile2, false, true);
                        }
                        else {
                            String name2 = aFile.getFullName() + ":" + alZIP.get(i).fName;
                            if (name.startsWith(name2) || name2.startsWith(name)) {
                                scanFileMOBI(aFile2, fullOpen, false);
                                return true;
                            } else {
                                Log.e("mobi skip", aFile.getFullName() + ":" + alZIP.get(i).fName);
                            }
                        }
                    }
                } else
                if (isValidOtherExt(name0)) {
                    FZip aFile2 = new FZip(alZIP.get(i).fName, aFile, alZIP);

                    if (name == null) {
                        Log.e("other", aFile.getFullName() + ":" + alZIP.get(i).fName);
                        scanFileOther(aFile2, false, true);
                    } else {
                        String name2 = aFile.getFullName() + ":" + alZIP.get(i).fName;
                        if (name.contentEquals(name2) || name2.startsWith(name)) {
                            scanFileOther(aFile2, fullOpen, false);
                            return true;
                        } else {
                            Log.e("other skip", aFile.getFullName() + ":" + alZIP.get(i).fName);
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * Accepts only files for which FPDB reports type 10, otherwise returns false without counting
     * an error. The file is wrapped in FMOBI before the shared scanner is reset on it, which is
     * why writeResult reads the disk size one parent up. An empty file is counted as an error, but
     * writeResult still runs when write1 is set and counts it again there if the scanner is not
     * ready.
     */
    public boolean scanFileMOBI(AlFiles aFile2, boolean fullOpen, boolean write1) {
        ArrayList<AlFileList> alZIP2 = new ArrayList<AlFileList>();
        int type2 = FPDB.isPDBFile(null, aFile2, alZIP2, ".azw");
        if (type2 != 10) return false;
        FMOBI fmobi = new FMOBI(aFile2.getFullName(), aFile2, alZIP2);

        ActiveFormat = mobi_scaner;
        ActiveFormat.reset(fmobi, usePublishSeries);

        if (aFile2.getSize() > 0)
            ActiveFormat.openFormat(fullOpen);
        else {
            countError++;
        }

        if (write1) writeResult();
        return true;
    }

    /**
     * The generic scanner gets the file directly, without a format check; an empty file only
     * raises countError.
     */
    public boolean scanFileOther(AlFiles aFile2, boolean fullOpen, boolean write1) {

        ActiveFormat = other_scaner;
        ActiveFormat.reset(aFile2, usePublishSeries);

        if (aFile2.getSize() > 0)
            ActiveFormat.openFormat(fullOpen);
        else {
            countError++;
        }

        if (write1) writeResult();
        return true;
    }

    /**
     * Needs FZip to report type 17, otherwise the file counts as an error and true is still
     * returned. The scanner reads /fb3/body.xml through an FZip wrapped in FFB3, two layers over
     * the file, so writeResult takes the size from the grandparent.
     */
    public boolean scanFileFB3(AlFiles aFile2, boolean fullOpen, boolean write1) {
        ArrayList<AlFileList> alZIP = new ArrayList<AlFileList>();
        int type1 = FZip.isZIPFile(null, aFile2, alZIP, ".fb3");
        if (type1 != 17) {
            countError++;
            return true;
        }

        FZip fb3 = new FZip("/fb3/body.xml", aFile2, alZIP);
        FFB3 fb3scan = new FFB3("/fb3/body.xml", fb3, alZIP, true);

        ActiveFormat = fb3_scaner;
        ActiveFormat.reset(fb3scan, usePublishSeries);
        if (aFile2.getSize() > 0)
            ActiveFormat.openFormat(fullOpen);
        else {
            countError++;
        }

        if (write1) writeResult();

        return true;
    }



    /**
     * Needs FZip to report type 6, otherwise the file counts as an error and true is returned. The
     * scan starts at META-INF/container.xml; the entry's real file name is then set from
     * FEPUB.getFileContent before the scanner is reset. As with FB3, the disk size lies two
     * parents up.
     */
    public boolean scanFileEPUB(AlFiles aFile2, boolean fullOpen, boolean write1) {
        ArrayList<AlFileList> alZIP = new ArrayList<AlFileList>();
        int type1 = FZip.isZIPFile(null, aFile2, alZIP, ".epub");
        if (type1 != 6) {
            countError++;
            return true;
        }

        FZip fb3 = new FZip("/META-INF/container.xml", aFile2, alZIP);
        FEPUB epub_scan = new FEPUB("/META-INF/container.xml", fb3, alZIP, true);
        fb3.setRealFileName(epub_scan.getFileContent());

        ActiveFormat = epub_scaner;
        ActiveFormat.reset(epub_scan, usePublishSeries);
        if (aFile2.getSize() > 0)
            ActiveFormat.openFormat(fullOpen);
        else {
            countError++;
        }

        if (write1) writeResult();

        return true;
    }
    /**
     * ActiveFormat is set and reset before the checks, so after a failed check it still points at
     * the FB2 scanner. The file is opened only if it is non-empty and UFB2.isFB2 accepts it.
     */
    public boolean scanFileFB2(AlFiles aFile, boolean fullOpen, boolean write1) {
        ActiveFormat = fb2_scaner;
        ActiveFormat.reset(aFile, usePublishSeries);
        if (aFile.getSize() > 0 && UFB2.isFB2(aFile))
            ActiveFormat.openFormat(fullOpen);
        else {
            countError++;
        }

        if (write1) writeResult();

        return true;
    }

    /**
     * Upper-cases only the characters AlSymbols.isLetter accepts and copies everything else
     * unchanged; for "abc-1" the result is "ABC-1".
     */
    static public String getUpperStr(String i) {
        sdst.setLength(0);

        for(int k = 0; k<i.length(); k++)
        {
            final char cc = i.charAt(k);
            if (AlSymbols.isLetter(cc)) {
                sdst.append(Character.toUpperCase(cc));
            } else {
                sdst.append(cc);
            }
        }

        return sdst.toString();
    }

    /**
     * Normalises an author name for alias lookup: letters upper-cased, ё and Ё mapped to code
     * 1045, blanks and . , = collapsed to single spaces with no leading or trailing one, control
     * characters dropped. For "Tolstoy, L.N." the result is "TOLSTOY L N".
     */
    static public String getAuthorUpperStr(String i) {
        sdst.setLength(0);

        for(int k = 0; k<i.length(); k++)
        {
            final char cc = i.charAt(k);
            if (AlSymbols.isLetter(cc)) {
                if (cc == 'Ё' || cc == 'ё') {
                    sdst.append((char)1045);
                } else {
                    sdst.append(Character.toUpperCase(cc));
                }
            } else if (cc == ' ' || cc == 0xA0 || cc == '\t' || cc == '.' || cc == ',' || cc == '=') {
                if (sdst.length() > 0 && sdst.charAt(sdst.length() - 1) != ' ')
                    sdst.append(' ');
            } else if (cc >= ' ') {
                sdst.append(cc);
            }
        }

        if (sdst.length() > 0 && sdst.charAt(sdst.length() - 1) == ' ')
            sdst.deleteCharAt(sdst.length() - 1);

        return sdst.toString();
    }

    /**
     * Builds a sort key: letters upper-cased, digits kept, and each run of other characters turned
     * into one '!', with none at the start. With noen_article a leading "A!", "AN!" or "THE!" is
     * removed, but only from keys long enough to keep text after it. "The Hobbit" gives
     * "THE!HOBBIT", then "HOBBIT". A key that ends up empty becomes U+FFFD, so the NOT NULL
     * columns always get a value.
     */
    static public String getDBStr(String i, boolean noen_article) {
        sdst.setLength(0);

        for(int k = 0; k<i.length(); k++)
        {
            final char cc = i.charAt(k);
            if (AlSymbols.isLetter(cc)) {
                sdst.append(Character.toUpperCase(cc));
            } else if (!AlSymbols.isDigit(cc)) {
                if (sdst.length() != 0 && sdst.charAt(sdst.length() - 1) != '!')
                    sdst.append('!');
            } else sdst.append(cc);
        }

        if (noen_article) {
            // Keys of length 1 or 2 are left alone; length 3 can only lose "A!" and length 4 "A!"
            // or "AN!", so "THE" alone stays and "A!B" becomes "B". Only keys of 5 or more can
            // lose "THE!".
            switch (sdst.length()) {
                case 0:
                    break;
                case 1:
                case 2:
                    break;
                case 3:
                    if (sdst.charAt(0) == 'A' && sdst.charAt(1) == '!')
                        sdst.delete(0, 2);
                    break;
                case 4:
                    if (sdst.charAt(0) == 'A') {
                        if (sdst.charAt(1) == '!')
                            sdst.delete(0, 2);
                        else if (sdst.charAt(1) == 'N' && sdst.charAt(2) == '!')
                            sdst.delete(0, 3);
                    }
                    break;
                default:
                    if (sdst.charAt(0) == 'A') {
                        if (sdst.charAt(1) == '!')
                            sdst.delete(0, 2);
                        else if (sdst.charAt(1) == 'N' && sdst.charAt(2) == '!')
                            sdst.delete(0, 3);
                    } else if (sdst.charAt(0) == 'T' && sdst.charAt(1) == 'H' && sdst.charAt(2) == 'E' && sdst.charAt(3) == '!') {
                        sdst.delete(0, 4);
                    }
                    break;
            }
        }

        if (sdst.length() == 0)
            sdst.append('\uFFFD');

        return sdst.toString();
    }

    /**
     * Takes the first letter or digit, or '*' if there is none, and returns its sort weight
     * shifted left 16 bits, OR-ed with the character itself. 'B' with no table entry gives (0x42
     * << 16) | 0x42; '5' has weight 0x10035; '*' has 0x20000. Ordered by value, plain letters come
     * first, then digits, then '*'. With useCirillicUp, Cyrillic weights are negative, for example
     * А gives (-590 << 16) | 0x410, which sorts before every Latin letter.
     */
    private long getFLet(String s) {
        long cl1 = '*';
        int i =0 ;
        for(i = 0; i < s.length(); i++) {
            if (AlSymbols.isLetterOrDigit(s.charAt(i))) {
                cl1 = s.charAt(i);
                break;
            }
        }

        long sort = getFLetSort(cl1);

        return (sort << 16) | cl1;
    }

    /**
     * Cleared by readUseParameters, so the table is rebuilt with the current Cyrillic setting.
     */
    private boolean fletSort_init = false;

    private HashMap<Integer, Integer> fletSort = null;

    /**
     * Builds the weight table on first use: every digit from 0x20 to 0xFFFE maps to 0x10000 plus
     * its code, '*' to 0x20000, and, with the option set, Cyrillic capitals to negative weights in
     * alphabetical order. A character absent from the table uses its own code as its weight.
     */
    private long getFLetSort(long cl1) {
        if (!fletSort_init) {
            fletSort = new HashMap<Integer, Integer>();

            fletSort.put((int)'*', 0x00020000);
            for (int kk = 0x0020; kk < 0xFFFF; kk++) {
                if (AlSymbols.isDigit((char) kk))
                    fletSort.put(kk, 0x00010000 + kk);
            }

            if (useCirillicUp) {
                // кириллица идет перед остальными буквами, в порядке алфавита
                fletSort.put((int) '\u0410', -590); // А
                fletSort.put((int) '\u0411', -580); // Б
                fletSort.put((int) '\u0412', -570); // В
                fletSort.put((int) '\u0413', -560); // Г
                fletSort.put((int) '\u0490', -555); // Ґ
                fletSort.put((int) '\u0403', -553); // Ѓ
                fletSort.put((int) '\u0414', -550); // Д
                fletSort.put((int) '\u0402', -545); // Ђ
                fletSort.put((int) '\u0415', -540); // Е
                fletSort.put((int) '\u0404', -535); // Є
                fletSort.put((int) '\u0401', -530); // Ё
                fletSort.put((int) '\u0416', -520); // Ж
                fletSort.put((int) '\u0417', -510); // З
                fletSort.put((int) '\u0418', -500); // И
                fletSort.put((int) '\u0406', -496); // І
                fletSort.put((int) '\u0407', -493); // Ї
                fletSort.put((int) '\u0419', -490); // Й
                fletSort.put((int) '\u041A', -480); // К
                fletSort.put((int) '\u041B', -470); // Л
                fletSort.put((int) '\u0409', -465); // Љ
                fletSort.put((int) '\u041C', -460); // М
                fletSort.put((int) '\u041D', -450); // Н
                fletSort.put((int) '\u040A', -445); // Њ
                fletSort.put((int) '\u041E', -440); // О
                fletSort.put((int) '\u041F', -430); // П
                fletSort.put((int) '\u0420', -420); // Р
                fletSort.put((int) '\u0421', -410); // С
                fletSort.put((int) '\u0422', -400); // Т
                fletSort.put((int) '\u040B', -395); // Ћ
                fletSort.put((int) '\u0423', -390); // У
                fletSort.put((int) '\u040E', -385); // Ў
                fletSort.put((int) '\u0424', -380); // Ф
                fletSort.put((int) '\u0425', -370); // Х
                fletSort.put((int) '\u0426', -360); // Ц
                fletSort.put((int) '\u0427', -350); // Ч
                fletSort.put((int) '\u040F', -345); // Џ
                fletSort.put((int) '\u0428', -340); // Ш
                fletSort.put((int) '\u0429', -330); // Щ
                fletSort.put((int) '\u042A', -320); // Ъ
                fletSort.put((int) '\u042B', -310); // Ы
                fletSort.put((int) '\u042C', -300); // Ь
                fletSort.put((int) '\u042D', -290); // Э
                fletSort.put((int) '\u042E', -280); // Ю
                fletSort.put((int) '\u042F', -270); // Я
            }
        }

        fletSort_init = true;

        Integer flet = fletSort.get((int)cl1);

        if (flet == null) return cl1;
        else return flet;
    }

    /**
     * Writes the active book to the catalog. A scanner that is not ready counts as an error and is
     * logged. A ready one with an ident outside the listed types is dropped without counting.
     * Otherwise the book is counted and one row is inserted for each author and series pair inside
     * the current batch transaction. An exception stops this book's remaining rows, but rows
     * already inserted stay.
     */
    private void writeResult() {

        if (ActiveFormat.isReady) {
            if (ActiveFormat.ident == TYPE_FB3) {
                countBooks++;
            } else if (ActiveFormat.ident == TYPE_FB2) {
                countBooks++;
            } else if (ActiveFormat.ident == TYPE_EPUB) {
                countBooks++;
            } else if (ActiveFormat.ident == TYPE_MOBI) {
                countBooks++;
            } else if (ActiveFormat.ident == TYPE_OTHER) {
                countBooks++;
            } else if (ActiveFormat.ident == TYPE_TEXT) {
                countBooks++;
            } else if (ActiveFormat.ident == TYPE_OFFICE) {
                countBooks++;
            } else if (ActiveFormat.ident == TYPE_WEB) {
                countBooks++;
            } else if (ActiveFormat.ident == TYPE_TCR) {
                countBooks++;
            } else
                return;


            // Commits every MAXDBWRITE counted writes, so a failure late in a large scan does not
            // lose the earlier books.
            if (countDBWrite >= MAXDBWRITE) {
                db.setTransactionSuccessful();
                db.endTransaction();
                countDBWrite = 0;
            }

            // A transaction is opened only at the start of a batch; scanDirectory commits the
            // last, partial batch.
            if (countDBWrite == 0 && !db.inTransaction()) {
                db.beginTransaction();
            }

            // applyScan runs before any book field is read below; a non-zero result writes the
            // entry name to the error log, followed by one word for each flagged problem.
            int apply = ActiveFormat.applyScan();
            if (apply != 0) {
                writeLog(String.format("\r\nError: \"%s\"\r\n", ActiveFormat.getFullName()));
                if ((apply & 0x01) != 0) writeLog(" Author");
                if ((apply & 0x02) != 0) writeLog(" Title");
                if ((apply & 0x04) != 0) writeLog(" Cover");
                if ((apply & 0x40000) != 0) writeLog(" Genre");
            }

            try {
                String sss;

                final String slang = ActiveFormat.book_lang.toUpperCase();
                final int sganre = ActiveFormat.book_genres0;
                // sss is the title as stored for display, upper-cased if that option is on; stitle
                // is its sort key, with articles stripped if configured.
                sss = useUpperCase ? getUpperStr(ActiveFormat.book_title) : ActiveFormat.book_title;
                final String stitle = getDBStr(sss, useNoENArticle);
                final long stitle_flet = getFLet(stitle);

                final String sfile;
                sfile = ActiveFormat.getFullName();

                numberFiles++;
                // The sign of rst records whether a cover was found: the fifth book written gets
                // -5 with a cover and +5 without.
                final int scover = ActiveFormat.book_cover != null ? (-numberFiles) : (+numberFiles);

                final long slast = ActiveFormat.getLastModifed();
                final int sident = ActiveFormat.ident;

                int sfsize = 0;

                // The size stored is that of the disk file: FB3 and EPUB scanners sit two wrappers
                // above it, MOBI one, and the others read the file directly.
                switch (ActiveFormat.ident) {
                    case TYPE_FB3:
                        sfsize = ActiveFormat.aFiles.getParent().getParent().getSize();
                        break;
                    case TYPE_MOBI:
                        sfsize = ActiveFormat.aFiles.getParent().getSize();
                        break;
                    case TYPE_EPUB:
                        sfsize = ActiveFormat.aFiles.getParent().getParent().getSize();
                        break;
                    default:
                        sfsize = ActiveFormat.aFiles.getSize();
                        break;
                }
                // сбрасывается, когда автор заменен на NOT_VALUE; последующие удаляемые авторы пропускаются
                boolean first_author = true;
                String fauthor;
                int book_series_size = 0;
                for (int i = 0; i < ActiveFormat.book_authors0.size(); i++) {
                    fauthor = APIWrap.getNormalizeUnicode(ActiveFormat.book_authors0.get(i));

                    boolean done = false;
                    // Lookup uses the getAuthorUpperStr form of the name. A real alias replaces
                    // the author, upper-cased if configured. With the delete marker, the first
                    // such author becomes NOT_VALUE and later ones add no rows but still advance
                    // the batch counter. For authors X and Y both marked, rows are written for
                    // NOT_VALUE only.
                    if (aliase1 != null) {
                        String alias_out = aliase1.get(getAuthorUpperStr(fauthor));
                        if (alias_out != null) {
                            if (alias_out.contentEquals(VALUE_FOR_DELETE)) {
                                if (!first_author) {
                                    countDBWrite++;
                                    continue;
                                }
                                fauthor = AlScan.NOT_VALUE;
                                first_author = false;
                                done = true;
                            } else {
                                fauthor = useUpperCase ? getUpperStr(alias_out) : alias_out;
                                done = true;
                            }
                        }
                    }
                    if (!done)
                        fauthor = useUpperCase ? getUpperStr(fauthor) : fauthor;

                    // Author sort keys never strip English articles, unlike title and series keys.
                    final String fauthor2 = getDBStr(fauthor, false);
                    final long fauthor_flet = getFLet(fauthor2);
                    book_series_size = ActiveFormat.book_series.size();
                    for (int j = 0; j < book_series_size; j++) {
                        // All 18 parameters are bound again for every row after clearing; the
                        // positions follow the column list of the INSERT compiled in
                        // scanDirectory.
                        writeStmt.clearBindings();
                        writeStmt.bindString(1, slang);
                        writeStmt.bindLong(2, sganre);
                        writeStmt.bindLong(10, stitle_flet);
                        writeStmt.bindString(11, sss);
                        writeStmt.bindString(12, stitle);
                        writeStmt.bindString(13, sfile);
                        writeStmt.bindLong(14, scover);
                        writeStmt.bindLong(15, sident);
                        writeStmt.bindLong(17, slast);
                        writeStmt.bindLong(18, ActiveFormat.book_year);
                        writeStmt.bindLong(16, sfsize);


                        writeStmt.bindLong(3, fauthor_flet);
                        writeStmt.bindString(4, fauthor);
                        writeStmt.bindString(5, fauthor2);
                        // The series name gets the same treatment as the title: display text,
                        // upper-cased if configured, plus an article-aware key and its
                        // first-letter value.
                        String sseries = useUpperCase ? getUpperStr(ActiveFormat.book_series.get(j).Name) : ActiveFormat.book_series.get(j).Name;
                        String sseries2 = getDBStr(sseries, useNoENArticle);
                        writeStmt.bindLong(6, getFLet(sseries2));

                        writeStmt.bindString(7, sseries);
                        writeStmt.bindString(8, sseries2);
                        // The series number is stored as a floating value although the column is
                        // declared INTEGER.
                        writeStmt.bindDouble(9, ActiveFormat.book_series.get(j).Num);

                        writeStmt.executeInsert();

                        countDBWrite++;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            countError++;
            writeLog(String.format("\r\nError scan: %s", ActiveFormat.getFullName()));
        }

    }

    /**
     * Always returns null; the cover bytes are available through getCover.
     */
    public String getFileCover() {
        return null;
    }


}
