package com.obrovex.alr;

import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import java.util.ArrayList;

/**
 * Holds the laid-out lines of up to two visible pages. Text-position searches scan page0 before
 * page1, because page1 continues after page0.
 */
public class calcVisual {

    final OnePage page0 = new OnePage();
    final OnePage page1 = new OnePage();
    /**
     * Both start at -1 so the first isNeedReDraw call always reports a change.
     */
    private int width = -1;
    private int height = -1;
    private boolean twoPage = false;

    /**
     * One laid-out line. text, style, pos and width are parallel arrays of length realLength; only
     * the first count entries are used. A pos entry of -1 carries no text position.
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
        public char[] text = new char[384];
        public long[] style = new long[384];
        public int[] pos = new int[384];
        public float[] width = new float[384];
        public boolean isNote = false;
        public boolean isPrepare = false;
        public float spaceAfterHyph0 = 0;
        public int interline = 0; //our interlines

    }

    /**
     * True only when the current mark exactly matches the start and end of a link on the page. Any
     * partial overlap counts as no match.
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
     * If no link matches the mark, index goes from -1 to -2 and this returns false. Stepping back
     * only works from a link that is already selected.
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
     * Unlike the previous-link case, a mark that matches no link takes index from -1 to 0. That
     * selects the first link on the page.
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
     * Scans backwards: page1 from its last line first, then page0.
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

        // With no earlier letter, the start snaps to the first entry of page0's first line. This
        // assumes page0 holds at least one line.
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
     * Moves the selection start forward by one word. The start never passes stopPos.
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

        // Without this guard, the start could pass the end and the selection would invert.
        if (goodPos == -1 || goodPos > AlApp.fMark0.stopPos)
            return;

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, goodPos)) {
            // The found word may already contain the old start, while its end is still before
            // stopPos. Then the start jumps to that word's end and one more search runs.
            // needCheckEnd is false on that call, so recursion is at most one level deep.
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

    public void selectNextWord(boolean nextOnly) {
        int goodPos = -1;
        int valPos = AlApp.fMark0.stopPos;

        // valPos is read before the clear, so the search still starts from the old end.
        AlMarker.clear(AlApp.fMark0);

        for (int i = 0; i < page0.countItems; i++) {
            OneItem one = page0.items.get(i);
            if (one.isNote) continue;
            // nextOnly skips any line starting at or before valPos, so the selection always lands
            // on a later line. Example: with valPos 120, a line starting at 100 is skipped even if
            // it holds a letter at 130.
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

        // Nothing found after the selection wraps around to the first word.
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
                // Covers a line whose last entry has position -1. The check above cannot skip it,
                // because -1 is below any valPos. So the entry before the last decides instead.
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

        // Nothing found before the selection wraps around to the last word.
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

    public void selectAll() {
        AlApp.SCREEN_MODE = 2;

        AlMarker.clear(AlApp.fMark0);

        AlApp.fMark0.startPos = AlApp.fMark0.stopPos = page0.items.get(0).pos[0];

        OneItem item = null;
        int j = 0;

        // The else pairs with this if. page0 is scanned whenever the view is not two-page or page1
        // is empty.
        if (twoPage && page1.countItems > 0)
            for (int i = page1.countItems - 1; i >= 0; i--) {
                item = page1.items.get(i);
                if (item != null) {

                    // The loop stops at j 0 without testing it. A line whose only valid position
                    // is at index 0 is passed over for an earlier line. If every line fails, item
                    // is the first line and j is 0.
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
     * -1 in start or end means unset.
     */
    private class listLink {
        int start = -1;
        int end = -1;
    }

    /**
     * Only compares against the cached size. This method never updates width and height.
     */
    public final boolean isNeedReDraw(AlView canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        if (w == width && h == height)
            return false;

        return true;
    }

}
