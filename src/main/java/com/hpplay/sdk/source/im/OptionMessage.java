/*
 * Mutable pair of an option number and its message text.
 */
package com.hpplay.sdk.source.im;

public class OptionMessage {
    public long option;
    public String message;

    public OptionMessage(long option, String message) {
        this.option = option;
        this.message = message;
    }
}
