package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;
import com.obrovex.util.Base32Hex;

import java.util.ArrayList;
import java.util.Map;

public class UHTML_PARS extends AlFormats {


    public UHTML_PARS(AlFiles _aFiles) {
        super(_aFiles);
        ident = "aHTML";
        canChangeCodePage = true;
        isEditAndView = 1;
    }

    public static class UHTMLTag {
        public int aName;
        public StringBuilder aValue;
        public int aStart;
        public int aEnd;

        public UHTMLTag() {
            aName = 0;
            aValue = new StringBuilder(512);
            aStart = -1;
            aEnd = -1;
        }
    }

    private int html_tag = 0;
    private int html_atrname = 0;
    private StringBuilder html_atrval = new StringBuilder(512);

    protected boolean html_tag_closed = false;
    protected boolean html_tag_ended = false;

    protected boolean is_author = false;
    protected boolean is_book_title = false;
    protected boolean is_title = false;
    protected ArrayList<UHTMLTag> arrAtr;
    protected int section_count = 0;
    protected int content_start = 0;
    protected int skip_count = 0;
    protected int html_atrcount0 = 0;

    protected int html_atrstart = 0;
    protected int html_atrend = 0;

    protected boolean readCPFromTAG = false;

    // sax state
    protected static final int STATE_HTML_TEXT = 0;
    private static final int STATE_HTML_STAG = 1;
    private static final int STATE_HTML_TAG = 2; 
    private static final int STATE_HTML_TAG_ERROR = 3;
    private static final int STATE_HTML_ETAG = 4;
    private static final int STATE_HTML_ETAG2 = 5;
    private static final int STATE_HTML_TEST = 6;
    private static final int STATE_HTML_TEST_COMMENT = 7;
    private static final int STATE_HTML_COMMENT = 8;
    private static final int STATE_HTML_ECOMMENT1 = 9;
    private static final int STATE_HTML_ECOMMENT2 = 10;
    private static final int STATE_HTML_ATTRIBUTE_NAME = 15;
    private static final int STATE_HTML_ATTRIBUTE_ENAME = 16;
    protected static final int STATE_HTML_SKIP = 17;

    private static final int STATE_HTML_ATTRIBUTE_VALUE1 = 256;
    private static final int STATE_HTML_ATTRIBUTE_VALUE2 = 512;
    private static final int STATE_HTML_ATTRIBUTE_VALUE3 = 768;
    private static final int STATE_HTML_ENTITY_ADDSTART = 4096;
    private static final int STATE_HTML_ENTITY_ADDDEF = 8192;
    private static final int STATE_HTML_ENTITY_ADDNUM0 = 12288;
    private static final int STATE_HTML_ENTITY_ADDNUM1 = 16384;
    private static final int STATE_HTML_ENTITY_ADDNUMHEX = 20480;

    protected void addBookTitle() {
        if (book_title == null)
            book_title = state_specialBuff.toString().trim();
    }

    protected void addBookAuthor() {
        if (book_authors == null)
            book_authors = new ArrayList<String>();

        book_authors.add(state_specialBuff.toString().trim());
    }

    protected void addTestContect(String s) {
        if (s == null)
            return;

        s = s.trim();
        if (s.length() == 0)
            return;

        addContent(AlContent.addContent(s, content_start, section_count));
    }

    protected boolean addNotes() {
        // "href"
        String a = getATTRValue(3211051);
        if (a != null) {
            addTextFromTag('\u0001' + a + "\u0004", false);
            return true;
        }
        return false;
    }

    protected void setSpecialText(boolean need) {
        if (need) {
            state_special_flag = true;
            state_specialBuff.setLength(0);
        } else {
            if (is_book_title) {
                addBookTitle();
                is_book_title = false;
            } else if (is_title) {
                addTestContect(state_specialBuff.toString());
                is_title = false;
            } else if (is_author) {
                addBookAuthor();
                is_author = false;
            }
            state_special_flag = false;
        }
    }

    protected String getATTRValue(int name) {
        for (int i = 0; i < html_atrcount0; i++) {
            arrAtr.get(i).aValue.toString();
            if (arrAtr.get(i).aValue.length() == 0)
                continue;
            if (arrAtr.get(i).aName == name)
                return (arrAtr.get(i).aValue.toString());
        }

        return null;
    }

    protected int getATTRStart(int name) {
        for (int i = 0; i < html_atrcount0; i++) {
            arrAtr.get(i).aValue.toString();
            if (arrAtr.get(i).aValue.length() == 0)
                continue;
            if (arrAtr.get(i).aName == name)
                return (arrAtr.get(i).aStart);
        }

        return -1;
    }

