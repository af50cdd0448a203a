/*
 * Presents an ODT document as one readable stream. A styles entry and any entries set up by the
 * base class are scanned and their lengths summed, and content.xml is appended after that
 * boundary.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FODT extends FExtDoc {


	public FODT(String fName, AlFiles file, ArrayList<AlFileList> newList) {
		super(fName, 5, file, newList);

		OneContent styles = addContent();
		styles.fileNameFull = "/styles.xml";
		styles.realType = 0;
		contentFile.add(styles);

        size = 0;
        OneContent content;
        for (int i = 0; i < contentFile.size(); i++) {
            content = contentFile.get(i);
            scanExtXML(content, i, 5);
            size += content.insert_len1 + content.size + content.insert_len2;
        }
        // Marks where the scanned parts end; content.xml follows, and the total then grows by the
        // parent file's size.
        real_read_point0 = size;

		OneContent content2 = addContent();
		content2.fileNameFull = "/content.xml";
		content2.fileNum = getAddonFileNum(content2.fileNameFull);
		content2.size = getAddonFileSize(content2.fileNum);
		content2.realType = 0;
		contentFile.add(content2);
		
		size += (parent.size);
	}
	
	@Override
	public String externalFileExists(String file_name) {
		// Always reports that no external file exists.
		return null;
	}

	@Override
	int			getBuffer(int pos, byte[] buff) {

		return super.getBuffer(pos, buff);
	}
}
