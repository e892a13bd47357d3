package com.obnorio.application.util;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Abstract class that forces all requests to be asynchronous
 */
public abstract class AsyncJsonResponseHandler extends JsonHttpResponseHandler {
    /**
     * Returning false keeps callbacks on the handler's thread instead of the calling thread.
     */
    @Override
    public boolean getUseSynchronousMode() {
        return false;
    }
}