    protected int getATTREnd(int name) {
        for (int i = 0; i < html_atrcount0; i++) {
            arrAtr.get(i).aValue.toString();
            if (arrAtr.get(i).aValue.length() == 0)
                continue;
            if (arrAtr.get(i).aName == name)
                return (arrAtr.get(i).aEnd);
        }

        return -1;
    }

    public boolean addImages() {
        // "src"
        String a = getATTRValue(114148);

        if (a != null) {
            if (a.startsWith("data:image") && a.contains("base64")) {
                int stt = getATTRStart(114148);
                int end = getATTREnd(114148);
                int i = a.indexOf("base64");
                if (stt > 0 && end > 0 && i > 0) {
                    a = "EMDIMG##" + Integer.toHexString(stt);
                    if (isOpened) {
                        addImage(AlImage.addImage(a, stt + i + 7, end, 256));
                    }
                }
            } else
            if (a.startsWith("kindle:embed:")) {
                a = a.substring(13);
                int i0 = a.indexOf('?');
                if (i0 > 1) {
                    a = a.substring(0, i0);
                }
                try {
                    int i = (int)Base32Hex.decode2int(a, false) - 1;
                    a = i >= 0 ? Integer.toString(i) : null;
                } catch (Exception e) {
                    a = null;
                }
            }
        }

        if (a == null) {
            // "href"
            a = getATTRValue(3211051);
        }

        if (a == null) {
            a = getATTRValue(-804894142);
            if (a != null) {
                try {
                    int i = Integer.parseInt(a) - 1;
                    a = i >= 0 ? Integer.toString(i) : null;
                } catch (Exception e) {
                    a = null;
                }
            }
        }

        if (a != null) {
            if ((Paragraph & 0x4000000000L) != 0) {
                coverName = a.length() > 0 && a.charAt(0) == '#' ? a.substring(1) : a;
            } else {
                addTextFromTag('\u0002' + a + "\u0003", false);
            }
        } else {
            return false;
        }

        return false;
    }

    // hook for derived formats; returns true when the tag was handled
    protected boolean externPrepareTAG(int l) {
        return false;
    }

    protected boolean isNeedAttribute(int name) {
        // lowercase hash codes of the attribute names to keep
        switch (name) {
            case -1882631503:
            case -859615206:
            case -855048669:
            case -854983848:
            case -804894142:
            case 3355:
            case 114148:
            case 3211051:
            case 3373707:
            case 3387378:
            case 3506294:
            case 3575610:
            case 92903173:
            case 111972721:
            case 739074380:
            case 951530617:
                return true;
        }

        return false;
    }

