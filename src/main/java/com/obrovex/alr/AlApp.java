/*
 * Holds the reader's process-wide state in static fields: the open book, the page calculator,
 * databases, display metrics, markers and sync data. The constructor classifies the hardware from
 * Build fields. onCreate then sizes UI units from screen density, loads preferences, theme and
 * locale, and creates the book and calculator objects. Most instance methods share one pattern:
 * call lockBook, take the active AlFormats from main_book, act on it if it is non-null, then call
 * unlockBook in a finally block. They return a default value when the lock fails or no format is
 * active. Other methods save reading position, markers, citations and bookmarks to files, local
 * databases, device stores or a sync address.
 */
package com.obrovex.alr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obteVo.ALHyphen;
import com.obrovex.enjine.AlFileList;
import com.obrovex.formats.AlBook;
import com.obrovex.formats.AlBookScan;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlContent;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlLink;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.Base32Hex;
import com.obrovex.util.SonyBookSelector;
import com.onyx.android.sdk.data.cms.OnyxBookProgress;
import com.onyx.android.sdk.data.cms.OnyxCmsCenter;
import com.onyx.android.sdk.data.cms.OnyxHistoryEntryHelper;
import com.onyx.android.sdk.data.cms.OnyxMetadata;
import com.onyx.android.sdk.device.DeviceInfo;
import com.onyx.android.sdk.device.IDeviceFactory;
import com.reader.implement.R;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Constructed before onCreate, so only reflective Build reads and the device SDK are used for
 * detection here; Context resources are first touched in onCreate.
 */
public class AlApp extends Application {
	/**
	 * Set at the end of the constructor whenever a specific device was recognised, that is
	 * whenever device is no longer DEVICE_ALL.
	 */
	public static boolean			isNeedWhite = false;
	/**
	 * Set only in onCreate, and only when the inverse theme is applied because the white e-ink
	 * theme preference is off.
	 */
	public static boolean 			isInverse = false;
	/**
	 * False only when Build.MANUFACTURER matches one hard-coded vendor string exactly
	 * (case-sensitive). It keeps its default false if the first detection block throws before the
	 * assignment.
	 */
	public static boolean			USE_OPENGL;

	public static int				vm_heap;

	/**
	 * Maximum heap in megabytes, from Runtime.maxMemory shifted right by 20; for example 268435456
	 * bytes >> 20 gives 256.
	 */
	public static int 				heapSize;

	/**
	 * Created in onCreate. Its getStartPoint and getEndPoint give the visible text range, which
	 * sync, citations, bookmarks, search and sharing all read.
	 */
	public static calcVisual		main_calc;
	
	/**
	 * Created lazily by scanDIR or scanFile and then reused by both, so scan state is shared
	 * between them.
	 */
	protected static AlBookScan		main_scan;
	/**
	 * Owns the book lock and the active format; every locked accessor below delegates to it
	 * through lockBook, getBookFormat and unlockBook.
	 */
	public static AlBook 			main_book;
	/**
	 * Shared edit buffer: compareEditText decodes and rewrites its textEdit field, and
	 * saveEditFile passes it to save2Edit.
	 */
	public static final AlLinkPressed linkPressed = new AlLinkPressed();

	/**
	 * Result string of the most recent scanDIR call, copied from the scanner after the scan
	 * finishes.
	 */
	public static String			TaskResult;
	
	/**
	 * Device codes stored in device and mapped to labels by getDevName. The constructor picks one
	 * of these from Build fields, or DEVICE_ALL when nothing matches.
	 */
	public static final int 		DEVICE_ALL = 0;
	public static final int 		DEVICE_SONY_PRST1 = 1;
	public static final int 		DEVICE_NOOK_TOUNCH = 2;
	public static final int 		DEVICE_ONYX2 = 3;
	public static final int 		DEVICE_TEXET138 = 4;
	public static final int 		DEVICE_TOLINO = 5;
	public static final int 		DEVICE_TEXET176FL = 6;
	public static final int 		DEVICE_TEXET4N = 7;
	public static final int 		DEVICE_ONYX4 = 8;
	public static final int 		DEVICE_EPDUNIVERSAL = 9;
	public static final int 		DEVICE_TEXET4R = 10;

	public static final int 		DEVICE_NOOK3 = 11;
		
	public static final int 		DEVICE_TEST = 999;

	/**
	 * Sub-variants held in NOOK120. These are chosen by model in the constructor only on the
	 * DEVICE_NOOK_TOUNCH branch; other models stay NOOK_OLD.
	 */
	public static final int 		NOOK_OLD = 0;
	public static final int 		NOOK_NEW = 1;
	public static final int 		NOOK_GL = 2;

	/**
	 * Screen diagonal in inches, computed in onCreate from pixel counts divided by densityDpi and
	 * used to pick main_fine.
	 */
	public static double 			main_diagonal;
	
	/**
	 * Defaults to true; cleared for DEVICE_TEXET138, or set from the SDK touch type on the e-ink
	 * branch, where it falls back to true if that query throws.
	 */
	public static boolean			is_touch = true;
	public static boolean			is_backlight = false;
	public static int 				in_fullscreen = -1;
	
	private static final String		PATH_ROOT = "/";

	public static final String		ExtStorage = Environment.getExternalStorageDirectory().getPath();
	
	/**
	 * Set by registerActivity and cleared by unregisterActivity. getTotalPage, getCurrentPage and
	 * the page counts in setBookPosition dereference it directly, so they need an activity
	 * registered.
	 */
	public static AlReader3Activity	main_activity;
	/**
	 * Raw densityDpi copied in onCreate before any density-based adjustments.
	 */
	public static int				NonCompatDendityDPI;
	/**
	 * Opened lazily by getMainFavor and closed and nulled by closeMainFavor; onCreate resets it to
	 * null.
	 */
	public static FavorDB			main_favor;
	public static CatalogDB			main_library;
	public static WorkDB			main_DB;
	public static Context			main_context;
	public static Resources 		main_resource;
	
	/**
	 * Screen class of 0, 1 or 2, chosen in onCreate from density, diagonal and pixel size; the
	 * first matching rule wins.
	 */
	public static int				main_fine = 0;
	public static int				NOOK120 = NOOK_OLD;
	
	public static boolean			lock_touch = false;
	
	public static String			lastLoadFileName;

	/**
	 * Language code captured by verifyAndSetLocale. onCreate reads it for hyphenation, so
	 * verifyAndSetLocale(null) must run before that check.
	 */
	public static String			main_lang;
	
	public static final int IS_API = Build.VERSION.SDK_INT;
	
	/**
	 * Created in onCreate; readSyncFile and readSyncNet reset it and then fill it from the local
	 * sync file or the sync server.
	 */
	public static syncPosStruct		main_sync0;

	public static DisplayMetrics	main_metrics;
	
	/**
	 * Latched true by addMarker when called with clear set. setBookPosition(1) writes the .mrk
	 * file only while it is set, and clears it after the stream closes successfully.
	 */
	public static boolean 			need_save_marker = false;

	public static final ArrayList<AlFileList> zipList = new ArrayList<>();

	/**
	 * One of the SCREEN_MODE_* values. In SCREEN_MODE_SELECT, getSourceText and getWorkText take
	 * their range from fMark0 instead of the visible page.
	 */
	public static int 				SCREEN_MODE = 0;

	public static int				colorMainBack = Color.BLACK;

	public static int				colorMainText = Color.WHITE;

	public static final int 		SCREEN_MODE_TEXT = 0;
	public static final int 		SCREEN_MODE_DICT = 1;
	public static final int 		SCREEN_MODE_SELECT = 2;
	public static final int 		SCREEN_MODE_AS = 3;
	public static final int 		SCREEN_MODE_TTS = 4;
	
	/**
	 * Current selection range used in select mode; the initial -1,-1 makes getSourceText and
	 * getWorkText skip the format call.
	 */
	public static final AlMarker fMark0 = new AlMarker(-1, -1);
	/**
	 * Persisted markers. addMarker deactivates overlapping entries instead of removing them, and
	 * only entries with active set are written to the .mrk file.
	 */
	public static final ArrayList<AlMarker> fMark2 = new ArrayList<AlMarker>();

	/**
	 * Detection result returned by isDevice0; the constructor assigns it through AlApp.device
	 * because a local variable of the same name shadows it there.
	 */
	private static int				device;
	
	public static final String 		myDIR = "Neverland";

	public static final String 		myDIRBackup = myDIR + "/backup/";	
	public static final String 		myDIREdit = myDIR + "/editors/";	

	public static final String 		myDIRTmp = myDIR + "/tmp/";
	public static final String 		myDIRCite = myDIR + "/sync/cites/";

	public static final String 		myDIRSync0 = myDIR + "/sync/";
	
	public static final boolean		DEBUG_DRAW = false;
	
	public static final String 		myDIRDownload = "/Download/";

	/**
	 * Assigned in the constructor so static helpers such as isNetworkAvailable and
	 * copyFromAsert2Card can reach the application instance.
	 */
	public static AlApp 			ourInstance;
	public static AlApp getOurInstance() {
		return ourInstance;
	}

