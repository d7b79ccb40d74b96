/*
 * Checks how LelinkServiceManagerImpl handles a LelinkSetting. A null setting, an empty key and an
 * empty secret must each throw IllegalArgumentException and leave Session's appKey unchanged. The
 * manager must also be constructible on a plain background thread.
 */
package com.hpplay.sdk.source.browse.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.common.store.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SettingCheckTest {

    @Test
    public void emptyKeyOrSecretThrowsBeforeSessionChanges() {
        LelinkServiceManagerImpl manager = new LelinkServiceManagerImpl(RuntimeEnvironment.getApplication());
        // A known appKey on the shared Session singleton lets each refused setting show it wrote
        // nothing; if validation ran after the write, the assert in the catch would see a changed
        // key.
        Session.getInstance().appKey = "before";
        for (LelinkSetting setting : new LelinkSetting[]{null, new LelinkSetting("", "secret"),
                new LelinkSetting("key", "")}) {
            try {
                manager.setLelinkSetting(setting);
                fail("accepted " + setting);
            } catch (IllegalArgumentException expected) {
                assertEquals("before", Session.getInstance().appKey);
            }
        }
    }

    @Test
    public void managerBuiltOffTheMainThreadIsReturned() throws Exception {
        AtomicReference<LelinkServiceManagerImpl> built = new AtomicReference<>();
        // If the constructor needed the main thread or a Looper, it would throw or hang here and
        // the reference would stay null.
        Thread thread = new Thread(() -> built.set(new LelinkServiceManagerImpl(RuntimeEnvironment.getApplication())));
        thread.setDaemon(true);
        thread.start();
        // The join is bounded and the thread is a daemon, so a stuck constructor fails the
        // assertNotNull rather than blocking the run.
        thread.join(5000);
        assertNotNull(built.get());
    }
}
