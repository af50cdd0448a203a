package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.reader.implement.R;
import java.util.ArrayList;

public class calcVisual {
    private AlFormats format;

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


    final public static int COMMAND_NEXTSTACK = 0x000e;
    final public static int COMMAND_PREVSTACK = 0x000f;
    final public static int COMMAND_AFTERFIND = 0x0010;

    /**
     * Private, so it is used only within this class and is not part of the public command set.
     */
    final private static int COMMAND_PREVLINENEW = 0x0011;

    /**
     * These values are the last argument of getLinkFromColumn: getIsLink passes 0, getIsImage 1,
     * getIsWord 2 and getIsText 3.
     */
    final public static int FIND_LINK = 0;
    final public static int FIND_IMAGE = 1;
    final public static int FIND_WORD = 2;
    final public static int FIND_TEXT = 3;

    private static final char CHAR4CALC_STD = 'a';
    private static final char CHAR4CALC_ARA = 0;

    final private static int CALC_MODE_NORMAL = 0x0000;
    final private static int CALC_MODE_NOTES = 0x0001;
    final private static int CALC_MODE_PREV = 0x0002;
    final private static int CALC_MODE_PREVLINE = 0x0003;

    final private static int MIN_ITEM_HEIGHT = 5;

    private static final int BREAK_HEIGHT = 0x2b67;
    final private static int FLAG_WORD_NONE = 0x0000;
    final public static int FLAG_WORD_DOHYPH = 0x0001;
    private static final int FLAG_WORD_NOINSERTALL = 0x0002;

    final public static int MODE_BOOK = 0x0000;
    final public static int MODE_DICT = 0x0001;

    private static final int INTER_TEXT = 8;
    private static final int INTER_NOTE = 9;
    private static final int INTER_FLET = 10;

    private static int countDrawing;
    private static final boolean fl_contur = true;
    private static boolean fletter_colored;
    private static long fletter_mask0;
    private static long fletter_mask1;
    private static int imageExternalNumer = 19741812;
    private static final boolean specialDBUG = false;
    private static long style_notes;
    private static long style_titlenotes;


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
        /**
         * 384 entries, two fewer than OneWord.LIMIT0, which is 386.
         */
        public int realLength = OneWord.LIMIT0-2;
        public float textWidth = 0;
        public float allWidth = 0;
        public char[] text = new char[realLength];
        public long[] style = new long[realLength];
        public int[] pos = new int [realLength];
        public float[] width = new float [realLength];

        public boolean isNote = false;
        public boolean isPrepare = false;

