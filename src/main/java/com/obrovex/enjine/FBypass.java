/*
 * Reads a plain file on disk through a RandomAccessFile and acts as a root source with ident
 * NATIVE. resetNewFile, which the constructor also runs, closes any earlier handle, checks the
 * file, records its size and modification time, and puts the file itself at FList index 0.
 * getExternalImage resolves an image path against the file's folder and appends any file it finds
 * to FList; that index is later passed to fillExtermalFile to load the bytes. externalFileExists
 * resolves and tests a relative path the same way.
 */
package com.obrovex.enjine;

import android.net.Uri;
import android.util.Log;

import com.obrovex.alr.AlApp;
import com.obrovex.formats.AlImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class FBypass extends AlFiles {

    private RandomAccessFile raf;

    public FBypass(String fileName_, AlFiles parent_) {
        // parent is still null at this point, so the start time is stored on this object.
        setLoadTime(true);
        resetNewFile(fileName_, parent_, null);
    }

    public void resetNewFile(String pathFile, AlFiles pr, ArrayList<AlFileList> nList) {
        super.resetNewFile(pathFile, pr, nList);

        // Any earlier handle is closed first, and a failing close is ignored.
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
            }
        }
        raf = null;

        fileName = pathFile;
        parent = pr;

        File temp = new File(fileName);
        // On failure raf stays null and size is left unchanged (0 for a new object), but FList
        // still receives the entry.
        if (!temp.exists() || !temp.canRead() || !temp.isFile()) {
            setError("error open file " + fileName);
        } else {
            size = (int) temp.length();
            last_modifed = temp.lastModified();
            try {
                raf = new RandomAccessFile(fileName, "r");
            } catch (Exception e2) {
                setError("error create file " + fileName);
                e2.printStackTrace();
            }
        }

        // FList is reused across resets, and after the clear its first entry is this file.
        if (FList == null)
            FList = new ArrayList<AlFileList>();
        else
            FList.clear();

        FList.add(AlFileList.addListRec(fileName, size, size, 0, 0, 0, 0));
        ident = ArchiveType.NATIVE;
    }

    protected void finalize() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {

            }
        }
        raf = null;
    }

    /**
     * Seeks and reads up to dst.length bytes; RandomAccessFile returns -1 at the end of the file.
     * If an exception occurs, it records the error, zeroes dst and reports the full length, so
     * callers receive zeros instead of stopping.
     */
    int getBuffer(int pos, byte[] dst) {
        try {
            raf.seek(pos);
            return raf.read(dst);

        } catch (Exception e2) {
            setError("error read file " + fileName + " " + pos);
            Log.e("Native file", "error read file " + pos + "/" + size, e2);
            Log.d(ident + " read_error", AlApp.shtampTime());
            for (int ii = 0; ii < dst.length; ii++)
                dst[ii] = 0;
            return dst.length;
        }
    }

    /**
     * Resolves the name against this file's path and reuses an FList entry whose name matches
     * ignoring case. Otherwise it tests the path as written, then its URL-decoded form (for
     * example "%20" becomes a space). On success it sets iType 767, positionS to the FList index
     * and positionE to the byte length.
     */
    public boolean getExternalImage(AlImage alImage) {
        String newfileName = getRealExternalFileName(this.fileName, alImage.name);

        int i;
        for (i = 0; i < FList.size(); i++) {
            if (FList.get(i).fName.equalsIgnoreCase(newfileName)) {
                alImage.iType = 767;
                alImage.positionS = i;
                alImage.positionE = FList.get(i).fUSize;
                return true;
            }
        }

        try {
            File temp = new File(newfileName);

            if (temp.exists() && temp.isFile() && temp.canRead() && temp.length() > 0) {
                FList.add(AlFileList.addListRec(newfileName, (int) temp.length(), (int) temp.length(), 0, 0, 0, 0));
                alImage.iType = 767;
                alImage.positionS = FList.size() - 1;
                alImage.positionE = (int) temp.length();

                return true;
            } else {

                newfileName = Uri.decode(newfileName);

                if (newfileName != null) {
                    temp = new File(newfileName);
                    if (temp.exists() && temp.isFile() && temp.canRead() && temp.length() > 0) {
                        FList.add(AlFileList.addListRec(newfileName, (int) temp.length(), (int) temp.length(), 0, 0, 0, 0));
                        alImage.iType = 767;
                        alImage.positionS = FList.size() - 1;
                        alImage.positionE = (int) temp.length();

                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return false;
    }

    @Override
    public boolean fillExtermalFile(int number, byte[] dst) {
        // Index 0 is this book's own file, so only appended external files are loaded, and only
        // when the whole file fits in dst; it is read with a single read call.
        if (number > 0 && number < FList.size()) {
            File temp = new File(FList.get(number).fName);
            try {
                if (temp.exists() && temp.isFile() && temp.canRead() && temp.length() <= dst.length) {
                    FileInputStream fis = new FileInputStream(temp);
                    try {
                        fis.read(dst);
                    } finally {
                        fis.close();
                    }
                    return true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public String externalFileExists(String newfileName) {
        // Returns null when the path cannot be resolved or the file is missing or unreadable, and
        // otherwise returns the resolved path.
        newfileName = getRealExternalFileName(this.fileName, newfileName);
        if (newfileName == null)
            return null;

        File temp = new File(newfileName);
        if (temp.exists() && temp.canRead())
            return newfileName;
        return null;
    }


}
