/*
 * Checks XmlUtil lookups, CDATA reading, cloning and serializing; XmlFormatter indenting,
 * blank-line folding, encoding choice, PI and DOCTYPE handling, attribute wrapping and DTD
 * validation; and three XmlSerializer pretty-print methods. Most tests parse the shared XML
 * fixture or small inline documents through parse().
 */
package com.jalmenia.common.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XmlTest {

    /**
     * The fixture holds two items, two adjacent CDATA sections, four newlines before empty, and an
     * element containing only spaces.
     */
    private static final String XML = "<root a=\"1\"><item id=\"x\">text</item><item id=\"y\"><![CDATA[c1]]><![CDATA[c2]]></item>\n\n\n\n<empty>  </empty></root>";

    private static Document parse(String xml) throws Exception {
        return XmlUtil.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void xmlUtilReadsAndCopies() throws Exception {
        Element root = parse(XML).getDocumentElement();
        assertEquals(2, XmlUtil.getChildElementByName(root, "item").size());
        Element first = XmlUtil.getFirstChildElementByName(root, "item");
        assertEquals("x", XmlUtil.getAttribute(first, "id"));
        assertEquals("text", XmlUtil.getTextNode(first).getNodeValue());
        Element second = XmlUtil.getChildElementByName(root, "item").get(1);
        // The two adjacent CDATA sections are read back as one string, "c1c2".
        assertEquals("c1c2", XmlUtil.getCDATASection(second));

        Document copy = XmlUtil.newDocument();
        // The element is cloned into the new Document, since DOM does not let a node from one
        // document be appended to another.
        copy.appendChild(XmlUtil.cloneElement(copy, root));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlUtil.serialize(copy, out);
        String text = out.toString("UTF-8");
        // In the serialized copy the two sections appear merged into a single CDATA section.
        assertTrue(text.contains("<item id=\"y\"><![CDATA[c1c2]]></item>"), text);
    }

    @Test
    void formatterIndentsAndFoldsBlankText() throws Exception {
        XmlFormatter formatter = new XmlFormatter();
        formatter.setIndentSize(2);
        String formatted = formatter.reformat(XML, "UTF-8");
        // Children are indented by the two spaces set above, and a text-only element stays on one
        // line.
        assertTrue(formatted.contains("\n  <item id=\"x\">text</item>\n"), formatted);
        // An element holding only whitespace becomes self-closing.
        assertTrue(formatted.contains("<empty/>"), formatted);
        // blank lines between elements fold into one
        assertTrue(formatted.contains("</item>\n\n  <empty/>\n</root>"), formatted);
    }

    @Test
    void formatterReadsAnyMarkableStreamAndDecidesEncodingPerDocument() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // BufferedInputStream supports mark, which the formatter's stream input needs.
        new XmlFormatter().reformat(new BufferedInputStream(new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8))), out);
        assertTrue(out.toString("UTF-8").contains("<a/>"), out.toString("UTF-8"));

        XmlFormatter formatter = new XmlFormatter();
        formatter.setNormalize(false);
        assertTrue(formatter.reformat("<a>\u00e9</a>", "UTF-8").contains("encoding=\"utf-8\""));
        assertFalse(formatter.reformat("<a>x</a>", "UTF-8").contains("encoding"));
    }

    @Test
    void formatterKeepsInstructionsDoctypeAndUnwrappedAttributes() throws Exception {
        String formatted = new XmlFormatter().reformat("<?xml-stylesheet type=\"text/xsl\" href=\"s.xsl\"?>"
                + "<!DOCTYPE r [<!ENTITY e \"v\">]><r>&e;</r>", "UTF-8");
        assertTrue(formatted.contains("<?xml-stylesheet type=\"text/xsl\" href=\"s.xsl\"?>"), formatted);
        // Parsing the output again still expands &e; to "v", so the DOCTYPE and its entity survive
        // formatting.
        assertEquals("v", parse(formatted).getDocumentElement().getTextContent());

        XmlFormatter noWrap = new XmlFormatter();
        noWrap.setAttrIndentMode(XmlFormatter.AttrIndentMode.NO_WRAP);
        noWrap.setLineWidth(40);
        String tag = "<r xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://example.com/one http://example.com/one.xsd\"/>";
        // Under NO_WRAP the tag, far longer than 40 characters, stays intact on one line.
        assertTrue(noWrap.reformat(tag, "UTF-8").contains(tag));
    }

    @Test
    void formatterValidatesAgainstAnExternalDtd(@TempDir Path dir) throws Exception {
        // The DTD gives attribute b the default "d", which validation adds to e.
        Path dtd = Files.writeString(dir.resolve("r.dtd"), "<!ELEMENT r (e)><!ELEMENT e EMPTY><!ATTLIST e a CDATA #IMPLIED b CDATA \"d\">");
        XmlFormatter formatter = new XmlFormatter();
        formatter.setValidating(true);
        String formatted = formatter.reformat("<!DOCTYPE r SYSTEM \"" + dtd.toUri() + "\"><r><e a=\"1\"/></r>", "UTF-8");
        // With validation on, the default b="d" is written out beside a="1".
        assertTrue(formatted.contains("<e a=\"1\" b=\"d\"/>"), formatted);
    }

    @Test
    void serializerPrettyPrintsEachWay() throws Exception {
        Document doc = parse("<a><b>t</b></a>");
        for (Consumer<XmlSerializer> way : java.util.List.<Consumer<XmlSerializer>>of(
                s -> call(() -> s.serialize(doc, true)),
                s -> call(() -> s.serialize3(doc)),
                s -> call(() -> s.serialize4(doc)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            way.accept(new XmlSerializer(out));
            String text = out.toString(StandardCharsets.UTF_8).replace("\r", "");
            // Removing '\r' lets the pattern hold whatever line ending each method writes; each
            // must indent b and put </a> on its own line.
            assertTrue(text.matches("(?s).*<a>\n +<b>t</b>\n</a>.*"), text);
        }
    }

    /**
     * Lets the lambdas above throw checked exceptions, which Consumer.accept cannot declare.
     */
    interface Call {
        void run() throws Exception;
    }

    private static void call(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            // Checked exceptions are wrapped unchecked, so any failure still fails the test.
            throw new IllegalStateException(e);
        }
    }
}
