package com.obrovex.formats;

/**
 * The SHTML tokenizer under the XML names its subclasses read; the XML declaration's encoding
 * is taken when no code page was set before Parser.
 */
abstract public class SXML extends SHTML {
	protected boolean xml_tag_closed = false;
	protected boolean xml_tag_ended = false;
	protected int xml_atrcount = 0;

	@Override
	protected void prepareTAG() {
		xml_tag_closed = html_tag_closed;
		xml_tag_ended = html_tag_ended;
		xml_atrcount = html_atrcount;
		super.prepareTAG();
	}
}
