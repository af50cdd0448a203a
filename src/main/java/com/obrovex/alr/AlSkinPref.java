/*
 * Offers a list preference whose choices are the skin folders found on disk and stores the chosen
 * folder name. Each time the dialog is built, it scans the AlReader folder under the catalog path
 * for subfolders whose names end in ".skin", falls back to the single entry "None" when it finds
 * none, and preselects the persisted name. Tapping an item only moves the selection; the name is
 * persisted when the positive button is pressed.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.reader.implement.R;

import java.io.File;
import java.io.FilenameFilter;

public class AlSkinPref extends DialogPreference implements DialogInterface.OnClickListener {

	public static final String noSkin0 = "None";
	final String basepath;
	private String[] skinList = null;
	private int selected_item;
	private SkinAdapter adapter;
		
	public AlSkinPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Read once here, so a later change to the catalog path applies only to newly created
		// instances. It is joined to "AlReader" with no separator, so it must already end with
		// one.
		basepath = PrefManager.getString(R.string.keymain_catalog);
		
	}
		
	public String getText() 
	{
		return getPersistedString(noSkin0);
	}
	
	@Override 
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		skinList = null;

        File file = new File(basepath + "AlReader");
        boolean exists = false;
        boolean isDir = false;
        if (file.isDirectory()) {
            isDir = true;
            if (file.exists()) {
                exists = true;
            }
        }
        if (isDir && exists) {
            // Keeps only entries that lie directly in the AlReader folder, are directories, do not
            // start with a dot, and end in ".skin" regardless of case.
            File[] list = new File(basepath + "AlReader").listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.startsWith("."))
                        return false;
                    if (!dir.getAbsolutePath().equalsIgnoreCase(basepath + "AlReader"))
                        return false;
                    if (!(new File(dir.getAbsolutePath() + "/" + name).isDirectory()))
                        return false;
                    return (name.toLowerCase().endsWith(".skin"));
                }
            });
            if (list != null && list.length > 0) {
                skinList = new String[list.length];
                for (int i = 0; i < skinList.length; i++) {
                    skinList[i] = list[i].getName();
                }
            }
        }
		if (skinList == null) {
			skinList = new String[1];
			skinList[0] = new String(noSkin0);
		}
		
		// If the saved name is not listed, the first entry is selected.
		String cur = getPersistedString(noSkin0);
		selected_item = 0;
		for (int i = 0; i < skinList.length; i++) {
			if (skinList[i].equals(cur) ) selected_item = i;
		}
		
		adapter = new SkinAdapter();
		builder.setSingleChoiceItems(adapter, selected_item, this);
		
		
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Non-negative values are list indexes, while button presses arrive as the negative
		// DialogInterface button constants, so only the positive button stores the selection.
		if (which >= 0 && which < adapter.getCount())  
			selected_item = which;
		else
		if (which == DialogInterface.BUTTON_POSITIVE) {
			persistString(skinList[selected_item]);
		}
	}

	public class SkinAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return skinList.length;
		}

		@Override
		public Object getItem(int position) {
			return skinList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View		rowView = convertView;
			if (rowView == null) {
				Context context = getContext();  
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Uses the platform's single-choice row, whose text1 view is a CheckedTextView
				// that draws the check mark.
				rowView = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
			}
			
			if (rowView != null) {
				CheckedTextView icon = (CheckedTextView) rowView.findViewById(android.R.id.text1);
				icon.setText(skinList[position]);
			}
			return rowView;
		}
		
	}
	
	
}
