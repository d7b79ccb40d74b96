/*
 * Starts a CloudStandIn on the port taken from the system property named by
 * CloudAPI.ROOT_PROPERTY, so cloud calls reach it on 127.0.0.1.
 */
package com.hpplay.sdk.source;

import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.standin.cloud.CloudOptions;
import com.hpplay.standin.cloud.CloudStandIn;

import java.io.IOException;
import java.net.URI;

/**
 * Test helper: starts the cloud stand-in on 127.0.0.1 at the port of CloudAPI's root, which the
 * build sets for the test JVM.
 */
public final class CloudFixture {
    private CloudFixture() {
    }

    public static CloudStandIn start(CloudOptions options) throws IOException {
        // A missing property fails here, because URI.create rejects null; a URI without an
        // explicit port gives -1.
        options.port = URI.create(System.getProperty(CloudAPI.ROOT_PROPERTY)).getPort();
        return new CloudStandIn(options).start();
    }
}
