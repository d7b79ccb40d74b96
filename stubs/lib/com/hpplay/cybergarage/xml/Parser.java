/*
 * Stand-in for the UPnP library the SDK imports as com.hpplay.cybergarage.* (no registry serves it):
 * reads XML (a device description, an SCPD, a SOAP reply, a GENA property set) into a Node tree,
 * with the platform's DOM parser. Element names keep their prefix as written ("u:PlayResponse").
 */
package com.hpplay.cybergarage.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class Parser {
    private static final int TIMEOUT_MS = 5000;

    /** Fetches the document at url; the root node keeps url as its user data. */
    public Node parse(URL url) throws ParserException {
        try {
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() != 200) {
                throw new IOException("HTTP " + ((HttpURLConnection) conn).getResponseCode() + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                Node root = parse(in);
                root.setUserData(url);
                return root;
            }
        } catch (IOException e) {
            throw new ParserException("cannot read " + url, e);
        }
    }

    public Node parse(InputStream in) throws ParserException {
        return parse(new InputSource(in));
    }

    public Node parse(byte[] data) throws ParserException {
        return parse(new ByteArrayInputStream(data));
    }

    private Node parse(InputSource source) throws ParserException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // No DTD or external entity is ever fetched.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.parse(source);
            return convert(doc.getDocumentElement());
        } catch (Exception e) {
            throw new ParserException("malformed XML", e);
        }
    }

    private static Node convert(Element element) {
        Node node = new Node(element.getTagName());
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            org.w3c.dom.Node attr = attrs.item(i);
            node.setAttribute(attr.getNodeName(), attr.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            switch (child.getNodeType()) {
                case org.w3c.dom.Node.ELEMENT_NODE:
                    node.addNode(convert((Element) child));
                    break;
                case org.w3c.dom.Node.TEXT_NODE:
                case org.w3c.dom.Node.CDATA_SECTION_NODE:
                    text.append(child.getNodeValue());
                    break;
                default:
                    break;
            }
        }
        node.setValue(text.toString().trim());
        return node;
    }
}
