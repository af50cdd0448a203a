package com.obrovex.formats;

import android.content.Context;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.DBBookInfo;
import com.obrovex.enjine.AlFileList;
import com.obrovex.enjine.AlFiles;
import com.obrovex.enjine.FBypass;
import com.obrovex.enjine.FEPUB;
import com.obrovex.enjine.FExtDoc;
import com.obrovex.enjine.FFB3;
import com.obrovex.enjine.FGZip;
import com.obrovex.enjine.FMOBI;
import com.obrovex.enjine.FODT;
import com.obrovex.enjine.FPDB;
import com.obrovex.enjine.FPDBUnk;
import com.obrovex.enjine.FTCR;
import com.obrovex.enjine.FZip;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The book open in the reader: its container chain and format, its reading state and the lock
 * every access to it takes. isBookOpened is 255 until the first open is asked for, 0 while no
 * book is open, and 2 with a book open.
 */
public class AlBook {
	/** The book's own file name, which names its sync file and sync request. */
	public String book_files0 = null;
	/** The name the book is opened by and saved under in WorkDB: a path, plus ":member" per archive. */
	public String book_public = null;
	public int book_idbase0 = -1;
	public int book_position = 0;
	public int book_size = 0;

	private int opened = 255;
	private AlFormats format = null;
	private final ReentrantLock lock = new ReentrantLock();

	public AlFormats getActiveFormat() {
		return format;
	}

	public int isBookOpened() {
		return opened;
	}

	public void setBookOpened(int value) {
		opened = value;
	}

	/**
	 * One reentrant lock for every reader, so a book is never read while it is opened or closed.
	 */
	public boolean lockBook(boolean read_val) {
		lock.lock();
		return true;
	}

	/**
	 * An unlock by a thread that holds no lock does nothing.
	 */
	public void unlockBook() {
		if (lock.isHeldByCurrentThread())
			lock.unlock();
	}

	/**
	 * Drops the book with its markers; the reading state is saved by the caller beforehand.
	 */
	public void closeBook() {
		lockBook(false);
		try {
			if (format != null) {
				format.closeFile();
				format.aFiles.closeFile();
			}
			format = null;
			opened = 0;
			book_idbase0 = -1;
			book_position = 0;
			book_size = 0;
			book_public = null;
			book_files0 = null;
			AlApp.clearMarkerList();
		} finally {
			unlockBook();
		}
	}

	private static String getExt(String name) {
		int i = name.lastIndexOf('.');
		return i > name.lastIndexOf('/') ? name.substring(i).toLowerCase() : "";
	}

