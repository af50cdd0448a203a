/*
 * Holds the outcome of a position sync. Parsing a record from the network or from a file sets res
 * and, when the record names a usable position, new_pos. scanNet also sets the error text. is_need
 * is a separate flag that setNeedTrue raises and setNeed can only lower.
 */
package com.obrovex.alr;

import android.util.Log;

import com.reader.implement.R;

public class syncPosStruct {
	private boolean is_need;
	String error;
	private int new_pos;
	private boolean res;
	
	public int getNewPos() {
		return new_pos;
	}
	
	public String getError() {
		return error;
	}
	
	public void setErrorNoConnect() {
		error = "not connected!";
	}
	
	public boolean getRes() {
		return res;
	}
		
	public boolean isNeed() {
		return is_need;
	}
	
	public syncPosStruct() {
		is_need = false;
		error = null;
		new_pos = -1;
		res = false;
	}
	
	public void reset() {
		Log.e("sync", "reset");
		// Unlike the constructor, this leaves is_need untouched and sets error to a non-null text.
		error = "unknown error";
		res = false;
		new_pos = -1;
	}
	
	public void setNeedTrue() {
		Log.e("sync", "true");
		is_need = true;
	}
	
	public void setNeed(boolean value) {
		Log.e("sync", value ? "true" : "false");
		// The AND means false clears the flag but true leaves it as it was, so only setNeedTrue
		// can set it.
		is_need = is_need & value;
	}
	
	// Data block: text up to the first '!', then the device id up to the next '!', then the position.
	public void scanNet(String data) {
		error = data;
		// Only data starting with '1' is parsed. Other text stays as the error, except replies
		// containing "value not found", which clear it.
		if (error == null || error.length() < 1 || error.charAt(0) != '1') {
			if (error != null && error.contains("value not found"))
				error = null;

			return;
		}
		
		char[] buff = data.toCharArray();
		int len = data.length();
		
		if (len < 15 || len >= 32) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		int i;
		
		for (i = 0; i < len; i++)
			if (buff[i] == '!') {
				i++;
				break;
			}
		
		for (; i < len; i++)
			if (buff[i] != '!')
				sb.append(buff[i]);
			else {
				// A record whose id equals the stored keymain_id counts as success with no move,
				// so new_pos stays -1.
				if (Long.toString(PrefManager.getLong(R.string.keymain_id)).equalsIgnoreCase(sb.toString())) {
					res = true;
					return;
				}
				sb.setLength(0);
				i++;
				break;
			}
		
		// If no second '!' was found, sb still holds everything after the first one, and that text
		// is parsed as the position.
		for (; i < len; i++)
			sb.append(buff[i]);
		
		if (sb.length() > 0) {
			int r = -1;
			try {			
				r = Integer.parseInt(sb.toString());
				res = true;
			} catch (Exception e) {
				r = -1;
			}
			
			// For example, "1abcdefg!77!5000" with a stored id of 42 parses 5000 and sets res. It
			// stores new_pos 5000 unless the start point is already 5000.
			if (r < 0 || r == AlApp.main_calc.getStartPoint()) {
				return;
			}	
			
			new_pos = r;
		}
	}
	
	// Same layout as scanNet, with '#' as the separator.
	public void scanFile(byte[] buff, int len) {
		// Each byte becomes one char, so only single-byte text parses as expected. Unlike scanNet,
		// there is no leading '1' check, and error is left alone.
		if (len < 15 || len >= 64) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		int i;
		
		for (i = 0; i < len; i++)
			if (buff[i] == '#') {
				i++;
				break;
			}
		
		for (; i < len; i++)
			if (buff[i] != '#')
				sb.append((char)buff[i]);
			else {
				if (Long.toString(PrefManager.getLong(R.string.keymain_id)).equalsIgnoreCase(sb.toString())) {
					res = true;
					return;
				}
				sb.setLength(0);
				i++;
				break;
			}
		
		for (; i < len; i++)
			sb.append((char)buff[i]);
		
		if (sb.length() > 0) {
			int r = -1;
			try {			
				r = Integer.parseInt(sb.toString());
				res = true;
			} catch (Exception e) {
				r = -1;
			}
			
			if (r < 0 || r == AlApp.main_calc.getStartPoint()) {
				return;
			}	
			
			new_pos = r;
		}
	}
}
