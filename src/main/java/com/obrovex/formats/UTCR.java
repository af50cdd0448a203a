/*
 * Reads a text file whose first bytes are "PPL", decodes it with a requested, BOM-marked or
 * detected code page, and splits it into paragraphs at each newline. openFormat runs Parser over
 * the whole file with isOpened set, so doTextChar1 only counts characters and newParagraph closes
 * paragraphs. Later Parser calls run with isOpened clear and copy one paragraph's text into
 * stored_par. After each newline, a small state machine looks at the next character: '*' starts a
 * heading capture, a tab ends any capture, and the first other printable line starts the book
 * title capture. setSpecialText turns captured text into content entries.
 */
package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

public class UTCR extends AlFormats{
    /**
     * Parser state entered after each newline; the next character chooses heading, body or title
     * handling.
     */
    private final static int STATE_TCR_0A = 4;
    /**
     * Parser state for ordinary characters; doSpecialGetParagraph resets to it.
     */
    private final static int STATE_TCR_TEXT = 0;

    /**
     * Set while the captured text is the book title; setSpecialText(false) clears it after storing
     * the title and content entry.
     */
    protected boolean is_book_title = false;
    /**
     * Set while the captured text is a heading that becomes a content entry.
     */
    protected boolean is_title = false;
    /**
     * Value of size when the current capture began; addTestContent stores it as the entry's
     * position.
     */
    private int content_start = 0;

    /**
     * Takes the first 8 characters that getTestBuffer returns with code page 1250 and accepts the
     * file only when they begin with "PPL".
     */
    public static boolean isTCR(AlFiles fileD) {
        char[] buffer = new char[8];

        getTestBuffer(fileD, 1250, buffer);

        return ((String.copyValueOf(buffer, 0, 8)).indexOf("PPL") == 0);
    }

    public UTCR(AlFiles mFilesMethod) {
        super(mFilesMethod);
        ident = "TCR";
        canChangeCodePage = true;
        isEditAndView = 1;
    }

    @Override
    protected void newParagraph () {
        // A paragraph with no characters counted since parStart, or with no text at all, gets
        // style bit 131072 before the base class closes it.
        if (size - parStart == 0 || !text_present0)
            setParagraphStyle(131072L);

        super.newParagraph();
    }

    @Override
    protected void doTextChar1 (char ch, boolean specialFlag) {
        // While opening, this only counts characters and tracks the paragraph's byte span; while a
        // paragraph is read again, it copies characters into stored_par.
        if (isOpened) {
            if (text_present0) {
                size++;

                // parPositionE follows the byte offset of the last character taken, so the
                // paragraph's byte range ends there.
                parPositionE = start_position;

                letter_present0 = (letter_present0 || ((ch != '\u00a0') && (ch != ' ')));

                // A paragraph over 16383 characters is cut at the next character that is neither
                // letter nor digit, unless text comes from a tag. For example, with parStart 0 the
                // cut comes once size reaches 16384 and a space arrives; that space stays in the
                // old paragraph.
                if (((size - parStart) > 16383) && (!AlSymbols.isLetterOrDigit(ch)) && !insertFromTag)
                    newParagraph();
            } else
            if (ch != ' ') {
                // Leading spaces are dropped; the first other character opens the paragraph and
                // records its start byte, its style through formatAddonInt, and its first
                // character index.
                parPositionS = start_position;

                formatAddonInt();

                parStart = size;

                text_present0 = true;
                letter_present0 = (letter_present0 || ((ch != '\u00a0') && (ch != ' ')));
                size++;

                parPositionE = start_position;
            }

            // Characters sent with specialFlag also go into the capture buffer while a heading or
            // title capture is on.
            if ((state_special_flag) && (specialFlag)) {
                state_specialBuff.append(ch);
            }
        } else {
            // When a paragraph is read again, leading spaces are skipped the same way before
            // characters are copied.
            if (text_present0) {
                stored_par.data[stored_par_len++] = ch;
            } else
            if (ch != ' ') {
                stored_par.data[stored_par_len++] = ch;
                text_present0 = true;
            }
        }
    }

