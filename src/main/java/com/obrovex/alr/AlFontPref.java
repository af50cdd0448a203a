/*
 * Shows a font picker as a single-choice dialog that stores the chosen font's name as a string
 * preference, with "Serif" as the default. onPrepareDialogBuilder finds the index of the stored
 * name in AlFont.allfonts and preselects it. Tapping a row saves at once through onClick, since
 * the OK button is removed. FontAdapter lists the same list and draws each name in its own
 * typeface where one is available.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

public class AlFontPref extends DialogPreference implements DialogInterface.OnClickListener {

	private int selected_item;
	private FontAdapter adapter;

	public String getText() {
		return this.getPersistedString("Serif");
	}

	public AlFontPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		String val = this.getPersistedString("Serif");
		// The last matching font wins. If nothing matches, selected_item keeps its previous value,
		// which is 0 on first use.
		for(int i=0; i<AlFont.allfonts.size(); i++) {
			if (AlFont.allfonts.get(i).aName.equals(val)) {
				selected_item = i;
			}
		}

		adapter = new FontAdapter();			
		builder.setSingleChoiceItems(adapter, selected_item, this);
		// Passing null removes the positive button, so picking a row is the only way to save.
		builder.setPositiveButton(null, null);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The range check skips the dialog's button codes, which are negative, so only a real row
		// index is saved before the dialog closes.
		if (which >= 0 && which < adapter.getCount()) {
			this.persistString(AlFont.allfonts.get(which).aName);
			this.getDialog().cancel();			
		}
	}

	public class FontAdapter extends BaseAdapter {

		public FontAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return AlFont.allfonts.size();
		}
			
		@Override
		public Object getItem(int position) {
			return AlFont.allfonts.get(position).aName;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
						
			if (v == null) {
				LayoutInflater vi =
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
				}
			
			if (v != null) {
				CheckedTextView tt = (CheckedTextView) v.findViewById(android.R.id.text1);
				tt.setText(AlFont.allfonts.get(position).aName);
				if (AlApp.isDevice0() != 2) {
					Typeface tf = AlFont.getExample(AlFont.allfonts.get(position).aName);
					// A null typeface leaves the row in the view's current typeface.
					if (tf != null) 
						tt.setTypeface(tf);
				}
			}			
			
			return v;
		}

	}
	
	static class ViewHolder {
		public ImageView imageView;
		public TextView  textView;
	}	
}