        public float spaceAfterHyph0 = 0;
        public int interline = 0;
    }//OneItem

    @SuppressWarnings("CanBeFinal")
    public class OneWord {
        public int need_flags = FLAG_WORD_NONE;

        /**
         * This is the capacity shared by every per-character array in OneWord and by the tmp_wl
         * and arrCalc buffers.
         */
        private static final int LIMIT0 = 384+2;

        public final int[] pos = new int [LIMIT0];
        public final int[] base_line_up = new int [LIMIT0];
        public final int[] base_line_down = new int [LIMIT0];
        public final long[] style = new long [LIMIT0];
        public final char[] text = new char[LIMIT0];
        /**
         * Hyphenation flags have two more slots than the other arrays, 388 in total.
         */
        public final byte[] hyph = new byte[LIMIT0+2];
        public final float[] width = new float [LIMIT0];

        public int complete;
        public int count;
    }//OneWord

    @SuppressWarnings("CanBeFinal")
    public class OnePage {
        public final ArrayList<OneItem> items = new ArrayList<OneItem>(0);

        public int start_position0 = -1;
        public int end_position0 = -1;
        public int countItems = 0;

        public int textHeight  = 0;
        public int pageHeight  = 0;

        public int topMarg = 0;
        public int overhead = 0;

        public int selectStart = -1;
        public int selectEnd = -1;

        public boolean notePresent = false;
        public int notesShift = 0;

        /**
         * Each page keeps its own item, separate from the items list.
         */
        public final OneItem arabicItem = new OneItem();
    }//OnePage

    private static final String testPage = "Ш .ангй";
    private int aPageSize;
    protected long[] style0;
    protected char[] text0;
    protected long[] styleNotes;
    protected char[] textNotes;

    private AlFontParameters fontParam = new AlFontParameters();
    private AlImageParameters imageParam = new AlImageParameters();

    private Paint textPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private int stored_image_active = 0;
    /**
     * Two slots, with stored_image_active selecting which one is current.
     */
    private StoredImage[] stored_image = {new StoredImage(), new StoredImage()};

    protected final OneWord tmp_word0 = new OneWord();

    protected final OneWord note_word = new OneWord();

    final OnePage page0 = new OnePage();
    final OnePage page1 = new OnePage();

    public int[] contentPlace = null;

    private Bitmap selectMarker = null;

    private int start_point = 0;
    private int width = -1;
    private int height = -1;

    private int free_picture_height0 = 1;
    private int free_picture_width0 = 1;

    private boolean picture_need_tune = true;
    private float picture_need_tuneK = 1;

    private boolean needReCalc = false;

    private int[] gammaPixels = null;

    private boolean isChinezeLocal = false;

    private int notesCounter = 0;

    private int modeBook;

    private int[] interFH_0 = new int[8];
    private int[] interFH_1 = new int[8];
    private int[] interFH_2 = new int[8];
    /**
     * Sized so that index INTER_FLET, which is 10, is valid.
     */
    private int[] interFI0 = new int[INTER_FLET+1];

    private boolean twoPage = false;

    private int marginL = 0;
    private int marginT = 0;
    private int marginR = 0;
    private int marginB = 0;

    private int u301mode = 0;
    private int vikluchL = 0;
    private int vikluchR = 0;
    private int redLine = 0;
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
    /**
     * Three canvas/bitmap pairs; btm_active selects the one that drawText shows.
     */
    public Canvas[] btmC = {null, null, null};
    public Bitmap[] btm = {null, null, null};
    public int btm_active = 0;

    protected final float[] tmp_wl = new float[OneWord.LIMIT0];
    protected final char[] arrCalc = new char[OneWord.LIMIT0];

    private long old_style = 0;
    private boolean is_need_gc = false;
    /**
     * Sized to OneItem's arrays, so a full item fits.
     */
    private final char[] drawArr = new char[OneWord.LIMIT0-2];
    private final Rect rImageDst = new Rect();

    public calcVisual(int modeBook) {
        this.modeBook = modeBook;

        // Each page starts with one item so that items.get(0) is valid before any layout.
        page0.items.add(new OneItem());
        page1.items.add(new OneItem());

        textPaint.setTextSize(10.0f);

        linePaint.setAntiAlias(false);
        linePaint.setStrokeWidth(0);

        imagePaint.setDither(false);
        imagePaint.setAntiAlias(false);

        // The bitmap is static and decoded only once, then shared by every instance.
        if (noimage == null)
            noimage = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.noimage);

        // The first slot of the measuring buffer holds CHAR4CALC_STD.
        arrCalc[0] = CHAR4CALC_STD;
    }

    public final int getStandartItemHeight() {
        return fontParam.height;
    }

    public final int getStartPoint() {
        return start_point;
    }

    /**
     * With no laid-out items, the end equals the start. In two-page mode the end is taken from the
     * second column.
     */
    public final int getEndPoint() {
        if (page0.countItems > 0)
            return twoPage ? page1.end_position0: page0.end_position0;
        else
            return start_point;
    }

    public final boolean getIsImage(AlLinkPressed lp, int x, int y, int sh) {
        AlLinkPressed.clearLink(lp);

        // If the book lock is not obtained, nothing is looked up and lp stays cleared. Once the
        // lock is taken, the finally block releases it on every return path.
        if (!AlApp.ourInstance.lockBook(false))
            return false;

        try {
            if (modeBook == MODE_BOOK) {
                // In book mode the format is fetched again on each call and stays null unless
                // isBookOpened() reports 2. In other modes the field keeps whatever value it
                // already holds.
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2)
                    format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;

            if (!twoPage) {
                // Image hits are tested only at zero shift, with no second pass using sh.
                if (getLinkFromColumn(lp, marginL, marginT, width-marginR, height - marginB, page0, x, y, 0, 1))
                    return true;
            } else {
                // In two-page mode each half of the width is a column with mirrored margins. For
                // width 1000, marginL 20 and marginR 30, the left column spans 20..470 and the
                // right column spans 530..980.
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

            // pos and res are filled in before the lookup. When no link name exists the method
            // returns false, but lp still carries them.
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

            // All columns are tried at zero shift before any column is tried with sh. A direct hit
            // in either column therefore wins over a shifted hit, and the first match returns.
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

            // res 1 is set before the lookup. It becomes 5 only when a non-empty word is found,
            // and a null or empty word returns false.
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
     * The command is applied first so the active buffer is current before it is copied to the
     * screen. Nothing is drawn while the active canvas is null.
     */
    public final void drawText(AlView aView, Canvas appCanvas) {
        setRecalc(aView, COMMAND_NONE, -1);
        if (btmC[btm_active] != null) {
            appCanvas.drawBitmap(btm[btm_active], 0, 0, null);
        }
    }

    /**
     * Marks the first word on screen. Note items are skipped, page0 is scanned before page1, and
     * page1 is used only in two-page mode when page0 has no letter.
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
            // The marker is set only when a word is resolved at that position. Otherwise it
            // remains cleared from the start of the method.
            if (getPosWord(AlApp.linkPressed, posNew)) {
                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
            }
        }
    }

    /**
     * This mirrors selectFirstWord: the scan starts from the last item of page1 and falls back to
     * page0. If no letter is found, the marker stays cleared.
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
     * Moves the selection end back to the last letter that lies before the start of the word
     * containing stopPos. Page1 is scanned before page0, both from the end.
     */
    public void selTextEndDec() {
        int stopPos = AlApp.fMark0.stopPos ;
        AlLinkPressed.clearLink(AlApp.linkPressed);
        // If no word is found at stopPos, the search bound stays at stopPos itself.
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

        // If no earlier letter exists on the visible pages, the selection is left unchanged.
        if (posNew == -1)
            return;

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, posNew)) {
            // The new end is clamped to the end of its own word. It is kept only while it stays
            // past startPos, so the selection never shrinks to empty or reverses.
            posNew = Math.min(AlApp.linkPressed.word_end0, posNew);
            if (posNew > AlApp.fMark0.startPos)
                AlApp.fMark0.stopPos = posNew;
        }
    } // selTextEndDec

    private class listLink { int start = -1; int end = -1;}

    /**
     * A link may run across several items and from page0 into page1, because saved carries over
     * between items and columns. An end marker with no open start adds nothing, and a start that
     * is still open after the last item is dropped.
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
        // This uses the same link start and link end style bits as the page0 loop. saved is not
        // reset here, so a link opened at the bottom of page0 can close in page1.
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

}//calcVisual
