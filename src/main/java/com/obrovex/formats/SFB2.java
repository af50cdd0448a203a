/*
 * Scans an FB2 XML book for its description metadata and, on a full scan, its cover image.
 * openFormat takes the code page from a BOM or XML detection, then runs the inherited Parser,
 * which hands tag hashes to externPrepareTAG. That method tracks nesting inside description with
 * the state_scan bit sum and switches text capture through setSpecialText. addAuthor joins name
 * parts at each closing author, addSeries reads sequence attributes and addImages records the
 * cover reference. After description closes, a full scan goes on to the binary whose id matches
 * the cover, and stopBinary records its span.
 */
package com.obrovex.formats;

import java.util.ArrayList;

// THEORY OF OPERATION (FB2)
// 1. GET METADATA: SERIES (FB2), AUTHORs
// 2. IF (FULL_SCAN) GET Cover IMAGE


public class SFB2 extends SXML {
		
	/**
	 * Bits summed into state_scan: description alone is 1, with title-info 3, with publish-info 5,
	 * with document-info 9. Tags are matched against these exact sums, so, for example, book-title
	 * counts only at 3.
	 */
	private static final int SCAN_NONE = 0;
	private static final int SCAN_DESCRIPTION = 1;
	private static final int SCAN_TITLE_INFO = 2;
	private static final int SCAN_PUBLISH_INFO = 4;
	private static final int SCAN_DOCUMENT_INFO = 8;

	/**
	 * Name parts of the author currently open; addAuthor consumes and resets them.
	 */
	String firstAuthor = null; 
	String middleAuthor= null;
	String lastAuthor = null;
	String nickAuthor = null;
	
	public SFB2() {
		super();
		ident = 1;
	}
	
	@Override
	public void openFormat(boolean _full_scan) {
		parser_position = 0;
		full_scan = _full_scan;
		use_cp = -1;

		
		// A BOM decides the code page; without one, detect_xml_1200_1201_cp is called before
		// setCodePage.
		use_cp = getBOMCodePage();		
		if (use_cp == -1) {
			detect_xml_1200_1201_cp();
		}
		setCodePage(use_cp);
	
		
		state_parser = 17;
		state_scan = SCAN_NONE;
		
		Parser();

		// An embedded cover found by stopBinary is read from its start and stop positions in this
		// file. A reference that matched no binary is fetched from the external files instead.
		if (_full_scan) {
			if (image_cover != null) {
				MIMEInputStream dis = new MIMEInputStream(this, image_cover.positionS, image_cover.positionE);
				if (image_cover.isAcceptedStream(true)) {
					image_cover.fillStream(dis);
				}
			} else if (book_cover != null) {
				image_cover = AlImage.addImage(book_cover, 0, 0, 65280);
				if (aFiles.getExternalImage(image_cover)) {
					MEMOInputStream dis = new MEMOInputStream(this, image_cover.positionS, image_cover.positionE);
					if (image_cover.isAcceptedStream(true)) {
						image_cover.fillStream(dis);
					}
				}
			}
		}
	}
		

	public void setSpecialText(boolean start) {
		String out;
		
		if (start) {
			state_special_flag = true;
			state_specialBuff.setLength(0);
			return;
		}
		
		// Outside annotations, char 160 and control characters become spaces before trimming;
		// annotation text keeps its inserted CRLFs.
		if (!is_annotation) {
			for(int i = 0; i < state_specialBuff.length(); i++) {
				if (state_specialBuff.charAt(i) == 160 || state_specialBuff.charAt(i) < 32) {
					state_specialBuff.setCharAt(i, ' ');
				}
			}
			out = state_specialBuff.toString().trim();
		} else out = state_specialBuff.toString();
		
		if (is_author_1) {
			if (out.length() > 0) {
				firstAuthor = out;
			}
			is_author_1 = false;
		} else if (is_author_2) {
			if (out.length() > 0) {
				middleAuthor = out;
			}
			is_author_2 = false;
		} else if (is_author_3) {
			if (out.length() > 0) {
				lastAuthor = out;
			}
			is_author_3 = false;
		} else if (is_author_4) {
			if (out.length() > 0) {
				// A nickname is wrapped in double quotes, so Jay becomes "Jay".
				nickAuthor = "\"" + out + "\"";
			}
			is_author_4 = false;
		} else
		
		if (is_genre) {
			if (out.length() > 0) {			
				book_genres0 |= AlGenre.getSympleGanre(out);
			}
			is_genre = false;			
		} else if (is_book_title) {
			if (book_title == null && out.length() > 0) {
				book_title = out;
			};
			is_book_title = false;
		} else if (is_lang) {
			if (book_lang == null && out.length() > 0) {
				book_lang = out;
			};
			is_lang = false;
		} else if (is_year) {
			// The text is used only if no year is set yet, and it must be a whole integer: '2011'
			// gives 2011, but '2011-05' gives nothing.
			if (out.length() > 0 && book_year == 0) {
				int y = 0;
				try {
					y = Integer.parseInt(out);
				} catch (Exception e) {
					y = 0;
				}
				if (y > 0) {
					book_year = y;
				}
			}
			is_year = false;
		} else if (is_annotation) {
			if (out.length() > 0) {
				if (book_annotation == null) {
					book_annotation = out;
				} else book_annotation += out;				
			}	
			is_annotation = false;
		}

		state_special_flag = false;
	}
	
