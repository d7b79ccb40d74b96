/*
 * Cloud stand-in part, not a rebuilt service: auth (always refuses: it is the licence server), the
 * report sink, the device list per uid, pin-code lookup, the interactive-ad answer. One printed line
 * per request.
 */
package com.hpplay.standin.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudHttp {
    private final CloudStandIn cloud;
    /** Every report received, its fields in the order sent. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    /** The cloud device list of each account uid: device uid to name, in the order added. */
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();

    public CloudHttp(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    public void register(HttpServer http) {
        http.createContext("/sdk/auth", handler(this::auth));
        http.createContext("/report", handler(this::report));
        http.createContext("/device/add", handler(p -> changeDevices(p, true)));
        http.createContext("/device/delete", handler(p -> changeDevices(p, false)));
        http.createContext("/device/get", handler(this::getDevices));
        http.createContext("/pincode/query", handler(this::pinCode));
        http.createContext("/ad/interact", handler(this::interactAd));
    }

    /** A copy of the cloud device list of one account uid (device uid to name). */
    public synchronized Map<String, String> devicesOf(String uid) {
        Map<String, String> list = devices.get(uid);
        return list == null ? new LinkedHashMap<>() : new LinkedHashMap<>(list);
    }

    private interface Service {
        /** Returns {HTTP code, JSON body}. */
        Object[] answer(Map<String, String> params);
    }

    private HttpHandler handler(Service service) {
        return exchange -> {
            try {
                Map<String, String> params = params(exchange);
                Object[] answer = service.answer(params);
                byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders((Integer) answer[0], body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (RuntimeException e) {
                CloudStandIn.log(exchange.getRequestURI().getPath() + " error " + e);
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        };
    }

    private Object[] auth(Map<String, String> p) {
        CloudStandIn.log("auth appid=" + p.get("appid") + " version=" + p.get("version") + " -> refused (licence)");
        return new Object[]{403, "{\"status\":403,\"msg\":\"licence refused\"}"};
    }

    private Object[] report(Map<String, String> p) {
        reports.add(p);
        CloudStandIn.log("report " + p);
        return new Object[]{200, "{\"status\":200}"};
    }

    private synchronized Object[] changeDevices(Map<String, String> p, boolean add) {
        String uid = p.get("uid");
        Map<String, String> list = devices.computeIfAbsent(uid, k -> new LinkedHashMap<>());
        List<String> changed = new ArrayList<>();
        for (JsonElement tv : JsonParser.parseString(p.getOrDefault("tvs", "[]")).getAsJsonArray()) {
            String u = CastRelay.str(tv.getAsJsonObject(), "u");
            if (u == null || u.isEmpty()) {
                continue;
            }
            if (add) {
                String name = CastRelay.str(tv.getAsJsonObject(), "name");
                list.put(u, name == null ? "" : name);
            } else {
                list.remove(u);
            }
            changed.add(u);
        }
        CloudStandIn.log("device " + (add ? "add" : "delete") + " uid=" + uid + " tvs=" + changed + " -> " + list);
        return new Object[]{200, "{\"status\":200,\"data\":{\"msg\":\"success\"}}"};
    }

    private synchronized Object[] getDevices(Map<String, String> p) {
        Map<String, String> list = devicesOf(p.get("uid"));
        StringBuilder tvs = new StringBuilder();
        for (Map.Entry<String, String> entry : list.entrySet()) {
            tvs.append(tvs.length() == 0 ? "" : ",").append("{\"u\":").append(CastRelay.quote(entry.getKey()))
                    .append(",\"name\":").append(CastRelay.quote(entry.getValue())).append('}');
        }
        CloudStandIn.log("device get uid=" + p.get("uid") + " -> " + list);
        return new Object[]{200, "{\"status\":200,\"data\":{\"tvs\":[" + tvs + "]}}"};
    }

    private Object[] pinCode(Map<String, String> p) {
        String code = p.get("code");
        String receiver = code == null ? null : cloud.options.pinCodes.get(code);
        if (receiver == null) {
            CloudStandIn.log("pincode " + code + " -> unknown");
            return new Object[]{200, "{\"status\":404,\"msg\":\"unknown pin code\"}"};
        }
        String[] parts = receiver.split(",", -1);
        String name = parts[0];
        String ip = parts.length > 1 ? parts[1] : "";
        String u = parts.length > 2 ? parts[2] : "";
        CloudStandIn.log("pincode " + code + " -> " + receiver);
        return new Object[]{200, "{\"status\":200,\"data\":{\"name\":" + CastRelay.quote(name) + ",\"ip\":" + CastRelay.quote(ip)
                + ",\"u\":" + CastRelay.quote(u) + "}}"};
    }

    /** One plain image ad for each position asked for. */
    private Object[] interactAd(Map<String, String> p) {
        StringBuilder ads = new StringBuilder();
        int creative = 1000;
        for (String position : p.getOrDefault("positions", "").split(",")) {
            if (position.trim().isEmpty()) {
                continue;
            }
            creative++;
            ads.append(ads.length() == 0 ? "" : ",").append("{\"position\":").append(CastRelay.quote(position.trim()))
                    .append(",\"creativeId\":").append(creative)
                    .append(",\"url\":").append(CastRelay.quote(cloud.root() + "/ad/creative/" + creative + ".png"))
                    .append(",\"duration\":15,\"proofId\":").append(CastRelay.quote("proof-" + creative)).append('}');
        }
        CloudStandIn.log("ad positions=" + p.get("positions") + " -> " + (creative - 1000) + " ads");
        return new Object[]{200, "{\"status\":200,\"data\":{\"ads\":[" + ads + "]}}"};
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    /** The device calls send their JSON unencoded; text that is not valid form encoding is kept. */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return text;
        }
    }
}
