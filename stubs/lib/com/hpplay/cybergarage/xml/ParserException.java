/*
 * Stand-in for the UPnP library the SDK imports as com.hpplay.cybergarage.* (no registry serves it):
 * the error Parser throws for unreadable or malformed XML.
 */
package com.hpplay.cybergarage.xml;

public class ParserException extends Exception {
    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