    @Override
    public void openFormat (int reCodePage, int reFontSize) {

        Log.i("open file " + ident, "start");

        isOpened = true;
        size = 0;
        // A reCodePage of -1 asks for automatic detection.
        autoCodePage0 = (reCodePage == -1);

        parser_position = 0;
        // For -1 or a Unicode page (65001 UTF-8, 1200 UTF-16LE, 1201 UTF-16BE), the byte order
        // mark decides; otherwise the BOM is still read but the requested page wins.
        if ((reCodePage == -1) || (reCodePage == 65001)
                || (reCodePage == 1200)
                || (reCodePage == 1201)
          ) {
            use_cpR = getBOMCodePage();
        } else {
            getBOMCodePage();
            use_cpR = reCodePage;
        }

        // With no page yet, realDetectCP is tried, but its answer is kept only when it is not one
        // of the three Unicode pages.
        if (use_cpR == -1) {
            int temp = realDetectCP();

            if ((temp != -1) && (temp != 65001)
                    && (temp != 1200)
                    && (temp != 1201))
                use_cpR = temp;
        }

        setCodePage0(use_cpR, false, 1252);

        // A single pass over the whole file with isOpened set builds every paragraph.
        Parser(parser_position, real_file_size);

        newParagraph();

        // Clearing isOpened sends later Parser calls down the stored_par copying path.
        isOpened = false;

        Log.i("open file " + ident, "stop");
    }

    @Override
    protected void formatAddonInt() {
        // Runs when a paragraph's first character arrives and records the current Paragraph style
        // bits for it.
        pariType = Paragraph;
    }

    @Override
    protected void doSpecialGetParagraph(long mode, int state, long positions[], int textcolor[]) {
        // Before a paragraph is read again, its saved style is restored and the state machine
        // restarts in text state, so its first character is not taken as a line start.
        Paragraph = mode;
        state_parser = STATE_TCR_TEXT;
    }

    public void addBookTitle() {
        // Only the first captured title is kept.
        if (book_title == null) {
            book_title = state_specialBuff.toString();
        }
    }

    private void addTestContent(String name) {
        if (name == null)
            return ;

        name = name.trim();
        if (name.length() == 0)
            return ;

        // A heading whose Paragraph has bit 0x40000000000 set gives no content entry, and neither
        // does blank text.
        if ((Paragraph & 0x40000000000L) != 0)
            return;

        // The entry points at content_start, the character index when the capture began, with
        // level 0.
        addContent(AlContent.addContent(name,  content_start, 0));
    }

    public void setSpecialText(boolean mode) {
        // Turning the capture on clears the buffer, so only characters from now on are captured.
        if (mode) {
            state_special_flag = true;
            state_specialBuff.setLength(0);
        } else {
            // Turning it off files the buffer: a book title becomes the title and a content entry,
            // but only while opening; a heading becomes a content entry.
            if (is_book_title)  {
                if (isOpened) {
                    addBookTitle();
                    addTestContent(state_specialBuff.toString());
                }

                is_book_title = false;
            } else if (is_title) {
                addTestContent(state_specialBuff.toString());
                is_title = false;
            }

            state_special_flag = false;
        }
    }



