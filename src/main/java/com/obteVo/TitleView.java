/*
 * A custom View that wraps its text into lines on its own, with optional hyphenation, sizes itself
 * from those lines and draws the lines that fit, adding an ellipsis at the start, end or middle
 * when some do not. recalcText walks mText, collects each word in tmp_word0 and hands it to
 * addWord, which measures it (calculateWordLength) and places it with addWordToItem0 into OneItem
 * lines held by mLayout. drawText reads those lines. Layout depends on metrics (itemHeight,
 * spaceWidth, hyphWidth, ellipseWidth) that only nullLayouts computes, so nullLayouts must run
 * before recalcText. Each setter that changes text or paint calls nullLayouts, which also flags
 * the lines for rebuilding at the next draw.
 */
package com.obteVo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.obrovex.alreader.R;

import java.util.ArrayList;

public class TitleView extends View {
    /**
     * Bit flags kept in OneWord.need_flags. When DOHYPH is set, addWordToItem0 skips the
     * ALHyphen.getHyph call. recalcText sets NOINSERTALL only while it flushes a word that reached
     * 512 characters, and addWord may then return early after cutting such a word.
     */
    protected static final int FLAG_WORD_DOHYPH = 0x01;
    protected static final int FLAG_WORD_NOINSERTALL = 0x02;
    private static final int FLAG_WORD_NONE = 0x00;

    /**
     * Starting capacity of each OneItem's parallel arrays; incItemLength doubles it on demand.
     */
    private static final int ITEM_LEN_INIT = 16;

    /**
     * Sentinel characters placed before and after a word while calculateWordLength measures it.
     * The zero one is used only when the word starts and ends inside 0x0590..0x06FF.
     */
    private static final char CHAR4CALC_ARA = 0;
    private static final char CHAR4CALC_STD = 'a';

    /**
     * When true, line breaks in the text count as spaces instead of ending a paragraph;
     * mUseHyphenation is passed on to ALHyphen.getHyph.
     */
    private boolean mIgnoreParagraph = false;
    private boolean mUseHyphenation = false;

    /**
     * Character.getType gives a small type number, and shifting the mask right by it and testing
     * bit 0 accepts type n exactly when bit n of the mask is set. This mask differs from
     * isLetter's only in bit 9, so one more character type passes; drawText and addWord use it to
     * find word boundaries.
     */
    public final boolean isLetterOrDigit(char c) {
        return (0x23e >> Character.getType(c) & 1) != 0;
    }

    public static final boolean isLetter(char c) {
        return (0x03E >> Character.getType(c) & 1) != 0;
    }

    /**
     * Holds the computed lines. items.get(countItems) is always the line being filled, so the list
     * stays at least one longer than the number of finished lines. reset keeps the allocated
     * OneItem objects for reuse.
     */
    public class PageItems {
        public final ArrayList<OneItem> items = new ArrayList<>(0);
        public int countItems = 0;
        public int width = 0;
        public boolean isNewParagraph = false;
        /**
         * Tells drawText that the lines must be rebuilt before drawing; width is the content width
         * they were last built for.
         */
        public boolean needRecalc = true;


        public PageItems() {
            items.add(new OneItem());
            reset();
        }

        public int getLineCount() {
            return countItems;
        }

        /**
         * Width of the widest finished line, truncated to whole pixels, used by onMeasure for a
         * wrap-content width; 0 when there are no lines.
         */
        public int getWidth() {
            int res = 0;
            for (int i = 0; i < countItems; i++)
                res = (int) Math.max(res, items.get(i).textWidth);

            return res;
        }

        /**
         * Relies on itemHeight from nullLayouts; for example, 3 lines of 19 px give 57.
         */
        public int getHeight() {
            return countItems * itemHeight ;
        }


        /**
         * Only the first item's count is cleared. Other items keep their old contents until they
         * are reused and overwritten.
         */
        public void reset() {
            countItems = 0;
            items.get(0).count = 0;
            needRecalc = true;

        }
    }

    /**
     * One laid-out line. text, pos and width are parallel arrays of capacity realLength, and pos
     * holds each character's index in mText, or -1 for a space or hyphen inserted by the layout.
     * allWidth is the available width and textWidth the width used so far. isStart marks the first
     * line of a paragraph and isEnd the last.
     */
    public class OneItem {
        public int start_pos = 0;
        public boolean isEnd = false;
        public boolean isStart = false;
        public int count = 0;
        public int realLength = ITEM_LEN_INIT;
        public float textWidth = 0;
        public float allWidth = 0;
        public char[] text = new char[ITEM_LEN_INIT];
        public int[] pos = new int[ITEM_LEN_INIT];
        public float[] width = new float[ITEM_LEN_INIT];
        public boolean isPrepare = false;

    }

    /**
     * Scratch buffer for the word being collected. recalcText flushes it at 512 characters, which
     * leaves room for the two sentinels calculateWordLength adds within 514 slots. complete is how
     * many characters the last placement put on the line, and hyph holds one mark per character
     * that the break passes read.
     */
    public class OneWord {
        public int count;
        public int complete;
        public int need_flags = 0;
        public final int pos[] = new int[514];
        public final char text[] = new char[514];
        public final byte hyph[] = new byte[516];
        public final float width[] = new float[514];
    }

    /**
     * Prepares an empty line that starts at source index start_pos with the full available width.
     * The first line opened after a paragraph break takes isStart and clears the pending flag, so
     * only that one line gets it.
     */
    private final void initOneItem(OneItem item, int start_pos, int allWidth) {
        item.allWidth = allWidth;
        item.textWidth = 0;
        item.isStart = false;
        item.isEnd = false;
        item.start_pos = start_pos;
        item.isPrepare = false;

        if (mLayout.isNewParagraph) {
            mLayout.isNewParagraph = false;
            item.isStart = true;
        }
    }

