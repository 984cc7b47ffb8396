/*
 * Writes a DOM node to the stream given at construction in one of three ways: a DOM Level 3
 * LSSerializer with UTF-8 and optional pretty-printing, an XSLT transform using the xml-format.xsl
 * resource beside this class, or an identity transform with indentation on.
 */
package com.jalmenia.common.xml;

import com.jalmenia.common.io.IoHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class XmlSerializer {

    private OutputStream output;
    private String       lineSeparator = "\n";

    public XmlSerializer(OutputStream os) {
        output = os;
    }

    /**
     * A node without an owner document, such as a Document itself, uses a fresh document from
     * XmlUtil only to reach a DOM implementation; the node itself is written as given.
     */
    public void serialize(Node node, boolean reformat) throws ParserConfigurationException, IOException {
        Document document = node.getOwnerDocument();

        if (document == null) {
            document = XmlUtil.newDocument();
        }

        DOMImplementation    domImplementation = document.getImplementation();
        DOMImplementationLS  implementation;

        // Uses the LS 3.0 feature object when the implementation reports both LS 3.0 and Core 2.0;
        // otherwise the implementation itself is cast, which throws ClassCastException if it does
        // not implement DOMImplementationLS.
        if (domImplementation.hasFeature("LS", "3.0") && domImplementation.hasFeature("Core", "2.0")) {
            implementation = (DOMImplementationLS) domImplementation.getFeature("LS", "3.0");
        } else {
            implementation = (DOMImplementationLS) document.getImplementation();
        }

        LSOutput lsOutput = implementation.createLSOutput();
        lsOutput.setByteStream(output);
        lsOutput.setEncoding("UTF-8");
        LSSerializer writer = implementation.createLSSerializer();
        DOMConfiguration config = writer.getDomConfig();
        // Pretty-printing is set only if the configuration accepts it; otherwise output is written
        // unformatted without error.
        if (reformat) {
            if (config.canSetParameter("format-pretty-print", Boolean.TRUE)) {
                config.setParameter("format-pretty-print", Boolean.TRUE);
            }
        }
        // Line breaks use lineSeparator, which is "\n" for every instance.
        writer.setNewLine(lineSeparator);

        // write reports failure by returning false, which is turned into an IOException.
        if (!writer.write(node, lsOutput)) {
            throw new IOException("Serialize document failed.");
        }
    }

    public void serialize3(Node node) throws TransformerException {
        InputStream xsl = XmlSerializer.class.getResourceAsStream("xml-format.xsl");
        StreamSource source = new StreamSource(xsl);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer;
        // The stylesheet is read while the transformer is made, so its stream is closed then.
        try {
            transformer = factory.newTransformer(source);
        } finally {
            IoHelper.closeQuietly(xsl);
        }

        StreamResult result = new StreamResult(output);
        transformer.transform(new DOMSource(node), result);
    }

    public void serialize4(Node node) throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Asks for four spaces per nesting level through the Apache XSLT output key.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        StreamResult result = new StreamResult(output);
        transformer.transform(new DOMSource(node), result);
    }
}
