package com.obrovex.alr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;
import java.io.IOException;
import java.util.List;

public class AlReader3Activity extends Activity implements OnTaskCompleteListener,TextToSpeech.OnUtteranceCompletedListener {

	private AsyncTaskManager mAsyncTaskManager;

	AlView vis_text;
	
	
    private LinearLayout vis_button;

	private int gotoCurrentPosition = 0;

	/**
	 * Reads the synced position off the main thread. onPostExecute runs on the main thread, so
	 * onFindNewPos may touch the UI.
	 */
	private class SyncPositionTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			Log.e("SYNC","READ");
			AlApp.ourInstance.readSyncNet();
			return null;
		}
		
		@Override
		protected void onPostExecute(final String result) {
			onFindNewPos();		
		}
	}
	
	private boolean newUpdatePosition = true;
	
	final private Handler handlerRE = new Handler();
	
	@Override
	protected Dialog onCreateDialog(int id) {
        final AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);
        // Before API 14, the white and inverse themes force an inverted dialog background.
        if (AlApp.IS_API < 14 && (PrefManager.isNeedWhiteTheme() || PrefManager.isThemeInverse(false))) builder.setInverseBackgroundForced(true);
        builder.setIcon(R.drawable.icon);
		switch (id) {
            case 0:
                {
                builder.setTitle(R.string.title_changecp);
                builder.setCancelable(true);
                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // Preselects the entry for the code page in use now.
                builder.setSingleChoiceItems(AlSymbols.changeCP, AlSymbols.getActiveByCP(AlApp.ourInstance.getCodePage()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                            	// The list index is mapped back to a code page string. It is
                            	// stored as an int in the preferences before the reload task
                            	// starts, and the task receives the same number as a string.
                            	String newNumber = AlSymbols.getCPByActive(item);
                            	
                            	PrefManager.setInt(R.string.keylastcp, Integer.valueOf(newNumber));
                            	mAsyncTaskManager.setupTask(new Task(6), newNumber);
                            	
                                dialog.cancel();
                            }
                        });
                return builder.create();
                }
            case 1:
                {
                builder.setTitle(R.string.massage_access);
                // Dialogs 1, 17 and 26 show the same text with the pressed link and differ only in
                // what OK does.
                builder.setMessage(AlApp.main_resource.getString(R.string.open_externallink) + "\r\n" + AlApp.linkPressed.lnk);
                builder.setCancelable(true);
                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                openLinkOnBrowser();
                                dialog.cancel();
                            }
                        });

            return builder.create();
            }
            case 2:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(R.string.open_externalimage));
                builder.setCancelable(true);
                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            openImageOnViewer();
                            dialog.cancel();
                        }
                    });

                return builder.create();
            }
            case 3:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(R.string.error_set_brihtness));
                builder.setCancelable(true);
                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                backlightONOFF();
                                dialog.cancel();
                            }
                        });

                return builder.create();
            }
            case 4:
                {
                builder.setTitle(R.string.massage_warning);
                builder.setMessage(R.string.error_set_rotate);
                builder.setCancelable(true);
                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                return builder.create();
            }
            case 5:
                {
                builder.setTitle(R.string.action_gotopercent);
                builder.setCancelable(true);

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.gotopercent, (ViewGroup) findViewById(R.id.dialog_gotopercent));

                TextView t = (TextView) layout.findViewById(R.id.text2);
                // Total pages is book_size / pageSize + 1. Example: 100000 characters at 2000 per
                // page gives 51.
                t.setText(AlApp.main_resource.getString(R.string.dialog_goto_page) + " " + Integer.toString(AlApp.main_book.book_size/getPageSize()+1));


                final EditText editT1 = (EditText) layout.findViewById(R.id.edittext1);
                editT1.setSelectAllOnFocus(true);

                final EditText editT2 = (EditText) layout.findViewById(R.id.edittext2);
                editT2.setSelectAllOnFocus(true);

                // Saved once, when the dialog is built, so Cancel can return to it after the live
                // previews below have moved the view. The Activity keeps this dialog by id after
                // it is first created, so this value and the initial texts are not refreshed when
                // the dialog is shown again.
                gotoCurrentPosition = AlApp.main_book.book_position;
                final SeekBar seekB1 = (SeekBar)layout.findViewById(R.id.seekbar1);
                // Progress is position as a percentage of book_size. With a book_size of 0, the
                // divisor becomes 1 + 100 * position, which is always larger than position * 100,
                // so progress is 0. Example: position 5 gives 500 / 501 = 0.
                seekB1.setProgress(AlApp.main_book.book_position * 100 / (AlApp.main_book.book_size > 0 ? AlApp.main_book.book_size : (1+100*AlApp.main_book.book_position)) );
                seekB1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Remembers the last handled progress so repeated callbacks with the same
                    // value do nothing. Calls to setProgress from the text watchers arrive with
                    // fromUser false and only update oldVal, so they never write back into the
                    // edit fields.
                    private int oldVal = -1;
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (oldVal != seekBar.getProgress()) {
                            oldVal = seekBar.getProgress();
                            if (fromUser) {
                                editT1.setText(Integer.toString(oldVal));
                                // Page number from percent: multiply before dividing so integer
                                // division keeps precision. Example: size 200000, progress 50,
                                // page size 2000 gives 200000 * 50 / 100 = 100000, then / 2000 =
                                // 50, then + 1 = page 51.
                                editT2.setText(Integer.toString(AlApp.main_book.book_size * oldVal / 100 / getPageSize()+1));
                                vis_text.noUpdateEink();

                                vis_text.setRecalc(7, oldVal * AlApp.main_book.book_size / 100, 0);
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });



                InputFilter.LengthFilter lf = new InputFilter.LengthFilter(5);
                // percent field: digits and decimal separators only
                InputFilter filterPercent =  new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                               int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            char c = Character.toLowerCase(source.charAt(i));
                            switch (c) {
                                case '.' :
                                case ',' :
                                case '0' :
                                case '1' :
                                case '2' :
                                case '3' :
                                case '4' :
                                case '5' :
                                case '6' :
                                case '7' :
                                case '8' :
                                case '9' :
                                    break;
                                default:
                                    return "";
                            }
                        }
                        return null;
                    }
                };
                // page field: digits only
                InputFilter filterPage =  new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                               int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            char c = Character.toLowerCase(source.charAt(i));
                            switch (c) {
                                case '0' :
                                case '1' :
                                case '2' :
                                case '3' :
                                case '4' :
                                case '5' :
                                case '6' :
                                case '7' :
                                case '8' :
                                case '9' :
                                    break;
                                default:
                                    return "";
                            }
                        }
                        return null;
                    }
                };
                // The length filter caps both fields at 5 characters. The character filters reject
                // a whole insertion if it contains any character outside their set.
                editT1.setFilters(new InputFilter[] {filterPercent,lf});
                editT2.setFilters(new InputFilter[] {filterPage,lf});

                // Shows the current position as a percentage before the watchers are attached, so
                // this initial text triggers none of them.
                editT1.setText(Float.toString(100.0f * AlApp.main_book.book_position / AlApp.main_book.book_size));
                editT2.setText(Integer.toString(AlApp.main_book.book_position/getPageSize()+1));

                editT1.addTextChangedListener(new TextWatcher() {
                    private float oldVal = -1;
                    @Override
                    public void afterTextChanged(Editable s) {
                        String p = s.toString();
                        if (p != null && p.length()>0) {
                            float val2 = 0;
                            try {
                                val2 = Float.parseFloat(p);
                            } catch (Exception e) {
                                // Text that does not parse falls back to the previous value, so
                                // the check below skips it. Float.parseFloat accepts no comma, so
                                // a comma let through by the filter leaves everything unchanged.
                                val2 = oldVal;
                            }
                            if (val2 != oldVal) {
                                // Only values from 0 to 100 are applied. Anything outside that
                                // range leaves oldVal and the view as they were.
                                if (val2>=0 && val2 <=100) {
                                    oldVal = val2;
                                    // The focus check breaks the feedback loop: when the page
                                    // field's watcher writes this field, this field has no focus,
                                    // so that write does not move the seek bar, the page field or
                                    // the view again.
                                    if (editT1.hasFocus()) {
                                        seekB1.setProgress(Math.round(oldVal));
                                        // Page from a float percent: round the character position
                                        // first, then divide by the page size. Example: 25 percent
                                        // of 80000 with page size 2000 gives 20000 / 2000 = 10,
                                        // which is page 11.
                                        editT2.setText(Long.toString(1+Math.round(oldVal * AlApp.main_book.book_size / 100.0f)/getPageSize()));

                                        vis_text.noUpdateEink();

                                        vis_text.setRecalc(7, Math.round(oldVal * AlApp.main_book.book_size / 100.0f), 0);
                                    }
                                }
                            }
                        }
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                editT2.addTextChangedListener(new TextWatcher() {
                    private int oldVal = -1;
                    @Override
                    public void afterTextChanged(Editable s) {
                        String p = s.toString();
                        if (p != null && p.length()>0) {
                            // Cannot throw: the filter lets through only digits, the length filter
                            // caps the text at 5 of them, and empty text is skipped above.
                            int val2 = Integer.parseInt(p);
                            // Pages are valid from 1 to book_size / pageSize + 1, the same total
                            // that the header line shows.
                            if ( val2 != oldVal && val2 > 0 && (val2 - 1 <= (AlApp.main_book.book_size / getPageSize()))) {
                                oldVal = val2;
                                // Same guard as in the percent watcher: text written here by the
                                // percent watcher or at creation arrives without focus and only
                                // updates oldVal.
                                if (editT2.hasFocus()) {
                                    // Inverse of the page formula. Example: page 11, page size
                                    // 2000, size 80000 gives 10 * 2000 * 100 / 80000 = 25 percent.
                                    seekB1.setProgress( (oldVal-1) * getPageSize() * 100 / AlApp.main_book.book_size);
                                    // The %.2f format follows the default locale and may write a
                                    // comma. Since this field has no focus at that moment, its
                                    // watcher does not act on that text.
                                    editT1.setText(String.format("%.2f", (oldVal - 1.0f) * getPageSize() * 100.0f / AlApp.main_book.book_size));

                                    vis_text.noUpdateEink();

                                    vis_text.setRecalc(7, (oldVal-1) * getPageSize(), 0);
                                }
                            }
                        }
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                builder.setView(layout);
                builder.setCancelable(true);

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel undoes every preview jump made while the dialog was open
                                // and goes back to the position saved at creation.
                                vis_text.setRecalc(1, gotoCurrentPosition, 0);
                                dialog.cancel();
                            }
                        });

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK keeps whatever position the last preview moved to. Only
                                // Cancel reverts.
                                vis_text.setRecalc(6, -1, 0);
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();

                wmlp.gravity = Gravity.BOTTOM;
                // The margin is a fraction of the screen height. The dialog sits higher when
                // vis_button is visible.
                wmlp.verticalMargin = vis_button.getVisibility() == View.VISIBLE ? 0.12f : 0.07f;

                alert.getWindow().setAttributes(wmlp);
                return alert;
            }
            case 6:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(R.string.delete_current_file) + "\r\n" + AlApp.ourInstance.getOpenFileName());
                builder.setCancelable(true);
                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Only deletes when isBookOpened() returns 2. After a successful
                                // delete it runs command 1, the same one the menus use for opening
                                // a file.
                                if (AlApp.ourInstance.isBookOpened() == 2) {
                                    if (AlApp.ourInstance.deleteBook()) onCustomCommand(1, 0);
                                }
                                dialog.cancel();
                            }
                        });

                return builder.create();
            }
            case 7:
                {
                builder.setTitle(R.string.mainmenu_actions);
                builder.setCancelable(true);
                builder.setItems(
                    new String[] {
                            AlApp.main_resource.getString(R.string.action_prevposition),
                            AlApp.main_resource.getString(R.string.action_nextposition),
                            AlApp.main_resource.getString(R.string.command_openfile),
                            AlApp.main_resource.getString(R.string.action_backapplication),
                            AlApp.main_resource.getString(R.string.action_quitapplication)
                        },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Indexes follow the order of the item strings. Keep the two lists
                            // aligned when adding an entry.
                            switch (which) {
                                case 0:
                                    onCustomCommand(27, 0);
                                    break;
                                case 1:
                                    onCustomCommand(26, 0);
                                    break;
                                case 2:
                                    onCustomCommand(1, 0);
                                    break;
                                case 3:
                                    onCustomCommand(30, 0);
                                    break;
                                case 4:
                                    onCustomCommand(33, 0);
                                    break;
                            }
                            dialog.cancel();
                        }
                    });

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            }
                        });
                return builder.create();
            }
            case 8:
                {
                builder.setTitle(R.string.mainmenu_actions);
                builder.setCancelable(true);
                builder.setItems(
                        new String[] {
                            AlApp.main_resource.getString(R.string.command_openfile),
                            AlApp.main_resource.getString(R.string.action_backapplication),
                            AlApp.main_resource.getString(R.string.action_quitapplication)
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same list as dialog 7 without the two position entries, so the
                                // indexes here are shifted by two.
                                switch (which) {
                                    case 0:
                                        onCustomCommand(1, 0);
                                        break;
                                    case 1:
                                        onCustomCommand(30, 0);
                                        break;
                                    case 2:
                                        onCustomCommand(33, 0);
                                        break;
                                }
                                dialog.cancel();
                            }
                    });

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                return builder.create();
            }
            case 9:
                {
                builder.setTitle(R.string.mainmenu_goto_find);

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.find, (ViewGroup) findViewById(R.id.dialog_find));

                final EditText editT1 = (EditText) layout.findViewById(R.id.edittext1);
                final CheckBox check1 = (CheckBox) layout.findViewById(R.id.checkBox1);
                check1.setChecked(false);

                builder.setView(layout);
                builder.setCancelable(true);

                // Search text is limited to 31 characters.
                editT1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(31) } );
                editT1.setText(PrefManager.getString(R.string.keymain_find));
                editT1.setSelectAllOnFocus(true);

                // the real handler is attached after show() so the dialog stays open on bad input
                builder.setPositiveButton(AlApp.main_resource.getString(R.string.mainmenu_goto_find),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog dialog = builder.create();

                editT1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            try {
                                // Forces the soft keyboard open while the field has focus. Any
                                // failure is ignored, since the dialog still works without the
                                // keyboard.
                                dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            } catch (Exception e) {
                            }
                        }
                    }
                });

                WindowManager.LayoutParams wmlp0 = dialog.getWindow().getAttributes();

                wmlp0.gravity = Gravity.BOTTOM;
                // Same placement as the go-to dialog: bottom of the screen, raised when vis_button
                // is visible.
                wmlp0.verticalMargin = vis_button.getVisibility() == View.VISIBLE ? 0.12f : 0.07f;

                dialog.getWindow().setAttributes(wmlp0);

                // show() must come before getButton, which returns null until the dialog is shown.
                // Replacing the listener afterwards keeps the dialog open when the click is
                // handled.
                dialog.show();

                dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    // Accepts text that has at least two characters which AlSymbols counts as a
                    // letter, a digit or punctuation. '?' never counts. Example: "a?" has 1 and is
                    // rejected, "ab" has 2 and is accepted.
                    private boolean correct2find(String val) {
                        boolean result = false;
                        int cntr = 0;
                        for (int i = 0; i < val.length(); i++) {
                            char a  = val.charAt(i);
                            if (a != '?') {
                                if (AlSymbols.isLetterOrDigit(a)) {
                                    cntr++;
                                } else
                                if (AlSymbols.isPunctuation(a)) {
                                    cntr++;
                                }
                            }
                        }
                        return cntr >= 2 ? true : result;
                    }
                    @Override
                    public void onClick(View v) {
                        String val = editT1.getText().toString();
                        if (correct2find(val)) {
                            // The search text is saved only when it passes the check, so the next
                            // time the dialog opens, the field is prefilled with the last accepted
                            // search.
                            PrefManager.setString(R.string.keymain_find, val);
                            if (check1.isChecked())
                                mAsyncTaskManager.setupTask(new Task(3), null);
                            else
                                mAsyncTaskManager.setupTask(new Task(4), null);
                        } else
                            Toast.makeText(AlApp.main_activity, R.string.message_findstringincorrect, Toast.LENGTH_SHORT).show();

                        // The checkbox is reset after every press, including rejected input, so
                        // each search starts unchecked.
                        check1.setChecked(false);
                        try {
                            // The keyboard is hidden after every press, whether or not the search
                            // was started.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editT1.getWindowToken(), 0);
                        } catch (Exception e) {
                        }
                    }
                });
                return dialog;
            }
            case 10:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(R.string.find_new_pos));
                builder.setCancelable(true);

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK jumps to the position supplied by main_sync0. Cancel leaves
                                // the view where it is.
                                vis_text.setRecalc(6, AlApp.main_sync0.getNewPos(), 0);
                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                return builder.create();
            }
            case 11:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(R.string.message_quit));
                builder.setCancelable(true);

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The app is closed before the activity finishes, and System.exit
                                // then ends the process.
                                AlApp.ourInstance.closeApplication();
                                finish();
                                System.exit(0);
                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                return builder.create();
            }
            case 12:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(R.string.message_editsave));
                builder.setCancelable(true);

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cleared before the task is queued, so the task starts with the
                                // sync flag already off.
                                AlApp.main_sync0.setNeed(false);
                                mAsyncTaskManager.setupTask(new Task(18), null);
                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                return builder.create();
            }
            case 14:
                {
                // Not cancelable: the dialog closes only through an item or Cancel, and each of
                // those either clears the selection or redraws.
                builder.setCancelable(false);
                builder.setTitle(R.string.mainmenu_actions);
                builder.setItems(new String[] {
                    AlApp.main_resource.getString(R.string.textmenu_addcite),
                    AlApp.main_resource.getString(R.string.textmenu_addbookmark),
                    AlApp.main_resource.getString(R.string.textmenu_marker),
                    AlApp.main_resource.getString(R.string.textmenu_dictionary),
                    AlApp.main_resource.getString(R.string.textmenu_sendto),
                    AlApp.main_resource.getString(R.string.textmenu_copy),
                    AlApp.main_resource.getString(R.string.command_edit),
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Item indexes must stay in the same order as the strings above.
                        switch (item) {
                            case 0:
                                onCustomCommand(60, 0);
                                break;
                            case 1:
                                onCustomCommand(64, 0);
                                break;
                            case 2:
                                AlApp.addMarker(AlApp.fMark0.startPos, AlApp.fMark0.stopPos, true);

                                // Redraws with 10, or with 11 when SCREEN_MODE is 2, after the
                                // selection has been used.
                                vis_text.setRecalc(AlApp.SCREEN_MODE != 2 ? 10 : 11, -1, 0);
                                break;
                            case 3:
                                send2Dict(AlApp.ourInstance.getWorkText(AlApp.linkPressed), true);

                                vis_text.setRecalc(AlApp.SCREEN_MODE != 2 ? 10 : 11, -1, 0);
                                break;
                            case 4:
                                AlApp.ourInstance.share4Text(AlApp.ourInstance.getWorkText(AlApp.linkPressed));

                                vis_text.clearSelect();
                                break;
                            case 5:
                                APIWrap.copy2Clipboard(AlApp.ourInstance.getWorkText(AlApp.linkPressed));

                                vis_text.setRecalc(AlApp.SCREEN_MODE != 2 ? 10 : 11, -1, 0);
                                break;
                            case 6:
                                onCustomCommand(44, 0);
                                break;
                        }
                        dialog.cancel();
                    }
                });

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                vis_text.clearSelect();
                                dialog.cancel();
                            }
                        });
                return builder.create();
            }
            case 15:
                {
                builder.setCancelable(true);
                builder.setTitle(R.string.command_openfile);

                String[] aS = new String[] {
                        AlApp.main_resource.getString(R.string.dialogopen_file),
                        AlApp.main_resource.getString(R.string.dialogopen_favor),
                        AlApp.main_resource.getString(R.string.dialogopen_library),
                        AlApp.main_resource.getString(R.string.dialogopen_odps),
                        AlApp.main_resource.getString(R.string.command_recentfiles)

                };
                DialogInterface.OnClickListener lstnr = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes must match the order of aS and, when icons are shown, of imgid.
                        switch (which) {
                            case 0:
                                onCustomCommand(67, 0);
                                break;
                            case 1:
                                onCustomCommand(68, 0);
                                break;
                            case 2:
                                onCustomCommand(69, 0);
                            break;
                            case 3:
                                onCustomCommand(70, 0);
                                break;
                        case 4:
                            onCustomCommand(59, 0);
                            break;

                        }
                        dialog.cancel();
                    }
                };
                // Icons are used only on API 14 or later, without the white theme, and when bit 25
                // of the image option is clear. Otherwise a plain list is shown.
                if (AlApp.IS_API >= 14 && !PrefManager.isNeedWhiteTheme() && ((PrefManager.getInt(R.string.keyoptuser_image) & (1<<25)) == 0) ) {
                    Integer[] imgid = new Integer[] {
                            R.drawable.tb067,
                            R.drawable.tb068,
                            R.drawable.tb069,
                            R.drawable.tb070,
                            R.drawable.tb059


                    };
                    builder.setAdapter(new ArrayAdapterWithIcon2(this, aS, imgid), lstnr);
                } else
                 builder.setItems(aS, lstnr);

            builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            vis_text.clearSelect();
                            dialog.cancel();
                        }
                    }
            );
            return builder.create();
            }
            case 16:
                {
                builder.setCancelable(true);
                builder.setTitle(R.string.command_addonfile);

                builder.setItems(new String[]{
                                AlApp.main_resource.getString(R.string.propertymenu_favor),

                                AlApp.main_resource.getString(R.string.openfilemenu_propertyfile),

                                AlApp.main_resource.getString(R.string.command_srcview),
                                AlApp.main_resource.getString(R.string.command_edit),
                                AlApp.main_resource.getString(R.string.mainmenu_action_deletefile),

                                AlApp.main_resource.getString(R.string.command_addshortcut),

                                AlApp.main_resource.getString(R.string.command_savetxt),
                                AlApp.main_resource.getString(R.string.command_savehtml),

                                AlApp.main_resource.getString(R.string.command_unpack)
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each index maps to the string at the same position in the array
                                // above.
                                switch (which) {
                                    case 0:
                                        onCustomCommand(74, 0);
                                        break;
                                    case 1:
                                        onCustomCommand(77, 0);
                                        break;
                                    case 2:
                                        onCustomCommand(13, 0);
                                        break;
                                    case 3:
                                        onCustomCommand(44, 0);
                                        break;
                                    case 4:
                                        onCustomCommand(32, 0);
                                        break;
                                    case 5:
                                        onCustomCommand(62, 0);
                                        break;
                                    case 6:
                                        onCustomCommand(42, 0);
                                        break;
                                    case 7:
                                        onCustomCommand(43, 0);
                                        break;
                                    case 8:
                                        onCustomCommand(53, 0);
                                        break;
                                }

                                dialog.cancel();
                            }
                        }
                );

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                vis_text.clearSelect();
                                dialog.cancel();
                            }
                        }
                );
                return builder.create();
            }
            case 17:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(R.string.open_externallink) + "\r\n" + AlApp.linkPressed.lnk);
                builder.setCancelable(true);
                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                openMailExternal();
                                dialog.cancel();
                            }
                        });

                return builder.create();
            }
            case 18:
                {
                builder.setTitle(R.string.massage_warning);
                builder.setMessage(R.string.message_wrongpath);
                builder.setCancelable(true);
                builder.setPositiveButton(AlApp.main_resource.getString(R.string.message_setdefault),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                PrefManager.setMainCatalogPref();

                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                return builder.create();
            }
            case 20:
                {
                builder.setTitle(R.string.infobtn_retune);
                builder.setCancelable(true);

                // The multi-choice listener writes into this same array, and the OK handler reads
                // it, so it holds the checked states the user last saw.
                final boolean[] mCheckedItems = AlApp.ourInstance.getTuneCheckArray();

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // one bit per checked item, on top of bit 16
                                int p = 1;
                                // Bit 16 is always set and item i sets bit i. Example: items 0 and
                                // 2 checked gives 65536 | 1 | 4 = 65541. Item indexes stay below
                                // 16 only if the list has at most 16 entries; a 17th item would
                                // share the marker bit.
                                int val = 1<<16;
                                for (int i=0;i<mCheckedItems.length;i++) {
                                    if (mCheckedItems[i]) val |= p;
                                    p <<= 1;
                                }
                                // The mask is passed to the task as a decimal string.
                                mAsyncTaskManager.setupTask(new Task(44), Integer.toString(val));
                                dialog.cancel();
                            }
                        });

                builder.setMultiChoiceItems(AlApp.ourInstance.getTuneStringArray(), mCheckedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                   boolean isChecked) {
                                mCheckedItems[which] = isChecked;
                            }
                        });

            return builder.create();
            }
            case 21:
                {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.changefont, (ViewGroup) findViewById(R.id.dialog_changefont));

                ListView list1 = (ListView) layout.findViewById(R.id.list1);
                builder.setView(layout);
                builder.setTitle(R.string.optfont_title);
                builder.setCancelable(true);

                final String[] aStr = AlFont.getAllFont();
                // Captured before any tap changes the font, so Cancel can restore it.
                final String actF = ProfileManager.getFontName(0);
                final ArrayAdapterSingleChoice ccca = new ArrayAdapterSingleChoice(this, aStr, AlFont.getFontNumber(ProfileManager.getFontName(0)));

                list1.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                list1.setAdapter(ccca);
                list1.setSelection(AlFont.getFontNumber(ProfileManager.getFontName(0)));
                list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The font is applied at once on each tap so the text behind the dialog
                        // previews it. OK then only closes, and Cancel restores actF.
                        ProfileManager.setFontName(0, AlFont.getFontNameByNumber(position));
                        ccca.setSelected(position);
                        // The previous positions stack is cleared and an update is flagged before
                        // the fonts are rebuilt. The recalc runs last so the new layout uses the
                        // rebuilt fonts.
                        AlStack.clearPrevPosition();
                        newUpdatePosition = true;
                        AlFont.reCreateAll();
                        vis_text.setRecalc(8, -1, 0);
                    }
                });

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ProfileManager.setFontName(0, actF);
                                AlStack.clearPrevPosition();
                                newUpdatePosition = true;
                                AlFont.reCreateAll();
                                vis_text.setRecalc(8, -1, 0);
                                dialog.cancel();
                            }
                        });

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });


                AlertDialog a = builder.create();

                WindowManager.LayoutParams wmlp1 = a.getWindow().getAttributes();

                wmlp1.gravity = Gravity.RIGHT;
                wmlp1.verticalMargin = 0.05f;
                wmlp1.horizontalMargin = 0.05f;
                // Width is 66 percent of the shorter screen side and height 85 percent of the
                // longer one, so the size does not depend on orientation. Example: 1080x1920 gives
                // 712 by 1632.
                wmlp1.width = (int) (Math.min(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels) * 0.66f);
                wmlp1.height = (int) (Math.max(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels) * 0.85f);

                a.getWindow().setAttributes(wmlp1);

                return a;
            }
            case 22:
                {
                builder.setTitle(R.string.optmain_eink_quality);
                builder.setCancelable(true);

                String[] ssA = AlApp.main_resource.getStringArray(R.array.eink_quality_array);
                final String[] ssA1 = AlApp.main_resource.getStringArray(R.array.eink_quality_values);

                // Preselects the entry whose value string equals the current e-ink maximum. If
                // none matches, the first entry is selected.
                int actt = 0;
                for (int i = 0; i < ssA1.length; i++) {
                    if (Integer.toString(PrefManager.getEINKMax()).contentEquals(ssA1[i])) {
                        actt = i;
                        break;
                    }
                }

                builder.setSingleChoiceItems(ssA, actt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Kept as 7 when the chosen value string does not parse as an integer.
                        int p = 7;
                        try {
                            p = Integer.parseInt(ssA1[id]);
                        } catch (Exception e) {
                        }
                        // Saved before the recalc so the redraw reads the new setting.
                        PrefManager.setInt(R.string.keymain_eink_quality, p);
                        vis_text.setRecalc(8, -1, 0);
                        dialog.cancel();
                    }
                });

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                return builder.create();
            }
            case 23:
                {
                builder.setCancelable(true);
                builder.setTitle(R.string.command_actionbookmark);

                String[] aS = new String[] {
                        AlApp.main_resource.getString(R.string.textmenu_addbookmark),
                        AlApp.main_resource.getString(R.string.command_viewbookmark)
                };
                DialogInterface.OnClickListener lstnr = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                onCustomCommand(61, 0);
                                break;
                            case 1:
                                onCustomCommand(63, 0);
                                break;
                        }
                        dialog.cancel();
                    }
                };
                builder.setItems(aS, lstnr);

            builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            vis_text.clearSelect();
                            dialog.cancel();
                        }
                    }
            );
            return builder.create();
            }
            case 24:
            {
                builder.setCancelable(false);
                builder.setTitle(R.string.textmenu_sendto);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                final PackageManager pm = getPackageManager();
                final List<ResolveInfo> usefulInfo = pm.queryIntentActivities(shareIntent, 0);

                // The list holds every activity that can receive ACTION_SEND with text/plain.
                final ListAdapter adapter = new ShareIntentListAdapter(this, usefulInfo.toArray(), pm);
                final Activity act = this;
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                ResolveInfo ri = (ResolveInfo) adapter.getItem(item);

                                Toast.makeText(act, ri.activityInfo.name, Toast.LENGTH_SHORT).show();

                                vis_text.clearSelect();
                                dialog.cancel();
                            }
                        }


                );

                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            vis_text.clearSelect();
                            dialog.cancel();
                        }
                    }
                );
            return builder.create();
             }
            case 25:
            {
                builder.setCancelable(false);
                builder.setTitle(R.string.command_manualsync);

                builder.setItems(
                        new String[] {
                                AlApp.main_resource.getString(R.string.command_manualsyncread),
                                AlApp.main_resource.getString(R.string.command_manualsyncwrite)
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0: {
                                        Log.e("SYNC READ","Manual");
                                        // The read runs on a worker thread, and the result is
                                        // handled back on the main thread through onFindNewPos.
                                        new SyncPositionTask().execute("");
                                        break;
                                    }
                                    case 1:
								try {
									// The write runs directly on the main thread. An IOException
									// is only printed, and the dialog still closes.
									AlApp.ourInstance.writeSyncPos(true);
								} catch (IOException e) {
									e.printStackTrace();
								}
                                        break;
                                }
                                dialog.cancel();
                            }
                        }
                );

        builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            vis_text.clearSelect();
                            dialog.cancel();
                        }
                    }
            );


            return builder.create();
              }
            case 26:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(R.string.open_externallink) + "\r\n" + AlApp.linkPressed.lnk);
                builder.setCancelable(true);
                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                openFileAsBook();
                                dialog.cancel();
                            }
                        });

            return builder.create();
               }
            case 27:
            case 28:
                {
                builder.setTitle(R.string.massage_access);
                // Ids 27 and 28 share one dialog. Only the message depends on which one is shown.
                builder.setMessage(AlApp.main_resource.getString(id == 27 ? R.string.message_after_permission_yes : R.string.message_after_permission_no));
                builder.setCancelable(false);

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The exit runs 300 ms later on handlerRE. The cancel below runs
                                // first, because both are on the main thread.
                                handlerRE.postDelayed(mRealExit, 300);

                                dialog.cancel();
                            }
                        });
            return builder.create();
            }
            case 31:
            {
                builder.setTitle(R.string.massage_warning);
                builder.setMessage(AlApp.main_resource.getString(R.string.message_permission_warning));
                builder.setCancelable(false);

                final Activity act = this;

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The preference is set before the request, whether or not
                                // permission is already granted.
                                PrefManager.setInt(R.string.keymain_permission, 1);

                                // The system request is made only when testPermission fails, and
                                // its result comes back with request code 1000.
                                if (!APIWrap.testPermission(act))
                                    ActivityCompat.requestPermissions(act,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);

                                dialog.cancel();
                            }
                        });
                return builder.create();
            }
		}
        return null;
	}
    
}
