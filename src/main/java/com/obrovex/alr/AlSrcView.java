/*
 * Shows, in a plain text view, the source text that AlApp returns for the last pressed link, or
 * "error" when it returns none. The text is reloaded on every start and on each new intent, so a
 * running instance shows the latest link's source.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

public class AlSrcView extends Activity {

	private TextView txt;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);		
		super.onCreate(savedInstanceState);
		
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.srcview, true);
		txt = (TextView)findViewById(R.id.scrview);
		
		
		// A non-zero preference is an offset added to 15 dip, and the result is never below 5 dip;
		// zero keeps the layout's size.
		int sizeModifier = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
		if (sizeModifier != 0) {
			sizeModifier += 15;
			if (sizeModifier < 5) sizeModifier = 5;
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeModifier);
		}
		
		
	}
	
	
	private void readNewText() {
		String t = AlApp.ourInstance.getSourceText(AlApp.linkPressed);
		txt.setText(t == null ? "error" : t);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		readNewText();
	}
	
	/**
	 * Handling new intent (when the activity is already run)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readNewText();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}
	
}
