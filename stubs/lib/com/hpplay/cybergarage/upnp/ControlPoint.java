/*
 * Stand-in for the UPnP library the SDK imports as com.hpplay.cybergarage.* (no registry serves it):
 * the control point's network side. SSDP: M-SEARCH to 239.255.255.250:1900 and the answers, sent on
 * the interface of the address the caller gives. GENA: SUBSCRIBE to
 * a service and an event server that takes the device's NOTIFY requests and hands each property to
 * the EventListeners.
 */
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.http.HTTP;
import com.hpplay.cybergarage.upnp.device.SearchResponseListener;
import com.hpplay.cybergarage.upnp.event.EventListener;
import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControlPoint {
    private static final int TIMEOUT_MS = 5000;
    private final List<SearchResponseListener> searchListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    /** Subscribed services by SID. */
    private final Map<String, Service> subscriptions = new ConcurrentHashMap<>();
    private MulticastSocket searchSocket;
    private ServerSocket eventServer;

    public void addSearchResponseListener(SearchResponseListener listener) {
        searchListeners.add(listener);
    }

    public void removeSearchResponseListener(SearchResponseListener listener) {
        searchListeners.remove(listener);
    }

    public void addEventListener(EventListener listener) {
        if (listener != null && !eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    /** Opens the search socket on the interface of bindAddress and starts reading answers. */
    public synchronized boolean start(String bindAddress) {
        if (searchSocket != null) {
            return true;
        }
        try {
            InetAddress local = InetAddress.getByName(bindAddress);
            MulticastSocket socket = new MulticastSocket(new InetSocketAddress(local, 0));
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(local));
            socket.setTimeToLive(4);
            searchSocket = socket;
        } catch (IOException e) {
            return false;
        }
        final MulticastSocket socket = searchSocket;
        Thread reader = new Thread("SSDPSearchResponse") {
            @Override
            public void run() {
                byte[] buf = new byte[8192];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        SSDPPacket ssdp = new SSDPPacket(packet.getData(), packet.getLength());
                        if (ssdp.isSearchResponse()) {
                            for (SearchResponseListener l : searchListeners) {
                                l.deviceSearchResponseReceived(ssdp);
                            }
                        }
                    } catch (IOException e) {
                        break;
                    } catch (RuntimeException e) {
                        // a listener's failure does not end the search
                    }
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /** Sends one M-SEARCH for st; answers come to the SearchResponseListeners. */
    public synchronized boolean search(String st, int mx) {
        if (searchSocket == null) {
            return false;
        }
        String msg = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + UPnP.SSDP_ADDRESS + ":" + UPnP.SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + mx + "\r\n"
                + "ST: " + st + "\r\n\r\n";
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        try {
            searchSocket.send(new DatagramPacket(data, data.length,
                    InetAddress.getByName(UPnP.SSDP_ADDRESS), UPnP.SSDP_PORT));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Ends the search and the subscriptions. */
    public synchronized void stop() {
        if (searchSocket != null) {
            searchSocket.close();
            searchSocket = null;
        }
        for (String sid : subscriptions.keySet()) {
            unsubscribe(sid);
        }
        if (eventServer != null) {
            try {
                eventServer.close();
            } catch (IOException ignored) {
                // already closed
            }
            eventServer = null;
        }
    }

    /** GENA SUBSCRIBE to service's events; true when the device answers with a SID. */
    public boolean subscribe(Service service) {
        try {
            URL url = new URL(service.getEventSubURL());
            InetSocketAddress callback = startEventServer(url);
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("CALLBACK", "<http://" + callback.getAddress().getHostAddress() + ":"
                    + callback.getPort() + "/evt>");
            headers.put("NT", "upnp:event");
            headers.put("TIMEOUT", "Second-1800");
            HTTP.Message response = HTTP.request("SUBSCRIBE", url, headers, null, TIMEOUT_MS);
            String sid = response.getHeader("SID");
            if (response.getStatusCode() != 200 || sid.isEmpty()) {
                return false;
            }
            subscriptions.put(sid, service);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean unsubscribe(String sid) {
        Service service = subscriptions.remove(sid);
        if (service == null) {
            return false;
        }
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("SID", sid);
            return HTTP.request("UNSUBSCRIBE", new URL(service.getEventSubURL()), headers, null, TIMEOUT_MS)
                    .getStatusCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** Binds the event server on the local address that reaches the device, once. */
    private synchronized InetSocketAddress startEventServer(URL deviceUrl) throws IOException {
        if (eventServer == null) {
            InetAddress local;
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(InetAddress.getByName(deviceUrl.getHost()), 9);
                local = probe.getLocalAddress();
            }
            final ServerSocket server = new ServerSocket(0, 16, local);
            eventServer = server;
            Thread acceptor = new Thread("GENAEventServer") {
                @Override
                public void run() {
                    while (!server.isClosed()) {
                        try (Socket client = server.accept()) {
                            client.setSoTimeout(TIMEOUT_MS);
                            HTTP.Message request = HTTP.read(client.getInputStream(), false);
                            boolean ok = "NOTIFY".equals(request.getMethod());
                            HTTP.writeResponse(client.getOutputStream(), ok ? 200 : 400, ok ? "OK" : "Bad Request");
                            if (ok) {
                                notifyReceived(request);
                            }
                        } catch (IOException e) {
                            if (server.isClosed()) {
                                break;
                            }
                        }
                    }
                }
            };
            acceptor.setDaemon(true);
            acceptor.start();
        }
        return new InetSocketAddress(eventServer.getInetAddress(), eventServer.getLocalPort());
    }

    private void notifyReceived(HTTP.Message request) {
        String sid = request.getHeader("SID");
        long seq;
        try {
            seq = Long.parseLong(request.getHeader("SEQ"));
        } catch (NumberFormatException e) {
            seq = 0;
        }
        try {
            Node propertySet = UPnP.getXMLParser().parse(request.body);
            for (int i = 0; i < propertySet.getNNodes(); i++) {
                Node property = propertySet.getNode(i);
                for (int j = 0; j < property.getNNodes(); j++) {
                    Node var = property.getNode(j);
                    for (EventListener l : eventListeners) {
                        l.eventNotifyReceived(sid, seq, var.getName(), var.getValue());
                    }
                }
            }
        } catch (Exception e) {
            // a malformed property set is dropped
        }
    }
}
