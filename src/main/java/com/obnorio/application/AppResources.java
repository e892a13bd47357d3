package com.obnorio.application;

/**
 * Attribute arrays of the app's custom views, declared in res/values/attrs.xml. For the text
 * views index 0 is the font name; for SplitTextField the indices are digit margin, field count and
 * initial value.
 */
public final class AppResources {

    public static final class StyleableAttrs {
        public static final int[] ObnorioTextView = R.styleable.ObnorioTextView;

        public static final int[] ObnorioAutoCompleteTextView = R.styleable.ObnorioAutoCompleteTextView;

        public static final int[] SplitTextField = R.styleable.SplitTextField;
    }
}
