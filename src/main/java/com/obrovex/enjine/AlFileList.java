/*
 * Plain mutable record for one entry of a file list: a name, two sizes, a position, a compression
 * value, a time and a flag. addListRec builds one with every field set in a single call.
 */
package com.obrovex.enjine;

public final class AlFileList {
    public String fName;
    public int fUSize;
    public int fCSize;
    public int fPosition;
    public int fCompress;
    public long fTime;
    public int fFlag;

    public static AlFileList addListRec(String name, int usize, int csize, int pos,
                                        int compress, long time, int flag) {
        AlFileList dst = new AlFileList();
        dst.fName = name;
        dst.fUSize = usize;
        dst.fCSize = csize;
        dst.fPosition = pos;
        dst.fCompress = compress;
        dst.fTime = time;
        dst.fFlag = flag;

        return dst;
    }
}
