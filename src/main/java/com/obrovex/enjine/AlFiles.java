/*
 * Abstract base for a chain of readable byte sources, such as a plain file or a stream unpacked
 * from a parent container. Subclasses supply only getBuffer, which fills a block from a given
 * offset. Every random-access read (getByte, getByteBuffer, getBytePosBuffer) goes through a
 * two-slot cache of 64 KiB blocks aligned on 65536-byte boundaries. The parameterless byte, word
 * and dword readers advance read_pos. Error state, load time, modification time and names are
 * resolved up the parent chain. scanExtXML builds UTF-8 wrapper tags for embedded content files,
 * and save2Edit_real writes the data back out with a replaced span.
 */
package com.obrovex.enjine;

import android.util.Log;

import com.obrovex.alr.AlLinkPressed;
import com.obrovex.alr.PrefManager;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlImage;
import com.reader.implement.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public abstract class AlFiles {

    /**
     * Format codes stored in ident and turned into labels by getIdentStr; TMP is 128, well apart
     * from the 0 to 17 range.
     */
    public static interface ArchiveType {
        int NONE = 0;
        int NATIVE = 1;
        int GZIP = 2;
        int ZIP = 3;
        int DOCX = 4;
        int ODT = 5;
        int EPUB = 6;
        int TAR = 7;
        int TCR = 8;
        int PDB = 9;
        int MOBI = 10;
        int PDBUnk = 11;
        int DOC = 12;
        int DOCDOS = 13;
        int DOCWORD = 14;
        int DOC95 = 15;
        int DOC97 = 16;
        int FB3 = 17;

        int TMP = 128;
    }

    public static interface ErrorType {
        int ERROR_NO_DATA = -1;
        int ERROR_READ = -2;
    }

    /**
     * Numbers the dump files of createDebugFile: the root resets it to 0 and each level takes the
     * next value, so a chain of three sources writes 0.dbg, 1.dbg and 2.dbg.
     */
    protected static int outCounter;
    protected static final boolean DEBUG_READ0 = false;

    /**
     * FBypass keeps its own file at index 0 and appends external image files after it.
     */
    protected ArrayList<AlFileList> FList;
    protected String fileName;
    /**
     * Total data length in bytes; all reading loops stop at this bound.
     */
    protected int size;
    protected int ident;
    protected String errorStr = null;
    protected long last_modifed = 0;

    /**
     * MEDIATYPE_CONTENT and MEDIATYPE_TEXT share the value 0.
     */
    public static final int MEDIATYPE_CONTENT = 0;
    public static final int MEDIATYPE_TEXT = 0;
    public static final int MEDIATYPE_IMAGE = 1;
    protected static final int MEDIATYPE_FOOTNOTES = 2;
    protected static final int MEDIATYPE_ENDNOTES = 3;

    /**
     * Entry paths of each container's first document, written with a leading slash, the same form
     * scanExtXML gives to fileNameFull.
     */
    public static final String FIRSTNAME_ODT = "/content.xml";
    public static final String FIRSTNAME_EPUB = "/META-INF/container.xml";
    public static final String FIRSTNAME_DOCX = "/word/document.xml";
    public static final String FIRSTNAME_FB3 = "/fb3/body.xml";

    /**
     * One embedded content file: insert_tag1 and insert_tag2 hold UTF-8 markup placed before and
     * after its body, with insert_len1 and insert_len2 as their lengths, while fileNum and size
     * are filled from the addon lookups in scanExtXML.
     */
    public class OneContent {
        public String fileNameFull = null;
        public String fileNameShort = null;
        int fileNum = 0;
        int realType = 0;
        int size = 0;
        int start_pos = 0;
        String rID = null;
        byte[] insert_tag1 = null;
        byte[] insert_tag2 = null;
        int insert_len1 = 0;
        int insert_len2 = 0;
    }

    public ArrayList<OneContent> contentFile = new ArrayList<OneContent>();
    /**
     * Returns null for any index outside contentFile, so callers must check the result.
     */
    public OneContent getEPUBContent(int pos) {
        if (pos >= 0 && pos < contentFile.size())
            return contentFile.get(pos);
        return null;
    }
    protected OneContent addContent() {
        return new OneContent();
    }

    /**
     * Leaves the entry untouched when it or its name is null or empty; otherwise forces a leading
     * slash, chooses opening and closing markup from format and realType, encodes both as UTF-8,
     * then looks up the entry number and size.
     */
    protected void scanExtXML(OneContent one_file, int number, int format) {
        if (one_file == null || one_file.fileNameFull == null || one_file.fileNameFull.length() < 1)
            return;

        String out, out2;
        if (one_file.fileNameFull.charAt(0) != '/')
            one_file.fileNameFull = '/' + one_file.fileNameFull;

        switch (format) {
            case ArchiveType.FB3:
            case ArchiveType.DOCX:
                // realType 2 adds note="1", realType 3 adds note="2", and any other value gets the
                // plain tag.
                if (one_file.realType == 2) {
                    out = String.format("\r\n<alr:extfile numfiles=\"%d\" realfile=\"%s\" note=\"1\">\r\n", number, one_file.fileNameFull);
                    out2 = "\r\n</alr:extfile>\r\n";
                } else if (one_file.realType == 3) {
                    out = String.format("\r\n<alr:extfile numfiles=\"%d\" realfile=\"%s\" note=\"2\">\r\n", number, one_file.fileNameFull);
                    out2 = "\r\n</alr:extfile>\r\n";
                } else {
                    out = String.format("\r\n<alr:extfile numfiles=\"%d\" realfile=\"%s\">\r\n", number, one_file.fileNameFull);
                    out2 = "\r\n</alr:extfile>\r\n";
                }
                break;

            case ArchiveType.EPUB:
                // Type 1 becomes a self-closed img tag with no closing part; id falls back to the
                // full path when rID is null; realType values other than 0, 1 and 2 get no tags at
                // all.
                if (one_file.realType == 1) {
                    out = String.format("\r\n<img numfiles=\"%d\" id=\"%s\" src=\"%s\"/>\r\n", number, one_file.rID != null ? one_file.rID : one_file.fileNameFull, one_file.fileNameFull);
                    out2 = null;
                } else if (one_file.realType == 2) {
                    out = String.format("\r\n<alr:extfile numfiles=\"%d\" id=\"%s\" realfile=\"%s\" note=\"1\">\r\n", number, one_file.rID != null ? one_file.rID : one_file.fileNameFull, one_file.fileNameFull);
                    out2 = "\r\n</alr:extfile>\r\n";
                } else if (one_file.realType == 0) {
                    out = String.format("\r\n<alr:extfile numfiles=\"%d\" id=\"%s\" realfile=\"%s\">\r\n", number, one_file.rID != null ? one_file.rID : one_file.fileNameFull, one_file.fileNameFull);
                    out2 = "\r\n</alr:extfile>\r\n";
                } else {
                    out = null;
                    out2 = null;
                }
                break;

            // Other formats get no tags, so both lengths become 0.
            default:
                out = null;
                out2 = null;
        }

        if (out != null) {
            // The call with a null destination only yields the byte count used to size the array;
            // the second call fills it.
            one_file.insert_tag1 = new byte[AlCodeConvert.wide2utf8(out.toCharArray(), out.length(), null)];
            one_file.insert_len1 = AlCodeConvert.wide2utf8(out.toCharArray(), out.length(), one_file.insert_tag1);
        } else
            one_file.insert_len1 = 0;

        if (out2 != null) {
            one_file.insert_tag2 = new byte[AlCodeConvert.wide2utf8(out2.toCharArray(), out2.length(), null)];
            one_file.insert_len2 = AlCodeConvert.wide2utf8(out2.toCharArray(), out2.length(), one_file.insert_tag2);
        } else
            one_file.insert_len2 = 0;

        // The default getAddonFileSize returns -1 for an unknown entry, so the size is clamped to
        // 0.
        one_file.fileNum = getAddonFileNum(one_file.fileNameFull);
        one_file.size = getAddonFileSize(one_file.fileNum);
        if (one_file.size < 0)
            one_file.size = 0;
    }

    public int getIdent() {
        return ident;
    }
    /**
     * NONE, DOCDOS, DOCWORD, DOC95, DOC97 and TMP have no case here and fall through to "Unknown".
     */
    public String getIdentStr() {
        switch (ident) {
            case ArchiveType.NATIVE: return  "Bypass";
            case ArchiveType.GZIP: return  "GZ";
            case ArchiveType.ZIP: return  "ZIP";
            case ArchiveType.DOCX: return "DOCX";
            case ArchiveType.ODT: return "ODT";
            case ArchiveType.EPUB: return "EPUB";
            case ArchiveType.TAR: return "TAR";
            case ArchiveType.TCR: return "TCR";
            case ArchiveType.PDB: return "PDB";
            case ArchiveType.MOBI: return "MOBI";
            case ArchiveType.PDBUnk: return "Unknown PDB";
            case ArchiveType.DOC: return "DOC";
            case ArchiveType.FB3: return "FB3";
            default: return "Unknown";
        }
    }

    /**
     * Only the root keeps the timer: true stores the start time, and false replaces it with the
     * elapsed milliseconds, so calls must come in true-then-false order; child sources forward to
     * their parent.
     */
    public void setLoadTime(boolean flag) {
        if (parent == null) {
            if (flag)
                time_load = System.currentTimeMillis();
            else
                time_load = System.currentTimeMillis() - time_load;
        } else {
            parent.setLoadTime(flag);
        }
    }

    /**
     * Until setLoadTime(false) has run, this is the start timestamp, not a duration.
     */
    public long getLoadTime() {
        if (parent == null)
            return time_load;
        else
            return parent.time_load;
    }

    public AlFiles getParent() {
        return parent;
    }

    public int getSize() {
        return size;
    }

    /**
     * Two-slot cache: slot i holds the half-open range [slot_start[i], slot_end[i]), whose start
     * is a multiple of 65536, so the offset inside a slot is pos & 0xffff. slot_active marks the
     * slot used last. Both slots start as the empty range [0, 0).
     */
    protected int slot_active = 0;
    protected int slot_start[] = {0, 0};
    protected int slot_end[] = {0, 0};
    protected byte slot[][] = {new byte[65536], new byte[65536]};

    protected long time_load = 0;
    /**
     * Cursor for the parameterless getUByte and the word and dword readers.
     */
    protected int read_pos;
    protected AlFiles parent = null;

    /**
     * Marks this object only; getError also reports errors recorded on ancestors.
     */
    protected void setError(String str) {
        isError = true;
        errorStr = str;
    }

    protected boolean isError = false;
    public boolean getError() {
        if (parent == null)
            return isError;
        else
            return isError || parent.getError();
    }

    /**
     * Falls back to the parent's message when this object has none of its own.
     */
    public String getErrorStr() {
        if (errorStr == null)
            return parent.getErrorStr();
        else
            return errorStr;
    }

    public long getLastModifed() {
        if (parent == null)
            return last_modifed;
        else
            return parent.getLastModifed();
    }

    /**
     * Copies up to size bytes from position into dst starting at index 0, and returns the count
     * copied, which is short at this.size or after a failed fill. Each pass copies from the active
     * slot if it covers position, otherwise switches to the other slot and, if that one misses
     * too, refills it.
     */
    public final int getByteBuffer(int position, byte[] dst, int size) {
        int rez = 0;
        while (rez < size && position < this.size) {
            if (slot_start[slot_active] <= position && slot_end[slot_active] > position) {
                int len = slot_end[slot_active] - position;
                if (len > size - rez)
                    len = size - rez;
                System.arraycopy(slot[slot_active], position - slot_start[slot_active], dst, rez, len);
                rez += len;
                position += len;
            } else {
                slot_active = 1 - slot_active;
                if (slot_start[slot_active] <= position && slot_end[slot_active] > position) {
                    int len = slot_end[slot_active] - position - 1;
                    if (len > size - rez)
                        len = size - rez;
                    System.arraycopy(slot[slot_active], position - slot_start[slot_active], dst, rez, len);
                    rez += len;
                    position += len;
                } else {
                    // Aligns down to the block start; for example, position 70000 gives 70000 &
                    // 0xffff0000 = 65536, and the new block covers 65536 up to 131071.
                    slot_start[slot_active] = position & 0xffff0000;
                    int len = getBuffer(slot_start[slot_active], slot[slot_active]);
                    if (len >= 0)
                        slot_end[slot_active] = slot_start[slot_active] + len;
                    // Stops when the read failed or the block ended before position. Otherwise the
                    // refilled slot stays active, so the next pass copies from it.
                    if (len < 0 || slot_end[slot_active] <= position)
                        break;
                }
            }
        }
        return rez;
    }

    /**
     * Same loop as getByteBuffer, but it fills dst[p0, p1) and returns the index after the last
     * byte written rather than a count, so a result equal to p0 means nothing was read.
     */
    public final int getBytePosBuffer(int position, byte[] dst, int p0, int p1) {
        int pos0 = p0;
        while (pos0 < p1 && position < size) {
            if (slot_start[slot_active] <= position && slot_end[slot_active] > position) {
                int len = slot_end[slot_active] - position;
                if (len > p1 - pos0)
                    len = p1 - pos0;
                System.arraycopy(slot[slot_active], position - slot_start[slot_active], dst, pos0, len);
                pos0 += len;
                position += len;
            } else {
                slot_active = 1 - slot_active;
                if (slot_start[slot_active] <= position && slot_end[slot_active] > position) {
                    int len = slot_end[slot_active] - position - 1;
                    if (len > p1 - pos0)
                        len = p1 - pos0;
                    System.arraycopy(slot[slot_active], position - slot_start[slot_active], dst, pos0, len);
                    pos0 += len;
                    position += len;
                } else {
                    slot_start[slot_active] = position & 0xffff0000;
                    int len = getBuffer(slot_start[slot_active], slot[slot_active]);
                    if (len >= 0)
                        slot_end[slot_active] = slot_start[slot_active] + len;
                    if (len < 0 || slot_end[slot_active] <= position)
                        break;
                }
            }
        }
        return pos0;
    }

    /**
     * On failure it records an error and returns 0, so a zero byte is only trustworthy when
     * getError stays false.
     */
    public final byte getByte(int pos) {
        if (slot_start[slot_active] <= pos && slot_end[slot_active] > pos)
            return slot[slot_active][pos & 0xffff];

        slot_active = 1 - slot_active;
        if (slot_start[slot_active] <= pos && slot_end[slot_active] > pos)
            return slot[slot_active][pos & 0xffff];

        // Both slots missed, and the slot just switched to, the one used longer ago, is replaced.
        slot_start[slot_active] = pos & 0xffff0000;
        int rez = getBuffer(slot_start[slot_active], slot[slot_active]);
        if (rez >= 0) {
            slot_end[slot_active] = slot_start[slot_active] + rez;

            if (slot_start[slot_active] <= pos && slot_end[slot_active] > pos)
                return slot[slot_active][pos & 0xffff];
        }
        setError("error read pos " + pos + "/" + getSize());
        return 0;
    }

    public int getUByte(int pos) {
        return getByte(pos) & 0xff;
    }

    /**
     * Reads at read_pos and advances it by one; the multi-byte readers below are built on this.
     */
    public int getUByte() {
        return getByte(read_pos++) & 0xff;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    public char getWord() {
        return (char)(getUByte() + (getUByte() << 8));
    }

    /**
     * Big-endian: bytes 0x12 then 0x34 give 0x1234.
     */
    public char getRevWord() {
        return (char)((getUByte() << 8) + getUByte());
    }

    /**
     * Little-endian 32-bit: bytes 78 56 34 12 (hex) give 0x12345678.
     */
    public long getDWord() {
        return getUByte() + (getUByte() << 8) + (getUByte() << 16) + (getUByte() << 24);
    }

    public long getRevDWord() {
        return (getUByte() << 24) + (getUByte() << 16) + (getUByte() << 8) + getUByte();
    }

    /**
     * Fills dst starting at file offset pos and returns the number of bytes read; callers treat a
     * negative value as failure and a short block as the end of the data.
     */
    abstract int getBuffer(int pos, byte[] dst);

    /**
     * FList must already exist; FBypass creates it in resetNewFile.
     */
    public void closeFile() {
        FList.clear();
    }

    /**
     * The root contributes its load time, and each level then appends a line with its name, size
     * and format label.
     */
    public String toString() {
        String rez = "" + getLoadTime();
        if (parent != null)
            rez = parent.toString();

        rez += "\r\n" + fileName + " " + size + " " + getIdentStr();

        return rez;
    }

    /**
     * The parent's file name after its last slash, with a slash put in front; null at the root.
     */
    protected String getPreviousFileName() {
        if (parent == null)
            return null;
        else
            return "/" + parent.getLastName02(true);
    }

    /**
     * Returns the text after the last '/', for example "/sd/b.txt" gives "b.txt".
     */
    public String getLastName02(boolean isShort) {
        String s;
        int p0, p1;
        p0 = 0;
        p1 = fileName.lastIndexOf('/');
        if (p1 == -1)
            p1 = p0;
        p0 = p1 + 1;
        p1 = fileName.length();

        s = fileName.substring(p0, p1);

        return s;
    }

    /**
     * Walks to the root and returns its name, the path that was actually opened on disk.
     */
    public String getRealFilePath() {
        if (parent != null)
            return parent.getRealFilePath();

        return fileName;
    }

    public String getOpenFileName() {
        return fileName;
    }

    /**
     * Joins the names root first with ':', for example "/sd/a.zip:book.fb2"; a child with a null
     * name adds nothing.
     */
    public String getFullName() {
        String rez = fileName;
        if (parent != null)
            return parent.getFullName() + (rez != null ? ":" + rez : "");

        return rez;
    }

    public String getPublicFullName() {
        String rez = fileName;
        if (parent != null)
            return parent.getFullName() + (rez != null ? ":" + rez : "");

        return rez;
    }

    /**
     * By default no external images are found; FBypass overrides this.
     */
    public boolean getExternalImage(AlImage alImage) {
        return false;
    }

    public boolean isArchive() {
        return false;
    }

    /**
     * Dumps the data of every level of the chain into numbered .dbg files under the catalog
     * directory plus "AlReader/", parent first. Reads go through getByte and writes go in 16 KiB
     * chunks. If the output cannot be opened, it logs the stack trace and returns.
     */
    public void createDebugFile() {
        FileOutputStream fos = null;
        int position = 0;

        Log.i("create debug file " + ident, "start");

        if (parent == null)
            outCounter = 0;
        else {
            parent.createDebugFile();
        }

        try {
            fos = new FileOutputStream (PrefManager.getString(R.string.keymain_catalog) + "AlReader/"  + (outCounter++) + ".dbg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        byte[] temp = new byte[16384];
        int cu = 0;
        // Flushes when the chunk is full or the last byte has been read.
        while (position < size) {
            temp[cu++] = getByte(position);
            position++;
            if (cu == 16384 || position == size) {
                try {
                    fos.write(temp, 0, cu);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                cu = 0;
            }
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("create debug file " + ident, "stop");
    }

    public final int DEFAULT_FILES = 0;

    protected AlFiles() {
    }

    /**
     * -1 means the name is unknown; scanExtXML turns the matching size into 0.
     */
    public int getAddonFileNum(String name) {
        return -1;
    }

    public void resetArchiveName() {
    }

    /**
     * Resolves a link against the folder of currentName after turning backslashes into '/'. An
     * absolute link is returned as is. The result is null for an empty link or a currentName
     * without a leading slash. For example, "/OEBPS/text/ch1.xhtml" with "../img/a.png" gives the
     * base "/OEBPS/text/", which "../" reduces to "/OEBPS/", so the result is "/OEBPS/img/a.png".
     */
    public final String getRealExternalFileName(String currentName, String relativeName) {
        String temp_s1, temp_s2;

        if (relativeName.length() < 1)
            return null;

        temp_s1 = relativeName.replace('\\', '/');
        if (temp_s1.charAt(0) == '/')
            return temp_s1;

        if (currentName.length() < 1 || currentName.charAt(0) != '/')
            return null;

        temp_s2 = currentName;
        int d = temp_s2.lastIndexOf('/');
        if (d > 0)
            temp_s2 = temp_s2.substring(0, d + 1);
        else
            temp_s2 = "/";

        while (temp_s1.startsWith("../")) {
            d = temp_s2.lastIndexOf('/');
            // The base is already "/", so going one level higher yields null.
            if (d < 1)
                return null;
            temp_s2 = temp_s2.substring(0, d);

            d = temp_s2.lastIndexOf('/');
            if (d < 1) {
                temp_s2 = "/";
            } else {
                temp_s2 = temp_s2.substring(0, d + 1);
            }
            temp_s1 = temp_s1.substring(3, temp_s1.length());
        }
        temp_s2 += temp_s1;

        return temp_s2;
    }

    /**
     * Writes this data to oldFileName. With a null lp it copies everything. Otherwise the bytes
     * [lp.word_start1, lp.word_end0) are replaced with lp.textEdit encoded in charset. When
     * footern_start_real lies before the edit, a fixed suffix string is inserted there first.
     */
    public void save2Edit_real(String oldFileName, AlLinkPressed lp, int charset, int footern_start_real) throws IOException {
        File file = new File(oldFileName);
        FileOutputStream fos = new FileOutputStream(file);
        try {

        byte [] temp = new byte[65536];

        int pos = 0;
        int out_limit = -1;

        if (lp == null) {

            while ((out_limit = getBuffer(pos, temp)) >= 1) {
                fos.write(temp, 0, out_limit);
                pos += out_limit;
            }

        } else {
            // Allows 4 output bytes per character of the longer of the two strings to be inserted.
            byte [] out2 = new byte[Math.max(lp.textEdit.length(), ", AlReader.Droid".length()) * 4];
            int len;

            if (footern_start_real >= 0 && footern_start_real < lp.word_start1) {
                while (true) {
                    out_limit = getBuffer(pos, temp);
                    // This block holds the insertion point, so only the bytes before it are
                    // written and pos moves exactly to that point before the suffix.
                    if (pos + out_limit >= footern_start_real) {
                        int write_p = footern_start_real - pos;
                        fos.write(temp, 0, write_p);
                        pos += write_p;

                        len = AlCodeConvert.wide2byte0(", AlReader.Droid".toCharArray(), ", AlReader.Droid".length(), out2, charset);
                        if (len > 0)
                            fos.write(out2, 0, len);
                        break;
                    } else {
                        fos.write(temp, 0, out_limit);
                        pos += out_limit;
                    }
                }
            }

            while (true) {
                out_limit = getBuffer(pos, temp);
                if (pos + out_limit >= lp.word_start1) {
                    // Writes only up to the edit start, then the new text; copying resumes at
                    // lp.word_end0, which skips the replaced bytes.
                    int write_p = lp.word_start1 - pos;
                    fos.write(temp, 0, write_p);

                    len = AlCodeConvert.wide2byte0(lp.textEdit.toCharArray(), lp.textEdit.length(), out2, charset);
                    if (len > 0)
                        fos.write(out2, 0, len);

                    int position = lp.word_end0;
                    // Copies the rest until getBuffer returns 0 or less.
                    while ((out_limit = getBuffer(position, temp)) > 0) {
                        fos.write(temp, 0, out_limit);
                        position += out_limit;
                    }
                    break;
                } else {
                    fos.write(temp, 0, out_limit);
                    pos += out_limit;
                }
            }
        }
        fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Delegated to the parent; the root returns null unless a subclass overrides this.
     */
    public String externalFileExists(String filename) {
        if (this.parent != null)
            return this.parent.externalFileExists(filename);

        return null;
    }

    /**
     * Empties both cache slots so blocks from the previous source are never served again;
     * subclasses call this first.
     */
    public void resetNewFile(String pathFile, AlFiles pr, ArrayList<AlFileList> nList) {
        slot_active = 0;
        slot_start[1] = slot_start[0] = 0;
        slot_end[1] = slot_end[0] = 0;
    }

    /**
     * By default there is no external file data to load.
     */
    public boolean fillExtermalFile(int number, byte [] dst) {
        return false;
    }

    public int getAddonFileSize(int number) {
        return -1;
    }
}
