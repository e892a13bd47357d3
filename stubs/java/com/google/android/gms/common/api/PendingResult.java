// Stand-in for Google Play services' PendingResult, written for this project: a result that is ready when it is made.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * The result is ready, so the callback is called at once, on the calling thread.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
