/*
 * Shows the book catalog held in AlApp.main_library as a grid, one level at a time, and hands a
 * chosen file back to the activity that started it. The level is an int state: 0 is the root, 255
 * an empty catalog, 1–4 the author branch, 17–19 the series branch and 33–34 the titles branch,
 * with the low four bits giving the depth. init_list changes the state and queries the rows,
 * either directly or through an AsyncTaskManager Task; onTaskComplete then sets the title,
 * installs a fresh FileAdapter and picks the entry to highlight. Dialogs built in onCreateDialog
 * set filters, jump to an author or series, delete a book or start a rescan, and each one reloads
 * through init_list. Column count, shelf background and the Back behaviour come from bits of the
 * keyoptuser_custom2 preference, which onPause writes back.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obteVo.TitleView;
import com.obrovex.formats.AlGenre;
import com.obrovex.formats.AlScan;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Registered with AsyncTaskManager as the completion listener, so onTaskComplete runs when a query
 * Task started by init_list ends; init_list also calls it directly, with a null task, when the
 * library is not in async mode.
 */
public class AlReader3GridCatalog extends Activity implements OnTaskCompleteListener {

	/**
	 * Request code for AlReader3Properties, which is started from a tap in a book list or from the
	 * context menu; onActivityResult acts on this code only.
	 */
	public static final int REQUEST_FILEPROPERTY = 1;
	/**
	 * Number of fixed entries on the root level, one for each ITEM0_ position 0..4;
	 * FileAdapter.getCount starts from this value before padding a shelf row.
	 */
	private static final int ITEM0_MAX = 5;


    /**
     * Root entry positions: getItem builds the entries by these numbers and myListItemClick
     * dispatches taps by them, so both places must keep the same order.
     */
    private static final int ITEM0_AUTHOR = 0;
    private static final int ITEM0_SERIES = 1;
    private static final int ITEM0_TITLES = 2;
    private static final int ITEM0_FILTERALL = 3;
    private static final int ITEM0_SCAN = 4;

    /**
     * Rereads the intent each time the activity becomes visible. readIntent rebuilds everything
     * only when the extra "LAST" is true, and it removes that extra, so a later onStart with the
     * same intent leaves the current level as it is.
     */
    @Override
    protected void onStart() {
    	super.onStart();

		readIntent(getIntent());
	}

	@Override
	public void onPause() {

		// bits 12..14 keep the column mode, bit 14 disables the shelf
		int cc2 = PrefManager.getInt(R.string.keyoptuser_custom2) & (~ 0x7000);
		// numCol is 0..3, so the shift fills only bits 12 and 13. Example: numCol 2 with the shelf
		// off turns those bits into 0x2000 | 0x4000 = 0x6000. The mask on the line above clears
		// the old mode first so the two values are not ORed together.
		cc2 |= numCol << 12;

		if (!showShelf) cc2 |= 0x4000;
		PrefManager.setInt(R.string.keyoptuser_custom2, cc2);

		// Preferences are flushed before the library saves its own state; writeState is what
		// readState restores the next time init_list opens the catalog with newfile true.
		PrefManager.write_all();

		if (AlApp.main_library != null) AlApp.main_library.writeState();

		super.onPause();

		System.gc();
	}

	/**
	 * Android does not replace getIntent() here unless setIntent is called, so the new intent is
	 * handled directly and gets the same "LAST" check as the one read in onStart.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		readIntent(intent);
	}

	/**
	 * Grid position picked for deletion in onContextItemSelected; the OK handler of the delete
	 * dialog resolves it through mAdapter.getItem when the user confirms.
	 */
	private int deletedId = 0;

	/**
	 * Runs the query Tasks created in init_list and reports back through onTaskComplete.
	 */
	private AsyncTaskManager	mAsyncTaskManager;
	/**
	 * Adapter currently on the grid: init_list clears it and onTaskComplete sets a new
	 * FileAdapter, so it is null while a level is being loaded.
	 */
	private BaseAdapter mAdapter = null;
	private BaseGridView mGrid = null;
	/**
	 * Column mode: 0 auto-fit at normal width, 1 one column, 2 two columns, 3 auto-fit at wide
	 * width. It is stored in bits 12–13 of keyoptuser_custom2 and forced to 1 on devices without
	 * touch.
	 */
	private int numCol = 0;
	private boolean	showShelf = false;
	/**
	 * Shelf background for every cell; it is non-null only while showShelf is on. Its presence
	 * makes getCount pad the last row, hides the separators and switches setLayoutHeight to fixed
	 * cell heights.
	 */
	private Drawable		mBack = null;
	/**
	 * Card mode, read from PrefManager.isCardUI when the shelf is off; with no shelf it gives
	 * cells 4dp/2dp margins, hides the separator and adds 4dp to the cell height.
	 */
	private boolean mDevider = false;

	/**
	 * Minimum row heights and image widths used by setLayoutHeight; readIntent computes them from
	 * the cover sizes in AlApp whenever it reloads.
	 */
	private int normalLayerHeight = 0, fullLayerHeight = 0, normalImageWidth = 0, fullImageWidth = 0;

	/**
	 * True when covers are shown (cover option 1..3); it selects the full image width and is
	 * passed to CoverManager.loadBitmap.
	 */
	private boolean useCover;

