/*
 * Shows the details of one book file: its cover, title, author, language, annotation, and name
 * with size. Each time the activity starts or receives an intent, readIntent takes the file path
 * and the menu mode from the extras, clears the views and starts task 29 through the
 * AsyncTaskManager. onTaskComplete then fills the views from AlApp.ourInstance.getBookScan(). The
 * favourites item starts task 30, whose completion shows a toast. Tapping the cover or title, or
 * the read item, returns the scanned file name to the caller with RESULT_OK, except in MENU_NOTALL
 * mode.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obteVo.TitleView;
import com.obrovex.formats.AlBookScan;
import com.obrovex.formats.AlFormats;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

public class AlReader3Properties extends Activity implements OnTaskCompleteListener {

    /**
     * Path from the "LAST" extra. It is the argument of the scan task and the fallback when the
     * scan reports no file name.
     */
    private String fName = null;
    /**
     * Name sent back as the FILE extra. It is reset on each new request and set only in
     * onTaskComplete, so opening before the scan finishes returns RESULT_OK with no data.
     */
    private String readName = null;

    private ImageView iv = null;
    private TitleView text1 = null;
    private TitleView text2 = null;
    private TitleView text3 = null;
    private TitleView text4 = null;
    private TextView text5 = null;

    private TextView text01 = null;
    private TextView text02 = null;
    private TextView text03 = null;
    private TextView text04 = null;
    private TextView text05 = null;

    /**
     * One of the MENU_ constants, set from the extras. It controls menu item visibility and
     * whether sendOpenFile sets a result.
     */
    private int hmenu = 0;

    private Menu mMenu0;

    /**
     * The decoded cover, kept so it can be recycled when the next request arrives.
     */
    private Bitmap bm = null;

    private final static int MENU_ALL = 0;
    private final static int MENU_NOTFAVOR = 1;
    private final static int MENU_NOTALL = 2;

    public final static int RESULT_OPEN = 1;

    private AsyncTaskManager mAsyncTaskManager;

    public void onCreate(Bundle savedInstanceState) {
        APIWrap.setWhiteTheme(this);

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        APIWrap.setWrapOnCreate0(this, window, PrefManager.isCardUI() ? R.layout.propertyes_card : R.layout.propertyes, true);

        // Passes in whatever the previous instance returned from onRetainNonConfigurationInstance;
        // getLastNonConfigurationInstance gives null on a fresh start.
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

        iv = (ImageView) findViewById(R.id.imageView1);

        text1 = (TitleView) findViewById(R.id.textView1);
        text2 = (TitleView) findViewById(R.id.textView2);
        text3 = (TitleView) findViewById(R.id.textView3);
        text4 = (TitleView) findViewById(R.id.textView4);
        text5 = (TextView) findViewById(R.id.textView5);

        text01 = (TextView) findViewById(R.id.textView01);
        text02 = (TextView) findViewById(R.id.textView02);
        text03 = (TextView) findViewById(R.id.textView03);
        text04 = (TextView) findViewById(R.id.textView04);
        text05 = (TextView) findViewById(R.id.textView05);

        // Under the white theme, the five label views get a fixed dark grey text colour.
        if (PrefManager.isNeedWhiteTheme()) {
            text01.setTextColor(0xFF202020);
            text02.setTextColor(0xFF202020);
            text03.setTextColor(0xFF202020);
            text04.setTextColor(0xFF202020);
            text05.setTextColor(0xFF202020);
        }

        // Hyphenation in the annotation view is on unless keyscreen_hyph is stored as 0.
        text4.setHyphenationEnable(PrefManager.getInt(R.string.keyscreen_hyph) == 0 ? false : true);

        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendOpenFile();
            }
        });
        text1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendOpenFile();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The running scan is handed to the next instance across a configuration change.
        return mAsyncTaskManager.retainTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        APIWrap.setOnResume(this, true);

        // A stored 0 leaves the layout size untouched. Any other value is an offset from 22 dip
        // for title and author, with a floor of 5. For example, -20 gives 2, which is raised to 5.
        // The second size is an offset from 15 dip for the other three views, so 3 gives 18.
        int s = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
        if (s != 0) {
            s += 22;
            if (s < 5) s = 5;
            text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
            text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
        }
        s = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
        if (s != 0) {
            s += 15;
            if (s < 5) s = 5;
            text3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
            text4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
            text5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
        }
        // 90 leaves the text width as laid out. Any other value is a percentage, so 80 gives a
        // horizontal scale of 0.8.
        s = PrefManager.getInt(R.string.keyoptuser_dialog_width);
        if (s != 90) {
            text1.setTextScaleX(s / 100f);
            text2.setTextScaleX(s / 100f);
            text3.setTextScaleX(s / 100f);
            text4.setTextScaleX(s / 100f);
            text5.setTextScaleX(s / 100f);
        }

    }

    /**
     * Does nothing when the intent has no extras, so a start without a new request keeps the
     * current contents.
     */
    private void readIntent(Intent in) {
        if (in == null)
            return;
        Bundle b = null;

        try {
            Intent intent = in;
            b = intent.getExtras();

            if (b != null) {
                hmenu = MENU_ALL;
                // NA wins over NF; with neither flag set, the mode is MENU_ALL.
                if (b.getBoolean("NA")) hmenu = MENU_NOTALL;
                else {
                    if (b.getBoolean("NF")) hmenu = MENU_NOTFAVOR;
                }
                // The menu exists only after onCreateOptionsMenu. That method applies the same
                // rule itself, so either order of the two calls ends with the right items shown.
                if (mMenu0 != null) {
                    mMenu0.getItem(0).setVisible(hmenu != MENU_NOTALL);
                    mMenu0.getItem(1).setVisible(hmenu == MENU_ALL);
                }

                readName = null;
                fName = b.getString("LAST");
                if (fName == null) {
                    finish();
                }
                text1.setText(null);
                text2.setText(null);
                text3.setText(null);
                text4.setText(null);
                text5.setText(null);

                // The old cover is hidden and recycled before the scan starts, so a request
                // without a cover never shows the previous book's image.
                iv.setVisibility(View.GONE);
                iv.setImageBitmap(null);
                if (bm != null) {
                    bm.recycle();
                    bm = null;
                    System.gc();
                }
                // Clearing the bundle and then replacing the extras with null consumes the
                // request. A later onStart then sees no extras and does not rescan.
                b.clear();
                // Task state 29 is the scan. onTaskComplete recognises it by that number, and also
                // treats a null task as a finished scan.
                mAsyncTaskManager.setupTask(new Task(29), fName);
            }

            intent.replaceExtras((Bundle) null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including a return from another activity. It only rescans while the
        // intent still carries extras.
        readIntent(getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is read directly and not stored with setIntent, so getIntent() in later
        // onStart calls still returns the old, emptied intent.
        readIntent(intent);

        super.onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.propertymenu, menu);
        mMenu0 = menu;

        // Item 0 is shown in every mode except MENU_NOTALL. Item 1 is shown only in MENU_ALL.
        mMenu0.getItem(0).setVisible(hmenu != MENU_NOTALL);
        mMenu0.getItem(1).setVisible(hmenu == MENU_ALL);

        APIWrap.setMenuColor(this, menu, false);
        return true;
    }

    private void sendOpenFile() {
        // In MENU_NOTALL no result is set, so the caller gets the default RESULT_CANCELED.
        // Otherwise RESULT_OK is returned, carrying FILE only when readName is known.
        if (hmenu != MENU_NOTALL) {
            Intent result = null;

            if (readName != null) {
                result = new Intent();
                result.putExtra("FILE", readName);
            }

            setResult(RESULT_OK, result);
        }

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.propertymenu_read:
                sendOpenFile();
                return true;
            // Builds a name from the scan's author and title with AlFormats.createNetName0. Task
            // 30 receives that name and the path, and nothing is started when the name is null or
            // no scan exists.
            case R.id.propertymenu_favor: AlBookScan bf = AlApp.ourInstance.getBookScan();
                if (bf != null) {
                    String tmpName = AlFormats.createNetName0(bf.getAllAuthor(), bf.getFileTitle(), fName, true);
                    if (tmpName != null) {
                        String[] ss = {tmpName, fName};
                        mAsyncTaskManager.setupTaskArr(new Task(30), ss);
                    }
                }
                return true;
            // Closes the screen without setting a result, then falls through to return false.
            case R.id.openmenu_supdir:
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onTaskComplete(Task task) {
        // Task 30 only reports success or failure through a toast; it does not touch the views.
        if (task != null && task.mState == 30) {
            Toast.makeText(this, task.getResult() ? R.string.message_ok_savetxt : R.string.message_not_savetxt, Toast.LENGTH_SHORT).show();
        } else if (task == null || task.mState == 29) {
            AlBookScan bf = AlApp.ourInstance.getBookScan();
            // No scan result means nothing to show, so the screen closes.
            if (bf == null) {
                finish();
                return;
            }

            byte[] b = bf.getCover();
            if (b != null) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // First pass reads only the size and MIME type; a missing MIME type or a size
                    // of -1 means undecodable data, and the cover then stays hidden as readIntent
                    // left it.
                    BitmapFactory.decodeByteArray(b, 0, b.length, options);

                    if (options.outMimeType != null && options.outHeight != -1 && options.outWidth != -1) {
                        // Halves both sides, doubling inSampleSize, until neither side exceeds the
                        // screen's smaller dimension. For example, a 1600x2400 cover on a
                        // 720-pixel limit goes to 800x1200 and then 400x600, giving inSampleSize
                        // 4.
                        int h = Math.min(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels);
                        int o_h = options.outWidth;
                        int o_v = options.outHeight;
                        options.inSampleSize = 1;
                        while (o_h > h || o_v > h) {
                            o_h >>= 1;
                            o_v >>= 1;
                            options.inSampleSize <<= 1;
                        }
                        options.inJustDecodeBounds = false;
                        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inPurgeable = false;
                        options.inInputShareable = false;

                        bm = BitmapFactory.decodeByteArray(b, 0, b.length, options);
                        if (bm != null && this != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setImageBitmap(bm);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    iv.setVisibility(View.GONE);
                }
            } else {
                iv.setVisibility(View.GONE);
            }

            // Each field pairs a value view with a label view, and both are hidden when the scan
            // has no value for that field.
            String s = bf.getFileTitle();
            if (s != null) {
                text1.setText(s);
                text1.setVisibility(View.VISIBLE);
                text01.setVisibility(View.VISIBLE);
            } else {
                text1.setVisibility(View.GONE);
                text01.setVisibility(View.GONE);
            }

            s = bf.getFileAuthor();
            if (s != null) {
                text2.setText(s);
                text2.setVisibility(View.VISIBLE);
                text02.setVisibility(View.VISIBLE);
            } else {
                text2.setVisibility(View.GONE);
                text02.setVisibility(View.GONE);
            }

            s = bf.getFileLang();
            if (s != null) {
                text3.setText(s);
                text3.setVisibility(View.VISIBLE);
                text03.setVisibility(View.VISIBLE);
            } else {
                text3.setVisibility(View.GONE);
                text03.setVisibility(View.GONE);
            }

            s = bf.getFileAnnotation();
            if (s != null) {
                try {
                    // Only text containing '<' is treated as HTML. List tags are first turned into
                    // paragraphs so each item keeps its own line, and then Html.fromHtml reduces
                    // the text to plain characters. If this fails, the text is shown as it stood
                    // at the point of failure.
                    int i = s.indexOf((int) '<');
                    if (i != -1) {
                        s = s.replace("<ol>", "<p>");
                        s = s.replace("<li>", "<p>");
                        s = s.replace("</ol>", "</p>");
                        s = s.replace("</li>", "</p>");

                        s = Html.fromHtml(s).toString();
                    }

                } catch (Exception e) {
                }
                text4.setIgnoreParagraph(false);
                text4.setText(s);
                text4.setVisibility(View.VISIBLE);
                text04.setVisibility(View.VISIBLE);
            } else {
                text4.setVisibility(View.GONE);
                text04.setVisibility(View.GONE);
            }

            // Falls back to the requested path when the scan has no file name. In that case the
            // bottom line shows the path instead of the public name and size.
            readName = bf.getFileName();
            if (readName != null) {
                text5.setText(bf.getPublicFileName() + ", " + bf.getPublicFileSize());
            } else {
                readName = fName;
                text5.setText(fName);
            }

        }
    }

}
