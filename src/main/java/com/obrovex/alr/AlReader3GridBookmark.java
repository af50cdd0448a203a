/*
 * Shows the global bookmark list as a grid or list of cells and returns the file the user picks to
 * the calling activity. When the intent carries a "LAST" extra, readIntent builds a cursor-backed
 * FileAdapter and loads display settings. Those settings are cover placeholder, shelf background,
 * author mode and column count, decoded from one packed preference int. FileAdapter turns each
 * cursor row into a OneFileItem and sizes and fills a reused cell, asking CoverManager for covers.
 * Menu choices change the column and shelf state, and onPause packs them back into the same
 * preference int.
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
import android.text.format.Time;
import android.util.TypedValue;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obteVo.TitleView;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.io.File;

public class AlReader3GridBookmark extends Activity implements OnTaskCompleteListener {
	private AsyncTaskManager mAsyncTaskManager;
	
	private FileAdapter fileAdapter = null;
    private Cursor mCursor;

    private String activeBook = null;

    private BaseGridView mGrid = null;

    /**
     * Column mode stored in two bits: 0 auto-fit, 1 and 2 fixed columns, 3 wide auto-fit.
     */
    private int numCol = 0;
    private boolean showShelf = false;
    private boolean mDevider = false;
    /**
     * Shelf background; non-null means shelf mode, which pads rows and skips card margins.
     */
    private Drawable mBack = null;
    
    private int normalLayerHeight = 0;
    private int fullLayerHeight = 0;
    private int normalImageWidth = 0;
    private int fullImageWidth = 0;
    private boolean useRealAuthor = false;
    
    /**
     * Stays null until onCreateOptionsMenu, so the menu helpers check it before use.
     */
    Menu mMenu = null;
    
    private boolean useCover = false;

	@Override
	protected void onStart() 
	{
	    super.onStart();
	    readIntent(getIntent());
	}

    @Override
    public void onPause() {

        int value = PrefManager.getInt(R.string.keyoptuser_custom2);
        // Clears bits 12-14 and 17 so the new values replace the old ones rather than OR into
        // them.
        value &= ~0x00027000;

        // Packs the state; e.g. numCol 2 with shelf hidden and real author on gives 0x2000 |
        // 0x4000 = 0x6000 in those bits.
        value |= (numCol << 12);
        if (!showShelf)
            value |= 0x4000;
        if (!useRealAuthor)
        	value |= 0x20000;
        
        PrefManager.setInt(R.string.keyoptuser_custom2, value);

        PrefManager.write_all();
        
        super.onPause();
        System.gc();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        readIntent(i);
    }

    private void readIntent(Intent intent) {
        boolean b = false;

        if (intent != null)
            try {
                Bundle extras = intent.getExtras();
                // Settings and the list load only when the caller sent "LAST"; otherwise this call
                // changes nothing.
                if (extras != null && extras.getString("LAST") != null) {
                	b = true;
                    init_list();
                }
                
                // Removing the extra means a later onStart with the same intent does not rebuild
                // the list and re-read settings.
                intent.removeExtra("LAST");
            } catch (Exception e) 
    		{
    		    e.printStackTrace();
    		}

        if (b) {
            // Values other than 0-3 leave useCover and the placeholder as they were.
            switch (PrefManager.isCoverShow()) {
	    		case 0 : 	useCover = false;
	    					CoverManager.INSTANCE.setPlaceholder(R.drawable.il003, false);
	    					break;
	    		case 1 : 	useCover = true;
	    					CoverManager.INSTANCE.setPlaceholder(
	    							AlApp.isDevice0() != 0 ? R.drawable.bc2 : R.drawable.bc1, true);
	    					break;
	    		case 2 : 	useCover = true;
							CoverManager.INSTANCE.setPlaceholder(
									AlApp.isDevice0() != 0 ? R.drawable.bc3 : R.drawable.bc2, true);
	    					break;
	    		case 3 : 	useCover = true;
							CoverManager.INSTANCE.setPlaceholder(
									AlApp.isDevice0() != 0 ? R.drawable.bc4 : R.drawable.bc3, true);
	    					break;
            }

            // Adds 6dp, rounded, to the cover height; at density 2.0 this is (int)(12.5) = 12px.
            normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int) (AlApp.main_metrics.density * 6.0f + 0.5f); 
            fullLayerHeight = AlApp.ourInstance.getCoverHeightFull() + (int) (AlApp.main_metrics.density * 6.0f + 0.5f); 
            normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
            fullImageWidth = AlApp.ourInstance.getCoverWidthFull();
            
            // A cleared bit means enabled, which matches how onPause sets the bits only when the
            // option is off.
            useRealAuthor = (0 == (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x20000));
            showShelf = (0 == (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x4000));

            if (PrefManager.isNeedWhiteTheme())
            	showShelf = false;
            
            // Bits 12-13 give 0-3; e.g. 0x6000 >> 12 = 6, and 6 & 3 = 2.
            numCol = (PrefManager.getInt(R.string.keyoptuser_custom2) >> 12) & 0x03;

            if (!AlApp.is_touch)
                numCol = 1;

            reloadBack();

            setColumnCount();
        }
    }

    /**
     * Picks the cell background: a user nine-patch file, then a bundled drawable chosen by theme,
     * or none when the shelf is off. mGrid must already exist, since the method ends by redrawing
     * the grid.
     */
    private void reloadBack() {
        mBack = null;

        if (showShelf) {
            File vf = new File(PrefManager.getString(R.string.keymain_catalog)+"AlReader/bookshelf.9.png");
            try {
                    if (vf.exists() && vf.canRead()) {
                        Bitmap btmp = BitmapFactory.decodeFile(vf.getAbsolutePath());
                        if (btmp != null) {
                            // Only a bitmap that has a nine-patch chunk is used; a plain PNG falls
                            // through to the bundled drawable.
                            byte[] chunk = btmp.getNinePatchChunk();
                            if (chunk != null) {
                                    NinePathChunk np = NinePathChunk.deserialize(chunk);
                                    Rect padding = np.mPaddings;
                                    if (np != null && padding != null) {
                                        mBack = new NinePatchDrawable(AlApp.main_resource,btmp, chunk, np.mPaddings, null);
                                    }
                            }
                        }
                    }
            } catch(Exception e) {
                    // Any failure while reading or parsing the file falls back to the bundled
                    // drawable below.
                    mBack = null;
            }

            if (mBack == null)
            mBack = AlApp.main_resource.getDrawable(PrefManager.isThemeInverse(false) ? R.drawable.sb_white : R.drawable.sb_black);
        } else {
        	// Without a shelf, the card setting decides between card margins and plain separators.
        	mDevider = PrefManager.isCardUI();
        }
        
        setCheckedMenu();
        mGrid.invalidateViews();
    }

    /**
     * One bookmark row prepared for display: the cover flag, the display name, the last-open text
     * and the lowercase suffix.
     */
    public class OneFileItem {

		public String name = null;
		public int    id = 0;
		public int    		size = 0;
		public int		pos = 0;
		public String	pname = null;
		public String info0 = null;
		public String info1 = null;
		public boolean isCover = false;
		private Time myTime = new Time(Time.getCurrentTimezone());
		
		
		@SuppressWarnings("deprecation")
		public OneFileItem(int _id, String f_name, String pn, int f_pos, int f_size, long timeLast) {
			id = _id;
			name = f_name;
			pos = f_pos;
			size = f_size;

			String suf;
			
			// The switch has only a default branch, so this body runs for every page-size value.
			switch (PrefManager.getInt(R.string.keymain_pagesize)) {
                default:
	                suf = AlReader3GridOpenFile.getFileSufix(name).toLowerCase();
	                
	                
	                if ("FB3".equalsIgnoreCase(suf) || "FB2".equalsIgnoreCase(suf) || "FBZ".equalsIgnoreCase(suf) || "EPUB".equalsIgnoreCase(suf)) {
	                	isCover = true;
	                } else
	                if ("PRC".equalsIgnoreCase(suf) || "PDB".equalsIgnoreCase(suf) 
	                		|| "MOBI".equalsIgnoreCase(suf) || "AZW".equalsIgnoreCase(suf) || "AZW3".equalsIgnoreCase(suf)) {
	                	isCover = true;
	                } else
	                if ("ZIP".equalsIgnoreCase(suf) && (name.toLowerCase().endsWith("fb2.zip") || name.toLowerCase().endsWith("fb3.zip"))) {
	                	isCover = true;
	                }
                	
	                info0 = AlApp.main_DB.getLastTimeFile(f_name);
	                
	                
	                // With no stored display name, the last path segment is used; e.g.
	                // "/sdcard/Books/a.fb2" gives "a.fb2".
	                if (pn == null || pn.length() == 0) {
	                	int idx0 = name.lastIndexOf('/');
	                	if (idx0 != -1) {
	                		pname = name.substring(idx0 + 1, name.length());
	                	} else {
	                		pname = name;
	                	}
	                } else {
	                	pname = pn;
	                }
	                
	                info1 = suf;

	        		break;
            }
		}



	}

    public class FileAdapter extends BaseAdapter {

        /**
         * Set by getCount and read by getItem and getItemId, so positions at or past it are
         * padding cells.
         */
        private int realCount;
        private LayoutInflater mInflater;
        
        private int addonIamgeHeight = 0;
        private int addonTextHeight = 0;
        
        private int largeTextHeight = 0;
        private int smallTextHeight = 0;

        public FileAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            int col = mGrid.getNumColumnsCompat();

            realCount = mCursor.getCount();

            // with a shelf background the last row is padded with empty cells
            if (mBack != null && realCount % col != 0)
                return realCount + (col - realCount % col);
            
            return realCount;
        }

        public Object getItem(int position) {
            if (position >= realCount) {
                return null;
            }

            mCursor.moveToPosition(position);
            // Cursor columns used: 0 is the id, 2 the file name, 1 the display name, and 3
            // supplies the remaining arguments.
            final OneFileItem ret = new OneFileItem(mCursor.getInt(0),
            		mCursor.getString(2), 
            		mCursor.getString(1),
            		mCursor.getInt(3), 
            		mCursor.getInt(3), 
            		mCursor.getLong(3));
            return ret;
        }

        public long getItemId(int position) {
            if (position >= realCount) {
                return -1;
            }
            
            mCursor.moveToPosition(position);
            
            return mCursor.getInt(0);
        }

        /**
         * Gives the image its width and sizes the cell. In shelf or multi-column mode the cell has
         * a fixed height; in single-column list mode it wraps content above a minimum height.
         */
        private void setLayoutHeight(AlReader3GridOpenFile.ViewHolder holder, int width, boolean isVertival, int typeView, boolean isCover) {
        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.imageView.getLayoutParams();
        	
        	lp.width = width;
        	holder.imageView.setLayoutParams(lp);
        	
            if (mBack != null || mGrid.getNumColumnsCompat() != 1) {

	        	// Zero marks the paddings and text heights as not yet measured, so they are
	        	// computed once per adapter from the first holder.
	        	if (addonIamgeHeight == 0) {
	        		addonIamgeHeight = (int)(AlApp.main_metrics.density * 3.0f + 0.5f) * 2; 
	        		addonTextHeight = (int)(AlApp.main_metrics.density * 3.0f + 0.5f) * 2; 
	        		
	        		Paint.FontMetrics fm = new Paint.FontMetrics();
	        		// Same size rule as getView: the stored offset plus 22dp (plus 15 for the
	        		// small text), never below 5.
	        		int s = PrefManager.getInt(R.string.keyoptuser_dialog_size0) + 22;
	        		if (s < 5)
	        			s = 5;
	            	holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
	            	holder.textMain.getPaint().getFontMetrics(fm);
	            	largeTextHeight += (int)(fm.bottom - fm.top + fm.leading + 0.5f);
	            	
	            	s = PrefManager.getInt(R.string.keyoptuser_dialog_size1) + 15;
	        		if (s < 5)
	        			s = 5;
	            	holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
	            	holder.textLastTime.getPaint().getFontMetrics(fm);
	            	smallTextHeight = (int)(fm.bottom - fm.top + fm.leading + 0.5f);
	        	}
        	
	            lp = (LinearLayout.LayoutParams)holder.linearLayout.getLayoutParams();
	        	if (isVertival) {
	        		// Vertical cells are 1.5 image widths plus padding; e.g. width 100 at density
	        		// 2 gives 100 + 50 + (int)(6.5) * 2 = 162.
	        		lp.height = width + (width >> 1) + addonIamgeHeight;
	        	}else {
	        		lp.height = width + addonIamgeHeight * 2;
	        	}
	        	
	        	// The cell is kept at least tall enough for the title line plus typeView small
	        	// lines.
	        	if (lp.height < (addonTextHeight + largeTextHeight + smallTextHeight * typeView)) {
	        		lp.height = (addonTextHeight + largeTextHeight + smallTextHeight * typeView);
	        	}
	        	
	        	// Title lines are whatever height remains after the small lines and padding, each
	        	// taken as 95% of one large line.
	        	int tmpMaxLines = (int)((1.0f * lp.height - smallTextHeight * typeView - addonTextHeight) / (largeTextHeight * 0.95f));
	        	
	        	holder.textMain.setMaxLines(tmpMaxLines);
	        	
                // Adds 4dp of spacing for card cells without a shelf, otherwise 1dp.
                lp.height += (int)((mBack == null && mDevider ? 4 : 1) * AlApp.main_metrics.density);
                
	        	holder.linearLayout.setLayoutParams(lp);
            } else 
            {
            	holder.textMain.setMaxLines(2);
            	// Covers shown at full size need the taller row minimum.
            	holder.linearLayout.setMinimumHeight(isCover ? fullLayerHeight : normalLayerHeight);

            	lp = (LinearLayout.LayoutParams)holder.linearLayout.getLayoutParams();
            	lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            	holder.linearLayout.setLayoutParams(lp);
            }
        	
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	AlReader3GridOpenFile.ViewHolder holder;

            // A new cell is inflated only when there is no recycled view; its child views are
            // cached in a ViewHolder tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.openfile_itemgrid, null);

                holder = new AlReader3GridOpenFile.ViewHolder();
                holder.layoutBack = (LinearLayout)convertView.findViewById(R.id.layoutBack);
                holder.textMain = (TitleView)convertView.findViewById(R.id.textFileList0);
                holder.textLastTime = (TextView)convertView.findViewById(R.id.textFileList1);
                holder.textType = (TextView)convertView.findViewById(R.id.textFileList2);
                holder.textDescription0 = (TextView)convertView.findViewById(R.id.textFileList3);
            	holder.linearLayout = (LinearLayout)convertView.findViewById(R.id.linearLayout3);
            	
            	holder.imageView = (ImageView)convertView.findViewById(R.id.imageFileList);
                holder.separator = (TextView)convertView.findViewById(R.id.textSeparator);
                convertView.setTag(holder);
            } else {
            	holder = (AlReader3GridOpenFile.ViewHolder)convertView.getTag();
            }

            final OneFileItem i = (OneFileItem)getItem(position);

    		APIWrap.setFilterImageView(holder.imageView);
    		
            // Padding cells (null item) are sized as cells without a cover.
            setLayoutHeight(holder, useCover ? fullImageWidth : normalImageWidth, true, 2,  i != null ? (i.isCover && useCover) : false);

            // The separator line is shown only when there is neither a shelf nor card margins.
            holder.separator.setVisibility(mBack == null && !mDevider ? View.VISIBLE : View.GONE);
        	
            try {
    			ViewGroup.LayoutParams lp = holder.layoutBack.getLayoutParams();
    			if (lp != null) {
    				if (mBack == null && mDevider) {
    					((ViewGroup.MarginLayoutParams)lp).setMargins(
    							(int)(AlApp.main_metrics.density * 4.0f + 0.5f),
    							(int)(AlApp.main_metrics.density * 2.0f + 0.5f),
    							(int)(AlApp.main_metrics.density * 4.0f + 0.5f),
    							(int)(AlApp.main_metrics.density * 2.0f + 0.5f));
    				} else {
    					((ViewGroup.MarginLayoutParams)lp).setMargins(0, 0, 0, 0);
    				}

	    			holder.layoutBack.setLayoutParams(lp);
    			}
            } catch (Exception e) {}
    		
            // A padding cell: all text and the image are cleared, and only the shelf background
            // stays.
            if (i == null) {
                    holder.textMain.setText(null);
                    holder.textLastTime.setText(null);
                    holder.textType.setText(null);
                    holder.textDescription0.setText(null);
                    
                    holder.imageView.setImageBitmap(null);

                    if (mBack != null)
                            holder.layoutBack.setBackgroundDrawable(mBack);
                    else
                            holder.layoutBack.setBackgroundDrawable(null);

                    // Clearing the tag stops a recycled cell from keeping a previous book's name.
                    holder.imageView.setTag(null);
            } else {
                if (true) {
                        holder.textDescription0.setVisibility(View.VISIBLE);
                        holder.textDescription0.setText(i.name);

                        File f = null;
                        long lastModified = 0;
                        int length = 0;
                        // The name is cut at the first ':' before the existence check; e.g.
                        // "x.zip:y" checks "x.zip".
                        String fname = i.name.indexOf(':') != -1 ?
                        		i.name.substring(0, i.name.indexOf(':')) :
                        			i.name;
                        f = new File(fname);
                        if (f.exists()) {
                                lastModified = f.lastModified();
                                length = (int) f.length();
                        }

                        if (f != null && f.exists()) {
                            if (i != null && i.isCover )  {
                                	// The tag holds the book name while CoverManager loads the
                                	// cover, using the file size and modification time read above.
                                	holder.imageView.setTag(i.name);
                                	CoverManager.INSTANCE.loadBitmap(i.name, holder, length, lastModified, 0, true);
                            } else {
                                    holder.imageView.setTag(null);
                                    holder.imageView.setImageResource(R.drawable.il003);
                            }
                        } else {
                                holder.imageView.setTag(null);
                                // A missing file gets the normal row height and the il002 image.
                                holder.linearLayout.setMinimumHeight(normalLayerHeight);
                                holder.imageView.setImageResource(R.drawable.il002);
                        }
                        holder.textMain.setText(i.pname);
                        holder.textLastTime.setText(i.info0);
                        holder.textType.setText(i.info1);

                        int s = PrefManager.getInt(R.string.keyoptuser_dialog_size0);

                        // A stored 0 keeps the layout's default size; other values get the offset
                        // and the 5dp minimum.
                        if (s != 0) {
                        	s += 22;
                        	if (s < 5)
                        		s = 5;
                            holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
                        }
                        
                        s = PrefManager.getInt(R.string.keyoptuser_dialog_size1);

                        if (s != 0) {
                        	s += 15;
                        	if (s < 5)
                        		s = 5;
                            holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
                            holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
                            holder.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
                        }

                        s = PrefManager.getInt(R.string.keyoptuser_dialog_width);
                        // A stored 90 leaves the scale untouched; e.g. 80 sets a 0.8 horizontal
                        // scale.
                        if (s != 90) {
                                holder.textMain.setTextScaleX(s / 100.0f);
                        		holder.textLastTime.setTextScaleX(s / 100.0f);
                        		holder.textType.setTextScaleX(s / 100.0f);
                        		holder.textDescription0.setTextScaleX(s / 100.0f);
                        }

                        if (mBack != null)
                                holder.layoutBack.setBackgroundDrawable(mBack);
                        else
                                holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());
                }
            }

            return convertView;
        }
    }

	public void myListItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
		OneFileItem f = (OneFileItem)fileAdapter.getItem(arg2);
		
		// Clicks on padding cells do nothing.
		if (f == null)
			return;
		
		loadFile(f.name);
	}

	/**
	 * Returns the file name to the caller under the same "LAST" key and closes the activity.
	 */
	private void loadFile(final String file) {

        Intent ret = new Intent();

        ret.putExtra("LAST", file);
		setResult(RESULT_OK, ret);
		finish();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window uses it.
        APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);

        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfilegrid, true);

        mGrid = (BaseGridView)findViewById(R.id.gridview);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                myListItemClick(parent, view, position, id);
            }
        });

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Reattaches a task that was kept across a configuration change; when it completes,
        // onTaskComplete reloads the list.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

    }

    /**
     * Swaps in a fresh bookmark cursor and closes the old one only if it is a different object. It
     * then attaches a new adapter, which resets the cached measurements.
     */
    private void init_list() {
        Cursor oldCursor = mCursor;
        mCursor = AlApp.getMainFavor().getBookmarkGlobalCursor();
        if (oldCursor != null && oldCursor != mCursor)
            oldCursor.close();
        mCursor.moveToFirst();

        fileAdapter = new FileAdapter(this);
        mGrid.setAdapter(fileAdapter);

        fileAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.globalmenu, menu);
	   	mMenu = menu;
	    
	    setCustomVisibleMenu();
	   
	    APIWrap.setMenuColor(this, menu, false);

	    return true;
	}

    private void setCustomVisibleMenu() {
        if (mMenu != null) {
            // Without touch, the column submenu is hidden, because setColumnCount forces a single
            // column anyway.
            if (!AlApp.is_touch)
                mMenu.getItem(0).setVisible(false);
            
            if (PrefManager.isNeedWhiteTheme()) {
            	try {
            		// Hides the shelf entry in the white theme, where readIntent always turns the
            		// shelf off.
            		mMenu.getItem(0).getSubMenu().getItem(4).setVisible(false);
            	} catch (Exception e1) {}
            }
            
            setCheckedMenu();
        }
    }

    private void setCheckedMenu() {
    	if (mMenu != null) {
    		SubMenu sub = mMenu.getItem(0).getSubMenu();
    		if (sub != null) {
                // Submenu positions 0-3 follow the numCol values, 4 is the shelf and 5 is the
                // author mode.
                switch (numCol) {
                    case 0:
                            sub.getItem(0).setChecked(true);
                            break;
                    case 1:
                            sub.getItem(1).setChecked(true);
                            break;
                    case 2:
                            sub.getItem(2).setChecked(true);
                            break;
                    case 3:
                            sub.getItem(3).setChecked(true);
                            break;
                }
                sub.getItem(4).setChecked(showShelf);
                sub.getItem(5).setChecked(!useRealAuthor);
    		}
    	}
    }

    private void setColumnCount() {
    	if (!AlApp.is_touch) {
    		mGrid.setNumColumns(1);
    		setCheckedMenu();
    		return;
    	}
    	
    	// Mode 3 uses wider auto-fit columns (7 button sizes) than mode 0, which falls to default
    	// (5 button sizes).
    	switch (numCol) {
	    	case 1: mGrid.setNumColumns(1);break;
	    	case 2: mGrid.setNumColumns(2);break;
	    	case 3: {
	            mGrid.setColumnWidth(AlApp.ourInstance.button_size * 7);
	            mGrid.setNumColumns(GridView.AUTO_FIT);
	            break;
	    	}
	    	
	    	default:{
	            mGrid.setColumnWidth(AlApp.ourInstance.button_size * 5);
	            mGrid.setNumColumns(GridView.AUTO_FIT);
	            break;
	    	}
    	}
    	
    	setCheckedMenu();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    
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
	            
	        case R.id.library_shelf:
	        	// The toggled value is written to preferences by onPause.
	        	showShelf = !showShelf;
	        	reloadBack();
	        	return true;
	        	
	        case android.R.id.home: {
	        	// The Up button cancels without returning a file.
	        	setResult(RESULT_CANCELED, null);
	        	finish();
	        	return true;
	        }
	            
	        default:
	            return false;
	    }
	}

	@Override
	public void onTaskComplete(Task task) {
		init_list();
	}

	@Override
	protected void onDestroy() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume(){
		super.onResume();
		APIWrap.setOnResume(this, true);
		
		setCustomVisibleMenu();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without touch, left and right are consumed on key down so that key up can open the
		// context menu.
		if (!AlApp.is_touch) {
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
		if (!AlApp.is_touch) {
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
