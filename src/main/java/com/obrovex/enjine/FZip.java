/*
 * Reads ZIP archives held in a parent AlFiles and exposes one entry as this file's own byte
 * stream. isZIPFile finds the end-of-central-directory record and walks the central directory. For
 * each stored or deflated entry it adds name, sizes, data offset, method, date and flag to a list,
 * and returns a format code. setRealFileName picks the entry that getBuffer serves in 64 KB
 * windows, either copied from the parent or inflated by a long-lived raw Inflater. Other entries
 * are found by name and unpacked by fillExtermalFile or getPointBuffer, and entry names are
 * decoded with a code page or as UTF-8.
 */
package com.obrovex.enjine;

import android.net.Uri;
import android.text.format.Time;

import com.obrovex.alr.AlReader3GridOpenFile;
import com.obrovex.alr.PrefManager;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlImage;
import com.reader.implement.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;


public class FZip extends AlFiles {
	/**
	 * Index in FList of the entry getBuffer reads; stays -1 until setRealFileName finds a match.
	 */
	int main_indexfile = -1;
	/**
	 * Compression method of that entry: 0 stored, 8 deflated; any other value makes getBuffer
	 * return zeros.
	 */
	int main_comress_mode= 0;
	/**
	 * Parent offset where the entry's data starts, already past the local header.
	 */
	int main_position = 0;
    Inflater inflater;
    /**
     * out_buff holds unpacked bytes [total_out, total_out + out_buff_size) of the current entry.
     */
    int total_out = 0;
    int in_buff_size = 0;
    int out_buff_size = 0;
    final byte [] in_buff = new byte[16384];
	final byte [] out_buff = new byte[16384];
	/**
	 * Cache of one fully unpacked deflated entry, used by getPointBuffer for entries over 32768
	 * bytes.
	 */
	private int cashfile_num = -1;
	private byte[] cashfile_data = null;
	
	
	/**
	 * Returns 0 when not a usable ZIP, 3 for a plain archive, 5 if /content.xml exists, 4 for
	 * /word/document.xml, 6 for /META-INF/container.xml and 17 for /fb3/body.xml. Each later
	 * matching entry overwrites the code, so the last match in directory order wins.
	 */
	public static int isZIPFile(String fn, AlFiles parent, ArrayList<AlFileList> fl, String defaultExt) {
		int totalrec= 0;
		int result= 0;
		Time tm = new Time(Time.getCurrentTimezone());	
		
		
		// A null extension means any of the types may be detected; any other extension outside
		// this list is rejected at once.
		if (defaultExt != null)
		 if (	!defaultExt.equalsIgnoreCase(".zip") 
			&&	!defaultExt.equalsIgnoreCase(".epub") 
			&&	!defaultExt.equalsIgnoreCase(".docx")
			&&	!defaultExt.equalsIgnoreCase(".doc")
			&&	!defaultExt.equalsIgnoreCase(".sxw")
			&&	!defaultExt.equalsIgnoreCase(".odt")
			&&	!defaultExt.equalsIgnoreCase(".fb2")
			&&	!defaultExt.equalsIgnoreCase(".fb3")
			&&	!defaultExt.equalsIgnoreCase(".fbz")
			)
			return 0;
		
		
		totalrec = parent.getSize();
		
		boolean found = false;
		// The 'PK' pair must begin within the first 16 bytes.
		for (int i=0; i < 16; i++) { 
			if (parent.getByte(i) == 'P' && parent.getByte(i+1) == 'K') {
				found = true;
				break;
			}
		}
		
		if (!found) return 0;
		
		int i3 = 0;
		
		ZIP_LCD ZLCD = new ZIP_LCD();
		ZIP_LZH LLZH = new ZIP_LZH();

		if (totalrec < 16) 
			return 0;
		
		// The backward search covers at most the last 65551 bytes. For a 100000-byte file, top =
		// 34449, and the scan runs from 99984 down to 34450.
		int algo_maxfile = (64*1024)+15;
		
		int pos = 0;
		pos = totalrec;
		if (pos < algo_maxfile) 
			pos = totalrec; 
		else
			pos = algo_maxfile;
		
		
		int top = totalrec - pos;
		
		totalrec -= 16;
		
		int sigend = -1;
		while (totalrec > top) { 
			if (
					parent.getByte(totalrec+ 0) == 'P' && parent.getByte(totalrec+ 1) == 'K'
					&&
					parent.getByte(totalrec+ 2) == 0x05 && parent.getByte(totalrec+ 3) == 0x06
				) {// endrec_signature
				sigend = totalrec;
				break;
			} 
			
			totalrec--;
		}

		if (sigend == -1)  
			return 0;
		
		
		// Central directory start is the little-endian 32-bit value at EOCD+16; all bits set reads
		// as -1 and is refused.
		totalrec = parent.getUByte(sigend+16) | (parent.getUByte(sigend+17) << 8) | (parent.getUByte(sigend+18) << 16) | (parent.getUByte(sigend+19) << 24); //centralstart
		if (totalrec == -1)
			return 0;
		parent.read_pos = totalrec;
		
		i3 = 0;
		
		result = 3;
		
		// Walks records up to the EOCD; a record without the central header signature ends the
		// walk with the current result.
		while (parent.read_pos < sigend) { 
			ZIP_LCD.ReadLCD(ZLCD, parent);
	    	if (ZLCD.sig == 0x02014b50l) {// centralHDR signature
	    		if (ZLCD.namelength == 0) 
	    			return result;
	    		
	    		// Entries that are neither stored nor deflated, or have a zero size, are not
	    		// listed and not counted. Their name, extra and comment bytes are consumed so
	    		// read_pos reaches the next header.
	    		if (!(ZLCD.compressed == 0 || ZLCD.compressed == 8) || ZLCD.csize == 0 || ZLCD.usize == 0) {
	    			int j = 0;
	    			while(j < ZLCD.namelength + ZLCD.extralength + ZLCD.commlength) {
	    				j++;
	    				parent.getUByte();
	    			}
	    			continue;
	    		}
	    		

	    		ZLCD.ReadBuffer(ZLCD, parent, ZLCD.namelength);

	    		// normalize path separators
	    		for (int i = 0; i < ZLCD.namelength; i++)
	    			if (ZLCD.tmp[i] == '\\')
	    				ZLCD.tmp[i] = '/';
	    			
	    		
	    		while (ZLCD.namelength > 1 && ZLCD.tmp[ZLCD.namelength-1] == 0) ZLCD.namelength--; 
	    		// Every listed name gets a leading '/', so lookups compare against "/path".
	    		if (ZLCD.tmp[0] == '/')
	    			ZLCD.fName = String.copyValueOf(ZLCD.tmp, 0, ZLCD.namelength);
	    		else
	    			ZLCD.fName = "/" + String.copyValueOf(ZLCD.tmp, 0, ZLCD.namelength);
	    		
	    		if ((defaultExt == null || defaultExt.equalsIgnoreCase(".odt") || defaultExt.equalsIgnoreCase(".sxw"))
	    				&& ZLCD.fName.equalsIgnoreCase("/content.xml"))
	    			result = 5;
	    		

	    		// code for DOCX
	    		if ((defaultExt == null || defaultExt.equalsIgnoreCase(".docx"))
	    				&& ZLCD.fName.equalsIgnoreCase("/word/document.xml"))
	    			result = 4;
	    		
	    		if ((defaultExt == null || defaultExt.equalsIgnoreCase(".epub"))
	    				&& ZLCD.fName.equalsIgnoreCase("/META-INF/container.xml"))
	    			result = 6;
	    			    		
	    		if ((defaultExt == null || defaultExt.equalsIgnoreCase(".fb3") || defaultExt.equalsIgnoreCase(".zip"))
	    				&& ZLCD.fName.equalsIgnoreCase("/fb3/body.xml"))
	    			result = 17;
	    		
	    		// When both sizes read as -1, the extra field is parsed into cs/us. These replace
	    		// the sizes only if both are positive and cs <= us.
	    		if (ZLCD.csize == -1 && ZLCD.usize == -1 && ZLCD.extralength >= 20) { // fix for Zip64 - but not support, only work simple file - (0xffff - 4) > max_size
	    			ZLCD.ReadBuffer(ZLCD, parent, ZLCD.extralength);
	    			parent.read_pos -= ZLCD.extralength; // the extra field is skipped again below
	    			if (ZLCD.cs > 0 && ZLCD.us >0 && ZLCD.cs <= ZLCD.us) {
	    				ZLCD.csize = ZLCD.cs;
	    				ZLCD.usize = ZLCD.us;
	    			}
	    		}
	    		
	    		
	    		long lTmp = ZLCD.flag;
	    		i3++;
	    		// The local header's own name and extra lengths can differ from the central ones,
	    		// so the real data start is taken from it before returning to the central
	    		// directory.
	    		int ptmp = parent.read_pos;
	    		parent.read_pos = (int) ZLCD.offset;
	    		
	    		ZIP_LZH.ReadLZH(LLZH, parent);
	    		parent.read_pos += LLZH.extralength+LLZH.namelength;
				ZLCD.offset = parent.read_pos;
				
	    		parent.read_pos = ptmp;
				// DOS date: bits 0-4 day, 5-8 month (made 0-based), 9-15 years since 1980; time of
				// day is not set.
				tm.set(ZLCD.T2 & 0x1f, ((ZLCD.T2 & 0x01e0) >> 5)-1, ((ZLCD.T2 & 0xfe00) >> 9) + 1980);
	    		tm.toMillis(true);
				java.sql.Time.UTC(2011, 11, 11, 0, 0, 0);
				
	    		// name, usize, csize, offset, compressed
	    		fl.add(AlFileList.addListRec(ZLCD.fName, (int) ZLCD.usize, (int) ZLCD.csize, (int) ZLCD.offset, ZLCD.compressed, tm.toMillis(false),(char) lTmp));
	    		
	    		// The name is already consumed; only the extra field and comment remain before the
	    		// next record.
	    		int j = 0;
	    		while(j < ZLCD.extralength + ZLCD.commlength) {
	    			j++;
	    			parent.getUByte();
	    		}
	    	}
	    	else return result;
		}
		
		// A directory with no usable entries reports 0.
		if (i3 <= 0) result = 0;

		return result;
	}
	
