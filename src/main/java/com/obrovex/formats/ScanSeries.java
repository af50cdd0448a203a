/*
 * Holds one series name and the book's number in it, which may be fractional.
 */
package com.obrovex.formats;

public class ScanSeries {
	public String Name;
	public float Num;

	public static ScanSeries addSeries(String name, float num) {
		ScanSeries s = new ScanSeries();
		s.Name = name;
		s.Num = num;
		return s;
	}
}
