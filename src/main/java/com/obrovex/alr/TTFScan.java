package com.obrovex.alr;

import android.graphics.Typeface;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Reads the names of a TrueType or OpenType font, of the first face in a collection, into a
 * TTFInfo. Name is the typographic family (name id 16), else the family (id 1). Type has bold 1
 * and italic 2, from the head table's macStyle or the subfamily words, plus 4 when the subfamily
 * (id 17, else 2) names more than regular (or book), bold and italic, e.g. "Light Italic". Such a face only
 * fills an empty style slot of its family, and that rest ("Light") goes to AddonName, so AlFont
 * also lists the face as family "Name#Light".
 */
public class TTFScan {

	/**
	 * Returns null for a file that is not a readable font. strong also requires that the system
	 * can load it.
	 */
	public static TTFInfo getTTFInfo(File f, boolean strong) {
		RandomAccessFile r = null;
		try {
			r = new RandomAccessFile(f, "r");
			int base = 0;
			if (r.readInt() == 0x74746366) { // "ttcf": the offset of the first face
				r.seek(12);
				base = r.readInt();
			}
			r.seek(base + 4);
			int numTables = r.readUnsignedShort();
			int nameOff = -1, headOff = -1;
			for (int i = 0; i < numTables; i++) {
				r.seek(base + 12 + 16 * i);
				int tag = r.readInt();
				r.readInt();
				int off = r.readInt();
				if (tag == 0x6e616d65) nameOff = off; // "name"
				if (tag == 0x68656164) headOff = off; // "head"
			}
			if (nameOff < 0 || headOff < 0)
				return null;

			String[] names = new String[18];
			int[] rank = new int[18];
			r.seek(nameOff + 2);
			int count = r.readUnsignedShort();
			int strings = nameOff + r.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				r.seek(nameOff + 6 + 12 * i);
				int platform = r.readUnsignedShort(), encoding = r.readUnsignedShort(), lang = r.readUnsignedShort();
				int id = r.readUnsignedShort(), len = r.readUnsignedShort(), off = r.readUnsignedShort();
				// Windows US English records win over other Unicode ones, which win over Mac Roman.
				int rk = (platform == 3 && lang == 0x409) ? 3 : (platform == 3 || platform == 0) ? 2 : (platform == 1 && encoding == 0) ? 1 : 0;
				if (id >= names.length || rk <= rank[id])
					continue;
				byte[] b = new byte[len];
				r.seek(strings + off);
				r.readFully(b);
				names[id] = new String(b, rk == 1 ? "ISO-8859-1" : "UTF-16BE").trim();
				rank[id] = rk;
			}
			r.seek(headOff + 44);
			int macStyle = r.readUnsignedShort();

			TTFInfo inf = new TTFInfo();
			inf.Name = names[16] != null && names[16].length() > 0 ? names[16] : names[1];
			if (inf.Name == null || inf.Name.length() == 0)
				return null;
			String sub = (inf.Name == names[16] && names[17] != null) ? names[17] : names[2];
			inf.Type = macStyle & 3;
			if (sub != null) {
				String low = " " + sub.toLowerCase() + " ";
				if (low.contains(" bold "))
					inf.Type |= 1;
				if (low.contains(" italic ") || low.contains(" oblique "))
					inf.Type |= 2;
				String rest = sub.replaceAll("(?i)\\b(regular|normal|roman|book|bold|italic|oblique)\\b", " ").trim().replaceAll("\\s+", " ");
				if (rest.length() > 0) {
					inf.Type |= 4;
					inf.AddonName = new String[] {rest};
				}
			}

			// Older systems throw for a font they cannot load, newer ones hand back DEFAULT.
			if (strong && Typeface.createFromFile(f) == Typeface.DEFAULT)
				return null;
			return inf;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (r != null) r.close();
			} catch (Exception e) {
			}
		}
	}
}
