/*
 * Scans an EPUB package document for book metadata and, on a full scan, loads the cover image.
 * openFormat resets the scan state, takes the cover name from the FEPUB container and runs the
 * inherited Parser. Parsing hands each tag's hash to externPrepareTAG. Inside metadata, an opening
 * title, date, creator, subject, language or description tag raises an is_* flag and starts
 * capture with setSpecialText(true), and the closing tag stores the text with
 * setSpecialText(false). Calibre meta tags supply a series that openFormat registers after
 * parsing.
 */
package com.obrovex.formats;

import com.obrovex.enjine.FEPUB;

import java.util.ArrayList;

// THEORY OF OPERATION (EPUB)
// 1. GET METADATA: SERIES, Number in SERIES
// 2. IF (FULL_SCAN) GET Cover IMAGE


public class SEPUB extends SHTML {
	/**
	 * state_scan is SCAN_METADATA only between the opening and closing metadata tags, so tags
	 * elsewhere are not captured.
	 */
	private static final int SCAN_NONE = 0;
	private static final int SCAN_METADATA = 1;
	

	/**
	 * A null SeriesName and a SeriesNum of -1 mean nothing seen yet, so the first value found
	 * wins.
	 */
	private String SeriesName = null;
	private float SeriesNum = -1;

	
	public SEPUB() {
		super();
		ident = 2;
	}

