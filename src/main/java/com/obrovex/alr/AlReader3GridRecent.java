/*
 * Shows the recently opened books as a grid of cards, one per row of a recent-files cursor, and
 * hands the chosen file name back to the calling activity as a result. Display settings (column
 * mode, bookshelf background and the extra author/cover line) are unpacked from one packed
 * preference integer in readIntent and packed back into it in onPause. FileAdapter turns each
 * cursor row into a OneFileItem, sizes the card from cover and font metrics, and pads the last
 * grid row with blank cells when a shelf background is drawn. A context menu opens the properties
 * screen or removes a row, and options-menu tasks reload the list when they complete.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obteVo.TitleView;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.io.File;

/**
 * Result contract: RESULT_OK with a "FILE" extra names the book to open; result code 1
 * (RESULT_FIRST_USER) asks the caller to show its file browser instead.
 */
public class AlReader3GridRecent extends Activity implements OnTaskCompleteListener {

	private static final int CM_DELETE_ID = 1;
	private static final int CM_PROPERTY_ID = 2;
	/**
	 * Current recent-files cursor; every FileAdapter call reads it by moving it to the wanted
	 * position, so it is replaced only through init_list.
	 */
	private Cursor mCursor;
	private AsyncTaskManager mAsyncTaskManager;

    public static final int REQUEST_FILEPROPERTY = 1;

    private FileAdapter fileAdapter = null;
    private BaseGridView mGrid = null;
    /**
     * Column mode 0..3: 0 auto-fit normal width, 1 and 2 fixed columns, 3 auto-fit wide width; it
     * also indexes the first four checkable items of the layout submenu.
     */
    private int numCol = 0;
    private boolean showShelf = false;
    /**
     * Non-null only while the bookshelf is shown; most layout branches test this instead of
     * showShelf.
     */
    private Drawable mBack = null;
    /**
     * Card-style separators, read only when the shelf is off, so it matters only while mBack is
     * null.
     */
    private boolean mDevider = false;
    private int normalLayerHeight = 0;
    private int fullLayerHeight = 0;
    private int normalImageWidth = 0;
    private int fullImageWidth = 0;
    /**
     * When true each card shows the extra description line, lays out two small text lines instead
     * of one, and covers may be loaded even if cover images are otherwise off.
     */
    private boolean my_openfile_last = false;

	@Override
	protected void onStart() {
		super.onStart();

        // Runs on every start, but readIntent removes the "LAST" extra, so a later start (for
        // example after returning from the properties screen) does not reload the list or
        // settings.
        readIntent(getIntent());
	}

	@Override
	public void onPause() {

        // bits 12..14: column mode and shelf flag, bit 17: author line hidden
        int val = PrefManager.getInt(R.string.keyoptuser_custom2);
        // Clears bits 12..14 and 17 before re-packing. Example: numCol 2, shelf hidden and author
        // line hidden give 0x2000 | 0x4000 | 0x20000 = 0x26000.
        val = val & ~((0x00007 << 12) | 0x20000);
        // numCol never exceeds 3, so it only fills bits 12..13 and leaves the shelf bit to the
        // test below.
        val = val | (numCol << 12);
        if (!showShelf) {
            val = val | 0x04000;
        }
        if (!my_openfile_last)
            val = val | 0x20000;
        PrefManager.setInt(R.string.keyoptuser_custom2, val);

        // Flushes the preferences here because onPause is the last callback the activity is sure
        // to get.
        PrefManager.write_all();

		super.onPause();
        System.gc();
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        readIntent(intent);
    }

    private void readIntent(Intent intent) {
        // Set only when the intent asks for the recent list, which gates all the setting loads
        // below.
        boolean internal = false;
        try {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {

                    Boolean b;
                    if ((b = extras.getBoolean("LAST")) != null && b) {
                        internal = true;

                        // Builds the cursor and adapter before the settings below are read;
                        // reloadBack and setColumnCount later notify this adapter so it picks up
                        // the new layout.
                        init_list();
                    }
                }
                intent.removeExtra("LAST");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cover mode 0 turns cover images off and uses a generic icon placeholder; modes 1..3 turn
        // them on with a placeholder picked by device class.
        if (internal) {
            int cover = PrefManager.isCoverShow();
            switch (cover) {
                case 0:
                    imageShow = false;
                    CoverManager.INSTANCE.setPlaceholder(R.drawable.il003, false);
                    break;
                case 1:
                    imageShow = true;
                    CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() == 0 ? R.drawable.bc1 : R.drawable.bc2, true);
                    break;
                case 2:
                    imageShow = true;
                    CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() == 0 ? R.drawable.bc2 : R.drawable.bc3, true);
                    break;
                case 3:
                    imageShow = true;
                    CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() == 0 ? R.drawable.bc3 : R.drawable.bc4, true);
                    break;
            }

