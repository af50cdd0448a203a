package com.obrovex.util;

public class abs_utilites {
	/** The last part of a path, after its last '/'; e.g. "/books/a.fb2" gives "a.fb2". */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
