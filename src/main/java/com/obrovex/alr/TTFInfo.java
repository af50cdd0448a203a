/*
 * Holds a font's name, type, addon names and parent FontInfo.
 */
package com.obrovex.alr;

public class TTFInfo {
    public String Name = null;
    public int Type = 0;
    public String[] AddonName = null;
    public FontInfo parent = null;
}
