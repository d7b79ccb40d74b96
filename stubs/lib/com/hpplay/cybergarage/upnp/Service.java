/*
 * Stand-in for the UPnP library the SDK imports as com.hpplay.cybergarage.* (no registry serves it):
 * one service of a device description, with its control, event and SCPD URLs.
 */
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.xml.Node;
import com.hpplay.cybergarage.xml.ParserException;

import java.net.MalformedURLException;
import java.net.URL;

public class Service {
    private final Device device;
    private final Node serviceNode;
    private Node scpdNode;

    public Service(Device device, Node serviceNode) {
        this.device = device;
        this.serviceNode = serviceNode;
    }

    public String getServiceType() {
        return serviceNode.getNodeValue("serviceType");
    }

    public String getControlURL() {
        return device.getAbsoluteURL(serviceNode.getNodeValue("controlURL"));
    }

    public String getEventSubURL() {
        return device.getAbsoluteURL(serviceNode.getNodeValue("eventSubURL"));
    }

    public String getSCPDURL() {
        return device.getAbsoluteURL(serviceNode.getNodeValue("SCPDURL"));
    }

    /** The service description, fetched once. */
    public synchronized Node getSCPDNode() throws ParserException {
        if (scpdNode == null) {
            try {
                scpdNode = UPnP.getXMLParser().parse(new URL(getSCPDURL()));
            } catch (MalformedURLException e) {
                throw new ParserException("bad SCPD URL", e);
            }
        }
        return scpdNode;
    }

    /** The stateVariable node named name in the SCPD, or null. */
    public Node getStateVariable(String name) throws ParserException {
        Node table = getSCPDNode().getNode("serviceStateTable");
        for (int i = 0; table != null && i < table.getNNodes(); i++) {
            Node var = table.getNode(i);
            if (name.equals(var.getNodeValue("name"))) {
                return var;
            }
        }
        return null;
    }

    /**
     * This always returns a new Action, without looking in the SCPD, so an action name the service
     * lacks fails only when posted. The org.cybergarage library looks the name up in the service's
     * action list and returns null when it is absent.
     */
    public Action getAction(String name) {
        return new Action(this, name);
    }
}
