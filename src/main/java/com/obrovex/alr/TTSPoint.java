/*
 * Mutable position record of a read-aloud passage, with visual and spoken offsets plus its text;
 * copy2prev copies all four fields into another point.
 */
package com.obrovex.alr;

public class TTSPoint {
    public int currentVisual = -1;
    public int speakStart = 0;
    public int speakEnd = 0;
    public String text = null;

    public void copy2prev(TTSPoint prev) {
        prev.currentVisual = currentVisual;
        prev.speakStart = speakStart;
        prev.speakEnd = speakEnd;
        prev.text = text;
    }
}
