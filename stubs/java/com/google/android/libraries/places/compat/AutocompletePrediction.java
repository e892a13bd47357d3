// Stand-in for the Places compat library's AutocompletePrediction, written for this project: one place that matches what was typed.
package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final String placeId;
    private final String fullText;

    AutocompletePrediction(String placeId, String fullText) {
        this.placeId = placeId;
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return placeId;
    }

    /**
     * The place's full description. Geocoder tells nothing of which words matched, so no part is
     * given the style.
     */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return fullText;
    }
}