	/**
	 * Joins last, first, the is_author_2 part, then the quoted nickname, with single spaces and
	 * empty parts skipped. For example, last 'Smith', first 'John' and nickname 'Jay' give 'Smith
	 * John "Jay"'. An author with every part empty adds nothing, and the parts reset for the next
	 * author.
	 */
	public void addAuthor() {
		StringBuilder sb = new StringBuilder();
		
		if (firstAuthor != null) firstAuthor = firstAuthor.trim();
		if (middleAuthor != null) middleAuthor = middleAuthor.trim();
		if (lastAuthor != null) lastAuthor = lastAuthor.trim();
		if (nickAuthor != null) nickAuthor = nickAuthor.trim();
		
		if (lastAuthor != null && lastAuthor.length() > 0) {
				sb.append(lastAuthor);
		}

		if (firstAuthor != null && firstAuthor.length() > 0) {
			if (sb.length() != 0) sb.append(' ');
			sb.append(firstAuthor);
		}

		if (middleAuthor != null && middleAuthor.length() > 0) {
			if (sb.length() != 0) sb.append(' ');
			sb.append(middleAuthor);
		}
		
		if (nickAuthor != null && nickAuthor.length() > 0) {
			if (sb.length() != 0) sb.append(' ');
			sb.append(nickAuthor);
		}
		
		if (sb.length() > 0) {
			if (book_authors0 == null) {
				book_authors0 = new ArrayList<>();
			}			
			book_authors0.add(sb.toString());
		}
		
		firstAuthor = null; 
		middleAuthor= null;
		lastAuthor = null;
		nickAuthor = null;
	}
	
	/**
	 * Takes the first name and number attributes of the current sequence tag. The number must be
	 * an integer: '3' gives 3, while '2.5' or a missing number gives 0. A 0 becomes -999999999
	 * only on a non-full scan, and a sequence without a name is ignored.
	 */
	public void addSeries() {
		StringBuilder sa = new StringBuilder();
		StringBuilder sn = new StringBuilder();
		
		for(int i = 0; i < xml_atrcount; i++) {
		   if (arrAtr.get(i).aName == 3373707) { // name
			   sa.append(arrAtr.get(i).aValue);
			   break;
		   }
		}
		
		for(int i = 0; i < xml_atrcount; i++) {
			   if (arrAtr.get(i).aName == -1034364087) { // number
				   sn.append(arrAtr.get(i).aValue);
				   break;
			   }
		}

		String strSeriesName = sa.toString().trim();
		String strSeriesNum = sn.toString().trim();
		int num = 0;
		try {
			num = Integer.parseInt(strSeriesNum);
		} catch (Exception e) {
			num = 0;
		}
		  
		if (strSeriesName != null && strSeriesName.length() > 0) {
			if (book_series == null) {
				book_series = new ArrayList<>();
			}
			// series without a number
			if (num == 0 && !full_scan) num = -999999999; 
			book_series.add(ScanSeries.addSeries(strSeriesName, num));
		}		
	}

	/**
	 * The first nonempty href inside coverpage becomes book_cover with a leading '#' removed, so
	 * '#cover.jpg' becomes 'cover.jpg'. Any later cover image is ignored.
	 */
	public boolean addImages() {
		String strImagename = null;
	
		for(int i = 0; i < xml_atrcount; i++) {
			if (arrAtr.get(i).aName == 3211051 && arrAtr.get(i).aValue.length() > 0) { // href
				strImagename = arrAtr.get(i).aValue.toString();
				break;
			}                                                                                                                         
		}
		if (strImagename != null && strImagename.length() > 0 && book_cover == null) {
			book_cover = strImagename.length() > 1 && strImagename.charAt(0) == '#' ? strImagename.substring(1, strImagename.length()) : strImagename;
		}		
	
		return false;
	}
	
