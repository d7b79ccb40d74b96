/*
 * Receiver stand-in part: the DLNA MediaRenderer (SSDP, description, SOAP, GENA). Not a rebuilt
 * product: it answers M-SEARCH on 239.255.255.250:1900 joined on the loopback interface, serves its
 * description (manufacturer from --manufacturer) and SCPDs on 127.0.0.1, keeps the AVTransport and
 * RenderingControl state the SOAP actions change (the media is not fetched: position runs on the
 * clock while PLAYING, over a track of --duration seconds), and sends GENA NOTIFY with LastChange to
 * AVTransport subscribers. One printed line per request.
 */
package com.hpplay.standin.receiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Every SOAP action works on the one transport and volume state held below. InstanceID and Channel
 * arguments are parsed but never checked, so any value is accepted, whereas a UPnP AVTransport
 * service answers an unknown InstanceID with error 718.
 */
public class DlnaRenderer {
    public static final String SSDP_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

    private final ReceiverStandIn receiver;
    private final String udn;
    /** Every request line printed, for tests to read. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private MulticastSocket ssdp;
    private ExecutorService notifier;
    private final Map<String, URL> subscribers = new ConcurrentHashMap<>();
    private final Map<String, Long> eventSeq = new ConcurrentHashMap<>();

    private String transportState = "NO_MEDIA_PRESENT";
    private String uri = "";
    private long positionMs;
    private long playingSince;
    private int volume = 50;

    public DlnaRenderer(ReceiverStandIn receiver) {
        this.receiver = receiver;
        udn = "uuid:" + UUID.nameUUIDFromBytes(("standin-dlna-" + receiver.options.uid).getBytes(StandardCharsets.UTF_8));
    }

    public void start() throws java.io.IOException {
        notifier = Executors.newSingleThreadExecutor();
        http = HttpServer.create(new InetSocketAddress(receiver.options.host, 0), 0);
        http.createContext("/", this::handleHttp);
        http.start();

        InetAddress group = InetAddress.getByName(SSDP_ADDRESS);
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        ssdp = new MulticastSocket((SocketAddress) null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(group, SSDP_PORT));
        ssdp.joinGroup(new InetSocketAddress(group, SSDP_PORT), lo);
        Thread t = new Thread(this::ssdpLoop, "DlnaRendererSSDP");
        t.setDaemon(true);
        t.start();
        ReceiverStandIn.log("dlna renderer at " + location() + " (" + receiver.options.manufacturer + ")");
    }

    public void stop() {
        if (ssdp != null) {
            ssdp.close();
        }
        if (http != null) {
            http.stop(0);
        }
        if (notifier != null) {
            notifier.shutdownNow();
        }
    }

    /** The description URL it answers M-SEARCH with. */
    public String location() {
        return "http://" + receiver.options.host + ":" + http.getAddress().getPort() + "/description.xml";
    }

    private void log(String line) {
        requests.add(line);
        ReceiverStandIn.log("dlna " + line);
    }