	public FZip(String fn, AlFiles parentfile, ArrayList<AlFileList> fl) {
		resetNewFile(fn, parentfile, fl);
	}
	
	/**
	 * With a null or empty name, picks the first entry whose extension AlReader3GridOpenFile
	 * accepts, else the first entry. The match is case-insensitive; with no match the main_*
	 * fields and size are left unchanged.
	 */
	public void setRealFileName(String fn) {
		int i;
		
		if (fn == null || fn == "") {
		 boolean fix = true;
	     for (i = 0; i < FList.size(); i++) {
	    	
	    	 if (!AlReader3GridOpenFile.isValidFileExt(FList.get(i).fName.toLowerCase())) continue;
	    
	    	 fix = false;
	    	 fileName = FList.get(i).fName;
	    	 break;
	     }
	     if (fix) {
	    	 fileName = FList.size() > 0 ? FList.get(0).fName : null;
	     }
		}
		else fileName = fn;
		
		if (fileName != null) {
			for (i = 0; i < FList.size(); i++) {
				if (FList.get(i).fName.equalsIgnoreCase(fileName)) {
					break;
				}
			}

			if (i < FList.size()) {
				main_indexfile = i;
				main_comress_mode = FList.get(main_indexfile).fCompress;
				main_position = FList.get(main_indexfile).fPosition;
				size = FList.get(main_indexfile).fUSize;
			}	
		}
	}

