package com.hpplay.sdk.source;

import com.hpplay.standin.cloud.CloudOptions;
import com.hpplay.standin.cloud.CloudStandIn;

import java.io.IOException;
import java.net.URI;

/**
 * Test helper: starts the cloud stand-in on 127.0.0.1 and points CloudAPI's system property at it.
 * CloudAPI reads the property once per class loader, and Robolectric keeps its classes across test
 * classes, so once the property is set every later start reuses its port.
 */
public final class CloudFixture {
    public static final String ROOT_PROPERTY = "hpplay.cloud.root";

    private CloudFixture() {
    }

    public static CloudStandIn start(CloudOptions options) throws IOException {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root != null) {
            options.port = URI.create(root).getPort();
        }
        CloudStandIn cloud = new CloudStandIn(options).start();
        System.setProperty(ROOT_PROPERTY, cloud.root());
        return cloud;
    }
}
