/*
 * Edit text that sets its font from the customFont XML attribute. The constructors save the
 * context and then call applyTypeface, which turns a recognised name into a typeface loaded from
 * assets/fonts. An instance built in code has no attributes and keeps the default font.
 */
package com.obnorio.application.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.obnorio.application.R;

public class ObnorioEditText extends AppCompatEditText {

    /**
     * Must be assigned before applyTypeface runs, because that method reads the styled attributes
     * and assets through it.
     */
    private Context context;

    public ObnorioEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        applyTypeface(attrs);
    }

    public ObnorioEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyTypeface(attrs);
    }

    public ObnorioEditText(Context context) {
        super(context);
        this.context = context;
        applyTypeface(null);
    }

    /**
     * With null attrs, which the one-argument constructor passes, nothing is read and the typeface
     * stays as the superclass set it.
     */
    private void applyTypeface(AttributeSet attrs) {
        if (attrs != null) {

            // This reads the ObnorioTextView styleable, so it shares the font attribute with
            // text views.
            TypedArray styledAttrs =  context.obtainStyledAttributes(attrs, R.styleable.ObnorioTextView);

            // getString returns null when the attribute is absent, and the check below then skips
            // the whole lookup.
            String fontFamily = styledAttrs.getString(R.styleable.ObnorioTextView_customFont);

            Typeface typeface = null;
            if (fontFamily != null) {
                // Ten exact, case-sensitive names are recognised. Georgia, PetersburgCTT and
                // TrebuchetMSBold are valid here and in ObnorioTextView only. Unknown names
                // keep the default font.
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
                } else if(fontFamily.equals("Georgia")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Georgia.ttf");
                } else if(fontFamily.equals("PetersburgCTT")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/PetersburgCTT.ttf");
                } else if(fontFamily.equals("TrebuchetMSBold")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/TrebuchetMSBold.ttf");
                }
            }

            // Only a match changes the font, so a misspelt name in XML fails quietly and shows the
            // default typeface.
            if (typeface != null) {
                setTypeface(typeface);
            }

            // Returns the TypedArray once the font name has been read, so it must not be touched
            // after this.
            styledAttrs.recycle();
        }
    }




}
