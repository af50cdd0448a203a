/*
 * Shows a dialog with a grid of command buttons, arranged as a tree of six-entry menus. Each entry
 * in arraySetting is one menu, holding index-aligned action, icon and caption arrays. activeState
 * picks which menu MenuAdapter draws. A tap on an action below BASE_VISIBLE_STATE is sent to the
 * activity's onCustomCommand; any other value becomes the new activeState, and the grid is redrawn
 * in place. menuUp is fixed in the constructor and selects one of two layouts: a single-column
 * list at the top right under the action bar, or a full-width grid at the bottom.
 */
package com.obrovex.alr;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

public class AlCustomMenu2 extends Dialog {

	private static final String TAG = "CustomMenu";
	
	/**
	 * Serves both as the root menu's state and as the threshold: any action value at or above it
	 * names a menu state, not a command.
	 */
	private static final int BASE_VISIBLE_STATE	 			= 0x2000;
	// action flag: run the command and keep the menu open
	private static final int NOCLOSE_MENU					= 0x40000000;
	
	/**
	 * Menu states are offsets from the base. The raw numbers 8197 and 8199 to 8204 in the table
	 * are BASE_VISIBLE_STATE plus 5 and plus 7 to 12, so they are also treated as states.
	 */
	public static final int ACTION_MENU 					= BASE_VISIBLE_STATE + 3;
	public static final int OPEN_MENU 						= BASE_VISIBLE_STATE + 1;
	public static final int OPEN_GOTO 						= BASE_VISIBLE_STATE + 2;
	public static final int OPEN_FILE 						= BASE_VISIBLE_STATE + 4;
	public static final int QUICK_ADJUST				 	= BASE_VISIBLE_STATE + 6;
	
