package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

/**
 * Shows what the open book's format reports about it, with the current and total page. The code
 * page button finishes with RESULT_OK, which makes the caller offer the code page dialog. The
 * result carries an empty intent, as the caller reads its extras for every RESULT_OK.
 */
public class AlReader3FileInfo extends Activity {

	private TextView txt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.fileinfo, true);
		txt = (TextView)findViewById(R.id.textView1);

		findViewById(R.id.button1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent());
				finish();
			}
		});

		// Offset from 15dp, clamped to at least 5dp. 0 keeps the layout size.
		int ss = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
		if (ss != 0) {
			ss += 15;
			if (ss < 5) ss = 5;
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ss);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		String s = AlApp.ourInstance.getInfoFromBook();
		txt.setText(String.format(getString(R.string.screens_fileinfo_page), AlApp.ourInstance.getCurrentPage(), AlApp.ourInstance.getTotalPage())
			+ "\r\n" + (s == null ? "" : s));
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}
}