	/**
	 * Classifies the device in two passes. The first matches Build model, manufacturer and device
	 * strings. The second, reached only if the first left DEVICE_ALL, matches brand strings and
	 * asks the device SDK. Each pass has its own catch, so a failure leaves whatever the earlier
	 * steps set.
	 */
	public AlApp() {
		ourInstance = this;
		
		device = DEVICE_ALL;
		
		// Every flag below is computed before the if-chain. The chain tests them in a fixed order
		// (NOOK3, NOOK, PRST1, Texet138, Tricolor176, Tricolor), so a device matching several
		// flags gets the earliest code.
		try {
			String model = getBuildField("MODEL");
			String manufacturer = getBuildField("MANUFACTURER");
			// This local shadows the static field of the same name, which is why the assignments
			// below write AlApp.device explicitly.
			String device = getBuildField("DEVICE");
			
			final boolean isNOOK = (manufacturer.toLowerCase().contentEquals("barnesandnoble") && device.toLowerCase().contentEquals("zoom2"));
			final boolean isPRST1T2 = (manufacturer.toLowerCase().contentEquals("sony") && (model.startsWith("PRS-T")));
			final boolean isZ1S2122B = (manufacturer.toLowerCase().contentEquals("smartdevices") && (model.toLowerCase().startsWith("z1")) && (device.toLowerCase().startsWith("s2122b")));
			final boolean isTexet138 = (device.toLowerCase().contentEquals("texet") && (model.toLowerCase().contentEquals("rk29sdk")));
			final boolean isTricolor = (model.toLowerCase().contentEquals("trekstor") && (device.toLowerCase().contentEquals("rk29sdk"))) ||
										(model.toLowerCase().contentEquals("bk6024l") && (device.toLowerCase().contentEquals("texet"))) ||
										(model.toLowerCase().contentEquals("tb-176fl") && (device.toLowerCase().contentEquals("tb-176fl"))) ||
										(model.toLowerCase().contentEquals("tb-156hd") && (device.toLowerCase().contentEquals("tb-156hd")));
			final boolean isTricolor176 =(model.toLowerCase().contentEquals("tb-576hd") && (device.toLowerCase().contentEquals("tb-576hd")));
			
			// Matched on model alone and case-sensitively, and tested before isNOOK, so these two
			// models never reach the NOOK_TOUNCH branch.
			final boolean isNOOK3 = (model.contentEquals("BNRV510") || model.contentEquals("BNRV520"));
					
			USE_OPENGL = !"Xiaomi".contentEquals(manufacturer);
			
			if (isNOOK3) {
				AlApp.device = DEVICE_NOOK3;
			} else
			if (isNOOK) {
				AlApp.device = DEVICE_NOOK_TOUNCH;
				
				// BNRV500 selects NOOK_GL, BNRV350 or BNRV300 selects NOOK_NEW, and any other
				// model on this branch keeps NOOK_OLD.
				if (model.contentEquals("BNRV500"))
					NOOK120 = NOOK_GL;
				else
				if (model.contentEquals("BNRV350") || model.contentEquals("BNRV300"))
					NOOK120 = NOOK_NEW;
			} else
			if (isPRST1T2)
				AlApp.device = DEVICE_SONY_PRST1;
			else
			if (isTexet138) {
				AlApp.device = DEVICE_TEXET138;
				AlApp.is_touch = false;
			} else
			if (isTricolor176) {
				// The API level splits one hardware match into two codes: API 14 or higher gives
				// DEVICE_TEXET4R, anything lower gives DEVICE_TEXET176FL. The same split applies
				// to the next branch with DEVICE_TEXET4N.
				AlApp.device = IS_API >= 14?DEVICE_TEXET4R:DEVICE_TEXET176FL;
				AlApp.is_backlight = true;
			} else
			if (isTricolor) {
				AlApp.device = IS_API >= 14?DEVICE_TEXET4N:DEVICE_TEXET176FL;
				AlApp.is_backlight = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Brand is compared case-insensitively against five names, with MANUFACTURER tried as a
		// fallback when BRAND does not match.
		try {
			boolean isONYX;
			String brand = getBuildField("BRAND");
			isONYX = brand.equalsIgnoreCase("Onyx") ||
					 brand.equalsIgnoreCase("Onyx-Intl") ||
					 brand.equalsIgnoreCase("Artatech") ||
				 	 brand.equalsIgnoreCase("CasaDeLiBro") ||
				 	 brand.equalsIgnoreCase("MacCentre");
			if (!isONYX) {
				brand = getBuildField("MANUFACTURER");
				isONYX = brand.equalsIgnoreCase("Onyx") ||
						 brand.equalsIgnoreCase("Onyx-Intl") ||
						 brand.equalsIgnoreCase("Artatech") ||
						 brand.equalsIgnoreCase("CasaDeLiBro") ||
						 brand.equalsIgnoreCase("MacCentre");
			}
			
			if (isONYX && (AlApp.device == DEVICE_ALL)) {
				// The SDK is queried only on API 8 or higher and only for e-ink screens. Touch and
				// front-light queries each have their own fallback (touch true, front light
				// false), so one failing query does not stop classification.
				if (IS_API >= 8) {
					try {
						if (DeviceInfo.currentDevice.isEInkScreen()) {
							try {
								AlApp.is_touch = DeviceInfo.currentDevice.getTouchType(this) != IDeviceFactory.TouchType.None?true:false;
							} catch (Exception e) {
								AlApp.is_touch = true;
							}
							try {
								AlApp.is_backlight = DeviceInfo.currentDevice.hasFrontLight(this);
							} catch (Exception e) {
								AlApp.is_backlight = false;
							}
							
							AlApp.device = (IS_API >= 14) ? DEVICE_ONYX4 : DEVICE_ONYX2;
						}
					} catch (Exception e1) {} 
				}
			}
		} catch (Exception e) {}
		
		// Derived once from the final detection result; onCreate later reads the separate
		// white-theme preference, not this flag.
		isNeedWhite = (AlApp.device != DEVICE_ALL); 
		
		AlStack.clearStack();
	}
	
	/**
	 * Returns false for five device codes (NOOK_TOUNCH, TEXET138, TEXET4R, TEXET4N, TEXET176FL)
	 * and true for all others, including DEVICE_ALL.
	 */
	public static boolean isTTSPresent() {
		if (AlApp.device == DEVICE_NOOK_TOUNCH ||
			AlApp.device == DEVICE_TEXET138 ||
			AlApp.device == DEVICE_TEXET4R ||
			AlApp.device == DEVICE_TEXET4N ||
			AlApp.device == DEVICE_TEXET176FL
		)
			return false;
		return true;
	}

	public static int isDevice0() {
		return device;
	}
	/**
	 * Reads a public static field of Build by name through reflection. Any failure, such as a
	 * missing field or a non-String value, yields an empty string, so callers can call toLowerCase
	 * and contentEquals without a null check.
	 */
	public static final String getBuildField(String name) {
	    try {
	        Field field = Build.class.getField(name);
	        return (String)field.get(null);
	    } catch (Exception e) {
	        return "";
	    }
	}
	
	/**
	 * Compares the language of the base context's current configuration with the argument,
	 * ignoring case.
	 */
	public boolean useLand(String language){
        if (getBaseContext().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(language))
            return true;
        return false;
    }
	 
	/**
	 * Applies the stored language preference to the application (activity null) or to the given
	 * activity. It does so only when the code is in the supported list and differs from the
	 * language already active, which keeps repeated calls from onConfigurationChanged from
	 * reapplying the same locale. On the first application-level call it records the system
	 * language in main_lang.
	 */
	public void verifyAndSetLocale(Activity activity) {
		if (activity == null &&  main_lang == null) 
			main_lang = getBaseContext().getResources().getConfiguration().locale.getLanguage();
		
		String	js1 = PrefManager.getString(R.string.keylocal);
		
		// On API levels below 10, fourteen language codes return early here and keep the system
		// locale; main_lang was already captured above, so it reflects the system language in that
		// case.
		if ("el".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}

		if ("uk".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}

		if ("be".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}
		
		if ("pl".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}
		
		if ("bg".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}
		
		if ("tr".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}
		
		if ("az".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}

		if ("hu".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}

		if ("sk".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}

		if ("cs".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}

		if ("ro".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}
		
		if ("it".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}
		
		if ("pt".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}
		
		if ("ar".equalsIgnoreCase(js1) && (IS_API < 10)) {
			return;
		}
		
		
		// A null preference fails the first test. Twenty codes are accepted. For example,
		// preference "de" with current "en" passes and is applied, while preference "en" with
		// current "en" does nothing.
		if ((js1 != null) && (js1.equalsIgnoreCase("en") || 
				   	 		 js1.equalsIgnoreCase("ru") ||
				   	 		 js1.equalsIgnoreCase("el") || 
				   	 		 js1.equalsIgnoreCase("de") ||
				   	 		 js1.equalsIgnoreCase("be") ||
				   	 		 js1.equalsIgnoreCase("zh") ||
				   	 		 js1.equalsIgnoreCase("pl") ||
				   	 		 js1.equalsIgnoreCase("tr") ||
				   	 		 js1.equalsIgnoreCase("bg") ||
				   	 		 js1.equalsIgnoreCase("az") ||
				   	 		 js1.equalsIgnoreCase("hu") ||
				   	 		 js1.equalsIgnoreCase("es") ||
				   	 		 js1.equalsIgnoreCase("sk") ||
				   	 		 js1.equalsIgnoreCase("cs") ||
				   	 		 js1.equalsIgnoreCase("fr") ||
				   	 	     js1.equalsIgnoreCase("ro") ||
				   	 	     js1.equalsIgnoreCase("pt") ||
				   	 	     js1.equalsIgnoreCase("ar") ||
				   	 	     js1.equalsIgnoreCase("it") ||
				   	 	     js1.equalsIgnoreCase("uk"))
			&& !js1.equalsIgnoreCase(
					(activity == null)?
							getBaseContext().getResources().getConfiguration().locale.getLanguage():
							activity.getBaseContext().getResources().getConfiguration().locale.getLanguage())) {
			// Locale.setDefault also changes the JVM default, which affects later String.format
			// and no-argument toLowerCase calls such as the one in findStringFromStart.
			Locale locale = new Locale(js1); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			if (activity == null) {
				getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
				// main_lang is refreshed only on the application-level path; applying the locale
				// to an activity leaves it unchanged.
				main_lang = getBaseContext().getResources().getConfiguration().locale.getLanguage();
			
			} else
				activity.getBaseContext().getResources().updateConfiguration(config,activity.getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
	/**
	 * A system configuration change can restore the system language, so the stored preference is
	 * reapplied after the superclass has handled the change.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        verifyAndSetLocale(null);
    }
	
	
	/**
	 * Base size in pixels for covers and buttons; it is 36 until onCreate scales it by screen
	 * density.
	 */
	public int button_size = 36;
	
	public int getCoverWidthNormal() {
		return button_size;
	}
	/**
	 * Cover preference 1 to 3 picks a multiplier of button_size, one step larger on recognised
	 * e-readers. For example, with button_size 72 and setting 2, DEVICE_ALL gives (int)(72*1.5) =
	 * 108 and a recognised device gives 144. Any other setting returns button_size.
	 */
	public int getCoverWidthFull() {
		switch (PrefManager.isCoverShow()) {
			case 1:
				return isDevice0() == DEVICE_ALL ? button_size : ((int)(button_size * 1.5));

			case 2:
				return isDevice0() == DEVICE_ALL ? (int)(button_size * 1.5) : button_size * 2;
			case 3:
				return isDevice0() == DEVICE_ALL ? button_size * 2 : button_size * 3;
			default:
				return button_size;
		}
	}

	
	public int getCoverWidthForNet() {
		return isDevice0() == DEVICE_ALL ? button_size : ((int)(button_size * 1.5));
	}
	
	/**
	 * Height is 1.5 times the width, computed as res + (res >> 1); for example 72 gives 108, and
	 * an odd 45 gives 45 + 22 = 67 because the shift rounds down.
	 */
	public int getCoverHeightForNet() {
		int res = getCoverWidthForNet();
		return res + (res >> 1); 
	}

	
	public int getCoverHeightNormal() {
		return button_size;
	}
	
	/**
	 * Same 1.5 ratio as getCoverHeightForNet, applied to the preference-dependent full width.
	 */
	public int getCoverHeightFull() {
		int res = getCoverWidthFull();
		return res + (res >> 1); 
	}
	
	/**
	 * Order matters: context and resources must exist before metrics; PrefManager.read_all must
	 * run before any preference read; and verifyAndSetLocale must set main_lang before the
	 * hyphenation check below reads it.
	 */
	@Override public void onCreate() {
		super.onCreate();

		main_context = getApplicationContext();
		main_resource = main_context.getResources();

		main_DB = new WorkDB();
		main_sync0 = new syncPosStruct();
		
		Base32Hex.decode2int("0065", false);
		Base32Hex.decode2int("0072", false);
		Base32Hex.decode2int("00GH", false);
		Base32Hex.decode2int("0176", false);
		
		heapSize = (int) (Runtime.getRuntime().maxMemory()>>20);
		
		main_metrics = main_context.getResources().getDisplayMetrics();
		
		// Each axis in inches is pixels divided by dpi. For example, 1080x1920 at 480 dpi gives
		// 4.0 and 2.25, so the diagonal is sqrt(16 + 5.06), about 4.59.
		double x = (double) main_metrics.heightPixels / main_metrics.densityDpi;
		double y = (double) main_metrics.widthPixels / main_metrics.densityDpi;
		main_diagonal = Math.sqrt(x * x + y * y);

		NonCompatDendityDPI = main_metrics.densityDpi;
		// The first matching rule wins: at least 240 dpi with a diagonal of 7 inches or more gives
		// 2; a smaller side above 480 px at no more than 160 dpi gives 1; a larger side above 960
		// px at no more than 240 dpi gives 2; otherwise main_fine stays 0. For example, 800x1280
		// at 160 dpi fails the first rule and matches the second, giving 1.
		if ((main_metrics.densityDpi >= 240) && (main_diagonal >= 7)) {
			main_fine = 2;
		} else
		if ((Math.min(main_metrics.heightPixels, main_metrics.widthPixels) > 480) && (main_metrics.densityDpi <= 160)) {
			main_fine = 1;
		} else
		if ((Math.max(main_metrics.heightPixels, main_metrics.widthPixels) > (960)) && (main_metrics.densityDpi <= 240)) {
			main_fine = 2;
		}
		
		// Tiers by dpi using the platform constants: 480 or more gives 144, 320 or more gives 108,
		// above 160 gives 72, exactly 160 gives 48, and anything lower keeps 36. For example, 213
		// dpi falls in the above-160 tier and gets 72.
		if (main_metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH)
			button_size = 36 * 4;
		else
		if (main_metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
			button_size = 36 * 3;
		else
		if (main_metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH)
			button_size = 36 * 2;
		else
		if (main_metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM)
			button_size = 36 * 2;
		else
			if (main_metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
				button_size = 36 + 12;
			else
			button_size = 36;
		
		PrefManager.read_all(true);
		
		// Device identifier loaded from preferences; writeSyncPos reads the same preference
		// directly when it builds sync strings.
		AlApp.deviceID = PrefManager.getLong(R.string.keymain_id);
		
		// The white e-ink theme takes precedence; the inverse theme and isInverse are considered
		// only when that preference is off.
		if (PrefManager.isNeedWhiteTheme()) {
			setTheme(R.style.ThemeALREINK);			
		} else
		if (PrefManager.isThemeInverse(true)) {
			AlApp.isInverse = true;
			setTheme(R.style.ThemeALRInverse);
		}
		
		verifyAndSetLocale(null);

		
		PrefManager.makeBackup(true, null);
		
		ProfileManager.emptycall();

		main_book = new AlBook();
		main_calc = new calcVisual(0);
	
		main_favor = null;
		main_library = null;
		// Hyphenation data is reloaded only for Russian; any exception is printed and startup
		// continues.
		try {	
			if (main_lang.contentEquals("ru"))
				ALHyphen.reinit_hyph(this, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Initialises the analytics SDK and turns on its logging.
		UMConfigure.init(this,1,null);
		UMConfigure.setLogEnabled(true);
		Log.e("TAG","together");
	}

	// two days
	private final static Long 		DEL_TIME_NET = 2L * 24 * 60 * 60 * 1000;

	// thirty days
	private final static Long 		DEL_TIME_LOCAL = 30L * 24 * 60 * 60 * 1000;
	
	/**
	 * Starts a minimum-priority background thread that walks the tmp folder under the catalog
	 * preference and returns at once. synchronized covers only creating and starting the thread,
	 * not the walk itself, and exceptions inside the walk are printed.
	 */
	public synchronized void clearTmpFiles() {
		final Thread		h_cl;
		h_cl = new Thread() {
		@Override
		public void run() {
			try {
				Long cTime = System.currentTimeMillis();
				
				// The catalog preference is concatenated directly, so it has to end with a path
				// separator for this to name a subfolder.
				String sss = PrefManager.getString(R.string.keymain_catalog) +  "AlReader/tmp/";
				clearTmpFilesDirectory(sss, cTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}};
		
		try {
			h_cl.setPriority(Thread.MIN_PRIORITY);
			h_cl.start();
		} catch (Exception e) {}

	}
	
	@SuppressLint({ "DefaultLocale", "SdCardPath" })
	private void clearTmpFilesDirectory(final String input, final Long cTime) {
		File saF = new File(input);
		
		// Computed from the full path, and recursion passes absolute child paths, so everything
		// below a "_net" folder also uses the two-day limit.
		final boolean isNet = input.contains("_net"); 
		
		saF.listFiles(new FilenameFilter() {
			 @SuppressLint({ "DefaultLocale", "SdCardPath" })
			 @Override
			public boolean accept(File dir, String n0) {
				// Entries whose names start with a dot are skipped and never deleted.
				if (!n0.startsWith(".")) { 
				
					File currentF = new File(dir + "/" + n0);
					// Entries lacking either read or write permission are left untouched,
					// including any subtree beneath them.
					if (currentF.canRead() && currentF.canWrite()) {
						// Children are processed before the directory's own age check. File.delete
						// removes a directory only when it is empty, so an older directory
						// survives while it still holds newer files.
						if (currentF.isDirectory()) {
							clearTmpFilesDirectory(currentF.getAbsolutePath(), cTime);
							
							Long lastmodified = currentF.lastModified();
							if ((cTime - lastmodified) > DEL_TIME_LOCAL) {
								try {
									currentF.delete();
								} catch (Exception e) {}
							}
						} else 
						if (currentF.isFile()) {
							Long lastmodified = currentF.lastModified();
							if ((cTime - lastmodified) > (isNet ? DEL_TIME_NET : DEL_TIME_LOCAL)) {
								try {
									currentF.delete();
								} catch (Exception e) {}
							}
						}
					}
					return false;
				}
				 
				return false;
			}
		} );
		
	}
	
	/**
	 * Opens the favourites database on first use, with the four-argument-version constructor on
	 * API 14 or higher and the no-argument constructor otherwise, and returns the cached instance
	 * after that.
	 */
	public static final FavorDB getMainFavor() {
		if (main_favor == null) {
            if (IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                main_favor = new FavorDB(4);
			else
				main_favor = new FavorDB();
		}
    	
		return main_favor;
	}
	
	/**
	 * Nulls the field after closing so the next getMainFavor call opens a fresh instance.
	 */
	public static final void closeMainFavor() {
		if (main_favor != null) {
			main_favor.close();
			main_favor = null;
		}
	}
	 

	 /**
	  * setBookPosition(1) runs the full save path (database record, markers, device store and
	  * sync) before preferences are written and main_DB is closed, which setBookPosition still
	  * needs.
	  */
	 public void closeApplication() {
		setBookPosition(1);
		PrefManager.write_all();
		main_DB.close();
	}

	/**
	 * The stored name may carry ":member" after the file path. Only the part before the first ':'
	 * is checked, and the whole name is returned. Returns null unless that file exists and is
	 * readable.
	 */
	public static final String openPrevBook() {
		String result = null;
		
		// -1 means no previous book is recorded. For example, a stored "/sd/books/a.zip:b.fb2"
		// checks "/sd/books/a.zip" on disk and returns the full string.
		int IDBook = main_DB.getPrevBookID();
		if (IDBook != -1) {
			DBBookInfo bI = main_DB.getBookInfo1(IDBook);
			if ((bI != null) && (bI.fullName != null) && (bI.fullName.length() > 0)) {
				int posI = bI.fullName.indexOf(':');
				
				if (posI != -1)
					result = bI.fullName.substring(0, posI);
				else
					result = bI.fullName;
				
				File currentF = new File(result);
				if (currentF.exists() && currentF.canRead()) 
					return bI.fullName;
				else
					result = null;
			}
		}
		
		return result;
	}
	 
	 /**
	  * Passes true to isEdit, while canEditable passes false; both return false when the lock
	  * fails or no format is open.
	  */
	 public boolean canViewSource() {
		 boolean res = false;
			if (lockBook(false)) {
				try {
					AlFormats actBook = getBookFormat();
					if (actBook != null)
						res = actBook.isEdit(true);
				} finally {
					unlockBook();
				}
			}		 

	 	return res;	 
	 }

	 public boolean canEditable() {
		 boolean res = false;
			if (lockBook(false)) {
				try {
					AlFormats actBook = getBookFormat();
					if (actBook != null)
						res = actBook.isEdit(false);
				} finally {
					unlockBook();
				}
			}		 

	 	return res;	 	 
	 } 

	 /**
	  * Any exception thrown by the format while building the table is printed, and null is
	  * returned.
	  */
	 public String getTableBody(int begin) {
		 String res = null;
			if (lockBook(false)) {
				try {
					AlFormats actBook = getBookFormat();
					if (actBook != null)
						try {
							res = actBook.getTableBody(begin, null);
						} catch (Exception e) {
							e.printStackTrace(); 
						}
				} finally {
					unlockBook();
				}

			}

		return res;	 	 
	 } 
	 
	 /**
	  * Returns the link's positionS, or -1 when the lock fails, no format is open or the name is
	  * not found.
	  */
	 public int getInternalLink0(String name) {
		 int res = -1;
			if (lockBook(false)) {
				try {
					AlFormats actBook = getBookFormat();
					
					
					if (actBook != null) {
						AlLink lk = actBook.getLinkByName0(name, false);
						if (lk != null)
							res = lk.positionS; 
					}
					
				} finally {
					unlockBook();
				}			 
			}
			

		return res;	 	 
	 }

	 public boolean canChangeCP() {
		 boolean res = false;
			if (lockBook(false)) {
				try {
					AlFormats actBook = getBookFormat();
					if (actBook != null)
						res = actBook.canChangeCP();
				} finally {
					unlockBook();
				}
			}
 
		return res;	 	 
	 }
	 
	 public void resetArchiveName() {
			if (lockBook(false)) {
				try {
					AlFormats actBook = getBookFormat();
					if (actBook != null)
						actBook.resetArchiveName();
				} finally {
					unlockBook();
				}
			}
	 }
	 
	 	/**
	 	 * Unlike the other accessors, this one locks with read_val true. The outcome goes into
	 	 * point.currentVisual: 0 when the format found a next point, and -1 otherwise, including
	 	 * when the lock fails.
	 	 */
	 	public void getNextPointTTS(TTSPoint point) {
	 		boolean res = false;
			if (lockBook(true)) {
				try {
					AlFormats actBook = getBookFormat();
					if (actBook != null)
						res = actBook.getNextPointTTS(point);
				} finally {
					unlockBook();
				}
			}
	
			point.currentVisual = (!res) ? -1:0;
			if (point.currentVisual == -1) {
				point.currentVisual++;
				point.currentVisual--;
			}
	 	} 
	 
	 /**
	  * The book record is saved with id -1 here, not with main_book.book_idbase0 as
	  * setBookPosition does. The database is then closed and preferences written before the
	  * superclass call.
	  */
	 @Override public void onTerminate() {
			if (lockBook(false)) {
				try {
					AlFormats actBook = getBookFormat();
					if (actBook != null)
						main_DB.saveFileInfo01(-1, main_book.book_public, main_book.book_position, actBook.getTune(), actBook.getCP0(), actBook.getSize());
				} finally {
					unlockBook();
				}
			}
			
		main_DB.close();
		PrefManager.write_all();
		super.onTerminate();
	}
	
		/**
		 * Right-aligns the current time in milliseconds in an 18-character field, so a 13-digit
		 * value gets five leading spaces.
		 */
		@SuppressLint("DefaultLocale") public static final String shtampTime() {
			return String.format("%18d", System.currentTimeMillis());
		}
		
		/**
		 * Any code missing from the switch keeps the initial label "error".
		 */
		public static final String getDevName() {
			String name = "error";
			
			switch (device) {
			case DEVICE_ALL:
				name = "ALL";
				break;
				
			case DEVICE_SONY_PRST1:
				name = "SONY T1/2";
				break;
				
			case DEVICE_NOOK_TOUNCH:
				name = "NST";
				break;

			case DEVICE_ONYX2:
				name = "ONYX2";
				break;
				
			case DEVICE_TEXET138:
				name = "T138";
				break;
				
			case DEVICE_TOLINO:
				name = "TOLINO";
				break;
				
			case DEVICE_TEXET176FL:
				name = "T176";
				break;
				
			case DEVICE_TEXET4N:
				name = "TN";
				break;
				
			case DEVICE_TEXET4R:
				name = "TR";
				break;
					
			case DEVICE_ONYX4:
				name = "ONYX4";
				break;
				
			case DEVICE_EPDUNIVERSAL:
				name = "UNIVERSAL";
				break;
				
			case DEVICE_NOOK3:
				name = "Nook Glowlight 3";
				break;
			
			case DEVICE_TEST:
				name = "TEST";
				break;
			}
			
			return name;
		}

		public static long deviceID;
		
		public static void registerActivity(AlReader3Activity activity) {
			main_activity = activity;
		}

		/**
		 * Does nothing while no activity is registered.
		 */
		public static void setHeaderMargins0(int l_left, int l_top, int l_right, int l_bottom) {
			if (main_activity != null)
				main_activity.setHeaderMargins(l_left, l_top, l_right, l_bottom);  
		}
		
		/**
		 * The sync data is reset first, so stale values are cleared even when the lock fails or no
		 * sync file exists; an IOException from reading is printed.
		 */
		public void readSyncFile() {
			main_sync0.reset();
	    	
			if (lockBook(false)) {
				try {
					readSyncFile0();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					unlockBook();
				}
			}			
		}
		/**
		 * Returns true when an active network reports connected and false when there is none. If
		 * the check itself throws, for example because ourInstance is still null, it returns true
		 * so callers attempt the network anyway.
		 */
		public static boolean isNetworkAvailable() {
			try {
				ConnectivityManager connectivityManager 
			          = (ConnectivityManager) ourInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				return activeNetworkInfo != null && activeNetworkInfo.isConnected();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
	
		}
		
		/**
		 * Runs a synchronous HTTP POST on the caller's thread and blocks for up to the 5-second
		 * connect timeout plus the 5-second read timeout. Newer platform levels reject network
		 * calls on the main thread, so callers need a worker thread.
		 */
		public void readSyncNet() {
			main_sync0.reset();

			String nameURL = PrefManager.getString(R.string.keysync_syncnet);

			nameURL = AlBook.getValidNetNameUser(nameURL);
			
			try {
				if (isNetworkAvailable()) {
	                final HttpParams httpParams = new BasicHttpParams();
	                HttpConnectionParams.getConnectionTimeout(httpParams);
	                HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
	                HttpConnectionParams.setSoTimeout(httpParams, 5000);
	                final DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);

	                // The format appends '&'-joined parameters to the normalised sync address;
	                // only the book file name is URL-encoded.
	                final HttpPost httppost = new HttpPost(String.format("%s&p=null&n=%s&a=AlReader", nameURL, URLEncoder.encode(AlApp.main_book.book_files0)));						

	                final HttpResponse response = httpclient.execute(httppost);
	             
	                // Only a 200 status with a non-null entity passes the body to scanNet; any
	                // other response leaves main_sync0 in its reset state.
	                if (response.getStatusLine() != null) {	               
		                if (response.getStatusLine().getStatusCode() == 200) {
		                    final HttpEntity resEntity = response.getEntity();
		                    
		                    if (resEntity != null) {
		                        final String html = EntityUtils.toString(resEntity);
		                        
		                        main_sync0.scanNet(html);
		                    }
		                } 
	                }
	            } else
	            	main_sync0.setErrorNoConnect();
	        } catch (Exception e) {
	            e.printStackTrace();
	            Log.e("readsync", "except");
	        }
			
		}
	 
		/**
		 * Copies a content URI into a local file and returns its path, or null when the copy
		 * fails. The display name and size come from the provider when available. An existing
		 * local file of matching size is reused instead of being copied again.
		 */
		public String saveContent2File2 (String file, Activity act) throws IOException {
			Uri uri = Uri.parse(file);
			long sizeFile = 0;
			String contName = null;
			
			Cursor returnCursor = null;
			// A null cursor or a missing row throws inside this try; the exception is printed and
			// the method continues with a null name and zero size.
			try {
				returnCursor = act.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
				
				int return00 = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				int return01 = returnCursor.getColumnIndex(OpenableColumns.SIZE);
				returnCursor.moveToFirst();
			
				if (return01 >= 0) {
					sizeFile = returnCursor.getLong(return01);
					Log.e("contName0", Long.toString(sizeFile));
				}
	
				if (return00 >= 0) {
					contName = returnCursor.getString(return00);
					Log.e("contName1", contName);
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (returnCursor != null) 
				returnCursor.close();
			
			// Without a provider display name, the last URI path segment is used as the name.
			if (null == contName) {
				contName = uri.getLastPathSegment();
				
				Log.e("contName2", contName);
			}

			// getFileNamePart strips everything up to the last '/' and rejects "", "." and "..",
			// so the name cannot contain a separator and names an entry directly in the target
			// directory.
			contName = getFileNamePart(contName);

			String fName = null;
			
			// A name without a dot gets a synthesized name: hex timestamp, then hex size, then the
			// original name. For example, size 4096 and name "book" give "<hexTime>1000book"; a
			// negative size contributes nothing.
			if ((contName == null) || !contName.contains(".")) {
				fName = (sizeFile < 0)?"":Long.toHexString(sizeFile); 
				fName += contName;
				fName = Long.toHexString(System.currentTimeMillis()) + fName;
			} else
				fName = contName;
			
			String loc = null;
			
			// The download path is used if it is a writable directory; otherwise the first
			// app-specific external files directory is used.
			File test = new File(PrefManager.getDownloadPath());
			if (test.isDirectory() && test.canWrite())
				loc = PrefManager.getDownloadPath() + fName;
			else
				loc = act.getExternalFilesDirs(null)[0].getAbsolutePath() + "/" + fName;
			
			File new00f = new File(loc);
			
			// An existing readable regular file is reused when the provider gave no size (0) or
			// the sizes match. For example, 1048576 reported and 1048576 on disk means no copy is
			// made and the path is returned.
			if ((null == new00f) ||
				!new00f.exists() ||
				!new00f.canRead() ||
				!new00f.isFile() ||
				(sizeFile != 0) && (new00f.length() != sizeFile)) {

				Log.e("contName4", "file loading...");
				
				InputStream ip = null;
				FileOutputStream ot = null;
				// Copies in 4 KB chunks and returns the path only after both streams are closed;
				// on any exception both streams are closed and null is returned.
				try {
					ip = act.getContentResolver().openInputStream(uri);
					if (ip != null) {
						ot = new FileOutputStream(new00f);
						
				        byte[] buf = new byte[4096];

				        int len;
				        
				        int all = 0;
				        if (ip != null) {
				            while ((len = ip.read(buf)) > 0) {
				            	ot.write(buf, 0, len);
				            	all += len;
				            }
				        }
				        
				        ot.close();
				        ip.close();
				        ip = null;
				        
				        Log.e("contName5", Integer.toString(all));

				        return loc;
					}
	
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (ot != null)
					try { ot.close(); } catch (IOException e) {}
				if (ip != null)
					try { ip.close(); } catch (IOException e) {}
				Log.e("contName6", "except load");
				return null;
			} else
				Log.e("contName3", "file exists " + Long.toString(new00f.length()));
			
			return loc;
		}
		
		/**
		 * Older variant of the copy, always targeting the download path. It does not guard the
		 * cursor query. An existing readable file at the target is returned without a size check.
		 */
		public String saveContent2File (Uri uri2, Activity act) throws IOException {
			
			InputStream is = null;
			
			String fName = null;
	        
			Cursor returnCursor = act.getContentResolver().query(uri2, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
			int return00 = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int return01 = returnCursor.getColumnIndex(OpenableColumns.SIZE);
			returnCursor.moveToFirst();
			
			// The display name is reduced to its last path component before being appended to the
			// download path.
			fName =  PrefManager.getDownloadPath() + getFileNamePart(returnCursor.getString(return00));
			
			Long sizeFile = returnCursor.getLong(return01);
			returnCursor.close();

			// The dot test runs on the whole path, download directory included; a path without any
			// dot is replaced by a hex timestamp name.
			if ((null == fName) || !fName.contains("."))
				fName = PrefManager.getDownloadPath() + Long.toHexString(System.currentTimeMillis());
			
			try {
				is = act.getContentResolver().openInputStream(uri2); 
				
				if (is != null) {
					String extStorageDirectory0 = fName;
					File new00f = new File(extStorageDirectory0);
					if (null == new00f)
						return null;
					
					if (new00f.exists() && new00f.canRead() && new00f.isFile()) {
						is.close();
						is = null;
						
						return extStorageDirectory0;					
					}
						
					FileOutputStream ot = new FileOutputStream(new00f);
					
			        byte[] buf = new byte[1024];

			        int len;
			        
			        if (is != null) {
			            while ((len = is.read(buf)) > 0) {
			            	ot.write(buf, 0, len);
			            }
			        }
			        
			        ot.close();
			        is.close();
			        is = null;
			         
			        return extStorageDirectory0;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
			
		/**
		 * Examples: "/a/b/c.txt" gives "c.txt"; "dir/" gives null because nothing follows the
		 * slash; null gives null.
		 */
		private static String getFileNamePart(String name) {
			if (name == null)
				return null;
			String res = name.substring(name.lastIndexOf('/') + 1);
			if ((res.length() == 0) || ".".equals(res) || "..".equals(res))
				return null;
			return res;
		}

		/**
		 * Reads the file that writeSyncPos mode 1 writes ("#id#pos"). Only one read of at most 64
		 * bytes is made, and len is passed to scanFile as returned, so it is -1 for an empty file.
		 */
		private void readSyncFile0() throws IOException {
			File in = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/sync/" + main_book.book_files0);
			if ((in != null) && in.exists()) {
				FileInputStream ot = new FileInputStream(in);
				byte buf[] = new byte[64];
				
				int len;
				try {
					len = ot.read(buf);
				} finally {
					ot.close();
				}
				
				main_sync0.scanFile(buf, len);
			}
		}

		/**
		 * Appends a citation to two UTF-8 text files: "<book dir>/<name>.cite.txt" next to the
		 * book, and catalog "AlReader/sync/cites/<folder>/cite.txt". Each gets a dated header with
		 * the read percentage, the book title line and the text. Returns false when no format is
		 * open or a write fails.
		 */
		public boolean saveCite(String title) {
			boolean res = false;
			
			if ((null == title) || (title.length() < 1))
				return false;
			
			// The title must have the form "folder:text"; the part before the first ':' names the
			// sync subfolder, and "/" means none.
			int posPos = title.indexOf(':');
			String fN = title.substring(0, posPos);
			title = title.substring(posPos + 1, title.length());

			if ("/".equalsIgnoreCase(fN))
				fN = null;
			
			// The position is read from the calculator before the lock is taken, and the file
			// writes below run after unlockBook.
			int cPos = main_calc.getStartPoint();
			int cSize = 0;
			
			String nameBook = null;
			String titleBook = null;
			
			String extStorageDirectory = null;
			
			if (lockBook(false))
			try {
				AlFormats aBook = getBookFormat();
				if (aBook != null) {
					String extStorageDirectory0 = aBook.getRealFilePath();
					// Keeps the directory with its trailing slash; for example "/sd/Books/war.fb2"
					// gives "/sd/Books/".
					extStorageDirectory = extStorageDirectory0.substring(0,extStorageDirectory0.lastIndexOf('/')+1);
				
					nameBook = aBook.getLastName01(true); 
				
					extStorageDirectory += nameBook + ".cite.txt";
					cSize = aBook.getSize();
					
					titleBook = aBook.getTitleAuthorShort();
					if (titleBook != null)
						titleBook = String.format("**>%s\r\n", titleBook);
				
					res = true;
				}
			} finally {
				unlockBook();
			}

			// The char buffer holds at least 2048 characters plus 32 of slack, grown to fit the
			// title and the title line. For example, a 5000-character title gives 5032. The byte
			// buffer allows four bytes per character plus 32.
			int lenM = 2048;
			
			lenM = Math.max(title.length(), lenM) + 32; 

			if (titleBook != null)
				lenM = Math.max((titleBook.length() + 32), lenM);
			
			if (!res)
				return false;
			
			// The size check prevents division by zero in the percentage. When the size is 0
			// nothing is written, but res stays true. For example, cPos 1500 and cSize 60000 print
			// 2.50%.
			if (cSize > 0) {
				String para = "\r\n";

				Time currentData = new Time(Time.getCurrentTimezone());
				currentData.setToNow();
				
				// Time.month is zero-based, hence the +1. %02d only sets a minimum width, so the
				// year prints in full.
				para += String.format("**>%02d/%02d/%02d %02d:%02d, %.2f%%, %s\r\n",  currentData.monthDay, currentData.month + 1, currentData.year, currentData.hour, currentData.minute, cPos * 100.0F / cSize,
						fN == null ? "/" : fN);
			
				char[] buf01 = new char[lenM];
				byte[] buf02 = new byte[lenM * 4 + 32];
				
				int aPos = 0;
				RandomAccessFile file;
				
				int write;
	
				File in = new File(extStorageDirectory);
			
				// The byte-order mark 0xfeff is placed first only when the file did not exist, so
				// it appears once, at the start of the file.
				if (!in.exists()) {
					buf01[aPos++] = 0xfeff;
					try {
						in.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// If the local cite file is not writable, this block is skipped and only the sync
				// copy below is written.
				if (in.canWrite()) {
					try {
						file = new RandomAccessFile(in, "rw");
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
						return false;
					}
				
					if (file != null) {
						System.arraycopy(para.toCharArray(), 0, buf01, aPos, para.length());
						aPos += para.length();
						
						if ((write = AlCodeConvert.wide2utf8(buf01, aPos, buf02)) > 0)
							try {
								// Seeks to the end so each citation appends; the later writes
								// continue from that position.
								file.seek(file.length());
								file.write(buf02, 0, write);
							} catch (IOException e) {
								e.printStackTrace();
								try {
									file.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								return false;
							}
						
						// The assignment resets aPos to 0, so the condition reduces to titleBook
						// != null.
						if ((aPos = 0) == 0 && (titleBook != null)) {
							System.arraycopy(titleBook.toCharArray(), 0, buf01, aPos, titleBook.length());
							aPos += titleBook.length();
						
							if ((write = AlCodeConvert.wide2utf8(buf01, aPos, buf02)) > 0)
								try {
									file.write(buf02, 0, write);
								} catch (IOException e) {
									e.printStackTrace();
									return false;
								}
						}
	
						aPos = 0;
						System.arraycopy(title.toCharArray(), 0, buf01, aPos, title.length());
						aPos += title.length();
						
						buf01[aPos++] = '\r';
						buf01[aPos++] = '\n';
					
						if ((write = AlCodeConvert.wide2utf8(buf01, aPos, buf02)) > 0)
							try {
								file.write(buf02, 0, write);
							} catch (IOException e) {
								e.printStackTrace();
								return false;
							}
							
						try {
							file.close();
							res |= true;
						} catch (IOException e) {
								e.printStackTrace();
								return false;
						}
					}
				}
				
				// sync copy of the cite
				extStorageDirectory = PrefManager.getString(R.string.keymain_catalog) + "AlReader/sync/cites/" + ((fN == null)?"":fN) + "/" + 
						"cite.txt";
				
				in = new File(extStorageDirectory);
			
				// Mode "rw" creates the sync cite file if absent. The sync folder must already
				// exist; otherwise FileNotFoundException makes the method return false. A null
				// folder yields ".../cites//cite.txt".
				aPos = 0;
				if (!in.exists()) {
					buf01[aPos++] = 0xfeff;
				}
				
				try {
					file = new RandomAccessFile(in, "rw");
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					return false;
				}

				if (file == null)
					return false;
				
				// The sync header omits the folder part, unlike the local one, because the folder
				// is already in the path; the book name and title lines follow it.
				para = String.format("\r\n**>%02d/%02d/%02d %02d:%02d, %.2f%%",  currentData.monthDay, currentData.month + 1, currentData.year, currentData.hour, currentData.minute, cPos * 100.0F / cSize);

				System.arraycopy(para.toCharArray(), 0, buf01, aPos, para.length());
				aPos += para.length();
				
				if ((write = AlCodeConvert.wide2utf8(buf01, aPos, buf02)) > 0)
					try {
						file.seek(file.length());
						file.write(buf02, 0, write);
					} catch (IOException e) {
						e.printStackTrace();
					}

				// The assignment resets aPos to 0, so this block always runs and writes the
				// book-name line.
				if ((aPos = 0) == 0) {
					para = String.format("\r\n**>%s\r\n",  nameBook);
					System.arraycopy(para.toCharArray(), 0, buf01, aPos, para.length());
					aPos += para.length();
		
					if ((write = AlCodeConvert.wide2utf8(buf01, aPos, buf02)) > 0) 
						try {
							file.write(buf02, 0, write);
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
					
					if ((titleBook != null)) {
						aPos = 0;
						System.arraycopy(titleBook.toCharArray(), 0, buf01, aPos, titleBook.length());
						aPos += titleBook.length();
							
						if ((write = AlCodeConvert.wide2utf8(buf01, aPos, buf02)) > 0)
							try {
								file.write(buf02, 0, write);
							} catch (IOException e) {
								e.printStackTrace();
								return false;
							}
					}
				}
				
				aPos = 0;
				System.arraycopy(title.toCharArray(), 0, buf01, aPos, title.length());
				aPos += title.length();
				
				buf01[aPos++] = '\r';
				buf01[aPos++] = '\n';
				
				if ((write = AlCodeConvert.wide2utf8(buf01, aPos, buf02)) > 0)
					try {
						file.write(buf02, 0, write);
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				
				try {
					file.close();
					res |= true;
				} catch (IOException e) {
						e.printStackTrace();
						return false;
				}			
			}
			
			return res;
		}

		
		/**
		 * The mode comes from the low two bits of a preference, and manual forces mode 2. Modes 0
		 * and 3 do nothing. Mode 1 overwrites the local sync file with "#<id>#<pos>"; for example
		 * id 42 and position 12345 give "#42#12345". Mode 2 posts "!<id>!<pos>" as the v parameter
		 * from a new thread with 10-second timeouts and discards the response.
		 */
		public void writeSyncPos(boolean manual) throws IOException {
			int value = PrefManager.getInt(R.string.keyoptuser_custom2) & 3;
			if (manual)
				value = 2;
			
			switch (value) {
			case 1:
				String input = "#" + Long.toString(PrefManager.getLong(R.string.keymain_id)) + "#" + Integer.toString(main_calc.getStartPoint());
				
				File checkFile0 = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/sync/" + main_book.book_files0);
				
				// createNewFile propagates an IOException to the caller if the sync folder is
				// missing.
				if (!checkFile0.exists())
					checkFile0.createNewFile();
				
				if ((checkFile0 != null) && checkFile0.exists() && checkFile0.canWrite()) {
					FileOutputStream ot = new FileOutputStream(checkFile0);
					try {
						ot.write(input.getBytes());
					} finally {
						ot.close();
					}
					ot.flush();
				}
				break;
				
			case 2:

				Log.e((manual)?"MANUALSYNC":"SYNC", "WRITE");
				if (isNetworkAvailable()) {
					
					final String b = "!" + Long.toString(PrefManager.getLong(R.string.keymain_id)) + "!" + Integer.toString(main_calc.getStartPoint());
					
					String aaa = PrefManager.getString(R.string.keysync_syncnet);
					aaa = AlBook.getValidNetNameSync(aaa);
					final String user = aaa;
					
					if ((user != null) && (user.length() > 0) ) {
						new Thread(new Runnable() {
							@Override
						  public void run() {
				              try {
				                  final HttpParams httpParams = new BasicHttpParams();
				                  HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
				                  HttpConnectionParams.setSoTimeout(httpParams, 10000);
				                  
				                  final DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
				                  
				                  final HttpPost httppost = new HttpPost(String.format("%s&p=null&n=%s&a=AlReader&v=%s", user, URLEncoder.encode(AlApp.main_book.book_files0), b));						

				                  final HttpResponse response = httpclient.execute(httppost);

				                  if (response.getStatusLine() != null) {	               
					                  if (response.getStatusLine().getStatusCode() == 200) {
					                      final HttpEntity resEntity = response.getEntity();

					                      if (resEntity != null) {
					                          @SuppressWarnings("unused")
											final String html = EntityUtils.toString(resEntity);
					                      }
					                  } 
				                  }
				              } catch (Exception e) {
				                  e.printStackTrace();
				                  Log.e("writesync", "except");
				              }
						  }}).start();
					}
				} else
					Log.e("SYNC", "NO CONNECT");
				
				break;
			}
		}

	 	/**
	 	 * With close 1, or once countSave exceeds 20, the record is saved to the database. close 1
	 	 * also writes markers, updates the device store and writes sync data. With close 0 the
	 	 * position is taken from the calculator, countSave counts real changes and the activity is
	 	 * notified. The save test runs before the increment, so the 21st change triggers a save on
	 	 * the following call, and countSave restarts from 0 there.
	 	 */
	 	public void setBookPosition(int close) {
	 		if (lockBook(false)) {
	 		try {
		 		AlFormats actBook = getBookFormat();
				if ((close == 1) || (countSave > 20)) {
					countSave = 0;
					
					int ms = 0, mp = 0, tune = 0;
					if (actBook != null) {
						mp = actBook.getCP0();
						ms = actBook.getSize();
						tune = actBook.getTune();
						
						// The returned id is stored back so later saves update the same database
						// record.
						main_book.book_idbase0 = main_DB.saveFileInfo01(main_book.book_idbase0, main_book.book_public, main_book.book_position, tune, mp, ms);
						
						if (close == 1) {
							if (need_save_marker) {
								// The marker file sits beside the book, named after the book:
								// "<dir>/<name>.mrk".
								String in0 = actBook.getRealFilePath();
								
								String in1 = in0.substring(0,in0.lastIndexOf('/')+1);
								
								String nameBook2 = actBook.getLastName01(true);
								File fff = new File(in1+ nameBook2 + ".mrk");

								// A non-empty list writes a fixed eight-byte header and then eight
								// bytes per active marker: start and stop as big-endian 32-bit
								// values. For example, startPos 0x00012345 becomes 00 01 23 45. An
								// empty list deletes the marker file.
								if (fMark2.size() > 0) { 
									FileOutputStream fos = null;
									try {
										fos = new FileOutputStream(fff);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									} 
			
									if (fos != null) {
										byte[] out = new byte[8];
										
										out[0] = 0x12;
										out[1] = 0x0c;
										out[2] = 0x13;
										out[3] = (byte) 0x4a;
										out[4] = (byte) 0x41;
										out[5] = (byte) 0x6c;
										out[6] = (byte) 0x61;
										out[7] = (byte) 0x6e;

										try {
											fos.write(out);
										} catch (IOException e2) {
											e2.printStackTrace();
										} 
										
										for (int i = 0; i < fMark2.size(); i++) {
											AlMarker fff2 = fMark2.get(i);
											
											if (fff2.active) {
												
												out[0] = (byte) ((fff2.startPos >> 24) & 0xff);
												out[1] = (byte) ((fff2.startPos >> 16) & 0xff);
												out[2] = (byte) ((fff2.startPos >> 8) & 0xff);
												out[3] = (byte) ((fff2.startPos) & 0xff);

												out[4] = (byte) ((fff2.stopPos >> 24) & 0xff);
												out[5] = (byte) ((fff2.stopPos >> 16) & 0xff);
												out[6] = (byte) ((fff2.stopPos >> 8) & 0xff);
												out[7] = (byte) ((fff2.stopPos) & 0xff);
												
												try {
													fos.write(out);
												} catch (IOException e1) {
													e1.printStackTrace();
												}
											}
										}

										try {
											fos.close();
											need_save_marker = false;
										} catch (IOException e) {
											e.printStackTrace();
										}
										
										try {
											fos.flush();
										} catch (IOException e) {
											e.printStackTrace();
										}
		
									}
								} else {
									fff.delete();
								}
							}
							
							// Page numbers for device stores are position / page size + 1. For
							// example, position 5000 with page size 2000 gives page 3, and size
							// 9000 gives 5 pages in total. DEVICE_NOOK3 and DEVICE_ALL export
							// nothing.
							switch (isDevice0()) {
							case DEVICE_NOOK3:
								break;
								
							// Registers reading time and selection with the device's book
							// selector, then inserts a continue-reading row into the device
							// content provider. The canonical path is preferred, with the absolute
							// path as fallback; each step prints its own exception.
							case DEVICE_SONY_PRST1:
								try {
									SonyBookSelector bs = new SonyBookSelector(main_activity);
									long A = bs.getContentId(actBook.getRealFilePath());
									if (A != 0L) {
										bs.setReadingTime(A);
										bs.requestBookSelection(A);
									}							
								} catch (Exception E) {
									E.printStackTrace();
								}

								File f = new File(actBook.getRealFilePath());	
								
								if (f.exists() && (null != main_activity)) {
									String fpath = f.getAbsolutePath();
									
									try {
										fpath = f.getCanonicalPath();
									} catch (Exception e) {
										Log.d("alr", "setBookPosition getting filename/path", e);
									}
									
									try {
										final Uri target = Uri.parse("content://com.sony.drbd.ebook.internal.provider/continuereading");
										final ContentValues values = new ContentValues();
										values.put("file_path",fpath);
										values.put("current_page",Long.valueOf(main_book.book_position / main_activity.getPageSize() + 1));
										values.put("total_pages",Long.valueOf(ms / main_activity.getPageSize() + 1));
										
										final Uri res=main_activity.getContentResolver().insert(target,values);
										if (null != res)
											Log.d("alr", "setBookPosition: filename = " + actBook.getRealFilePath() + " pos=" +
												Integer.toString(main_book.book_position) + " size=" + Integer.toString(ms));
										else
											Log.d("alr", "setBookPosition : error inserting in database!");
									} catch (Exception e) {
										Log.d("alr", "setBookPositon parse/values!", e);
									}
								}
								
								break;
								
							case DEVICE_ONYX2:
							case DEVICE_ONYX4:
								// Runs only when the related preference is non-zero. Existing
								// metadata is updated, or new metadata is created from the file
								// and inserted, and then a finish-reading history entry is
								// recorded; any exception is logged.
								if (PrefManager.getInt(R.string.keymain_onyx) != 0) {
									try {
										OnyxMetadata onyxBook = OnyxCmsCenter.getMetadata(main_context, main_book.getActiveFormat().getRealFilePath());
										
										final OnyxBookProgress onyxBookProgress = new OnyxBookProgress(main_book.book_position / main_activity.getPageSize() + 1, ms / main_activity.getPageSize() + 1);
										if (onyxBook != null) {
											onyxBook.setProgress(onyxBookProgress);
											OnyxCmsCenter.updateMetadata(main_context, onyxBook);
										} else {
											onyxBook = OnyxMetadata.createFromFile(main_book.getActiveFormat().getRealFilePath());
											if (onyxBook != null) {
												onyxBook.setProgress(onyxBookProgress);
												OnyxCmsCenter.insertMetadata(main_activity, onyxBook);
											}
										}
										
										OnyxHistoryEntryHelper.recordFinishReading(main_context, onyxBookProgress);
									} catch (Exception ee) {
										Log.e("onyx", "set progress error");
									}
								}
								break;
								
							case DEVICE_TEXET138:
								try {
									String fFFFF = main_book.getActiveFormat().getRealFilePath();
									
									int bPageT = ms / main_activity.getPageSize() + 1;
									int bPage = main_book.book_position / main_activity.getPageSize() + 1;
									
									main_book.saveLastPageTexet148(main_context, fFFFF, bPage, bPageT);
									main_book.setHistoryTexet148(main_context, fFFFF);
								} catch (Exception ee) {
									ee.printStackTrace();
								}
								break;
								
							case DEVICE_TEXET176FL:
							case DEVICE_TEXET4N:
							case DEVICE_TEXET4R:
								try {
									String fPage = Long.toString(ms / main_activity.getPageSize() + 1);
									String fPos = Long.toString(main_book.book_position / main_activity.getPageSize() + 1);
									
									main_book.ShtampTexetFile(null, null, null, fPage, fPos, null);
								} catch (Exception ee) {
									ee.printStackTrace();
								}
								break;
								
							case DEVICE_ALL:
								
								break;
							}
	 	
							// Uses the preference-selected sync mode, since manual is false here.
							try {
								writeSyncPos(false);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
				} 
				
				// Only close 0 moves the stored position forward; close 1 saves the position
				// already held in main_book.
				if (close == 0) {
					int newBookPosition = main_calc.getStartPoint();
	
					if (main_book.book_position != newBookPosition) {
						countSave++;
						main_book.book_position = newBookPosition;
					}
					
					if (main_activity != null) {
						main_activity.onNewPosition(newBookPosition, main_book.book_size);
					}
				}
	 		} finally {
	 			unlockBook();
	 		}
			}
 		} 	 
	 	
	public int	getBookSize() {
		int result = 0;
		
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null)
					result = aBook.getSize();
			} finally {
					unlockBook();
			}
		}
		
    	return result;
	}

	
	/**
	 * Requires a registered activity with a non-zero page size; for example, size 9000 with page
	 * size 2000 gives 5.
	 */
	public int	getTotalPage() {
		int result = 0;
		
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null) 
					result = (aBook.getSize() / main_activity.getPageSize() + 1);

			} finally {
				unlockBook();
			}
		}

		return result;
	}
	
	 /**
	  * Uses the stored main_book.book_position, not the calculator's live start point, so it lags
	  * until setBookPosition(0) runs.
	  */
	 public int	getCurrentPage() {
		int result = 0;
		
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null) 
					result = (main_book.book_position / main_activity.getPageSize() + 1);

			} finally {
				unlockBook();
			}
		}
		
    	return result;
	}
	
	 protected static int countSave = 0;

	 public static final void clearMarkerList() {
		 fMark2.clear();
	 }

	 /**
	  * Toggles a marker. A new range overlapping any active marker deactivates those markers and
	  * is not added; otherwise it is appended. With existing [10,20], adding [15,30] overlaps
	  * because 15 lies inside, adding [5,25] overlaps because it covers the marker, and adding
	  * [21,30] is appended. If a removal leaves no active marker, the whole list is cleared.
	  */
	 public static final void addMarker(int st, int en, boolean clear) {
		 if (!need_save_marker)
			 need_save_marker = clear;
		 
		 boolean qqq = true;
		 // The size is captured before any add, so only pre-existing markers are tested for
		 // overlap.
		 int sss = fMark2.size();
		 
		 for (int i = 0; i < sss; i++) {
			 AlMarker fff = fMark2.get(i);

			 if (fff.active &&
					 ((st >= fff.startPos && st <= fff.stopPos) ||
					  (en >= fff.startPos && en <= fff.stopPos) ||
					  (st < fff.startPos && en > fff.stopPos)
					 )
					) {
				 fff.active = false;
				 qqq &= false;
			 }
		 }
		 
		 if (qqq) {
			 fMark2.add(new AlMarker(st, en));
		 } else {
			 qqq = true;
			 
			 for (int i = 0; i < sss; i++) {
				 AlMarker fff = fMark2.get(i);
				 if (fff.active) {
					 qqq = false;
					 break;
				 }
			 }
			
			 if (qqq)
				 clearMarkerList();
		 }
	 }
	 

	 	/**
	 	 * Normalises a search string: '?' becomes a '\b' placeholder, letters are lowercased,
	 	 * digits are kept, punctuation becomes '.', a run of space separators collapses to one '
	 	 * ', and every other character is dropped. Trailing placeholders are trimmed at the end.
	 	 */
	 	private String getCorrectFindString(String input) {
	 		StringBuilder workStr = new StringBuilder();
	 		char current;
	 		
	 		workStr.setLength(0);
	 		for (int i = 0; i < input.length(); i++) {
	 			current = input.charAt(i);
	 			
	 			if (current == '?') {
	 				workStr.append('\b');
	 			} else
	 			if (AlSymbols.isLetter(current))
	 				workStr.append(Character.toLowerCase(current));
	 			else 
	 			if (AlSymbols.isDigit(current))
	 				workStr.append(current);
	 			else 
	 			if (AlSymbols.isPunctuation(current))
	 				workStr.append('.');
	 			else 
	 			if (Character.getType(current) == Character.SPACE_SEPARATOR) {
	 				// A space is appended only when the buffer is empty or the last appended
	 				// character is not a space separator, which keeps at most one space in a row.
	 				if ((workStr.length() <= 0) || (Character.getType(workStr.charAt(workStr.length() - 1)) != Character.SPACE_SEPARATOR))
	 					workStr.append(' ');
	 			}
	 		}

	 		while ((workStr.length() > 0) && ('\b' == workStr.charAt(workStr.length() - 1))) {
	 			workStr.deleteCharAt(workStr.length() - 1);
	 		}
	 		
	 		return workStr.toString();
	 	}
	     
	     /**
	      * Searches from position 0 without taking the book lock. Strings that normalise to fewer
	      * than two characters are ignored. The preference is lowercased with the default locale,
	      * which verifyAndSetLocale may have changed.
	      */
	     public void findStringFromStart() {	
	   		AlFormats actBook = getBookFormat();

	 		String fondS = getCorrectFindString(PrefManager.getString(R.string.keymain_find).toLowerCase());
	 		
			if ((fondS != null) && (fondS.length() > 1) && (actBook != null))
				actBook.findStr(0, fondS);
		}

	     /**
	      * Starts at the calculator's end point, so the search begins after the visible page.
	      */
	     public void findStringFromCurrent() {
	   		AlFormats actBook = getBookFormat();
	   		
	 		String fondS = getCorrectFindString(PrefManager.getString(R.string.keymain_find).toLowerCase());
			if ((fondS != null) && (fondS.length() > 1) && (actBook != null))
				actBook.findStr(main_calc.getEndPoint(), fondS);
		}
	     
	     
	 	public boolean canChangeCodePage() {
			boolean res = false;
			
			if (lockBook(false)) {
					try {
						
					AlFormats aBook = getBookFormat();
					
					if (aBook != null)  
						res = aBook.canChangeCP();
					} finally {
						unlockBook();
					}
					
				}

			return res;
		}
	 		

		/**
		 * True only if the format allows tuning and also supplies both the label and check arrays
		 * the tuning dialog needs.
		 */
		public boolean canChangeTune() {
			boolean res = false;

			if (lockBook(false)) {
					try {
						
						AlFormats aBook = getBookFormat();
						if (aBook != null)
							res = aBook.canChangeTune() && (aBook.getTuneStringArray() != null) && (aBook.getTuneCheckArray() != null);

					} finally {
						unlockBook();
					}
				
				}
			
			return res;
		}
		
		/**
		 * Returns -1 when the lock fails or no format is open.
		 */
		public int getCodePage() {
			int res = -1;
			if (lockBook(false)) {
				try {
					
					AlFormats aBook = getBookFormat();
					if (aBook != null) {
						res = aBook.getCP0();
					}
					
				} finally {
					unlockBook();
				}			
			}
			
			return res;
		}
		
		
		public CharSequence[] getTuneStringArray() {
			CharSequence[] res = null;

			if (lockBook(false)) {
				try {
					
					AlFormats aBook = getBookFormat();
					if (aBook != null) {
						res = aBook.getTuneStringArray();
					}
					
				} finally {
					unlockBook();
				}			
			}
			
			return res;
		}

		public boolean[] getTuneCheckArray() {
			boolean[] res = null;

			if (lockBook(false)) {
				try {
					
					AlFormats aBook = getBookFormat();
					if (aBook != null) {
						res = aBook.getTuneCheckArray();
					}
					
				} finally {
					unlockBook();
				}			
			}
			
			return res;
		}
		

		/**
		 * Looks for the next contents entry from the end of the visible range and jumps through
		 * setRecalc(6, …) only when the result is not before that point.
		 */
		public void goNextContent(){
			if (lockBook(false)) {
				try {
					
					int a0;
					AlFormats aBook = getBookFormat();
					
					if ((aBook != null) && (main_activity != null)) {
						int startPoint = main_calc.getEndPoint();
						
						if (startPoint != -1) {
							a0 = aBook.getNextContent(startPoint);
							if (a0 >= startPoint)
								
								main_activity.vis_text.setRecalc(6, a0, 0);
					
						}
					}
					
				} finally {
					unlockBook();
				}			
			}
		}

		public ArrayList<AlContent> getContent() {
			ArrayList<AlContent> res = null;
			
			if (lockBook(false)) {
				try {
					
					AlFormats aBook = getBookFormat();
							
					if (aBook != null) 
						res = aBook.getContent();
					
				} finally {
					unlockBook();
				}			
			}
			
			return res;
		}

		
		public boolean isContentPresent(){
			boolean res = false;
			
			if (lockBook(false)) {
				try {
					
					AlFormats aBook = getBookFormat();
							
					if (aBook != null)
						res = aBook.isContentPresent();
					
				} finally {
					unlockBook();
				}			
			}
			
			return res;
		}
		

		/**
		 * Looks backwards from the visible start and jumps only when the format returns a
		 * different position.
		 */
		public void goPrevContent(){
			if (lockBook(false)) {
				try {
					
					AlFormats aBook = getBookFormat();
					
					if ((aBook != null) && (main_activity != null)) {
						int startPoint = main_calc.getStartPoint();
						
						if (startPoint != -1) {
							int a0 = aBook.getPrevContent(startPoint);
							if (startPoint != a0) {
								main_activity.vis_text.setRecalc(6, a0, 0);
							}
						}
					}
					
				} finally {
					unlockBook();
				}			
			}
		}
		
	/**
	 * Reads the stored position under the lock without a finally block; returns -1 when the lock
	 * fails.
	 */
	public int getBookPosition() {
		int result = -1;
		
		if (lockBook(false)) {
			
			result = main_book.book_position;

			unlockBook();
		}
		
    	return result;
	}
	 

	public static void unregisterActivity() {
	        main_activity = null;
	}
	
	/**
	 * The range is the visible page, or the selection in select mode. The format fills res.lnk
	 * only when both bounds are set, and res.lnk is null otherwise.
	 */
	public String getSourceText(AlLinkPressed res) {
	    res.lnk = null;
    	
	    if (lockBook(false)) {
	    	try {
		    	AlFormats aBook = getBookFormat();
		   
		 
		    	if (aBook != null) {
		    		if (AlApp.SCREEN_MODE != SCREEN_MODE_SELECT) {
			    		res.word_start0 = main_calc.getStartPoint();
			    		res.word_end0 = main_calc.getEndPoint();
		    		} else {
			    		res.word_start0 = fMark0.startPos;
			    		res.word_end0 = fMark0.stopPos;
		    		}
			    	if ((res.word_start0 != -1) && (res.word_end0 != -1))
			    		aBook.getSourceText(res);
		    	}
	    	} finally {
	    		unlockBook();
	    	}
	    } 
	    
	    return res.lnk;
	}
	
	/**
	 * Same as getSourceText, except that the page range ends one before the calculator's end
	 * point.
	 */
	public String getWorkText(AlLinkPressed res) {
	    res.lnk = null;

	    if (lockBook(false)) {
	    	try {
		    	AlFormats aBook = getBookFormat();
		    	
		    	if (aBook != null) {
		    		if (AlApp.SCREEN_MODE != SCREEN_MODE_SELECT) {
			    		res.word_start0 = main_calc.getStartPoint();
			    		res.word_end0 = main_calc.getEndPoint() - 1;
		    		} else {
			    		res.word_start0 = fMark0.startPos;
			    		res.word_end0 = fMark0.stopPos;
		    		}
			    	if ((res.word_start0 != -1) && (res.word_end0 != -1))
			    		aBook.getWorkText(res);
		    	}
	    	} finally {
	    		unlockBook();
	    	}
	    } 
	    
	    return res.lnk;
	}

	/**
	 * Escapes text for the edit box. A newline becomes a literal backslash-n followed by a real
	 * CRLF, so lines stay visible. CR becomes backslash-r, a no-break space becomes
	 * backslash-underscore, a tab becomes backslash-t, and a backslash is doubled. For example,
	 * "a<TAB>b<LF>" becomes the text a\tb\n followed by CRLF.
	 */
	public void prepareForEdit(AlLinkPressed workStr) {	
		StringBuilder workS = new StringBuilder();
		
		for (int i0 = 0; i0 < workStr.lnk.length(); i0++) {
			switch (workStr.lnk.charAt(i0)) {
			case '\n':
				workS.append('\\');
				workS.append('n');
				
				workS.append('\r');
				workS.append('\n');
				break;

			case '\r':
				workS.append('\\');
				workS.append('r');
				break;
				
			case '\u00a0':
				workS.append('\\');
				workS.append('_');
				break;
				
			case '\t':
				workS.append('\\');
				workS.append('t');
				break;
				
			case '\\':
				workS.append('\\');
				workS.append('\\');
				break;
				
			default:
				workS.append(workStr.lnk.charAt(i0));
				break;			
			}
		}
		
		workStr.lnk = workS.toString();
	}

	
	/**
	 * Reverses prepareForEdit. Every character below space is dropped first, which removes the
	 * display CRLFs, and then escapes are decoded case-insensitively. An unknown escape drops both
	 * characters, and a trailing lone backslash is dropped.
	 */
	private String getTextFromEdit(String src) {
		StringBuilder workS = new StringBuilder();
		
		for (int i0 = 0; i0 < src.length(); i0++) {
			if (src.charAt(i0) < ' ')
				continue;
			
			if (src.charAt(i0) == '\\') {
				i0++;
				if (i0 >= src.length())
					continue;
				switch (src.charAt(i0)) {
				case 'r':
				case 'R':
					workS.append('\r');
					break;

				case 'n':
				case 'N':
					workS.append('\n');
					break;

				case 't':
				case 'T':
					workS.append('\t');
					break;

				case '_':
					workS.append('\u00a0');
					break;
					
				case '\\':
					workS.append('\\');
					break;
					
				default:
					break;
				}
				
				continue;
			}
			
			workS.append(src.charAt(i0));
		}
		
		return workS.toString();
	}

	/**
	 * Works on the shared linkPressed. It decodes the original text and the edited text, stores
	 * the decoded edit back into textEdit, and returns true when they differ in length or in any
	 * character.
	 */
	public boolean compareEditText(AlLinkPressed res) {
		String str00 = (linkPressed.lnk != null && linkPressed.lnk.length() != 0) ? getTextFromEdit(linkPressed.lnk) : "";
		String str01 = (linkPressed.textEdit != null && linkPressed.textEdit.length() != 0) ? getTextFromEdit(linkPressed.textEdit) : "";
		
		linkPressed.textEdit = str01;
		
		if (str00.length() != str01.length())
			return true;
		
		for (int i = 0; i < str00.length(); i++) {
			if (str00.charAt(i) != str01.charAt(i))
				return true;
		}
		 
		return false;
	}


	/**
	 * Gathers name, size and code page under the lock and writes the bookmark after unlocking.
	 * Returns false when no format is open. The position comes from the calculator before the lock
	 * is taken.
	 */
	public boolean saveBookmark(String res) {
		
		int msg = 0;
		int cps = -1;
		
		String fullName = null;
		String netName = null;
		
		int fSize = 0;

		int startPoint = main_calc.getStartPoint();
		
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null) {
					fullName = aBook.getFullName();
					netName = getFavorName();
					fSize = aBook.getSize();
					msg = 1;
					cps = aBook.getCP0();
				}
				
			} finally {
				unlockBook();
			}
		}
		
		boolean result = false;
		
		if (msg != 0)
			result = getMainFavor().saveBookmark(netName, fullName, res, cps, startPoint, fSize);
			
		return result;
	}

	
	/**
	 * Sends the text through the system share chooser, with a subject of the form "**>date time,
	 * percent% title <name". For example, start 250 in size 1000 gives 25.00%. Nothing is sent
	 * when the size is 0 or no activity is registered.
	 */
	public void share4Text(String body) {
		int startPoint = main_calc.getStartPoint();
		
		int msg = 0;
		
		int fSize = 0;
		String subject = null;
		String titleS = null;
		
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				if (aBook != null) {
					subject = aBook.getLastName01(true);
					fSize = aBook.getSize();
					titleS = aBook.getTitleAuthorShort();
					msg = 1;
				}
				
			} finally {
				unlockBook();
			}
		}

		if (msg == 0)
			return;
		
		if (fSize > 0) {
			Time currentData = new Time(Time.getCurrentTimezone());
			currentData.setToNow();
		
			subject = String.format("**>%02d/%02d/%02d %02d:%02d, %.2f%% %s <%s", currentData.monthDay, currentData.month + 1, currentData.year, currentData.hour, currentData.minute, startPoint * 100.0F / fSize,
					titleS == null ? "" : titleS, subject);
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.setType("text/plain");
			if (main_activity != null) {
				main_activity.startActivity(Intent.createChooser(intent, main_resource.getString(R.string.textmenu_sendto)));
			}
		}
	}
	
	/**
	 * A null id returns false without opening the database.
	 */
	public boolean deleteBookmark (String id) {
		boolean result = false;
		
		if (id != null ) {
			FavorDB fDB = getMainFavor();
			result = fDB.delBookmarkAll(id);
		}
		
		return result;
	}
	 	
	/**
	 * Rewrites a UTF-8 text export beside the book. For "/sd/b/a.zip:inner/x.fb2" the file is
	 * "/sd/b/x.fb2.abmk.txt"; for a plain "/sd/b/x.txt" it is "/sd/b/x.txt.abmk.txt". A header
	 * line holds the short name, and each bookmark adds a dated line with its percentage and text.
	 */
	public boolean exportBookmark (String id) {
		String fName = id;
		String fName3;
		
		try {
			int posI = id.indexOf(':');
			if (posI >= 0) {
				fName3 = id.substring(0, posI);
				
				String fName4 = fName3; 
				fName3 = null;
				
				fName4 = fName4.substring(0, fName4.lastIndexOf('/') + 1);
				
				fName3 = id.substring(id.lastIndexOf('/') + 1);

				fName = fName4 + fName3;
			} else {
				fName3 = id.substring(id.lastIndexOf('/') + 1);
			}
			fName += ".abmk.txt";
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		boolean result = true;
		
		FileOutputStream out = null;
		char[] buf00 = new char[2048];
		byte[] buf01 = new byte[buf00.length * 4];
		int i0 = 0;
		
		File in = new File(fName);
		
		// FileOutputStream truncates the file, but the byte-order mark is added only when the file
		// did not exist beforehand.
		if (!in.exists()) {
			buf00[i0++] = 0xfeff;
		}
		
		try {
			out = new FileOutputStream(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		}
			
		String para;	
		if (result && (out != null)) {
			int write;

			 para = String.format("\r\n**>%s",  fName3);
			 System.arraycopy(para.toCharArray(), 0, buf00, i0, para.length());
    		 i0 += para.length();
    		 
    		 write = AlCodeConvert.wide2utf8(buf00, i0, buf01);
    		 
    		 try {
    			 out.write(buf01, 0, write);
    		 } catch (IOException e) {
				 e.printStackTrace();
				 result = false;
			 }
    		
			Time currentData = new Time(Time.getCurrentTimezone());
			
			String str2;
			int i1;
			int write1 = 0;
		
			Cursor cursor;
				
			cursor = getMainFavor().getBookmarkCursor(false, id, 2);
				
			// Cursor columns, as used here: 1 is the text, 2 the time in milliseconds, 3 the
			// position and 4 the book size. Text is cut to 1024 characters so each entry fits the
			// 2048-character buffer, and a failing row stops the loop with result false.
			while (result && (cursor.moveToNext())) {
				try {
					currentData.set(cursor.getLong(2));
					
					str2 = cursor.getString(1);
					if (str2.length() > 1024) 
						str2 = str2.substring(0, 1024);
					
					 para = String.format("\r\n##>%02d/%02d/%02d %02d:%02d, %.2f%%\r\n%s\r\n",  
							 	currentData.monthDay, 
							 	currentData.month + 1, 
							 	currentData.year, 
							 	currentData.hour, 
							 	currentData.minute, 
							 	cursor.getInt(3)* 100.0F / cursor.getInt(4),
							 	str2);
					 
				 	System.arraycopy(para.toCharArray(), 0, buf00, 0, para.length());
		    		 i1 = 0;
		    		 i1+= para.length();
		    		 
		    		 write1 = AlCodeConvert.wide2utf8(buf00, i1, buf01);
		    		 
		    		 out.write(buf01, 0, write1);				 
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				}
			}
			
			cursor.close();
			
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	public boolean currentBookIsArchive() {
		boolean res = false;
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				if (aBook != null)
					res = aBook.currentBookIsArchive();
			} finally {
				unlockBook();
			}
		}
		
		return res;
	}
	
	 
	 /**
	  * Writes the current archive member beside its archive, or to the editors fallback, then
	  * closes the book. It records the new file in the database with the old position, code page
	  * and tuning, so opening it continues from the same place.
	  */
	 public boolean unpackFile() {
		 boolean res = false;
			if (lockBook(false)) {
				try {
		    		AlFormats aBook = getBookFormat();
		    		if (aBook != null) {
		    			
		    			int mp = main_calc.getStartPoint();
		    			int cps = aBook.getCP0();
		    			int ms = aBook.getSize();
		    			int tune = aBook.getTune();
		    			
		    			String extStorageDirectory0 = aBook.getRealFilePath();
						String extStorageDirectory = extStorageDirectory0.substring(0, extStorageDirectory0.lastIndexOf('/') + 1);
						String fName = aBook.getLastName01(true);
						extStorageDirectory += fName;
						
						extStorageDirectory = getCorrectWriteFile(extStorageDirectory);
			    				
						Log.d("unpack file", extStorageDirectory);
						
						boolean unpresult = aBook.save2Edit(extStorageDirectory, null); 
						
						if (unpresult) {
			    			Log.d("close book", "current");
			    			closeBook();
			    			
			    			try {
			    			
				    			Log.d("write 2 db", extStorageDirectory);
					        	main_DB.saveNeedFileInfo1(-1, extStorageDirectory, null, mp, tune, cps, ms);
								Log.d("write 2 db", "Ok");
								res = unpresult;
			    			} catch (Exception e) {
			    				e.printStackTrace();
			    			}
						}
		    		}
		    		
				} finally {
					unlockBook();
				}
		    }
		 
			return res;	 
	 }
	 
	 /**
	  * Creates the target file if it can. If the result is not a writable regular file, it moves
	  * to the catalog's "AlReader/editors/" folder with a "DDMMYYYYhhmm_" prefix. Paths whose only
	  * '/' is at index 0, or that have none, are returned unchanged.
	  */
	 private String getCorrectWriteFile(String input) {
		 String result = input;
		 
		 int off0 = result.lastIndexOf('/');
		 if (off0 > 0) {
			 
			File fff  = new File(result);
			
			if (!fff.exists()) {
				try {
					fff.createNewFile();
				} catch (IOException e) {}
			}
			
			if (!fff.exists() || !fff.isFile() || !fff.canWrite()) {
				Time currentData = new Time(Time.getCurrentTimezone());
				currentData.setToNow();
				
				String prevStr = String.format("%02d%02d%02d%02d%02d_",  currentData.monthDay, currentData.month + 1, currentData.year, currentData.hour, currentData.minute);
				
				
				result = PrefManager.getString(R.string.keymain_catalog) + "AlReader/editors/" + prevStr + result.substring(off0 + 1);
				
			}
		}
		 
		return result; 
	}

	/**
	 * Saves edits through a temporary file. The target name comes from getCorrectWriteFile; if it
	 * differs from the book's own path, an existing non-empty target is renamed with a
	 * "._YYYYMMDDhhmm" backup suffix. The book is written to the temporary file, closed, the
	 * target deleted and the temporary file renamed over it. A database record is added only when
	 * the name changed.
	 */
	public boolean saveEditFile() {
		boolean res = false;
		if (lockBook(false)) {
			try {
			
			AlFormats aBook = getBookFormat();
	    	if (aBook != null)  {
	    		int mp = main_calc.getStartPoint();
	    		int cps = aBook.getCP0();
	    		int tune = aBook.getTune();
	    		
	    		String originalFileName = aBook.getRealFilePath();
				String newFileName = "";
				
				String extStorageDirectory_tmp = aBook.getRealFilePath();
				String pathNameTmp = extStorageDirectory_tmp.substring(0, extStorageDirectory_tmp.lastIndexOf('/') + 1);
				String nameBook = aBook.getLastName01(true);
				String dirEdit = pathNameTmp + nameBook;
				String tmp = pathNameTmp + "###tmp_edit###.tmp";
				
				
				newFileName = getCorrectWriteFile(dirEdit);	            
				
				//сохраняем старое имя как резервный файл
				if (!newFileName.contentEquals(originalFileName)) {
					try {
						File desFile = new File(newFileName);	
						// The length test matters because getCorrectWriteFile has just created an
						// empty file at this path if none existed, and that placeholder must not
						// be backed up.
						if (desFile != null && desFile.exists() && (desFile.length() > 0)) {
							
							Time currentData = new Time(Time.getCurrentTimezone());
							currentData.setToNow();
							
							String prevStr = String.format("._%04d%02d%02d%02d%02d",  currentData.year, currentData.month + 1, currentData.monthDay, currentData.hour, currentData.minute);
						
							desFile.renameTo(new File(newFileName + prevStr));
						}
					} catch (Exception E){
						E.printStackTrace();
					}
				}
				 
				tmp = getCorrectWriteFile(tmp);
				
				Log.d("save file", tmp);
				
				boolean unpresult = aBook.save2Edit(tmp, linkPressed);     
					    
			    
			    if (unpresult) {
			    	Log.d("close book", originalFileName);
					closeBook();
					
					File srcFile = new File(tmp);	    		 
					File desFile = new File(newFileName);
					
					if (desFile.exists()) {
						Log.d("delete file", newFileName);
						desFile.delete();	
					}
					Log.d("rename file", tmp);

					srcFile.renameTo(desFile);
					
					if (!newFileName.contentEquals(originalFileName)) {
						try {
							Log.d("write 2 db", newFileName);
				    		main_DB.saveNeedFileInfo1(-1, newFileName, null, mp, tune, cps, aBook.getSize());
				    		
							Log.d("write 2 db", "Ok");
							res = unpresult;
						} catch (Exception e) {
							e.printStackTrace();
							
						}
					} else
						res = unpresult;
			    }
	    	}
	    	} finally {
	    		unlockBook();	
	    	}
		}
		return res;
	}

	public void changeProfile() {
		if (main_activity != null)
			main_activity.onChangeProfile();
	}

	
	/**
	 * Takes no lock; callers that need consistency hold lockBook around it.
	 */
	public AlFormats getBookFormat() {
		return main_book.getActiveFormat();
	}
	
	public InputStream GetInputStream(String Asset) throws IOException {
		return ourInstance.getAssets().open(Asset);
	}

	
	public int isBookOpened() {
		return main_book.isBookOpened();
	}

	public void createDebugFile() {
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null)
					aBook.createDebugFile();
			} finally {
				unlockBook();
			}
		}
	}

	/**
	 * Calls getFullName on the active format directly, so a book must be open.
	 */
	public int getCountBookmark0() {
		int result = 0;
		
		if (lockBook(false)) {
			try {
				result = getMainFavor().getBookmarkCursorCount0(main_book.getActiveFormat().getFullName());
				
			} finally {
				unlockBook();
			}
		}
		
		return result;
	}

	
	public int getCountFavor() {
		int result = 0;
		
		if (lockBook(false)) {
			try {
				result = getMainFavor().getFavorCursorCount();
			} finally {
				unlockBook();
			}
		}
		
		return result;
	}
	
	public void resetTextBuffer() {
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null)
					aBook.resetTextBuffer();
			} finally {
				unlockBook();
			}
		} 
	}
	
	/**
	 * In two-column mode, when bit 0x40 is set and the low three bits are non-zero, headers for
	 * the left and right columns are built and joined with U+FFFF. For example, currentLoc 0x43
	 * queries 0x83 (left) and 0x03 (right).
	 */
	public String getHeaderInfo(int flag, int pageN, final int currentLoc) {
		String result = null;
		
		if (lockBook(false)) {
		try {
		
			AlFormats aBook = getBookFormat();
			
			if (aBook != null) {
				// two columns: header text for the left and the right column, split by \uffff
				if ((ProfileManager.isTwoColumn() == 1) && ((currentLoc & 0x40) != 0) && ((currentLoc & 7) != 0)) {
					String ff0 = aBook.getHeaderText(flag, pageN, (currentLoc & 0x3f) | 0x80);
					String ff1 = aBook.getHeaderText(flag, pageN, (currentLoc & 0x3f) & 0x7f);
					
					result = ff0 + (char)0xffff + ff1;
				} else 
					result = aBook.getHeaderText(flag, pageN, currentLoc);
			}
			
		} finally {
			unlockBook();
		}
		}
		
		return result;
	}
	
	
	/**
	 * Uses location code 5 for the slide-panel text.
	 */
	public String getSlideBookInfo(int flag, int pageN) {
		String result = null;
		
		if (lockBook(false)) {
		try {		
			AlFormats aBook = getBookFormat();
			
			if (aBook != null)
				result = aBook.getHeaderText(flag, pageN, 5);
			
		} finally {
			unlockBook();
		}
		}
		
		return result;
	}
	
	
	public String getOpenFileName() {
		String result = null;
		
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null)
					result = aBook.getFullName();
			} finally {
				unlockBook();
			}
		}
		
		return result;
	}
	
	public String getTitleBook() {
		String result = null;
		
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null)
					result = aBook.getTitleOrFileName();
			} finally {
				unlockBook();
			}
		}
		
		return result;
	}
	
	public String getNetName() {
		String result = null;
		
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null)
					result = aBook.netName;
			} finally {
				unlockBook();
			} 
		}
		
		return result;
	}
	

