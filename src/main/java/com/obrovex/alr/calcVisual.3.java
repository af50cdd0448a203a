package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlMarker;
import java.util.ArrayList;

public class calcVisual {

    public int[] contentPlace = null;
    private int[] gammaPixels = null;


    private int notesCounter = 0;

    private AlFontParameters fontParam = new AlFontParameters();

    /**
     * One laid-out line. text, style, pos and width are parallel arrays with capacity realLength
     * (384), and count entries are in use.
     */
    public class OneItem {
        public int start_pos = 0;
        public boolean needHeihtImage0 = true;
        public int cntImage = 0;
        public boolean isEnd = false;
        public boolean isStart = false;
        public float isRed = 0.0f;
        public float isLeft = 0.0f;
        public float isRight = 0.0f;
        public int height = 0;
        public int base_line_up = 0;
        public int base_line_down = 0;
        public long justify = 0;
        public int count = 0;

        public int realLength = 384;
        public float textWidth = 0;
        public float allWidth = 0;
        public char [] text = new char[384];
        public long [] style = new long[384];
        public int [] pos = new int[384];
        public float [] width = new float[384];


        public boolean isNote = false;
        public boolean isPrepare = false;
        public float spaceAfterHyph0 = 0;
        public int interline = 0;
    }

    /**
     * One column of laid-out lines. items can hold more entries than countItems, and the entry at
     * countItems is read as well.
     */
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

    final OnePage page0 = new OnePage();
    final OnePage page1 = new OnePage();
    public Canvas[] btmC = new Canvas[] {null, null, null};
    public Bitmap[] btm = new Bitmap[] {null, null, null};
    public int btm_active = 0;


    private int start_point = 0;

    private int width = -1;
    private int height = -1;
    private boolean needReCalc = false;

    private boolean twoPage = false;
    private int marginL = 0;
    private int marginT = 0;
    private int marginR = 0;
    private int marginB = 0;
    private int vikluchL = 0, vikluchR = 0;
    private boolean isChinezeLocal = false;
    private int modeBook;

    private AlFormats format;

    private boolean keepOneItem = true;

    private int btmW = 0;
    private int btmH = 0;