    @Override
    protected void Parser(int start, int stop) {
        int 	real_read;
        int 	local_stop;

        // Each call starts outside any paragraph, so leading spaces of the range are skipped.
        text_present0 = false;

        while (start < stop) {
            // Chunks are 65536 bytes, read with 2 extra bytes so a multi-byte character starting
            // near the end is complete. The loop stops at local_stop but may consume those extras.
            // For example, with stop 100000 the first chunk reads 65538 bytes with local_stop
            // 65536; a three-byte character at 65535 leaves real_read 65538, where the next chunk
            // starts, asking for 34464 bytes and keeping 34462.
            if (65536 + start > stop) {
                local_stop = aFiles.getByteBuffer(start, parser_inBuff, stop - start + 2);
                local_stop = (local_stop <= (stop - start)) ? local_stop : (stop - start);
            } else {
                local_stop = aFiles.getByteBuffer(start, parser_inBuff, 65536 + 2) - 2;
            }

            real_read = 0;

            while (real_read < local_stop) {
                // start_position is the file byte offset of the character's first byte, used for
                // paragraph byte ranges.
                start_position = real_read + start;

                char ch = (char)((char) parser_inBuff[real_read++] & 0xff);

                switch (use_cpR) {
                    case 65001:
                        // Bit 0x20 of the lead byte tells three-byte from two-byte UTF-8. E2 82 AC
                        // gives (0x02<<6)+0x02 = 0x82, then (0x82<<6)+0x2C = 0x20AC; C3 A9 gives
                        // (0x03<<6)+0x29 = 0xE9.
                        if ((ch & 0x80) != 0) {
                            if ((ch & 0x20) != 0)
                                ch = (char)((char)((char)(((char)(ch & 0x1f)  << 6) + ((char)parser_inBuff[real_read++] & 0x3f)) << 6)
                                        + ((char)parser_inBuff[real_read++] & 0x3f));
                            else
                                ch = (char)(((char)(ch & 0x1f)  << 6) + ((char)parser_inBuff[real_read++] & 0x3f));
                        }
                        break;

                    case 1200:
                        // Little-endian: the second byte is the high half.
                        ch |= ((char)parser_inBuff[real_read++] << 8);
                        break;

                    case 1201:
                        // Big-endian: the first byte is the high half.
                        ch = (char)((char)(ch << 8) | ((char)parser_inBuff[real_read++] & 0xff));
                        break;

                    case 932:
                        // Shift-JIS: bytes 0xA1–0xDF are single half-width katakana from U+FF61 on
                        // (0xA1 → U+FF61, 0xDF → U+FF9F), and 0x80 and 0xFD–0xFF give 0. Other
                        // lead bytes take a trail byte 0x40–0xFC looked up by AlCodeConvert; a
                        // trail outside that range is still consumed and gives 0.
                        if (ch >= 0x80) {
                            if ((ch == 0xfd) || (ch == 0xfe) || (ch == 0xff) || ch == 0x80) {
                                ch = 0;
                            } else if ((ch >= 0xa1) && (ch <= 0xdf)) {
                                ch = (char)(0xff61 + (ch - 0xa1));
                            } else {
                                char ch1 = (char)(0xff & parser_inBuff[real_read++]);
                                if (ch1 >= 0x40 && ch1 <= 0xfc) {
                                    ch = AlCodeConvert.get932Char(ch, ch1);
                                } else {
                                    ch = 0;
                                }
                            }
                        }
                        break;
                    case 936:
                        // GBK: 0x80 alone is the euro sign and 0xFF gives 0; other lead bytes need
                        // a trail byte 0x40–0xFE, and a bad trail is consumed and gives 0.
                        if (ch >= 0x80) {
                            if (ch == 0x80) {
                                ch = 0x20AC; // euro sign
                            } else if (ch == 0xff) {
                                ch = 0;
                            } else  {
                                char ch1 = (char)(0xff & parser_inBuff[real_read++]);
                                if (ch1 >= 0x40 && ch1 <= 0xfe) {
                                    ch = AlCodeConvert.get936Char(ch, ch1);
                                } else {
                                    ch = 0;
                                }
                            }
                        }
                        break;
                    case 949:
                        // The same scheme with trail bytes 0x41–0xFE; 0x80 and 0xFF give 0.
                        if (ch >= 0x80) {
                            if ((ch == 0x80) || (ch == 0xff)) {
                                ch = 0;
                            } else  {
                                char ch1 = (char)(0xff & parser_inBuff[real_read++]);
                                if (ch1 >= 0x41 && ch1 <= 0xfe) {
                                    ch = AlCodeConvert.get949Char(ch, ch1);
                                } else {
                                    ch = 0;
                                }
                            }
                        }
                        break;
                    case 950:
                        // The same again with trail bytes 0x40–0xFE.
                        if (ch >= 0x80) {
                            if ((ch == 0x80) || (ch == 0xff)) {
                                ch = 0;
                            } else  {
                                char ch1 = (char)(0xff & parser_inBuff[real_read++]);
                                if (ch1 >= 0x40 && ch1 <= 0xfe) {
                                    ch = AlCodeConvert.get950Char(ch, ch1);
                                } else {
                                    ch = 0;
                                }
                            }
                        }
                        break;

                    default:
                        // Single-byte pages: bytes 0x80–0xFF index code_page_data from 0, so 0xA0
                        // reads entry 32.
                        if (ch >= 128)
                            ch = code_page_data[ch - 128];
                        break;
                }

                boolean chagefile = false;

                // A state may change state_parser and use continue to send the same character
                // through the new state; chagefile ends the loop once the character is used.
                while (true) {
                    switch (state_parser) {
                        case STATE_TCR_TEXT:
                            start_position_par = start_position;
                            // The first three bytes, where isTCR finds "PPL", are never turned
                            // into text.
                            if (start_position < 3)
                                chagefile = true;
                            else {
                                // Tab and newline become spaces; other control characters are
                                // dropped.
                                if (ch < ' ') {
                                    switch(ch) {
                                        case '\t':
                                            doTextChar1(' ', true);
                                            break;

                                        case '\n':
                                            doTextChar1(' ', true);
                                            // A paragraph read again ends with its own newline:
                                            // only the open adds paragraphs.
                                            if (isOpened)
                                                newParagraph();
                                            // The next character is read as a line start.
                                            state_parser = STATE_TCR_0A;
                                            break;
                                    }
                                } else if ((ch & 0xFC00) != 0xE400) {
                                    // Reached only for characters outside U+E400–U+E7FF; those are
                                    // dropped.
                                    doTextChar1(ch, true);
                                }
                            }
                            chagefile = true;
                            break;

                        case STATE_TCR_0A:
                            // A line opening with a tab ends any open capture and sets bit 524288,
                            // clears both heading bits, and then goes back through text state,
                            // where it becomes a space.
                            if (ch == '\t') {
                                if (isOpened) {
                                    if (state_special_flag) {
                                        setSpecialText(false);
                                        setParagraphStyle(524288L);
                                    }
                                    clearParagraphStyle(562949953421312L + 1125899906842624L);
                                }
                                state_parser = STATE_TCR_TEXT;
                                // the tab is then handled as text
                                continue;
                            } else if (ch == '*') { // header
                                // A '*' opening a line is consumed and starts a heading: any open
                                // capture is filed first, then the heading capture begins at the
                                // current size.
                                state_parser = STATE_TCR_TEXT;
                                if (isOpened) {
                                    if (state_special_flag) {
                                        setSpecialText(false);
                                    }
                                    setParagraphStyle(562949953421312L);
                                    is_title = true;
                                    content_start = size;
                                    setSpecialText(true);
                                    setParagraphStyle(524288L);
                                }
                            } else if ((ch > ' ') || (ch == '\n')) {
                                // A printable character or a newline goes back to text handling.
                                // If no title exists and nothing is being captured, this line
                                // starts the book title capture.
                                state_parser = STATE_TCR_TEXT;
                                if ((book_title == null) && isOpened && !state_special_flag) {
                                    is_book_title = true;
                                    content_start = size;
                                    setSpecialText(true);
                                    setParagraphStyle(1125899906842624L);
                                }
                                continue;
                            }
                            // Spaces and other control characters reach here, are consumed, and
                            // leave the state waiting for a line start.
                            chagefile = true;
                            break;
                    }

                    if (chagefile)
                        break;
                }
            }

            // Moves by the bytes really consumed, which can pass local_stop into the extra bytes.
            start += (real_read);
        }

        if (isOpened) {
            // While opening, this closes the paragraph still open at the end of the range.
            newParagraph();
        }
    }
}
