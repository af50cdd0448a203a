/*
 * Reads plain text as paragraphs, one per newline, decoding UTF-8, UTF-16 or a single-byte page
 * table. openFormat runs Parser over the whole file with isOpened set, so doTextChar1 counts
 * characters and tracks byte spans. Afterwards isOpened is clear, and the same calls copy a
 * paragraph's characters into stored_par. Unlike the TCR reader, there is no heading or title
 * capture.
 */
package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

public class UTest extends AlFormats{

    public UTest (AlFiles mFilesMethod) {
        super(mFilesMethod);
        ident = "TEST";
        // Plain text is the reader whose page source the edit command (44) saves back in place.
        isEditAndView = 2;
        canChangeCodePage = true;
    }

    @Override
    protected void doTextChar1 (char ch, boolean specialFlag) {

        // 0x1E becomes a hyphen; every other control character, tab and carriage return included,
        // is dropped.
        if (ch == '\u001e') ch = '-';
        if (ch < ' ') return;

        if (isOpened) {
            if (text_present0) {
                size++;

                parPositionE = start_position;

                letter_present0 = (letter_present0 || ((ch != '\u00a0') && (ch != ' ')));

                // A paragraph longer than 16383 characters is cut at the next character that is
                // neither letter nor digit, unless text comes from a tag.
                if (((size - parStart) > 16383) && (!AlSymbols.isLetterOrDigit(ch)) && !insertFromTag)
                    newParagraph();
            } else
            if (ch != ' ') {
                parPositionS = start_position;

                formatAddonInt();

                parStart = size;

                text_present0 = true;
                letter_present0 = (letter_present0 || ((ch != '\u00a0') && (ch != ' ')));
                size++;

                parPositionE = start_position;
            }
        } else {
            // When a paragraph is read again, characters are copied into stored_par, with leading
            // spaces skipped.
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

        autoCodePage0 = reCodePage == -1;

        parser_position = 0;
        // Only -1 lets the BOM choose the page; any explicit page, a Unicode one included,
        // overrides it.
        if (reCodePage == -1) {
            use_cpR = getBOMCodePage();
        } else {
            getBOMCodePage();
            use_cpR = reCodePage;
        }

        setCodePage0(use_cpR, false, 1252);

        Parser(parser_position, real_file_size);

        newParagraph();

        isOpened = false;

        Log.i("open file " + ident, "stop");
    }

    @Override
    protected void formatAddonInt() {
        pariType = Paragraph;
        // The parser state is saved with the paragraph as parAddon.
        parAddon = state_parser;
    }

    @Override
    protected void doSpecialGetParagraph(long mode, int state, long positions[], int textcolor[]) {
        Paragraph = mode;
        // Reading a paragraph again restores its style and restarts from state 0.
        state_parser = 0;
    }


    @Override
    protected void Parser(int start, int stop) {
        text_present0 = false;

        while (start < stop) {
            int local_stop;

            if (65536 + start > stop) {
                // Like earlier chunks, the last chunk reads 2 extra bytes, so a multi-byte
                // sequence that begins just before stop is read whole.
                local_stop = aFiles.getByteBuffer(start, parser_inBuff, stop - start + 2);
                local_stop = (local_stop <= (stop - start)) ? local_stop : (stop - start);
            } else {
                local_stop = aFiles.getByteBuffer(start, parser_inBuff, 65536 + 2) - 2;
            }

            int real_read = 0;

            while (real_read < local_stop) {
                start_position = real_read + start;
                char ch = (char)((char) parser_inBuff[real_read++] & 0xff);

                switch (use_cpR) {
                    case 65001:
                        if ((ch & 0x80) != 0) {
                            // Lead bytes 0xF0–0xFF: a sequence such as F0 xx xx xx becomes one
                            // U+FFFD, and the three following bytes are skipped unread.
                            if ((ch & 0xf0) == 0xf0) {
                                // A four-byte sequence does not fit in one char; its bytes are consumed and U+FFFD kept.
                                ch = '\ufffd';
                                real_read += 3;
                            } else if ((ch & 0x20) != 0)
                                ch = (char)((char)((char)(((char)(ch & 0x1f)  << 6) + ((char)parser_inBuff[real_read++] & 0x3f)) << 6)
                                        + ((char)parser_inBuff[real_read++] & 0x3f));
                            else
                                ch = (char)(((char)(ch & 0x1f)  << 6) + ((char)parser_inBuff[real_read++] & 0x3f));
                        }
                        break;
                    case 1200:
                        ch |= ((char)parser_inBuff[real_read++] << 8);
                        break;
                    case 1201:
                        ch = (char)((char)(ch << 8) | ((char)parser_inBuff[real_read++] & 0xff));
                        break;
                    default:
                        if (ch >= 128)
                            ch = code_page_data[ch - 128];
                        break;
                }

                // Each newline closes a paragraph, both while opening and when a paragraph is read
                // again; a carriage return before it is dropped by doTextChar1.
                if (ch == '\n') {
                    newParagraph();
                } else {
                    doTextChar1(ch, true);
                }
            }
            // Moves by the bytes consumed, including any extra bytes read for a character that
            // straddled the chunk end.
            start += real_read;

        }// while
    }
}