    /**
     * Only M-SEARCH gets an answer, and it is sent at once. A UPnP device also multicasts
     * ssdp:alive and ssdp:byebye NOTIFY messages when it starts and stops, and it delays each
     * answer by a random time of up to MX seconds; neither happens here.
     */
    private void ssdpLoop() {
        byte[] buf = new byte[4096];
        try (DatagramSocket reply = new DatagramSocket(new InetSocketAddress(receiver.options.host, 0))) {
            while (!ssdp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                ssdp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("M-SEARCH") || !packet.getAddress().isLoopbackAddress()) {
                    continue;
                }
                String st = header(text, "ST");
                log("M-SEARCH ST=" + st + " from " + packet.getSocketAddress());
                boolean match = st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(DEVICE_TYPE)
                        || st.equals(udn) || st.equals(AVT) || st.equals(RC);
                if (!match) {
                    continue;
                }
                // ssdp:all is answered with the device type
                String type = st.equals("ssdp:all") ? DEVICE_TYPE : st;
                // One response goes out even for ssdp:all, whereas a UPnP device answers ssdp:all
                // with one response for each of its targets: the root device, the UDN, the device
                // type and each service.
                String answer = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + location() + "\r\n"
                        + "SERVER: Linux UPnP/1.0 StandInRenderer/1.0\r\n"
                        + "ST: " + type + "\r\n"
                        + "USN: " + udn + (type.equals(udn) ? "" : "::" + type) + "\r\n\r\n";
                byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                reply.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private static String localName(String tag) {
        return tag.substring(tag.indexOf(':') + 1);
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    private void handleHttp(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (method.equals("GET")) {
                String xml = path.equals("/description.xml") ? description()
                        : path.equals("/AVTransport/scpd.xml") ? avtScpd()
                        : path.equals("/RenderingControl/scpd.xml") ? rcScpd() : null;
                log("GET " + path);
                send(ex, xml == null ? 404 : 200, xml == null ? "" : xml, null);
            } else if (method.equals("POST") && path.endsWith("/control")) {
                soap(ex, path, body);
            } else if (method.equals("SUBSCRIBE") && path.equals("/AVTransport/event")) {
                subscribe(ex);
            } else if (method.equals("UNSUBSCRIBE") && path.equals("/AVTransport/event")) {
                String sid = ex.getRequestHeaders().getFirst("SID");
                log("UNSUBSCRIBE " + sid);
                send(ex, sid != null && subscribers.remove(sid) != null ? 200 : 412, "", null);
            } else {
                log(method + " " + path + " (unknown)");
                send(ex, 404, "", null);
            }
        } finally {
            ex.close();
        }
    }

    private void subscribe(HttpExchange ex) throws IOException {
        String callback = ex.getRequestHeaders().getFirst("CALLBACK");
        String sid = ex.getRequestHeaders().getFirst("SID");
        Map<String, String> headers = new HashMap<>();
        // The TIMEOUT the subscriber asks for is ignored. A subscription never expires, because
        // only UNSUBSCRIBE removes it, whereas UPnP drops a subscription that is not renewed
        // before its timeout runs out.
        headers.put("TIMEOUT", "Second-1800");
        if (sid != null && callback == null) {
            log("SUBSCRIBE renew " + sid);
            headers.put("SID", sid);
            send(ex, subscribers.containsKey(sid) ? 200 : 412, "", headers);
            return;
        }
        log("SUBSCRIBE " + callback);
        URL url;
        try {
            // Only the first URL in CALLBACK is kept, because the pattern removes the leading "<"
            // and everything from the first ">" onward. UPnP allows several callback URLs, which
            // the publisher tries in turn.
            url = new URL(callback.replaceAll("^<|>.*$", ""));
        } catch (Exception e) {
            send(ex, 412, "", null);
            return;
        }
        if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
            send(ex, 412, "", null);
            return;
        }
        sid = "uuid:" + UUID.randomUUID();
        subscribers.put(sid, url);
        eventSeq.put(sid, 0L);
        headers.put("SID", sid);
        send(ex, 200, "", headers);
        // the initial event, with the current state
        final String target = sid;
        final String state = currentState();
        notifier.execute(() -> sendNotify(target, state));
    }

    private void soap(HttpExchange ex, String path, byte[] body) throws IOException {
        String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
        String action = soapAction == null ? "" : soapAction.replace("\"", "").replaceAll("^.*#", "");
        Map<String, String> args = new HashMap<>();
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
            NodeList all = doc.getDocumentElement().getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element el = (Element) all.item(i);
                if (el.getParentNode() instanceof Element && localName(((Element) el.getParentNode()).getTagName()).equals(action)) {
                    args.put(el.getTagName(), el.getTextContent());
                }
            }
        } catch (Exception e) {
            log("POST " + path + " " + action + " (malformed)");
            fault(ex, 402, "Invalid Args");
            return;
        }
        log("SOAP " + action + (args.isEmpty() ? "" : " " + args.keySet().stream().filter(k -> !k.equals("CurrentURIMetaData"))
                .map(k -> k + "=" + args.get(k)).reduce((a, b) -> a + " " + b).orElse("")));
        boolean avt = path.startsWith("/AVTransport");
        String service = avt ? AVT : RC;
        Map<String, String> out = new java.util.LinkedHashMap<>();
        String before;
        String after;
        synchronized (this) {
            before = currentState();
            switch (avt ? action : "rc:" + action) {
                case "SetAVTransportURI":
                    uri = args.getOrDefault("CurrentURI", "");
                    positionMs = 0;
                    // No media is loaded, so the state stays TRANSITIONING until Play, Stop or
                    // another SetAVTransportURI changes it, whereas a UPnP renderer moves on to
                    // STOPPED once it has taken the new URI.
                    transportState = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "TRANSITIONING";
                    break;
                case "Play":
                    if (uri.isEmpty()) {
                        fault(ex, 701, "Transition not available");
                        return;
                    }
                    if (!transportState.equals("PLAYING")) {
                        playingSince = System.currentTimeMillis();
                        transportState = "PLAYING";
                    }
                    break;
                case "Pause":
                    if (!transportState.equals("PLAYING")) {
                        fault(ex, 701, "Transition not available");
                        return;
                    }
                    positionMs = position();
                    transportState = "PAUSED_PLAYBACK";
                    break;
                case "Stop":
                    transportState = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
                    positionMs = 0;
                    break;
                case "Seek":
                    if (uri.isEmpty()) {
                        fault(ex, 701, "Transition not available");
                        return;
                    }
                    // The Unit argument is never read, so Target is always parsed as an h:mm:ss
                    // time, as for REL_TIME. A UPnP renderer seeks according to the Unit it is
                    // given.
                    long target = parseTime(args.getOrDefault("Target", ""));
                    if (target < 0) {
                        fault(ex, 711, "Illegal seek target");
                        return;
                    }
                    positionMs = Math.min(target, receiver.options.duration * 1000L);
                    playingSince = System.currentTimeMillis();
                    break;
                case "GetPositionInfo": {
                    long pos = position();
                    boolean media = !uri.isEmpty();
                    out.put("Track", media ? "1" : "0");
                    out.put("TrackDuration", formatTime(media ? receiver.options.duration * 1000L : 0));
                    out.put("TrackMetaData", "");
                    out.put("TrackURI", uri);
                    out.put("RelTime", formatTime(pos));
                    out.put("AbsTime", formatTime(pos));
                    out.put("RelCount", "2147483647");
                    out.put("AbsCount", "2147483647");
                    break;
                }
                case "GetTransportInfo":
                    position();
                    out.put("CurrentTransportState", transportState);
                    out.put("CurrentTransportStatus", "OK");
                    out.put("CurrentSpeed", "1");
                    break;
                case "rc:SetVolume":
                    try {
                        int v = Integer.parseInt(args.getOrDefault("DesiredVolume", "").trim());
                        if (v < 0 || v > 100) {
                            throw new NumberFormatException();
                        }
                        volume = v;
                    } catch (NumberFormatException e) {
                        fault(ex, 402, "Invalid Args");
                        return;
                    }
                    break;
                case "rc:GetVolume":
                    out.put("CurrentVolume", String.valueOf(volume));
                    break;
                default:
                    fault(ex, 401, "Invalid Action");
                    return;
            }
            after = currentState();
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : out.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        send(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"" + service + "\">" + sb + "</u:" + action + "Response>"), null);
        if (!before.equals(after)) {
            notifyAll(after);
        }
    }

    /** The position now; reaching the end of the track stops playback (soap() notifies it). Callers hold the lock. */
    private long position() {
        if (!transportState.equals("PLAYING")) {
            return positionMs;
        }
        long pos = positionMs + System.currentTimeMillis() - playingSince;
        if (pos >= receiver.options.duration * 1000L) {
            transportState = "STOPPED";
            positionMs = 0;
            return receiver.options.duration * 1000L;
        }
        return pos;
    }

    private synchronized String currentState() {
        return transportState;
    }

    private void notifyAll(String state) {
        for (String sid : subscribers.keySet()) {
            notifier.execute(() -> sendNotify(sid, state));
        }
    }

    private void sendNotify(String sid, String state) {
        URL url = subscribers.get(sid);
        if (url == null) {
            return;
        }
        long seq = eventSeq.merge(sid, 1L, Long::sum) - 1;
        // The LastChange event carries only TransportState. A UPnP AVTransport service also
        // reports changes to its other evented variables in LastChange, such as the current URI or
        // the track duration.
        String lastChange = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
                + "<TransportState val=\"" + state + "\"/></InstanceID></Event>";
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><LastChange>"
                + escape(lastChange) + "</LastChange></e:property></e:propertyset>";
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String head = "NOTIFY " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.1\r\n"
                + "HOST: " + url.getHost() + ":" + url.getPort() + "\r\n"
                + "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n"
                + "NT: upnp:event\r\nNTS: upnp:propchange\r\n"
                + "SID: " + sid + "\r\nSEQ: " + seq + "\r\n"
                + "Content-Length: " + content.length + "\r\nConnection: close\r\n\r\n";
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(url.getHost(), url.getPort()), 3000);
            s.setSoTimeout(3000);
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            byte[] status = new byte[12];
            int n = s.getInputStream().read(status);
            ReceiverStandIn.log("dlna NOTIFY " + sid + " seq " + seq + " TransportState=" + state + " -> "
                    + (n > 0 ? new String(status, 0, n, StandardCharsets.UTF_8).trim() : "no answer"));
        } catch (IOException e) {
            ReceiverStandIn.log("dlna NOTIFY " + sid + " failed: " + e);
        }
    }

    private void fault(HttpExchange ex, int code, String description) throws IOException {
        send(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"), null);
    }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + inner + "</s:Body></s:Envelope>";
    }

    private String description() {
        ReceiverOptions o = receiver.options;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + DEVICE_TYPE + "</deviceType>"
                + "<friendlyName>" + escape(o.name) + "</friendlyName>"
                + "<manufacturer>" + escape(o.manufacturer) + "</manufacturer>"
                + "<modelName>StandIn Renderer</modelName>"
                + "<UDN>" + udn + "</UDN><serviceList>"
                + service(AVT, "AVTransport") + service(RC, "RenderingControl")
                + "</serviceList></device></root>";
    }

    private static String service(String type, String name) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + name
                + "</serviceId><SCPDURL>/" + name + "/scpd.xml</SCPDURL><controlURL>/" + name
                + "/control</controlURL><eventSubURL>/" + name + "/event</eventSubURL></service>";
    }

    private static String scpd(String actions, String variables) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>" + actions
                + "</actionList><serviceStateTable>" + variables + "</serviceStateTable></scpd>";
    }

    private static String action(String name) {
        return "<action><name>" + name + "</name></action>";
    }

    private static String avtScpd() {
        StringBuilder actions = new StringBuilder();
        // Actions are listed by name only, without the argumentList that a UPnP SCPD gives for
        // each action, and the state table declares only the variables below.
        for (String a : new String[]{"SetAVTransportURI", "Play", "Pause", "Stop", "Seek", "GetPositionInfo", "GetTransportInfo"}) {
            actions.append(action(a));
        }
        return scpd(actions.toString(), "<stateVariable sendEvents=\"yes\"><name>LastChange</name><dataType>string</dataType></stateVariable>"
                + "<stateVariable sendEvents=\"no\"><name>TransportState</name><dataType>string</dataType></stateVariable>");
    }

    private static String rcScpd() {
        return scpd(action("SetVolume") + action("GetVolume"),
                "<stateVariable sendEvents=\"no\"><name>Volume</name><dataType>ui2</dataType>"
                        + "<allowedValueRange><minimum>0</minimum><maximum>100</maximum><step>1</step></allowedValueRange></stateVariable>");
    }

    private static void send(HttpExchange ex, int code, String body, Map<String, String> headers) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            ex.getResponseBody().write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    static String formatTime(long ms) {
        long s = ms / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /** "h:mm:ss" (an optional ".fff" fraction) in milliseconds, or -1. */
    static long parseTime(String text) {
        String[] parts = text.trim().split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000
                    + Math.round(Double.parseDouble(parts[2]) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
