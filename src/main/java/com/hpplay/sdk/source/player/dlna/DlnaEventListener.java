/*
 * Declares the one callback through which DLNA command results leave the handler's thread, as an
 * integer code plus a result object.
 */
package com.hpplay.sdk.source.player.dlna;

/**
 * Results of the commands DlnaHandler runs, posted from its thread. what / obj:
 * 1 play (Boolean), 2 pause (Boolean), 3 resume (Boolean), 4 stop (Boolean), 5 seek (Boolean),
 * 6 position (HashMap with Long "position" and "duration" in milliseconds), 8 volume (Integer),
 * 10 maximum volume (Integer), 11 transport state (String, null when the query failed),
 * 13 photo shown (null).
 */
public interface DlnaEventListener {
    void onEvent(int what, Object obj);
}
