package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obrovex.formats.AlMarker;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;
import com.umeng.analytics.MobclickAgent;

import fi.harism.curl.CurlView;

import java.io.File;
import java.lang.reflect.Field;

public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

    /**
     * Reads the synced position off the UI thread. onPostExecute runs on the UI thread, so
     * onFindNewPos can show dialogs and toasts. The result is always null.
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

    private AsyncTaskManager mAsyncTaskManager;

    AlView vis_text;

    private LinearLayout vis_all1;

    private LinearLayout vis_button;
    private ImageView vis_btn01;
    private ImageView vis_btn2;
    private ImageView vis_btn3;
    private ImageView vis_btn4;
    private ImageView vis_btn5;
    private ImageView vis_btn6;
    private ImageView vis_btn7;
    private ImageView vis_btn8;
    private ImageView vis_btn9;

    private ImageView slide_btn1;
    private ImageView slide_btn2;
    private ImageView slide_btn3;
    private ImageView slide_btn4;
    public ImageView slide_btn5;
    public ImageView slide_btn6;

    public MyTextView vis_headerT;
    private MyTextView vis_battery;
    private MyTextView vis_page;
    private MyTextView vis_percent;
    private MyTextView vis_statuschapter;
    private MyTextView vis_time;

    private AlProgressLine vis_progress;
    private FrameLayout vis_bk_progress_1;
    private LinearLayout vis_bk_progress_0;
    private FrameLayout vis_bk_progress_2;

    public CurlView glsfv = null;

    private boolean newUpdatePosition = true;
    private long lastUserTapTime = 0;

    public AlHeaderClick vis_headerL;
    public AlStatusClick vis_status;

    private SlideAdapter slide_adapter;
    protected ListView slide_list02;

    private Menu myMenu = null;

    @Override
    public void onResume() {
        super.onResume();

        TTSData.isShow = true;

        APIWrap.verifyLocale(this);

        AlMarker.clear(AlApp.fMark0);
        // Mode 4 survives a resume; any other mode is reset to 0.
        if (AlApp.SCREEN_MODE != 4) AlApp.SCREEN_MODE = 0;

        // A position sync is requested only when isBookOpened() returns 2.
        AlApp.main_sync0.setNeed(AlApp.ourInstance.isBookOpened() == 2);

		// The value 0xff starts Task(2) through the task manager.
		if (AlApp.ourInstance.isBookOpened() == 0xff) {
            Log.e("onResume load last book", AlApp.shtampTime());
			mAsyncTaskManager.setupTask(new Task(2), null);
		}
		newUpdatePosition = true;



		// The display metrics are refreshed on every resume so later layout uses the current
		// screen size.
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		display.getMetrics(AlApp.main_metrics);

        // The catalog path is read once before read_all() and once after, so a change in stored
        // settings can be detected further down.
        String tag = PrefManager.getString(R.string.keymain_catalog);
		PrefManager.read_all(false);

        String tag2 = PrefManager.getString(R.string.keymain_catalog);

		if (PrefManager.getScreenFlag(33554432)) {
            // Bit 33554432 puts the status bar above the header. The views are moved only when the
            // first child is not already the expected one, so repeated resumes leave the layout
            // alone. Each view is removed before it is added, because addView throws if the view
            // still has a parent.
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

		// The mask limits the change to the hardware-acceleration bit. A value of 0 clears that
		// bit in the window flags.
		if (AlApp.IS_API >= 11)
			getWindow().setFlags(APIWrap.isHardware0? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED : 0,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        ProfileManager.reinit0();

        // Bit 0x400 of keyoptuser_image switches the header line on.
        if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x400) != 0)
            vis_headerT.setLine(true);
		else
			vis_headerT.setLine(false);

        lastUserTapTime = System.currentTimeMillis();

        setKeepScreen0(isNeedKeepBacklight());

        registerReceiver(getBatteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        new IntentFilter("android.intent.action.MEDIA_MOUNTED").addDataScheme("file");

        // The minute tick receiver is registered only when the white theme is not in use.
        if (!PrefManager.isNeedWhiteTheme())
            registerReceiver(
                getTimeReceiver,
                    new IntentFilter(Intent.ACTION_TIME_TICK));

        AlApp.ourInstance.resetTextBuffer();

		// -1 means the fullscreen state is still unset and is taken from main flag 1. Otherwise 1
		// means fullscreen.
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
			// The cast requires the list's adapter to be a BaseAdapter.
			adapter = (BaseAdapter)slide_list02.getAdapter();
			adapter.notifyDataSetChanged();
		}

        vis_text.updateEink();

        vis_text.setRecalc(8, -1, 0);

        setBrightnessLevel(0);

		APIWrap.setOnResume (this, false);

		if (AlApp.isDevice0() == 0 &&
					PrefManager.getMainFlag(4)) {
            // buttonBrightness is looked up by reflection so this also runs where the field is
            // absent. In that case the exception is ignored and the unchanged attributes are
            // reapplied.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            try {
                Class<?> c = params.getClass();
                Field m = c.getField("buttonBrightness");
                m.set(params,0);
            } catch (Exception e) {
            }
            getWindow().setAttributes(params);
        }

		if (AlApp.main_sync0.isNeed()) {
            // The low two bits of keyoptuser_custom2 select the sync source. With 1 the file is
            // read on the UI thread and dialog 10 is shown at once. With 2 the network read runs
            // in SyncPositionTask. With 0 or 3 nothing is done.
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

        // Runs only when the catalog path changed during read_all(). Dialog 18 appears when the
        // new path is missing, not writable or not a directory.
        if (tag != null && tag2 != null && !tag.contentEquals(tag2)) {
            File x = new File(tag2);
            if (!x.exists() || !x.canWrite() || !x.isDirectory())
            showDialog(18);
        }

        if (glsfv != null) {
            glsfv.onResume();
            glsfv.setTapsEnable(true);
            // The curl view is visible only when bits 4..7 of the animator value equal 8 (0x80 =
            // 128).
            glsfv.setVisibility((PrefManager.getAnimator() & 0xf0) == 128 ? View.VISIBLE : View.GONE);
        }

        if (PrefManager.useSlideMenu() && slide_adapter != null)
            slide_adapter.activateState(0);

        MobclickAgent.onResume(this);
    }

    /**
     * A successful sync with getNewPos() == -1 offers nothing. A failed sync with a null error
     * shows no message.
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
     * Each action index is bounded by allAction.length but used to index allImage, so allImage
     * must be at least as long. Index 0, an out-of-range index or an action with no image leaves
     * that button's current image unchanged. Null buttons are skipped.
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
     * Each of the nine panel buttons is shown only when its action index is valid and has an
     * image; otherwise it is set to GONE. Returns true when at least one button is visible, and
     * callers hide the whole bar when it returns false.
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
     * Fullscreen and windowed modes use parallel screen flag groups. Fullscreen uses 256, 512,
     * 1024 and 2048 for page, percent, time and battery, 4096 for the chapter layout and 8192 for
     * the progress line. Windowed uses 1, 2, 4, 8, 16 and 32 in the same roles.
     */
    public void setVisibleElements() {
		// The progress mode starts from bit 1048576 and may be cleared below.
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

                // The progress line is detached from whichever of the three holders owns it and
                // then added to the holder picked by bit 33554432. If its parent is some other
                // view, the null check skips the add, so it stays where it is.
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

			// With 8192 off, holders 1 and 2 are hidden, but holder 0 keeps the visibility set
			// above.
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
			
			// With 32 off, holders 1 and 2 are hidden, but holder 0 keeps the visibility set
			// above.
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

}
