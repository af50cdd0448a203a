/*
 * Offers a dialog preference for picking an opaque RGB color with three sliders and a six-digit
 * hex field. When the dialog is built, the stored 24-bit value is read, alpha is forced to full,
 * and the sliders, swatch and text are set from it. Typing six hex digits moves the sliders, and
 * moving a slider rebuilds the shared color field and rewrites the text, which keeps both controls
 * in step. Only a positive close writes the color back, without its alpha byte.
 */
package com.obrovex.alr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.reader.implement.R;

@SuppressLint("DefaultLocale")
public class AlColorPref extends DialogPreference {

    private final Context context;
    /**
     * Working ARGB color, reloaded each time the dialog is built and rebuilt by the slider
     * listener.
     */
    private int color = 0;
    /**
     * Background of the hex field, so the field shows the chosen color; the next three give the
     * slider rows fixed red, green and blue backgrounds.
     */
    private final GradientDrawable colorDrawable = new GradientDrawable ();
    private final GradientDrawable colorDrawableR = new GradientDrawable ();
    private final GradientDrawable colorDrawableG = new GradientDrawable ();
    private final GradientDrawable colorDrawableB = new GradientDrawable ();
    
    private EditText colorEditText;
    private SeekBar RedSlider;
    private SeekBar GreenSlider;
    private SeekBar BlueSlider;
    
    private View redLayout;
    private View greenLayout;
    private View blueLayout;
    
