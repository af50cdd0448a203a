/*
 * Lays out a book's text into lines and one or two page columns, paints them into a pair of
 * off-screen bitmaps, and answers taps, link walks and selection moves over the laid-out lines.
 * setRecalc picks a new start position from a command code and calls standartCalc, which runs
 * recalcColumn and then prepareColumn on each column. recalcColumn cuts the format's text into
 * words and passes them through addWord, calculateWordLength, addWordToItem0 and addItem2Page0,
 * which can pull footnotes in through addNotesToPage0. DrawNeedBitmap then marks selections with
 * markPage and paints through drawColumn and drawPartItem. Hit tests, setRecalc and drawColumn
 * hold the book lock of AlApp.ourInstance while they read the format.
 */
package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlLink;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.obrovex.formats.BINInputStream;
import com.obrovex.formats.HEXInputStream;
import com.obrovex.formats.MEMOInputStream;
import com.obrovex.formats.MIMEInputStream;
import com.obrovex.util.AlHyph;
import com.reader.implement.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Holds the laid-out lines of up to two visible pages. Text-position searches scan page0 before
 * page1, because page1 continues after page0.
 *
 * Lays out words into items (lines) and items onto pages. It measures symbol widths with textPaint
 * and tracks the used height of each page.
 */
public class calcVisual {
    /**
     * Format that all text, link and image lookups read. In MODE_BOOK the hit tests and setRecalc
     * fetch it again from AlApp.ourInstance on each call, and drawColumn fetches it itself and
     * sets it back to null in its finally block, so it is only valid inside one locked call.
     */
    private AlFormats format;

    /**
     * Command codes for the vers argument of setRecalc. setRecalc switches on the raw numbers,
     * e.g. 2 lays out the next page, 5 steps back by lines and 8 forces the options to be read
     * again, so these values must stay in step with that switch.
     */
    final public static int COMMAND_NONE = 0x0000;
    final public static int COMMAND_RECALC = 0x0001;
    final public static int COMMAND_NEXTPAGE = 0x0002;
    final public static int COMMAND_NEXTLINE = 0x0003;
    final public static int COMMAND_PREVPAGE = 0x0004;
    final public static int COMMAND_PREVLINE = 0x0005;
    final public static int COMMAND_NEWPOINT = 0x0006;
    final public static int COMMAND_TESTPOINT = 0x0007;
    final public static int COMMAND_READOPTIONS = 0x0008;
    final public static int COMMAND_END = 0x0009;

    final public static int COMMAND_SETSELECT = 0x000a;
    final public static int COMMAND_CLEARSELECT = 0x000b;
    final public static int COMMAND_NEXT10PAGE = 0x000c;
    final public static int COMMAND_PREV10PAGE = 0x000d;


    /**
     * Codes 14 and 15: setRecalc takes the next or previous position from AlStack's history and
     * lays out from there.
     */
    final public static int COMMAND_NEXTSTACK = 0x000e;
    final public static int COMMAND_PREVSTACK = 0x000f;
    final public static int COMMAND_AFTERFIND = 0x0010;

    /**
     * Code 17 is not passed in from outside: setRecalc turns a COMMAND_PREVLINE request for more
     * than one line into it, and that case lays out the page ending at the current start and backs
     * off the requested number of body lines.
     */
    final private static int COMMAND_PREVLINENEW = 0x0011;

    /**
     * Values of getLinkFromColumn's type argument: getIsLink passes 0, getIsImage 1, getIsWord 2
     * and getIsText 3.
     */
    final public static int FIND_LINK = 0;
    final public static int FIND_IMAGE = 1;
    final public static int FIND_WORD = 2;
    final public static int FIND_TEXT = 3;

    /**
     * Padding letter. Width measurement wraps each run in 'a' on both sides and keeps only the
     * widths in between; the constructor puts it in arrCalc[0].
     */
    private static final char CHAR4CALC_STD = 'a';
    private static final char CHAR4CALC_ARA = 0;

    /**
     * The same numbers are the mode or typeP argument threaded through recalcColumn, addWord and
     * addItem2Page0: 1 lays out note lines, 2 is passed by calcPrevStartPoint and 3 by
     * calcPrevLineStartPoint, for which addItem2Page0 stops as soon as a second line is begun.
     */
    final private static int CALC_MODE_NORMAL = 0x0000;
    final private static int CALC_MODE_NOTES = 0x0001;
    final private static int CALC_MODE_PREV = 0x0002;
    final private static int CALC_MODE_PREVLINE = 0x0003;

    final private static int MIN_ITEM_HEIGHT = 5;

    private static final int BREAK_HEIGHT = 0x2b67;
    /**
     * Bits of OneWord.need_flags.
     */
    final private static int FLAG_WORD_NONE = 0x0000;
    /**
     * addWordToItem0 calls AlHyph.getHyph for a word only while this bit is clear, and addWord
     * clears it before it starts on each word.
     */
    final public static int FLAG_WORD_DOHYPH = 0x0001;
    /**
     * Set by recalcColumn and addNotesToPage0 only while they force out a word that reached 384
     * symbols. If the part left after a split then starts with a Chinese symbol, addWord returns
     * without placing it, so the following symbols are appended to that remainder.
     */
    private static final int FLAG_WORD_NOINSERTALL = 0x0002;

    /**
     * In MODE_BOOK the lock-taking methods reload format from AlApp.ourInstance; in the other mode
     * setRecalc and the hit tests use whatever format already holds.
     */
    final public static int MODE_BOOK = 0x0000;
    final public static int MODE_DICT = 0x0001;

    /**
     * Indexes in interFI0 above the per-size entries: 8 and 9 are the factors initOneItem uses for
     * two of the interline style values (readAllOptions also copies them into entries 0 and 3),
     * and 10 is subtracted from the baseline of a classic first letter in drawPartItem.
     */
    private static final int INTER_TEXT = 8;
    private static final int INTER_NOTE = 9;
    private static final int INTER_FLET = 10;

    private static int countDrawing;
    private static final boolean fl_contur = true;
    /**
     * False when bit 8 of the keyoptuser_custom preference is set. While true, addWord gives a
     * first-letter symbol that is not a letter or digit only the font-size bits of fletter_mask0,
     * and only in classic first-letter mode.
     */
    private static boolean fletter_colored;
    /**
     * fletter_mask0 and fletter_mask1 are built by readAllOptions from style preference 11, or
     * partly from 15 in classic first-letter mode; addWord ORs mask0 into symbols with bit
     * 0x800000000 and replaces their two low bits with mask1.
     */
    private static long fletter_mask0;
    private static long fletter_mask1;
    /**
     * Number added to the file names saveImage2File0 creates; it is static, so it keeps rising
     * across instances while the process lives.
     */
    private static int imageExternalNumer = 19741812;
    private static final boolean specialDBUG = false;
    /**
     * Style preference 12. addWord merges it into each note symbol, OR-ed when
     * PrefManager.styleSumm is set and XOR-ed otherwise, and drawColumn takes the color of the
     * line above the notes from its bits 36-40.
     */
    private static long style_notes;
    /**
     * Bits 36-40 of style preference 0; addWord puts this value plus one into note symbols that
     * carry bit 0x400000000000.
     */
    private static long style_titlenotes;


    /**
     * One laid-out line. text, style, pos and width run in parallel up to count; pos is the
     * symbol's position in the text buffer, or -1 for a space or hyphen that addC2I0 inserted.
     * isLeft, isRed and isRight are indents already taken out of allWidth, and textWidth is the
     * part of allWidth used so far.
     */
    public class OneItem {
        /**
         * Position of the line's first symbol. setRecalc and the calcPrev*StartPoint methods take
         * it as a new page start, and addWordToItem0 and addWord take it as the page end when the
         * line does not fit.
         */
        public int start_pos = 0;
        /**
         * initOneItem sets it from needAnim, which is true unless the line is the first on the
         * page. addW2I clears it after it has added a negative interline back to the height for
         * the first image in the line.
         */
        public boolean needHeihtImage0 = true;
        /**
         * Number of image symbols; addItem2Page0 undoes a negative interline for a line that has
         * any, when the page has room for it.
         */
        public int cntImage = 0;
        /**
         * isEnd is set by addWord when an empty word closes the line, and prepareColumn does not
         * stretch such a line; isStart is set by initOneItem when the first symbol's style has bit
         * 0x8000.
         */
        public boolean isEnd = false;
        public boolean isStart = false;

        public float isRed = 0;
        public float isLeft = 0;
        public float isRight = 0;

        /**
         * Extra space above the line. addItem2Page0 adds height plus both base lines plus
         * interline to the page, so the value can also be negative, as it is for lines beside a
         * classic first letter.
         */
        public int height = 0;
        public int base_line_up = 0;
        public int base_line_down = 0;

        /**
         * Alignment bits 0x300000000 of the first symbol's style. prepareColumn spreads spaces for
         * 0, shifts only leading punctuation for 0x100000000, pushes the text to the right edge
         * for 0x200000000 and centers it for 0x300000000.
         */
        public long justify = 0;

        public int count = 0;
        /**
         * 384 entries, two fewer than OneWord.LIMIT0, which is 386.
         *
         * The text, style, pos and width arrays all share this capacity of 384 entries per line.
         */
        public int realLength = OneWord.LIMIT0-2;
        public float textWidth = 0;
        public float allWidth = 0;
        public char[] text = new char[realLength];
        public long[] style = new long[realLength];
        public int[] pos = new int [realLength];
        public float[] width = new float [realLength];

        /**
         * Marks a footnote line. Body searches skip it, and drawColumn and getLinkFromColumn place
         * all note lines after the body lines at the bottom of the column.
         */
        public boolean isNote = false;
        /**
         * Set once prepareColumn has adjusted the line, so a second prepareColumn pass over the
         * same layout, as cases 12 and 13 of setRecalc make, does not widen it twice; initOneItem
         * clears it.
         */
        public boolean isPrepare = false;

        /**
         * Free width left when a word was split at the line end. addWordToItem0 adds it to
         * textWidth so no later word fits on the line, and prepareColumn takes it off again before
         * it justifies.
         */
        public float spaceAfterHyph0 = 0;
        public int interline = 0; //our interlines
    }//OneItem

    @SuppressWarnings("CanBeFinal")
    public class OneWord {
        public int need_flags = FLAG_WORD_NONE;

        private static final int LIMIT0 = 384+2;

        public final int[] pos = new int [LIMIT0];
        public final int[] base_line_up = new int [LIMIT0];
        public final int[] base_line_down = new int [LIMIT0];
        public final long[] style = new long [LIMIT0];
        public final char[] text = new char[LIMIT0];
        /**
         * Break codes per symbol filled by AlHyph.getHyph, with two spare slots. addWordToItem0
         * looks for the values 68, then 66 or '-', then 48 at the split point, in that order of
         * preference.
         */
        public final byte[] hyph = new byte[LIMIT0+2];
        public final float[] width = new float [LIMIT0];

        public int complete;
        public int count;
    }//OneWord

    /**
     * One column of laid-out lines. items can hold more entries than countItems, and the entry at
     * countItems is read as well.
     *
     * A page being built. items grows but never shrinks and is reused between pages. countItems
     * indexes the item being filled, so entries after it hold stale data until their count is
     * reset.
     */
    @SuppressWarnings("CanBeFinal")
    public class OnePage {
        public final ArrayList<OneItem> items = new ArrayList<OneItem>(0);

        /**
         * Text range of the column. end_position0 is where the next column or page starts: the
         * start of the first line that did not fit, or the format size when recalcColumn ran out
         * of text.
         */
        public int start_position0 = -1;
        public int end_position0 = -1;
        public int countItems = 0;

        /**
         * textHeight is the height used so far and grows in addItem2Page0; during slide-animation
         * layouts recalcColumn starts it at minus overhead. pageHeight is the column height and
         * the limit for the fit tests.
         */
        public int textHeight  = 0;
        public int pageHeight  = 0;

        /**
         * topMarg is the vertical offset drawing and hit tests start from; prepareColumn sets it
         * to half the leftover height when that is at most half a line. overhead is the leftover
         * height prepareColumn records for slide animations.
         */
        public int topMarg = 0;
        public int overhead = 0;

        /**
         * Selection handle spots packed with x in the low 16 bits and y in the high 16, written by
         * drawPartItem and read by drawColumn; -1 when no handle is on this column.
         */
        public int selectStart = -1;
        public int selectEnd = -1;

        /**
         * notePresent turns true with the first note line. notesShift is the gap above the notes:
         * half the base line height of size 0 plus a negative interline factor, charged once when
         * the first note line is added.
         */
        public boolean notePresent = false;
        public int notesShift = 0;

        /**
         * Scratch line passed to ArabicReverse.scanArabic by prepareColumn.
         */
        public final OneItem arabicItem = new OneItem();
    }//OnePage

    private static final String testPage = "Ш .ангй";
    /**
     * Rough count of symbols per screen computed in readAllOptions and returned by getPageSize.
     */
    private int aPageSize;
    /**
     * Current 16384-symbol block of the format's text and style, refreshed after each
     * getTextBuffer_Text call; a position maps to index position & 0x3fff within it.
     */
    protected long[] style0;
    protected char[] text0;
    /**
     * Same for the notes buffer (array index 1); addNotesToPage0 clears both when it is done.
     */
    protected long[] styleNotes;
    protected char[] textNotes;

    /**
     * Metrics of the current font, filled by AlFont.modifyPaint whenever textPaint's style is
     * changed.
     */
    private AlFontParameters fontParam = new AlFontParameters();
    /**
     * Result of getImageSize: the scaled width and height the caller copies into the word, and the
     * image's real size.
     */
    private AlImageParameters imageParam = new AlImageParameters();

    /**
     * Used both to measure and to draw; old_style records the style it was last set to, so any
     * code that resets the paint must also reset old_style.
     */
    private Paint textPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // two decoded bitmaps are kept and reused while name, source and scale match
    private int stored_image_active = 0;
    /**
     * Two slots, switched by stored_image_active, so two different images on one screen do not
     * evict each other on each draw.
     */
    private StoredImage[] stored_image = {new StoredImage(), new StoredImage()};

    /**
     * Word buffer for body text filled by recalcColumn. note_word is separate because
     * addNotesToPage0 runs from addItem2Page0 while a body word is still being placed.
     */
    protected final OneWord tmp_word0 = new OneWord();

    protected final OneWord note_word = new OneWord();

    /**
     * page0 is the left or only column; page1 is laid out from page0.end_position0 and used only
     * while twoPage is set.
     */
    final OnePage page0 = new OnePage();
    final OnePage page1 = new OnePage();

    /**
     * Content entry points fetched from the format on each layout.
     */
    public int[] contentPlace = null;

    private Bitmap selectMarker = null;

    /**
     * Position of the top of page0, the value setRecalc moves; -1 is turned into 0 before layout.
     */
    private int start_point = 0;
    /**
     * View size from the last setRecalc; starting at -1 makes the first call read all options.
     */
    private int width = -1;
    private int height = -1;

    /**
     * Largest picture area inside one column, set by readAllOptions; getImageSize shrinks pictures
     * to fit it and uses an eighth of the height for pictures in notes.
     */
    private int free_picture_height0 = 1;
    private int free_picture_width0 = 1;

    /**
     * picture_need_tune lets getImageSize stretch pictures to the free area; picture_need_tuneK is
     * a fixed zoom of 1 to 3 chosen by bits 28-30 of the image preference.
     */
    private boolean picture_need_tune = true;
    private float picture_need_tuneK = 1;

    /**
     * Set when the size or options changed or a new position was asked for; setRecalc with vers 0
     * lays out only while it is set.
     */
    private boolean needReCalc = false;

    /**
     * One row of pixels, reused by the gamma pass in DrawNeedBitmap and reallocated when the
     * bitmap width changes.
     */
    private int[] gammaPixels = null;

    private boolean isChinezeLocal = false;

    /**
     * Raised once per standartCalc run. addItem2Page0 stamps a note link with it after laying out
     * the note, so one note is added at most once in a run.
     */
    private int notesCounter = 0;

    private int modeBook;

    /**
     * Per font-size metrics indexed by style bits 16-18: interFH_0 is the full base line height,
     * interFH_1 the part below and interFH_2 the part above the baseline.
     */
    private int[] interFH_0 = new int[8];
    private int[] interFH_1 = new int[8];
    private int[] interFH_2 = new int[8];
    /**
     * Interline factors in twentieths of a line: initOneItem computes interline = lineHeight *
     * factor / 20, e.g. a 40 px line with factor 6 gives 12 px.
     */
    private int[] interFI0 = new int[INTER_FLET+1];

    private boolean twoPage = false;

    private int marginL = 0;
    private int marginT = 0;
    private int marginR = 0;
    private int marginB = 0;

    /**
     * Handling of U+0301: 0 keeps it as a symbol, 2 drops it, any other value drops it and flips
     * the two low style bits of the symbol before it.
     */
    private int u301mode = 0;
    /**
     * How far punctuation may hang into the margin: at most hyph_width / 2.5 and at most the
     * margin, 0 when the screen flag is off or in Chinese mode. prepareColumn gets them as
     * leftMargin and collum, swapped for page1.
     */
    private int vikluchL = 0;
    private int vikluchR = 0;
    /**
     * First-line indent in pixels, converted and capped at a tenth of the column by
     * readAllOptions.
     */
    private int redLine = 0;
    /**
     * Indent per list level: three standard space widths, four in Chinese mode.
     */
    private int redList = 0;
    /**
     * redParV is a percentage of a line added above paragraphs; redLineV and redStyleV are the
     * spacing codes for style bits 0x2000 and 0x4000; summRedV lets both of those apply when a
     * line has both bits.
     */
    private int redParV = 0;
    private boolean summRedV = false;
    private int redLineV = 0;
    /**
     * Indents in pixels chosen by style bits for left and right margins; readAllOptions raises
     * each to at least 1.
     */
    private int redStyle1 = 0;
    private int redStyle2 = 0;
    private int redStyle3 = 0;
    private int redStyleV = 0;
    /**
     * Font reserve subtracted in the fit tests, so the last line may run past pageHeight by up to
     * this many pixels.
     */
    private int reservHeight0 = 0;
    /**
     * When set, paging forward starts at the last body line of the current page so it is shown
     * again, and paging back starts its search from page0's second body line.
     */
    private boolean keepOneItem = true;

    /**
     * Size of the bitmaps in btm; setRecalc rereads the options when the view becomes larger than
     * this.
     */
    private int btmW = 0;
    private int btmH = 0;
    /**
     * Two screen-sized buffers: setRecalc flips btm_active before drawing, so a new page is
     * painted into the other buffer and drawText copies the active one to the screen.
     */
    public Canvas[] btmC = {null, null, null};
    public Bitmap[] btm = {null, null, null};
    public int btm_active = 0;

    /**
     * Scratch arrays for width measurement: arrCalc holds a run between padding letters and tmp_wl
     * receives the widths.
     */
    protected final float[] tmp_wl = new float[OneWord.LIMIT0];
    protected final char[] arrCalc = new char[OneWord.LIMIT0];

