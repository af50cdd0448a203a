/*
 * Fills the scan fields from the EXTH records of the opened MOBI file, and uses the header's full
 * name when no title record exists. With full_scan it also keeps the description and loads the
 * cover image. Parser is empty, so openFormat does all the work.
 */
package com.obrovex.formats;

import com.obrovex.enjine.FMOBI;

import java.util.ArrayList;

// THEORY OF OPERATION (MOBI)
// 1. GET METADATA FROM EXTH (title falls back to the header's full name)
// 2. IF (FULL_SCAN) GET annotation and Cover IMAGE

public class SMOBI extends AlScan {

	public SMOBI() {
		super();
		ident = 3;
	}

	@Override
	public void openFormat(boolean _full_scan) {
		full_scan = _full_scan;
		FMOBI mobi = (FMOBI) aFiles;

		// exth_type and exth_value are parallel lists, and blank values are skipped.
		for (int i = 0; i < mobi.exth_type.size(); i++) {
			String s = mobi.exth_value.get(i).trim();
			if (s.length() == 0)
				continue;
			switch (mobi.exth_type.get(i)) {
				case 100: // author
					if (book_authors0 == null)
						book_authors0 = new ArrayList<String>();
					book_authors0.add(s);
					break;
				case 503: // title
					book_title = s;
					break;
				case 524: // language
					// The first language record wins, while a later title record replaces an
					// earlier one.
					if (book_lang == null)
						book_lang = s;
					break;
				case 105: // subject
					book_genres0 |= AlGenre.getSympleGanre(s);
					break;
				case 103: // description, often HTML
					if (full_scan)
						book_annotation = s.replaceAll("<[^>]*>", "").trim();
					break;
				case 106: // publishing date, "2012-05-01" gives 2012
					try {
						// A value shorter than four characters or not numeric throws, which leaves
						// book_year unchanged.
						book_year = Integer.parseInt(s.substring(0, 4));
					} catch (Exception e) {
					}
					break;
			}
		}

		if (book_title == null && mobi.full_name.trim().length() > 0)
			book_title = mobi.full_name.trim();

		// The cover counts only when its record index is set and its data is non-empty.
		if (mobi.cover >= 0 && mobi.getAddonFileSize(mobi.cover) > 0) {
			book_cover = Integer.toString(mobi.cover);
			if (full_scan) {
				image_cover = AlImage.addImage(book_cover, 0, 0, 65280);
				if (aFiles.getExternalImage(image_cover)) {
					MEMOInputStream dis = new MEMOInputStream(this, image_cover.positionS, image_cover.positionE);
					if (image_cover.isAcceptedStream(true)) {
						image_cover.fillStream(dis);
					}
				}
			}
		}

		isReady = true;
	}

	@Override
	protected void Parser() {
	}
}
