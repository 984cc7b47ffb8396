/*
 * Builds, parses, walks and copies W3C DOM trees through static helpers. Parsing goes through
 * parse(InputStream, boolean), which the other overloads reach; the File overload opens and then
 * closes its stream. Lookup helpers scan only the direct children of an element and match names
 * against getNodeName. cloneElement copies a subtree into another document one node at a time.
 */
package com.jalmenia.common.xml;

import com.jalmenia.common.io.IoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XmlUtil {
    private XmlUtil() {
    }

    public static Document newDocument() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.newDocument();
    }

    public static Document parse(InputStream is) throws IOException, SAXException, ParserConfigurationException {
        return parse(is, false);
    }

    public static Document parse(File file) throws IOException, SAXException, ParserConfigurationException {
        return parse(file, false);
    }

    public static Document parse(File file, boolean validate) throws IOException, SAXException,
            ParserConfigurationException {
        FileInputStream fis = null;
        try {
            // The stream is closed in the finally block whether parsing returns or throws.
            fis = new FileInputStream(file);
            return parse(fis, validate);
        } finally {
            IoHelper.closeQuietly(fis);
        }
    }

    public static Document parse(InputStream is, boolean validate) throws IOException, SAXException,
            ParserConfigurationException {
        // A new factory with default settings is made on each call, so parsing is not namespace
        // aware and getNodeName later returns prefixed names such as "ns:item".
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // With validate true, no entity resolver is installed, and external entities are handled
        // by the parser's default behaviour.
        dbf.setValidating(validate);
        DocumentBuilder db = dbf.newDocumentBuilder();
        if (!validate) {
            // resolve every external entity to empty content
            db.setEntityResolver(new EntityResolver() {
                @Override
                public final InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
        }
        return db.parse(is);
    }

    public static List<Element> getChildElementByName(Element e, String name) {
        NodeList nl = e.getChildNodes();
        int size = nl.getLength();
        // A childless element gets the immutable Collections.emptyList, while otherwise a new
        // ArrayList (possibly empty) is returned, so callers should not add to the result.
        if (size == 0) {
            return Collections.emptyList();
        }
        Node node;
        List<Element> list = new ArrayList<Element>();
        for (int i = 0; i < size; i++) {
            node = nl.item(i);
            // Only direct children are checked, and the match is exact on the qualified name: with
            // name "item", a child ns:item is not returned.
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                list.add((Element)node);
            }
        }
        return list;
    }

    public static Element getFirstChildElement(Element e) {
        Node node;
        NodeList nl = e.getChildNodes();
        int size = nl.getLength();
        for (int i = 0; i < size; i++) {
            node = nl.item(i);
            // Text, whitespace and comment nodes are skipped, and null is returned when the
            // element has no child element.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element)node;
            }
        }
        return null;
    }

    public static Element getFirstChildElementByName(Element e, String name) {
        Node item;
        NodeList nl = e.getChildNodes();
        int size = nl.getLength();
        for (int i = 0; i < size; i++) {
            item = nl.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE && name.equals(item.getNodeName())) {
                return (Element)item;
            }
        }
        return null;
    }

    public static Node getTextNode(Element e) {
        Node item;
        NodeList nl = e.getChildNodes();
        int size = nl.getLength();
        for (int i = 0; i < size; i++) {
            item = nl.item(i);
            // Only the first text child is returned, which may be whitespace between elements;
            // CDATA sections have their own node type and are not matched.
            if (item.getNodeType() == Node.TEXT_NODE) {
                return item;
            }
        }
        return null;
    }

    public static String getCDATASection(Element e) {
        Node item;
        StringBuilder sb = null;
        NodeList nl = e.getChildNodes();
        int size = nl.getLength();
        for (int i = 0; i < size; i++) {
            item = nl.item(i);
            if (item.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (sb == null) {
                    sb = new StringBuilder(((CDATASection)item).getData());
                } else {
                    sb.append(((CDATASection)item).getData());
                }
                // Collects the first run of adjacent CDATA children and returns at the first
                // non-CDATA node after it: children CDATA "a", CDATA "b", text, CDATA "c" give
                // "ab", and no CDATA child gives null.
                if (i < nl.getLength() - 1) {
                    if (nl.item(i + 1).getNodeType() == Node.CDATA_SECTION_NODE) {
                        continue;
                    }
                }
                return sb.toString();
            }
        }
        return null;
    }

    public static String getAttribute(Element e, String attrName) {
        NamedNodeMap attrs = e.getAttributes();
        Node item = attrs.getNamedItem(attrName);
        // A missing attribute gives null, whereas Element.getAttribute would give an empty string.
        if (item == null) {
            return null;
        }
        return item.getNodeValue();
    }

    public static void serialize(Document document, OutputStream os) throws ParserConfigurationException,
            IOException {
        XmlSerializer serializer = new XmlSerializer(os);
        serializer.serialize(document, false);
    }

    public static Element cloneElement(Document newDoc, Element oldElement) {
        Node node;
        NodeList nl;
        NamedNodeMap oldAttrs;
        // createElement copies only the node name, so the copy has no namespace URI even if the
        // source had one.
        Element newElement = newDoc.createElement(oldElement.getNodeName());
        oldAttrs = oldElement.getAttributes();
        for (int i = 0; i < oldAttrs.getLength(); i++) {
            node = oldAttrs.item(i);
            newElement.setAttribute(node.getNodeName(), node.getNodeValue());
        }
        nl = oldElement.getChildNodes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nl.getLength(); i++) {
            node = nl.item(i);
            Node newNode = null;
            // Node kinds without a case, such as processing instructions or entity references,
            // leave newNode null and are dropped from the copy.
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                // The recursion copies the whole subtree into newDoc.
                newNode = cloneElement(newDoc, (Element)node);
                break;
            case Node.COMMENT_NODE:
                newNode = newDoc.createComment(node.getNodeValue());
                break;
            case Node.TEXT_NODE:
                newNode = newDoc.createTextNode(node.getNodeValue());
                break;
            case Node.CDATA_SECTION_NODE:
                // merge adjacent CDATA sections into one
                sb.append(((CDATASection)node).getData());
                // The continue delays node creation until the last CDATA of a run, and sb is
                // cleared after each run: CDATA "x", CDATA "y", text, CDATA "z" become CDATA "xy",
                // text, CDATA "z".
                if (i < nl.getLength() - 1) {
                    if (nl.item(i + 1).getNodeType() == Node.CDATA_SECTION_NODE) {
                        continue;
                    }
                }
                newNode = newDoc.createCDATASection(sb.toString());
                sb.setLength(0);
                break;
            }

            if (newNode != null) {
                newElement.appendChild(newNode);
            }
        }

        return newElement;
    }
}