	@Override
	public void resetNewFile(String fn, AlFiles parentfile, ArrayList<AlFileList> fl) {
		parent = parentfile;
		ident = 3;
		FList = fl;
		size = 0;
		total_out = 0;
		out_buff_size = 0;
		setRealFileName(fn);
		if (inflater != null) {
        	inflater.end();
        	inflater = null;
        }
	}

	@Override
	public void closeFile() {
		// Inflater.end frees native zlib memory; the field is nulled so getBuffer makes a new one.
		super.closeFile();
        if (inflater != null) {
        	inflater.end();
        	inflater = null;
        }
	}
	
	@Override
	int getBuffer(int off, byte buffer[]) {
	
		int res = 0;
		int i = 0;
		int j = 0;
		int tt;
		
		int fs = parent.size;
		
		if (main_comress_mode == 8) {
			if (off < total_out) {
		        if (inflater != null) inflater.reset();
		        total_out = 0;
		        out_buff_size = 0;
			}

			if (inflater == null) {
            	// nowrap=true because ZIP entry data is raw deflate without a zlib header.
            	inflater = new Inflater(true);
            	inflater.reset();
            }
			
			// Alternates between copying from the current window and inflating the next chunk. It
			// stops after 65536 bytes or at the entry's unpacked size.
			while (res < 65536 && off < size) {
		
				if (off >= total_out && off < (total_out + out_buff_size)) {
		            // Example: window at 32768 with 16384 bytes and off 40000 gives tt = 49152 -
		            // 40000 = 9152, capped by the space left in buffer.
		            tt = total_out + out_buff_size - off;
		            if (tt >65536 - res) tt = 65536 - res;
		            System.arraycopy(out_buff, off - total_out, buffer, res, tt);
		            res += tt;
		            off += tt;
		        } else {
		            
		        	// The window start moves past the chunk just used before it is refilled.
		        	total_out += out_buff_size;
		        	
		        	if (!inflater.needsInput()) {
	        			try {
	        				out_buff_size = inflater.inflate(out_buff, 0, 16384);
	        				// A finished stream or bad data yields a 16384-byte block of zeros, so
	        				// the loop still advances toward size.
	        				if (out_buff_size == 0 && inflater.finished()) {
	        					out_buff_size = out_buff.length;
	        					for (tt=0; tt < out_buff_size; tt++) out_buff[tt] = 0;
	        				}
	        			} catch (DataFormatException e) {
	        				out_buff_size = out_buff.length;
	        				for (tt=0; tt < out_buff_size; tt++) out_buff[tt] = 0;
	        				e.printStackTrace();
	        			}
		            }
	        		else {
	        			in_buff_size = inflater.getRemaining();
        				if (in_buff_size != 0) {
        					for (i = inflater.getTotalIn() + main_position; i < fs && in_buff_size < 16384; i++) {
        						in_buff[in_buff_size++] = parent.getByte(i);
        					}
        				}
        				else {
        					// Input is read from the parent at getTotalIn() + main_position, the
        					// first byte not yet consumed.
        					in_buff_size = parent.getByteBuffer(inflater.getTotalIn() + main_position, in_buff, in_buff.length);
        				}
    					inflater.setInput(in_buff, 0, in_buff_size);
	        			try {
	        				out_buff_size = inflater.inflate(out_buff, 0, 16384);
	        				if (out_buff_size == 0 && (inflater.finished() || in_buff_size <= 0)) {
	        					out_buff_size = out_buff.length;
	        					for (tt=0; tt < out_buff_size; tt++) out_buff[tt] = 0;
	        				}
	        			} catch (DataFormatException e) {
	        				out_buff_size = out_buff.length;
	        				for (tt=0; tt < out_buff_size; tt++) out_buff[tt] = 0;
	        				e.printStackTrace();
	        			}		            			
		            }
		        }
			}
		}
		else if (main_comress_mode == 0) {
			// Stored data is copied straight from the parent, capped at 65536 and at the bytes
			// left in the parent.
			tt = 65536;
			i = fs - main_position - off;
			if (tt > i) tt = i;
			res = parent.getByteBuffer(off + main_position, buffer, tt);
		}
		else { // unknown compress mode
			// Unknown methods return zeros, as many as the parent has left from this offset, up to
			// 65536.
			int pp = main_position + off;
			j= 0;
			for (i = 0; i < 65536 && pp < fs; i++) {
				buffer[i] = 0; pp++;
				j++;
			}
			res = j;
		}

		return(res);
	}
	
