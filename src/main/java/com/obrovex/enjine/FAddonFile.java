/*
 * Serves one embedded FZip entry from memory: the constructor copies the whole entry into an
 * array, and getBuffer returns slices of it.
 */
package com.obrovex.enjine;

public class FAddonFile extends AlFiles {
    private byte [] one;

    public FAddonFile(FZip fZip, int number) {
        parent = null;
        size = fZip.getAddonFileSize(number);
        one = new byte[size];
        fZip.fillExtermalFile(number, one);
    }

    int getBuffer(int pos, byte[] dst) {
        int len = Math.min(dst.length, size - pos);
        System.arraycopy(one, pos, dst, 0, len);
        return len;
    }
}
