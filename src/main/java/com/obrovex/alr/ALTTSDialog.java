/*
 * Shows a bottom-anchored dialog with a three-column grid of six speech controls: pause/play,
 * speed up, volume up, stop, speed down and volume down. Grid taps reach myListItemClick, which
 * switches on the item id; the adapter returns each position as its id, so the TTS_IMG_* constants
 * pick both a cell's icon and its action. Speed and volume calls go to TTSData; pause also
 * refreshes the adapter so cell 0 can swap icons. Stopping, from the stop cell or the Back key,
 * asks TTSData to stop. Only if that succeeds does it close the dialog, clear the mark range and
 * recalculate the view.
 */
package com.obrovex.alr;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

@SuppressWarnings("deprecation")
public class ALTTSDialog extends Dialog {

    /**
     * Grid positions, row by row across three columns: 0-2 form the top row and 3-5 the bottom
     * row. Because getItemId returns the position, these values are also the click ids.
     */
    private static final int TTS_IMG_PAUSE = 0;
    private static final int TTS_IMG_SPEEDP = 1;
    private static final int TTS_IMG_VOLP = 2;
    private static final int TTS_IMG_STOP = 3;
    private static final int TTS_IMG_SPEEDM = 4;
    private static final int TTS_IMG_VOLM = 5;

    /**
     * The constructor casts the dialog's context to this activity, so the dialog must be created
     * with that activity as its context or the cast throws ClassCastException.
     */
    private AlReader3Activity act;
    private GridView mGrid = null;
    private TTSAdapter ttsAdapter = null;

    public AlReader3Activity getAct() {
        return act;
    }

    public ALTTSDialog(Context aContext) {
        super(aContext, PrefManager.isNeedWhiteTheme() ?
                R.style.dialog_alert_inverse : R.style.dialog_menu);

        act = (AlReader3Activity) aContext;

        // The no-title feature has to be requested before setContentView; Android throws if it is
        // requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tts_grid);
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The width is 90% of the shorter screen side, so it stays the same in either orientation;
        // for example, 1080x1920 gives 972 pixels.
        params.width = (int) (Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) * 0.9F);
        // With BOTTOM gravity, this margin lifts the dialog by 10% of the container height.
        params.verticalMargin = .1f;
        getWindow().setAttributes(params);