	/**
	 * Built once when the class loads, so the isTTSPresent choice in the action menu is fixed for
	 * the life of the process. The sixth entry of every submenu points back to its parent state.
	 * getOpt returns the first entry with a matching state, so a duplicated state would hide the
	 * later entry.
	 */
	public static final OneOpt arraySetting[] = {
			
		OneOpt.addOne(BASE_VISIBLE_STATE, 
				new int [] {OPEN_MENU, OPEN_GOTO, QUICK_ADJUST, ACTION_MENU, 76, OPEN_FILE},
				new int [] {R.drawable.tb001, R.drawable.im002, R.drawable.im020, R.drawable.im004, R.drawable.tb002, R.drawable.im006},
				new int [] {R.string.command_openfile, R.string.mainmenu_goto, R.string.command_looks, R.string.mainmenu_actions, R.string.mainmenu_options, R.string.mainmenu_files}),

		OneOpt.addOne(OPEN_MENU, 
				new int [] {67, 68, 69, 70, 59, BASE_VISIBLE_STATE},
				new int [] {R.drawable.tb067, R.drawable.tb068, R.drawable.tb069, R.drawable.tb070, R.drawable.tb059, R.drawable.il005},
				new int [] {R.string.dialogopen_file, R.string.dialogopen_favor, R.string.dialogopen_library, R.string.dialogopen_odps, R.string.command_recentfiles, R.string.openfile_updir}),

		OneOpt.addOne(OPEN_GOTO, 
				new int [] {6, 63, 31, 27, 8197, BASE_VISIBLE_STATE},
				new int [] {R.drawable.tb006, R.drawable.tb063, R.drawable.tb031, R.drawable.tb027, R.drawable.tb094, R.drawable.il005},
				new int [] {R.string.mainmenu_goto_content, R.string.command_viewbookmark, R.string.action_gotopercent, R.string.action_prevposition, R.string.command_gotonavigation, R.string.openfile_updir}),

		OneOpt.addOne(ACTION_MENU, 
				new int [] {4, 46, 54, AlApp.isTTSPresent() ? 91 : 7, 8199, BASE_VISIBLE_STATE},
				new int [] {R.drawable.tb004, R.drawable.tb046, R.drawable.tb054, AlApp.isTTSPresent() ? R.drawable.tb091 : R.drawable.tb007, R.drawable.il019, R.drawable.il005},
				new int [] {R.string.mainmenu_action_select, R.string.mainmenu_dictionary, R.string.mainmenu_as, AlApp.isTTSPresent() ? R.string.command_tts : R.string.mainmenu_action_fullscreen, R.string.command_action_add, R.string.openfile_updir}),

		OneOpt.addOne(OPEN_FILE, 
				new int [] {3, 8201, 32, 8200, 33, BASE_VISIBLE_STATE},
				new int [] {R.drawable.tb003, R.drawable.im025, R.drawable.im009, R.drawable.im024, R.drawable.tb033, R.drawable.il005},
				new int [] {R.string.mainmenu_goto_find, R.string.command_info, R.string.mainmenu_action_deletefile, R.string.command_addonfile, R.string.mainmenu_action_quit, R.string.openfile_updir}),

		OneOpt.addOne(8197, 
				new int [] {NOCLOSE_MENU | 9, NOCLOSE_MENU | 10, NOCLOSE_MENU | 25, NOCLOSE_MENU | 24, NOCLOSE_MENU | 11, OPEN_GOTO},
				new int [] {R.drawable.tb019, R.drawable.tb017, R.drawable.tb025, R.drawable.tb024, R.drawable.tb011, R.drawable.il005},
					new int [] {R.string.mainmenu_goto_start, R.string.mainmenu_goto_end, R.string.action_prev10page, R.string.action_next10page, R.string.mainmenu_goto_nextcontent, R.string.openfile_updir}),
		
		OneOpt.addOne(QUICK_ADJUST, 
				new int [] {8204, 7, 5, 8203, 8202, BASE_VISIBLE_STATE},
				new int [] {R.drawable.tb022, R.drawable.tb007, R.drawable.tb005, R.drawable.tb095, R.drawable.tb087, R.drawable.il005},
				new int [] {R.string.mainmenu_action_rotate, R.string.mainmenu_action_fullscreen, R.string.command_next_profile, R.string.filedsandinterline, R.string.quick_fontface, R.string.openfile_updir}),

		OneOpt.addOne(8199, 
				new int [] {64, 65, 60, 74, 62, ACTION_MENU},
				new int [] {R.drawable.tb061, R.drawable.tb061, R.drawable.tb060, R.drawable.tb068, R.drawable.tb062, R.drawable.il005},
				new int [] {R.string.textmenu_addbookmark, R.string.command_addquickbookmark, R.string.textmenu_addcite, R.string.propertymenu_favor, R.string.command_addshortcut, R.string.openfile_updir}),
						
		OneOpt.addOne(8200, 
				new int [] {44, 42, 13, 43, 53, OPEN_FILE},
				new int [] {R.drawable.tb044, R.drawable.im021, R.drawable.tb013, R.drawable.im021, R.drawable.tb053, R.drawable.il005},
				new int [] {R.string.command_edit, R.string.command_savetxt, R.string.command_srcview, R.string.command_savehtml, R.string.command_unpack, R.string.openfile_updir}),

		OneOpt.addOne(8201, 
				new int [] {8, 77, 103, 97, 96, OPEN_FILE},
				new int [] {R.drawable.tb008, R.drawable.tb077, R.drawable.tb096, R.drawable.il002, R.drawable.tb096, R.drawable.il005},
				new int [] {R.string.info_about, R.string.openfilemenu_propertyfile, R.string.command_viewtopbook, R.string.action_help, R.string.command_viewtopauthor, R.string.openfile_updir}),
			
		OneOpt.addOne(8202, 
				new int [] {NOCLOSE_MENU | 14, NOCLOSE_MENU | 93, NOCLOSE_MENU | 15, NOCLOSE_MENU | 86, 87, QUICK_ADJUST},
				new int [] {R.drawable.tb014, R.drawable.tb087, R.drawable.tb015, R.drawable.tb086, R.drawable.tb087, R.drawable.il005},
				new int [] {R.string.mainmenu_action_incfont, R.string.command_nextfontface, R.string.mainmenu_action_decfont, R.string.optfont_bold, R.string.command_select_fontface, R.string.openfile_updir}),
			
		OneOpt.addOne(8203, 
				new int [] {NOCLOSE_MENU | 28, NOCLOSE_MENU | 99, NOCLOSE_MENU | 29, NOCLOSE_MENU | 100, NOCLOSE_MENU | 101, QUICK_ADJUST},
				new int [] {R.drawable.il019,  R.drawable.tb095, R.drawable.il020,  R.drawable.tb095,  R.drawable.tb095, R.drawable.il005},
				new int [] {R.string.action_incinterline, R.string.margin_small, R.string.action_decinterline, R.string.margin_normal, R.string.margin_big, R.string.openfile_updir}),
			
		OneOpt.addOne(8204, 
				new int [] {102, 79, 80, 81, 82, QUICK_ADJUST},
				new int [] {R.drawable.tb022e, R.drawable.tb022a, R.drawable.tb022b, R.drawable.tb022c, R.drawable.tb022d, R.drawable.il005},
				new int [] {R.string.command_rotate_system, R.string.command_rotate_0, R.string.command_rotate_90, R.string.command_rotate_180, R.string.command_rotate_270, R.string.openfile_updir}),
		};

