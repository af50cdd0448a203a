/*
 * Sets up a list preference whose labels come from AlSymbols.changeCP. Each stored value is
 * AlSymbols.getCPByActive at the same index, so labels and values stay aligned.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.obrovex.formats.AlSymbols;

public class AlIntCPPreference extends ListPreference {

    private String[] entries = null;
    private String[] entryValues = null;
	
	public AlIntCPPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		entries = AlSymbols.changeCP;
		entryValues = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			entryValues[i] = AlSymbols.getCPByActive(i);
		}
		
		this.setEntries(entries);
		this.setEntryValues(entryValues);
	}

    @Override
    public void setValue(String value) {
		super.setValue(value);
		// Each time the value is set, the summary is updated to show the matching label.
		setSummary(getEntry());        
    }

}
