/*
 * Reads one char at a time with getConvertChar from parser_position up to the file size, steering
 * by state_parser. A tag's id is built like String.hashCode: for "xml", 'x' gives 120, 120*31+'m'
 * gives 3829, and 3829*31+'l' gives 118807. Only the attributes isNeedAttribute accepts are
 * stored. They go into arrAtr slots, which are reused from tag to tag. Only the first
 * html_atrcount slots belong to the current tag, so read them with getATTRValue from inside
 * externPrepareTAG. An entity keeps its chars in str_entity, and the state to go back to is held
 * in state_entity.
 */
package com.obrovex.formats;

import java.util.ArrayList;

/**
 * Tag tokenizer of the metadata scanners. Tag and attribute ids are hash codes of the lower-cased
 * local names (a prefix up to ':' is dropped). Each completed tag goes to externPrepareTAG. Text
 * goes to doTextChar0. state_parser 17 starts by skipping to the next '<'; 18 ends the parse
 * unless full_scan is still set, in which case it skips on to the next tag.
 */
abstract public class SHTML extends AlScan {
	/**
	 * One stored attribute: aName is its hashed local name, and aValue is its decoded value.
	 */
	public static class SHTMLTag {
		public int aName;
		public final StringBuilder aValue = new StringBuilder();
	}

	private static final int STATE_TEXT = 0;
	private static final int STATE_STAG = 1;
	private static final int STATE_TAG = 2;
	private static final int STATE_TAG_ERROR = 3;
	private static final int STATE_ETAG = 4;
	private static final int STATE_ETAG2 = 5;
	private static final int STATE_TEST = 6;
	private static final int STATE_TEST_COMMENT = 7;
	private static final int STATE_COMMENT = 8;
	private static final int STATE_ECOMMENT1 = 9;
	private static final int STATE_ECOMMENT2 = 10;
	private static final int STATE_ATTRIBUTE_NAME = 15;
	private static final int STATE_ATTRIBUTE_ENAME = 16;
	private static final int STATE_SKIP = 17;
	private static final int STATE_STOP = 18;
	private static final int STATE_ATTRIBUTE_VALUE1 = 256;
	private static final int STATE_ATTRIBUTE_VALUE2 = 512;
	private static final int STATE_ATTRIBUTE_VALUE3 = 768;
	private static final int STATE_ENTITY = 4096;

	private int html_tag = 0;
	private int html_atrname = 0;
	private int state_entity = 0;
	private boolean auto_cp = false;
	private SHTMLTag atr = null;

	protected boolean html_tag_closed = false;
	protected boolean html_tag_ended = false;
	protected int html_atrcount = 0;
	protected final ArrayList<SHTMLTag> arrAtr = new ArrayList<SHTMLTag>();

	/**
	 * Entries past html_atrcount still hold earlier tags' attributes, so the search stops there.
	 * An empty value counts as absent and gives null.
	 */
	protected String getATTRValue(int hash) {
		for (int i = 0; i < html_atrcount; i++)
			if (arrAtr.get(i).aName == hash && arrAtr.get(i).aValue.length() > 0)
				return arrAtr.get(i).aValue.toString();
		return null;
	}

	// event, role, file-as, name, content, encoding
	public boolean isNeedAttribute(int hash) {
		switch (hash) {
			case 96891546:
			case 3506294:
			case -855048669:
			case 3373707:
			case 951530617:
			case 1711222099:
				return true;
		}
		return false;
	}

	public boolean externPrepareTAG(int hash) {
		return false;
	}

	// Without a code page from the caller the one named by <?xml encoding?> is used, else UTF-8.
	protected void prepareTAG() {
		// Runs before externPrepareTAG, so from the declaration on, the rest of the file is
		// decoded in the page it names. An unknown label leaves UTF-8 in place.
		if (auto_cp && html_tag == 118807) { // xml
			String e = getATTRValue(1711222099);
			Integer cp = e != null ? AlSymbols.encodingXMLMap.get(e.trim().toLowerCase()) : null;
			if (cp != null)
				setCodePage(cp);
		}
		externPrepareTAG(html_tag);
	}

	private void startAttribute() {
		// With atr null, addAttributeText and endAttribute skip the attribute, so html_atrcount
		// counts only kept attributes.
		if (!isNeedAttribute(html_atrname)) {
			atr = null;
			return;
		}
		if (arrAtr.size() <= html_atrcount)
			arrAtr.add(new SHTMLTag());
		atr = arrAtr.get(html_atrcount);
		atr.aName = html_atrname;
		// A reused slot still holds the value of an earlier tag until it is cleared here.
		atr.aValue.setLength(0);
	}