		/**
		 * Set by show and cleared by hide and dismiss; isShowMenu reports it.
		 */
		private boolean showMenu = false;
		private MenuAdapter menuAdapter = null;
		private AlReader3Activity act;
		private BrightLayout menuLayout = null;
		private GridView mGrid = null;
		/**
		 * Holds the state of the menu being shown. It starts at the root menu, and activateState
		 * maps 0 to the root.
		 */
		private int activeState = 0;
		/**
		 * Also selects the position-to-item mapping in getItemId, so it must match the value
		 * passed to setNumColumns.
		 */
		private int columnsCount = 3;
		
		/**
		 * Decided once in the constructor. Window size, gravity, column count, item layout and
		 * icon placement all depend on it.
		 */
		private boolean menuUp = false;
		
		TextView separator = null;

		/**
		 * The context is cast to AlReader3Activity, so the dialog can only be created from that
		 * activity. setContentView must run before any findViewById below.
		 */
		public AlCustomMenu2(Context context) {
			super(context, R.style.dialog_menu);
			
			act = (AlReader3Activity)context;

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.quicktune_grid);

			separator = (TextView) findViewById(R.id.separator_menu);
			
			// The top-right layout is used only in action-bar mode, and only while bit 0x2000000
			// of that preference is clear.
			menuUp = APIWrap.getActionBarMode() && (PrefManager.getInt(R.string.keyoptuser_image) & 0x2000000) == 0;
			
