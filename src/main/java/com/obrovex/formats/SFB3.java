/*
 * Reads book metadata (title, authors, series, genres, language, year, annotation and cover) out
 * of a multi-part XML package by reacting to tag ids while the inherited parser runs. openFormat
 * resets the parser state, calls Parser(), and then judges whether enough was found.
 * externPrepareTAG uses active_file01 to pick which part is being read and the state_scan flags to
 * track the enclosing element. Tags that carry text call setSpecialText(true) and later
 * setSpecialText(false), so the buffered text reaches the one is_* target that was raised. Closing
 * an author relation calls addAuthor, which joins the buffered name parts into one entry.
 */
package com.obrovex.formats;

import java.util.ArrayList;

public class SFB3 extends SHTML {
    /**
     * Context flags that are added to and subtracted from state_scan; each one is entered only
     * when the low byte is zero (SUBJECT_AUTHOR only when it equals RELATIONS), so the low byte
     * holds at most one flag or the pair RELATIONS+SUBJECT_AUTHOR (6).
     */
    private final static int SCAN_NONE = 0x00;
    private final static int SCAN_SEQUENCE = 0x01;
    private final static int SCAN_SUBJECT_AUTHOR = 0x02;
    private final static int SCAN_RELATIONS = 0x04;
    private final static int SCAN_WRITTEN = 0x08;
    private final static int SCAN_TRASH = 0x10;
    private final static int SCAN_MASK = 0xff;

    /**
     * Part selector read from a tag attribute: 0x0 enables the cover relationship, 0x1 most
     * metadata, 0x2 the genre list; the default 0xfff matches none of them.
     */
    private int active_file01 = 0xfff;
    /**
     * Name parts kept between an author relation's open and close, then joined and cleared by
     * addAuthor.
     */
    String firstAuthor = null;
    String middleAuthor = null;
    String lastAuthor = null;
    /**
     * Raw series-number attribute, parsed only when the series text is finished.
     */
    String SeriesNum = null;

    /**
     * Only the low byte (SCAN_MASK) is compared against the SCAN_* flags.
     */
    protected int state_scan = 0x00;

    public SFB3() {
        ident = 8;
    }

    public void openFormat(boolean full_scan) {
        // Position, scan flags and code page are reset before Parser() so that a repeated open
        // starts from a clean state.
        parser_position = 0;
        this.full_scan = full_scan;
        use_cp = 65001;
        setCodePage(use_cp);
        state_parser = 17;
        state_scan = 0;
        Parser();
        // Series, genres and year alone do not make the book ready; at least one of these five
        // fields must have been found.
        isReady = book_authors0 != null || book_title != null || book_annotation != null || book_cover != null || book_lang != null;

        // The cover image is loaded only on a full scan, and only when the external file was
        // located and the image accepts a stream over its byte range.
        if (full_scan && book_cover != null) {
            image_cover = AlImage.addImage(book_cover,0,0,0x00ff00);
            if (aFiles.getExternalImage(image_cover)) {
                MEMOInputStream stream = new MEMOInputStream(this, image_cover.positionS, image_cover.positionE);
                if (image_cover.isAcceptedStream(true)) image_cover.fillStream(stream);
            }
        }
    }

    // attribute ids are hash codes of the attribute names
    public boolean isNeedAttribute(int ID) {
        // Listed ids return true and others defer to the superclass; every attribute id read
        // through getATTRValue in externPrepareTAG appears here.
        switch (ID) {
            case -1882631503:
            case -1413299531:
            case -1034364087:
            case -880905839:
            case 3355:
            case 114148:
            case 116513:
            case 3211051:
            case 3321850:
            case 3373707:
            case 3387378:
            case 3575610:
            case 92903173:
            case 96620249:
            case 100061592:
            case 110371416:
            case 111972721:
            case 739074380:
            case 785670158:
            case 951530617:
            case 1711222099:
                return true;

            default:
                return super.isNeedAttribute(ID);
        }
    }


