/*
 * Describes one font family with eight style slots, each holding a file and an int stamp indexed
 * by the low three bits of fontmode. Families sort by aSortOrder and then by name.
 */
package com.obrovex.alr;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.Comparator;

public class FontInfo implements Comparable<FontInfo> {
	 public static Comparator<FontInfo> FontNameComparator 
										= new Comparator<FontInfo>() {

	
	@Override
	public int compare(FontInfo first, FontInfo second) {

	   return first.compareTo(second);

		}
	
	};

	public File[] aFile = new File[8];
	public long[] aShtamp = new long[8];
	public String aName;
	public FontInfo parent = null;
	public int aSortOrder = 3;
	
	public FontInfo(
			String bname,
			int fontmode,
			File file,
			int shtamp, FontInfo pp) {
		
		parent = pp;
		aName = bname;
		// Masking keeps the index in 0..7, so a mode of 9 fills slot 1.
		fontmode = fontmode & 7;
		if (file != null) {
			aFile[fontmode] = file;
			aShtamp[fontmode] = shtamp;
		}
	}
	
    public static void addFontInfo(
    		FontInfo ff,
    		int fontmode,
    		File file, int shtamp) {
		fontmode = fontmode & 7;
		if (file != null) {
			ff.aFile[fontmode] = file;
			ff.aShtamp[fontmode] = shtamp;
		}
	}
    
    @Override
    public int compareTo(@NonNull FontInfo another) {
    	// Lower aSortOrder comes first; equal orders fall back to name order.
    	if (aSortOrder == another.aSortOrder)
    		return aName.compareTo(another.aName);
    	return aSortOrder - another.aSortOrder;
    }
};
