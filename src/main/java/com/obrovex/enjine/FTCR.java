/*
 * Expands a TCR-compressed text held in the parent file into plain bytes. isTCRFile checks the
 * nine-byte signature and returns 8, matching the ident the constructor sets. The constructor
 * reads a 256-entry dictionary, then scans the body in 64 KB chunks where each byte indexes a
 * dictionary entry, recording per chunk its parent offset, decoded position and decoded length.
 * getBuffer uses these records to jump to the chunk holding seek.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FTCR extends AlFiles
{
    int TCRDictLen[];
    String TCRDictStr[];

    private final byte [] parser_inBuff = new byte [1 << 16];

    /**
     * One record per body chunk in file order, so each pos equals the sum of the earlier lengths.
     */
    private final ArrayList<OneRec> TCRRec;
    private final class OneRec
    {
        int pos;
        int len;
        int start;
    }

    private OneRec addRec(int _start, int _pos, int _len)
    {
        OneRec res = new OneRec();
        res.start = _start;
        res.pos   = _pos;
        res.len   = _len;

        return res;
    }

    public static int isTCRFile(String _fileName, AlFiles hhh, ArrayList<AlFileList> _FList, String at)
    {
        if (at != null && !at.equalsIgnoreCase(".tcr"))
            return 0;

        if (hhh.getSize() < 256)
            return 0;

        // Rewinds so the sequential getDWord and getUByte reads begin at offset 0.
        hhh.read_pos = 0;

        long tmp;

        // "!!8-Bit!" signature followed by '!'
        tmp = hhh.getDWord();
        if (tmp != 0x2D382121L)
            return 0;
        tmp = hhh.getDWord();
        if (tmp != 0x21746942L)
            return 0;

        tmp = hhh.getUByte();
        if (tmp != 0x21)
            return 0;

        return 8;
    }

    public FTCR(String _fileName, AlFiles _parent, ArrayList<AlFileList> _FList)
    {
        super();
        TCRDictLen = new int[256];
        TCRDictStr = new String[256];
        TCRRec = new ArrayList<>();

        parent = _parent;
        ident = 8;
        FList = _FList;

        int ptZ = 0;
        int totalSize = parent.getSize();

        int dLen;

        StringBuilder sb = new StringBuilder();

        int p = 9;

        // dictionary of 256 length-prefixed strings
        while (ptZ <= 255 && p < totalSize)
        {
            dLen = TCRDictLen[ptZ] = (char) parent.getUByte(p);
            p++;

            sb.setLength(0);
            for (int ii = 0; ii < TCRDictLen[ptZ]; ii++)
                sb.append((char)parent.getUByte(p + ii));
            p += dLen;
            TCRDictStr[ptZ] = sb.toString();

            ptZ++;
        }

        int stop;
        size = 0;

        TCRRec.clear();
        do {
            stop = parent.getByteBuffer(p, parser_inBuff, 1 << 16);
            if (stop == 0)
                break;

            dLen = 0;
            // The chunk's decoded length is the sum of its codes' dictionary lengths; codes 3, 3,
            // 7 with lengths 2, 2, 5 give 9.
            for (int ii = 0; ii < stop; ii++)
                dLen += TCRDictLen[(int) parser_inBuff[ii] & 255];

            TCRRec.add(addRec(p, size, dLen));

            size += dLen;
            p += stop;
        } while (true);

        fileName = getPreviousFileName();
    }

    @Override
    public String externalFileExists(String extfname) {
        return null;
    }

    @Override
    int getBuffer(int seek, byte[] buf) {
        OneRec I;
        int ptC = 0;
        int currP;
        int buflen = buf.length;

        int cnt, dLen;
        int ptR = 0;

        while (ptR < TCRRec.size())
        {
            I = TCRRec.get(ptR);
            // Picks the chunk whose decoded range [pos, pos+len) contains seek; if none does, ptR
            // ends past the list and 0 is returned.
            if ((I.pos <= seek) && (I.pos + I.len > seek))
                break;
            ptR++;
        }

        while (ptR < TCRRec.size())
        {
            I = TCRRec.get(ptR);
            cnt = parent.getByteBuffer(I.start, parser_inBuff, 1 << 16);
            currP = I.pos;

            for (int ii = 0; ii < cnt; ii++) {
                dLen = TCRDictLen[(int) parser_inBuff[ii] & 255];

                for(int jj = 0; jj < dLen; jj++)
                {
                    // Text before seek is decoded but skipped, so copying starts exactly at seek.
                    if (currP + jj >= seek)
                    {
                        buf[ptC] = (byte) TCRDictStr[(int) parser_inBuff[ii] & 255].charAt(jj);
                        ptC++;
                        // Returns once buf is full; otherwise decoding continues into later chunks
                        // until the text ends.
                        if (ptC >= buflen)
                            return ptC;
                    }
                }
                currP += dLen;
            }
            ptR++;
        }

        return ptC;
    }
}
