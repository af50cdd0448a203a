package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

public class UODT extends UHTML_PARS{

    public UODT(AlFiles mFilesMethod) {
        super(mFilesMethod);
        ident = "ODT";
        canChangeCodePage = false;
        isEditAndView = 1;
    }

    @Override
    public void openFormat(int reCodePage, int reFontSize) {

        Log.i("open file " + ident, "start");

        isOpened = true;
        size = 0;
        autoCodePage0 = false;

        parser_position = 0;
        use_cpR = 65001;
        setCodePage0(use_cpR, false, -1);
        state_parser = 17;
        state_skipped_flag = true;
        Parser(parser_position, real_file_size);
        isOpened = false;

        Log.i("open file " + ident, "stop");
    }

    // attribute and tag ids are String.hashCode() values of their names
    @Override
    public final boolean isNeedAttribute(int atr) {
        switch (atr) {
            case 3355:
            case 3211051:
            case 3373707:
            case 3575610:
                return true;

            default:
                return (super.isNeedAttribute(atr));
        }
    }

    @Override
    public boolean addImages() {
        boolean result = false;

        String s = getATTRValue(3211051);
        if (s == null) {
            getATTRValue(3211051);
        }

        if (s != null) {
            result = false;
            addTextFromTag(Character.toString('\u0002') + s + Character.toString('\u0003'), false);
        } else
            result = false;

        return result;
    }


    @Override
    public boolean externPrepareTAG(int tag) {
        if (html_tag_closed)
            switch (tag) {
                case 3053911:
                case 1303202319:
                    clearParagraphStyle(140737488355328L);
                    newParagraph();
                    newEmptyTextParagraph();
                    return true;

                case 3273:
                    clearParagraphStyle(562949953421312L);
                    newParagraph();
                    newEmptyStyleParagraph();
                    if (isOpened) {
                        setSpecialText(false);
                    }
                    return true;

                case 104:
                case 3274:
                case 3275:
                case 3276:
                case 3277:
                case 3278:
                case 3279:
                case 3280:
                case 3281:
                    clearParagraphStyle(1125899906842624L);
                    newParagraph();
                    newEmptyStyleParagraph();
                    if (isOpened) {
                        setSpecialText(false);
                    }
                    return true;

                case 112:
                case 3200:
                case 3216:
                case 99473:
                case 97692013:
                    newParagraph();
                    return true;

                case 97:
                    if ((Paragraph & 4L) != 0) {
                        clearTextStyle(4);
                    }
                    return true;

                case 3712:
                    clearTextStyle(128);
                    return true;

                case 3029410:
                    state_skipped_flag = true;
                    clearParagraphStyle(4398046511104L);
                    newParagraph();
                    setParagraphStyle(262144L);
                    return true;

                case -907685685:
                case 3198432:
                case 109780401:
                case 1110150758:
                    if (skip_count > 0) {
                        skip_count--;
                    }
                    if (skip_count == 0) {
                        state_skipped_flag = false;
                    } else {
                        state_parser = 17;
                    }
                    return true;

                default:
                    return false;
            }
        else {
            if (html_atrcount0 > 0) {
                if (isOpened) {
                    for (int i = 0; i < html_atrcount0; i++) {
                        if ((arrAtr.get(i).aName == 3355) && (arrAtr.get(i).aValue.length() > 0)) {
                            addtestLink(arrAtr.get(i).aValue.toString());
                            break;
                        }
                    }
                }
            }

            if (!html_tag_ended)
                switch (tag) {
                    case 3273:
                        newParagraph();
                        newEmptyStyleParagraph();
                        setParagraphStyle(262144L);
                        setParagraphStyle(562949953421312L);
                        if (isOpened) {
                            section_count = 0;
                            is_title = true;
                            content_start = size;
                            setSpecialText(true);
                        }
                        return true;

                    case 104:
                    case 3274:
                    case 3275:
                    case 3276:
                    case 3277:
                    case 3278:
                    case 3279:
                    case 3280:
                    case 3281:
                        newParagraph();
                        newEmptyStyleParagraph();
                        setParagraphStyle(1125899906842624L);
                        if (isOpened) {
                            section_count = 1;
                            is_title = true;
                            content_start = size;
                            setSpecialText(true);
                        }
                        return true;

                    case 110371416:
                        if ((Paragraph & 268435456L) != 0) {
                            is_book_title = true;
                            setSpecialText(true);
                        }
                        // falls through
                    case 3198432:
                        if (isOpened) {
                            newParagraph();
                            setParagraphStyle(268435456L);
                        }
                        return true;

                    case 97:
                        if (addNotes())
                            setTextStyle(4);
                        return true;

                    case -1270571294:
                    case 3453:
                        if (isOpened) {
                            newParagraph();
                        }
                        addTextFromTag("\u2022\u00a0", true);
                        return true;

                    case 1448951051:
                    case 2005378358:
                        if (isOpened) {
                            String s;
                            s = getATTRValue(3373707);
                            if (s != null) {
                                addtestLink(s);
                            }
                        }
                        return true;

                    case 3029410:
                        state_skipped_flag = false;
                        skip_count = 0;
                        if (isOpened) {
                            newParagraph();
                        }
                        return true;

                    case 112:
                    case 3200:
                    case 3216:
                    case 99473:
                    case 97692013:
                        newParagraph();
                        return true;

                    case 3152:
                    case 1970241253:
                        newParagraph();
                        return true;

                    case 3053911:
                    case 1303202319:
                        newParagraph();
                        newEmptyTextParagraph();
                        setParagraphStyle(140737488355328L);
                        return true;

                    case 100313435:
                        addImages();
                        return true;

                    case -907685685:
                    case 109780401:
                    case 1110150758:
                        skip_count++;
                        state_skipped_flag = true;
                        state_parser = 17;
                        return true;

                    case 3712:
                        setTextStyle(128);
                        return true;

                    default:
                        return false;
                }
            else
                switch (tag) {
                    case 115:
                    case 114581:
                        doTextChar1(' ', false);
                        return true;

                    case 104:
                    case 3273:
                    case 3274:
                    case 3275:
                    case 3276:
                    case 3277:
                    case 3278:
                    case 3279:
                    case 3280:
                    case 3281:
                        newParagraph();
                        newEmptyStyleParagraph();
                        return true;

                    case 3152:
                    case 1970241253:
                        newParagraph();
                        setParagraphStyle(262144L);
                        return true;

                    case 1448951051:
                    case 2005378358:
                        if (isOpened) {
                            String s;
                            s = getATTRValue(3373707);
                            if (s != null) {
                                addtestLink(s);
                            }
                        }
                        return true;
                    case 100313435:
                        addImages();
                        return true;

                    case -1291299354:
                    case 112:
                    case 3200:
                    case 3216:
                    case 99473:
                        newParagraph();
                        newEmptyTextParagraph();
                        return true;

                    default:
                        return false;
                }
        }
    }

}
