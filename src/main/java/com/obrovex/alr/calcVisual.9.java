package com.obrovex.alr;

import android.graphics.Bitmap;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlSymbols;
import java.util.ArrayList;

public class calcVisual {
	private int width = -1;

	private static final void prepareColumn(OnePage page, AlFontParameters fontParam, int leftMargin, int collum, boolean chinese) {

		int cnt = page.countItems;
		// With slide calculation on, the item just past the page (index countItems) is prepared
		// too, but only if it starts at or after end_position0.
		if (CustomAnimate.needASSlideCalc()) {
			OneItem oi = page.items.get(page.countItems);
			if (oi != null && oi.count > 0 && oi.pos[0] >= page.end_position0) {
				boolean add = !ProfileManager.classicFirstLetter || oi.isEnd || (oi.style[0] & 0x800000000L) == 0;
				if (add) cnt++;
			}
		}

		boolean top_margin = true;
		for (int i = 0; i < cnt; i++)
		{
			OneItem oit = page.items.get(i);
			// isPrepare makes preparation run once per item, so calling this again on the same
			// page does not widen spaces twice.
			if (oit.isPrepare) continue;

			oit.isPrepare = true;
			int sz = oit.count;

			if (oit.spaceAfterHyph0 != 0)
			{
				oit.textWidth -= oit.spaceAfterHyph0;
				oit.spaceAfterHyph0 = 0;
			}

			// A negative height under classicFirstLetter moves fontParam.height plus interline
			// from the previous non-note item's base_line_down into this item's height.
			if (ProfileManager.classicFirstLetter && oit.height < 0) {
				// nearest previous item that is not a note
				OneItem oi = null;
				for (int j = i - 1; j >= 0; j--) {
					if (!page.items.get(j).isNote) {
						oi = page.items.get(j);
						break;
					}
				}

				if (oi != null && (oi.style[0] & 0x800000000L) != 0) {
					oi.base_line_down -= fontParam.height + oit.interline;
					oit.height += fontParam.height + oit.interline;
				}
			}

			int symCount = 0;

			int cntHiphn = 0;

			int k=0;
			for (;k<sz;k++) {
				if (oit.text[k] >= 32) symCount++;
				if (oit.text[k] == 3) cntHiphn++;
			}

			if (cntHiphn > 0) {
				// A line whose only visible character is '-' at index 1 with pos -1 drops that
				// character and its width before the checks below.
				if (symCount == 1 && cntHiphn == 1 && oit.text[1] == '-' && oit.pos[1] == -1) {
					sz--;
					oit.count--;
					oit.textWidth -= oit.width[1];
					symCount = 0;
				}

				if (symCount == 0 && cntHiphn == 1) {
					OneItem oi1 = null;
					if (oit.count == 1 && ProfileManager.classicFirstLetter)
						for (int j = i - 1; j >= 0; j--) {
							if (!page.items.get(j).isNote) {
								oi1 = page.items.get(j);
								break;
							}
					}
					if (oi1 != null && (oi1.style[0] & 0x800000000L) != 0) {
						// Only here does the width get clamped to allWidth; the other branch
						// centers the line instead.
						if (oit.width[0] > oit.allWidth) {
							oit.width[0] = oit.allWidth;
							oit.textWidth = oit.allWidth;
						}
					} else {
						oit.justify = 12884901888L;
						// Centering uses the full width, so the red, left and right indents are
						// folded into allWidth and cleared.
						oit.allWidth += oit.isRed + oit.isLeft + oit.isRight;
						oit.isLeft = oit.isRed = oit.isRight = 0;

						if (page.countItems == 1) {
							if (page.pageHeight > page.textHeight) oit.height += (page.pageHeight - page.textHeight) >> 1;
							top_margin = false;
						}
					}
				} else {
					if (page.countItems == 1) top_margin = false;
				}
			}

			boolean sure_arabic = false;

			for (k=0;k<sz;k++) if (AlSymbols.isArabic(oit.text[k])) {
				sure_arabic = ArabicReverse.scanArabic(oit, page.arabicItem);
				break;
			}

			if (ProfileManager.getFontSpace(0) != 1.0f && (oit.isEnd || oit.justify != 0 || !PrefManager.getScreenFlag(0x10000))) {
				int cntSpace = 0;
				for (k=0;k<sz;k++) if (oit.text[k] == ' ' && (oit.style[k] & 0x7000000L) == 0) cntSpace++;

				if (cntSpace != 0) {
					// f is the free width per space; each space grows by the smaller of f and what
					// it needs to undo the font-space factor. Example: width 6, factor 0.75 gives
					// t = 8 - 6 = 2.
					float f = (oit.allWidth - oit.textWidth) / cntSpace;
					float t;

					for (k=0;k<sz;k++) if (oit.text[k] == ' ' && (oit.style[k] & 0x7000000L) == 0) {
						t = oit.width[k] / ProfileManager.getFontSpace(0) - oit.width[k];
						if (t > f) {
							oit.width[k] += f;
							oit.textWidth += f;
						} else {
							oit.width[k] += t;
							oit.textWidth += t;
						}
					}
				}
			}

			boolean forecD = false;
			if (oit.count > 0 &&
					oit.justify == 12884901888L &&
					(oit.style[0] & 0x420000000000L) == 72567767433216L &&
					!oit.isEnd) {
				int cntSpace = 0;

				for (k=0;k<sz;k++) {
					if (oit.text[k] == ' ') cntSpace++;
				}

				if (cntSpace >= 2) {
					oit.justify = 0;
					forecD = true;
				}
			}

			// The justify values are 1, 2 and 3 shifted left by 32; Arabic lines move from 1<<32
			// to 2<<32.
			if (sure_arabic && oit.justify == 4294967296L) oit.justify = 8589934592L;

			if (oit.justify == 0)
			{
				if (oit.count > 0 && ((oit.style[0] >> 60) & 0xf) == 0) {
					// Types 21 and 29 are START_PUNCTUATION and INITIAL_QUOTE_PUNCTUATION: the
					// opening mark is pulled left by leftMargin.
					switch (Character.getType(oit.text[0])) {
						case 21:
						case 29:
							oit.allWidth += leftMargin;
							oit.isLeft -= leftMargin;
							break;
					}
				}

				if (forecD || PrefManager.getScreenFlag(0x10000))
				{
					if (oit.isEnd)
					{
						if (sure_arabic) {
							int freeOffset = (int) ((oit.allWidth-oit.textWidth));
							oit.isLeft += freeOffset;
							if (oit.isStart) oit.isLeft -= oit.isRed;
						}
					}
					else
					{
						int ires, iresOrig = 0;
						if (chinese) {
							for (k=0;k<sz;k++) {
								// In Chinese mode every ideograph except the last and letters is a
								// stretch point, as are spaces.
								if (oit.text[k] == ' ' || (AlSymbols.isChineze(oit.text[k]) && k != sz - 1 && !AlSymbols.isLetter(oit.text[k]))) iresOrig++;
							}
						} else for (k=0;k<sz;k++) if (oit.text[k] == ' ') iresOrig++;

						if (iresOrig > 0) {

							// Trailing dash, closing or final-quote marks and the listed
							// punctuation take collum off textWidth, so the free space grows and
							// the mark extends past the right edge.
							switch (Character.getType(oit.text[sz - 1])) {
								case 20:
								case 22:
									oit.textWidth-=collum;
									break;
								case 24:
									switch (oit.text[sz - 1]) {
										case 0x002E: // .
										case 0x002C: // ,
										case 0x003A: // :
										case 0x003B: // ;
										case 0x037E:
										case 0x2022:
										case 0x2023:
										case 0x2024:
										case 0x2025:
										case 0x2026:
										case 0x2027:
										case 0x0021:
										case 0x0022:
											oit.textWidth-=collum;
											break;
										case 0x0027: // '
										case 0x002A: // *
											oit.textWidth-=collum;
											break;
									}
									break;
								case 30:
									oit.textWidth-=collum;
									break;
							}

							ires = (int)((oit.allWidth-oit.textWidth));

							for (k=0;k<sz;k++)
							{
								if (oit.text[k] == ' ')
								{
									// Dividing the remainder by the points still left spreads it
									// exactly. Example: ires 10 over 3 spaces gives 3, 3, 4.
									int ff = ires / iresOrig;
									oit.width[k] += ff;
									iresOrig--;
									ires -= ff;
								}
								else if (chinese && AlSymbols.isChineze(oit.text[k]) && k != sz - 1 && !AlSymbols.isLetter(oit.text[k]))
								{
									int ff = ires / iresOrig;
									oit.width[k] += ff;
									iresOrig--;
									ires -= ff;
									// The style bit is set only where the previous character lacks
									// it, so only the first of a run is marked; k == 0 guards
									// style[k-1].
									if (k == 0 || (oit.style[k-1]&0x10000000000000L) == 0) {
										oit.style[k] |= 0x10000000000000L;
									}
								}
							}

							if (sure_arabic && oit.isStart) oit.isLeft -= oit.isRed;
						} else {
							if (chinese) {
								for (k=0;k<sz;k++) if (AlSymbols.isChineze(oit.text[k])) iresOrig++;
								if (iresOrig > 0) {
									int ires1 = (int)((oit.allWidth-oit.textWidth));

									int ff;

									for (k=0;k<sz;k++)
									{
										if (AlSymbols.isChineze(oit.text[k]))
										{
											ff = ires1 / iresOrig;
											iresOrig--;
											if (ff > 0) {
												oit.width[k] += ff;
												ires1 -= ff;
												if (k == 0 || (oit.style[k - 1] & 0x10000000000000L) == 0) {
													oit.style[k] |= 0x10000000000000L;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (oit.justify == 4294967296L)
			{
				switch (Character.getType(oit.text[0])) {
					case 21:
					case 29:
						oit.isLeft -= leftMargin;
						break;
				}
			}
			else if (oit.justify == 12884901888L)
			{
				// Half of the free width goes to the left, which centers the line.
				int fIncr = ((int)((oit.allWidth-oit.textWidth))) >> 1;
				oit.isLeft += fIncr;
			}
			else if (oit.justify == 8589934592L)
			{
				int ires;
				switch (Character.getType(oit.text[oit.count - 1])) {
					case 20:
					case 22:
						oit.isLeft += collum;
						break;
					case 24:
						switch (oit.text[oit.count - 1]) {
							case 0x002E: // .
							case 0x002C: // ,
							case 0x003A: // :
							case 0x003B: // ;
							case 0x037E:
							case 0x0021:
							case 0x0022:
							case 0x0027: // '
							case 0x002A: // *
								oit.textWidth-=collum;
								break;
						}
						break;
					case 30:
						oit.isLeft += collum;
						break;
				}
				ires = (int)((oit.allWidth-oit.textWidth));
				// The whole free width goes to the left, pushing the line to the right edge.
				oit.isLeft += ires;
			}
		}
		page.overhead = 0;
		if (CustomAnimate.needASSlideCalc()) {
			OneItem oi = page.items.get(page.countItems);
			if (oi != null && oi.count > 0 && oi.pos[0] >= page.end_position0) {
				boolean add = !ProfileManager.classicFirstLetter || oi.isEnd || (oi.style[0] & 0x800000000L) == 0;
				if (add) {
					page.overhead = page.pageHeight - page.textHeight;
				}
			}
		} else
			if (PrefManager.getScreenFlag(0x20000) && top_margin && !page.notePresent) {
			int hh = page.pageHeight - page.textHeight;
			int lIn = 0;
			for (int i = 1; i < cnt; i++) {
				OneItem onc = page.items.get(i);
				if (!onc.isNote && onc.count > 0) lIn = onc.interline;
			}
			if (lIn < 0) hh += lIn;

			// Vertical spreading happens only when half the free height fits within half the font
			// height; item 0 is always left out.
			if (hh > 0 && (hh>>1) <= (fontParam.height >> 1)) {
				int i, j, k;

				int topCnt = 0;
				int midCnt = 0;

				for (i = 1; i < cnt; i++) {
					OneItem oii = page.items.get(i);
					if (oii.count >= 1) {
						if ((oii.style[0] & 0x6000L) != 0 && oii.isStart) {
							topCnt++;
						} else {
							if (oii.isStart) midCnt++;
						}
					}
				}

				// The step grows with density, from 2 below 240 dpi up to 6 at 640 dpi and above.
				int onestep = 2;
				if (AlApp.main_metrics.densityDpi >= 240) onestep++;
				if (AlApp.main_metrics.densityDpi >= 320) onestep++;
				if (AlApp.main_metrics.densityDpi >= 480) onestep++;
				if (AlApp.main_metrics.densityDpi >= 640) onestep++;

				// This finds the largest step below onestep that gives all paragraph starts less
				// than hh in total; if none does, k ends at 0 and nothing is added.
				for (k = onestep; k > 0; k--) {
					if (midCnt * k < hh) break;
				}

				if (midCnt * k < hh) {
					for (i = 1; i < cnt; i++) {
						OneItem oii = page.items.get(i);
						if (!oii.isNote && oii.count >= 1) {
							if ((oii.style[0] & 0x6000L) == 0 && oii.isStart) {
								hh -= k;
								oii.height += k;
							}
						}
					}
				}

				if (topCnt != 0) {
					// The rest of hh is spread over top-styled starts, again dividing by the count
					// still left.
					j = hh / topCnt;
					for (i = 1; i < cnt; i++) {
						OneItem oii = page.items.get(i);
						if (oii.isNote || oii.count < 1) continue;
						if ((oii.style[0] & 0x6000L) == 0) continue;
						if (!oii.isStart) continue;
						oii.height += j;
						hh -= j;
						if (--topCnt != 0) j = hh / topCnt;
					}
				}

			}

			int hhh = (hh >> 1) ;
			// topMarg is set only when half the remaining free height is within half the font
			// height.
			if (hhh <= (fontParam.height >> 1)) page.topMarg = hhh;
		}

	}

	private class listLink {
		int start = -1;
		int end = -1;
	}

	private class StoredImage {
		public AlImage ais = null;
		public String name = null;
		public int scale = -1;
		public Bitmap image = null;
	}

	public class OnePage {
		public final ArrayList<OneItem> items = new ArrayList<>(0);
		public int start_position0 = -1;
		public int end_position0 = -1;
		public int countItems = 0;
		public int textHeight = 0;
		public int pageHeight = 0;
		public int topMarg = 0;
		public int overhead = 0;
		public int selectStart = -1;
		public int selectEnd = -1;
		public boolean notePresent = false;
		public int notesShift = 0;
		public final OneItem arabicItem = new OneItem();
	}

	public class OneWord {
		public int need_flags = 0;
		public int count;
		public int complete;

		public final int[] pos = new int[386];
		public final int[] base_line_up = new int[386];
		public final int[] base_line_down = new int[386];
		public final long[] style = new long[386];
		public final char[] text = new char[386];
		public final byte[] hyph = new byte[388];
		public final float[] width = new float[386];
	}

	public class OneItem {
		public int start_pos = 0;
		public boolean needHeihtImage0 = true;
		public int cntImage = 0;

		public boolean isEnd = false;
		public boolean isStart = false;
		public float isRed = 0;
		public float isLeft = 0;
		public float isRight = 0;
		public int height = 0;
		public int base_line_up = 0;
		public int base_line_down = 0;
		public long justify = 0;

		public int count = 0;

		public int realLength = 384;

		public float textWidth = 0;
		public float allWidth = 0;
		public char[] text = new char[384];
		public long[] style = new long[384];
		public int[] pos = new int[384];
		public float[] width = new float[384];

		public boolean isNote = false;

		public boolean isPrepare = false;

		public float spaceAfterHyph0 = 0;

		public int interline = 0;
	}
}
