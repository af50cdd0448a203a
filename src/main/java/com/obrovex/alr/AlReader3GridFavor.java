/*
 * Shows the saved favorites as a grid or list of book cards and returns the chosen file name to
 * the caller. Data is loaded only when the starting intent carries LAST set to true: readIntent
 * then calls init_list to open a favorites cursor, reads the cover, shelf and column preferences,
 * and lays out the grid. FileAdapter turns cursor rows into OneFileItem objects on demand and
 * sizes each card from cover dimensions and font metrics; with a shelf background it pads the last
 * row with empty cells. Tapping an item, or picking a file on the properties screen, ends with
 * setResult and finish. Context-menu deletes and finished menu tasks rebuild the list, and onPause
 * writes the column and shelf choices back into one preference bit field.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.TextPaint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obteVo.TitleView;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.io.File;

/**
 * As the OnTaskCompleteListener given to AsyncTaskManager, the activity gets onTaskComplete when a
 * menu task ends, and it reacts only by rebuilding the list from a fresh cursor.
 */
public class AlReader3GridFavor extends Activity implements OnTaskCompleteListener {
	
	/**
	 * Request code for the properties screen started from the context menu; onActivityResult
	 * matches on it before forwarding a chosen file.
	 */
	public static final int REQUEST_FILEPROPERTY = 1;
	
	private FileAdapter fileAdapter = null;
	/**
	 * Favorites cursor shared by init_list and every FileAdapter call; the adapter moves its
	 * position on each read, and it is closed before it is replaced and in onDestroy.
	 */
	private Cursor mCursor;
	private AsyncTaskManager mAsyncTaskManager;
	
	private static final int CM_DELETE_ID = 1;
    private static final int CM_PROPERTY_ID = 2;
    
	private BaseGridView mGrid = null;
	/**
	 * Column mode: 0 is auto-fit at normal width, 1 and 2 are fixed column counts, 3 is auto-fit
	 * at wide width; it is stored in bits 12 and 13 of the custom2 preference.
	 */
	private int numCol = 0;
	/**
	 * Stored inverted as bit 0x4000 of the same preference, so a cleared bit means the shelf is
	 * shown.
	 */
	private boolean showShelf = false;
	/**
	 * Shelf background, null when the shelf is off; a non-null value turns on row padding in
	 * getCount and shelf backgrounds, and turns off separators and card margins.
	 */
	private Drawable mBack = null;
	/**
	 * Card divider mode; every use is paired with mBack == null, so it only matters when the shelf
	 * is off.
	 */
	private boolean mDevider = false;
	/**
	 * Minimum row heights for single-column list mode: cover height plus a rounded 6dp, full for
	 * cover-capable formats and normal for the rest.
	 */
	private int normalLayerHeight = 0;
	
	private int fullLayerHeight = 0;
	
    /**
     * Image widths passed to setLayoutHeight: full when covers are shown, normal otherwise.
     */
    private int normalImageWidth = 0;
    
    private int fullImageWidth = 0;

    /**
     * Options menu kept from onCreateOptionsMenu so check marks and visibility can be changed
     * later; null until the menu has been created.
     */
    Menu mMenu0 = null;

    /**
     * Set from the cover preference in readIntent; together with OneFileItem.isCover it decides
     * whether a real cover load is requested.
     */
    private boolean useCover = false;
    
	@Override
	protected void onStart() {
    	super.onStart();
    	
    	// The same intent object is read on every start, but readIntent strips LAST after use, so
    	// returning from the properties screen neither reloads the list nor resets settings.
    	readIntent(getIntent());
	}

	@Override
	public void onPause() {
		
		// Packs the view choices into bits 12 to 14: the mask clears all three bits, numCol fills
		// bits 12 and 13, and 0x4000 marks the shelf off. For numCol 2 with no shelf this gives
		// 0x2000 | 0x4000 = 0x6000, which readIntent decodes back to 2 columns and no shelf.
		int v = PrefManager.getInt(R.string.keyoptuser_custom2);
		v &= (~0x7000);
		v |= (numCol << 12);
		
		if (!showShelf) v |= 0x4000;
		PrefManager.setInt(R.string.keyoptuser_custom2, v);
		
		PrefManager.write_all();
		
		super.onPause();
		System.gc();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
    	// An intent delivered to a running instance goes through the same LAST check, so a new
    	// request reloads the list and reapplies the preferences.
    	readIntent(intent);
	}	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is applied before super.onCreate and before the layout is inflated, so the
    	// views pick it up.
    	APIWrap.setWhiteTheme(this);
    	
