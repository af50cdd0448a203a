/*
 * Serves as the base for format scanners that read a file's bytes through AlFiles, decode them to
 * characters by code page, and collect book metadata such as authors, genre bits, series, title,
 * language, year, annotation and cover. reset binds a file and clears earlier results; subclasses
 * supply openFormat and Parser; applyScan then fills missing fields with NOT_VALUE and reports
 * what was missing. parser_position is the shared read cursor: the code-page probes move it and
 * rewind it to 0. The AlFiles getters need reset to have run first, since aFiles starts null.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.util.ArrayList;

abstract public class AlScan {
	public static String NOT_VALUE = "*";
	
	/**
	 * The error codes are bit flags combined with OR.
	 */
	public static final int SCANERROR_NOERROR = 0;
	public static final int SCANERROR_AUTHOR = 1;
	public static final int SCANERROR_TITLE = 2;
	public static final int SCANERROR_IMAGE = 4;
	public static final int SCANERROR_GANRE = 262144;
	
	/**
	 * -1 means no code page chosen; getConvertChar treats 65001 as UTF-8, 1200 as UTF-16 low byte
	 * first, 1201 as UTF-16 high byte first, and any other value as a single-byte table.
	 */
	protected int use_cp = -1;
	protected char[] code_page_data = null;
	
	protected int parser_position = 0;
	protected AlFiles aFiles = null;
	
	protected int state_parser = 0;
	protected int state_scan = 0;
	
	protected int start_position = 0;
	protected int start_position_par = 0;
	protected int start_position_tag = 0;
	
	protected final StringBuilder str_entity = new StringBuilder(512);
	
	protected int image_start = 0;
	protected int image_stop = 0;
	public AlImage image_cover = null;
	
	protected boolean state_special_flag = false;
	protected final StringBuilder state_specialBuff = new StringBuilder(256);

	public boolean isReady = false;
	protected boolean usePublishSeries = false;
	protected boolean full_scan = false;
		
	public ArrayList<String> book_authors0 = null;
	public int book_genres0 = 0;
	public ArrayList<ScanSeries> book_series = null;
	public String book_title = null;
	public String book_lang = null;
	public int book_year = 0;
	
	public int book_annotation_start = 0;
	public int book_annotation_stop = 0;
	
	public String book_cover = null;
	public String book_annotation = null;

	protected int ident;
	
	public AlScan() {
		book_authors0 = null;
		book_title = null;
		book_lang = null;
		book_cover = null;
		book_annotation = null;

		isReady = false;
	}
		
	/**
	 * Existing author and series lists are cleared rather than replaced, and forSeries is stored
	 * in usePublishSeries.
	 */
	public void reset(AlFiles _aFiles, boolean forSeries) {
		aFiles = _aFiles;
		isReady = false;
		
		use_cp = -1;

		is_genre = false;
		is_author = false;
		is_author_1 = false;
		is_author_3 = false;
		is_author_4 = false;
		is_author_2 = false;
		is_annotation = false;
		is_book_title = false;
		is_cover = false;
		is_lang = false;
		is_year = false;
		is_title = false;
		is_sequence = false;
		
		if (book_authors0 != null) book_authors0.clear();
		book_genres0 = 0;
		if (book_series != null) book_series.clear();
		
		book_title = null;
		book_lang = null;
		book_annotation_stop = 0;
		book_annotation_start = 0;
		book_annotation = null;
		book_cover = null;
		book_year = 0;
		
		usePublishSeries = forSeries;
		image_stop = 0;
		image_start = 0;
		image_cover = null;
	}

	public abstract void openFormat(boolean fb);
	protected abstract void Parser();
	
	/**
	 * Example: no authors and a null title give 1 | 2 = 3, with authors ["*"], title "*", language
	 * "*" and one series ("*", 0). An empty series list sets no flag.
	 */
	public int applyScan() {
		int ret = SCANERROR_NOERROR;
		
		if (book_lang == null)
			book_lang = NOT_VALUE;
				
		if (book_authors0 == null) {
			book_authors0 = new ArrayList<String>();
		}
		
		if (book_authors0.size() == 0) {
			ret |= SCANERROR_AUTHOR;
			book_authors0.add(NOT_VALUE);
		}
		
		if (book_series == null) {
			book_series = new ArrayList<ScanSeries>();
		}

		if (book_series.size() == 0) {
			book_series.add(ScanSeries.addSeries(NOT_VALUE, 0));
		}
		
		if (book_title == null) {
			ret |= SCANERROR_TITLE;
			book_title = NOT_VALUE;
		}
				
		return ret;
	}
	
	/**
	 * These delegate to aFiles, so calling them before reset dereferences null.
	 */
	public long getLastModifed() {
		return aFiles.getLastModifed();
	}
	
	public String getFullName() {
	    return aFiles.getFullName();
	}
	
	public String getPublicFullName() {
		return aFiles.getPublicFullName();
	}	
	
	/**
	 * Each probe rewinds to 0, decodes one character and keeps the first code page that yields
	 * U+FEFF, leaving the cursor after the mark. EF BB BF gives 65001; FF FE first fails as UTF-8
	 * (U+FFFD), then reads 0xFEFF under 1200. If a code page was already chosen, no probe runs and
	 * -1 is returned.
	 */
	protected int getBOMCodePage() {
		parser_position = 0;
		if (use_cp == -1) {
			setCodePage(65001);

			if (getConvertChar() == '\ufeff')
				return 65001;
			else
				use_cp = -1;
		}
		
        parser_position = 0;
		if (use_cp == -1) {
			setCodePage(1200);

			if (getConvertChar() == '\ufeff')
				return 1200;
			else
				use_cp = -1;
		}

		parser_position = 0;
		if (use_cp == -1) {
			setCodePage(1201);

			if (getConvertChar() == '\ufeff')
				return 1201;
			else
				use_cp = -1;
		}
		
		return -1;
	}
	
	protected void setCodePage(int cp) {
		use_cp = cp;
		code_page_data = AlCodeConvert.getCP(cp);
	}
	
	// Decodes the next character at parser_position using the current code page.
	protected char getConvertChar() {
		// The byte is masked to the range 0..255.
		char c = (char) ((char) aFiles.getByte(parser_position++) & 0xff);
		
		switch (use_cp) {
		case 65001:
			if ((c & 0x80) == 0)
				return c;
			else
			if ((c & 0x20) == 0) {				
				c = (char) ((c & 0x1f) << 6);				
				c += (char) ((char) aFiles.getByte(parser_position++) & 0x3f);
				return c;
			} else
			if ((c & 0x10) != 0) {
				// A four-byte sequence does not fit in one char; its bytes are consumed and U+FFFD returned.
				parser_position += 3;
				return '\ufffd';
			} else {				
				c = (char) ((c & 0x1f) << 6);				
				c += (char) ((char) aFiles.getByte(parser_position++) & 0x3f);
				c = (char) (c << 6);				
				c += (char) ((char) aFiles.getByte(parser_position++) & 0x3f);				
				return c;
			}
		case 1201:
			char cc = (char) ((char) aFiles.getByte(parser_position++) & 0xff);		
			return (char) (c << 8 | cc);
		case 1200:
			cc = (char) aFiles.getByte(parser_position++);		
			return (char) (cc << 8 | c);
		default:
			// Bytes below 128 pass through; higher bytes index the table at c - 128.
			if (c >= 128)
				c = code_page_data[c - 128];	
		}
		
		return c;
	}
	
	/**
	 * Each character goes through doTextChar0, so this has effect only while state_special_flag is
	 * set.
	 */
	protected void addTextFromTag(final String str) {
		int ll = str.length();
		
		for (int i = 0; i < ll; i++)
			doTextChar0(str.charAt(i));
	}	
	
	protected final void doTextChar0(char ch) {
		if (state_special_flag) {
			if (ch == (short)0x00) return;
			else
			if (ch == (short)0x20 || ch == (short)0xa0 || ch == (short)0x09) {
				if (state_specialBuff.length() > 0
					&& state_specialBuff.charAt(state_specialBuff.length() - 1) != ' '
				) {
					state_specialBuff.append(' ');
				}
			} else
			if (ch == (short)0x0a)
				state_specialBuff.append(ch);
			else
			if (ch >= (short)0x20)
				state_specialBuff.append(ch);
		}
	}
	
	protected boolean is_genre = false;
	protected boolean is_author = false;
	protected boolean is_author_1 = false;
	protected boolean is_author_3 = false;
	protected boolean is_author_4 = false;
	protected boolean is_author_2 = false;
	protected boolean is_annotation = false;
	protected boolean is_book_title = false;
	protected boolean is_cover = false;
	protected boolean is_lang = false;
	protected boolean is_year = false;
	protected boolean is_title = false;
	
	protected boolean is_sequence = false;
	protected boolean is_genreList = false;
	
	protected final byte[] parser_inBuff = new byte[65538];
	
	/**
	 * Without a byte-order mark, this decodes the first 256 characters as low-byte-first, then
	 * high-byte-first UTF-16, and keeps the first reading that contains "<?xml ". Otherwise use_cp
	 * returns to -1. The cursor is rewound to 0 in every outcome.
	 */
	protected void detect_xml_1200_1201_cp() {
    	char[] buf = new char[256];
    	
    	setCodePage(1200);
    	parser_position = 0;

		for (int i = 0; i < 256; i++)
			buf[i] = getConvertChar();
		
		if (String.copyValueOf(buf, 0,  256).indexOf("<?xml ") != -1) {
    		parser_position = 0;
			use_cp = 1200;
			return;
		}
			
    	setCodePage(1201);
    	parser_position = 0;

		for (int i = 0; i < 256; i++)
			buf[i] = getConvertChar();		
		
		if (String.copyValueOf(buf, 0, 256).indexOf("<?xml ") != -1) {
    		parser_position = 0;
			use_cp = 1201;
			return;
		}
		
		parser_position = 0;
		use_cp = -1;		
	}
}
