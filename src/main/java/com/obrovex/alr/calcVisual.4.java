package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obrovex.formats.AlFormats;
import com.reader.implement.R;
import java.util.ArrayList;

public class calcVisual {
    private int aPageSize;

    private AlFormats format;

    protected long [] style0;
    protected char [] text0;
    private AlFontParameters fontParam = new AlFontParameters();
    private Paint textPaint = new Paint();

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
        public char [] text = new char[realLength];
        public long [] style = new long[realLength];
        public int [] pos = new int[realLength];
        public float[] width = new float[realLength];
        public boolean isNote = false;
        public boolean isPrepare = false;
        public float spaceAfterHyph0 = 0;
        public int interline = 0;
    }

    protected final OneWord tmp_word0 = new OneWord();

    public class OnePage {
        public final ArrayList<OneItem> items = new ArrayList<OneItem>(0);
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

    private static long fletter_mask0 = 0;
    private static long fletter_mask1 = 0;
    private static long style_notes = 0;
    private static long style_titlenotes = 0;
    private static boolean fletter_colored = false;

    private int width = -1;
    private int height = -1;

    private int free_picture_height0 = 1;
    private int free_picture_width0 = 1;
    private boolean picture_need_tune = true;
    private float picture_need_tuneK = 1f;

    private int [] interFH_0 = new int[8];
    private int [] interFH_1 = new int[8];
    private int [] interFH_2 = new int[8];
    private int [] interFI0 = new int[11];

    private boolean twoPage = false;
    private int marginL = 0;
    private int marginT = 0;
    private int marginR = 0;
    private int marginB = 0;

    private int u301mode = 0;

    private int vikluchL = 0;
    private int vikluchR = 0;
    private int redLine = 0;
    private boolean isChinezeLocal = false;
    private int redList = 0;
    private int redParV = 0;
    private boolean summRedV = false;
    private int redLineV = 0;
    private int redStyle1 = 0;
    private int redStyle2 = 0;
    private int redStyle3 = 0;
    private int redStyleV = 0;
    private int reservHeight0 = 0;

    private boolean keepOneItem = true;

    private int btmW = 0;
    private int btmH = 0;
    public Canvas[] btmC = {null, null, null};
    public Bitmap[] btm = {null, null, null};
    private long old_style = 0L;

    public int getW() {
        return width;
    }
    public int getH() {
        return height;
    }

    public int getMarginLeft() {
        return marginL;
    }
    public int getMarginRight(boolean left) {
        // The left column of a two-page spread uses marginL as its right margin.
        return twoPage && left ? marginL : marginR;
    }

    /**
     * Doubles every per-character array together so they keep one length, e.g. 384 to 768.
     * Existing contents are kept.
     */
    private static final void incItemLength (OneItem item) {
        int nlen = item.realLength << 1;
        char [] ntext = new char [nlen];
        System.arraycopy(item.text, 0, ntext, 0, item.realLength);
        item.text = ntext;
        long [] nst = new long [nlen];
        System.arraycopy(item.style, 0, nst, 0, item.realLength);
        item.style = nst;
        int [] ntd = new int [nlen];
        System.arraycopy(item.pos, 0, ntd, 0, item.realLength);
        item.pos = ntd;
        float [] nswd = new float[nlen];
        System.arraycopy(item.width, 0, nswd, 0, item.realLength);
        item.width = nswd;

        item.realLength = nlen;
    }

    private void readAllOptions (AlView v) {
        if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8 ||
                AlApp.isDevice0() == 0 ) {
            isChinezeLocal = (AlApp.main_lang != null && AlApp.main_lang.contentEquals("zh"));
        } else {
            isChinezeLocal = false;
        }

        // Mode 2 shows two columns only when the view is wider than tall.
        switch (ProfileManager.isTwoColumn()) {
        case 2:
            twoPage = (width > height);
            break;
        case 1:
            twoPage = true;
            break;
        case 0:
            twoPage = false;
            break;
        default:
            twoPage = false;
        }
        fletter_mask0 = 0x800000000L | (PrefManager.getStyle (11) & 0xc01f0f7800000L);
        if (ProfileManager.classicFirstLetter) {
            fletter_mask0 &= 0x1f8f7000000L;
            fletter_mask0 |= (PrefManager.getStyle (15) & 0xc000000800000L);
            fletter_mask1 = PrefManager.getStyle (15) & 3L;
        } else {
            fletter_mask1 = PrefManager.getStyle (11) & 3L;
        }
        style_notes = PrefManager.getStyle (12);
        style_titlenotes = PrefManager.getStyle (0) & 0x1f000000000L;

        fletter_colored = (PrefManager.getInt (R.string.keyoptuser_custom) & 8) == 0;

        marginL = ProfileManager.getMarg(0);
        marginT = ProfileManager.getMarg(1);
        marginR = ProfileManager.getMarg(2);
        marginB = ProfileManager.getMarg(3);
        int absh = Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels);

        // A negative margin is a percentage of the smaller screen side, halved per column in
        // two-page mode. Example: -5 on 1080 px gives 54, or 27 with two pages.
        if (marginL < 0)
            marginL = marginL * (-1) * absh / (twoPage ? 200 : 100);
        if (marginT < 0)
            marginT = marginT * (-1) * absh / 100;
        if (marginR < 0)
            marginR = marginR * (-1) * absh / (twoPage ? 200 : 100);
        if (marginB < 0)
            marginB = marginB * (-1) * absh / 100;

        // In two-page mode the right margin is at least 10 dp.
        if (twoPage && marginR < 10 * AlApp.main_metrics.density)
            marginR = (int) (10 * AlApp.main_metrics.density);

        picture_need_tune = (PrefManager.getInt (R.string.keyoptuser_image) & 2) == 0;
        // Bits 28–30 select the image scale 1.5, 2, 2.5 or 3. Any other value gives 1.
        switch ((PrefManager.getInt (R.string.keyoptuser_image) >> 28) & 7) {
            case 1:
                picture_need_tuneK = 1.5f;
                break;
            case 2:
                picture_need_tuneK = 2f;
                break;
            case 3:
                picture_need_tuneK = 2.5f;
                break;
            case 4:
                picture_need_tuneK = 3f;
                break;
            default:
                picture_need_tuneK = 1f;
                break;
        }
        keepOneItem = (PrefManager.getInt (R.string.keyoptuser_image) & 0x100000) != 0;
        u301mode = (PrefManager.getInt (R.string.keyoptuser_image) >> 17) & 3;

        // Only indices 0–6 are filled; index 7 of the line-height arrays stays 0.
        for (int i = 0; i < 7; i++) {
            AlFont.modifyPaint (textPaint, -1L, ((long)i) << 24, fontParam, false);
            interFI0[i] = ProfileManager.getFontInter(i);
            interFH_0[i] = fontParam.base_line_down + fontParam.base_line_up;
            interFH_1[i] = fontParam.base_line_down;
            interFH_2[i] = fontParam.base_line_up;
        }
        interFI0[8] = ProfileManager.getFontInter (8);
        interFI0[9] = ProfileManager.getFontInter (9);
        interFI0[10] = ProfileManager.getFontInter (10);
        // Applied after the loop so that indices 0 and 3 take the values read for 8 and 9.
        interFI0[0] = interFI0[8];
        interFI0[3] = interFI0[9];

        AlFont.modifyPaint(textPaint, -1L, 0, fontParam, false);
        old_style = 0;

        if (isChinezeLocal) {
            // widen the margins until the text width fits whole double-width glyphs
            do {
                free_picture_width0 = (width  >> (twoPage ? 1 : 0)) - marginL - marginR - 1;
                if ((int)(free_picture_width0 % (fontParam.space_width_standart * 2))  < 2) break;
                marginL++;
                marginR++;
            } while (true);
        }

        // Recomputed after the margin loop, keeping 1 px spare.
        free_picture_width0 = ((width  >> (twoPage ? 1 : 0)) - marginL - marginR - 1);
        free_picture_height0 = (height - marginT - marginB - 3);

        reservHeight0 = fontParam.def_reserv;

        int tmp0 = PrefManager.getInt (R.string.keyscreen_paragraph);
        redLineV = (tmp0 >> 8) & 0xff;
        redParV = tmp0 & 0xff;
        redLine = (tmp0 >> 16) & 0xff;

        // Indent encoding: 200 and above is a percent of text width, 100–199 a count of space
        // widths, below 100 pixels. Example: 205 on 600 px is 30 px; 103 is three spaces.
        if (redLine >= 200)
            redLine = (int) (free_picture_width0 * (redLine - 200) / 100f);
        else if (redLine >= 100)
            redLine = (int) (fontParam.space_width_standart * (redLine - 100));
        // Capped at 10% of text width. The Chinese doubling below comes after the cap, so it can
        // exceed it.
        if (redLine > free_picture_width0 * 0.1f) redLine = (int) (free_picture_width0 * 0.1f);

        if (isChinezeLocal) redLine *= 2;

        redList = (int)(fontParam.space_width_standart * (isChinezeLocal ? 4:3));

        redStyle1 = (tmp0 >> 24) & 0xff;
        if (redStyle1 >= 200)
            redStyle1 = (int) (free_picture_width0 * (redStyle1 - 200) / 100f);
        else if (redStyle1 >= 100)
            redStyle1 = (int) (fontParam.space_width_standart * (redStyle1 - 100));
        // Style indents are never below 1 px.
        if (redStyle1 < 1) redStyle1 = 1;

        tmp0 = PrefManager.getInt (R.string.keyscreen_parlevel);
        summRedV = (tmp0 & 0x80) != 0;
        redStyle2 = (tmp0 >> 16) & 0xff;
        if (redStyle2 >= 200)
            redStyle2 = (int) (free_picture_width0 * (redStyle2 - 200) / 100f);
        else if (redStyle2 >= 100)
            redStyle2 = (int) (fontParam.space_width_standart * (redStyle2 - 100));
        if (redStyle2 < 1) redStyle2 = 1;
        redStyle3 = (tmp0 >> 24) & 0xff;
        if (redStyle3 >= 200)
            redStyle3 = (int) (free_picture_width0 * (redStyle3 - 200) / 100f);
        else if (redStyle3 >= 100)
            redStyle3 = (int) (fontParam.space_width_standart * (redStyle3 - 100));
        if (redStyle3 < 1) redStyle3 = 1;
        redStyleV = (tmp0 >> 8) & 0xff;

        if (!PrefManager.getScreenFlag(8388608) || isChinezeLocal) {
            vikluchL = 0;
            vikluchR = 0;
        } else {
            // Hanging punctuation reaches at most hyph_width / 2.5 into each margin, never more
            // than the margin itself, rounded to the nearest pixel.
            vikluchL = (int) (0.5 + (marginL > fontParam.hyph_width / 2.5 ? fontParam.hyph_width / 2.5 : marginL));
            vikluchR = (int) (0.5 + (marginR > fontParam.hyph_width / 2.5 ? fontParam.hyph_width / 2.5 : marginR));
        }

        int l = getMarginLeft();
        AlApp.setHeaderMargins0(l, (PrefManager.getInt (R.string.keyoptuser_image) & 8) != 0 ? 1 : 0,
                getMarginRight(true), (PrefManager.getInt (R.string.keyoptuser_image) & 0x20) != 0 ? 1 : 0);

        // Average char width of a fixed sample string, rounded up by half a pixel.
        float kk = (textPaint.measureText("Ш .англй", 0, "Ш .англй".length()) + 0.5f) / "Ш .англй".length();

        aPageSize = ((fontParam.base_line_down + fontParam.base_line_up + (interFH_0[0] * interFI0[8]) / 20) > 0 ? ((height - marginT - marginB) / (fontParam.base_line_down + fontParam.base_line_up + (interFH_0[0] * interFI0[8]) / 20)):1) * (int)(((float)((width >> (twoPage ? 1 : 0)) - marginL - marginR) / kk) * 88 / 100) * (twoPage ? 2 : 1);

        // Bitmaps are reallocated only when the view grows past the cached size or a canvas is
        // missing. A zero width skips reallocation.
        if (width > btmW || height > btmH || btmC[0] == null || btmC[1] == null) {
            if (width != 0) {
                btmC[0] = null;
                btmC[1] = null;
                btmC[2] = null;

                if (btm[0] != null) {
                    btm[0].recycle();
                    btm[0] = null;
                }
                if (btm[1] != null) {
                    btm[1].recycle();
                    btm[1] = null;
                }
                if (btm[2] != null) {
                    btm[2].recycle();
                    btm[2] = null;
                }
                // Old bitmaps are recycled first so that two full-screen ARGB_8888 bitmaps can be
                // allocated below.
                System.gc();

                try {
                    v.parent.getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);
                    int sw = Math.max(AlApp.main_metrics.widthPixels, width) + 3;
                    int sh = Math.max(AlApp.main_metrics.heightPixels, height) + 3;
                    // Adding 3 then clearing the low two bits rounds up to a multiple of 4, e.g.
                    // 1081 + 3 gives 1084. The mask also keeps only the low 12 bits.
                    sw = sw & 0xffc;
                    sh = sh & 0xffc;

                    btm[0] = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
                    btm[1] = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);

                    try {
                        btm[0].setDensity(AlApp.NonCompatDendityDPI);
                        btm[1].setDensity(AlApp.NonCompatDendityDPI);
                    } catch (Exception ex_vis5) {
                        ex_vis5.printStackTrace();
                    }

                    if (btm[0] != null && btm[1] != null) {
                        btmC[0] = new Canvas(btm[0]);
                        btmC[0].drawColor(0xffffff);
                        btmC[1] = new Canvas(btm[1]);
                        btmC[1].drawColor(0xffffff);

                        btmW = sw;
                        btmH = sh;
                    }
                } catch (Exception ignored) {
                    btm[0] = null;
                    btmC[0] = null;
                    btm[1] = null;
                    btmC[1] = null;
                    btm[2] = null;
                    btmC[2] = null;
                }
            }
        }
    }
	
	public int getPageSize () {
        return aPageSize;
    }

    /**
     * Returns the paragraph start when start_position is within 128 chars of it. Otherwise it
     * returns the first space, or char with style bit 0x8000, found by scanning upward. If none is
     * found before the end of text, start_position is returned unchanged.
     */
    protected final int getCorrectStartPoint (int start_position, boolean forward) {
        int np = format.getNumParagraphByPoint(start_position);
        int ps = format.getStartPragarphByNum(np);

        if (ps + 128 >= start_position) return ps;

        // Both branches scan toward higher positions. Forward starts at the paragraph start and
        // accepts only a break at or after start_position - 63. Backward starts at start_position
        // itself.
        int po = forward ? ps : start_position;
        int endPos = format.getSize();
        int pali;
        if (forward) {
            while (po < endPos) {
                pali = format.getTextBuffer_Text(po);
                text0 = format.getTextArray(0);
                style0 = format.getStyleArray(0);
                // Positions map into 16384-char chunks; clearing the low 14 bits gives the chunk
                // base. The arrays are re-fetched after each getTextBuffer_Text call because they
                // follow the current chunk.
                for (int i = po - (po & 0xffffc000); i < pali; i++,po++) {
                    if (text0[i] == 0x00000000) continue;
                    if ((style0[i] & 0x8000L) != 0 && start_position - po < 64) return po;
                    if (text0[i] == 0x00000020 && start_position - po < 64) return po;
                }
            }
        } else {
            while (po < endPos) {
                pali = format.getTextBuffer_Text(po);
                text0 = format.getTextArray(0);
                style0 = format.getStyleArray(0);
                for (int i = po - (po & 0xffffc000); i < pali; i++,po++) {
                    if (text0[i] == 0x00000000) continue;
                    if ((style0[i] & 0x8000L) != 0) return po;
                    if (text0[i] == 0x00000020) return po;
                }
            }
        }


        return start_position;
    }

    /**
     * Splits text into words at spaces and at chars carrying style bit 0x8000, passing each word
     * to addWord. A true result from addWord means the column is full and ends the pass.
     */
    protected final void recalcColumn(int page_nom, int column_height, OnePage page, int position, int old_style) {
        page.countItems = 0;
        page.items.get(0).count = 0;
        page.selectEnd = -1;
        page.selectStart = -1;
        page.pageHeight = column_height;

        // With slide animation, height accounting starts negative by the overhead.
        if (CustomAnimate.needASSlideCalc()) {
            page.textHeight = -page.overhead;
            page.topMarg = -page.overhead;
        } else {
            page.textHeight = 0;
            page.topMarg = 0;
        }

        page.notePresent = false;
        page.notesShift = 0;

        tmp_word0.need_flags = 0;
        tmp_word0.count = 0;

        // Note offset is half a line height, plus the interline when the interline is negative.
        page.notesShift += interFH_0[0] >> 1;
        if (interFI0[0] < 0) page.notesShift -= interFI0[0];

        int endPos = format.getSize();
        int pali;
        boolean add_flag = false;
        while (position < endPos) {
            pali = format.getTextBuffer_Text(position);
            text0 = format.getTextArray(0);
            style0 = format.getStyleArray(0);
            for (int i = position - (position & 0xffffc000); i < pali; i++,position++) {
                char c = text0[i];
                if (c == '\0') {
                    continue;
                }
                // Before such a char, the pending word's last char is tagged with bit
                // 0x40000000000000. A second addWord follows whenever any word was added since the
                // previous marker.
                if ((style0[i] & 0x8000L) != 0 ) {
                    if (tmp_word0.count > 0) {
                        tmp_word0.style[tmp_word0.count-1] |= 0x40000000000000L;
                        if (addWord(tmp_word0, page, page_nom, old_style)) return;
                        add_flag = true;
                    }
                    if (add_flag && addWord(tmp_word0, page, page_nom, old_style)) return;
                    add_flag = false;
                }

                if (c == ' ') {
                    if (tmp_word0.count != 0) {
                        if (addWord(tmp_word0, page, page_nom, old_style)) {
                            return;
                        }
                        add_flag = true;
                    }
                    continue;
                }

                // In mode 1 or 3 a combining acute toggles the low two style bits of the previous
                // char and is dropped. In mode 2 it is only dropped. In mode 0 it stays in the
                // word.
                if ('\u0301' == c && tmp_word0.count > 0 && u301mode != 0) {
                    if (2 != u301mode)
                        tmp_word0.style[tmp_word0.count-1] ^= 0x03;
                    continue;
                }

                tmp_word0.text[tmp_word0.count] = c;
                tmp_word0.style[tmp_word0.count] = style0[i];
                tmp_word0.pos[tmp_word0.count] = position;
                tmp_word0.count++;
                // Words reaching 384 chars are flushed with need_flags bit 2 set. The bit is
                // cleared again afterwards.
                if (tmp_word0.count >= 384) {
                    tmp_word0.need_flags |= 2;
                    if (addWord(tmp_word0, page, page_nom, old_style)) {
                        return;
                    }
                    tmp_word0.need_flags &= ~2;
                    add_flag = true;
                }
            }
        }
        if (tmp_word0.count > 0) {
            addWord(tmp_word0, page, page_nom, old_style);
        }
        // end_position0 becomes the text end only if this extra addWord does not report a full
        // column.
        if (!addWord(tmp_word0, page, page_nom, old_style)) {
            page.end_position0 = endPos;
        }
    }
}
