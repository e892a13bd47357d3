/*
 * Text view that sets its font from the customFont XML attribute and reports itself as focused.
 * Each constructor stores the context before applyTypeface maps the attribute to a font file under
 * assets/fonts. It accepts the widest set of names among these views. Three overrides keep the
 * view acting as focused once it has gained focus, whatever the real focus state.
 */
package com.obnorio.application.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.obnorio.application.R;

public class ObnorioTextView extends AppCompatTextView {

    /**
     * Final here, unlike the context fields in the other views; it is assigned before
     * applyTypeface reads it.
     */
    private final Context context;

    public ObnorioTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        applyTypeface(attrs);
    }

    public ObnorioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyTypeface(attrs);
    }

    public ObnorioTextView(Context context) {
        super(context);
        this.context = context;
        applyTypeface(null);
    }

    /**
     * Recognises the same ten names as ObnorioEditText and maps each one to the same asset file.
     * Views created without attributes skip the lookup.
     */
    private void applyTypeface(AttributeSet attrs) {
        if (attrs != null) {

            // Reads the ObnorioTextView styleable, which the button and edit text also use, so one
            // XML attribute serves all three.
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ObnorioTextView);

            String fontFamily = styledAttrs.getString(R.styleable.ObnorioTextView_customFont);

            Typeface typeface = null;
            if (fontFamily != null) {
                if (fontFamily.equals("HelveticaBlack")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd_black.otf");
                } else if (fontFamily.equals("HelveticaMedium")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd_medium.otf");
                } else if (fontFamily.equals("HelveticaLight")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd_light.otf");
                } else if (fontFamily.equals("HelveticaRoman")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd_roman.otf");
                } else if (fontFamily.equals("Droid")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSerif.ttf");
                } else if (fontFamily.equals("DroidItalic")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSerif-Italic.ttf");
                } else if (fontFamily.equals("ParisinePlus")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ParisinePlusStdClairRegular.otf");
                } else if (fontFamily.equals("Georgia")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Georgia.ttf");
                } else if (fontFamily.equals("PetersburgCTT")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/PetersburgCTT.ttf");
                } else if (fontFamily.equals("TrebuchetMSBold")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/TrebuchetMSBold.ttf");
                }
            }

            // An unknown or missing name leaves the typeface that the style set.
            if (typeface != null) {
                setTypeface(typeface);
            }

            // Recycled after the single read, whether or not a font matched.
            styledAttrs.recycle();
        }
    }

    // Always reports focus; focus losses are not passed on to the superclass
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A gain goes through to the superclass, but a loss is dropped, so the state from the last
        // gain stays in place.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Window focus losses are dropped in the same way, and gains still reach the superclass.
        if(hasWindowFocus)
            super.onWindowFocusChanged(hasWindowFocus);
    }

}
