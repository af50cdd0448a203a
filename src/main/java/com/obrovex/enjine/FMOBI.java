package com.obrovex.enjine;

import com.obrovex.formats.AlImage;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Mobipocket book on a Palm database. Besides the text of FPDB it reads the MOBI header of record
 * 0 (encoding, full name, first image record, extra record data flags) and the EXTH metadata.
 * Image number n, as the HTML's recindex and kindle:embed links give it 0-based, is record
 * first_image + n.
 */
public class FMOBI extends FPDB {
	public String full_name = null;
	/** EXTH 201: image number of the cover, or -1. */
	public int cover = -1;
	/** EXTH records other than 201, in file order: 100 author, 503 title, 524 language, ... */
	public final ArrayList<Integer> exth_type = new ArrayList<Integer>();
	public final ArrayList<String> exth_value = new ArrayList<String>();
	private int first_image = -1;

	public FMOBI(String fName, AlFiles _parent, ArrayList<AlFileList> list) {
		super(fName, _parent, list);
		ident = ArchiveType.MOBI;

		int r0 = FList.get(0).fPosition;
		int hlen = getRevDWord(r0 + 20);
		Charset cs = Charset.forName(getRevDWord(r0 + 28) == 65001 ? "UTF-8" : "windows-1252");
		first_image = getRevDWord(r0 + 108);
		if (hlen >= 0xe4) {
			parent.read_pos = r0 + 0xf2;
			extra_flags = parent.getRevWord();
		}

		byte[] b = new byte[getRevDWord(r0 + 88)];
		parent.getByteBuffer(r0 + getRevDWord(r0 + 84), b, b.length);
		full_name = new String(b, cs);

		if ((getRevDWord(r0 + 128) & 0x40) != 0) {
			int p = r0 + 16 + hlen;
			int cnt = getRevDWord(p + 8);
			p += 12;
			for (int i = 0; i < cnt; i++) {
				int t = getRevDWord(p);
				int l = getRevDWord(p + 4);
				if (l < 8)
					break;
				if (t == 201) {
					cover = getRevDWord(p + 8);
				} else {
					b = new byte[l - 8];
					parent.getByteBuffer(p + 8, b, b.length);
					exth_type.add(t);
					exth_value.add(new String(b, cs));
				}
				p += l;
			}
		}
	}

	private int getRevDWord(int pos) {
		parent.read_pos = pos;
		return (int) parent.getRevDWord();
	}

	@Override
	public boolean getExternalImage(AlImage img) {
		int n;
		try {
			n = Integer.parseInt(img.name);
		} catch (Exception e) {
			return false;
		}
		if (getAddonFileSize(n) < 0)
			return false;
		img.iType = 767;
		img.positionS = n;
		img.positionE = getAddonFileSize(n);
		return true;
	}

	@Override
	public int getAddonFileSize(int n) {
		return first_image > 0 && n >= 0 && first_image + n < FList.size() ? FList.get(first_image + n).fUSize : -1;
	}

	@Override
	public boolean fillExtermalFile(int n, byte[] dst) {
		int s = getAddonFileSize(n);
		if (s < 0)
			return false;
		parent.getByteBuffer(FList.get(first_image + n).fPosition, dst, Math.min(s, dst.length));
		return true;
	}
}
