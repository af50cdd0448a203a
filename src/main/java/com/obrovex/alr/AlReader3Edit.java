package com.obrovex.alr;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

/**
 * Edits the text that AlApp.prepareForEdit left in AlApp.linkPressed.lnk. On leaving, the edited
 * text goes to AlApp.linkPressed.textEdit, where AlApp.compareEditText reads it. Saving finishes
 * with result 1, so the caller saves at once; any other way out lets the caller ask.
 */
public class AlReader3Edit extends Activity {

	private EditText txt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.edit, true);

		txt = (EditText)findViewById(R.id.editText1);
		txt.setText(AlApp.linkPressed.lnk);

		ImageButton btnsave = (ImageButton)findViewById(R.id.buttonsave);
		btnsave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				actionSave();
			}
		});

		// Below API 11 this image button is the visible save control, as in AlReader3Cite.
		if (AlApp.IS_API < 11) {
			btnsave.setVisibility(View.VISIBLE);
			APIWrap.setFilterMenuButton(btnsave);
		}

		int ss = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
		if (ss != 0) {
			ss += 15;
			if (ss < 5) ss = 5;
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ss);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cite, menu);
		APIWrap.setMenuColor(this, menu, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
		switch (menu_item.getItemId()) {
		case R.id.editmenu_save:
			actionSave();
			return true;
		}
		return false;
	}

	private void actionSave() {
		// Result 1 makes the caller save at once.
		setResult(1);
		finish();
	}

	/** Every way out (save or Back) hands the edited text to the caller. */
	@Override
	public void finish() {
		AlApp.linkPressed.textEdit = txt.getText().toString();
		super.finish();
	}
}
