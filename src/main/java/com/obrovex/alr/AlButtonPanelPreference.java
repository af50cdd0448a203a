/*
 * Builds a list preference from every ActionCommand action, from the first table entry on, that
 * has a non-zero image and passes isNeedAPI. Each choice shows the action's name string and stores
 * the action's low byte as decimal text.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AlButtonPanelPreference extends ListPreference {
		private String[] entries = null;
	    private String[] entryValues = null;
		
		public AlButtonPanelPreference (Context context, AttributeSet attrs) {
	        super(context, attrs);
	        if (entries == null) {
	        	int i, dst;
	        	dst = 0;
	        	int rrr = ActionCommand.getCountWithImage();
	        	
	        	entries = new String [rrr];
	        	entryValues = new String [rrr];
	        	
	        	for (i = 0; i < ActionCommand.allAction.length; i++) {
	        		if (ActionCommand.allImage[i] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[i]))
	        		{
	        			entries[dst] = new String(context.getResources().getString(ActionCommand.allName[i]));
	        			// Masking keeps only the low 8 bits, so action 0x1203 is stored as "3".
	        			entryValues[dst] = new String(Integer.toString(ActionCommand.allAction[i] & 0xff));
	        			dst++;
	        		}
	        	}
	        }                                	
	        setEntries(entries);
	        setEntryValues (entryValues);
	    }
		
		@Override
		public int findIndexOfValue (String value) {
			int  i = super.findIndexOfValue(value);
			// A stored value that matches no choice selects the first entry instead of -1, so the
			// list always has a selection.
			if (i == -1) i = 0;
			return i;
		}
	}
