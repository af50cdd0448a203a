/*
 * Lets the user browse the device file system and the entries of a ZIP archive in a grid, and
 * hands the chosen book path back to the caller as a FILE extra with RESULT_OK. readIntent loads
 * view settings from packed preference bits and calls initPath0, which rebuilds arr_list from a
 * directory listing or from the shared AlApp.zipList, sorts it with OneFileItem.compareTo, puts
 * the ".." entry first and rebinds FileAdapter. The position is kept in Ndirectory or Adirectory,
 * chosen by isArchive, and Nfilename0 and Afilename0 name the entry to reselect after going up.
 * Tapping a ZIP scans it inline or through AsyncTaskManager, and onTaskComplete then opens its
 * only book or switches to archive mode. onPause writes the column, shelf, author and sort choices
 * back into the same preference bits.
 */
package com.obrovex.alr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obteVo.TitleView;
import com.obrovex.enjine.AlFileList;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public class AlReader3GridOpenFile extends Activity implements OnTaskCompleteListener {

    /**
     * Request code for the properties screen started from the context menu; onActivityResult acts
     * only on results carrying this code.
     */
    public static final int REQUEST_FILEPROPERTY = 1;

    /**
     * Extra key used in two directions: a boolean in the incoming intent that makes readIntent
     * load the last state, and the string path passed to AlReader3Properties.
     */
    public static final String COMM_LAST = "LAST";

    /**
     * Name of the synthetic parent entry kept at index 0 of arr_list; compareTo orders it first,
     * and initPath0 turns a click on it into getUP.
     */
    public static final String PATH_UP = "..";
    public static final String PATH_ROOT = "/";

    /**
     * Context menu item ids, offset from Menu.FIRST; onContextItemSelected dispatches on them.
     */
    private static final int CM_DELETE_ID = Menu.FIRST;
    private static final int CM_PROPERTY_ID = Menu.FIRST+1;
    private static final int CM_ADDLIBRARY_ID = Menu.FIRST+2;
    private static final int CM_ADDOPDS_ID = Menu.FIRST+3;

    /**
     * Icon resources. Several share one drawable, so ICON_BOOK and ICON_BOOKZIP look the same, as
     * do ICON_BOOKDEL and ICON_UNK.
     */
    public static final int ICON_DIR = R.drawable.tb001;
    public static final int ICON_BOOKDEL = R.drawable.il002;
    public static final int ICON_BOOK = R.drawable.il003;
    public static final int ICON_BOOKZIP = R.drawable.il003;
    public static final int ICON_ZIP = R.drawable.il004;
    public static final int ICON_UNK = R.drawable.il002;
    public static final int ICON_UP = R.drawable.il005;
    public static final int ICON_BOOKMARK = R.drawable.tb063;
    public static final int ICON_NONE = 0;

    public static ListView lw;

    /**
     * Options menu kept from onCreateOptionsMenu. It stays null until then, and
     * setCustomVisibleMenu and setCheckedMenu return early while it is null.
     */
    private Menu mMenu3;

    private FileAdapter fileAdapter = null;

    /**
     * True while browsing ZIP entries from AlApp.zipList rather than the file system. It decides
     * whether navigation uses Adirectory/Afilename0 or Ndirectory/Nfilename0.
     */
    private boolean isArchive = false;

    /**
     * Index in arr_list of the entry that is, or contains, the last opened book; getView
     * underlines it. -1 when no entry matches.
     */
    private int active = -1;

    /**
     * Entries backing FileAdapter, sorted, with ".." at index 0 everywhere except the file system
     * root. initPath0 stops adding once the list passes 2048 entries.
     */
    private ArrayList<OneFileItem> arr_list = new ArrayList<>();

    private BaseGridView mGrid = null;

    /**
     * Column mode 0..3: 0 auto-fit at normal width, 1 and 2 fixed column counts, 3 auto-fit at
     * wide width. Stored in bits 12-13 of keyoptuser_custom2.
     */
    private int numCol = 0;

    /**
     * When showShelf is on, reloadBack sets mBack to a shelf background, and that also makes
     * getCount pad the last row. mDevider turns on card spacing and is refreshed only while the
     * shelf is off.
     */
    private boolean showShelf = false;
    private Drawable mBack = null;
    private boolean mDevider = false;

    /**
     * Computed by readIntent: each layer height is the cover height plus 6 dp, and the image
     * widths come from the cover sizes. setLayoutHeight uses them in single-column mode.
     */
    private int normalLayerHeight = 0, fullLayerHeight = 0;
    private int normalImageWidth = 0, fullImageWidth = 0;

    /**
     * Shows the description line under cover-capable items and makes getView call loadBitmap even
     * when covers are off. It is stored inverted, as bit 0x20000.
     */
    private boolean useRealAuthor = false;

    /**
     * Full path sent to the properties screen; onActivityResult falls back to it when the result
     * carries no FILE extra.
     */
    private String resultForPropertyFile = null;

    /**
     * Ndirectory is the current file system directory with no trailing slash, except "/" itself.
     * lastFileName is the part before the first ':' of the last opened book's stored path, used to
     * set active.
     */
    private String Ndirectory = null;
    private String lastFileName = null;

    /**
     * Current directory inside the archive, starting at "/" and joined with "/" the same way as
     * Ndirectory.
     */
    private String Adirectory = null;

    /**
     * Nfilename0 holds the ZIP being browsed, or a child to reselect after going up. Afilename0
     * holds the archive entry to reselect after going up inside the archive.
     */
    private String Nfilename0 = null;
    private String Afilename0 = null;

    /**
     * Sort mode read by compareTo: 1 and 5 sort by time ascending and descending, 2 and 6 by size
     * ascending and descending, and any other value by name only. Stored in bits 20-22 of
     * keyoptuser_custom.
     */
    private int mSort;

    /**
     * Set from PrefManager.isCoverShow in readIntent. It picks the full or normal image width and
     * is passed to loadBitmap.
     */
    private boolean useCover = false;

    /**
     * Runs the scan of large archives and reports back through onTaskComplete. onCreate builds it
     * and gives it the object retained across the last configuration change.
     */
    private AsyncTaskManager mAsyncTaskManager;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	APIWrap.setWhiteTheme(this);
    	
        super.onCreate(savedInstanceState);

        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfilegrid, true);
        
        mGrid = (BaseGridView) findViewById(R.id.gridview);

        // Grid taps go to myListItemClick, which passes the tapped entry to initPath0.
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	   myListItemClick(parent, view, position, id);
           }
        });

        mGrid.setFocusableInTouchMode(true);

        // A long press on a cell builds the menu in onCreateContextMenu.
        registerForContextMenu(mGrid);

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
 
        // The adapter is created here but only bound to the grid later, by setAdapter in
        // emptyList, initPath0 and reSort.
        fileAdapter = new FileAdapter(this);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, but readIntent only reloads when the intent still carries COMM_LAST
        // set to true.
        readIntent(getIntent());
    }

    @Override
    public void onPause() {
        // bits 12-13: column mode, 0x4000: shelf hidden, 0x20000: real author off
        int tmp = (PrefManager.getInt(R.string.keyoptuser_custom2)) & ~0x27000;
        // Mask 0x27000 clears bits 12-14 and 17 before the new values go in. For example, numCol 3
        // sets 0x3000, and a hidden shelf adds 0x4000.
        tmp |= (numCol<<12);
        if (!showShelf) tmp |= 0x4000;

        if (!useRealAuthor) tmp |= 0x20000;
        PrefManager.setInt(R.string.keyoptuser_custom2, tmp);
        
        // bits 20-22: sort mode
        tmp = (PrefManager.getInt(R.string.keyoptuser_custom)) & 0xff8fffff;
        // Mask 0xff8fffff clears bits 20-22 (0x00700000). For example, mSort 6 becomes 0x600000.
        tmp |= (mSort<<20);
        PrefManager.setInt(R.string.keyoptuser_custom, tmp);

        PrefManager.write_all();
        
        super.onPause();
        System.gc();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An activity that is already running receives its next intent here, and it goes through
        // the same readIntent path as onStart.
        readIntent(intent);
    }
    
    
    /**
     * Joins the entry name onto Ndirectory without doubling the slash at the root: "/sdcard" with
     * "Books" gives "/sdcard/Books", and "/" gives "/Books". Returns true only for an existing,
     * readable and writable directory.
     */
    private boolean canWrite(OneFileItem curItem) {
    	String dirName = curItem.name;

        if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) dirName = PATH_ROOT + dirName;
        dirName = Ndirectory + dirName;

        File f = new File(dirName);
        if (f.exists() && f.canRead() && f.isDirectory() && f.canWrite()) {
        	return true;
        }
        
        return false;
    }
    


    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		int pos;
        // Without menuInfo, the grid's current selection gives the position.
        if (menuInfo != null) {
        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        	pos = info.position;
        } else {
        	pos = mGrid.getSelectedItemPosition();
        }
        if (pos == AdapterView.INVALID_POSITION) return;
        
		// getItem returns null for the padding cells added by getCount, so they get no menu.
		OneFileItem curItem = (OneFileItem) fileAdapter.getItem(pos); 
        if (curItem == null) return;
        
        boolean menuShow = false;

        if (!curItem.dir) {
			menuShow = true;
			menu.add(0,CM_PROPERTY_ID,0,AlApp.main_resource.getString(R.string.openfilemenu_propertyfile));
		}
		
        if (curItem.dir && !isArchive && pos != 0) {
			menuShow = true;
			menu.add(0,CM_ADDLIBRARY_ID,0,AlApp.main_resource.getString(R.string.openfilemenu_setlibrarypath));
        }
        
        if (curItem.dir && !isArchive && pos != 0) {
        	
            if (canWrite(curItem)) {
    			menuShow = true;
    			menu.add(0,CM_ADDOPDS_ID,0,AlApp.main_resource.getString(R.string.openfilemenu_setdownloadspath));
            }
        }

        if (!isArchive && pos != 0) {
			menuShow = true;
			menu.add(0,CM_DELETE_ID,0,AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
		}
		
		// The header is set only when at least one item was added.
		if (menuShow)
			menu.setHeaderTitle(R.string.contextmenu_title);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Finds the position the same way as onCreateContextMenu: from the menu info, or else from
		// the grid selection.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos;
        if (info != null) {
        	pos = info.position;
        } else {
        	pos = mGrid.getSelectedItemPosition();
        }

        // Padding cells give null here, because the adapter's getItem returns null past realCount.
        OneFileItem curItem = (OneFileItem) mGrid.getItemAtPosition(pos);
		if (curItem == null) return true;
		
		if (item.getItemId() == CM_DELETE_ID) {
			// Builds the full path with the same join as canWrite.
			String dirName = arr_list.get(pos).name;

	        if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) dirName = PATH_ROOT + dirName;
	        dirName = Ndirectory + dirName;
	        
	        File f = new File(dirName);
	        
	        // the currently opened book is never deleted
	        boolean error = true;
	        // error starts true and is cleared only when the entry is writable and the open book's
	        // path does not start with it. That also refuses to delete a folder that holds the
	        // open book.
	        if (f.canWrite()) {
	        	String lastFileName = AlApp.ourInstance.getOpenFileName();
		        if (lastFileName == null || !lastFileName.startsWith(dirName)) error = false;
	        }
	        
	        // File.delete returns false for a directory that still has content, and that case also
	        // shows the error toast.
	        if (!error) error = !f.delete();
	        if (error) Toast.makeText(AlReader3GridOpenFile.this, AlApp.main_resource.getString(R.string.error_deletefile), Toast.LENGTH_SHORT).show();
	        
	        // Passing null with dir false relists the current directory without the last-book
	        // reset. The selection then moves to the entry before the deleted one.
	        initPath0(null, false, 0);
	        mGrid.setSelection(pos-1);
	        return true;

		} else if (item.getItemId() == CM_PROPERTY_ID) {
			// Builds the path the same way as setOpenFileIntent. Inside "/sdcard" with a.zip open
			// at "/books", the entry x.fb2 gives "/sdcard/a.zip:/books/x.fb2".
			resultForPropertyFile = Ndirectory;
	        
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) resultForPropertyFile += "/";
			
			if (isArchive) {
				resultForPropertyFile += Nfilename0+ ":" + Adirectory ;
				
				if (!PATH_ROOT.equalsIgnoreCase(Adirectory)) resultForPropertyFile += "/";
			}
			resultForPropertyFile += arr_list.get(pos).name;
			// The result comes back through onActivityResult with REQUEST_FILEPROPERTY.
			startActivityForResult(new Intent(this, AlReader3Properties.class).putExtra(COMM_LAST, resultForPropertyFile), REQUEST_FILEPROPERTY);
		} else if (item.getItemId() == CM_ADDLIBRARY_ID) {
			// Stores the directory's full path as the library path; the next branch stores it as
			// the download path in the same way.
			String s = Ndirectory;
	        
	        if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) s += "/";
	        s += arr_list.get(pos).name;
	        
	        PrefManager.setString(R.string.keymain_cataloglib, s);
	        Toast.makeText(this, R.string.message_ok_savetxt, Toast.LENGTH_SHORT).show(); 
		} else if (item.getItemId() == CM_ADDOPDS_ID) {
			String s = Ndirectory;
	        if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) s += "/";
	        s += arr_list.get(pos).name;
	        
	        PrefManager.setString(R.string.keymain_catalogopds, s);
	        Toast.makeText(this, R.string.message_ok_savetxt, Toast.LENGTH_SHORT).show(); 
		}
		return super.onContextItemSelected(item);
	}
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Acts only on an OK result from the properties screen started here.
    	if (requestCode == REQUEST_FILEPROPERTY && resultForPropertyFile != null && resultCode == Activity.RESULT_OK) {
			String s = null;
    		if (data != null) {
    			// A FILE extra from the properties screen takes priority; otherwise the path sent
    			// there is used. Passing true returns it unchanged and closes this activity.
    			s = data.getExtras().getString("FILE");
   			}
			if (s == null)
				s = resultForPropertyFile;
    		setOpenFileIntent(s, true);
    	}
    }

   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.openmenu, menu);

        APIWrap.setMenuColor(this, menu, false);
        // The menu is kept so that later setting changes can update its checks and visibility, and
        // setCustomVisibleMenu applies them right away.
        mMenu3 = menu;

        setCustomVisibleMenu();
        
        return true;
    }

    /**
     * Picks items by position. With bit 0x800 of keyoptuser_custom2 set, item 1 is shown and item
     * 2 hidden, otherwise the reverse; the same bit lets the back key go up a level in onKeyDown
     * and onKeyUp. Item 0, whose submenu holds the column and shelf toggles, is hidden on
     * non-touch devices.
     */
    private void setCustomVisibleMenu() {
        if (mMenu3 == null) return;

        if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0) {
            mMenu3.getItem(1).setVisible(true);
            mMenu3.getItem(2).setVisible(false);
        } else {
            mMenu3.getItem(2).setVisible(true);
            mMenu3.getItem(1).setVisible(false);
        }

        if (!AlApp.is_touch) {
            mMenu3.getItem(0).setVisible(false);
        }


        // The white theme hides submenu item 4, the shelf toggle; readIntent also forces showShelf
        // off there. A missing submenu throws, and the exception is ignored.
        if (PrefManager.isNeedWhiteTheme()) try {mMenu3.getItem(0).getSubMenu().getItem(4).setVisible(false);} catch (Exception e) {}

        setCheckedMenu();
    }

    /**
     * Returns false only at the file system root outside an archive. Everywhere else entry 0 is
     * "..", so this replays a click on it and initPath0 goes through getUP.
     */
    private boolean goUpDir() {
        if (!isArchive && Ndirectory.contentEquals(PATH_ROOT)) return false;

        OneFileItem ofi = (OneFileItem) fileAdapter.getItem(0);

        initPath0(ofi.name, ofi.dir, ofi.size);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case R.id.openmenu_supdir:
            goUpDir();
            return true;

        case R.id.openmenu_closedialog:
            finish();
            return true;

        // Menu ids do not match their mSort numbers: sort6 sets 5, sort3 sets 2 and sort7 sets 6;
        // compareTo reads these numbers.
        case R.id.openmenu_sort1:
            mSort = 0;
            reSort();
            return true;

        case R.id.openmenu_sort2:
            mSort = 1;
            reSort();
            return true;

        case R.id.openmenu_sort6:
            mSort = 5;
            reSort();
            return true;

        case R.id.openmenu_sort3:
            mSort = 2;
            reSort();
            return true;

        case R.id.openmenu_sort7:
            mSort = 6;
            reSort();
            return true;

        // Each column choice sets numCol and reapplies it to the grid; onPause saves it.
        case R.id.library_column_auto:
            numCol = 0;
            setColumnCount();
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

        case R.id.mainmenu_open_file:
            // Returns result code 1 (Activity.RESULT_FIRST_USER) with no FILE extra.
            setResult(1);
            finish();
            return true;

        case R.id.library_shelf:
            // reloadBack rebuilds the background and redraws the cells; the author toggle goes
            // through it too because getView reads useRealAuthor.
            showShelf = !showShelf;
            reloadBack();
            return true;

        case R.id.library_author:
            useRealAuthor = !useRealAuthor;
            reloadBack();
            return true;
        }

        return false;
    }

    public void myListItemClick(AdapterView parent, android.view.View v, int position, long id) {
    	// Padding cells return null and are ignored. Name, dir and size let initPath0 decide
    	// whether to enter a folder, go up, scan a ZIP or return a file.
    	OneFileItem ofi = (OneFileItem) fileAdapter.getItem(position); 
        if (ofi == null) return;

        initPath0(ofi.name, ofi.dir, ofi.size);
    }

    /**
     * Moves up one level and stores the name left behind so initPath0 can select it again. For
     * example, Adirectory "/books/sci" becomes "/books" with Afilename0 "sci", and "/books"
     * becomes "/" with no name. At the archive root it only leaves archive mode, keeping
     * Ndirectory and the ZIP name in Nfilename0.
     */
    public void getUP() {
        if (isArchive) {
            if (Adirectory.equalsIgnoreCase("/")) {
                isArchive = false;
                return;
            }

            int lastSeparatorIndex = Adirectory.lastIndexOf("/");
            if (lastSeparatorIndex < 1) {
                Adirectory = "/";
                Afilename0 = null;
                return;
            }
            Afilename0 = Adirectory.substring(lastSeparatorIndex + 1, Adirectory.length());
            Adirectory = Adirectory.substring(0, lastSeparatorIndex);

            lastSeparatorIndex = Afilename0.lastIndexOf(":");
            if (lastSeparatorIndex != -1) Afilename0 = Afilename0.substring(0, lastSeparatorIndex);
        } else {
            // "/sdcard/Books" becomes "/sdcard" with Nfilename0 "Books", and "/sdcard" becomes "/"
            // with Nfilename0 "sdcard".
            int lastSeparatorIndex = Ndirectory.lastIndexOf("/");
            if (lastSeparatorIndex < 1) {
                Nfilename0 = null;
                if (Ndirectory.length() > 1) Nfilename0 = Ndirectory.substring(1, Ndirectory.length());
                Ndirectory = "/";
                return;
            }
            Nfilename0 = Ndirectory.substring(lastSeparatorIndex + 1, Ndirectory.length());
            Ndirectory = Ndirectory.substring(0, lastSeparatorIndex);

            // Cuts at ':' so a stored book path inside an archive climbs back to the ZIP. For
            // "/sdcard/a.zip:/books/x.fb2", repeated calls reach "/sdcard" with Nfilename0
            // "a.zip".
            lastSeparatorIndex = Nfilename0.lastIndexOf(":");
            if (lastSeparatorIndex != -1) Nfilename0 = Nfilename0.substring(0, lastSeparatorIndex);
        }
    }

    @Override
    public void onTaskComplete(Task task) {
        // Removes unsupported entries from the scanned list, walking backward so that a removal
        // does not shift entries not yet checked.
        for (int i = AlApp.zipList.size()-1; i >= 0; i--)
            if (!isValidFileExt(AlApp.zipList.get(i).fName.toLowerCase())) AlApp.zipList.remove(i);

        // With nothing left, a toast is shown and the listing stays unchanged.
        if (AlApp.zipList.size() == 0) {
            String s = AlApp.main_resource.getString(R.string.message_empty_zip);
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        } else if (AlApp.zipList.size() == 1) {
            // With exactly one book, isArchive is still false here, so the path returned is the
            // ZIP itself: Ndirectory joined with Nfilename0.
            setOpenFileIntent(Nfilename0, false);
        } else {
            // With several books, archive mode starts; initPath0 adds the parent folder entries
            // and lists the archive root.
            isArchive = true;
            initPath0(null, true, 0);
        }
    }

    /**
     * With full true, fName is returned unchanged. Otherwise the path is built as Ndirectory, then
     * the ZIP name and Adirectory after ':' inside an archive, then the name. It always sets
     * RESULT_OK and finishes.
     */
    private void setOpenFileIntent(final String fName, boolean full) {
        Intent i = new Intent();

        String s = fName;
        if (!full) {
            s = Ndirectory;
            if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) s += "/";

            if (isArchive) {
                s += Nfilename0 + ":" + Adirectory;
                if (!PATH_ROOT.equalsIgnoreCase(Adirectory)) s += "/";
            }
            s += fName;
        }

        i.putExtra("FILE", s);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * endsWith is case-sensitive, so callers pass the name already lowercased, as onTaskComplete
     * and the listing filter do.
     */
    public final static boolean isValidFileExt(final String s) {
        return s.endsWith(".fb2") ||
        s.endsWith(".zip") ||
        s.endsWith(".txt") ||

        s.endsWith(".html") ||
        s.endsWith(".shtml") ||
        s.endsWith(".htm") ||

        s.endsWith(".gz") ||

        s.endsWith(".epub") ||

        s.endsWith(".odt") ||
        s.endsWith(".doc") ||
        s.endsWith(".sxw") ||
        s.endsWith(".docx") ||
        s.endsWith(".docm") ||

        s.endsWith(".gzip") ||

        s.endsWith(".tcr") ||
        s.endsWith(".pdb") ||
        s.endsWith(".prc") ||
        s.endsWith(".mobi") ||
        s.endsWith(".azw") ||
        s.endsWith(".azw3") ||
        s.endsWith(".rtf") ||
        s.endsWith(".fb3") ||
        s.endsWith(".fbz");
    }

    /**
     * Clears the list and rebinds, so the grid is empty while the new listing is built.
     */
    private void emptyList() {
        arr_list.clear();
        mGrid.setAdapter(fileAdapter);
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the last segment of an archive name only if it is a direct child of Adirectory. With
     * Adirectory "/books", "/books/x.fb2" gives "x.fb2", while "/books/sci/y.fb2" gives null
     * because its last '/' lies past position 6.
     */
    private String getArchiveValidName(final String name) {
        int l0 = Adirectory.length();
        if (name.lastIndexOf('/') > l0) return null;

        String p = Adirectory.length() > 1 ? (Adirectory + "/") : Adirectory;

        if (!name.startsWith(p)) return null;

        // A name equal to the directory itself, such as "/" at the root, is not listed.
        if (name.contentEquals(Adirectory)) return null;

        return name.substring(name.lastIndexOf('/') + 1);
    }

    private void readIntent(Intent intent) {

        boolean openLastState = false;
        if (intent != null) try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // getBoolean returns false when the key is missing, so only an explicit true
                // causes a reload.
                Boolean b = extras.getBoolean(COMM_LAST);
                if (b != null && b) {
                    openLastState = b;
                    isArchive = false;
                }
            }

            // The extra is removed so that a later onStart does not reset the listing to the last
            // book again.
            intent.removeExtra(COMM_LAST);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (openLastState) {
            // Cover modes 1-3 turn covers on with a placeholder chosen by device; 0 turns them
            // off. Other values leave useCover unchanged.
            switch (PrefManager.isCoverShow()) {
                case 0:
                    useCover = false;
                    CoverManager.INSTANCE.setPlaceholder(ICON_BOOK, false);
                    break;
                case 1:
                    useCover = true;
                    CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() == 0 ? R.drawable.bc1 : R.drawable.bc2, true);
                    break;
                case 2:
                    useCover = true;
                    CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() == 0 ? R.drawable.bc2 : R.drawable.bc3, true);
                    break;
                case 3:
                    useCover = true;
                    CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() == 0 ? R.drawable.bc3 : R.drawable.bc4, true);
                    break;
            }
            
            // Adds 6 dp rounded to pixels: at density 2.0, 6*2+0.5 = 12.5, cast to 12 px.
            normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int)(6.0f * AlApp.main_metrics.density + 0.5);
            fullLayerHeight   = AlApp.ourInstance.getCoverHeightFull() + (int)(6.0f * AlApp.main_metrics.density + 0.5);

            normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
            fullImageWidth   = AlApp.ourInstance.getCoverWidthFull();

            // These bits are stored inverted, so a clear bit means on. For sort, custom 0x00500000
            // shifted right by 20 and masked with 7 gives mode 5.
            useRealAuthor = ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x20000) == 0);
            
            mSort = (PrefManager.getInt(R.string.keyoptuser_custom) >> 20) & 7;
    
            showShelf = ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x4000) == 0);
            if (PrefManager.isNeedWhiteTheme()) showShelf = false;

            // Bits 12-13 give column modes 0-3; non-touch devices are forced to one column.
            numCol = (PrefManager.getInt(R.string.keyoptuser_custom2) >> 12 )& 0x3;
            if (!AlApp.is_touch) numCol = 1;

            // The background and column count are set before initPath0 starts in the last book's
            // directory, because getCount pads rows using both.
            reloadBack();
            setColumnCount();

            initPath0(null, true, 0);
        }
    }

    /**
     * Looks for a user image "AlReader/bookshelf.9.png" under keymain_catalog. It is used only if
     * the decoded bitmap carries nine-patch chunk data; otherwise a built-in drawable chosen by
     * theme inversion is used. Any exception drops to that fallback.
     */
    private void reloadBack() {
        mBack = null;
        if (showShelf) {
            final File file = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/bookshelf.9.png");
            try {
                if (file.exists() && file.canRead()) {
                    final Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (b != null) {
                        final byte[] chunk = b.getNinePatchChunk();
                        if (chunk != null) {
                            final NinePathChunk p = NinePathChunk.deserialize(chunk);
                            Rect r = p.mPaddings;

                            if (p != null && r != null) mBack = new NinePatchDrawable(AlApp.main_resource, b,
                                    chunk, p.mPaddings, null);
                        }
                    }
                }
            }
            catch (Exception e) {
                mBack = null;
            }

            if (mBack == null) mBack = AlApp.main_resource.getDrawable(PrefManager.isThemeInverse(false) ? R.drawable.sb_white : R.drawable.sb_black);
        } else mDevider = PrefManager.isCardUI();
        // Updates the menu checks and redraws visible cells, since getView and getCount read
        // mBack.
        setCheckedMenu();

        mGrid.invalidateViews();
    }

    /**
     * Sort values 3, 4 and 7 check no item. Submenu positions 0-3 are the column modes, 4 is the
     * shelf and 5 is the author option, checked when useRealAuthor is off.
     */
    private void setCheckedMenu() {
        if (mMenu3 == null) return;

        SubMenu sub = mMenu3.getItem(0).getSubMenu();
        if (sub == null) return;

        switch (mSort) {
            case 0:
                mMenu3.findItem(R.id.openmenu_sort1).setChecked(true);
                break;
            case 2:
                mMenu3.findItem(R.id.openmenu_sort3).setChecked(true);
                break;
            case 1:
                mMenu3.findItem(R.id.openmenu_sort2).setChecked(true);
                break;
            case 6:
                mMenu3.findItem(R.id.openmenu_sort7).setChecked(true);
                break;
            case 5:
                mMenu3.findItem(R.id.openmenu_sort6).setChecked(true);
                break;
        }

        switch (numCol){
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

    private void setColumnCount(){
        // Non-touch devices always get a single column, whatever numCol holds.
        if (!AlApp.is_touch) {
            mGrid.setNumColumns(1);
            setCheckedMenu();
            return;
        }

        switch (numCol){
            case 0:
                mGrid.setColumnWidth(PrefManager.getAutoNormalWidthGrid());
                // AUTO_FIT fits as many columns of the set width as the grid holds. Mode 0 uses the
                // normal width, mode 3 the wide one.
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

    /**
     * Removes ".." under the same condition that added it, sorts, then puts it back at index 0. It
     * stays first whatever mSort does to the others.
     */
    public void reSort(){
        if (isArchive) arr_list.remove(0); else if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) arr_list.remove(0);

        Collections.sort(arr_list);

        if (isArchive) arr_list.add(0, new OneFileItem(PATH_UP,true,0,0)); else if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) arr_list.add(0, new OneFileItem(PATH_UP,true,0,0));

        // Rebinding before setSelection restores the remembered entry in the new order.
        mGrid.setAdapter(fileAdapter);

        if (isArchive) {
            if (Afilename0 != null) for (int i = 0; i < arr_list.size(); i++)
                if (Afilename0.equalsIgnoreCase(arr_list.get(i).name))  {
                    mGrid.setSelection(i);
                    break;
                }
        } else {
            if (Nfilename0 != null) for (int i = 0; i < arr_list.size(); i++)
                if (Nfilename0.equalsIgnoreCase(arr_list.get(i).name))  {
                    mGrid.setSelection(i);
                    break;
                }
        }
        fileAdapter.notifyDataSetChanged();

        setCheckedMenu();
    }

    /**
     * Name null rebuilds the current location, and dir true also resets it to the archive root or
     * the last book's folder. A file name scans a ZIP or returns the file; a directory name enters
     * it or goes up. The listing is then rebuilt from disk or from zipList.
     */
    public void initPath0(String name, boolean dir, int size) {
        if (name == null) {
            emptyList();

            if (dir) {
                if (isArchive) {
                    // add the missing parent directory entries for the archive's files
                    StringBuilder sb = new StringBuilder();
                    int ii = AlApp.zipList.size();

                    for (int i = 0; i < ii; i++) {
                     final AlFileList f = AlApp.zipList.get(i);

                        sb.setLength(0);
                        sb.append(f.fName);

                        int ln;
                        // For "/a/b/c.fb2" this trims to "/a/b" and then "/a", stopping once the
                        // last '/' sits at index 0. Missing parents are added with zero size and
                        // position, which the listing below treats as directories.
                        while ((ln = sb.toString().lastIndexOf('/')) >= 1) {
                            sb.setLength(ln);
                            boolean b = true;

                            // Only entries appended after the first ii are checked, so each added
                            // parent is stored once.
                            for (int j = ii; j < AlApp.zipList.size(); j++) {
                                if (AlApp.zipList.get(j).fName.contentEquals(sb.substring(0, ln))) {
                                    b = false;
                                    break;
                                }
                            }

                            if (b) AlApp.zipList.add(AlFileList.addListRec(sb.substring(0, ln),0,0,0,0, 0, f.fFlag));
                        }
                    }

                    Adirectory = "/";
                } else {
                    Ndirectory = null;

                    // An id of -1 means no last book. Ndirectory then stays null, and the checks
                    // below fall back to external storage.
                    final int id = AlApp.main_DB.getLastBookID();

                    lastFileName = null;
                    if (id != -1) {
                        Ndirectory = AlApp.main_DB.getBookInfo1(id).fullName;

                        int dd = Ndirectory.indexOf(':');
                        // The part before ':' is the file or archive path and becomes
                        // lastFileName. Ndirectory keeps the whole path; the climb below trims it
                        // to an existing folder.
                        if (dd != -1) lastFileName = Ndirectory.substring(0, dd); else lastFileName = Ndirectory;
                    }
                }
            }
        } else {
            if (!dir) {
                // Opening a ZIP outside an archive clears zipList and remembers the ZIP name for
                // onTaskComplete and for paths built later.
                if (!isArchive && name.toLowerCase().endsWith(".zip")) {
                    AlApp.zipList.clear();
                    Nfilename0 = name;

                    final String archive = PATH_ROOT.equalsIgnoreCase(Ndirectory) ? (Ndirectory + name) : (Ndirectory + "/" + name);

                    // Archives under 4 MiB (4,194,304 bytes) are scanned on the spot, with
                    // onTaskComplete called directly. Larger ones go to mAsyncTaskManager, which
                    // calls it later.
                    if (size < 1024 * 1024 * 4) {
                        AlApp.main_book.scanZIP(archive);
                        onTaskComplete(null);
                    } else mAsyncTaskManager.setupTask(new Task(23), archive);

                    // Returns without listing; onTaskComplete decides what is shown next.
                    return;
                }
                // Any other file, including a ZIP inside an archive, is returned to the caller.
                setOpenFileIntent(name, false);

                finish();
                return;
            } else {
                emptyList();

                // Entering a folder appends it with a single slash and clears the name to
                // reselect.
                if (PATH_UP.equalsIgnoreCase(name)) {
                    getUP();
                } else if (isArchive) {
                    if (!PATH_ROOT.equalsIgnoreCase(Adirectory)) Adirectory += "/";
                    Adirectory += name;
                    Afilename0 = null;
                } else {
                    if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) Ndirectory += "/";
                    Ndirectory += name;
                    Nfilename0 = null;
                }
            }
        }

        if (!isArchive) {
            // A null or relative Ndirectory falls back to external storage, then to "/". A
            // trailing slash is dropped except on the root.
            if (Ndirectory == null || Ndirectory.length() < 1 || Ndirectory.charAt(0) != '/') Ndirectory = Environment.getExternalStorageDirectory().getPath();
            if (Ndirectory == null || Ndirectory.length() < 1 || Ndirectory.charAt(0) != '/') Ndirectory = PATH_ROOT;

            if (Ndirectory.length() > 1 && Ndirectory.charAt(Ndirectory.length()-1) == '/') Ndirectory = Ndirectory.substring(0, Ndirectory.length()-1);

            // Climbs until an existing directory is reached, covering stored book paths and
            // removed folders. Each getUP step leaves the child's name in Nfilename0 for
            // reselection.
            while (Ndirectory.length() > 1) {
                File f = new File(Ndirectory);
                if (f.exists() && f.isDirectory()) break;

                getUP();
            }

            // Reaching "/" switches to the external storage directory when it exists.
            if (PATH_ROOT.equalsIgnoreCase(Ndirectory)) {
                String tmp = Environment.getExternalStorageDirectory().getPath();

                File f = new File(tmp);
                if (f.exists() && f.isDirectory()) Ndirectory = tmp;
            }

            setTitle(Ndirectory);

            try {
                // the filter fills arr_list itself and always rejects
                new File(Ndirectory).listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        
                        // Once more than 2048 entries are collected, further names are ignored.
                        // Dot-names, unreadable entries and files without a supported extension
                        // are skipped, and the length is cast to int.
                        if (arr_list.size() > 2048) return false;
                        if (filename.startsWith(".")) return false;

                        final File f = new File(dir + "/" + filename);

                        if (!f.canRead()) return false;

                        final String filen = filename.toLowerCase();
                        final int size = (int)f.length();

                        if (f.isDirectory()) {
                            if (filename.equalsIgnoreCase(PATH_UP)) return false;
                        } else if (!isValidFileExt(filen)) return false;

                        arr_list.add(new OneFileItem(filename, f.isDirectory(), size, f.lastModified()));

                        return false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Normalises Adirectory like Ndirectory, and shows the decoded archive path in the
            // title.
            if (Adirectory == null || Adirectory.length() < 1 || Adirectory.charAt(0) != '/') Adirectory = PATH_ROOT;
            if (Adirectory.length() > 1 && Adirectory.charAt(Adirectory.length()-1) == '/') Adirectory = Adirectory.substring(0, Adirectory.length()-1);

            String cur = AlCodeConvert.getZIPFileNameCP(Adirectory, false);
            setTitle("zip:" + cur);

            for (int i = 0; i < AlApp.zipList.size(); i++) {
                AlFileList enr = AlApp.zipList.get(i);

                String name0 = getArchiveValidName(enr.fName);
                if (name0 != null && arr_list.size() < 2048) {
                    // Entries with zero uncompressed size and zero position count as folders. Bit
                    // 0x800 of fFlag becomes the item's utf8 flag, which getView uses to decode
                    // the name.
                    arr_list.add(new OneFileItem(name0, (enr.fUSize == 0 && enr.fPosition == 0), enr.fUSize, enr.fTime, (enr.fFlag & 0x800) != 0));
                }
            }
        }

        Collections.sort(arr_list);

        if (isArchive) arr_list.add(0, new OneFileItem(PATH_UP,true,0,0)); else if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) arr_list.add(0, new OneFileItem(PATH_UP,true,0,0));
        mGrid.setAdapter(fileAdapter);
        // active is reset and then set to the first entry whose path equals lastFileName, for a
        // file, or is a prefix of it, for a folder. For example, "/sdcard/Books/x.fb2" marks
        // "Books" while browsing "/sdcard".
        active = -1;
        
        if (isArchive) {
            if (Afilename0 != null) for (int i = 0; i < arr_list.size(); i++)
                if (Afilename0.equalsIgnoreCase(arr_list.get(i).name))  {
                    mGrid.setSelection(i);
                    break;
                }
        } else {
            if (lastFileName != null && lastFileName.startsWith(Ndirectory)) {
                for (int i = 0; i < arr_list.size(); i++) {
                    OneFileItem ofi = arr_list.get(i);

                    if (ofi.dir) {
                        String tt = PATH_ROOT.equalsIgnoreCase(Ndirectory) ? "" : Ndirectory;
                        if (lastFileName.startsWith(tt + "/" + ofi.name)) {active = i; break;}
                    } else {
                        String tt = PATH_ROOT.equalsIgnoreCase(Ndirectory) ? "" : Ndirectory;
                        if (lastFileName.equalsIgnoreCase(tt + "/" + ofi.name)) {active = i; break;}
                    }
                }

            }

            // Selects the child left behind by getUP, or the ZIP being browsed, when it is in the
            // new listing.
            if (Nfilename0 != null) for (int i = 0; i < arr_list.size(); i++)
                if (Nfilename0.equalsIgnoreCase(arr_list.get(i).name))  {
                    mGrid.setSelection(i);
                    break;
                }
        }

        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the text after the last dot, so "a.fb2.zip" gives "zip". Returns a single space when
     * there is no dot.
     */
    public static String getFileSufix(final String filename) {
        String res = " ";

        int index = filename.lastIndexOf(".");
        if (index != -1) res = filename.substring(index + 1, filename.length());

        return res;
    }

    @Override
    public void onResume() {
        super.onResume();

        APIWrap.setOnResume(this, true);

        // Reapplies menu visibility, since the back-key bit or the theme may have changed while
        // this activity was away.
        setCustomVisibleMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On non-touch devices the left and right keys are consumed here; onKeyUp opens the
        // context menu for them.
        if (!AlApp.is_touch) switch (keyCode) {
             case KeyEvent.KEYCODE_DPAD_LEFT:
             case KeyEvent.KEYCODE_DPAD_RIGHT:
                     return true;
        }

        // With bit 0x800 set and a level still above, back is consumed on key down so onKeyUp can
        // go up; at the file system root it falls through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0 && (isArchive || !Ndirectory.contentEquals(PATH_ROOT))) return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!AlApp.is_touch) switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                openContextMenu(mGrid);
                return true;
        }

        // goUpDir returns false at the root, so back then reaches super.
        if (keyCode == KeyEvent.KEYCODE_BACK && (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0 && goUpDir()) return true;

        return super.onKeyUp(keyCode, event);
    }

    /**
     * One grid entry. Its constructor reads the outer isArchive, Ndirectory, Nfilename0 and
     * Adirectory, so items must be created after those are updated, as initPath0 does. info1 holds
     * type, size and date, or "DIR"/"UP"; info0 holds the last-read text from the database.
     */
    public class OneFileItem implements Comparable<OneFileItem> {

        public String name = null;
        public String sort_name = null;
        public boolean dir = false;
        public int icon = ICON_NONE;
        public int size = 0;
        public String info0 = null;
        public String info1 = null;
        public boolean isCover = false;
        public long tm = 0;

        public boolean utf8 = false;
        
        /**
         * set is called only for files, so folders keep their start value and time sorting among
         * folders falls through to the name.
         */
        private Time myTime = new Time(Time.getCurrentTimezone());

        @SuppressLint("DefaultLocale")
        public OneFileItem(String name, boolean dir, int size, long tm) {
            this.name = name;
            this.dir = dir;
            this.size = size;
            this.tm = tm;

            // Folders sort by their plain name; files sort by the digit-padded key from
            // getSortName.
            if (this.dir) this.sort_name = this.name; else this.sort_name = getSortName();

            if (dir) {
                this.icon = name.equalsIgnoreCase(PATH_UP) ? ICON_UP : ICON_DIR;
                this.info1 = name.equalsIgnoreCase(PATH_UP) ? "UP" : "DIR";
            } else {
                String suff = getFileSufix(this.name).toLowerCase();
                icon = ICON_BOOKDEL;
                // Formats that may carry covers set isCover only outside an archive, so archive
                // entries always show an icon.
                if ("fb2".equalsIgnoreCase(suff)) {icon = ICON_BOOK; isCover = !isArchive;} else
                    if ("fb3".equalsIgnoreCase(suff)) {icon = ICON_BOOK; isCover = !isArchive;} else
                if ("HTML".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                    if ("HTM".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                        if ("SHTML".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                            if ("GZ".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                                if ("GZIP".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                                    if ("FBZ".equalsIgnoreCase(suff)) {icon = ICON_BOOK; isCover = !isArchive;} else
                                        if ("EPUB".equalsIgnoreCase(suff)) {icon = ICON_BOOK; isCover = !isArchive;} else
                                            if ("ODT".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                                                if ("SXW".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                                                    if ("DOCX".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                                                        if ("DOCM".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                                                            if ("TXT".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                                                                if ("PDB".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                                                                    if ("PRC".equalsIgnoreCase(suff)) {icon = ICON_BOOK; isCover = !isArchive;} else
                                                                        if ("MOBI".equalsIgnoreCase(suff)) {icon = ICON_BOOK; isCover = !isArchive;} else
                                                                            if ("AZW".equalsIgnoreCase(suff)) {icon = ICON_BOOK; isCover = !isArchive;} else
                                                                                if ("AZW3".equalsIgnoreCase(suff)) {icon = ICON_BOOK; isCover = !isArchive;} else
                                                                                    if ("RTF".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                                                                                        if ("TCR".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                                                                                            if ("DOC".equalsIgnoreCase(suff)) icon = ICON_BOOK; else
                                                                                                if ("ZIP".equalsIgnoreCase(suff)) {
                                                                                                    // A ZIP inside an archive shows the book icon. A
                                                                                                    // .fb2.zip or .fb3.zip is treated as a book with a
                                                                                                    // cover.
                                                                                                    icon = isArchive ? ICON_BOOK : ICON_ZIP;
                                                                                                    if (this.name.toLowerCase().endsWith(".fb2.zip") || this.name.toLowerCase().endsWith(".fb3.zip")) {icon = ICON_BOOK; isCover = !isArchive;}
                                                                                                }

                // 3,500,000 bytes is at least 2 MiB, so 3500000>>20 gives "3M"; 5000 bytes gives
                // 5000>>10 = "4k"; 1500 stays "1500". Time.month is 0-based, hence month + 1 in
                // the date.
                if (size >= 1024 * 1024 * 2) this.info1 = suff + "  " + Integer.toString(size >> 20) + "M"; else if (size >= 1024 * 2) this.info1 = suff + "  " + Integer.toString(size >> 10)  + "k"; else this.info1 = suff + "  " + Integer.toString(size);
                myTime.set(tm);
                this.info1 += String.format(", %04d-%02d-%02d", myTime.year, myTime.month + 1, myTime.monthDay);
            }

            // Builds the same full path as setOpenFileIntent and uses it to look up the last-read
            // text.
            String lastF = Ndirectory;
            if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) lastF += "/";

            if (isArchive) {
                lastF += Nfilename0 + ":" + Adirectory;
                if (!PATH_ROOT.equalsIgnoreCase(Adirectory)) lastF += "/";
            }
            lastF += this.name;

            this.info0 = AlApp.main_DB.getLastTimeFile(lastF);
        }

        @SuppressLint("DefaultLocale")
        public OneFileItem(String name, boolean dir, int size, long tm, boolean utf8) {
            // Used for archive entries, whose names getView decodes with this flag.
            this(name, dir, size, tm);
            this.utf8 = utf8;
        }

        // pads each run of digits to 7 characters so numbers sort in natural order
        private String getSortName() {
            // "vol2" becomes "vol0000002" and "vol10" becomes "vol0000010", so vol2 sorts first.
            // Runs longer than 7 digits are kept whole.
            if (name == null) return null;


            StringBuilder res = new StringBuilder();
            res.setLength(0);

            StringBuilder numbers = new StringBuilder();
            numbers.setLength(0);

            int mode = -1;

            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);

                switch (mode) {
                    case -1:
                    case 0:
                        if ((c == '0') || (c >= '1' && c <= '9')) {
                            numbers.append(c);
                            mode = 1;
                        } else {
                            res.append(c);
                        }
                        break;
                    case 1:
                        if ((c == '0') || (c >= '1' && c <= '9')) {
                            numbers.append(c);
                        } else {
                            while (numbers.length() < 7) numbers.insert(0, '0');
                            res.append(numbers);
                            numbers.setLength(0);
                            res.append(c);
                            mode = 0;
                        }
                        break;

                }
            }
            if (numbers.length() > 0) {
                while (numbers.length() < 7) numbers.insert(0, '0');
                res.append(numbers);
                numbers.setLength(0);
            }

            // mode stays -1 only when the name has no digits, and then the name is returned as is.
            if (mode == -1) return name;

            return res.toString();
        }

        @Override
        public int compareTo(final OneFileItem arg) {
            // ".." comes before everything, and folders come before files. Among equals, the size
            // or time order for mSort applies, and remaining ties, or any other mode, compare
            // sort_name ignoring case.
            if (dir) {
                if (PATH_UP.equalsIgnoreCase(name)) return -1;
                if (!arg.dir) return -1;
            } else {
                if (PATH_UP.equalsIgnoreCase(arg.name)) return 1;
                if (arg.dir) return 1;
            }

            if (mSort == 2) {
                if (size > arg.size) return 1;
                if (size < arg.size) return -1;
            }

            if (mSort == 6) {
                if (size > arg.size) return -1;
                if (size < arg.size) return 1;
            }
            if (mSort == 1) {
                if (myTime.toMillis(true) > arg.myTime.toMillis(true)) return 1;
                if (myTime.toMillis(true) < arg.myTime.toMillis(true)) return -1;
            }
            if (mSort == 5) {
                if (myTime.toMillis(true) > arg.myTime.toMillis(true)) return -1;
                if (myTime.toMillis(true) < arg.myTime.toMillis(true)) return 1;
            }

            return this.sort_name.compareToIgnoreCase(arg.sort_name);
        }
    }

    /**
     * Turns arr_list into grid cells. realCount is set in getCount, so getItem and getItemId rely
     * on the grid having called getCount first.
     */
    public class FileAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private int realCount;

        /**
         * Padding and text heights are measured once, on the first grid or shelf layout, and then
         * reused.
         */
        private int addonIamgeHeight = 0;
        private int addonTextHeight = 0;
        private int largeTextHeight = 0;
        private int smallTextHeight = 0;

        public FileAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {

            int col = mGrid.getNumColumnsCompat();
            realCount = arr_list.size();
            // with a shelf background the last row is padded with empty cells
            if (mBack != null && realCount % col != 0) return realCount + col - (realCount % col);
            return realCount;
        }

        @Override
        public Object getItem(int position) {
            if (position >= realCount) return null;
            return arr_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            if (position >= realCount) return -1;
            return position;
        }

        /**
         * With a shelf or more than one column, cells get a fixed height; otherwise the height
         * wraps its content with a minimum from the cover size. getView always passes
         * doVisibleCover as true.
         */
        private void setLayoutHeight(ViewHolder vh, int imageWidth, boolean doVisibleCover, int authorLines, boolean isCoverVisible) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vh.imageView.getLayoutParams();
            lp.width = imageWidth;
            vh.imageView.setLayoutParams(lp);

            if (mBack != null || mGrid.getNumColumnsCompat() != 1) {
                if (addonIamgeHeight == 0) {
                    // 3 dp rounded, doubled: at density 2.0, (int)6.5 = 6, giving 12 px.
                    addonIamgeHeight = (int)(3.0f * AlApp.main_metrics.density + 0.5) * 2;
                    addonTextHeight = (int)(3.0f * AlApp.main_metrics.density + 0.5) * 2;

                    final Paint.FontMetrics fm = new Paint.FontMetrics();

                    // Title and small text are sized 22 and 15 dp plus the user offsets, never
                    // below 5 dp.
                    int ttl = 22 + PrefManager.getInt(R.string.keyoptuser_dialog_size0);
                    if (ttl < 5) ttl = 5; vh.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ttl);

                    vh.textMain.getPaint().getFontMetrics(fm); largeTextHeight += fm.bottom - fm.top + fm.leading + 0.5;

                    ttl = 15 + PrefManager.getInt(R.string.keyoptuser_dialog_size1);
                    if (ttl < 5) ttl = 5;
                    vh.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ttl);

                    vh.textLastTime.getPaint().getFontMetrics(fm); smallTextHeight = (int) (fm.bottom - fm.top + fm.leading + 0.5);
                }

                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) vh.linearLayout.getLayoutParams();
                // The image height is 1.5 times its width plus padding: width 100 at density 2.0
                // gives 100 + 50 + 12 = 162 px. It is raised if the text needs more.
                if (doVisibleCover) ll.height = imageWidth + (imageWidth >> 1) + addonIamgeHeight; else ll.height = imageWidth + addonIamgeHeight * 2;

                int ch = addonTextHeight + largeTextHeight + smallTextHeight * authorLines;
                if (ch > ll.height) ll.height = ch;

                // The title gets as many lines as fit in the space left after the author lines and
                // padding, each line counted as 95% of the title height.
                int count = (int)((1.0f * ll.height - smallTextHeight * authorLines - addonTextHeight) / (largeTextHeight * 0.95f));
                vh.textMain.setMaxLines(count);

                // Card spacing adds 4 dp; otherwise 1 dp is added.
                ll.height += ((mBack == null && mDevider) ? 4 : 1) * AlApp.main_metrics.density;

                vh.linearLayout.setLayoutParams(ll);
            } else {
                vh.textMain.setMaxLines(2);
                vh.linearLayout.setMinimumHeight(isCoverVisible ? fullLayerHeight : normalLayerHeight);

                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) vh.linearLayout.getLayoutParams();
                ll.height = LinearLayout.LayoutParams.WRAP_CONTENT ;

                vh.linearLayout.setLayoutParams(ll);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View vi = convertView;
            if (convertView == null) {
                vi = mInflater.inflate(R.layout.openfile_itemgrid, null, true);
                holder = new ViewHolder();

                holder.layoutBack = (LinearLayout) vi.findViewById(R.id.layoutBack);

                holder.textMain = (TitleView) vi.findViewById(R.id.textFileList0);
                holder.textLastTime = (TextView) vi.findViewById(R.id.textFileList1);
                holder.textType = (TextView) vi.findViewById(R.id.textFileList2);
                holder.textDescription0 = (TextView) vi.findViewById(R.id.textFileList3);
                holder.linearLayout = (LinearLayout) vi.findViewById(R.id.linearLayout3);
                holder.imageView = (ImageView) vi.findViewById(R.id.imageFileList);

                holder.separator = (TextView) vi.findViewById(R.id.textSeparator);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            final OneFileItem fileItem = (OneFileItem) getItem(position);

            APIWrap.setFilterImageView(holder.imageView);

            setLayoutHeight(holder, useCover ? fullImageWidth : normalImageWidth, true, useRealAuthor ? 2 : 1, fileItem != null && fileItem.isCover && useCover);

            holder.separator.setVisibility((mBack == null  && !mDevider) ? View.VISIBLE : View.GONE);

            try {
            	ViewGroup.LayoutParams r = holder.layoutBack.getLayoutParams();
            	if (r != null) {
	            	if (mBack == null && mDevider) 
						((ViewGroup.MarginLayoutParams) r).setMargins((int)(4 * AlApp.main_metrics.density +0.5), (int)(2 * AlApp.main_metrics.density +0.5),(int)(4 * AlApp.main_metrics.density +0.5),(int)(2 * AlApp.main_metrics.density +0.5));
					else
						((ViewGroup.MarginLayoutParams) r).setMargins(0, 0, 0, 0);
	            	
					holder.layoutBack.setLayoutParams(r);
                }
            } catch (Exception e) {
                
            }
            
            // Padding cells show only the background and clear the image tag.
            if (fileItem == null) {
                holder.textMain.setText(null);
                holder.textLastTime.setText(null);
                holder.textType.setText(null);
                holder.textDescription0.setText(null);

                holder.imageView.setImageBitmap(null);

                if (mBack != null) {
                    holder.layoutBack.setBackgroundDrawable(mBack);
                } else {
                    holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());
                }

                holder.imageView.setTag(null);

                return vi;
            }

            // The description line shows only for cover-capable entries past position 0, and only
            // when useRealAuthor is on.
            if (position != 0 && fileItem.isCover) {
                holder.textDescription0.setVisibility(useRealAuthor ? View.VISIBLE : View.GONE);
            } else holder.textDescription0.setVisibility(View.GONE);

            if (fileItem.isCover) {
                String lastF = Ndirectory;
                if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) lastF += "/";
                lastF += fileItem.name;

                // The tag holds the path passed to loadBitmap and is cleared whenever a plain icon
                // is shown instead.
                holder.imageView.setTag(lastF);

                // With covers off but useRealAuthor on, loadBitmap still runs with useCover false.
                if (useCover || useRealAuthor) {
                    CoverManager.INSTANCE.loadBitmap(lastF, holder, fileItem.size, fileItem.tm, 1, useCover);
                } else {
                    holder.imageView.setTag(null);
                    holder.imageView.setImageResource(fileItem.icon);
                }
            } else {
                holder.imageView.setTag(null);
                holder.imageView.setImageResource(fileItem.icon);
            }

            if (!isArchive) holder.textMain.setText(fileItem.name); else holder.textMain.setText(AlCodeConvert.getZIPFileNameCP(fileItem.name, fileItem.utf8));

            holder.textLastTime.setText(fileItem.info0);
            holder.textType.setText(fileItem.info1);

            // The active entry is underlined, and made bold too outside the white theme; other
            // entries have those flags cleared.
            int flgMask = PrefManager.isNeedWhiteTheme() ? Paint.UNDERLINE_TEXT_FLAG : (Paint.FAKE_BOLD_TEXT_FLAG | Paint.UNDERLINE_TEXT_FLAG);
            int flg = holder.textMain.getPaintFlags() & ~flgMask;
            if (position == active) flg = flg | flgMask;

            holder.textMain.setPaintFlags(flg);

            int size = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
            // Offset 0 leaves the current size; otherwise the base of 22 or 15 dp is applied with
            // a floor of 5.
            if (size != 0) {
                size += 22;
                if (size < 5) size = 5;
                holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            }

            size = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
            if (size != 0) {
                size += 15;
                if (size < 5) size = 5;
                holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                holder.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            }

            size = PrefManager.getInt(R.string.keyoptuser_dialog_width);
            // A width of 90 leaves the scale alone; for example, 110 stretches the text to 1.1.
            if (size != 90) {
                holder.textMain.setTextScaleX(size / 100f);
                holder.textLastTime.setTextScaleX(size / 100f);
                holder.textType.setTextScaleX(size / 100f);
                holder.textDescription0.setTextScaleX(size / 100f);
            }

            if (mBack != null) {
                holder.layoutBack.setBackgroundDrawable(mBack);
            } else {
                holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());
            }

            return vi;
        }
    }

    /**
     * Views found once per inflated cell, kept as the cell's tag so recycled cells skip
     * findViewById.
     */
    static class ViewHolder {
        public TitleView textMain;
        public TextView textLastTime;
        public TextView textGanre;
        public TextView textType;

        public TextView separator;

        public TextView textDescription0;
        public LinearLayout linearLayout;
        public ImageView imageView;

        public LinearLayout layoutBack;
    }
}
