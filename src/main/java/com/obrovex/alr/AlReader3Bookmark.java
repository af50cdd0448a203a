package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

/**
 * Lets the user edit the name of a new bookmark and send it back to the caller as the activity
 * result, with the same "text" and "mark" keys as AlReader3Cite but without a folder.
 */
public class AlReader3Bookmark extends Activity {

	private EditText txt;
	private CheckBox cbox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.bookmark, true);

		txt = (EditText)findViewById(R.id.editText1);
		cbox = (CheckBox)findViewById(R.id.checkBox1);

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

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Read once here, so returning to the screen keeps the user's edits.
		String s = getIntent().getStringExtra(AlReader3Cite.sendTextExtra);
		if (s != null)
			txt.setText(s);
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

	/**
	 * With empty text no result is set, so the caller gets RESULT_CANCELED and no bookmark is
	 * saved; the screen closes either way.
	 */
	private void actionSave() {
		String s = txt.getText().toString();
		if (s.length() > 0) {
			Intent i = new Intent();
			i.putExtra(AlReader3Cite.sendTextExtra, s);
			if (cbox.isChecked()) i.putExtra(AlReader3Cite.sendMarkExtra, true);
			setResult(Activity.RESULT_OK, i);
		}
		finish();
	}
}