    public AlColorPref (Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public static CharSequence getEntry () {
        return "123";
    }
    
    @Override
    protected void onPrepareDialogBuilder (AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        
        // Only RGB is stored, so subtracting 0x1000000 sets the alpha byte to FF: stored 0x00FF00
        // gives 0xFF00FF00, and the default 0 gives opaque black.
        color = getPersistedInt(0) - 16777216;
        
        final LayoutInflater inflater = LayoutInflater.from(context);
        final LinearLayout view = (LinearLayout) inflater.inflate( R.layout.color_picker, null, false);

        builder.setView(view);
        
        colorEditText = (EditText) view.findViewById(R.id.drawcolor);
        
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(6);
        
        InputFilter hexFilter = new InputFilter() { 
            // Drops a whole insertion if any character in it is not a hex digit of either case;
            // returning null keeps the input unchanged.
            public CharSequence filter (CharSequence source, int start, int end, 
            		Spanned dest, int dstart, int dend) {
                
                for (int i = start; i < end; i++) {
                	switch (Character.toLowerCase(source.charAt(i))) {
                		case '0': case '1': case '2': case '3': case '4':
    					case '5': case '6': case '7': case '8': case '9':
    					case 'a': case 'b': case 'c': case 'd': case 'e':
    					case 'f':
    						continue;
    					default:
    						return ""; 
                }
              }
                
                return null;
            } 
        }; 
        
        colorEditText.setFilters(new InputFilter[] { hexFilter, lengthFilter });
    	
        colorEditText.setBackgroundDrawable (colorDrawable);
    	colorDrawable.setCornerRadius(8.0f);
    	
    	// Text is drawn in the inverse of the background so it stays readable: 0xFF336699 gives
    	// 0xCC9966, then OR-ing adds alpha for 0xFFCC9966.
    	colorEditText.setTextColor((0xffFFFFFF ^ color & 0xffFFFFFF) | 0xff000000);
    	colorDrawable.setColor(color);
    	// %06x pads with zeros, so 0x0000FF shows as 0000FF.
    	String hex = String.format("%06x", color & 0xFFFFFF).toUpperCase();
    	colorEditText.setText(hex);
    	colorDrawable.invalidateSelf();
    	
    	redLayout = view.findViewById(R.id.ColorLayoutR);
    	greenLayout = view.findViewById(R.id.ColorLayoutG);
    	blueLayout = view.findViewById(R.id.ColorLayoutB);
    	
    	
    	colorDrawableR.setCornerRadius(8.0f);
    	colorDrawableR.setColor(0xFFFF0000);
    	colorDrawableG.setCornerRadius(8.0f);
    	colorDrawableG.setColor(0xFF00FF00);
    	colorDrawableB.setCornerRadius(8.0f);
    	colorDrawableB.setColor(0xFF0000FF);
    	
    	redLayout.setBackgroundDrawable(colorDrawableR);
    	greenLayout.setBackgroundDrawable(colorDrawableG);
    	blueLayout.setBackgroundDrawable(colorDrawableB);
    	
    	RedSlider = (SeekBar) view.findViewById(R.id.seekBar_R);
    	// These calls run before the listeners are attached below, so they do not rewrite color or
    	// the text.
    	RedSlider.setProgress((color >> 16) & 0xff);
   	GreenSlider = (SeekBar) view.findViewById(R.id.seekBar_G);
    	GreenSlider.setProgress((color >> 8) & 0xff);	
	BlueSlider = (SeekBar) view.findViewById(R.id.seekBar_B); 	
    	BlueSlider.setProgress((color >> 0) & 0xff);
    	
    	colorEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable text) {
				
				String ss = text.toString();
				
				// Only a full six-digit value is applied, so partial typing leaves the sliders
				// alone.
				if (ss.length() != 6) return;
				int x = 0;
				
				
				try {
					x = Integer.parseInt(ss, 16);
				}
				catch (Exception e) {}
				
				int t;
				
				// A slider is set only when its value differs. Setting it makes the slider
				// listener rewrite the text, and this check stops that rewritten text from setting
				// sliders again.
				t = (x >> 16) & 0xff;
				if (RedSlider.getProgress() != t)
					RedSlider.setProgress(t);

				t = (x >> 8) & 0xff;
				if (GreenSlider.getProgress() != t)
					GreenSlider.setProgress(t);

				t = (x >> 0) & 0xff;
				if (BlueSlider.getProgress() != t)
					BlueSlider.setProgress(t);

				
				
			}

			@Override
			public void beforeTextChanged (CharSequence text, int start, int count,
					int after) {}

			@Override
			public void onTextChanged (CharSequence text, int start, int before,
					int count) {}
    	});
    	
    	SeekBar.OnSeekBarChangeListener CSeekBarChanger = new SeekBar.OnSeekBarChangeListener () {

			@Override
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
				
				// Channels do not overlap, so adding acts as OR-ing: 0x12, 0x34 and 0x56 give
				// 0xFF123456.
				color = 0xff000000;
	        		color += (RedSlider.getProgress() << 16);
	        		color += (GreenSlider.getProgress() << 8);
	        		color += (BlueSlider.getProgress() << 0);
	        		
	        		colorEditText.setTextColor((0xffFFFFFF ^ color & 0xffFFFFFF) | 0xff000000);
	        		colorDrawable.setColor(color);
	        		String hex = String.format("%06x", color & 0xFFFFFF).toUpperCase();
	        		colorEditText.setText(hex);
	        		colorDrawable.invalidateSelf();
			}

			@Override
			public void onStartTrackingTouch (SeekBar seekBar) {
				
				
			}

			@Override
			public void onStopTrackingTouch (SeekBar seekBar) {
				// Repeats the onProgressChanged update with the final slider values when the touch
				// ends.
				color = 0xff000000;
	        		color += (RedSlider.getProgress() << 16);
	        		color += (GreenSlider.getProgress() << 8);
	        		color += (BlueSlider.getProgress() << 0);
	        		
	        		colorEditText.setTextColor((0xffFFFFFF ^ color & 0xffFFFFFF) | 0xff000000);
	        		colorDrawable.setColor(color);
	        		String hex = String.format("%06x", color & 0xFFFFFF).toUpperCase();
	        		colorEditText.setText(hex);
	        		colorDrawable.invalidateSelf();
			}
    	};
    	
    	// One listener serves all three sliders because it reads every slider, not only the one
    	// that moved.
    	RedSlider.setOnSeekBarChangeListener(CSeekBarChanger);
    	GreenSlider.setOnSeekBarChangeListener(CSeekBarChanger);
    	BlueSlider.setOnSeekBarChangeListener(CSeekBarChanger);
    	
    }
    
    @Override
    protected void onDialogClosed (boolean positiveResult) {
        // The alpha byte is dropped here and restored by the subtraction when the dialog next
        // opens. A cancel leaves the stored value as it was.
        if (positiveResult) persistInt(color & 0xFFFFFF);
        super.onDialogClosed(positiveResult);
    }
}
