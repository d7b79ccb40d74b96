/*
 * AsyncManager.exeHttpTask posts this callback to the main looper once request has returned.
 */
package com.hpplay.common.asyncmanager;

public interface AsyncHttpRequestListener {
    /**
     * Called on the main thread once the request has ended; parameter.out holds the outcome.
     */
    void onRequestResult(AsyncHttpParameter parameter);
}