    // vers selects the recalculation mode; for modes 3 and 5 posRecalcView is a line count
    public final boolean setRecalc(final AlView view, int vers, int posRecalcView) {
        // Returns false when the view has zero size, the book lock is not taken, no format is
        // available, or there is nothing to recalculate. Otherwise it returns true once the pages
        // are laid out, even if the book end stopped the move.
        final int WCHECK = view.getWidth();
        final int HCHECK = view.getHeight();
        boolean ret = true;

        int drCount;
        // A move of more than one line back becomes mode 17 and is handled by the previous-page
        // code, so mode 5 itself only ever moves one line. posRecalcView is then cleared so it is
        // not taken as a position.
        if (vers == 5) {
            if (posRecalcView > 1)
                vers = 17;
            drCount = posRecalcView;
            posRecalcView = -1;
        } else if (vers == 3) {
            // Mode 3 always moves at least one line.
            if (posRecalcView < 1)
                posRecalcView = 1;
            drCount = posRecalcView;
            posRecalcView = -1;
        } else {
            drCount = 0;
        }

        // A size change, mode 8, or a bitmap smaller than the previous view size rereads the
        // options. It then forces a full recalculation in mode 1 at the current position.
        if (WCHECK != width || HCHECK != height || vers == 8 || btmW < width || btmH < height) {
            width = WCHECK;
            height = HCHECK;
            try {
                AlApp.main_activity.setKeepScreen0(AlApp.main_activity.isNeedKeepBacklight());
            } catch (Exception e) {
                e.printStackTrace();
            }
            CustomAnimate.stopAS0();

            if (width == 0 || height == 0) {
                page0.countItems = 0; page1.countItems = 0;
                return false;
            }

            AlStack.clearPrevPosition();
            readAllOptions(view);
            needReCalc = true;
            vers = 1;
        }


        // Also reached when the size did not change but is still zero.
        if (width == 0 || height == 0) {
            page0.countItems = 0; page1.countItems = 0;
            return false;
        }

        // A requested position that differs from the current start forces a recalculation, even in
        // mode 0.
        if (posRecalcView != -1 && posRecalcView != start_point)
            needReCalc = true;

        if (!needReCalc && vers == 0)
            return false;

        if (AlApp.ourInstance.lockBook(false)) {
            try {
                // Only mode 0 fetches the format again from the app. Every other mode keeps the
                // format held from before.
                if (modeBook == 0) {
                    format = null;
                    format = AlApp.ourInstance.getBookFormat();
                }

                if (format == null) {
                    page0.countItems = 0; page1.countItems = 0;
                    if (btmC[btm_active] != null) {
                        btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);
                    }
                    AlApp.ourInstance.unlockBook();
                    return false;
                }

                contentPlace = format.getContentPoint();

                // A start of -1 is treated as the start of the book.
                if (start_point == -1)
                    start_point = 0;

                int limit_point = 0;
                switch (vers) {
                    case 2: { // next page
                        if (CustomAnimate.isSmooth()) CustomAnimate.getPrevPoint(page0);
                        AlMarker.clear(AlApp.fMark0);
                        int position00 = start_point;
                        if (page0.countItems > 0 && format.getSize() <= (twoPage ? page1 : page0).end_position0)
                            break;

                        if (keepOneItem && !CustomAnimate.needASSlideCalc()) {
                            if (twoPage) {
                                // The item at index countItems is read as the line after the last
                                // shown one. Unless its style has bit 0x400, the next page
                                // restarts at the last non-note line of this page, so that line is
                                // shown again. Index 0 is never chosen.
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
                        // If the overlap search left the start unchanged, jump to the page end so
                        // a forward move always makes progress.
                        if (start_point == position00 && page0.countItems > 0)
                            start_point = (twoPage ? page1 : page0).end_position0;

                        AlStack.fixPosition(start_point);
                        standartCalc(true);
                        // History receives the old start only after a real move, and not while a
                        // slide animation is being calculated.
                        if (start_point != position00 && !CustomAnimate.needASSlideCalc())
                            AlStack.savePrevPosition(start_point, position00);
                        break;
                    }
                    case 3: { // next lines
                        if (page0.countItems > 0 && format.getSize() <= (twoPage ? page1 : page0).end_position0)
                            break;

                        int newp = -1;
                        // Counts drCount non-note lines starting from the second line. With
                        // drCount 2 the new start is the second non-note line after the first. If
                        // there is no such line, the page end is used.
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
                    // Mode 9 starts from the end of the book, and mode 17 keeps the old start as a
                    // limit. Both then share the previous-page code of mode 4.
                    case 9:
                        start_point = format.getSize(); // no break!!!
                    case 17:
                        limit_point = start_point; // no break!!!
                    case 4:
                        AlMarker.clear(AlApp.fMark0);
                        if (start_point != 0) { // Recalc prev page
                            int predpp = -1;
                            if (vers == 4)
                                predpp = AlStack.getPrevPosition(start_point);

                            if (predpp != -1) {
                                start_point = predpp;
                            } else {
                                // Moving the start to the second non-note line makes the previous
                                // page end with the current first line, so one line overlaps.
                                if (keepOneItem && vers == 4 && (page0.items.get(0).style[0] & 0x400L) == 0) {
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
                                    // Two columns cover two page heights, so the start is stepped
                                    // back twice. Mode 17 goes back only one column because it
                                    // then picks the lines itself.
                                    start_point = calcPrevStartPoint((width >> 1) - marginR - marginL,
                                            height - marginB - marginT, page0, start_point);
                                    if (vers != 17) {
                                        start_point = calcPrevStartPoint((width >> 1) - marginR - marginL,
                                                height - marginB - marginT, page0, start_point);
                                    }
                                }
                            }
                            if (vers == 17) {
                                standartCalc(false);
                                int new_start_point = -1;
                                // Walks back from the last line, counting non-note lines that
                                // start before the old start; the drCount-th one becomes the new
                                // start. For example, drCount 3 gives the third such line from the
                                // end. If fewer exist, the earliest one counted is used.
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
                                if (vers == 9)
                                    AlStack.gotoPosition(start_point);
                                else
                                    AlStack.fixPosition(start_point);
                            }
                            standartCalc(true);
                        }
                        break;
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
                    case 13:  // ReCalc prev page
                        // Steps back up to 10 pages and stops early at the start of the book. Each
                        // page is laid out without preparation, and only the final one is prepared
                        // below.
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
                    case 12: // ReCalc next page
                        // Advances up to 10 pages, stopping at the book end and recording every
                        // real move in history. Only the final page is prepared below.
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
                    case 11:
                        AlMarker.clear(AlApp.fMark0); // no break
                    default:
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

                // The second column always begins where the first ends, also in single-column
                // mode.
                page0.start_position0 = start_point;
                page1.start_position0 = page0.end_position0;

                // Alternates between bitmaps 0 and 1, so the bitmap holding the previous result is
                // left as it was while the new one is drawn.
                btm_active = 1-btm_active;


                // In screen mode 3, drawing is skipped while CustomAnimate asks for a full self
                // draw.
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

        if (btmC[btm_active] != null) {
            btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);
        }
        page0.countItems = 0; page1.countItems = 0;
        return false;
    }




    /**
     * Draws the laid-out pages into the active bitmap, then applies gamma. Each step runs only
     * when CustomAnimate's counter allows it and then decreases that counter. One column takes 2,
     * two columns take 1 each, and gamma takes 1.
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
                // The second column mirrors the margins, with marginR on its inner side and
                // marginL on the outer edge. The same swap is applied to vikluchL and vikluchR in
                // prepareColumn.
                drawColumn(btmC[btm_active], (width >> 1) + marginR, marginT, width - marginL, height - marginB, page1);
                CustomAnimate.needSelfDrawDec(1);
            }
        }
        if (CustomAnimate.needSelfDrawGet(1)) {
            int rampValue = ProfileManager.getGamma();
            // A value of 100 skips the pass. Pixels are processed one row at a time, so the buffer
            // holds only bw ints, for example 1080 for a 1080-pixel-wide bitmap. The buffer is
            // kept while the width stays the same.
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
     * Lays out page0 from start_point and, in two-column mode, page1 from where page0 ends. With
     * pprepare false it only lays out, which the multi-page loops rely on. notesCounter grows by
     * one per call.
     */
    private final void standartCalc(boolean pprepare) {
        notesCounter++;

        if (!twoPage) {
            if (CustomAnimate.needASSlideCalc())
                recalcColumn(width - marginR - marginL, height, page0, start_point, 0);
            else
                recalcColumn(width - marginR - marginL, height - marginB - marginT, page0, start_point, 0);

            if (pprepare)
                prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
        } else {
            // Each column gets half the width minus both margins. For example, width 1200 with
            // margins of 20 and 20 gives 560.
            recalcColumn((width >> 1) - marginR - marginL, height - marginB - marginT, page0, start_point, 0);
            if (pprepare)
                prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);

            recalcColumn((width >> 1) - marginR - marginL, height - marginB - marginT, page1, page0.end_position0, 0);
            if (pprepare)
                prepareColumn(page1, fontParam, vikluchR, vikluchL, isChinezeLocal);
        }
    }




    /**
     * Positions inside a line need not increase, so the largest of the first count entries is
     * returned. pos[0] is read even when count is 0.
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
     * Finds the start of the line before current. It backs up whole paragraphs until a mode-3
     * layout from a paragraph start ends at or before current, then moves forward line by line. It
     * returns 0 at the start of the book.
     */
    protected final int calcPrevLineStartPoint(int width1, int height1, final OnePage page, int current) {
        int pos = -1;

        int number = format.getNumParagraphByPoint(current);
        int max = format.getSize();

        int tmpPos = format.getStartPragarphByNum(number);
        // When current is itself a paragraph start, the search begins in the paragraph before it.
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


            int t = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items.get(page.countItems)) : max;
            if (t >= current) {
                pos = tmpPos;
                break;
            }
            while (true) {
                // Steps forward by the second line of page0. Callers pass page0, so this is the
                // page just laid out.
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
     * Finds the start of the page that ends right before current. It works the same way as the
     * line search but uses mode-2 layouts.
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
            // A layout that reaches the end of the book is never accepted, so the search keeps
            // going back.
            if (page.end_position0 <= current && page.end_position0 != max) {
                int t = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items.get(page.countItems)) : max;
                // When the line after the page reaches current, the page from tmpPos ends exactly
                // before it.
                if (t >= current)
                    return tmpPos;
                break;
            }

            if (number == 0)
                return 0;

            long style = format.getStylePragarphByNum(number);
            // A paragraph with style bit 0x40000 stops the paragraph search while screen flag
            // 2097152 is set. The line-by-line search then starts from that paragraph.
            if ((style & 0x40000L) != 0 && PrefManager.getScreenFlag(2097152))
                break;

            number--;
            tmpPos = format.getStartPragarphByNum(number);
        }

        // step forward line by line until the page ends before the current position
        while (page.countItems != 1) {
            int newp = page0.items.get(1).start_pos;
            recalcColumn(width1, height1, page, newp, 2);
            if (page.end_position0 <= current) {
                int t = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items.get(page.countItems)) : max;
                if (t >= current)
                    return newp;
            } else {
                if (page.end_position0 > current) {
                    // On overshoot the page is laid out again from the last start that fit, so
                    // page matches the returned value.
                    recalcColumn(width1, height1, page, tmpPos, 2);
                    return tmpPos;
                }
            }
            tmpPos = newp;
        }
        return tmpPos;
    }
}