    protected int read_real_codepage() {
        for (int i = 0; i < html_atrcount0; i++) {
            if (arrAtr.get(i).aValue != null) {
                if (arrAtr.get(i).aName == 739074380) {
                    Integer a = AlSymbols.encodingXMLMap.get(arrAtr.get(i).aValue.toString().toLowerCase());
                    if (a == null)
                        return -1;

                    return a;
                } else {
                    if (arrAtr.get(i).aName == 951530617) {
                        String cont = arrAtr.get(i).aValue.toString().trim().toLowerCase();
                        int ii = cont.indexOf("charset=");
                        if (ii > -1) {
                            for (Map.Entry<String, Integer> entry : AlSymbols.encodingXMLMap.entrySet()) {
                                int j = cont.indexOf(entry.getKey());
                                if (j > ii)
                                    return entry.getValue();
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    private void prepareTAG() {
        int l = html_tag;

        if (!externPrepareTAG(html_tag)) {
            switch (l) {

                // "meta"
                case 3347973:
                    if (autoCodePage0) {
                        l = read_real_codepage();
                        if (l != -1) {
                            setCodePage0(l, false, -1);
                            readCPFromTAG = true;
                        }
                    }

                    break;
            }
        }
    }

    protected void resetTAGCRC() {
        html_tag = 0;
        html_tag_closed = false;
        html_tag_ended = false;
        html_atrcount0 = 0;
        start_position_tag = start_position;
    }

    public char getEntity() {
        if (str_entity.length() > 1) {
            if (str_entity.charAt(1) == '#') {
                if (str_entity.length() > 3) {
                    if (str_entity.charAt(2) == 'x')
                        try {
                            return (char)Integer.parseInt(str_entity.substring(3), 16);
                        } catch (NumberFormatException e) {
                            return 0xFFFF;
                        }
                    else
                        try {
                            return (char)Integer.parseInt(str_entity.substring(2), 10);
                        } catch (NumberFormatException e) {
                            return 0xFFFF;
                        }
                }
            } else {
                Character a = AlSymbols.entityMap.get(str_entity.substring(1));
                if (a != null)
                    return a;
            }
        }

        return 0xFFFF;
    }

    private void doAddAtributeValue() {
        if (arrAtr == null) {
            arrAtr = new ArrayList<UHTMLTag>();
        }

        if (!isNeedAttribute(html_atrname))
            return;

        html_atrend = start_position;

        UHTMLTag t = null;
        if (arrAtr.size() <= html_atrcount0) {
            t = new UHTMLTag();
            t.aName = html_atrname;
            t.aValue.setLength(0);
            t.aValue.append(html_atrval);
            t.aStart = html_atrstart;
            t.aEnd = html_atrend;
            arrAtr.add(t);
        } else {
            t = arrAtr.get(html_atrcount0);
            t.aName = html_atrname;
            t.aValue.setLength(0);
            t.aValue.append(html_atrval);
            t.aStart = html_atrstart;
            t.aEnd = html_atrend;
        }

        html_atrcount0++;
    }

    private void detect_html_1200_1201_cp() {
        final int BUF = 256;
        char[] testBUF = new char[BUF];

        setCodePage0(1200, false, -1);
        parser_position = 0;
        for (int i = 0; i < BUF; i++) testBUF[i] = getConvertChar();
        String  ch = String.copyValueOf(testBUF, 0, BUF);
        if (ch.indexOf("<html ") != -1) {
            parser_position = 0;
            use_cpR = 1200;
            return;
        }

        setCodePage0(1201, false, -1);
        parser_position = 0;
        for (int i = 0; i < BUF; i++) testBUF[i] = getConvertChar();
        ch = String.copyValueOf(testBUF, 0, BUF);
        if (ch.indexOf("<html ") != -1) {
            parser_position = 0;
            use_cpR = 1201;
            return;
        }

        parser_position = 0;
        use_cpR = -1;
    }

    @Override
    protected void doTextChar1(char ch, boolean fromHtml) {
        if (state_skipped_flag) {
            if (state_special_flag && fromHtml)
                state_specialBuff.append(ch);
            return;
        }

        if (isOpened) {
            if (text_present0) {
                size++;
                letter_present0 = letter_present0 || ((ch != '\u00A0') && (ch != '\u0020'));
                parPositionE = start_position;
                if (((size - parStart) > 16383) && !AlSymbols.isLetterOrDigit(ch)) {
                    if (!insertFromTag) {
                        newParagraph();
                    }
                }
            } else {
                if ((ch != '\u0020') || ((Paragraph & 0x1000000000080L) != 0)) {
                    parPositionS = start_position_par;
                    formatAddonInt();
                    parStart = size;
                    text_present0 = true;
                    letter_present0 = letter_present0 || ((ch != '\u00A0') && (ch != '\u0020'));
                    size++;
                    parPositionE = start_position;
                }
            }

            if (state_special_flag && fromHtml)
                state_specialBuff.append(ch);
        } else {
            if (text_present0) {
                stored_par.data[stored_par_len++] = ch;
            } else {
                if ((ch != '\u0020') || ((Paragraph & 0x1000000000080L) != 0)) {
                    stored_par.data[stored_par_len++] = (ch == '\u0020' ? '\u00A0' : ch);
                    text_present0 = true;
                }
            }
        }
    }

    @Override
    public void openFormat(int cp, int cp1) {
        Log.i("open file " + ident, "start");

        isOpened = true;
        size  = 0;

        autoCodePage0 = cp == -1;

        parser_position = 0;
        if (cp == -1) {
            use_cpR = getBOMCodePage();
            if (use_cpR == -1) {
                detect_html_1200_1201_cp();
            }
        } else {
            getBOMCodePage();
            use_cpR = cp;
        }

        setCodePage0(use_cpR, false, 65001);
        state_parser = STATE_HTML_SKIP;
        state_skipped_flag = true;

        Parser(parser_position, real_file_size);

        isOpened = false;

        Log.i("open file " + ident, "stop");
    }

    @Override
    protected void Parser(int startPositionParser, int stopPositionParser) {
        int i;
        int unicodeSymbol;
        int readed;

        text_present0 = false;

        while (startPositionParser < stopPositionParser) {
            if (startPositionParser + 65536 > stopPositionParser) {
                readed = aFiles.getByteBuffer(startPositionParser, parser_inBuff, (stopPositionParser - startPositionParser)+2);
                if (readed > (stopPositionParser - startPositionParser))
                    readed = stopPositionParser - startPositionParser;
            } else {
                readed = aFiles.getByteBuffer(startPositionParser, parser_inBuff, 65536+2) - 2;
            }

            i = 0;

            nextSymbol:
            while (i < readed) {
                start_position = startPositionParser + i;

                switch (use_cpR) {
                    case 1200: {
                        unicodeSymbol = (parser_inBuff[i++] & 0xff) | (((char)(parser_inBuff[i++] & 0xff)) << 8);
                        break;
                    } case 1201:
                        unicodeSymbol = (parser_inBuff[i] & 0xff);
                        unicodeSymbol <<= 8;
                        unicodeSymbol |= (parser_inBuff[i + 1] & 0xff);
                        i += 2;
                        break;
                    case 932: {
                        unicodeSymbol = parser_inBuff[i++] & 0xff;
                        if (unicodeSymbol < 0x80) {
                            break;
                        } else if (unicodeSymbol >= 0xA1 && unicodeSymbol <= 0xDF) {
                            unicodeSymbol += 0xFEC0;
                            break;
                        } else if (unicodeSymbol == 0x80 || unicodeSymbol == 0xFD || unicodeSymbol == 0xFE || unicodeSymbol == 0xFF) {
                            unicodeSymbol = 0;
                            break;
                        }
                        char c = (char)(parser_inBuff[i++] & 0xff);
                        if (c < '@' || c > '\u00FC') {
                            unicodeSymbol = 0;
                        } else {
                            unicodeSymbol = AlCodeConvert.get932Char((char)unicodeSymbol, c);
                        }
                        break;
                    }
                    case 936: {
                        unicodeSymbol = parser_inBuff[i++] & 0xff;
                        if (unicodeSymbol < 0x80) {
                            break;
                        } else if (unicodeSymbol == 0x80) {
                            unicodeSymbol = 0x20AC;
                            break;
                        } else if (unicodeSymbol == 0xFF) {
                            unicodeSymbol = 0;
                            break;
                        }
                        char c = (char)(parser_inBuff[i++] & 0xff);
                        if (c < '@' || c > '\u00FE') {
                            unicodeSymbol = 0;
                        } else {
                            unicodeSymbol = AlCodeConvert.get936Char((char)unicodeSymbol, c);
                        }
                        break;
                    }
                    case 949: {
                        unicodeSymbol = parser_inBuff[i++] & 0xff;
                        if (unicodeSymbol < 0x80) {
                            break;
                        } else if (unicodeSymbol == 0x80 || unicodeSymbol == 0xFF) {
                            unicodeSymbol = 0;
                            break;
                        }
                        char c = (char) (parser_inBuff[i++] & 0xff);
                        if (c < '\u0041' || c > '\u00FE') {
                            unicodeSymbol = 0;
                        } else {
                            unicodeSymbol = AlCodeConvert.get949Char((char)unicodeSymbol, c);
                        }
                        break;
                    }
                    case 950: {
                        unicodeSymbol = parser_inBuff[i++] & 0xff;
                        if (unicodeSymbol < 0x80) {
                            break;
                        } else if (unicodeSymbol == 0x80 || unicodeSymbol == 0xFF) {
                            unicodeSymbol = 0;
                            break;
                        }
                        char c = (char) (parser_inBuff[i++] & 0xff);
                        if (c < '@' || c > '\u00FE') {
                            unicodeSymbol = 0;
                        } else {
                            unicodeSymbol = AlCodeConvert.get950Char((char)unicodeSymbol, c);
                        }
                        break;
                    }
                    case 65001: {
                        unicodeSymbol = parser_inBuff[i++] & 0xff;
                        if ( (unicodeSymbol & 0x80) != 0) {
                            if ((unicodeSymbol & 0xf0) == 0xf0) {
                                // A four-byte sequence does not fit in one char; its bytes are consumed and U+FFFD kept.
                                unicodeSymbol = 0xfffd;
                                i += 3;
                            } else if ( (unicodeSymbol & 0x20) == 0) {
                                unicodeSymbol <<= 6;
                                unicodeSymbol = (char) (unicodeSymbol & 0x07C0 | (char)(parser_inBuff[i++] & 0x3f));
                            } else {
                                unicodeSymbol <<= 6;
                                unicodeSymbol = (char)((unicodeSymbol & 0x07C0) | (char)(parser_inBuff[i++] & 0x3f));
                                unicodeSymbol <<= 6;
                                unicodeSymbol = (char)((unicodeSymbol & 0xFFC0) | (char)(parser_inBuff[i++] & 0x3f));
                            }
                        }
                        break;
                    } default: {
                        unicodeSymbol = (char)(parser_inBuff[i++] & 0xff);
                        if ((unicodeSymbol & 0xff) >= 0x80) {
                            unicodeSymbol = code_page_data[(unicodeSymbol & 0xff)-0x80];
                        }
                    }
                }

                while (true) {
                    switch (state_parser) {

                        case STATE_HTML_SKIP:
                            if (unicodeSymbol == '<') {
                                state_parser = STATE_HTML_STAG;
                                resetTAGCRC();
                            } else {
                                // jump to the next '<' and decode it again
                                switch (use_cpR) {
                                    case 1200:
                                        while (i < readed && (char) parser_inBuff[i] != '<')
                                            i += 2;
                                        break;
                                    case 1201:
                                        while (i < readed && (char) parser_inBuff[i + 1] != '<')
                                            i += 2;
                                        break;
                                    default:
                                        while (i < readed && (char) parser_inBuff[i] != '<')
                                            i++;

                                }
                                continue nextSymbol;
                            }
                            break;

                        case STATE_HTML_TEXT:
                            start_position_par = start_position;
                            if (unicodeSymbol > 0x003c) {
                                if ((unicodeSymbol & 0xFC00) != 0xE400) {
                                    doTextChar1((char)unicodeSymbol, true);
                                }
                            } else if (unicodeSymbol == 0x003c) {
                                state_parser = STATE_HTML_STAG;
                                resetTAGCRC();
                            } else if (unicodeSymbol == 0x0026) {
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                                str_entity.setLength(0);
                                str_entity.append('&');
                            } else if (unicodeSymbol < 0x0020) {
                                if (state_code_flag) {
                                    if (unicodeSymbol == 0x000A) {
                                        newParagraph();
                                    } else {
                                        if (unicodeSymbol < 0x0020)
                                            unicodeSymbol = 0x20;
                                        doTextChar1((char)unicodeSymbol, true);
                                    }
                                } else if (unicodeSymbol == 0x000A || unicodeSymbol == 0x0009) {
                                    doTextChar1('\u0020', true);
                                } else if (unicodeSymbol >= 0x0020) {
                                    doTextChar1((char)unicodeSymbol, true);
                                }
                            } else {
                                doTextChar1((char)unicodeSymbol, true);
                            }
                            break;
                        case STATE_HTML_STAG:
                            if (AlSymbols.isLetter((char)unicodeSymbol)) {
                                state_parser = STATE_HTML_TAG;
                                html_tag = html_tag * 31 + Character.toLowerCase((char)unicodeSymbol);
                            } else if (unicodeSymbol == 0x002f) { // '/'
                                if (html_tag_closed) {
                                    state_parser = STATE_HTML_TAG_ERROR;
                                }
                                html_tag_closed = true;
                                html_atrcount0 = 0;
                            } else if (unicodeSymbol == 0x003e) { // '>'
                                state_parser = STATE_HTML_TEXT;
                            } else if (unicodeSymbol == 0x003f) { // '?'
                            } else if (unicodeSymbol == 0x0021) { // '!'
                                state_parser = STATE_HTML_TEST;
                            } else if (AlSymbols.isSpace((char)unicodeSymbol)) {
                            } else {
                                state_parser = STATE_HTML_TAG_ERROR;
                            }
                            break;
                        case STATE_HTML_TAG_ERROR:
                            if (unicodeSymbol == 0x003c) { // '<'
                                state_parser = STATE_HTML_STAG;
                                resetTAGCRC();
                            } else if (unicodeSymbol == 0x003e) { // '>'
                                state_parser = STATE_HTML_TEXT;
                            }
                            break;
                        case STATE_HTML_TAG:

                            if (unicodeSymbol == 0x003e) { // '>'
                                state_parser = STATE_HTML_TEXT;

                                prepareTAG();

                            } else if (AlSymbols.isSpace((char)unicodeSymbol)) {
                                state_parser = STATE_HTML_ETAG;
                            } else if (unicodeSymbol == 0x003c || unicodeSymbol == 0x0026) { // error
                                state_parser = STATE_HTML_TAG_ERROR;
                            } else  if (unicodeSymbol == 0x003f) { // '?'
                                state_parser = STATE_HTML_ETAG2;
                            } else if (unicodeSymbol == 0x002f) { // '/'
                                state_parser = STATE_HTML_ETAG2;
                                if (html_tag_closed) {
                                    state_parser = STATE_HTML_TAG_ERROR;
                                }
                                html_tag_ended = true;
                            } else if (unicodeSymbol == 0x003a) { // ':'
                                parser_position = startPositionParser + i;
                                if (AlSymbols.isLetter(getConvertChar()))
                                    html_tag = 0;
                                else
                                    state_parser = STATE_HTML_TAG_ERROR;
                            } else if (!AlSymbols.isLetterOrDigit((char)unicodeSymbol) && unicodeSymbol != 0x002d && unicodeSymbol != 0x005f) {
                                state_parser = STATE_HTML_TAG_ERROR;
                            } else {
                                html_tag = html_tag * 31 + Character.toLowerCase((char)unicodeSymbol);
                            }
                            break;

                        case STATE_HTML_ENTITY_ADDSTART:
                            if (unicodeSymbol == 0x0023) { // '#'
                                str_entity.append((char)unicodeSymbol);
                                state_parser += STATE_HTML_ENTITY_ADDDEF;
                            } else if (AlSymbols.isLetter((char)unicodeSymbol) && (unicodeSymbol > 0x20) && (unicodeSymbol < 128)) {
                                str_entity.append((char)unicodeSymbol);
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                            } else {
                                state_parser = STATE_HTML_TEXT;
                                doTextChar1('&', true);
                                continue;
                            }
                            break;
                        case STATE_HTML_ENTITY_ADDDEF:
                            if (AlSymbols.isLetterOrDigit((char)unicodeSymbol) && (unicodeSymbol > 0x20) && (unicodeSymbol < 128)) {
                                str_entity.append((char)unicodeSymbol);
                            } else {
                                state_parser = STATE_HTML_TEXT;
                                Character cc = AlSymbols.entityMap.get(str_entity.substring(1));
                                if (cc != null) {
                                    doTextChar1(cc, true);
                                    if (unicodeSymbol != 0x003b) // ';'
                                        continue;
                                } else {
                                    addTextFromTag(str_entity.toString(), true);
                                    continue;
                                }
                            }
                            break;
                        case STATE_HTML_ENTITY_ADDNUM0:
                            if (unicodeSymbol == 0x0078) { //'x'
                                state_parser += STATE_HTML_ENTITY_ADDDEF;
                                str_entity.append((char)unicodeSymbol);
                            } else if (AlSymbols.isDecDigit((char)unicodeSymbol)) {
                                str_entity.append((char)unicodeSymbol);
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                            } else {
                                state_parser = STATE_HTML_TEXT;
                                addTextFromTag(str_entity.toString(), true);
                                continue;
                            }
                            break;
                        case STATE_HTML_ENTITY_ADDNUM1:
                            if (AlSymbols.isDecDigit((char)unicodeSymbol)) {
                                str_entity.append((char)unicodeSymbol);
                            } else {
                                state_parser = STATE_HTML_TEXT;
                                try {
                                    int cp = Integer.parseInt(str_entity.substring(2), 10);
                                    char cc = (char) cp;
                                    // a code point above U+FFFF goes in as its surrogate pair
                                    if (Character.isSupplementaryCodePoint(cp)) {
                                        doTextChar1(Character.highSurrogate(cp), true);
                                        cc = Character.lowSurrogate(cp);
                                    }
                                    if (cc < 0x20)
                                        cc = 0x20;
                                    doTextChar1(cc, true);
                                } catch (NumberFormatException e) {
                                    addTextFromTag(str_entity.toString(), true);
                                }

                                if (unicodeSymbol != 0x003b) // ';'
                                    continue;
                            }
                            break;
                        case STATE_HTML_ENTITY_ADDNUMHEX:
                            if (AlSymbols.isHEXDigit((char)unicodeSymbol)) {
                                str_entity.append((char)unicodeSymbol);
                            } else {
                                state_parser = STATE_HTML_TEXT;
                                try {
                                    int cp = Integer.parseInt(str_entity.substring(3), 16);
                                    char cc = (char) cp;
                                    // a code point above U+FFFF goes in as its surrogate pair
                                    if (Character.isSupplementaryCodePoint(cp)) {
                                        doTextChar1(Character.highSurrogate(cp), true);
                                        cc = Character.lowSurrogate(cp);
                                    }
                                    if (cc < 0x20)
                                        cc = 0x20;
                                    doTextChar1(cc, true);
                                } catch (NumberFormatException e) {
                                    addTextFromTag(str_entity.toString(), true);
                                }

                                if (unicodeSymbol != 0x003b) // ';'
                                    continue;
                            }
                            break;

                        // entities inside attribute values
                        case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE3:
                            if (unicodeSymbol == 0x0023) { // '#'
                                str_entity.append((char)unicodeSymbol);
                                state_parser += STATE_HTML_ENTITY_ADDDEF;
                            } else if (AlSymbols.isLetter((char)unicodeSymbol) && (unicodeSymbol > 0x20) && (unicodeSymbol < 128)) {
                                str_entity.append((char)unicodeSymbol);
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                            } else {
                                state_parser -= STATE_HTML_ENTITY_ADDSTART;
                                html_atrval.append('&');
                                continue;
                            }
                            break;
                        case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE3:
                            if (AlSymbols.isLetter((char)unicodeSymbol) && (unicodeSymbol > 0x20) && (unicodeSymbol < 128)) {
                                str_entity.append((char)unicodeSymbol);
                            } else {
                                state_parser -= STATE_HTML_ENTITY_ADDDEF;
                                if (unicodeSymbol == 0x003b) { // ';'
                                    Character cc = AlSymbols.entityMap.get(str_entity.substring(1));
                                    if (cc != null) {
                                        html_atrval.append(cc);
                                        break;
                                    }
                                }
                                html_atrval.append(str_entity.toString());
                                continue;
                            }
                            break;
                        case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE3:
                            if (unicodeSymbol == 0x0078) { //'x'
                                state_parser += STATE_HTML_ENTITY_ADDDEF;
                                str_entity.append((char)unicodeSymbol);
                            } else if (AlSymbols.isDecDigit((char)unicodeSymbol)) {
                                str_entity.append((char)unicodeSymbol);
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                            } else {
                                state_parser -= STATE_HTML_ENTITY_ADDNUM0;
                                html_atrval.append(str_entity.toString());
                                continue;
                            }
                            break;
                        case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE3:
                            if (AlSymbols.isDecDigit((char)unicodeSymbol)) {
                                str_entity.append((char)unicodeSymbol);
                            } else {
                                state_parser -= STATE_HTML_ENTITY_ADDNUM1;
                                try {
                                    int cp = Integer.parseInt(str_entity.substring(2), 10);
                                    if (Character.isSupplementaryCodePoint(cp))
                                        html_atrval.appendCodePoint(cp);
                                    else
                                        html_atrval.append((char) cp);
                                } catch (NumberFormatException e) {
                                    html_atrval.append(str_entity.toString());
                                }

                                if (unicodeSymbol != 0x003b) // ';'
                                    continue;
                            }
                            break;
                        case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE3:
                            if (AlSymbols.isHEXDigit((char)unicodeSymbol)) {
                                str_entity.append((char)unicodeSymbol);
                            } else {
                                state_parser -= STATE_HTML_ENTITY_ADDNUMHEX;
                                try {
                                    int cp = Integer.parseInt(str_entity.substring(3), 16);
                                    if (Character.isSupplementaryCodePoint(cp))
                                        html_atrval.appendCodePoint(cp);
                                    else
                                        html_atrval.append((char) cp);
                                } catch (NumberFormatException e) {
                                    html_atrval.append(str_entity.toString());
                                }

                                if (unicodeSymbol != 0x003b) // ';'
                                    continue;
                            }
                            break;

                        // for values
                        case STATE_HTML_ATTRIBUTE_NAME:
                            if (unicodeSymbol == 0x003d || AlSymbols.isSpace((char)unicodeSymbol)) { // '='
                                state_parser = STATE_HTML_ATTRIBUTE_ENAME;
                            } else if (unicodeSymbol == 0x002f) { // '/'
                                state_parser = STATE_HTML_ETAG;
                                if (html_tag_closed) {
                                    state_parser = STATE_HTML_TAG_ERROR;
                                }
                                html_tag_closed = true;
                            } else if (unicodeSymbol == 0x003e) { // '>'
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            } else if (unicodeSymbol == 0x003c || unicodeSymbol == 0x0026) { // '<' '&' error
                                state_parser = STATE_HTML_TAG_ERROR;
                            } else if (unicodeSymbol == 0x003a) { // ':'
                                parser_position = startPositionParser + i;
                                if (AlSymbols.isLetter(getConvertChar()))
                                    html_atrname = 0;
                                else
                                    state_parser = STATE_HTML_TAG_ERROR;
                            } else if (AlSymbols.isLetterOrDigit((char)unicodeSymbol) || unicodeSymbol == 0x002d || unicodeSymbol == 0x005f) {
                                html_atrname = html_atrname * 31 + Character.toLowerCase((char)unicodeSymbol);
                            } else {
                                state_parser = STATE_HTML_TAG_ERROR;
                            }
                            break;
                        case STATE_HTML_ATTRIBUTE_ENAME:
                            if (unicodeSymbol == 0x0027) { // '\''
                                html_atrstart = start_position;
                                state_parser = STATE_HTML_ATTRIBUTE_VALUE1;
                                html_atrval.setLength(0);
                            } else if (unicodeSymbol == 0x0022) { // '\"'
                                html_atrstart = start_position;
                                state_parser = STATE_HTML_ATTRIBUTE_VALUE2;
                                html_atrval.setLength(0);
                            } else if (!(unicodeSymbol == 0x003d) && !AlSymbols.isSpace((char)unicodeSymbol)) { // '='
                                if (AlSymbols.isLetterOrDigit((char)unicodeSymbol) || AlSymbols.isPunctuation((char)unicodeSymbol)) {
                                    html_atrstart = start_position;
                                    state_parser = STATE_HTML_ATTRIBUTE_VALUE3;
                                    html_atrval.setLength(0);
                                    html_atrval.append((char)unicodeSymbol);
                                } else {
                                    state_parser = STATE_HTML_TAG_ERROR;
                                }
                            }
                            break;
                        case STATE_HTML_ETAG2:
                            if (unicodeSymbol == 0x003e) { // '>'
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            }
                            break;
                        case STATE_HTML_ETAG:
                            if (unicodeSymbol == 0x003e) { // '>'
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            } else if (unicodeSymbol == 0x002f) { // '/'
                                state_parser = STATE_HTML_ETAG2;
                                if (html_tag_closed) {
                                    state_parser = STATE_HTML_TAG_ERROR;
                                }
                                html_tag_ended = true;
                            } else if (AlSymbols.isLetter((char)unicodeSymbol)) {
                                html_atrname = 0;
                                html_atrname = html_atrname * 31 + Character.toLowerCase((char)unicodeSymbol);
                                state_parser = STATE_HTML_ATTRIBUTE_NAME;
                            } else if (!AlSymbols.isSpace((char)unicodeSymbol) && unicodeSymbol != 0x003F) {
                                state_parser = STATE_HTML_TAG_ERROR;
                            }
                            break;
                        case STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ATTRIBUTE_VALUE2:
                            if (unicodeSymbol == 0x003e) { // '>'
                                state_parser = STATE_HTML_TEXT;
                            } else if ((unicodeSymbol == 0x0027) && (state_parser == STATE_HTML_ATTRIBUTE_VALUE1)) { // '\''
                                doAddAtributeValue();
                                state_parser = STATE_HTML_ETAG;
                            } else if ((unicodeSymbol == 0x0022) && (state_parser == STATE_HTML_ATTRIBUTE_VALUE2)) { // '\"'
                                doAddAtributeValue();
                                state_parser = STATE_HTML_ETAG;
                            } else if (unicodeSymbol == 0x0026) { // '&'
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                                str_entity.setLength(0);
                                str_entity.append('&');
                            } else if (AlSymbols.isSpace((char)unicodeSymbol)) {
                                if (html_atrval.length() < 512)
                                    html_atrval.append('\u0020');
                            } else if (unicodeSymbol >= 0x0020 && html_atrval.length() < 512) {
                                html_atrval.append((char)unicodeSymbol);
                            }
                            break;
                        case STATE_HTML_ATTRIBUTE_VALUE3:
                            if (unicodeSymbol == 0x003e) { // '>'
                                doAddAtributeValue();
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            } else if ((unicodeSymbol == 0x003b) || (AlSymbols.isSpace((char)unicodeSymbol))) { //';'
                                doAddAtributeValue();
                                state_parser = STATE_HTML_ETAG;
                            } else if (unicodeSymbol == 0x0026) { // '&'
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                                str_entity.setLength(0);
                                str_entity.append('&');
                            } else if (unicodeSymbol >= 0x0020 && html_atrval.length() < 512) {
                                html_atrval.append((char)unicodeSymbol);
                            }
                            break;

                        case STATE_HTML_TEST:
                            if (unicodeSymbol == 0x003c) { // '<'
                                state_parser = STATE_HTML_TAG_ERROR;
                            } else if  (unicodeSymbol == 0x002d) { // '-'
                                state_parser = STATE_HTML_TEST_COMMENT;
                            } else if (!(unicodeSymbol == 0x0020) && !(unicodeSymbol == 0x0009) && !(unicodeSymbol == 0x000a)) {
                                if (unicodeSymbol > 0x0020) {
                                    html_tag = html_tag * 31 + 0x21;
                                    html_tag = html_tag * 31 + unicodeSymbol;
                                    state_parser = STATE_HTML_TAG;
                                }
                            } else {
                                html_tag = html_tag * 31 + unicodeSymbol;
                                state_parser = STATE_HTML_ETAG;
                            }
                            break;
                        case STATE_HTML_TEST_COMMENT:
                            if (unicodeSymbol == 0x003c) { // '<'
                                state_parser = STATE_HTML_ETAG2;
                            } else if  (unicodeSymbol == 0x002d) { // '-'
                                state_parser = STATE_HTML_COMMENT;
                            } else if (!AlSymbols.isSpace((char)unicodeSymbol)) {
                                if (unicodeSymbol > 0x0020) {
                                    html_tag = html_tag * 31 + 0x21;
                                    html_tag = html_tag * 31 + 0x2D;
                                    html_tag = html_tag * 31 + unicodeSymbol;
                                    state_parser = STATE_HTML_TAG;
                                }
                            } else {
                                html_tag = html_tag * 31 + 0x21;
                                state_parser = STATE_HTML_ETAG;
                            }
                            break;
                        case STATE_HTML_COMMENT:
                            if (unicodeSymbol == 0x002d) { // '-'
                                state_parser = STATE_HTML_ECOMMENT1;
                            }
                            break;
                        case STATE_HTML_ECOMMENT1:
                            if (unicodeSymbol == 0x002d) { // '-'
                                state_parser = STATE_HTML_ECOMMENT2;
                            } else {
                                state_parser = STATE_HTML_COMMENT;
                            }
                            break;
                        case STATE_HTML_ECOMMENT2:
                            if (unicodeSymbol == 0x003e) { // '>'
                                state_parser = STATE_HTML_TEXT;
                            } else if (!(unicodeSymbol == 0x002d)) { // '-'
                                state_parser = STATE_HTML_COMMENT;
                            }
                            break;
                    }
                    break;
                }
            }
            startPositionParser += i;
        }

        if (isOpened)  newParagraph();
    }

}
