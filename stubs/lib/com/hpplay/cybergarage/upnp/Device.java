/*
 * Stand-in for the UPnP library the SDK imports as com.hpplay.cybergarage.* (no registry serves it):
 * a device read from its description XML (the root node and its "device" node).
 */
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;

import java.net.MalformedURLException;
import java.net.URL;

public class Device {
    private final Node rootNode;
    private final Node deviceNode;
    private SSDPPacket ssdpPacket;

    public Device(Node rootNode, Node deviceNode) {
        this.rootNode = rootNode;
        this.deviceNode = deviceNode;
    }

    public void setSSDPPacket(SSDPPacket packet) {
        this.ssdpPacket = packet;
    }

    /** The description's URL: from the SSDP answer, else the URL the description was read from. */
    public String getLocation() {
        if (ssdpPacket != null && !ssdpPacket.getLocation().isEmpty()) {
            return ssdpPacket.getLocation();
        }
        Object url = rootNode == null ? null : rootNode.getUserData();
        return url == null ? "" : url.toString();
    }

    public String getFriendlyName() {
        return deviceNode.getNodeValue("friendlyName");
    }

    public String getManufacture() {
        return deviceNode.getNodeValue("manufacturer");
    }

    public String getUDN() {
        return deviceNode.getNodeValue("UDN");
    }

    /** The service whose serviceType contains type ("AVTransport" or a full urn), in this device or an embedded one. */
    public Service getService(String type) {
        return findService(deviceNode, type);
    }

    private Service findService(Node device, String type) {
        Node list = device.getNode("serviceList");
        for (int i = 0; list != null && i < list.getNNodes(); i++) {
            Node service = list.getNode(i);
            if (service.getNodeValue("serviceType").contains(type)) {
                return new Service(this, service);
            }
        }
        Node devices = device.getNode("deviceList");
        for (int i = 0; devices != null && i < devices.getNNodes(); i++) {
            Service found = findService(devices.getNode(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A URL of the description made absolute against URLBase or the location. */
    public String getAbsoluteURL(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        String base = rootNode == null ? "" : rootNode.getNodeValue("URLBase");
        if (base.isEmpty()) {
            base = getLocation();
        }
        try {
            return new URL(new URL(base), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