    /**
     * Doubles capacity, for example from 16 to 32. All three arrays are copied so they stay
     * parallel.
     */
    private final void incItemLength(OneItem item) {
        int len2 = item.realLength << 1;
        char[] txt = new char[len2];
        System.arraycopy(item.text, 0, txt, 0, item.realLength);
        item.text = txt;

        int[] pos = new int[len2];
        System.arraycopy(item.pos, 0, pos, 0, item.realLength);
        item.pos = pos;

        float[] wdh = new float[len2];
        System.arraycopy(item.width, 0, wdh, 0, item.realLength);
        item.width = wdh;

        item.realLength = len2;
    }

    /**
     * Copies the first count characters of the word. Growth happens right after a write that fills
     * the last slot, so there is always a free slot for the next write.
     */
    protected final void addW2I(OneItem item, OneWord word, int count) {
        for (int i = 0; i < count; i++) {
            item.text[item.count] = word.text[i];
            item.pos[item.count] = word.pos[i];
            item.width[item.count] = word.width[i];
            item.count++;
            if (item.count >= item.realLength)
                incItemLength(item);
        }
    }

    /**
     * Inserted characters get pos -1 so drawText can tell them apart from source text; END
     * ellipsizing uses this to replace a trailing inserted hyphen.
     */
    protected final void addC2I0(OneItem item, char c, float width) {
        item.text[item.count] = c;
        item.pos[item.count] = -1;
        item.width[item.count] = width;
        item.count++;
        if (item.count >= item.realLength)
            incItemLength(item);
    }

    /**
     * Finishes the current line and opens the next, appending a new OneItem only when no spare one
     * is left. An empty line is not counted, so blank paragraphs produce no line.
     */
    protected final void addItem2Page0(OneItem item) {
        if (item.count == 0) {
            Log.d("found", "0 count");
            return;
        }
        mLayout.countItems++;
        if (mLayout.countItems >= mLayout.items.size())
            mLayout.items.add(new OneItem());
        mLayout.items.get(mLayout.countItems).count = 0;
    }

    /**
     * Puts as much of the word as fits on the current line and reports the number placed in
     * word.complete; addWord opens a new line for the rest. On an empty line at least one
     * character is always placed: the whole word if it fits or is a single character, otherwise a
     * break found by the passes, otherwise a forced cut. On a non-empty line nothing may be placed
     * at all.
     */
    private final void addWordToItem0(OneWord word, int pageWidth) {
        OneItem item = mLayout.items.get(mLayout.countItems);
        float allWidth = 0;
        for (int i = 0; i < word.count; i++)
            allWidth += word.width[i];

        word.complete = 0;
        if (item.count == 0) {
            initOneItem(item, word.pos[0], pageWidth);

            // A single character is placed even when it is wider than the line, which guarantees
            // progress.
            if ((allWidth <= item.allWidth) || (word.count == 1)) {
                item.textWidth += allWidth;
                addW2I(item, word, word.count);
                word.complete = word.count;
                return;
            }

            // Break passes run only for words longer than three characters. Each pass walks
            // complete down from count-1 to 1, subtracting the dropped character's width from w2,
            // so the first acceptable mark found gives the longest prefix. The 'D' marks are tried
            // first and take no inserted hyphen.
            if (word.count > 3) {
                // The hyph marks are looked up here unless the DOHYPH flag is set.
                if ((word.need_flags & FLAG_WORD_DOHYPH) == 0)
                    ALHyphen.getHyph(word, mUseHyphenation);

                word.complete = word.count;
                float w2 = allWidth;
                do {
                    word.complete--;
                    w2 -= word.width[word.complete];
                    if ((word.hyph[word.complete] == 'D') &&
                            (w2 <= item.allWidth)) {
                        item.textWidth += w2;
                        addW2I(item, word, word.complete);
                        return;
                    }
                } while (word.complete != 1);

                // Second pass: at a '-' mark whose character has nonzero width, the prefix is
                // followed by an inserted hyphen that must also fit. At a 'B' mark the prefix is
                // placed without a hyphen.
                word.complete = word.count;
                w2 = allWidth;
                do {
                    word.complete--;
                    w2 -= word.width[word.complete];
                    switch (word.hyph[word.complete]) {
                        case '-':
                            if ((word.width[word.complete] != 0) &&
                                    ((w2 + hyphWidth) <= item.allWidth)) {
                                item.textWidth += w2 + hyphWidth;
                                addW2I(item, word, word.complete);
                                addC2I0(item, '-', hyphWidth);
                                return;
                            }
                            break;

                        case 'B':
                            if (w2 <= item.allWidth) {
                                item.textWidth += w2;
                                addW2I(item, word, word.complete);
                                return;
                            }
                            break;
                    }
                } while (word.complete != 1);

                // Third pass: a '0' mark takes an inserted hyphen.
                word.complete = word.count;
                w2 = allWidth;
                do {
                    word.complete--;
                    w2 -= word.width[word.complete];

                    if ((word.hyph[word.complete] == '0') &&
                            ((w2 + hyphWidth) <= item.allWidth)) {
                        item.textWidth += w2 + hyphWidth;
                        addW2I(item, word, word.complete);
                        addC2I0(item, '-', hyphWidth);
                        return;
                    }
                } while (word.complete != 1);
            }

            {
                // Forced cut when no mark fits: characters are dropped from the end until the
                // prefix plus a hyphen fits, stopping at one character. For five 10 px characters,
                // width 35 and hyphen 5: four characters give 45, three give 35, so three
                // characters and a hyphen are placed and textWidth becomes 35.
                word.complete = word.count;
                float ww = allWidth;

                do {
                    word.complete--;
                    ww -= word.width[word.complete];
                } while (((ww + hyphWidth) > item.allWidth) && (word.complete != 1));

                item.textWidth += ww + hyphWidth;

                addW2I(item, word, word.complete);
                addC2I0(item, '-', hyphWidth);
            }
        } else {
            // On a non-empty line the word needs a separating space before it, and it goes in
            // whole if textWidth plus space plus word fits.
            if ((item.textWidth + spaceWidth + allWidth <= item.allWidth)) {
                item.textWidth += +spaceWidth + allWidth;
                addC2I0(item, ' ', spaceWidth);
                addW2I(item, word, word.count);

                word.complete = word.count;
                return;
            }

            // The same 'D' and '-'/'B' passes as above, counting the inserted space; the '0' pass
            // and the forced cut are not used on a non-empty line.
            if (word.count > 3) {
                if ((word.need_flags & FLAG_WORD_DOHYPH) == 0)
                    ALHyphen.getHyph(word, mUseHyphenation);

                word.complete = word.count;
                float w2 = allWidth;
                do {
                    word.complete--;
                    w2 -= word.width[word.complete];
                    if ((word.hyph[word.complete] == 'D') &&
                            (item.textWidth + w2 + spaceWidth <= item.allWidth)) {
                        item.textWidth += spaceWidth + w2;
                        addC2I0(item, ' ', spaceWidth);
                        addW2I(item, word, word.complete);
                        return;
                    }

                } while (word.complete != 1);

                word.complete = word.count;
                w2 = allWidth;
                do {
                    word.complete--;
                    w2 -= word.width[word.complete];

                    switch (word.hyph[word.complete]) {
                        case '-':
                            if ((word.width[word.complete] != 0) &&
                                    (item.textWidth + w2 + spaceWidth + hyphWidth <= item.allWidth)) {
                                item.textWidth += w2 + spaceWidth + hyphWidth;
                                addC2I0(item, ' ', spaceWidth);
                                addW2I(item, word, word.complete);
                                addC2I0(item, '-', hyphWidth);
                                return;
                            }
                            break;
                        case 'B':
                            if (item.textWidth + w2 + spaceWidth <= item.allWidth) {
                                item.textWidth += w2 + spaceWidth;
                                addC2I0(item, ' ', spaceWidth);
                                addW2I(item, word, word.complete);
                                return;
                            }
                            break;
                    }

                } while (word.complete != 1);

                // Nothing is placed. addWord closes this line and retries the whole word on an
                // empty one, where progress is guaranteed.
                word.complete = 0;
            }
        }
    }

