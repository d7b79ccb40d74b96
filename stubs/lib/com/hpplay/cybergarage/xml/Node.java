/*
 * Stand-in for the UPnP library the SDK imports as com.hpplay.cybergarage.* (no registry serves it):
 * an XML element tree as read by Parser and written for SOAP requests. Only the members the SDK
 * and the rest of this stand-in use.
 */
package com.hpplay.cybergarage.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Node {
    private String name;
    private String value = "";
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Node> children = new ArrayList<>();
    private Object userData;

    public Node(String name) {
        this.name = name;
    }

    public Node(String name, String value) {
        this.name = name;
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public int getNNodes() {
        return children.size();
    }

    public Node getNode(int index) {
        return children.get(index);
    }

    /** The first child named name; a prefixed child ("u:Play") also matches its local name. */
    public Node getNode(String name) {
        for (Node child : children) {
            if (nameMatches(child.name, name)) {
                return child;
            }
        }
        return null;
    }

    /** The value of the first child named name, or "" when there is none. */
    public String getNodeValue(String name) {
        Node node = getNode(name);
        return node == null ? "" : node.getValue();
    }

    public void addNode(Node node) {
        children.add(node);
    }

    /** Host data kept with the node; Parser.parse(URL) stores the URL it read the node from. */
    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    private static boolean nameMatches(String nodeName, String name) {
        if (nodeName == null || name == null) {
            return false;
        }
        if (nodeName.equals(name)) {
            return true;
        }
        int colon = nodeName.indexOf(':');
        return colon >= 0 && name.indexOf(':') < 0 && nodeName.substring(colon + 1).equals(name);
    }

    /** The element as XML text, values and attributes escaped. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> attr : attributes.entrySet()) {
            sb.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
        }
        sb.append('>');
        sb.append(escape(value));
        for (Node child : children) {
            child.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
