/*
 * Builds a list of reader commands filtered by one ActionCommand flag, chosen by the XML attribute
 * actionType: 1 selects IS_SLIDE, 2 selects IS_BORDER, and anything else selects IS_KEY. Labels
 * come from allName, and each stored value is the command number taken from the low byte of
 * allAction.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.reader.implement.R;

public class AlActionPreference extends ListPreference {
	private static final String ATTR_ACTIONTYPE = "actionType";
	
	private String[] entries = null;
	private String[] entryValues = null;

	private int actionType = 0;
	
	public AlActionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		int type = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns), ATTR_ACTIONTYPE, 0);
		switch (type) {
			case 1:
				actionType = ActionCommand.IS_SLIDE;
				break;
			case 2:
				actionType = ActionCommand.IS_BORDER;
				break;
			default:
				actionType = ActionCommand.IS_KEY;	
		}
		
		if (entries == null) {
			// getCount applies the same flag and isNeedAPI test as the loop below, so both arrays
			// are filled exactly, with no gaps.
			final int flag = ActionCommand.getCount(actionType);
			entries = new String[flag];
			entryValues = new String[flag];
			
			int j = 0;
			for (int i = 0; i < ActionCommand.allAction.length; i++) {
				if ((ActionCommand.allAction[i] & actionType) != 0 && 
						ActionCommand.isNeedAPI(ActionCommand.allAction[i])) {
					entries[j] = new String(context.getResources().getString(ActionCommand.allName[i]));
					// For example, the entry IS_SLIDE | IS_KEY | 0x11 stores "17".
					entryValues[j] = new String(Integer.toString(ActionCommand.allAction[i] & 0xff));
					j++;
				}
			}
		}

		setEntries(entries);
		setEntryValues(entryValues);
	}

	@Override
	public int findIndexOfValue(String aValue) {
		final int n = super.findIndexOfValue(aValue);
		
		// Unknown or missing values map to index 0, so the first entry is selected.
		return (n == -1) ? 0 : n;
	}
	
}