	@Override
	public boolean getExternalImage(AlImage img) {
		int i;
		
		String attname;
		
		attname = getRealExternalFileName(fileName, img.name);
			
		for (i = 0; i < FList.size(); i++) {
			if (FList.get(i).fName.equalsIgnoreCase(attname)) {
				break;
			}
		}
		

		if (i < FList.size()) {
        	img.iType = 767;
    		img.positionS = i;
    		img.positionE = FList.get(i).fUSize;
			return true;
		}

		String uname = Uri.decode(attname);
        if (uname != null) {
        	boolean find = false;
			for (i = 0; i < FList.size(); i++) {
				String s = FList.get(i).fName;

				if (cpForFile <= 0) cpForFile = autoDetectCP();
				
				StringBuilder sb = new StringBuilder();
				AlCodeConvert.string2Wide(s, sb, cpForFile);
				if (sb.toString().equalsIgnoreCase(uname)) {
					find = true;
					break;
				}
			}

			if (find) {
	        	img.iType = 767;
	    		img.positionS = i;
	    		img.positionE = FList.get(i).fUSize;
				return true;
			}
        }
		
		return false;
	}

	@Override
	public int getAddonFileNum(String fn) {
		int i,j,k = -1;
		int tt;
		
		for (i = 0; i < FList.size(); i++)
			if (FList.get(i).fName.equalsIgnoreCase(fn)) {
				return i;
			}
		
		// A null target makes wide2utf8 return only the needed byte count.
		tt = AlCodeConvert.wide2utf8(fn.toCharArray(), fn.length(), null);
		if (tt > 0) {
			byte[] buffvc = new byte[tt];
			StringBuffer sb = new StringBuffer();
			AlCodeConvert.wide2utf8(fn.toCharArray(), fn.length(), buffvc);
			sb.setLength(0);
			for (j=0; j<tt;j++) sb.append((char)(buffvc[j] & 0xff));
			String s = sb.toString();
			
			for (i = 0; i < FList.size(); i++) {
				if (FList.get(i).fName.equalsIgnoreCase(s)) {
					return i;
				}
			}
		}
		String uname = null;
		try {
			// A malformed percent sequence throws, which is treated as no decoded name.
			uname = URLDecoder.decode(fn);
		} catch(Exception e) {
			uname = null;
		}
		
		if (uname != null) {
			for (i = 0; i < FList.size(); i++) {
				if (FList.get(i).fName.equalsIgnoreCase(uname)) {
					return i;
				}
			}
			tt = AlCodeConvert.wide2utf8(uname.toCharArray(), uname.length(), null);
			if (tt > 0) {
				byte[] buffvc = new byte[tt];
				StringBuffer sb = new StringBuffer();
				AlCodeConvert.wide2utf8(uname.toCharArray(), uname.length(), buffvc);
				sb.setLength(0);
				for (j=0; j<tt;j++) sb.append((char)(buffvc[j] & 0xff));
				String s = sb.toString();
				for (i = 0; i < FList.size(); i++) {
					if (FList.get(i).fName.equalsIgnoreCase(s)) {
						return i;
					}
				}
			}
		}
		
		return k;
	}
	
