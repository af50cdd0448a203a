package com.obrovex.formats;

import java.util.ArrayList;

/**
 * Callback for the small XML reader of the containers (FEPUB.getTOC2). Tags and attributes are
 * identified by the hash codes of their lower-cased local names, as in UHTML_PARS.
 */
public abstract class UAddonHandler {

	public void startElement(int hash, ArrayList<UHTML_PARS.UHTMLTag> tags, int count) {
	}

	public void endElement(int hash) {
	}

	public void characters(char c) {
	}

	/**
	 * Value of the attribute with the given hash among the first count tags, or null when it is
	 * absent or empty.
	 */
	public String getATTRValue(int name, ArrayList<UHTML_PARS.UHTMLTag> tags, int count) {
		for (int i = 0; i < count; i++) {
			if (tags.get(i).aName == name && tags.get(i).aValue.length() > 0)
				return tags.get(i).aValue.toString();
		}
		return null;
	}
}
