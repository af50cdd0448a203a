/*
 * Stores a checkbox as a single bit of an int preference, so several checkboxes with the same key
 * can share one stored int. The bitNumber and dependencyInvert attributes are read from the XML
 * namespace held in the preferecies_ns string resource, and default to bit 0 and no inversion.
 * Read and write both go through the overridden persistence methods.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.reader.implement.R;

public class AlIntCheckBoxPreference extends CheckBoxPreference {

	private static final String ATTR_DEP = "dependencyInvert";
	private static final String ATTR_BITNUMBER = "bitNumber";
	
	private int bitNumber = 0;
	private boolean depInverse = false;

	public AlIntCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		depInverse = attrs.getAttributeBooleanValue(AlApp.main_context.getString(R.string.preferecies_ns), ATTR_DEP, false);
		bitNumber = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns), ATTR_BITNUMBER, 0);
	}

	@Override 
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		// With dependencyInvert, this checkbox is enabled when its dependency would normally
		// disable it, and the other way round.
		if (depInverse) {
			if (!disableDependent)
				disableDependent = true;
			else
				disableDependent = false;
		}
		
		super.onDependencyChanged(dependency, disableDependent);
	}
	
	@Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
		int reg = getPersistedInt(0);
		// Example: with bitNumber 3 and a stored value of 10 (binary 1010), the mask is 8 and the
		// box reads as checked.
		return (reg & (1 << bitNumber)) != 0;
	}
		
    @Override
    protected boolean persistBoolean(boolean value) {
    	// Each write reads the current int again and changes only this bit, so the other bits are
    	// kept. Example: bit 3 cleared from 10 stores 2.
    	if (value) 
    	  return persistInt(getPersistedInt(0) | (1 << bitNumber));
    	  else 
    	  return persistInt(getPersistedInt(0) & ~(1 << bitNumber));  
	}

}
