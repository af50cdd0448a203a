package com.obrovex.alr;
import android.graphics.Paint;
import android.util.Log;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlLink;
import com.obrovex.formats.AlSymbols;
import java.util.ArrayList;

/**
 * Lays out words into items (lines) and items onto pages. It measures symbol widths with textPaint
 * and tracks the used height of each page.
 */
public class calcVisual {

    /**
     * A page being built. items grows but never shrinks and is reused between pages. countItems
     * indexes the item being filled, so entries after it hold stale data until their count is
     * reset.
     */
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

    private int notesCounter = 0;

    /**
     * One item of a page. Its arrays hold count symbols, and realLength matches the 384 allocated
     * slots.
     */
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
        public char [] text = new char [384];
        public long [] style = new long [384];
        public int [] pos = new int [384];
        public float [] width = new float [384];

        public boolean isNote = false;
        public boolean isPrepare = false;
        public float spaceAfterHyph0 = 0;
        public int interline = 0;
    }

    /**
     * Buffer for one word. complete counts symbols already handed to an item when the word is
     * split. hyph has two more slots than the other arrays.
     */
    public class OneWord {
        public int complete;
        public int need_flags = 0;
        public final int [] pos = new int [386];
        public final int [] base_line_up = new int [386];
        public final int [] base_line_down = new int [386];
        public final long [] style = new long [386];
        public final char [] text = new char [386];
        public final byte [] hyph = new byte [388];
        public final float [] width = new float [386];
        public int count;
    }

    private AlFormats format;

    private AlFontParameters fontParam = new AlFontParameters();
    private AlImageParameters imageParam = new AlImageParameters();

    private Paint textPaint = new Paint();

    // marks the last symbol of the item as a link to a note that did not fit on the page
    protected final void addLinkToEndNotes(OneItem star, int pos) {
        // An empty item gets one symbol so the link has somewhere to go.
        int cnt = star.count - 1;
        if (cnt < 0) {
            star.count = 1;
            star.style[0] = 0;
            cnt = 0;
        }

        // With two or more symbols, the one before last becomes the ellipsis and takes over the
        // width of the last, which is dropped. Example: widths 6 and 4 give one symbol of width
        // 10.
        if (cnt >= 1) {
            cnt--;
            // The bits set here match what addWord gives note symbols with style bit 4. This
            // branch also clears bits 0x18.
            star.style[cnt] &= ~0x1f000000018L;
            star.style[cnt] |= 0x3000000000L;
            star.style[cnt] |= 4L;
            star.pos[cnt] = pos;
            star.text[cnt] = '\u2026';
            star.width[cnt] += star.width[cnt + 1];
            star.count--;
        } else {
            star.style[cnt] &= ~0x1f000000000L;
            star.style[cnt] |= 0x3000000000L;
            star.style[cnt] |= 4L;
            star.pos[cnt] = pos;
            star.width[cnt] *= 2;
            star.text[cnt] = '\u2026';
        }
    }

    private int [] interFH_0 = new int[8];
    private int [] interFI0 = new int [11];

    private int reservHeight0 = 0;

    /**
     * Adds the height of item one to the page and opens the next item. typeP 1 is note text.
     * Returns true only when typeP is 3 and the page already has an item, and addWord then stops.
     */
    protected final boolean addItem2Page0(OneItem one, OnePage page, int typeP, int level) {
        if (one.count == 0) {
            Log.d("fount", "0 count");
            return false;
        }

        int old = page.textHeight;

        // The first note line adds notesShift once. Later note lines add only a negative
        // interline, so positive spacing is dropped between note lines.
        if (typeP == 1) {
            page.textHeight += (one.height + one.base_line_down + one.base_line_up);
            if (page.notePresent) {
                if (one.interline < 0) {
                    page.textHeight += one.interline;
                }
            }
            if (!page.notePresent) {
                page.textHeight += page.notesShift;
            }

            page.notePresent = true;
        } else {
            page.textHeight += (one.height + one.base_line_down + one.base_line_up + one.interline);
        }

        // For an item with images, a negative interline is taken back while the page has room, and
        // the space goes below the baseline. Example: interline -4, textHeight 100 of 200 gives
        // textHeight 104 and base_line_down 4 larger.
        if (one.cntImage > 0 && one.interline < 0 && page.textHeight - one.interline < page.pageHeight) {
            one.base_line_down -= one.interline;
            page.textHeight -= one.interline;
        }

        // every line takes at least 5 pixels, except lines beside a classic first letter
        if (page.textHeight - old < 5) {
            if (!(ProfileManager.classicFirstLetter &&
                    page.countItems > 0 &&
                    ((page.items.get(page.countItems - 1).style[0] & 0x800000000L) != 0))) {
                // Example: old 100 and textHeight 102 give s 3, so the line ends up 5 tall.
                int s = 5 - page.textHeight + old;
                one.base_line_down += s;
                page.textHeight += s;
            }
        }

        // The page ends at the start of the current item, but never while the page is still empty.
        if (typeP == 3 && page.countItems >= 1) {
            page.end_position0 = page.items.get(page.countItems).start_pos;
            return true;
        } else {
            // A slot is appended only when the list is exhausted. Otherwise an old item is reused,
            // and count is reset so its stale symbols are not used.
            page.countItems++;
            if (page.countItems >= page.items.size()) {
                page.items.add(new OneItem());
            }
            page.items.get(page.countItems).count = 0;
            // Notes are placed right after the line that links to them, only for typeP 0 on pages
            // where the format has notes.
            if (typeP == 0 && AlApp.SCREEN_MODE != 3 && PrefManager.getScreenFlag(0x400000)  &&
                    format.haveNotesOnPage()) {
                for (int i = 0; i < one.count; i++) {
                    if ((one.style[i] & 0x100000000000L) != 0) {
                        AlLink l = null;
                        String lname = format.getLinkNameByPos(one.pos[i]);
                        if (lname != null) {
                            l = format.getLinkByName0(lname,true);
                        }
                        if (l != null && l.iType == 1 && l.positionE != -1) {
                            // notesCounter marks a note as placed, so the same link under the same
                            // counter value does not add it twice. The mark is set only if
                            // addNotesToPage0 added at least one item.
                            if (l.counter != notesCounter) {
                                int bbb1 = page.countItems;
                                boolean b1 = addNotesToPage0(level, page, l.positionS, l.positionE);
                                if (bbb1 < page.countItems) {
                                    l.counter = notesCounter;
                                    // When addNotesToPage0 returns false, the last note item added
                                    // ends in an ellipsis carrying the position of the link.
                                    if (!b1) {
                                        addLinkToEndNotes(page.items.get(page.countItems - 1), one.pos[i]);
                                    }
                                }
                            }
                        }
                    }

                }

            }
        }

        return false;
    }


    private static boolean fletter_colored;
    private static long fletter_mask0;
    private static long fletter_mask1;
    private static long style_notes;
    private static long style_titlenotes;

    protected final float [] tmp_wl = new float[386];
    protected final char [] arrCalc = new char[386];

    // arabic runs are measured as a whole and their width is put on the first letter
    private final void getTextWidthsArabic(final char [] text, final int pos, final int count, float [] vals) {
        int start = 0;
        boolean mode = false;
        int k = 0;

        for (int i = 0; i < count; i++) {
            if (mode) {
                if (!AlSymbols.isArabic(text[i + pos])) {
                    int l = i - start;
                    start += pos;
                    // Example: pos 3 with an Arabic run at i 1 and 2 puts the whole width in
                    // vals[4] and 0 in vals[5].
                    System.arraycopy(text, start, arrCalc, 0, l);
                    arrCalc[l] = 0;
                    vals[start] = textPaint.measureText(arrCalc,0, l);
                    for (int j = start + 1; j < i + pos; j++) vals[j] = 0;
                    mode = false;
                    start = i;
                }
            } else {
                if (AlSymbols.isArabic(text[i + pos])) {
                    if (i != start) {
                        int l = i - start;
                        start += pos;
                        // Other runs are wrapped in 'a' on both sides, so their first and last
                        // symbols are measured as inner symbols. Only the l inner widths are
                        // copied back, so arrCalc and tmp_wl need l + 2 slots.
                        System.arraycopy(text, start, arrCalc, 1, l);
                        arrCalc[l + 1] = 'a';
                        arrCalc[0] = 'a';
                        textPaint.getTextWidths(arrCalc, 0, l + 2, tmp_wl);
                        System.arraycopy(tmp_wl, 1, vals, start, l);
                    }
                    start = i;
                    mode = true;
                }
            }
            k = i;
        }

        // Flushes the run still open after the loop. k is the last index seen.
        if (k >= start) {
            if (mode) {
                int l = k - start + 1;
                start += pos;
                System.arraycopy(text, start, arrCalc, 0, l);
                arrCalc[l] = 0;
                vals[start] = textPaint.measureText(arrCalc,0, l);
                for (int j = start + 1; j <= k + pos; j++) vals[j] = 0;
            } else {
                int l = k - start + 1;
                start += pos;
                System.arraycopy(text, start, arrCalc, 1, l);
                arrCalc[l + 1] = 'a';
                arrCalc[0] = 'a';
                textPaint.getTextWidths(arrCalc, 0, l + 2, tmp_wl);
                System.arraycopy(tmp_wl, 1, vals, start, l);
            }
        }
    }

    private long old_style = 0;

    private boolean isChinezeLocal = false;

    /**
     * Fills the width and baseline arrays of word. old_style is a field, so the style textPaint
     * was last set to carries over from the previous word, and modifyPaint runs only when the
     * masked style bits change.
     */
    private final void calculateWordLength(OneWord word, OnePage page, int level, int typeP) {

        boolean mode = false;
        int start = 0;
        int end = 0;

        boolean isLinkDetected = false;

        // letters of an arabic run get the style of its first letter
        for (int i = 0; i < word.count; i ++ ) {

            // Style bits are copied once the run end moves past its start. That happens at the
            // first non-Arabic symbol after the run or at the last symbol of the word.
            if (mode) {
                if (!AlSymbols.isArabic(word.text[i])) {
                    end = i - 1;
                } else {
                    if (i == word.count - 1) end = i;
                }
                if (start != end) {
                    for (int j = start + 1; j <= end; j++) {
                        word.style[j] &= ~0x1c01f0f788197fL;
                        word.style[j] |= word.style[start] & 0x1c01f0f788197fL;
                    }
                    mode = false;
                }
            } else {
                if (AlSymbols.isArabic(word.text[i])) {
                    start = i;
                    end = start;
                    mode = true;
                    // Any Arabic symbol sends every run of this word through getTextWidthsArabic.
                    isLinkDetected = true;
                }
            }
        }

        int i = 0;
        int start2 = 0;
        int last = 0;
        int l;

        // widths are measured per run of symbols with the same font style
        for (; i < word.count; i++) {
            if ((word.style[i] & 0xc0008f780095bL) != (old_style & 0xc0008f780095bL)) {
                if (i != 0) {
                    if (i - 1 >= start2) {
                        // Image symbols take their size from getImageSize, and base_line_down is
                        // fixed at 2.
                        if ((old_style & 0x800L) != 0) {
                            for (int j = 0; j < i -1 - start2 + 1; j++) {
                                getImageSize(word, start2 + j, page, level, page.countItems, typeP);
                                word.width[start2 + j] = imageParam.width;
                                word.base_line_up[start2 + j] = imageParam.height;
                                word.base_line_down[start2 + j] = 2;
                            }
                        } else {
                            l = i - 1 - start2 + 1;

                            if (isLinkDetected) {
                                getTextWidthsArabic(word.text, start2, l, word.width);
                            } else {
                                // Same 'a' wrapping as in getTextWidthsArabic, so a run here can
                                // hold at most 384 symbols.
                                System.arraycopy(word.text, start2, arrCalc, 1, l);
                                arrCalc[l + 1] = 'a';
                                arrCalc[0] = 'a';
                                textPaint.getTextWidths(arrCalc, 0, l + 2, tmp_wl);
                                System.arraycopy(tmp_wl, 1, word.width, start2, l);
                            }

                            if ((old_style & 0x800000000L) != 0 && ((word.style[i] & 0x800000000L) == 0) && ProfileManager.classicFirstLetter) {
                                // Example: density 2.75 rounds to 3, so the first letter gains 4.
                                word.width[l - 1] += (int)(AlApp.main_metrics.density + 0.5f) + 1;
                            }

                            if ((old_style & 0xc000000000000L) != 0 && ((word.style[i] & 0xc000000000000L) == 0)) {
                                // talign is bits 50 and 51, a value from 0 to 3 scaled by the
                                // rounded density. Example: talign 2 at density 2.75 adds 6.
                                long talign = old_style & 0xc000000000000L;
                                talign >>= 50;
                                word.width[l - 1] += (int) (talign * (int)(AlApp.main_metrics.density + 0.5f));
                            } else if ((old_style & 0x800000L) != 0 && (word.style[i] & 0x800000L) == 0) {
                                if (ProfileManager.getColor(19, true) != 0) {
                                    word.width[l - 1] += (int)(AlApp.main_metrics.density + 0.5f);
                                }
                            }

                            // Style bit 0x100 widens every symbol by the current space width.
                            if ((old_style & 0x100L) != 0) {
                                for (int j = 0; j < l; j++) {
                                    word.base_line_down[start2 + j] = fontParam.base_line_down;
                                    word.base_line_up[start2 + j] = fontParam.base_line_up;
                                    word.width[start2 + j] += fontParam.space_width_current;
                                }
                            } else {
                                for (int j = 0; j < l; j++) {
                                    word.base_line_down[start2 + j] = fontParam.base_line_down;
                                    word.base_line_up[start2 + j] = fontParam.base_line_up;
                                }
                            }

                            if (isChinezeLocal) {
                                for (int i1 = 0; i1 < l; i1++) {
                                    switch (word.text[i1]) {
                                        case '，':
                                        case '。':
                                        case '、':
                                        case '！':
                                        case '＂':
                                        case '）':
                                        case '：':
                                        case '；':
                                        case '？':
                                        case '＇':
                                        case '．':
                                            // Example: a width of 20 becomes 14. Flag
                                            // 0x10000000000000 is not set when the previous symbol
                                            // already carries it.
                                            word.width[i1] *= 0.7f;

                                            if (i1 != 0 && (word.style[i1 - 1] & 0x10000000000000L) != 0) {
                                                break;
                                            }

                                            word.style[i1] |= 0x10000000000000L;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }

                // The paint changes only after the previous run is measured, so each run is
                // measured with its own style.
                AlFont.modifyPaint(textPaint,old_style, word.style[i], fontParam,false);
                start2 = i;
                old_style = word.style[i];
            }
            last = i;
        }

        // The last run has no style change after it, so it is measured here.
        if (last >= start2) {
            if ((old_style & 0x800L) != 0) {
                for (int j = 0; j < last - start2 + 1; j++) {
                    getImageSize(word, start2 + j, page, level, page.countItems, typeP);
                    word.width[start2 + j] = imageParam.width;
                    word.base_line_up[start2 + j] = imageParam.height;
                    word.base_line_down[start2 + j] = 2;
                }
            } else {
                l = last - start2 + 1;
                if (isLinkDetected) {
                    getTextWidthsArabic(word.text, start2, l, word.width);
                } else {
                    System.arraycopy(word.text, start2, arrCalc, 1, l);
                    arrCalc[l + 1] = 'a';
                    arrCalc[0] = 'a';
                    textPaint.getTextWidths(arrCalc, 0, l + 2, tmp_wl);
                    System.arraycopy(tmp_wl, 1, word.width, start2, l);
                }

                if ((old_style & 0x100L) != 0) {
                    for (int j = 0; j < l; j++) {
                        word.base_line_down[start2 + j] = fontParam.base_line_down;
                        word.base_line_up[start2 + j] = fontParam.base_line_up;
                        word.width[start2 + j] += fontParam.space_width_current;
                    }
                } else {
                    for (int j = 0; j < l; j++) {
                        word.base_line_down[start2 + j] = fontParam.base_line_down;
                        word.base_line_up[start2 + j] = fontParam.base_line_up;
                    }
                }

                if (isChinezeLocal) {
                    for (int i1 = 0; i1 < l; i1++) {
                        switch (word.text[i1]) {
                            case '，':
                            case '。':
                            case '、':
                            case '！':
                            case '＂':
                            case '）':
                            case '：':
                            case '；':
                            case '？':
                            case '＇':
                            case '．':
                                word.width[i1] *= 0.7f;

                                if (i1 != 0 && (word.style[i1 - 1] & 0x10000000000000L) != 0) {
                                    break;
                                }

                                word.style[i1] |= 0x10000000000000L;
                                break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Places word on the page through addWordToItem0, repeating while a split leaves symbols over.
     * Returns true when addWordToItem0 or addItem2Page0 stopped the page. word.count is 0 on
     * return, except when a Chinese remainder is kept.
     */
    protected final boolean addWord(OneWord word, OnePage page, int level, int typeP) {

        boolean stop = false;

        word.need_flags &= ~1;

        word.complete = 0;
        do {
            // When complete equals count, the whole word is offered again from its start.
            if (word.complete == word.count && word.count != 0) {
                word.complete = 0;

                if (addWordToItem0(word, page, level, typeP)) {
                    stop = true;
                    word.count = 0;
                    break;
                }
            } else if (word.complete != 0) {
                // the rest of a split word is moved to the start of the buffer
                int i = 0;
                int j = word.complete;

                while (j < word.count) {
                    word.text[i] = word.text[j];
                    word.style[i] = word.style[j];
                    word.pos[i] = word.pos[j];
                    word.width[i] = word.width[j];
                    word.base_line_down[i] = word.base_line_down[j];
                    word.base_line_up[i] = word.base_line_up[j];
                    word.hyph[i] = word.hyph[j];
                    i++;
                    j++;
                }
                // Example: count 10 with complete 6 leaves 4 symbols at indices 0 to 3.
                word.count -= word.complete ;

                word.complete = 0;

                // Inside an Arabic run only the first letter has a width. A word split there
                // starts with width 0 and is measured again.
                if (word.width[0] == 0 && AlSymbols.isLetterOrDigit(word.text[0])) {
                    calculateWordLength(word, page, level, typeP);
                }

                if (AlSymbols.isChineze(word.text[0])) {
                    // With need_flags bit 2, a Chinese remainder returns without clearing count,
                    // so its symbols stay in the buffer.
                    if ((word.need_flags & 2) != 0) {
                        return false;
                    }
                }

                if (addWordToItem0(word, page, level, typeP)) {
                    stop = true;
                    word.count = 0;
                    break;
                }

            } else {
                if (typeP == 1) {
                    // note text gets the notes style
                    for (int i = 0; i < word.count; i++) {
                        if ((word.style[i] & 0x80L) != 0) {
                            word.style[i] &= 0x400007000a7fL;
                            // With styleSumm the notes style is added. Otherwise XOR toggles it,
                            // clearing bits the symbol already had.
                            if (PrefManager.styleSumm) {
                                word.style[i] |= (style_notes & ~0x7000000L);
                            } else {
                                word.style[i] ^= (style_notes & ~0x7000000L);
                            }
                        } else if ((word.style[i] & 0x200L) != 0 && (word.style[i] & 0x8000000L) != 0) {
                            word.style[i] &= 0x400007000a7fL;
                            if (PrefManager.styleSumm) {
                                word.style[i] |= (style_notes & ~0x7000000L);
                            } else {
                                word.style[i] ^= (style_notes & ~0x7000000L);
                            }
                        } else {
                            word.style[i] &= 0x400000000a7fL;
                            if (PrefManager.styleSumm) {
                                word.style[i] |= style_notes;
                            } else {
                                word.style[i] ^= style_notes;
                            }

                        }
                        if ((word.style[i] & 4L) != 0) {
                            word.style[i] &= ~0x1f000000000L;
                            word.style[i] |= 0x3000000000L;
                        } else if ((word.style[i] & 0x400000000000L) != 0) {
                            word.style[i] &= ~0x1f000000003L;
                            word.style[i] |= style_titlenotes + 1;
                        }

                        // Bits 0x7000000 are copied 8 bits lower. Example: 0x2000000 adds 0x20000.
                        word.style[i] |=  ((word.style[i] & 0x7000000L) >> 8);
                    }
                } else {
                    for (int i = 0; i < word.count; i++) {
                        if ((word.style[i] & 0x800000000L) != 0) {
                            if (fletter_colored && !AlSymbols.isLetterOrDigit(word.text[i])) {
                                if (ProfileManager.classicFirstLetter) {
                                    word.style[i] &= ~0L;
                                    word.style[i] |= (fletter_mask0 & 0xf7000000L);
                                }
                            } else {
                                word.style[i] &= ~0L;
                                word.style[i] |= (fletter_mask0);
                                word.style[i] &= ~3;
                                word.style[i] |= fletter_mask1;
                            }
                        }
                    }
                }

                // An empty word ends the paragraph. The current item is closed and added only if
                // it fits.
                if (word.count == 0) {
                    OneItem aew = page.items.get(page.countItems);

                    aew.isEnd = true;
                    // tt repeats the height addItem2Page0 will add, with notesShift only for the
                    // first note line. reservHeight0 is deducted unless needASSlideCalc is true.
                    int tt = page.textHeight + aew.height + aew.base_line_down + aew.base_line_up + (typeP != 1 || page.notePresent ? 0 : page.notesShift);
                    tt -= (!CustomAnimate.needASSlideCalc() ? reservHeight0 : 0);
                    // The first item of a page is always kept, even if too tall. Otherwise a note
                    // item is dropped, and a text item starts the next page.
                    if (tt > page.pageHeight && page.countItems != 0) {
                        if (aew.isNote) {
                            aew.count = 0;
                        } else {
                            page.end_position0 = aew.start_pos;
                        }
                        stop = true;
                    } else {
                        if (addItem2Page0(aew, page, typeP, level)) {
                            stop = true;
                        }
                    }

                } else {
                    calculateWordLength(word, page, level, typeP);
                    if ((word.style[0] & 0x800000000L) != 0) {
                        if (ProfileManager.classicFirstLetter) {
                            word.base_line_down[0] = fontParam.def_line_down;
                            word.base_line_up[0] = fontParam.height - fontParam.base_line_down;
                            // A classic first letter hangs below its line by a full font height
                            // plus interFI0[8] * interFH_0[0] / 20, using integer division.
                            word.base_line_down[0] += (fontParam.height + interFI0[8] * interFH_0[0] / 20);
                        } else {
                            if (word.base_line_down[0] > fontParam.def_line_down) {
                                word.base_line_down[0] = fontParam.def_line_down;
                            }
                        }
                        // Following first-letter symbols share the baselines of the first. The
                        // loop stops at the first symbol without the flag.
                        for (int i = 1; i < word.count; i++) {
                            if ((word.style[i] & 0x800000000L) != 0) {
                                word.base_line_down[i] = word.base_line_down[0];
                                word.base_line_up[i] = word.base_line_up[0];
                            } else {
                                break;
                            }
                        }
                    }

                    if (addWordToItem0(word, page, level, typeP)) {
                        stop = true;
                        word.count = 0;
                        break;
                    }
                }
            }
        } while (word.complete != 0);
        word.count = 0;

        return stop;
    }

}