			if (menuUp)
				getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			else
				getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			
			if (menuUp) {
				try {
					// If the action bar offset comes back as 0, lp.y is left unchanged. If the
					// call throws, a 3% vertical margin is used instead.
					int per = APIWrap.getActionBarTopRectangle(act);
					if (per != 0) 
						lp.y = per;
				} catch (Exception e) {
					lp.verticalMargin = 0.03f;
				}
				lp.gravity = Gravity.TOP | Gravity.RIGHT;
				lp.width = (int) (270 * AlApp.main_metrics.density);
				// Extra width is 11dp per step of the size preference, counted from at least 1.
				// Example: density 2 and size 3 give 540 + 66 = 606 px, capped at 85% of the
				// shorter screen side (918 px on a 1080-wide screen).
				int r = (int) (Math.max(PrefManager.getInt(R.string.keyoptuser_dialog_size1), 1) * 11 * AlApp.main_metrics.density); 
				lp.width = (int) Math.min(lp.width + r, Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) * 0.85f);
				lp.horizontalMargin = 0.03f;
			} else {
				lp.gravity = Gravity.BOTTOM;

				// Bottom mode only: the separator takes the menu text colour, forced fully opaque.
				separator.setBackgroundColor(0xff000000 | PrefManager.getMenuTextColor());
				separator.setVisibility(View.VISIBLE);
			}
			
			getWindow().setAttributes(lp);

			menuLayout = (BrightLayout) findViewById(R.id.dialog_quicktune);

			mGrid = (GridView) findViewById(R.id.gridview);
			mGrid.setFastScrollEnabled(false);
			mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		          public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		        	  myListItemClick(av, v, position, id);
		              }
		          });

			// Runs before the adapter is set, so getItemId sees the final column count on the
			// first draw.
			changeColumnCount();
						
			setMenuColor();

			activeState = BASE_VISIBLE_STATE;

			setCanceledOnTouchOutside(true);
			
			menuAdapter = new MenuAdapter(AlApp.main_context);
			mGrid.setAdapter(menuAdapter);
			menuAdapter.notifyDataSetChanged();
			
		}
		
		public boolean isShowMenu() {
			return showMenu;
		}
		
		public boolean isMenuUp() {
			return menuUp;
		}

		/**
		 * Top mode always uses one column. Otherwise the grid starts at 3 columns in landscape and
		 * 2 in portrait, then widens by comparing dp width per column with 300.
		 */
		public void changeColumnCount() {
		  if (menuUp)
			  columnsCount = 1;
			else {  
				int w = AlApp.main_metrics.widthPixels;
				int h = AlApp.main_metrics.heightPixels;
	
				columnsCount = w > h ? 3 : 2;
				
				// Examples: 1080 px at density 3 gives 360 dp; 360/2 = 180, so 2 columns stay.
				// 1600 px at density 2 gives 800 dp; 400 moves it to 3, and 266 stops there.
				// Landscape at 960 dp with 3 columns gives 320, which jumps to 6.
				int rw = (int) (w / AlApp.main_metrics.density);
	
				if (rw / columnsCount >= 300) {
					if (columnsCount == 2) {
						columnsCount++;
						if (rw / columnsCount >= 300) {
							columnsCount = 6;
						}
					} else columnsCount = 6;
				}
			}
			
			mGrid.setNumColumns(columnsCount);
		}

		/**
		 * id comes from getItemId, not from the grid position, so it indexes the logical item in
		 * the current menu's arrays.
		 */
		public void myListItemClick(AdapterView av, View view, int position, long id) {

			OneOpt oo = getOpt();
			if (oo != null) {
				int i = oo.action[(int) id];
				boolean noclose = (i & NOCLOSE_MENU) != 0;
				// Clears the NOCLOSE_MENU flag and any other high bits, leaving the bare number.
				// Example: NOCLOSE_MENU | 9 becomes 9.
				i &= 0x00ffffff;
	
				Log.d(TAG, Integer.toString(i) + "/" + Integer.toString((int)id));
	
				if (i < BASE_VISIBLE_STATE) {
	
					act.onCustomCommand(i, 0);
	
					// For no-close actions the dialog stays open, rereads its colours from
					// preferences and redraws the items after the command runs.
					if (noclose) {
						setMenuColor();
						menuAdapter.notifyDataSetChanged();
					} else {
						act.setFullScreen(AlApp.in_fullscreen == 1 ? true : false, false);
						dismiss();
					}
					return;
				} else {
					// A submenu or back entry only switches activeState. The fall-through to
					// applyState then redraws the grid with that menu. If getOpt found nothing,
					// the grid is just redrawn.
					activeState = i;
				}
			} else Log.d(TAG, "options null");

			Log.d(TAG, "applyState");

			applyState();

		}

		@Override
		public void show() {
			Log.d(TAG, "start show");
			super.show();
			Log.d(TAG, "set color");
			setMenuColor();
			applyState();
			showMenu = true;
		}

		public void activateState(int st) {
			Log.d(TAG, Integer.toString(st) + " activateState");
			// A state that is not present in arraySetting makes getOpt return null for the
			// adapter.
			activeState = st == 0 ? BASE_VISIBLE_STATE : st;
			show();
		}

		@Override
		public void hide() {
			Log.d(TAG, "hide");
			showMenu = false;
			super.hide();
		}
		@Override
		public void dismiss() {
			showMenu = false;
			super.dismiss();
			// Runs after closing the dialog, so the activity's full-screen mode is restored from
			// AlApp.in_fullscreen whichever way the dialog was closed.
			act.setFullScreen(AlApp.in_fullscreen == 1 ? true : false, false);
		}

		private void setMenuColor() {

			// Keeps the RGB of the preference colour and sets the alpha to 0xff for the white
			// theme, otherwise 0xf0. Example: 0x123456 becomes 0xf0123456.
			int color = (PrefManager.getMenuBackColor() & 0x00ffffff) |
					(PrefManager.isNeedWhiteTheme() ? 0xff000000 : 0xf0000000);

			menuLayout.setBackgroundColor(color);
	
			// In bottom mode the window background is made transparent, so only the layout's
			// colour shows.
			if (!menuUp)
				getWindow().setBackgroundDrawable(new ColorDrawable(0));

		}

		/**
		 * Linear search for the first menu whose state equals activeState. It returns null when
		 * there is none.
		 */
		private OneOpt getOpt() {

			for (int i = 0; i < arraySetting.length; i++) {
				if (arraySetting[i].state == activeState) {
					return arraySetting[i];
				}
			}
			
			return null;

		}

		private void applyState() {
			// The adapter reads activeState on every call, so a data-changed notice is all it
			// takes to switch menus.
			menuAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			switch (keyCode) {
			// Both MENU and BACK close the whole dialog at once, even from a submenu. They do not
			// step back to the parent menu.
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
				dismiss();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
			}

		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {

			switch (keyCode) {
			// The matching key-up events are consumed too, so they get no default handling after
			// the dialog has closed.
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:
				return super.onKeyUp(keyCode, event);
			}

		}

		static class MenuHolder {
			public TextView text;
		}

		public class MenuAdapter extends BaseAdapter {

			private LayoutInflater mInflater;

			public MenuAdapter(Context context) {
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			/**
			 * In top mode each submenu shows 5 rows. With one column, positions 0 to 4 map to
			 * items 0, 2, 1, 3 and 4, so item 5, the back entry, is left out. The root menu and
			 * the bottom grid show all 6.
			 */
			public int getCount() {
				if (menuUp && activeState != AlCustomMenu2.BASE_VISIBLE_STATE)
					return 5;
					else
				return 6;
			}

			/**
			 * Returns the whole current menu entry for every position. getView indexes into it
			 * with getItemId.
			 */
			public Object getItem(int position) {
				return getOpt();
			}

			// maps a grid position to the item index for the current column layout
			public long getItemId(int position) {
				// With 3 columns the two grid rows show items 0, 1, 4 and 2, 3, 5, so item 4 lands
				// at the top right. With 6 or 1 columns items 1 and 2 swap places. With 2 columns
				// positions map straight to items.
				if (columnsCount == 3) {
					switch (position) {
					case 0:
						return 0;
					case 1:
						return 1;
					case 2:
						return 4;
					case 3:
						return 2;
					case 4:
						return 3;
					case 5:
						return 5;
					default:
						break;
					}
				} else if (columnsCount == 6 || columnsCount == 1) {
					switch (position) {
					case 0:
						return 0;
					case 1:
						return 2;
					case 2:
						return 1;
					case 3:
						return 3;
					case 4:
						return 4;
					case 5:
						return 5;
					default:
						break;
					}
				}
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				MenuHolder holder;
				// Recycled views come from this same adapter, and menuUp never changes, so the
				// holder always wraps the right layout.
				if (convertView == null) {
					if (menuUp)
						convertView = mInflater.inflate(R.layout.quicktune_itemaction, null, true);
					else
					    convertView = mInflater.inflate(R.layout.quicktune_itemgrid, null, true);

					holder = new MenuHolder();
					holder.text = (TextView) convertView.findViewById(R.id.image_t1);
					convertView.setTag(holder);
				} else {
					holder = (MenuHolder) convertView.getTag();
				}

				OneOpt oo = (OneOpt) getItem(position);
				int item = (int) getItemId(position);
				holder.text.setText(AlApp.main_resource.getString(oo.caption[item]));
				Drawable dw = AlApp.main_resource.getDrawable(oo.picture[item]);

				holder.text.setTextColor(0xff000000 | PrefManager.getMenuTextColor());
				
				if (PrefManager.isThemeInverse(false) && !menuUp) {
					holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
				}

				// The icon sits to the left in the top list and above the text in the grid. The
				// filter below uses the same slot, because getCompoundDrawables returns left, top,
				// right, bottom.
				if (menuUp)
				   holder.text.setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
				else 
					holder.text.setCompoundDrawablesWithIntrinsicBounds(null, dw, null, null);
					
				if (menuUp)
				   APIWrap.setFilterCustomMenu(holder.text.getCompoundDrawables()[0]);
				else
					APIWrap.setFilterCustomMenu(holder.text.getCompoundDrawables()[1]);
				
				if (AlApp.isDevice0() != 0) {
					holder.text.setDrawingCacheBackgroundColor(Color.WHITE);
					holder.text.setDrawingCacheEnabled(true);
				}
				
				if (menuUp && APIWrap.isShowAllMenuPoint()) {
					int o = Math.max(PrefManager.getInt(R.string.keyoptuser_dialog_size1), 1);
					// Text size is 17dp plus the size preference, taken as at least 1. Example: 3
					// gives 20dp.
					holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 + o);
				}

				return convertView;
			}

		}

	}
