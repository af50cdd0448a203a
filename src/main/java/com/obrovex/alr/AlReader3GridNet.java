/*
 * Lets the user browse network libraries in a grid with three views: the root list of saved
 * libraries, the contents of an opened library, and a list of downloaded files. The integer state
 * decides which of these FileAdapter renders. Every navigation step changes state or the static
 * arrHistory stack and then calls init_list. init_list either builds the adapter at once or starts
 * Task 45 through AsyncTaskManager and builds the adapter later in onTaskComplete. Saved libraries
 * live in arrLib, which is read from the favourites store and written back in onPause. Picking a
 * file ends the activity and returns its path in the "FILE" extra.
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
import android.net.Uri;
import android.os.Bundle;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obteVo.TitleView;
import com.obrovex.util.APIWrap;
import com.obrovex.util.abs_utilites;
import com.reader.implement.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements OnTaskCompleteListener so that every Task started through mAsyncTaskManager reports
 * back to onTaskComplete, which branches on the task's mState.
 */
public class AlReader3GridNet extends Activity implements OnTaskCompleteListener {

	/**
	 * Ids for showDialog and onCreateDialog. Callers run removeDialog before showDialog, so each
	 * dialog is built again and reads the current activeItem instead of a cached copy.
	 */
	static final int IDD_ADDLIB = 1;
	static final int IDD_EDITLIB = 2;
	static final int IDD_DELETELIB = 3;
	static final int IDD_ERRORCONNECT = 4;
	static final int IDD_SEARCH = 5;
	static final int IDD_RENAMEOPDS = 6;
	static final int IDD_RENAMEBOOKMARK = 7;

    /**
     * Context-menu ids compared in onContextItemSelected. All values from here down to CM_DOWNLOAD
     * are distinct from one another, and a new id must keep them that way.
     */
    private static final int CM_PROPERTY_ID  = 1;
    private static final int CM_DELETE_ID = 2;
    private static final int CM_EXITLIBRARY = 3;
    private static final int CM_ADDOPDSBOOKMARK = 7;
    private static final int CM_DELOPDSBOOKMARK = 8;
    private static final int CM_READ_HISTORY = 9;
    private static final int CM_PROPERTY_HISTORY = 10;
    private static final int CM_DEL_HISTORY = 11;
    private static final int CM_RENAMEOPDS = 12;
    private static final int CM_RENAMEBOOKMARK = 13;


    private static final int CM_DOWNLOAD_AND_READ = 4;
    private static final int CM_PROPERTY_BOOK = 6;
    private static final int CM_DOWNLOAD = 5;

    /**
     * Request code shared by both property activities. A RESULT_OK reply that carries a "FILE"
     * extra makes this activity open that file.
     */
    public static final int REQUEST_FILEPROPERTY = 1;

    /**
     * While this is true, readIntent maps the cover setting 0..3 to one of several placeholders
     * and uses the full cover size instead of the network cover size.
     */
    static boolean tuneCover = true;

    /**
     * myListItemClick sets state to the literal 2, which equals STATE_HISTORY, so these values
     * must not be renumbered.
     */
    private static final int STATE_START = 0;
    private static final int STATE_READ = 1;
    private static final int STATE_HISTORY = 2;


	/**
	 * Created in onCreate and handed any task retained across a configuration change. It runs Task
	 * objects and calls onTaskComplete when they finish.
	 */
	private AsyncTaskManager mAsyncTaskManager;

	/**
	 * True when the loaded page holds at least one entry of type 2 or 64. Library rows then show
	 * the description line and reserve three text lines instead of two.
	 */
	private boolean isBookPresent = false;
	
	// 0 - start, 1 - library, 2 - download history
	private int state = STATE_START;
	
	private BaseGridView mGrid = null;
	/**
	 * The downloads cursor, which FileAdapter opens only in STATE_HISTORY. It is closed before
	 * being replaced and again in onDestroy.
	 */
	private Cursor mCursor = null;
	/**
	 * Column mode: 0 fits as many normal-width columns as the screen allows, 1 and 2 are fixed
	 * counts, and 3 fits wide columns. onPause stores it in bits 12-13 of keyoptuser_custom2.
	 */
	private int numCol = 0;

	private boolean showShelf = false;
	/**
	 * Shelf background. When it is non-null, every cell uses it and getCount pads the last row to
	 * a full row.
	 */
	private Drawable mBack = null;
	/**
	 * Card mode, used only when there is no shelf. It gives cells 4dp side and 2dp top and bottom
	 * margins, hides the separator, and adds 4dp instead of 1dp to the cell height.
	 */
	private boolean mDevider = false;

	/**
	 * Cover heights plus 6dp. In a single column without a shelf these become the minimum row
	 * height, normal for plain rows and full for rows that show a cover.
	 */
	private int normalLayerHeight = 0;
	private int fullLayerHeight = 0;

	private int normalImageWidth = 0;
	private int fullImageWidth = 0;
	/**
	 * Set when bit 0x20000 of keyoptuser_custom2 is clear. History rows then reserve two small
	 * text lines instead of one, and book covers are loaded even when covers are turned off.
	 */
	private boolean useRealAuthor = false;
	
	/**
	 * One grid cell. id is the grid position, library is null for the special rows (".." and the
	 * history and add rows), and icon is the drawable resource used when no cover is loaded.
	 */
	public class OneRecordItem {
		public int id =  0;
		public OneLibraries library = null;
		public int icon = 0;
		
		public OneRecordItem(int id, OneLibraries library, int icon){
			this.id = id;
			this.library = library;
			this.icon = icon;
		}
		
	}

	/**
	 * Renders the current state. Positions are laid out as libraries then the history row then the
	 * add row in STATE_START, ".." then arrLoaded in STATE_READ, and ".." then cursor rows in
	 * STATE_HISTORY.
	 */
	public class FileAdapter extends BaseAdapter {
        private Context mContext;
        private int realCount;
        private LayoutInflater mInflater;
        private Time myTime;
        /**
         * Pixel sizes measured once per adapter inside setLayoutHeight. A value of zero in
         * addonIamgeHeight marks them as not yet measured.
         */
        private int addonIamgeHeight = 0;
        private int addonTextHeight = 0;
        private int largeTextHeight = 0;
        private int smallTextHeight = 0;
        
        /**
         * A new adapter is built on every list rebuild. It closes the previous cursor and, only in
         * the history view, opens a fresh downloads cursor. Any failure is printed and leaves
         * mCursor null.
         */
        public FileAdapter(Context c) {
        	myTime = new Time(Time.getCurrentTimezone());
        	
            mContext = c;
            mInflater = (LayoutInflater)mContext.
            	getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                closeCursor();
            	if (state == STATE_HISTORY)
            		mCursor = AlApp.getMainFavor().getDownloadsCursor(false);
            }
            catch (Exception e){
            	e.printStackTrace();
            }
            
        }

        /**
         * Also stores the unpadded count in realCount, which getItem relies on, so getCount must
         * run before getItem. This holds because the grid asks for the count first.
         */
        public int getCount() {
        	realCount = 0;
        	int realNum = mGrid.getNumColumnsCompat();
        	switch (state) {
        		case STATE_START: 
        			// The two extra rows are the download-history row at arrLib.size() and the
        			// add-library row just after it.
        			realCount = arrLib.size() + 2;
        			break;
        		case STATE_READ: 
        			realCount = arrLoaded.size() + 1;
        			break;
        		case STATE_HISTORY: 
        			realCount = 1;
        			if (mCursor != null)
        				realCount += mCursor.getCount();
        			break;
    			default: break;
        	}
        	// on the shelf the last row is filled up with empty cells
        	if (mBack != null)
				if (realCount % realNum != 0)
					return realCount + realNum - realCount % realNum;
            return realCount;
        }

        public Object getItem(int i) {
        	// Positions at or past realCount are shelf padding cells. getView draws them blank
        	// when it gets null here.
        	if (i >= realCount)
        		return null;
        	switch (state) {
        		case STATE_START: 
        			if (i == arrLib.size())
        				return new OneRecordItem(i, null, R.drawable.im026);
        			else
    					if (i == arrLib.size() + 1)
    						return new OneRecordItem(i, null, R.drawable.il019);
    					else {
    						// The row icon here is fixed; the library row itself comes from arrLib
    						// at the same index.
    						OneLibraries o = arrLib.get(i);
    						return new OneRecordItem(i, o, R.drawable.tb070);
    					}
        		case STATE_READ: 
        			if (i == 0)
        				return new OneRecordItem(i, null, R.drawable.il005);
        			else {
        				// Index 0 is the ".." row, so page entries are shifted by one. The icon is
        				// chosen from the entry's type, and unknown types fall back to tb001.
        				OneLibraries o = arrLoaded.get(i - 1);
        				if (o.type == 64)
        					return new OneRecordItem(i, o, R.drawable.il002);
        				if (o.type == 2)
        					return new OneRecordItem(i, o, R.drawable.il003);
        				if (o.type == 32 || o.type == 4)
        					return new OneRecordItem(i, o, R.drawable.tb003);
                        if (o.type == 8)
                            return new OneRecordItem(i, o, R.drawable.tb011);
                        if (o.type == 16)
                            return new OneRecordItem(i, o, R.drawable.tb012);
                        if (o.type == 128)
                            return new OneRecordItem(i, o, R.drawable.tb061);
                        return new OneRecordItem(i, o, R.drawable.tb001);
        			}
        		case STATE_HISTORY:
        			if (i == 0)
        				return new OneRecordItem(i, null, R.drawable.il005);
        			else {
        				// Builds a fresh OneLibraries from cursor columns on every call, taking
        				// the title from the path's file name. scanRealFile then fills in its
        				// size, type, label and last-open time.
        				mCursor.moveToPosition(i - 1);
        				OneLibraries o = new OneLibraries();
        				o.main_addres = mCursor.getString(1);
        				o.title = abs_utilites.getFileName(mCursor.getString(1));
        				o.author = mCursor.getString(2);
        				o.ganres = mCursor.getString(3);
        				o.authorFirst = mCursor.getString(0);
        				o.isDownloads = 0;
        				scanRealFile(o);
        				return new OneRecordItem(i, o, R.drawable.il002);
        			}
    			default: break;
        	}
            return null;
        }

