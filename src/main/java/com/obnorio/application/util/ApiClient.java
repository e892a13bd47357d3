package com.obnorio.application.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import com.loopj.android.http.RequestParams;
import com.obnorio.application.R;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Asynchronous (fire & forget) HTTP client for this REST API
 */
public class ApiClient {

    /**
     * Both endpoints come from string resources; the offimobile one is joined to its resource
     * without a slash, so it must end with one.
     */
    private String baseUrl;
    private String offimobileUrl;
    /**
     * One static client shared by all instances, so socket factory, headers and timeout set by one
     * call persist into the next; a request with a client certificate gets its own (secureClient).
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * A client of its own for a request with a client certificate: on the shared client, another
     * call could reset the socket factory before the queued request runs.
     */
    private static AsyncHttpClient secureClient(SSLSocketFactory sslSocketFactory) {
        AsyncHttpClient secureClient = new AsyncHttpClient();
        secureClient.setSSLSocketFactory(sslSocketFactory);
        secureClient.setTimeout(60 * 1000); // 1 min
        return secureClient;
    }


    public ApiClient(Context context) {
        baseUrl = context.getString(R.string.apiEndpoint);
        offimobileUrl = context.getString(R.string.offimobileApiEndpoint);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    private String buildUrl(String resource) {
        return new StringBuilder(baseUrl).append("/").append(resource).toString();
    }

    /**
     * Takes an absolute URL and posts with no parameters.
     */
    public static void postSecure(String url, SSLSocketFactory sslSocketFactory, AsyncHttpResponseHandler responseHandler) {
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        secureClient(sslSocketFactory).post(url,null, responseHandler);
        // The timeout is set after the post is queued, so it applies to later requests.
        client.setTimeout(60 * 1000); // 1 min
    }

    /**
     * Resets to the default socket factory in case a prior secure call replaced it.
     */
    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
        client.get(buildUrl(url), params, responseHandler);
    }

    public void postWithFactory(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, SSLSocketFactory sslSocketFactory) {
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        // Clears headers left by postForm, which only adds them.
        client.removeAllHeaders();
        secureClient(sslSocketFactory).post(buildUrl(url), params, responseHandler);
        client.setTimeout(60 * 1000); // 1 min
    }

    public void post(String resource, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
        client.post(buildUrl(resource), params, responseHandler);
        client.setTimeout(60 * 1000); // 1 min
    }

    private String buildOffimobileUrl(String resource) {
        return offimobileUrl + resource;
    }

    public String getOffimobileUrl() {
        return offimobileUrl;
    }

    public void postOffimobile(String resource, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
        client.post(buildOffimobileUrl(resource), params, responseHandler);
        client.setTimeout(60 * 1000); // 1 min
    }

    public void postAbsolute(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Clears the form Content-Type left by postForm, which would replace a multipart one.
        client.removeAllHeaders();
        client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
        client.post(url, params, responseHandler);
        client.setTimeout(60 * 1000); // 1 min
    }

    public void postFormSecure(String resource, RequestParams params, AsyncHttpResponseHandler responseHandler, SSLSocketFactory sslSocketFactory) {
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        AsyncHttpClient client = secureClient(sslSocketFactory);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        client.addHeader("Encoding", "UTF-8");
        client.post(buildUrl(resource), params, responseHandler);
    }

    public void postForm(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        client.addHeader("Encoding", "UTF-8");
        client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
        client.post(url, params, responseHandler);
        client.setTimeout(60 * 1000); // 1 min
    }
}
