package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import com.obrovex.util.APIWrap;
import com.onyx.android.sdk.device.EpdController;
import com.reader.implement.R;

import fi.harism.curl.CurlView;

public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

	private boolean DEBUG = true;
	private AsyncTaskManager mAsyncTaskManager;
	
	public ClockFrame vis_background;

	public MyTextView vis_headerT;
	public AlHeaderClick vis_headerL;	
	AlView vis_text; // актуальный вид
	public AlStatusClick vis_status;
	private LinearLayout vis_button;
	public CurlView glsfv = null;
	private MyTextView vis_battery;
	private MyTextView vis_percent;
	private MyTextView vis_page;
	private MyTextView vis_as;
	private MyTextView vis_statuschapter;
	private MyTextView vis_time;
	private AlProgressLine vis_progress;
	private LinearLayout vis_bk_progress_0;
	private FrameLayout vis_bk_progress_1;
	private FrameLayout vis_bk_progress_2;
	private BrightLayout vis_all0;
	private LinearLayout vis_all1;
	private HorizontalScrollView vis_hsv;

	private ImageView vis_btn01;	
	private ImageView vis_btn2;
	private ImageView vis_btn3;
	private ImageView vis_btn4;
	private ImageView vis_btn5;
	private ImageView vis_btn6;
	private ImageView vis_btn7;	
	private ImageView vis_btn8;
	private ImageView vis_btn9;
	
	private SlideAdapter slide_adapter;
	protected DrawerLayout slide_menu;
	protected BrightLayout slide_list0;
	protected ListView slide_list02;
	protected LinearLayout slide_layout03;
	
	
	public ImageView slide_btn5;
	public ImageView slide_btn6;
	private ImageView slide_btn1;
	private ImageView slide_btn2;
	private ImageView slide_btn3;
	private ImageView slide_btn4;
	

	/**
	 * Runs the tapped drawer item through the adapter. The close is posted to the UI thread.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {  
		 @Override  
		 public void onItemClick(AdapterView<?> parent, View view,  
				 final int position, final long id) {
			// The drawer closes only when the adapter reports the command as handled.
			if (slide_adapter.getCommand(id)) 
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					slide_menu.closeDrawer(slide_list0);
				}
			});
		 }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and before any layout is inflated, so the views
		// use it.
		APIWrap.setWhiteTheme(this);
		
		super.onCreate(savedInstanceState);
		APIWrap.setOldMenu(this);
				
		// Metrics are read once and shared through AlApp. All dp sizes below depend on density.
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
	        	// Padding of 2dp, rounded to the nearest pixel.
	        	int r = (int)(0.5f + 2f * AlApp.main_metrics.density);	        	
	        	drawer01.setPadding(r, r, r, r);
	        	
	        	slide_list0.setBackgroundDrawable(PrefManager.getCardDevider());
	        }else
	        	slide_list0.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());

	        
	        // Bit 8 of this option moves the drawer to the right edge. The cast throws if the
	        // drawer's params are not DrawerLayout params, and then it stays on its default side.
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
		    	
		    	// Extra list width in pixels: 12dp per dialog size step, with the size floored at
		    	// 1. Example: size 2, density 2 gives 48 px.
		    	int mn = (int) (12 * Math.max(PrefManager.getInt(R.string.keyoptuser_dialog_size1), 1) * AlApp.main_metrics.density);
		    	
		    	// With all menu points shown, mn is raised so the list reaches at least 288dp plus
		    	// 40dp plus one pixel. Example: density 2, width 400: 576+80-400+1 = 257 px.
		    	if (APIWrap.isShowAllMenuPoint())
	    			mn = (int)Math.max(288f * AlApp.main_metrics.density + (float)(40*AlApp.main_metrics.density)  - pp.width + 1, mn);
	    			
	    		// Width grows by mn but is capped at 87% of the shorter screen side, so rotation
	    		// cannot make it too wide. Example: density 2, width 400, screen 720x1280:
	    		// 400+257=657 capped to 626.
	    		pp.width = (int)Math.min(pp.width + mn, 0.87f *Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels));
	    		all_width = pp.width;
	    		slide_list02.setLayoutParams(pp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		    
			slide_layout03 = (LinearLayout) findViewById(R.id.left_drawer03);
			slide_layout03.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());
			
			// The empty listener makes the panel clickable, so taps on it are consumed and do not
			// reach the views below.
			slide_layout03.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					
				}
			});
			
		    try {
		    	ViewGroup.LayoutParams pp = slide_layout03.getLayoutParams();
		    	
		    	// all_width is still 0 if the list sizing above threw, and then this panel gets
		    	// zero width.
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
			
			if (APIWrap.isShowAllMenuPoint() || !APIWrap.modeActionBar) {
				// Room left for the slide buttons after 40dp is taken off. Above 288dp both btn5
				// and btn6 show; above 240dp only btn5. Example: 626 px at density 2 gives 546, so
				// only btn5 shows.
				float floater = all_width - 40 * AlApp.main_metrics.density;
				
				if (floater > 288f * AlApp.main_metrics.density) {
					slide_btn5.setVisibility(View.VISIBLE);
					slide_btn6.setVisibility(View.VISIBLE);
				}else
				if (floater > 240f * AlApp.main_metrics.density)
					slide_btn5.setVisibility(View.VISIBLE);
			}
	        
		    // A transparent scrim keeps the page from being dimmed while the drawer is open.
		    slide_menu.setScrimColor(0x00000000);
		    
	        slide_menu.setDrawerShadow(R.drawable.background_selector, Gravity.START);
	        
	        slide_adapter = new SlideAdapter(this);
	        slide_list02.setAdapter(slide_adapter);

	        // set up the drawer's list view with items and click listener
	        slide_list02.setOnItemClickListener(new DrawerItemClickListener());
	        slide_menu.setDrawerListener(new DrawerLayout.DrawerListener() {
				
				@Override
				public void onDrawerStateChanged(int newState) {
				}
				
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
				}
				
				@Override
				public void onDrawerOpened(View drawerView) {
					// The list is rebuilt on every open, so items reflect the current state.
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
		
		View.OnLongClickListener tmpLong = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// cmd stays -1 for any view not listed, and then nothing happens.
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
				
				
				// A long press shows the command's name only when it has an image and passes
				// isNeedAPI. Returning false in all other cases leaves the long press to default
				// handling.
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
				
				
				// The command runs only under the same conditions as the long-press hint.
				if (cmd != -1)
					if (ActionCommand.allImage[cmd] != 0)
						if (ActionCommand.isNeedAPI(ActionCommand.allAction[cmd]))
							onCustomCommand(cmd, 0);
				
			}
		};
		
		// One listener serves every button and tells them apart by view identity.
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
		
		if (AlApp.isDevice0() != 0) {
			vis_percent.setPattern("8888888");
			vis_time.setPattern("88888");
			vis_page.setPattern("88888/88888");
			vis_battery.setPattern("8888888");
			
		}
	    
		vis_progress = new AlProgressLine(this);

		vis_text = new AlView(this);
		vis_background.addView(vis_text);
		vis_text.setFocusable(true);
		vis_text.setFocusableInTouchMode(true);
	    
       // The page-curl view is built only when isDevice0() is 0, the API is 14 or higher and the
       // white theme is off. Any failure leaves glsfv null, so every user of it must check for
       // null. It is added after vis_text, so the frame draws it on top.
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
		
		AlApp.registerActivity(this);
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Reattaches a task retained across a configuration change, so a running task is not
		// started again.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
	
	    Intent ei = getIntent();


	    if (DEBUG && ei != null) {
	    	Log.w("create - intent", ei.toString());
	    	Log.w("create - intent action", ei.getAction() != null ? ei.getAction() : "null");
			Log.w("create - intent flags", String.valueOf(ei.getFlags()));
	    	Log.w("create - intent data", ei.getDataString() != null ? ei.getDataString() : "null");
	    }
	    
	    // A missing intent or action becomes the string "null", so the comparison and logging
	    // below never get null.
	    String action = ei != null ? ei.getAction() : "null";

	    if (action == null) action = "null";
	    
		// A VIEW intent skips the reopen step here. Otherwise, when isBookOpened() is 255, the
		// flag is reset to 0 before Task(2) is queued.
		if ((ei != null) && Intent.ACTION_VIEW.equals(action)) {
		}else
		if (AlApp.ourInstance.isBookOpened() == 255) {
			AlApp.main_book.setBookOpened(0);
			mAsyncTaskManager.setupTask(new Task(2), null);	
		}
				
		// On devices 3 and 8 the screen is refreshed once in GC mode after the first layout. The
		// listener removes itself so later layouts do not repeat it.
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
	
}
