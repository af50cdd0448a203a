package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;
import com.obrovex.util.APIWrap;
import com.obrovex.util.MyDictionary;
import com.reader.implement.R;

@SuppressWarnings("deprecation")
public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

	private AsyncTaskManager mAsyncTaskManager;

    public ClockFrame vis_background;
	AlView vis_text;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 15, 13 and 6 are matched before any result code, so their results never
        // reach the general result-code branches below.
        if (requestCode == 15) {
            Log.e("MAIN", "request table " + resultCode );

            if (resultCode == RESULT_OK) {
                Bundle b = data.getExtras();
                if (b != null) {
                    // getInt returns 0 when the key is absent, so a result without RETGOTO moves
                    // to position 0.
                    Integer pos = b.getInt("RETGOTO");
                    Log.e("MAIN", "request table " + pos );
                    if (pos != null) vis_text.setRecalc(6, pos, 0);
                }
            }
        } else if (requestCode == 13) {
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
            // A result for request 6 is acted on only while compareEditText accepts the pressed
            // link.
            if (AlApp.ourInstance.compareEditText(AlApp.linkPressed)) {
                if (resultCode == 1) {
                    AlApp.main_sync0.setNeed(false);
                    mAsyncTaskManager.setupTask(new Task(18), null);
                } else  showDialog(12);
            }
        } else if (resultCode == 2) {
            if (requestCode == 12) {
                mAsyncTaskManager.setupTask(new Task(27), null);
            }
        } else if (resultCode == 1) {
            // With result 1, requests 0, 7, 14, 11 and 12 show the start menu, request 10 opens
            // the returned file, and any other request does nothing.
            if ((requestCode != 0) && (requestCode != 7) && (requestCode != 14)) {
                switch (requestCode) {
                    case 10:
                        Bundle b = data.getExtras();
                        if (b != null) {
                            String t = b.getString("NEWFILE");
                            if (t != null) {
                                AlApp.ourInstance.setBookPosition(1);
                                // This drops the first seven characters of NEWFILE. A shorter
                                // string throws StringIndexOutOfBoundsException.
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
     * Fullscreen and windowed modes keep separate status-bar flags. Only the flag for the current
     * mode is flipped before the layout is reapplied.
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

    private void send2Dict(String text, boolean all) {
        MyDictionary.showDict1(AlApp.linkPressed.lnk, this, this, all);
        vis_background.invalidate();
    }


    /**
     * The icon bitmap is cached across calls and sized once from button_size. A later change of
     * button_size does not resize it.
     */
    private Bitmap shortcutBMP = null;
    private int shortcutWidth = -1;
    
    private void addShortcutBook() {
        boolean status;
        try {
            String filename = AlApp.ourInstance.getOpenFileName();
            String displayName = AlApp.ourInstance.getTitleBook();
            status = (filename != null && displayName != null);

            if (status) {
                boolean IPCStatus = false;
                Bitmap bitMap = null;
                // When saving succeeds, the image is read back from the path held in
                // linkPressed.textEdit.
                if (AlApp.main_calc.saveImage2File0(AlApp.main_book.getActiveFormat(), "*",
                        null, AlApp.linkPressed)) {
                    if (shortcutBMP == null) {
                        shortcutWidth = AlApp.ourInstance.button_size;
                        shortcutBMP = Bitmap.createBitmap(shortcutWidth,
                                shortcutWidth, Bitmap.Config.ARGB_4444);
                    }
                    
                    if (shortcutBMP != null) {
                        Canvas shortcutC = new Canvas(shortcutBMP);

                        // The cached bitmap may still hold the previous book's icon, so it is
                        // cleared to transparent first.
                        shortcutC.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A bounds-only decode fills outWidth/outHeight without allocating pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(AlApp.linkPressed.textEdit, options);

                        int sumpler_num = 1;
                        options.inSampleSize = sumpler_num;

                        // downsample until the image is at most twice the icon size
                        while ((options.outHeight > shortcutWidth * 2)
                                || (options.outWidth > shortcutWidth * 2)) {
                            // inSampleSize stays a power of two. For example, a 96-pixel icon and
                            // a 1000x600 image give 500x300, then 250x150, then 125x75, which
                            // stops the loop at sample size 8.
                            sumpler_num *= 2;
                            options.inSampleSize = sumpler_num;
                            options.outHeight = options.outHeight >> 1;
                            options.outWidth = options.outWidth >> 1;
                        }

                        options.inJustDecodeBounds = false;
                        bitMap = BitmapFactory.decodeFile(AlApp.linkPressed.textEdit,
                                options);
                        if (bitMap != null) {
                            // The scale fits the decoded image inside the square and keeps its
                            // aspect ratio. For 125x75 into 96, coeff = min(96/75, 96/125) =
                            // 0.768, which gives 96x57.
                            float coeff = Math.min(
                                    (float) shortcutWidth / options.outHeight,
                                    (float) shortcutWidth / options.outWidth);

                            Rect finalRect = new Rect();
                            // The image is centred in the square. In the example, left = 0 and top
                            // = (96-57)>>1 = 19, so the bottom edge is 96-19 = 77.
                            finalRect.left = (shortcutWidth - (int) (options.outWidth * coeff)) >> 1;
                            finalRect.right = shortcutWidth - finalRect.left;
                            finalRect.top = (shortcutWidth - (int) (options.outHeight * coeff)) >> 1;
                            finalRect.bottom = shortcutWidth - finalRect.top;

                            shortcutC.drawBitmap(bitMap, null, finalRect, new Paint(Paint.FILTER_BITMAP_FLAG));

                            IPCStatus = ((bitMap != null) && (shortcutBMP != null));

                        }
                    }
                }
                
                // If no book image was drawn, the app's resource icon is used instead. The cached
                // field then holds that resource bitmap.
                if (!IPCStatus) {
                    shortcutBMP = BitmapFactory.decodeResource(
                            AlApp.main_resource, R.drawable.il003);
                    IPCStatus = shortcutBMP != null;
                }

                Intent myIntent;

                if (AlApp.IS_API >= Build.VERSION_CODES.O) {
                    myIntent = new Intent(
                            getApplicationContext(),
                            AlReader3Activity.class);
                } else  {
                    myIntent = new Intent();
                    myIntent.setClassName(this, getLocalClassName());
                }

                // NEW_TASK together with CLEAR_TOP lets the shortcut launch from the home screen
                // and return to an existing instance of this activity.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.setAction(Intent.ACTION_VIEW);

                // KITKAT and later use the alreader scheme for the file path. Older versions use
                // the file scheme.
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

                // Only the intermediate decoded image is recycled here. The shortcut icon carries
                // shortcutBMP, which stays untouched.
                if (bitMap != null) {
                    bitMap.recycle();
                    System.gc();
                }

                // On O and later, status comes from APIWrap.addShortCut. Before O, the broadcast
                // gives no reply, so status is set to true once it is sent.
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
            // Any exception during the build is reported through the error toast rather than
            // thrown.
            err.printStackTrace();
            status = false;
        }
        Toast.makeText(this,
                (status) ? R.string.message_shortcutok
                        : R.string.message_errorshortcut,
                Toast.LENGTH_SHORT).show();
    }

}
