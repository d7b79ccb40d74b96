/*
 * Turns a plain ResultListener string result into a callback that also carries the option stored
 * by setOption. If setOption was never called, the reported option is 0.
 */
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.protocol.ResultListener;

public abstract class IRelevantInfoListener implements ResultListener {

    private int mOption;

    @Override
    public void onResult(String info) {
        onSendRelevantInfoResult(mOption, info);
    }

    public abstract void onSendRelevantInfoResult(final int option, final String info);

    public void setOption(int option) {
        this.mOption = option;
    }
}
