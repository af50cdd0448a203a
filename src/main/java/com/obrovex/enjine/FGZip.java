/*
 * Recognises gzip-compressed files by extension and header, then serves their uncompressed bytes
 * on demand. isGZIPFile parses the header and records one list entry with the data offset and the
 * trailer's size, then returns 2. The constructor takes that entry as its start position and size.
 * getBuffer inflates raw deflate data from the parent file through a 16 KB output window;
 * total_out holds that window's uncompressed offset, so forward reads continue the stream and
 * backward reads restart it.
 */
package com.obrovex.enjine;

import com.obrovex.alr.PrefManager;
import com.obrovex.formats.AlCodeConvert;
import com.reader.implement.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class FGZip extends AlFiles {

	/**
	 * Created lazily by getBuffer in raw mode, because the gzip header is parsed separately;
	 * closeFile ends it.
	 */
	Inflater invertG;
	/**
	 * Uncompressed offset of the first byte in out_buffer; reset to zero when a read goes
	 * backwards.
	 */
	int total_out = 0;
	/**
	 * Offset in the parent file where the deflate data starts, just past the header.
	 */
	int main_position = 0;
	int in_buffer_size = 0;
	int out_buffer_size = 0;
	byte in_buffer[];
	byte out_buffer[];
	
	public static int isGZIPFile(String GZIPFileName, AlFiles FileH, ArrayList<AlFileList> fileList, String fileEXT) {
		// Only the five listed extensions go on to the header check; any other extension, or a
		// null one, returns 0.
		if (fileEXT != null)
			if (fileEXT.equalsIgnoreCase(".gz") ||
					fileEXT.equalsIgnoreCase(".tgz") ||
					fileEXT.equalsIgnoreCase(".gzip") ||
					fileEXT.equalsIgnoreCase(".odt") ||
					fileEXT.equalsIgnoreCase(".fbz")
					);
				else return 0;
		else
			return 0;
		
		int size = FileH.getSize();		
		int a;
		GZ_HDR hdr = new GZ_HDR();
		
		// Too short to hold a gzip header, so it is rejected before reading.
		if (size < 11) return 0;
		
		FileH.read_pos = 0;
		
		GZ_HDR.ReadHDR(hdr, FileH);
		
			// The gzip magic bytes 1f 8b are read as a little-endian word, and method 8 is
			// deflate.
			if (hdr.id != 0x8b1f) return 0;
			if (hdr.CM != 8) return 0; 

			// Optional fields follow in this order, each flagged in FL: extra data (skipped by its
			// length), file name, comment, then header CRC.
			if ((hdr.FL & 4) != 0) {
				int len_ext = FileH.getWord();
				FileH.read_pos += len_ext;
			}
	
			hdr.len_tmp = 0;
			// read internal file name
			if ((hdr.FL & 8) != 0){ 
				for (a = 0; a < 256; a++) {
					hdr.tmp[hdr.len_tmp++] = (char) FileH.getUByte();
					// Stops at the terminating zero and uncounts it, so len_tmp holds only the
					// name characters; a name is cut at 256 bytes.
					if (hdr.tmp[a] == 0) {
						hdr.len_tmp--;
						break;
					}
				}
			}
		
			// comment
			if ((hdr.FL & 0x10) != 0) {
				char ch;
				for (a = 0; a < 256; a++) {
					ch = (char) FileH.getUByte();
					if (ch == 0)
						break;
				}
			}
			
			// crc16
			if ((hdr.FL & 2) != 0) {
				FileH.getWord();// crc is unused
			}
	
			String name2;
			
			// The name gets a leading slash, and with no stored name the entry is called /gzfile.
			if (hdr.len_tmp > 0) {
				if (hdr.tmp[0] == '/') {
					name2 = String.copyValueOf(hdr.tmp, 0, hdr.len_tmp);
				}
				else
				{
					name2 = "/" + String.copyValueOf(hdr.tmp, 0, hdr.len_tmp);
				}
			}
			else {
				name2 = "/gzfile";
			}

			// a now marks the start of the deflate data; it is the entry offset and gives the
			// compressed length up to the end of the file.
			a = FileH.read_pos;

			// the uncompressed size is stored in the last 4 bytes
			FileH.read_pos = FileH.size - 4;
			fileList.add(AlFileList.addListRec(name2, (int) FileH.getDWord(), FileH.size - a, a, hdr.CM, 0L, 0));
			return 2;
	}
	
	/**
	 * Takes the single entry built by isGZIPFile; size becomes the uncompressed length from the
	 * trailer, so reads stop there.
	 */
	public FGZip(String fName, AlFiles file, ArrayList<AlFileList> newList) {
        if ((fName != null) && (!fName.isEmpty())) {
            this.fileName = fName;
        } else {
            this.fileName = newList.get(0).fName;
        }
		
		invertG = null;
		this.parent = file;
		ident = 2;
		in_buffer = new byte[16*1024];
		out_buffer = new byte[16*1024];

		FList = newList;
		main_position = FList.get(0).fPosition;
		size = FList.get(0).fUSize;
	}
	
	
	@Override
	public void closeFile() {
		super.closeFile();
		
        // Frees the inflater's native resources; a later getBuffer creates a fresh one.
        if (invertG != null) {
        	invertG.end();
        	invertG = null;
        }
	}
	

	@Override
	int getBuffer(int pos, byte[] buff) {
		
		int s2 = parent.size;
		int s = s2;
		int buffer_seek = 0;
		
		int need_read_out;
		int need_read_out_from_buffer;
		
		// Deflate cannot seek back, so an earlier position resets the inflater and decompression
		// restarts from the stream start.
		if (pos < total_out) {
			if (invertG != null) {
				invertG.reset();
			}
			total_out = 0;
			out_buffer_size = 0;
		}
		
		if (invertG == null) {
			invertG = new Inflater(true);
			invertG.reset();
		}
		
		
		// Fills at most 65536 bytes of buff from pos and returns the count copied.
		while (buffer_seek < 256 * 256) { // while we have place in output buffer
			if (pos >= this.size) {
				//we output whole archived file
				break;
			}
			
			// Example: total_out 16384, out_buffer_size 16384 and pos 20000 give offset 3616 and
			// copy the remaining 12768 bytes, capped by the space left in buff.
			if (pos >= this.total_out && pos < (this.total_out + out_buffer_size)) { //data in output buffer
				need_read_out = pos - this.total_out;
				need_read_out_from_buffer = out_buffer_size - need_read_out;
				if (need_read_out_from_buffer > ((256 * 256)-buffer_seek)) {
					need_read_out_from_buffer = (256 * 256) - buffer_seek; 
				}
				for (int i = 0; i < need_read_out_from_buffer; i++) {
					buff[i+buffer_seek] = out_buffer[need_read_out + i];
				}
				buffer_seek += need_read_out_from_buffer;
				pos += need_read_out_from_buffer;
				continue;
			}
			
			// if we need more output data
			
			total_out += out_buffer_size;
			if (!invertG.needsInput()) {
				try {
					out_buffer_size = invertG.inflate(out_buffer, 0, 16*1024);
				} catch (DataFormatException e) {
					out_buffer_size = 0;
				}
			} 
			else {
				// Input is fetched from the parent at main_position plus the compressed bytes
				// consumed so far.
				in_buffer_size = invertG.getRemaining();
				if (in_buffer_size == 0) {
					//read more data from underlying file
					in_buffer_size = parent.getByteBuffer(main_position + invertG.getTotalIn(), in_buffer, in_buffer.length);
				}
				else {
					int done = in_buffer_size;
					int tmp_read_pos = main_position + invertG.getTotalIn();
					while ((tmp_read_pos < s) && (done < 16*1024)) {
						in_buffer[done++] = parent.getByte(tmp_read_pos++);
					}
					in_buffer_size = done;
				}

				invertG.setInput(in_buffer, 0, in_buffer_size);
				try {
					out_buffer_size = invertG.inflate(out_buffer, 0, 16*1024);
				} catch (DataFormatException e) {
					out_buffer_size = 0;
				}
			}
			// a damaged or cut stream reads as zeros up to the stated size, as FZip does
			if (out_buffer_size == 0 && (invertG.finished() || !invertG.needsInput() || in_buffer_size <= 0)) {
				out_buffer_size = out_buffer.length;
				Arrays.fill(out_buffer, (byte) 0);
			}
		}

		return buffer_seek;
	}

	private String encodeLastName = null;
	private int cpForFile = 0;
	
	private int autoDetectCP() {
		// The code page comes from a user preference and falls back to 866 when unset or not
		// positive.
		int rc = PrefManager.getInt(R.string.keyoptuser_cpzip);
		if (rc <= 0) 
			rc = 866;
		
		return rc;
	}
	
	@Override
	public void resetArchiveName() {
		encodeLastName = null;
		cpForFile = 0;
	}
	
	@Override
	public String getLastName02(boolean decode) {
		int p = this.fileName.lastIndexOf('/');
		if (p == -1)
			p = 0;

		if (!decode)
			return this.fileName.substring(p+1, this.fileName.length());
		
		// Decoded once with the chosen code page and cached until resetArchiveName clears it.
		if (encodeLastName == null) {
			if (cpForFile <= 0)
				cpForFile = autoDetectCP();

			String inN = this.fileName.substring(p+1, this.fileName.length());
			StringBuilder n_s = new StringBuilder();
			AlCodeConvert.string2Wide(inN, n_s, cpForFile);
			encodeLastName = n_s.toString();
		}
		
		return encodeLastName;
	}
}
