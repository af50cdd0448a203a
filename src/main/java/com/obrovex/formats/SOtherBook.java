package com.obrovex.formats;

/**
 * Books without scanned metadata: the type comes from the extension, and applyScan fills the
 * rest with NOT_VALUE.
 */
public class SOtherBook extends AlScan {

	@Override
	public void openFormat(boolean _full_scan) {
		String name = aFiles.getFullName().toLowerCase();
		if (name.endsWith(".txt"))
			ident = AlBookScan.TYPE_TEXT;
		else if (name.endsWith(".html") || name.endsWith(".shtml") || name.endsWith(".htm"))
			ident = AlBookScan.TYPE_WEB;
		else if (name.endsWith(".tcr"))
			ident = AlBookScan.TYPE_TCR;
		else if (name.endsWith(".odt") || name.endsWith(".doc") || name.endsWith(".sxw") || name.endsWith(".docx")
				|| name.endsWith(".docm") || name.endsWith(".rtf"))
			ident = AlBookScan.TYPE_OFFICE;
		else
			ident = AlBookScan.TYPE_OTHER;
		isReady = true;
	}

	@Override
	protected void Parser() {
	}
}
