/*
 * A brightness list preference. In slide mode it takes its entries from ProfileManager for this
 * key and sets the inherited maskValue and shiftValue to 0xff and 8; otherwise it uses the fixed
 * backlight resource arrays. Its summary is the selected entry's label.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;

import com.reader.implement.R;

public class AlBrightPreference extends AlIntListPreference {

	public AlBrightPreference(Context context, AttributeSet attrs) {
		super(context, attrs);		
		
		if (ProfileManager.isBrightnessSlide()) {
			maskValue = 0xff;
			shiftValue = 8;

			setEntries(ProfileManager.getSlideEntries(getKey()));
			setEntryValues(ProfileManager.getSlideEntryValues(getKey()));	
		} else {
			setEntries(R.array.backlight_customarray);
			setEntryValues(R.array.backlight_customvalues);	
		}
	}
		
	public AlBrightPreference(Context context) {
		this(context, null);
	}

	@Override
	public CharSequence getSummary() {
		 return getEntry();
	}

}