            // Minimum card height for the single-column list layout: cover height plus 6 dp,
            // rounded. At density 2.0 that adds (int)(12.5) = 12 px.
            normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int) (AlApp.main_metrics.density * 6f + 0.5f);
            fullLayerHeight = AlApp.ourInstance.getCoverHeightFull() + (int) (AlApp.main_metrics.density * 6f + 0.5f);

            normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
            fullImageWidth = AlApp.ourInstance.getCoverWidthFull();

            // Bits are inverted in storage: a clear bit 17 means the author line is shown and a
            // clear bit 14 means the shelf is shown, so a stored 0 turns both features on.
            my_openfile_last = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x20000) == 0;
            showShelf = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x04000) == 0;
            // The white theme always disables the shelf, whatever the stored bit says.
            if (PrefManager.isNeedWhiteTheme())
                showShelf = false;
            numCol = (PrefManager.getInt(R.string.keyoptuser_custom2) >> 12) & 0x3;

            // Without a touch screen the grid is forced to one column so D-pad navigation runs
            // down a single list.
            if (!AlApp.is_touch) {
                numCol = 1;
            }

            reloadBack();

            setColumnCount();
        }
    }

    /**
     * Rebuilds the card background from showShelf, then refreshes menu checks and redraws the
     * grid; it must run after mGrid is set in onCreate.
     */
    private void reloadBack() {
        mBack = null;
        if (showShelf) {
            // A user-supplied nine-patch in the configured main catalog folder overrides the
            // built-in shelf image; it is used only if the decoded bitmap carries a nine-patch
            // chunk with paddings.
            File file = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/bookshelf.9.png");
            try {
                if (file != null && file.exists() && file.canRead()) {
                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (b != null) {
                        byte[] data = b.getNinePatchChunk();

                        if (data != null) {

                            NinePathChunk label = NinePathChunk.deserialize(data);

                            Rect mPaddings = label.mPaddings;

                            if (label != null && mPaddings != null)
                                mBack = new NinePatchDrawable(AlApp.main_resource, b, data, label.mPaddings, null);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the custom image drops back to the built-in shelf
                // below.
                mBack = null;
            }
            if (mBack == null) {
                // Built-in shelf image chosen by the inverse-theme setting.
                mBack = AlApp.main_resource.getDrawable(PrefManager.isThemeInverse(false)?R.drawable.sb_white:R.drawable.sb_black);
            }
        } else
            mDevider = PrefManager.isCardUI();

        setCheckedMenu();
        // The adapter's padded count depends on mBack, so it must be told the data changed
        // whenever the background does.
        if (fileAdapter != null)
            fileAdapter.notifyDataSetChanged();
        mGrid.invalidateViews();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
        // The theme is applied before super.onCreate so it is in place when the window and layout
        // are created.
        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfilegrid, true);

        mGrid = (BaseGridView) findViewById(R.id.gridview);

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                myListItemClick(parent, view, position, id);
            }
        });

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Hands any object retained from a previous instance to the task manager so it can pick up
		// a task still running.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		registerForContextMenu(mGrid);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Falls back to the selected item when no adapter menu info is attached, as when the menu
        // is opened from a key press.
        int pos = 0;
        if (info != null)
            pos = info.position;
        else
            pos = mGrid.getSelectedItemPosition();

        OneFileItem oo = (OneFileItem) mGrid.getItemAtPosition(pos);

		// Blank padding cells have no item, so the menu action is ignored for them.
		if (oo == null)
            return true;

		if (item.getItemId() == CM_DELETE_ID) {

            long questionId = fileAdapter.getItemId(pos);
            // Removes the row from the recent table by its id; a false return only shows a toast
            // and the list is rebuilt anyway.
            if (!AlApp.main_DB.RecentdelDeletedNum(questionId))
                Toast.makeText(AlReader3GridRecent.this, AlApp.main_resource.getString(R.string.error_deletefile), Toast.LENGTH_SHORT).show();

            init_list();

			// Closes the screen once the last recent entry is gone so no empty grid is left.
			if (fileAdapter.getCount() == 0)
                finish();
			return true;
		} else if (item.getItemId() == CM_PROPERTY_ID) {

			Intent intent = new Intent(AlReader3GridRecent.this, AlReader3Properties.class);
			// The properties screen gets the stored name, which may include a ':' suffix after the
			// file path.
			intent.putExtra("LAST", ((OneFileItem)fileAdapter.getItem(pos)).name);
			startActivityForResult(intent, REQUEST_FILEPROPERTY);
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		String filename = null;

		// Only a successful properties result that carries a "FILE" extra opens a book; any other
		// result leaves this screen as it is.
		if (requestCode == REQUEST_FILEPROPERTY) {
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					Bundle extras = intent.getExtras();
					filename = extras.getString("FILE");
				}

				if (filename != null)
					loadFile(filename);
			}
		}
	}

	/**
	 * Ends this activity, passing the chosen name back as the "FILE" extra with RESULT_OK.
	 */
	private void loadFile(String file_name) {
		Intent mIntent = new Intent();

		mIntent.putExtra("FILE", file_name);

		setResult(RESULT_OK, mIntent);
		finish();
	}

	public void myListItemClick(AdapterView parent, View v, int position, long id) {
		// Clicks on padding cells return null from getItem and are ignored.
		OneFileItem oo = (OneFileItem)fileAdapter.getItem(position);

		if (oo != null)
			loadFile(oo.name);
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

        int pos = -1;
        if (menuInfo != null)
            pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        else
            pos = mGrid.getSelectedItemPosition();


        // With neither adapter info nor a selection there is nothing to act on, so no menu is
        // shown.
        if (pos == -1)
            return;

        OneFileItem oo = (OneFileItem)mGrid.getItemAtPosition(pos);

        if (oo == null)
            return;

		menu.setHeaderTitle(R.string.contextmenu_title);

		menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_propertyfile));

        int tmp = -1;
        // When isBookOpened() returns 2, the open book's database id is fetched so its own row
        // cannot be deleted; otherwise -1 matches no row and delete is always offered.
        if (AlApp.ourInstance.isBookOpened() == 2)
            tmp = AlApp.main_book.book_idbase0;

        if (fileAdapter.getItemId(pos) != tmp)
            menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
	}

	/**
	 * Swaps in a fresh cursor and a fresh adapter; the old cursor is closed only after the grid
	 * holds the new adapter, so no view reads from a closed cursor.
	 */
	private void init_list() {
		Cursor oldCursor = mCursor;
		mCursor = AlApp.main_DB.getRecentCursor(false);

		mCursor.moveToFirst();
        fileAdapter = new FileAdapter(this);

        mGrid.setAdapter(fileAdapter);
        // A new adapter also resets its cached text metrics, so font-size changes are measured
        // again on each reload.
        fileAdapter.notifyDataSetChanged();
        if (oldCursor != null && oldCursor != mCursor)
            oldCursor.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCursor != null)
			mCursor.close();
	}

    Menu mMenu0 = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.recentmenu, menu);

        mMenu0 = menu;
        setCustomVisibleMenu();

        APIWrap.setMenuColor(this, menu, false);

		return true;
	}

    /**
     * Whether cover images are shown, set from the cover mode in readIntent; it also picks the
     * full or normal image width.
     */
    private boolean imageShow = false;

    /**
     * Submenu 0 holds the layout options; it is hidden without a touch screen, and under the white
     * theme its item 4 (the shelf toggle) is hidden. A missing item there is ignored.
     */
    private void setCustomVisibleMenu() {
        if (mMenu0 != null) {

            if (!AlApp.is_touch)
                mMenu0.getItem(0).setVisible(false);

            if (PrefManager.isNeedWhiteTheme())
                try {
                    mMenu0.getItem(0).getSubMenu().getItem(4).setVisible(false);
                } catch (Exception e) {}

            setCheckedMenu();
        }
    }

    /**
     * Item positions follow the submenu order: 0..3 mirror numCol, 4 the shelf flag and 5 the
     * inverted author flag, matching how setCheckedMenu is called after every setting change.
     */
    private void setCheckedMenu() {
        if (mMenu0 != null) {
            SubMenu sMenu = mMenu0.getItem(0).getSubMenu();

            if (sMenu != null) {

                switch (numCol) {
                    case 0:
                        sMenu.getItem(0).setChecked(true);
                        break;
                    case 1:
                        sMenu.getItem(1).setChecked(true);
                        break;
                    case 2:
                        sMenu.getItem(2).setChecked(true);
                        break;
                    case 3:
                        sMenu.getItem(3).setChecked(true);
                        break;
                }

                sMenu.getItem(4).setChecked(showShelf);
                sMenu.getItem(5).setChecked(!my_openfile_last);
            }
        }
    }


    /**
     * Modes 0 and 3 let the grid fit as many columns as the width allows, using column widths from
     * preferences.
     */
    private void setColumnCount() {
        if (!AlApp.is_touch) {
            mGrid.setNumColumns(1);
            setCheckedMenu();
            return;
        }

        switch (numCol) {
            case 1:
                mGrid.setNumColumns(1);
                break;
            case 2:
                mGrid.setNumColumns(2);
                break;
            case 3:
                mGrid.setColumnWidth(PrefManager.getAutoWideWidthGrid());
                mGrid.setNumColumns(GridView.AUTO_FIT);
                break;
            default:
                mGrid.setColumnWidth(PrefManager.getAutoNormalWidthGrid());
                mGrid.setNumColumns(GridView.AUTO_FIT);
                break;
        }

        // Column count changes the number of padding cells, so the adapter is refreshed.
        if (fileAdapter != null)
            fileAdapter.notifyDataSetChanged();
        setCheckedMenu();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mainmenu_open_file:
            setResult(1);
			finish();
			return true;
		case R.id.recentmenu_removedeleted:

            // Starts background task code 20 through the task manager; onTaskComplete rebuilds the
            // list when it ends.
            mAsyncTaskManager.setupTask(new Task(20), null);

			return true;
		case R.id.library_shelf:
            // The flag is flipped first because reloadBack reads it to pick the new background.
            showShelf = !showShelf;
            reloadBack();
			return true;
        case R.id.library_author:
            my_openfile_last = !my_openfile_last;
            // reloadBack is reused here to refresh the menu check and redraw the cards with the
            // new line count.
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
		case R.id.library_column_autowide:
			numCol = 3;
            setColumnCount();
			return true;
		case R.id.library_column_auto:
            numCol = 0;
            setColumnCount();
			return true;
            case R.id.bookmark_deletedall:

                // Starts background task code 26; the list is rebuilt in onTaskComplete as for
                // task 20.
                mAsyncTaskManager.setupTask(new Task(26), null);

                return true;
		}
		return false;
	}


	@Override
	public void onTaskComplete(Task task) {
		// Every finished task reloads the cursor, since either task may have changed the recent
		// table.
		init_list();
	}

	@Override
	public void onResume() {

		super.onResume();
        APIWrap.setOnResume(this, true);

        // The options menu may have been created before the settings loaded, so its visibility and
        // checks are refreshed on every resume.
        setCustomVisibleMenu();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On devices without touch, left and right are swallowed on key down so the grid does not
        // move focus; the key-up handler opens the context menu instead.
        if (!AlApp.is_touch)
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;

            }

        return super.onKeyDown(keyCode, event);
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

        return super.onKeyUp(keyCode, event);
    }



    /**
     * Display data for one recent-files row, built fresh on every getItem call and never cached.
     */
    public class OneFileItem {
        public String name = null;
        public int id = 0;
        public int size = 0;
        public int pos = 0;

        public String pname = null;

        public String info0 = null;
        public String info1 = null;

        public boolean isCover = false;

        private Time myTime = new Time(Time.getCurrentTimezone());


        public OneFileItem(int mid, String name, String pname, int pos, int size, long time)
        {
            this.id = mid;
            this.name = name;
            this.pos = pos;
            this.size = size;

            int val_size = 0;
            // Page size preference 9..12 is a shift count used to estimate pages from the size;
            // any other value leaves val_size 0 and no page count is shown.
            switch (PrefManager.getInt(R.string.keymain_pagesize)) {
                case 9:
                    val_size = 9;
                    break;
                case 10:
                    val_size = 10;
                    break;
                case 11:
                    val_size = 11;
                    break;
                case 12:
                    val_size = 12;
                    break;
            }

            // ext comes from the whole stored name, while ext0 uses only the part before a ':'
            // when one follows the first character, which is the real file path shown in the info
            // line.
            String ext = AlReader3GridOpenFile.getFileSufix(this.name).toLowerCase();
            String ext0 = ext;

            if (this.name.indexOf(':') > 0)
                ext0 = AlReader3GridOpenFile.getFileSufix(this.name.substring(0, this.name.indexOf(':'))).toLowerCase();

            // Only these book formats, and ZIP archives whose name ends in fb2.zip or fb3.zip, are
            // marked as able to carry a cover.
            if ("FB3".equalsIgnoreCase(ext) || "FB2".equalsIgnoreCase(ext) || "FBZ".equalsIgnoreCase(ext) || "EPUB".equalsIgnoreCase(ext)) {
                isCover = true;
            } else if ("PRC".equalsIgnoreCase(ext) || "PDB".equalsIgnoreCase(ext) || "MOBI".equalsIgnoreCase(ext) ||
                    "AZW".equalsIgnoreCase(ext) || "AZW3".equalsIgnoreCase(ext)) {
                isCover = true;
            } else if ("ZIP".equalsIgnoreCase(ext)) {
                if (this.name.toLowerCase().endsWith("fb2.zip") || this.name.toLowerCase().endsWith("fb3.zip"))
                    isCover = true;
            }

            // Reading progress as a percentage. Example: pos 2500 of size 10000 gives "25.00%"; a
            // size of 0 shows "0.00%" instead of dividing by zero.
            info0 = String.format("%.2f%%", this.size > 0 ? (float)this. pos * (float)100 / (float)this.size : (float)0);
            if (val_size != 0)
                info0 += String.format(", %d %s", (this.size >> val_size) + 1, AlApp.main_context.getString(R.string.recentfiles_pages));


            // Without a stored display name the last path segment is used, or the whole name when
            // it has no '/'.
            if (pname == null || pname.length() == 0) {
                int s0 = this.name.lastIndexOf('/');
                if (s0 != -1)
                    this.pname = this.name.substring(s0 + 1, this.name.length());
                else
                    this.pname = this.name;
            } else {
                this.pname = pname;
            }


            myTime.set(time);

            // Time.month is zero-based, hence the +1.
            info1 = String.format("%s, %04d-%02d-%02d %02d:%02d", ext0,
                    myTime.year, myTime.month + 1, myTime.monthDay, myTime.hour, myTime.minute);
        }
    }


    public class FileAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Pixel heights cached on first use in setLayoutHeight; they stay fixed for the life of
         * this adapter, and init_list makes a new adapter on each reload.
         */
        private int addonIamgeHeight = 0;
        private int addonTextHeight = 0;
        private int largeTextHeight = 0;
        private int smallTextHeight = 0;
        /**
         * Real row count from the cursor, refreshed in getCount; getItem and getItemId use it to
         * spot padding cells.
         */
        private int realCount;

        public FileAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * With a shelf background the count is rounded up to a full grid row so the shelf runs to
         * the edge. Example: 7 rows in 3 columns gives 7 + 3 - 1 = 9 cells, two of them blank.
         */
        public int getCount() {
            int col = mGrid.getNumColumnsCompat();
            realCount = mCursor.getCount();

            if (mBack != null) {
                if (realCount % col != 0)
                    return realCount + col - (realCount % col);
            }
            return realCount;
        }

        /**
         * Positions past the real rows are padding cells and yield null. Cursor columns: 0 id, 1
         * name, 2 time, 3 position, 4 size, 5 display name.
         */
        public Object getItem(int position) {
            if (position >= realCount)
                return null;

            mCursor.moveToPosition(position);

            return new OneFileItem(mCursor.getInt(0), mCursor.getString(1), mCursor.getString(5), mCursor.getInt(3), mCursor.getInt(4),mCursor.getLong(2));
        }

        public long getItemId(int position) {
            // Padding cells get id -1.
            if (position >= realCount)
                return -1;

            mCursor.moveToPosition(position);

            return mCursor.getInt(0);
        }

        /**
         * Grid cells and shelf cards get a fixed height computed from the image width and text
         * heights; the single-column list without a shelf uses wrap-content with a minimum height
         * instead.
         */
        private void setLayoutHeight(AlReader3GridOpenFile.ViewHolder holder, int imageWidth, boolean pictureLandscape, int lines, boolean isImagePresented) {
            LinearLayout.LayoutParams param_image = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();

            param_image.width = imageWidth;

            holder.imageView.setLayoutParams(param_image);

            if (mBack != null || mGrid.getNumColumnsCompat() != 1) {

                if (addonIamgeHeight == 0) {
                    // Both paddings are 3 dp rounded, doubled. At density 2.0: (int)(6.5) = 6, so
                    // 12 px.
                    addonIamgeHeight = (int) (AlApp.main_metrics.density * 3f + 0.5f) * 2;
                    addonTextHeight = (int) (AlApp.main_metrics.density * 3f + 0.5f) * 2;

                    int valEx;
                    Paint.FontMetrics fm = new Paint.FontMetrics();

                    // Title size is the preference plus 22 dip, never below 5; it is set here so
                    // the font metrics measured below match what getView draws.
                    valEx = PrefManager.getInt(R.string.keyoptuser_dialog_size0) + 22;
                    if (valEx < 5)
                        valEx = 5;
                    holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, valEx);
                    holder.textMain.getPaint().getFontMetrics(fm);
                    largeTextHeight += (int)(fm.bottom - fm.top + fm.leading + 0.5f);

                    valEx = PrefManager.getInt(R.string.keyoptuser_dialog_size1) + 15;
                    if (valEx < 5)
                        valEx = 5;
                    holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, valEx);
                    holder.textLastTime.getPaint().getFontMetrics(fm);
                    smallTextHeight = (int)(fm.bottom - fm.top + fm.leading + 0.5f);
                }


                LinearLayout.LayoutParams param_linear = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();


                if (pictureLandscape) {
                    // getView always passes true, so the card is 1.5 image widths tall. Example:
                    // width 100 and padding 12 give 100 + 50 + 12 = 162.
                    param_linear.height = (imageWidth + (imageWidth >> 1)) + addonIamgeHeight;
                } else {
                    param_linear.height = imageWidth + addonIamgeHeight * 2;
                }

                // The text block can make the card taller than the image needs, never shorter.
                int bookHeight = largeTextHeight + smallTextHeight * lines + addonTextHeight;
                if (bookHeight > param_linear.height) {
                    param_linear.height = bookHeight;
                }


                // Title lines are whatever height is left after the small lines and padding,
                // measured at 95% of the title line height. Example: height 162, small 30 with 2
                // lines, padding 12, title 40: (162 - 60 - 12) / 38 = 2.36, so 2 lines.
                int txt_lines = (int)((float)(param_linear.height - smallTextHeight * lines - addonTextHeight) / (largeTextHeight * 0.95f));
                holder.textMain.setMaxLines(txt_lines);

                // Adds 4 dp under cards in card mode and 1 dp otherwise.
                param_linear.height += (mBack == null && mDevider ? 4 : 1) * AlApp.main_metrics.density;

                holder.linearLayout.setLayoutParams(param_linear);
            } else {
                holder.textMain.setMaxLines(2);
                // Cards that show a cover need the taller full-size minimum height.
                holder.linearLayout.setMinimumHeight(isImagePresented?fullLayerHeight:normalLayerHeight);

                LinearLayout.LayoutParams param_linear = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();

                param_linear.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.linearLayout.setLayoutParams(param_linear);
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final AlReader3GridOpenFile.ViewHolder holder;
            OneFileItem oo;

            if (convertView == null) {
                // Views are reused through a tag-held holder so the findViewById lookups run once
                // per inflated view.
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
                holder = (AlReader3GridOpenFile.ViewHolder) convertView.getTag();
            }

            oo = (OneFileItem) getItem(position);

            APIWrap.setFilterImageView(holder.imageView);

            // Width, line count and cover flag come from the activity settings; padding cells pass
            // false for the cover flag.
            setLayoutHeight(holder, imageShow?fullImageWidth:normalImageWidth, true, my_openfile_last?2:1, oo != null && oo.isCover && imageShow);

            // The thin separator is shown only when neither the shelf nor card dividers draw an
            // edge.
            holder.separator.setVisibility(mBack == null && !mDevider?View.VISIBLE:View.GONE);
            try {
                ViewGroup.LayoutParams p = holder.layoutBack.getLayoutParams();
                if (p != null) {
                    if (mBack == null && mDevider) {
                        ViewGroup.MarginLayoutParams v = (ViewGroup.MarginLayoutParams)p;
                        // Card mode insets the card 4 dp at the sides and 2 dp above and below;
                        // otherwise margins are reset, since recycled views may still carry card
                        // margins.
                        v.setMargins((int) (AlApp.main_metrics.density * 4 + 0.5f), (int) (AlApp.main_metrics.density * 2 + 0.5f),
                                (int) (AlApp.main_metrics.density * 4 + 0.5f), (int) (AlApp.main_metrics.density * 2 + 0.5f));
                    } else {
                        ViewGroup.MarginLayoutParams v = (ViewGroup.MarginLayoutParams) p;
                        v.setMargins(0, 0, 0, 0);
                    }
                    holder.layoutBack.setLayoutParams(p);

                }
            } catch (Exception e) {};

            // Padding cells are cleared of all text and image but still get the background, so the
            // shelf continues across the row.
            if (oo == null) {
                holder.textMain.setText(null);
                holder.textLastTime.setText(null);
                holder.textType.setText(null);
                holder.textDescription0.setText(null);
                holder.imageView.setImageBitmap(null);
                if (mBack != null)
                    holder.layoutBack.setBackgroundDrawable(mBack);
                else
                    holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());
                holder.imageView.setTag(null);
            } else {
                int val;
                boolean is_file_ok = false;
                // The file path is the part of the name before any ':'; only that part is checked
                // on disk.
                String real_name0 = oo.name.indexOf(':') != -1 ? oo.name.substring(0, oo.name.indexOf(':')) : oo.name;
                File file = new File(real_name0);
                val = 0;
                long time = 0;

                if (file != null) {
                    is_file_ok = file.exists();
                    if (is_file_ok) {
                        // Modification time and length of the existing file are passed to the
                        // cover loader together with the name.
                        time = file.lastModified();
                        val = (int) file.length();
                    }
                }


                if (oo.isCover) {
                    holder.textDescription0.setVisibility(my_openfile_last?View.VISIBLE:View.GONE);
                } else {
                    holder.textDescription0.setVisibility(View.GONE);
                }

                if (is_file_ok) {
                    // A cover is requested only for cover-capable formats when covers are on or
                    // the description line is shown; the view tag holds the name only while such a
                    // request is made, and other branches clear it.
                    if (oo.isCover && (imageShow || my_openfile_last)) {
                        holder.imageView.setTag(oo.name);

                        CoverManager.INSTANCE.loadBitmap(oo.name, holder, val, time, 1, imageShow);

                    } else {
                        holder.imageView.setTag(null);
                        holder.imageView.setImageResource(R.drawable.il003);
                    }
                } else {
                    holder.imageView.setTag(null);
                    holder.textDescription0.setVisibility(View.GONE);

                    // Missing files get the short height and the second icon, with no cover or
                    // description.
                    holder.linearLayout.setMinimumHeight(normalLayerHeight);
                    holder.imageView.setImageResource(R.drawable.il002);
                }

                holder.textMain.setText(oo.pname);
                holder.textLastTime.setText(oo.info0);
                holder.textType.setText(oo.info1);


                // Size preferences of 0 leave the text sizes from the layout untouched; other
                // values are offset by 22 or 15 dip with a floor of 5.
                val = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
                if (val != 0) {
                    val += 22;
                    if (val < 5)
                        val = 5;
                    holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, val);
                }

                val = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
                if (val != 0) {
                    val += 15;
                    if (val < 5)
                        val = 5;
                    holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, val);
                    holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, val);
                    holder.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, val);
                }

                val = PrefManager.getInt(R.string.keyoptuser_dialog_width);

                // The width preference is a percent scale applied unless it is 90. Example: 80
                // gives a scale of 0.8.
                if (val != 90) {
                    holder.textMain.setTextScaleX((float)val / (float)100);
                    holder.textLastTime.setTextScaleX((float)val / (float)100);
                    holder.textType.setTextScaleX((float)val / (float)100);
                    holder.textDescription0.setTextScaleX((float)val / (float)100);
                }

                if (mBack != null)
                    holder.layoutBack.setBackgroundDrawable(mBack);
                else
                    holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());

            }
            return convertView;
        }
    }
}
