/*
 * Lets the user edit a quote, pick a target folder and return both to the calling activity. Text
 * arrives in the "text" extra, which is read in onStart and again in onNewIntent. The folder
 * dialog lists the subfolders of the cites folder under the catalog path, with "/" for the top
 * level. Saving, from the button or the menu, finishes with a result whose "text" extra is
 * "folder:quote" and whose "mark" extra is set when the box is ticked.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.io.File;
import java.io.FilenameFilter;

public class AlReader3Cite extends Activity {

	/**
	 * The only dialog id here. The folder dialog is created once and reused, so folders added
	 * later appear only in a new activity instance.
	 */
	private static final int IDD_PART = 1;

	/**
	 * Extra keys shared by the incoming intent and the result: text carries the quote in both
	 * directions, while mark appears only in the result.
	 */
	public static final String sendTextExtra = "text";
	public static final String sendMarkExtra = "mark";
	
    private EditText txt;
	private CheckBox cbox;
    private Button btn;
    private ImageButton btnsave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);
        
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.cite, true);
        
        txt = (EditText)findViewById(R.id.editText1);
        cbox = (CheckBox)findViewById(R.id.checkBox1);

        btn = (Button)findViewById(R.id.button1);
        btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(IDD_PART);
			}
		});

        btnsave = (ImageButton)findViewById(R.id.buttonsave);
        btnsave.setOnClickListener(new OnClickListener() {
 			@Override
			public void onClick(View v) {
 				actionSave();
 			}
 		});
        
        if (AlApp.IS_API < 11) {
        	btnsave.setVisibility(View.VISIBLE);
        	APIWrap.setFilterMenuButton(btnsave);
        }
        
    	// A stored size of 0 keeps the layout's text size. Any other value is offset by 15 dip,
    	// with a floor of 5: 2 gives 17, and -12 gives 5.
    	int ss = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
    	if (ss != 0) {
    		ss += 15;
    		if (ss < 5) ss = 5;
    		txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ss);
    	}        
        
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);        
    }
	
    /** Called when the activity becomes visible */
    @Override
    protected void onStart() {
        super.onStart();
        // readIntent clears the extras it reads, so coming back to the screen keeps the edits.
        readIntent(getIntent());
    }
    
    @Override
    public void onResume() {
        super.onResume();
		APIWrap.setOnResume(this, true);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);

		if (AlApp.IS_API < 14 && (PrefManager.isNeedWhiteTheme() || PrefManager.isThemeInverse(false)))
			builder.setInverseBackgroundForced(true);

		switch (id)  {
		case IDD_PART:	
			builder.setCancelable(true);
			builder.setTitle(R.string.addcite_chapter);

	    	String catalog = PrefManager.getString(R.string.keymain_catalog);
	    	File icons = new File(catalog+"AlReader/sync/cites/");
	    	File[] fdirs = null;
	        
	        if (icons.isDirectory() && icons.exists()) {
	        	fdirs = icons.listFiles(new FilenameFilter() {
	        		public boolean accept(File dir, String name) {
						if (name.startsWith("."))
							return false;
						else {
							File d = new File(dir.getAbsolutePath() + '/' + name);
							return d.isDirectory();
						}
					}
			    });
	        }	    
	        
	        // Slot 0 is always "/". With subfolders a and b the list is {"/", "a", "b"}, while a
	        // missing folder or a null listFiles result leaves just "/".
	        final int len = 1 + (fdirs != null && fdirs.length > 0 ? fdirs.length : 0);
	        final String[] dirs = new String[len];
	        dirs[0] = "/";

	        if (fdirs != null && fdirs.length > 0) {
		        for (int i = 0; i < fdirs.length; i++) {
		        	dirs[i + 1] = fdirs[i].getName();
		        }
	        }
	        
			builder.setItems(dirs, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, final int item) {
			        	  // The button text itself holds the chosen folder, and actionSave later
			        	  // reads it back from there.
			        	  btn.setText(dirs[item]);
			        	  dialog.cancel();
			           }
			    });
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
			
			return builder.create();
		}
		
		return null;
		
	}    
    
    
    
    /**
     * Reads only the text extra, and then clears the extras. A null intent, missing extras or a
     * missing text extra leave the fields as they are.
     */
    private void readIntent(Intent intent) {
        if (intent == null)
            return;
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            String citetext = extras.getString(sendTextExtra);
            if (citetext != null) {
            	txt.setText(citetext);
            	// Incoming text also resets the folder choice to the top level.
            	btn.setText("/");

            }
            intent.replaceExtras((Bundle) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() is not replaced here; its extras were cleared when onStart read them.
        readIntent(intent);
        super.onNewIntent(intent);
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
	 * An empty quote finishes without setResult, so the caller receives RESULT_CANCELED and no
	 * data. Otherwise the result joins folder and text with a colon, e.g. "poems:Some line". The
	 * mark extra is added only when the box is ticked.
	 */
	private void actionSave() {
    	String citetext = txt.getText().toString();
    	String dirtext = btn.getText().toString();

    	Intent i = new Intent();
		
        if (citetext != null && citetext.length() > 0) {
	 		i.putExtra(sendTextExtra, dirtext + ":" + citetext);
	 		if (cbox.isChecked()) i.putExtra(sendMarkExtra, true);
	 		setResult(Activity.RESULT_OK, i);
        }
        finish();
	}    
}
