/*
 * Starts only the DLNA renderer of the receiver fixture, activates the manager's private
 * BrowserManager by reflection and browses type 3. It then checks the entry the browse listener
 * reports for that renderer: its IP, its DLNA type, and the location, manufacturer and raw SSDP
 * reply kept in its extras. It also checks that the renderer's description document was requested.
 */
package com.hpplay.sdk.source.browse.impl;

import com.hpplay.sdk.source.Await;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.standin.receiver.ReceiverOptions;
import com.hpplay.standin.receiver.ReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * DLNA discovery (SSDP) against the receiver stand-in's renderer. Browsing starts behind the
 * licence gate: the test activates BrowserManager itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaBrowseTest {
    private static final String NAME = "B Renderer TV";
    private ReceiverStandIn receiver;
    private LelinkServiceManagerImpl manager;
    /**
     * volatile because the listener replaces the list asynchronously while find() polls it from
     * the test thread.
     */
    private volatile List<LelinkServiceInfo> list = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ReceiverOptions options = new ReceiverOptions();
        options.name = NAME;
        options.manufacturer = "Acme";
        receiver = new ReceiverStandIn(options);
        receiver.dlna.start();
        manager = new LelinkServiceManagerImpl(RuntimeEnvironment.getApplication());
        manager.setOnBrowseListener(new IBrowseListener() {
            @Override
            public void onBrowse(int resultCode, List<LelinkServiceInfo> services) {
                list = new ArrayList<>(services);
            }
        });
    }

    @After
    public void tearDown() {
        manager.stopBrowse();
        receiver.dlna.stop();
    }

    private LelinkServiceInfo find() {
        for (LelinkServiceInfo info : list) {
            if (NAME.equals(info.getName())) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void ssdpSearchFindsRendererAsTypeThreeWithItsLocation() throws Exception {
        Field f = manager.getClass().getDeclaredField("browserManager");
        f.setAccessible(true);
        BrowserManager browserManager = (BrowserManager) f.get(manager);
        browserManager.activate();
        // Type 3 selects DLNA here, the same key the BrowserInfo is read back under below.
        browserManager.startBrowse(3);
        Await.until(() -> find() != null, 15000);

        LelinkServiceInfo info = find();
        assertEquals("127.0.0.1", info.getIp());
        assertEquals("DLNA", info.getTypes());
        BrowserInfo dlna = info.getBrowserInfos().get(3);
        assertEquals(BrowserInfo.TYPE_DLNA, dlna.getType());
        assertEquals(receiver.dlna.location(), dlna.getExtras().get("dlna_location"));
        assertEquals("Acme", dlna.getExtras().get("manufacturer"));
        String packet = dlna.getExtras().get("ssdp_packet_data");
        // The packet is the failure message; it must be a 200 search response naming the
        // renderer's location.
        assertTrue(packet, packet.startsWith("HTTP/1.1 200 OK") && packet.contains("LOCATION: " + receiver.dlna.location()));
        // The renderer recorded a GET for its description document, so the browser followed the
        // advertised location.
        assertTrue(receiver.dlna.requests.contains("GET /description.xml"));
    }
}