        // This must be assigned before setMenuColor runs, because that method calls a method on
        // it.
        menuLayout = (BrightLayout) findViewById(R.id.dialog_quicktune);
        mGrid = (GridView) findViewById(R.id.gridview);
        mGrid.setFastScrollEnabled(false);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                myListItemClick(parent, v, position, id);
            }
        });
        mGrid.setNumColumns(3);

        setMenuColor();

        // Outside taps do not close the dialog; closing goes through stopTTS, from the stop cell
        // or Back.
        setCanceledOnTouchOutside(false);

        ttsAdapter = new TTSAdapter(AlApp.main_context);
        mGrid.setAdapter(ttsAdapter);
        ttsAdapter.notifyDataSetChanged();
    }

    /**
     * The field is declared below the constructor, but its null initializer runs before the
     * constructor body, so the assignment made in the constructor stays.
     */
    private BrightLayout menuLayout = null;

    private void setMenuColor() {
        // Keeps the RGB of the configured menu color and replaces its alpha: opaque in the white
        // theme, 0xa0 otherwise. For example, 0x12345678 becomes 0xff345678 or 0xa0345678.
        final int color = (PrefManager.getMenuBackColor() & 0x00ffffff) |
                (PrefManager.isNeedWhiteTheme() ? 0xff000000 : 0xa0000000);

        menuLayout.setBackgroundColor(color);
        // In the white theme, the window background is painted with the same opaque color as the
        // layout.
        if (PrefManager.isNeedWhiteTheme())
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }


    /**
     * After TTSData.pauseTTS, refreshes the grid so cell 0 reads TTSData.isPaused again and
     * updates its icon and description.
     */
    public void clickPause() {
        TTSData.pauseTTS();
        ttsAdapter.notifyDataSetChanged();
    }

    /**
     * The speed and volume cells have fixed icons, so no adapter refresh follows these calls.
     */
    public void clickIncSpeed() {
        TTSData.incSpeed();
        act.vis_text.setPaintTuneValue(10);
    }

    public void clickDecSpeed() {
        TTSData.decSpeed();
        act.vis_text.setPaintTuneValue(10);
    }

    public void myListItemClick(AdapterView parent, View v, int position, long id) {
        // Ids outside 0-5 fall through without any effect. The volume cases pass the activity to
        // TTSData.
        switch ((int) id) {
            case TTS_IMG_PAUSE:
                clickPause();
                break;
            case TTS_IMG_SPEEDP:
                clickIncSpeed();
                break;
            case TTS_IMG_VOLP:
                TTSData.incVolume(act);
                break;
            case TTS_IMG_STOP:
                stopTTS();
                break;
            case TTS_IMG_SPEEDM:
                clickDecSpeed();
                break;
            case TTS_IMG_VOLM:
                TTSData.decVolume(act);
                break;
            }
    }

    public void stopTTS () {
        // If TTSData reports that stopping failed, the dialog stays open and nothing else changes.
        if (!TTSData.stopTTS0(act)) return;

        this.dismiss();

        // Setting both ends to -1 clears the fMark0 range before the view is recalculated.
        AlApp.fMark0.startPos = -1;
        AlApp.fMark0.stopPos = -1;

        act.vis_text.setRecalc(1, AlApp.main_calc.getStartPoint(), 0);
    }

    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent msg) {
        // Back goes through stopTTS and is always consumed, so Dialog's default handling never
        // sees this key-down.
        if (aKeyCode == KeyEvent.KEYCODE_BACK) {
            stopTTS();
            return true;
        }

        return super.onKeyDown(aKeyCode, msg);
    }

    @Override
    public boolean onKeyUp(int aKeyCode, KeyEvent msg) {
        // Back key-up is consumed as well, so it never reaches Dialog's default handling.
        if (aKeyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyUp(aKeyCode, msg);
    }

    /**
     * Stored in each grid cell's view tag, so a recycled cell does not look up its image again.
     */
    static class TTSHolder {
        public ImageView image;
    }

    public class TTSAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public TTSAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A fixed six cells, matching positions TTS_IMG_PAUSE through TTS_IMG_VOLM (0-5).
         */
        public int getCount() {
            return 6;
        }

        public Object getItem(int position) {
            return null;
        }

        /**
         * The position becomes the id passed to onItemClick, which is what myListItemClick
         * switches on.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            final TTSHolder holder;

            // Inflates only when there is no recycled view; otherwise it takes the holder from the
            // tag. Every position 0-5 sets both the image and the description, so a recycled cell
            // never shows a stale icon.
            if (view == null) {
                view = mInflater.inflate(R.layout.tts_item, null, true);
                holder = new TTSHolder();
                holder.image = (ImageView) view.findViewById(R.id.image_t1);
                view.setTag(holder);
            } else {
                holder = (TTSHolder) view.getTag();
            }

            switch (position) {
                case TTS_IMG_PAUSE:
                    // Shows the pause icon while speech is running and the play icon while it is
                    // paused.
                    if (!TTSData.isPaused()) {
                        holder.image.setImageResource(R.drawable.ab001);
                        holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_pause));
                    } else {
                        holder.image.setImageResource(R.drawable.ab002);
                        holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_play));
                    }
                    break;
                case TTS_IMG_SPEEDP:
                    holder.image.setImageResource(R.drawable.il019);
                    holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_speed_plus));
                    break;
                case TTS_IMG_VOLP:
                    holder.image.setImageResource(R.drawable.ab004);
                    holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_volume_plus));
                    break;
                case TTS_IMG_STOP:
                    holder.image.setImageResource(R.drawable.im009);
                    holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_stop));
                    break;
                case TTS_IMG_SPEEDM:
                    holder.image.setImageResource(R.drawable.il020);
                    holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_speed_minus));
                    break;
                case TTS_IMG_VOLM:
                    holder.image.setImageResource(R.drawable.ab003);
                    holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_volume_minus));
                    break;
            }

            APIWrap.setFilterImageView(holder.image);
            return view;
        }
    }

}