    /**
     * Feeds one word into the layout, closing lines as needed until every character is placed.
     * With nowPrepare, the line in progress is also marked as a paragraph end and closed. Callers
     * also pass an empty word just to close a line.
     */
    private final void addWord(OneWord word, int width, boolean nowPrepare) {
        // DOHYPH is cleared so the hyph marks are looked up again for this word.
        word.need_flags &= ~FLAG_WORD_DOHYPH;

        word.complete = 0;
        while (word.count != 0) {
            int oldcount = word.count;
            // Measures again on each round because earlier rounds may have shortened the word.
            calculateWordLength(word);
            addWordToItem0(word, width);
            if (word.complete == oldcount)
                word.count = 0;
            else {
                OneItem item = mLayout.items.get(mLayout.countItems);

                // On partial placement, or none, the line is closed before the rest is tried on
                // the next one.
                addItem2Page0(item);

                if (word.complete != 0) {
                    // Shifts the unplaced tail to the front of all four arrays; for example, count
                    // 10 with complete 6 leaves 4 characters at indices 0..3.
                    int i1 = word.complete;
                    for (int i2 = 0; i1 < word.count; i1++, i2++) {
                        word.text[i2] = word.text[i1];
                        word.pos[i2] = word.pos[i1];
                        word.width[i2] = word.width[i1];
                        word.hyph[i2] = word.hyph[i1];
                    }
                    word.count -= word.complete;
                    word.complete = 0;
                    if ((word.width[0] == 0) && (isLetterOrDigit(word.text[0])))
                        calculateWordLength(word);

                    // a cut-off oversized CJK word is left for the caller to keep filling
                    if ((word.text[0] > 0x3000) && ((word.need_flags & FLAG_WORD_NOINSERTALL) != 0) && !nowPrepare)
                        return;
                }
            }
        }

        // Closes the paragraph's last line; addItem2Page0 skips it when it is empty.
        if (nowPrepare) {
            OneItem item = mLayout.items.get(mLayout.countItems);
            item.isEnd = true;
            addItem2Page0(item);
        }
    }

    /**
     * Rebuilds every line for the given content width from mText, using spaceWidth and hyphWidth
     * as set by nullLayouts. Words split at space separators other than U+00A0, the no-break
     * space, which stays inside a word.
     */
    private void recalcText(int width) {
        mLayout.countItems = 0;
        mLayout.items.get(mLayout.countItems).count = 0;
        mLayout.width = width;

        OneWord word = tmp_word0;
        word.need_flags = FLAG_WORD_NONE;
        word.count = 0;

        int cnt = mText.length();
        // The first line built becomes a paragraph start.
        mLayout.isNewParagraph = true;

        for (int i = 0; i < cnt; i++) {
            char c = mText.charAt(i);

            // A CR or LF ends the paragraph: the pending word is placed and the line is closed. A
            // CR LF pair gives two breaks, but the second one closes an empty line, which
            // addItem2Page0 ignores.
            if ((c == '\n') || (c == '\r')) {
                if (!mIgnoreParagraph) {
                    addWord(word, width, true);
                    while(word.count != 0)
                        addWord(word, width, true);

                    mLayout.isNewParagraph = true;
                    continue;
                }
                // In ignore mode the break becomes a space for the separator test.
                c = ' ';
            }

            if (ALHyphen.isSpaceSeparator(c) && (c != 0xa0)) {
                // Repeats because addWord can return early with characters left.
                while(word.count != 0)
                    addWord(word, width, false);

                continue;
            }

            // Re-reads the source character, so the space substitution only affects the separator
            // test. A break that did not count as a separator is then dropped by the check below.
            c = mText.charAt(i);

            // Control characters below space are dropped and do not split words.
            if (c >= ' ') {
                word.text[word.count] = c;
                word.pos[word.count] = i;
                word.count++;
                // Long runs are flushed at 512 characters so the 514-slot word buffers are never
                // overrun.
                if (word.count >= 512) {
                    word.need_flags |= FLAG_WORD_NOINSERTALL;
                    addWord(word, width, false);
                    word.need_flags &= ~FLAG_WORD_NOINSERTALL;
                }
            }
        }

        // Places whatever remains and closes the final line.
        while(word.count != 0)
            addWord(word, width, false);

        addWord(word, width, true);
        mLayout.needRecalc = false;
    }