	@Override
	public int getAddonFileSize(int index) {
		// Out-of-range indexes give -1.
		if (index < 0 || index >= FList.size()) return -1;
		
		return FList.get(index).fUSize;
	}
	

	/**
	 * Copies maxsize bytes of entry indexfile from offset off into buffer at bufferpos, and always
	 * returns maxsize. Deflated entries over 32768 unpacked bytes are unpacked once into the
	 * cache. Other deflated entries are inflated from the start with a private Inflater, skipping
	 * to off.
	 */
	protected int getPointBuffer(int indexfile, int off, byte buffer[], int bufferpos, int maxsize) {
		if (indexfile < 0 || indexfile >= FList.size()) return maxsize;
		
		if (FList.get(indexfile).fCompress == 8) {
			int tmp = FList.get(indexfile).fUSize;
			
			if (tmp > 32768) {
				if (cashfile_num == indexfile && cashfile_data != null) {
					copyCashFile(off, buffer, bufferpos, maxsize, tmp);
					return maxsize;
				}
				else {
					// The cache array is reallocated only when absent or not larger than the
					// entry.
					if (cashfile_data == null || cashfile_data.length <= tmp) cashfile_data = new byte[tmp];
					cashfile_num = indexfile;
					if (fillExtermalFile(cashfile_num, cashfile_data)) {
						copyCashFile(off, buffer, bufferpos, maxsize, tmp);
						return maxsize;
					}
				}
			}

			int pp = 0;
			int pi = 0;
			int i = 0;
			int ob_size = 0; // offset of out_buff in the unpacked stream
			int ob_len = 0;  // bytes valid in out_buff
			byte [] in_buff = new byte[16384];
			byte [] out_buff = new byte[16384];
			Inflater pinflater = new Inflater(true);
			
			pinflater.reset();
			while (pp < tmp) {
		        if (pi >= ob_size && pi < ob_size + ob_len) {
		        	if (pp >= off) {
		        		if (pp >= off + maxsize) break;
		        		
		        		i = pp - off + bufferpos;
		        		buffer[i] = out_buff[pi - ob_size];
		        		
		        		pp++;
						pi++;
		    		} else {
		    			// Bytes before off are skipped a chunk at a time. Example: pi = pp =
		    			// 16384, window 16384..32768, off 20000 gives tt = min(16384, 3616) =
		    			// 3616.
		    			int tt = ob_size + ob_len - pi;
		                if (tt > off - pp) tt = off - pp;
		                pp += tt;
		                pi += tt;
		    		}
		        }
		        else {
		        	ob_size += ob_len;
		        	if (!pinflater.needsInput()) {
		        		try {
		        			ob_len = pinflater.inflate(out_buff, 0, out_buff.length);
    	        			if (ob_len == 0 && pinflater.finished()) {
    	        				ob_len = out_buff.length;
    	        				for (i=0; i < ob_len; i++) out_buff[i] = 0;
    	        			}
		        		} catch (DataFormatException e) {
		        			ob_len = out_buff.length;
		        			for (i=0; i < ob_len; i++) out_buff[i] = 0;
		        			e.printStackTrace();
		        		}
		            }
		        	else {
		        		
		        		i = pinflater.getRemaining();
        				if (i != 0) {
        					for (int pf = pinflater.getTotalIn() + FList.get(indexfile).fPosition; pf < FList.get(indexfile).fPosition + FList.get(indexfile).fCSize && i < in_buff.length; pf++) 
        						in_buff[i++] = parent.getByte(pf);
        				}
        				else {
        					i = parent.getByteBuffer(pinflater.getTotalIn() + FList.get(indexfile).fPosition, in_buff, in_buff.length);
        				}
    					pinflater.setInput(in_buff, 0, i);

	        			try {
	        				ob_len = pinflater.inflate(out_buff, 0, out_buff.length);
    	        			if (ob_len == 0 && (pinflater.finished() || i <= 0)) {
    	        				ob_len = out_buff.length;
    	        				for (i=0; i < ob_len; i++) out_buff[i] = 0;
    	        			}
	           			} catch (DataFormatException e) {
	           				ob_len = out_buff.length;
	           				for (i=0; i < ob_len; i++) out_buff[i] = 0;
	           				e.printStackTrace();
	           			}		            			
		            }
		        }
			}
			pinflater.end();
			return maxsize;
		}
		else {
			// Stored entries are copied byte by byte from the parent at fPosition + off.
			int pf = FList.get(indexfile).fPosition + off;
			
			for (int i = 0; i < maxsize; i++) {
				buffer[bufferpos + i] = parent.getByte(pf + i);
			}
			return maxsize;
		}
	}
	