        /**
         * Sizes one cell. h is the image width. hasWide makes the cell height one and a half times
         * h. lines is the number of small text lines to reserve. normalLayout picks the normal or
         * full minimum height in single-column mode.
         */
        private void setLayoutHeight(AlReader3GridOpenFile.ViewHolder ho, int h, boolean hasWide, int lines, boolean normalLayout) {
        	LinearLayout.LayoutParams l0 = (LinearLayout.LayoutParams)ho.imageView.getLayoutParams();
			l0.width = h;
			ho.imageView.setLayoutParams(l0);
        	
			// Shelf or multi-column cells get a fixed height computed here. A single-column list
			// without a shelf wraps its content instead.
			if (mBack != null || AlReader3GridNet.this.mGrid.getNumColumnsCompat() != 1){
				if (addonIamgeHeight == 0) {
					// The cast applies before the doubling. At density 2.0 this gives (int)(6.5) *
					// 2 = 12 pixels for both extras.
					addonIamgeHeight = (int)(3 * AlApp.main_metrics.density + 0.5f) * 2;
					addonTextHeight = (int)(3 * AlApp.main_metrics.density + 0.5f) * 2;
					Paint.FontMetrics fm = new Paint.FontMetrics();
					// The text size is 22dip plus the user's offset, clamped to at least 5. An
					// offset of -3 gives 19dip. The height of one line is measured as bottom - top
					// + leading, rounded.
					int i = 22 + PrefManager.getInt(R.string.keyoptuser_dialog_size0);
					if (i < 5)
	                	i = 5;
					
					ho.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i);
					ho.textMain.getPaint().getFontMetrics(fm);
					largeTextHeight += (int)(fm.bottom - fm.top + fm.leading + 0.5f);
	                
					i = 15 + PrefManager.getInt(R.string.keyoptuser_dialog_size1);
	                if (i < 5)
	                	i = 5;	                
					ho.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i);
					ho.textLastTime.getPaint().getFontMetrics(fm);
					smallTextHeight = (int)(fm.bottom - fm.top + fm.leading + 0.5f);
						                
				}
				l0 = (LinearLayout.LayoutParams)ho.linearLayout.getLayoutParams();
				// Example: h = 100 with the extra at 12 gives 100 + 50 + 12 = 162 when wide, and
				// 100 + 24 = 124 otherwise.
				if (hasWide) l0.height = h + (h >> 1) + addonIamgeHeight;
				else l0.height = h + addonIamgeHeight * 2;
				int a = addonTextHeight + largeTextHeight + smallTextHeight * lines;
				if (a > l0.height) l0.height = a;
				h = (int)(((1.0f * l0.height - smallTextHeight * lines- addonTextHeight) / ((float)largeTextHeight * .95f)));
				ho.textMain.setMaxLines(h);
				// Adds 4dp in card mode and 1dp otherwise. At density 2.0 that is 8 or 2 pixels.
				l0.height += (int)((mBack == null && mDevider ? 4 : 1) * AlApp.main_metrics.density);
				ho.linearLayout.setLayoutParams(l0);
			} else {
				// In a single column the title is capped at two lines, and the height comes from
				// the cover-based minimum set in readIntent.
				ho.textMain.setMaxLines(2);
				ho.linearLayout.setMinimumHeight(normalLayout ? normalLayerHeight : fullLayerHeight);
				
				l0 = (LinearLayout.LayoutParams)ho.linearLayout.getLayoutParams();
				l0.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				ho.linearLayout.setLayoutParams(l0);
				
			}
        	
        }

        /**
         * Returns the text before the first colon, so "abc:def" becomes "abc". Null and strings
         * without a colon come back unchanged.
         */
        private String getVisiblePart(String s) {
        	if (s == null)
        		return s;
        	int a = s.indexOf(':');
        	if (a == -1)
        		return s;
        	return s.substring(0, a);
        }
        
        /**
         * isDownloads ends as -1 for a missing file, or as the file length in bytes, cut to int.
         * History rows treat values above zero as files they can open.
         */
        private void scanRealFile(OneLibraries item) {
        	item.isDownloads = -1;
        	item.type = 0;
        	String source = item.main_addres;
			File  f = new File(source);
			if (f.exists()) {
				item.isDownloads = (int) f.length();
				item.type = 1;
				item.tm = f.lastModified();
			}
			
			// Book formats, and zip files whose names end in fb2.zip or fb3.zip, get type 2. Only
			// type 2 rows get a cover load in history.
			String suffix = AlReader3GridOpenFile.getFileSufix(item.main_addres).toLowerCase();
    		if ("fb3".equalsIgnoreCase(suffix) ||
				"fb2".equalsIgnoreCase(suffix) || 
				"fbz".equalsIgnoreCase(suffix) || 
				"epub".equalsIgnoreCase(suffix)) {
    			item.type = 2;
    		} else
    		if ("prc".equalsIgnoreCase(suffix) ||
                "pdb".equalsIgnoreCase(suffix) ||
                "mobi".equalsIgnoreCase(suffix) ||
                "azw".equalsIgnoreCase(suffix) ||
                "azw3".equalsIgnoreCase(suffix)
                    ) {
    			item.type = 2;
    		} else
    		if ("zip".equalsIgnoreCase(suffix) && (item.main_addres.toLowerCase().endsWith("fb2.zip") || item.main_addres.toLowerCase().endsWith("fb3.zip"))) 
    			item.type = 2;
    		
    		// The genre column is parsed as a time in milliseconds. If parsing fails, sys stays 0
    		// and the label shows the date of time zero.
    		long sys = 0;
    		try {
    			sys = Long.parseLong(item.ganres);
    		} catch (Exception e) {}
    		
        	// Size label examples: 3,500,000 bytes is at least 2,097,152, so it shows as
        	// (3,500,000 >> 20) = "3M". 5000 bytes shows as (5000 >> 10) = "4k". 1500 bytes shows
        	// as "1500".
        	if (item.isDownloads < 0)
        		item.proxy = suffix;
        	else
        	if (item.isDownloads >= 2048 * 1024)
        		item.proxy = suffix + "  " + Integer.toString(item.isDownloads >> 20) + "M";
        	else
        		if (item.isDownloads >= 2048)
            		item.proxy = suffix + "  " + Integer.toString(item.isDownloads >> 10) + "k";
        		else
        			item.proxy = suffix + "  " + Integer.toString(item.isDownloads);
        	
        	
        	// Time.month counts from zero, hence the +1. The label ends with the year-month-day
        	// taken from the genre time.
        	myTime.set(sys);
        	item.proxy += (String.format(", %04d-%02d-%02d", myTime.year, myTime.month + 1, myTime.monthDay));
        	// The text shown in the row's last-time field comes from the main database lookup for
        	// this path.
        	item.authority = AlApp.main_DB.getLastTimeFile(item.main_addres);
        }

        public View getView(int i, View convertView, ViewGroup parent) {
        	View v = null;
        	AlReader3GridOpenFile.ViewHolder ho;
            // Standard holder reuse: a new cell is inflated only when the grid has no view to
            // recycle, and its child views are cached in the tag.
            if (convertView == null) {
            	v = mInflater.inflate(R.layout.openfile_itemgrid, null, true);
            	ho = new AlReader3GridOpenFile.ViewHolder();
            	ho.layoutBack = (LinearLayout)v.findViewById(R.id.layoutBack);
            	ho.textMain = (TitleView)v.findViewById(R.id.textFileList0);
            	ho.textLastTime = (TextView)v.findViewById(R.id.textFileList1);
            	ho.textType = (TextView)v.findViewById(R.id.textFileList2);
            	ho.textDescription0 = (TextView)v.findViewById(R.id.textFileList3);
            	ho.textGanre = (TextView)v.findViewById(R.id.textFileList4);
            	ho.linearLayout = (LinearLayout)v.findViewById(R.id.linearLayout3);
            	ho.imageView = (ImageView)v.findViewById(R.id.imageFileList);
            	ho.separator = (TextView)v.findViewById(R.id.textSeparator);

            	v.setTag(ho);
            } else {
                v = convertView;
                ho = (AlReader3GridOpenFile.ViewHolder) v.getTag();
            }
        	// Recycled cells keep the visibility set by whatever row they showed before, so each
        	// call resets it before the state-specific code below changes it again.
        	ho.textLastTime.setVisibility(View.GONE);
        	ho.textType.setVisibility(View.GONE);
        	ho.textDescription0.setVisibility(View.VISIBLE);
        	ho.textGanre.setVisibility(View.VISIBLE);

        	APIWrap.setFilterImageView(ho.imageView);

            // The plain separator line shows only in list mode without a shelf or cards.
            ho.separator.setVisibility(mBack == null && !mDevider ? View.VISIBLE : View.GONE);
        	
        	// The cast sits inside the try. If the layout parameters are not margin parameters,
        	// the margins are simply left unchanged.
        	try {
	        	ViewGroup.LayoutParams l0 = ho.layoutBack.getLayoutParams();
	        	if (l0 != null) {
	        		if (mBack == null && mDevider) {
	        			((ViewGroup.MarginLayoutParams) l0).setMargins((int)(4 * AlApp.main_metrics.density + 0.5f), (int)(2 * AlApp.main_metrics.density + 0.5f), (int)(4 * AlApp.main_metrics.density + 0.5f), (int)(2 * AlApp.main_metrics.density + 0.5f));
	    			} else {
	        			((ViewGroup.MarginLayoutParams) l0).setMargins(0, 0, 0, 0);
	    			}
	        		
		        	ho.layoutBack.setLayoutParams(l0);
	        	}
        	}
        	catch (Exception e){}
        	OneRecordItem item = (OneRecordItem)getItem(i);
        	
        	// Padding cell: it is cleared and sized like a real row of the current state, so the
        	// shelf rows stay even.
        	if (item == null) {
        		ho.textMain.setText(null);
        		ho.textDescription0.setText(null);
        		ho.textGanre.setText(null);
        		ho.textGanre.setLines(1);
        		ho.imageView.setImageBitmap(null);
	        	if (mBack != null)
		        	ho.layoutBack.setBackgroundDrawable(mBack);
				else
					ho.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());

	        	ho.imageView.setTag(null);
	        	if (state == STATE_START)
	        		setLayoutHeight(ho, normalImageWidth, false, 2, true);
	        	else setLayoutHeight(ho, useCover ? fullImageWidth : normalImageWidth, true, isBookPresent ? 3 : 2, true);
        		return v;
        	}

        	switch (state) {
	        	case STATE_START: 
	        		ho.textGanre.setLines(1);
	        		ho.imageView.setTag(null);
	        		// A library with no title shows its address as the main text. Without an
	        		// authority the description shows the anonymous-user string; otherwise it
	        		// shows the part before the colon.
	        		if (item.library != null) {
	        			if (item.library.title == null){ 
	        				ho.textMain.setText(item.library.main_addres);
	        				ho.textGanre.setText(null);
	        			} else {
	        				ho.textMain.setText(item.library.title);
	        				ho.textGanre.setText(item.library.main_addres);
	        			}
	        			ho.imageView.setImageResource(item.icon);
	        			if (item.library.authority == null)
	        				ho.textDescription0.setText(AlApp.main_resource.getString(R.string.user_anonymous0));
	        			else
	        				ho.textDescription0.setText(getVisiblePart(item.library.authority));
	        		} else 
	        			if (i == arrLib.size()) {
			        		ho.textMain.setText(AlApp.main_resource.getString(R.string.history_downloads));
							ho.imageView.setImageResource(item.icon);
							ho.textDescription0.setText(AlApp.main_resource.getString(R.string.hinthistory_downloads));
			        		ho.textGanre.setText(null);			    
	        			} else {
			        		ho.textMain.setText(AlApp.main_resource.getString(R.string.add_network_library));
							ho.imageView.setImageResource(item.icon);
							ho.textDescription0.setText(AlApp.main_resource.getString(R.string.hintadd_network_library));
			        		ho.textGanre.setText(null);			    
	        			}
		        	setLayoutHeight(ho, normalImageWidth, false, 2, true);
	        		break;
	        	case STATE_READ: 
	        		ho.textGanre.setLines(2);
	        		ho.textDescription0.setVisibility(isBookPresent ? View.VISIBLE : View.GONE);
	        		boolean bookItem = false;
	        		// Types 32, 4, 8, 16 and 128 always show the author line and cut the
	        		// description to one line. Types 2 and 64 show the author only when the page
	        		// has books.
	        		if (item.library != null) {
	        			if (item.library.type == 32 || item.library.type == 4) {
	        				ho.textDescription0.setText(item.library.author);
			        		ho.textDescription0.setVisibility(View.VISIBLE);
			        		ho.textGanre.setLines(1);
	        			} else if (item.library.type == 8 || item.library.type == 16) {
	        				ho.textDescription0.setText(item.library.author);
			        		ho.textDescription0.setVisibility(View.VISIBLE);
			        		ho.textGanre.setLines(1);
	        			} else if (item.library.type == 2) {
	        				ho.textDescription0.setText(item.library.author);
	        			} else if (item.library.type == 128) {
	        				ho.textDescription0.setText(item.library.author);
			        		ho.textDescription0.setVisibility(View.VISIBLE);
			        		ho.textGanre.setLines(1);
	        			} else if (item.library.type == 64) {
        					ho.textDescription0.setText(item.library.author);
	        			} else {
	        				ho.textDescription0.setText(null);
	        			}
		        		ho.textMain.setText(item.library.title);
		        		String url  = null;

		        		// For type 2, the cover is loaded through CoverManager when covers are on
		        		// and a thumbnail link exists. Without a link the shared placeholder is
		        		// shown. The tag holds the link being loaded and is null for rows with no
		        		// load.
		        		if (item.library.type == 2) {
		        			url = OneLibraries.getThumbLink(item.library);
			        		if (useCover) {

                                ho.imageView.clearColorFilter();
                                ho.imageView.setTag(url);
			        			if (url != null)
									CoverManager.INSTANCE.loadBitmap(url, ho, url.length(), 0, 0, true);
                                else
                                    ho.imageView.setImageResource(CoverManager.placeholder);
                            } else {
                                ho.imageView.setTag(null);
                                ho.imageView.setImageResource(item.icon);
                            }
			        		bookItem = true;
	        			} else
	        				if (item.library.type == 64) {
		        				url = OneLibraries.getThumbLink(item.library);
		        				if (useCover) {
		        					ho.imageView.setTag(url);
		        					ho.imageView.setImageResource(item.icon);
		    			        } else {
		    			        	ho.imageView.setTag(null);
									ho.imageView.setImageResource(item.icon);
		    			        }
	        				} else {
					        	ho.imageView.setTag(null);
								ho.imageView.setImageResource(item.icon);
	        				}
	        			// Line breaks in the description are turned into spaces so it fills the
	        			// one or two lines it is given.
	        			if (item.library.description != null) {
		        			String s = item.library.description.replace('\n', ' ');
		        			s = s.replace('\r', ' ');
		        			ho.textGanre.setText(s);
	        			} else
	        				ho.textGanre.setText(null);		        			
	        		} else {
	        			ho.imageView.setTag(null);
	        			ho.textMain.setText("..");
						ho.imageView.setImageResource(item.icon);
	        			ho.textDescription0.setText(AlApp.main_resource.getString(R.string.openfile_updir));
	        			ho.textGanre.setText(null);
	        		}
		        	// Book rows pass normalLayout false, so in single-column mode they get the
		        	// taller full-cover minimum height.
		        	setLayoutHeight(ho, useCover ? fullImageWidth : normalImageWidth, true, isBookPresent ? 3 : 2, !bookItem);
	        		break;
	        	case STATE_HISTORY: 
	        		ho.textGanre.setLines(1);
	        		ho.imageView.setTag(null);
	        		if (item.library != null) {
	        			ho.textGanre.setVisibility(View.GONE);
	        			ho.textLastTime.setVisibility(View.VISIBLE);
	        			ho.textType.setVisibility(View.VISIBLE);
	        			// Only files that exist with a non-zero length can have a cover loaded.
	        			// Passing the size and modification time along with the path lets the
	        			// cover loader tell files apart.
	        			if (item.library.isDownloads > 0) {
	        				if (item.library.type == 2) {
	        					if (useCover || useRealAuthor) {
		        					ho.imageView.setTag(item.library.main_addres);
				        			CoverManager.INSTANCE.loadBitmap(item.library.main_addres, ho, item.library.isDownloads, item.library.tm, 1, useCover);
	        					} else {
	        						ho.imageView.setTag(null);
									ho.imageView.setImageResource(R.drawable.il003);
	        					}
	        				} else {
	        					ho.imageView.setTag(null);
		        				ho.textDescription0.setVisibility(View.GONE);
								ho.imageView.setImageResource(R.drawable.il003);
	        				}
		        		} else {
		        			ho.imageView.setTag(null);
		        			ho.textDescription0.setVisibility(View.GONE);
		        			// A missing file keeps the normal minimum height even when covers are
		        			// on.
		        			ho.linearLayout.setMinimumHeight(normalLayerHeight);
		        			ho.imageView.setImageResource(R.drawable.il002);
		        		}
		        		
		        		ho.textMain.setText(item.library.title);
		        		ho.textLastTime.setText(item.library.authority);
		        		ho.textType.setText(item.library.proxy);
		        		
			        	// normalLayout is true unless the row is an existing type 2 file with
			        	// covers on, which is the only case that shows a full-size cover.
			        	setLayoutHeight(ho, useCover ? fullImageWidth : normalImageWidth, true, useRealAuthor ? 2 : 1, item.library.type != 2 || (item.library.isDownloads <= 0 || !useCover));
			        	
	        		} else {
	        			ho.imageView.setTag(null);
	        			ho.textMain.setText("..");

						ho.imageView.setImageResource(item.icon);
	        			ho.textDescription0.setText(AlApp.main_resource.getString(R.string.openfile_updir));
	        			ho.textGanre.setText(null);
			        	setLayoutHeight(ho, useCover ? fullImageWidth : normalImageWidth, true, !useRealAuthor ? 1 : 2, true);
	        		}

	        		break;
        	}

            // The row last reselected through init_list (oldSelected) gets an underlined title,
            // which is also faked bold unless the white theme is on. The flags are cleared first,
            // so recycled cells lose them.
            int attrs = Paint.UNDERLINE_TEXT_FLAG;

            if (!PrefManager.isNeedWhiteTheme())
                attrs = Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG;

            int old = ho.textMain.getPaintFlags();
            old &= ~attrs;

            ho.textMain.setPaintFlags( i == oldSelected ? old | attrs : old);

            // A stored offset of 0 keeps the size set by the layout. Any other offset gives 22dip
            // plus the offset for the title (at least 5), so 4 gives 26dip.
            int ttt = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
            if (ttt != 0) {
	            ttt += 22;
	            if (ttt < 5)
	            	ttt = 5;	                
	            ho.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ttt);
            }

            ttt = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
            if (ttt != 0) {
	            ttt += 15;
	            if (ttt < 5)
	            	ttt = 5;	                
	            ho.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ttt);
	            ho.textGanre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ttt);
	            ho.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ttt);
	            ho.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ttt);
            }

            // 90 is treated as the default and skipped. Any other value scales text width by value
            // / 100, so 110 gives 1.1.
            ttt = PrefManager.getInt(R.string.keyoptuser_dialog_width);
            if (ttt != 90) {
	            ho.textMain.setTextScaleX(ttt / 100.0f);
	            ho.textDescription0.setTextScaleX(ttt / 100.0f);
	            ho.textGanre.setTextScaleX(ttt / 100.0f);
	            ho.textLastTime.setTextScaleX(ttt / 100.0f);
	            ho.textType.setTextScaleX(ttt / 100.0f);
            }
            
        	// Set last, so that a shelf or card background overrides anything the inflated layout
        	// or earlier steps left on the cell.
        	if (mBack != null)
	        	ho.layoutBack.setBackgroundDrawable(mBack);
			else
				ho.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());
            
            return v;
        }

        /**
         * Row ids equal positions, and myListItemClick compares ids directly against list sizes.
         */
        public long getItemId(int position) {
            return position;
        }

        
    }
	
	/**
	 * Runs on every start. Because readIntent strips the "LAST" extra and arrLib is only empty
	 * before the first load, later starts leave the list as it is.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		readIntent(getIntent());
	}

	@Override
	public void onPause()
	{
		// Saved library edits and renames exist only in arrLib until this call packs them back
		// into the favourites store.
		AlApp.getMainFavor().setOPDSName(OneLibraries.packAll(arrLib));

		// Example: a stored value of 0x20800 with numCol 2 and the shelf off keeps bits 0x800 and
		// 0x20000 and becomes 0x26800. readIntent then reads (0x26800 >> 12) & 3 = 2 and sees bit
		// 0x4000 set.
		int vvv = PrefManager.getInt(R.string.keyoptuser_custom2);

		// bits 12-13: column mode, bit 14: shelf turned off
		vvv &= ~0x7000;
		vvv += (numCol << 12);
		if (!showShelf) vvv += 0x4000;

		PrefManager.setInt(R.string.keyoptuser_custom2, vvv);

		// Writes the preferences out at once, so the column and shelf choice survives if the
		// process is killed while paused.
		PrefManager.write_all();

		super.onPause();
		
		System.gc();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		readIntent(intent);
	}
	
	/**
	 * Reloads everything when the caller set the boolean "LAST" extra, or when no libraries are
	 * loaded yet. Reloading clears the navigation history, rereads cover and layout settings, and
	 * rebuilds the grid from the root.
	 */
	private void readIntent(Intent i) {
		boolean reload = false;
		try {
			if (i != null) {
				Bundle b = i.getExtras();
				if (b != null) {
					reload = b.getBoolean("LAST");
					if (reload) {
						arrHistory.clear();
					}
				}
				// Removing the extra means a later onStart reading the same intent does not clear
				// the history again.
				i.removeExtra("LAST");
			}
		} catch (Exception e) { e.printStackTrace(); }
		
		if (arrLib.size() == 0) {
			reload = true;
			arrHistory.clear();
		}
		
		if (reload) {
			// Any cover setting above zero turns covers on here. The sizes come from the network
			// cover metrics rather than the full ones.
			if (!tuneCover) {
                useCover = PrefManager.isCoverShow() > 0;
				if (useCover) {
					CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc2 : R.drawable.bc1, true);
				} else {
					CoverManager.INSTANCE.setPlaceholder(R.drawable.il003, false);
				}
				normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int)(6 * AlApp.main_metrics.density + 0.5f); 
				fullLayerHeight = AlApp.ourInstance.getCoverHeightForNet() + (int)(6 * AlApp.main_metrics.density + 0.5f);
				normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
				fullImageWidth = AlApp.ourInstance.getCoverWidthForNet();
			} else {
				// Settings 1 to 3 turn covers on with a different placeholder each. The chosen
				// placeholder also depends on the isDevice0 value. Setting 0 uses the plain book
				// icon. Any other value leaves useCover as it was.
				int updateTunning = PrefManager.isCoverShow();
				switch (updateTunning) {
					case 0 :
						useCover = false;
						CoverManager.INSTANCE.setPlaceholder(R.drawable.il003, false);
						break;
					case 1 :	
						useCover = true;
						CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc2 : R.drawable.bc1, true);
						break;
					case 2 :
						useCover = true;
						CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc3 : R.drawable.bc2, true);
						break;
					case 3 :
						useCover = true;
						CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc4 : R.drawable.bc3, true);
						break;
					default: break;
				}
				normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int)(6 * AlApp.main_metrics.density + 0.5f); 
				fullLayerHeight = AlApp.ourInstance.getCoverHeightFull() + (int)(6 * AlApp.main_metrics.density + 0.5f);
				normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
				fullImageWidth = AlApp.ourInstance.getCoverWidthFull();
			}
			
			useRealAuthor = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x20000) == 0;

            // The shelf is on when bit 0x4000 is clear. It is forced off in the white theme, where
            // setCustomVisibleMenu also hides the shelf toggle.
            showShelf = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x4000) == 0;
            if (PrefManager.isNeedWhiteTheme())
                showShelf = false;

            // Reads the two bits that onPause wrote. Without a touch screen the grid is always a
            // single column.
            numCol = (PrefManager.getInt(R.string.keyoptuser_custom2) >> 12) & 3;
			
			if (!AlApp.is_touch) numCol = 1;
			
			// The background must be set before the column count and the rebuild, because getCount
			// and setLayoutHeight read mBack.
			reloadBack();
			
			setColumnCount();
			
			init_list (true, -1);
		}		
	}
	
	/**
	 * With the shelf on, it uses bookshelf.9.png from the user's catalog folder when that file
	 * decodes with a nine-patch chunk and padding, and falls back to a built-in shelf picked by
	 * theme otherwise. With the shelf off, mBack stays null and only the card setting is
	 * refreshed.
	 */
	private void reloadBack() {
        mBack = null;

        if (showShelf) {
			File f = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/bookshelf.9.png");
			
				Bitmap b = null;
				try {
					if (f.exists() && f.canRead()) {
						b = BitmapFactory.decodeFile(f.getAbsolutePath());
                        if (b != null) {
                            // A bitmap without a nine-patch chunk cannot be stretched as a shelf,
                            // so it is dropped and the built-in one is used.
                            byte[] dd = b.getNinePatchChunk();
                            if (dd != null) {
                                NinePathChunk chunk = NinePathChunk.deserialize(dd);
                                Rect rcPaddings = chunk.mPaddings;
                                if (chunk != null && rcPaddings != null)
                                    mBack = new NinePatchDrawable(AlApp.main_resource, b, dd, chunk.mPaddings, null);
                            }
                        }
					}
				} catch (Exception e){
					mBack = null;
				}

				if (mBack == null)
					mBack = AlApp.main_resource.getDrawable(PrefManager.isThemeInverse(false) ? R.drawable.sb_white : R.drawable.sb_black);
		} else mDevider = PrefManager.isCardUI();
		
		
		// Redraws the existing cells and refreshes the checked items, since this also runs from
		// the shelf menu toggle without rebuilding the adapter.
		setCheckedMenu();
		mGrid.invalidateViews();
	}
	
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before the content view is set up, so it
		// takes effect on the window.
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		APIWrap.setWrapOnCreate0(this, this.getWindow(), R.layout.openfilegrid, true);

		mGrid = (BaseGridView) findViewById(R.id.gridview);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				myListItemClick(parent, view, position, id);
			}

        });
		// Picks up any task left running by a previous instance, whose result then arrives in this
		// instance's onTaskComplete.
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		
		this.registerForContextMenu(this.mGrid);
	}
	
	@Override
	public void onDestroy(){
		closeCursor();
		AlApp.closeMainFavor();
		
		super.onDestroy();
	}


	/**
	 * Builds a bookmark title from the history levels. A search entry (type 4 or 32) contributes
	 * its title and the saved query in quotes. A type 128 entry contributes the last title, or '*'
	 * if entries follow it. Entry 0 adds nothing unless it is one of these types.
	 */
	private String getFullTitle(ArrayList<OneHistoryLibrary> libs) {
		int last = libs.size() - 1;
		StringBuilder s = new StringBuilder();
		s.setLength(0);
		int i = 0;
		boolean stop = false;
		boolean specialLink = false;
		int j = 1;
		// Finds the first search or type 128 entry. Later titles start from the one after it, or
		// from index 1 if there is none.
		while (i <= last) {
			int ff = libs.get(i).parent.type;
		    	if (ff == 4 || ff == 32) {
                j = i + 1;
            	stop = true;
                s.append(libs.get(i).parent.title.trim());
                s.append(' ');
                s.append('\"');
                s.append(PrefManager.getString(R.string.keynetlibfind));
                s.append('\"');
            } else
                if (ff == 128) {
                    j = i + 1;
                    specialLink = true;
                    if (j > last)
                        s.append(libs.get(last).parent.title.trim());
                    else
                        s.append('*');
                }
			if (stop || specialLink) break;
			i++;
		}

		// long paths keep the first and the last levels, the middle is shown as an ellipsis
		while (j <= last) {
			// Example with last = 8 and no special entries: this gives "t1> t2> …> t6> t7> t8".
			// Indices 3 and 4 are skipped, and index 5 is replaced by the ellipsis.
			if (j > 2 && j == last - 3) s.append("> \u2026");else
			if (j > 2 && j < last - 3) {} else {
				if (j > 1) s.append("> ");
				s.append(libs.get(j).parent.title.trim());
			}

			j++;
		}
				
		return s.toString();
	}
	
	/**
	 * Saves the current library position as a bookmark under the root library's address. The title
	 * comes from getFullTitle, and the target is the address of the last kept level. A toast
	 * reports whether the save worked.
	 */
	private void addOPDSToBookmark() {
		ArrayList<OneHistoryLibrary> lastLib = new ArrayList<OneHistoryLibrary>();
		try {
			lastLib.add(arrHistory.get(0));
			for (int i = 1; i < arrHistory.size(); i++) {
				// Keeps the first entry and every entry whose level differs from the one before
				// it. Levels [0,1,1,2] keep indices 0, 1 and 3, so entries pushed at the same
				// level collapse to the first of them.
				if (arrHistory.get(i - 1).logicalLevel != arrHistory.get(i).logicalLevel) {
					lastLib.add(arrHistory.get(i));
				}
			}

			boolean b = AlApp.getMainFavor().addOPDSBookmark(arrHistory.get(0).parent.main_addres, getFullTitle(lastLib), lastLib.get(lastLib.size() - 1).parent.main_addres);
			
			Toast.makeText(this, b ? R.string.message_ok_savetxt : R.string.message_not_savetxt, Toast.LENGTH_SHORT).show();
			
		} catch (Exception e){
			e.printStackTrace();
		}
		lastLib.clear();
		
	}

	/**
	 * Each branch finds the row from the menu info, or from the grid selection when opened by key.
	 * The two rename checks stand alone; the rest form one else-if chain.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        if (item.getItemId() == CM_RENAMEOPDS) {
        	// activeItem carries the row to the rename dialog. Only positions inside arrLib
        	// qualify, so the history and add rows are excluded.
        	activeItem = info != null ? info.position : mGrid.getSelectedItemPosition();
        	if (activeItem != -1 && activeItem >= 0 && activeItem < arrLib.size()) {
        		// removeDialog forces onCreateDialog to run again, so the dialog reads the current
        		// activeItem instead of reusing a copy built for an earlier row.
        		removeDialog(IDD_RENAMEOPDS);
        		showDialog(IDD_RENAMEOPDS);        		
        	}
        }
        
        if (item.getItemId() == CM_RENAMEBOOKMARK) {
        	activeItem = info != null ? info.position : mGrid.getSelectedItemPosition();
        	if (activeItem != -1 && activeItem >= 0) {
        		removeDialog(IDD_RENAMEBOOKMARK);
        		showDialog(IDD_RENAMEBOOKMARK);        		
        	}
        }
        
    	if (item.getItemId() == CM_PROPERTY_ID) {
        	activeItem = info != null ? info.position : mGrid.getSelectedItemPosition();
        	if (activeItem != -1 && activeItem >= 0 && activeItem < arrLib.size()) {
        		removeDialog(IDD_EDITLIB);
        		showDialog(IDD_EDITLIB);        		
        	}
    	} else
    	if (item.getItemId() == CM_DELETE_ID) {
        	activeItem = info != null ? info.position : mGrid.getSelectedItemPosition();
        	if (activeItem != -1 && activeItem >= 0 && activeItem < arrLib.size()) {
        		removeDialog(IDD_DELETELIB);
        		showDialog(IDD_DELETELIB);
        	}
    	} else
    	if (item.getItemId() == CM_EXITLIBRARY) {
    		goToRoot();
    	} else
    	if (item.getItemId() == CM_ADDOPDSBOOKMARK) {
    		addOPDSToBookmark();
    	} else
    	if (item.getItemId() == CM_DELOPDSBOOKMARK) {
			// The record number is parsed from authorFirst. A missing or non-numeric value leaves
			// n at -1 and does nothing. After a successful delete, Task 45 reloads the page.
			try {
				OneRecordItem item1 = (OneRecordItem)this.mGrid.getItemAtPosition(info != null ? info.position : this.mGrid.getSelectedItemPosition());
				if (item1 != null && item1.library != null && item1.library.authorFirst != null) {
					int n = -1;
					try {
						n = Integer.parseInt(item1.library.authorFirst);
					} catch (Exception e){}
					if (n != -1) {
						if (AlApp.getMainFavor().FavordelDeletedNum(n)) {
							mAsyncTaskManager.setupTask(new Task(45), null);					
						}
						else Toast.makeText(this, AlApp.main_resource.getString(R.string.error_deletefile), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
    	} else		
    	if (item.getItemId() == CM_DOWNLOAD_AND_READ) {
			// The download is run by Task 46 with the link and the local path. If the file already
			// exists and can be read, the second element is set to ":", but lastDownLoadBook still
			// holds the path that onTaskComplete opens.
			OneRecordItem item1 = (OneRecordItem)this.mGrid.getItemAtPosition(info != null ? info.position : this.mGrid.getSelectedItemPosition());

			if (item1 != null && item1.library.downloadPrior != null) {
				String[] arr = new String[2];
				arr[0] = item1.library.downloadPrior;
				arr[1] = lastDownLoadBook = OneLibraries.getDownloadName(item1.library, 0);
                                File f = new File(lastDownLoadBook);
                                // the file is already there, nothing to download
                                if (f.exists() && f.canRead())
				      arr[1] = ":";
				mAsyncTaskManager.setupTaskArr(new Task(46), arr);
			}
    	} else 
    	if (item.getItemId() == CM_DOWNLOAD) {
			// The same as download-and-read, but Task 48 only reports success with a toast and
			// leaves the activity open.
			OneRecordItem item1 = (OneRecordItem)this.mGrid.getItemAtPosition(info != null ? info.position : this.mGrid.getSelectedItemPosition());
			
			if (item1 != null && item1.library.downloadPrior != null) {
				String[] arr = new String[2];
				arr[0] = item1.library.downloadPrior;
				arr[1] = lastDownLoadBook = OneLibraries.getDownloadName(item1.library, 0);
				mAsyncTaskManager.setupTaskArr(new Task(48), arr);
			}
    	} else 
    	if (item.getItemId() == CM_PROPERTY_BOOK) {
    		// The grid position minus one is the index into arrLoaded, because row 0 is "..".
    		startActivityForResult(new Intent(this, AlReader3PropertiesNet.class).putExtra("LAST", (info != null ? info.position : mGrid.getSelectedItemPosition()) - 1), REQUEST_FILEPROPERTY);
    	} else
    	if (item.getItemId() == CM_READ_HISTORY) {
			// Only existing, non-empty files (isDownloads > 0) can be opened or inspected from
			// history.
			OneRecordItem item1 = (OneRecordItem)this.mGrid.getItemAtPosition(info != null ? info.position : this.mGrid.getSelectedItemPosition());
    		if (item1 != null && item1.library.isDownloads > 0)
    			loadFile(item1.library.main_addres);
    	} else
    	if (item.getItemId() == CM_PROPERTY_HISTORY) {
			OneRecordItem item1 = (OneRecordItem)this.mGrid.getItemAtPosition(info != null ? info.position : this.mGrid.getSelectedItemPosition());
    		if (item1 != null && item1.library.isDownloads > 0) {
    			startActivityForResult(new Intent(this, AlReader3Properties.class).putExtra("LAST", item1.library.main_addres), REQUEST_FILEPROPERTY);    			
    		}
    	} else 
    	if (item.getItemId() == CM_DEL_HISTORY) {
    		// Deletes the history record whose number is stored in authorFirst, then Task 50
    		// rebuilds the list through onTaskComplete.
    		try {
    			OneRecordItem item1 = (OneRecordItem)this.mGrid.getItemAtPosition(info != null ? info.position : this.mGrid.getSelectedItemPosition());
    			if (item1 != null && item1.library != null && item1.library.authorFirst != null) {
    				int n = -1;
    				try {
    					n = Integer.parseInt(item1.library.authorFirst);
    				} catch (Exception e){}
    				if (n != -1) {
    					if (AlApp.getMainFavor().FavordelDeletedNum(n)) {
    						mAsyncTaskManager.setupTask(new Task(50), null);					
    					}
    					else Toast.makeText(this, AlApp.main_resource.getString(R.string.error_deletefile), Toast.LENGTH_SHORT).show();
    				}
    			}
    		} catch (Exception e){
    			e.printStackTrace();
    		}
    	}
    	
		return super.onContextItemSelected(item);
	}
	
	/**
	 * The row that the next rename, edit, delete or search dialog acts on. It is set just before
	 * removeDialog and showDialog.
	 */
	private int activeItem = -1;

	/**
	 * Fills the "{searchTerms}" placeholder with the URI-encoded query. For example,
	 * "q={searchTerms}" with "war peace" becomes "q=war%20peace". A template without the
	 * placeholder comes back unchanged.
	 */
	private String setRealSearch(String s, String searchString) {
		String tt = Uri.encode(searchString);
		
		tt = new String(s).replace("{searchTerms}", tt);
		
		return tt;
	}
	
	/**
	 * Builds a dialog from scratch each time, because callers always remove the old one first. The
	 * button handlers read activeItem when they are pressed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);

        // Before API 14, the light and inverse themes force an inverse dialog background.
        if (AlApp.IS_API < 14 && (PrefManager.isNeedWhiteTheme() || PrefManager.isThemeInverse(false))) {
            builder.setInverseBackgroundForced(true);
        }

		builder.setIcon(R.drawable.icon);
		switch(id) {
			case IDD_RENAMEOPDS:
			case IDD_RENAMEBOOKMARK:
				builder.setCancelable(true);
		    	builder.setTitle(R.string.netlib_renametitle);
	    		LayoutInflater li = getLayoutInflater();
		    	View view = li.inflate(R.layout.renamenetlib, (ViewGroup) findViewById(R.id.dialog_renamenet));
		    	final EditText editT1 = (EditText) view.findViewById(R.id.edittext1);
		    	builder.setView(view);
				builder.setCancelable(true);
				// Renaming a library changes only its title in arrLib, which onPause saves.
				// Renaming a bookmark pre-fills its title only when the row has a record number in
				// authorFirst.
				if (id == IDD_RENAMEOPDS) 
					editT1.setText(arrLib.get(activeItem).title);
				else {
	            	String t = null;
	        		OneRecordItem item1;
					
	    			try {
						item1 = (OneRecordItem)mGrid.getItemAtPosition(activeItem);
	                	if (item1 != null && item1.library != null && item1.library.authorFirst != null)
	                		t = item1.library.title;
	    			} catch (Exception e){
	    				e.printStackTrace();
					}
					editT1.setText(t);
                }
		    	
		    	// Blank input is rejected with a toast and the dialog stays open. The bookmark
		    	// branch writes the new name to the favourites store under the parsed record
		    	// number and updates the cached row title, so the redraw shows it at once.
		    	builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int which) {
		    	        	   String s = editT1.getText().toString().trim();
		    	        	   if (s != null && s.length() > 0) {
		    	        		   if (id == IDD_RENAMEOPDS)
		    	        			   arrLib.get(activeItem).title = s;
		    	        		   else {
		        	            	int n = -1;
		        	        		OneRecordItem item1;
									try {
										item1 = (OneRecordItem)mGrid.getItemAtPosition(activeItem);
										if (item1 != null && item1.library != null && item1.library.authorFirst != null) {
											try {
												n = Integer.parseInt(item1.library.authorFirst);
											} catch (Exception e){}
											if (n != -1) {
												AlApp.getMainFavor().FavorRenameNum(n, s);
                                                item1.library.title = s;
											}
										}
									} catch (Exception e){
										e.printStackTrace();
									}
									    
		    	        		   }
			    	        	   mGrid.invalidateViews();
		    	        		   dialog.cancel();
		    	        	   } else Toast.makeText(getApplicationContext(), R.string.message_netlibincorrect, Toast.LENGTH_SHORT).show();
		    	           }
		    	       });
		    	builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		 	           public void onClick(final DialogInterface dialog, int which) {
		 	           		dialog.cancel();
		 	           }
		 	       });			
				dialog = builder.create();
		    	
				break;
			case IDD_ADDLIB:
			case IDD_EDITLIB:
				builder.setCancelable(true);
		    	builder.setTitle(R.string.netmenu_edit);
	    		li = getLayoutInflater();
		    	view = li.inflate(R.layout.addnetlib, (ViewGroup) findViewById(R.id.dialog_addnet));
		    	final EditText editT1_0 = (EditText) view.findViewById(R.id.edittext1);
		    	final EditText editT2 = (EditText) view.findViewById(R.id.edittext2);
		    	final EditText editT3 = (EditText) view.findViewById(R.id.edittext3);
		    	builder.setView(view);
				builder.setCancelable(true);
				// Editing pre-fills the first address, the authority and the proxy of the chosen
				// library. Adding starts with empty fields.
				if (id == IDD_EDITLIB) {
					OneLibraries item = arrLib.get(activeItem);
					
					editT1_0.setText(item.adress.get(0).adress);
					editT2.setText(item.authority);
					editT3.setText(item.proxy);
				} else {
			    	editT1_0.setText(null);
			    	editT2.setText(null);
			    	editT3.setText(null);
				}
		    	
		    	builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   String f1 = editT1_0.getText().toString().trim();
		        	   String f2 = editT2.getText().toString().trim();
		        	   String f3 = editT3.getText().toString().trim();
		        	   
		        	   // Edit replaces the entry at the same index, so the library keeps its place
		        	   // in the list. Add appends to the end. init_list is called with false so
		        	   // arrLib is not read again from the store, which would drop this unsaved
		        	   // change.
		        	   if (f1 != null && f1.length() > 0) {
		        		   if (id == IDD_EDITLIB) {
		        			   arrLib.remove(activeItem);
		        			   arrLib.add(activeItem, OneLibraries.addRoot(null, f1, f2, f3));
		        		   }
		        		   else arrLib.add(OneLibraries.addRoot(null, f1, f2, f3));
		        		   init_list (false, -1);
		        		   dialog.cancel();
		        	   } else Toast.makeText(getApplicationContext(), R.string.message_netlibincorrect, Toast.LENGTH_SHORT).show();
		           }
		       });
		    	builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		 	           public void onClick(final DialogInterface dialog, int which) {
		 	           		dialog.cancel();
		 	           }
		 	       });			
				dialog = builder.create();
		    	
				break;
				
			case IDD_DELETELIB:
				builder.setCancelable(true);
			    builder.setTitle(R.string.netmenu_delete);
			    builder.setMessage(R.string.netmenu_reallydelete);
		    	builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
	        		   // Removes the library at activeItem from memory only; the change is stored
	        		   // on the next onPause.
	        		   arrLib.remove(activeItem);
		        	   init_list (false, -1);
	        		   dialog.cancel();
		           }
		       });
		    	builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		 	           public void onClick(final DialogInterface dialog, int which) {
		 	           		dialog.cancel();
		 	           }
		 	       });			
				dialog = builder.create();
		    	
				break;

			// Cannot be dismissed. It offers a retry through Task 45, one level up, or back to the
			// root.
			case IDD_ERRORCONNECT:
				builder.setCancelable(false);
				builder.setTitle(R.string.mainmenu_actions);

				builder.setItems(new String[]{AlApp.main_resource.getString(R.string.netlib_repeat), AlApp.main_resource.getString(R.string.openfile_updir), AlApp.main_resource.getString(R.string.netlib_toroot)}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case  0: mAsyncTaskManager.setupTask(new Task(45), null);
								break;
							case  1: goToLevelUp();
								break;
							case  2: goToRoot();
								break;
						}
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;
			// The field starts with the last query. The query applies only when the chosen entry
			// has type 32: it is saved, the entry's address is replaced by the filled-in address,
			// and the entry is pushed one level deeper before the page reloads.
			case IDD_SEARCH:
				builder.setTitle(R.string.netlib_linksearch);
		    	LayoutInflater li1 = getLayoutInflater();
		    	View view1 = li1.inflate(R.layout.findnetlib, (ViewGroup) findViewById(R.id.dialog_findnet));
		    	final EditText editT1_1 = (EditText) view1.findViewById(R.id.edittext1);
		    	builder.setView(view1);
				builder.setCancelable(true);
		    	editT1_1.setText(PrefManager.getString(R.string.keynetlibfind));
		    	editT1_1.setSelectAllOnFocus(true);
		    	builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   String s = editT1_1.getText().toString();
		        	   if (s != null && s.length() > 0) {
		        		   OneLibraries item = arrLoaded.get(activeItem);
		        		   if (item != null && item.type == 32) {
		        			   PrefManager.setString(R.string.keynetlibfind, s);
		        			   item.main_addres = setRealSearch(item.main_addres, s);
                               arrHistory.add(OneHistoryLibrary.add(item, 1, 1 + arrHistory.get(arrHistory.size() - 1).logicalLevel));
			        	       init_list (false, -1);
		        		   }
		        	   }
	        		   dialog.cancel();
		           }
		       });
		    	builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		 	           public void onClick(final DialogInterface dialog, int which) {
		 	           		dialog.cancel();
		 	           }
		 	       });

				dialog = builder.create();
				// When the field gains focus, the dialog window is asked to keep the soft keyboard
				// visible. Errors there are ignored.
				final AlertDialog dddd = (AlertDialog)dialog;
				editT1_1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus)
							try {
								dddd.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}catch (Exception e){}
						
					}
				});
				break;
			default:
		        dialog = null;
		}
		return dialog;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Both property activities answer with this request code, and their "FILE" result is
		// handed straight to loadFile.
		if (requestCode == REQUEST_FILEPROPERTY && resultCode == Activity.RESULT_OK) {
			String b = null;
			if (data != null) {
				Bundle e = data.getExtras();
				b = e.getString("FILE");
            }
			if (b != null)
				loadFile(b);
		}
    }
	
	/**
	 * Returns the path to the caller as the "FILE" extra with RESULT_OK and closes this activity.
	 */
	private void loadFile(String r) {
		Intent i = new Intent();
		i.putExtra("FILE", r);
		setResult(RESULT_OK, i);
		finish();
	}
	
	Menu optionsMenu = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.netlibrarymenu, menu);
        optionsMenu = menu;
        setCustomVisibleMenu();
		APIWrap.setMenuColor(this, menu, false);
        return true;
	}

	/**
	 * Menu items are found by position in the inflated menu. Bit 0x800 of keyoptuser_custom2 shows
	 * item 1 or item 2, but never both. Items 4 to 6 depend on the state, and item 5 needs more
	 * than one history level.
	 */
	private void setCustomVisibleMenu() {
		if (optionsMenu != null) {
            Boolean b = ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0);

            if (b){
                optionsMenu.getItem(1).setVisible(true);
                optionsMenu.getItem(2).setVisible(false);
            } else {
                optionsMenu.getItem(2).setVisible(true);
                optionsMenu.getItem(1).setVisible(false);
            }

            // Without a touch screen, item 0 is hidden. Its submenu holds the column and shelf
            // choices that setCheckedMenu ticks.
            if (!AlApp.is_touch) {
            	optionsMenu.getItem(0).setVisible(false);
            }

            // Submenu entry 4 is the shelf toggle, which has no use in the white theme because
            // readIntent forces the shelf off there.
            if (PrefManager.isNeedWhiteTheme()) {
                try {
                    optionsMenu.getItem(0).getSubMenu().getItem(4).setVisible(false);
                } catch (Exception dd){}
            }

            switch (state) {
                   case STATE_START:
                                        optionsMenu.getItem(4).setVisible(false);
                                        optionsMenu.getItem(5).setVisible(false);
                                        optionsMenu.getItem(6).setVisible(false);
                                        break;
			       case STATE_READ:
			                            optionsMenu.getItem(4).setVisible(true);
			                            optionsMenu.getItem(5).setVisible(arrHistory.size() > 1);
			                            optionsMenu.getItem(6).setVisible(false);
			                            break;
			       case STATE_HISTORY:
			                            optionsMenu.getItem(4).setVisible(false);
			                            optionsMenu.getItem(5).setVisible(false);
			                            optionsMenu.getItem(6).setVisible(true);
			                            break;
            }

            setCheckedMenu();
		}
	}
	
	/**
	 * numCol 0 to 3 maps straight to submenu entries 0 to 3, and entry 4 mirrors showShelf. It
	 * does nothing until the options menu exists.
	 */
	private void setCheckedMenu(){
		if (optionsMenu != null) {
				SubMenu f = optionsMenu.getItem(0).getSubMenu();
				if (f != null) {
					switch (numCol) {
						case 0 : f.getItem(0).setChecked(true); break;
						case 1 : f.getItem(1).setChecked(true); break;
						case 2 : f.getItem(2).setChecked(true); break;
						case 3 : f.getItem(3).setChecked(true); break;
						default : break;
					}
					if (showShelf) 
						f.getItem(4).setChecked(true);
					else
						f.getItem(4).setChecked(false);
				}
		}
	}
	
	private void setColumnCount() {
		if (!AlApp.is_touch) {
			mGrid.setNumColumns(1);
			
		} else {
			// numCol 0 and 3 fit as many columns of normal or wide width as the screen allows. 1
			// and 2 are fixed counts.
			switch (numCol) {
				// The default label sits on case 0, so any unexpected value behaves like the
				// automatic normal width.
				default :
				case 0 :
					mGrid.setColumnWidth(PrefManager.getAutoNormalWidthGrid());
					mGrid.setNumColumns(BaseGridView.AUTO_FIT);
					break;
                case 1 :
					mGrid.setNumColumns(1);
					break;
			    case 3 :
					mGrid.setColumnWidth(PrefManager.getAutoWideWidthGrid());
					mGrid.setNumColumns(BaseGridView.AUTO_FIT);
					break;
                case 2 :
					mGrid.setNumColumns(2);
					break;
			}
		}
		
		setCheckedMenu();
	}

	/**
	 * Each column choice applies at once through setColumnCount. numCol and showShelf are stored
	 * only when onPause runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.netlibrary_toroot :
				goToRoot();
				return true;
		
				case R.id.library_column_1 :
					numCol = 1;
					setColumnCount();
					return true;
				case R.id.library_column_2 :
					numCol = 2;
					setColumnCount();
					return true;
				case R.id.library_column_auto : 
					numCol = 0;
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
	
				case R.id.openmenu_closedialog :
					finish();
					return true;
				case R.id.openmenu_supdir :
					goToLevelUp();
					return true;
					
				// Task 50 finishes by rebuilding the current list in onTaskComplete.
				case R.id.recentmenu_removedeleted:
					mAsyncTaskManager.setupTask(new Task(50), null);					
					return true;
				// RESULT_FIRST_USER tells the caller to open a file some other way instead of
				// using a path.
				case R.id.mainmenu_open_file :
					setResult(RESULT_FIRST_USER);
					finish();
					return true;
				case R.id.netlibrary_addbookmark :
					addOPDSToBookmark();
					return true;
		}
		return false;
	}
	
	/**
	 * Builds the menu for the long-pressed or selected row. The choices depend on the state and on
	 * the entry type, and the ".." row gets navigation actions instead of item actions.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		int pp = -1;
		if (menuInfo != null)
			pp = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		else 
			pp = this.mGrid.getSelectedItemPosition();
		
		if (pp == -1) return;
		
		switch (state) {
			case STATE_START: 
				// Only library rows get a menu; the history row, the add row and padding cells get
				// none.
				if (pp >= arrLib.size()) return;
				
		        menu.setHeaderTitle(R.string.contextmenu_title);
		        menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.netmenu_edit));
                menu.add(0, CM_RENAMEOPDS, 0, AlApp.main_resource.getString(R.string.netlib_renametitle));
		        menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.netmenu_delete));
				break;
			case STATE_READ: 
				if (pp == 0) {

			        menu.setHeaderTitle(R.string.contextmenu_title);

			        menu.add(0, CM_EXITLIBRARY, 0, AlApp.main_resource.getString(R.string.netlib_toroot));
			        if (arrHistory.size() > 1)
			        	menu.add(0, CM_ADDOPDSBOOKMARK, 0, AlApp.main_resource.getString(R.string.textmenu_addbookmark));
			        
					return;
				} 
				// Skips shelf padding cells past the last page entry before indexing arrLoaded
				// with pp - 1.
				if (pp > arrLoaded.size()) return;
				
				OneLibraries item1 = arrLoaded.get(pp - 1);
				if (item1.type == 128) {
            		menu.setHeaderTitle(R.string.contextmenu_title);
		            menu.add(0, CM_RENAMEBOOKMARK, 0, AlApp.main_resource.getString(R.string.netlib_renametitle));
			        menu.add(0, CM_DELOPDSBOOKMARK, 0, AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
				} else {

		            // Books (type 2) offer properties, plus read and download when a download link
		            // exists. Type 64 offers properties only.
		            if (item1.type == 2) {
	            		menu.setHeaderTitle(R.string.contextmenu_title);
				        menu.add(0, CM_PROPERTY_BOOK, 0, AlApp.main_resource.getString(R.string.openfilemenu_propertyfile));
				        if (item1 != null && item1.downloadPrior != null) {
				        	menu.add(0, CM_DOWNLOAD_AND_READ, 0, AlApp.main_resource.getString(R.string.propertymenu_read));
				        	menu.add(0, CM_DOWNLOAD, 0, AlApp.main_resource.getString(R.string.netlib_download));
				        }
		            } else if (item1.type == 64) {
		        		menu.setHeaderTitle(R.string.contextmenu_title);
				        menu.add(0, CM_PROPERTY_BOOK, 0, AlApp.main_resource.getString(R.string.openfilemenu_propertyfile));
		            }
				}
				break;
			case STATE_HISTORY: 
				if (pp == 0) return;
				OneRecordItem item = (OneRecordItem)this.mGrid.getItemAtPosition(pp);

		        menu.setHeaderTitle(R.string.contextmenu_title);
		        // Rows whose file is missing can only be deleted from history.
		        if (item != null && item.library.isDownloads > 0) {
    				menu.add(0, CM_READ_HISTORY, 0, AlApp.main_resource.getString(R.string.propertymenu_read));
    		        menu.add(0, CM_PROPERTY_HISTORY, 0, AlApp.main_resource.getString(R.string.openfilemenu_propertyfile));
    		        menu.add(0, CM_DEL_HISTORY, 0, AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
		        } else 
		        	menu.add(0, CM_DEL_HISTORY, 0, AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
	        
				break;
	        default: return;
		}
        
	}
	
	
	/**
	 * Static, so the navigation stack and the loaded page outlive a single activity instance.
	 * readIntent clears the stack when asked to reload.
	 */
	static public ArrayList<OneHistoryLibrary> arrHistory = new ArrayList<OneHistoryLibrary>();	
	static public ArrayList<OneLibraries> arrLoaded = new ArrayList<OneLibraries>();
	private ArrayList<OneLibraries> arrLib = new ArrayList<OneLibraries>();
	/**
	 * The position to select and underline after the next rebuild, or -1 for none.
	 */
	private int oldSelected = -1;
	private boolean useCover = false;
	
	/**
	 * Fills arrLib from the packed string kept in the favourites store; onPause writes it back
	 * with packAll.
	 */
	private void realAllLibraries() {
		String s = AlApp.getMainFavor().getOPDSName();
		OneLibraries.unpackAll(arrLib, s);
	}
	
	
	/**
	 * Detaches the adapter first, so the grid shows nothing stale while a load runs. A full reload
	 * also returns to the root and rereads the libraries. The library view loads through Task 45;
	 * the other two views build at once.
	 */
	private void init_list(boolean fullReload, int ookOldSelected) {
		this.mGrid.setAdapter(null);
		
		if (fullReload) {
			state = STATE_START;
			realAllLibraries();
		}
		oldSelected = ookOldSelected;
		
        switch (state) {
	        case STATE_START: 
                onTaskComplete(null);
	        	break;
	        case STATE_READ: 
				mAsyncTaskManager.setupTask(new Task(45), null);
				break;
	        case STATE_HISTORY: 
                onTaskComplete(null);
				break;
			default: break;
        }
		
		
	}
	
	/**
	 * Safe to call repeatedly, because mCursor is set to null after closing.
	 */
	private void closeCursor() {
		if (mCursor != null)
			mCursor.close();
		mCursor = null;
	}

	
	/**
	 * Relies on row ids being equal to positions. In the root view, positions after the history
	 * row open the add dialog, the history row switches to downloads, and a library row starts a
	 * new history with that library at level 0.
	 */
	public void myListItemClick(AdapterView parent, View v, int position, long id) {
		switch (state) {
			case STATE_START: 
				if (id > arrLib.size()) {
			        removeDialog(IDD_ADDLIB);
			        showDialog(IDD_ADDLIB);
				} else if (id == arrLib.size()) {
					state = 2;
					init_list (false, -1);
				} else {
					OneLibraries item1 = arrLib.get((int)id);
					
					arrHistory.clear();
					arrHistory.add(OneHistoryLibrary.add(item1, (int)id, 0));
					
					state = STATE_READ;
					init_list(false, -1);
				}
				break;
			case STATE_READ: 
				
				// Row 0 is "..". Shelf padding positions past the page are ignored.
				if (id == 0) {
					goToLevelUp();
					return;
				}

				if (id > arrLoaded.size()) return;

                OneLibraries il = arrLoaded.get((int)id - 1);				
				
	        	if (il.type == 32 && il.main_addres!= null) {
	        		// search link: ask for the query first
	        		activeItem = (int) (id - 1);
					removeDialog(IDD_SEARCH);
					showDialog(IDD_SEARCH);
	        	}  else
				if (il.type == 8 && il.main_addres!= null) {
					
					// Type 8 is pushed at the current level, so goToLevelUp later pops it together
					// with the entries below it of that level.
					arrHistory.add(OneHistoryLibrary.add(il, (int)id, arrHistory.get(arrHistory.size() - 1).logicalLevel));
					init_list(false, -1);
				} else
				if (il.type == 16 && il.main_addres!= null) {
					// Type 16 pops only the last entry and reselects its recorded position.
					// Popping the last entry returns to the root.
					int n = arrHistory.get(arrHistory.size() - 1).positionOrder;
					
					arrHistory.remove(arrHistory.size() - 1);
					if (arrHistory.size() == 0)
						state = STATE_START;
					
					init_list(false, n);
				}  else
				if (il.type == 1 && il.main_addres!= null) {
					// Types 1 and 128 open one level deeper. Types 2 and 64 open the property
					// screen with the index into arrLoaded.
					arrHistory.add(OneHistoryLibrary.add(il, (int)id, 1 + arrHistory.get(arrHistory.size() - 1).logicalLevel));
					init_list(false, -1);
				} else
				if (il.type == 128 && il.main_addres!= null) {
					arrHistory.add(OneHistoryLibrary.add(il, (int)id, 1 + arrHistory.get(arrHistory.size() - 1).logicalLevel));
					init_list(false, -1);
				} else
				if (il.type == 2 || il.type == 64) {
					startActivityForResult(new Intent(this, AlReader3PropertiesNet.class).putExtra("LAST", (int)id - 1), REQUEST_FILEPROPERTY);
				}
				
				break;
			case STATE_HISTORY: 
				if (id == 0) {
					goToLevelUp();
					return;
				}
				// Only existing, non-empty files open their property screen; other history rows
				// ignore the click.
				OneRecordItem item = (OneRecordItem)this.mGrid.getItemAtPosition(position);
                if (item != null && item.library.isDownloads > 0)
                    startActivityForResult(new Intent(this, AlReader3Properties.class).putExtra("LAST", item.library.main_addres), REQUEST_FILEPROPERTY);
				break;
		}
		
	}
	
	/**
	 * From history it returns to the root and reselects the history row. From a library it pops
	 * every trailing entry that shares the last entry's level. With levels [0,1,1] it pops two
	 * entries and reselects the position of the first one popped last.
	 */
	private void goToLevelUp() {
        int n;
		if (state == STATE_HISTORY) {
			state = STATE_START;
			init_list(false, arrLib.size());
			return;
        }
		
		if (state == STATE_START) return;
		
		int i = arrHistory.get(arrHistory.size() - 1).logicalLevel;
		
		do {
			n = arrHistory.get(arrHistory.size() - 1).positionOrder;
			arrHistory.remove(arrHistory.size() - 1);
		}
		while (arrHistory.size() != 0 && arrHistory.get(arrHistory.size() - 1).logicalLevel == i);
		// An empty stack means the user has left the library entirely.
		if (arrHistory.size() == 0)
			state = STATE_START;

		init_list(false, n);
	}
	
	private void goToRoot() {
		state = STATE_START;
		init_list(false, -1);
	}
	
	/**
	 * Path of the last download started. onTaskComplete records it in the downloads list and may
	 * open it.
	 */
	private String lastDownLoadBook;

	/**
	 * Task 50 rebuilds the list, and tasks 46 and 48 finish downloads. Everything else counts as a
	 * page load: a null task from init_list, or Task 45. A failed page load shows the error dialog
	 * and leaves the grid empty.
	 */
	@Override
	public void onTaskComplete(Task task) {
		String s = OPDSUtility.lastError;

        if (task != null && task.mState == 50) {
            init_list (false, -1);
            return;
        } else

	    if (task != null && task.mState == 46) {
            // On success, the download is recorded under the root library's title before the file
            // is returned to the caller. On failure, a toast shows the last network error.
            if (task.getResult()) {
                try {
                    AlApp.getMainFavor().addDownLoads(arrHistory.get(0).parent.title, lastDownLoadBook);
                }catch (Exception e){
                    e.printStackTrace();
                }
                loadFile(lastDownLoadBook);
            } else
                Toast.makeText(AlApp.main_context, AlApp.main_resource.getString(R.string.error_netdownload) + " " + (s == null ? "" : s), Toast.LENGTH_SHORT).show();
            return;
        } else
        if (task != null && task.mState == 48) {
            if (task.getResult()) {
                try {
                    AlApp.getMainFavor().addDownLoads(arrHistory.get(0).parent.title, lastDownLoadBook);
                }catch (Exception e){
                    e.printStackTrace();
                }
                Toast.makeText(AlApp.main_context, AlApp.main_resource.getString(R.string.message_ok_savetxt), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(AlApp.main_context, AlApp.main_resource.getString(R.string.error_netdownload) + " " + (s == null ? "" : s), Toast.LENGTH_SHORT).show();
            return;
        } else
	    if (task == null || task.getResult()) {
			BaseAdapter newAdapter;

			newAdapter = new FileAdapter(this);
			// Only after Task 45 at the top level of a library: the bookmarks stored for that
			// library's address are appended to arrLoaded as extra entries.
			if (task != null && state == STATE_READ) {
				// saved OPDS bookmarks are shown in the root of the library
				if (arrHistory.size() == 1) {
					Cursor c = AlApp.getMainFavor().getOPDSBookmarkCursor(arrHistory.get(arrHistory.size() - 1).parent.main_addres, false);
                    while (c != null && c.moveToNext()) {
						OneHistoryLibrary item = arrHistory.get(arrHistory.size() - 1);
						OneLibraries b = OneLibraries.addOPDS(c.getString(2), item.parent, null, c.getString(4), c.getString(0), c.getString(3));
						OneLibraries.AddOPDSLinkSpecial(b, c.getString(4), 10);
						OneLibraries.verifyLink(b);
						arrLoaded.add(b);
					}
					if (c != null)
						c.close();
				}
			} 
			// Recomputed on every load, because book rows and setLayoutHeight depend on it.
			isBookPresent = false;
			if (state == STATE_READ && arrLoaded.size() > 0) {
				for (OneLibraries oi : arrLoaded) {
					if (oi.type == 2 || oi.type == 64) {
						isBookPresent = true;
						break;
					}
				}
			} 

			// Inside a library, the title is the root library's title, whatever level is shown.
			if (state == STATE_HISTORY)
				setTitle(R.string.history_downloads);
			else
			if (state == STATE_START)
				setTitle(R.string.dialogopen_odps);
			else setTitle(arrHistory.get(0).parent.title);
			
		    if (newAdapter != null) {
		    	mGrid.setAdapter(newAdapter);
				// The selection is restored only if the index fits the new count, which includes
				// padding cells.
				if (oldSelected >= 0 && oldSelected < newAdapter.getCount())
					mGrid.setSelection(oldSelected);
		    	((FileAdapter)newAdapter).notifyDataSetChanged();
		    }
	    } else {
			Toast.makeText(AlApp.main_context, s == null ? AlApp.main_resource.getString(R.string.error_netlibopen) : s, Toast.LENGTH_SHORT).show();

            removeDialog(IDD_ERRORCONNECT);
            showDialog(IDD_ERRORCONNECT);
            mGrid.setAdapter(null);
	    }

        // Runs after every outcome, because the visible menu items depend on the state that
        // navigation may have just changed.
        setCustomVisibleMenu();
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
        // The menu is refreshed on resume, because the 0x800 setting may have changed while
        // another screen was open.
        setCustomVisibleMenu();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On devices without touch, left and right are consumed here and open the context menu on
        // release.
        if (!AlApp.is_touch)
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
            }

        // When bit 0x800 is set and the user is not at the root, BACK is consumed on key down so
        // the activity does not finish. The key up then moves one level up instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && state != STATE_START) {
            if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0)
                return true;
        }

        return  super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!AlApp.is_touch)
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    openContextMenu(mGrid);
                    return true;
            }

        if (keyCode == KeyEvent.KEYCODE_BACK && state != STATE_START) {
            if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0) {
                goToLevelUp();
                return true;
            }
        }

        return  super.onKeyUp(keyCode, event);
    }

}