	/**
	 * Builds the favourites key from the authors, the title and the open file name;
	 * getOpenFileName locks again while this lock is held.
	 */
	public String getFavorName() {
		String result = null;
		
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null)
					result = AlFormats.createNetName0(aBook.book_authors, aBook.book_title, getOpenFileName(), true);
				
			} finally {
				unlockBook();
			}
		}
		
		return result;
	}
	
	public String getOpenPublicFileName() {
		String result = null;
		
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null)
					result = aBook.getPublicFileName();
			} finally {
				unlockBook();
			}
		}
		
		return result;
	}
	
	
	/**
	 * Variants for callers that already hold the lock; they return null when no format is active.
	 */
	public String getOpenFileNameNoLock() {
		String result = null;
		
		AlFormats aBook = getBookFormat();
		
		if (aBook != null)
			result = aBook.getFullName();
		
		return result;
	}


	public String getOpenPublicFileNameNoLock() {
		String result = null;
		
		AlFormats aBook = getBookFormat();
		
		if (aBook != null)
			result = aBook.getPublicFileName();
		
		return result;
	}
	
	public boolean saveTxtFile() {
    	boolean res = false;
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null)
					res = aBook.save2Txt();
			} finally {
				unlockBook();
			}
		}
		
    	return res;	
    }
    
    public boolean saveHTMLFile() {
    	boolean res = false;
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null)
					res = aBook.save2HTML();
			} finally {
				unlockBook();
			}
		}
		
    	return res;	
    }
    
   public String getInfoFromBook() {
	   String result = null;
	   
		if (lockBook(false)) {
			try {
				AlFormats aBook = getBookFormat();
				
				if (aBook != null)
					result = aBook.getInfoFileString();
			} finally {
				unlockBook();
			}
		}
		
		
		return result;
   }
   
   /**
    * The path is read under the lock, then setBookPosition(1) saves the position and markers
    * before the book is closed and the file deleted. Companions named path + ".mrk" and path +
    * ".cite.txt" are also removed when writable. The result reflects only the book file's
    * deletion.
    */
   public boolean deleteBook() {
    	
    		boolean result = false;
    		
    		String bookFN = null;
    			
    		if (lockBook(false)) {
    			try {
    				AlFormats aBook = getBookFormat();
    				
    				if (aBook != null)
    					bookFN = aBook.getRealFilePath();
    				
    			} finally {
    				unlockBook();
    			}
    		}

    		if (bookFN != null) {
    			setBookPosition(1);
    	 		closeBook();
    			result = new File(bookFN).delete();
    			
    			// удаляем соответствующий .mrk файл
    			File mrkFile = new File(bookFN + ".mrk");
    			if (mrkFile.exists() && mrkFile.canWrite())
    				mrkFile.delete();
    			
    			// удаляем соответствующий .cite.txt файл
    			File ctFile = new File(bookFN + ".cite.txt");
    			if (ctFile.exists() && ctFile.canWrite())
    				ctFile.delete();
    		}

    		return result;
    	
    }
     
   /**
    * Any open book is closed first. Only state 2 from isBookOpened counts as success; any other
    * state closes again and returns 0.
    */
   public int  openBook01(String input, int size, int off) {
	  	  closeBook();
		  
		  main_book.openBook01(input, size, off);
	     
		  int result = isBookOpened();
		  if (2 == result)
			  return 2;
		 
		 closeBook();
		 
		 return 0;
   }
   
   
   /**
    * Returns the open state after closing; main_book is checked for null here, unlike in
    * isBookOpened.
    */
   public int  closeBook() {
	   if (main_book != null)
		   main_book.closeBook();
	   return isBookOpened();
   }

  
	@Override
	public File	getDatabasePath(String file) {
		return super.getDatabasePath(file);
	}
 
    /**
     * Uses the shared lazily created scanner and copies its result string into TaskResult for the
     * caller.
     */
    public boolean scanDIR(String inputDIR, final Task task) {
    	boolean res;
    	
		if (main_scan == null)
			main_scan = new AlBookScan();	   
    	
		res = main_scan.scanDirectory(inputDIR, true, task);
		
		TaskResult = main_scan.getResultStr();
		
		return res;
    }

    public AlBookScan getBookScan() {
    	return main_scan;
    }
    
	public boolean scanFile(String inputName) {
		boolean res;
		
		if (main_scan == null)
			main_scan = new AlBookScan();
		
		res = main_scan.scanFile(inputName, true);
		
		return res;
	}

	 /**
	  * Every caller that gets true must call unlockBook, which the accessors do in finally blocks;
	  * read_val is passed through unchanged.
	  */
	 public boolean lockBook(boolean read_val) {
		return main_book.lockBook(read_val);
	}

	public void unlockBook() {
		main_book.unlockBook();
	}
	
	/**
	 * Copies an asset into patchTo, optionally gunzipping it, only when the target does not exist
	 * yet; an existing file is never overwritten. Returns false for a missing or unwritable
	 * directory, and otherwise whether the target exists afterwards.
	 */
	public boolean copyFromAsert2Card(final String patchTo, final String fileFrom, String fileTo, final boolean asGZIP) {
		File dir = new File(patchTo);
		
		if (!dir.exists() || !dir.canWrite())
			return false;
		
		if (fileTo == null)
			fileTo = fileFrom; 
		final File newF = new File(patchTo + '/' + fileTo);
		
		if ((null == newF))
			return false;

		if (!newF.exists()) {
			InputStream in = null;
	        FileOutputStream out = null;
	        
			try {                   
			    in = AlApp.getOurInstance().GetInputStream(fileFrom);  
			    if (asGZIP)
			    	in = new GZIPInputStream(in);
			} catch (IOException e) {    
			    e.printStackTrace(); 
			}
			
			if (in != null)
				try {
					out = new FileOutputStream(newF); 
			    } catch (FileNotFoundException e) {                
			    	e.printStackTrace(); 
			    }
			
			if ((out != null) && (in != null)) {

		        byte[] buf = new byte[16384];
		        int len = 0;
				// Copies in 16 KB chunks until read returns zero or less; each read and write
				// error is printed without ending the copy by itself.
				do {
					try {
						len = in.read(buf);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (len > 0) {
						try {
							out.write(buf, 0, len);
						} catch (IOException e) {
							e.printStackTrace();
						} 
					}
				} while (len > 0);
				
				 try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return newF.exists(); 
	}

	
}
