/*
 * Main reading screen. It builds the text view, header, status line, progress bar, button panel
 * and optional slide drawer, then sends most user actions into onCustomCommand, which switches on
 * an integer command and starts activities, dialogs, background Tasks or setRecalc calls on the
 * AlView. Keys, taps, menu items, drawer buttons and dialog choices mostly end there. Book loading
 * and other long jobs go through AsyncTaskManager and come back in onTaskComplete; sub-activities
 * come back in onActivityResult. State is shared through static AlApp, PrefManager and
 * ProfileManager fields. onResume re-reads preferences and registers the battery and clock
 * receivers, and onPause removes them.
 */
package com.obrovex.alr;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.APIWrap;
import com.obrovex.util.MyDictionary;
import com.onyx.android.sdk.device.DeviceInfo;
import com.onyx.android.sdk.device.EpdController;
import com.reader.implement.R;
import com.umeng.analytics.MobclickAgent;

import fi.harism.curl.CurlView;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The activity implements OnTaskCompleteListener so AsyncTaskManager can hand finished tasks to
 * onTaskComplete. It also implements the utterance listener, so each finished speech chunk drives
 * the next TTS step in onUtteranceCompleted.
 */
@SuppressWarnings("deprecation")
public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

	/**
	 * When true, onCreate, onNewIntent and onStart log the incoming intent's action, flags and
	 * data string with Log.w. It changes no behaviour beyond that logging.
	 */
	private boolean DEBUG = true; 

	/**
	 * Created in onCreate. It runs Task objects away from the UI thread and calls onTaskComplete
	 * when they finish. It also hands a running task across configuration changes through
	 * onRetainNonConfigurationInstance and handleRetainedTask.
	 */
	private AsyncTaskManager mAsyncTaskManager;
	/**
	 * Page-curl view placed over the text in vis_background. It stays null on devices where
	 * isDevice0() is nonzero, below API 14, with the white theme, or when its creation or attach
	 * throws. Code that uses it checks for null first.
	 */
	public CurlView glsfv = null;

	/**
	 * The drawer fields are set only when PrefManager.useSlideMenu() is true and stay null
	 * otherwise. That is why code touching them tests useSlideMenu() or null before use.
	 */
	protected DrawerLayout slide_menu;
	protected BrightLayout slide_list0;
	protected LinearLayout slide_layout03;
	protected ListView slide_list02;
	private SlideAdapter slide_adapter;

	/**
	 * Outer layout. setBrightnessLevel passes the computed software shade to its setBright method,
	 * and onChangeProfile gives it the profile background colour.
	 */
	private BrightLayout vis_all0;
	/**
	 * Holds the header and status rows. onResume swaps which of the two comes first, and
	 * onChangeProfile puts most profile background pictures on this view.
	 */
	private LinearLayout vis_all1;
	public AlHeaderClick vis_headerL;
	public MyTextView vis_headerT;

	/**
	 * Frame that holds vis_text and, when present, the curl view on top of it. The clock receiver
	 * invalidates it when the clock is drawn under the text, and mode changes invalidate it so
	 * overlays are redrawn.
	 */
	public ClockFrame vis_background;

	/**
	 * Three possible parents for the single vis_progress view. Frame 0 is used when the chapter
	 * line is off. Frame 1 or frame 2 is used when it is on, chosen by screen flag 33554432.
	 * setVisibleElements moves the progress view between them.
	 */
	private LinearLayout vis_bk_progress_0;
	private FrameLayout vis_bk_progress_1;
	private FrameLayout vis_bk_progress_2;

	/**
	 * Chapter text in the status row. setVisibleElements shows it only when the progress bar
	 * shares the row with it, and onNewPosition fills it from getHeaderInfo using the status-info
	 * setting.
	 */
	private MyTextView vis_statuschapter;
	public AlStatusClick vis_status;
	private MyTextView vis_percent;
	private MyTextView vis_page;
	private MyTextView vis_battery;
	/**
	 * The fifth and sixth drawer buttons. onCreate makes them visible only when the drawer strip
	 * is wide enough; see the width test there.
	 */
	public ImageView slide_btn5;
	public ImageView slide_btn6;
	private ImageView vis_btn6;
	private ImageView vis_btn5;
	private MyTextView vis_as;

	private ImageView vis_btn3;
	private ImageView vis_btn4;
	private ImageView vis_btn01;
	private ImageView slide_btn1;
	private ImageView slide_btn2;
	private ImageView vis_btn2;
	private ImageView slide_btn3;
	private ImageView slide_btn4;

	private ImageView vis_btn7;
	private ImageView vis_btn8;
	private ImageView vis_btn9;
	private MyTextView vis_time;

	/**
	 * Created in code, not taken from the layout. onNewPosition feeds it the position and the
	 * battery receiver feeds it the charge. onPause resets it.
	 */
	private AlProgressLine vis_progress;

	/**
	 * Position and total last drawn by onNewPosition. When both match and newUpdatePosition is
	 * false, the percent, page and header texts are not rebuilt. Code sets newUpdatePosition to
	 * true after font, profile, orientation, focus and screen changes to force one full refresh.
	 */
	private int old_info_pos = -1;
	private int old_info_all = -1;
	private boolean newUpdatePosition = true;


	/**
	 * Text view added to vis_background in onCreate. Most navigation in this activity ends in its
	 * setRecalc(mode, position, flags).
	 */
	AlView vis_text; // актуальный вид

	/**
	 * Names for the dialog ids passed to showDialog and matched in onCreateDialog, which uses the
	 * literal numbers. For example IDD_FIND is 9, the search dialog, and IDD_INFO_PERISSION is 31,
	 * the warning shown from onStart. Ids 13, 19, 29 and 30 have neither a name nor a case.
	 */
	static final int IDD_CHANGECP = 0;
	static final int IDD_EXTERNALLINK = 1;
	static final int IDD_EXTERNALIMAGE = 2;
	static final int IDD_BRIGHTNESS_NOT =	3;
	static final int IDD_ROTATE_NOT =		4;
	static final int IDD_GOTO_PERCENT = 	5;
	static final int IDD_DEL_FILE =			6;
	static final int IDD_BACKMENU =			7;
	static final int IDD_BACKMENUADD =		8;
	static final int IDD_FIND =				9;
	static final int IDD_NEWSYNCPOS =		10;
	static final int IDD_QUIT = 			11;
	static final int IDD_EDITSAVE = 		12;
	static final int IDD_SELECTMENU = 		14;
	static final int IDD_SELECTOPEN = 		15;
	static final int IDD_FILEOPERATION = 	16;
	static final int IDD_EXTERNALMAIL = 	17;
	static final int IDD_WRONGPATH = 		18;
	static final int IDD_CHANGETUNE = 		20;
	static final int IDD_FONTCHANGE = 		21;
	static final int IDD_EINKREFRESH = 		22;
	static final int IDD_WORKBOOKMARK = 	23;
	static final int IDD_SHARETEXT = 		24;
	static final int IDD_MANUALSYNC = 		25;
	static final int IDD_EXTERNALFILE = 	26;
	static final int IDD_EXITAFTERPERMISSIONYES = 	27;
	static final int IDD_EXITAFTERPERMISSIONNO = 	28;
	static final int IDD_INFO_PERISSION	 =			31;

	/**
	 * Request codes that match the literals used with startActivityForResult and tested in
	 * onActivityResult. For example 13 is the options screen, 15 the table view and 12 the
	 * catalog. 1000 is the storage permission request made from dialog 31. A result for request
	 * code 100 that is not 1, 2 or RESULT_OK produces a not-found toast.
	 */
	public static final int REQUEST_OPENFILE = 0;
	public static final int REQUEST_FIND = 1;
	public static final int REQUEST_GOTO = 2;
	public static final int REQUEST_CONTENT = 3;
	public static final int REQUEST_CHANGECP = 4;
	public static final int REQUEST_COLORDICT = 5;
	public static final int REQUEST_EDIT = 6;
	public static final int REQUEST_RECENTLIST = 7;
	public static final int REQUEST_CITE = 8;
	public static final int REQUEST_BOOKMARK = 9;
	public static final int REQUEST_VIEWBOOKMARK = 10;
	public static final int REQUEST_FAVOR = 11;
	public static final int REQUEST_CATALOG = 12;
	public static final int REQUEST_OPTIONS = 13;
	public static final int REQUEST_NETLIB = 14;
	public static final int REQUEST_TABLE = 15;
	public static final int REQUEST_PERMISSION_ACTIVITY = 1001;
	public static final int REQUEST_PERMISSION_TTS = 1002;
	public static final int REQUEST_PERMISSION = 1000;
	public static final int DICTAN_ARTICLE_REQUEST_CODE = 100;

	/**
	 * Values of the type argument of setBrightnessLevel, which is called with the literal numbers.
	 * 0 reapplies the stored brightness, 2 and 3 step it up and down, and 4 hands brightness back
	 * to the system and removes the shade.
	 */
	private static final int BRIGHTNESS_READINI = 0;
	private static final int BRIGHTNESS_VALUEPLUS = 2;
	private static final int BRIGHTNESS_TOSYSTEM = 4;
	private static final int BRIGHTNESS_VALUEMINUS = 3;


	/**
	 * Raw scan codes that onKeyDown turns into D-pad key codes when a key arrives as
	 * KEYCODE_UNKNOWN. The switch there uses the same numbers as literals.
	 */
	public static final int SONY_DPAD_UP_SCANCODE = 105;
	public static final int SONY_DPAD_DOWN_SCANCODE = 106;
	public static final int SONY_DPAD_LEFT_SCANCODE = 125;
	public static final int SONY_DPAD_RIGHT_SCANCODE = 126;

	/**
	 * These are static so every instance shares the last reading. They keep their defaults until
	 * the first battery broadcast.
	 *
	 * Battery state is shared statically. The level starts at 100 so keeping the backlight is
	 * allowed until the first report.
	 */
	public static int batteryLevel = 100;
	/**
	 * Set when EXTRA_STATUS reports charging. While charging, the keep-backlight rule ignores the
	 * 5% battery floor.
	 */
	public static boolean batteryCharge = false;
	/**
	 * Event time of the last key that was allowed to run a command. onKeyDown drops a first press
	 * within 100 ms of it, and a repeat within 150 ms, or 1000 ms on devices where isDevice0() is
	 * nonzero. Because the field is static, the gap also holds across activity instances.
	 */
	static private long lastkeyevent = 0;

	static AlFontParameters font_param = new AlFontParameters();	


	/**
	 * Registered in onResume for ACTION_BATTERY_CHANGED and removed in onPause. It turns level and
	 * scale into a percent: level 45 of scale 50 gives 90, shown as "~90%" while charging and "
	 * 90%" otherwise. The text goes to the status line, the drawer and the progress line, and then
	 * the keep-screen-on flag is re-evaluated.
	 */
	BroadcastReceiver getBatteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			batteryCharge = (intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING);
			batteryLevel = (level * 100) / scale;
			String s = String.format("%c%d%%", batteryCharge ? '~' : ' ', batteryLevel);
			vis_battery.setText(s);
			if (PrefManager.useSlideMenu())
				if  (slide_adapter != null) slide_adapter.setBatteryInfo(s);
			vis_progress.setBattery(batteryLevel, batteryCharge);

			// Screen mode 4 always lets the screen sleep. With the white theme only mode 3 keeps
			// it on. Otherwise mode 3 or the timed backlight rule below keeps it on.
			if (AlApp.SCREEN_MODE == 4) {
				setKeepScreen0(false);
			} else
				if (PrefManager.isNeedWhiteTheme()) {
					setKeepScreen0(AlApp.SCREEN_MODE == 3);
				} else {
				{
					int vvv = PrefManager.getKeepBacklight0();
					// 255 stands for no time limit
					if (vvv == 255)
						vvv = 99999;
					// With a keep-backlight setting of 10 minutes, the screen stays on for 600000
					// ms after the last onUserInteraction, as long as the battery is above 5% or
					// charging. A setting of 0 never keeps it on by this rule.
					setKeepScreen0(AlApp.SCREEN_MODE == 3 || ((batteryCharge || (batteryLevel > 5)) && vvv != 0 && (System.currentTimeMillis() - lastUserTapTime) < vvv * 60000L));
				}
			}
		}
	};

	/**
	 * Registered for ACTION_TIME_TICK only when the white theme is off, so it fires once a minute.
	 * It redraws the clock under the text when that option is on and writes HH:MM to the status
	 * line and drawer. It also rechecks the backlight rule, so the keep-on window can run out
	 * between battery broadcasts.
	 */
	BroadcastReceiver getTimeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (ProfileManager.useClockUnderText() && (!PrefManager.isNeedWhiteTheme())) {
				vis_background.invalidate();
			}
			statusTime.setToNow();
			String s = String.format("%02d:%02d", statusTime.hour, statusTime.minute);
			vis_time.setText(s);
			if (PrefManager.useSlideMenu())
				if  (slide_adapter != null) slide_adapter.setTimeInfo(s);
			setKeepScreen0(AlApp.SCREEN_MODE == 3 || (isNeedKeepBacklight()));
		}
	};


	/**
	 * Tracks whether FLAG_KEEP_SCREEN_ON is currently set, so setKeepScreen0 only changes the
	 * window flags when the wanted state differs.
	 */
	private boolean stateWakeLock = false;
	/**
	 * Set by onUserInteraction and by onResume. The timed keep-backlight window in
	 * isNeedKeepBacklight and the battery receiver is measured from this time.
	 */
	private long lastUserTapTime = 0;
	/**
	 * Options menu saved by onCreateOptionsMenu so onResume and onConfigurationChanged can
	 * recolour it. It is null until the menu is first built.
	 */
	private Menu myMenu = null;
	/**
	 * Book position captured when the go-to dialog (id 5) is built. The preview moves the text
	 * while the user edits, and Cancel uses this value to jump back.
	 */
	private int gotoCurrentPosition;
	/**
	 * Reused for every clock update. setToNow fills hour and minute before each HH:MM format.
	 */
	private Time statusTime = new Time(Time.getCurrentTimezone());
	/**
	 * This is evaluated once when the class loads. It is true only for one manufacturer and model
	 * pair, matched case-insensitively.
	 *
	 * On this single manufacturer and model pair, back is acted on at key up instead of key down.
	 */
	private static boolean NEW_METHOD_BACK_KEY = AlApp.getBuildField("MANUFACTURER").toLowerCase().contentEquals("samsung") && AlApp.getBuildField("MODEL").toLowerCase().indexOf("g891a") != -1;

	/**
	 * Main-thread handler used to run mRealExit 300 ms later, both from the quit command and from
	 * the permission result dialogs 27 and 28.
	 */
	private final Handler handlerRE = new Handler();


	/**
	 * Full exit path. It closes the application state and, when the two low bits of
	 * keyoptuser_custom2 equal 2, sleeps one second on the calling thread. It then finishes the
	 * activity and ends the process with System.exit(0).
	 */
	Runnable mRealExit = new Runnable() {
		@Override
		public void run() {
			AlApp.ourInstance.closeApplication();
			if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 3) == 2) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			finish();
			System.exit(0);
		}
	};

	/**
	 * Icon bitmap created once by addShortcutBook at button_size square and redrawn on later
	 * calls. It is replaced by a resource bitmap when the book image cannot be drawn into it.
	 */
	private Bitmap shortcutBMP = null;
	private int shortcutWidth = -1;

	public AlCustomMenu2 customMenu = null;

	/**
	 * Key bookkeeping between onKeyDown and onKeyUp. 0 means nothing is pending. 1 means the down
	 * event was handled, so the matching up event is swallowed. 2 means a back press is deferred
	 * to onKeyUp on the device matched by NEW_METHOD_BACK_KEY.
	 */
	private int keyDownPresent = 0;

	/**
	 * Counts consecutive repeat events of a held key. It is reset by the first non-repeat event.
	 * Past 10 repeats on devices where isDevice0() is 0, paging commands 17 and 19 become 24 and
	 * 25.
	 */
	private int repeat_key_count = 0;

	private HorizontalScrollView vis_hsv;
	private LinearLayout vis_button;
	

	/**
	 * Drawer list clicks go through SlideAdapter.getCommand(id). The drawer is closed, through
	 * runOnUiThread, only when that call returns true, so entries returning false leave the drawer
	 * open.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {  
		 @Override  
		 public void onItemClick(AdapterView<?> parent, View view,  
				 final int position, final long id) {
			if (slide_adapter.getCommand(id)) 
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					slide_menu.closeDrawer(slide_list0);
				}
			});
		 }
	}
	
	/**
	 * Applies the theme wrapper before super.onCreate, then inflates either the drawer layout or
	 * the plain layout. It wires the panel buttons, creates the text view and the optional curl
	 * view, and registers with AlApp. A task retained across a configuration change is handed to
	 * the new AsyncTaskManager. When isBookOpened() is 255 and the intent is not ACTION_VIEW, the
	 * last book is reloaded with Task(2); a view intent is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before any layout is inflated, so it takes effect on the
		// window created below.
		APIWrap.setWhiteTheme(this);
		
		super.onCreate(savedInstanceState);
		APIWrap.setOldMenu(this);
				
		// Display metrics are shared statically and filled only on the first creation. onResume
		// and onConfigurationChanged refresh them later.
		if (AlApp.main_metrics == null) {
			AlApp.main_metrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);
		}

		if (PrefManager.useSlideMenu()) {
			APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.main_slide, false);
			APIWrap.prepareSlideMenu(this);
			slide_menu = (DrawerLayout) findViewById(R.id.drawer_layout);
	        slide_list0 = (BrightLayout) findViewById(R.id.left_drawer);
	        BrightLayout drawer01 = (BrightLayout) findViewById(R.id.left_drawer01); 
	        
	        if (PrefManager.isNeedWhiteTheme()) {
	        	// Padding of about 2 dp, rounded: density 2.0 gives (int)(0.5 + 4.0) = 4 px on
	        	// each side.
	        	int r = (int)(0.5f + 2f * AlApp.main_metrics.density);	        	
	        	drawer01.setPadding(r, r, r, r);
	        	
	        	slide_list0.setBackgroundDrawable(PrefManager.getCardDevider());
	        }else
	        	slide_list0.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());

	        
	        // Bit value 8 of keyoptuser_custom3 moves the drawer to the right edge. If the layout
	        // params are not DrawerLayout params, the cast throws and the failure is only logged.
	        if ((PrefManager.getInt(R.string.keyoptuser_custom3) & 8) != 0) {
				try {
					DrawerLayout.LayoutParams pp = (DrawerLayout.LayoutParams) slide_list0.getLayoutParams();
					pp.gravity = Gravity.RIGHT;
					slide_list0.setLayoutParams(pp);
				}catch (Exception e) {
					e.printStackTrace();
				}
	        }
	        
	        int all_width = 0;
	        
			slide_list02 = (ListView) findViewById(R.id.left_drawer02);
		    if (PrefManager.isNeedWhiteTheme())
		    	slide_list02.setBackgroundColor(0x00000000);
		    
		    try {
		    	ViewGroup.LayoutParams pp = slide_list02.getLayoutParams();
		    	
		    	// The base extra width is 12 dp times the dialog size setting, at least 1. Setting
		    	// 2 at density 2 gives 12 * 2 * 2 = 48 px.
		    	int mn = (int) (12 * Math.max(PrefManager.getInt(R.string.keyoptuser_dialog_size1), 1) * AlApp.main_metrics.density);
		    	
		    	// When all menu points are shown, the list is widened to at least 328 dp plus 1
		    	// px. Taking the layout width as 500 px at density 2, mn becomes max(576 + 80 -
		    	// 500 + 1, 48) = 157 and the width becomes 657 px.
		    	if (APIWrap.isShowAllMenuPoint())
	    			mn = (int)Math.max(288f * AlApp.main_metrics.density + 40*AlApp.main_metrics.density  - pp.width + 1, mn);
	    			
	    		// Caps the drawer at 87% of the shorter screen side. On a 1080 px wide screen the
	    		// cap is 939 px, so 657 px passes unchanged. The result is kept in all_width for
	    		// the button strip below.
	    		pp.width = (int)Math.min(pp.width + mn, 0.87f *Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels));
	    		all_width = pp.width;
	    		slide_list02.setLayoutParams(pp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		    
			// An empty click listener makes the strip clickable, so touches on it are consumed and
			// do not reach the views beneath the drawer.
			slide_layout03 = (LinearLayout) findViewById(R.id.left_drawer03);
			slide_layout03.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());
			
			slide_layout03.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					
				}
			});
			
		    try {
		    	ViewGroup.LayoutParams pp = slide_layout03.getLayoutParams();
		    	
		    	// The button strip gets the same width as the list above it. If the width step
		    	// threw, all_width is still 0 here.
		    	pp.width = all_width;
	    		slide_layout03.setLayoutParams(pp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		    

			slide_btn1 = (ImageView) findViewById(R.id.slide_btn1);
			slide_btn2 = (ImageView) findViewById(R.id.slide_btn2);
			slide_btn3 = (ImageView) findViewById(R.id.slide_btn3);
			slide_btn4 = (ImageView) findViewById(R.id.slide_btn4);
			slide_btn5 = (ImageView) findViewById(R.id.slide_btn5);	
			slide_btn6 = (ImageView) findViewById(R.id.slide_btn6);
			
			// The strip width minus 40 dp decides how many extra buttons fit. With 657 px at
			// density 2, floater = 577 px, which is above 576 px, so buttons 5 and 6 both show. A
			// width under 520 dp shows neither. The widening above always leaves room for both
			// unless the 87% cap cuts it.
			if (APIWrap.isShowAllMenuPoint() || !APIWrap.modeActionBar) {
				float floater = all_width - 40 * AlApp.main_metrics.density;
				
				if (floater > 288f * AlApp.main_metrics.density) {
					slide_btn5.setVisibility(View.VISIBLE);
					slide_btn6.setVisibility(View.VISIBLE);
				}else
				if (floater > 240f * AlApp.main_metrics.density)
					slide_btn5.setVisibility(View.VISIBLE);
			}
	        
		    // A transparent scrim leaves the text fully visible beside the open drawer.
		    slide_menu.setScrimColor(0x00000000);
		    
	        slide_menu.setDrawerShadow(R.drawable.background_selector, Gravity.START);
	        
	        slide_adapter = new SlideAdapter(this);
	        slide_list02.setAdapter(slide_adapter);

	        // set up the drawer's list view with items and click listener
	        slide_list02.setOnItemClickListener(new DrawerItemClickListener());
	        // The adapter is refreshed each time the drawer opens, so battery, time, page and book
	        // texts set while it was closed appear. The other callbacks are intentionally empty.
	        slide_menu.setDrawerListener(new DrawerLayout.DrawerListener() {
				
				@Override
				public void onDrawerStateChanged(int newState) {
				}
				
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
				}
				
				@Override
				public void onDrawerOpened(View drawerView) {
					slide_adapter.notifyDataSetChanged();
				}
				
				@Override
				public void onDrawerClosed(View drawerView) {
				}
			});
		}else
		  APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.main, false);
		
		
		vis_background = (ClockFrame)findViewById(R.id.frameForText);

		
		vis_headerL = (AlHeaderClick)findViewById(R.id.header_layout);
		vis_headerT = (MyTextView)findViewById(R.id.text_header1);

		vis_status = (AlStatusClick) findViewById(R.id.status_layout);
		vis_button = (LinearLayout) findViewById(R.id.button_layout);

		vis_page = (MyTextView)findViewById(R.id.status_page);
		vis_percent = (MyTextView)findViewById(R.id.status_percent);
		vis_as = (MyTextView)findViewById(R.id.status_as);
		vis_time = (MyTextView)findViewById(R.id.status_time);
		vis_battery = (MyTextView)findViewById(R.id.status_battery);
		vis_statuschapter = (MyTextView)findViewById(R.id.textcolon2);		
		
		vis_bk_progress_2 = (FrameLayout) findViewById(R.id.frameForProgress2);
		vis_bk_progress_1 = (FrameLayout) findViewById(R.id.frameForProgress1);		
		vis_bk_progress_0 = (LinearLayout) findViewById(R.id.frameForProgress0);
		
		vis_all0 = (BrightLayout) findViewById(R.id.vis_all0);		
		vis_all1 = (LinearLayout) findViewById(R.id.vis_all1);
		
		
		vis_btn01 = (ImageView) findViewById(R.id.button_layout_image1);
		vis_btn2 = (ImageView) findViewById(R.id.button_layout_image2);
		vis_btn3 = (ImageView) findViewById(R.id.button_layout_image3);
		vis_btn4 = (ImageView) findViewById(R.id.button_layout_image4);
		vis_btn5 = (ImageView) findViewById(R.id.button_layout_image5);
		vis_btn6 = (ImageView) findViewById(R.id.button_layout_image6);
		vis_btn7 = (ImageView) findViewById(R.id.button_layout_image7);
		vis_btn8 = (ImageView) findViewById(R.id.button_layout_image8);
		vis_btn9 = (ImageView) findViewById(R.id.button_layout_image9);
		
		vis_hsv = (HorizontalScrollView) findViewById(R.id.button_hsv);
		
		// Long-press handler shared by the nine panel buttons and the six drawer buttons. When the
		// assigned command has an image and passes isNeedAPI, its name is shown in a toast and the
		// press is consumed. Otherwise it returns false and the view handles the press normally.
		View.OnLongClickListener tmpLong = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				int cmd = -1;
				if (v == vis_btn01) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl1);
				else if (v == vis_btn2) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl2);
				else if (v == vis_btn3) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl3);
				else if (v == vis_btn4) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl4);
				else if (v == vis_btn5) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl5);
				else if (v == vis_btn6) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl6);
				else if (v == vis_btn7) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl7);
				else if (v == vis_btn8) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl8);
				else if (v == vis_btn9) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl9);
				else if (v == slide_btn1)	// slide menu
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);
				else if (v == slide_btn2)
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
				else if (v == slide_btn3)
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
				else if (v == slide_btn4)
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
				else if (v == slide_btn5)
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
				else if (v == slide_btn6)
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);
				
				
				// A result of -1 means the view matched none of the fifteen buttons. The command
				// index is used directly on the ActionCommand arrays.
				if (cmd != -1)
					if (ActionCommand.allImage[cmd] != 0)
						if (ActionCommand.isNeedAPI(ActionCommand.allAction[cmd])) {
							Toast.makeText(AlApp.main_activity, getResources().getString(ActionCommand.allName[cmd]),
								       Toast.LENGTH_SHORT).show();
							return true;
						}
				
				return false;
			}
		};
		
		// Tap handler for the same buttons. It looks up the command stored in preferences for the
		// tapped button and runs it through onCustomCommand with param 0, subject to the same
		// image and isNeedAPI checks as the long-press handler.
		View.OnClickListener tmpclick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int cmd = -1;
				if (v == vis_btn01) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl1);
				else if (v == vis_btn2) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl2);
				else if (v == vis_btn3) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl3);
				else if (v == vis_btn4) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl4);
				else if (v == vis_btn5) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl5);
				else if (v == vis_btn6) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl6);
				else if (v == vis_btn7) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl7);
				else if (v == vis_btn8) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl8);
				else if (v == vis_btn9) 
					cmd = PrefManager.getReplaceCommandInt(R.string.btnpnl9);
				else if (v == slide_btn1)	// slide menu
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);
				else if (v == slide_btn2)
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
				else if (v == slide_btn3)
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
				else if (v == slide_btn4)
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
				else if (v == slide_btn5)
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
				else if (v == slide_btn6)
					cmd = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);
				
				
				if (cmd != -1)
					if (ActionCommand.allImage[cmd] != 0)
						if (ActionCommand.isNeedAPI(ActionCommand.allAction[cmd]))
							onCustomCommand(cmd, 0);
				
			}
		};
		
		vis_btn01.setOnClickListener(tmpclick);
		vis_btn2.setOnClickListener(tmpclick);
		vis_btn3.setOnClickListener(tmpclick);
		vis_btn4.setOnClickListener(tmpclick);
		vis_btn5.setOnClickListener(tmpclick);
		vis_btn6.setOnClickListener(tmpclick);
		vis_btn7.setOnClickListener(tmpclick);
		vis_btn8.setOnClickListener(tmpclick);
		vis_btn9.setOnClickListener(tmpclick);

		vis_btn01.setOnLongClickListener(tmpLong);
		vis_btn2.setOnLongClickListener(tmpLong);
		vis_btn3.setOnLongClickListener(tmpLong);
		vis_btn4.setOnLongClickListener(tmpLong);
		vis_btn5.setOnLongClickListener(tmpLong);
		vis_btn6.setOnLongClickListener(tmpLong);
		vis_btn7.setOnLongClickListener(tmpLong);
		vis_btn8.setOnLongClickListener(tmpLong);
		vis_btn9.setOnLongClickListener(tmpLong);		
		
		// Slide buttons
		if (PrefManager.useSlideMenu()) { 
			// The drawer buttons exist only in the drawer layout, so their listeners are attached
			// only in that mode.
			slide_btn1.setOnClickListener(tmpclick);		
			slide_btn2.setOnClickListener(tmpclick);
			slide_btn3.setOnClickListener(tmpclick);
			slide_btn4.setOnClickListener(tmpclick);
			slide_btn5.setOnClickListener(tmpclick);
			slide_btn6.setOnClickListener(tmpclick);
			
			slide_btn1.setOnLongClickListener(tmpLong);
			slide_btn2.setOnLongClickListener(tmpLong);
			slide_btn3.setOnLongClickListener(tmpLong);
			slide_btn4.setOnLongClickListener(tmpLong);
			slide_btn5.setOnLongClickListener(tmpLong);
			slide_btn6.setOnLongClickListener(tmpLong);
		}
		
		// On devices where isDevice0() is nonzero, each status field gets a pattern of 8s shaped
		// like its content, such as "88888" for HH:MM time and "88888/88888" for the page count.
		if (AlApp.isDevice0() != 0) {
			vis_percent.setPattern("8888888");
			vis_time.setPattern("88888");
			vis_page.setPattern("88888/88888");
			vis_battery.setPattern("8888888");
			
		}
	    
		vis_progress = new AlProgressLine(this);

		// The text view is made focusable, also in touch mode, right after it is added to
		// vis_background.
		vis_text = new AlView(this);
		vis_background.addView(vis_text);
		vis_text.setFocusable(true);
		vis_text.setFocusableInTouchMode(true);
	    
       // The curl view is tried only on devices where isDevice0() is 0, on API 14 or later and
       // without the white theme. Creation and attach are guarded separately, so a failure in
       // either leaves glsfv null and the plain text view in use.
       if (AlApp.isDevice0() == 0 && AlApp.IS_API >= 14 && 
        		!PrefManager.isNeedWhiteTheme()) {
			try {
				glsfv = new CurlView(this); 
				glsfv.setBackgroundColor(0x00000000);		
			} catch (Exception e) {
				e.printStackTrace();
				glsfv = null;
			}
			if (glsfv != null)
			try {
				vis_background.addView(glsfv);
			} catch (Exception e) {
				e.printStackTrace();
				glsfv = null;
			}
		}
		
		// getLastNonConfigurationInstance returns what onRetainNonConfigurationInstance saved. A
		// task running across a rotation therefore reports its completion to this new instance.
		AlApp.registerActivity(this);
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
	
	    Intent ei = getIntent();


	    if (DEBUG && ei != null) {
	    	Log.w("create - intent", ei.toString());
	    	Log.w("create - intent action", ei.getAction() != null ? ei.getAction() : "null");
			Log.w("create - intent flags", String.valueOf(ei.getFlags()));
	    	Log.w("create - intent data", ei.getDataString() != null ? ei.getDataString() : "null");
	    }
	    
	    // A missing intent or action becomes the string "null", so the equals checks below never
	    // see a null action.
	    String action = ei != null ? ei.getAction() : "null";

	    if (action == null) action = "null";
	    
		// ACTION_VIEW intents are loaded by onStart, so nothing happens here for them. Otherwise,
		// when isBookOpened() returns 255, the book is marked closed and Task(2) reloads the last
		// book.
		if ((ei != null) && Intent.ACTION_VIEW.equals(action)) {
		}else
		if (AlApp.ourInstance.isBookOpened() == 255) {
			AlApp.main_book.setBookOpened(0);
			mAsyncTaskManager.setupTask(new Task(2), null);	
		}
				
		// On devices 3 and 8 a full GC refresh of the e-ink panel runs once, after the first
		// layout pass. The listener removes itself so later layouts do not trigger refreshes.
		if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
			vis_text.getViewTreeObserver().addOnGlobalLayoutListener(
				    new ViewTreeObserver.OnGlobalLayoutListener() {
				        public void onGlobalLayout() {
				    		EpdController.refreshScreen(vis_text, EpdController.UpdateMode.GC);
				        	vis_text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				        }
			 });
		}

	APIWrap.getActionBarMode();
    }
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Applies a rotation mode and stores it in keymain_rotate. Passing -1 steps to the next stored
     * mode. Modes 2 and 3 alternate with each other, while 4, 5, 6 and 7 cycle in order, and a
     * stored 0 or 1 is treated as 4. Other arguments are applied directly, as commands 79 to 82
     * and 102 do.
     */
    private boolean setRotateScreen(int orient) {
        try {
            int tmp = orient;
            if (tmp == -1) {
                tmp = PrefManager.getInt(R.string.keymain_rotate);
                // Trace: a stored 3 becomes 4 after the increment and is mapped to 2, a stored 2
                // becomes 3, and a stored 7 becomes 8 and is mapped to 4. Values above 7 return
                // before anything is applied.
                if (tmp < 2) tmp = 4;
                if (tmp < 0 || tmp > 7) return true;

                tmp++;
                if (tmp == 4) tmp = 2;
                if (tmp == 8) tmp = 4;
            }
            switch (tmp) {
                case 0:
                    APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                case 1:
                    APIWrap.setRealRotate(this, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                case 2:
                    APIWrap.setRealRotate(this, AlApp.IS_API < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case 3:
                    APIWrap.setRealRotate(this, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 4:
                    APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 5:
                    APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 6:
                    APIWrap.setRealRotate(this, AlApp.IS_API < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case 7:
                    APIWrap.setRealRotate(this, AlApp.IS_API < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }

            // The applied mode is saved even when it came from an explicit argument, so the next
            // -1 step starts from it.
            PrefManager.setInt(R.string.keymain_rotate, tmp);
        } catch (Exception e) {
            Log.e("rotate", "not set");
        }
        return true;
    }

    /**
     * Toggles the user brightness flag on devices where isDevice0() is 0. The other devices return
     * at once. A toast reports the new state.
     */
    private final void backlightONOFF() {
        if (AlApp.isDevice0() != 0)
            return;


        try {


            int tmp = ProfileManager.getBrigthness();

            String ti;

            // the high bit marks a user-defined brightness, the low 16 bits hold its level
            if ((tmp & 0x80000000) == 0) {

                // Turning on: the stored level in the low 16 bits is kept, the flag is added and
                // saved, and setBrightnessLevel(0) applies the level.
                tmp &= 0x0000ffff;

                tmp |= 0x80000000;
                ProfileManager.setBrigthness(tmp);
                ti = AlApp.main_resource.getString(R.string.command_backlight_message_on);
                setBrightnessLevel(0);
            } else {
                // Turning off: setBrightnessLevel(4) runs while the flag is still set, so it
                // reaches the type 4 branch that restores system brightness, removes the shade and
                // refreshes the button panel. The flag is cleared only afterwards.
                setBrightnessLevel(4);
                tmp &= 0x0000ffff;
                ProfileManager.setBrigthness(tmp);
                ti = AlApp.main_resource.getString(R.string.command_backlight_message_off);
            }

            Toast toast = Toast.makeText(this, ti, Toast.LENGTH_SHORT);
            toast.show();


        } catch (Exception e) {
            Log.e("brightness on-off", "not set");
        }
    }

    /**
     * Applies or steps the screen brightness. Devices 6, 7 and 10, and devices 3 and 8 with a
     * backlight, only forward steps 2 and 3 as up or down to APIWrap. Devices where isDevice0() is
     * 0 use the window brightness plus a software shade. It returns false only when a step is
     * asked for while the user brightness flag is clear; commands 20 and 21 then show dialog 3.
     */
    private boolean setBrightnessLevel(int type) {
        if (AlApp.isDevice0() == 6 || AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {

            if (type == 2 || type == 3) {
                APIWrap.setTexetBacklight(this, type == 2);
            }

            return true;
        }

        if ((AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) && AlApp.is_backlight) {

            if (type == 2 || type == 3) {
                APIWrap.setOnyxBacklight(this, type == 2);
            }

            return true;
        }

        switch (AlApp.isDevice0()) {
            case 0: {
                try {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // On API 8 and later, APIWrap.setBtnBright receives main flag 4 together with
                    // the window attributes.
                    if (AlApp.IS_API >= 8 && AlApp.isDevice0() == 0) {
                        APIWrap.setBtnBright(lp, PrefManager.getMainFlag(4));
                    }
                    int tmp = ProfileManager.getBrigthness();
                    // isL0 is true while bit 0x200000 of keyoptuser_custom2 is clear. In percent
                    // mode it allows values below 100 to become a shade over the text, and it is
                    // passed to the step helpers.
                    boolean isL0 = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x200000) == 0;

                    // Without the user flag, any type other than a step hands brightness back to
                    // the system and removes both shades.
                    if ((tmp & 0x80000000) == 0) {
                        if (type == 2 || type == 3) {
                            return false;
                        }
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                        getWindow().setAttributes(lp);

                        vis_all0.setBright(0);
                        if (glsfv != null) glsfv.setProgrammShadow(0);

                        return true;
                    }

                    // In percent mode the level is held in bits 8 to 15, and in step mode it is an
                    // index in bits 0 to 2. A percent value below 30 is replaced by 150 and one
                    // above 200 is capped at 200.
                    boolean isPercentBright = ProfileManager.isBrightnessSlide();
                    int val0 = isPercentBright ? (tmp >> 8) & 0xff : (tmp & 0x07);

                    if (isPercentBright && val0 < 30) val0 = 150;
                    if (isPercentBright && val0 > 200) val0 = 200;

                    int oldVal0 = val0;
                    int shadeScreen = 0;

                    switch (type) {
                        case 2:
                            if (!isPercentBright) {
                                int newval = val0;
                                // Step up moves to the next index up to 7 whose real brightness
                                // differs from the current one. If indexes 2 and 3 map to the same
                                // value and 4 does not, a step from 2 lands on 4. If none differ,
                                // the index stays.
                                for (int i = val0; i < 7; i++) {
                                    if (PrefManager.getRealBright(val0) != PrefManager.getRealBright(i + 1)) {
                                        newval = i + 1;
                                        break;
                                    }
                                }
                                if (PrefManager.getRealBright(val0) != PrefManager.getRealBright(newval))
                                    val0 = newval;
                            } else {
                                val0 = ProfileManager.getValidNextBackLight(val0, isL0);
                            }
                            break;
                        case 3:
                            if (!isPercentBright) {
                                int newval = val0;
                                for (int i = val0; i > 0; i--) {
                                    if (PrefManager.getRealBright(val0) != PrefManager.getRealBright(i - 1)) {
                                        newval = i - 1;
                                        break;
                                    }
                                }
                                if (PrefManager.getRealBright(val0) != PrefManager.getRealBright(newval))
                                    val0 = newval;
                            } else {
                                val0 = ProfileManager.getValidPrevBackLight(val0, isL0);
                            }
                    }
                    // Only a changed level is written back, encoded the same way as it was read
                    // and with the user flag set.
                    if (val0 != oldVal0) {
                        tmp = (isPercentBright ? val0 << 8 : val0) | 0x80000000;
                        ProfileManager.setBrigthness(tmp);
                    }

                    val0 = isPercentBright ? val0 : PrefManager.getRealBright(val0);
                    int valRest0;

                    int res;
                    if (isPercentBright) {
                        // Percent values 100 to 200 map to screenBrightness 0.0 to 1.0: 150 gives
                        // 0.5 and no shade. Below 100 with isL0, the shortfall becomes the shade,
                        // so 70 gives a shade of 30. The level is then raised to
                        // getMinSlideBacklight before the window value is computed.
                        res = isL0 && val0 < 100 ? 100 - val0 : 0;
                        val0 = val0 > 200 ? 200 : val0;
                        val0 = val0 < ProfileManager.getMinSlideBacklight() ? ProfileManager.getMinSlideBacklight()
                                : val0;
                        lp.screenBrightness = (float) (val0 - 100) / (float) 100;
                    } else {
                        // bits 5..7 hold the screen shade, bits 0..4 the backlight level
                        valRest0 = (val0 >> 5) & 0x07;
                        val0 &= 0x1f;
                        if (val0 != 29) {
                            if (val0 > 28) val0 = 28;
                            if (val0 == 0) val0 = 1;
                        }

                        // Step-mode mapping after clamping to 1..28, with 29 kept as a special
                        // case: level 5 gives 0.05, 29 gives 0.12, 20 gives (20 - 8) / 20 = 0.6,
                        // and 28 gives 1.0.
                        if (val0 <= 10)
                            lp.screenBrightness = val0 / 100F;
                        else if (val0 == 29)
                            lp.screenBrightness = 12F / 100;
                        else
                            lp.screenBrightness = (float) (val0 - 8) / (float) 20;
                        res = valRest0;
                    }
                    // Type 4 removes both shades and returns the window to the system brightness.
                    // The button panel is invalidated where visible, so it is redrawn under the
                    // new shade.
                    if (type == 4) {
                        vis_all0.setBright(0);
                        if (!PrefManager.isEink0() || AlApp.isDevice0() == 0) {
                            if (vis_button.getVisibility() == View.VISIBLE)
                                vis_button.invalidate();
                        }
                        APIWrap.setActionBright(this);
                        if (glsfv != null) glsfv.setProgrammShadow(0);
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    } else {
                        vis_all0.setBright(res);
                        if (!PrefManager.isEink0() || AlApp.isDevice0() == 0) {
                            if (vis_button.getVisibility() == View.VISIBLE)
                                vis_button.invalidate();
                        }
                        APIWrap.setActionBright(this);

                        // The curl view draws its own shade, so the value is converted for it. In
                        // percent mode the shade is scaled by 2.55, so 30 becomes 76. In step mode
                        // a table turns 1..7 into increasing alpha values, for example 4 becomes
                        // 0x40.
                        if (glsfv != null) {
                            if (res > 0) {
                                if (ProfileManager.isBrightnessSlide())
                                    shadeScreen = (int) (res * 2.55);
                                else
                                    switch (res) {
                                        case 1:
                                            shadeScreen = 0x0c;
                                            break;
                                        case 2:
                                            shadeScreen = 0x19;
                                            break;
                                        case 3:
                                            shadeScreen = 0x2b;
                                            break;
                                        case 4:
                                            shadeScreen = 0x40;
                                            break;
                                        case 5:
                                            shadeScreen = 0x59;
                                            break;
                                        case 6:
                                            shadeScreen = 0x80;
                                            break;
                                        case 7:
                                            shadeScreen = 0xa9;
                                            break;
                                    }
                            } else shadeScreen = 0;
                            glsfv.setProgrammShadow(shadeScreen);
                        }
                    }

                    getWindow().setAttributes(lp);


                } catch (Exception e) {
                    Log.e("brightness", "not set");
                }
            }
        }
        return true;

    }

    /**
     * Toggles AlApp.lock_touch and confirms the new state with a toast. The flag itself is read by
     * code elsewhere.
     */
    private final void lockTouch() {
        try {


            String ti;

            if (AlApp.lock_touch) {

                AlApp.lock_touch = false;
                ti = AlApp.main_resource.getString(R.string.command_lock_touch_message_off);
            } else {
                AlApp.lock_touch = true;
                ti = AlApp.main_resource.getString(R.string.command_lock_touch_message_on);
            }

            Toast toast = Toast.makeText(this, ti, Toast.LENGTH_SHORT);
            toast.show();


        } catch (Exception e) {
            Log.e("brightness on-off", "not set");
        }
    }

    /**
     * Characters per displayed page. Settings 9 to 12 fix the size at 512, 1024, 2048 or 4096. Any
     * other setting asks main_calc, and a result below 1 falls back to 1024 so the divisions in
     * onNewPosition and the go-to dialog never divide by zero.
     */
    public int getPageSize() {
        int page_size = 0;
        switch (PrefManager.getInt(R.string.keymain_pagesize)) {
            case 9:
                page_size = 512;
                break;
            case 10:
                page_size = 1024;
                break;
            case 11:
                page_size = 2048;
                break;
            case 12:
                page_size = 4096;
                break;
            default: {
                page_size = AlApp.main_calc.getPageSize();
                if (page_size < 1) page_size = 1024;

            }
        }

        return page_size;
    }

    /**
     * Updates the clock, percent, page counter, progress bar, header, chapter line and drawer
     * texts for a position. For example, pos 5000 of 20000 with 1024-character pages shows
     * "25.00%" and "5/20": 5000/1024 = 4 and 20000/1024 = 19, each plus 1.
     */
    public void onNewPosition(int pos_tmp, int all_tmp) {
        // On non-e-ink screens the clock is refreshed on every call. On e-ink it is refreshed only
        // after the early return below, that is, only when the position or total changed or a
        // refresh was forced.
        if (!PrefManager.isEink0()) {
            statusTime.setToNow();
            String timeStamp = String.format("%02d:%02d", statusTime.hour, statusTime.minute);
            vis_time.setText(timeStamp);
            if (PrefManager.useSlideMenu() && slide_adapter != null)
                slide_adapter.setTimeInfo(timeStamp);
        }

        if (old_info_pos == pos_tmp && old_info_all == all_tmp && !newUpdatePosition)
            return;

        old_info_pos = pos_tmp;
        old_info_all = all_tmp;
        newUpdatePosition = false;

        if (PrefManager.isEink0()) {
            statusTime.setToNow();

            String timeStamp = String.format("%02d:%02d", statusTime.hour, statusTime.minute);
            vis_time.setText(timeStamp);
            if (PrefManager.useSlideMenu() && slide_adapter != null)
                slide_adapter.setTimeInfo(timeStamp);
        }

        float val = (float) 0.0;

        // A total of 0 leaves the percent at 0.00 instead of dividing by zero.
        if (all_tmp > 0) val = (float) pos_tmp * 100 / (float) all_tmp;

        String s = String.format("%.2f%%", val);
        vis_percent.setText(s);
        vis_progress.setProgress(pos_tmp, all_tmp);

        int page_size = getPageSize();
        s = String.format("%d/%d", pos_tmp / page_size + 1, all_tmp / page_size + 1);
        vis_page.setText(s);
        if (PrefManager.useSlideMenu() && slide_adapter != null)
            slide_adapter.setPageInfo(s);


        // odd pages get the 0x80 flag
        boolean page_type = false;
        if (((pos_tmp / page_size) & 1) != 0) page_type = true;

        // The header request adds 0x40 to its setting, which the status request below does not.
        // Both add 0x80 on odd page indexes.
        String s1 = AlApp.ourInstance.getHeaderInfo(pos_tmp, page_size, PrefManager.getInt(R.string.keyscreen_headerinfo) | 0x40 | (page_type ? 0x80 : 0));
        if (s1 == null)
            vis_headerT.setText(null);
        else
            vis_headerT.setText(s1);

        s1 = AlApp.ourInstance.getHeaderInfo(pos_tmp, page_size, PrefManager.getInt(R.string.keyscreen_statusinfo) | (page_type ? 0x80 : 0));
        if (s1 == null)
            vis_statuschapter.setText(null);
        else
            vis_statuschapter.setText(s1);

        if (PrefManager.useSlideMenu() && slide_adapter != null) {
            String s_s = AlApp.ourInstance.getSlideBookInfo(pos_tmp, page_size);
            slide_adapter.setBookInfo(s_s);
        }
    }

    /**
     * Regaining focus, for example after a menu or dialog closes, reapplies the current fullscreen
     * state without forcing and schedules one full status refresh.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            newUpdatePosition = true;
            setFullScreen(AlApp.in_fullscreen == 1, false);
            return;
        }
    }

    /**
     * Decides whether the screen must stay on. TTS mode 4 never keeps it on. With the white theme
     * only autoscroll mode 3 keeps it on. Otherwise mode 3 or the timed window after the last tap
     * keeps it on, with the timed window needing the battery above 5% or charging. A setting of
     * 0xff counts as 99999 minutes.
     */
    public boolean isNeedKeepBacklight() {
        if (AlApp.SCREEN_MODE == 4) return false;

        if (PrefManager.isNeedWhiteTheme())
            return AlApp.SCREEN_MODE == 3 || AlApp.SCREEN_MODE == 4;


        int backlightKeep = PrefManager.getKeepBacklight0();
        if (backlightKeep == 0xff) backlightKeep = 99999;

        return AlApp.SCREEN_MODE == 3 || ((batteryCharge || batteryLevel > 5) &&
                backlightKeep != 0 && System.currentTimeMillis() - lastUserTapTime < backlightKeep * 60000L);
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON only when the wanted state differs from stateWakeLock, so
     * repeated calls from the minute and battery receivers cost nothing.
     */
    public void setKeepScreen0(boolean isKeep) {
        if (isKeep) {
            if (!stateWakeLock) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                stateWakeLock = true;
            }
        } else {
            if (stateWakeLock) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                stateWakeLock = false;

            }
        }
    }

    /**
     * Refreshes the shared metrics for the new size, calls ProfileManager.reloadTwoPage, recolours
     * and rebuilds the options menu, and forces a full status refresh. The custom menu, if open,
     * recomputes its column count.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);
        ProfileManager.reloadTwoPage();
        APIWrap.setMenuColor(this, myMenu, true);
        APIWrap.invalidateMenu(this);
        newUpdatePosition = true;

        if (customMenu != null)
            customMenu.changeColumnCount();
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key interaction restarts the keep-backlight window measured in
        // isNeedKeepBacklight.
        lastUserTapTime = System.currentTimeMillis();
    }

    /**
     * Closes transient UI, stops autoscroll, releases the keep-screen flag, writes preferences and
     * unregisters both receivers. It marks sync as needed, restores the system status bar on
     * device 8 and pauses the curl view. Analytics is paused last.
     */
    @Override
    public void onPause() {
        // Dialogs 9 (find) and 5 (go to) are removed, so they are rebuilt on their next use. The
        // go-to dialog captures the book position when it is built.
        removeDialog(9);
        removeDialog(5);
        TTSData.isShow = false;

        closeStartMenu();

        AlApp.ourInstance.setBookPosition(1);
        CustomAnimate.stopAS0();
        setKeepScreen0(false);
        PrefManager.write_all();

        // unregisterReceiver throws when the receiver is not registered, so each call is wrapped
        // and the failure only logged.
        try {
            unregisterReceiver(getBatteryReceiver);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        try {
            // Same white-theme condition as the registration in onResume, since the time receiver
            // is registered only without the white theme.
            if (!PrefManager.isNeedWhiteTheme())
                unregisterReceiver(getTimeReceiver);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        vis_progress.resetProgress();
        // setNeedTrue on main_sync0 is called on every pause; onResume then resets the flag with
        // setNeed according to whether a book is open.
        AlApp.main_sync0.setNeedTrue();

        if (AlApp.isDevice0() == 8) {
            try {
                DeviceInfo.currentDevice.showSystemStatusBar(this);
            } catch (Exception e) {
            }
        }

        super.onPause();

        if (glsfv != null) glsfv.onPause();


        System.gc();

        MobclickAgent.onPause(this);
    }

    /**
     * Answers the storage permission request (1000) made from dialog 31. Granted shows dialog 27
     * and refused shows dialog 28. Both dialogs' OK button ends the app through mRealExit. An
     * empty result array, which a cancelled request gives, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1000: {

                /*
                 * If the request is cancelled, the result arrays are empty
                 */
                if (grantResults.length > 0) {

                    /*
                     * Permission granted
                     */
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        showDialog(27);

                    } else {

                        showDialog(28);
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads the synced position off the UI thread. onPostExecute runs on the UI thread, so
     * onFindNewPos can show dialogs and toasts. The result is always null.
     *
     * readSyncNet() runs off the UI thread, and onFindNewPos() runs back on the UI thread once it
     * finishes. The argument and result are ignored.
     */
    private class SyncPositionTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... inputData) {
            Log.e("SYNC", "READ");
            AlApp.ourInstance.readSyncNet();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            onFindNewPos();
        }
    }

    /**
     * Re-reads preferences and rebuilds the screen to match them. It reloads the last book if
     * needed, registers the receivers, applies fullscreen, visibility, brightness and hardware
     * acceleration, and runs position sync according to the two low bits of keyoptuser_custom2.
     */
    @Override
    public void onResume() {
        super.onResume();

        TTSData.isShow = true;

        APIWrap.verifyLocale(this);

        AlMarker.clear(AlApp.fMark0);
        // Any mode other than TTS mode 4 is reset to 0, so selection and autoscroll do not survive
        // a pause.
        if (AlApp.SCREEN_MODE != 4) AlApp.SCREEN_MODE = 0;

        AlApp.main_sync0.setNeed(AlApp.ourInstance.isBookOpened() == 2);

		// 0xff from isBookOpened() asks for the last book to be reloaded with Task(2), the same as
		// in onCreate. Its result arrives in onTaskComplete.
		if (AlApp.ourInstance.isBookOpened() == 0xff) {
            Log.e("onResume load last book", AlApp.shtampTime());
			mAsyncTaskManager.setupTask(new Task(2), null);
		}
		newUpdatePosition = true;



		Display display = getWindow().getWindowManager().getDefaultDisplay();
		display.getMetrics(AlApp.main_metrics);

        // The catalog path is read before and after read_all. A change to a folder that does not
        // exist, is not writable or is not a directory brings up dialog 18, which offers to reset
        // the path.
        String tag = PrefManager.getString(R.string.keymain_catalog);
		PrefManager.read_all(false);

        String tag2 = PrefManager.getString(R.string.keymain_catalog);

		// With screen flag 33554432 the status row is put first and the header last; otherwise the
		// header comes first. Both views are removed and re-added only when the current first
		// child is wrong.
		if (PrefManager.getScreenFlag(33554432)) {
            if (vis_all1.getChildCount() > 0 && vis_all1.getChildAt(0) != vis_status)
            {
                vis_all1.removeView(vis_status);
                vis_all1.removeView(vis_headerL);
                vis_all1.addView(vis_status, 0);
                vis_all1.addView(vis_headerL);
            }
		} else {
            if (vis_all1.getChildCount() > 0 && vis_all1.getChildAt(0) != vis_headerL)
            {
                vis_all1.removeView(vis_status);
                vis_all1.removeView(vis_headerL);
                vis_all1.addView(vis_headerL, 0);
                vis_all1.addView(vis_status);
            }
        }

		// On API 11 and later, hardware acceleration is switched on or off through the mask to
		// match APIWrap.isHardware0.
		if (AlApp.IS_API >= 11)
			getWindow().setFlags(APIWrap.isHardware0? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED : 0,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        ProfileManager.reinit0();

        // Bit 0x400 of keyoptuser_image turns on the header line.
        if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x400) != 0)
            vis_headerT.setLine(true);
		else
			vis_headerT.setLine(false);

        lastUserTapTime = System.currentTimeMillis();

        setKeepScreen0(isNeedKeepBacklight());

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after registration and the status line is filled at once.
        registerReceiver(getBatteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        new IntentFilter("android.intent.action.MEDIA_MOUNTED").addDataScheme("file");

        if (!PrefManager.isNeedWhiteTheme())
            registerReceiver(
                getTimeReceiver,
                    new IntentFilter(Intent.ACTION_TIME_TICK));

        AlApp.ourInstance.resetTextBuffer();

		// -1 in in_fullscreen means no state has been chosen yet, so main flag 1 decides. Later
		// resumes force the state already in effect, which also refreshes the visible elements.
		if (AlApp.in_fullscreen == -1){
			if (PrefManager.getMainFlag(1)) {
				setFullScreen(true, true);
			}
			else
				setFullScreen(false, true);
		} else {
			setFullScreen (AlApp.in_fullscreen == 1,true);
		}

        setVisibleElements();

        APIWrap.setMenuColor(this, myMenu, true);
        APIWrap.invalidateMenu(this);


        if (PrefManager.useSlideMenu() && slide_list02 != null) {
			BaseAdapter adapter;
			adapter = (BaseAdapter)slide_list02.getAdapter();
			adapter.notifyDataSetChanged();
		}

        vis_text.updateEink();

        vis_text.setRecalc(8, -1, 0);

        setBrightnessLevel(0);

		APIWrap.setOnResume (this, false);

		// buttonBrightness is set through reflection. When the field is missing, the exception is
		// swallowed and the attributes are written back unchanged.
		if (AlApp.isDevice0() == 0 &&
					PrefManager.getMainFlag(4)) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            try {
                Class<?> c = params.getClass();
                Field m = c.getField("buttonBrightness");
                m.set(params,0);
            } catch (Exception e) {
            }
            getWindow().setAttributes(params);
        }

		// Sync mode 1 reads the sync file on this thread and, when it reports a new position,
		// offers it in dialog 10. Mode 2 reads from the network in SyncPositionTask, which calls
		// onFindNewPos when done.
		if (AlApp.main_sync0.isNeed()) {
            switch (PrefManager.getInt(R.string.keyoptuser_custom2) & 3) {
                case 1:
                    AlApp.ourInstance.readSyncFile();
                    if (AlApp.main_sync0.getNewPos() != -1)
                        showDialog(10);
                    break;
                case 2:
                    Log.e("SYNC READ", "OnResume");
                    new SyncPositionTask().execute("");
                    break;
            }
        }

        if (tag != null && tag2 != null && !tag.contentEquals(tag2)) {
            File x = new File(tag2);
            if (!x.exists() || !x.canWrite() || !x.isDirectory())
            showDialog(18);
        }

        // The curl view is visible only when the high nibble of the animator setting is 8, that
        // is, (value & 0xf0) == 128. For example 0x83 shows it and 0x13 hides it.
        if (glsfv != null) {
            glsfv.onResume();
            glsfv.setTapsEnable(true);
            glsfv.setVisibility((PrefManager.getAnimator() & 0xf0) == 128 ? View.VISIBLE : View.GONE);
        }

        if (PrefManager.useSlideMenu() && slide_adapter != null)
            slide_adapter.activateState(0);

        MobclickAgent.onResume(this);
    }

    /**
     * Reports the result of a network sync read. A successful read with a new position shows
     * dialog 10. A failed read shows the error text in a long toast, if there is one.
     */
    private void onFindNewPos() {
        if (AlApp.main_sync0.getRes()) {
            if (AlApp.main_sync0.getNewPos() != -1)
                showDialog(10);
        } else {
            if (AlApp.main_sync0.getError() != null)
                Toast.makeText(AlReader3Activity.this,
                        String.format("%s \"%s\"",
                                AlApp.main_resource.getString(R.string.message_error_sync),
                                AlApp.main_sync0.getError()
                        ), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Puts the icons of the commands assigned to the six drawer buttons on them. An index that is
     * 0, out of range or has no image leaves that button's current icon.
     */
    private void setRealSlidePanel () {
        int act = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0 && slide_btn1 != null)
            slide_btn1.setImageResource(ActionCommand.allImage[act]);

        act = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0 && slide_btn2 != null)
            slide_btn2.setImageResource(ActionCommand.allImage[act]);

        act = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0 && slide_btn3 != null)
            slide_btn3.setImageResource(ActionCommand.allImage[act]);

        act = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0 && slide_btn4 != null)
            slide_btn4.setImageResource(ActionCommand.allImage[act]);

        act = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0 && slide_btn5 != null)
            slide_btn5.setImageResource(ActionCommand.allImage[act]);

        act = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0 && slide_btn6 != null)
            slide_btn6.setImageResource(ActionCommand.allImage[act]);
    }

    /**
     * Shows each of the nine panel buttons whose command index is valid and has an image, and
     * hides the rest. It returns true when at least one is shown; the callers hide the whole panel
     * when none is.
     */
    private boolean setRealButtonPanel () {
        boolean ret = false;
        int act;
        int count = 0;

        act = PrefManager.getReplaceCommandInt(R.string.btnpnl1);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0) {
            vis_btn01.setImageResource(ActionCommand.allImage[act]);
            vis_btn01.setVisibility(View.VISIBLE);
            count++;
        } else
            vis_btn01.setVisibility(View.GONE);

        act = PrefManager.getReplaceCommandInt(R.string.btnpnl2);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0) {
            vis_btn2.setImageResource(ActionCommand.allImage[act]);
            vis_btn2.setVisibility(View.VISIBLE);
            count++;
        } else
            vis_btn2.setVisibility(View.GONE);

        act = PrefManager.getReplaceCommandInt(R.string.btnpnl3);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0) {
            vis_btn3.setImageResource(ActionCommand.allImage[act]);
            vis_btn3.setVisibility(View.VISIBLE);
            count++;
        } else
            vis_btn3.setVisibility(View.GONE);

        act = PrefManager.getReplaceCommandInt(R.string.btnpnl4);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0) {
            vis_btn4.setImageResource(ActionCommand.allImage[act]);
            vis_btn4.setVisibility(View.VISIBLE);
            count++;
        } else
            vis_btn4.setVisibility(View.GONE);

        act = PrefManager.getReplaceCommandInt(R.string.btnpnl5);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0) {
            vis_btn5.setImageResource(ActionCommand.allImage[act]);
            vis_btn5.setVisibility(View.VISIBLE);
            count++;
        } else
            vis_btn5.setVisibility(View.GONE);

        act = PrefManager.getReplaceCommandInt(R.string.btnpnl6);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0) {
            vis_btn6.setImageResource(ActionCommand.allImage[act]);
            vis_btn6.setVisibility(View.VISIBLE);
            count++;
        } else
            vis_btn6.setVisibility(View.GONE);

        act = PrefManager.getReplaceCommandInt(R.string.btnpnl7);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0) {
            vis_btn7.setImageResource(ActionCommand.allImage[act]);
            vis_btn7.setVisibility(View.VISIBLE);
            count++;
        } else
            vis_btn7.setVisibility(View.GONE);

        act = PrefManager.getReplaceCommandInt(R.string.btnpnl8);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0) {
            vis_btn8.setImageResource(ActionCommand.allImage[act]);
            vis_btn8.setVisibility(View.VISIBLE);
            count++;
        } else
            vis_btn8.setVisibility(View.GONE);

        act = PrefManager.getReplaceCommandInt(R.string.btnpnl9);
        if (act > 0 && act < ActionCommand.allAction.length && ActionCommand.allImage[act] != 0) {
            vis_btn9.setImageResource(ActionCommand.allImage[act]);
            vis_btn9.setVisibility(View.VISIBLE);
            count++;
        } else
            vis_btn9.setVisibility(View.GONE);

        if (count > 0) ret = true;

        return ret;
    }

    /**
     * Applies visibility preferences for the current mode. Fullscreen uses flag bits 256..4096 and
     * 8192 with the keyviewf settings. Windowed mode uses bits 1..16 and 32 with the keyvieww
     * settings. Flag 1048576 starts the progress mode, which is turned off below when any status
     * field flag of the mode is set.
     */
    public void setVisibleElements() {
		boolean f1 = PrefManager.getScreenFlag(1048576) ;

        if (PrefManager.useSlideMenu()) setRealSlidePanel();


        if (AlApp.in_fullscreen ==  1) {
			setStatusSize();

			if (PrefManager.getBool(R.string.keyviewf_button))
                vis_button.setVisibility(setRealButtonPanel() ? View.VISIBLE : View.GONE);
			else
				vis_button.setVisibility(View.GONE);

			vis_headerL.setVisibility(PrefManager.getBool(R.string.keyviewf_header) ? View.VISIBLE : View.GONE);
			vis_status.setVisibility(PrefManager.getBool(R.string.keyviewf_status) ? View.VISIBLE : View.GONE);

			// Flag 4096 (16 in windowed mode) puts the progress bar in the chapter row, frame 2 or
			// frame 1 depending on flag 33554432, and shows the chapter text. Otherwise the
			// progress bar goes into frame 0 and the chapter text is hidden.
			if (PrefManager.getScreenFlag(4096)) {
				vis_bk_progress_0.setVisibility(View.GONE);

                if (PrefManager.getScreenFlag(33554432)) {
                    vis_bk_progress_2.setVisibility(View.VISIBLE);
                    vis_bk_progress_1.setVisibility(View.GONE);
                } else {
                    vis_bk_progress_1.setVisibility(View.VISIBLE);
                    vis_bk_progress_2.setVisibility(View.GONE);
                }

				vis_statuschapter.setVisibility(View.VISIBLE);

                // A view can have only one parent and addView throws if it already has one, so the
                // progress view is first detached from whichever frame holds it, then re-added to
                // the chosen one.
                if (vis_progress.getParent() == vis_bk_progress_0)
                    vis_bk_progress_0.removeView(vis_progress);
                if (vis_progress.getParent() == vis_bk_progress_1)
                    vis_bk_progress_1.removeView(vis_progress);
                if (vis_progress.getParent() == vis_bk_progress_2)
                    vis_bk_progress_2.removeView(vis_progress);
                if (vis_progress.getParent() == null)
                    if (PrefManager.getScreenFlag(33554432))
                        vis_bk_progress_2.addView(vis_progress);
                    else
                        vis_bk_progress_1.addView(vis_progress);
			} else {
				vis_bk_progress_0.setVisibility(View.VISIBLE);
				vis_bk_progress_1.setVisibility(View.GONE);
                vis_bk_progress_2.setVisibility(View.GONE);
				vis_statuschapter.setVisibility(View.GONE);

                if (vis_progress.getParent() == vis_bk_progress_0)
                    vis_bk_progress_0.removeView(vis_progress);
                if (vis_progress.getParent() == vis_bk_progress_1)
                    vis_bk_progress_1.removeView(vis_progress);
                if (vis_progress.getParent() == vis_bk_progress_2)
                    vis_bk_progress_2.removeView(vis_progress);
                if (vis_progress.getParent() == null)
                    vis_bk_progress_0.addView(vis_progress);
			}

			// Without flag 8192 (32 in windowed mode) the bar itself is hidden, and so are frames
			// 1 and 2, even if the branch above showed one.
			if (!PrefManager.getScreenFlag(8192)) {
				vis_progress.setVisibility(View.GONE);
				vis_bk_progress_1.setVisibility(View.GONE);
                vis_bk_progress_2.setVisibility(View.GONE);
			} else {
				vis_progress.setVisibility(View.VISIBLE);
			}
			vis_page.setVisibility(PrefManager.getScreenFlag(256) ? View.VISIBLE : View.GONE);
			vis_percent.setVisibility(PrefManager.getScreenFlag(512) ? View.VISIBLE : View.GONE);
			vis_time.setVisibility(PrefManager.getScreenFlag(1024) ? View.VISIBLE : View.GONE);
			vis_battery.setVisibility(PrefManager.getScreenFlag(2048) ? View.VISIBLE : View.GONE);

			// any of the fullscreen status flags (bits 8..12) turns the progress mode off
			if (PrefManager.getScreenFlag(7936))
				f1 = false;
		} else {
			setStatusSize();

			if (PrefManager.getBool(R.string.keyvieww_button))
                vis_button.setVisibility(setRealButtonPanel() ? View.VISIBLE : View.GONE);
			else
				vis_button.setVisibility(View.GONE);

			vis_headerL.setVisibility(PrefManager.getBool(R.string.keyvieww_header) ? View.VISIBLE : View.GONE);
			vis_status.setVisibility(PrefManager.getBool(R.string.keyvieww_status) ? View.VISIBLE : View.GONE);

			if (PrefManager.getScreenFlag(16)) {
                vis_bk_progress_0.setVisibility(View.GONE);

                if (PrefManager.getScreenFlag(33554432)) {
                    vis_bk_progress_2.setVisibility(View.VISIBLE);
                    vis_bk_progress_1.setVisibility(View.GONE);
                } else {
                    vis_bk_progress_1.setVisibility(View.VISIBLE);
                    vis_bk_progress_2.setVisibility(View.GONE);
                }

                vis_statuschapter.setVisibility(View.VISIBLE);

                if (vis_progress.getParent() == vis_bk_progress_0)
                    vis_bk_progress_0.removeView(vis_progress);
                if (vis_progress.getParent() == vis_bk_progress_1)
                    vis_bk_progress_1.removeView(vis_progress);
                if (vis_progress.getParent() == vis_bk_progress_2)
                    vis_bk_progress_2.removeView(vis_progress);

                if (vis_progress.getParent() == null)
                    if (PrefManager.getScreenFlag(33554432))
                        vis_bk_progress_2.addView(vis_progress);
                    else
                        vis_bk_progress_1.addView(vis_progress);
            }  else {
				vis_bk_progress_0.setVisibility(View.VISIBLE);
				vis_bk_progress_1.setVisibility(View.GONE);
                vis_bk_progress_2.setVisibility(View.GONE);
				vis_statuschapter.setVisibility(View.GONE);

                if (vis_progress.getParent() == vis_bk_progress_0)
                    vis_bk_progress_0.removeView(vis_progress);
                if (vis_progress.getParent() == vis_bk_progress_1)
                    vis_bk_progress_1.removeView(vis_progress);
                if (vis_progress.getParent() == vis_bk_progress_2)
                    vis_bk_progress_2.removeView(vis_progress);
                if (vis_progress.getParent() == null)
                    vis_bk_progress_0.addView(vis_progress);
			}
			
			if (!PrefManager.getScreenFlag(32)) {
				vis_progress.setVisibility(View.GONE);
				vis_bk_progress_1.setVisibility(View.GONE);
                vis_bk_progress_2.setVisibility(View.GONE);
			} else {
				vis_progress.setVisibility(View.VISIBLE);
			}
			vis_page.setVisibility(PrefManager.getScreenFlag(1) ? View.VISIBLE : View.GONE);
			vis_percent.setVisibility(PrefManager.getScreenFlag(2) ? View.VISIBLE : View.GONE);
			vis_time.setVisibility(PrefManager.getScreenFlag(4) ? View.VISIBLE : View.GONE);
			vis_battery.setVisibility(PrefManager.getScreenFlag(8) ? View.VISIBLE : View.GONE);

			// any of the windowed status flags (bits 0..4) turns the progress mode off
			if (PrefManager.getScreenFlag(31))
				f1 = false;
		}
		vis_progress.setMode0(f1);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            if (DEBUG && intent != null) {
                Log.w("newint - intent", intent.toString());
                Log.w("newint - intent action", intent.getAction() != null ? intent.getAction() : "null");
                Log.w("newint - intent flags", String.valueOf(intent.getFlags()));
                Log.w("newint - intent data", intent.getDataString() != null ? intent.getDataString() : "null");
            }

            String action = intent != null ? intent.getAction() != null ? intent.getAction() : "null" : "null";

            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();

                if (uri != null) {
                    String data = null;
                    String mime = null;
                    if ("alreader".equals(uri.getScheme())) {
                        data = uri.getPath();
                    } else if (AlApp.IS_API >= 19 && "content".equals(uri.getScheme())) {
                        mime = intent.getType();
                        if (mime != null) {
                            Log.e("newint-intentData-mime", mime);
                        }
                        data = uri.toString();
                    } else if (uri.equals(Uri.parse("file:///"))) {
                    } else {
                        data = uri.getPath();
                    }

                    if (data != null) {
                        String encoded = uri.getEncodedPath();
                        Log.w("newint - intent data(0)", data);
                        Log.w("newint - intent data(1)", encoded);
                    }

                    if (data != null) {
                        String fileName = AlApp.ourInstance.getOpenFileName();
                        boolean shouldLoad = true;

                        // the same book (or an entry inside it) is already open
                        if (fileName != null && (fileName.equalsIgnoreCase(data) || (fileName.startsWith(data + ":/")))) {
                            shouldLoad = false;
                        }

                        if (shouldLoad) {
                            AlApp.main_book.setBookOpened(0);
                            mAsyncTaskManager.setupTask(new Task(1), data);
                        }
                    }
                }
                // The URI is removed from the intent once it has been read, whether or not a book
                // was loaded.
                intent.setData(null);
            }
        } catch (Exception e) {
            Log.w("newint-intentDataExcept", "*");
            e.printStackTrace();
        }

        // super.onNewIntent is called last, after the intent has been handled, including when
        // handling threw.
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        Log.d("onStop", "ok");

        super.onStop();
    }

    /**
     * The first start (keymain_permission 0) shows warning dialog 31, whose OK stores 1 and
     * requests storage permission if it is missing. Later starts call verifyPermission. The
     * launching view intent is then loaded with Task(1), without the already-open check that
     * onNewIntent makes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (PrefManager.getInt(R.string.keymain_permission) == 0) {
            showDialog(31);
        } else {
            APIWrap.verifyPermission(this);
        }

        try {
            Intent intent = getIntent();

            if (DEBUG && intent != null) {
                Log.w("start - intent", intent.toString());
                Log.w("start - intent action", intent.getAction() != null ? intent.getAction() : "null");
                Log.w("start - intent flags", String.valueOf(intent.getFlags()));
                Log.w("start - intent data", intent.getDataString() != null ? intent.getDataString() : "null");
            }

            String action = intent != null ? intent.getAction() != null ? intent.getAction() : "null" : "null";

            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();

                if (uri != null) {
                    String data = null;
                    String mime = null;
                    if ("alreader".equals(uri.getScheme())) {
                        data = uri.getPath();
                    } else if (AlApp.IS_API >= 19 && "content".equals(uri.getScheme())) {
                        mime = intent.getType();
                        if (mime != null) {
                            Log.e("newint-intentData-mime", mime);
                        }

                        data = uri.toString();
                    } else if (uri.equals(Uri.parse("file:///"))) {
                    } else {
                        data = uri.getPath();
                    }

                    if (data != null) {
                        String encoded = uri.getEncodedPath();

                        Log.w("start - intent data (0)", data);
                        Log.w("start - intent data (1)", encoded);
                    }

                    if (data != null) {
                        Log.e("onstart", "load 1");
                        AlApp.main_book.setBookOpened(0);
                        Log.e("onstart", "load 2");
                        mAsyncTaskManager.setupTask(new Task(1), data);
                    }

                }

                // onStart runs each time the activity becomes visible again and getIntent still
                // returns the launch intent. Clearing its data here keeps returning from another
                // activity from reloading the same file.
                intent.setData(null);
            }
        } catch (Exception e) {
            Log.w("startint data exception", "*");
            e.printStackTrace();
        }
    }

    /**
     * Unregisters from AlApp and dismisses the task manager's dialogs before the activity is torn
     * down.
     */
    @Override
    public void onDestroy() {
        AlApp.unregisterActivity();
        mAsyncTaskManager.dismissAllDialog();

        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The running task is kept across a configuration change and handed to the next instance
        // in onCreate.
        return mAsyncTaskManager.retainTask();
    }

    /**
     * Applies the active profile: it recreates fonts, sets the status colours and sizes, colours
     * the button panels, and chooses backgrounds from the profile's background type. It then
     * clears the text buffer and asks the view to lay out again.
     */
    public void onChangeProfile() {
        int ttt;

        AlFont.reCreateAll();

        int header_color = ProfileManager.getColor(7, true);

        vis_headerT.setTextColor(header_color);
        vis_page.setTextColor(header_color);
        vis_percent.setTextColor(header_color);
        vis_as.setTextColor(header_color);
        vis_battery.setTextColor(header_color);
        vis_time.setTextColor(header_color);
        vis_statuschapter.setTextColor(header_color);
        setStatusSize();

        int uuu = ProfileManager.getColor(1, false);

        vis_hsv.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());
        vis_button.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());

        APIWrap.setFilterToolbar(vis_btn01);
        APIWrap.setFilterToolbar(vis_btn2);
        APIWrap.setFilterToolbar(vis_btn3);
        APIWrap.setFilterToolbar(vis_btn4);
        APIWrap.setFilterToolbar(vis_btn5);
        APIWrap.setFilterToolbar(vis_btn6);
        APIWrap.setFilterToolbar(vis_btn7);
        APIWrap.setFilterToolbar(vis_btn8);
        APIWrap.setFilterToolbar(vis_btn9);

        if (PrefManager.useSlideMenu()) {
            APIWrap.setFilterToolbar(slide_btn1);
            APIWrap.setFilterToolbar(slide_btn2);
            APIWrap.setFilterToolbar(slide_btn3);
            APIWrap.setFilterToolbar(slide_btn4);
            APIWrap.setFilterToolbar(slide_btn5);
            APIWrap.setFilterToolbar(slide_btn6);
        }

        vis_all0.setBackgroundColor(uuu);

        Drawable drawable;

        // low byte selects the background mode, the next byte holds extra flags
        switch ((ttt = ProfileManager.useBackgroundType0()) & 0xff) {
            // Type 0 uses only colour 1 on vis_all1 and clears every picture.
            case 0:
                vis_all1.setBackgroundDrawable(null);
                vis_text.setBackgroundDrawable(null);
                vis_headerL.setBackgroundDrawable(null);
                vis_status.setBackgroundDrawable(null);
                vis_headerL.setBackgroundColor(0);
                vis_status.setBackgroundColor(0);
                vis_background.setBackgroundColor(0);
                vis_all1.setBackgroundColor(uuu);
                break;
            // Types 4 and 5 put the main picture on vis_all1 and leave the other views
            // transparent.
            case 4:
            case 5:
                vis_headerL.setBackgroundColor(0);
                vis_status.setBackgroundColor(0);
                vis_background.setBackgroundColor(0);

                vis_all1.setBackgroundColor(0);
                vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
                vis_text.setBackgroundDrawable(null);
                vis_headerL.setBackgroundDrawable(null);
                vis_status.setBackgroundDrawable(null);

                break;
            // Types 6 and 7 put the back picture on vis_all1, the main picture on vis_background,
            // and separate header and status pictures on their own rows, each only when present.
            // Paddings are zeroed so the pictures meet edge to edge.
            case 6:
            case 7:
                vis_all1.setBackgroundDrawable(null);
                vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundBackPicture());

                vis_headerL.setBackgroundColor(0);
                vis_status.setBackgroundColor(0);
                vis_background.setBackgroundColor(0);

                if (ProfileManager.getBackgroundPicture() != null) {
                    vis_background.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
                }

                drawable = ProfileManager.getBackgroundHeaderPicture();
                if (drawable != null) {
                    vis_headerL.setBackgroundDrawable(drawable);
                }

                drawable = ProfileManager.getBackgroundStatusPicture();
                if (drawable != null) {
                    vis_status.setBackgroundDrawable(drawable);
                }

                vis_background.setPadding(0, 0, 0, 0);
                vis_status.setPadding(0, 0, 0, 0);
                vis_headerL.setPadding(0, 0, 0, 0);
                vis_button.setPadding(0, 0, 0, 0);

                break;
            default:
                // Second byte 0x01: the main picture goes on vis_all1, with the back picture moved
                // out to vis_all0. Without a main picture the back picture goes on vis_all1.
                // Colour 1 stays underneath as the base.
                if ((ttt & 0xff00) == 0x0100) {
                    vis_all1.setBackgroundDrawable(null);
                    vis_text.setBackgroundDrawable(null);
                    vis_headerL.setBackgroundDrawable(null);
                    vis_status.setBackgroundDrawable(null);

                    vis_headerL.setBackgroundColor(0);
                    vis_status.setBackgroundColor(0);
                    vis_background.setBackgroundColor(0);

                    vis_all1.setBackgroundColor(uuu);

                    if (ProfileManager.getBackgroundPicture() != null) {
                        vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundPicture());

                        drawable = ProfileManager.getBackgroundBackPicture();
                        if (drawable != null) {
                            vis_all0.setBackgroundDrawable(drawable);
                        }
                    } else {
                        drawable = ProfileManager.getBackgroundBackPicture();
                        if (drawable != null) {
                            vis_all1.setBackgroundDrawable(drawable);
                        }
                    }
                } else {
                    // Other types follow the types 6 and 7 layout, but fall back to colour 1 on
                    // vis_all1 when there is no back picture.
                    boolean isBackground = false;

                    drawable = ProfileManager.getBackgroundBackPicture();
                    if (drawable != null) {
                        isBackground = true;
                        vis_all1.setBackgroundDrawable(drawable);
                    }

                    if (!isBackground) {
                        vis_all1.setBackgroundDrawable(null);
                    }

                    vis_headerL.setBackgroundColor(0);
                    vis_status.setBackgroundColor(0);
                    vis_background.setBackgroundColor(0);

                    if (!isBackground) {
                        vis_all1.setBackgroundColor(uuu);
                    }

                    if (ProfileManager.getBackgroundPicture() != null) {
                        vis_background.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
                    }

                    drawable = ProfileManager.getBackgroundHeaderPicture();
                    if (drawable != null) {
                        vis_headerL.setBackgroundDrawable(drawable);
                    }

                    drawable = ProfileManager.getBackgroundStatusPicture();
                    if (drawable != null) {
                        vis_status.setBackgroundDrawable(drawable);
                    }

                    vis_background.setPadding(0, 0, 0, 0);
                    vis_status.setPadding(0, 0, 0, 0);
                    vis_headerL.setPadding(0, 0, 0, 0);
                    vis_button.setPadding(0, 0, 0, 0);
                }
                break;
        }

        System.gc();
        AlApp.ourInstance.resetTextBuffer();
        vis_background.invalidate();
        vis_progress.invalidate();
        vis_headerL.invalidate();

        vis_text.setRecalc(8, -1, 0);
    }

    /**
     * Pads the header and status rows. A nonzero top or bottom is replaced by the header's text
     * size, so a caller's value only switches the spacing on or off. With flag 33554432 the rows
     * are swapped by onResume, so the spacing goes on the header's bottom and the status row's
     * top.
     */
    public void setHeaderMargins(int left, int top, int right, int bottom) {
        if (top != 0) {
            top = vis_headerT.getTextSize();
        }

        if (bottom != 0) {
            bottom = vis_headerT.getTextSize();
        }

        if (PrefManager.isNeedWhiteTheme()) {

            int osb_hd_l = vis_headerL.getPaddingLeft();
            int osb_hd_r = vis_headerL.getPaddingRight();
            int osb_hd_t = vis_headerL.getPaddingTop();
            int osb_hd_b = vis_headerL.getPaddingBottom();

            int osb_st_l = vis_status.getPaddingLeft();
            int osb_st_r = vis_status.getPaddingRight();
            int osb_st_t = vis_status.getPaddingTop();
            int osb_st_b = vis_status.getPaddingBottom();

            // With the white theme, padding is set only when it differs from the current padding.
            // The header gets 2 extra pixels per side only without the white theme.
            if (osb_hd_l != left || osb_hd_t != top || osb_hd_r != right || osb_hd_b != bottom) {
                if (PrefManager.getScreenFlag(33554432)) {
                    vis_headerL.setPadding(left, 0, right, top);
                } else {
                    vis_headerL.setPadding(left, top, right, 0);
                }
            }

            if (osb_st_l != left || osb_st_t != 0 || osb_st_r != right || osb_st_b != bottom) {
                if (PrefManager.getScreenFlag(33554432)) {
                    vis_status.setPadding(left, bottom, right, 0);
                } else {
                    vis_status.setPadding(left, 0, right, bottom);
                }
            }
        } else {
            if (PrefManager.getScreenFlag(33554432)) {
                int magic = 2;
                vis_headerL.setPadding(left + magic, 0, right + magic, top);
                vis_status.setPadding(left, bottom, right, 0);
            } else {
                int magic = 2;

                vis_headerL.setPadding(left + magic, top, right + magic, 0);
                vis_status.setPadding(left, 0, right, bottom);
            }
        }
    }

    /**
     * Copies the status font, size, anti-alias setting and width scale to the six status texts.
     * Bit 0x10 of keyoptuser_image centres the header; otherwise it is right-aligned. A font width
     * of 90 gives setTextScaleX(0.9).
     */
    public void setStatusSize() {
        int status_size = ProfileManager.getFontSize(3);
        Typeface tpf = AlFont.getStatusTPF();

        int aa = (PrefManager.getInt(R.string.keyoptuser_image) & 0x10) == 0 ?
                    Gravity.RIGHT : Gravity.CENTER;
        vis_headerT.setGravity(aa);

        vis_headerT.setTypeface(tpf);
        vis_page.setTypeface(tpf);
        vis_percent.setTypeface(tpf);
        vis_time.setTypeface(tpf);
        vis_battery.setTypeface(tpf);
        vis_statuschapter.setTypeface(tpf);

        vis_headerT.setTextSize(COMPLEX_UNIT_PX, status_size);
        vis_page.setTextSize(COMPLEX_UNIT_PX, status_size);
        vis_percent.setTextSize(COMPLEX_UNIT_PX, status_size);
        vis_time.setTextSize(COMPLEX_UNIT_PX, status_size);
        vis_battery.setTextSize(COMPLEX_UNIT_PX, status_size);
        vis_statuschapter.setTextSize(COMPLEX_UNIT_PX, status_size);

        if (ProfileManager.isClearType()) {
            vis_headerT.setPaintFlags(vis_headerT.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
            vis_page.setPaintFlags(vis_page.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
            vis_percent.setPaintFlags(vis_percent.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
            vis_time.setPaintFlags(vis_time.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
            vis_battery.setPaintFlags(vis_battery.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
            vis_statuschapter.setPaintFlags(vis_statuschapter.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
        } else {
            vis_headerT.setPaintFlags(vis_headerT.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
            vis_page.setPaintFlags(vis_page.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
            vis_percent.setPaintFlags(vis_percent.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
            vis_time.setPaintFlags(vis_time.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
            vis_battery.setPaintFlags(vis_battery.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
            vis_statuschapter.setPaintFlags(vis_statuschapter.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
        }

        float coeff = (float)ProfileManager.getFontWidth(3) / 100f;
        vis_headerT.setTextScaleX(coeff);
        vis_page.setTextScaleX(coeff);
        vis_percent.setTextScaleX(coeff);
        vis_time.setTextScaleX(coeff);
        vis_battery.setTextScaleX(coeff);
        vis_statuschapter.setTextScaleX(coeff);
    }
    
	/**
	 * Callback for finished tasks, run through AsyncTaskManager. Save, cite, bookmark and
	 * favourite states only show toasts. Find states jump to the match, and state 33 handles a
	 * manual sync read. Anything else is treated as a book load: the text is redrawn at the book
	 * position and, when the book opened, position sync runs according to the two low bits of
	 * keyoptuser_custom2.
	 */
	@Override
	public void onTaskComplete(Task task) {

        // A null task only refreshes e-ink and redraws from the current position.
        if (task == null) {
            vis_text.updateEink();
            vis_text.setRecalc(1, -1, 0);
            return;
        }
        // State 27 follows a catalog result of 2 in onActivityResult. It reopens the catalog with
        // request 12 and reports AlApp.TaskResult as a toast on devices where isDevice0() is
        // nonzero, or as a notification otherwise.
        if (task.mState == 27) {
            newUpdatePosition = true;
            startActivityForResult(new Intent(this, AlReader3GridCatalog.class).putExtra("LAST", true), 12);
            if (AlApp.isDevice0() != 0) {
                Toast.makeText(this, AlApp.TaskResult, Toast.LENGTH_LONG).show();
            } else {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), this.getClass()), 0);

                @SuppressWarnings("deprecation")
                Notification notif = new NotificationCompat.Builder(this).
                        setContentIntent(contentIntent).setSmallIcon(R.drawable.icon).
                        setTicker(AlApp.main_resource.getString(R.string.scan_result)).
                        setWhen(2).
                        setAutoCancel(true).setContentTitle(AlApp.main_resource.getString(R.string.scan_result)).
                        setContentText(AlApp.TaskResult).
                        build();

                // Notification id 0 is fixed, so each new result replaces the previous one.
                mNotificationManager.notify(0, notif);
            }

            return;
        }
        else if (task.mState == 16 || task.mState == 17
                || task.mState == 30 || task.mState == 21
                || task.mState == 22) {
            // For these save-type states a failure is always reported. A success is reported only
            // while bit 0x10000 of keyoptuser_custom2 is clear. States 16 and 17 come from
            // commands 42 and 43, state 30 from command 74, state 21 from the cite result, and
            // state 22 from the bookmark result and command 65.
            if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x10000) == 0 || !task.getResult()) {
                Toast.makeText(this, task.getResult() ? R.string.message_ok_savetxt : R.string.message_not_savetxt, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        else if (task.mState == 18) {
            // State 18, the save after editing, shows its toast and does not return. It continues
            // into the book-open check and redraw below.
            if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x10000) == 0 || !task.getResult()) {
                Toast.makeText(this, task.getResult() ? R.string.message_ok_edit : R.string.message_not_savetxt, Toast.LENGTH_SHORT).show();
            }
        }


        // States 3 and 4 are searches started from dialog 9: state 3 when its checkbox is ticked,
        // state 4 otherwise. A match leaves fMark0.startPos set and the view jumps there.
        // Otherwise a not-found toast appears and the current page is redrawn.
        if ((task.mState == 3) || (task.mState == 4)) {
            if (AlApp.fMark0.startPos != -1) {

                vis_text.setRecalc(16, AlApp.fMark0.startPos, 0);


            } else {
                Toast.makeText(this, R.string.message_not_found, Toast.LENGTH_SHORT).show();
                vis_text.setRecalc(1, -1, 0);
            }

            return;
        } else if (task.mState == 33) {
            // State 33 comes from the manual sync dialog (id 25). It offers dialog 10 when the
            // read found a new position, and otherwise reports the error with AlApp.TaskResult.
            if (AlApp.main_sync0.getRes()) {
                if (AlApp.main_sync0.getNewPos() != -1)
                    showDialog(10);
            } else if (AlApp.main_sync0.getError() != null)
                    Toast.makeText(this,
                            String.format("%s \"%s\"", AlApp.main_resource.getString(R.string.message_error_sync),
                                    AlApp.TaskResult), Toast.LENGTH_SHORT).show();

            return;
        }

        // Any state that reaches this point without an opened book (2) reports a load error.
        // Content URIs get their own message, and a missing last file name gets the simple
        // message.
        if (AlApp.ourInstance.isBookOpened() != 2)
		    if (AlApp.lastLoadFileName != null) {
                if (AlApp.lastLoadFileName.startsWith("content:"))
                    Toast.makeText(this, R.string.load_content_error, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, R.string.load_text_error, Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(this, R.string.load_text_simple_error, Toast.LENGTH_SHORT).show();

		vis_text.updateEink();
		vis_text.setRecalc(1, AlApp.ourInstance.getBookPosition(), 0);



        if (AlApp.isDevice0() == 8)
            EpdController.refreshScreen(vis_text, EpdController.UpdateMode.GC);

		
		if (AlApp.ourInstance.isBookOpened() == 2) {

			// Sync mode 0 calls setBookPosition(1) after task 1 or 2 (the book-open check above
			// already holds). Mode 1 reads the sync file and may offer dialog 10. Mode 2 starts
			// the network read.
			switch (PrefManager.getInt(R.string.keyoptuser_custom2)&0x3) {
			case 0:
				if (((AlApp.ourInstance.isBookOpened() == 2) &&
						(task.mState == 1)) ||
							(task.mState == 2))
					AlApp.ourInstance.setBookPosition(1);
				break;
			case 1:
				AlApp.ourInstance.readSyncFile();
				if (AlApp.main_sync0.getNewPos() != -1)
					showDialog(10);
				break;
			case 2:
				Log.e("SYNC READ", "onTask");
				new SyncPositionTask().execute("");

				break;
			default:
				break;
			}
		}
	}


    /**
     * With force set, the window flags, the drawer button strip and in_fullscreen are updated and
     * the visible elements rebuilt for the new mode. Without force, only the window flags change
     * and in_fullscreen is kept; onMenuOpened and focus changes use this to show or hide the bars
     * for a moment.
     */
    public void setFullScreen(final boolean val, boolean force) {
        if (force) {
            if (val ) {
                APIWrap.setWrapFullScreen(this, true, true);
                // Screen flag 16384 keeps the system bar by setting FORCE_NOT_FULLSCREEN even in
                // fullscreen mode. Either way the reader's own fullscreen layout is used.
                if (PrefManager.getScreenFlag(16384))
                    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else
                    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

                if (PrefManager.useSlideMenu() && APIWrap.modeActionBar && (slide_layout03 != null)) {
                    slide_layout03.setVisibility(View.VISIBLE);
                }

                AlApp.in_fullscreen = 1;
            } else {
                APIWrap.setWrapFullScreen(this, false, true);
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);

                if (PrefManager.useSlideMenu() && APIWrap.modeActionBar && (slide_layout03 != null)) {
                    slide_layout03.setVisibility(View.GONE);
                }

                AlApp.in_fullscreen = 0;
            }

            setVisibleElements();
        } else
        if (val) {
            // Device 8 keeps FORCE_NOT_FULLSCREEN when returning to fullscreen without force.
            if (AlApp.isDevice0() != 8)
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            APIWrap.setWrapFullScreen(this, true, true);
        } else
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        // The bars are shown while the options menu is open, except on devices 3 and 8.
        // onOptionsMenuClosed restores the saved state.
        int dev0 = AlApp.isDevice0();
        if (dev0 != 3 && dev0 != 8) {
            setFullScreen(false, false);
        }


        return super.onMenuOpened(featureId, menu);
    }

	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
        setFullScreen(AlApp.in_fullscreen == 1, false);
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu ampu) {

        APIWrap.setMenuColor(this, ampu, true);


		return super.onPrepareOptionsMenu(ampu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the drawer menu or the plain menu. In the drawer menu, items at positions 0, 1,
		// 3, 4, 5 and 6 take the icon and title of the commands assigned to drawer buttons 1 to 6;
		// position 2 is left as inflated. The menu is kept in myMenu for later recolouring.
		super.onCreateOptionsMenu(menu);
		
		
		if (PrefManager.useSlideMenu())
		{

            getMenuInflater().inflate(R.menu.mainmenu2_slide, menu);

			try {
				int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);


                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(0);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }



                key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(1);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }


                key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(3);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }

                key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(4);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }

                key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(5);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }

                key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(6);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            // With all menu points shown, the items for buttons 5 and 6 become visible. In the
            // plain menu, items 2, 6 and 7 are shown and item 5 is hidden.
            if (APIWrap.isShowAllMenuPoint()) {
                menu.getItem(5).setVisible(true);
                menu.getItem(6).setVisible(true);
            }
		} else {
            getMenuInflater().inflate(R.menu.mainmenu2, menu);

            if (APIWrap.isShowAllMenuPoint()) {
                menu.getItem(2).setVisible(true);
                menu.getItem(5).setVisible(false);
                menu.getItem(6).setVisible(true);
                menu.getItem(7).setVisible(true);
            }
		}
		
		this.myMenu = menu;

        APIWrap.setMenuColor(this, this.myMenu, true);
		
		return true;
	}

	
	/**
	 * Maps menu item ids to onCustomCommand numbers. The home item opens or closes the drawer. A
	 * drawer button item with no usable assigned command falls back to a fixed command: 5, 6, 3,
	 * 64, 54 and 91 for buttons 1 to 6. Unknown ids return false so the framework can handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item_user) {
		if (item_user == null) return true;

		switch (item_user.getItemId()) {
		case android.R.id.home:
			if (slide_menu != null) {
				if(slide_menu.isDrawerOpen(slide_list0)) {
					slide_menu.closeDrawer(slide_list0);
				} else {
					slide_menu.openDrawer(slide_list0);
				}
			}
			return true;

		case R.id.slideaction_b1 : {
			int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);
            if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                return onCustomCommand(key, 0);
            else
                return onCustomCommand(5, 0);
		}
            case R.id.slideaction_b2 : {
                int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                    return onCustomCommand(key, 0);
                else
                    return onCustomCommand(6, 0);
            }
            case R.id.slideaction_b3: {
                int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                    return onCustomCommand(key, 0);
                else
                    return onCustomCommand(3, 0);
            }
            case R.id.slideaction_b4: {
                int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                    return onCustomCommand(key, 0);
                else
                    return onCustomCommand(64, 0);
            }
            case R.id.slideaction_b5: {
                int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                    return onCustomCommand(key, 0);
                else
                    return onCustomCommand(54, 0);
            }
            case R.id.slideaction_b6: {
                int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                    return onCustomCommand(key, 0);
                else
                    return onCustomCommand(91, 0);
            }

		case R.id.command_addbookmark :
			return onCustomCommand(64, 0);
		case R.id.command_addcite:
			return onCustomCommand(60, 0);
    	case R.id.mainmenu_actions:
    		return onCustomCommand(71, 0);
    	case R.id.mainmenu_open_file:
    		return onCustomCommand(1, 0);
    	case R.id.newmainmenu_open_file:
    		// The start-menu states 8193, 8194, 8196 and 8198 are passed to showStartMenu. Command
    		// 1 uses 8193 as well, and the actions item uses 8195 through command 71.
    		showStartMenu(8193);
            return true;
    	case R.id.newmainmenu_goto:
    		showStartMenu(8194);
            return true;
    	case R.id.newmainmenu_file:
    		showStartMenu(8196);
            return true;
    	case R.id.mainmenu_next_profile:
    		return onCustomCommand(5, 0);
    	case R.id.mainmenu_prev_profile:
    		return onCustomCommand(40, 0);
    	case R.id.mainmenu_options:
			return onCustomCommand(2, 0);
    	case R.id.mainmenu_action_addon:
    		return onCustomCommand(72, 0);
    	case R.id.mainmenu_action_decfont:
    		return onCustomCommand(15, 0);
    	case R.id.mainmenu_action_incfont:
    		return onCustomCommand(14, 0);
    	case R.id.mainmenu_action_select:
    		return onCustomCommand(4, 0);
    	case R.id.mainmenu_action_backup:
    		return onCustomCommand(37, 0);
    	case R.id.mainmenu_goto_find:
			return onCustomCommand(3, 0);
    	case R.id.mainmenu_goto_next10:
    		return onCustomCommand(24, 0);
    	case R.id.mainmenu_goto_prev10:
    		return onCustomCommand(25, 0);
    	case R.id.mainmenu_dictionary:
			return onCustomCommand(46, 0);
    	case R.id.mainmenu_tts:
    		return onCustomCommand(91, 0);
    	case R.id.mainmenu_goto_bookmark:
			return onCustomCommand(63, 0);
    	case R.id.mainmenu_top:
    		return onCustomCommand(103, 0);
    	case R.id.mainmenu_as:
			return onCustomCommand(54, 0);
    	case R.id.mainmenu_goto_start:
			return onCustomCommand(9, 0);
    	case R.id.mainmenu_goto_end:
    		return onCustomCommand(10, 0);
    	case R.id.mainmenu_goto_nextposition:
    		return onCustomCommand(26, 0);
    	case R.id.mainmenu_goto_prevposition:
    		return onCustomCommand(27, 0);
    	case R.id.mainmenu_goto_nextcontent:
    		return onCustomCommand(11, 0);
    	case R.id.mainmenu_goto_prevcontent:
    		return onCustomCommand(12, 0);
    	case R.id.mainmenu_goto_content:
    		return onCustomCommand(6, 0);
    	case R.id.mainmenu_goto_percent:
			return onCustomCommand(31, 0);
    	case R.id.mainmenu_info:
    		return onCustomCommand(8, 0);		
    	case R.id.mainmenu_help:
			return onCustomCommand(97, 0);
    	case R.id.mainmenu_action_backapplication:
    		return onCustomCommand(30, 0);
    	case R.id.mainmenu_action_changecodepage:
			return onCustomCommand(73, 0);
    	case R.id.mainmenu_action_changetune:
    		return onCustomCommand(78, 0);
    	case R.id.mainmenu_action_fullscreen:
    		return onCustomCommand(7, 0);
    	case R.id.mainmenu_action_rotate:
    		return onCustomCommand(22, 0);
		case R.id.mainmenu_action_quit:
			return onCustomCommand(33, 0);
		case R.id.newmainmenu_openmenu:
			return onCustomCommand(23, 0);
		case R.id.mainmenu_quickoptions:
			showStartMenu(8198);
            return true;
            
		}
		return false;
	}

	/**
	 * Opens AlApp.linkPressed.lnk with the viewer intent built by APIWrap.getOpenFileIntent. An
	 * empty or null link does nothing, and a failure is only logged.
	 */
	protected void openImageOnViewer() {
		if ((AlApp.linkPressed.lnk != null) && (AlApp.linkPressed.lnk.length() > 0))
			try {
				startActivity(APIWrap.getOpenFileIntent(this, AlApp.linkPressed.lnk));
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Opens the link in a browser through ACTION_VIEW. A failure to start, for example when no
	 * activity handles the URI, is ignored silently.
	 */
	protected void openLinkOnBrowser() {	
		if ((AlApp.linkPressed.lnk != null) && (AlApp.linkPressed.lnk.length() > 0)) {
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AlApp.linkPressed.lnk));
			try {
				startActivity(i);
			} catch (Exception e2) {
			}
		}	
	}
	
	/**
	 * Loads the link target as a book with Task(1), without its first seven characters. Links of
	 * seven characters or fewer are ignored.
	 */
	protected void openFileAsBook() {	
		if ((AlApp.linkPressed.lnk != null) && (AlApp.linkPressed.lnk.length() > 7)) {

			AlApp.ourInstance.setBookPosition(1);
			mAsyncTaskManager.setupTask(new Task(1), AlApp.linkPressed.lnk.substring(7));
		}
	}
	
	/**
	 * The link text is a table number. A non-number or 0 does nothing. When the book returns a
	 * body for that number, it opens in AlReader3Table with request 15; a RETGOTO position in the
	 * result moves the text there.
	 */
	protected void openLinkTable() {
		if ((AlApp.linkPressed.lnk == null) || (AlApp.linkPressed.lnk.length() <= 0))
			return;
		int itable = 0; 
		try {
			itable = Integer.parseInt(AlApp.linkPressed.lnk);
		} catch (Exception e) {
		}
		if (itable == 0) return;

		String s = AlApp.ourInstance.getTableBody(itable);
		if (s != null) {
			Intent intHelp = new Intent(this, AlReader3Table.class);
			intHelp.putExtra("TABLE_BODY", s);
			startActivityForResult(intHelp, 15);
		}
	}

	protected void openHelp() {
		try {
			Intent intHelp = new Intent(this, AlReader3Help.class);
			startActivity(intHelp);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * Offers to send mail to the link address through a chooser. A failure to start the chooser is
     * ignored.
     */
    protected void openMailExternal() {
        Intent i = new Intent(Intent.ACTION_SEND);

        i.setType("plain/text" );
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{Uri.parse(AlApp.linkPressed.lnk).toString()});
        try {
            startActivity(Intent.createChooser(i, "send mail..."));
        } catch (Exception ex) {

        }

    }
	
	/**
	 * Builds the dialog for each id. The positive and list handlers mostly call onCustomCommand,
	 * setupTask or setRecalc. Ids with no case return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        final AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);
        // Below API 14, the white theme and the inverse theme force the inverse dialog background.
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
                // Code page list. The current page is pre-selected. Choosing one stores it in
                // keylastcp and reloads the book in that code page with Task(6).
                builder.setSingleChoiceItems(AlSymbols.changeCP, AlSymbols.getActiveByCP(AlApp.ourInstance.getCodePage()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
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
            // Go-to dialog with a seek bar, a percent field and a page field, kept in step with
            // each other. Each change previews the target position in the text. OK keeps the
            // preview and Cancel returns to gotoCurrentPosition.
            case 5:
                {
                builder.setTitle(R.string.action_gotopercent);
                builder.setCancelable(true);

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.gotopercent, (ViewGroup) findViewById(R.id.dialog_gotopercent));

                TextView t = (TextView) layout.findViewById(R.id.text2);
                t.setText(AlApp.main_resource.getString(R.string.dialog_goto_page) + " " + Integer.toString(AlApp.main_book.book_size/getPageSize()+1));


                final EditText editT1 = (EditText) layout.findViewById(R.id.edittext1);
                editT1.setSelectAllOnFocus(true);

                final EditText editT2 = (EditText) layout.findViewById(R.id.edittext2);
                editT2.setSelectAllOnFocus(true);

                gotoCurrentPosition = AlApp.main_book.book_position;
                final SeekBar seekB1 = (SeekBar)layout.findViewById(R.id.seekbar1);
                // Initial progress is position * 100 / size: 2500 of 10000 gives 25. When the size
                // is 0 the divisor becomes 1 + 100 * position, so the result is 0.
                seekB1.setProgress(AlApp.main_book.book_position * 100 / (AlApp.main_book.book_size > 0 ? AlApp.main_book.book_size : (1+100*AlApp.main_book.book_position)) );
                seekB1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    private int oldVal = -1;
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (oldVal != seekBar.getProgress()) {
                            oldVal = seekBar.getProgress();
                            if (fromUser) {
                                editT1.setText(Integer.toString(oldVal));
                                // The page shown for a seek value is size * percent / 100 /
                                // pageSize + 1: 25% of 10000 with 1024-character pages gives 2500
                                // / 1024 + 1 = 3.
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



                // Both fields are limited to five characters. The filters reject a whole insertion
                // if any character is outside the allowed set.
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
                editT1.setFilters(new InputFilter[] {filterPercent,lf});
                editT2.setFilters(new InputFilter[] {filterPage,lf});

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
                                val2 = oldVal;
                            }
                            if (val2 != oldVal) {
                                if (val2>=0 && val2 <=100) {
                                    oldVal = val2;
                                    if (editT1.hasFocus()) {
                                        // Only the field that has focus pushes its value to the
                                        // others. A setText triggered here fires the other field's
                                        // watcher, but that field has no focus, so it writes
                                        // nothing back.
                                        seekB1.setProgress(Math.round(oldVal));
                                        // Percent 25 of 10000 with 1024-character pages gives 1 +
                                        // round(2500) / 1024 = 3.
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
                            // The digits-only filter and the five-character limit keep this text
                            // to at most five digits, so parseInt cannot overflow.
                            int val2 = Integer.parseInt(p);
                            // Valid pages run from 1 to size / pageSize + 1. Page 3 of a
                            // 10000-character book with 1024-character pages gives a seek value of
                            // 2048 * 100 / 10000 = 20 and the text "20.48".
                            if ( val2 != oldVal && val2 > 0 && (val2 - 1 <= (AlApp.main_book.book_size / getPageSize()))) {
                                oldVal = val2;
                                if (editT2.hasFocus()) {
                                    seekB1.setProgress( (oldVal-1) * getPageSize() * 100 / AlApp.main_book.book_size);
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
                                vis_text.setRecalc(1, gotoCurrentPosition, 0);
                                dialog.cancel();
                            }
                        });

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                vis_text.setRecalc(6, -1, 0);
                                dialog.cancel();
                            }
                        });

                // The dialog sits at the bottom of the screen, raised to 12% of the height when
                // the button panel is visible and to 7% otherwise, so the text above stays
                // visible.
                AlertDialog alert = builder.create();
                WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();

                wmlp.gravity = Gravity.BOTTOM;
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
                                // Deletes only an opened book. After a successful deletion,
                                // command 1 opens the file start menu.
                                if (AlApp.ourInstance.isBookOpened() == 2) {
                                    if (AlApp.ourInstance.deleteBook()) onCustomCommand(1, 0);
                                }
                                dialog.cancel();
                            }
                        });

                return builder.create();
            }
            // Back-key menu used when the history has entries: previous and next position
            // (commands 27 and 26), open file (1), go to the home screen (30) and quit (33).
            // Dialog 8 below has the same menu without the history entries.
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
                // Search dialog. The last search string is filled in, limited to 31 characters.
                // The keyboard is forced visible when the field gains focus. The search starts as
                // Task(3) when the checkbox is ticked and as Task(4) otherwise, and its result
                // arrives in onTaskComplete.
                builder.setTitle(R.string.mainmenu_goto_find);

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.find, (ViewGroup) findViewById(R.id.dialog_find));

                final EditText editT1 = (EditText) layout.findViewById(R.id.edittext1);
                final CheckBox check1 = (CheckBox) layout.findViewById(R.id.checkBox1);
                check1.setChecked(false);

                builder.setView(layout);
                builder.setCancelable(true);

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
                                dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            } catch (Exception e) {
                            }
                        }
                    }
                });

                WindowManager.LayoutParams wmlp0 = dialog.getWindow().getAttributes();

                wmlp0.gravity = Gravity.BOTTOM;
                wmlp0.verticalMargin = vis_button.getVisibility() == View.VISIBLE ? 0.12f : 0.07f;

                dialog.getWindow().setAttributes(wmlp0);

                dialog.show();

                dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    // Counts letters, digits and punctuation, skipping '?'. At least two are
                    // needed: "a?" counts 1 and is rejected, while "ab" counts 2 and is searched.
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
                            PrefManager.setString(R.string.keymain_find, val);
                            if (check1.isChecked())
                                mAsyncTaskManager.setupTask(new Task(3), null);
                            else
                                mAsyncTaskManager.setupTask(new Task(4), null);
                        } else
                            Toast.makeText(AlApp.main_activity, R.string.message_findstringincorrect, Toast.LENGTH_SHORT).show();

                        // The checkbox is cleared and the keyboard hidden after every press,
                        // accepted or rejected. The dialog itself stays open.
                        check1.setChecked(false);
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editT1.getWindowToken(), 0);
                        } catch (Exception e) {
                        }
                    }
                });
                return dialog;
            }
            // Offers the position found by sync. OK moves the text to main_sync0.getNewPos().
            case 10:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(R.string.find_new_pos));
                builder.setCancelable(true);

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            // Quit confirmation used by command 33 when bit 0x200000 of keyoptuser_image is clear.
            // OK exits at once with System.exit(0), without mRealExit's delay.
            case 11:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(R.string.message_quit));
                builder.setCancelable(true);

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            // Shown when edited text comes back without result 1. OK turns off the sync need and
            // saves the edit with Task(18).
            case 12:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(R.string.message_editsave));
                builder.setCancelable(true);

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            // Menu for a text selection, not cancellable by touching outside. Marker, dictionary
            // and copy redraw with mode 10, or mode 11 while SCREEN_MODE is 2. Share and Cancel
            // clear the selection. Cite, bookmark and edit go to commands 60, 64 and 44.
            case 14:
                {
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
                        switch (item) {
                            case 0:
                                onCustomCommand(60, 0);
                                break;
                            case 1:
                                onCustomCommand(64, 0);
                                break;
                            case 2:
                                AlApp.addMarker(AlApp.fMark0.startPos, AlApp.fMark0.stopPos, true);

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
            // Open menu: file browser, favourites, library, catalog network and recent files,
            // through commands 67 to 70 and 59. Icons are added on API 14 and later when the white
            // theme is off and bit 25 of keyoptuser_image is clear.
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
            // File operations for the open book. The nine entries map in order to commands 74, 77,
            // 13, 44, 32, 62, 42, 43 and 53.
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
            // Tune options for the book. mCheckedItems comes from getTuneCheckArray and is updated
            // in place by the multi-choice listener. OK packs the checked items into one integer
            // and reloads the book with Task(44).
            case 20:
                {
                builder.setTitle(R.string.infobtn_retune);
                builder.setCancelable(true);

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
                                int val = 1<<16;
                                for (int i=0;i<mCheckedItems.length;i++) {
                                    if (mCheckedItems[i]) val |= p;
                                    p <<= 1;
                                }
                                // With three items where the first and third are checked, val is
                                // 0x10000 | 1 | 4 = 65541, passed as the string "65541".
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
            // Font picker that previews live: each tap sets the font, recreates fonts and lays the
            // text out again. Cancel restores the font that was active when the dialog was built.
            // OK keeps the current one.
            case 21:
                {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.changefont, (ViewGroup) findViewById(R.id.dialog_changefont));

                ListView list1 = (ListView) layout.findViewById(R.id.list1);
                builder.setView(layout);
                builder.setTitle(R.string.optfont_title);
                builder.setCancelable(true);

                final String[] aStr = AlFont.getAllFont();
                final String actF = ProfileManager.getFontName(0);
                final ArrayAdapterSingleChoice ccca = new ArrayAdapterSingleChoice(this, aStr, AlFont.getFontNumber(ProfileManager.getFontName(0)));

                list1.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                list1.setAdapter(ccca);
                list1.setSelection(AlFont.getFontNumber(ProfileManager.getFontName(0)));
                list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ProfileManager.setFontName(0, AlFont.getFontNameByNumber(position));
                        ccca.setSelected(position);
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
                // The dialog is two thirds of the shorter screen side wide and 85% of the longer
                // side tall, placed at the right.
                wmlp1.width = (int) (Math.min(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels) * 0.66f);
                wmlp1.height = (int) (Math.max(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels) * 0.85f);

                a.getWindow().setAttributes(wmlp1);

                return a;
            }
            // E-ink quality picker. The current getEINKMax value selects its entry, with the first
            // entry as default. A value that fails to parse is stored as 7.
            case 22:
                {
                builder.setTitle(R.string.optmain_eink_quality);
                builder.setCancelable(true);

                String[] ssA = AlApp.main_resource.getStringArray(R.array.eink_quality_array);
                final String[] ssA1 = AlApp.main_resource.getStringArray(R.array.eink_quality_values);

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
                        int p = 7;
                        try {
                            p = Integer.parseInt(ssA1[id]);
                        } catch (Exception e) {
                        }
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
            // Lists activities that accept ACTION_SEND with text/plain. Choosing one shows its
            // activity name in a toast and clears the selection.
            case 24:
            {
                builder.setCancelable(false);
                builder.setTitle(R.string.textmenu_sendto);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                final PackageManager pm = getPackageManager();
                final List<ResolveInfo> usefulInfo = pm.queryIntentActivities(shareIntent, 0);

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
                                        // The read runs in Task 33, and its result is handled
                                        // back on the main thread in onTaskComplete.
                                        mAsyncTaskManager.setupTask(new Task(33), null);
                                        break;
                                    }
                                    case 1:
								try {
									// Writes the current position to the sync target at once. A
									// failed write is only logged.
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
            // Shown after the permission answer. The dialog cannot be cancelled, and OK ends the
            // app through mRealExit 300 ms later.
            case 27:
            case 28:
                {
                builder.setTitle(R.string.massage_access);
                builder.setMessage(AlApp.main_resource.getString(id == 27 ? R.string.message_after_permission_yes : R.string.message_after_permission_no));
                builder.setCancelable(false);

                builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                handlerRE.postDelayed(mRealExit, 300);

                                dialog.cancel();
                            }
                        });
            return builder.create();
            }
            // First-start warning shown from onStart. OK marks it as seen in keymain_permission,
            // so it does not appear again, and requests storage permission only when
            // testPermission reports it missing.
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
                                PrefManager.setInt(R.string.keymain_permission, 1);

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

    /**
     * Handles results from sub-activities. Table (15), options (13) and edit (6) results are
     * checked for any result code. Then result 2, result 1 and RESULT_OK are tested in that order,
     * and any other result for request 100 shows a not-found toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 15) {
            Log.e("MAIN", "request table " + resultCode );

            if (resultCode == RESULT_OK) {
                Bundle b = data.getExtras();
                if (b != null) {
                    Integer pos = b.getInt("RETGOTO");
                    Log.e("MAIN", "request table " + pos );
                    if (pos != null) vis_text.setRecalc(6, pos, 0);
                }
            }
        } else if (requestCode == 13) {
            // Options result 1 reopens the code page dialog, 2 runs command 37, and 3 reopens the
            // tune dialog. The dialogs are removed first, so they are rebuilt with current data.
            if (resultCode == 1) {
                removeDialog(0);
                showDialog(0);
            } else  if (resultCode == 2) {
                onCustomCommand(37, 0);
            } else  if (resultCode == 3) {
                removeDialog(20);
                showDialog(20);
            }

        } else if (requestCode == 6) {
            // When compareEditText reports a difference, result 1 saves with Task(18) and any
            // other result asks first through dialog 12.
            if (AlApp.ourInstance.compareEditText(AlApp.linkPressed)) {
                if (resultCode == 1) {
                    AlApp.main_sync0.setNeed(false);
                    mAsyncTaskManager.setupTask(new Task(18), null);
                } else  showDialog(12);
            }
        } else if (resultCode == 2) {
            // A catalog result of 2 starts Task(27), which onTaskComplete turns into a report and
            // a reopened catalog.
            if (requestCode == 12) {
                mAsyncTaskManager.setupTask(new Task(27), null);
            }
        } else if (resultCode == 1) {
            // Result 1 from request 10 opens NEWFILE, without its first seven characters, as a
            // book. Results from requests 0, 7, 11, 12 and 14 reopen the start menu in state 8193,
            // the same as command 1. Other requests are ignored.
            if ((requestCode != 0) && (requestCode != 7) && (requestCode != 14)) {
                switch (requestCode) {
                    case 10:
                        Bundle b = data.getExtras();
                        if (b != null) {
                            String t = b.getString("NEWFILE");
                            if (t != null) {
                                AlApp.ourInstance.setBookPosition(1);
                                mAsyncTaskManager.setupTask(new Task(1), t.substring(7));
                            }
                        }
                        return;
                    case 11: case 12:
                        break;
                    default:
                        return;
                }
            }
            showStartMenu(8192 + 1);
        } else if (resultCode == RESULT_OK) {

            String fileName = "";
            Bundle b = data.getExtras();

            // Browser, recent, network and favourite lists return a FILE to open with Task(1).
            // Sync is turned off for that load. Bookmark (10) and contents (3) lists return a
            // POSITION that is jumped to when it is not negative.
            if ((requestCode == 0) || (requestCode == 7) || (requestCode == 14)) {
                fileName = b.getString("FILE");

                if (fileName != null) {
                    Log.e("open from activity", fileName);
                    mAsyncTaskManager.setupTask(new Task(1), fileName);
                    AlApp.main_sync0.setNeed(false);
                }
            } else if (requestCode == 11) {
                fileName = b.getString("FILE");

                if (fileName != null) {
                    Log.e("open from activity", fileName);
                    mAsyncTaskManager.setupTask(new Task(1), fileName);
                    AlApp.main_sync0.setNeed(false);
                }
            } else if (requestCode == 10) {
                int pos = b.getInt("POSITION");
                if (pos >= 0) vis_text.setRecalc(6, pos, 0);
            } else if (requestCode == 3) {
                int pos = b.getInt("POSITION");
                if (pos >= 0) vis_text.setRecalc(6, pos, 0);
            } else if (requestCode == 12) {
                String py = b.getString("FILE");
                if (py != null) {
                    Log.e("open from activity", py);
                    mAsyncTaskManager.setupTask(new Task(1), py);
                    AlApp.main_sync0.setNeed(false);
                }
            } else if (requestCode == 4) {
                if (AlApp.ourInstance.canChangeCodePage()) {
                    removeDialog(0);
                    showDialog(0);
                } else Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
            } else if (requestCode == 8) {
                // For cite (8) and bookmark (9), a true mark flag first marks the pressed word
                // range and redraws. The returned text is then saved with Task(21) or Task(22).
                boolean yes = b.getBoolean("mark");
                if (yes) {
                    AlApp.addMarker(
                            AlApp.linkPressed.word_start0,
                            AlApp.linkPressed.word_end0,
                            true);

                    vis_text.setRecalc(1, -1, 0);
                }
                mAsyncTaskManager.setupTask(new Task(21), b.getString("text"));
            } else if (requestCode == 9) {
                boolean yes = b.getBoolean("mark");
                if (yes) {
                    AlApp.addMarker(
                            AlApp.linkPressed.word_start0,
                            AlApp.linkPressed.word_end0,
                            true);

                    vis_text.setRecalc(1, -1, 0);
                }
                mAsyncTaskManager.setupTask(new Task(22), b.getString("text"));
            }
        } else if (requestCode == 100) {
            Toast.makeText(getApplicationContext(), R.string.message_notfound, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Flips the status-row preference for the current mode, fullscreen or windowed, and reapplies
     * visibility. setButtonPanelOnOff below does the same for the button panel.
     */
    private void setStatusBarOnOff() {
        if (AlApp.in_fullscreen == 1) {
            PrefManager.setBool(R.string.keyviewf_status, !PrefManager.getBool(R.string.keyviewf_status));
        } else {
            PrefManager.setBool(R.string.keyvieww_status, !PrefManager.getBool(R.string.keyvieww_status));
        }
        setVisibleElements();
    }

    private void setButtonPanelOnOff() {
        if (AlApp.in_fullscreen == 1) {
            PrefManager.setBool(R.string.keyviewf_button, !PrefManager.getBool(R.string.keyviewf_button));
        } else {
            PrefManager.setBool(R.string.keyvieww_button, !PrefManager.getBool(R.string.keyvieww_button));
        }
        setVisibleElements();
    }

    /**
     * Opens the dictionary for AlApp.linkPressed.lnk through MyDictionary.showDict1, passing this
     * activity as both context arguments, then redraws the text frame.
     */
    private void send2Dict(String text, boolean all) {
        MyDictionary.showDict1(AlApp.linkPressed.lnk, this, this, all);
        vis_background.invalidate();
    }
    
    /**
     * Asks the launcher for a home-screen shortcut that reopens the current book through an
     * ACTION_VIEW intent. When saveImage2File0 succeeds, the book image at linkPressed.textEdit is
     * decoded, scaled and centred into shortcutBMP; otherwise a resource icon is used. A toast
     * reports the result, and any exception counts as failure.
     */
    private void addShortcutBook() {
        boolean status;
        try {
            String filename = AlApp.ourInstance.getOpenFileName();
            String displayName = AlApp.ourInstance.getTitleBook();
            status = (filename != null && displayName != null);

            if (status) {
                boolean IPCStatus = false;
                Bitmap bitMap = null;
                if (AlApp.main_calc.saveImage2File0(AlApp.main_book.getActiveFormat(), "*",
                        null, AlApp.linkPressed)) {
                    if (shortcutBMP == null) {
                        shortcutWidth = AlApp.ourInstance.button_size;
                        shortcutBMP = Bitmap.createBitmap(shortcutWidth,
                                shortcutWidth, Bitmap.Config.ARGB_4444);
                    }
                    
                    if (shortcutBMP != null) {
                        Canvas shortcutC = new Canvas(shortcutBMP);

                        shortcutC.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(AlApp.linkPressed.textEdit, options);

                        int sumpler_num = 1;
                        options.inSampleSize = sumpler_num;

                        // downsample until the image is at most twice the icon size
                        while ((options.outHeight > shortcutWidth * 2)
                                || (options.outWidth > shortcutWidth * 2)) {
                            sumpler_num *= 2;
                            options.inSampleSize = sumpler_num;
                            options.outHeight = options.outHeight >> 1;
                            options.outWidth = options.outWidth >> 1;
                        }

                        options.inJustDecodeBounds = false;
                        bitMap = BitmapFactory.decodeFile(AlApp.linkPressed.textEdit,
                                options);
                        if (bitMap != null) {
                            // The sampled image is scaled to fit and centred. For 125x100 into 96
                            // px, coeff = 0.768, so the drawn area is 96x76 with top 10 and bottom
                            // 86.
                            float coeff = Math.min(
                                    (float) shortcutWidth / options.outHeight,
                                    (float) shortcutWidth / options.outWidth);

                            Rect finalRect = new Rect();
                            finalRect.left = (shortcutWidth - (int) (options.outWidth * coeff)) >> 1;
                            finalRect.right = shortcutWidth - finalRect.left;
                            finalRect.top = (shortcutWidth - (int) (options.outHeight * coeff)) >> 1;
                            finalRect.bottom = shortcutWidth - finalRect.top;

                            shortcutC.drawBitmap(bitMap, null, finalRect, new Paint(Paint.FILTER_BITMAP_FLAG));

                            IPCStatus = ((bitMap != null) && (shortcutBMP != null));

                        }
                    }
                }
                
                if (!IPCStatus) {
                    shortcutBMP = BitmapFactory.decodeResource(
                            AlApp.main_resource, R.drawable.il003);
                    IPCStatus = shortcutBMP != null;
                }

                Intent myIntent;

                // API 26 and later pin the shortcut through APIWrap.addShortCut with an Icon.
                // Older versions send the launcher's install broadcast and count that as success.
                if (AlApp.IS_API >= Build.VERSION_CODES.O) {
                    myIntent = new Intent(
                            getApplicationContext(),
                            AlReader3Activity.class);
                } else  {
                    myIntent = new Intent();
                    myIntent.setClassName(this, getLocalClassName());
                }

                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.setAction(Intent.ACTION_VIEW);

                if (AlApp.IS_API >= Build.VERSION_CODES.KITKAT) {
                    myIntent.setData(Uri.parse("alreader://" + AlApp.ourInstance.getOpenFileName()));
                } else {
                    myIntent.setData(Uri.parse("file://" + AlApp.ourInstance.getOpenFileName()));
                }

                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                        displayName);

                if (IPCStatus) {
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                            shortcutBMP);
                } else {
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(
                                    AlApp.main_context,
                                    R.drawable.il003));
                }

                if (bitMap != null) {
                    bitMap.recycle();
                    System.gc();
                }

                if (AlApp.IS_API >= Build.VERSION_CODES.O) {
                    status = APIWrap.addShortCut(this, myIntent, (IPCStatus) ?
                                    Icon.createWithBitmap(shortcutBMP) :
                                    Icon.createWithResource(AlApp.main_context, R.drawable.il003),
                            displayName);
                } else {
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    sendBroadcast(intent);
                    status = true;
                }

            }
        } catch (Exception err) {
            err.printStackTrace();
            status = false;
        }
        Toast.makeText(this,
                (status) ? R.string.message_shortcutok
                        : R.string.message_errorshortcut,
                Toast.LENGTH_SHORT).show();
    }

	/**
	 * Runs a command number. msg may carry flags above bit 20, and param 3 or 4 turns tap zones 1
	 * to 9 into the short or long tap commands from preferences. Autoscroll mode 3 intercepts or
	 * ends most commands, TTS mode 4 drops them all, and the final switch carries out what
	 * remains. It always returns true.
	 */
	public boolean onCustomCommand(int msg, int param) {
		// high byte carries extra flags passed on to setRecalc
		int mmsg = msg & ~0xffffff;
		// vmsg is 1 unless one of bits 20 to 23 is set. For example 0x01000011 keeps the high byte
		// 0x01000000 in mmsg, gives msg 17 and vmsg 1, so the drawer is closed.
		int vmsg = (msg & 0x00f00000) == 0 ? 1 : 0;
		msg &= 0x000fffff;

		// taps and long taps are mapped to the commands assigned in preferences
		switch (param) {
			case 3:
                switch (msg) {
                    case 1:
                        msg = PrefManager.getInt(R.string.keytaps_short1);
                        break;
                    case 2:
                        msg = PrefManager.getInt(R.string.keytaps_short2);
                        break;
                    case 3:
                        msg = PrefManager.getInt(R.string.keytaps_short3);
                        break;
                    case 4:
                        msg = PrefManager.getInt(R.string.keytaps_short4);
                        break;
                    case 5:
                        msg = PrefManager.getInt(R.string.keytaps_short5);
                        break;
                    case 6:
                        msg = PrefManager.getInt(R.string.keytaps_short6);
                        break;
                    case 7:
                        msg = PrefManager.getInt(R.string.keytaps_short7);
                        break;
                    case 8:
                        msg = PrefManager.getInt(R.string.keytaps_short8);
                        break;
                    case 9:
                        msg = PrefManager.getInt(R.string.keytaps_short9);
                        break;
                }
                break;
			case 4:
                switch (msg) {
                    case 1:
                        msg = PrefManager.getInt(R.string.keytaps_long1);
                        break;
                    case 2:
                        msg = PrefManager.getInt(R.string.keytaps_long2);
                        break;
                    case 3:
                        msg = PrefManager.getInt(R.string.keytaps_long3);
                        break;
                    case 4:
                        msg = PrefManager.getInt(R.string.keytaps_long4);
                        break;
                    case 5:
                        msg = PrefManager.getInt(R.string.keytaps_long5);
                        break;
                    case 6:
                        msg = PrefManager.getInt(R.string.keytaps_long6);
                        break;
                    case 7:
                        msg = PrefManager.getInt(R.string.keytaps_long7);
                        break;
                    case 8:
                        msg = PrefManager.getInt(R.string.keytaps_long8);
                        break;
                    case 9:
                        msg = PrefManager.getInt(R.string.keytaps_long9);
                        break;
                }
                break;
		}

		// Any command re-hides the system bars while the reader is in fullscreen mode.
		if (AlApp.in_fullscreen != 0) APIWrap.setWrapFullScreen(this, true, false);

		if (vmsg != 0 && PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0)) {
			slide_menu.closeDrawer(slide_list0);
		}

		// while autoscroll is running most commands are consumed here (msg = 0)
		if (AlApp.SCREEN_MODE == 3 ) {
			// During autoscroll: 7 pauses it, 17 and 19 change its speed, and 54 stops it and
			// redraws. 16 and 18 only cancel the next shift. 23, 71, 20 and 21 pass through. 45
			// and any other command either stop autoscroll, when bit 0x200 of keyoptuser_custom is
			// set, or are dropped with a toast; 45 is dropped with the toast in both cases.
			switch (msg) {
				case 7:
					CustomAnimate.pauseAS();
					msg = 0;
					break;
				case 23:
				case 71:
				case 20:
				case 21:
					break;
				case 16:
				case 18:
					vis_text.disableNextShift();
					msg = 0;
					break;
				case 45:
					if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x200) != 0) {
						CustomAnimate.stopAS0();
						setKeepScreen0 (isNeedKeepBacklight());
					}
					Toast.makeText(this, R.string.message_needstopas, Toast.LENGTH_SHORT).show();
					msg = 0;
					break;
				case 17:
					CustomAnimate.incASSpeed();
					vis_text.setPaintTuneValue(3);
					msg = 0;
					break;
				case 19:
					CustomAnimate.decASSpeed();
					vis_text.setPaintTuneValue(3);
					msg = 0;
					break;
				case 54:
					CustomAnimate.stopAS0();
					setKeepScreen0 (isNeedKeepBacklight());
					vis_text.setRecalc(1,-1,mmsg);
					msg = 0;
					break;
				default:
					if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x200) != 0) {
						CustomAnimate.stopAS0();
						setKeepScreen0 (isNeedKeepBacklight());
					} else {
						vis_text.disableNextShift();
						Toast.makeText(this, R.string.message_needstopas, Toast.LENGTH_SHORT).show();
						msg = 0;
					}
					break;
			}
		} else
			if (AlApp.SCREEN_MODE == 4) {
				// In TTS mode every command is dropped here. The back key stops TTS from onKeyDown
				// or onKeyUp instead.
				msg = 0;
			}

		switch (msg) {
			case 1:
				showStartMenu(8193);
				break;
			case 2:
			case 76:
				// Options (request 13) clears the previous-position stack and sets
				// PrefManager.needRead. The result codes 1 to 3 are handled in onActivityResult.
				AlStack.clearPrevPosition();
				startActivityForResult(new Intent(this, AlReader3Options.class), 13);
				PrefManager.needRead = true;
				break;
			case 3:
			case 41:
				removeDialog(9);
				showDialog(9);
				break;
			case 4:
				vis_text.setRecalc(AlApp.SCREEN_MODE != 2 ? 10 : 11,-1,0);
				break;
			case 5:
				// Next profile: the brightness is reapplied for the new profile, and the paint
				// tune value is shown only when there are more than two profiles. Command 40 is
				// the same for the previous profile.
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				ProfileManager.changeProfileNext0 ();
				setBrightnessLevel(0);
				if (PrefManager.getCountProfiles() > 2) {
					vis_text.setPaintTuneValue(7);
				}
				break;
			case 6:
				if (AlApp.ourInstance.isContentPresent()) {
					newUpdatePosition = true;
					if (AlApp.is_touch)
						startActivityForResult(new Intent(this, AlReader3TreeContent.class).putExtra("LAST", true), 3);
					else
						startActivityForResult(new Intent(this, AlReader3TreeContent.class).putExtra("LAST", true), 3);
				} else {
					Toast.makeText(this, R.string.message_not_content, Toast.LENGTH_SHORT).show();
				}
				break;
			case 7:
				// Flips between fullscreen and windowed with force, which also rebuilds the
				// visible elements.
				newUpdatePosition = true;
				setFullScreen(AlApp.in_fullscreen == 0, true);
				break;
			case 8:
				startActivityForResult(new Intent(this, AlReader3FileInfo.class), 4);
				break;
			case 9:
				vis_text.setRecalc(6,0,0);
				break;
			case 10:
				vis_text.setRecalc(9,0,0);
				break;
			case 11:
				AlApp.ourInstance.goNextContent();
				break;
			case 12:
				AlApp.ourInstance.goPrevContent();
				break;
			case 13:
				if (AlApp.ourInstance.canViewSource()) {
					startActivity(new Intent(this, AlSrcView.class));
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
				break;
			case 14:
				// Font size changes clear the previous-position stack and lay the text out again
				// only when the size actually changed. The tune value is shown either way.
				if (ProfileManager.incFont()) {
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					vis_text.setRecalc(8,-1,0);
				}
				vis_text.setPaintTuneValue(2);
				break;
			case 15:
				if (ProfileManager.decFont()) {
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					AlFont.reCreateAll();
					vis_text.setRecalc(8,-1,0);
				}
				vis_text.setPaintTuneValue(2);
				break;
			case 16:
				vis_text.setRecalc(3,-1,0);
				break;
			case 17:
				vis_text.setRecalc(2,-1,mmsg);
				break;
			case 18:
				vis_text.setRecalc(5,-1,0);
				break;
			case 19:
				vis_text.setRecalc(4,-1,mmsg);
				break;
			case 20:
				// A brightness step without the user brightness flag returns false and shows
				// dialog 3, whose OK turns the flag on through backlightONOFF.
				if (!setBrightnessLevel(2)) {
					showDialog(3);
				} else {
					vis_text.setPaintTuneValue(1);
				}
				break;
			case 21:
				if (!setBrightnessLevel(3)) {
					showDialog(3);
				} else {
					vis_text.setPaintTuneValue(1);
				}
				break;
			case 22:
				newUpdatePosition = true;
				if (!setRotateScreen(-1)) {
					showDialog(4);
				}
				break;
			case 23:
				showStartMenu(0);
				break;
			case 24:
				vis_text.setRecalc(12,-1,0);
				break;
			case 25:
				vis_text.setRecalc(13,-1,0);
				break;
			case 26:
				vis_text.setRecalc(14,-1,0);
				break;
			case 27:
				vis_text.setRecalc(15,-1,0);
				break;
			case 28:
			case 29:
				if (ProfileManager.incInterline(msg == 28)) {
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					vis_text.setRecalc(8,-1,0);
				}
				vis_text.setPaintTuneValue(6);
				break;
			case 30: {
				// go to the home screen
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.HOME");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AlApp.ourInstance.startActivity(intent);
				break;
			}
			case 31:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					removeDialog(5);
					showDialog(5);
				}
				break;
			case 32:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					removeDialog(6);
					showDialog(6);
				}
				break;
			case 33:
				// Bit 0x200000 of keyoptuser_image exits without confirmation through mRealExit;
				// otherwise dialog 11 asks first.
				if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x200000) != 0)
					handlerRE.postDelayed(mRealExit, 300);
				else
					showDialog (11);
				break;
			case 37:
				startActivity(new Intent(this, AlReader3Backup.class));
				PrefManager.needRead = true;
				break;
			case 38:
				backlightONOFF();
				break;
			case 39:
				lockTouch();
				break;
			case 40:
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				ProfileManager.changeProfilePrev0 ();
				setBrightnessLevel(0);
				if (PrefManager.getCountProfiles() > 2) {
					vis_text.setPaintTuneValue(7);
				}
				break;
			case 42:
				mAsyncTaskManager.setupTask(new Task(16), null);
				break;
			case 43:
				mAsyncTaskManager.setupTask(new Task(17), null);
				break;
			case 44:
				if (AlApp.ourInstance.canEditable()) {
                    AlApp.ourInstance.getSourceText(AlApp.linkPressed);
                    AlApp.ourInstance.prepareForEdit(AlApp.linkPressed);
                    startActivityForResult(new Intent(this, AlReader3Edit.class), 6);
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
				break;
			case 45:
				// The pressed word becomes the marked range before the dictionary opens, and the
				// page is redrawn with it.
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;

				send2Dict(AlApp.linkPressed.lnk,false);
				vis_text.setRecalc(1,-1,0);
				break;
			case 46:
				// Toggles word selection mode 1. Without touch, the first word is selected right
				// away for the D-pad keys in onKeyDown.
				AlApp.SCREEN_MODE = (AlApp.SCREEN_MODE != 1) ? 1 : 0;
				if (!AlApp.is_touch) {
					AlApp.main_calc.selectFirstWord();
					vis_text.setRecalc(1,-1,0);
				}
				vis_background.invalidate();
				break;
			case 49:
				if (ProfileManager.incGamma()) {
					vis_text.setRecalc(1,-1,0);
				}
				vis_text.setPaintTuneValue(5);
				break;
			case 50:
				if (ProfileManager.decGamma()) {
					vis_text.setRecalc(1,-1,0);
				}
				vis_text.setPaintTuneValue(5);
				break;
			case 51:
				if (ProfileManager.incWeight()) {
					vis_text.setRecalc(1,-1,0);
				}
				vis_text.setPaintTuneValue(4);
				break;
			case 52:
				if (ProfileManager.decWeight()) {
					vis_text.setRecalc(1,-1,0);
				}
				vis_text.setPaintTuneValue(4);
				break;
			case 53:
				if (AlApp.ourInstance.currentBookIsArchive()) {
					mAsyncTaskManager.setupTask(new Task(19),null);
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
				break;
			case 54:
				// Starts autoscroll: mode 3 keeps the screen on and the setRecalc call carries the
				// high-byte flags from mmsg.
				AlApp.SCREEN_MODE = 3;
				setKeepScreen0(true);
				vis_text.setRecalc(2,-1,mmsg);
				break;
			case 55:
				setStatusBarOnOff();
				vis_text.setRecalc(1, -1, 0);
				break;
			case 56:
				if (ProfileManager.incWidth()) {
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					AlFont.reCreateAll();
					vis_text.setRecalc(8,-1,0);
				}
				vis_text.setPaintTuneValue(8);
				break;
			case 57:
				if (ProfileManager.decWidth()) {
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					AlFont.reCreateAll();
					vis_text.setRecalc(8,-1,0);
				}
				vis_text.setPaintTuneValue(8);
				break;
			case 59:
				newUpdatePosition = true;
				startActivityForResult(new Intent(this, AlReader3GridRecent.class).putExtra("LAST", true), 7);
				break;
			case 60:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					Intent intent = new Intent(this, AlReader3Cite.class);
					intent.putExtra("text", AlApp.ourInstance.getWorkText(AlApp.linkPressed));
					startActivityForResult(intent, 8);
				}
				break;
			case 61:
			case 64:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					Intent intent = new Intent(this, AlReader3Bookmark.class);
					intent.putExtra("text", AlApp.ourInstance.getWorkText(AlApp.linkPressed));
					if (msg == 61) {
						AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
						AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
					}
					startActivityForResult(intent, 9);
				}
				break;
			case 62:
	            addShortcutBook();
				break;
			case 63:
				if (AlApp.ourInstance.isBookOpened() == 2 && AlApp.ourInstance.getCountBookmark0() > 0) {
					newUpdatePosition = true;
					startActivityForResult(new Intent(this, AlReader3ReadBookmark.class).putExtra("LAST", AlApp.main_book.getActiveFormat().getFullName()), 10);
				} else {
					Toast.makeText(this, R.string.message_not_bookmark, Toast.LENGTH_SHORT).show();
				}
				break;
			case 65:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					String text_q = AlApp.ourInstance.getWorkText(AlApp.linkPressed);
					// The text sent with Task(22) is cut to 128 characters plus an ellipsis. When
					// bit 0x800000 of keyoptuser_custom is set, the word range is marked first.
					if (text_q == null) break;

					if (text_q.length() > 128) {
						text_q = text_q.substring(0, 128) + "…";
					}

					if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x800000) != 0) {
						AlApp.addMarker (AlApp.linkPressed.word_start0, AlApp.linkPressed.word_end0, true);
						vis_text.setRecalc(1,-1,0);
					}
					mAsyncTaskManager.setupTask(new Task(22),text_q);
				}
				break;
			case 66:
				setButtonPanelOnOff();
				vis_text.setRecalc (1,-1,0);
				break;
			case 67:
				newUpdatePosition = true;
				startActivityForResult(new Intent(this, AlReader3GridOpenFile.class).putExtra("LAST", true), 0);
				break;
			case 68:
				if (AlApp.ourInstance.getCountFavor() > 0) {
					newUpdatePosition = true;
					startActivityForResult(new Intent(this, AlReader3GridFavor.class).putExtra("LAST", true), 11);
				} else {
					Toast.makeText(this, R.string.message_not_favor, Toast.LENGTH_SHORT).show();
				}
				break;
			case 69:
				newUpdatePosition = true;
				startActivityForResult(new Intent(this, AlReader3GridCatalog.class).putExtra("LAST", true), 12);
				break;
			case 70:
				newUpdatePosition = true;
				startActivityForResult(new Intent(this, AlReader3GridNet.class).putExtra("LAST", true), 14);
				break;
			case 71:
				showStartMenu(8195);
				break;
			case 72:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					showDialog(16);
				}
				break;
			case 73:
				if (AlApp.ourInstance.canChangeCodePage()) {
					AlApp.ourInstance.setBookPosition(1);
					removeDialog(0);
					showDialog(0);
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
				break;
			case 74:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					String[] parms = new String[2];
					parms[0] = AlApp.ourInstance.getFavorName();
					parms[1] = AlApp.ourInstance.getOpenFileName();
					if (parms[0] != null && parms[1] != null) {
						mAsyncTaskManager.setupTaskArr(new Task(30),parms);
					}
				}
				break;
			case 75: {
				// toggle value 2 in the two low bits of the option
				int custom2 = PrefManager.getInt(R.string.keyoptuser_custom2);
				// custom2 = 6 has low bits 2, so the result is 4 with the low bits cleared.
				// custom2 = 5 has low bits 1, so the result is 6.
				PrefManager.setInt(R.string.keyoptuser_custom2, (custom2 & 3) == 2 ? custom2 & ~3 : (custom2 & ~3) | 2);
				vis_text.setPaintTuneValue(9);
				break;
			}
			case 77:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					String fname = AlApp.ourInstance.getOpenFileName();
					Intent intent = new Intent(this, AlReader3Properties.class);
					intent.putExtra("LAST", fname);
					intent.putExtra("NA", true);
					startActivity(intent);
				}
				break;
			case 78:
				if (AlApp.ourInstance.canChangeTune()) {
					AlApp.ourInstance.setBookPosition(1);
					removeDialog(20);
					showDialog(20);
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
				break;
			case 79:
				setRotateScreen(4);
				break;
			case 80:
				setRotateScreen(5);
				break;
			case 81:
				setRotateScreen(6);
				break;
			case 82:
				setRotateScreen(7);
				break;
			case 83:
				ProfileManager.setInterline(0);
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8,-1,0);
				vis_text.setPaintTuneValue(6);
				break;
			case 84:
				ProfileManager.setInterline(6);
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8,-1,0);
				vis_text.setPaintTuneValue(6);
				break;
			case 85:
				ProfileManager.setInterline(16);
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8,-1,0);
				vis_text.setPaintTuneValue(6);
				break;
			case 86:
                ProfileManager.toggleBold();
                AlStack.clearPrevPosition();
                newUpdatePosition = true;
                AlFont.reCreateAll();
                vis_text.setRecalc(8,-1,0);
				break;
			case 87:
				removeDialog(21);
				showDialog(21);
				break;
			case 88:
			case 89:
				ProfileManager.setTwoPage(msg == 89);
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				vis_text.setRecalc(8,-1,0);
				break;
			case 90:
				removeDialog(22);
				showDialog(22);
				break;
			case 91:
				// When TTS starts, the keep-screen flag is dropped. Failure to start shows a
				// toast. Command 106 does the same with false as the second argument.
				if (TTSData.startTTS(this, true)) {
					setKeepScreen0 (false);
				} else {
					Toast.makeText(this, getResources().getString(R.string.error_init_tts), Toast.LENGTH_SHORT).show();
				}
				break;
			case 92:
				removeDialog(23);
				showDialog(23);
				break;
			case 93:
				ProfileManager.setFontName(0, AlFont.setNextFont(ProfileManager.getFontName(0)));
				AlFont.reCreateAll();
				vis_text.setRecalc(8, -1, 0);
				vis_text.setPaintTuneValue(11);
				break;
			case 95:
				if (ProfileManager.isTwoColumn() != 0) {
					ProfileManager.setTwoPage(false);
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					AlFont.reCreateAll();
					vis_text.setRecalc(8,-1,0);
				} else {
					ProfileManager.setTwoPage(true);
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					AlFont.reCreateAll();
					vis_text.setRecalc(8,-1,0);
				}
				break;
			case 96:
				startActivity(new Intent(this, AlReader3Top.class).putExtra("AUTHOR", true));
				break;
			case 97:
				openHelp();
				break;
            case 98:
                ProfileManager.toggleItalic();
                AlStack.clearPrevPosition();
                newUpdatePosition = true;
                AlFont.reCreateAll();
                vis_text.setRecalc(8,-1,0);
                break;
            case 99:
                ProfileManager.toggleMargins(1);
                AlStack.clearPrevPosition();
                newUpdatePosition = true;
                vis_text.setRecalc(8,-1,0);
                break;
            case 100:
                ProfileManager.toggleMargins(2);
                AlStack.clearPrevPosition();
                newUpdatePosition = true;
                vis_text.setRecalc(8,-1,0);
                break;
			case 101:
				ProfileManager.toggleMargins(3);
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8,-1,0);
				break;
			case 102:
				setRotateScreen(0);
				break;
			case 103:
				startActivity(new Intent(this, AlReader3Top.class).putExtra("BOOKS", true));
				break;
			case 104:
				removeDialog(25);
				showDialog(25);
				break;
			case 105: {
				// Loads the book returned by AlApp.openPrevBook with Task(1). A null result shows
				// a toast.
				AlApp.ourInstance.setBookPosition(1);
				String s = AlApp.openPrevBook();
				if (s != null) {
					mAsyncTaskManager.setupTask(new Task(1), s);
				} else {
					Toast.makeText(AlApp.main_activity, getResources().getString(R.string.message_cant_read_prev_book), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 106:
				if (!TTSData.startTTS(this, false)) {
					Toast.makeText(this, getResources().getString(R.string.error_init_tts), Toast.LENGTH_SHORT).show();
				} else {
					setKeepScreen0 (false);
				}
				break;
		}

		return true;
	}

    /**
     * Opens the start menu in a given state. In drawer mode, state 0 closes the drawer when it is
     * already open; otherwise the drawer opens and the adapter switches to the state. Without the
     * drawer, a new AlCustomMenu2 is built each time, after showing the bars on devices where
     * isDevice0() is 0.
     */
    private void showStartMenu(int index) {
        if (com.obrovex.alr.PrefManager.useSlideMenu()) {
            if (index == 0 && slide_menu.isDrawerOpen(slide_list0)) {
                closeStartMenu();
            } else {
                slide_menu.openDrawer(slide_list0);
                slide_adapter.activateState(index);
            }
        } else {
            if (AlApp.isDevice0() == 0) {
                com.obrovex.alr.AlReader3Activity.this.setFullScreen(false, false);
            }

            if (customMenu != null) customMenu = null;
            customMenu = new AlCustomMenu2(com.obrovex.alr.AlReader3Activity.this);
            customMenu.activateState(index);
        }
    }

    /**
     * Closes whichever start menu is in use. The custom menu reference is dropped, so the next
     * showStartMenu builds a new one.
     */
    private void closeStartMenu() {
        if (PrefManager.useSlideMenu()) {
            slide_menu.closeDrawer(slide_list0);
        } else {
            if (customMenu != null) {
                customMenu.dismiss();
                customMenu = null;
            }
        }
    }

	/**
	 * Turns key presses into commands. Curl animation, the menu key, a deferred back press and TTS
	 * volume keys are handled first, then back, then D-pad keys for selection and link navigation
	 * when there is no touch. Remaining keys map to preference commands, subject to the debounce
	 * and repeat rules. Handled keys set keyDownPresent so onKeyUp swallows the release.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		int command = 0;

        Log.e("keydown1", Integer.toString(keyCode));

        // While the curl view has taps disabled, every key is consumed unprocessed.
        if (glsfv != null && ! glsfv.isTapsEnable()) {
            keyDownPresent = 1;
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showStartMenu(0);
            keyDownPresent = 1;
            return true;
        }

        // On the device matched by NEW_METHOD_BACK_KEY, another key-down that arrives while a back
        // press is pending is consumed and clears the pending state.
        if (NEW_METHOD_BACK_KEY && keyDownPresent == 2) {
            keyDownPresent = 0;
            return true;
        }

        if (AlApp.SCREEN_MODE == 4) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
                TTSData.incVolume(com.obrovex.alr.AlReader3Activity.this);
                keyDownPresent = 1;
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
                TTSData.decVolume(com.obrovex.alr.AlReader3Activity.this);
                keyDownPresent = 1;
				return true;
			}
        }
		
		boolean doCommand = false;
		long ev = event.getEventTime();
		
		// ignore key events that follow the previous one too closely
		if (event.getRepeatCount() == 0) {
			// A first press 80 ms after the last accepted key is not run. Because doCommand is
			// checked only at the end, the press is still consumed and marked for onKeyUp.
			if ((ev - lastkeyevent) > 100)
				doCommand = true;
			
			if (doCommand) 
				lastkeyevent = ev;
		} else {
			if ((ev - lastkeyevent) > (AlApp.isDevice0() == 0 ? 150 : 1000))
				doCommand = true;
			if (doCommand) 
				lastkeyevent = ev;
		}
		
		// The app-switch key opens the start menu through command 23, without the debounce check.
		if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
			onCustomCommand(23, 0);
			keyDownPresent = 1;
			return true;
		}

		// Back closes the drawer first, then ends autoscroll, TTS, word mode 1 or a selection.
		// Only then does it use the back preferences.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (NEW_METHOD_BACK_KEY) {
				keyDownPresent = 2;
				return true;
			} else {
                if (PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0)) {
                    slide_menu.closeDrawer(slide_list0);
                    keyDownPresent = 1;
                    return true;
                } else {
                    if (AlApp.SCREEN_MODE == 3) {
                        com.obrovex.alr.CustomAnimate.stopAS0();
                        setKeepScreen0(isNeedKeepBacklight());
                        AlApp.SCREEN_MODE = 0;
                        vis_background.invalidate();
                        return true;
                    }

                    if (AlApp.SCREEN_MODE == 4) {
                        TTSData.stopTTS0(com.obrovex.alr.AlReader3Activity.this);
                        vis_background.invalidate();
                        keyDownPresent = 1;
                        return true;
                    }

                    if (AlApp.SCREEN_MODE == 1) {
                        AlApp.SCREEN_MODE = 0;
                        vis_background.invalidate();
                        return true;
                    }

                    if (AlApp.SCREEN_MODE == 2) {
                        vis_text.clearSelect();
                        return true;
                    }

                    // With no back command assigned, the first press follows keykey_backmenu. 1
                    // goes back in history or shows dialog 8. 2 goes back in history or, with no
                    // history, falls into case 3 and lets the system handle back. Other values
                    // show dialog 7. Repeats go to the system.
                    if (PrefManager.getInt(R.string.keykey_back) == 0) {
                        if (event.getRepeatCount() == 0) {
                            int x = PrefManager.getInt(R.string.keykey_backmenu);
                            switch (x) {
                                case 1:
                                    if (AlStack.backwardEnable())
                                        onCustomCommand(27, 0);
                                    else
                                        showDialog(8);
                                    keyDownPresent = 1;
                                    return true;
                                case 2:
                                    if (AlStack.backwardEnable()) {
                                        onCustomCommand(27, 0);
                                        keyDownPresent = 1;
                                        return true;
                                    }
                                case 3:
                                    break;
                                default:
                                    showDialog(7);
                                    keyDownPresent = 1;
                                    return true;
                            }
                        }
                        return super.onKeyDown(keyCode, event);
                    }
                }
            }
		}

        // map raw scan codes of unknown keys to the D-pad
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
            switch (event.getScanCode()) {
                // Unknown keys whose scan codes are not one of these four are passed to the system
                // unchanged.
                case 106:
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                    break;
                case 125:
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                    break;
                case 105:
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                    break;
                case 126:
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    break;
                default:
                    return super.onKeyDown(keyCode, event);
            }

        switch (keyCode) {
		case KeyEvent.KEYCODE_0:
			command = PrefManager.getInt(R.string.keykey_0);
			break;
		case KeyEvent.KEYCODE_1:
			command = PrefManager.getInt(R.string.keykey_1);
			break;
		case KeyEvent.KEYCODE_2:
			command = PrefManager.getInt(R.string.keykey_2);
			break;
		case KeyEvent.KEYCODE_3:
			command = PrefManager.getInt(R.string.keykey_3);
			break;
		case KeyEvent.KEYCODE_4:
			command = PrefManager.getInt(R.string.keykey_4);
			break;
		case KeyEvent.KEYCODE_5:
			command = PrefManager.getInt(R.string.keykey_5);
			break;
		case KeyEvent.KEYCODE_6:
			command = PrefManager.getInt(R.string.keykey_6);
			break;
		case KeyEvent.KEYCODE_7:
			command = PrefManager.getInt(R.string.keykey_7);
			break;
		case KeyEvent.KEYCODE_8:
			command = PrefManager.getInt(R.string.keykey_8);
			break;
		case KeyEvent.KEYCODE_9:
			command = PrefManager.getInt(R.string.keykey_9);
			break;
			
		case KeyEvent.KEYCODE_MENU:
			if (AlApp.in_fullscreen != 0 && com.obrovex.util.APIWrap.togleActionBar(this)) {
                keyDownPresent = 1;
                return true;
            }
			command = 0;
			break;
		case KeyEvent.KEYCODE_SEARCH:
			command = PrefManager.getInt(R.string.keykey_find);
			break;
			
		case KeyEvent.KEYCODE_DPAD_UP:
		case 94:
			// Without touch, up and down move the selection end in mode 2 and step by word in mode
			// 1. Otherwise the key's assigned command runs.
			if (!AlApp.is_touch) {
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
                    AlApp.main_calc.selTextEndDec();
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.SCREEN_MODE == 1) {
					keyDownPresent = 1;
					AlApp.main_calc.selectPrevWord(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
			}
			command = PrefManager.getInt(R.string.keykey_up);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case 95:
			if (!AlApp.is_touch) {
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextEndInc();
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.SCREEN_MODE == 1) {
					keyDownPresent = 1;
					AlApp.main_calc.selectNextWord(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
			}
            command = PrefManager.getInt(R.string.keykey_down);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (!AlApp.is_touch) {
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextStartDec();
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.SCREEN_MODE == 1) {
					keyDownPresent = 1;
					AlApp.main_calc.selectPrevWord(false);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
                // Left and right move between links on the page before falling back to the
                // assigned command, and clear the marker when there is no link to move to.
                if (AlApp.main_calc.isPrevLinkPresent()) {
                    vis_text.setRecalc(1, -1, 0);
                    return true;
                }
                AlMarker.clear(AlApp.fMark0);
            }
			command = PrefManager.getInt(R.string.keykey_left);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (!AlApp.is_touch) {
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextStartInc(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.SCREEN_MODE == 1) { 
					keyDownPresent = 1;
					AlApp.main_calc.selectNextWord(false);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
                if (AlApp.main_calc.isNextLinkPresent()) {
                    vis_text.setRecalc(1, -1, 0);
                    return true;
                }
                AlMarker.clear(AlApp.fMark0);
			}
			command = PrefManager.getInt(R.string.keykey_right);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (!AlApp.is_touch) {
				// Center opens the selection menu (dialog 14) in mode 2, looks up the word in mode
				// 1 through command 45, or follows a selected link through linkPress.
				if (AlApp.SCREEN_MODE == 2) {
                    keyDownPresent = 1;
                    showDialog(14);
                    return true;
				}
				if (AlApp.SCREEN_MODE == 1) {
					command = 45;
					break;
				}
                if (AlApp.main_calc.isSelectedLinkPresent()) {
                    keyDownPresent = 1;
                    if (AlApp.main_calc.getPosLink(AlApp.linkPressed, AlApp.fMark0.startPos)) {
                        AlMarker.clear(AlApp.fMark0);
                        vis_text.linkPress(AlApp.linkPressed);
                    } else {
                        AlMarker.clear(AlApp.fMark0);
                        vis_text.setRecalc(1, -1, 0);
                    }
                    return true;
                }
                AlMarker.clear(AlApp.fMark0);
			}
			command = PrefManager.getInt(R.string.keykey_center);
			break;
		case KeyEvent.KEYCODE_SPACE:
			command = PrefManager.getInt(R.string.keykey_space);
			break;
		case KeyEvent.KEYCODE_ENTER:
			command = PrefManager.getInt(R.string.keykey_enter);
			break;
		case KeyEvent.KEYCODE_BACK:
			command = PrefManager.getInt(R.string.keykey_back);
			break;
		case KeyEvent.KEYCODE_FOCUS:
			command = PrefManager.getInt(R.string.keykey_focus);
			break;
		case KeyEvent.KEYCODE_CAMERA:
			command = PrefManager.getInt(R.string.keykey_camera);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case 92:
		case 143:
			// Without touch, volume keys are fixed to commands 19 and 17. On device 10, volume up
			// uses the volume-down setting.
			if (!AlApp.is_touch)
				command = 19;
			else {
				command = PrefManager.getInt(R.string.keykey_volplus);
                if (AlApp.isDevice0() == 10)
                    command = PrefManager.getInt(R.string.keykey_volminus);
            }
            keyDownPresent = 1;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case 93:
		case 144:
			if (!AlApp.is_touch)
				command = 17;
			else
				command = PrefManager.getInt(R.string.keykey_volminus);
            keyDownPresent = 1;
			break;
		case KeyEvent.KEYCODE_NUMPAD_7:
			if (AlApp.isDevice0() == 4)
				command = PrefManager.getInt(R.string.keykey_7);
			else
				return super.onKeyDown(keyCode, event);
			break;

		default:
			return super.onKeyDown(keyCode, event);
		}

		// Command 0 means the key is unassigned and goes to the system. A number outside the
		// ActionCommand table is consumed without running anything.
		if (command == 0)
			return super.onKeyDown(keyCode, event);
		
		if (command < 1 || (command >= ActionCommand.allAction.length)) {
            keyDownPresent = 1;
			return true;
		}

		// Repeats run only for commands whose action entry has bit 0x400. On devices where
		// isDevice0() is nonzero, only 17 and 19 repeat, as 24 and 25. On device 10, repeated keys
		// 143 and 144 switch to the volume-up command.
		if (event.getRepeatCount() > 0) {
            if (AlApp.isDevice0() == 10 &&
                    (keyCode == 144 || keyCode == 143)) {
                command = PrefManager.getInt(R.string.keykey_volplus);
                keyDownPresent = 1;
            } else {
                if ((ActionCommand.allAction[command] & 0x400) == 0) {
                    keyDownPresent = 1;
                    return true;
                }
                if (AlApp.isDevice0() != 0) {
                    if (command == 17)
                        command = 24;
                    else if (command == 19)
                        command = 25;
                    else {
                        keyDownPresent = 1;
                        return true;
                    }
                } else {
                    // after a long repeat switch paging commands to their fast variants
                    repeat_key_count++;
                    if (repeat_key_count > 10) {
                        if (command == 17)
                            command = 24;
                        else if (command == 19)
                            command = 25;
                    }
                }
            }
		} else
			repeat_key_count = 0;

		if (doCommand) {
			onCustomCommand(command, 0);
		}
		keyDownPresent = 1;
		return true;
	}

	/**
	 * Swallows the release of any key whose press was handled. For a back press deferred on the
	 * matched device, it runs the back actions of onKeyDown here instead. Setting 3 runs the
	 * assigned back command.
	 */
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		int command = 0;

		Log.e("keyup1", Integer.toString(keyCode));

		if (keyDownPresent != 0) {
            if (NEW_METHOD_BACK_KEY && keyDownPresent == 2) {
                if (PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0)) {
                    slide_menu.closeDrawer(slide_list0);
                }

                if (AlApp.SCREEN_MODE == 3) {
                    com.obrovex.alr.CustomAnimate.stopAS0();
                    setKeepScreen0(isNeedKeepBacklight());
                    AlApp.SCREEN_MODE = 0;
                    vis_background.invalidate();
                } else {
                    if (AlApp.SCREEN_MODE == 4) {
                        TTSData.stopTTS0(com.obrovex.alr.AlReader3Activity.this);
                        vis_background.invalidate();
                    } else if (AlApp.SCREEN_MODE == 1) {
                        AlApp.SCREEN_MODE = 0;
                        vis_background.invalidate();
                    } else if (AlApp.SCREEN_MODE == 2) {
                        vis_text.clearSelect();
                    } else if (PrefManager.getInt(R.string.keykey_back) == 0) {
                        int x = PrefManager.getInt(R.string.keykey_backmenu);
                        switch (x) {
                            case 1:
                                if (AlStack.backwardEnable())
                                    onCustomCommand(27, 0);
                                else
                                    showDialog(8);
                                break;
                            case 2:
                                if (AlStack.backwardEnable())
                                    onCustomCommand(27, 0);
                                break;
                            case 3:
                                command = PrefManager.getInt(R.string.keykey_back);
                                onCustomCommand(command, 0);
                                break;
                            default:
                                showDialog(7);
                                break;
                        }
                    }
                }
            }
			keyDownPresent = 0;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

    /**
     * Called by the speech engine, so UI changes are posted with runOnUiThread. "END MESSAGE" asks
     * TTSData for the next chunk. The text is marked and, when the chunk lies outside the page
     * from main_calc's start and end points, moved there. A finished book or any other utterance
     * stops TTS.
     */
    @Override
    public void onUtteranceCompleted(String s) {
        if (s.contentEquals("END MESSAGE")) {
            TTSPoint cp = TTSData.continueTTS();
            if (cp.currentVisual == -1)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TTSData.visTTS.stopTTS();
                    }
                });
            else
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int sstart = AlApp.main_calc.getStartPoint();
                        int send = AlApp.main_calc.getEndPoint();

                        AlApp.fMark0.startPos = cp.speakStart;
                        AlApp.fMark0.stopPos = cp.speakEnd;

                        // A chunk inside the page only redraws from the page start. One outside it
                        // jumps there, and calls setBookPosition(1) while the reader is not shown.
                        if (cp.speakStart >= sstart && cp.speakEnd <= send) {
                            vis_text.setRecalc(6, sstart, 0);
                        } else {
                            vis_text.setRecalc(6, cp.speakStart, 0);
                            if (!TTSData.isShow) AlApp.ourInstance.setBookPosition(1);
                        }

                    }
                });

        } else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TTSData.visTTS.stopTTS();
                }
            });
    }


}
