/*
 * Button that takes its font from the customFont attribute in XML. Each constructor stores the
 * context and then calls applyTypeface, which loads the matching file from assets/fonts. A button
 * created in code without attributes keeps the default typeface.
 */
package com.obnorio.application.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.obnorio.application.R;

public class ObnorioButton extends AppCompatButton {

    /**
     * Set after super and before applyTypeface, which needs it for the styled attributes and the
     * asset manager.
     */
    private Context context;

    public ObnorioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        applyTypeface(attrs);
    }

    public ObnorioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyTypeface(attrs);
    }

    public ObnorioButton(Context context) {
        super(context);
        this.context = context;
        applyTypeface(null);
    }
    /**
     * Recognises the same seven case-sensitive names as the auto-complete view. The three extra
     * names that ObnorioTextView accepts, and any unknown value, leave the button's font
     * unchanged.
     */
    private void applyTypeface(AttributeSet attrs) {
        if (attrs != null) {

            // This reuses the ObnorioTextView styleable, so the font attribute is the same one
            // text views use.
            TypedArray styledAttrs =  context.obtainStyledAttributes(attrs, R.styleable.ObnorioTextView);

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
                } else if(fontFamily.equals("Droid")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSerif.ttf");
                } else if(fontFamily.equals("DroidItalic")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSerif-Italic.ttf");
                } else if(fontFamily.equals("ParisinePlus")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ParisinePlusStdClairRegular.otf");
                }
            }

            // A null typeface here means that no name matched, so the font from the style or theme
            // stays in place.
            if (typeface != null) {
                setTypeface(typeface);
            }

            // Recycled on every path through this block once the font name has been read, so the
            // array is not used after this.
            styledAttrs.recycle();
        }
    }
}
