/*
 * Stand-in for the UPnP library the SDK imports as com.hpplay.cybergarage.* (no registry serves it):
 * one SOAP action: input arguments in, a POST to the service's control URL, output arguments or
 * the UPnP error back.
 */
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.http.HTTP;
import com.hpplay.cybergarage.xml.Node;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class Action {
    private static final int TIMEOUT_MS = 5000;
    private final Service service;
    private final String name;
    private final Map<String, String> arguments = new LinkedHashMap<>();
    private final Map<String, String> results = new LinkedHashMap<>();
    private String errorDescription = "";

    public Action(Service service, String name) {
        this.service = service;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Any argument name is stored and sent, in the order of the calls. In the org.cybergarage
     * library only arguments the SCPD declares for the action are set, and an unknown name is
     * ignored.
     */
    public void setArgumentValue(String name, String value) {
        arguments.put(name, value == null ? "" : value);
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, String.valueOf(value));
    }

    /** An output argument of the last successful call, or "". */
    public String getArgumentValue(String name) {
        String v = results.get(name);
        return v == null ? "" : v;
    }

    /** The UPnP error (code and description) or I/O error of the last failed call. */
    public String getErrorDescription() {
        return errorDescription;
    }

    /** Posts the action; true when the device answers 200 with the action's response. */
    public boolean postControlAction() {
        results.clear();
        errorDescription = "";
        String serviceType = service.getServiceType();
        Node actionNode = new Node("u:" + name);
        actionNode.setAttribute("xmlns:u", serviceType);
        for (Map.Entry<String, String> arg : arguments.entrySet()) {
            actionNode.addNode(new Node(arg.getKey(), arg.getValue()));
        }
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + actionNode + "</s:Body></s:Envelope>";
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
        headers.put("SOAPACTION", "\"" + serviceType + "#" + name + "\"");
        try {
            HTTP.Message response = HTTP.request("POST", new URL(service.getControlURL()), headers, body, TIMEOUT_MS);
            int statusCode = response.getStatusCode();
            if (statusCode != 200 && response.body.length == 0) {
                errorDescription = "HTTP " + statusCode;
                return false;
            }
            Node envelope = UPnP.getXMLParser().parse(response.body);
            Node bodyNode = envelope.getNode("Body");
            if (statusCode != 200) {
                Node detail = bodyNode == null ? null : bodyNode.getNode("Fault");
                detail = detail == null ? null : detail.getNode("detail");
                Node error = detail == null ? null : detail.getNode("UPnPError");
                errorDescription = error == null ? "HTTP " + statusCode
                        : error.getNodeValue("errorCode") + " " + error.getNodeValue("errorDescription");
                return false;
            }
            Node out = bodyNode == null ? null : bodyNode.getNode(name + "Response");
            if (out == null) {
                errorDescription = "no " + name + "Response";
                return false;
            }
            for (int i = 0; i < out.getNNodes(); i++) {
                results.put(out.getNode(i).getName(), out.getNode(i).getValue());
            }
            return true;
        } catch (Exception e) {
            errorDescription = e.toString();
            return false;
        }
    }
}
