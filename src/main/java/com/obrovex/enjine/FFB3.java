package com.obrovex.enjine;

import com.obrovex.formats.UAddonHandler;
import com.obrovex.formats.UHTML_PARS;

import java.util.ArrayList;

/**
 * FB3 package. The stream is the package relationships (extfile 0), the description (1) and the
 * core properties (2), both as the relationships name them, and then, unless only scanning, the
 * body the parent archive points at.
 */
public class FFB3 extends FExtDoc {

	public FFB3(String fName, AlFiles parentZip, ArrayList<AlFileList> list, boolean scanOnly) {
		super(fName, ArchiveType.FB3, parentZip, list);

		final String[] parts = {"/_rels/.rels", "/fb3/description.xml", null};
		byte[] data = getAddonFile(parts[0]);
		if (data != null)
			parseXML(data, new UAddonHandler() {
				@Override
				public void startElement(int hash, ArrayList<UHTML_PARS.UHTMLTag> tags, int count) {
					// "relationship" type, target
					String type = getATTRValue(3575610, tags, count), target = getATTRValue(-880905839, tags, count);
					if (hash != -261851592 || type == null || target == null)
						return;
					if (type.endsWith("/relationships/Book"))
						parts[1] = getRealExternalFileName("/", target);
					else if (type.endsWith("/relationships/metadata/core-properties"))
						parts[2] = getRealExternalFileName("/", target);
				}
			});

		for (int i = 0; i < parts.length; i++) {
			OneContent content = addContent();
			content.fileNameFull = parts[i];
			contentFile.add(content);
			scanExtXML(content, i, ArchiveType.FB3);
			size += content.insert_len1 + content.size + content.insert_len2;
		}
		real_read_point0 = size;
		if (!scanOnly)
			size += parent.size;
	}
}
