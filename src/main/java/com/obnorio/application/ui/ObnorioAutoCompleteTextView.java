/*
 * Auto-complete text view that takes its font from a customFont XML attribute. Each constructor
 * stores the context and then passes the attributes to applyTypeface, which maps a recognised name
 * to a font file under assets/fonts. A view built in code gets no attribute set and keeps the
 * default typeface.
 */
package com.obnorio.application.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.obnorio.application.R;

public class ObnorioAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Stored before applyTypeface runs, because that method uses it for obtainStyledAttributes and
     * getAssets.
     */
    private Context context;

    public ObnorioAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        applyTypeface(attrs);
    }

    public ObnorioAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyTypeface(attrs);
    }

    public  ObnorioAutoCompleteTextView(Context context) {
        super(context);
        this.context = context;
        applyTypeface(null);
    }
    /**
     * Recognises seven exact, case-sensitive names. Georgia, PetersburgCTT and TrebuchetMSBold are
     * not among them and leave the default font, as any unknown name or a missing attribute does.
     */
    private void applyTypeface(AttributeSet attrs) {
        if (attrs != null) {

            // This reads the ObnorioAutoCompleteTextView styleable, while the other views read
            // ObnorioTextView's.
            TypedArray styledAttrs =  context.obtainStyledAttributes(attrs, R.styleable.ObnorioAutoCompleteTextView);

            String fontFamily = styledAttrs.getString(R.styleable.ObnorioAutoCompleteTextView_customFont);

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

            // The typeface is set only when a name matched, so an unmatched name keeps whatever
            // font the style gave.
            if (typeface != null) {
                setTypeface(typeface);
            }

            // Recycling hands the TypedArray back, so it comes after the last read. It runs
            // whether or not a font matched.
            styledAttrs.recycle();
        }
    }
}