    /**
     * Builds "last first middle" with single spaces and skips missing or blank parts, e.g. last
     * "Doe", first " John ", middle null gives "Doe John".
     */
    public void addAuthor() {
        StringBuilder authorID = new StringBuilder();

        if (firstAuthor != null) firstAuthor = firstAuthor.trim();
        if (middleAuthor != null) middleAuthor = middleAuthor.trim();
        if (lastAuthor != null) lastAuthor = lastAuthor.trim();

        if (lastAuthor != null && lastAuthor.length() > 0) {
            authorID.append(lastAuthor);
        }
        if (firstAuthor != null && firstAuthor.length() > 0) {
            if (authorID.length() != 0) authorID.append(' ');
            authorID.append(firstAuthor);
        }
        if (middleAuthor != null && middleAuthor.length() > 0) {
            if (authorID.length() != 0) authorID.append(' ');
            authorID.append(middleAuthor);
        }

        // A relation with no usable name parts adds nothing, but the parts are still cleared below
        // so the next author starts empty.
        if (authorID.length() > 0) {
            if (book_authors0 == null) book_authors0 = new ArrayList<String>();
            book_authors0.add(authorID.toString());
        }

        firstAuthor = null;
        middleAuthor = null;
        lastAuthor = null;
    }

    /**
     * A start call clears the buffer; an end call turns the buffer into a string and hands it to
     * the first raised is_* flag in the chain below, then lowers that flag.
     */
    public void setSpecialText(boolean isStart) {
        if (isStart) {
            state_special_flag = true;
            state_specialBuff.setLength(0);
        } else {
            String s;
            // Outside annotations, no-break spaces (160) and control characters are turned into
            // spaces before trimming; annotation text keeps its raw form.
            if (!is_annotation) {
                for (int i = 0; i < state_specialBuff.length(); i++)
                    if (state_specialBuff.charAt(i) == (char) 160 || state_specialBuff.charAt(i) < 32) state_specialBuff.setCharAt(i, ' ');
                s = state_specialBuff.toString().trim();
            } else {
                s = state_specialBuff.toString();
            }

            // The series check comes first, so sequence text never reaches the author, title or
            // other targets even if one of their flags is also raised.
            if (is_sequence) {
                String sequence = state_specialBuff.toString().trim();

                // A missing or non-numeric series number leaves nomer at 0.
                int nomer = 0;
                if (SeriesNum != null) {
                    String ss = SeriesNum.trim();
                    try {
                        nomer = Integer.parseInt(ss);
                    } catch (Exception ignore) {}
                }

                if (sequence != null && sequence.length() > 0) {
                    if (book_series == null) book_series = new ArrayList<ScanSeries>();
                    // On a quick scan, a zero number is stored as -999999999; on a full scan it
                    // stays 0.
                    if (nomer == 0 && !full_scan) nomer = -999999999;
                    book_series.add(ScanSeries.addSeries(sequence, nomer));
                }

                is_sequence = false;
            } else if (is_author_1) {
                if (s.length() > 0) firstAuthor = s;
                is_author_1 = false;
            } else if (is_author_2) {
                if (s.length() > 0) middleAuthor = s;
                is_author_2 = false;
            } else if (is_author_3) {
                if (s.length() > 0) lastAuthor = s;
                is_author_3 = false;
            } else if (is_genreList) {
                if (s.length() > 0) {
                    // Each space-separated token is mapped on its own and OR-ed into the
                    // book_genres0 bitmask.
                    for (String x : s.split(" ")) {
                        book_genres0 |= AlGenre.getSympleGanre(x);
                    }
                }
                is_genreList = false;
            } else if (is_genre) {
                if (s.length() > 0) book_genres0 |= AlGenre.getSympleGanre(s);
                is_genre = false;
            } else if (is_book_title) {
                // The first non-empty title is kept and later ones are ignored; language below
                // follows the same rule.
                if (book_title == null && s.length() > 0) book_title = s;
                is_book_title = false;
            } else if (is_lang) {
                if (book_lang == null && s.length() > 0) book_lang = s;
                is_lang = false;
            } else if (is_year) {
                // Element text is used for the year only if no positive year was taken before, for
                // example from the date attribute.
                if (s.length() > 0 && book_year == 0) {
                    int aYear = 0;
                    try {aYear = Integer.parseInt(s);} catch (Exception ignore) {};
                    if (aYear > 0) book_year = aYear;
                }
                is_year = false;
            } else if (is_annotation) {
                if (s.length() > 0) {
                    // Several annotation elements are joined with no separator between them.
                    if (book_annotation == null)
                        book_annotation = s;
                    else
                        book_annotation = book_annotation + s;
                }
                is_annotation = false;
            }
            state_special_flag = false;
        }
    }