    /**
     * Scratch buffers shared by recalcText, calculateWordLength and nullLayouts; their contents
     * only last until the next call.
     */
    protected final OneWord tmp_word0 = new OneWord();
    protected final float tmp_wl[] = new float[514];
    protected final char arrCalc[] =  new char[514];

    /**
     * Measures each character of the word into word.width. The word is copied into arrCalc between
     * two sentinels and the run of count+2 characters is measured in one getTextWidths call. The
     * sentinel widths at 0 and count+1 are then dropped; for count 3, five widths are measured and
     * widths 1..3 are kept.
     */
    private final void calculateWordLength(OneWord word) {
        System.arraycopy(word.text, 0, arrCalc, 1, word.count);
        arrCalc[word.count + 1] = CHAR4CALC_STD;

        // Zero sentinels are used when both the first and last characters lie in 0x0590..0x06FF,
        // and the letter 'a' otherwise.
        if ((word.text[0] >= 0x0590) && (word.text[0] <= 0x6FF) && (word.text[word.count-1] >= 0x0590) && (word.text[word.count-1] <= 0x6FF)) {
            arrCalc[word.count + 1] = CHAR4CALC_ARA;
            arrCalc[0] = CHAR4CALC_ARA;
        } else
            arrCalc[0] = CHAR4CALC_STD;

        mTextPaint.getTextWidths(arrCalc, 0, word.count + 2, tmp_wl);

        System.arraycopy(tmp_wl, 1, word.width, 0, word.count);
    }

    public int length() {
        return mText.length();
    }

    /**
     * setText never stores null here, substituting an empty string. mCurTextColor is the color
     * picked from mTextColor for the current drawable state.
     */
    private CharSequence mText = "";
    private ColorStateList mTextColor = null;
    private int mCurTextColor;
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private PageItems mLayout = new PageItems();
    private int mGravity = Gravity.TOP | Gravity.LEFT;
    /**
     * mMaximum and mMinimum are read as line counts or as pixels depending on mMaxMode and
     * mMinMode. The setters overwrite both the value and the mode, so the last call wins.
     */
    private int mMaximum = Integer.MAX_VALUE;
    private int mMaxMode = LINES;
    private int mMinimum = 0;
    private int mMinMode = LINES;
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxWidthMode = PIXELS;
    private int mMinWidth = 0;
    private int mMinWidthMode = PIXELS;
    private int mLines;
    private int mMaxLines;
    /**
     * These values are derived from mTextPaint by nullLayouts and are current only after it has
     * run.
     */
    private int itemHeight;
    private int itemBaseLine;
    private int ellipseWidth;
    private int hyphWidth;
    private int spaceWidth;
    private boolean mSingleLine;

    private TextUtils.TruncateAt mEllipsize = null;

    private static final int LINES = 1;
    private static final int PIXELS = 2;

    /**
     * Values of the ara_Typeface attribute understood by setTypefaceByIndex.
     */
    private static final int SANS = 1;
    private static final int SERIF = 2;
    private static final int MONOSPACE = 3;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * Reads readTextView attributes. Appearance values come first and direct attributes are read
     * later into the same locals, so direct values override them. Text size defaults to 15 px,
     * ellipsize to MIDDLE and color to opaque black.
     */
    public TitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int texp = -1;
        int texs = -1;
        int texts = 15;
        ColorStateList texc = null;
        CharSequence texv = "";
        int ellipsize = -1;
        float textScaleX = 1.0f;

        Resources.Theme theme = context.getTheme();

        TypedArray aht = theme.obtainStyledAttributes(attrs, R.styleable.readTextView, defStyle, 0);


