package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.reader.implement.R;

/**
 * List stored as a bit field of an int preference, so several lists and check boxes can share one
 * key. The chosen value is (stored >> shiftValue) & maskValue; writing it keeps the other bits.
 * Example: mask 3, shift 24 and value 2 turn a stored 0x15 into 0x02000015. Both can come from the
 * maskValue and shiftValue attributes, as AlIntCheckBoxPreference reads bitNumber.
 */
public class AlIntListPreference extends ListPreference {

	private static final String ATTR_MASK = "maskValue";
	private static final String ATTR_SHIFT = "shiftValue";

	protected int maskValue = 0xffffffff;
	protected int shiftValue = 0;

	public AlIntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			maskValue = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns), ATTR_MASK, maskValue);
			shiftValue = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns), ATTR_SHIFT, shiftValue);
		}
	}

	public AlIntListPreference(Context context) {
		this(context, null);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return Integer.toString((getPersistedInt(0) >> shiftValue) & maskValue);
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt((getPersistedInt(0) & ~(maskValue << shiftValue)) | ((Integer.parseInt(value) & maskValue) << shiftValue));
	}

	/**
	 * The summary shows the label of the selected entry.
	 */
	@Override
	public CharSequence getSummary() {
		return getEntry();
	}
}
