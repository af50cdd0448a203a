/*
 * A WebView that turns the volume keys, and on some devices a few extra key or scan codes, into
 * page scrolling. onKeyDown scrolls and consumes the key, while onKeyUp consumes the matching
 * release, so WebView sees neither half. The value of AlApp.isDevice0() chooses which extra codes
 * apply. postUrl logs each URL before posting.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

public class myWebView extends WebView {
	private static final String TAG = "myWebView";
	

    public myWebView(Context context) {
        super(context);
    }

    public myWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public myWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Logs the target URL at error level, then hands the request unchanged to WebView.
     */
    public void postUrl(String url, byte[] postData) {
        Log.e(TAG, url);
        super.postUrl(url, postData);
    }
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        	case KeyEvent.KEYCODE_VOLUME_UP:
        	case KeyEvent.KEYCODE_VOLUME_DOWN:
        		return true;
        }
        
        // These device-specific codes must mirror the cases in onKeyDown, or a key that scrolled
        // on press would reach WebView on release.
        switch (AlApp.isDevice0()) {
        	case 1:
        		switch (keyCode) {
        			// On this device the key code is 0, so the key is told apart only by its scan
        			// code.
        			case 0:
        				switch (event.getScanCode()) {
		        			case 105:
		        			case 106:
		        				return true;
        				}
        		}
        		break;
        		
        	case 3:
        	case 8:
        		switch (keyCode) {
        			case 92:
        			case 93:
        				return true;
        		}
        		break;
        		
        	case 4:
	        	switch (keyCode) {
	    			case 143:
	    			case 144:
	    				return true;
	    		}
	    		break;
        }
        
        return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// At most one of these flags ends up set, since each matching branch sets one flag and
		// breaks.
		boolean up = false;
		boolean down = false;
		
        switch (keyCode) {
    	case KeyEvent.KEYCODE_VOLUME_UP:
    		up = true;
    		break;
    	case KeyEvent.KEYCODE_VOLUME_DOWN:
    		down = true;
    		break;
    		
    	default:
            switch (AlApp.isDevice0()) {
        		case 1:
        			switch (keyCode) {
        				case 0:
        					switch (event.getScanCode()) {
            					case 105:
            						up = true;
            						break;
            				
            					case 106:
            						down = true;
            						break;
        					}
        					break;
        				}
        			break;
        		
        		case 3:
        		case 8:
        			switch (keyCode) {
        			case 92:
        				up = true;
        				break;
        			case 93:
        				down = true;
        				break;
        		}
        		break;
        
        case 4:
        	switch (keyCode) {
    			case 143:
    				up = true;
    				break;
    			case 144:
    				down = true;
    				break;
    		}
    		break;
    	}
    }
        
        // false asks WebView to scroll by a step instead of jumping to the end of the page.
        // Returning true stops WebView's default handling of the key.
        if (down) {
        	pageDown(false);
        	return true;
        }
        else {
        	if (up) {
        	pageUp(false);
	        	return true;
	        	}
        }
        
		// Keys not matched are passed on to WebView's own key-down handling.
		return super.onKeyDown(keyCode, event);
	}
}