	/**
	 * Copies at most maxsize bytes, no more than remain after off within limit and the cache, and
	 * no more than buffer has room for. Example: limit 40000, off 39000, maxsize 4096 gives 1000.
	 */
	private void copyCashFile(int off, byte buffer[], int bufferpos, int maxsize, int limit) {
		int cnt = Math.min(maxsize, Math.min(limit, cashfile_data.length) - off);
		cnt = Math.min(cnt, buffer.length - bufferpos);
		if (off >= 0 && bufferpos >= 0 && cnt > 0)
			System.arraycopy(cashfile_data, off, buffer, bufferpos, cnt);
	}

	@Override
	public boolean fillExtermalFile(int indexfile, byte buffer[]){

		if (indexfile < 0 || indexfile >= FList.size()) return false;
		
		if (FList.get(indexfile).fCompress == 8) {
			int pp = 0;
			int pi = 0;
			int i = 0;
			int ob_size = 0; // offset of out_buff in the unpacked stream
			int ob_len = 0;  // bytes valid in out_buff
			byte [] in_buff = new byte[16384];
			byte [] out_buff = new byte[16384];
			Inflater pinflater = new Inflater(true);
			int tmp = Math.min(FList.get(indexfile).fUSize, buffer.length);
			
			pinflater.reset();
			while (pp < tmp) {
		        if (pi >= ob_size && pi < ob_size + ob_len) {
		        	buffer[pp] = out_buff[pi - ob_size];
		        	pp++;
		        	pi++;
		        }
		        else {
		        	ob_size += ob_len;
		        	if (!pinflater.needsInput()) {
		        		try {
		        			ob_len = pinflater.inflate(out_buff, 0, out_buff.length);
    	        			if (ob_len == 0 && pinflater.finished()) {
    	        				ob_len = out_buff.length;
    	        				for (i=0; i < ob_len; i++) out_buff[i] = 0;
    	        			}
		        		} catch (DataFormatException e) {
		        			ob_len = out_buff.length;
		        			for (i=0; i < ob_len; i++) out_buff[i] = 0;
		        			e.printStackTrace();
		        		}
		            }
		        	else {
		        		
		        		i = pinflater.getRemaining();
        				if (i != 0) {
        					for (int pf = pinflater.getTotalIn() + FList.get(indexfile).fPosition; pf < FList.get(indexfile).fPosition + FList.get(indexfile).fCSize && i < in_buff.length; pf++) 
        						in_buff[i++] = parent.getByte(pf);
        				}
        				else {
        					i = parent.getByteBuffer(pinflater.getTotalIn() + FList.get(indexfile).fPosition, in_buff, in_buff.length);
        				}
    					pinflater.setInput(in_buff, 0, i);

	        			try {
	        				ob_len = pinflater.inflate(out_buff, 0, out_buff.length);
    	        			if (ob_len == 0 && (pinflater.finished() || i <= 0)) {
    	        				ob_len = out_buff.length;
    	        				for (i=0; i < ob_len; i++) out_buff[i] = 0;
    	        			}
	           			} catch (DataFormatException e) {
	           				ob_len = out_buff.length;
	           				for (i=0; i < ob_len; i++) out_buff[i] = 0;
	           				e.printStackTrace();
	           			}		            			
		            }
		        }
			}
			pinflater.end();	
			return true;
		}
		else {
			int pf = FList.get(indexfile).fPosition;
			// Stored entries copy fCSize bytes, stopping early if buffer is shorter.
			int pt = FList.get(indexfile).fPosition + FList.get(indexfile).fCSize;
			int i = 0;
			
 			while (pf < pt && i < buffer.length) {
				buffer[i] = parent.getByte(pf);
				pf++;
			    i++;
			}
 			return true;
		}
		
	}
	
