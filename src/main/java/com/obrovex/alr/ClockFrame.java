/*
 * Draws either a thick border or a large translucent HH:MM clock, painted before the layout's
 * children. The clock is rendered on each draw into a small offscreen bitmap and then scaled into
 * a rectangle centered in the view. init_all runs at most once, guarded by first_init, and must
 * come before clock drawing because it creates the bitmap and its canvas.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ClockFrame extends FrameLayout {
	private boolean first_init = false;
	private Bitmap btm;
	private Canvas ctm;
	private Paint clockPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Time myTime = new Time(Time.getCurrentTimezone());
	
	private int clock_size = 74;
	private float clock_multiple = 1.0f;
	private Rect rclock = new Rect();
	private int clock_height = 0;
	private int clock_width = 0;
	private int clock_line = 0;
	private final static String test_clock = "00000";
	
	private boolean debug = false; 
	
	public ClockFrame(Context context) {
		super(context);
	}
	
	public ClockFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ClockFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Sizes everything from the font: at density 2.0 the text size is 74 * 2.5 = 185 px. The
	 * bitmap is five digits wide by the font's full height, and clock_line is the baseline's
	 * distance from the top. Masking with 0x80ffffff keeps only the top alpha bit, so an opaque
	 * colour becomes half transparent.
	 */
	private void init_all() {
		first_init = true;
		clockPaint.setAntiAlias(true);
		clockPaint.setTextScaleX(0.5f);
        clockPaint.setTextSize((int)(clock_size * (AlApp.main_metrics.density + 0.5f)));
        int cl = ProfileManager.getColor(13, false)&0x80ffffff;
        clockPaint.setColor(cl);
        Paint.FontMetrics fmetrics = new Paint.FontMetrics();
        clockPaint.getFontMetrics(fmetrics);
        
        clock_height = (int)(fmetrics.bottom-fmetrics.top+0.5f);
        clock_line = (int)(-fmetrics.top+0.5f);
        clock_width = (int)(clockPaint.measureText(test_clock)+0.5f);
        
        // round sizes up to a multiple of 4
        clock_width = (clock_width + 3)&0xffc;
        clock_height = (clock_height + 3)&0xffc;
        
        // This is the largest scale that keeps the bitmap within 90% of both screen sides: 1080 *
        // 0.9 / 200 = 4.86 for the width term, and the smaller term wins.
        clock_multiple = Math.min(AlApp.main_metrics.widthPixels*0.9f/clock_width, AlApp.main_metrics.heightPixels*0.9f/clock_height);

        btm = Bitmap.createBitmap(clock_width, clock_height, Bitmap.Config.ARGB_4444); 
        if (btm != null)
        	ctm = new Canvas(btm);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// In screen mode 1 only a 6-pixel border is drawn along the four edges.
		if (AlApp.SCREEN_MODE == 1) {
			if (AlApp.isDevice0() == 0 && !first_init) 
				init_all();
			
    		int w  = getWidth();
	    	int h  = getHeight();

	    	int cl = ProfileManager.getColor(9, false);

    		clockPaint.setColor(0xffff0000);
    		
    		clockPaint.setStrokeWidth(6);
    		clockPaint.setColor(cl);
    		
	    	
        	canvas.drawLine(0, 0, w-1, 0, clockPaint);
        	canvas.drawLine(w-1, 0, w-1, h-1, clockPaint);
        	canvas.drawLine(0, h-1, w-1, h-1, clockPaint);
    		canvas.drawLine(0, 0, 0, h-1, clockPaint);			
		} else
			if (ProfileManager.useClockUnderText() && !PrefManager.isNeedWhiteTheme()) { 
				if (!first_init) init_all();
				
				if (btm == null || ctm == null)
					return;
				
				int w  = getWidth();
		    	int h  = getHeight();
	        	
	        	int cl = ProfileManager.getColor(13, false)&0x80ffffff;
	        
	        	if (cl != clockPaint.getColor()) {
	        		clockPaint.setColor(cl);
	        	}
	        	
	        	myTime.setToNow();
	            String s = String.format("%02d:%02d", myTime.hour, myTime.minute);

	        	// The bitmap is cleared before each redraw; otherwise the previous digits would
	        	// stay under the new ones.
	        	ctm.drawColor(0, PorterDuff.Mode.CLEAR);
	            int tw = (int)clockPaint.measureText(s);
	            ctm.drawText(s, (clock_width-tw)>>1, clock_line, clockPaint);
	            // The cast binds before the shift: with w = 1080 and a scaled width of 972, left
	            // is 108 >> 1 = 54 and right is 1026. Top and bottom are centered the same way.
	            rclock.left = (int)(w - clock_width*clock_multiple)>>1;
	            rclock.right = (int)(rclock.left + clock_width*clock_multiple);

	            rclock.top = (int)(h - clock_height*clock_multiple)>>1;
	            rclock.bottom = (int)(rclock.top + clock_height*clock_multiple);
	            canvas.drawBitmap(btm, null, rclock, clockPaint);
			}
	}
	
	
}