	/**
	 * image_start gets the current position only when the id, minus a leading '#', equals
	 * book_cover; otherwise it stays 0 and stopBinary ignores this binary. book_cover must be
	 * non-null here, since contentEquals throws on null. That holds because closing description
	 * clears full_scan when no cover name was found.
	 */
	protected void startBinary() {
		image_start = 0;		
		for(int i = 0; i < xml_atrcount; i++) {
			if (arrAtr.get(i).aName == 3355 && arrAtr.get(i).aValue.length() > 0) { // id
				String x = arrAtr.get(i).aValue.toString();
				if (x.length() > 1 && x.charAt(0) == '#') {
					x = x.substring(1, x.length());
				}
				if (x.length() > 0 && x.contentEquals(book_cover)) {
					image_start = start_position;
				} 
				break;
			}
		}
	}
	
	/**
	 * Reads the year from the date's value attribute before its text is captured; '2004-01-01'
	 * gives 2004. Once book_year is nonzero, setSpecialText skips the same date's text.
	 */
	protected void prepareDate() {
		if (book_year == 0) {
			int y = 0;
			for(int i = 0; i < xml_atrcount; i++) {
				if (arrAtr.get(i).aName == 111972721) { // value
					String x = arrAtr.get(i).aValue.toString();
					if (x.length() >= 4) {
						try {
							y = Integer.parseInt(x.substring(0, 4));
						} catch (Exception e) {
							y = 0;
						}
						if (y > 0) {
							book_year = y;
						} 	
					}
					break;
				}
			}
		}		
	}
	
	/**
	 * The span from image_start to this closing tag becomes the cover image, and clearing
	 * full_scan stops any later binary from being checked. image_start is reset to -1 in every
	 * case.
	 */
	protected void stopBinary() {
		if (image_start > 0) {
			image_stop = start_position_tag;
			image_cover = AlImage.addImage("*", image_start, image_stop, 256);
			state_parser = 18;
			full_scan = false;
				
		}
		image_start = -1;
	}
	
	
	/**
	 * Attribute hashes kept for this format's lookups; any other hash falls back to the
	 * superclass.
	 */
	@Override
	public boolean isNeedAttribute(int val) {
		switch (val) {
			case 111972721: // value
			case 3373707: // name
			case -1034364087: // number
			case 3355: // id
			case 3211051: // href
			case 3575610: // type
			case 110371416: // title
			case 785670158:
				return true;
			default:
				return super.isNeedAttribute(val);
		}
	}

	@Override
	public boolean externPrepareTAG(int hash) {	
		if (xml_tag_closed) {
			switch (hash) {
				case -1388966911: // binary
					if (full_scan && isReady) {
						stopBinary();					
					}
					break;
				case -1819862269: // title-info
					// Each closing tag subtracts its bit only if that bit is set, so an unmatched
					// close cannot corrupt the sum.
					if ((state_scan & SCAN_TITLE_INFO) != 0) {
						state_scan -= SCAN_TITLE_INFO;					
					}
					break;
				case 1539059232: // document-info
					if ((state_scan & SCAN_DOCUMENT_INFO) != 0) {						
						state_scan -= SCAN_DOCUMENT_INFO;						
					}
					break;
				case -1910130004: // publish-info
					if ((state_scan & SCAN_PUBLISH_INFO) != 0) {
						state_scan -= SCAN_PUBLISH_INFO;
					}
					break;
				case -1406328437: // author
					// Stores any pending capture, then commits the collected name parts as one
					// author.
					if (is_author) {
						is_author = false; 
						setSpecialText(false);
						addAuthor();
					}
					break;
				case 1208278644: // book-title
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
						setSpecialText(false);
					}
					break;
				case 98240899: // genre
					if (is_genre) {
						setSpecialText(false);
					}
					break;				
				case 3314158: // lang
					if (is_lang) {
						setSpecialText(false);
					}
					break;
				case 1980564166: // coverpage
					if (is_cover) {
						is_cover = false;						
					}
					break;
				case 3076014: // date
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
						setSpecialText(false);
					}
					break;
				case 3704893: // year
					if (state_scan == SCAN_DESCRIPTION + SCAN_PUBLISH_INFO) {
						setSpecialText(false);
					}
					break;
				case -207161464: // first-name
					if (is_author) {
						setSpecialText(false);
					}
					break;
				case 374896579:
					if (is_author) {
						setSpecialText(false);
					}
					break;
				case 1966946146: // last-name
					if (is_author) {
						setSpecialText(false);
					}
					break;
				case 70690926: // nickname
					if (is_author) {
						setSpecialText(false);
					}
					break;
				case -1555043537: // annotation
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
						// Only the first annotation's stop is recorded; later annotations only
						// append text.
						if (book_annotation_start != 0 && book_annotation_stop == 0) {
							book_annotation_stop = start_position_tag;
						}
						if (full_scan) {
							setSpecialText(false);
						}
					}
					break;
				case -1724546052: // description
					// A full scan continues into the binaries only if a cover name was found.
					state_scan = SCAN_NONE;
					if (book_cover == null) full_scan = false;
					isReady = true;
					
