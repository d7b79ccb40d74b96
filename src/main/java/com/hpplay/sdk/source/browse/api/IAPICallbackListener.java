/*
 * Receives asynchronous results tagged by option, such as interactive-ad lists under 65539.
 */
package com.hpplay.sdk.source.browse.api;

public interface IAPICallbackListener {
    /**
     * @param option the request the result answers
     */
    void onResult(int option, Object result);
}
