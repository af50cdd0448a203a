package com.obrovex.alr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.text.format.Time;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.reader.implement.R;

import fi.harism.curl.CurlView;

public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

	private boolean DEBUG = true; 

	private AsyncTaskManager mAsyncTaskManager;
	public CurlView glsfv = null;

	protected DrawerLayout slide_menu;
	protected BrightLayout slide_list0;
	protected LinearLayout slide_layout03;
	protected ListView slide_list02;
	private SlideAdapter slide_adapter;

	private BrightLayout vis_all0;
	private LinearLayout vis_all1;
	public AlHeaderClick vis_headerL;
	public MyTextView vis_headerT;

	public ClockFrame vis_background;

	private LinearLayout vis_bk_progress_0;
	private FrameLayout vis_bk_progress_1;
	private FrameLayout vis_bk_progress_2;

	private MyTextView vis_statuschapter;
	public AlStatusClick vis_status;
	private MyTextView vis_percent;
	private MyTextView vis_page;
	private MyTextView vis_battery;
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

	private AlProgressLine vis_progress;

	private int old_info_pos = -1;
	private int old_info_all = -1;
	private boolean newUpdatePosition = true;


	AlView vis_text;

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

	private static final int BRIGHTNESS_READINI = 0;
	private static final int BRIGHTNESS_VALUEPLUS = 2;
	private static final int BRIGHTNESS_TOSYSTEM = 4;
	private static final int BRIGHTNESS_VALUEMINUS = 3;


	public static final int SONY_DPAD_UP_SCANCODE = 105;
	public static final int SONY_DPAD_DOWN_SCANCODE = 106;
	public static final int SONY_DPAD_LEFT_SCANCODE = 125;
	public static final int SONY_DPAD_RIGHT_SCANCODE = 126;

	/**
	 * These are static so every instance shares the last reading. They keep their defaults until
	 * the first battery broadcast.
	 */
	public static int batteryLevel = 100;
	public static boolean batteryCharge = false;
	static private long lastkeyevent = 0;

	static AlFontParameters font_param = new AlFontParameters();	


	BroadcastReceiver getBatteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			batteryCharge = (intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING);
			// This scales the raw level to a percentage. For example, level 45 with scale 50 gives
			// 90.
			batteryLevel = (level * 100) / scale;
			// The text starts with "~" while charging and a space otherwise, so 87% reads "~87%"
			// or " 87%".
			String s = String.format("%c%d%%", batteryCharge ? '~' : ' ', batteryLevel);
			vis_battery.setText(s);
			if (PrefManager.useSlideMenu())
				if  (slide_adapter != null) slide_adapter.setBatteryInfo(s);
			vis_progress.setBattery(batteryLevel, batteryCharge);

			// Mode 4 always releases the keep-screen flag, whatever the battery state or backlight
			// setting.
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
					// The screen stays on in mode 3 regardless. Otherwise it stays on only while
					// charging or above 5% battery, with a nonzero keep-backlight setting, and
					// within that many minutes of the last tap. For example, a setting of 5 gives
					// a 300000 ms window.
					setKeepScreen0(AlApp.SCREEN_MODE == 3 || ((batteryCharge || (batteryLevel > 5)) && vvv != 0 && (System.currentTimeMillis() - lastUserTapTime) < vvv * 60000L));
				}
			}
		}
	};

	BroadcastReceiver getTimeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (ProfileManager.useClockUnderText() && (!PrefManager.isNeedWhiteTheme())) {
				vis_background.invalidate();
			}
			statusTime.setToNow();
			// Both fields are zero-padded to two digits, so 9:05 shows as "09:05".
			String s = String.format("%02d:%02d", statusTime.hour, statusTime.minute);
			vis_time.setText(s);
			if (PrefManager.useSlideMenu())
				if  (slide_adapter != null) slide_adapter.setTimeInfo(s);
			// Each clock tick rechecks the backlight rule, so the keep-screen flag can drop
			// without any battery event.
			setKeepScreen0(AlApp.SCREEN_MODE == 3 || (isNeedKeepBacklight()));
		}
	};


	private boolean stateWakeLock = false;
	private long lastUserTapTime = 0;
	private Menu myMenu = null;
	private int gotoCurrentPosition;
	private Time statusTime = new Time(Time.getCurrentTimezone());
	/**
	 * This is evaluated once when the class loads. It is true only for one manufacturer and model
	 * pair, matched case-insensitively.
	 */
	private static boolean NEW_METHOD_BACK_KEY = AlApp.getBuildField("MANUFACTURER").toLowerCase().contentEquals("samsung") && AlApp.getBuildField("MODEL").toLowerCase().indexOf("g891a") != -1;

	private final Handler handlerRE = new Handler();


	/**
	 * The application is closed before finish() and System.exit(0), so its shutdown work runs
	 * before the process ends.
	 */
	Runnable mRealExit = new Runnable() {
		@Override
		public void run() {
			AlApp.ourInstance.closeApplication();
			// The 1 s pause happens only when the two low bits of this option equal 2. It blocks
			// the thread running this Runnable.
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

	private Bitmap shortcutBMP = null;
	private int shortcutWidth = -1;

	public AlCustomMenu2 customMenu = null;

	private int keyDownPresent = 0;

	private int repeat_key_count = 0;

	private HorizontalScrollView vis_hsv;
	private LinearLayout vis_button;


}
