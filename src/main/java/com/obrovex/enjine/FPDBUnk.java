/*
 * Serves a fixed one-line message in place of an unreadable book: the constructor takes its name
 * from getPreviousFileName and sets size to the message length, and getBuffer copies the message
 * from its start for any seek.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FPDBUnk extends AlFiles {
    private static final String STR_DATA = "Unsupported book format! Most likely it is Mobipocket Encryption file.\r\n";

    public FPDBUnk(String _fileName, AlFiles _parent, ArrayList<AlFileList> _FList) {
        super();
        parent = _parent;
        ident = 11;
        FList = _FList;

        fileName = getPreviousFileName();

        size = STR_DATA.length();
    }

    @Override
    public String externalFileExists(String extfname) {
        return null;
    }

    @Override
    int getBuffer(int seek, byte[] buf) {
        for (int ii = 0; ii < size; ii++)
            buf[ii] = (byte) STR_DATA.charAt(ii);
        return size;
    }
}