	@Override
	public void openFormat(boolean _full_scan) {
		// Reset per-open state so a reused instance starts fresh.
		parser_position = 0;
		full_scan = _full_scan;
		
		use_cp = 65001;
		setCodePage(use_cp);

		state_parser = 17;
		state_scan = SCAN_NONE;

		SeriesName = null;
		SeriesNum = -1;

		// The cast requires aFiles to be an FEPUB, or it throws ClassCastException.
		book_cover = ((FEPUB) aFiles).getCoverName();
		
		Parser();

		if (SeriesName != null) {
			// A series with no index is stored as -1E9F. An unparsable index was already set to 0
			// and stays 0.
			if (SeriesNum == -1) {
				// series without a number
				SeriesNum = -1E9F;
			}
			if (book_series == null) {
				book_series = new ArrayList<>();
			}
			
			book_series.add(ScanSeries.addSeries(SeriesName, SeriesNum));
		}

		// The cover is registered with zero positions and its bytes come from the container; it is
		// read only if getExternalImage succeeds and the image accepts the stream.
		if (_full_scan) {
			
			if (book_cover != null) {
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
	
	
	/**
	 * true clears the shared buffer and starts capture; false turns the buffer into a value for
	 * the first raised is_* flag in the chain, then clears that flag.
	 */
	public void setSpecialText(boolean start) {
		String out;
		
		if (start) {
			state_special_flag = true;
			state_specialBuff.setLength(0);
			return;
		}

		// Outside annotations, char 160 and control characters become spaces so wrapped words stay
		// apart; annotation text stays raw to keep its CRLFs.
		if (!is_annotation) {
			for(int i = 0; i < state_specialBuff.length(); i++) {
				if (state_specialBuff.charAt(i) == 160 || state_specialBuff.charAt(i) < 32) {
					state_specialBuff.setCharAt(i, ' ');
				}
			}
			out = state_specialBuff.toString().trim();
		} else {
			out = state_specialBuff.toString();
		}
		
		// Every nonblank creator adds an author; title and language keep the first value; genre
		// bits are ORed together.
		if (is_author) {
			if (out.trim().length() > 0) {
				if (book_authors0 == null) {
					book_authors0 = new ArrayList<>();
				}
				book_authors0.add(out.trim());
			}	
			is_author = false;
		} else if (is_book_title) {
			if (book_title == null && out.trim().length() > 0) {
				book_title = out.trim();
			};
			is_book_title = false;
		} else if (is_genre) {			
			if (out.trim().length() > 0) {			
				book_genres0 |= AlGenre.getSympleGanre(out.trim());				
			}
			is_genre = false;
		} else if (is_lang) {
			if (book_lang == null && out.length() > 0) {
				book_lang = out;
			};
			is_lang = false;
		} else if (is_year) {
			int y = 0;
			// Only the first four characters are parsed: '2011-05-03' gives 2011, while '20xx'
			// leaves book_year unchanged.
			if (out.length() >= 4) {
				try {
					y = Integer.parseInt(out.substring(0, 4));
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
	
	@Override
	public boolean externPrepareTAG(int hash) {
		if (html_tag_closed) {
			switch (hash) {
				case -450004177: // metadata
					state_scan = SCAN_NONE;
					// Closing metadata sets isReady and moves state_parser to 18.
					isReady = true;

					state_parser = 18;
					break;
					
				case 110371416: // title
					if (state_scan == SCAN_METADATA) {
						setSpecialText(false);
					}
					break;

				case 3076014: // date
					if (state_scan == SCAN_METADATA) {
						setSpecialText(false);
					}
					break;
						
				case 1028554796: { // creator
					if (state_scan == SCAN_METADATA) {

						setSpecialText(false);
					}
				}
				break;
				case -1867885268: { // subject
					if (state_scan == SCAN_METADATA) {
						setSpecialText(false);
					}
				}
				break;
				case -1613589672: { // language
					if (state_scan == SCAN_METADATA) {
						setSpecialText(false);
					}
				}
				break;
				case -1724546052: { // description
					// The description's stop is recorded only when its start was; text is stored
					// only on a full scan.
					if (state_scan == SCAN_METADATA && book_annotation_start != 0) {
						book_annotation_stop = start_position_tag;
						if (full_scan) {
							setSpecialText(false);
						}						
					}
				}
				break;
			}
		} else if (!html_tag_ended) {
			switch (hash) {		
				case -450004177: // metadata
					state_scan = SCAN_METADATA;
					break;

				case 110371416: { // title
					if (state_scan == SCAN_METADATA) {
						is_book_title = true;
						setSpecialText(true);
					}
				}
				break;	
		
				case 3076014: { // date
					if (state_scan == SCAN_METADATA) {
						String event = getATTRValue(96891546);
						// A date whose event is 'modification' is skipped; a date with no event
						// counts.
						if (event == null || !event.toLowerCase().contentEquals("modification")) {
							is_year = true;
							setSpecialText(true);
						}						
					}
				}
				break;
		
				case 1028554796: { // creator
					if (state_scan == SCAN_METADATA) {
						String role = getATTRValue(3506294);
						// A role other than 'aut' skips this creator; no role counts as an author.
						if (role != null && !role.equalsIgnoreCase("aut")) {
							break;
						}
						// If this attribute holds a value other than 'unknown', it becomes the
						// author with commas removed and the element text is not captured.
						role = getATTRValue(-855048669);
						if (role == null || role.toLowerCase().contentEquals("unknown")) {
							is_author = true;
							setSpecialText(true);
						} else {
							role = role.replace(",", "");
							if (book_authors0 == null) {
								book_authors0 = new ArrayList<>();
							}
							book_authors0.add(role.trim());
						}
					}
				}
				break;
		
				case -1867885268: { // subject
					if (state_scan == SCAN_METADATA) {
						is_genre = true;
						setSpecialText(true);
					}
				}
				break;
						
				case -1613589672: { // language
					if (state_scan == SCAN_METADATA) {
						is_lang = true;
						setSpecialText(true);
					}
				}
				break;
				case -1724546052: { // description
					if (state_scan == SCAN_METADATA) {
						book_annotation_start = start_position;
						if (full_scan) {
							is_annotation = true;
							setSpecialText(true);
						}						
					}
				}
				break;
				case 112: { // p
					// A p adds CRLF only once text exists, so the annotation does not begin with a
					// blank line.
					if (full_scan && is_annotation && (state_specialBuff.toString().trim().length() > 0 || book_annotation != null)) {
						state_specialBuff.append('\r');
						state_specialBuff.append('\n');
					}
				}
				break;
				default:
				break;
			}
		} else if (state_scan == SCAN_METADATA && hash == 3347973) { // meta
			String name = getATTRValue(3373707);
			String content = getATTRValue(951530617);
			if (name != null && content != null) {
				if (name.contentEquals("calibre:series") && SeriesName == null) {
					SeriesName = content;
				} else if (name.contentEquals("calibre:series_index") && SeriesNum == -1) {
					try {
						SeriesNum = Float.parseFloat(content.trim());
					} catch (Exception e) {
						SeriesNum = 0;
					}
				}
			}
		}

		return false;
	}

}