	/**
	 * Code page for entry names, 0 until first needed; encodeLastName caches the converted short
	 * name until resetArchiveName.
	 */
	private int cpForFile = 0;
	private String encodeLastName = null;
	
	public static int autoDetectCP() {
		// The user preference wins; a missing or non-positive value falls back to 866.
		int cpForFile = PrefManager.getInt(R.string.keyoptuser_cpzip);
		
		if (cpForFile <= 0)
			cpForFile = 866;
		
		return cpForFile;
	}
	
	@Override
	public void resetArchiveName() {
		encodeLastName = null;
		cpForFile = 0;
	}
	
	@Override
	public String getLastName02(boolean convert) {
		String orig = null;
		if (fileName == null) return null;
		
		boolean utf8 = false;
		int ij = 0;
		
		while (ij < FList.size()) { 
			if (FList.get(ij).fName.equalsIgnoreCase(fileName)) {
				if ((FList.get(ij).fFlag & 0x0800) != 0) {
					utf8 = true;
				}
				
				break;
			}
			ij++;
		}
		
		orig = fileName.substring(fileName.lastIndexOf('/') == -1 ? 1 : fileName.lastIndexOf('/')+1, fileName.length());
		
		if (!convert) return orig;

		if (encodeLastName != null) return encodeLastName;
		
		if (cpForFile <= 0) cpForFile = autoDetectCP();
		
		if (utf8) cpForFile = 65001;
		
		StringBuilder sb = new StringBuilder();
		AlCodeConvert.string2Wide(orig, sb, cpForFile);
		encodeLastName = sb.toString();
		
		return encodeLastName;
	}
	
	@Override
	public boolean isArchive() {
		return true;
	}

	@Override
	public String getPublicFullName() {
		String orig = fileName;
		int kk;
		boolean utf8 = false;
		
		for (kk = 0; kk < FList.size(); kk++) 
			if (FList.get(kk).fName.equalsIgnoreCase(fileName)) {
				if ((FList.get(kk).fFlag & 0x0800) != 0) {
					utf8 = true;
				}
				break;
			}
			
		int cpForFile = PrefManager.getInt(R.string.keyoptuser_cpzip);
		
		if (cpForFile <= 0) 
			cpForFile = autoDetectCP();
		
		if (utf8) cpForFile = 65001;
		
		StringBuilder nm_pub = new StringBuilder();
		AlCodeConvert.string2Wide(orig, nm_pub, cpForFile);
		if (parent != null) {
			orig = parent.getFullName() + (nm_pub.length()>0 ? ":" + nm_pub.toString():"");
		}
		else orig = fileName;
		
		return orig;
	}

	@Override
	public String externalFileExists(String path) {
		
		String res = getRealExternalFileName(fileName, path);
		
		if (res == null) return null;
		
		res = (getAddonFileNum(res) != -1 && parent != null) ? parent.getFullName() + ":" + res:null;
		return res;
	}
}
