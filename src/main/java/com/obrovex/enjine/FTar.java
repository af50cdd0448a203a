/*
 * isTARFile returns 0 on every path, so it never selects this type; the constructor only records
 * name, parent and list with ident 7, and getBuffer yields no bytes for any seek.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FTar extends AlFiles {

    public static int isTARFile(String _fileName, AlFiles hhh, ArrayList<AlFileList> _FList, String at) {
        if (at == null)
            return 0;

        if (!at.equalsIgnoreCase(".tar") && !at.equalsIgnoreCase(".tgz"))
            return 0;

        return 0;
    }

    public FTar(String _fileName, AlFiles _parent, ArrayList<AlFileList> _FList) {
        super();

        fileName = _fileName;
        parent = _parent;
        ident = 7;
        FList = _FList;

        return;
    }

    @Override
    public String externalFileExists(String extfname) {
        return null;
    }

    @Override
    int getBuffer(int seek, byte[] buf) {
        return 0;
    }


}
