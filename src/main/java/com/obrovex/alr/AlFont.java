/*
 * Keeps a static registry of font families, built from three built-in families, the system fonts
 * directory and any "fonts" folder under the catalog path, and turns it into Android typefaces and
 * Paint settings. reinitExternalFont fills allfonts once with built-in and system entries, then
 * rescans the external folder on each call, using the FontShtamp counter to drop files that are no
 * longer found. getTPF resolves a position and style from a flags word into a cached typeface
 * through addTPF. modifyPaint uses that cache and the profile settings to configure a Paint and
 * fill the line metrics in an AlFontParameters. Most lookups need reinitExternalFont to have run
 * first, because they read fixed list positions.
 */
package com.obrovex.alr;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.reader.implement.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AlFont {
	
	/**
	 * Family list: built-in entries first, then system, then external, and the whole list is
	 * sorted by name at the end of each reinitExternalFont.
	 */
	public static ArrayList<FontInfo> allfonts = new ArrayList<>();

	/**
	 * Typeface cache keyed by flags masked with 0x07000003, i.e. the position in bits 24–26 plus
	 * the two style bits; reCreateAll empties it.
	 */
	private static final HashMap<Long, MyTypefaces> collTPF = new HashMap<>();
	
	/**
	 * Scan generation: every file slot seen during a scan is stamped with it, and slots whose
	 * stamp differs afterwards are cleared.
	 */
	private static int FontShtamp;
	
	/**
	 * Count of built-in plus system entries after the first scan; external deduplication and
	 * pruning start at this position.
	 */
	private static int internalFontCount = 0;

	/**
	 * Snapshot of those first entries, used to move them back to the front before each external
	 * rescan.
	 */
	private static final ArrayList<FontInfo> internalFonts = new ArrayList<>();
	
	/**
	 * Shared scratch object that modifyPaint overwrites whenever it recomputes the base metrics.
	 */
	private static final Paint.FontMetrics font_metrics = new Paint.FontMetrics();

	private static final String space_str = " ";

	private static final String hyph_str = "-";

	private AlFont() {
	}
	
	/**
	 * Case-insensitive name match that starts at position 3, skipping the first three entries,
	 * which hold the built-in families when the list is built.
	 */
	public static boolean ifExist(String fName) {
		for (int I = 3; I < allfonts.size(); I++) {
			FontInfo fi = allfonts.get(I);
			if (fi.aName.equalsIgnoreCase(fName)) {
				return true;
			}
			
		}
		return false;
	}
	
	/**
	 * Registers each addon name as its own family "Name#Addon" using the same file, type and
	 * parent; e.g. "Foo" with addon "Cond" becomes "Foo#Cond".
	 */
	private static void addToCollectionAddonName(TTFInfo inf, File f, FontInfo parent) {
		for (int j=0; j< inf.AddonName.length; j++) {
			Log.e("FONT ADDON NAME", inf.AddonName[j]);
			TTFInfo in2 = new TTFInfo();
			in2.Name = inf.Name + "#" + inf.AddonName[j];
			in2.Type = inf.Type;
			in2.parent = parent;
			addToCollection(in2, f);
		}
	}
	
	/**
	 * Merges the file into an existing family with the same case-insensitive name, or appends a
	 * new one. In both cases the addon names are registered with that entry as their parent. Droid
	 * families are ignored.
	 */
	private static void addToCollection(TTFInfo i, File f) {
		if (i == null || i.Name == null) {
			return;
		}
		
		if (i.Name.equalsIgnoreCase("droid sans")) return;
		if (i.Name.equalsIgnoreCase("droid serif")) return;
		if (i.Name.equalsIgnoreCase("droid sans mono")) return;

		for (int I = 3; I < allfonts.size(); I++) {
			FontInfo fi = allfonts.get(I);
			if (fi.aName.equalsIgnoreCase(i.Name)) {
				FontInfo.addFontInfo(fi, i.Type, f, FontShtamp);
				if (i.AddonName != null) {
					addToCollectionAddonName(i, f, fi);
				}
				return;
			}
		}
		
		FontInfo fi = new FontInfo(i.Name, i.Type, f, FontShtamp, i.parent);
		
		allfonts.add(fi); 
		if (i.AddonName != null) {
			addToCollectionAddonName(i, f, fi);
		}
	}
	
	
	/**
	 * Returns the matching entry, or null when the name is null or unknown.
	 */
	public static final FontInfo getFontNum(final String fontName) {
		if (fontName == null) return null;
		
		int I;
		for (I = 0; I < allfonts.size(); I++) {
			final FontInfo info = allfonts.get(I);
			if (info.aName.equalsIgnoreCase(fontName)) {
				return info;
			}
		}
		
		return null;
	}

	public static final String [] getAllFont() {
		String [] ret = new String[allfonts.size()];
		for (int I = 0; I < allfonts.size(); I++)
			ret[I] = allfonts.get(I).aName;
		return ret;
	}
	
	/**
	 * Unlike getFontIndex, a null or unknown name yields 0, so callers fall back to the first
	 * entry.
	 */
	public static final int getFontNumber(final String fontName) {
		if (fontName == null) return 0;
		
		int I;
		for (I = 0; I < allfonts.size(); I++) {
			final FontInfo info = allfonts.get(I);
			if (info.aName.equalsIgnoreCase(fontName)) {
				return I;
			}
		}
		return 0;
	}

	public static final String getFontNameByNumber(final int Number) {
		// Out-of-range numbers map to the first entry's name; the list must not be empty.
		if (Number < 0 || Number >= allfonts.size()) return allfonts.get(0).aName;
		return allfonts.get(Number).aName;
	}
	
	/**
	 * Looks for a non-hidden child of the catalog directory named "fonts" in any case and returns
	 * the first one found. Otherwise it appends "Fonts" to the catalog string without adding a
	 * separator: catalog "/books/" with a "FONTS" child gives "/books/FONTS", and with none it
	 * gives "/books/Fonts". Exceptions fall through to that fallback.
	 */
	public static final String getExtFontPath() {
		File [] a = null;
		String f = PrefManager.getString(R.string.keymain_catalog);
		
		String ret = null;
		
		try {
			File fi = new File(f);
			if (fi.isDirectory() && fi.exists()) {
				a = fi.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.startsWith(".")) return false;

						if (name.equalsIgnoreCase("fonts")) return true;

						return false;
					}
				});
			}
			
			if (a != null && a.length > 0) {
				ret = a[0].getAbsolutePath();
			}
						
		} catch (Exception e) {
		}
		
		if (ret == null) ret = PrefManager.getString(R.string.keymain_catalog) + "Fonts";
		
		return ret;
	}

	/**
	 * Accepts .ttf files, and .otf unless AlApp.isDevice0() returns 2, skipping hidden, "fallback"
	 * and Droid files. A file already held by an entry is only restamped; only unseen files are
	 * parsed by TTFScan, with the strong flag passed through.
	 */
	private static void reinitExtPath(String f, boolean strong) {
		int I;
		File [] a = null;
				
		try {
			File fi = new File(f);
			if (fi.isDirectory() && fi.exists()) {
				a = fi.listFiles(new FilenameFilter() {
					public boolean accept(File f, String fname) {
						if (fname.startsWith(".")) return false;

						String fn = fname.toLowerCase();

						if (fn.endsWith("fallback.ttf")) return false;

						if (fn.equalsIgnoreCase("droidsans.ttf")) return false;
						if (fn.equalsIgnoreCase("droidsans-bold.ttf")) return false;
						if (fn.equalsIgnoreCase("droidsansmono.ttf")) return false;
						if (fn.equalsIgnoreCase("droidserif-regular.ttf")) return false;
						if (fn.equalsIgnoreCase("droidserif-bold.ttf")) return false;
						if (fn.equalsIgnoreCase("droidserif-italic.ttf")) return false;
						if (fn.equalsIgnoreCase("droidserif-bolditalic.ttf")) return false;

						if (fn.endsWith(".otf") && AlApp.isDevice0() != 2) return true;

						return fn.endsWith(".ttf");
					}
				});
				if (a != null)
				for (int I2 = 0; I2 < a.length; I2++) {
					// During the first call internalFontCount is still 0, so the system scan
					// checks the whole list.
					I = internalFontCount;	
					// True means "not yet registered"; the inner loop does not stop at a match, so
					// every slot holding this path gets the new stamp.
					boolean found = true;
					while (I < allfonts.size()) {
						FontInfo fii = allfonts.get(I);
						for (int jj = 0; jj < 8;jj++) {
							if (fii.aFile[jj] == null) continue;
							if (a[I2].getAbsolutePath().equalsIgnoreCase(fii.aFile[jj].getAbsolutePath())) {
								fii.aShtamp[jj] = FontShtamp;
								found = false;
							}
						}
						I++;
					}					
					
					if (found) {
						TTFInfo i = TTFScan.getTTFInfo(a[I2], strong);
						if (i != null) {
							addToCollection(i,a[I2]);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * The first call builds the built-in and system entries. Every call then restores those
	 * entries to the front, bumps the stamp, scans external folders, prunes stale slots and addon
	 * duplicates, and re-sorts.
	 */
	public static final void reinitExternalFont() {
		int I;
		
		if (allfonts.size() == 0) {
			allfonts.add(new FontInfo("Sans-Serif", 0, null,0,null)); 
			allfonts.add(new FontInfo("Serif", 0, null,0,null)); 
			allfonts.add(new FontInfo("Monospace", 0, null,0,null)); 		
			// System files are stamped with the counter's value before any increment, which is
			// what the pruning loop below compares against.
			reinitExtPath("/system/fonts", false);
			I = 3;
			while (I < allfonts.size()) {
				FontInfo fi = allfonts.get(I);
				
				for (int is = 0; is < 8; is++) {
					// Slots 0–7 are checked; any file not stamped in this scan is forgotten.
					if (fi.aShtamp[is] != FontShtamp && fi.aFile[is] != null) {
						fi.aFile[is] = null;
					}
				}
				// Slots 4–7 hold secondary files: one fills the matching empty slot among 0–3 and
				// is then cleared, e.g. aFile[0]==null and aFile[4]==X gives aFile[0]=X and
				// aFile[4]=null.
				for (int i = 0; i < 4; i++) {
					if (fi.aFile[i] == null && fi.aFile[i+4] != null) {
						fi.aFile[i] = fi.aFile[i+4];
					}
					fi.aFile[i+4] = null;
				}

				boolean removeMe =  true;

				// Addon entries inherit the parent's files for empty style slots before being
				// compared with it. With parent {A,B,-,-} and addon {A,-,-,-}, the addon becomes
				// {A,B,-,-} and is removed; an addon with its own italic file where the parent has
				// none is kept.
				if (fi.parent != null) {
					for (int i = 0; i < 4; i++) {
						if (fi.aFile[i] == null && fi.parent.aFile[i] != null) {
							fi.aFile[i] = fi.parent.aFile[i];
						}
					}

					// an addon face is dropped when all its files are the parent's
					for (int i = 0; i < 4; i++) {
						if (fi.aFile[i] == null) {
							if (fi.parent.aFile[i] != null) {
								removeMe = false;
								break;
							}

							continue;
						}

						if (fi.parent.aFile[i] == null) {
							removeMe = false;
							break;
						}

						if (!fi.parent.aFile[i].getName().contentEquals(fi.aFile[i].getName())) {
							removeMe = false;
							break;
						}
					}
				} else {
					// Entries without a parent stay even if every slot was cleared.
					removeMe = false;
				}

				if (removeMe) {
					// The index is not advanced, because removal shifts the next entry into
					// position I.
					allfonts.remove(I);
				} else {
					I++;
				}
			}
			
			internalFontCount = allfonts.size();
			internalFonts.clear();
			internalFonts.addAll(allfonts);
		}

		// The list was sorted by name last time, so the system entries are moved back in front of
		// internalFontCount before the external scan.
		allfonts.removeAll(internalFonts);
		allfonts.addAll(0, internalFonts);
	
		// Incremented after the system pass, so external files not restamped by the coming scan no
		// longer match and get cleared below.
		FontShtamp++;
		
		String f = PrefManager.getString(R.string.keymain_catalog);
		try {
			File fi = new File(f);
			if (fi.isDirectory() && fi.exists()) {
				// listFiles only serves to visit the children: the filter always returns false and
				// scans each child named "fonts" in any case. The scan is strong when bit 32 of
				// keyoptuser_custom3 is set.
				fi.listFiles(new FilenameFilter() {
					public boolean accept(File f, String fname) {
						if (fname.startsWith(".")) return false;

						String fn = fname.toLowerCase();
						if (fn.equalsIgnoreCase("fonts")) {
							reinitExtPath(f + "/" + fname, (PrefManager.getInt(R.string.keyoptuser_custom3) & 32) != 0);
						}

						return false;
					}
				});
			}
		} catch (Exception e) {	}
		
		// Same pruning as the first pass, but only for external entries, so system slots keep
		// their older stamp.
		I = internalFontCount;
			while (I < allfonts.size()) {
				FontInfo fi = allfonts.get(I);
				
				for (int is = 0; is < 8; is++) {
					if (fi.aShtamp[is] != FontShtamp && fi.aFile[is] != null) {
						fi.aFile[is] = null;
					}
				}
				for (int i = 0; i < 4; i++) {
					if (fi.aFile[i] == null && fi.aFile[i+4] != null) {
						fi.aFile[i] = fi.aFile[i+4];
					}
					fi.aFile[i+4] = null;
				}

				boolean removeMe =  true;

				if (fi.parent != null) {
					for (int i = 0; i < 4; i++) {
						if (fi.aFile[i] == null && fi.parent.aFile[i] != null) {
							fi.aFile[i] = fi.parent.aFile[i];
						}
					}

					for (int i = 0; i < 4; i++) {
						if (fi.aFile[i] == null) {
							if (fi.parent.aFile[i] != null) {
								removeMe = false;
								break;
							}

							continue;
						}

						if (fi.parent.aFile[i] == null) {
							removeMe = false;
							break;
						}

						if (!fi.parent.aFile[i].getName().contentEquals(fi.aFile[i].getName())) {
							removeMe = false;
							break;
						}
					}
				} else {
					removeMe = false;
				}

				if (removeMe) {
					allfonts.remove(I);
				} else {
					I++;
				}
			}
		
		// Positions 0–2 are the built-in families here, restored by the addAll above, and receive
		// sort orders 0–2 before sorting.
		FontInfo fi = allfonts.get(0);
		fi.aSortOrder = 0;
		fi = allfonts.get(1);
		fi.aSortOrder = 1;
		fi = allfonts.get(2);
		fi.aSortOrder = 2;
		
		// Positions change with every rescan, so indexes from getFontNumber or getFontIndex are
		// only valid until the next call.
		Collections.sort(allfonts, FontInfo.FontNameComparator);
	}
	
	public static void readExternal() {
		reinitExternalFont();
	}
	
	/**
	 * Empties the typeface cache and immediately rebuilds the entry for position 0, regular style.
	 */
	public static void reCreateAll() {
		collTPF.clear();
		getTPF(0);
	}

	public static final Typeface getStatusTPF() {
		// 0x3000000 selects position 3 in bits 24–26 with style bits 0.
		return getTPF(0x3000000l).tpf;
	}	

	/**
	 * Compares Flags with Prev under several masks and only updates the Paint properties whose
	 * bits changed. Bits 24–26 give the profile position, and a profile size outside 5–200 is
	 * reset to 5.
	 */
	public static final void modifyPaint(Paint fp, long Prev, long Flags, 
			AlFontParameters inst, boolean color
	) {
		int pos = (int) ((Flags & 0x07000000l) >> 24);
		boolean baseChanged = false;
		int fSize = ProfileManager.getFontSize(pos);
		if (fSize < 5 || fSize > 200) fSize = 5;
		
		// Typeface or style change: the Paint flags are rebuilt from keyoptuser_image bits (0x40
		// dither, 0x80 subpixel, 0x100 linear, 0x200 device kerning, 0x2000 hinting from API 14).
		// setFlags replaces all flags, so anti-aliasing is set again afterwards.
		if ((Flags & 0x07000003l) != (Prev & 0x07000003l)) {
			MyTypefaces mt = getTPF(Flags & 0x07000003l);
			int updFont = 0;
			updFont |= (PrefManager.getInt(R.string.keyoptuser_image) & 0x40)!=0 ? Paint.DITHER_FLAG : 0;
			updFont |= (PrefManager.getInt(R.string.keyoptuser_image) & 0x80)!=0 ? Paint.SUBPIXEL_TEXT_FLAG : 0;
			updFont |= (PrefManager.getInt(R.string.keyoptuser_image) & 0x100)!=0 ? Paint.LINEAR_TEXT_FLAG : 0;
			updFont |= (PrefManager.getInt(R.string.keyoptuser_image) & 0x200)!=0 ? Paint.DEV_KERN_TEXT_FLAG : 0;
			if (AlApp.IS_API >= 14) {
				updFont |= (PrefManager.getInt(R.string.keyoptuser_image) & 0x2000)!=0 ? Paint.HINTING_ON : 0;
			}
			
			fp.setFlags(updFont);
			fp.setTypeface(mt.tpf);
			
			// The width setting is a percentage; 90 gives a scale of 0.9.
			fp.setTextScaleX(ProfileManager.getFontWidth(pos) / (float) 100);			
			
			fp.setAntiAlias(ProfileManager.isClearType() || (ProfileManager.getFontWeight(pos) != 0));
			
			fp.setTextSkewX(mt.emul_italic ? -0.25f : 0);
			
			fp.setFakeBoldText(mt.emul_bold);
			
			baseChanged = true;
		}
		
		// Bits 28–31 adjust the size: 0x8–0xF add 1–8, 0x1–0x7 subtract 7–1. Base 20 with nibble
		// 0xA gives 23, and bit 3 or 4 then scales it by 0.7 to 16. The result is clamped to
		// between 3 px per density unit and 200. Doubling for a classic first letter (bit 35)
		// happens after the cap, so it can reach 400.
		if ((Flags & 0x08f0000958l) != (Prev & 0x08f0000958l) || baseChanged) {
			switch ((int) (Flags & 0xf0000000l)) {
				case (int) 0xf0000000l:
					fSize += 8;
					break;	
				case 0xe0000000:
					fSize += 7;
					break;	
				case 0xd0000000:
					fSize += 6;
					break;	
				case 0xc0000000:
					fSize += 5;
					break;	
				case 0xb0000000:
					fSize += 4;
					break;	
				case 0xa0000000:
					fSize += 3;
					break;	
				case 0x90000000:
					fSize += 2;
					break;	
				case 0x80000000:
					fSize += 1;
					break;	

				case 0x70000000:
					fSize -= 1;
					break;	
				case 0x60000000:
					fSize -= 2;
					break;	
				case 0x50000000:
					fSize -= 3;
					break;	
				case 0x40000000:
					fSize -= 4;
					break;	
				case 0x30000000:
					fSize -= 5;
					break;	
				case 0x20000000:
					fSize -= 6;
					break;	
				case 0x10000000:
					fSize -= 7;
					break;	
			}

			if ((Flags & 0x18l) != 0) {
				fSize = (int) (0.7f * fSize);
			}

			// With density 2 the minimum is (int)(6.5) = 6.
			if (fSize < 3 * AlApp.main_metrics.density + 0.5f) fSize = (int) (3 * AlApp.main_metrics.density + 0.5f); 
			if (fSize > 200) fSize = 200;

			if (ProfileManager.classicFirstLetter) {
				if ((Flags & 0x800000000l) != 0) {
					fSize *= 2;
				}
			}
			
			fp.setTextSize(fSize);
			
			baseChanged = true;
		}
		
		if (baseChanged) {
			fp.getFontMetrics(font_metrics);

			inst.space_width_current = fp.measureText(space_str);
			inst.space_width_standart = inst.space_width_current;
			
			// Only position 0 applies the profile's space factor, with a floor of 2 px.
			if (pos == 0) {
				inst.space_width_current *= ProfileManager.getFontSpace(0);
				if (inst.space_width_current < 2) inst.space_width_current = 2;
			}
			
			inst.hyph_width_current = fp.measureText(hyph_str);
			
			// A flags word of 0 is the base text style: it alone sets line height, default
			// descent, default widths and def_reserv. font_height_asc selects ascent/descent over
			// top/bottom metrics.
			if (Flags == 0) {
				if (PrefManager.font_height_asc) {
					inst.height = (int) (font_metrics.descent - font_metrics.ascent + font_metrics.leading + 0.5f);
					inst.def_line_down = (int) (font_metrics.descent);
				} else {
					inst.height = (int) (font_metrics.bottom - font_metrics.top + font_metrics.leading + 0.5f);
					inst.def_line_down = (int) (font_metrics.bottom);
				}
				inst.space_width = inst.space_width_current;
				inst.hyph_width = inst.hyph_width_current;

				inst.def_reserv = (int) (1 + AlApp.main_metrics.density + 0.5f);
			}

			if (PrefManager.font_height_asc) {
				inst.base_line_up = (int) (font_metrics.leading - font_metrics.ascent + 0.5f);
				inst.base_line_down = (int) (font_metrics.descent + 0.5f);
			} else {
				inst.base_line_up = (int) (font_metrics.leading - font_metrics.top + 0.5f);
				inst.base_line_down = (int) (font_metrics.bottom + 0.5f);
			}
			inst.base_ascent = (int) (-font_metrics.ascent + 0.5f);
			
			// When the line height falls below the pixel size, the metrics are scaled up by
			// fSize/height. Height 18 with size 20 gives x≈1.11, turning base_line_up 15 into 16.
			// Non-zero flags compare against the height stored by the last base call, and first
			// letters are left unscaled.
			if (inst.height < fSize && (Flags & 0x800000000l) == 0) {
				float x = fSize / (float)inst.height;
				if (Flags == 0) {
					inst.height = (int) (inst.height * x);
					inst.def_line_down = (int) (inst.def_line_down * x);
				}
				inst.base_line_up = (int) (inst.base_line_up * x);
				inst.base_line_down = (int) (inst.base_line_down * x);
				inst.base_ascent = (int) (inst.base_ascent * x);
				
			}
		}
		
		// The color index comes from bits 36–40 and strike-through from bit 6. Bit 23 adds a
		// shadow offset by one density unit, ×1.5 on e-ink, clamped to 1–3 px, in profile color
		// 19. Otherwise font weights 1–7 draw a zero-offset shadow in the text color with a
		// growing radius to thicken glyphs.
		if (color && (((Flags & 0x01f800800040l) != (Prev & 0x01f800800040l)) || baseChanged)) {
			fp.setColor(ProfileManager.getColor((int) ((Flags & 0x01f000000000l) >> 36), true));
			fp.setStrikeThruText((Flags & 0x40l) == 0 ? false : true);
			
			if ((Flags & 0x00800000l) != 0) {
				inst.shadow =  1 * AlApp.main_metrics.density;
				if (PrefManager.isEink0()) {
					inst.shadow = inst.shadow * 1.5f;
				}
				if (inst.shadow < 1.0f) inst.shadow = 1.0f;
				if (inst.shadow > 3.0f) inst.shadow = 3.0f;
				fp.setShadowLayer(1.5f, inst.shadow, inst.shadow, ProfileManager.getColor(19, true));
			} else {
				switch (ProfileManager.getFontWeight(pos)) {
					case 1:
						fp.setShadowLayer(0.03f, 0, 0, fp.getColor());
						break;
					case 2:
						fp.setShadowLayer(0.07f, 0, 0, fp.getColor());
						break;
					case 3:
						fp.setShadowLayer(0.11f, 0, 0, fp.getColor());
						break;
					case 4:
						fp.setShadowLayer(0.17f, 0, 0, fp.getColor());
						break;
					case 5:
						fp.setShadowLayer(0.25f, 0, 0, fp.getColor());
						break;
					case 6:
						fp.setShadowLayer(0.4f, 0, 0, fp.getColor());
						break;
					case 7:
						fp.setShadowLayer(0.65f, 0, 0, fp.getColor());
						break;
					default:
						fp.clearShadowLayer();
						break;
				}
			}
		}
	}

	/**
	 * Returns the regular file of the position-0 font, or else the highest non-null slot among
	 * 1–2. Built-in names, unknown names and families without such a file give "none"; a matching
	 * entry without files lets the search continue to later entries.
	 */
	public static String getTextFontPath() {
		String profName;

		profName = ProfileManager.getFontName(0);

		if (profName.equalsIgnoreCase("sans-serif") ||
				profName.equalsIgnoreCase("serif") ||
				profName.equalsIgnoreCase("monospace")) {
			return "none";
		}

		for (int I = 3; I < allfonts.size(); I++) {
			FontInfo fi = allfonts.get(I);
			if (fi.aName.equalsIgnoreCase(profName)) {
				File aFile = fi.aFile[0];

				if (aFile == null) {
					for (int i = 0; i < 3; i++) {
						if (fi.aFile[i] != null) {
							aFile = fi.aFile[i];
						}
					}
				}

				if (aFile != null) {
					return aFile.getAbsolutePath();
				}
			}
		}

		return "none";
	}

	/**
	 * Built-ins are created by lower-case name. For other families the first name match decides:
	 * its file gives a typeface, and if there is no file or creation fails the result is null.
	 */
	public static Typeface getExample(String profName) {
		if (profName.equalsIgnoreCase("sans-serif") ||
				profName.equalsIgnoreCase("serif") ||
				profName.equalsIgnoreCase("monospace")) {
			return Typeface.create(profName.toLowerCase(), Typeface.NORMAL);
		}

		for (int I = 3; I < allfonts.size(); I++) {
			File aFile = null;
			FontInfo fi = allfonts.get(I);
			if (fi.aName.equalsIgnoreCase(profName)) {
				aFile = fi.aFile[0];

				if (aFile == null) {
					for (int i = 0; i < 3; i++) {
						if (fi.aFile[i] != null) {
							aFile = fi.aFile[i];
						}
					}
				}

				if (aFile != null) {
					try {
						return Typeface.createFromFile(aFile);
					} catch (Exception e) {
						Log.e("font create", aFile.getPath());
						return null;
					}
				}

				break;
			}
		}

		return null;
	}

	/**
	 * Style bits: 1 is bold and 2 is italic, matching both the Typeface constants and file slots
	 * 0–3. Profile bold or italic is OR-ed in when styleSumm is set, otherwise XOR-ed, so an
	 * italic flag with an italic profile font yields upright text.
	 */
	private static MyTypefaces addTPF(long Flag) {
		String profName;
		int bold = 0;
		int italic = 0;
		
		MyTypefaces ret = null;
		
		int pos = (int) ((Flag & 0x07000000l) >> 24);
		if (ProfileManager.getFontBold(pos)) {
			bold = 1;
		}
		if (ProfileManager.getFontItalic(pos)) {
			italic = 2;
		}
		
		long st = Flag & 3;
		if (PrefManager.styleSumm) {
			st = st | (bold | italic);
		} else {
			st = st ^ (bold | italic);
		}
		
		// The system knows the built-in families by lower-case names only.
		profName = ProfileManager.getFontName(pos).toLowerCase();

		if (profName.equalsIgnoreCase("serif")) {
			ret = new MyTypefaces();
			ret.tpf =  Typeface.create(profName, (int) st);
		} else if (profName.equalsIgnoreCase("sans-serif")) {
			ret = new MyTypefaces();
			ret.tpf = Typeface.create(profName, (int) (st & 1));
			
			if ((st & 2) != 0) {
				ret.emul_italic = true;
			}
		}  else if (profName.equalsIgnoreCase("monospace")) {
			ret = new MyTypefaces();
			ret.tpf = Typeface.create(profName, Typeface.NORMAL);

			if ((st & 2) != 0) {
				ret.emul_italic = true;
			}
			
			if ((st & 1) != 0) {
				ret.emul_bold = true;
			}
			
		} else {
			for (int I = 3; I < allfonts.size(); I++) {
				File aFile = null;
				FontInfo fi = allfonts.get(I);
				if (fi.aName.equalsIgnoreCase(profName)) {
					boolean bold_e = false;
					boolean italic_e = false;
					
					// missing style files fall back to another face, emulating what it lacks
					switch ((int) st) {
					case 0:
						aFile = fi.aFile[0];
						if (aFile == null) {
							if (fi.aFile[1] != null) {
								aFile = fi.aFile[1];
							} else if (fi.aFile[2] != null) {
								aFile = fi.aFile[2];
							} else {
								aFile = fi.aFile[3];
							}
						}
						break;
					case 1:
						aFile = fi.aFile[1];
						if (aFile == null) {
							if (fi.aFile[0] != null) {
								aFile = fi.aFile[0];
								bold_e = true;
							} else {
								if (fi.aFile[3] != null) {
									aFile = fi.aFile[3];
								} else {
									aFile = fi.aFile[2];
									bold_e = true;
								}
							}
						}
						break;
					case 3:
						aFile = fi.aFile[3];
						if (aFile == null) {
							if (fi.aFile[2] != null) {
								aFile = fi.aFile[2];
								bold_e = true;
								italic_e = false;
							} else if (fi.aFile[1] != null) {
								aFile = fi.aFile[1];
								bold_e = false;
								italic_e = true;
							} else {
								aFile = fi.aFile[0];
								bold_e = true;
								italic_e = true;
							}
						}
						break;
					case 2:
						aFile = fi.aFile[2];
						if (aFile == null) {
							if (fi.aFile[0] != null) {
								aFile = fi.aFile[0];
								bold_e = false;
								italic_e = true;	
							} else {
								if (fi.aFile[3] != null) {
									aFile = fi.aFile[3];
								} else {
									aFile = fi.aFile[1];
									italic_e = true;
								}
							}
						}	
						break;		
					}
					
					// Catches the fallback chain still landing on an empty slot, e.g. style 0
					// reaching an empty aFile[3]; the first non-null slot is then used.
					if (aFile == null) {
						for (int i = 0; i < 4; i++) {
							if (fi.aFile[i] != null) {
								aFile = fi.aFile[i];
								break;
							}
						}
					}
					
					if (aFile != null) {
						try {
							MyTypefaces mTPF = new MyTypefaces();
							mTPF.tpf = Typeface.createFromFile(aFile);
							mTPF.emul_bold = bold_e;
							mTPF.emul_italic = italic_e;
							if (mTPF.tpf != null) {
								return mTPF;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					break;
				}
			}
			
			// Reached when the name is unknown, the family has no file, or creation failed or
			// returned null; the serif family with the requested style is used instead.
			ret = new MyTypefaces();
			ret.tpf = Typeface.create("serif", (int) st);			
		}
				
		return ret;
	}
	
	/**
	 * The cache key drops everything but position and style bits. Profile font changes made after
	 * an entry is cached only take effect once reCreateAll has cleared the cache.
	 */
	private static final MyTypefaces getTPF(long Flag) {
			MyTypefaces rc = collTPF.get(Flag & 0x07000003l);
			if (rc == null) {
				rc = addTPF(Flag);
				collTPF.put(Flag & 0x07000003l, rc);
			}
			
			return rc;
	}
	
	/**
	 * Returns -1 for a null or unknown name, where getFontNumber returns 0.
	 */
	public static final int getFontIndex(final String name) {
		if (name == null) return -1;

		for (int new_pos = 0; new_pos < allfonts.size(); new_pos++) {
			final FontInfo p = allfonts.get(new_pos);
			if (p.aName.equalsIgnoreCase(name)) {
				return new_pos;
			}
		}
		
		return -1;
	}

	/**
	 * An unknown name is treated as position 0, so it yields the second entry. The last position
	 * wraps to 0, e.g. position 9 of 10 gives position 0.
	 */
	public static String setNextFont(String name) {
		int pos = getFontIndex(name);

		if (pos == -1) pos = 0;

		if (pos != -1) {
			pos++;
			if (pos >= allfonts.size()) {
				pos = 0;
			}

			final FontInfo fi = allfonts.get(pos);
			return (fi == null) ? null : fi.aName;
		}

		return null;
	}

	/**
	 * Unknown names give null; position 0 wraps to the last entry.
	 */
	public static String setPrevFont(String name) {
		int pos = getFontIndex(name);

		if (pos != -1) {
			pos--;
			if (pos < 0) {
				pos = allfonts.size() - 1;
			}

			final FontInfo fi = allfonts.get(pos);
			return (fi == null) ? null : fi.aName;
		}

		return null;
	}

	
}