        if (aht != null) {
            try {
                // If the attribute at index 0 holds a resource, that resource is read as a
                // readTextViewAppearance style.
                int rid = aht.getResourceId(0, -1);


                if (rid != -1) {
                    TypedArray appearance = theme.obtainStyledAttributes(rid,
                            R.styleable.readTextViewAppearance);
                    if (appearance != null) {
                        try {
                            int N = appearance.getIndexCount();
                            for (int i = 0; i < N; i++) {
                                int a = appearance.getIndex(i);

                                // Each attribute read is wrapped, so a bad value is printed and
                                // skipped without stopping the loop.
                                try {
                                    switch (a) {
                                        case R.styleable.readTextViewAppearance_android_textSize:
                                            texts = appearance.getDimensionPixelSize(a, texts);
                                            break;

                                        case R.styleable.readTextViewAppearance_ara_Typeface:
                                            texp = appearance.getInt(a, -1);
                                            break;

                                        case R.styleable.readTextViewAppearance_android_textStyle:
                                            texs = appearance.getInt(a, -1);
                                            break;

                                        case R.styleable.readTextViewAppearance_android_textColor:
                                            ColorStateList colors1 = appearance.getColorStateList(a);
                                            if (colors1 != null) texc = colors1;
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } finally {
                            appearance.recycle();
                        }
                    }
                }


                int N = aht.getIndexCount();
                for (int i = 0; i < N; i++) {
                    int a = aht.getIndex(i);

                    try {
                        switch (a) {
                            case R.styleable.readTextView_android_text:
                                texv = aht.getText(a);
                                break;

                            case R.styleable.readTextView_ara_Typeface:
                                texp = aht.getInt(a, -1);
                                break;

                            case R.styleable.readTextView_android_textStyle:
                                texs = aht.getInt(a, -1);
                                break;

                            case R.styleable.readTextView_android_textSize:
                                texts = aht.getDimensionPixelSize(a, texts);
                                break;

                            case R.styleable.readTextView_android_textColor:
                                ColorStateList colors = aht.getColorStateList(a);
                                if (colors != null)
                                    texc = colors;
                                break;

                            case R.styleable.readTextView_ara_textScaleX:
                                textScaleX = aht.getFloat(a, textScaleX);
                                break;

                            case R.styleable.readTextView_ara_ellipsize:
                                ellipsize = aht.getInt(a, ellipsize);
                                break;

                            case R.styleable.readTextView_ara_gravity:
                                // These setters act at once; mLayout already exists because field
                                // initializers ran before this body.
                                setGravity(aht.getInt(a, -1));
                                break;


                            case R.styleable.readTextView_android_maxLines:
                                setMaxLines(aht.getInt(a, -1));
                                break;

                            case R.styleable.readTextView_android_minLines:
                                setMinLines(aht.getInt(a, -1));
                                break;

                            case R.styleable.readTextView_android_lines:
                                setLines(aht.getInt(a, -1));
                                break;

                            case R.styleable.readTextView_android_maxWidth:
                                setMaxWidth(aht.getDimensionPixelSize(a, -1));
                                break;

                            case R.styleable.readTextView_android_minWidth:
                                setMinWidth(aht.getDimensionPixelSize(a, -1));
                                break;

                            case R.styleable.readTextView_android_width:
                                setWidth(aht.getDimensionPixelSize(a, -1));
                                break;

                            case R.styleable.readTextView_android_maxHeight:
                                setMaxHeight(aht.getDimensionPixelSize(a,-1));
                                break;

                            case R.styleable.readTextView_android_minHeight:
                                setMinHeight(aht.getDimensionPixelSize(a,-1));
                                break;

                            case R.styleable.readTextView_android_height:
                                setHeight(aht.getDimensionPixelSize(a, -1));
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            } finally {
                aht.recycle();
            }
        }

        // Mapping: 1 gives START, 2 or an unset value gives MIDDLE, 4 gives MARQUEE, and 3 or any
        // other value gives END.
        if (ellipsize < 0)
            ellipsize = 2;

        switch (ellipsize) {
            case 1:
                setEllipsize(TextUtils.TruncateAt.START);
                break;
            case 2:
                setEllipsize(TextUtils.TruncateAt.MIDDLE);
                break;
            case 4:
                setEllipsize(TextUtils.TruncateAt.MARQUEE);
                break;
            default:
                setEllipsize(TextUtils.TruncateAt.END);
                break;
        }

        // Applied after both loops so that appearance and direct values are already combined.
        setTypefaceByIndex(texp, texs);
        setRawTextSize(texts);
        setTextScaleX(textScaleX);
        setText(texv);

        if (texc == null)
            texc = ColorStateList.valueOf(0xff000000);

        setTextColor(texc);
    }

    /**
     * The lines are reset only when at least one padding value changes.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (left != getPaddingLeft() ||
                right != getPaddingRight() ||
                top != getPaddingTop() ||
                bottom != getPaddingBottom())
            nullLayouts();

        super.setPadding(left, top, right, bottom);
        invalidate();
    }

    public void setGravity(int gravity) {
        if (gravity != this.mGravity) {
            this.mGravity = gravity;
            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    public int getGravity() { return this.mGravity; }

    public int getPaintFlags() {
        return mTextPaint.getFlags();
    }

    public void setIgnoreParagraph(boolean i) {
        if (mIgnoreParagraph != i) {
            mIgnoreParagraph = i;
            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }

    }

    public void setHyphenationEnable(boolean i) {
        if (mUseHyphenation != i) {
            mUseHyphenation = i;
            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }

    }

    public void setPaintFlags(int flags) {
        if (mTextPaint.getFlags() != flags) {
            mTextPaint.setFlags(flags);
            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Minimum height in lines; setMinHeight uses the same mMinimum field.
     */
    public void setMinLines(int minlines) {
        mMinimum = minlines;
        mMinMode = LINES;

        requestLayout();
        invalidate();
    }

    public void setMinHeight(int minHeight) {
        mMinimum = minHeight;
        mMinMode = PIXELS;

        requestLayout();
        invalidate();
    }

    public void setMaxLines(int maxLines) {
        mMaximum = maxLines;
        mMaxMode = LINES;

        requestLayout();
        invalidate();
    }

    public void setMaxHeight(int maxHeight) {
        mMaximum = maxHeight;
        mMaxMode = PIXELS;

        requestLayout();
        invalidate();
    }

    /**
     * Sets both bounds to the same line count, so onMeasure's non-exact height becomes exactly
     * that many lines plus padding.
     */
    public void setLines(int lines) {
        mMaximum = mMinimum = lines;
        mMaxMode = mMinMode = LINES;

        requestLayout();
        invalidate();
    }

    public void setHeight(int pixels) {
        mMaximum = mMinimum = pixels;
        mMaxMode = mMinMode = PIXELS;

        requestLayout();
        invalidate();
    }

    public void setMinWidth(int minpixels) {
        mMinWidth = minpixels;
        mMinWidthMode = PIXELS;

        requestLayout();
        invalidate();
    }

    public void setMaxWidth(int maxpixels) {
        mMaxWidth = maxpixels;
        mMaxWidthMode = PIXELS;

        requestLayout();
        invalidate();
    }

    public void setWidth(int pixels) {
        mMinWidth = mMaxWidth = pixels;
        mMinWidthMode = mMaxWidthMode = PIXELS;

        requestLayout();
        invalidate();
    }

    public TextPaint getPaint() {
        return mTextPaint;
    }

    /**
     * Color and size are applied only when present, with a size of 0 taken as absent. The typeface
     * is always applied, and -1 values give the default typeface with no style.
     */
    public void setTextAppearance(Context context, int resid) {
        TypedArray appearance =
                context.obtainStyledAttributes(resid,
                        R.styleable.readTextViewAppearance);

        ColorStateList colors;

        colors = appearance.getColorStateList(R.styleable.
                readTextViewAppearance_android_textColor);
        if (colors != null)
            setTextColor(colors);

        int ts = appearance.getDimensionPixelSize(R.styleable.
                readTextViewAppearance_android_textSize, 0);
        if (ts != 0)
            setRawTextSize(ts);

        setTypefaceByIndex(appearance.getInt(R.styleable.
                        readTextViewAppearance_ara_Typeface, -1),
                appearance.getInt(R.styleable.
                        readTextViewAppearance_android_textStyle, -1));

        appearance.recycle();
    }

    /**
     * Clears the lines and recomputes line metrics from mTextPaint, so drawText rebuilds the lines
     * lazily. For example, descent 4.2, ascent -14.8 and leading 0 give 19.5, stored as 19.
     */
    private void nullLayouts() {
        if (mLayout == null)
            return;

        mLayout.reset();

        Paint.FontMetrics fm = new Paint.FontMetrics();

        mTextPaint.getFontMetrics(fm);

        itemHeight = (int)( fm.descent - fm.ascent + fm.leading + 0.5f );
        itemBaseLine = (int) fm.descent;

        // Each width is rounded to the nearest pixel, so 4.6 becomes 5.
        mTextPaint.getTextWidths("-", tmp_wl);
        hyphWidth = (int) (tmp_wl[0] + 0.5f);

        mTextPaint.getTextWidths(" ", tmp_wl);
        spaceWidth = (int) (tmp_wl[0] + 0.5f);

        mTextPaint.getTextWidths(String.valueOf('\u2026'), tmp_wl);
        ellipseWidth = (int) (tmp_wl[0] + 0.5f);

    }

    /**
     * Indices 1..3 select a family; any other value, such as -1, leaves null, which gives the
     * default typeface.
     */
    private void setTypefaceByIndex(int p, int s) {
        Typeface tf = null;

        switch (p) {
            case SANS:
                tf = Typeface.SANS_SERIF;
                break;
            case SERIF:
                tf = Typeface.SERIF;
                break;
            case MONOSPACE:
                tf = Typeface.MONOSPACE;
                break;
        }

        setTypeface(tf, s);
    }

    /**
     * For a positive style a styled typeface is derived, and any bold or italic it lacks is
     * simulated with fake bold or a -0.25 skew. For example, BOLD_ITALIC on a family that only
     * offers bold gives need = ITALIC, so only the skew is applied.
     */
    public void setTypeface(Typeface tf, int style) {
        if (style > 0) {
            if (tf == null)
                tf = Typeface.defaultFromStyle(style);
            else
                tf = Typeface.create(tf, style);

            setTypeface(tf);

            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            int need = style & ~typefaceStyle;

            mTextPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
            mTextPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            // A style of 0 or less clears both simulations.
            mTextPaint.setFakeBoldText(false);
            mTextPaint.setTextSkewX(0);

            setTypeface(tf);
        }
    }

    public void setTypeface(Typeface tf) {
        // Compares by reference, so relayout happens only for a different Typeface object.
        if (mTextPaint.getTypeface() != tf) {
            mTextPaint.setTypeface(tf);

            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    public Typeface getTypeface() {
        return mTextPaint.getTypeface();
    }

    public int getTextSize() {
        return (int) mTextPaint.getTextSize();
    }

    public void setTextSize(float unit, float size) {
        if (mTextPaint.getTextSize() != size) {
            mTextPaint.setTextSize(size);

            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * COMPLEX_UNIT_SP is an int constant, so this call resolves to the (int, float) overload,
     * which converts scaled pixels to raw pixels.
     */
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        // Without a context, the system resources supply the display metrics for the conversion.
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();

        setRawTextSize(TypedValue.applyDimension(
                unit, size, r.getDisplayMetrics()));
    }

    private void setRawTextSize(float size) {
        if (size != mTextPaint.getTextSize()) {
            mTextPaint.setTextSize(size);

            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Returns the extent by which text is stretched horizontally.
     * This will usually be 1.0.
     */
    public float getTextScaleX() {
        return mTextPaint.getTextScaleX();
    }

    /**
     * Sets the extent by which text should be stretched horizontally.
     */
    public void setTextScaleX(float size) {
        if (size != mTextPaint.getTextScaleX()) {
            mTextPaint.setTextScaleX(size);

            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    public void setText(CharSequence text) {
        if (text == null) text = "";

        // Compares by content, so the same text in another CharSequence type leaves the view
        // untouched. New text also becomes the content description.
        if (text.toString().equals(mText.toString()))
            return;

        mText = text;
        setContentDescription(text);

        if (mLayout != null) {
            nullLayouts();
            requestLayout();
            invalidate();
        }
    }

    public final void setText(char[] text, int start, int len) {
        // Out-of-range arguments are ignored without any change.
        if ((start < 0) || (len < 0) || (start + len > text.length))
            return;

        if (mText != null) {
            setText(String.copyValueOf(text, start, len));
        }
    }

    public final void setText(int resid) {
        setText(getContext().getResources().getText(resid));
    }

    public void setTextColor(int color) {
        mTextColor = ColorStateList.valueOf(color);
        updateTextColors();
    }

    public void setTextColor(ColorStateList colors) {
        if (colors == null) {
            return;
        }

        mTextColor = colors;
        updateTextColors();
    }

    public final ColorStateList getTextColors() {
        return mTextColor;
    }

    public final int getCurrentTextColor() {
        return mCurTextColor;
    }

    private void updateTextColors() {
        boolean inval = false;
        // Picks the color for the current drawable state, or 0 if no state matches, and redraws
        // only when the color changed.
        final int color = mTextColor.getColorForState(getDrawableState(), 0);
        if (color != mCurTextColor) {
            mCurTextColor = color;
            inval = true;
        }
        if (inval) {
            invalidate();
        }
    }

    public int getLineCount() {
        return mLayout != null ? mLayout.getLineCount() : 0;
    }

    public void setSingleLine() {
        setSingleLine(true);
    }

    /**
     * A null value is allowed, and drawText then draws the visible lines without an ellipsis.
     */
    public void setEllipsize(TextUtils.TruncateAt where) {
        if (mEllipsize != where) {
            mEllipsize = where;
            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    public TextUtils.TruncateAt getEllipsize() {
        return mEllipsize;
    }

    public void setSingleLine(boolean singleLine) {
        if (mSingleLine == singleLine) return;
        applySingleLine(singleLine, true, true);
    }

    /**
     * Single line means exactly one line. Otherwise the maximum becomes unlimited, because
     * onMeasure ignores a maximum of 0x2000 or more.
     */
    private void applySingleLine(boolean singleLine, boolean applyTransformation,
                                 boolean changeMaxLines) {
        mSingleLine = singleLine;
        if (singleLine) {
            setLines(1);
        } else if (changeMaxLines) {
            setMaxLines(Integer.MAX_VALUE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;
        int range;


        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            // Wrap width: the text is laid out at the offered width, or unbounded for UNSPECIFIED.
            // The result is the widest line plus padding, raised to the suggested minimum and
            // mMinWidth, capped by mMaxWidth, then capped by the offered size for AT_MOST.
            nullLayouts();
            recalcText(widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize);

            width = getPaddingLeft() + getPaddingRight() + mLayout.getWidth();
            width = Math.max(Math.max(width, getSuggestedMinimumWidth()), mMinWidth);

            int value = Math.min(width, mMaxWidth);

            if (widthMode == MeasureSpec.AT_MOST)
                range = Math.min(widthSize, value);
            else
                range = value;

            width = range;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            // Height: the text is laid out at the chosen content width and the height is the line
            // count times itemHeight, plus padding.
            nullLayouts();
            recalcText(width - getPaddingLeft() - getPaddingRight());

            height = getPaddingTop() + getPaddingBottom() + mLayout.getHeight();

            // The maximum applies only for values 1..0x1FFF, so the default MAX_VALUE and -1 from
            // unset attributes impose no cap. For example, 2 lines with itemHeight 19 and padding
            // 4+4 cap the height at 46.
            if ((mMaximum > 0) && (mMaximum < 0x2000)) {
                if (mMaxMode == LINES)
                    height = Math.min(height, getPaddingTop() + getPaddingBottom() +
                            mMaximum * itemHeight);
                else if (mMaxMode == PIXELS)
                    height = Math.min(height, getPaddingTop() + getPaddingBottom() +
                            mMaximum);
            }
            // The minimum is applied after the maximum, so it wins when the two conflict.
            if (mMinMode == LINES)
                height = Math.max(height, getPaddingTop() + getPaddingBottom() +
                        mMinimum * itemHeight);
            else if (mMinMode == PIXELS)
                height = Math.max(height, getPaddingTop() + getPaddingBottom() +
                        mMinimum);
            if (heightMode == MeasureSpec.AT_MOST) {
                range = height;

                height = Math.min(range, heightSize);
            }

        }

        // The lines are cleared after measuring, so drawText rebuilds them at the final width.
        nullLayouts();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawText(canvas);
    }

    /**
     * Draws as many whole lines as fit in the content height. When some do not fit, the ellipsis
     * mode decides which lines are shown and where the ellipsis goes; otherwise the lines are
     * drawn in order.
     */
    private void drawText(Canvas canvas) {
        int cosize = getWidth() - getPaddingLeft() - getPaddingRight();

        // Rebuilds when the lines were reset or when the view's content width differs from the
        // width they were built for.
        if ((mLayout.needRecalc) || (cosize != mLayout.width))
            recalcText(cosize);

        int cheight = (getHeight() - getPaddingTop() - getPaddingBottom());

        float x = getPaddingLeft();
        // The first baseline sits at the bottom of the first line minus the descent.
        int y = getPaddingTop() - itemBaseLine + itemHeight ;

        // For example, a content height of 50 with itemHeight 19 shows 2 lines; lastLine is true
        // when every line fits.
        int originlines = Math.min(mLayout.countItems, cheight / itemHeight);

        boolean lastLine = originlines == mLayout.countItems;

        int top = 0;

        // Top gravity leaves top at 0. Centering 2 lines of 19 in 50 gives (50-38)/2 = 6.
        switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                top = (cheight - itemHeight * originlines) / 2;
                break;
            case Gravity.BOTTOM:
                top = cheight - itemHeight * originlines;
                break;
        }

        y += top;

        mTextPaint.setColor(mCurTextColor);

        // START: the last originlines lines are shown, with the ellipsis placed before the first
        // of them.
        if (mEllipsize == TextUtils.TruncateAt.START) {
            if (!lastLine) {
                int first = mLayout.countItems - originlines;
                for (int i = first; i < first + originlines; i++) {
                    OneItem item = mLayout.items.get(i);

                    if (i == first) {
                        // When the ellipsis does not fit, leading characters are dropped until
                        // their width reaches ellipseWidth. With widths 8, 8, 8 and an ellipsis of
                        // 12, w is 8 at i1=1 and 16 at i1=2, so two characters go and the drawn
                        // length is 12+textWidth-16.
                        if (item.textWidth + ellipseWidth > item.allWidth) {
                            int i1 = 1;
                            float w = 0;
                            for (; i1 < item.count; i1++) {
                                w += item.width[i1 - 1];
                                if (w >= ellipseWidth)
                                    break;
                            }
                            drawOneString(canvas,
                                    String.valueOf('\u2026') +
                                            String.valueOf(item.text, i1, item.count - i1),
                                    (int) x, y, cosize, ellipseWidth + item.textWidth - w);
                        } else
                            drawOneString(canvas,
                                    String.valueOf('\u2026') +
                                            String.valueOf(item.text, 0, item.count),
                                    (int) x, y, cosize, item.textWidth + ellipseWidth);
                    } else
                        drawOneString(canvas,
                                String.valueOf(item.text, 0, item.count),
                                (int) x, y, cosize, item.textWidth);

                    y += itemHeight;
                }
                return;
            }
        } else if (mEllipsize == TextUtils.TruncateAt.END) {
            // END: the first originlines lines are shown, with the ellipsis after the last of
            // them.
            if (!lastLine) {
                for (int i = 0; i < originlines; i++) {
                    OneItem item = mLayout.items.get(i);

                    if (i == originlines - 1) {
                        if (item.textWidth + ellipseWidth > item.allWidth) {
                            // Walks back from the last character; characters from i1 onward are
                            // dropped, and their total width w is at least ellipseWidth.
                            int i1 = item.count - 1;
                            float w = 0;
                            for (; i1 > 0; i1--) {
                                w += item.width[i1];
                                if (w >= ellipseWidth)
                                    break;
                            }
                            if (i1 != 0) {
                                drawOneString(canvas,
                                        String.valueOf(item.text, 0, i1) +
                                                String.valueOf('\u2026'),
                                        (int) x, y, cosize, item.textWidth - w + ellipseWidth);
                            } else {
                                drawOneString(canvas, String.valueOf('\u2026'),
                                        (int) x, y, cosize, ellipseWidth);
                            }
                        } else if ((item.count > 1) && (item.pos[item.count - 1] == -1))
                            drawOneString(canvas,
                                    String.valueOf(item.text, 0, item.count - 1) +
                                            String.valueOf('\u2026'),
                                    (int) x, y, cosize, item.textWidth - item.width[item.count-1] + ellipseWidth);
                        else
                            drawOneString(canvas,
                                    String.valueOf(item.text, 0, item.count) +
                                            String.valueOf('\u2026'),
                                    (int) x, y, cosize, item.textWidth + ellipseWidth);
                    } else
                        drawOneString(canvas,
                                String.valueOf(item.text, 0, item.count),
                                (int) x, y, cosize, item.textWidth);

                    y += itemHeight;
                }
                return;
            }
        } else if (mEllipsize != TextUtils.TruncateAt.MIDDLE) {
            // without an ellipsis the visible lines are drawn as they are
            lastLine = true;
        }

        // MIDDLE with overflow draws every visible line but the last one plainly, and the last row
        // is built below; otherwise all visible lines are drawn.
        int countll = lastLine ? originlines : originlines - 1;

        for (int i = 0; i < countll; i++) {
            OneItem item = mLayout.items.get(i);

            drawOneString(canvas,
                    String.valueOf(item.text, 0, item.count),
                    (int) x, y, cosize, item.textWidth);

            y += itemHeight;
        }

        if (!lastLine) {
            int row2 = originlines - 1;
            // Kept at 0 when not even one line fits.
            if (row2 < 0) row2 = 0;

            int row1 = mLayout.countItems - 1;

            // tail of the last line, cut at a word boundary past half the width
            OneItem item1end = mLayout.items.get(row1);
            float w1 = 0;
            int num1 = 0;
            // Collects the tail from the end of the very last line. With cosize 300 it stops once
            // past 150 at a non-letter-or-digit character, or once past 200 regardless.
            for (int i1 = item1end.count - 1; i1 >= 0;i1--) {
                w1 +=  item1end.width[i1];
                num1 = i1;

                if (((w1 > cosize / 2) && !isLetterOrDigit(item1end.text[i1])) || w1 > 2 * cosize / 3)
                    break;
            }

            // head of the last visible line that fits before the ellipsis and the tail
            OneItem item2end = mLayout.items.get(row2);
            float w2 = 0;
            int num3 = 0;
            int num4 = -1;
            // Takes head characters while head, ellipsis and tail still fit, remembering in num4
            // the last character that is not a letter or digit.
            for (int i1 = 0; i1 < item2end.count; i1++) {
                if (w2 + ellipseWidth + w1 + item2end.width[i1] > cosize)
                    break;

                if (!isLetterOrDigit(item2end.text[i1]))
                    num4 = i1;

                w2 += item2end.width[i1];
                num3 = i1;
            }

            // Cuts the head back to that boundary, subtracting the removed widths. Without one,
            // the head runs to num3.
            if (num4 != -1) {
                for (; num3 > num4; num3--) {
                    w2 -= item2end.width[num3];
                }
            } else {
                num4 = num3;
            }
            drawOneString(canvas,
                    String.valueOf(item2end.text, 0, num4 + 1) +
                            String.valueOf('\u2026') +
                            String.valueOf(item1end.text, num1, item1end.count - num1),
                    (int) x, y, cosize, w2 + ellipseWidth + w1);
        }

    }

    /**
     * Places one line by horizontal gravity, with len as the drawn width and top as the baseline.
     * For cosize 300 and len 120, center draws at left+90, right at left+180, and any other
     * gravity at left.
     */
    private void drawOneString(Canvas canvas, String s, int left, int top, float cosize, float len) {
        switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                canvas.drawText(s, left + (cosize - len) /2, top, mTextPaint);
                break;
            case Gravity.RIGHT:
                canvas.drawText(s, left + (cosize - len), top, mTextPaint);
                break;
            default:
                canvas.drawText(s, left, top, mTextPaint);
                break;
        }

    }
}
