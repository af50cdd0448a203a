/*
 * Shows a web page in one of two modes, author or book, each with its own fixed address, in a
 * WebView with JavaScript and DOM storage enabled. readIntent picks the mode from the MODE_BOOK
 * and MODE_AUTHOR extras and then posts mLongPressed, which loads the address for the current mode
 * half a second later. A context menu offers only the mode not in use; choosing it sets modeAuthor
 * and loads the other address at once.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

public class AlReader3Top extends Activity {
    public static final String MODE_BOOK = "BOOKS";
    public static final String MODE_AUTHOR = "AUTHOR";

    private static final String ADR_BOOK = "https://www.baidu.com";
    private static final String ADR_AUTHOR = "https://www.baidu.com";

    private static final int CM_GOTO_BOOK = 1;
    private static final int CM_GOTO_AUTHOR = 2;

    /**
     * Starts in author mode; an intent that sets neither flag keeps whichever mode is already
     * chosen.
     */
    private boolean modeAuthor = true;

    private myWebView webView;

    @Override
    public void onCreate(Bundle bundle) {
        APIWrap.setWhiteTheme(this);
        super.onCreate(bundle);
        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.webview, true);

        webView = (myWebView) findViewById(R.id.webView1);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.loadUrl("");

        registerForContextMenu(webView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        readIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
    }

    /**
     * mLongPressed reads modeAuthor when it runs, not when it is posted, so a mode change made
     * during the delay decides which address is loaded.
     */
    private final Handler handlerLP = new Handler();
    Runnable mLongPressed = new Runnable() {
        public void run() {
            if (modeAuthor) {
                Log.e("top", "authors");
                webView.loadUrl(ADR_AUTHOR);
            } else {
                Log.e("top", "books");
                webView.loadUrl(ADR_BOOK);
            }
        }
    };

    private void readIntent(final Intent paramIntent) {
        if (paramIntent != null)
            try {
                Bundle b = paramIntent.getExtras();

                if (b != null) {

                    // getBoolean returns false for a missing key, so only a true flag changes the
                    // mode. The author flag is read second, so it wins when both flags are true.
                    Boolean modeBook = b.getBoolean(MODE_BOOK);
                    if (modeBook != null && modeBook)
                        modeAuthor = false;

                    Boolean modeAut = b.getBoolean(MODE_AUTHOR);
                    if (modeAut != null && modeAut)
                        modeAuthor = true;

                }

            } catch (Exception E) {
                E.printStackTrace();
            }

        // Separate try blocks let the second removal run even if the first throws. Clearing the
        // flags stops a later onStart from applying them again.
        try {
            paramIntent.removeExtra(MODE_BOOK);
        } catch (Exception E) {
        }

        try {
            paramIntent.removeExtra(MODE_AUTHOR);
        } catch (Exception E) {
        }

        // load the page for the chosen mode after a short delay
        handlerLP.postDelayed(mLongPressed, 500);
    }

    @Override
    public void onResume() {
        super.onResume();

        APIWrap.setOnResume(this, true);

        // Reloads whatever page is current each time the activity returns to the front.
        webView.reload();
    }

    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CM_GOTO_BOOK) {
            modeAuthor = false;
            webView.loadUrl(ADR_BOOK);
            return true;
        } else if (item.getItemId() == CM_GOTO_AUTHOR) {
            modeAuthor = true;
            webView.loadUrl(ADR_AUTHOR);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each branch adds one item, the command for the mode not shown now, so the menu switches
        // between the two modes.
        if (modeAuthor)
            menu.add(0, CM_GOTO_BOOK, 0,
                    AlApp.main_resource.getString(R.string.command_viewtopbook));
        else
            menu.add(0, CM_GOTO_AUTHOR, 0,
                    AlApp.main_resource.getString(R.string.command_viewtopauthor));
    }

    /**
     * On devices without touch, left and right pad presses are consumed, and their release in
     * onKeyUp opens the context menu that switches modes.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        if (!AlApp.is_touch) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!AlApp.is_touch) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                openContextMenu(this.webView);
                return (true);

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                openContextMenu(this.webView);
                return (true);

            }
        }
        return super.onKeyUp(keyCode, event);
    }

}