    // tag ids are hash codes of the tag names
    public boolean externPrepareTAG(int ti) {
        // The open branches run for tags not marked html_tag_ended, and the close branches run
        // when html_tag_closed is set; the method returns true for every id listed here and false
        // for any other id.
        switch (ti) {
            case -1305639139:
                if (html_tag_closed)
                    active_file01 = 0xfff;
                else if (!html_tag_ended) {
                    try {
                        // A missing or non-numeric attribute makes parseInt throw, which falls
                        // back to 0xfff.
                        active_file01 = Integer.parseInt(getATTRValue(-1882631503));
                    } catch (Exception e) {
                        active_file01 = 0xfff;
                    }
                }
                break;
            case -207161464:
            case 374896579:
            case 1966946146:
                // Name parts are captured only inside an author relation (low byte 6), without
                // checking active_file01.
                if ((state_scan & SCAN_MASK) == (SCAN_RELATIONS + SCAN_SUBJECT_AUTHOR)) {
                    if (html_tag_closed)
                        setSpecialText(false);
                    else if (!html_tag_ended) {
                        if (-207161464 == ti) is_author_1 = true;
                        if (374896579 == ti) is_author_2 = true;
                        if (1966946146 == ti) is_author_3 = true;
                        setSpecialText(true);
                    }
                }
                break;
            case -1824032374:
            case 93464956:
            case 382350310:
            case 384952326:
                // Inside SCAN_TRASH, only the -1867885268 tag is read, and it is treated as a
                // genre.
                if (active_file01 == 0x1) {
                    if (html_tag_closed) {
                        if ((state_scan & 0xff) == SCAN_TRASH) {
                            state_scan -= SCAN_TRASH;
                        }
                    } else {
                        if (!html_tag_ended && (state_scan & 0xff) == 0)
                            state_scan += SCAN_TRASH;
                    }
                }
                break;
            case -1808160095:
            case -7649801:
                if (active_file01 == 0x1) {
                    if (html_tag_closed) {
                        if ((state_scan & 0xff) == SCAN_RELATIONS) {
                            state_scan -= SCAN_RELATIONS;
                        }
                    } else {
                        if (!html_tag_ended && (state_scan & 0xff) == 0)
                            state_scan += SCAN_RELATIONS;
                    }
                }
                break;

            case -261851592:
                // A thumbnail-typed relationship whose target has no ':' is resolved as a path in
                // the package relative to "/".
                if (!html_tag_closed && active_file01 == 0x0) {
                    String tp = getATTRValue(3575610);
                    String id = getATTRValue(-880905839);
                    if (tp != null && tp.contentEquals ("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail")) {
                        if (id != null && id.length() > 0 && id.indexOf(':') == -1)
                            book_cover = aFiles.getRealExternalFileName("/", id);
                    }
                }
                break;

            case 1349547969:
                if (active_file01 == 0x1) {
                    if (html_tag_closed) {
                        if ((state_scan & 0xff) == SCAN_SEQUENCE) {
                            state_scan -= SCAN_SEQUENCE;
                            setSpecialText(false);
                        }
                    } else {
                        if (!html_tag_ended && (state_scan & 0xff) == 0) {
                            // SeriesNum is cleared first so that a tag without the number
                            // attribute does not reuse the previous series number.
                            SeriesNum = null;
                            state_scan += SCAN_SEQUENCE;
                            SeriesNum = getATTRValue(-1034364087);
                            is_sequence = true;
                            setSpecialText(true);
                        }
                    }
                }
                break;

            case 50511102:
                // The genre list is read from part 0x2 regardless of state_scan.
                if (active_file01 == 0x2) {
                    if (html_tag_closed) {
                        setSpecialText(false);
                    } else {
                        if (!html_tag_ended) {
                            is_genreList = true;
                            setSpecialText(true);
                        }
                    }
                }
                break;

            // This tag has two roles: inside RELATIONS, an open tag with a link value of "author"
            // (any case) enters SUBJECT_AUTHOR, and its close commits the name through addAuthor;
            // inside TRASH it carries genre text.
            case -1867885268:
                if (active_file01 == 0x1) {
                    if (html_tag_closed) {
                        if ((state_scan & 0xff) == (SCAN_RELATIONS + SCAN_SUBJECT_AUTHOR)) {
                            addAuthor();
                            state_scan -= SCAN_SUBJECT_AUTHOR;
                        } else if ((state_scan & 0xff) == SCAN_TRASH) {
                            setSpecialText(false);
                        }
                    } else {
                        if (!html_tag_ended) {
                            if ((state_scan & 0xff) == SCAN_RELATIONS) {
                                String link = getATTRValue(3321850);
                                if (link != null && link.toLowerCase().contentEquals("author"))
                                    state_scan += SCAN_SUBJECT_AUTHOR;
                            } else if ((state_scan & 0xff) == SCAN_TRASH) {
                                is_genre = true;
                                setSpecialText(true);
                            }
                        }
                    }
                }
                break;

            // Title, annotation and language are taken only at the top level (low byte 0), so tags
            // with the same id inside relation or other contexts are ignored.
            case 3343801:
                if (active_file01 == 0x1) {
                    if (html_tag_closed) {
                        if ((state_scan & 0xff) == 0) {
                            setSpecialText(false);
                        }
                    } else {
                        if (!html_tag_ended && (state_scan & 0xff) == 0) {
                            is_book_title = true;
                            setSpecialText(true);
                        }
                    }
                }
                break;
            case -1555043537:
                if (active_file01 == 0x1) {
                    if (html_tag_closed) {
                        if ((state_scan & 0xff) == 0) {
                            setSpecialText(false);
                        }
                    } else {
                        if (!html_tag_ended && (state_scan & 0xff) == 0 ) {
                            is_annotation = true;
                            setSpecialText(true);
                        }
                    }
                }
                break;


            case 3076014:
                if (active_file01 == 0x1) {
                    if (html_tag_closed) {
                        if ((state_scan & 0xff) == SCAN_WRITTEN) setSpecialText(false);
                    } else if (!html_tag_ended && (state_scan & 0xff) == SCAN_WRITTEN ) {
                        // Only the leading digits of the attribute are used, e.g. "1999-05-01"
                        // gives 1999; with no leading digits, parseInt("") throws and aYear stays
                        // 0.
                        String ss = getATTRValue(111972721);
                        if (ss != null) {
                            StringBuilder bld = new StringBuilder();
                            int f = 0;
                            while (f < ss.length() && ss.charAt(f) >= '0' && ss.charAt(f) <= '9')
                                bld.append(ss.charAt(f++));

                            int aYear = 0;
                            try {aYear = Integer.parseInt(bld.toString());} catch (Exception ignore) {}
                            if (aYear > 0) book_year = aYear;
                        }
                        // If the attribute gave no year, the element's text is captured instead
                        // and parsed in setSpecialText.
                        if (book_year == 0) {
                            is_year = true;
                            setSpecialText(true);
                        }
                    }
                }
                break;

            case 3314158:
                if (active_file01 == 0x1) {
                    if (html_tag_closed) {
                        if ((state_scan & 0xff) == 0) {
                            setSpecialText(false);
                        }
                    } else {
                        if (!html_tag_ended && (state_scan & 0xff) == 0 ) {
                            is_lang = true;
                            setSpecialText(true);
                        }
                    }
                }
                break;

            case 1603019031:
                // Marks the scope in which the year tag above is read.
                if (active_file01 == 0x1) {
                    if (html_tag_closed) {
                        if ((state_scan & 0xff) == SCAN_WRITTEN) {
                            state_scan -= SCAN_WRITTEN;
                        }
                    } else {
                        if (!html_tag_ended && (state_scan & 0xff) == 0)
                            state_scan += SCAN_WRITTEN;
                    }
                }
                break;

            default:
                return false;
        }

        return true;
    }
}
