package com.obrovex.alr;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.AlHyph;
import java.util.ArrayList;


public class calcVisual {

    private AlFontParameters fontParam = new AlFontParameters();

    /**
     * Indexed by size slot 0..7. interFI0 holds per-slot interline factors in 0..7, and entries 8
     * and 9 serve the fixed interline modes.
     */
    private int[] interFH_0 = new int[8];
    private int[] interFH_1 = new int[8];
    private int[] interFH_2 = new int[8];

    private int[] interFI0 = new int[11];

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




    /**
     * One line of a page: text, style, pos and width are parallel arrays used up to count, and
     * realLength is their capacity.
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
        public float textWidth = 0f;
        public float allWidth = 0f;
        public char [] text = new char[384];
        public long [] style = new long[384];
        public int [] pos = new int[384];
        public float [] width = new float[384];
        public boolean isNote = false;
        public boolean isPrepare = false;
        public float spaceAfterHyph0 = 0;
        public int interline = 0;
    }

    public class OneWord {
        public int need_flags = 0;
        public final int [] pos = new int[386];
        public final int [] base_line_up = new int[386];
        public final int [] base_line_down = new int[386];
        public final long [] style = new long[386];
        public final char [] text = new char[386];
        public final byte [] hyph = new byte[388];
        public final float [] width = new float[386];
        public int count;
        public int complete;
    }

    // Resets a line and sets its indents, base lines, interline and paragraph spacing from the style of its first symbol
    protected final void initOneItem(OneItem itemNew, OneItem itemOld, long style0, int myStartPos0, int w, boolean needAnim, int mode) {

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

        // Bits 16..18 pick one of eight size slots, so the index is always 0..7 and fits the
        // eight-entry tables. Base lines are kept at 2 or more.
        itemNew.base_line_down = interFH_1[(int)((style0 & 0x70000L) >> 16)];
        itemNew.base_line_up = interFH_2[(int)((style0 & 0x70000L) >> 16)];
        if (itemNew.base_line_down < 2)
            itemNew.base_line_down = 2;
        if (itemNew.base_line_up < 2)
            itemNew.base_line_up = 2;

        itemNew.isNote = false;
        itemNew.isPrepare = false;
        itemNew.spaceAfterHyph0 = 0;

        // Interline is in twentieths: slot height 30 with factor 10 gives 30 * 10 / 20 = 15,
        // truncated. Modes 0x100000 and 0x200000 use interFI0 entries 8 and 9, and mode 0x300000
        // uses the slot's own entry 0..7.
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

        // Note lines (mode 1) get no justification, indents or paragraph spacing.
        if (mode == 1) {
            itemNew.justify = 0;
            itemNew.isNote = true;
            return;
        }

        if ((style0 & 0x8000L) != 0) {
            itemNew.isStart = true;
            // The red-line indent needs bit 0x400000 and no list level in the top four bits. With
            // classicFirstLetter on, it also needs bit 0x800000000 to be clear.
            if ((style0 & 0x400000L) != 0 && (style0 & 0xf000000000000000L) == 0 && (!ProfileManager.classicFirstLetter || (style0 & 0x800000000L) == 0)) {
                itemNew.isRed = redLine;
                itemNew.allWidth -= itemNew.isRed;
            }


            // Vertical paragraph spacing is added only when needAnim is set or the slide
            // calculation runs.
            if (needAnim || CustomAnimate.needASSlideCalc()) {
                // No spacing is added between two paragraphs that both carry bit 0x20000000000000.
                // redParV adds 10 to 50 percent of the font height and other values add nothing;
                // font height 20 with code 30 gives 6.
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

                // Without summRedV, a paragraph start carrying both 0x2000 and 0x4000 gets only
                // the larger of redLineV and redStyleV, not their sum; 50 and 125 give 1.25 font
                // heights instead of 1.75. Codes 25, 50, 75, 125 and 150 are percents, and any
                // other value, 0 included, adds a full font height.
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


                // Outside SCREEN_MODE 3, the fixed 11111 is added for bit 0x400. It is added again
                // after a one-symbol line whose symbol has bits 0x800 and 0x200000000000.
                if (AlApp.SCREEN_MODE != 3) {
                    if ((style0 & 0x400L) != 0)
                        itemNew.height += 11111;
                    if (itemOld != null && itemOld.count == 1 && (itemOld.style[0] & 0x800L) != 0 && (itemOld.style[0] & 0x200000000000L) != 0)
                        itemNew.height += 11111;
                }
            }


        } else {
            // Continuation lines with bit 0x20000000000 but not 0x400000000000 take the red-line
            // indent and swap justify 0x100000000 with 0x200000000, with 0 turning into
            // 0x200000000. Justify 0x300000000 is left alone and gets no indent.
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

            if (ProfileManager.classicFirstLetter) {
                // With classicFirstLetter, a line following one that starts with bit 0x800000000
                // symbols is indented past them; a previous isRed of 10 and widths 30 and 25 give
                // isRed 65. Its height drops by one font height plus one interline from slot 0, so
                // it can go negative.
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

        // Bits 48..49 choose the left indent and bits 42..43 the right one, both from
        // redStyle1..3.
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
            // With w 800 and allWidth 60, pl is 40 and allWidth becomes 100; a right indent of 30
            // drops to 0 and a left indent of 50 to 40. The red-line indent is not reduced.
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

                // The level is 0..15 from the top four bits. redList 40 at level 5 gives 200,
                // which is cut in steps of 40 down to 120 when allWidth is 300. Lines with justify
                // bit 0x200000000 get no list indent.
                int lioffset = redList * (int)((style0 >> 60) & 0xf);
                while (lioffset > itemNew.allWidth / 2)
                    lioffset -= redList;
                itemNew.isLeft += lioffset;
                itemNew.allWidth -= lioffset;
            }
    }


    /**
     * Copies the first num symbols of word to the end of the line and raises its base lines to the
     * tallest symbol. In a line with negative interline, the first symbol with bit 0x800 adds that
     * interline back to height once, guarded by needHeihtImage0.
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

            // incItemLength runs as soon as count reaches realLength, before the next symbol is
            // written.
            if (item.count >= item.realLength) incItemLength(item);
        }
    }

    /**
     * Adds a space or hyphen that copies the previous symbol's style, so count must be at least 1.
     * pos -1 marks it as not taken from the source, and when bit 0x800 is set, bits 0x800 and
     * 0x1f000000000 are cleared.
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
     * Places word on line countItems of page0, so items must already hold that entry. Returns true
     * when the page is full or addItem2Page0 returns true.
     */
    protected final boolean addWordToItem0(OneWord word, OnePage page0, int w, int mode) {
        boolean res = false;

        OneItem item = page0.items.get(page0.countItems);

        float ws = 0;
        int j;

        for (j = 0; j < word.count; j++) {
            ws += word.width[j];
        }

        if (item.count == 0) {
            OneItem oi = null;
            for (int g = page0.countItems - 1; g >= 0; g--)
                if (!page0.items.get(g).isNote) {
                    oi = page0.items.get(g);
                    break;
                }
            // countItems 0 passes needAnim as false, so the first line of a page gets no vertical
            // paragraph spacing unless the slide calculation is on. Spacing rules compare against
            // the last non-note line, skipping note lines.
            initOneItem(item, oi, word.style[0], word.pos[0], w, page0.countItems != 0, mode);
            // A word of one symbol cannot be split, so it is placed even when it is wider than the
            // line.
            if (ws <= item.allWidth || 1 == word.count) {
                item.textWidth += ws;
                addW2I(item, word, word.count);
            } else {
                // Hyphenation is tried only for words of more than three symbols. getHyph runs
                // first unless bit 1 of need_flags is set. Each pass walks back from the end, with
                // wsp the width of symbols 0..complete-1, and takes the first mark that fits, so
                // the longest fitting part wins within a pass. Mark 68 (no hyphen) is tried first
                // and mark 48 (hyphen added) last.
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
                                // spaceAfterHyph0 keeps the unused width, and textWidth is raised
                                // to allWidth so every broken line reads as full.
                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                // Every break path returns false with the line finished; symbols
                                // from word.complete on are left unplaced by this call.
                                res = false;
                                return res;
                            }
                        } while (word.complete != 1);
                    }