	/**
	 * Only a true "LAST" extra triggers a full reload: cover setup, sizes, shelf and column
	 * preferences, background and a reopened catalog. Any other intent leaves everything
	 * unchanged.
	 */
	private void readIntent(Intent intent) {
		boolean newload = false;

		if (intent != null) {
			try {
				Bundle extras = intent.getExtras();
				Boolean key;
				if (extras != null
						&& (key = extras.getBoolean("LAST")) && key)
					newload = true;

			// The extra is removed so the same intent, read again in onStart after the activity
			// was only hidden, does not reopen the catalog a second time.
			intent.removeExtra("LAST");
			} catch (Exception E) {
				E.printStackTrace();
			}
		}

		if (newload) {
			// Option 0 uses no covers and the il003 icon as placeholder; options 1..3 use covers
			// with a placeholder chosen by isDevice0. Any other value changes neither useCover nor
			// the placeholder.
			switch (PrefManager.isCoverShow()) {
				case 0:
					useCover = false;
					CoverManager.INSTANCE.setPlaceholder(R.drawable.il003, false);
					break;
				case 1:
					useCover = true;
					CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() == 0 ? R.drawable.bc1 : R.drawable.bc2, true);
					break;
				case 2:
					useCover = true;
					CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc3 : R.drawable.bc2, true);
					break;
				case 3:
					useCover = true;
					CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc4 : R.drawable.bc3, true);
					break;
			}

			// The row height is the cover height plus 6dp, rounded. Example: density 2.0 gives
			// (int)(12 + 0.5) = 12 pixels added to getCoverHeightNormal().
			normalLayerHeight = (int)(6 * AlApp.main_metrics.density + 0.5f) + AlApp.ourInstance.getCoverHeightNormal();
			fullLayerHeight = (int)(6 * AlApp.main_metrics.density + 0.5f) + AlApp.ourInstance.getCoverHeightFull();
			normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
			fullImageWidth = AlApp.ourInstance.getCoverWidthFull();

			// The shelf is on when bit 0x4000 is clear, but a white theme turns it off whatever
			// the preference says.
			showShelf = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x4000) == 0;
			if (PrefManager.isNeedWhiteTheme()) showShelf = false;

			// The shift binds tighter than the mask, so this reads bits 12–13. Example: 0x6000 >>
			// 12 = 6, and 6 & 3 = 2, giving two columns.
			numCol = PrefManager.getInt(R.string.keyoptuser_custom2) >> 12 & 3;
			if (!AlApp.is_touch) numCol = 1;

			// Order matters: reloadBack sets mBack, which getCount uses to pad rows, and
			// setColumnCount fixes the columns that padding is based on, before init_list loads
			// data. mGrid already exists because onCreate runs before onStart.
			reloadBack();

			setColumnCount();

			init_list(true, 0);
		}
	}

	/**
	 * Picks the cell background: with the shelf on, a user nine-patch AlReader/bookshelf.9.png
	 * under the main catalog directory, falling back to the built-in sb_white or sb_black by
	 * theme; with the shelf off, no background and the card setting. It then refreshes the menu
	 * checks and redraws the cells already on screen.
	 */
	private void reloadBack() {
		  mBack = null;

		  if (showShelf) {
			  File appDirectoryName = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/bookshelf.9.png");

			  try {
				  if (appDirectoryName.exists() && appDirectoryName.canRead()) {
					  Bitmap bmp = BitmapFactory.decodeFile(appDirectoryName.getAbsolutePath());
					  if (bmp != null) {
						  // getNinePatchChunk returns null for a bitmap without nine-patch data,
						  // and in that case the built-in shelf below is used instead.
						  byte[] chunk = bmp.getNinePatchChunk();
						  if (chunk != null) {
							  NinePathChunk ni = NinePathChunk.deserialize(chunk);
							  Rect myPadding = ni.mPaddings;

							  if (ni != null && myPadding != null)
								  mBack = new NinePatchDrawable(AlApp.main_resource, bmp, chunk, ni.mPaddings, null);
						  }
					  }
				  }
			  } catch (Exception e) {
				  // Any failure while decoding or parsing the file leaves mBack null, so the
				  // built-in drawable is used.
				  mBack = null;
			  }

			  if (mBack == null)
			  	  mBack = AlApp.main_resource.getDrawable(PrefManager.isThemeInverse(false) ? R.drawable.sb_white : R.drawable.sb_black);
		  } else {
			  mDevider = PrefManager.isCardUI();
		  }

		  // Keeps the shelf check mark in the options submenu in step with showShelf;
		  // invalidateViews redraws the existing cells with the new background without requerying.
		  setCheckedMenu();

		  mGrid.invalidateViews();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

	    // Sets up the window and the openfilegrid layout, which must hold the BaseGridView looked
	    // up next.
	    APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfilegrid, true);

	    mGrid = (BaseGridView)findViewById(R.id.gridview);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				myListItemClick(parent, view, position, id);
			}
		});

		// getLastNonConfigurationInstance returns whatever object survived the last configuration
		// change, and the manager is handed it so a Task started before that change can report to
		// this instance.
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		// A long press on a cell now calls onCreateContextMenu, which decides per level which
		// actions to offer.
		registerForContextMenu(mGrid);
	}

	/**
	 * Runs the four context actions on the cell the menu was opened for. When the menu was opened
	 * with openContextMenu from the D-pad there may be no menu info, so the grid's selected
	 * position is used instead. Read returns the file to the caller, Property opens the properties
	 * screen, Go to builds the author and series list, and Delete asks for confirmation.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (item.getItemId() == CM_PROPERTY_ID) {
			int key1 = info != null ? info.position : mGrid.getSelectedItemPosition();

			OneFileItem data = (OneFileItem) mGrid.getItemAtPosition(key1);
			if (data == null) return super.onContextItemSelected(item);

			Intent intent = new Intent(AlReader3GridCatalog.this,
					AlReader3Properties.class).putExtra("LAST", data.fname);

			startActivityForResult(intent, REQUEST_FILEPROPERTY);

			return super.onContextItemSelected(item);
		}
		
	    if (item.getItemId() == CM_READ_ID) {
	    	int key1 = info != null ? info.position : mGrid.getSelectedItemPosition();

			OneFileItem data = (OneFileItem) mGrid.getItemAtPosition(key1);
			if (data == null) return super.onContextItemSelected(item);

			// Returns the path to the caller and finishes this activity right away.
			loadFile(data.fname);

			return super.onContextItemSelected(item);
	    }
		
	    if (item.getItemId() == CM_GOTO_ID) {
	    	int key1 = info != null ? info.position : mGrid.getSelectedItemPosition();

			OneFileItem data = (OneFileItem) mGrid.getItemAtPosition(key1);
			if (data == null) return super.onContextItemSelected(item);

			// rst and name of the book are the keys analizeGoto uses to look up its authors and
			// series.
			analizeGoto(data.rst, data.name);

			return super.onContextItemSelected(item);
	    }
		
	    if (item.getItemId() == CM_DELETE_ID) {
	    	int key1 = info != null ? info.position : mGrid.getSelectedItemPosition();

			OneFileItem data = (OneFileItem) mGrid.getItemAtPosition(key1);
			if (data == null) return super.onContextItemSelected(item);

			deletedId = info != null ? info.position : mGrid.getSelectedItemPosition();

			// Removing first makes onCreateDialog build the dialog again instead of reusing a
			// cached one; every showDialog call in this class does the same so each dialog
			// reflects the current data.
			removeDialog(IDD_DELETEDFILE);
			showDialog(IDD_DELETEDFILE);

			return super.onContextItemSelected(item);
	    }
	    
	    return super.onContextItemSelected(item);
	}


	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	static final int IDD_GOTOLIST = 1;
	static final int IDD_FILTERLANG = 2;
	static final int IDD_FILTERGANRE = 3;
	static final int IDD_FILTERTEXT = 4;
	static final int IDD_FILTERYEAR = 5;
	static final int IDD_FILTERDATE = 6;
	static final int IDD_FILTERALL = 7;
	static final int IDD_SCANTOOLS = 8;
	static final int IDD_DELETEDFILE = 9;
	static final int IDD_FILTERCREATEFILE = 10;

	/**
	 * Builds each dialog from the current library state. Since callers always remove a dialog
	 * before showing it, this runs on every show, so lists such as languages or years are
	 * requeried each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);
		
		// Below API 14 the dialog background is inverted for the white or inverse theme.
		if (AlApp.IS_API < 14)
			if (PrefManager.isNeedWhiteTheme() || PrefManager.isThemeInverse(false)) builder.setInverseBackgroundForced(true);
		builder.setIcon(R.drawable.icon);

		switch (id) {
        case IDD_GOTOLIST:
        	builder.setCancelable(true);
			builder.setTitle(R.string.propertylibrary_goto);

            // Before API 14 the list is plain strings, with series names put in «» quotes to tell
            // them from authors; from API 14 GotoAdapter draws them with icons and labels. Both
            // handlers act the same way.
            if (AlApp.IS_API < 14) {
    			String[] list = new String[listGoto.size()];

    			for (int i = 0; i < listGoto.size(); i++) {
    				if (listGoto.get(i).rst == 2) 
    					list[i] = "«" + listGoto.get(i).name + "»"; else
    					list[i] = listGoto.get(i).name;
    			}

                builder.setItems(list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
            			OneFileItem data = listGoto.get(item);

            			// An author entry opens that author's book level (state 3) and a series
            			// entry that series' book level (state 19) directly, with seek 0. The
            			// letter is taken from the entry id masked to its low 16 bits, and
            			// getPresentAuthor or getPresentSeries is called first, as init_list does
            			// when reopening a branch.
            			if (data.rst == 1) {
            				AlApp.main_library.state = 3;
            				AlApp.main_library.flet_first = 0xffff & data.id;
            				AlApp.main_library.name_one = data.name;
            				AlApp.main_library.getPresentAuthor();
            				init_list(false, 0);
            			} else if (data.rst == 2) {
            				AlApp.main_library.state = 19;
            				AlApp.main_library.flet_first = 0xffff & data.id;
            				AlApp.main_library.name_one = data.name;
            				AlApp.main_library.getPresentSeries();
            				init_list(false, 0);
            			} 
                        dialog.cancel();
                    }
                });
            } else {
            
                builder.setAdapter(new GotoAdapter(this), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                			OneFileItem data = listGoto.get(item);

                			if (data.rst == 1) {
                				AlApp.main_library.state = 3;
                				AlApp.main_library.flet_first = 0xffff & data.id;
                				AlApp.main_library.name_one = data.name;
                				AlApp.main_library.getPresentAuthor();
                				init_list(false, 0);
                			} else if (data.rst == 2) {
                				AlApp.main_library.state = 19;
                				AlApp.main_library.flet_first = 0xffff & data.id;
                				AlApp.main_library.name_one = data.name;
                				AlApp.main_library.getPresentSeries();
                				init_list(false, 0);
                			} 
                            dialog.cancel();
                        }
                    });
            }


			builder.setNegativeButton(AlApp.main_resource.getString(
					android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			return builder.create();

            
        case IDD_FILTERLANG:
        	builder.setCancelable(true);
			builder.setTitle(R.string.library_scanfilterlang);

			// Entry 0 is the "no filter" choice and the cursor's column 0 values follow it. A null
			// or empty cursor leaves a one-entry array, and the loop below stops at once.
			Cursor lang = AlApp.main_library.getLangList();
			
			final String[] items;
			if (lang == null || lang.getCount() <= 0) {
				items = new String[1];
			} else {
				items = new String[lang.getCount() + 1];
				lang.moveToFirst();
			}
			
			items[0] = AlApp.main_resource.getString(R.string.filterlibrary_nolang);
			
			// Fills from index 1 until moveToNext fails. Example: 3 rows give an array of 4,
			// filled at 1, 2 and 3, and the loop ends after index 3.
			for (int i = 1; ; i++) {
				if (lang != null && lang.getCount() > 0) {
					items[i] = lang.getString(0); 
					if (!lang.moveToNext()) break;
				} else break;
			}
			
            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
        
        			// Choosing entry 0 clears the language filter with null; the "clear all"
        			// action in IDD_FILTERALL does the same.
        			if (item != 0)
        				AlApp.main_library.filterLang = items[item];
        			else 
        				AlApp.main_library.filterLang = null;
        			init_list(false, 0);

                    dialog.cancel();
                }
            });
            
			builder.setNegativeButton(AlApp.main_resource.getString(
					android.R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		
				
			return builder.create();

			
        case IDD_FILTERGANRE:
        	builder.setCancelable(true);
			builder.setTitle(R.string.library_scanfilterganre);
			// The position of each entry is the bit index it sets: item i gives 1 << i, for
			// example entry 2 gives filterGanre 4. Reordering this array changes which bit each
			// genre selects, and entry 0 clears the filter with 0.
			final String[] items1 = {
					AlApp.main_resource.getString(R.string.filterlibrary_nolang),
					AlApp.main_resource.getString(R.string.filterlibrary_sf),
					AlApp.main_resource.getString(R.string.filterlibrary_detective),
					AlApp.main_resource.getString(R.string.filterlibrary_prose),
					AlApp.main_resource.getString(R.string.filterlibrary_love),
					AlApp.main_resource.getString(R.string.filterlibrary_adventure),
					AlApp.main_resource.getString(R.string.filterlibrary_children),
					AlApp.main_resource.getString(R.string.filterlibrary_poetry),
					AlApp.main_resource.getString(R.string.filterlibrary_antique),
					AlApp.main_resource.getString(R.string.filterlibrary_science),
					AlApp.main_resource.getString(R.string.filterlibrary_computers),
					AlApp.main_resource.getString(R.string.filterlibrary_reference),
					AlApp.main_resource.getString(R.string.filterlibrary_nonfiction),
					AlApp.main_resource.getString(R.string.filterlibrary_religion),
					AlApp.main_resource.getString(R.string.filterlibrary_humor),
					AlApp.main_resource.getString(R.string.filterlibrary_home),
					AlApp.main_resource.getString(R.string.filterlibrary_mistic),
					AlApp.main_resource.getString(R.string.filterlibrary_history),
					AlApp.main_resource.getString(R.string.filterlibrary_other)
			};
			
            builder.setItems(items1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
        
        			if (item != 0)
        				AlApp.main_library.filterGanre = (1 << item);
        			else 
        				AlApp.main_library.filterGanre = 0;
        			init_list(false, 0);

                    dialog.cancel();
                }
            });

			builder.setNegativeButton(AlApp.main_resource.getString(
					android.R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
				
			return builder.create();

			
        case IDD_FILTERTEXT:
        	builder.setCancelable(true);
			builder.setTitle(R.string.library_scanfiltertext);

			LayoutInflater factory = getLayoutInflater();
			// Reuses the find layout for text entry; its checkbox is hidden because only the text
			// is used here.
			final View textEntryView = factory.inflate(R.layout.find,
					(ViewGroup) findViewById(R.id.dialog_find));

			final EditText editT1 = (EditText) textEntryView
					.findViewById(R.id.edittext1);
			final CheckBox checkBox = (CheckBox) textEntryView
					.findViewById(R.id.checkBox1);
			checkBox.setVisibility(View.GONE);

			builder.setView(textEntryView);
			builder.setCancelable(true);

			// Filter text is limited to 31 characters and starts from the current filter.
			editT1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(31) });
			editT1.setText(AlApp.main_library.filterText);

			builder.setPositiveButton(AlApp.main_resource.getString(
					android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					String oo = editT1.getText().toString();
					
					// A non-empty string is first checked with makeFilterTextReal(oo, false) and
					// only applied with true if that check passes; an empty string skips the
					// check. A failed check only shows a toast and leaves the filter unchanged.
					if (oo == null || oo.length() == 0 || AlApp.main_library.makeFilterTextReal(oo, false)) {
					
						AlApp.main_library.makeFilterTextReal(oo, true);
						init_list(false, 0);
						dialog.cancel();
					} else {
						Toast.makeText(getApplicationContext(),
				                R.string.message_findstringincorrect, Toast.LENGTH_SHORT).show();
					}
				}
			});

			builder.setNegativeButton(AlApp.main_resource.getString(
					android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
				
			return builder.create();

		
        case IDD_FILTERYEAR:
        	builder.setCancelable(true);
			builder.setTitle(R.string.library_scanfilteryear);

			// Built like the language list: entry 0 means no filter, and the cursor's column 0
			// years follow.
			Cursor year = AlApp.main_library.getYearList();
			
			final String[] years;
			if (year == null || year.getCount() <= 0) {
				years = new String[1];
			} else {
				years = new String[year.getCount() + 1];
				year.moveToFirst();
			}
			
			years[0] = AlApp.main_resource.getString(R.string.filterlibrary_nolang);
			
			for (int i = 1; ; i++) {
				if (year != null && year.getCount() > 0) {
					years[i] = year.getString(0); 
					if (!year.moveToNext()) break;
				} else break;
			}
			
            builder.setItems(years, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
        
        			// The chosen year string is parsed back to an int; entry 0 stores -1, the same
        			// "no year" value that the clear-all action sets.
        			if (item != 0)
        				AlApp.main_library.filterYear = Integer.parseInt(years[item]);
        			else 
        				AlApp.main_library.filterYear = -1;
        			init_list(false, 0);

                    dialog.cancel();
                }
            });

			builder.setNegativeButton(AlApp.main_resource.getString(
					android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
				
				
			return builder.create();

		
        case IDD_FILTERALL:
        	builder.setCancelable(true);
			builder.setTitle(R.string.library_scanfilterall);
			// Positions match the switch below: 0 clears every filter, 1..5 open the language,
			// genre, year, text and recent-files dialogs.
			final String[] items2 = {
					AlApp.main_resource.getString(R.string.library_scanfilterclearall),
					AlApp.main_resource.getString(R.string.library_scanfilterlang),
					AlApp.main_resource.getString(R.string.library_scanfilterganre),
					AlApp.main_resource.getString(R.string.library_scanfilteryear),
					AlApp.main_resource.getString(R.string.library_scanfiltertext),
					AlApp.main_resource.getString(R.string.library_scanfiltercreatefile)
			};
			
            builder.setItems(items2, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
        
        			switch (item) {
                    case 0:
            			// Clear all resets the five filters to their "off" values: null language,
            			// cleared text, filterBeNew 0, genre 0, year -1.
            			AlApp.main_library.filterLang = null;
            			AlApp.main_library.makeFilterTextReal(null, true);
            			AlApp.main_library.filterBeNew = 0;
            			AlApp.main_library.filterGanre = 0;
            			AlApp.main_library.filterYear = -1;
            			init_list(false, 0);
                        break;
                    case 1:
            			removeDialog(IDD_FILTERLANG);
            			showDialog(IDD_FILTERLANG);
            			break;
                    case 2:
    					removeDialog(IDD_FILTERGANRE);
    					showDialog(IDD_FILTERGANRE);
                        break;
                    case 3:
    					removeDialog(IDD_FILTERYEAR);
    					showDialog(IDD_FILTERYEAR);
    					break;
                    case 4:
    					removeDialog(IDD_FILTERTEXT);
    					showDialog(IDD_FILTERTEXT);
                        break;
                    case 5:
    					removeDialog(IDD_FILTERCREATEFILE);
    					showDialog(IDD_FILTERCREATEFILE);
    					break;
    					
        			}
                    dialog.cancel();
                }
            });

			
			builder.setNegativeButton(AlApp.main_resource.getString(
					android.R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});


			return builder.create();

			
        // Confirms a rescan, which this activity does not run itself: it closes and drops the
        // library and returns result code 2 to the caller.
        case IDD_SCANTOOLS:
        	builder.setCancelable(true);
			builder.setTitle(R.string.library_scan);
			builder.setMessage(R.string.library_scanquestion);

			builder.setPositiveButton(AlApp.main_resource.getString(
					android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// The adapter is detached before the library is closed, so the grid no longer
					// reads rows from it after close.
					mGrid.setAdapter(null);
					
					try {
						if (AlApp.main_library != null) AlApp.main_library.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					AlApp.main_library = null;
					
			        setResult(2, null);
					finish();
					dialog.cancel();
				}
			});

			builder.setNegativeButton(AlApp.main_resource.getString(
					android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
	
			return builder.create();

			
        // Deletes the book chosen in the context menu, both the file on disk and its catalog
        // entry, then reloads the level through verifyLevel.
        case IDD_DELETEDFILE:
        	builder.setCancelable(true);
			builder.setTitle(R.string.massage_access);
			builder.setMessage(R.string.query_deletefile);

			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

		        @Override
		        public void onClick(DialogInterface dialog, int item) {
		        	
		        	OneFileItem data;
		        	try {
		        		data = (OneFileItem) mAdapter.getItem(deletedId);
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        		data = null;
		        	}

		        	boolean result1 = false;
		        	boolean result2 = false;

		        	if (data != null){
		                // The file name up to the first ':' names the file on disk. Example:
		                // "/sdcard/a.zip:book.fb2" gives "/sdcard/a.zip"; a name without ':' is
		                // used as it is.
		                String path = data.fname.indexOf(':') != -1 ? data.fname.substring(0, data.fname.indexOf(':')) : data.fname;
			        	File file = new File(path);

			        	String dd = AlApp.ourInstance.getOpenFileName();

			        	if (file.isFile() && file.exists()) {
			        		// a read-only or currently opened file is not deleted
			        		if (!file.canWrite() || (dd != null && dd.startsWith(path))) result1 = false;
			        		else result1 = file.delete();
			        	} else {
			        		// A file that is already gone counts as deleted, so only the catalog
			        		// entry still has to go.
			        		result1 = true;
			        	} 
						
						// The catalog entry is removed whatever happened to the file; the toast
						// below appears unless both steps succeeded.
						result2 = AlApp.main_library.deleteFile(data.rst);
		        	}

                	if (!(result1 && result2)) Toast.makeText(AlApp.main_context, AlApp.main_resource.getString(R.string.error_deletefile), Toast.LENGTH_SHORT).show();

                	// verifyLevel requeries and moves up if the deletion left this level empty.
                	verifyLevel();

		            dialog.cancel();
		        }
		    });            

			
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
	
			return builder.create();


        case IDD_FILTERCREATEFILE:
        	builder.setCancelable(true);
			builder.setTitle(R.string.library_scanfilterganre);
			// The chosen index 0..4 is stored directly as filterBeNew; index 0 is also the value
			// clear-all uses to switch the filter off.
			final String[] items4 = {
					AlApp.main_resource.getString(R.string.filterlastnoday),
					AlApp.main_resource.getString(R.string.filterlast7day),
					AlApp.main_resource.getString(R.string.filterlast14day),
					AlApp.main_resource.getString(R.string.filterlast31day),
					AlApp.main_resource.getString(R.string.filterlast90day),
			};
			
            builder.setItems(items4, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
        
        			AlApp.main_library.filterBeNew = item;
        			init_list(false, 0);

                    dialog.cancel();
                }
            });

			builder.setNegativeButton(AlApp.main_resource.getString(
					android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			return builder.create();


			
			default:
				break;
		}

		return null;
	}

	/**
	 * Author and series entries for the Go to dialog, filled by analizeGoto and read by both
	 * dialog variants and GotoAdapter; rst 1 marks an author and rst 2 a series.
	 */
	public ArrayList<OneFileItem> listGoto = null;

	/**
	 * Collects the authors, then the series, linked to one book, taking the id from column 0 and
	 * the name from column 1. An empty result only shows a toast; otherwise the list dialog is
	 * rebuilt and shown.
	 */
	private void analizeGoto(int rst, String fname) {
		listGoto = new ArrayList<OneFileItem>();
		listGoto.clear();
		Cursor cc = AlApp.main_library.getAnalizeAuthor(rst, fname);
		if (cc != null) if (cc.getCount() > 0) {
			cc.moveToFirst();
			do {
				listGoto.add(new OneFileItem(cc.getInt(0), cc.getString(1), 
						"1", 
						null, 
						0, 0, 
						null, 0, 1, 0, 0, null));
			} while (cc.moveToNext());
		}
		cc = AlApp.main_library.getAnalizeSeries(rst, fname);
		if (cc != null) if (cc.getCount() > 0) {
			cc.moveToFirst();
			do {
				listGoto.add(new OneFileItem(cc.getInt(0), cc.getString(1), 
						"2", 
						null, 
						0, 0, 
						null, 0, 2, 0, 0, null));
			} while (cc.moveToNext());
		}

		if (listGoto.size() < 1) {

			Toast toast = Toast.makeText(this, R.string.propertylibrary_gotonotfound, Toast.LENGTH_LONG);
			toast.show();

		} else {
			removeDialog(IDD_GOTOLIST);
			showDialog(IDD_GOTOLIST);
		}

	}

	/**
	 * The properties screen returns RESULT_OK with the path under "FILE" when the user chose to
	 * read; it is passed on through loadFile, so this catalog closes as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_FILEPROPERTY) {
			if (resultCode == Activity.RESULT_OK) {
				String rc = null;

				if (data != null) {
					Bundle bundle = data.getExtras();
					rc = bundle.getString("FILE");
				}
				if (rc != null)
					loadFile(rc);
			} 
		}
	}

	/**
	 * Ends this activity with RESULT_OK and the path under "FILE". Other results sent to the
	 * caller are 1 from the open-file menu item and 2 after a rescan was confirmed.
	 */
	private void loadFile(String fname) {
		Intent result = new Intent();

		result.putExtra("FILE", fname);

		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Context menu item ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int CM_READ_ID = 1;
	private static final int CM_GOTO_ID = 2;
	private static final int CM_PROPERTY_ID = 3;
	private static final int CM_DELETE_ID = 4;

	/**
	 * Options menu kept after creation so visibility and check marks can be updated later; until
	 * onCreateOptionsMenu runs it is null and the update methods do nothing.
	 */
	Menu mMenu = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.librarymenu, menu);

		mMenu = menu;

        setCustomVisibleMenu();
        APIWrap.setMenuColor(this, menu, false);
		return true;
	}
	
	/**
	 * Items are addressed by index, so this depends on the item order in librarymenu. Bit 0x800
	 * shows item 1 and hides item 2, or the reverse when clear; the same bit makes Back climb one
	 * level in onKeyUp. Item 0, whose submenu holds the layout choices, is hidden without touch,
	 * and submenu item 4, the shelf toggle, is hidden under a white theme, where readIntent forces
	 * the shelf off.
	 */
	private void setCustomVisibleMenu() {
		if (mMenu != null) {
			if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0) {
				mMenu.getItem(1).setVisible(true);
				mMenu.getItem(2).setVisible(false);
			} else {
				mMenu.getItem(2).setVisible(true);
				mMenu.getItem(1).setVisible(false);
			} 
			if (!AlApp.is_touch)  
				mMenu.getItem(0).setVisible(false);
			
			if (PrefManager.isNeedWhiteTheme()) 
				try {
					mMenu.getItem(0).getSubMenu().getItem(4).setVisible(false);
				} catch (Exception e) {
					
				}

            setCheckedMenu();

		}
	}

    /**
     * Submenu items 0..3 stand for numCol 0..3 and item 4 for the shelf. For the marks to be
     * right, the submenu must list auto, one column, two columns and auto-wide in that order.
     */
    private void setCheckedMenu() {
        if (mMenu != null) {
            SubMenu qq  = mMenu.getItem(0).getSubMenu(); 
            if (qq != null) {
                switch (numCol) {
                    case 0:
                        qq.getItem(0).setChecked(true);
                        break;
                    case 1:
                        qq.getItem(1).setChecked(true);
                        break;
                    case 2:
                        qq.getItem(2).setChecked(true);
                        break;
                    case 3:
                        qq.getItem(3).setChecked(true);
                        break;
                }
                qq.getItem(4).setChecked(showShelf);
           }
        }
    }

    /**
     * Applies numCol to the grid. Modes 0 and 3 both auto-fit and differ only in the column width
     * taken from PrefManager; without touch the grid always has one column.
     */
    private void setColumnCount() {


		if (!AlApp.is_touch) {
			mGrid.setNumColumns(1);
			setCheckedMenu();
		} else 	{
			switch (numCol) {
			case 0:
				mGrid.setColumnWidth(PrefManager.getAutoNormalWidthGrid());
				// AUTO_FIT: as many columns of the set width as fit.
				mGrid.setNumColumns(BaseGridView.AUTO_FIT);
				break;
			case 1:
				mGrid.setNumColumns(1);
				break;
			case 2:
				mGrid.setNumColumns(2);
				break;
			case 3:
				mGrid.setColumnWidth(PrefManager.getAutoWideWidthGrid());
				mGrid.setNumColumns(BaseGridView.AUTO_FIT);
				break;
			}

			setCheckedMenu();
		}

    }


	/**
	 * Column and shelf choices change only fields and the grid here; onPause saves them into
	 * keyoptuser_custom2.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.openmenu_supdir:
			// Going up is skipped on the root and on an empty catalog, where there is no parent
			// level.
			if ((AlApp.main_library.state != 0) && (AlApp.main_library.state != 255)) {

				init_list(false, -1);
			} 
			return true;

		case R.id.openmenu_closedialog:
			finish();
			return true;
			
		case R.id.mainmenu_open_file:
			// Result code 1 tells the caller to open a file another way.
			setResult(1);
			finish();
			return true;

		case R.id.library_shelf:
		    showShelf = !showShelf;
		    reloadBack();

			return true;
		case R.id.library_column_1:
			numCol = 1;
			setColumnCount();
			return true;
		case R.id.library_column_2:
			numCol = 2;
			setColumnCount();
			return true;
		case R.id.library_column_auto:
			numCol = 0;
			setColumnCount();
			return true;
		case R.id.library_column_autowide:
			numCol = 3;
			setColumnCount();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Offers a menu only on the levels listed in the first switch. Position 0 is the ".." entry
	 * and an invalid position means nothing is selected; both get no menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		switch (AlApp.main_library.state) {
		case 3:
		case 4: 
		case 18:
		case 19:
		case 34:
			break;
		default:
			return;
		}

		// Without menu info, for example when opened from the D-pad, the selected item is used
		// instead.
		int position = menuInfo != null ? ((AdapterView.AdapterContextMenuInfo)menuInfo).position : mGrid.getSelectedItemPosition();

		if (position == AdapterView.INVALID_POSITION) return;
		if (position == 0) return;

		OneFileItem data = (OneFileItem) mGrid.getItemAtPosition(position);
		if (data == null) return;


		menu.setHeaderTitle(R.string.contextmenu_title);
		
		// book lists get the file actions, and every list here gets "go to"
		switch (AlApp.main_library.state) {
		case 4: 
		case 19:
		case 34:
			menu.add(0, CM_READ_ID, 0, AlApp.main_resource.getString(R.string.propertymenu_read));
			menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_propertyfile));
			menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
		case 3:
		case 18:
			menu.add(0, CM_GOTO_ID, 0, AlApp.main_resource.getString(R.string.propertylibrary_goto));
			break;
		}
	}

	/**
	 * Handles a tap per level: the root opens a branch or a dialog; letter lists store the letter
	 * in flet_first, and name lists store name_one or name_two, before going one level down with
	 * seek 1; book lists open the properties screen on touch devices and the context menu
	 * otherwise. On every level but the root, position 0 is ".." and goes one level up.
	 */
	public void myListItemClick(@SuppressWarnings("rawtypes") AdapterView parent,
			View v, int position, long id) {

		switch (AlApp.main_library.state) {
		case 255:
			// On an empty catalog any tapped cell, padding included, falls through to the root
			// handling as the scan entry.
			position = ITEM0_SCAN;
		case 0:
			switch (position) {
			case ITEM0_AUTHOR:
				// Each branch is entered only if the library reports data for it. Seeks 1, 17 and
				// 33 move the root state 0 to the first level of the author, series or titles
				// branch.
				if (AlApp.main_library.getPresentAuthor()) init_list(
						false, 1);
				break;
			case ITEM0_SERIES:
				if (AlApp.main_library.getPresentSeries())
					init_list(false, 17);
				break;
			case ITEM0_TITLES:
				if (AlApp.main_library.getPresentTitles())
					init_list(false, 33);
				break;
			case ITEM0_SCAN:
				removeDialog(IDD_SCANTOOLS);
				showDialog(IDD_SCANTOOLS);
				break;
			case ITEM0_FILTERALL:
				// The filter dialog opens only when getPresentFilter reports more than zero; taps
				// on padding cells, at positions 5 and up, match no case and do nothing.
				if (AlApp.main_library.getPresentFilter() > 0) {
					removeDialog(IDD_FILTERALL);
					showDialog(IDD_FILTERALL);
				}
				break;
			}
			break;
		case 1:
			if (position == 0) init_list(false, -1); else {
				OneFileItem data = (OneFileItem) mGrid
						.getItemAtPosition(position);
				if (data != null) {
					// The letter list stores the tapped entry's letter code, held in its id, and
					// moves from state 1 to 2.
					AlApp.main_library.flet_first = data.id;

					init_list(false, 1);
				}
			}
			break;
		case 17:
			if (position == 0) init_list(false, -1); else {
				OneFileItem data = (OneFileItem) mGrid
						.getItemAtPosition(position);
				if (data != null) {
					// Series letter list: state 17 goes to 18 with the chosen letter.
					AlApp.main_library.flet_first = data.id;
					init_list(false, 1);
				}
			}
			break;
		case 2:
		case 18:
			if (position == 0) init_list(false, -1); else {
				OneFileItem data = (OneFileItem) mGrid
						.getItemAtPosition(position);
				if (data != null) {
					// Name lists: state 2 goes to 3 and 18 goes to 19, keyed by the chosen name in
					// name_one.
					AlApp.main_library.name_one = data.name;
					init_list(false, 1);
				}
			}
			break;
		case 3:
			if (position == 0) init_list(false, -1); else {
				OneFileItem data = (OneFileItem) mGrid
						.getItemAtPosition(position);
				if (data != null) {
					// Author's series list: state 3 goes to 4, keyed by name_two.
					AlApp.main_library.name_two = data.name;
					init_list(false, 1);
				}
			}
			break;
		case 33:
			if (position == 0) init_list(false, -1); else {
				OneFileItem data = (OneFileItem) mGrid
						.getItemAtPosition(position);
				if (data != null) {
					// Titles letter list: state 33 goes to 34 with the chosen letter.
					AlApp.main_library.flet_first  = data.id;
					init_list(false, 1);
				}
			}
			break;
		case 4:
		case 19:
		case 34:
			if (position == 0) init_list(false, -1); else {
				// Book levels have no deeper level: a touch opens the properties screen, whose
				// result comes back in onActivityResult; key devices get the context menu instead.
				if (AlApp.is_touch) {
					OneFileItem data = (OneFileItem) mGrid
							.getItemAtPosition(position);
					if (data != null) {

						Intent intent = new Intent(AlReader3GridCatalog.this,
								AlReader3Properties.class).putExtra("LAST", data.fname);

						startActivityForResult(intent, REQUEST_FILEPROPERTY);
					}
				} else 
					openContextMenu(mGrid);
			}
			break;
		}
	}

	/**
	 * Finishes a load for whatever state init_list left. A missing or empty cursor, or
	 * isErrorIdent, resets the library with init2NULL and shows the empty-catalog level 255
	 * instead. It then sets the title for the level, installs a new FileAdapter and, when coming
	 * back up, finds the entry to highlight.
	 */
	@Override
	public void onTaskComplete(Task task) {
		if ((AlApp.main_library.cursor != null) && (AlApp.main_library.cursor.getCount() >= 1)&& (!AlApp.main_library.isErrorIdent)) AlApp.main_library.cursor.moveToFirst(); else {
			AlApp.main_library.init2NULL();
			AlApp.main_library.state = 255;
		}

		BaseAdapter adapter = new FileAdapter(this);

		switch (AlApp.main_library.state) {
		case 255:
		case 0:
			if (AlApp.main_library.baseDate != 0) {
 				Time time = new Time(Time.getCurrentTimezone());
	    		time.set(AlApp.main_library.baseDate);

				// Time.month counts from 0, hence the +1; the title shows day/month/year
				// hour:minute of baseDate in the current time zone.
				String ddd = String.format(" (%02d/%02d/%02d %02d:%02d)", time.monthDay, time.month + 1, time.year, time.hour, time.minute);
				
				setTitle(AlApp.main_resource.getString(R.string.dialogopen_library) + ddd);
			} else
				setTitle(R.string.dialogopen_library);
			break;
		case 1:
			setTitle(R.string.library_author);
			break;
		case 2:
			if (AlApp.main_library.noFlet)
				setTitle(R.string.library_author); else
					setTitle(AlApp.main_resource.getString(R.string.library_author) + " • " + ((char)AlApp.main_library.flet_first));
			break;
		case 3:
			setTitle(AlApp.main_library.name_one);
			break;
		case 4:
			// A series name equal to AlScan.NOT_VALUE means the books have no series, so only the
			// author is shown.
			if (AlApp.main_library.name_two.contentEquals(AlScan.NOT_VALUE)) 
				setTitle(AlApp.main_library.name_one); else
					setTitle(AlApp.main_library.name_one + " • " + AlApp.main_library.name_two);
			break;
		case 17:
			setTitle(R.string.library_series);
			break;
		case 18:
			if (AlApp.main_library.noFlet)
				setTitle(R.string.library_series); else
					setTitle(AlApp.main_resource.getString(R.string.library_series) + " • " + ((char)AlApp.main_library.flet_first));
			break;
		case 19:
			setTitle(AlApp.main_library.name_one);
			break;
		case 33:
			setTitle(R.string.library_title);
			break;
		case 34:
			if (AlApp.main_library.noFlet)
				setTitle(R.string.library_title); else
					setTitle(AlApp.main_resource.getString(R.string.library_title) + " • " + ((char)AlApp.main_library.flet_first));
			break;
		}


		if (adapter != null) {
			mAdapter = adapter;
			mGrid.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		// movedown is set by init_list for seek 0 or more, so both stepping down and reloading in
		// place highlight nothing; only a step up searches for the entry that was left.
		if (AlApp.main_library.movedown) {
			select_position = 0;
		} else {
			// coming back up a level: highlight the entry that was opened before
			select_position = 0;
			int i;
			
			AlApp.main_library.cursor.moveToFirst();
			
			switch (AlApp.main_library.state) {
			case 1:
			case 17:
			case 33:
				// Counting starts at 1 because adapter position 0 is "..", so cursor row k sits at
				// position k + 1. Example: flet_first 'B' with rows A, B, C gives select_position
				// 2.
				i = 1;
				do {
					if ((char)AlApp.main_library.cursor.getInt(0) == AlApp.main_library.flet_first) {
						select_position = i;
						break;
					}
					i++;
				} while (AlApp.main_library.cursor.moveToNext());
				break;
			case 2:
			case 18:
				i = 1;
				do {
					// Name levels are matched by the name kept when going down: name_one for
					// states 2 and 18, name_two for state 3.
					if (AlApp.main_library.name_one.contentEquals(AlApp.main_library.cursor.getString(0))) {
						select_position = i;
						break;
					}
					i++;
				} while (AlApp.main_library.cursor.moveToNext());
				break;
			case 3:
				i = 1;
				do {
					if (AlApp.main_library.name_two.contentEquals(AlApp.main_library.cursor.getString(0))) {
						select_position = i;
						break;
					}
					i++;
				} while (AlApp.main_library.cursor.moveToNext());
				break;
			}
			// Scrolls to the entry only if it is a real position; getView also underlines the cell
			// at select_position.
			if (select_position > 0) if (select_position < adapter.getCount()) mGrid.setSelection(select_position);
		}
	}


	/**
	 * Reloads after a deletion, climbing while the current level has no rows: it queries the
	 * level, stops if rows came back, otherwise decreases the state and tries again. When the low
	 * four bits reach 0 it settles on the root. Example: deleting the last book at state 19
	 * requeries 19, then 18; if 18 has rows the loop stops there, otherwise 17 and then 16, which
	 * becomes 0.
	 */
	private void verifyLevel() {

		AlApp.main_library.movedown = false;
		while (true) {
			switch (AlApp.main_library.state) {
			case 0:
				AlApp.main_library.getCursor00();
				break;
			case 1:
				AlApp.main_library.getCursor01();
				break;
			case 2:
				AlApp.main_library.getCursor02();
				break;
			case 3:
				AlApp.main_library.getCursor03();
				break;
			case 4:
				AlApp.main_library.getCursor04();
				break;
			case 17:
				AlApp.main_library.getCursor11();
				break;
			case 18:
				AlApp.main_library.getCursor12();
				break;
			case 19:
				AlApp.main_library.getCursor13();
				break;
			case 33:
				AlApp.main_library.getCursor21();
				break;
			case 34:
				AlApp.main_library.getCursor22();
				break;
			}

			if ((AlApp.main_library.cursor != null) && (AlApp.main_library.cursor.getCount() > 0) && (!AlApp.main_library.isErrorIdent)) {
				break;
			}

			AlApp.main_library.state --;

			if ((AlApp.main_library.state & 0x0f) == 0) {
				AlApp.main_library.state = 0;
				break;
			}
		}

		// Seek 0 reloads the state the loop settled on, with its query run through the usual sync
		// or async path.
		init_list(false, 0);
	}

	/**
	 * Adapter position to highlight after moving up; 0 means none, since position 0 is either ".."
	 * or the first root entry.
	 */
	private int select_position = 0;

	/**
	 * Moves to the level state + seek and loads its rows. With newfile true it first closes and
	 * reopens the catalog, restores the saved state with readState and refreshes the branch with
	 * getPresentAuthor, getPresentSeries or getPresentTitles. Seek is -1 for up, 0 for reload, 1
	 * for down, and 17 or 33 to enter a branch from the root.
	 */
	private void init_list(boolean newfile, int seek) {

		// The grid holds no adapter while the library's cursor is being replaced; onTaskComplete
		// installs a new one.
		mGrid.setAdapter(null);
		mAdapter = null;

		if (newfile) {
			if (AlApp.main_library != null) AlApp.main_library.close();
			// On API 14 and up the catalog is opened with argument 4; older versions use the
			// default constructor.
			if (AlApp.IS_API >= 14) AlApp.main_library = new CatalogDB(4); 
			else AlApp.main_library = new CatalogDB();
			AlApp.main_library.readState();

            // Option bit 0x80 always starts from the root, except when the saved state is the
            // empty catalog, which stays 255.
            if (AlApp.main_library.state != 255)
            if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x80) != 0) AlApp.main_library.state = 0;

			switch (AlApp.main_library.state) {
			case 1:
			case 2:
			case 3:
			case 4:
				AlApp.main_library.getPresentAuthor();
				break;
			case 17:
			case 18:
			case 19:
				AlApp.main_library.getPresentSeries();
				break;
			case 33:
			case 34:
				AlApp.main_library.getPresentTitles();
				break;
			}
		}

		AlApp.main_library.movedown = seek >= 0;
		AlApp.main_library.state += seek;

		// A depth of 0 inside a branch means its root. Example: state 17 with seek -1 gives 16 =
		// 0x10, whose low bits are 0, so the state becomes 0; state 2 with seek -1 simply becomes
		// 1.
		if ((AlApp.main_library.state & 0x0f) == 0) AlApp.main_library.state = 0;

		// levels below the letter lists need a selected letter
		if (AlApp.main_library.state != 17)
		if (AlApp.main_library.state != 33)
		if (AlApp.main_library.state != 0)
		if (AlApp.main_library.state != 1)
		if (!AlApp.main_library.noFlet)
			if (AlApp.main_library.flet_first  == 0) AlApp.main_library.state = 0;




		// Task numbers 34..43 map in order onto the states 0, 1, 2, 3, 4, 17, 18, 19, 33 and 34,
		// and onTaskComplete runs once the Task ends. The other branch makes the same getCursor
		// call for the state itself and then calls onTaskComplete(null). A state outside this list
		// starts no query in either branch.
		if (AlApp.main_library.async) {
			switch (AlApp.main_library.state) {
			case 0:
				mAsyncTaskManager.setupTask(new Task(34), null);
				break;
			case 1:
				mAsyncTaskManager.setupTask(new Task(35), null);
				break;
			case 2:
				mAsyncTaskManager.setupTask(new Task(36), null);
				break;
			case 3:
				mAsyncTaskManager.setupTask(new Task(37), null);
				break;
			case 4:
				mAsyncTaskManager.setupTask(new Task(38), null);
				break;
			case 17:
				mAsyncTaskManager.setupTask(new Task(39), null);
				break;
			case 18:
				mAsyncTaskManager.setupTask(new Task(40), null);
				break;
			case 19:
				mAsyncTaskManager.setupTask(new Task(41), null);
				break;
			case 33:
				mAsyncTaskManager.setupTask(new Task(42), null);
				break;
			case 34:
				mAsyncTaskManager.setupTask(new Task(43), null);
				break;
			}
		} else {
			switch (AlApp.main_library.state) {
			case 0:
				AlApp.main_library.getCursor00();
				break;
			case 1:
				AlApp.main_library.getCursor01();
				break;
			case 2:
				AlApp.main_library.getCursor02();
				break;
			case 3:
				AlApp.main_library.getCursor03();
				break;
			case 4:
				AlApp.main_library.getCursor04();
				break;
			case 17:
				AlApp.main_library.getCursor11();
				break;
			case 18:
				AlApp.main_library.getCursor12();
				break;
			case 19:
				AlApp.main_library.getCursor13();
				break;
			case 33:
				AlApp.main_library.getCursor21();
				break;
			case 34:
				AlApp.main_library.getCursor22();
				break;
			}

			onTaskComplete(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
		// Reapplies menu visibility and check marks from the current preferences; this has no
		// effect before the options menu exists.
		setCustomVisibleMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without touch, left and right are consumed here so they do not move focus in the grid;
		// onKeyUp uses them to open the context menu.
		if (!AlApp.is_touch) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return true;
			}
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With option 0x800 below the root, Back is consumed on key down so the default Back
			// handling does not finish the activity; onKeyUp then goes up one level.
			if ((AlApp.main_library.state != 0) && (AlApp.main_library.state != 255)
					&& (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0)
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!AlApp.is_touch) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// With no menu info from a key press, onCreateContextMenu falls back to the grid's
				// selected item.
				openContextMenu(mGrid);
				return true;
			}
		}

		// with option 0x800 the Back key moves one catalog level up
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((AlApp.main_library.state != 0) && (AlApp.main_library.state != 255)
					&& (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0) {
				init_list(false, -1);
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Builds the grid cells on demand from AlApp.main_library.cursor and the current state. Every
	 * level except the root and the empty catalog has ".." at position 0, so cursor row k is shown
	 * at position k + 1. With a shelf background the count is padded so the last row is full, and
	 * those extra cells get no item.
	 */
	public class FileAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		/**
		 * Number of positions that have an item; getCount sets it, and getItem returns null at or
		 * beyond it, so getItem relies on getCount having run for the current state.
		 */
		private int real_count;

		public FileAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Padding uses the grid's actual column count. Example: the 5 root entries in 3
			// columns give 5 % 3 = 2, so one empty cell is added and getCount returns 6.
			int kk = mGrid.getNumColumnsCompat();

			switch (AlApp.main_library.state) {
			case 0:
				real_count = ITEM0_MAX;
				if (mBack != null) {
					int ee = real_count % kk;

					if (ee != 0) return real_count + (kk - ee);
				}
				return real_count;
			case 255:
				real_count = 1;

				// An empty catalog with a shelf fills one whole row: one scan entry plus blank
				// cells.
				if (mBack != null && kk > 1) return kk;
				return real_count;
			default:
				// Rows plus the ".." entry. Example: 7 rows give 8, and with a shelf in 3 columns
				// the count is padded to 9.
				real_count = AlApp.main_library.cursor.getCount() + 1;

				if (mBack != null) {
					int ee = real_count % kk;

					if (ee != 0) return real_count + (kk - ee);
				}

				return real_count;
			}
		}

		@Override
		public Object getItem(int position) {
			// Padding cells get null, and getView draws them blank with only the background.
			if (position >= real_count) return null;

			switch (AlApp.main_library.state)	{
			case 255:
				return new OneFileItem(0, AlApp.main_resource.getString(R.string.library_scan), 
						AlApp.main_resource.getString(R.string.library_scanhint), null, 0, 0, null, R.drawable.il016, 0, 0, 0, null);

			case 0:
				// The root reads its counts from row 0 of the cursor: column 0 authors, column 1
				// series minus countEmptySeries, column 2 titles.
				AlApp.main_library.cursor.moveToPosition(0);
				switch (position) {
				case ITEM0_AUTHOR:
					return new OneFileItem(0,
							AlApp.main_resource.getString(R.string.library_author),
							Integer.toString(AlApp.main_library.cursor.getInt(0)), 
							null, 0, 0, null, R.drawable.il017, 0, 0, 0, null);
				case ITEM0_SERIES:
					return new OneFileItem(0,
							AlApp.main_resource.getString(R.string.library_series),
							Integer.toString(AlApp.main_library.cursor.getInt(1) - AlApp.main_library.countEmptySeries), 
							null, 0, 0, null, R.drawable.il015, 0, 0, 0, null);
				case ITEM0_TITLES:
					return new OneFileItem(0,
							AlApp.main_resource.getString(R.string.library_title),
							Integer.toString(AlApp.main_library.cursor.getInt(2)), 
							null, 0, 0, null, R.drawable.il014, 0, 0, 0, null);
				case ITEM0_FILTERALL:
					String ff = AlApp.main_library.getCurrentFiler();
					return new OneFileItem(0,
							AlApp.main_resource.getString(R.string.library_scanfilterall),
							ff == null ? AlApp.main_resource.getString(R.string.library_scanfilterallhint) : ff, 
									null, 0, 0, null, R.drawable.il018, 0, 0, 0, null);
				case ITEM0_SCAN:
					return new OneFileItem(0,
							AlApp.main_resource.getString(R.string.library_scan),
							AlApp.main_resource.getString(R.string.library_scanhint), 
							null, 0, 0, null, R.drawable.il016, 0, 0, 0, null);
				}
				return null;

			case 1:
				if (position == 0) {
					return new OneFileItem(0, 
							"..",
							null, 
							null, 0, 0, null, R.drawable.il005, 0, 0, 0, null);
				} else {
					// Letter lists hold a character code in column 0 and a count in column 1; the
					// code goes into id so a tap can store it in flet_first.
					AlApp.main_library.cursor.moveToPosition(position - 1);
					return new OneFileItem((char) AlApp.main_library.cursor.getInt(0),
							Character.toString((char) AlApp.main_library.cursor.getInt(0)), 
							Integer.toString(AlApp.main_library.cursor.getInt(1)), null, 0, 0, null, R.drawable.il017, 0, 0, 0, null);
				}

			case 2:
				if (position == 0) {
					return new OneFileItem(0, 
							"..",
							null, 
							null, 0, 0, null, R.drawable.il005, 0, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					return  new OneFileItem(0,
							AlApp.main_library.cursor.getString(0),
							Integer.toString(AlApp.main_library.cursor.getInt(1)), null, 0, 0, null, R.drawable.il013, 0, 0, 0, null);
				}

			case 3:
				if (position == 0) {
					return new OneFileItem(0,
							"..",
							null, 
							null, 0, 0, null, R.drawable.il005, 0, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					return new OneFileItem(0,
							AlApp.main_library.cursor.getString(0),
							Integer.toString(AlApp.main_library.cursor.getInt(1)), 
							null, 0, 0, null, R.drawable.il015, 0, 0, 0, null);
				}

			case 4: 
			case 19:
			case 34:
				if (position == 0) {
					return new OneFileItem(0,
							"..",
							null, 
							null, 0, 0, null, R.drawable.il005, 5, 0, 0, null);
				} else {
					// Book row mapping: column 0 name, 1 read both as a float shown as info0 and
					// as an int kept as size, 2 path, 3 format code, 4 id, 5 rst, 6 genre bits, 7
					// language and 8 year. A float above 100000000 in magnitude is shown as 0, and
					// the int 999999999 becomes size 0, which in getView drops the info0 prefix.
					AlApp.main_library.cursor.moveToPosition(position - 1);

					float tmp;

					tmp = AlApp.main_library.cursor.getFloat(1);
					if (Math.abs(AlApp.main_library.cursor.getFloat(1)) > 100000000) tmp = 0;

					return new OneFileItem(AlApp.main_library.cursor.getInt(4),
							AlApp.main_library.cursor.getString(0),
							Float.toString(tmp), 
							null,
							AlApp.main_library.cursor.getInt(3), 
							AlApp.main_library.cursor.getInt(1) != 999999999 ? AlApp.main_library.cursor.getInt(1) : 0, 
							AlApp.main_library.cursor.getString(2), 
							R.drawable.il003,
							AlApp.main_library.cursor.getInt(5),
							AlApp.main_library.cursor.getInt(6),
							AlApp.main_library.cursor.getInt(8),
							AlApp.main_library.cursor.getString(7)
							);
				}

			case 17:
				if (position == 0) {
					return new OneFileItem(0,
							"..",
							null, 
							null, 0, 0, null, R.drawable.il005, 0, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					return new OneFileItem((char) AlApp.main_library.cursor.getInt(0),
							Character.toString((char) AlApp.main_library.cursor.getInt(0)),
							Integer.toString(AlApp.main_library.cursor.getInt(1)), null, 0, 0, null, R.drawable.il015, 0, 0, 0, null);
				}

			case 18:
				if (position == 0) {
					return new OneFileItem(0,
							"..",
							null, 
							null, 0, 0, null, R.drawable.il005, 0, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					return new OneFileItem(0,
							AlApp.main_library.cursor.getString(0),
							Integer.toString(AlApp.main_library.cursor.getInt(1)), 
							null, 0, 0, null, R.drawable.il015, 0, 0, 0, null);
				}

			case 33:
				if (position == 0) {
					return new OneFileItem(0,
							"..",
							null, 
							null, 0, 0, null, R.drawable.il005, 0, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					return new OneFileItem((char) AlApp.main_library.cursor.getInt(0),
							Character.toString((char) AlApp.main_library.cursor.getInt(0)),
							Integer.toString(AlApp.main_library.cursor.getInt(1)), null, 0, 0, null, R.drawable.il014, 0, 0, 0, null);
				}
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Cached sizes for fixed-height cells, computed on the first call that needs them;
		 * onTaskComplete creates a new adapter for every load, so they are measured again from the
		 * current font preferences each time.
		 */
		private int addonIamgeHeight = 0;
		private int addonTextHeight = 0;

		private int largeTextHeight = 0;
		private int smallTextHeight = 0;

		/**
		 * Sizes one cell. In a single column without a shelf the row wraps its content, with a
		 * minimum height that depends on iconPict. Otherwise the height is fixed: imageWidth * 1.5
		 * plus padding for full cells, or imageWidth plus twice the padding. It is raised if the
		 * text needs more, the title gets as many lines as fit, and a little is added for the
		 * border.
		 */
		private void setLayoutHeight(final AlReader3GridOpenFile.ViewHolder holder, int imageWidth, boolean isFull, int countText, boolean iconPict) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.imageView
					.getLayoutParams();
			params.width = imageWidth;
			holder.imageView.setLayoutParams(params);

			if ((AlReader3GridCatalog.this.mBack == null) && (mGrid.getNumColumnsCompat() == 1)) {
				holder.textMain.setMaxLines(2);
				holder.linearLayout.setMinimumHeight(iconPict ? AlReader3GridCatalog.this.normalLayerHeight : AlReader3GridCatalog.this.fullLayerHeight);
				android.widget.LinearLayout.LayoutParams params2 = (android.widget.LinearLayout.LayoutParams) holder.linearLayout
						.getLayoutParams();
				params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.linearLayout.setLayoutParams(params2);
			} else {

				if (addonIamgeHeight == 0) {
					// Both paddings are twice 3dp, rounded. Example: density 2.0 gives 2 *
					// (int)(6.5) = 12 pixels.
					addonIamgeHeight = 2 * (int) (3 * AlApp.main_metrics.density + 0.5f);
					addonTextHeight = 2 * (int) (3 * AlApp.main_metrics.density + 0.5f);

		           	float fontSizeOffset = 0;
		           	Paint.FontMetrics fm = new Paint.FontMetrics();

		           	fontSizeOffset = 22 + PrefManager.getInt(R.string.keyoptuser_dialog_size0);
		           	if (fontSizeOffset < 5) fontSizeOffset = 5;
		           	holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeOffset);
		           	holder.textMain.getPaint().getFontMetrics(fm);

		           	largeTextHeight += (int) (fm.bottom - fm.top + fm.leading + 0.5f);

		           	fontSizeOffset = 15 + PrefManager.getInt(R.string.keyoptuser_dialog_size1);
		           	if (fontSizeOffset < 5) fontSizeOffset = 5;
		           	holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeOffset);
		           	holder.textLastTime.getPaint().getFontMetrics(fm);

		           	smallTextHeight = (int) (fm.bottom - fm.top + fm.leading + 0.5f);
				}

				android.widget.LinearLayout.LayoutParams params2 = (android.widget.LinearLayout.LayoutParams) holder.linearLayout
						.getLayoutParams();
				if (isFull)
					params2.height = imageWidth + (imageWidth >> 1) + addonIamgeHeight; 
				else
					params2.height = imageWidth + addonIamgeHeight * 2;

				int qq = addonTextHeight + largeTextHeight + smallTextHeight * countText;

				if (qq > params2.height) params2.height = qq;



				// The title gets the lines left after the small lines and padding, each counted at
				// 95% of its height. Example from above: (162 - 60 - 12) / 28.5 = 3.15, so 3
				// lines.
				int tmpCount = (int) ( ((params2.height * 1f) - smallTextHeight * countText - addonTextHeight) / (largeTextHeight * 0.95F));

				holder.textMain.setMaxLines(tmpCount);

				int add = AlReader3GridCatalog.this.mBack != null ? 1 : (AlReader3GridCatalog.this.mDevider ? 4 : 1);
				// Adds 1dp, or 4dp in card mode without a shelf; at density 2.0 that is 2 or 8
				// pixels.
				params2.height += add * AlApp.main_metrics.density;

				holder.linearLayout.setLayoutParams(params2);
			}
		}


		/**
		 * Fills a recycled or new cell: the separator and margins follow the shelf and card
		 * settings, the size follows the level, the texts and image follow the item, and the
		 * highlight, font sizes and background follow the preferences. A null item, a padding
		 * cell, is cleared completely because a recycled view may still show another entry.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlReader3GridOpenFile.ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.openfile_itemgrid, null, true);

				holder = new AlReader3GridOpenFile.ViewHolder();

				holder.layoutBack = (LinearLayout) convertView.findViewById(R.id.layoutBack);
				holder.textMain = (TitleView) convertView.findViewById(R.id.textFileList0);
				holder.textLastTime = (TextView) convertView.findViewById(R.id.textFileList1);
				holder.textType = (TextView) convertView.findViewById(R.id.textFileList2);
				holder.textDescription0 = (TextView) convertView.findViewById(R.id.textFileList3);
				holder.textGanre = (TextView) convertView.findViewById(R.id.textFileList4);

				holder.linearLayout = (LinearLayout) convertView
						.findViewById(R.id.linearLayout3);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageFileList);
                holder.separator = (TextView) convertView
                            .findViewById(R.id.textSeparator);

				convertView.setTag(holder);
			} else {
				holder = (AlReader3GridOpenFile.ViewHolder) convertView.getTag();
			}

			APIWrap.setFilterImageView(holder.imageView);

            // The separator line appears only in plain list mode, with neither the shelf nor card
            // mode.
            holder.separator.setVisibility(AlReader3GridCatalog.this.mBack == null && !AlReader3GridCatalog.this.mDevider ? View.VISIBLE : View.GONE);

			try {		
				ViewGroup.LayoutParams lp = holder.layoutBack.getLayoutParams();

				if (lp != null) {
					if ((AlReader3GridCatalog.this.mBack == null) && AlReader3GridCatalog.this.mDevider) {
						((ViewGroup.MarginLayoutParams) lp).setMargins((int) (4 * AlApp.main_metrics.density + 0.5f),
																	   (int) (2 * AlApp.main_metrics.density + 0.5f),
																	   (int) (4 * AlApp.main_metrics.density + 0.5f),
																	   (int) (2 * AlApp.main_metrics.density + 0.5f));
						
						
					} else
						((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, 0, 0);

					holder.layoutBack.setLayoutParams(lp);
				}
			} catch (Exception e) {
				
			}

			switch (AlApp.main_library.state) {
			case 4:
			case 19:
			case 34:
				// Book levels use full-height cells with three small text lines; the ".." entry
				// sets iconPict, which only matters for the minimum height in single-column mode.
				// Other levels use short cells with one small line.
				if (position == 0) setLayoutHeight(holder, useCover ? fullImageWidth : normalImageWidth, true, 3, true);
				else setLayoutHeight(holder, useCover ? fullImageWidth : normalImageWidth, true, 3, false);
				holder.textDescription0.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				holder.textGanre.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				break;
			default:
				setLayoutHeight(holder, useCover ? fullImageWidth : normalImageWidth, false, 1, true);
				holder.textDescription0.setVisibility(View.GONE);
				holder.textGanre.setVisibility(View.GONE);
				break;
			}

			holder.textDescription0.setText(null);

			final OneFileItem data = (OneFileItem) getItem(position);
			if (data == null) {
				holder.textMain.setText(null);
				holder.textLastTime.setText(null);
				holder.textType.setText(null);
				holder.textDescription0.setText(null);
				holder.textGanre.setText(null); 
				holder.imageView.setImageBitmap(null);
				if (AlReader3GridCatalog.this.mBack != null) holder.layoutBack.setBackgroundDrawable(AlReader3GridCatalog.this.mBack);
				else holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());
				holder.imageView.setTag(null);
			} else {

				switch (AlApp.main_library.state) {
				case 4:
				case 19:
				case 34:
					if (position != 0) {
						String fn;

						// The part before the first ':' is the file on disk; its existence, length
						// and modification time are what CoverManager receives for this cell.
						if (data.fname.indexOf(':') != -1) fn = data.fname.substring(0, data.fname.indexOf(':')); else fn = data.fname;

						File tmp22 = new File(fn);
						boolean result = tmp22.exists();
						int size = (int) tmp22.length();
						long lmod = tmp22.lastModified();

						holder.textLastTime.setText(AlApp.main_DB.getLastTimeFile(data.fname));

						String xml;

						// Format code from cursor column 3 turned into a label; unknown codes show
						// "Unk".
						switch (data.pos) {
						case 1:
							xml = "FB2";
							break;
						case 2:
							xml = "EPUB";
							break;
						case 3:
							xml = "MOBI";
							break;
						case 4:
							xml = "TEXT";
							break;
						case 5:
							xml = "OFFICE";
							break;
						case 6:
							xml = "HTML";
							break;
						case 7:
							xml = "TCR";
							break;
						case 8:
							xml = "FB3";
							break;
						default:
							xml = "Unk";
							break;
						}



						if (data.size != 0)
							xml = data.info0 + ", " + xml;

						// id holds the file size in bytes, shortened by shifts that drop the
						// remainder. Example: 3,500,000 is at least 2 MiB, so it shows "3M"; 5000
						// shows "4k"; 1500 is below 2048 and shows "1500".
						if (data.id >= (1024 * 1024 * 2)) xml = xml + " " + Integer.toString(data.id >> 20) + "M"; else {
							if (data.id >= 2048) xml = xml + " " + Integer.toString(data.id >> 10) + "k"; else xml = xml + " " + Integer.toString(data.id);
						}

						holder.textType.setText(xml);
						// Prints language, year and genres, each of the first two only when
						// present; OneFileItem has already nulled language codes that are too long
						// or invalid.
						holder.textGanre.setText(String.format("%s%s%s", 
								data.lang != null ? data.lang + ", " : "",  data.year != 0 ? Integer.toString(data.year) + ", " : "", AlGenre.getAllGanre(data.ganre)
								));


						if (result) {
							holder.imageView.setTag(data.fname);
							CoverManager.INSTANCE.loadBitmap(data.fname, holder, size, lmod, 2, (data.rst < 0) && useCover);
						} else {
							holder.textDescription0.setText(null);
							holder.imageView.setTag(null);

							if (useCover && result)
								holder.imageView.clearColorFilter();
							// This branch runs only for a missing file, which shows il002 in place
							// of a cover.
							holder.imageView.setImageResource(result ? CoverManager.placeholder : R.drawable.il002);
						}
					} else {
						holder.imageView.setTag(null);
						holder.imageView.setImageResource(data.img);
						holder.textLastTime.setText(data.info1);
						holder.textType.setText(data.info0);
					}
					break;
				case 17:
					if (position != 0) {
						holder.imageView.setImageResource(data.img);
						holder.textLastTime.setText(data.info1);
						holder.textType.setText(data.info0 + " " + AlApp.main_resource.getString(R.string.library_countseries));
					} else {
						holder.imageView.setTag(null);
						holder.imageView.setImageResource(data.img);
						holder.textLastTime.setText(data.info1);
						holder.textType.setText(data.info0);
					}
					break;
				case 1:
					if (position != 0) {
						holder.imageView.setImageResource(data.img);
						holder.textLastTime.setText(data.info1);
						holder.textType.setText(data.info0 + " " +  AlApp.main_resource.getString(R.string.library_countauthors));
					} else {
						holder.imageView.setTag(null);
						holder.imageView.setImageResource(data.img);
						holder.textLastTime.setText(data.info1);
						holder.textType.setText(data.info0);
					}
					break;
				case 2:
				case 3:
				case 18:
				case 33:
					if (position != 0) {
						holder.imageView.setImageResource(data.img);
						holder.textLastTime.setText(data.info1);
						holder.textType.setText(data.info0 + " " + AlApp.main_resource.getString(R.string.library_countbooks));
					} else {
						holder.imageView.setTag(null);
						holder.imageView.setImageResource(data.img);
						holder.textLastTime.setText(data.info1);
						holder.textType.setText(data.info0);
					}
					break;
				default:
					holder.imageView.setTag(null);
					holder.imageView.setImageResource(data.img);
					holder.textLastTime.setText(data.info1);
					holder.textType.setText(data.info0);
					break;
				}

				// Entries named AlScan.NOT_VALUE are shown with a "without author", "without
				// series" or "without title" text chosen by level; on other levels the raw name is
				// shown.
				if (data.name.contentEquals(AlScan.NOT_VALUE)) {
					switch (AlApp.main_library.state) {
					case 1:
					case 2:
						holder.textMain.setText(R.string.library_woauthor);
						break;
					case 3:
						holder.textMain.setText(R.string.library_woseries);
						break;
					case 4:
					case 33:
					case 34:
						holder.textMain.setText(R.string.library_wotitle);
						break;
					default:
						holder.textMain.setText(data.name);
					}
				} else
					holder.textMain.setText(data.name);
				int ik;
				if (PrefManager.isNeedWhiteTheme())
					ik = Paint.UNDERLINE_TEXT_FLAG;
				else
					ik = Paint.UNDERLINE_TEXT_FLAG + Paint.FAKE_BOLD_TEXT_FLAG;

				// The flags are cleared on every cell and set again only on the highlighted one,
				// because a recycled view may still carry them from another position. Position 0
				// is never highlighted.
				int mask = holder.textMain.getPaintFlags();
				mask &= ~ik;
				holder.textMain.setPaintFlags(select_position == position && select_position > 0 ? mask | ik : mask);

				{
					float fontSizeOffset2 = 0;

					// A size preference of 0 keeps the layout's own size; otherwise the same 22dp
					// plus offset, at least 5, as in setLayoutHeight.
					fontSizeOffset2 = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
					if (fontSizeOffset2 != 0) {
						fontSizeOffset2 = 22 + fontSizeOffset2;
						if (fontSizeOffset2 < 5) fontSizeOffset2 = 5;
						holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeOffset2);
					}
				}
				{
					float fontSizeOffset2 = 0;

					fontSizeOffset2 = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
					if (fontSizeOffset2 != 0) {
						fontSizeOffset2 = 15 + fontSizeOffset2;
						if (fontSizeOffset2 < 5) fontSizeOffset2 = 5;

						holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeOffset2);
						holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeOffset2);
						holder.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeOffset2);
						holder.textGanre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeOffset2);
					}
				}

				{
					float fontSizeOffset2 = 0;

					// A width preference of 90 leaves the text scale as it is; any other value
					// scales text by value / 100, for example 80 gives 0.8.
					fontSizeOffset2 = PrefManager.getInt(R.string.keyoptuser_dialog_width);
					if (fontSizeOffset2 != 90) {
						holder.textMain.setTextScaleX(fontSizeOffset2 / 100F);
						holder.textLastTime.setTextScaleX(fontSizeOffset2 / 100F);
						holder.textType.setTextScaleX(fontSizeOffset2 / 100F);
						holder.textDescription0.setTextScaleX(fontSizeOffset2 / 100F);
						holder.textGanre.setTextScaleX(fontSizeOffset2 / 100F);

                    }
				}

				// The background is set on real entries as well as padding cells, so a shelf row
				// stays continuous.
				if (AlReader3GridCatalog.this.mBack != null) holder.layoutBack.setBackgroundDrawable(AlReader3GridCatalog.this.mBack);
				else holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());
			}

			return convertView;
		}

	}

	/**
	 * Draws the entries of listGoto for the API 14+ Go to dialog, with the author icon and label
	 * for rst 1 and the series ones for anything else.
	 */
	private class GotoAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public GotoAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A null list counts as empty; getItem and getView assume the list exists whenever
			// getCount was above zero.
			return (listGoto == null ? 0 : listGoto.size());
		}

		@Override
		public Object getItem(int position) {
			return listGoto.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewShortHolder holder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.libgoto_item, null,
						true);

				holder = new ViewShortHolder();
				holder.textView0 = (TextView) convertView
						.findViewById(R.id.textFileList0);
				holder.textView2 = (TextView) convertView
						.findViewById(R.id.textFileList2);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageFileList);

				convertView.setTag(holder);
			} else {
				holder = (ViewShortHolder) convertView.getTag();
			}

			OneFileItem data = (OneFileItem) getItem(position);

			holder.textView0.setText(data.name);
			holder.textView2.setText(null);
			if (data.rst == 1) {
				holder.imageView.setImageResource(R.drawable.il013);
				holder.textView2.setText(R.string.propertylibrary_author);
			} else {
				holder.imageView.setImageResource(R.drawable.il015);
				holder.textView2.setText(R.string.propertylibrary_series);
			}
			
			APIWrap.setFilterImageView(holder.imageView);
			
           	float fontSizeOffset = 0;

           	// Applies the same font size and width rules as FileAdapter.getView, so both lists
           	// follow the dialog font preferences.
           	fontSizeOffset = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
           	if (fontSizeOffset != 0) {
           		fontSizeOffset = 22 + fontSizeOffset;
           		if (fontSizeOffset < 5) fontSizeOffset = 5;
           		holder.textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeOffset);
           	}


           	fontSizeOffset = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
           	if (fontSizeOffset != 0) {
           		fontSizeOffset = 15 + fontSizeOffset;
           		if (fontSizeOffset < 5) fontSizeOffset = 5;
           		holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeOffset);
           	}

           	fontSizeOffset = PrefManager.getInt(R.string.keyoptuser_dialog_width);
           	if (fontSizeOffset != 90)
           		holder.textView0.setTextScaleX(fontSizeOffset / 100F);
           	if (fontSizeOffset != 90)
           		holder.textView2.setTextScaleX(fontSizeOffset / 100F);
			
			return convertView;
		}
	}

	/**
	 * View cache for Go to list rows, stored as the row view's tag.
	 */
	static class ViewShortHolder {
		public ImageView imageView;
		public TextView textView0;
		public TextView textView2;
	}
	
	/**
	 * One cell of either list. Field meanings depend on the level: in book lists id is the file
	 * size in bytes, pos the format code, fname the path and rst the value given to deleteFile and
	 * analizeGoto; in letter lists id is the character code; in the Go to list rst is 1 for an
	 * author and 2 for a series.
	 */
	public class OneFileItem {
		public String name = null;
		public String fname = null;
		public int id = 0;
		public int size = 0;
		public int pos = 0;

		public String info0 = null;
		public String info1 = null;

		public int img = 0;
		public int rst = 0;
		public int ganre = 0;
		public int year = 0;
		public String lang = null;
		public OneFileItem(int id, String name, String info0, String info1, int pos, int size, String fname, int img,int rst,int ganre,int year, String lang) {
			this.id = id;
			this.name = name;
			this.pos = pos;
			this.size = size;
			this.fname = fname;
			
			this.info0 = info0;
			this.info1 = info1;
			
			this.img = img;
			this.rst = rst;
			this.ganre = ganre;
			this.year = year;
			// Only codes of 1 to 3 characters that are not AlScan.NOT_VALUE are kept; anything
			// else becomes null, so getView leaves the language out.
			this.lang = lang == null || lang.contentEquals(AlScan.NOT_VALUE) || lang.length() <= 0 || lang.length() >= 4 ? null : lang;
		}
		
		private Time myTime = new Time(Time.getCurrentTimezone());
	}

}
