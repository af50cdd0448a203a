package com.obrovex.enjine;

import com.obrovex.formats.UAddonHandler;
import com.obrovex.formats.UHTML_PARS;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * EPUB container. The OPF named by META-INF/container.xml gives the manifest, the spine, the NCX
 * and the cover. In scan mode the stream is the parent's own file, which the caller points at
 * getFileContent(). In reading mode it is the OPF and then each spine item, each one wrapped by
 * scanExtXML with numfiles equal to its index in contentFile.
 */
public class FEPUB extends FExtDoc {

	private String opfName = null;
	private String tocName = null;
	private String coverName = null;
	private final ArrayList<String> styles = new ArrayList<String>();

	public FEPUB(String name, AlFiles parentZip, ArrayList<AlFileList> list, boolean scanOnly) {
		super(name, ArchiveType.EPUB, parentZip, list);

		byte[] data = getAddonFile(FIRSTNAME_EPUB);
		if (data != null)
			parseXML(data, new UAddonHandler() {
				@Override
				public void startElement(int hash, ArrayList<UHTML_PARS.UHTMLTag> tags, int count) {
					// "rootfile", "full-path"
					String s = getATTRValue(-1723292509, tags, count);
					if (hash == -166316706 && opfName == null && s != null)
						opfName = getRealExternalFileName("/", s);
				}
			});
		if (opfName == null || (data = getAddonFile(opfName)) == null)
			return;

		// id -> {absolute href, media-type}; spine entries are {idref, linear}
		final HashMap<String, String[]> manifest = new HashMap<String, String[]>();
		final ArrayList<String[]> spine = new ArrayList<String[]>();
		final String[] ids = new String[2];
		parseXML(data, new UAddonHandler() {
			@Override
			public void startElement(int hash, ArrayList<UHTML_PARS.UHTMLTag> tags, int count) {
				switch (hash) {
					case 3347973: // "meta" name="cover" content=id
						if ("cover".equals(getATTRValue(3373707, tags, count)))
							ids[0] = getATTRValue(951530617, tags, count);
						break;
					case 3242771: { // "item" id, href, media-type, properties
						String id = getATTRValue(3355, tags, count), href = getATTRValue(3211051, tags, count);
						if (id == null || href == null || (href = getRealExternalFileName(opfName, href)) == null)
							break;
						String type = getATTRValue(1893699459, tags, count), prop = getATTRValue(-926053069, tags, count);
						manifest.put(id, new String[] {href, type});
						if ("text/css".equalsIgnoreCase(type))
							styles.add(href);
						if (prop != null && prop.contains("cover-image"))
							coverName = href;
						break;
					}
					case 109645923: // "spine" toc
						ids[1] = getATTRValue(115016, tags, count);
						break;
					case 2116223136: // "itemref" idref, linear
						spine.add(new String[] {getATTRValue(100061592, tags, count), getATTRValue(-1102672091, tags, count)});
						break;
				}
			}
		});

		String[] item = ids[0] != null ? manifest.get(ids[0]) : null;
		if (item != null)
			coverName = item[0];
		item = ids[1] != null ? manifest.get(ids[1]) : null;
		if (item != null)
			tocName = item[0];

		if (scanOnly) {
			size = getAddonFileSize(getAddonFileNum(opfName));
			return;
		}

		OneContent content = addContent();
		content.fileNameFull = opfName;
		contentFile.add(content);
		for (int i = 0; i < spine.size(); i++) {
			item = spine.get(i)[0] != null ? manifest.get(spine.get(i)[0]) : null;
			if (item == null)
				continue;
			content = addContent();
			content.fileNameFull = item[0];
			content.rID = spine.get(i)[0];
			// image pages become an img tag, non-linear items (notes) are marked note="1"
			if (item[1] != null && item[1].startsWith("image/"))
				content.realType = 1;
			else if ("no".equals(spine.get(i)[1]))
				content.realType = 2;
			contentFile.add(content);
		}

		for (int i = 0; i < contentFile.size(); i++) {
			content = contentFile.get(i);
			scanExtXML(content, i, ArchiveType.EPUB);
			if (content.realType == 1)
				content.size = 0;
			size += content.insert_len1 + content.size + content.insert_len2;
		}
		real_read_point0 = size;
	}

	public String getFileContent() {
		return opfName;
	}

	public String getCoverName() {
		return coverName;
	}

	public String getCoverImage() {
		return coverName;
	}

	public String getStyleFile(int i) {
		return i < styles.size() ? styles.get(i) : null;
	}

	public String getTocFileName() {
		return tocName;
	}

	public void getTOC2(UAddonHandler h) {
		byte[] data = tocName != null ? getAddonFile(tocName) : null;
		if (data != null)
			parseXML(data, h);
	}
}
