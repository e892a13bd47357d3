// Stand-in for the Places compat library's AutocompletePredictionBufferResponse, written for this project: the predictions of one query.
package com.google.android.libraries.places.compat;

import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBufferResponse {

    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    public int getCount() {
        return predictions.size();
    }

    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    /**
     * The predictions are plain objects here, so there is nothing to free.
     */
    public void release() {
    }
}