                    // With bit 0x400000000 in the first style, marks 66 and '-' compete in one
                    // pass. Otherwise every 66 point is tried before any '-' point.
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
            // The space is doubled after a symbol whose style has bit 0x100.
            float ms = fontParam.space_width_current;
            if ((item.style[item.count - 1] & 0x100L) != 0)
                ms += fontParam.space_width_current;

            // After the width loop j equals word.count, so the whole word is copied.
            if (item.textWidth + ms + ws <= item.allWidth) {
                item.textWidth += ws + ms;
                addC2I0(item, ' ', ms);
                addW2I(item, word, j);
            } else {
                if (word.count > 3) {
                    if ((word.need_flags & 1) == 0)
                        AlHyph.getHyph(word);

                    int jend = j;
                    // When the last symbol has bit 0x40000000000000, trailing non-letters are
                    // never split off, and if six or more symbols come before them, three more are
                    // held back. For a 10-symbol word ending in two non-letters, j drops to 8 and
                    // then to 5, so a break keeps at most symbols 0..4 and at least five move on.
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

                        // With fewer than six symbols before the trailing non-letters, the word is
                        // broken only when the line holds fewer than two spaces. It is never
                        // broken when two symbols or fewer remain.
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
                        // The stop value keeps at least one symbol on this line, or two when
                        // ismove is set.
                        do {
                            word.complete--;
                            wsp -= word.width[word.complete];
                            // No break is taken right before the last symbol, so a break at mark
                            // 68 or 66 always leaves at least two symbols for the next line.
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
                // The page is full when this line, with its spacing and base lines, would pass
                // pageHeight. Note lines on a page with no note yet also count notesShift, and
                // reservHeight0 is held back unless the slide calculation runs. The first line of
                // a page (countItems 0) is never refused, however tall.
                if (page0.textHeight + item.height + item.base_line_down + item.base_line_up
                        + (mode == 1 && page0.notePresent == false ? page0.notesShift : 0)
                        - (CustomAnimate.needASSlideCalc() ? 0 : reservHeight0) > page0.pageHeight && page0.countItems != 0) {
                    // A note line that does not fit is emptied. A text line instead ends the page
                    // at its own start position, so it opens the next page.
                    if (item.isNote)
                        item.count = 0;
                    else
                        page0.end_position0 = item.start_pos;
                    return true;
                }
                // Nothing of the word fits, so the line goes to addItem2Page0 without it; a true
                // result from that call also ends the page.
                if (addItem2Page0(item, page0, mode, w)) return true;
                word.complete = word.count;
            }

        }
        return res;
    }


}