	/**
	 * name is a path, then ":member" for each archive level, as AlFiles.getFullName gives it; a
	 * bookmark adds "#\u0001position". Only a ZIP archive uses its member part: parts past a book
	 * file or a one-file container are skipped. A ZIP archive without a member opens its first
	 * book. cp and tune 0 take the values saved for the book (cp -1 detects the code page).
	 */
	public void openBook01(String name, int cp, int tune) {
		AlFiles f = null;
		AlFormats fmt = null;
		lockBook(false);
		try {
			closeBook();

			int pos = -1;
			int i = name.indexOf("#\u0001");
			if (i != -1) {
				pos = Integer.parseInt(name.substring(i + 2));
				name = name.substring(0, i);
			}

			String[] part = name.split(":");
			String key = part[0];
			String ext = getExt(key);
			int next = 1;

			f = new FBypass(key, null);

			while (fmt == null && !f.getError()) {
				ArrayList<AlFileList> list = new ArrayList<AlFileList>();

				int type = FZip.isZIPFile(null, f, list, ext);
				// the top of a document archive's chain is named after the book file, as FTCR does
				String own = "/" + f.getLastName02(true);
				if (type == AlFiles.ArchiveType.ZIP) {
					f = new FZip(next < part.length ? part[next] : null, f, list);
					next++;
					key += ":" + f.getOpenFileName();
					ext = getExt(f.getOpenFileName());
				} else if (type == AlFiles.ArchiveType.EPUB) {
					fmt = new UEPUB(new FEPUB(own, new FZip(AlFiles.FIRSTNAME_EPUB, f, list), list, false));
				} else if (type == AlFiles.ArchiveType.ODT) {
					fmt = new UODT(new FODT(own, new FZip(AlFiles.FIRSTNAME_ODT, f, list), list));
				} else if (type == AlFiles.ArchiveType.FB3) {
					fmt = new UEPUB(new FFB3(own, new FZip(AlFiles.FIRSTNAME_FB3, f, list), list, false));
				} else if (type == AlFiles.ArchiveType.DOCX) {
					fmt = new UEPUB(new FExtDoc(own, type, new FZip(AlFiles.FIRSTNAME_DOCX, f, list), list) {{ size = parent.getSize(); }});
				} else if (FGZip.isGZIPFile(null, f, list, ext) != 0) {
					f = new FGZip(null, f, list);
					next++;
					key += ":" + f.getOpenFileName();
					ext = getExt(f.getOpenFileName());
				} else {
					if (FTCR.isTCRFile(null, f, list, ext) != 0)
						f = new FTCR(null, f, list);
					else if (".pdb".equals(ext) || ".prc".equals(ext) || ".mobi".equals(ext) || ".azw".equals(ext) || ".azw3".equals(ext))
						switch (FPDB.isPDBFile(null, f, list, ".azw")) {
						case AlFiles.ArchiveType.PDB:
							f = new FPDB(null, f, list);
							break;
						case AlFiles.ArchiveType.MOBI:
							f = new FMOBI(f.getFullName(), f, list);
							break;
						case AlFiles.ArchiveType.PDBUnk:
							f = new FPDBUnk(null, f, list);
							break;
						}

					// Formats without a reader of their own: markup goes to UEPUB, the reader of
					// HTML tags, the rest is read as text.
					if (f instanceof FMOBI || ".fb2".equals(ext) || ".html".equals(ext) || ".htm".equals(ext) || ".shtml".equals(ext))
						fmt = new UEPUB(f);
					else if (UTCR.isTCR(f))
						fmt = new UTCR(f);
					else
						fmt = new UTest(f);
				}
			}

			if (fmt == null || fmt.aFiles.getError() || fmt.real_file_size <= 0)
				return;

			DBBookInfo bi = AlApp.main_DB.getBookInfo0(key);
			if (cp == 0)
				cp = bi != null ? bi.cp : -1;
			if (tune == 0 && bi != null)
				tune = bi.tune;

			fmt.setTune(tune);
			fmt.openFormat(cp, tune);
			fmt.prepareAll();

			book_public = key;
			book_files0 = key.substring(key.lastIndexOf('/') + 1);
			book_size = fmt.getSize();
			book_position = pos != -1 ? pos : (bi != null ? bi.pos : 0);
			book_idbase0 = AlApp.main_DB.saveNeedFileInfo1(bi != null ? bi.id : -1, key,
					AlFormats.createNetName0(fmt.book_authors, fmt.book_title, key, true), book_position, fmt.getTune(), fmt.getCP0(), book_size);

			format = fmt;
			loadMarkers();
			opened = 2;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// a book that did not open closes the chain opened so far, with its format if it has one
			if (opened != 2) {
				format = fmt;
				closeBook();
				if (fmt == null && f != null)
					f.closeFile();
			}
			unlockBook();
		}
	}

	/**
	 * Reads the markers AlApp writes on close into <book folder>/<book name>.mrk: an 8-byte header,
	 * then start and end of each marker as big-endian ints.
	 */
	private void loadMarkers() {
		String r = format.getRealFilePath();
		File m = new File(r.substring(0, r.lastIndexOf('/') + 1) + format.getLastName01(true) + ".mrk");
		if (!m.isFile())
			return;

		try {
			DataInputStream in = new DataInputStream(new FileInputStream(m));
			try {
				in.skipBytes(8);
				for (long n = (m.length() - 8) / 8; n > 0; n--)
					AlApp.fMark2.add(new AlMarker(in.readInt(), in.readInt()));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the entries of a ZIP archive into AlApp.zipList.
	 */
	public void scanZIP(String name) {
		FBypass f = new FBypass(name, null);
		if (!f.getError())
			FZip.isZIPFile(null, f, AlApp.zipList, ".zip");
	}

	/**
	 * The sync server's address from the keysync_syncnet setting, ready for "&name=value" pairs:
	 * "http://" goes in front of an address without a scheme, and "?" after one without a query.
	 * Null for an empty setting.
	 */
	public static String getValidNetNameSync(String name) {
		if (name == null || (name = name.trim()).length() == 0)
			return null;
		if (!name.contains("://"))
			name = "http://" + name;
		return name.contains("?") ? name : name + "?";
	}

	/**
	 * The address the sync read is sent to: the same server as the sync write.
	 */
	public static String getValidNetNameUser(String name) {
		return getValidNetNameSync(name);
	}

	/*
	 * Reading-progress exports to the Texet devices' own history. Those devices' services are no
	 * part of this project, so nothing is written.
	 */
	public void saveLastPageTexet148(Context context, String fileName, int page, int pages) {
	}

	public void setHistoryTexet148(Context context, String fileName) {
	}

	public void ShtampTexetFile(String s0, String s1, String s2, String page, String position, String s5) {
	}
}
