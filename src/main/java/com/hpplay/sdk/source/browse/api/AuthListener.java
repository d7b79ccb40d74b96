/*
 * Callback for an authentication attempt, reporting either success or failure.
 */
package com.hpplay.sdk.source.browse.api;

public interface AuthListener {
    void onAuthSuccess();

    void onAuthFailed();
}