					state_parser = 18;
					break;
			}
		} else if (!xml_tag_ended) {
			switch (hash) {
				case -1388966911: // binary
					if (full_scan && isReady) {
						startBinary();
					}
					break;
				case -1724546052: // description
					if (state_scan == SCAN_NONE) state_scan = SCAN_DESCRIPTION;
					break;
				case -1819862269: // title-info
					if (state_scan == SCAN_DESCRIPTION) {
						state_scan += SCAN_TITLE_INFO;
					}
					break;
				case 1539059232: // document-info
					if (state_scan == SCAN_DESCRIPTION) {
						state_scan += SCAN_DOCUMENT_INFO;
					}
					break;
				case -1910130004: // publish-info
					if (state_scan == SCAN_DESCRIPTION) {
						state_scan += SCAN_PUBLISH_INFO;
					}
					break;
				case -1406328437: // author
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
						is_author = true;
					}
					break;
				case 1208278644: // book-title
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
						is_book_title = true;
						setSpecialText(true);
					}
					break;
				case 98240899: // genre
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
						is_genre = true;
						setSpecialText(true);
					}
					break;
				case 3314158: // lang
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
						is_lang = true;
						setSpecialText(true);
					}
					break;
				case 1980564166: // coverpage
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
						is_cover = true;
					}
					break;
				case 100313435: // image
					if (is_cover) {
						addImages();
					}
					break;
				case 1349547969: // sequence
					// A sequence counts inside title-info, and inside publish-info only when
					// usePublishSeries is set.
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO || (usePublishSeries && state_scan == SCAN_DESCRIPTION + SCAN_PUBLISH_INFO)) {
						addSeries();
					}
					break;
				case 3076014: // date
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
						prepareDate();
						is_year = true;
						setSpecialText(true);
					}
					break;
				case 3704893: // year
					if (state_scan == SCAN_DESCRIPTION + SCAN_PUBLISH_INFO) {
						is_year = true;
						setSpecialText(true);
					}
					break;
				case -207161464: // first-name
					if (is_author) {
						is_author_1 = true;
						setSpecialText(true);
					}
					break;
				case 374896579:
					if (is_author) {
						is_author_2 = true;
						setSpecialText(true);
					}
					break;
				case 1966946146: // last-name
					if (is_author) {
						is_author_3 = true;
						setSpecialText(true);
					}
					break;
				case 70690926: // nickname
					if (is_author) {
						is_author_4 = true;
						setSpecialText(true);
					}
					// This is the only case in externPrepareTAG that returns true.
					return true;
				case -1555043537: // annotation
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
						// Only the first annotation's start position is kept.
						if (book_annotation_start == 0) {
							book_annotation_start = start_position;
						}
						if (full_scan) {
							is_annotation = true;
							setSpecialText(true);
						}
					}
					break;
					
				case 112: case 3453: { // p, li
					// A p or li adds one CRLF, and an empty-line adds two, but only after text
					// exists.
					if (full_scan && is_annotation && (state_specialBuff.toString().trim().length() > 0 || book_annotation != null)) {
						state_specialBuff.append('\r');
						state_specialBuff.append('\n');
					}
				}
				break;
	
				case -1105554316: { // empty-line
					if (full_scan && is_annotation && (state_specialBuff.toString().trim().length() > 0 || book_annotation != null)) {
						state_specialBuff.append('\r');
						state_specialBuff.append('\n');
						state_specialBuff.append('\r');
						state_specialBuff.append('\n');
					}
				}
				break;
	
			}
		} else {
			// Self-ended image, date and sequence tags carry no text, so only their attributes are
			// read.
			switch (hash) {
				case 100313435: // image
					if (is_cover) {
						addImages();					
					}
					break;
				case 3076014: // date
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
						prepareDate();
					}
					break;
				case 1349547969: // sequence
					if (state_scan == SCAN_DESCRIPTION + SCAN_TITLE_INFO || (usePublishSeries && state_scan == SCAN_DESCRIPTION + SCAN_PUBLISH_INFO)) {
						addSeries();					
					}
					break;
			}
		}

		return false;
	}

}