	private void endAttribute() {
		if (atr != null)
			html_atrcount++;
		atr = null;
	}

	private void addAttributeText(String s) {
		// The length is checked before appending, so a value can pass 512 chars by the length of
		// its last piece.
		if (atr != null && atr.aValue.length() < 512)
			atr.aValue.append(s);
	}

	private void resetTAG() {
		html_tag = 0;
		html_tag_closed = false;
		html_tag_ended = false;
		html_atrcount = 0;
		// start_position is the offset of the '<' that opened this tag.
		start_position_tag = start_position;
	}

	private int getEntity() {
		try {
			// str_entity always begins with '&'. "&#x41" and "&#65" both give 65. A bare "&"
			// throws on charAt(1) and gives -1, as does a number that does not parse.
			if (str_entity.charAt(1) == '#')
				return str_entity.charAt(2) == 'x' || str_entity.charAt(2) == 'X' ?
					Integer.parseInt(str_entity.substring(3), 16) : Integer.parseInt(str_entity.substring(2));
		} catch (Exception e) {
			return -1;
		}
		Character c = AlSymbols.entityMap.get(str_entity.substring(1));
		return c != null ? c : -1;
	}

	private static boolean isNameChar(char ch) {
		return AlSymbols.isLetterOrDigit(ch) || ch == '-' || ch == '_';
	}

