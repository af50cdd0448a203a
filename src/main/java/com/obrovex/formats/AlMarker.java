/*
 * Holds an active flag and a start/stop position pair; clear resets both positions to -1 but not
 * the flag.
 */
package com.obrovex.formats;

public class AlMarker {
	public boolean active = true;
	public int startPos = -1;
	public int stopPos = -1;
	
	public AlMarker(int _start, int _stop) {
		startPos = _start;
		stopPos = _stop;
		active = true;		
	}
	
	public static final void clear(AlMarker m) {
		m.startPos = -1;
		m.stopPos = -1;
	}
}