        super.onCreate(savedInstanceState);
        
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfilegrid, true);
		
		mGrid = (BaseGridView) findViewById(R.id.gridview);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				myListItemClick(parent, view, position, id);
			}
		});
		
    	mAsyncTaskManager = new AsyncTaskManager(this, this);
    	
        // Passes the object the previous instance kept across a configuration change to the task
        // manager, so that manager can take over a task started before the change.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
        
        // The menu opens on long press, and also through onKeyUp when D-pad left or right is used
        // on non-touch devices.
        registerForContextMenu(mGrid);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// menuInfo is null when openContextMenu opened the menu from the key handler, so the
		// grid's selected position is used instead of a pressed one.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		OneFileItem or = (OneFileItem) mGrid.getItemAtPosition((info == null)?mGrid.getSelectedItemPosition():info.position);
		
		// A null item is a padding cell or an invalid position; the event is consumed without any
		// action.
		if (or == null) return true;
		
		if (item.getItemId() == CM_DELETE_ID) {
			
			// The row id from cursor column 0 names the favorite for the store. A false result
			// only shows a toast, and the list is reloaded in either case.
			long id = fileAdapter.getItemId((info == null)?mGrid.getSelectedItemPosition():info.position);
				
			if (!AlApp.getMainFavor().FavordelDeletedNum(id)) {
				Toast toast0 = Toast.makeText(this, AlApp.main_resource.getString(R.string.error_deletefile), Toast.LENGTH_SHORT);
				toast0.show();
			}
			
			// init_list reopens the cursor and finishes the activity if the delete left the list
			// empty.
			init_list();
			
			return true;
		} else if (item.getItemId() == CM_PROPERTY_ID) {
			// The properties screen gets the file name under LAST plus the NF flag; its answer
			// comes back through onActivityResult.
			Intent myIntent = new Intent(this, AlReader3Properties.class);			
			myIntent.putExtra("LAST", ((OneFileItem) fileAdapter.getItem((info == null)?mGrid.getSelectedItemPosition():info.position)).fname);
			myIntent.putExtra("NF", true);
			startActivityForResult(myIntent, REQUEST_FILEPROPERTY);
			return true;
		} else return super.onContextItemSelected (item);
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int position = 0;
		
		if (menuInfo != null) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			position = info.position;
		} else {
			position = mGrid.getSelectedItemPosition();
		}
		
		// -1 means nothing is selected, so no menu is built; padding cells are caught by the null
		// check below.
		if (position == -1) return;
		
		OneFileItem or = (OneFileItem) mGrid.getItemAtPosition(position);
		
		if (or == null) return;
		
		menu.setHeaderTitle(R.string.contextmenu_title);
		menu.add(Menu.NONE, CM_PROPERTY_ID, Menu.NONE, AlApp.main_resource.getString(R.string.openfilemenu_propertyfile));
        menu.add(Menu.NONE, CM_DELETE_ID, Menu.NONE, AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
	}
	
    /**
     * Swaps in a fresh cursor and a new adapter; an empty favorites list closes the activity at
     * once.
     */
    private void init_list() {
    	
		// The old cursor is closed before it is replaced.
		if (mCursor != null) mCursor.close();
		mCursor = AlApp.getMainFavor().getFavorCursor(false);
		
		mCursor.moveToFirst();

		fileAdapter = new FileAdapter(this);
		mGrid.setAdapter(fileAdapter);
		fileAdapter.notifyDataSetChanged();
		
		if (fileAdapter.getCount() == 0) {
			finish();
		}
    }
    
    /**
     * One favorite row built from cursor values; the constructor works out the display strings and
     * whether the format can hold a cover, and it calls AlApp.main_DB for info0, so every getItem
     * call does this work again.
     */
    public class OneFileItem {
		public int id = 0;
		public String fname = null;
		public String pname = null;
		public boolean isCover = false;
		public long tm = 0;
		public String info0 = null;
		public String info1 = null;
		public String info3 = null;
		/**
		 * Set from the stored timestamp in the device's current time zone to format info1.
		 */
		private Time myTime = new Time(Time.getCurrentTimezone());
		
		public OneFileItem(int id_, String fname_, String pname_, long tm_) {
			
			id = id_;
			fname = fname_;
			pname = pname_;
			tm = tm_;
			info3 = fname_;
			
			info0 = AlApp.main_DB.getLastTimeFile(fname);
			
			String a = AlReader3GridOpenFile.getFileSufix(fname);
			
			a = a.toLowerCase();
			
			// A colon after the first character splits the name into a container path and an entry
			// inside it. The type shown in info1 then comes from the container's suffix, while the
			// cover check below still uses the suffix of the full name.
			String nfname = (fname.indexOf(':') > 0) ? fname.substring(0, fname.indexOf(':')) : fname;
			
			String b = (fname.indexOf(':') > 0) ? AlReader3GridOpenFile.getFileSufix(nfname).toLowerCase() : a;
			
			myTime.set(tm_);
			
			// Time.month counts from zero, hence the +1, so the first month prints as 01.
			info1 = String.format("%s, %04d-%02d-%02d %02d:%02d", b, myTime.year, myTime.month + 1, myTime.monthDay, myTime.hour, myTime.minute);
			
			isCover = false;

			// Only these formats, compared case-insensitively, can carry a cover; all other
			// formats get a generic icon in getView.
			if      ("FB2".equalsIgnoreCase(a)) isCover = true;
			else if ("FB3".equalsIgnoreCase(a)) isCover = true;
			else if ("FBZ".equalsIgnoreCase(a)) isCover = true;
			else if ("EPUB".equalsIgnoreCase(a)) isCover = true;
			else if ("PRC".equalsIgnoreCase(a)) isCover = true;
			else if ("PDB".equalsIgnoreCase(a)) isCover = true;
			else if ("MOBI".equalsIgnoreCase(a)) isCover = true;
			else if ("AZW".equalsIgnoreCase(a)) isCover = true;
			else if ("AZW3".equalsIgnoreCase(a)) isCover = true;
			else if ("ZIP".equalsIgnoreCase(a)) {
				// A ZIP counts only when its lowercased name shows it wraps FB2 or FB3.
				if (fname.toLowerCase().endsWith(".fb2.zip")) isCover = true;
				else if (fname.toLowerCase().endsWith(".fb3.zip")) isCover = true;
			}
		}
	}
    
    /**
     * Adapter that reads straight from mCursor: each getView builds a fresh OneFileItem through
     * getItem, sizes the card with setLayoutHeight, then fills it or blanks it.
     */
    public class FileAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        
        /**
         * Cursor row count, refreshed in getCount; getItem and getItemId treat any position at or
         * above it as padding, so they depend on getCount having run first.
         */
        private int realCount;
        
        /**
         * Pixel sizes measured on the first grid-cell layout; a zero addonIamgeHeight is how
         * setLayoutHeight knows it still has to measure.
         */
        private int addonIamgeHeight = 0;
        private int addonTextHeight = 0;        
        private int largeTextHeight = 0;
        private int smallTextHeight = 0;

        public FileAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
        	
        	int n1 = mGrid.getNumColumnsCompat();
        	
        	realCount = mCursor.getCount();
        	
        	// with a shelf background the last row is padded with empty cells
        	if (mBack != null) {
        		// Example: 7 favorites in 3 columns leave 7 % 3 = 1, so 7 + 3 - 1 = 9 cells are
        		// reported and the last two are drawn as empty shelf spaces.
        		int a = realCount % n1;
        		
        		if (a != 0) return realCount + n1 - a;
        	}
        	
            return realCount;
        }

        public Object getItem(int position) {
        	// Padding cells have no row; the null result makes getView draw an empty cell, and the
        	// click and menu handlers ignore it.
        	if (position >= realCount) return null; 
        	
        	// Moves the shared cursor; columns 0 to 3 are the id, file name, display name and
        	// timestamp, in the order the constructor takes them.
        	mCursor.moveToPosition(position);
        	
			return new OneFileItem (
					mCursor.getInt(0),
					mCursor.getString(1),
					mCursor.getString(2),
					mCursor.getLong(3)
			);
        }

        public long getItemId(int position) {
        	// -1 for padding cells.
        	if (position >= realCount) return -1; 
        	
        	mCursor.moveToPosition(position);
        	
            return mCursor.getInt(0);
        }
        
        /**
         * Sets the image width to w and then the card height, in one of two modes: list rows when
         * there is one column and no shelf, fixed-shape cards otherwise.
         */
        private void setLayoutHeight(AlReader3GridOpenFile.ViewHolder holder, int w, boolean bNormal, int col, boolean isCover) {
    		LinearLayout.LayoutParams layoutImageParam = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
    		layoutImageParam.width = w;
    		holder.imageView.setLayoutParams(layoutImageParam);      
    		
    		// In list mode the height follows the content, with a floor from the layer heights,
    		// and the title gets two lines.
    		if (mBack == null && mGrid.getNumColumnsCompat() == 1) {
        			
	    		holder.textMain.setMaxLines(2);
	    		holder.linearLayout.setMinimumHeight(isCover ? fullLayerHeight : normalLayerHeight);
	    		
	    		LinearLayout.LayoutParams layoutAllParam = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();
	    		layoutAllParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    		
	    		holder.linearLayout.setLayoutParams(layoutAllParam);
	    		
    		} else {
	    		if (addonIamgeHeight == 0) {
	    			// Both paddings are a rounded 3dp doubled: at density 2, (int)(6.5) = 6, which
	    			// doubles to 12 px.
	    			addonIamgeHeight = (int)(AlApp.main_metrics.density * 3 + 0.5f);
	    			addonIamgeHeight *= 2;
	    			
	    			addonTextHeight = (int)(AlApp.main_metrics.density * 3 + 0.5f);
	    			addonTextHeight *= 2;
	    			
    				// The title size is 22 dip plus the user offset, never below 5; its line
    				// height (bottom - top + leading, rounded) becomes largeTextHeight. The
    				// secondary lines use 15 plus their own offset in the same way. These sizes
    				// are also set on this holder's views.
    				int fsst = 22 + PrefManager.getInt(R.string.keyoptuser_dialog_size0);
    				if (fsst < 5) fsst = 5;

    				holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsst);

    				TextPaint paint = holder.textMain.getPaint();
    				Paint.FontMetrics fontMetricsInt = new Paint.FontMetrics();
    				paint.getFontMetrics(fontMetricsInt);
    				
        			int heightFont = (int)(fontMetricsInt.bottom - fontMetricsInt.top + 
        					fontMetricsInt.leading + 0.5f);
    	    		
    				largeTextHeight += heightFont;
    				
    				fsst = 15 + PrefManager.getInt(R.string.keyoptuser_dialog_size1);
    				if (fsst < 5) fsst = 5;

    				holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsst);		
    				paint = holder.textLastTime.getPaint();
    				paint.getFontMetrics(fontMetricsInt);

    	            heightFont = (int)(fontMetricsInt.bottom - fontMetricsInt.top + 
    					fontMetricsInt.leading + 0.5f);
    	            
    	            smallTextHeight = heightFont;
	    		}
	    		
	    		LinearLayout.LayoutParams layoutAllParam = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();
	    		if (bNormal) {
	    			// Normal cards are 1.5 times the width plus padding: w = 100 with padding 12
	    			// gives 100 + 50 + 12 = 162. The other shape is w plus twice the padding.
	    			layoutAllParam.height = w + (w >> 1) + addonIamgeHeight;
	    		} else { 
					layoutAllParam.height = w + addonIamgeHeight * 2;
				}

	    		// The card grows if a title line, col secondary lines and the text padding would
	    		// not fit.
	    		int maw = addonTextHeight + largeTextHeight + smallTextHeight*col;
	    		
	    		if (maw > layoutAllParam.height) {
	    			layoutAllParam.height = maw;
	    		}
	    		
    			int maxLines = (int)((1.0f * layoutAllParam.height - smallTextHeight * col - addonTextHeight) / (largeTextHeight * 0.95f));
    			holder.textMain.setMaxLines(maxLines);
    			
	    		// Adds 4dp in card-divider mode without a shelf and 1dp otherwise; the compound
	    		// assignment truncates the float sum, so at density 1.5 this adds 6 px or 1 px.
	    		layoutAllParam.height += (mBack == null && mDevider? 4 : 1)*AlApp.main_metrics.density;
	    	    holder.linearLayout.setLayoutParams(layoutAllParam);
    		}
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
           // A ViewHolder keeps references to children views to avoid unneccessary calls
           // to findViewById() on each row.
            AlReader3GridOpenFile.ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.openfile_itemgrid, null, true);

                holder = new AlReader3GridOpenFile.ViewHolder();
                holder.layoutBack = (LinearLayout) convertView.findViewById(R.id.layoutBack);
                holder.textMain = (TitleView) convertView.findViewById(R.id.textFileList0);
                holder.textLastTime = (TextView) convertView.findViewById(R.id.textFileList1);
                holder.textType = (TextView) convertView.findViewById(R.id.textFileList2);
                holder.textDescription0 = (TextView) convertView.findViewById(R.id.textFileList3);
                holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout3);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageFileList);
                holder.separator = (TextView) convertView.findViewById(R.id.textSeparator);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (AlReader3GridOpenFile.ViewHolder) convertView.getTag();
            }

            APIWrap.setFilterImageView(holder.imageView);

        	// Null for padding positions.
        	OneFileItem or = (OneFileItem) getItem(position);
        	
        	// Every cell is laid out as a normal-shape card with two secondary lines; only the
        	// list-mode minimum height depends on the item's cover capability.
        	setLayoutHeight(holder, 
        			useCover ? fullImageWidth : normalImageWidth, 
        					true, 2, or != null ? or.isCover : false);
        	
        	// The separator shows only in the plain list look, with neither a shelf nor cards.
        	holder.separator.setVisibility((mBack == null && !mDevider ? View.VISIBLE : View.GONE));
        	
        	// Card mode gets 4dp side margins and 2dp top and bottom margins, all other modes
        	// none; if the params are not margin params, the cast throws, the exception is
        	// swallowed, and the margins stay as they were.
        	try {
		    	ViewGroup.LayoutParams laBack = holder.layoutBack.getLayoutParams();
		    	
		    	if (laBack != null) {
			    	if (mBack == null && mDevider) {
			     		ViewGroup.MarginLayoutParams llt = (ViewGroup.MarginLayoutParams) laBack;
			     		
			     		llt.setMargins(
			     			(int)(4 * AlApp.main_metrics.density + 0.5f),
			     			(int)(2 * AlApp.main_metrics.density + 0.5f),
			     			(int)(4 * AlApp.main_metrics.density + 0.5f),
			     			(int)(2 * AlApp.main_metrics.density + 0.5f) 
			     		);
			     	} else {
			     		ViewGroup.MarginLayoutParams llt = (ViewGroup.MarginLayoutParams) laBack;
			     		llt.setMargins(0, 0, 0, 0);
			     	}
			    	 
			    	holder.layoutBack.setLayoutParams(laBack);
		    	}
        	} catch (Exception e) {}
			   	   
		    // Padding cell: every text, the image and its tag are cleared so a recycled view shows
		    // nothing of a previous book, but the background is still set so the shelf row
		    // continues.
		    if (or == null) {
		    	holder.textMain.setText(null);
		    	holder.textType.setText(null);
		    	holder.textLastTime.setText(null);
			    holder.textDescription0.setText(null);
			    
			    holder.imageView.setImageBitmap(null);
			    
			    if (mBack != null) {
			    	holder.layoutBack.setBackgroundDrawable(mBack);
			    } else {
			    	holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());
			    }
			    
			    holder.imageView.setTag(null);
      
			    return convertView;
		    }
		    
		    boolean have_cover = false;
		    
			int size = 0;	    		
			long last = 0;
			
			// A real cover is requested only when covers are on and the format can hold one.
			if (or.isCover && useCover) {
				have_cover = true;
			}
			
    		// File checks use the container path before any colon; size and last stay 0 when the
    		// file is missing.
    		String ss = (or.fname.indexOf(':') != -1) ? or.fname.substring(0, or.fname.indexOf(':')) : or.fname;
    		
    		File ff = new File(ss);
    		
    		if (ff != null) {
		    	if (ff.exists()) {
		    		size = (int)ff.length();
		    		last = ff.lastModified();
		    	}
    		}

    		// The full-name line is hidden when the display name is the tail of the path.
    		if (or.fname.endsWith(or.pname)) {
			    holder.textDescription0.setVisibility(View.GONE);
		    } else {
			    holder.textDescription0.setVisibility(View.VISIBLE);
			    holder.textDescription0.setText(or.info3);
		    }
		    
		    // Missing files get il002 in both branches and existing files without a cover get
		    // il003; the image tag holds the file name only while a CoverManager load is
		    // requested, so a recycled view drops any earlier name.
		    if (have_cover) {
		    	if (ff.exists()) {
		    		holder.imageView.setTag(or.fname);
		    		CoverManager.INSTANCE.loadBitmap(or.fname, holder, size, last, 0, true);
		    	} else {
		    		holder.imageView.setTag(null);
				    holder.imageView.setImageResource(R.drawable.il002);
		    	}
		    } else {
		    	holder.imageView.setTag(null);
			    if (ff.exists()) {
			    	holder.imageView.setImageResource(R.drawable.il003);
			    } else {
			    	holder.imageView.setImageResource(R.drawable.il002);
			    }
		    }
          
		    holder.textMain.setText(or.pname);
		    holder.textLastTime.setText(or.info0);
		    holder.textType.setText(or.info1);
		    
		    // A zero offset keeps the size from the layout or from setLayoutHeight's measuring; a
		    // nonzero offset applies the same 22 and 15 bases and the floor of 5 used there.
		    int fsst = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
		    	
		    if (fsst != 0) {
		    	fsst = 22 + fsst;
		    	if (fsst < 5) fsst = 5;
		    	holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsst);
		    }
		    
		    fsst = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
	    	
		    if (fsst != 0) {
		    	fsst = 15 + fsst;
		    	if (fsst < 5) fsst = 5;
		    	holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsst);
		    	holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsst);
		    	holder.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsst);		    	
		    }
		    
		    // Width setting in percent: 90 leaves the horizontal scale alone, and any other value,
		    // for example 80, scales the text to 0.8.
		    int wstw = PrefManager.getInt(R.string.keyoptuser_dialog_width);
	    	
		    if (wstw != 90) {
		    	float fw1 = 1;
		    	
		    	fw1 = wstw;
		    	fw1 /= 100;
		    	
		    	holder.textMain.setTextScaleX(fw1);
		    	holder.textLastTime.setTextScaleX(fw1);
		    	holder.textType.setTextScaleX(fw1);
		    	holder.textDescription0.setTextScaleX(fw1);		    	
		    }
		    
		    if (mBack != null) {
		    	holder.layoutBack.setBackgroundDrawable(mBack);
		    } else {
		    	holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());
		    }
             
            return convertView;
        }
    }
    
    /**
     * Only an intent with LAST set to true loads the list and applies the preferences; an
     * exception while reading the extras is printed and leaves nothing loaded.
     */
    private void readIntent(Intent intent) {
    	boolean last = false;
    	
    	try {
    		if (intent != null) {
    			Bundle bb = intent.getExtras();
    			Boolean a = null;
    			if (bb != null) a = bb.getBoolean("LAST");
    			if (a != null && a) {
    				last = true;
    				
    				init_list();
    			}
    			// Removing LAST makes later onStart calls with this same intent skip the reload.
    			intent.removeExtra("LAST");
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	if (last) {
			int cover = PrefManager.isCoverShow(); 
			
			// Cover preference: 0 hides covers, and 1 to 3 show them with a placeholder chosen by
			// device type; any other value leaves useCover unchanged.
			switch (cover) {
				case 0 : useCover = false; CoverManager.INSTANCE.setPlaceholder(R.drawable.il003, false); break;
				case 1 : useCover = true; CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc2 : R.drawable.bc1, true); break;
				case 2 : useCover = true; CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc3 : R.drawable.bc2, true); break;
				case 3 : useCover = true; CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc4 : R.drawable.bc3, true); break;				
			}
			
			// Adds a rounded 6dp to the cover heights, for example 12 px at density 2.
			normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int)(6 * AlApp.main_metrics.density + 0.5f);
	        fullLayerHeight = AlApp.ourInstance.getCoverHeightFull() + (int)(6 * AlApp.main_metrics.density + 0.5f);
	        
	        normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
	        fullImageWidth = AlApp.ourInstance.getCoverWidthFull();
			
			 // Decodes the bits onPause wrote; a white theme forces the shelf off, and a non-touch
			 // device forces a single column.
			 showShelf = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x4000) == 0;
	    	    
	   	     if (PrefManager.isNeedWhiteTheme()) showShelf = false;
	    	    
			 numCol = (PrefManager.getInt(R.string.keyoptuser_custom2) >> 12) & 0x03;
			 
			 if (!AlApp.is_touch) numCol = 1;
			 
			 // Both calls also refresh the menu check marks.
			 reloadBack();
			 setColumnCount();
		}
    }
        
    /**
     * When the shelf is on, tries a user nine-patch, bookshelf.9.png, under the main catalog
     * folder and accepts it only with a nine-patch chunk that has paddings. A missing file, a
     * failed decode or an exception falls back to sb_white or sb_black depending on the inverse
     * theme.
     */
    private void reloadBack() {
    	mBack = null;
    	
    	if (showShelf) {
	    	File fb = new File(PrefManager.getString(R.string.keymain_catalog)+"AlReader/bookshelf.9.png");
			
			try {
				if (fb.exists() && fb.canRead()) {
		 			Bitmap bb = BitmapFactory.decodeFile(fb.getAbsolutePath());
		 			
		 			if (bb != null) {
		 				byte[] d = bb.getNinePatchChunk();
		 				if (d != null) {
					 		NinePathChunk chunk = NinePathChunk.deserialize(d);
					 		Rect t = chunk.mPaddings;
					 		if (chunk != null && t != null) { 
					 			mBack = new NinePatchDrawable(AlApp.main_resource, bb, d, chunk.mPaddings, null);
					 		}
		 				}
		 			}
				}
			} catch (Exception e) {
				mBack = null;
			}
			
			if (mBack == null) mBack = AlApp.main_resource.getDrawable(PrefManager.isThemeInverse(false)?R.drawable.sb_white:R.drawable.sb_black);
    	} else {
    		// mDevider is refreshed only on this branch, since it is ignored while mBack is set.
    		mDevider = PrefManager.isCardUI();
    	}
    	
    	setCheckedMenu();
    	
    	// Redraws the existing cells so the new background, padding count and margins show.
    	mGrid.invalidateViews();
    }
    
    /**
     * Items 0 to 3 of the first menu item's submenu are the column modes in numCol order, and item
     * 4 is the shelf toggle, so this depends on the favormenu layout.
     */
    private void setCheckedMenu() {
    	if (mMenu0 != null) {
    		SubMenu a = mMenu0.getItem(0).getSubMenu();
    		if (a != null) {  			
	    		switch (numCol) {
		    		case 0 : a.getItem(0).setChecked(true); break;
		    		case 1 : a.getItem(1).setChecked(true); break;
		    		case 2 : a.getItem(2).setChecked(true); break;
		    		case 3 : a.getItem(3).setChecked(true); break;
	    		}
    			a.getItem(4).setChecked(showShelf);	
    		}
    	}
    }
    
    /**
     * Non-touch devices get one column whatever numCol holds; the auto modes set a column width
     * from the preferences before switching to AUTO_FIT.
     */
    private void setColumnCount() {
        if (! AlApp.is_touch) {
    		mGrid.setNumColumns(1);
    		setCheckedMenu();
    		
    		return;
        }
        
    	switch (numCol) {
    		case 0 : 
    			mGrid.setColumnWidth(PrefManager.getAutoNormalWidthGrid());
    			mGrid.setNumColumns(BaseGridView.AUTO_FIT);
    			break;
    		
    		case 1 : 
    			mGrid.setNumColumns(1);
    			break;
    			
    		case 2 : 
    			mGrid.setNumColumns(2);
    			break;
    			
    		case 3 : 
    			mGrid.setColumnWidth(PrefManager.getAutoWideWidthGrid());
    			mGrid.setNumColumns(BaseGridView.AUTO_FIT);
    			break;
    	}
    	
    	setCheckedMenu();
    }

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the cursor that init_list opened.
		if (mCursor != null) mCursor.close();
		super.onDestroy();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favormenu, menu);
        
        mMenu0 = menu;
        setCustomVisibleMenu();
        
        APIWrap.setMenuColor(this, menu, false);
        
        return true;
    }
	
	private void setCustomVisibleMenu() {
        if (mMenu0 == null) return;

        // Column and shelf choices are hidden on non-touch devices, where readIntent forces a
        // single column.
        if (! AlApp.is_touch) {
        	mMenu0.getItem(0).setVisible(false);
        }
        
    	// The shelf toggle is hidden under the white theme, because readIntent forces showShelf
    	// off there; a menu without that item is tolerated by the empty catch.
    	if (PrefManager.isNeedWhiteTheme()) {
    		try {
    			mMenu0.getItem(0).getSubMenu().getItem(4).setVisible(false);
	        } catch (Exception e) {
	        	
	        }
    	}
    	
    	setCheckedMenu();
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	
        	case R.id.mainmenu_open_file:
        		// Result code 1 with no data; the caller decides what happens next.
        		setResult(1);
        		 
        		finish();
                return true;
        
            case R.id.recentmenu_removedeleted:
        		// Tasks 32 and 31 run through the task manager, and onTaskComplete reloads the
        		// list when they finish.
        		mAsyncTaskManager.setupTask(new Task(32), null);
            	return true;
            	
            case R.id.library_column_auto : 
    			// Column and shelf changes are written to preferences only in onPause.
    			numCol = 0;
    			setColumnCount();
    			return true;

                case R.id.library_column_1 : 
    			numCol = 1;
    			setColumnCount();
    			return true;

                case R.id.library_column_2 : 
    			numCol = 2;
    			setColumnCount();
    			return true;

                case R.id.library_column_autowide : 
    			numCol = 3;
    			setColumnCount();
    			return true;
    			
            case R.id.library_shelf : 
            	showShelf = !showShelf;
            	reloadBack();
            	
            	return true;
            	
            case R.id.bookmark_deletedall : 
        		mAsyncTaskManager.setupTask(new Task(31), null);
            	
            	return true;
        }

        return false;
    }
    

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only an OK result carrying a FILE extra is forwarded, and it is then returned to this
		// activity's caller.
		if (requestCode == REQUEST_FILEPROPERTY) {
			if (resultCode == Activity.RESULT_OK) {
				String s = null;
				
				if (data != null) s = data.getExtras().getString("FILE");
					
				if (s != null) loadFile(s);
			}
			
		}
	}

    /**
     * Returns the file name under FILE with RESULT_OK and closes the activity.
     */
    private void loadFile(String fName) {
    	Intent mIntent = new Intent();
    	mIntent.putExtra("FILE", fName);
    	setResult(RESULT_OK, mIntent);
    	finish();
    }
    
    public void myListItemClick(AdapterView parent, View v, int pos, long id) {
        
    	// Padding cells give null and are ignored.
    	OneFileItem or = (OneFileItem) fileAdapter.getItem(pos);

    	if (or != null) {
    		loadFile(or.fname);
    	}
    }

	@Override
	public void onTaskComplete(Task task) {
		init_list();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		APIWrap.setOnResume(this, true);
		
		setCustomVisibleMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// On non-touch devices left and right are consumed on press and open the context menu on
		// release, giving keyboard access to properties and delete for the selected cell.
		if (! AlApp.is_touch) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_LEFT:
					return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (! AlApp.is_touch) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_LEFT:
					openContextMenu(mGrid);
					return true;
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}
}
