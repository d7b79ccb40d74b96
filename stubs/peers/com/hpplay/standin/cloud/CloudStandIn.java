/*
 * Stand-in for the vendor's cloud, not a rebuilt service: one HTTP server on 127.0.0.1 for the
 * services the SDK calls (auth, which always refuses, being the licence server; the data-report
 * sink; the device list per uid; pin-code lookup; cloud-cast connect, push and commands) and the
 * IM relay socket. It prints one line per request it gets.
 */
package com.hpplay.standin.cloud;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class CloudStandIn {
    public final CloudOptions options;
    public HttpServer http;
    public final CloudHttp services;
    public final CastRelay cast;

    public CloudStandIn(CloudOptions options) {
        this.options = options;
        services = new CloudHttp(this);
        cast = new CastRelay(this);
    }

    public CloudStandIn start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(options.host, options.port), 0);
        services.register(http);
        cast.register(http);
        http.start();
        cast.start();
        return this;
    }

    /** The root URL to give the SDK through CloudAPI's system property. */
    public String root() {
        return "http://" + options.host + ":" + http.getAddress().getPort();
    }

    public void stop() {
        cast.stop();
        if (http != null) {
            http.stop(0);
        }
    }

    public static void log(String line) {
        System.out.println("[cloud] " + line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = new CloudStandIn(CloudOptions.parse(args)).start();
        log("root: " + cloud.root());
        Runtime.getRuntime().addShutdownHook(new Thread(cloud::stop));
        Thread.currentThread().join();
    }
}
