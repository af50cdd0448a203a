package com.obrovex.alr;

/**
 * One row of the recent-books database: the name the book is opened by (a file path, with
 * ":member" for a book inside an archive) and the reading state saved for it.
 */
public class DBBookInfo {
	public int id;
	public String fullName;
	public int pos;
	public int tune;
	public int cp;
}
