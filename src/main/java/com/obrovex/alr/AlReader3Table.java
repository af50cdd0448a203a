/*
 * Shows one table, passed in as markup under the TABLE_BODY extra, in a WebView styled with the
 * reader's profile colours and text font, and lets a tapped in-book link send the caller to a book
 * position. readIntent rewrites the markup into HTML and loads it against BASE_URL, so links
 * inside the table resolve to addresses that start with that base. The page client sends each such
 * address through gotoLink, which turns the fragment into a position and finishes with RESULT_OK
 * and the RETURNGOTO extra; addresses that do not start with the base are left to the WebView's
 * default handling.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

public class AlReader3Table extends Activity {
    private static final String TAG = "AlReader3Table";

    /**
     * Relative links in the loaded page resolve against this base, which is how gotoLink tells
     * in-book links apart from other addresses.
     */
    public static final String BASE_URL = "x-data-alreader://base";

    public static final String TABLE_BODY = "TABLE_BODY";
    public static final String RETURNGOTO = "RETGOTO";

    private myWebView webView;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle bundle) {
        APIWrap.setWhiteTheme(this);
        super.onCreate(bundle);
        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.webview, true);

        webView = (myWebView) findViewById(R.id.webView1);

        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.e(TAG, "page override " + url);

                if (!url.startsWith(BASE_URL))
                    return super.shouldOverrideUrlLoading(webView, url);

                gotoLink(url);

                return true;
            }

            // Strips BASE_URL and an optional leading '#', then asks the app for the position of
            // that link target; for example "base#note1" is looked up as "note1". A result of -1
            // means the target was not found, and the page stays open.
            private boolean gotoLink(String url) {
                if (!url.startsWith(BASE_URL))
                    return false;

                String s = url.substring(BASE_URL.length());
                Log.e(TAG, "page link " + s);

                // The base address alone leaves nothing to look up, so loading the table page
                // itself does not close the activity.
                if (s.length() == 0)
                    return false;

                if (s.charAt(0) == '#')
                    s = s.substring(1);

                int pos = AlApp.ourInstance.getInternalLink0(s);

                Log.e(TAG, "page link " + pos);
                if (pos == -1)
                    return false;

                Intent data = new Intent();
                data.putExtra(RETURNGOTO, pos);
                AlReader3Table.this.setResult(RESULT_OK, data);
                AlReader3Table.this.finish();

                return true;
            }

            // Navigation that does not pass through shouldOverrideUrlLoading still reaches
            // gotoLink here and in onPageFinished.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e(TAG, "page started " + url);
                super.onPageStarted(view, url, favicon);

                gotoLink(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "page finish " + url);
                gotoLink(url);
                super.onPageFinished(view, url);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        APIWrap.setOnResume(this, true);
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

    @SuppressWarnings("deprecation")
    private void readIntent(final Intent paramIntent) {
        if (paramIntent != null)
            try {
                Bundle b = paramIntent.getExtras();

                if (b != null) {
                    String body = b.getString(TABLE_BODY);

                    if (body != null) {

                        // map FB2 tags to their HTML counterparts
                        body = body.replace(" l:href", " href");
                        body = body.replace("<emphasis", "<i");
                        body = body.replace("</emphasis", "</i");
                        body = body.replace("<strong", "<b");
                        body = body.replace("</strong", "</b");
                        body = body.replace("<underline", "<u");
                        body = body.replace("</underline", "</u");
                        body = body.replace("<strikethrough", "<strike");
                        body = body.replace("</strikethrough", "</strike");
                        body = body.replace("<image", "<img");
                        body = body.replace("</image", "</img");

                        // Colours are masked to their low 24 bits so that %06x prints six hex
                        // digits; with the alpha byte set, 0xFF102030 would print as ff102030
                        // instead of 102030. On a 1080x1920 screen the shorter side is 1080, which
                        // gives a table min-width of 540px and a cell max-width of 154px after
                        // integer division by 7. The table.css link comes after the inline style,
                        // so its rules win over the inline ones at equal specificity.
                        String s = String
                                .format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><html><head><style type=\"text/css\">\r\n"
                                        + "@font-face {font-family: 'TEXTALR'; src: url('file://%s');}\r\n"
                                        + "BODY {background: #%06x; color: #%06x; font-family: 'TEXTALR';}\r\n"
                                        + "TABLE {border: 1px solid #888; border-collapse: collapse; min-width: %dpx; font-family: 'TEXTALR';}\r\n"
                                        + "TD, TH {border: 1px solid #888; padding: 4px; max-width: %dpx;}\r\n"
                                        + "TH {color: #%06x; text-align: center;}\r\n"
                                        + "A {color: #%06x;}\r\n" + "</style>"
                                        + "<link rel=\"stylesheet\" href=\"file://"
                                        + PrefManager.getString(R.string.keymain_catalog)
                                        + "AlReader/table.css\">"
                                        + "</head><body>\r\n"
                                        + "%s\r\n</body></html>",
                                AlFont.getTextFontPath(),
                                ProfileManager.getColor(1, false) & 0xffffff,
                                ProfileManager.getColor(0, false) & 0xffffff,
                                Math.min(AlApp.main_metrics.heightPixels,
                                        AlApp.main_metrics.widthPixels) / 2,
                                Math.min(AlApp.main_metrics.heightPixels,
                                        AlApp.main_metrics.widthPixels) / 7,
                                ProfileManager.getColor(2, false) & 0xffffff,
                                ProfileManager.getColor(3, false) & 0xffffff, body);

                        webView.getSettings().setDefaultTextEncodingName(
                                "utf-8");

                        // Loading with BASE_URL, not as bare data, gives relative hrefs in the
                        // table full addresses that gotoLink can match.
                        webView.loadDataWithBaseURL(BASE_URL, s, "text/html",
                                "UTF-8", null);
                    }
                }
                // Removing the body means a later onStart, which runs readIntent again, finds no
                // TABLE_BODY and keeps the current page instead of rebuilding it.
                paramIntent.removeExtra(TABLE_BODY);
            } catch (Exception E) {
                E.printStackTrace();
            }

    }

    /**
     * Finds the next "<table" opening tag at or after from, or -1 when there is none.
     */
    @SuppressWarnings("unused")
    private int getStartTableTag(final String body, final int from) {
        return body.indexOf("<table", from);
    }

    /**
     * Returns the index of the first '>' after from, skipping the character at from itself, or -1
     * when the string ends first.
     */
    @SuppressWarnings("unused")
    private int getEndTableTag(final String body, final int from) {
        for (int i = from + 1; i < body.length(); i++) {
            if (body.charAt(i) == '>')
                return i;
        }

        return -1;
    }

    /**
     * Rebuilds body with the tag text from startTag up to endTag extended by rules, frame and
     * bordercolor attributes where these are absent. endTag is excluded, so the closing '>' stays
     * in the tail: "<table>" with startTag 0 and endTag 6 becomes <table rules="all"
     * frame="border" bordercolor="#888">.
     */
    @SuppressWarnings("unused")
    private String replaceTableTag(final String body, final int startTag,
            final int endTag) {
        String s;

        s = body.substring(startTag, endTag);

        if (s.indexOf(" rules") == -1)
            s += " rules=\"all\"";
        if (s.indexOf(" frame") == -1)
            s += " frame=\"border\"";
        if (s.indexOf(" bordercolor") == -1)
            s += " bordercolor=\"#888\"";

        // With startTag 0 there is no prefix to keep.
        return (startTag > 0 ? body.substring(0, startTag) + s : s)
                + body.substring(endTag);
    }
    
    /**
     * On devices without touch, left and right pad presses are consumed here so that only their
     * release acts, and onKeyUp opens the WebView's context menu.
     */
    @Override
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
