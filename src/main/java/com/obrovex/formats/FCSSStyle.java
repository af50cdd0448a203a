/*
 * Scans CSS bytes with a state machine that gathers selector tokens into a local list; a token
 * starts with '#', '.' or an AlSymbols.isRTFManage character, while bracketed attribute parts and
 * rule bodies are skipped. Skip modes are flag bits added to the base state and subtracted when
 * ']' or '}' arrives, so the scan resumes in the state it left. Styles themselves live in
 * arrStyle, which addStyle fills and clear empties.
 */
package com.obrovex.formats;

import java.util.ArrayList;

public class FCSSStyle {
	private static final int STATE_WAIT = 0;
	private static final int STATE_TAGADD = 1;
	private static final int STATE_TAGEND = 2;
	private static final int STATE_READNAME = 5;
	
	private static final int STATE_SKIPKVADRO = 128;
	private static final int STATE_SKIPFIGUR = 256;
	
	private class OneStyle {
		int tag = 0;
		String name = null;
		long prop = 0;
	}

	private ArrayList<OneStyle> arrStyle = new ArrayList<OneStyle>();
	
	public FCSSStyle() {
		arrStyle.clear();
	}
	
	private void addStyle(final int tag, final String name, final long prop) {
		OneStyle oneStyle = new OneStyle();
		
		oneStyle.tag = tag;
		oneStyle.name = name;
		oneStyle.prop = prop;

		arrStyle.add(oneStyle);
	}

	public void parser(byte[] str, int sz) {
		int counter = 0;
		int sz_str = str.length;
		// skip the UTF-8 byte order mark
		if ((sz_str > 3) && ((str[0] & 0xff) == 0xef) && ((str[1] & 0xff) == 0xbb) && ((str[2] & 0xff) == 0xbf)) {
			counter = 3;
		}
		
		StringBuilder work = new StringBuilder();
		ArrayList<String> tags = new ArrayList<String>();
		
		
		char ch;
	    int state = STATE_WAIT;
	    while (counter < sz_str) {
	    	// Each byte becomes one char in 0..255, so a multibyte UTF-8 sequence is seen as
	    	// several separate characters.
	    	ch = (char) (str[counter] & 0xff);
	    	counter++;

	    	if ((state & STATE_SKIPFIGUR) != 0) {
	    		if (ch == '}') state-=STATE_SKIPFIGUR;
	    		continue;
	    	}
	    	
	    	if ((state & STATE_SKIPKVADRO) != 0) {
	    		if (ch == ']') state-=STATE_SKIPKVADRO;
	    		continue;
	    	}
	    	
	    	if (state == STATE_READNAME) {
	    		if (ch == '}') {
	    			state = STATE_WAIT;
	    		}
	    		continue;
	    	}
	    	
	    	switch (state) {
	    	case STATE_TAGEND:
	    	case STATE_WAIT :
	    		if (ch == '[') {
	    			state += STATE_SKIPKVADRO;
	    			break;
	    		}
	    		if (ch == '{') {
	    			// A body with no selector before it is skipped whole; after a selector, the
	    			// body is read in STATE_READNAME up to '}'.
	    			if (state == STATE_WAIT) state += STATE_SKIPFIGUR;
	    			else state = STATE_READNAME;
	    			break;
	    		}
	    		if ((ch == '#') || (ch == '.') || AlSymbols.isRTFManage(ch)) {
	    			// Tags are kept across a comma (STATE_TAGEND), so a grouped selector such as
	    			// '.a, .b' collects both tokens.
	    			if (state == STATE_WAIT) tags.clear();
		    		work.setLength(0);
		    		work.append(ch);
	    			state = STATE_TAGADD;
	    		}
	    		break;
	    	case STATE_TAGADD :
	    		if (ch == '[') {
	    			state += STATE_SKIPKVADRO;
	    			break;
	    		}
	    		if (ch == '{') {
	    			tags.add(work.toString());
	    			state = STATE_READNAME;
		    		break;
	    		}
	    		if ((ch == ',') || (ch == ' ') || (ch < ' ')) {
	    			tags.add(work.toString());
	    			state = STATE_TAGEND;
		    		break;
	    		}
	    		work.append(ch);
	    		break;
	    	}

	    }

	}
	
	public void clear() {
		arrStyle.clear();
	}
	
	
	public long getStyle(final int type, final String classes) {
		long result = 0;
		
		return result;
	}
}
