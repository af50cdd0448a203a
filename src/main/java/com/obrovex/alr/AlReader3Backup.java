/*
 * Gives the user one screen to save, restore or reset three groups of reader settings: everything,
 * the current profile, and the style. Each of the nine buttons opens a managed dialog by id. Save
 * dialogs collect a file name, load dialogs list matching files from the backup folder, and reset
 * dialogs ask for confirmation. Each confirmed choice goes to AsyncTaskManager as a numbered Task
 * plus an optional name. The manager reports back through onTaskComplete, which shows a success or
 * error toast. The fields listValue and not_list carry the file list from fillListValue into the
 * load dialog built right after it.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.formats.AlSymbols;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Implements OnTaskCompleteListener so that AsyncTaskManager, which is given this activity as
 * listener, can call onTaskComplete when a task ends.
 */
public class AlReader3Backup extends Activity implements OnTaskCompleteListener {

	/**
	 * Pseudo-entry placed first in the style load list, so there is something to choose even when
	 * no style files exist; if picked, it is sent to the load task like any file name.
	 */
	public static final String STYLE_SIMPLE = "#Simple Text"; 
	
	/**
	 * Runs the save, load and reset tasks and calls onTaskComplete when one ends; it is created in
	 * onCreate before any dialog can use it.
	 */
	private AsyncTaskManager mAsyncTaskManager;	