	@Override
	protected void Parser() {
		// Use_cp -1 means no page was given: the file is read as UTF-8 until an xml declaration
		// names another page.
		auto_cp = use_cp == -1;
		if (auto_cp)
			setCodePage(65001);

		final int stop = aFiles.getSize();
		// In STATE_STOP the loop ends here, unless full_scan keeps it going.
		while (parser_position < stop && (state_parser != STATE_STOP || full_scan)) {
			start_position = parser_position;
			char ch = getConvertChar();

			if (state_parser == STATE_ENTITY) {
				// The entity name stops at ';', at a char that cannot be part of a name, or at 16
				// chars.
				if (ch != ';' && str_entity.length() < 16 && (ch == '#' || AlSymbols.isLetterOrDigit(ch))) {
					str_entity.append(ch);
					continue;
				}
				state_parser = state_entity;
				int e = getEntity();
				// An unknown entity is passed through as its raw text, for example "&foo".
				String s = e != -1 ? (Character.isSupplementaryCodePoint(e) ? new String(Character.toChars(e)) : String.valueOf((char) e)) : str_entity.toString();
				if (state_parser == STATE_TEXT)
					addTextFromTag(s);
				else
					addAttributeText(s);
				// Only a ';' that ends a known entity is used up here. Any other char falls
				// through and is handled in the restored state, so in "&foo bar" the space is
				// still read as text.
				if (e != -1 && ch == ';')
					continue;
			}

			switch (state_parser) {
				case STATE_SKIP:
				case STATE_STOP:
				case STATE_TAG_ERROR:
					// Skipped chars, including '>' in STATE_SKIP and STATE_STOP, are dropped until
					// the next '<'. A faulty tag is left at its '>'.
					if (ch == '<') {
						state_parser = STATE_STAG;
						resetTAG();
					} else if (ch == '>' && state_parser == STATE_TAG_ERROR) {
						state_parser = STATE_TEXT;
					}
					break;
				case STATE_TEXT:
					if (ch == '<') {
						state_parser = STATE_STAG;
						resetTAG();
					} else if (ch == '&') {
						state_entity = state_parser;
						state_parser = STATE_ENTITY;
						str_entity.setLength(0);
						str_entity.append('&');
					} else if (ch >= 0x20) {
						doTextChar0(ch);
					} else if (ch == 0x0a || ch == 0x09) {
						doTextChar0(' ');
					}
					break;
				case STATE_STAG:
					if (AlSymbols.isLetter(ch)) {
						state_parser = STATE_TAG;
						html_tag = Character.toLowerCase(ch);
					} else if (ch == '/') {
						// A second '/' before the name, as in "<//a", makes the tag faulty.
						if (html_tag_closed)
							state_parser = STATE_TAG_ERROR;
						html_tag_closed = true;
					} else if (ch == '!') {
						state_parser = STATE_TEST;
					} else if (ch == '>') {
						state_parser = STATE_TEXT;
					} else if (ch != '?' && !AlSymbols.isSpace(ch)) {
						state_parser = STATE_TAG_ERROR;
					}
					break;
				case STATE_TAG:
					if (ch == '>') {
						state_parser = STATE_TEXT;
						prepareTAG();
					} else if (AlSymbols.isSpace(ch)) {
						state_parser = STATE_ETAG;
					} else if (ch == '?') {
						state_parser = STATE_ETAG2;
					} else if (ch == '/') {
						// In a closing tag, a '/' after the name makes the tag faulty. In an
						// opening tag it marks the tag as self-closed.
						state_parser = html_tag_closed ? STATE_TAG_ERROR : STATE_ETAG2;
						html_tag_ended = true;
					} else if (ch == ':') {
						// Resetting at ':' drops the prefix: after "dc:" the hash starts again
						// from the next char.
						html_tag = 0;
					} else if (isNameChar(ch)) {
						html_tag = html_tag * 31 + Character.toLowerCase(ch);
					} else {
						state_parser = STATE_TAG_ERROR;
					}
					break;
				case STATE_ETAG:
					if (ch == '>') {
						state_parser = STATE_TEXT;
						prepareTAG();
					} else if (ch == '/') {
						state_parser = html_tag_closed ? STATE_TAG_ERROR : STATE_ETAG2;
						html_tag_ended = true;
					} else if (AlSymbols.isLetter(ch)) {
						html_atrname = Character.toLowerCase(ch);
						state_parser = STATE_ATTRIBUTE_NAME;
					} else if (ch != '?' && !AlSymbols.isSpace(ch)) {
						state_parser = STATE_TAG_ERROR;
					}
					break;
				case STATE_ETAG2:
					if (ch == '>') {
						state_parser = STATE_TEXT;
						prepareTAG();
					}
					break;
				case STATE_ATTRIBUTE_NAME:
					if (ch == '=' || AlSymbols.isSpace(ch)) {
						state_parser = STATE_ATTRIBUTE_ENAME;
					} else if (ch == '>') {
						state_parser = STATE_TEXT;
						prepareTAG();
					} else if (ch == '/') {
						state_parser = STATE_ETAG2;
						html_tag_ended = true;
					} else if (ch == ':') {
						html_atrname = 0;
					} else if (isNameChar(ch)) {
						html_atrname = html_atrname * 31 + Character.toLowerCase(ch);
					} else {
						state_parser = STATE_TAG_ERROR;
					}
					break;
				case STATE_ATTRIBUTE_ENAME:
					// '=' and spaces between a name and its value are skipped. A char that is not
					// a quote starts an unquoted value, and that char is its first char.
					if (ch == '\'' || ch == '"') {
						state_parser = ch == '"' ? STATE_ATTRIBUTE_VALUE2 : STATE_ATTRIBUTE_VALUE1;
						startAttribute();
					} else if (ch == '>') {
						state_parser = STATE_TEXT;
						prepareTAG();
					} else if (ch != '=' && !AlSymbols.isSpace(ch)) {
						state_parser = STATE_ATTRIBUTE_VALUE3;
						startAttribute();
						addAttributeText(String.valueOf(ch));
					}
					break;
				case STATE_ATTRIBUTE_VALUE1:
				case STATE_ATTRIBUTE_VALUE2:
				case STATE_ATTRIBUTE_VALUE3:
					// An unquoted value ends at a space or at '>'. A quoted value ends only at its
					// own quote char.
					if (state_parser == STATE_ATTRIBUTE_VALUE3 ? (ch == '>' || AlSymbols.isSpace(ch)) :
						ch == (state_parser == STATE_ATTRIBUTE_VALUE1 ? '\'' : '"')) {
						endAttribute();
						state_parser = STATE_ETAG;
						if (ch == '>') {
							state_parser = STATE_TEXT;
							prepareTAG();
						}
					} else if (ch == '&') {
						state_entity = state_parser;
						state_parser = STATE_ENTITY;
						str_entity.setLength(0);
						str_entity.append('&');
					} else {
						// Control chars inside a value are kept as spaces.
						addAttributeText(String.valueOf(ch < 0x20 ? ' ' : ch));
					}
					break;
				case STATE_TEST:
					// Only "<!--" opens a comment. Any other "<!", such as a DOCTYPE, is skipped
					// as a faulty tag up to its '>'.
					state_parser = ch == '-' ? STATE_TEST_COMMENT : STATE_TAG_ERROR;
					break;
				case STATE_TEST_COMMENT:
					state_parser = ch == '-' ? STATE_COMMENT : STATE_TAG_ERROR;
					break;
				case STATE_COMMENT:
					if (ch == '-')
						state_parser = STATE_ECOMMENT1;
					break;
				case STATE_ECOMMENT1:
					state_parser = ch == '-' ? STATE_ECOMMENT2 : STATE_COMMENT;
					break;
				// Extra '-' before the '>' keep the comment ending, so "--->" still closes it.
				case STATE_ECOMMENT2:
					if (ch == '>')
						state_parser = STATE_TEXT;
					else if (ch != '-')
						state_parser = STATE_COMMENT;
					break;
			}
		}
	}
}
