package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlSymbols;
import com.obrovex.formats.HEXInputStream;
import com.obrovex.formats.MEMOInputStream;
import com.obrovex.formats.MIMEInputStream;
import com.reader.implement.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class calcVisual {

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
        public int count = 0;
        public int realLength = 384;
        public long justify = 0;
        public float textWidth = 0;
        public float allWidth = 0;
        public char []text = new char[realLength];
        public long []style = new long[realLength];
        public int []pos = new int[realLength];
        public float []width = new float[realLength];
        public boolean isNote = false;
        public boolean isPrepare = false;
        public float spaceAfterHyph0 = 0;
        public int interline = 0;
    }

    private static long style_notes;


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

    public class OneWord {
        public final int[] pos = new int[386];
        public final int[] base_line_up = new int[386];
        public final int[] base_line_down = new int[386];
        public final long[] style = new long[386];
        public final char[] text = new char[386];
        public final byte []hyph = new byte[388];
        public final float []width = new float[386];
        public int count;
        public int complete;
        public int need_flags = 0;
    }

    protected long [] styleNotes;
    protected char [] textNotes;

    protected final OneWord tmp_word0 = new OneWord();
    protected final OneWord note_word = new OneWord();

    private AlFormats format;



    final OnePage page0 = new OnePage();
    final OnePage page1 = new OnePage();


    private int height = -1;
    private boolean twoPage = false;
    private int marginT = 0;
    private int marginB = 0;


    private int u301mode = 0;


    private int redList = 0;


    protected final char[] arrCalc = new char[386];


    private boolean is_need_gc = false;

    /**
     * Lays out note text from current up to endPosition into note_word and adds each finished word
     * to page. Returns true only when no addWord call asked to stop.
     */
    protected final boolean addNotesToPage0(int page_number, final OnePage page, int current, int endPosition) {
        boolean res = false;

        note_word.need_flags = 0;
        note_word.count = 0;

        while (current < endPosition) {
            int notes_buffer = format.getTextBuffer_Notes(current);
            textNotes = format.getTextArray(1);
            styleNotes = format.getStyleArray(1);

            // Index of current inside the 16384-char buffer window; for non-negative positions
            // this is current % 16384, e.g. 40000 - 32768 = 7232. The inner loop stops at
            // notes_buffer and the outer loop reloads the buffer for the next position.
            for (int i = current - ((current >> 14) << 14); i < notes_buffer && current < endPosition; i++, current++) {
                if (textNotes[i] == 0)
                    continue;
                if ((styleNotes[i] & 0x8000L) != 0) {
                        // When the previous char carries style bit 0x400000000000 and three more
                        // chars fit below 384, NBSP, bullet and NBSP are joined onto the current
                        // word with style 0 and the current position. Otherwise the word built so
                        // far is flushed first.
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
                    if (textNotes[i] == 32 || textNotes[i] == 12288) {
                        if (note_word.count == 0)
                            continue;
                        if (addWord(note_word, page, page_number, 1))
                            return false;

                        continue;
                    }
                    // The XOR test is an equality check against U+0301. It is only special when
                    // u301mode is non-zero. In mode 2 the mark is dropped; any other non-zero mode
                    // toggles the two low style bits of the preceding char.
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
                    // tmp_word0.need_flags is set only for the duration of this forced flush.
                    if (note_word.count >= 384) {
                        tmp_word0.need_flags |= 2;
                        if (addWord(note_word, page, page_number, 1))
                            return false;
                        tmp_word0.need_flags &= ~2;
                    }
            }
        }

            // Flush any pending word, then make one more addWord call. A true return from addWord
            // at any point ends the note and makes this method return false.
            res = true;
            if (note_word.count != 0)
                res = !addWord(note_word, page, page_number, 1);
            if (res)
                res = !addWord(note_word, page, page_number, 1);

        // Drop the note buffer references, which are valid only while this method runs.
        textNotes = null;
        styleNotes = null;

        return res;
    }

    /**
     * Hit test for a tap on one page column. Body lines are tested first, then note lines. type 0
     * finds links (style bit 4), 1 finds images (bit 0x800), 2 finds a word via the format, and 3
     * finds word bounds. slop widens each char box on all sides. Returns true and fills target on
     * a hit.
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
                        // Notes sit below the body, so jump over the gap between body text height
                        // and page height.
                        yyy += page.pageHeight - page.textHeight - page.topMarg;
                    }
                }

                int yn = yyy + item.height + item.base_line_up;
                float xn = xx + item.isLeft + item.isRed;
                for (int l = 0; l < item.count; l++) {
                    // whether this character may be hit for the requested type
                    boolean candidate = false;
                    if (type == 0) {
                        candidate = (item.style[l] & 4L) != 0;
                    } else if (type == 1) {
                        candidate = (item.style[l] & 0x800L) != 0;
                    } else if (type == 2) {
                        // Word lookups ignore note lines.
                        if (item.isNote)
                            continue;
                        candidate = item.pos[l] >= 0;
                    } else if (type == 3) {
                        if (item.isNote)
                            continue;
                        // NBSP is not a selectable char.
                        candidate = item.pos[l] >= 0 && item.text[l] != 0xa0;
                    }

                    if (candidate && xn - slop <= tapX && xn + item.width[l] + slop >= tapX) {
                        if (yn - item.base_line_up - slop <= tapY && yn + item.base_line_down + slop >= tapY) {

                            if (type == 0) {
                                // Inserted chars have a negative pos. Step back one char, or
                                // forward to l+1 if that is negative too, e.g. l=5 gives 4, and if
                                // pos[4] < 0 and 7 <= count it gives 6.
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
                                target.word_start0 = target.word_end0 = item.pos[l];

                                // A CJK char is its own word. Other words are extended in both
                                // directions over chars that are not a space, NBSP, CJK or
                                // negative-pos, keeping the smallest and largest source positions.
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
                // The next line starts below this line's descent plus its interline gap.
                yyy = yn + item.base_line_down + item.interline;
            }


        return false;
    }

    private Bitmap selectMarker = null;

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
                    // Any existing file is replaced, not appended to.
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

    private static int imageExternalNumer = 19741812;

    private AlFontParameters fontParam = new AlFontParameters();
    private Paint textPaint = new Paint();
    private Paint linePaint = new Paint();
    private long old_style = 0;
    
    final public int getAllItemCount(int n) {
    	// A non-zero n means the second page, which counts as empty when not in two-page mode.
    	if (n != 0) {
            if (!twoPage) return 0;
            return page1.countItems;
    	} else
            return page0.countItems;
    }

    final public void getCoordinates4Wave2(int []pointer, int n_page) {
        if (n_page != 0) {
            if (!twoPage) return;

            getCoordinates4Wave2Pages(pointer, page1, marginT, height - marginB);
        } else {
            getCoordinates4Wave2Pages(pointer, page0, marginT, height - marginB);
        }
    }

    /**
     * Fills pointer with the bottom y of each line, body lines first, then notes. pointer must
     * hold at least countItems entries. x is used as the top y.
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

                // A line following a body line whose first char has bit 0x800000000 gives its own
                // bottom to that previous line. item1 being found means an earlier body line was
                // stored, so n is at least 1.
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
     * Draws one column only while the book lock is held. format is valid just for this call and is
     * cleared in finally together with the unlock.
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

                // During slide animation one extra line past countItems is drawn when it begins at
                // or after end_position0. This needs items to hold more than countItems entries.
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
                                // notesShift moves the notes only when drawing; the hit tests and
                                // coordinate code do not add it.
                                yy += page.pageHeight - page.textHeight - page.topMarg + page.notesShift;
                                // The separator colour index is taken from bits 36 to 40 of
                                // style_notes.
                                linePaint.setColor(ProfileManager.getColor((int) ((style_notes & 0x1f000000000L) >> 36), true));
                                // The separator runs from x+7 to three quarters of the line width.
                                canvas.drawLine(x + 7, yy + 1, item.allWidth * 3 / 4 + x, yy + 1, linePaint);
                            }
                        }

                        // Round the start x to the nearest whole pixel.
                        float xd = (int)(x + item.isLeft + item.isRed + 0.5f);
                        int yd = yy + item.height + item.base_line_up;

                        if (item.count > 0) {

                            // The list mark is drawn left of the first line by redList, only when
                            // style bits 60 to 63 are set and justify bit 0x200000000 is clear.
                            // Every rt value maps to the same bullet.
                            if (item.isStart && (item.justify & 0x200000000L) == 0)
                            if ((item.style[0] & 0xf000000000000000L) != 0 ) {
                                int rt = (int) ((item.style[0] >> 60) & 0xf);

                                // The low 10 bits are cleared before the paint is set for the
                                // mark.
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
                            while(k < item.count) {
                                // Spaces are never drawn as glyphs. The pending run is drawn and
                                // the space width is added.
                                if (item.text[k] == ' ') {
                                    if (end >= begin)
                                        xd = drawPartItem(begin, end, old_style, canvas, xd, yd, item, page);
                                    // Underline-type bits 0x24 on both sides of a space keep the
                                    // line unbroken across the gap.
                                    if ((old_style & 0x24L) != 0 && k + 1 < item.count && (item.style[k+1] & 0x24L) != 0) {
                                        linePaint.setColor(textPaint.getColor());
                                        canvas.drawLine(xd, yd + 2, xd + item.width[k] + 1, yd + 2, linePaint);
                                    }
                                    if ((old_style & 0x81000L) != 0 && k + 1 < item.count && (item.style[k+1] & 0x81000L) != 0) {
                                        // When both bits of 0x81000 are set, the fill is a
                                        // translucent XOR of colours 9 and 10.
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
                                // end always holds the last index looked at, so end >= begin means
                                // the run is not empty.
                                end = k++;
                            }

                            // Draw the last run of the line.
                            if (end >= begin)
                                drawPartItem(begin, end, old_style, canvas, xd, yd, item, page);
                        }
                        yy = yd + item.base_line_down + item.interline;
                    }
            }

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
            // Garbage collection runs only when is_need_gc was set, and the flag is reset first.
            if (is_need_gc) {
                is_need_gc = false;
                System.gc();
            }

            format = null;
            AlApp.ourInstance.unlockBook();
        }
    }
}
