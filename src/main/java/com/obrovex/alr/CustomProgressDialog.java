/*
 * A progress dialog that keeps the screen on while shown, hides its message unless text mode is
 * set, and appends a logo image next to the message. onCreate finds the stock message and progress
 * views by their platform ids, and setTextMode toggles the message after that.
 */
package com.obrovex.alr;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.reader.implement.R;

public class CustomProgressDialog extends ProgressDialog {
	private Context mcontext;
	private TextView mMessageView;
	private ProgressBar mProgress;


	private ImageView logoView;

	/**
	 * Defaults to false, so the message stays hidden unless setTextMode(true) is called.
	 */
	private boolean textMode = false;
	
	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	 	mcontext = context;
	}

	public CustomProgressDialog(Context context) {
		super(context);
		mcontext = context;
	}

	/**
	 * Before onCreate only the flag is stored, and onCreate shows or hides the message as the flag
	 * says.
	 */
	public void setTextMode(boolean value) {
		if (textMode == value)
			return;
		
		if (mMessageView != null) {
			if (value)
				mMessageView.setVisibility(View.VISIBLE);
			else
				mMessageView.setVisibility(View.GONE);
		}
		
		textMode = value;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The logo is added only when the message's parent is a LinearLayout; that layout then
		// gets zero padding and centered gravity.
		mMessageView = (TextView) findViewById(android.R.id.message);
		if (mMessageView != null && mMessageView instanceof TextView) {
			mMessageView.setVisibility(textMode ? View.VISIBLE : View.GONE);
			ViewParent p = mMessageView.getParent();
			if(p instanceof LinearLayout) {
				logoView = new ImageView(mcontext);
				logoView.setImageDrawable(AlApp.main_resource.getDrawable(R.drawable.logo));
				((LinearLayout)p).addView(logoView);
				((View)p).setPadding(0, 0, 0, 0);
				((LinearLayout)p).setGravity(Gravity.CENTER);				
			}
		}			
		
		View v = findViewById(android.R.id.progress);
		if (v instanceof ProgressBar) {
			mProgress = (ProgressBar) v;
			mProgress.setPadding(0, 0, 0, 0);
			mProgress.setPadding(0, 0, 0, 0);
		}		
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// An indeterminate bar is switched to GONE and back to VISIBLE, which runs its
		// visibility-change handling each time the dialog starts.
		if ((isIndeterminate()) && (mProgress != null) && (mProgress.getIndeterminateDrawable() != null)) {
			mProgress.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
		}
	}
}