	private Button btnAllSave;
	private Button btnAllLoad;
	private Button btnAllDefault;
	private Button btnProfileSave;
	private Button btnProfileLoad;
	private Button btnProfileDefault;
	private Button btnStyleSave;
	private Button btnStyleLoad;
	private Button btnStyleDefault;
	private TextView txtStyle;

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Runs before super.onCreate and before the layout is set, so whatever theme it applies is
    	// active when the window content is built.
    	APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.backup, true);

		mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Hands the manager any object the previous instance retained across a configuration
        // change; the platform returns null when nothing was retained.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
                
        // Buttons button1 to button9 map, in that order, to save, load and reset for all settings,
        // then for the profile, then for the style.
        btnAllSave = (Button)findViewById(R.id.button1);
        btnAllSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(IDD_SAVE_ALL);
			}
		});
        
        btnAllLoad = (Button)findViewById(R.id.button2);
        btnAllLoad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Load dialogs are removed before showing, so onCreateDialog runs again and
				// rereads the backup folder. The save and reset dialogs are created once and
				// reused, so a save dialog keeps any name typed earlier.
				removeDialog(IDD_LOAD_ALL);
				showDialog(IDD_LOAD_ALL);
			}
		});

        btnAllDefault = (Button)findViewById(R.id.button3);
        btnAllDefault.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(IDD_DEFAULT_ALL);
			}
		});
        
        
        btnProfileSave = (Button)findViewById(R.id.button4);
        btnProfileSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(IDD_SAVE_PROFILE);
			}
		});
        
        btnProfileLoad = (Button)findViewById(R.id.button5);
        btnProfileLoad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeDialog(IDD_LOAD_PROFILE);
				showDialog(IDD_LOAD_PROFILE);
			}
		});

        btnProfileDefault = (Button)findViewById(R.id.button6);
        btnProfileDefault.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(IDD_DEFAULT_PROFILE);
			}
		});
        
        
        btnStyleSave = (Button)findViewById(R.id.button7);
        btnStyleLoad = (Button)findViewById(R.id.button8);
        btnStyleDefault = (Button)findViewById(R.id.button9);
        txtStyle = (TextView)findViewById(R.id.txtstyle);
        
        // Style controls are wired only when PrefManager.isSimple() returns 2; for any other value
        // the label and the three style buttons are hidden, so the style dialogs cannot be opened.
        if (PrefManager.isSimple() == 2) {
            btnStyleSave.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				showDialog(IDD_SAVE_STYLE);
    			}
    		});
            
            btnStyleLoad.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				removeDialog(IDD_LOAD_STYLE);
    				showDialog(IDD_LOAD_STYLE);
    			}
    		});

            btnStyleDefault.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				showDialog(IDD_DEFAULT_STYLE);
    			}
    		});
        } else {
        	txtStyle.setVisibility(View.GONE);
        	btnStyleSave.setVisibility(View.GONE);
        	btnStyleLoad.setVisibility(View.GONE);
        	btnStyleDefault.setVisibility(View.GONE);
        }
    }
    
	/**
	 * File names without extension, filled by fillListValue and read by the item listener of the
	 * load dialog; their index positions must match the rows the dialog shows.
	 */
	private String[] listValue = null;
	/**
	 * True when listValue holds only the placeholder text, so a tap on it starts no load task.
	 */
	private boolean not_list = true;
	
	/**
	 * Mode 0 lists .alrbackup files, mode 1 lists .alrprofile files and mode 2 lists .alrstyle
	 * files in the backup folder, matching the extension case-insensitively. For mode 2 the list
	 * starts with STYLE_SIMPLE, so a.alrstyle and b.alrstyle give {"#Simple Text", "a", "b"}. When
	 * nothing matches in mode 0 or 1, a single placeholder entry is used instead. When the folder
	 * does not exist, listValue is left null and not_list keeps its earlier value.
	 */
	private void fillListValue(int mode) {
        if (listValue != null) listValue = null;
        final int type = mode;

    	String catalog = PrefManager.getString(R.string.keymain_catalog);
    	// The catalog string is joined directly, so it must end with a path separator for the
    	// backup folder to resolve inside it.
    	File backup = new File(catalog + "AlReader/backup/");
        
        if (backup.isDirectory()  && backup.exists()) {
	        // listFiles returns null on an I/O error, and the check below treats that the same as
	        // an empty folder.
	        File[] f = new File(catalog + "AlReader/backup/").listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
			    	switch (type) {
			    	case 0:
			    		return  filename.toLowerCase().endsWith(".alrbackup");
			    	case 1: 
			    		return filename.toLowerCase().endsWith(".alrprofile");
			    	case 2: 
			    		return filename.toLowerCase().endsWith(".alrstyle");
			    	}
			    	return false;
				}
			});
	        
	        // Reset before filling so that a result from an earlier call does not carry over into
	        // this one.
	        not_list = true;
	        if (f != null && f.length > 0) {
	            // Mode 2 reserves slot 0 for STYLE_SIMPLE, so files are written from index 1 on.
	            if (mode == 2) {
	            	listValue = new String[f.length+1];
	            	listValue[0] = STYLE_SIMPLE;	            	
	            } else
	            	listValue = new String[f.length];
	            
		        for (int i = 0; i < f.length; i++) {
		        	// The filter guarantees every name has an extension, so idx is never -1. The
		        	// substring cuts at the last dot: "my.set.alrprofile" becomes "my.set".
		        	int idx = f[i].getName().lastIndexOf('.');
		        	listValue[i + (mode == 2 ? 1 : 0)] = f[i].getName().substring(0, idx);
		        	not_list = false;
		        }
	        }
	        else {
	        	// With no style files, STYLE_SIMPLE alone is still a real choice, so not_list
	        	// becomes false.
	        	if (mode == 2) {
	            	listValue = new String[1];
	            	listValue[0] = STYLE_SIMPLE;
	            	not_list = false;
	        	}
	        }
	        
	        // Reached only for modes 0 and 1 with no matching files; the placeholder is shown, but
	        // the item listener ignores it.
	        if (not_list) {
        		listValue = new String[1];
        		listValue[0] = "not saved files!";
        	}
        }
        
	}
    
	/**
	 * Dialog ids for showDialog run from 0 to 8, in groups of save, load and reset for all
	 * settings, profile and style; they must stay distinct.
	 */
	static final int IDD_SAVE_ALL = 0;
	static final int IDD_LOAD_ALL = IDD_SAVE_ALL + 1;
	static final int IDD_DEFAULT_ALL = IDD_LOAD_ALL + 1;

	static final int IDD_SAVE_PROFILE = IDD_DEFAULT_ALL + 1;
	static final int IDD_LOAD_PROFILE = IDD_SAVE_PROFILE + 1;
	static final int IDD_DEFAULT_PROFILE = IDD_LOAD_PROFILE + 1;

	static final int IDD_SAVE_STYLE = IDD_DEFAULT_PROFILE + 1;
	static final int IDD_LOAD_STYLE = IDD_SAVE_STYLE + 1;
	static final int IDD_DEFAULT_STYLE = IDD_LOAD_STYLE + 1;
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each case below builds one dialog, which the platform caches per id until removeDialog
		// is called for it.
		AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);
		
		switch (id)  {
		case IDD_SAVE_ALL:	
			builder.setTitle(R.string.backup_save_all_message);
		    LayoutInflater inflater = getLayoutInflater();
		    // The three save cases share the saveoptions layout and differ only in their default
		    // name and task number.
		    View layout = inflater.inflate(R.layout.saveoptions, (ViewGroup) findViewById(R.id.dialog_saveoptions));

			final EditText dialog_name = (EditText) layout.findViewById(R.id.edittext1);
			builder.setView(layout);
			builder.setCancelable(true);
		    // Names are capped at 15 characters by this filter, applied after the character filter
		    // below.
		    LengthFilter lF = new InputFilter.LengthFilter(15);
			dialog_name.setFilters(new InputFilter[] { 
										new InputFilter() { 
										   @Override
										public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
										      for (int i = start; i < end; i++) { 
										         if (!AlSymbols.isLetterOrDigit(source.charAt(i))) { 
										            return ""; 
										         } 
										      } 
										      return null; 
										   } 
										}, 
										lF 
			                          }); 
			
		    // The default text also passes through both filters, so it must be letters or digits
		    // and at most 15 characters long.
		    dialog_name.setText("pref");
			
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });			
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	    // The typed name goes to task 7 without a check for emptiness; the
				        	    // filters have already limited its characters and length.
				        	    mAsyncTaskManager.setupTask(new Task(7), dialog_name.getText().toString());
				        	   dialog.cancel();
				           }
				       });
						
			return builder.create();
		case IDD_LOAD_ALL:	
			builder.setCancelable(true);
			// Refills listValue just before setItems, which takes the array as it is at this
			// moment.
			fillListValue(0);

			builder.setItems(listValue, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, final int item) {
			        	   // A tap on the placeholder only closes the dialog; otherwise task 8
			        	   // receives the chosen name without its extension.
			        	   if (!not_list) {
			                   mAsyncTaskManager.setupTask(new Task(8), listValue[item]);							
			        	   }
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
			
		case IDD_DEFAULT_ALL:	
			builder.setMessage(AlApp.main_resource.getString(R.string.backup_default_all_message));
			builder.setCancelable(true);
			
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });			
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // Reset tasks take no name, so null is passed.
				        	   mAsyncTaskManager.setupTask(new Task(9), null);							
				        	   dialog.cancel();
				           }
				       });			
			
			return builder.create();

		case IDD_SAVE_PROFILE:	
			builder.setTitle(R.string.backup_save_all_message);
		    LayoutInflater inflater0 = getLayoutInflater();
		    View layout0 = inflater0.inflate(R.layout.saveoptions, (ViewGroup) findViewById(R.id.dialog_saveoptions));

			final EditText dialog_name0 = (EditText) layout0.findViewById(R.id.edittext1);
			builder.setView(layout0);
			builder.setCancelable(true);
		    LengthFilter lF0 = new InputFilter.LengthFilter(15);
			dialog_name0.setFilters(new InputFilter[] { 
										new InputFilter() { 
											@Override
										   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
										      for (int i = start; i < end; i++) { 
										         if (!AlSymbols.isLetterOrDigit(source.charAt(i))) { 
										            return ""; 
										         } 
										      } 
										      return null; 
										   } 
										}, 
										lF0 
			                          }); 
			
		    // Suggests the stored profile number plus one; a stored 3 gives the default name "4".
		    dialog_name0.setText(Integer.toString(PrefManager.getInt(R.string.keyprofile_number)+1));
			
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });			
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   mAsyncTaskManager.setupTask(new Task(10), dialog_name0.getText().toString());
				        	   dialog.cancel();
				           }
				       });
						
			return builder.create();
		case IDD_LOAD_PROFILE:	
			builder.setCancelable(true);
			fillListValue(1);

			builder.setItems(listValue, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, final int item) {
			        	   if (!not_list) {
			                   mAsyncTaskManager.setupTask(new Task(11), listValue[item]);		        		   
			        	   }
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
			
		case IDD_DEFAULT_PROFILE:	
			builder.setMessage(AlApp.main_resource.getString(R.string.backup_default_profile_message));
			builder.setCancelable(true);
			
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });			
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   mAsyncTaskManager.setupTask(new Task(12), null);							
				        	   dialog.cancel();
				           }
				       });			
			
			return builder.create();

		case IDD_SAVE_STYLE:	
			builder.setTitle(R.string.backup_save_all_message);
		    LayoutInflater inflater1 = getLayoutInflater();
		    View layout1 = inflater1.inflate(R.layout.saveoptions, (ViewGroup) findViewById(R.id.dialog_saveoptions));

			final EditText dialog_name1 = (EditText) layout1.findViewById(R.id.edittext1);
			builder.setView(layout1);
			builder.setCancelable(true);
		    LengthFilter lF1 = new InputFilter.LengthFilter(15);
			dialog_name1.setFilters(new InputFilter[] { 
										new InputFilter() { 
										   @Override
										public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
										      for (int i = start; i < end; i++) { 
										         if (!AlSymbols.isLetterOrDigit(source.charAt(i))) { 
										            return ""; 
										         } 
										      } 
										      return null; 
										   } 
										}, 
										lF1 
			                          }); 
			
		    dialog_name1.setText("style");
			
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });			
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	    mAsyncTaskManager.setupTask(new Task(13), dialog_name1.getText().toString());						
				        	   dialog.cancel();
				           }
				       });
						
			return builder.create();
		case IDD_LOAD_STYLE:	
			builder.setCancelable(true);
			// When the folder exists, the style list always holds STYLE_SIMPLE at index 0.
			// not_list is then false, so tapping item 0 sends that pseudo-name to task 14.
			fillListValue(2);

			builder.setItems(listValue, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, final int item) {
			        	   if (!not_list) {
			                   mAsyncTaskManager.setupTask(new Task(14), listValue[item]);							
			        	   }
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
			
		case IDD_DEFAULT_STYLE:	
			builder.setMessage(AlApp.main_resource.getString(R.string.backup_default_style_message));
			builder.setCancelable(true);
			
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });			
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					 new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   mAsyncTaskManager.setupTask(new Task(15), null);			
				        	   dialog.cancel();
				           }
				       });			
			
			return builder.create();

		}
		
		// Any id not handled above produces no dialog.
		return null;
	}
    
	/**
	 * Shows message_ok when the task result is true and message_error when it is false. A null
	 * task shows nothing, and any exception from get(), including a null result, is swallowed, so
	 * no toast appears.
	 */
	public void onTaskComplete(Task task) {
        if (task != null) {
        	try {
        		if (task.get().booleanValue())
        			Toast.makeText(this, getString(R.string.message_ok), Toast.LENGTH_SHORT ).show();	
        		else
        			Toast.makeText(this, getString(R.string.message_error), Toast.LENGTH_SHORT ).show();	
        	} catch (Exception e) {}
		}
	}
	
}