    /**
     * Style textPaint was last set to; AlFont.modifyPaint receives it with the new style each time
     * the style changes.
     */
    private long old_style = 0;
    /**
     * Set when drawPartItem drew an image; drawColumn then runs System.gc once after the column.
     */
    private boolean is_need_gc = false;
    private final char[] drawArr = new char[OneWord.LIMIT0-2];
    private final Rect rImageDst = new Rect();

    /**
     * Each page is seeded with one empty line because layout reads items.get(countItems) before
     * any line is added. The fallback bitmap is static and decoded once for all instances.
     */
    public calcVisual(int modeBook) {
        this.modeBook = modeBook;

        page0.items.add(new OneItem());
        page1.items.add(new OneItem());

        textPaint.setTextSize(10.0f);

        linePaint.setAntiAlias(false);
        linePaint.setStrokeWidth(0);

        imagePaint.setDither(false);
        imagePaint.setAntiAlias(false);

        if (noimage == null)
            noimage = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.noimage);

        arrCalc[0] = CHAR4CALC_STD;
    }

    public final int getStandartItemHeight() {
        return fontParam.height;
    }

    public final int getStartPoint() {
        return start_point;
    }

    /**
     * End of the last visible column, or start_point when nothing is laid out.
     */
    public final int getEndPoint() {
        if (page0.countItems > 0)
            return twoPage ? page1.end_position0: page0.end_position0;
        else
            return start_point;
    }

    /**
     * Looks for an image under the tap. With two columns, page0 spans from marginL to half the
     * width minus marginR, and page1 from half the width plus marginR to the width minus marginL.
     * Only exact hits count here.
     */
    public final boolean getIsImage(AlLinkPressed lp, int x, int y, int sh) {
        AlLinkPressed.clearLink(lp);

        // With the book lock refused, lp stays cleared and no hit is reported.
        if (!AlApp.ourInstance.lockBook(false))
            return false;

        try {
            if (modeBook == MODE_BOOK) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2)
                    format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;

            // A hit on an image also writes the image to a file through saveImage2File0.
            if (!twoPage) {
                if (getLinkFromColumn(lp, marginL, marginT, width-marginR, height - marginB, page0, x, y, 0, 1))
                    return true;
            } else {
                if (getLinkFromColumn(lp, marginL, marginT, (width>>1)-marginR, height - marginB, page0, x, y, 0, 1))
                    return true;

                if (getLinkFromColumn(lp, (width>>1)+marginR, marginT, width-marginL, height - marginB, page1, x, y, 0, 1))
                    return true;
            }

        } finally {
            AlApp.ourInstance.unlockBook();
        }
        return false;

    }

    /**
     * Fills lp for a link at a known text position; the result is false when the format has no
     * link name there.
     */
    public final boolean getPosLink(AlLinkPressed lp, int pos) {
        AlLinkPressed.clearLink(lp);

        if (!AlApp.ourInstance.lockBook(false))
            return false;

        try {
            if (modeBook == MODE_BOOK) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2)
                    format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;

            lp.pos = pos;
            lp.res = 1;
            lp.lnk = format.getLinkNameByPos(pos);
            if (lp.lnk == null)
                return false;

            AlLinkPressed.getTypeLink(format, lp);

        } finally {
            AlApp.ourInstance.unlockBook();
        }
        return true;
    }

    /**
     * Tries an exact hit on every column first and then the same columns with slop sh, so an exact
     * hit on page1 wins over a near hit on page0.
     */
    public final boolean getIsLink(AlLinkPressed lp, int x, int y, int sh) {
        AlLinkPressed.clearLink(lp);

        if (!AlApp.ourInstance.lockBook(false))
            return false;

        try {
            if (modeBook == MODE_BOOK) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2)
                    format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;

            if (!twoPage) {
                if (getLinkFromColumn(lp, marginL, marginT, width-marginR, height - marginB, page0, x, y, 0, 0))
                    return true;
                if (getLinkFromColumn(lp, marginL, marginT, width-marginR, height - marginB, page0, x, y, sh, 0))
                    return true;
            } else {
                if (getLinkFromColumn(lp, marginL, marginT, (width>>1)-marginR, height - marginB, page0, x, y, 0, 0))
                    return true;

                if (getLinkFromColumn(lp, (width>>1)+marginR, marginT, width-marginL, height - marginB, page1, x, y, 0, 0))
                    return true;

                if (getLinkFromColumn(lp, marginL, marginT, (width>>1)-marginR, height - marginB, page0, x, y, sh, 0))
                    return true;


                if (getLinkFromColumn(lp, (width>>1)+marginR, marginT, width-marginL, height - marginB, page1, x, y, sh, 0))
                    return true;
            }

        } finally {
            AlApp.ourInstance.unlockBook();
        }
        return false;
    }

    /**
     * Fills lp with the word at a text position: res becomes 5 and lnk the word when getWordByPos
     * returns a non-empty one. The selection methods read word_start0 and word_end0 from lp after
     * a true result.
     */
    public final boolean getPosWord(AlLinkPressed lp, int pos) {

        AlLinkPressed.clearLink(lp);

        if (!AlApp.ourInstance.lockBook(false))
            return false;

        try {
            if (modeBook == MODE_BOOK) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2)
                    format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;

            lp.pos = pos;
            lp.res = 1;

            String ww = format.getWordByPos(lp);

            if (ww != null && ww.length() > 0) {
                lp.res = 5;
                lp.lnk = ww;
                return true;
            }

        } finally {
            AlApp.ourInstance.unlockBook();
        }
        return false;
    }


    /**
     * Finds the word under the tap, exact hits on all columns before hits within slop sh.
     */
    public final boolean getIsWord(AlLinkPressed lp, int x, int y, int sh) {
        AlLinkPressed.clearLink(lp);

        if (!AlApp.ourInstance.lockBook(false))
            return false;

        try {
            if (modeBook == MODE_BOOK) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2)
                    format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;

            if (!twoPage) {
                if (getLinkFromColumn(lp, marginL, marginT, width-marginR, height - marginB, page0, x, y, 0, 2))
                    return true;
                if (getLinkFromColumn(lp, marginL, marginT, width-marginR, height - marginB, page0, x, y, sh, 2))
                    return true;
            } else {
                if (getLinkFromColumn(lp, marginL, marginT, (width>>1)-marginR, height - marginB, page0, x, y, 0, 2))
                    return true;
                if (getLinkFromColumn(lp, (width>>1)+marginR, marginT, width-marginL, height - marginB, page1, x, y, 0, 2))
                    return true;
                if (getLinkFromColumn(lp, marginL, marginT, (width>>1)-marginR, height - marginB, page0, x, y, sh, 2))
                    return true;
                if (getLinkFromColumn(lp, (width>>1)+marginR, marginT, width-marginL, height - marginB, page1, x, y, sh, 2))
                    return true;
            }

        } finally {
            AlApp.ourInstance.unlockBook();
        }
        return false;
    }

    /**
     * Like getIsWord but through getLinkFromColumn type 3, which takes the word bounds from the
     * laid-out line itself and reports res 6.
     */
    public final boolean getIsText(AlLinkPressed lp, int x, int y, int sh) {
        AlLinkPressed.clearLink(lp);

        if (!AlApp.ourInstance.lockBook(false))
            return false;

        try {
            if (modeBook == MODE_BOOK) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2)
                    format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;

            if (!twoPage) {
                if (getLinkFromColumn(lp, marginL, marginT, width-marginR, height - marginB, page0, x, y, 0, 3))
                    return true;
                if (getLinkFromColumn(lp, marginL, marginT, width-marginR, height - marginB, page0, x, y, sh, 3))
                    return true;
            } else {
                if (getLinkFromColumn(lp, marginL, marginT, (width>>1)-marginR, height - marginB, page0, x, y, 0, 3))
                    return true;
                if (getLinkFromColumn(lp, (width>>1)+marginR, marginT, width-marginL, height - marginB, page1, x, y, 0, 3))
                    return true;
                if (getLinkFromColumn(lp, marginL, marginT, (width>>1)-marginR, height - marginB, page0, x, y, sh, 3))
                    return true;
                if (getLinkFromColumn(lp, (width>>1)+marginR, marginT, width-marginL, height - marginB, page1, x, y, sh, 3))
                    return true;
            }

        } finally {
            AlApp.ourInstance.unlockBook();
        }
        return false;
    }


    /**
     * setRecalc with COMMAND_NONE lays out only if the size changed or a recalculation is pending,
     * then the active bitmap is copied to the screen.
     */
    public final void drawText(AlView aView, Canvas appCanvas) {
        setRecalc(aView, COMMAND_NONE, -1);
        if (btmC[btm_active] != null) {
            appCanvas.drawBitmap(btm[btm_active], 0, 0, null);
        }
    }

    /**
     * Selects the word around the first letter in the body lines, page0 first and then page1;
     * fMark0 stays cleared when no letter is shown.
     */
    public void selectFirstWord() {
        AlMarker.clear(AlApp.fMark0);

        int posNew = -1;
        for (int i = 0; i < page0.countItems; i++) {
            OneItem it = page0.items.get(i);
            if (!it.isNote) {
                for (int j = 0; j < it.count; j++) {
                    if (AlSymbols.isLetter(it.text[j])) {
                        posNew = it.pos[j];
                        break;
                    }
                }
                if (posNew != -1)
                    break;
            }
        }

        if (posNew == -1 && twoPage) {
            if (page1.countItems > 0) {
                for (int i = 0; i < page1.countItems; i++) {
                    OneItem it = page1.items.get(i);
                    if (!it.isNote) {
                        for (int j = 0; j < it.count; j++) {
                            if (AlSymbols.isLetter(it.text[j])) {
                                posNew = it.pos[j];
                                break;
                            }
                        }
                        if (posNew != -1)
                            break;
                    }
                }
            }
        }

        if (posNew != -1) {
            AlLinkPressed.clearLink(AlApp.linkPressed);
            if (getPosWord(AlApp.linkPressed, posNew)) {
                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
            }
        }
    }

    /**
     * Mirror of selectFirstWord: searches backwards, page1 first when two columns are shown.
     */
    public void selectLastWord() {
        AlMarker.clear(AlApp.fMark0);

        int posNew = -1;
        if (twoPage && page1.countItems > 0) {
            for (int i = page1.countItems - 1; i >=0 ; i--) {
                OneItem it = page1.items.get(i);
                if (!it.isNote) {
                    for (int j = it.count - 1; j >= 0; j--) {
                        if (AlSymbols.isLetter(it.text[j])) {
                            posNew = it.pos[j];
                            break;
                        }
                    }
                    if (posNew != -1)
                        break;
                }
            }
        }

        if (posNew == -1) {
            for (int i = page0.countItems - 1; i >= 0; i--) {
                OneItem it = page0.items.get(i);
                if (!it.isNote) {
                    for (int j = it.count - 1; j >= 0; j--) {
                        if (AlSymbols.isLetter(it.text[j])) {
                            posNew = it.pos[j];
                            break;
                        }
                    }
                    if (posNew != -1)
                        break;
                }
            }
        }

        if (posNew != -1) {
            AlLinkPressed.clearLink(AlApp.linkPressed);
            if (getPosWord(AlApp.linkPressed, posNew)) {
                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
            }
        }
    }


    /**
     * Moves the selection end back by one word: it takes the start of the word holding the end,
     * then the last shown letter before it. E.g. end 120 in a word starting at 115 gives the last
     * letter before 115, say 113; the new end is the smaller of 113 and that word's end, and is
     * kept only if it stays after startPos.
     */
    public void selTextEndDec() {
        int stopPos = AlApp.fMark0.stopPos ;
        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, AlApp.fMark0.stopPos)) {
            stopPos = AlApp.linkPressed.word_start0 ;
        }

        int posNew = -1;

        if (twoPage && page1.countItems > 0) {
            OneItem it;

            for (int i = page1.countItems - 1; i >=0 ; i--) {
                it = page1.items.get(i);
                if (!it.isNote) {
                    for (int j = it.count - 1; j >= 0; j--) {
                        if (it.pos[j] < stopPos)
                            if (AlSymbols.isLetter(it.text[j])) {
                                posNew = it.pos[j];
                                break;
                            }
                    }
                    if (posNew != -1)
                        break;
                }
            }
        } // page1

        if (posNew == -1) {
            for (int i = page0.countItems - 1; i >= 0; i--) {
                OneItem it = page0.items.get(i);
                if (!it.isNote) {
                    for (int j = it.count - 1; j >= 0; j--) {
                        if (it.pos[j] < stopPos)
                            if (AlSymbols.isLetter(it.text[j])) {
                                posNew = it.pos[j];
                                break;
                            }
                    }
                    if (posNew != -1)
                        break;
                }
            }

        }

        if (posNew == -1)
            return;

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, posNew)) {
            posNew = Math.min(AlApp.linkPressed.word_end0, posNew);
            if (posNew > AlApp.fMark0.startPos)
                AlApp.fMark0.stopPos = posNew;
        }
    } // selTextEndDec

    /**
     * Range of one link on screen, start and end as text positions.
     */
    private class listLink { int start = -1; int end = -1;}

    /**
     * Collects link ranges in screen order: a range opens at the first symbol with style bit 4 and
     * closes at the next non-space symbol with bit 0x100000000000. saved is not reset between
     * lines or pages, so a link broken across lines or columns becomes one range; a closing symbol
     * with no open range only resets saved.
     */
    private ArrayList<listLink> buildListLink() {
        ArrayList<listLink> l = new  ArrayList<listLink>();
        l.clear();

        int saved = -1;

        for (int i = 0; i < page0.countItems; i++) {
            OneItem it = page0.items.get(i);
            if (!it.isNote) {
                for (int j = 0; j < it.count; j++) {
                    // style bit marking link text
                    if ((it.style[j] & 4L) != 0) {
                        if (saved  == -1)
                            saved = it.pos[j];
                    }
                    // style bit marking the end of a link
                    if ((it.style[j] & 0x100000000000L) != 0 && it.text[j] != ' ') {
                        if (saved  != -1) {
                            listLink ll = new listLink();
                            ll.start = saved;
                            ll.end = it.pos[j];
                            l.add(ll);
                        }
                        saved  = -1;
                    }

                }
            }
        }
        if (twoPage && page1.countItems > 0) {

            for (int i = 0; i < page1.countItems; i++) {
                OneItem it = page1.items.get(i);
                if (!it.isNote) {
                    for (int j = 0; j < it.count; j++) {
                        if ((it.style[j] & 4L) != 0) {
                            if (saved  == -1)
                                saved = it.pos[j];
                        }
                        if ((it.style[j] & 0x100000000000L) != 0 && it.text[j] != ' ') {
                            if (saved  != -1) {
                                listLink ll = new listLink();
                                ll.start = saved;
                                ll.end = it.pos[j];
                                l.add(ll);
                            }
                            saved  = -1;
                        }
                    }
                }
            }
        }

        return l;
    }

    private class StoredImage {
        public AlImage ais = null;
        public String name = null;
        public int scale = -1;
        public Bitmap image = null;
    }

    private static Bitmap noimage;

    /**
     * True when fMark0 covers exactly one of the shown links; the marker is left as it is.
     */
    public boolean isSelectedLinkPresent() {
        ArrayList<listLink> list = buildListLink();

        if (list.size() == 0)
            return false;

        int index = -1;

        if (AlApp.fMark0.startPos != -1 && AlApp.fMark0.stopPos != -1)
            for (int i = 0; i < list.size(); i++) {
                listLink li = list.get(i);
                if (li.start == AlApp.fMark0.startPos && li.end == AlApp.fMark0.stopPos) {
                    index = i;
                    break;
                }
            }

        if (index >= 0 && index < list.size()) {
            listLink li = list.get(index);
            AlApp.fMark0.startPos = li.start;
            AlApp.fMark0.stopPos = li.end;
            return true;
        }

        return false;
    }

    /**
     * Selects the link before the one fMark0 covers. With no exact match index goes from -1 to -2,
     * and with a match at 0 to -1, so both return false and leave fMark0 unchanged.
     */
    public boolean isPrevLinkPresent() {
        ArrayList<listLink> list = buildListLink();

        if (list.size() == 0)
            return false;

        int index = -1;

        if (AlApp.fMark0.startPos != -1 && AlApp.fMark0.stopPos != -1)
            for (int i = 0; i < list.size(); i++) {
                listLink li = list.get(i);
                if (li.start == AlApp.fMark0.startPos && li.end == AlApp.fMark0.stopPos) {
                    index = i;
                    break;
                }
            }

        index --;

        if (index < 0)
            return false;
        else {
            listLink li = list.get(index);
            AlApp.fMark0.startPos = li.start;
            AlApp.fMark0.stopPos = li.end;
            return true;
        }
    }

    /**
     * Selects the link after the one fMark0 covers; with no exact match index goes from -1 to 0,
     * so the first link on screen is selected.
     */
    public boolean isNextLinkPresent() {
        ArrayList<listLink> list = buildListLink();

        if (list.size() == 0)
            return false;

        int index = -1;

        if (AlApp.fMark0.startPos != -1 && AlApp.fMark0.stopPos != -1)
            for (int i = 0; i < list.size(); i++) {
                listLink li = list.get(i);
                if (li.start == AlApp.fMark0.startPos && li.end == AlApp.fMark0.stopPos) {
                    index = i;
                    break;
                }
            }

        index ++;

        if (index >= list.size())
            return false;
        else {
            listLink li = list.get(index);
            AlApp.fMark0.startPos = li.start;
            AlApp.fMark0.stopPos = li.end;
            return true;
        }
    }

    /**
     * Moves the selection end forward to the end of the word holding the first shown letter after
     * the current end; nothing changes when there is none.
     */
    public void selTextEndInc() {
        int goodPos = -1;
        int valPos = AlApp.fMark0.stopPos;

        for (int i = 0; i < page0.countItems; i++) {
            OneItem one = page0.items.get(i);
            if (one.isNote) continue;

            for (int j = 0; j < one.count; j++) {
                if (one.pos[j] > valPos && AlSymbols.isLetter(one.text[j])) {
                    goodPos = one.pos[j];
                    break;
                }
            }

            if (goodPos != -1) break;
        }

        if (goodPos == -1 && twoPage && page1.countItems > 0)
            for (int i = 0; i < page1.countItems; i++) {
                OneItem one = page1.items.get(i);
                if (one.isNote) continue;

                for (int j = 0; j < one.count; j++) {
                    if (one.pos[j] > valPos && AlSymbols.isLetter(one.text[j])) {
                        goodPos = one.pos[j];
                        break;
                    }
                }

                if (goodPos != -1) break;
            }

        if (goodPos == -1)
            return;

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, goodPos)) {
            AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
        }

    }

    /**
     * Moves the selection start back to the start of the word holding the last shown letter before
     * it; when there is none the start goes to the first symbol of page0's first line.
     */
    public void selTextStartDec() {
        int goodPos = -1;
        int valPos = AlApp.fMark0.startPos;

        if (twoPage && page1.countItems > 0)
            for (int i = page1.countItems - 1; i >= 0; i--) {
                OneItem one = page1.items.get(i);
                if (one.isNote) continue;

                for (int j = one.count - 1; j >= 0; j--) {
                    if (one.pos[j] < valPos && AlSymbols.isLetter(one.text[j])) {
                        goodPos = one.pos[j];
                        break;
                    }
                }

                if (goodPos != -1) break;
            }

        if (goodPos == -1)
            for (int i = page0.countItems - 1; i >= 0; i--) {
                OneItem one = page0.items.get(i);
                if (one.isNote) continue;

                for (int j = one.count - 1; j >= 0; j--) {
                    if (one.pos[j] < valPos && AlSymbols.isLetter(one.text[j])) {
                        goodPos = one.pos[j];
                        break;
                    }
                }

                if (goodPos != -1) break;
            }

        if (goodPos == -1) {
            OneItem item = page0.items.get(0);
            AlApp.fMark0.startPos = item.pos[0];
        } else {
            AlLinkPressed.clearLink(AlApp.linkPressed);
            if (getPosWord(AlApp.linkPressed,goodPos)) {
                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
            }
        }

    }

    /**
     * Moves the selection start forward to the next word. With needCheckEnd, if the word found
     * still contains the old start and ends before stopPos, the start jumps to that word's end and
     * the search runs once more without the check, so the start lands on the following word.
     */
    public void selTextStartInc(boolean needCheckEnd) {
        int goodPos = -1;
        int valPos = AlApp.fMark0.startPos;

        for (int i = 0; i < page0.countItems; i++) {
            OneItem one = page0.items.get(i);
            if (one.isNote) continue;

            for (int j = 0; j < one.count; j++) {
                if (one.pos[j] > valPos && AlSymbols.isLetter(one.text[j])) {
                    goodPos = one.pos[j];
                    break;
                }
            }

            if (goodPos != -1) break;
        }

        if (goodPos == -1 && twoPage && page1.countItems > 0)
            for (int i = 0; i < page1.countItems; i++) {
                OneItem one = page1.items.get(i);
                if (one.isNote) continue;

                for (int j = 0; j < one.count; j++) {
                    if (one.pos[j] > valPos && AlSymbols.isLetter(one.text[j])) {
                        goodPos = one.pos[j];
                        break;
                    }
                }

                if (goodPos != -1) break;
            }

        // The start never passes the end of the selection.
        if (goodPos == -1 || goodPos > AlApp.fMark0.stopPos)
            return;

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, goodPos)) {
            if (needCheckEnd && AlApp.linkPressed.word_start0 <= valPos && AlApp.linkPressed.word_end0 < AlApp.fMark0.stopPos) {
                AlApp.fMark0.startPos = AlApp.linkPressed.word_end0;
                selTextStartInc(false);
                return;
            }

            if (AlApp.linkPressed.word_start0 < AlApp.fMark0.stopPos) {
                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
            }
        }

    }

    /**
     * Selects the word after the current end. nextOnly skips whole lines whose first position is
     * not after the end, so the word comes from a later line; with no word found the first word on
     * screen is selected.
     */
    public void selectNextWord(boolean nextOnly) {
        int goodPos = -1;
        int valPos = AlApp.fMark0.stopPos;

        AlMarker.clear(AlApp.fMark0);

        for (int i = 0; i < page0.countItems; i++) {
            OneItem one = page0.items.get(i);
            if (one.isNote) continue;
            if (nextOnly && one.count >= 1 && one.pos[0] <= valPos) continue;

            for (int j = 0; j < one.count; j++) {
                if (one.pos[j] > valPos && AlSymbols.isLetter(one.text[j])) {
                    goodPos = one.pos[j];
                    break;
                }
            }

            if (goodPos != -1) break;
        }

        if (goodPos == -1 && twoPage && page1.countItems > 0)
            for (int i = 0; i < page1.countItems; i++) {
                OneItem one = page1.items.get(i);
                if (one.isNote) continue;
                if (nextOnly && one.count >= 1 && one.pos[0] <= valPos) continue;

                for (int j = 0; j < one.count; j++) {
                    if (one.pos[j] > valPos && AlSymbols.isLetter(one.text[j])) {
                        goodPos = one.pos[j];
                        break;
                    }
                }

                if (goodPos != -1) break;
            }

        if (goodPos == -1) {
            selectFirstWord();
            return;
        }

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, goodPos)) {
            AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
            AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
        }

    }

    /**
     * Selects the word before the current start, falling back to the last word on screen.
     */
    public void selectPrevWord(boolean prevOnly) {
        int goodPos = -1;
        int valPos = AlApp.fMark0.startPos;

        AlMarker.clear(AlApp.fMark0);

        if (twoPage && page1.countItems > 0)
            for (int i = page1.countItems - 1; i >= 0; i--) {
                OneItem one = page1.items.get(i);
                if (one.isNote) continue;
                // with prevOnly, skip lines that do not end before the selection
                if (prevOnly && one.count >= 1 && one.pos[one.count - 1] >= valPos) continue;
                // Same test when the line ends with an inserted symbol at pos -1: the symbol
                // before it decides.
                if (prevOnly && one.count >= 1 && one.pos[one.count - 1] == -1 && one.count > 1 && one.pos[one.count - 2] >= valPos)
                    continue;

                for (int j = one.count - 1; j >= 0; j--) {
                    if (one.pos[j] < valPos && AlSymbols.isLetter(one.text[j])) {
                        goodPos = one.pos[j];
                        break;
                    }
                }

                if (goodPos != -1) break;
            }

        if (goodPos == -1)
            for (int i = page0.countItems - 1; i >= 0; i--) {
                OneItem one = page0.items.get(i);
                if (one.isNote) continue;
                if (prevOnly && one.count >= 1 && one.pos[one.count - 1] >= valPos) continue;
                if (prevOnly && one.count >= 1 && one.pos[one.count - 1] == -1 && one.count > 1 && one.pos[one.count - 2] >= valPos)
                    continue;

                for (int j = one.count - 1; j >= 0; j--) {
                    if (one.pos[j] < valPos && AlSymbols.isLetter(one.text[j])) {
                        goodPos = one.pos[j];
                        break;
                    }
                }

                if (goodPos != -1) break;
            }

        if (goodPos == -1) {
            selectLastWord();
            return;
        }

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, goodPos)) {
            AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
            AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
        }

    }

    /**
     * Switches to selection mode and spans fMark0 from the first symbol of page0 to the last
     * symbol with a real position on the last column.
     */
    public void selectAll() {
        AlApp.SCREEN_MODE = 2;

        AlMarker.clear(AlApp.fMark0);

        AlApp.fMark0.startPos = AlApp.fMark0.stopPos = page0.items.get(0).pos[0];

        OneItem item = null;
        int j = 0;

        if (twoPage && page1.countItems > 0)
            for (int i = page1.countItems - 1; i >= 0; i--) {
                item = page1.items.get(i);
                if (item != null) {

                    // j stops at 1 at the lowest, so a line whose only real position is at index 0
                    // is passed over for an earlier line.
                    for (j = item.count - 1; j > 0; j-- )
                        if (item.pos[j] >= 0)
                            break;

                    if (j > 0)
                        break;
                }
            }
        else {
            for (int i = page0.countItems - 1; i >= 0; i--) {
                item = page0.items.get(i);
                if (!item.isNote && item != null) {

                    for (j = item.count - 1; j > 0; j-- )
                        if (item.pos[j] >= 0)
                            break;

                    if (j > 0)
                        break;
                }
            }
        }

        if (item != null)
            AlApp.fMark0.stopPos = item.pos[j];


    }

    /**
     * True when the view size differs from the size of the last layout.
     */
    public final boolean isNeedReDraw(AlView canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        if (w == width && h == height)
            return false;

        return true;
    }


    // vers selects the recalculation mode; for modes 3 and 5 posRecalcView is a line count
    public final boolean setRecalc(final AlView view, int vers, int posRecalcView) {
        // Returns false when nothing was laid out: zero size, no format, lock refused, or vers 0
        // with nothing pending.
        final int WCHECK = view.getWidth();
        final int HCHECK = view.getHeight();
        boolean ret = true;

        int drCount;
        // Line counts are moved into drCount and posRecalcView is cleared so it is not read as a
        // position later. E.g. vers 5 with 3 becomes vers 17 with drCount 3; vers 3 with 0 becomes
        // drCount 1.
        if (vers == 5) {
            if (posRecalcView > 1)
                vers = 17;
            drCount = posRecalcView;
            posRecalcView = -1;
        } else if (vers == 3) {
            if (posRecalcView < 1)
                posRecalcView = 1;
            drCount = posRecalcView;
            posRecalcView = -1;
        } else {
            drCount = 0;
        }

        // A new size, an explicit code 8 or bitmaps smaller than the view make the options be read
        // again; vers becomes 1 so the default branch lays out from the same start.
        if (WCHECK != width || HCHECK != height || vers == 8 || btmW < width || btmH < height) {
            width = WCHECK;
            height = HCHECK;
            try {
                AlApp.main_activity.setKeepScreen0(AlApp.main_activity.isNeedKeepBacklight());
            } catch (Exception e) {
                e.printStackTrace();
            }
            CustomAnimate.stopAS0();

            // A zero-sized view leaves both pages empty.
            if (width == 0 || height == 0) {
                page0.countItems = 0; page1.countItems = 0;
                return false;
            }

            // Positions saved for paging back were computed for the old geometry, so they are
            // dropped.
            AlStack.clearPrevPosition();
            readAllOptions(view);
            needReCalc = true;
            vers = 1;
        }


        if (width == 0 || height == 0) {
            page0.countItems = 0; page1.countItems = 0;
            return false;
        }

        // A position different from the current start always triggers layout, whatever vers is.
        if (posRecalcView != -1 && posRecalcView != start_point)
            needReCalc = true;

        if (!needReCalc && vers == 0)
            return false;

        if (AlApp.ourInstance.lockBook(false)) {
            try {
                if (modeBook == 0) {
                    format = null;
                    format = AlApp.ourInstance.getBookFormat();
                }

                // Without a book the active bitmap is cleared and no lines remain.
                if (format == null) {
                    page0.countItems = 0; page1.countItems = 0;
                    if (btmC[btm_active] != null) {
                        btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);
                    }
                    return false;
                }

                contentPlace = format.getContentPoint();

                if (start_point == -1)
                    start_point = 0;

                int limit_point = 0;
                switch (vers) {
                    case 2: { // next page
                        if (CustomAnimate.isSmooth()) CustomAnimate.getPrevPoint(page0);
                        AlMarker.clear(AlApp.fMark0);
                        int position00 = start_point;
                        // At the end of the text the page is not moved, but it is still redrawn
                        // below.
                        if (page0.countItems > 0 && format.getSize() <= (twoPage ? page1 : page0).end_position0)
                            break;

                        // The line at countItems is the one that did not fit; unless it carries
                        // style bit 0x400, the last body line of the current page becomes the new
                        // start so it is repeated. Lines are searched down to index 1, so a
                        // one-line page keeps its start.
                        if (keepOneItem && !CustomAnimate.needASSlideCalc()) {
                            if (twoPage) {
                                if ((page1.items.get(page1.countItems).style[0] & 0x400L) == 0) {
                                    for (int i = page1.countItems - 1; i > 0; i--) {
                                        if (!page1.items.get(i).isNote) {
                                            start_point = page1.items.get(i).start_pos;
                                            break;
                                        }
                                    }
                                }
                            } else if ((page0.items.get(page0.countItems).style[0] & 0x400L) == 0) {
                                for (int i = page0.countItems - 1; i > 0; i--) {
                                    if (!page0.items.get(i).isNote) {
                                        start_point = page0.items.get(i).start_pos;
                                        break;
                                    }
                                }
                            }
                        }
                        // When the start did not move, the next page begins where this one ended;
                        // e.g. a page showing 1000..1800 is followed by one starting at 1800.
                        if (start_point == position00 && page0.countItems > 0)
                            start_point = (twoPage ? page1 : page0).end_position0;

                        AlStack.fixPosition(start_point);
                        standartCalc(true);
                        // The old start is saved against the new one, so paging back from here
                        // returns exactly to it instead of calculating a previous page.
                        if (start_point != position00 && !CustomAnimate.needASSlideCalc())
                            AlStack.savePrevPosition(start_point, position00);
                        break;
                    }
                    // Moves the start down by drCount body lines: the loop visits body lines from
                    // index 1 and stops at the drCount-th, e.g. drCount 2 starts at the second
                    // body line after the top. With no such line the start goes to the page end.
                    case 3: { // next lines
                        if (page0.countItems > 0 && format.getSize() <= (twoPage ? page1 : page0).end_position0)
                            break;

                        int newp = -1;
                        for (int i = 1; i < page0.countItems; i++) {
                            if (!page0.items.get(i).isNote) {
                                drCount--;
                                newp = page0.items.get(i).start_pos;
                                if (drCount <= 0)
                                    break;
                            }
                        }
                        if (newp != -1)
                            start_point = newp;
                        else
                            start_point = page0.end_position0;
                        AlStack.fixPosition(start_point);
                        standartCalc(true);
                        break;
                    }
                    // Cases 9 and 17 fall through on purpose: 9 starts from the end of the text
                    // and both keep the old start in limit_point before running the previous-page
                    // code.
                    case 9:
                        start_point = format.getSize(); // no break!!!
                    case 17:
                        limit_point = start_point; // no break!!!
                    case 4:
                        AlMarker.clear(AlApp.fMark0);
                        if (start_point != 0) { // Recalc prev page
                            int predpp = -1;
                            // Only a plain previous-page request uses the saved history; 9 and 17
                            // always calculate.
                            if (vers == 4)
                                predpp = AlStack.getPrevPosition(start_point);

                            if (predpp != -1) {
                                start_point = predpp;
                            } else {
                                if (keepOneItem && vers == 4 && (page0.items.get(0).style[0] & 0x400L) == 0) {
                                    for (int i=1; i<page0.countItems; i++) {
                                        if (!page0.items.get(i).isNote) {
                                            start_point = page0.items.get(i).start_pos;
                                            break;
                                        }
                                    }
                                }
                                // With two columns the start is calculated back twice, once per
                                // column, except for 17, which backs off one column and then
                                // counts lines.
                                if (!twoPage) {
                                    start_point = calcPrevStartPoint(width - marginR - marginL,
                                            height - marginB - marginT, page0, start_point);
                                } else {
                                    start_point = calcPrevStartPoint((width >> 1) - marginR - marginL,
                                            height - marginB - marginT, page0, start_point);
                                    if (vers != 17) {
                                        start_point = calcPrevStartPoint((width >> 1) - marginR - marginL,
                                                height - marginB - marginT, page0, start_point);
                                    }
                                }
                            }
                            // Lays out the column computed above and walks up from its bottom over
                            // body lines that start before the old start, stopping at the
                            // drCount-th. E.g. drCount 3 makes the third such line from the bottom
                            // the new start, so the view moves back three lines.
                            if (vers == 17) {
                                standartCalc(false);
                                int new_start_point = -1;
                                for (int i = page0.countItems - 1; i >= 0; i--) {
                                    if (!page0.items.get(i).isNote
                                            && limit_point > page0.items.get(i).start_pos) {
                                        drCount--;
                                        new_start_point = page0.items.get(i).start_pos;
                                        if (drCount <= 0) {
                                            new_start_point = page0.items.get(i).start_pos;
                                            break;
                                        }
                                    }
                                }
                                if (new_start_point != -1) {
                                    start_point = new_start_point;
                                }
                                AlStack.fixPosition(start_point);
                            } else {
                                // The end-of-text jump is recorded as a navigation in the history,
                                // the other moves only fix the current position.
                                if (vers == 9)
                                    AlStack.gotoPosition(start_point);
                                else
                                    AlStack.fixPosition(start_point);
                            }
                            standartCalc(true);
                        }
                        break;
                    // Backs off exactly one line by calculation, the single-line case that
                    // setRecalc did not turn into 17.
                    case 5:  // previous line
                        if (start_point != 0) {
                            if (!twoPage) {
                                start_point = calcPrevLineStartPoint(width - marginR - marginL,
                                        height - marginB - marginT, page0, start_point);
                            } else {
                                start_point = calcPrevLineStartPoint((width >> 1) - marginR - marginL,
                                        height - marginB - marginT, page0, start_point);
                            }
                            AlStack.fixPosition(start_point);
                            standartCalc(true);
                        }
                        break;
                    // A requested position is snapped with getCorrectStartPoint so the page does
                    // not start inside a word.
                    case 7:  // ReCalc new page
                        if (posRecalcView != -1) {
                            start_point = posRecalcView;
                            start_point = this.getCorrectStartPoint(start_point, false);
                        }
                        standartCalc(true);
                        break;
                    case 10: // Select all
                        selectAll();
                        break;
                    // Ten pages back: each step lays out without preparing, using saved history
                    // where it exists, and only the final layout is prepared.
                    case 13:  // ReCalc prev page
                        for (int num = 10; num > 0 && start_point != 0; num--) {
                            int predpp = AlStack.getPrevPosition(start_point);
                            if (predpp == -1) {
                                if (keepOneItem && (page0.items.get(0).style[0] & 0x400L) == 0) {
                                    for (int i=1; i<page0.countItems; i++) {
                                        if (!page0.items.get(i).isNote) {
                                            start_point = page0.items.get(i).start_pos;
                                            break;
                                        }
                                    }
                                }

                                if (!twoPage) {
                                    start_point = calcPrevStartPoint(width - marginR - marginL,
                                            height - marginB - marginT, page0, start_point);
                                } else {
                                    start_point = calcPrevStartPoint((width >> 1) - marginR - marginL,
                                            height - marginB - marginT, page0, start_point);
                                    start_point = calcPrevStartPoint((width >> 1) - marginR - marginL,
                                            height - marginB - marginT, page0, start_point);
                                }
                            } else {
                                start_point = predpp;
                            }

                            standartCalc(false);
                        }

                        AlStack.fixPosition(start_point);

                        if (!twoPage)
                            prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
                        else {
                            prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
                            prepareColumn(page1, fontParam, vikluchR, vikluchL, isChinezeLocal);
                        }
                        break;
                    // Ten pages forward with the same rules as case 2, saving each step in the
                    // history and preparing only the last layout. The loop stops early at the end
                    // of the text.
                    case 12: // ReCalc next page
                        for (int num = 10; num > 0; num--) {
                            int position00 = start_point;
                            if (page0.countItems > 0 && format.getSize() <= (twoPage ? page1 : page0).end_position0)
                                break;

                            if (keepOneItem) {
                                if (twoPage) {
                                    for (int i = page1.countItems - 1; i > 0; i--) {
                                        if (!page1.items.get(i).isNote) {
                                            start_point = page1.items.get(i).start_pos;
                                            break;
                                        }
                                    }
                                } else {
                                    for (int i = page0.countItems - 1; i > 0; i--) {
                                        if (!page0.items.get(i).isNote) {
                                            start_point = page0.items.get(i).start_pos;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (start_point == position00 && page0.countItems > 0) {
                                start_point = (twoPage ? page1 : page0).end_position0;
                            }

                            // recalc columns
                            standartCalc(false);

                            if (start_point != position00) {
                                AlStack.savePrevPosition(start_point, position00);
                            }
                        }

                        AlStack.fixPosition(start_point);

                        if (!twoPage)
                            prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
                        else {
                            prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
                            prepareColumn(page1, fontParam, vikluchR, vikluchL, isChinezeLocal);
                        }
                        break;
                    case 14: { // forward in position history
                        int new_start_point = AlStack.gotoNext();
                        if (new_start_point != -1)
                            start_point = new_start_point;
                        standartCalc(true);
                        break;
                    }
                    case 15: { // back in position history
                        int new_start_point = AlStack.gotoPrev();
                        if (new_start_point != -1)
                            start_point = new_start_point;
                        standartCalc(true);
                        break;
                    }
                    // Code 11 clears the selection and then falls through to the default handling.
                    case 11:
                        AlMarker.clear(AlApp.fMark0); // no break
                    default:
                        // Code 1 only fixes the new position, 16 snaps it forward with
                        // getCorrectStartPoint before jumping, and other codes record a jump; code
                        // 6 records the unchanged start as a jump.
                        if (posRecalcView != -1) {// use provided position
                            start_point = posRecalcView;
                            if (vers == 1)
                                AlStack.fixPosition(start_point);
                            else if (vers == 16) {
                                start_point = this.getCorrectStartPoint(start_point, true);
                                AlStack.gotoPosition(start_point);
                            } else {
                                AlStack.gotoPosition(start_point);
                            }
                        } else
                        if (vers == 6) // ReCalc only current page
                            AlStack.gotoPosition(start_point);

                        standartCalc(true);
                        break;
                }

                // Page ranges are stored after layout; page1 always begins where page0 ended.
                page0.start_position0 = start_point;
                page1.start_position0 = page0.end_position0;

                // The new page goes into the other bitmap, so the one on screen is not painted
                // over while it is shown.
                btm_active = 1-btm_active;


                // In screen mode 3 the drawing is left to CustomAnimate when it draws the full
                // frame itself.
                if (AlApp.SCREEN_MODE == 3) {
                    if (!CustomAnimate.needSelfDrawFull()) {
                        DrawNeedBitmap();
                    }
                } else {
                    DrawNeedBitmap();
                }

                needReCalc = false;
            } finally {
                AlApp.ourInstance.unlockBook();
            }
            return ret;
        }

        // Lock refused: the screen and the layout are cleared so stale lines are not hit-tested.
        if (btmC[btm_active] != null) {
            btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);
        }
        page0.countItems = 0; page1.countItems = 0;
        return false;
    }




    /**
     * Paints the layout into the active bitmap in steps gated by CustomAnimate.needSelfDrawGet
     * with step numbers 3, 2 and 1, calling needSelfDrawDec after each step: the first column, the
     * second column, then the gamma pass.
     */
    public final void DrawNeedBitmap() {
        if (btmC[btm_active] == null) return;

        if (CustomAnimate.needSelfDrawGet(3))
            btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);

        if (!twoPage) {
            if (CustomAnimate.needSelfDrawGet(3)) {
                markPage(page0);
                if (!CustomAnimate.needASSlideCalc())
                    drawColumn(btmC[btm_active], marginL, marginT, width - marginR, height - marginB, page0);
                else
                    drawColumn(btmC[btm_active], marginL, 0, width - marginR, height, page0);

                CustomAnimate.needSelfDrawDec(2);
            }
        } else {
            if (CustomAnimate.needSelfDrawGet(3)) {
                markPage(page0);
                drawColumn(btmC[btm_active], marginL, marginT, (width >> 1) - marginR, height - marginB, page0);
                CustomAnimate.needSelfDrawDec(1);
            }
            if (CustomAnimate.needSelfDrawGet(2)) {
                markPage(page1);
                drawColumn(btmC[btm_active], (width >> 1) + marginR, marginT, width - marginL, height - marginB, page1);
                CustomAnimate.needSelfDrawDec(1);
            }
        }
        if (CustomAnimate.needSelfDrawGet(1)) {
            // Gamma is applied row by row through one reusable row buffer; a value of 100 skips
            // the pass.
            int rampValue = ProfileManager.getGamma();
            if (rampValue != 100) {
                Gamma.resetCnt();
                int bw = btm[btm_active].getWidth();
                int bh = btm[btm_active].getHeight();

                if (gammaPixels == null || gammaPixels.length != bw)
                    gammaPixels = new int[bw];

                for (int y = 0; y < bh; y++) {
                    btm[btm_active].getPixels(gammaPixels, 0, bw, 0, y, bw, 1);
                    Gamma.gammaShell0(gammaPixels, rampValue);
                    btm[btm_active].setPixels(gammaPixels, 0, bw, 0, y, bw, 1);
                }
            }
            CustomAnimate.needSelfDrawDec(1);
        }
    }


    /**
     * Lays out the visible columns from start_point; pprepare false leaves justification undone
     * for the multi-page jumps that prepare only their last layout.
     */
    private final void standartCalc(boolean pprepare) {
        notesCounter++;

        if (!twoPage) {
            // Slide-animation layouts use the whole view height without margins.
            if (CustomAnimate.needASSlideCalc())
                recalcColumn(width - marginR - marginL, height, page0, start_point, 0);
            else
                recalcColumn(width - marginR - marginL, height - marginB - marginT, page0, start_point, 0);

            if (pprepare)
                prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
        } else {
            recalcColumn((width >> 1) - marginR - marginL, height - marginB - marginT, page0, start_point, 0);
            if (pprepare)
                prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);

            // page1 continues from page0's end and gets the overhang limits swapped, since its
            // outer edge is on the other side.
            recalcColumn((width >> 1) - marginR - marginL, height - marginB - marginT, page1, page0.end_position0, 0);
            if (pprepare)
                prepareColumn(page1, fontParam, vikluchR, vikluchL, isChinezeLocal);
        }
    }




    /**
     * Highest position in the line; inserted symbols at -1 never win. Used to tell whether a line
     * reaches a given position even when Arabic reordering changed the order.
     */
    protected static final int getOverItemEndPos(OneItem item) {
        int p = item.count;
        int pos = item.pos[0];
        for (int i=1; i<p; i++)
            if (item.pos[i] > pos)
                pos = item.pos[i];

        return pos;
    }

    /**
     * Finds the start of the line just above current. It lays out one line in mode 3 from a
     * paragraph start, stepping back whole paragraphs until that line ends at or before current,
     * then walks forward line by line until the next line reaches current. E.g. current at the
     * start of paragraph 5 begins the search at paragraph 4.
     */
    protected final int calcPrevLineStartPoint(int width1, int height1, final OnePage page, int current) {
        int pos = -1;

        int number = format.getNumParagraphByPoint(current);
        int max = format.getSize();

        int tmpPos = format.getStartPragarphByNum(number);
        // current is a paragraph start, so the line above lies in the paragraph before.
        if (tmpPos == current) {
            number--;
            if (number < 0) {
                recalcColumn(width1, height1, page, 0, 3);
                return 0;
            }
            tmpPos = format.getStartPragarphByNum(number);
        }

        while (true) {
            recalcColumn(width1, height1, page, tmpPos, 3);
            if (page.end_position0 > current) {
                number--;
                if (number < 0) {
                    pos = 0;
                    break;
                }
                tmpPos = format.getStartPragarphByNum(number);
                continue;
            }


            // The line at countItems is the one begun after the laid-out line; if it reaches
            // current, the laid-out line is the one just above.
            int t = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items.get(page.countItems)) : max;
            if (t >= current) {
                pos = tmpPos;
                break;
            }
            while (true) {
                int newp = page0.items.get(1).start_pos;
                recalcColumn(width1, height1, page, newp, 3);
                if (page.end_position0 <= current) {
                    t = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items.get(page.countItems)) : max;
                    if (t >= current) { pos = newp; break;}
                    tmpPos = newp;
                } else {
                    if (page.end_position0 > current) {
                        recalcColumn(width1, height1, page, tmpPos, 3);
                        pos = newp;
                        break;
                    }
                }
            }
            break;
        }
        return pos;
    }

    /**
     * Finds the start of a column that ends at current. It steps back whole paragraphs until a
     * column laid out from a paragraph start ends at or before current, then steps forward one
     * line at a time. Mode 2 keeps notes out, because addItem2Page0 adds notes only in mode 0.
     */
    protected final int calcPrevStartPoint(int width1, int height1, final OnePage page, int current) {
        int number = format.getNumParagraphByPoint(current);
        int max = format.getSize();

        int tmpPos = format.getStartPragarphByNum(number);
        if (tmpPos == current) {
            number--;
            if (number < 0) {
                recalcColumn(width1, height1, page, 0, 2);
                return 0;
            }
            tmpPos = format.getStartPragarphByNum(number);
        }

        while (true) {
            recalcColumn(width1, height1, page, tmpPos, 2);
            // A column that runs to the end of the text is not accepted, because it did not stop
            // at current.
            if (page.end_position0 <= current && page.end_position0 != max) {
                int t = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items.get(page.countItems)) : max;
                if (t >= current)
                    return tmpPos;
                break;
            }

            if (number == 0)
                return 0;

            long style = format.getStylePragarphByNum(number);
            // Going back stops at a paragraph with style bit 0x40000 while screen flag 2097152 is
            // on; the forward walk then starts from there.
            if ((style & 0x40000L) != 0 && PrefManager.getScreenFlag(2097152))
                break;

            number--;
            tmpPos = format.getStartPragarphByNum(number);
        }

        // step forward line by line until the page ends before the current position
        while (page.countItems != 1) {
            // Each step starts at the second line of the last layout, so the column slides down
            // one line at a time until the line after it reaches current.
            int newp = page0.items.get(1).start_pos;
            recalcColumn(width1, height1, page, newp, 2);
            if (page.end_position0 <= current) {
                int t = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items.get(page.countItems)) : max;
                if (t >= current)
                    return newp;
            } else {
                if (page.end_position0 > current) {
                    recalcColumn(width1, height1, page, tmpPos, 2);
                    return tmpPos;
                }
            }
            tmpPos = newp;
        }
        return tmpPos;
    }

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
        return twoPage && left ? marginL : marginR;
    }

    /**
     * Doubles the four parallel arrays of a line, e.g. 384 to 768 slots. Callers call it as soon
     * as count reaches realLength, so the next write always has a slot.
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

    /**
     * Reads all layout options for the current view size: columns, first-letter styles, margins,
     * picture scaling, per-size metrics, indents and the overhang limits, then makes sure the
     * off-screen bitmaps are large enough.
     */
    private void readAllOptions (AlView v) {
        if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8 ||
                AlApp.isDevice0() == 0 ) {
            isChinezeLocal = (AlApp.main_lang != null && AlApp.main_lang.contentEquals("zh"));
        } else {
            isChinezeLocal = false;
        }

        // Value 2 gives two columns only while the view is wider than high.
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
        // First-letter style built from preference 11 with bit 0x800000000 forced on; in classic
        // first-letter mode part of it is replaced by bits of preference 15.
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

        // Negative margins are percentages of the shorter screen side, halved for the side margins
        // in two-column mode; e.g. -5 on a 1080 px side gives 54 px, or 27 px with two columns.
        if (marginL < 0)
            marginL = marginL * (-1) * absh / (twoPage ? 200 : 100);
        if (marginT < 0)
            marginT = marginT * (-1) * absh / 100;
        if (marginR < 0)
            marginR = marginR * (-1) * absh / (twoPage ? 200 : 100);
        if (marginB < 0)
            marginB = marginB * (-1) * absh / 100;

        // The gap between two columns is at least 10 dp.
        if (twoPage && marginR < 10 * AlApp.main_metrics.density)
            marginR = (int) (10 * AlApp.main_metrics.density);

        picture_need_tune = (PrefManager.getInt (R.string.keyoptuser_image) & 2) == 0;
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

        // For each of the seven font sizes the paint is set to that size (style bits 24-26) to
        // read its metrics and its interline factor.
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
        // Entries 0 and 3 are replaced by the factors 8 and 9, so the per-size interline for sizes
        // 0 and 3 equals the two fixed settings.
        interFI0[0] = interFI0[8];
        interFI0[3] = interFI0[9];

        // The paint is reset to style 0 and old_style with it, so the next modifyPaint call starts
        // from a known state.
        AlFont.modifyPaint(textPaint, -1L, 0, fontParam, false);
        old_style = 0;

        if (isChinezeLocal) {
            // widen the margins until the text width fits whole double-width glyphs
            do {
                // Each pass widens both margins by one pixel until the text width leaves under 2
                // px over a multiple of two standard space widths.
                free_picture_width0 = (width  >> (twoPage ? 1 : 0)) - marginL - marginR - 1;
                if ((int)(free_picture_width0 % (fontParam.space_width_standart * 2))  < 2) break;
                marginL++;
                marginR++;
            } while (true);
        }

        // One pixel is kept free on the width and three on the height, so a picture scaled to the
        // free area stays inside the column.
        free_picture_width0 = ((width  >> (twoPage ? 1 : 0)) - marginL - marginR - 1);
        free_picture_height0 = (height - marginT - marginB - 3);

        reservHeight0 = fontParam.def_reserv;

        // The paragraph preference packs four bytes: bits 0-7 redParV, 8-15 redLineV, 16-23 the
        // first-line indent and 24-31 the first indent step.
        int tmp0 = PrefManager.getInt (R.string.keyscreen_paragraph);
        redLineV = (tmp0 >> 8) & 0xff;
        redParV = tmp0 & 0xff;
        redLine = (tmp0 >> 16) & 0xff;

        // Indent codes: 200 and up are percent of the column width, 100-199 are space widths and
        // lower values are pixels. E.g. 205 on a 600 px column gives 30 px, and 130 with 10 px
        // spaces gives 300 px before the cap of a tenth of the width cuts it to 60.
        if (redLine >= 200)
            redLine = (int) (free_picture_width0 * (redLine - 200) / 100f);
        else if (redLine >= 100)
            redLine = (int) (fontParam.space_width_standart * (redLine - 100));
        if (redLine > free_picture_width0 * 0.1f) redLine = (int) (free_picture_width0 * 0.1f);

        if (isChinezeLocal) redLine *= 2;

        redList = (int)(fontParam.space_width_standart * (isChinezeLocal ? 4:3));

        redStyle1 = (tmp0 >> 24) & 0xff;
        if (redStyle1 >= 200)
            redStyle1 = (int) (free_picture_width0 * (redStyle1 - 200) / 100f);
        else if (redStyle1 >= 100)
            redStyle1 = (int) (fontParam.space_width_standart * (redStyle1 - 100));
        if (redStyle1 < 1) redStyle1 = 1;

        // Second packed preference: bit 7 is summRedV, bits 8-15 redStyleV and bits 16-23 and
        // 24-31 the next two indent steps, decoded like the first.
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
            // Overhang is at most hyph_width / 2.5 and at most the margin, rounded to whole
            // pixels.
            vikluchL = (int) (0.5 + (marginL > fontParam.hyph_width / 2.5 ? fontParam.hyph_width / 2.5 : marginL));
            vikluchR = (int) (0.5 + (marginR > fontParam.hyph_width / 2.5 ? fontParam.hyph_width / 2.5 : marginR));
        }

        int l = getMarginLeft();
        AlApp.setHeaderMargins0(l, (PrefManager.getInt (R.string.keyoptuser_image) & 8) != 0 ? 1 : 0,
                getMarginRight(true), (PrefManager.getInt (R.string.keyoptuser_image) & 0x20) != 0 ? 1 : 0);

        // kk is the mean width of one symbol of a fixed sample string. The page size is lines per
        // column times 88 percent of symbols per line times columns; e.g. 1000 px with 40 px lines
        // gives 25, 600 px over kk 12 gives 44, so 1100 per column.
        float kk = (textPaint.measureText("Ш .англй", 0, "Ш .англй".length()) + 0.5f) / "Ш .англй".length();

        aPageSize = ((fontParam.base_line_down + fontParam.base_line_up + (interFH_0[0] * interFI0[8]) / 20) > 0 ? ((height - marginT - marginB) / (fontParam.base_line_down + fontParam.base_line_up + (interFH_0[0] * interFI0[8]) / 20)):1) * (int)(((float)((width >> (twoPage ? 1 : 0)) - marginL - marginR) / kk) * 88 / 100) * (twoPage ? 2 : 1);

        // Bitmaps are rebuilt only when the view outgrew them or one is missing; the old ones are
        // recycled first so both are not held at once.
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
                System.gc();

                try {
                    v.parent.getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);
                    // Size is the larger of display and view, rounded up to a multiple of 4 and
                    // kept under 4096 by the 0xffc mask; e.g. 1081 becomes 1084 and 1080 stays
                    // 1080.
                    int sw = Math.max(AlApp.main_metrics.widthPixels, width) + 3;
                    int sh = Math.max(AlApp.main_metrics.heightPixels, height) + 3;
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
     * Moves a start position to a point where a line can begin. A position within 128 symbols of
     * its paragraph start becomes that start, e.g. 1100 in a paragraph at 1000 gives 1000.
     */
    protected final int getCorrectStartPoint (int start_position, boolean forward) {
        int np = format.getNumParagraphByPoint(start_position);
        int ps = format.getStartPragarphByNum(np);

        if (ps + 128 >= start_position) return ps;

        // With forward set, scanning begins at the paragraph start and returns the first space or
        // bit-0x8000 symbol less than 64 before the position, e.g. the first one after 1436 for
        // 1500. Otherwise it returns the first such symbol at or after the position.
        int po = forward ? ps : start_position;
        int endPos = format.getSize();
        int pali;
        if (forward) {
            while (po < endPos) {
                pali = format.getTextBuffer_Text(po);
                text0 = format.getTextArray(0);
                style0 = format.getStyleArray(0);
                // The index restarts inside each 16384-symbol block while po keeps counting
                // positions; a zero symbol is skipped.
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


        // With no space or break found before the end of the text the position is returned
        // unchanged.
        return start_position;
    }

    /**
     * Lays out one column from position: resets the page, cuts the text into words at spaces and
     * at symbols with style bit 0x8000, and passes each word to addWord until it reports the
     * column full. Callers pass the column width as page_nom and the layout mode as old_style.
     */
    protected final void recalcColumn(int page_nom, int column_height, OnePage page, int position, int old_style) {
        page.countItems = 0;
        page.items.get(0).count = 0;
        page.selectEnd = -1;
        page.selectStart = -1;
        page.pageHeight = column_height;

        // For slide animations the column starts above its top by the previous overhead, so the
        // layout continues the part already shown.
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

        // The gap above any notes is set now and charged by addItem2Page0 when the first note line
        // arrives.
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
                // A symbol with bit 0x8000 ends the word before it: that word's last symbol gets
                // bit 0x40000000000000, which addWordToItem0 reads when splitting it, then the
                // word is placed. If anything was placed since the last break, an empty addWord
                // closes the open line as a paragraph end.
                if ((style0[i] & 0x8000L) != 0 ) {
                    if (tmp_word0.count > 0) {
                        tmp_word0.style[tmp_word0.count-1] |= 0x40000000000000L;
                        if (addWord(tmp_word0, page, page_nom, old_style)) return;
                        add_flag = true;
                    }
                    if (add_flag && addWord(tmp_word0, page, page_nom, old_style)) return;
                    add_flag = false;
                }

                // Spaces end a word but are not stored; addWordToItem0 inserts its own spaces
                // between words.
                if (c == ' ') {
                    if (tmp_word0.count != 0) {
                        if (addWord(tmp_word0, page, page_nom, old_style)) {
                            return;
                        }
                        add_flag = true;
                    }
                    continue;
                }

                // Only acts on a word that already has a symbol; at a word start the mark is kept
                // as text.
                if ('\u0301' == c && tmp_word0.count > 0 && u301mode != 0) {
                    if (2 != u301mode)
                        tmp_word0.style[tmp_word0.count-1] ^= 0x03;
                    continue;
                }

                tmp_word0.text[tmp_word0.count] = c;
                tmp_word0.style[tmp_word0.count] = style0[i];
                tmp_word0.pos[tmp_word0.count] = position;
                tmp_word0.count++;
                // Forced flush at 384 symbols so the 386-slot word arrays cannot overflow; bit 2
                // is set only during this flush.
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
        // The last word is placed and an empty addWord closes the last line; only when that does
        // not report the column full does the column end at the end of the text.
        if (tmp_word0.count > 0) {
            addWord(tmp_word0, page, page_nom, old_style);
        }
        if (!addWord(tmp_word0, page, page_nom, old_style)) {
            page.end_position0 = endPos;
        }
    }

    // Resets a line and sets its indents, base lines, interline and paragraph spacing from the style of its first symbol
    protected final void initOneItem(OneItem itemNew, OneItem itemOld, long style0, int myStartPos0, int w, boolean needAnim, int mode) {

        // w is the full column width, needAnim is true unless this is the first line on the page,
        // and mode 1 makes a note line without indents or paragraph spacing.
        itemNew.allWidth = w;
        itemNew.textWidth = 0f;
        itemNew.height = 0;
        itemNew.needHeihtImage0 = needAnim;
        itemNew.cntImage = 0;
        itemNew.isStart = false;
        itemNew.isEnd = false;

        itemNew.isRight = 0f;
        itemNew.isLeft = 0f;
        itemNew.isRed = 0f;
        itemNew.start_pos = myStartPos0;
        itemNew.justify = style0 & 0x300000000L;

        // Font size index from style bits 16-18; both base lines are kept at least 2 px.
        itemNew.base_line_down = interFH_1[(int)((style0 & 0x70000L) >> 16)];
        itemNew.base_line_up = interFH_2[(int)((style0 & 0x70000L) >> 16)];
        if (itemNew.base_line_down < 2)
            itemNew.base_line_down = 2;
        if (itemNew.base_line_up < 2)
            itemNew.base_line_up = 2;

        itemNew.isNote = false;
        itemNew.isPrepare = false;
        itemNew.spaceAfterHyph0 = 0;

        // Interline from style bits 0x300000: none, factor 8, factor 9, or the factor of the
        // line's font size, e.g. a 40 px line with factor 5 gives 10 px.
        switch ((int)(style0 & 0x300000L)) {
            case 0:
                itemNew.interline = 0;
                break;
            case 0x100000:
                itemNew.interline = interFH_0[(int)((style0 & 0x70000L) >> 16)] * interFI0[8] / 20;
                break;
            case 0x200000:
                itemNew.interline = interFH_0[(int)((style0 & 0x70000L) >> 16)] * interFI0[9] / 20;
                break;
            case 0x300000:
                itemNew.interline = interFH_0[(int)((style0 & 0x70000L) >> 16)] * interFI0[(int)((style0 & 0x70000L) >> 16)] / 20;
                break;
            default:
                break;
        }

        if (mode == 1) {
            itemNew.justify = 0;
            itemNew.isNote = true;
            return;
        }

        // A line starting with bit 0x8000 gets the first-line indent, except list items (bits
        // 60-63) and, in classic first-letter mode, a line starting with a first letter.
        if ((style0 & 0x8000L) != 0) {
            itemNew.isStart = true;
            if ((style0 & 0x400000L) != 0 && (style0 & 0xf000000000000000L) == 0 && (!ProfileManager.classicFirstLetter || (style0 & 0x800000000L) == 0)) {
                itemNew.isRed = redLine;
                itemNew.allWidth -= itemNew.isRed;
            }


            // Space above a paragraph is added only below another line or in slide layouts; it is
            // skipped when both this line and the previous body line have bit 0x20000000000000.
            if (needAnim || CustomAnimate.needASSlideCalc()) {
                if (itemOld != null && (style0 & 0x20000000000000L) != 0 && (itemOld.style[0] & 0x20000000000000L) != 0)
                    ;
                else
                    switch (redParV) {
                        case 10:
                            itemNew.height += fontParam.height * 0.1f;
                            break;
                        case 20:
                            itemNew.height += fontParam.height * 0.2f;
                            break;
                        case 30:
                            itemNew.height += fontParam.height * 0.3f;
                            break;
                        case 40:
                            itemNew.height += fontParam.height * 0.4f;
                            break;
                        case 50:
                            itemNew.height += fontParam.height * 0.5f;
                            break;
                    }

                // With both bits 0x2000 and 0x4000 and summRedV off, only the larger spacing code
                // applies once; otherwise each set bit adds its own. Codes 25 to 150 are percent
                // of a line, e.g. 50 adds half a line, and any other code adds a full line.
                if (!summRedV && ((style0 & 0x6000L) == 0x6000L)) {
                    if ((style0 & 0x2000L) != 0) {
                        switch (redLineV > redStyleV ? redLineV : redStyleV) {
                            case 25:
                                itemNew.height += fontParam.height * 0.25f;
                                break;
                            case 50:
                                itemNew.height += fontParam.height * 0.5f;
                                break;
                            case 75:
                                itemNew.height += fontParam.height * 0.75f;
                                break;
                            case 125:
                                itemNew.height += fontParam.height * 1.25f;
                                break;
                            case 150:
                                itemNew.height += fontParam.height * 1.5f;
                                break;
                            default:
                                itemNew.height += fontParam.height;
                                break;
                        }
                    }
                } else {
                    if ((style0 & 0x2000L) != 0) {
                        switch (redLineV) {
                            case 25:
                                itemNew.height += fontParam.height * 0.25f;
                                break;
                            case 50:
                                itemNew.height += fontParam.height * 0.5f;
                                break;
                            case 75:
                                itemNew.height += fontParam.height * 0.75f;
                                break;
                            case 125:
                                itemNew.height += fontParam.height * 1.25f;
                                break;
                            case 150:
                                itemNew.height += fontParam.height * 1.5f;
                                break;
                            default:
                                itemNew.height += fontParam.height;
                                break;
                        }
                    }
                    if ((style0 & 0x4000L) != 0) {
                        switch (redStyleV) {
                            case 25:
                                itemNew.height += fontParam.height * 0.25f;
                                break;
                            case 50:
                                itemNew.height += fontParam.height * 0.5f;
                                break;
                            case 75:
                                itemNew.height += fontParam.height * 0.75f;
                                break;
                            case 125:
                                itemNew.height += fontParam.height * 1.25f;
                                break;
                            case 150:
                                itemNew.height += fontParam.height * 1.5f;
                                break;
                            default:
                                itemNew.height += fontParam.height;
                                break;
                        }
                    }
                }


                // Adding 11111 makes the line too tall for any column, so the fit tests move it to
                // the next page; they accept an over-tall line only as a page's first line. It
                // applies to bit 0x400 and to the line after a single image with bit
                // 0x200000000000.
                if (AlApp.SCREEN_MODE != 3) {
                    if ((style0 & 0x400L) != 0)
                        itemNew.height += 11111;
                    if (itemOld != null && itemOld.count == 1 && (itemOld.style[0] & 0x800L) != 0 && (itemOld.style[0] & 0x200000000000L) != 0)
                        itemNew.height += 11111;
                }
            }


        } else {
            // A continuation line with bit 0x20000000000 and without 0x400000000000 swaps left and
            // right alignment and is indented by the first-line indent.
            if ((style0 & 0x20000000000L) != 0 && (style0 & 0x400000000000L) == 0) {
                if (itemNew.justify == 0 || itemNew.justify == 0x100000000L) {
                    itemNew.justify = 0x200000000L;
                    itemNew.isRed = redLine;
                    itemNew.allWidth -= itemNew.isRed;
                } else if (itemNew.justify == 0x200000000L) {
                    itemNew.justify = 0x100000000L;
                    itemNew.isRed = redLine;
                    itemNew.allWidth -= itemNew.isRed;
                }
            }

            // Beside a classic first letter the line is indented by the letter's width, or by the
            // widths of all first-letter symbols, and its height is reduced by one line so it sits
            // level with the letter.
            if (ProfileManager.classicFirstLetter) {
                if (itemOld != null && itemOld.count > 0 && (itemOld.style[0] & 0x800000000L) != 0) {
                    itemNew.isRed = itemOld.isRed + itemOld.width[0];
                    itemNew.isLeft = itemOld.isLeft;
                    itemNew.allWidth -= itemNew.isLeft + itemNew.isRed;
                    itemNew.height -= fontParam.height + interFI0[8] * interFH_0[0] / 20;
                    for (int p = 1; p < itemOld.count; p++)
                        if ((itemOld.style[p] & 0x800000000L) != 0) {
                            itemNew.isRed += itemOld.width[p];
                            itemNew.allWidth -= itemOld.width[p];
                        } else
                            break;
                }
            }
        }

        // Left indent by bits 48-49: value 1, 2 or 3 picks redStyle1, redStyle2 or redStyle3; bits
        // 42-43 below do the same for the right indent.
        long leftBits = style0 & 0x3000000000000L;
        if (leftBits != 0) {
            if (leftBits == 0x1000000000000L)
                itemNew.isLeft = redStyle1;
            else if (leftBits == 0x2000000000000L)
                itemNew.isLeft = redStyle2;
            else
                itemNew.isLeft = redStyle3;
            itemNew.allWidth -= itemNew.isLeft;
        }

        long rightBits = style0 & 0xc0000000000L;
        if (rightBits != 0) {
            if (rightBits == 0x40000000000L)
                itemNew.isRight = redStyle1;
            else if (rightBits == 0x80000000000L)
                itemNew.isRight = redStyle2;
            else
                itemNew.isRight = redStyle3;
            itemNew.allWidth -= itemNew.isRight;
        }

        // keep at least an eighth of the width for text, taking the space back from the indents
        if (itemNew.allWidth < w >> 3) {
            // Example: w 400 keeps 50 px; with allWidth 30, pl is 20, taken first from the right
            // indent and the remainder from the left.
            int pl = (int)((w >> 3) - itemNew.allWidth);
            itemNew.allWidth += pl;

            if (itemNew.isRight > pl) {
                itemNew.isRight -= pl;
                pl = 0;
            } else {
                pl -= itemNew.isRight;
                itemNew.isRight = 0;
            }
            if (0 != pl) {
                if (itemNew.isLeft > pl)
                    itemNew.isLeft -= pl;
                else
                    itemNew.isLeft = 0;
            }
        }

        // list level indent, limited to half of the line
        if ((itemNew.justify & 0x200000000L) == 0 && ((style0 & 0xf000000000000000L) != 0))
            if (((style0 >> 60) & 0xf) > 0) {

                // Each list level indents by redList, stepping back one level while the indent is
                // over half the width; e.g. level 3 with 36 px gives 108, which on a 180 px line
                // drops to 72.
                int lioffset = redList * (int)((style0 >> 60) & 0xf);
                while (lioffset > itemNew.allWidth / 2)
                    lioffset -= redList;
                itemNew.isLeft += lioffset;
                itemNew.allWidth -= lioffset;
            }
    }


    /**
     * Appends the first num symbols of word to the line; the line's base lines grow to the tallest
     * symbol. For the first image in a line with a negative interline, that interline is added
     * back into the height.
     */
    protected static final void addW2I(OneItem item, OneWord word, int num) {
        for (int i = 0; i < num; i++) {
            if ((word.style[i] & 0x800L) != 0) {
                if (item.needHeihtImage0 && item.interline < 0) {
                    item.height -= item.interline;
                    item.needHeihtImage0 = false;
                }
                item.cntImage++;
            }

            item.text[item.count] = word.text[i];
            item.style[item.count] = word.style[i];
            item.pos[item.count] = word.pos[i];
            item.width[item.count] = word.width[i];
            if (item.base_line_down < word.base_line_down[i])
                item.base_line_down = word.base_line_down[i];
            if (item.base_line_up < word.base_line_up[i])
                item.base_line_up = word.base_line_up[i];
            item.count++;

            if (item.count >= item.realLength) incItemLength(item);
        }
    }

    /**
     * Inserts a space or hyphen with position -1 and the style of the symbol before it; if that
     * symbol is an image the image and scale bits are cleared so the insert is drawn as text.
     */
    protected static final void addC2I0(OneItem item, char Chari, float charx) {
        item.text[item.count] = Chari;
        item.style[item.count] = item.style[item.count - 1];
        if ((item.style[item.count] & 0x800L) != 0)
            item.style[item.count] &= ~0x1f000000800L;

        item.pos[item.count] = -1;
        item.width[item.count] = charx;
        item.count++;

        if (item.count >= item.realLength) incItemLength(item);
    }


    /**
     * Places a word on the current line of page0 (the page parameter). It returns true only when
     * the column is full: then the caller stops and end_position0 is the next page start. A
     * partial placement leaves word.complete at the number of symbols placed, and complete equal
     * to count asks addWord to place the whole word on a new line.
     */
    protected final boolean addWordToItem0(OneWord word, OnePage page0, int w, int mode) {
        boolean res = false;

        OneItem item = page0.items.get(page0.countItems);

        float ws = 0;
        int j;

        for (j = 0; j < word.count; j++) {
            ws += word.width[j];
        }

        // On an empty line the word is placed even if too wide, split at the best break point, so
        // each line gets at least one symbol.
        if (item.count == 0) {
            OneItem oi = null;
            for (int g = page0.countItems - 1; g >= 0; g--)
                if (!page0.items.get(g).isNote) {
                    oi = page0.items.get(g);
                    break;
                }
            initOneItem(item, oi, word.style[0], word.pos[0], w, page0.countItems != 0, mode);
            // A single symbol is placed even if wider than the line, since it cannot be split.
            if (ws <= item.allWidth || 1 == word.count) {
                item.textWidth += ws;
                addW2I(item, word, word.count);
            } else {
                // Words over three symbols are split at a hyphenation point found by scanning from
                // the end, so the split keeps as much of the word as fits; e.g. with 8 symbols it
                // tries index 7, then 6, down to 1.
                if (word.count > 3) {
                    if ((word.need_flags & 1) == 0)
                        AlHyph.getHyph(word);

                    {
                        word.complete = word.count;
                        float wsp = ws;
                        do {
                            word.complete--;
                            wsp -= word.width[word.complete];

                            if (word.hyph[word.complete] == 68 && wsp <= item.allWidth) {
                                item.textWidth += wsp;
                                addW2I(item, word, word.complete);
                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                res = false;
                                return res;
                            }
                        } while (word.complete != 1);
                    }

                    // Style bit 0x400000000 makes code 66 and '-' compete in one pass; without it
                    // a point with code 66 is preferred to an existing hyphen.
                    if ((word.style[0] & 0x400000000L) != 0) {
                        word.complete = word.count;
                        float wsp = ws;

                        do {
                            word.complete--;
                            wsp -= word.width[word.complete];

                            if (word.hyph[word.complete] == 66 && wsp <= item.allWidth) {
                                item.textWidth += wsp;
                                addW2I(item, word, word.complete);
                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                res = false;
                                return res;
                            } else if (word.hyph[word.complete] == '-' && 0 != word.width[word.complete] && fontParam.hyph_width_current + wsp <= item.allWidth) {
                                item.textWidth += wsp + fontParam.hyph_width_current;
                                addW2I(item, word, word.complete);
                                addC2I0(item, '-', fontParam.hyph_width_current);
                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                res = false;
                                return res;
                            }
                        } while (word.complete != 1);
                    } else {
                        word.complete = word.count;
                        float wsp = ws;

                        do {
                            word.complete--;
                            wsp -= word.width[word.complete];
                            if (word.hyph[word.complete] == 66 && wsp <= item.allWidth) {
                                item.textWidth += wsp;
                                addW2I(item, word, word.complete);
                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                res = false;
                                return res;
                            }
                        } while (word.complete != 1);

                        word.complete = word.count;
                        wsp = ws;

                        do {
                            word.complete--;
                            wsp -= word.width[word.complete];
                            if (word.hyph[word.complete] == '-' && 0 != word.width[word.complete] && fontParam.hyph_width_current + wsp <= item.allWidth) {
                                item.textWidth += wsp + fontParam.hyph_width_current;
                                addW2I(item, word, word.complete);
                                addC2I0(item, '-', fontParam.hyph_width_current);
                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                res = false;
                                return res;
                            }
                        } while (word.complete != 1);
                    }

                    word.complete = word.count;
                    float wsp = ws;
                    do {
                        word.complete--;
                        wsp -= word.width[word.complete];
                        if (word.hyph[word.complete] == 48 && fontParam.hyph_width_current + wsp <= item.allWidth) {
                            item.textWidth += wsp + fontParam.hyph_width_current;
                            addW2I(item, word, word.complete);
                            addC2I0(item, '-', fontParam.hyph_width_current);
                            item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                            item.textWidth += item.spaceAfterHyph0;
                            res = false;
                            return res;
                        }
                    } while (word.complete != 1);
                }

                // no hyphenation point fits: break the word where it fits with a hyphen
                word.complete = word.count;
                // Drops symbols from the end until the rest plus a hyphen fits, keeping at least
                // one symbol; e.g. widths 10 on a 45 px line with a 5 px hyphen keep four symbols.
                do {
                    word.complete--;
                    ws -= word.width[word.complete];
                } while (!(fontParam.hyph_width_current + ws <= item.allWidth) && word.complete != 1);
                item.textWidth += ws + fontParam.hyph_width_current;
                addW2I(item, word, word.complete);
                addC2I0(item, '-', fontParam.hyph_width_current);
                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                item.textWidth += item.spaceAfterHyph0;
                res = false;
                return res;
            }
        } else {
            // Words after the first are preceded by a space, doubled when the symbol before has
            // bit 0x100.
            float ms = fontParam.space_width_current;
            if ((item.style[item.count - 1] & 0x100L) != 0)
                ms += fontParam.space_width_current;

            if (item.textWidth + ms + ws <= item.allWidth) {
                item.textWidth += ws + ms;
                addC2I0(item, ' ', ms);
                addW2I(item, word, j);
            } else {
                if (word.count > 3) {
                    if ((word.need_flags & 1) == 0)
                        AlHyph.getHyph(word);

                    int jend = j;
                    // ismove marks the last word before a 0x8000 break. Its trailing non-letters
                    // and, for words of six or more letters, three more letters are kept together
                    // for the next line; short words are split only if the line has under two
                    // spaces.
                    boolean ismove = (word.style[word.count - 1] & 0x40000000000000L) != 0;
                    boolean b;
                    float wsj = ws;
                    if (ismove) {
                        int jj = 0;
                        // count spaces already in the line
                        for (int h = 0; h < item.count; h++)
                            if (item.text[h] == 0x20)
                                jj++;

                        j = jend;
                        // skip the trailing non-letters of the word
                        while (j > 0 && !AlSymbols.isLetter(word.text[j - 1]))
                            j--;
                        if (j <= 0)
                            j = jend;

                        if (j < word.count)
                            for (int jjj = j; jjj < word.count; jjj++)
                                wsj -= word.width[jjj];

                        if (j < 6) {
                            jend = j;
                            b = jj < 2;
                        } else {
                            for (int jjj = 0; jjj < 3; jjj++) {
                                j--;
                                wsj -= word.width[j];
                            }
                            jend = j;
                            b = true;
                        }
                        if (2 >= j)
                            b = false;
                    } else {
                        jend = word.count;
                        b = true;
                    }

                    if ((word.style[0] & 0x400000000L) != 0 && b) {
                        word.complete = jend;
                        float wsp = wsj;
                        do {
                            word.complete--;
                            wsp -= word.width[word.complete];
                            // Splitting before the last symbol is refused, so a single letter is
                            // not left to start the next line.
                            if (word.complete != word.count - 1 && word.hyph[word.complete] == 68 && item.textWidth + wsp + ms <= item.allWidth) {
                                item.textWidth += wsp + ms;
                                addC2I0(item, ' ', ms);
                                addW2I(item, word, word.complete);

                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                res = false;
                                return res;
                            }
                        } while (word.complete != 1 + (ismove ? 1 : 0));

                        word.complete = jend;
                        wsp = wsj;
                        do {
                            word.complete--;
                            wsp -= word.width[word.complete];

                            if (word.hyph[word.complete] == 66 && word.complete != word.count - 1 && item.textWidth + wsp + ms <= item.allWidth) {
                                item.textWidth += wsp + ms;
                                addC2I0(item, ' ', ms);
                                addW2I(item, word, word.complete);

                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                res = false;
                                return res;
                            } else if (word.hyph[word.complete] == '-' && 0 != word.width[word.complete] && item.textWidth + wsp + ms + fontParam.hyph_width_current <= item.allWidth) {
                                item.textWidth += wsp + ms + fontParam.hyph_width_current;
                                addC2I0(item, ' ', ms);
                                addW2I(item, word, word.complete);
                                addC2I0(item, '-', fontParam.hyph_width_current);

                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                res = false;
                                return res;
                            }

                        } while (word.complete != 1 + (ismove ? 1 : 0));
                    } else {
                        word.complete = word.count;
                        float wsp = ws;
                        do {
                            word.complete--;
                            wsp -= word.width[word.complete];
                            if (word.complete != word.count - 1 && word.hyph[word.complete] == 68 && item.textWidth + wsp + ms <= item.allWidth) {
                                item.textWidth += wsp + ms;
                                addC2I0(item, ' ', ms);
                                addW2I(item, word, word.complete);
                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                res = false;
                                return res;
                            }
                        } while (word.complete != 1 + (ismove ? 1 : 0));

                        word.complete = word.count;
                        wsp = ws;
                        do {
                            word.complete--;
                            wsp -= word.width[word.complete];
                            if (word.complete != word.count - 1 && word.hyph[word.complete] == 66 && item.textWidth + wsp + ms <= item.allWidth) {
                                item.textWidth += wsp + ms;
                                addC2I0(item, ' ', ms);
                                addW2I(item, word, word.complete);

                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                res = false;
                                return res;
                            }
                        } while (word.complete != 1 + (ismove ? 1 : 0));
                    }
                }
                // No break point fit, so the line is closed and the word goes on the next; if that
                // next line would overflow the column, the column ends here. A note line is
                // dropped instead of ending the page.
                if (page0.textHeight + item.height + item.base_line_down + item.base_line_up
                        + (mode == 1 && page0.notePresent == false ? page0.notesShift : 0)
                        - (CustomAnimate.needASSlideCalc() ? 0 : reservHeight0) > page0.pageHeight && page0.countItems != 0) {
                    if (item.isNote)
                        item.count = 0;
                    else
                        page0.end_position0 = item.start_pos;
                    return true;
                }
                // complete equal to count tells addWord to place the whole word on the new line.
                if (addItem2Page0(item, page0, mode, w)) return true;
                word.complete = word.count;
            }

        }
        return res;
    }

    // marks the last symbol of the item as a link to a note that did not fit on the page
    protected final void addLinkToEndNotes(OneItem star, int pos) {
        // Turns the last real symbol of the last note line into a link ellipsis with position pos,
        // merging the width of the inserted symbol after it; an empty line gets one symbol of
        // doubled width.
        int cnt = star.count - 1;
        if (cnt < 0) {
            star.count = 1;
            star.style[0] = 0;
            cnt = 0;
        }

        if (cnt >= 1) {
            cnt--;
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

    /**
     * Adds a finished line's height to the page and starts the next line. For body lines in layout
     * mode 0 it also lays out the notes linked from the line, below the body. It returns true only
     * in mode 3 once a second line is being started.
     */
    protected final boolean addItem2Page0(OneItem one, OnePage page, int typeP, int level) {
        if (one.count == 0) {
            Log.d("fount", "0 count");
            return false;
        }

        int old = page.textHeight;

        // Note lines pay the notesShift gap once, with the first note, and later note lines count
        // a negative interline.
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

        // For a line with images a negative interline is undone when the page still has room, so
        // pictures are not overlapped by the next line.
        if (one.cntImage > 0 && one.interline < 0 && page.textHeight - one.interline < page.pageHeight) {
            one.base_line_down -= one.interline;
            page.textHeight -= one.interline;
        }

        // every line takes at least 5 pixels, except lines beside a classic first letter
        if (page.textHeight - old < 5) {
            if (!(ProfileManager.classicFirstLetter &&
                    page.countItems > 0 &&
                    ((page.items.get(page.countItems - 1).style[0] & 0x800000000L) != 0))) {
                // E.g. a line adding 3 px gets 2 px more below its baseline, unless it is beside a
                // classic first letter.
                int s = 5 - page.textHeight + old;
                one.base_line_down += s;
                page.textHeight += s;
            }
        }

        if (typeP == 3 && page.countItems >= 1) {
            page.end_position0 = page.items.get(page.countItems).start_pos;
            return true;
        } else {
            page.countItems++;
            // The list only grows; the new current line is reset because it may hold data from an
            // earlier layout.
            if (page.countItems >= page.items.size()) {
                page.items.add(new OneItem());
            }
            page.items.get(page.countItems).count = 0;
            // Notes are added only in normal layout, outside screen mode 3, with screen flag
            // 0x400000 on and when the format reports notes on the page.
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
                            if (l.counter != notesCounter) {
                                int bbb1 = page.countItems;
                                // Only a note that produced at least one line is stamped; a
                                // cut-off note gets an ellipsis link to its position in the main
                                // text.
                                boolean b1 = addNotesToPage0(level, page, l.positionS, l.positionE);
                                if (bbb1 < page.countItems) {
                                    l.counter = notesCounter;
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

    // arabic runs are measured as a whole and their width is put on the first letter
    private final void getTextWidthsArabic(final char [] text, final int pos, final int count, float [] vals) {
        // Non-Arabic runs are measured between padding letters symbol by symbol; an Arabic run is
        // measured as one string, its full width stored on its first symbol and 0 on the rest.
        // Indexes into text and vals are offset by pos.
        int start = 0;
        boolean mode = false;
        int k = 0;

        for (int i = 0; i < count; i++) {
            if (mode) {
                if (!AlSymbols.isArabic(text[i + pos])) {
                    int l = i - start;
                    start += pos;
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

    /**
     * Measures a word: first copies each Arabic run's first style to the rest of the run, then
     * measures runs of equal font style, sizes images with getImageSize and sets base lines per
     * symbol.
     */
    private final void calculateWordLength(OneWord word, OnePage page, int level, int typeP) {

        boolean mode = false;
        int start = 0;
        int end = 0;

        boolean isLinkDetected = false;

        // letters of an arabic run get the style of its first letter
        for (int i = 0; i < word.count; i ++ ) {

            // A run ends when a non-Arabic symbol arrives or the word ends; its later symbols take
            // the layout bits of its first symbol.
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
            // A new run starts where the font-relevant bits differ from the paint's current style;
            // the run before it is measured with the paint still set to that style.
            if ((word.style[i] & 0xc0008f780095bL) != (old_style & 0xc0008f780095bL)) {
                if (i != 0) {
                    if (i - 1 >= start2) {
                        // Images are sized one by one; base_line_up is the image height so it
                        // stands on the baseline.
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
                                // Padding letters on both sides give measurements in context; only
                                // the widths between them are kept.
                                System.arraycopy(word.text, start2, arrCalc, 1, l);
                                arrCalc[l + 1] = 'a';
                                arrCalc[0] = 'a';
                                textPaint.getTextWidths(arrCalc, 0, l + 2, tmp_wl);
                                System.arraycopy(tmp_wl, 1, word.width, start2, l);
                            }

                            if ((old_style & 0x800000000L) != 0 && ((word.style[i] & 0x800000000L) == 0) && ProfileManager.classicFirstLetter) {
                                word.width[l - 1] += (int)(AlApp.main_metrics.density + 0.5f) + 1;
                            }

                            // The last symbol of an outlined run gets the outline level times the
                            // density, rounded, e.g. level 2 at density 3 adds 6 px.
                            if ((old_style & 0xc000000000000L) != 0 && ((word.style[i] & 0xc000000000000L) == 0)) {
                                long talign = old_style & 0xc000000000000L;
                                talign >>= 50;
                                word.width[start2 + l - 1] += (int) (talign * (int)(AlApp.main_metrics.density + 0.5f));
                            } else if ((old_style & 0x800000L) != 0 && (word.style[i] & 0x800000L) == 0) {
                                if (ProfileManager.getColor(19, true) != 0) {
                                    word.width[start2 + l - 1] += (int)(AlApp.main_metrics.density + 0.5f);
                                }
                            }

                            // With bit 0x100 each symbol carries a space width, so drawPartItem
                            // draws such runs symbol by symbol.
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

                            // Chinese punctuation is narrowed to 70 percent and marked with bit
                            // 0x10000000000000, unless the symbol before already has that bit.
                            if (isChinezeLocal) {
                                for (int i1 = start2; i1 < start2 + l; i1++) {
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

                AlFont.modifyPaint(textPaint,old_style, word.style[i], fontParam,false);
                start2 = i;
                old_style = word.style[i];
            }
            last = i;
        }

        // The last run is measured the same way.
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
                    for (int i1 = start2; i1 < start2 + l; i1++) {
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
     * Places a word through addWordToItem0 and repeats while a split left a remainder. An empty
     * word closes the current line as a paragraph end. Returns true when the column is full; the
     * word buffer is emptied on return except in the Chinese forced-flush case.
     */
    protected final boolean addWord(OneWord word, OnePage page, int level, int typeP) {

        boolean stop = false;

        word.need_flags &= ~1;

        word.complete = 0;
        do {
            // The whole word was refused on a line that was then closed, so it is placed again on
            // the new line.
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
                // After a split the unplaced symbols move to the front of the buffer with their
                // widths and break codes.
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
                word.count -= word.complete ;

                word.complete = 0;

                // A zero width on a letter or digit means it was inside an Arabic run whose width
                // sat on its first symbol, so the rest is measured again.
                if (word.width[0] == 0 && AlSymbols.isLetterOrDigit(word.text[0])) {
                    calculateWordLength(word, page, level, typeP);
                }

                if (AlSymbols.isChineze(word.text[0])) {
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
                        // Note symbols keep only some layout bits and take the notes style;
                        // symbols with bit 0x80, or with both 0x200 and 0x8000000, keep their size
                        // bits too.
                        if ((word.style[i] & 0x80L) != 0) {
                            word.style[i] &= 0x400007000a7fL;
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
                        // Links in notes get scale bits 3; note symbols with bit 0x400000000000
                        // get the title-note style plus one.
                        if ((word.style[i] & 4L) != 0) {
                            word.style[i] &= ~0x1f000000000L;
                            word.style[i] |= 0x3000000000L;
                        } else if ((word.style[i] & 0x400000000000L) != 0) {
                            word.style[i] &= ~0x1f000000003L;
                            word.style[i] |= style_titlenotes + 1;
                        }

                        // The size bits 24-26 are copied down to bits 16-18, where initOneItem
                        // reads the line metrics.
                        word.style[i] |=  ((word.style[i] & 0x7000000L) >> 8);
                    }
                } else {
                    for (int i = 0; i < word.count; i++) {
                        // First-letter symbols take the first-letter style from readAllOptions.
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

                // Closes the line: unless it overflows the column, it is added to the page;
                // otherwise the column ends at the line's start or, for a note line, the line is
                // dropped.
                if (word.count == 0) {
                    OneItem aew = page.items.get(page.countItems);

                    aew.isEnd = true;
                    int tt = page.textHeight + aew.height + aew.base_line_down + aew.base_line_up + (typeP != 1 || page.notePresent ? 0 : page.notesShift);
                    tt -= (!CustomAnimate.needASSlideCalc() ? reservHeight0 : 0);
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
                    // In classic mode a first letter reaches down one extra line below the
                    // baseline; otherwise its depth is limited to the normal descent. Following
                    // first-letter symbols copy its base lines.
                    if ((word.style[0] & 0x800000000L) != 0) {
                        if (ProfileManager.classicFirstLetter) {
                            word.base_line_down[0] = fontParam.def_line_down;
                            word.base_line_up[0] = fontParam.height - fontParam.base_line_down;
                            word.base_line_down[0] += (fontParam.height + interFI0[8] * interFH_0[0] / 20);
                        } else {
                            if (word.base_line_down[0] > fontParam.def_line_down) {
                                word.base_line_down[0] = fontParam.def_line_down;
                            }
                        }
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

    /**
     * Lays out the note text from current to endPosition into page as note lines. It returns true
     * when the whole note fit, false when the column filled first.
     */
    protected final boolean addNotesToPage0(int page_number, final OnePage page, int current, int endPosition) {
        boolean res = false;

        note_word.need_flags = 0;
        note_word.count = 0;

        while (current < endPosition) {
            int notes_buffer = format.getTextBuffer_Notes(current);
            textNotes = format.getTextArray(1);
            styleNotes = format.getStyleArray(1);

            // The index restarts inside each 16384-symbol notes block while current counts
            // positions.
            for (int i = current - ((current >> 14) << 14); i < notes_buffer && current < endPosition; i++, current++) {
                if (textNotes[i] == 0)
                    continue;
                if ((styleNotes[i] & 0x8000L) != 0) {
                        // After a symbol with bit 0x400000000000 a break is replaced by a
                        // non-breaking space, a bullet and another non-breaking space, so the note
                        // title runs on into its text; without room or that bit the word is
                        // placed.
                        if (note_word.count + 3 < 384 && note_word.count > 0  && ((note_word.style[note_word.count - 1] & 0x400000000000L) != 0 )) {
                            note_word.text[note_word.count] = 160;
                            note_word.pos[note_word.count] = current;
                            note_word.style[note_word.count] = 0;
                            note_word.count++;

                            note_word.text[note_word.count] = 0x2022;
                            note_word.pos[note_word.count] = current;
                            note_word.style[note_word.count] = 0;
                            note_word.count++;

                            note_word.text[note_word.count] = 160;
                            note_word.pos[note_word.count] = current;
                            note_word.style[note_word.count] = 0;
                            note_word.count++;

                        } else
                        if (note_word.count != 0)
                            if (addWord(note_word, page, page_number, 1))
                                return false;
                    }
                    // Spaces and ideographic spaces end a note word.
                    if (textNotes[i] == 32 || textNotes[i] == 12288) {
                        if (note_word.count == 0)
                            continue;
                        if (addWord(note_word, page, page_number, 1))
                            return false;

                        continue;
                    }
                    if (0 == ('\u0301' ^ textNotes[i]) && note_word.count > 0 && u301mode != 0) {
                        if (2 != u301mode)
                            note_word.style[note_word.count - 1] ^= 3L;
                        continue;
                    }

                    note_word.text[note_word.count] = textNotes[i];
                    note_word.style[note_word.count] = styleNotes[i];
                    note_word.pos[note_word.count] = current;
                    note_word.count++;


                    // Flush at 384 so the 386-slot word arrays never overflow. Bit 2 of
                    // note_word.need_flags is set only for the duration of this forced flush.
                    if (note_word.count >= 384) {
                        note_word.need_flags |= 2;
                        if (addWord(note_word, page, page_number, 1))
                            return false;
                        note_word.need_flags &= ~2;
                    }
            }
        }

            // The last word is placed and an empty word closes the last note line; res stays true
            // only when neither filled the column.
            res = true;
            if (note_word.count != 0)
                res = !addWord(note_word, page, page_number, 1);
            if (res)
                res = !addWord(note_word, page, page_number, 1);

        textNotes = null;
        styleNotes = null;

        return res;
    }

    /**
     * Walks the lines in drawing order, body lines first and then note lines from the bottom of
     * the column, tracking x and y as drawColumn does, and returns true when a symbol of the
     * requested type is within slop of the tap. xx and yy are the column's left and top.
     */
    protected final boolean getLinkFromColumn(AlLinkPressed target, int xx, int yy, int x, int y, final OnePage page, int tapX, int tapY, int slop, int type) {
        boolean notesStarted = false;

        int yyy = yy + page.topMarg;

        for (int i = 0; i < 2; i++)
            for (int j = 0; j < page.countItems; j++) {
                final OneItem item = page.items.get(j);

                if (i == 0) {
                    if (item.isNote)
                        continue;
                } else {
                    if (!item.isNote)
                        continue;
                    if (!notesStarted) {
                        notesStarted = true;
                        // Notes start below the free space at the bottom of the column.
                        yyy += page.pageHeight - page.textHeight - page.topMarg;
                    }
                }

                int yn = yyy + item.height + item.base_line_up;
                float xn = xx + item.isLeft + item.isRed;
                for (int l = 0; l < item.count; l++) {
                    // whether this character may be hit for the requested type
                    boolean candidate = false;
                    // Types 2 and 3 skip note lines and inserted symbols; type 3 also skips
                    // non-breaking spaces.
                    if (type == 0) {
                        candidate = (item.style[l] & 4L) != 0;
                    } else if (type == 1) {
                        candidate = (item.style[l] & 0x800L) != 0;
                    } else if (type == 2) {
                        if (item.isNote)
                            continue;
                        candidate = item.pos[l] >= 0;
                    } else if (type == 3) {
                        if (item.isNote)
                            continue;
                        candidate = item.pos[l] >= 0 && item.text[l] != 0xa0;
                    }

                    if (candidate && xn - slop <= tapX && xn + item.width[l] + slop >= tapX) {
                        if (yn - item.base_line_up - slop <= tapY && yn + item.base_line_down + slop >= tapY) {

                            if (type == 0) {
                                // A tap on an inserted symbol is moved to the symbol before it, or
                                // two further on when that is inserted as well.
                                if (item.pos[l] < 0 && l > 0) {
                                    l--;
                                    if (item.pos[l] < 0 && l + 2 < item.count)
                                        l += 2;
                                }
                                target.pos = item.pos[l];
                                target.res = 1;
                                target.lnk = format.getLinkNameByPos(target.pos);
                                if (target.lnk != null)
                                    AlLinkPressed.getTypeLink(format, target);
                                return true;
                            } else if (type == 1) {
                                target.pos = item.pos[l];
                                target.res = 1;
                                String ex = format.getImageNameByPos(target.pos);
                                if (ex != null)
                                    saveImage2File0(format, ex, null, target);
                                return true;
                            } else if (type == 2) {
                                target.pos = item.pos[l];
                                target.res = 1;
                                String ex = format.getWordByPos(target);
                                if (ex != null && ex.length() > 0) {
                                    target.res = 5;
                                    target.lnk = ex;
                                    return true;
                                }
                                return false;
                            } else if (type == 3) {
                                target.pos = item.pos[l];
                                target.res = 6;
                                // Word bounds grow left and right over symbols of the same line
                                // until a space, an inserted symbol or a Chinese symbol; a Chinese
                                // symbol selects itself alone.
                                target.word_start0 = target.word_end0 = item.pos[l];

                                if (!AlSymbols.isChineze(item.text[l])) {
                                    for (int k = l - 1; k >= 0; k--) {
                                        if (item.text[k] == ' ' || item.text[k] == 160 || item.pos[k] < 0 || AlSymbols.isChineze(item.text[k]))
                                            break;
                                        if (target.word_start0 > item.pos[k])
                                            target.word_start0 = item.pos[k];
                                        if (target.word_end0 < item.pos[k])
                                            target.word_end0 = item.pos[k];
                                    }
                                    for (int k = l + 1; k < item.count; k++) {
                                        if (item.text[k] == ' ' || item.text[k] == 160 || item.pos[k] < 0 || AlSymbols.isChineze(item.text[k]))
                                            break;
                                        if (target.word_start0 > item.pos[k])
                                            target.word_start0 = item.pos[k];
                                        if (target.word_end0 < item.pos[k])
                                            target.word_end0 = item.pos[k];
                                    }
                                }

                                return true;
                            }
                        }
                    }
                    xn += item.width[l];

                }
                yyy = yn + item.base_line_down + item.interline;
            }


        return false;
    }

    /**
     * Writes an embedded image to a file, decoding the stored form chosen by the image type, and
     * on success points target at the file with res 4. Returns false for unknown types or on write
     * errors.
     */
    public final boolean saveImage2File0(AlFormats format_, String ex, String ex_body, AlLinkPressed target) {
        AlImage aII = format_.getImageByName(ex);
        boolean result = false;
        if ((aII != null) && ((aII.iType & 0xff00) != 0xff00)) {
            InputStream is = null;
            switch (aII.iType & 0xff00) {
                case 1024:
                    is = new HEXInputStream(format_, aII.positionS, aII.positionE);
                    break;
                case 512:
                    is = new MEMOInputStream(format_, aII.positionS, aII.positionE);
                    break;
                case 256:
                    is = new MIMEInputStream(format_, aII.positionS, aII.positionE);
                    break;
            }
            if (is != null)
                try {
                    if (ex_body == null)
                        ex_body = String.format("%s%d%s", PrefManager.getString(R.string.keymain_catalog) + "AlReader/tmp/", imageExternalNumer++, AlImage.getExtension(aII));

                    File file = new File(ex_body);
                    if (file.exists())
                        file.delete();
                    file.createNewFile();

                    if (!file.exists())
                        result = false;
                    else {
                        FileOutputStream fos = new FileOutputStream(file);
                        try  {
                        byte[] buf = new byte[8192];
                        int cnt;
                        for(;;) {
                            cnt = is.read(buf);
                            if (cnt == -1)
                                break;
                            fos.write(buf, 0, cnt);
                        }

                        if (target != null) {
                            target.res = 4;
                            target.lnk = "file://" + ex_body;
                            target.textEdit = ex_body;
                        }
                        result = true;
                    } finally {
                            fos.close();
                        }
                    }

                } catch (Exception e) {
                    Log.e("write image error!", Integer.toString(aII.positionS));

                }
        }

        return result;
    }
    
    final public int getAllItemCount(int n) {
    	if (n != 0) {
            if (!twoPage) return 0;
            return page1.countItems;
    	} else
            return page0.countItems;
    }

    /**
     * Fills pointer with the bottom y of each line of one column; for the second column nothing is
     * written unless two columns are shown.
     */
    final public void getCoordinates4Wave2(int []pointer, int n_page) {
        if (n_page != 0) {
            if (!twoPage) return;

            getCoordinates4Wave2Pages(pointer, page1, marginT, height - marginB);
        } else {
            getCoordinates4Wave2Pages(pointer, page0, marginT, height - marginB);
        }
    }

    /**
     * pointer needs one slot per line. Body lines come before note lines, as drawn; in classic
     * first-letter mode a line beside a first letter copies its bottom into the entry before it,
     * so both report the lower edge.
     */
    final public void getCoordinates4Wave2Pages(int []pointer, final OnePage page, int x, int y) {
        boolean notesStarted = false;

        int n = 0;
        int yy = x + page.topMarg;

        for (int i = 0; i < 2; i++)
            for (int j = 0; j < page.countItems; j++) {
                final OneItem item = page.items.get(j);

                if (i == 0) {
                    if (item.isNote)
                        continue;
                } else {
                    if (!item.isNote)
                        continue;
                    if (!notesStarted) {
                        notesStarted = true;
                        yy += page.pageHeight - page.textHeight - page.topMarg;
                    }
                }

                int l = yy + item.height + item.base_line_up;
                int cnt = item.count;

                pointer[n] = l + item.base_line_down;
                yy = pointer[n] + item.interline;

                if (ProfileManager.classicFirstLetter)
                if (!item.isStart && !item.isNote) {
                    OneItem item1 = null;
                    for (int k = j - 1; k >= 0; k--)
                        if (!page.items.get(k).isNote) {
                            item1 = page.items.get(k);
                            break;
                        }

                    if (item1 != null && (item1.style[0] & 0x800000000L) != 0) {
                        pointer[n-1] = pointer[n];
                    }
                }

                n++;
            }
    }

    /**
     * Draws one column with its left and top at x and y: body lines first, then a separator and
     * the note lines at the bottom. Each line is cut into runs at spaces and style changes and
     * passed to drawPartItem, with the paint switched once per run.
     */
    final protected void drawColumn(Canvas canvas, int x, int y, int compact1, int height, final OnePage page) {
        if (!AlApp.ourInstance.lockBook(false))
            return;

        try {
            format = AlApp.ourInstance.getBookFormat();
            if (format != null) {
                AlFont.modifyPaint(textPaint, -1, 0, fontParam, true);
                old_style = 0;
                int j;
                boolean notesStarted = false;
                int cnt = page.countItems;

                // In slide layouts the line that did not fit is drawn too when it starts after the
                // page end, so the animation shows it moving in.
                if (CustomAnimate.needASSlideCalc())
                    if (page.items.get(page.countItems) != null) {
                        if (page.items.get(page.countItems).count > 0 && page.items.get(page.countItems).pos[0] >= page.end_position0) {
                            if ((!ProfileManager.classicFirstLetter) || page.items.get(page.countItems).isEnd || (page.items.get(page.countItems).style[0] & 0x800000000L) == 0) {
                                cnt += 1;
                            }
                        }
                    }

                int yy = y + page.topMarg;
                for (int i = 0; i < 2; i++)
                    for (j = 0; j < cnt; j++) {
                        final OneItem item = page.items.get(j);
                        if (i == 0) {
                            if (item.isNote)
                                continue;
                        } else {
                            if (!item.isNote)
                                continue;
                            if (!notesStarted) {
                                notesStarted = true;
                                yy += page.pageHeight - page.textHeight - page.topMarg + page.notesShift;
                                linePaint.setColor(ProfileManager.getColor((int) ((style_notes & 0x1f000000000L) >> 36), true));
                                canvas.drawLine(x + 7, yy + 1, item.allWidth * 3 / 4 + x, yy + 1, linePaint);
                            }
                        }

                        // Text starts on a whole pixel after the line's indents.
                        float xd = (int)(x + item.isLeft + item.isRed + 0.5f);
                        int yd = yy + item.height + item.base_line_up;

                        if (item.count > 0) {

                            // The first line of a list item gets a bullet drawn redList to the
                            // left of its text.
                            if (item.isStart && (item.justify & 0x200000000L) == 0)
                            if ((item.style[0] & 0xf000000000000000L) != 0 ) {
                                int rt = (int) ((item.style[0] >> 60) & 0xf);

                                long l = item.style[0] & ~0x3ffL;
                                AlFont.modifyPaint(textPaint, old_style, l, fontParam, true);
                                old_style = l;

                                switch(rt) {
                                    case 1:
                                    case 4:
                                    case 7:
                                    case 10:
                                    case 13:
                                        arrCalc[0] = '\u2022';
                                        break;
                                    case 2:
                                    case 5:
                                    case 8:
                                    case 11:
                                    case 14:
                                        arrCalc[0] = '\u2022';
                                        break;
                                    case 3:
                                    case 6:
                                    case 9:
                                    case 12:
                                    case 15:
                                        arrCalc[0] = '\u2022';
                                        break;
                                }

                                canvas.drawText(arrCalc, 0, 1, xd - redList, yd, textPaint);
                            }
                            int begin = 0, end = 0;
                            int k = 0;
                            // Spaces are not drawn as text; underline and highlight are continued
                            // across a space when the symbol after it carries them too, so
                            // underlined or marked words join up.
                            while(k < item.count) {
                                if (item.text[k] == ' ') {
                                    if (end >= begin)
                                        xd = drawPartItem(begin, end, old_style, canvas, xd, yd, item, page);
                                    if ((old_style & 0x24L) != 0 && k + 1 < item.count && (item.style[k+1] & 0x24L) != 0) {
                                        linePaint.setColor(textPaint.getColor());
                                        canvas.drawLine(xd, yd + 2, xd + item.width[k] + 1, yd + 2, linePaint);
                                    }
                                    if ((old_style & 0x81000L) != 0 && k + 1 < item.count && (item.style[k+1] & 0x81000L) != 0) {
                                        if ((old_style & 0x81000L) == 0x81000L) {
                                            linePaint.setColor(0x60000000 | ((ProfileManager.getColor(10, false) ^ ProfileManager.getColor(9, false)) & 0xffffff));
                                        } else
                                        if ((old_style & 0x80000L) != 0) {
                                            linePaint.setColor(ProfileManager.getColor(10, false));
                                        } else
                                            linePaint.setColor(ProfileManager.getColor(9, false));

                                        canvas.drawRect(xd, yd-item.base_line_up, xd + item.width[k], yd + item.base_line_down, linePaint);
                                    }

                                    xd += item.width[k];
                                    begin = k + 1;
                                } else
                                if ((item.style[k] & 0x1c01f8f788197fL) != (old_style & 0x1c01f8f788197fL)) {
                                    // Runs end where drawing bits change; a one-symbol run is
                                    // drawn unless it is at index 0 or a space.
                                    if (end > begin) {
                                        xd = drawPartItem(begin, end, old_style, canvas, xd, yd, item, page);
                                    } else
                                    if (end == begin) {
                                        if (k != 0 && item.text[begin] != ' ' ) {
                                            xd = drawPartItem(begin, end, old_style, canvas, xd, yd, item, page);
                                        }
                                    }

                                    AlFont.modifyPaint(textPaint, old_style, item.style[k], fontParam, true);
                                    old_style = item.style[k];
                                    begin = k;
                                }
                                end = k++;
                            }

                            if (end >= begin)
                                drawPartItem(begin, end, old_style, canvas, xd, yd, item, page);
                        }
                        yy = yd + item.base_line_down + item.interline;
                    }
            }

                    // In touch selection mode, handles are drawn at the spots drawPartItem packed
                    // into selectStart and selectEnd.
                    if (AlApp.SCREEN_MODE == 2 && AlApp.is_touch) {
                        if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x800) != 0) {
                            if (page.selectStart != -1) {
                                if (selectMarker == null)
                                    selectMarker = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.text_select_handle_middle);
                                if (selectMarker != null)
                                    canvas.drawBitmap(selectMarker, (page.selectStart & 0xffff) - selectMarker.getWidth() / 2, (page.selectStart & 0xffff0000) >> 16, null);
                            }

                            if (page.selectEnd != -1) {
                                if (selectMarker == null)
                                    selectMarker = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.text_select_handle_middle);
                                if (selectMarker != null)
                                    canvas.drawBitmap(selectMarker, (page.selectEnd & 0xffff) - selectMarker.getWidth() / 2, (page.selectEnd & 0xffff0000) >> 16, null);
                            }
                        }
                    }
        } finally {
            if (is_need_gc) {
                is_need_gc = false;
                System.gc();
            }

            format = null;
            AlApp.ourInstance.unlockBook();
        }
    }

    /**
     * Returns a decoded bitmap from a two-slot cache keyed by image, name and scale. scale is the
     * number of halvings, e.g. 2 decodes at a quarter of each side; with picture_need_tune on
     * newer APIs one halving less is decoded and the result is scaled down when drawn.
     */
    private final Bitmap getStoredImage(String name, int scale, AlImage ais) {
        if (scale != 0 && picture_need_tune && AlApp.IS_API >= 11) scale--;

        if (stored_image[stored_image_active].ais != null && stored_image[stored_image_active].ais.equals(ais) && stored_image[stored_image_active].name != null && stored_image[stored_image_active].name.equalsIgnoreCase(name)
                && stored_image[stored_image_active].scale == scale && stored_image[stored_image_active].image != null)
            return stored_image[stored_image_active].image;

        // On API 11 and up the other slot is tried too, and the next decode replaces the slot used
        // less recently.
        if (AlApp.IS_API >= 11) {
            stored_image_active = 1 - stored_image_active;

            if (stored_image[stored_image_active].ais != null && stored_image[stored_image_active].ais.equals(ais) && stored_image[stored_image_active].name != null && stored_image[stored_image_active].name.equalsIgnoreCase(name)
                    && stored_image[stored_image_active].scale == scale && stored_image[stored_image_active].image != null)
                return stored_image[stored_image_active].image;
        }

        boolean mem = false;

        // The bitmap being replaced is recycled first, and a large one triggers System.gc before
        // the next decode.
        if (stored_image[stored_image_active].image != null) {
            mem = (stored_image[stored_image_active].image.getHeight() > 100) && (stored_image[stored_image_active].image.getWidth() > 100);
            stored_image[stored_image_active].image.recycle();
            stored_image[stored_image_active].image = null;
            if (mem) System.gc();
        }

        try {

            InputStream fin = null;
            boolean ready = false;

            if (ais.isReadyStream()) {
                ready = true;
            } else {
                switch (ais.iType & 0xff00) {
                    case 256:
                        fin = new MIMEInputStream(format, ais.positionS, ais.positionE);
                        break;
                    case 512:
                        fin = new MEMOInputStream(format, ais.positionS, ais.positionE);
                        break;
                    case 1024:
                        fin = new HEXInputStream(format, ais.positionS, ais.positionE);
                        break;
                    case 4096:
                        fin = new BINInputStream(format, ais.positionS, ais.positionE);
                        break;

                }
            }

            if (fin != null || ready) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // On device type 0, JPEG and BMP (types 1 and 2) decode without alpha and other
                // types with ARGB_4444, both raised to ARGB_8888 by bit 0x4000 of the image
                // preference.
                if (AlApp.isDevice0() == 0) {
                    switch (ais.iType & 0xff) {
                        case 1:
                        case 2:
                            options.inPreferredConfig = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                            break;
                        default:
                            options.inPreferredConfig = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
                            break;
                    }
                } else {
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                }
                options.inDither = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0;
                options.inPurgeable = false;
                options.inInputShareable = false;

                if (scale != 0)
                    options.inSampleSize = 1 << scale;

                stored_image[stored_image_active].ais = ais;
                stored_image[stored_image_active].name = name;
                stored_image[stored_image_active].scale = scale;

                if (ready) {
                    stored_image[stored_image_active].image = BitmapFactory.decodeByteArray(ais.image_data, 0, ais.image_data.length, options);
                } else if ((ais.iType & 0xff00) != 512)
                    stored_image[stored_image_active].image = BitmapFactory.decodeStream(fin, null, options);
                else
                    stored_image[stored_image_active].image = BitmapFactory.decodeByteArray(((MEMOInputStream) fin).mem, 0, ((MEMOInputStream) fin).memsz, options);
            }

            return stored_image[stored_image_active].image;
        } catch (Exception e) {
            Log.e("open image error", Integer.toString(ais.positionS));
            return null;
        }
    }

    /**
     * Sets bit 0x80000 on body symbols inside the selection when either end of it falls on this
     * page, and bit 0x1000 on symbols inside each active marker overlapping the page; drawPartItem
     * paints backgrounds from these bits.
     */
    private final static void markPage(OnePage dp) {
        if (AlApp.fMark0.startPos != -1 && ((AlApp.fMark0.startPos >= dp.start_position0
                && AlApp.fMark0.startPos < dp.end_position0) || (AlApp.fMark0.stopPos >= dp.start_position0 && AlApp.fMark0.stopPos < dp.end_position0))) {

            for (int k = 0; k < dp.countItems; k++) {
                OneItem oi = dp.items.get(k);
                int cnt = oi.count;
                if (oi.isNote || cnt == 0) continue;

                for (int i = 0; i < oi.count; i++) {

                    if (oi.pos[i] >= AlApp.fMark0.startPos && oi.pos[i] <= AlApp.fMark0.stopPos) {
                        oi.style[i] |= 0x80000L;
                    }
                }

            }
        }

        if (AlApp.fMark2.size() > 0) {
            int si = AlApp.fMark2.size();
            int tc = dp.countItems;

            for (int s = 0; s < si; s++) {
                AlMarker fmi = AlApp.fMark2.get(s);

                if (fmi.active && fmi.startPos <= dp.end_position0 && fmi.stopPos >= dp.start_position0)
                    for (int k = 0; k < tc; k++) {
                        OneItem oi = dp.items.get(k);
                        int cnt = oi.count;
                        if (oi.isNote || cnt == 0) continue;

                        for (int i = 0; i < cnt; i++) {

                            if (oi.pos[i] >= fmi.startPos && oi.pos[i] <= fmi.stopPos) {
                                oi.style[i] |= 0x1000L;
                            }

                        }

                    }

            }

        }
    }

    /**
     * Draws symbols cpi to cpf of a line as one run in style style_flags, starting at x0 on
     * baseline y0_up, and returns the x after the run rounded to a whole pixel. In selection mode
     * it also records the handle spots.
     */
    protected final float drawPartItem(int cpi, int cpf, long style_flags, Canvas canvas,
                                       float x0, int y0_up, final OneItem dot, OnePage dp) {
        int y0 = y0_up;
        final char[] txt = dot.text;
        final int[] pos = dot.pos;
        final float[] what = dot.width;

        float x = x0;
        // shift the baseline of an enlarged first letter
        if (ProfileManager.classicFirstLetter && ((style_flags & 0x800000000L) != 0)) {
            // A classic first letter is drawn lower so its top lines up with the first line's top.
            y0 += (fontParam.base_ascent - (fontParam.height - fontParam.def_line_down)) - interFI0[10];
        }

        // Image runs are drawn picture by picture, underlined when linked.
        if ((style_flags & 0x800L) != 0) {
            is_need_gc = true;
            for (int k = cpi; k <= cpf; k++) {
                drawImage(canvas, dot.pos[k], dot.style[k], dot.width[k], (int) x, y0);

                if ((dot.style[k] & 4L) != 0) {
                    linePaint.setColor(ProfileManager.getColor(3, false));
                    canvas.drawLine(x, y0 + 2, x + what[k] + 1, y0 + 2, linePaint);
                }
                x += dot.width[k];

                if (AlApp.SCREEN_MODE == 2) {
                    if ((pos[cpi] == AlApp.fMark0.startPos)) {
                        dp.selectStart = ((int) (x - what[k])) | (y0 << 16);
                    }
                    if ((pos[cpf] == AlApp.fMark0.stopPos)) {
                        dp.selectEnd = ((int) x) | (y0 << 16);
                    }
                }
            }

            return (int) (x + 0.5f);
        }

        // Marked symbols get a background: the XOR of colors 10 and 9 at partial alpha when both
        // bits are set, color 10 for the selection and color 9 for a marker.
        long draw_type = (style_flags & 0x81000L);
        if (draw_type != 0) {
            float xc = x;
            if (draw_type == 0x81000L) {
                int colorPressedLink = (ProfileManager.getColor(10, false) ^ ProfileManager.getColor(9, false)) & 0xffffff;
                linePaint.setColor(0x60000000 | colorPressedLink);
            } else if ((style_flags & 0x80000L) != 0) {
                linePaint.setColor(ProfileManager.getColor(10, false));
            } else {
                linePaint.setColor(ProfileManager.getColor(9, false));
            }

            float x_rh = xc;
            for (int k = cpi; k <= cpf; k++) {
                xc += dot.width[k];

                if (AlApp.SCREEN_MODE == 2)
                    if (dot.pos[k] == AlApp.fMark0.stopPos)
                        dp.selectEnd = ((int) xc) | (y0 << 16);
            }
            if (AlApp.SCREEN_MODE == 2 && dot.pos[cpi] == AlApp.fMark0.startPos)
                dp.selectStart = ((int) x_rh) | (y0 << 16);

            canvas.drawRect(x_rh, y0_up - dot.base_line_up, xc, y0 + dot.base_line_down, linePaint);
        }

        // Bit 0x10 lowers the run by half the descent and bit 8 raises it by half the ascent.
        if ((style_flags & 0x10L) != 0) {
            y0 += fontParam.base_line_down / 2;
        } else if ((style_flags & 8L) != 0) {
            y0 -= fontParam.base_line_up / 2;
        }

        if ((style_flags & 0x24L) != 0) {
            float xc = x;
            for (int k = cpi; k <= cpf; k++) {
                xc += what[k];
            }
            linePaint.setColor(textPaint.getColor());

            canvas.drawLine(x, (y0 + 2), xc + 1, (y0 + 2), linePaint);
        }

        // Outlined text is drawn twice, stroked at 3 px times density per level and then filled
        // with color 1; strike-through is off for the stroked pass.
        int strokeLevel = (int) ((style_flags & 0xc000000000000L) >> 50);
        // Letter-spaced runs are drawn symbol by symbol at their stored widths, because each width
        // includes an extra space.
        if ((style_flags & 0x100L) != 0) {
            for (int k = cpi; k <= cpf; k++) {
                drawArr[0] = txt[k];
                if (strokeLevel != 0) {
                    int savedColor = textPaint.getColor();
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setStrokeJoin(Paint.Join.ROUND);
                    textPaint.setStrokeMiter(10.0f);
                    textPaint.setStrokeWidth(strokeLevel * 3 * AlApp.main_metrics.density);

                    if ((style_flags & 0x40L) != 0) {
                        textPaint.setStrikeThruText(false);
                        canvas.drawText(drawArr, 0, 1, x, y0, textPaint);
                        textPaint.setStrikeThruText(true);
                    } else {
                        canvas.drawText(drawArr, 0, 1, x, y0, textPaint);
                    }
                    textPaint.setStyle(Paint.Style.FILL);

                    textPaint.setColor(ProfileManager.getColor(1, true));
                    canvas.drawText(drawArr, 0, 1, x, y0, textPaint);
                    textPaint.setColor(savedColor);
                } else {
                    canvas.drawText(drawArr, 0, 1, x, y0, textPaint);
                }
                x += what[k];
            }
        } else {
            System.arraycopy(txt, cpi, drawArr, 0, cpf - cpi + 1);

            if (strokeLevel != 0) {
                int savedColor = textPaint.getColor();
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeJoin(Paint.Join.ROUND);
                textPaint.setStrokeMiter(10.0f);
                textPaint.setStrokeWidth(strokeLevel * 3 * AlApp.main_metrics.density);
                if ((style_flags & 0x40L) != 0) {
                    textPaint.setStrikeThruText(false);

                    canvas.drawText(drawArr, 0, cpf - cpi + 1, x, y0, textPaint);
                    textPaint.setStrikeThruText(true);

                } else {
                    canvas.drawText(drawArr, 0, cpf - cpi + 1, x, y0, textPaint);
                }
                textPaint.setStyle(Paint.Style.FILL);

                textPaint.setColor(ProfileManager.getColor(1, true));
                canvas.drawText(drawArr, 0, cpf - cpi + 1, x, y0, textPaint);
                textPaint.setColor(savedColor);
            } else {
                canvas.drawText(drawArr, 0, cpf - cpi + 1, x, y0, textPaint);
            }

            for (int k = cpi; k <= cpf; k++) {
                x += what[k];
            }
        }

        return (int) (x + 0.5f);
    }

    /**
     * Sizes the image at curWord.pos[p] into imageParam and writes its halving count into style
     * bits 36-40. The first call reads only the image header and stores its size and type on the
     * AlImage. E.g. 2000x1500 into a 600x900 area halves twice to 500x375; with picture_need_tune
     * it steps back to 1000x750 and scales by 0.6 to 600x450, storing one halving.
     */
    protected final void getImageSize(OneWord curWord, int p, OnePage dp, int wstart, int pos, int prepare_flag_) {
        final long style = curWord.style[p];
        int idx = curWord.pos[p];
        AlImage ai = null;

        int free_picture_height = free_picture_height0;
        int free_picture_width = free_picture_width0;

        if (prepare_flag_ == 1) {
            // Layout mode 1 (notes) gives pictures an eighth of the column height.
            free_picture_height >>= 3;
        }

        // Stale scale and loaded bits from an earlier layout are cleared first.
        curWord.style[p] &= ~0x1f000800000L;

        String fik = format.getImageNameByPos(idx);
        if (fik != null)
            ai = format.getImageByName(fik);

        if (ai != null && (ai.iType & 0xff00) != 0xff00) {
            if (ai.needScan) {
                ai.needScan = false;

                InputStream fin = null;
                boolean ready = false;


                if (ai.isReadyStream()) {
                    ready = true;
                } else {

                    switch (ai.iType & 0xff00) {
                        case 256:
                            fin = new MIMEInputStream(format, ai.positionS, ai.positionE);
                            break;
                        case 512:
                            fin = new MEMOInputStream(format, ai.positionS, ai.positionE);
                            break;
                        case 1024:
                            fin = new HEXInputStream(format, ai.positionS, ai.positionE);
                            break;
                        case 4096:
                            fin = new BINInputStream(format, ai.positionS, ai.positionE);
                            break;
                        case 2048:
                            fin = AlApp.main_resource.openRawResource(R.drawable.im025);
                            break;
                    }

                    if (ai.isAcceptedStream(false)) {
                        if (ai.fillStream(fin)) {
                            ready = ai.isReadyStream();
                        }
                    }
                }
                if (fin != null || ready) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        if (ready) {
                            BitmapFactory.decodeByteArray(ai.image_data, 0, ai.image_data.length, options);
                        } else if ((ai.iType & 0xff00) != 512)
                            BitmapFactory.decodeStream(fin, null, options);
                        else {
                            BitmapFactory.decodeByteArray(((MEMOInputStream) fin).mem, 0, ((MEMOInputStream) fin).memsz, options);
                        }

                        if (options.outMimeType != null && !(options.outHeight == -1 || options.outWidth == -1)) {
                            imageParam.real_height = ai.height = options.outHeight;
                            imageParam.real_width = ai.width = options.outWidth;

                            curWord.style[p] |= 0x800000L;

                            int need_flag = ai.iType;
                            need_flag &= ~0xff;

                            // The low byte of iType records the format: 1 JPEG, 2 BMP, 3 PNG, 4
                            // GIF; getStoredImage and drawImage choose the bitmap config and the
                            // white backing from it.
                            if (options.outMimeType.equalsIgnoreCase("image/jpeg")) {
                                need_flag |= 1;
                            } else if (options.outMimeType.equalsIgnoreCase("image/bmp")) {
                                need_flag |= 2;
                            } else if (options.outMimeType.equalsIgnoreCase("image/gif")) {
                                need_flag |= 4;
                            } else if (options.outMimeType.equalsIgnoreCase("image/png")) {
                                need_flag |= 3;
                            }

                            ai.iType = need_flag;
                        }
                    } catch (Exception e) {
                        Log.e("read image error", Integer.toString(ai.positionS));
                    }
                }
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                {
                    if (ai.width != -1) {
                        imageParam.real_height = ai.height;
                        imageParam.real_width = ai.width;

                        curWord.style[p] |= 0x800000L;
                    }
                }
            }
        }

        if ((curWord.style[p] & 0x800000L) != 0) {
            imageParam.height = imageParam.real_height;
            imageParam.width = imageParam.real_width;

            // ch0 counts the halvings needed to fit the free area
            int ch0 = 0;
            while (imageParam.height > free_picture_height || imageParam.width > free_picture_width) {
                imageParam.height >>= 1;
                imageParam.width >>= 1;
                ch0++;
            }

            if (picture_need_tune && ((style & 0x200000000000L) != 0 || ch0 != 0)) {

                if (ch0 > 0) {
                    ch0--;
                    imageParam.height <<= 1;
                    imageParam.width <<= 1;
                }

                float k = Math.min(free_picture_height / (float) imageParam.height, free_picture_width / (float) imageParam.width);
                imageParam.height *= k;
                imageParam.width *= k;
            } else if (picture_need_tuneK != 1.f) {
                if (imageParam.height * picture_need_tuneK <= free_picture_height && imageParam.width * picture_need_tuneK <= free_picture_width) {
                    imageParam.height *= picture_need_tuneK;
                    imageParam.width *= picture_need_tuneK;

                    if (ch0 > 0) ch0--;
                    if (ch0 > 0 && picture_need_tuneK > 2)
                        ch0--;
                    if (ch0 > 0 && picture_need_tuneK > 4)
                        ch0--;
                } else if (picture_need_tune) {
                    float k = Math.min(free_picture_height / (float) imageParam.height, free_picture_width / (float) imageParam.width);

                    if (k > 1.1f) {
                        imageParam.height *= k;
                        imageParam.width *= k;

                        if (ch0 > 0) ch0--;
                        if (ch0 > 0 && k > 2)
                            ch0--;
                        if (ch0 > 0 && k > 4)
                            ch0--;
                    }
                }
            }

            // The halving count must fit in five style bits; a larger one is treated as a missing
            // image.
            if (ch0 <= 31) {
                curWord.style[p] |= ((long) ch0) << 36;

                return;
            } else {
                curWord.style[p] = curWord.style[p] & (~0x800000L);
            }
        }


        // A missing or unreadable image takes the size of the fallback bitmap.
        imageParam.height = noimage.getHeight();
        imageParam.width = noimage.getWidth();

    }

    /**
     * Draws the image at position i with its bottom on y, scaled to the laid-out width wi; on any
     * failure it draws the fallback bitmap instead.
     */
    protected final void drawImage(Canvas canvas, final int i, final long style, final float wi, final int x, final int y) {
        AlImage ai = null;
        String fik = null;
        boolean founded = false;
        int idx = i;
        int ch0 = (int) ((style & 0x1f000000000L) >> 36);

        if ((style & 0x800000L) == 0x800000L) {
            fik = format.getImageNameByPos(idx);
            if (fik != null) ai = format.getImageByName(fik);

            if (ai != null) {
                Bitmap bm = getStoredImage(fik, ch0, ai);
                if (bm != null) {
                    int h = ai.height;
                    int w = ai.width;
                    // Undoing the halvings gives the decoded size, which is scaled to wi unless
                    // within about one percent of it.
                    while (ch0 > 0) {
                        ch0--;
                        h >>= 1;
                        w >>= 1;
                    }
                    float k = wi / (float) w;

                    if (k <= 1.01f && k >= 0.999f) {
                    } else {
                        w = (int) (k * (float) w);
                        h = (int) (k * (float) h);
                    }

                    rImageDst.left = x;
                    rImageDst.top = y - h;
                    rImageDst.right = x + w;
                    rImageDst.bottom = y;

                    // Types other than JPEG and BMP get a white backing unless transparent images
                    // are enabled.
                    switch (ai.iType & 0xff) {
                        case 1:
                        case 2:
                            break;
                        default:
                            if (!ProfileManager.isTransparentImage()) {
                                linePaint.setColor(0xffffffff);
                                canvas.drawRect(rImageDst, linePaint);
                            }
                            break;
                    }

                    canvas.drawBitmap(bm, null, rImageDst, imagePaint);

                    if ((style & 0x80000L) != 0) {
                        linePaint.setColor(ProfileManager.getColor(10, false));
                        canvas.drawRect(rImageDst, linePaint);
                    }

                    founded = true;
                }
            }
        }

        if (!founded) {
            imageParam.real_height = noimage.getHeight();
            imageParam.real_width = noimage.getWidth();

            canvas.drawBitmap(noimage, x, y - imageParam.real_height, textPaint);
        }
    }

	/**
	 * Finishes a laid-out column: restores space held after split words, moves lines beside a
	 * first letter, justifies or aligns each line once, lets punctuation hang into the margins by
	 * leftMargin and collum, and spreads leftover height between paragraphs.
	 */
	private static final void prepareColumn(OnePage page, AlFontParameters fontParam, int leftMargin, int collum, boolean chinese) {

		int cnt = page.countItems;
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
			if (oit.isPrepare) continue;

			oit.isPrepare = true;
			int sz = oit.count;

			if (oit.spaceAfterHyph0 != 0)
			{
				oit.textWidth -= oit.spaceAfterHyph0;
				oit.spaceAfterHyph0 = 0;
			}

			// A line beside a first letter had its height lowered; the first letter's line gives
			// up that height below and this line takes it back above.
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
				// Symbols of code 32 and up are counted as visible, and symbols of code 3
				// separately.
				if (oit.text[k] >= 32) symCount++;
				if (oit.text[k] == 3) cntHiphn++;
			}

			// A line of one code-3 symbol plus an inserted hyphen loses the hyphen; such a line is
			// centered with its indents removed and, when it is the only line, moved down by half
			// the free height. Beside a first letter it is only clipped to the line width.
			if (cntHiphn > 0) {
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
						if (oit.width[0] > oit.allWidth) {
							oit.width[0] = oit.allWidth;
							oit.textWidth = oit.allWidth;
						}
					} else {
						oit.justify = 12884901888L;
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

			// When the space factor is not 1, each space widens to width divided by the factor but
			// by no more than an even share of the free space; e.g. 10 px spaces with factor 0.5
			// may grow by 10 px each.
			if (ProfileManager.getFontSpace(0) != 1.0f && (oit.isEnd || oit.justify != 0 || !PrefManager.getScreenFlag(0x10000))) {
				int cntSpace = 0;
				for (k=0;k<sz;k++) if (oit.text[k] == ' ' && (oit.style[k] & 0x7000000L) == 0) cntSpace++;

				if (cntSpace != 0) {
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
			// A centered line whose first symbol has both bits of 0x420000000000 (the decimal
			// constant), with at least two spaces and not ending the paragraph, is justified
			// instead.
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

			// The numbers equal 0x100000000, 0x200000000 and 0x300000000, the alignment values of
			// initOneItem; a left-aligned line with Arabic text becomes right-aligned.
			if (sure_arabic && oit.justify == 4294967296L) oit.justify = 8589934592L;

			if (oit.justify == 0)
			{
				if (oit.count > 0 && ((oit.style[0] >> 60) & 0xf) == 0) {
					switch (Character.getType(oit.text[0])) {
						case 21:
						case 29:
							// Character types 21 and 29 are opening and initial-quote punctuation,
							// which may hang left into the margin.
							oit.allWidth += leftMargin;
							oit.isLeft -= leftMargin;
							break;
					}
				}

				// Spaces are stretched to the full line only when screen flag 0x10000 is on or the
				// line was forced to justify; last lines keep their natural spacing.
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
								if (oit.text[k] == ' ' || (AlSymbols.isChineze(oit.text[k]) && k != sz - 1 && !AlSymbols.isLetter(oit.text[k]))) iresOrig++;
							}
						} else for (k=0;k<sz;k++) if (oit.text[k] == ' ') iresOrig++;

						if (iresOrig > 0) {

							// A line ending in a dash, closing punctuation, listed punctuation or
							// a final quote counts as collum shorter, so the stretched text makes
							// that symbol hang into the right margin.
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

							// Free pixels are shared among gaps by dividing what is left by the
							// gaps left, e.g. 23 px over 4 spaces gives 5, 6, 6 and 6.
							ires = (int)((oit.allWidth-oit.textWidth));

							for (k=0;k<sz;k++)
							{
								if (oit.text[k] == ' ')
								{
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
									if (k == 0 || (oit.style[k-1]&0x10000000000000L) == 0) {
										oit.style[k] |= 0x10000000000000L;
									}
								}
							}

							if (sure_arabic && oit.isStart) oit.isLeft -= oit.isRed;
						} else {
							// Chinese lines without spaces spread the free width over their
							// Chinese symbols.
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
				// Centered lines move right by half the free width.
				int fIncr = ((int)((oit.allWidth-oit.textWidth))) >> 1;
				oit.isLeft += fIncr;
			}
			else if (oit.justify == 8589934592L)
			{
				// Right-aligned lines move right by the free width, with trailing punctuation
				// hanging out by collum.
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
				oit.isLeft += ires;
			}
		}
		// For slide layouts the free height is kept as overhead when a line is left over;
		// otherwise, with screen flag 0x20000, top_margin set and no notes, small leftover height
		// is spread over the page.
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
			// Leftover height, less the last body line's negative interline, is spread only when
			// it is at most about one line.
			int hh = page.pageHeight - page.textHeight;
			int lIn = 0;
			for (int i = 1; i < cnt; i++) {
				OneItem onc = page.items.get(i);
				if (!onc.isNote && onc.count > 0) lIn = onc.interline;
			}
			if (lIn < 0) hh += lIn;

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

				// Step per paragraph grows with screen density, from 2 px to 6 px at 640 dpi and
				// above.
				int onestep = 2;
				if (AlApp.main_metrics.densityDpi >= 240) onestep++;
				if (AlApp.main_metrics.densityDpi >= 320) onestep++;
				if (AlApp.main_metrics.densityDpi >= 480) onestep++;
				if (AlApp.main_metrics.densityDpi >= 640) onestep++;

				// Picks the largest step that all plain paragraph starts can take within the
				// leftover, e.g. 4 starts and 15 px with step 4 give 3 px each and leave 3 px.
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
					// What is left is shared evenly among paragraph starts with bit 0x6000, each
					// taking the remainder divided by the starts still left.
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

			// Half of what remains moves the text down from the top, keeping it centered, when it
			// is at most half a line.
			int hhh = (hh >> 1) ;
			if (hhh <= (fontParam.height >> 1)) page.topMarg = hhh;
		}

	}

}//calcVisual
