/*
 * Pretty-prints XML by reading the input twice. A DOM parse drives the output, and a SAX pass only
 * recovers each element's attribute order as written. The DOM is then walked and written through a
 * StAX XMLStreamWriter. The SAX pass queues elements with two or more attributes in document
 * order, and the writer takes one queue entry per such element in the same order, failing if names
 * or counts differ. DOCTYPEs, attribute wraps and attribute indents go as raw bytes to the same
 * output stream, so the writer is flushed around each raw write to keep the bytes in order.
 */
package com.jalmenia.common.xml;

import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.io.file.FileUtils;
import com.jalmenia.common.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlFormatter {

   /**
    * Used only by writeElement: ALWAYS_WRAP and NO_WRAP fix anyWrap outright, and the other two
    * compute it from the summed attribute lengths.
    */
   public enum AttrIndentMode {

      /**
       * Wrap attribute only if exceed line width.
       */
      WRAP_AS_NEED,

      /**
       * If any attribute wrapped, wrap all attribute.
       * Else if any attribute exceed line width, wrap all attribute.
       */
      WRAP_ALL_IF_LONG, 

      /**
       * Always wrap attributes.
       */
      ALWAYS_WRAP,

      /**
       * Do not wrap attributes.
       */
      NO_WRAP;

      /**
       * Linear search over values(); an ordinal outside 0 to 3 throws IllegalArgumentException
       * rather than returning null.
       */
      public static AttrIndentMode fromOrdinal(int ordinal) {
         for (AttrIndentMode v : AttrIndentMode.values()) {
            if (v.ordinal() == ordinal) {
               return v;
            }
         }

         throw new IllegalArgumentException("Invalid ordinal form AttrIndentMode: " + ordinal);
      }
   };

   /**
    * Used for every line break written, both through the XMLStreamWriter and as its US-ASCII bytes
    * for raw writes.
    */
   private String  lineSeparator    = "\n";
   /**
    * Passed to XmlUtil.parse; when false, the SAX scan also resolves every external entity to
    * empty content.
    */
   private boolean validating;
   /**
    * Spaces per nesting depth, and also the indent of a DOCTYPE identifier moved to its own line.
    */
   private int     indentSize       = 4;
   /**
    * Column limit checked only when wrapping attributes and DOCTYPE identifiers; text and comments
    * are never wrapped.
    */
   private int     lineWidth        = 100;
   private AttrIndentMode attrIndentMode = AttrIndentMode.WRAP_AS_NEED;
   private boolean wrapFirstAttribute;
   /**
    * minAttrIndent and maxAttrIndent clamp the continuation-line attribute indent relative to the
    * tag's own indent; see writeElement.
    */
   private int     minAttrIndent    = 4;
   private int     maxAttrIndent    = 8;
   private boolean wrapClosingBracket;
   /**
    * When true, a missing encoding becomes utf-8 and a missing version becomes 1.0; reformat also
    * forces this for a single call when text contains non-ASCII characters.
    */
   private boolean normalize        = true;
   /**
    * Comma-separated attribute name prefixes for AttrOrderComparator; when StringUtils.isEmpty
    * accepts it, the source order is kept.
    */
   private String  sortAttribute;

   /**
    * SAX handler for the second pass. It records, in document order, the qualified attribute names
    * of each element with two or more attributes, and notes whether any character data is above
    * 127. A record waits in current and is pushed to the tail of the deque by the next event, so
    * records stay in start-tag order.
    */
   private static final class ElementScanHandler implements ContentHandler, EntityResolver {

      private Deque<TagAttributes> elements = new ArrayDeque<TagAttributes>();
      private TagAttributes   current;
      private boolean         nonAscii;

      public ElementScanHandler() {
      }

      @Override
      public final void setDocumentLocator(Locator documentLocator) {
      }

      @Override
      public final void characters(char[] ch, int start, int length) {
         // Only text content is checked, not attribute names or values, and checking stops once
         // one character is found.
         if (!nonAscii) {
            for (int i = start; i < start + length; i++) {
               if (ch[i] > 127) {
                  nonAscii = true;
                  break;
               }
            }
         }
         
         flushPending();
      }

      @Override
      public final void endDocument() {
         flushPending();
      }

      @Override
      public final void endElement(String uri, String localName, String qName) {
         flushPending();
      }

      @Override
      public final void endPrefixMapping(String prefix) {
         flushPending();
      }

      @Override
      public final void ignorableWhitespace(char[] ch, int start, int length) {
         flushPending();
      }

      @Override
      public final void processingInstruction(String target, String data) {
         flushPending();
      }

      @Override
      public final void skippedEntity(String name) {
         flushPending();
      }

      @Override
      public final void startDocument() {
      }

      @Override
      public final void startElement(String uri, String localName, String qName, Attributes atts) {
         flushPending();

         // Elements with zero or one attribute are not recorded; writeElement writes those without
         // taking a queue entry, which keeps the two sequences aligned.
         int length = atts.getLength();
         if (length > 1) {
            current = new TagAttributes(qName, atts);
         }
      }

      @Override
      public final void startPrefixMapping(String prefix, String uri) {
         flushPending();
      }

      private void flushPending() {
         if (current != null) {
            elements.add(current);
            current = null;
         }
      }

      public final Deque<TagAttributes> getElements() {
         return elements;
      }

      public final boolean hasNonAscii() {
         return nonAscii;
      }

      @Override
      public final InputSource resolveEntity(String publicId, String systemId) {
         // External entities and DTDs are resolved to empty content when not validating, as
         // XmlUtil.parse does.
         return new InputSource(new StringReader(""));
      }
   }

   /**
    * Holds one start tag's attribute qNames in source order; writeElement sorts the list in place
    * when sortAttribute is set.
    */
   private static final class TagAttributes {

      private String           tagName;
      private ArrayList<String> attributeNames;

      public TagAttributes(String tagName, Attributes attributes) {
         this.tagName = tagName;

         int length = attributes.getLength();
         attributeNames = new ArrayList<String>(length);

         for (int i = 0; i < length; i++) {
            attributeNames.add(attributes.getQName(i));
         }
      }

      public final ArrayList<String> getAttributeNames() {
         return attributeNames;
      }

      public final String getTagName() {
         return tagName;
      }
   }

   public void setLineSeparator(String lineSeparator) {
      this.lineSeparator = lineSeparator;
   }

   public void setValidating(boolean validating) {
      this.validating = validating;
   }

   public void setIndentSize(int indentSize) {
      this.indentSize = indentSize;
   }

   public void setLineWidth(int lineWidth) {
      this.lineWidth = lineWidth;
   }

   public void setAttrIndentMode(AttrIndentMode attrIndentMode) {
      this.attrIndentMode = attrIndentMode;
   }

   public void setWrapFirstAttribute(boolean wrapFirstAttribute) {
      this.wrapFirstAttribute = wrapFirstAttribute;
   }

   public void setMinAttrIndent(int minAttrIndent) {
      this.minAttrIndent = minAttrIndent;
   }

   public void setMaxAttrIndent(int maxAttrIndent) {
      this.maxAttrIndent = maxAttrIndent;
   }

   public void setWrapClosingBracket(boolean wrapClosingBraket) {
      this.wrapClosingBracket = wrapClosingBraket;
   }

   public void setNormalize(boolean normalize) {
      this.normalize = normalize;
   }

   public void setSortAttribute(String sortAttribute) {
      this.sortAttribute = sortAttribute;
   }

   /**
    * The input is read fully into memory before the temp file is written, so input and output may
    * name the same file. Output goes to a temp file, then the old output is deleted and the temp
    * file is renamed over it. Any failure closes the streams, removes the temp file and rethrows.
    */
   public void reformat(File input, File output) throws IOException, SAXException, XMLStreamException, ParserConfigurationException {
      InputStream fis = null;
      String outName = output.getName();
      // Created beside the output so the final rename moves the file within one directory.
      File tmpFile = File.createTempFile(outName, ".tmp", output.getAbsoluteFile().getParentFile());
      OutputStream fos = null;

      try {
         fis = new FileInputStream(input);
         // A ByteArrayInputStream supports mark and reset, which the stream overload requires.
         ByteArrayInputStream bais = new ByteArrayInputStream(IoHelper.readFully(fis));
         fis.close();
         fis = null;
         fos = new FileOutputStream(tmpFile);
         reformat(bais, fos);
         fos.close();
         fos = null;

         // The existing output is deleted first because File.renameTo onto an existing file is
         // platform-dependent.
         if (output.exists() && !output.delete()) {
            throw new IOException("Failed to delete file: " + output.getAbsolutePath());
         }

         if (!tmpFile.renameTo(output)) {
            String msg = "Failed to rename file: " + tmpFile.getAbsolutePath();

            // When input and output are the same file, the original is already deleted, so the
            // temp file is kept out of the cleanup and holds the only reformatted copy.
            if (input.equals(output)) {
               tmpFile = null;
            }

            throw new IOException(msg);
         }
      } catch (Throwable t) {
         IoHelper.closeQuietly(fis);
         IoHelper.closeQuietly(fos);
         FileUtils.deleteFile(tmpFile);
         throw t;
      }

      // On success, fis and fos are already null and the temp file has been renamed to the output.
      IoHelper.closeQuietly(fis);
      IoHelper.closeQuietly(fos);
      FileUtils.deleteFile(tmpFile);
   }

   public String reformat(String xml, String encoding) throws IOException, SAXException, XMLStreamException, ParserConfigurationException {
      // A null encoding uses the platform default charset both to encode the input and to decode
      // the result; the string's own XML declaration is not used to choose it.
      byte[] bytes = (encoding == null) ? xml.getBytes() : xml.getBytes(encoding);
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      reformat(bais, baos);
      bais.close();
      baos.close();
      return (encoding == null) ? baos.toString() : baos.toString(encoding);
   }

   /**
    * Reads the stream twice: first a DOM parse, then reset() and a SAX parse that captures
    * attribute order, which the DOM attribute map is not required to keep.
    */
   public void reformat(InputStream input, OutputStream output) throws IOException, SAXException, ParserConfigurationException, XMLStreamException {
      if (!input.markSupported()) {
         throw new IllegalArgumentException("InputStream must support mark().");
      }

      // Scan source to get element's attribute order.
      input.mark(Integer.MAX_VALUE);
      // A read limit of Integer.MAX_VALUE lets reset() return to the start after the DOM parse has
      // consumed the whole document; the parse's close() is kept from the stream.
      Document document = XmlUtil.parse(new FilterInputStream(input) {
         @Override
         public void close() {
         }
      }, validating);
      input.reset();

      // namespace-prefixes makes xmlns declarations appear among the SAX attributes, so each
      // element's count can match the DOM attribute map that writeElement checks it against.
      XMLReader parser = XMLReaderFactory.createXMLReader();
      parser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
      ElementScanHandler scanHandler = new ElementScanHandler();
      parser.setContentHandler(scanHandler);
      // When validating, the parser keeps its default entity resolution.
      if (!validating) {
         parser.setEntityResolver(scanHandler);
      }
      parser.parse(new InputSource(input));

      // Non-ASCII text normalizes this document only; the instance setting is left as it is.
      writeDocument(document, output, scanHandler.getElements(), normalize || scanHandler.hasNonAscii());
   }

   /**
    * Writes the XML declaration, then each top-level node at depth 0, passing on the newline flag
    * so that non-text nodes each start a new line, and ends with one line separator.
    */
   private void writeDocument(Document document, OutputStream output, Deque<TagAttributes> tagOrderList, boolean normalize) throws IOException, XMLStreamException {
      String enc = document.getXmlEncoding();
      String ver = document.getXmlVersion();

      // Without normalize, a missing encoding or version stays null and is passed to the writer as
      // is.
      if (normalize) {
         if (enc == null) {
            enc = "utf-8";
         }

         if (ver == null) {
            ver = "1.0";
         }
      }

      // Write using streaming XML writer.
      XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
      // The writer encodes with enc, while bytes written straight to output are US-ASCII; both
      // share one stream.
      XMLStreamWriter writer = outputFactory.createXMLStreamWriter(output, enc);
      writer.writeStartDocument(enc, ver);
      NodeList nodeList = document.getChildNodes();
      boolean newline = true;
      int length = nodeList.getLength();

      for (int i = 0; i < length; i++) {
         Node node = nodeList.item(i);
         newline = writeNode(writer, output, node, newline, 0, tagOrderList);
      }
      writer.writeCharacters(lineSeparator);
      writer.writeEndDocument();
      writer.flush();
   }

   /**
    * Three helpers write the same run of spaces to a StringBuilder, the raw stream or the
    * XMLStreamWriter; the raw-stream version is only used after the writer has been flushed.
    */
   private static void appendIndent(StringBuilder buf, int indentLen) {
      for (int i = 0; i < indentLen; i++) {
         buf.append(' ');
      }
   }

   private static void writeIndentBytes(OutputStream output, int indentLen) throws IOException {
      for (int i = 0; i < indentLen; i++) {
         output.write(' ');
      }
   }

   private static void writeIndent(XMLStreamWriter writer, int indentLen) throws XMLStreamException {
      for (int i = 0; i < indentLen; i++) {
         writer.writeCharacters(" ");
      }
   }

   /**
    * Writes one node at the given depth and returns whether the next sibling should start on a new
    * indented line. newline is that flag from the previous sibling. Text nodes ignore it and
    * return true only when their text ends in a blank entry; every other node type returns true.
    */
   private boolean writeNode(XMLStreamWriter writer, OutputStream output, Node node, boolean newline, int depth, Deque<TagAttributes> tagOrderList) throws XMLStreamException, IOException {
      short type = node.getNodeType();

      if (type == Node.TEXT_NODE) {
         String value = node.getNodeValue();
         ArrayList<String> lineList = IoHelper.listLines(new StringReader(value));
         int length = value.length();

         if (length > 0) {
            char ch = value.charAt(length - 1);

            // A trailing line break adds an empty entry, so text ending in a newline returns true
            // and the following node starts on a fresh indented line.
            if (ch == '\r' || ch == '\n') {
               lineList.add("");
            }
         }

         int size = lineList.size();

         // For text that StringUtils.isEmpty accepts, at most one line separator is written, and
         // only when the node spans more than two list entries; the result is always true.
         if (StringUtils.isEmpty(value)) {
            if (size > 2) {
               writer.writeCharacters(lineSeparator);
            }

            return true;
         }

         boolean lastBlank = false;

         // Empty entries are skipped, and each non-empty line after the first entry gets exactly
         // one separator before it, so blank lines inside text disappear; lines keep their own
         // leading spaces.
         for (int i = 0; i < size; i++) {
            String line = lineList.get(i);

            if (StringUtils.isEmpty(line)) {
               lastBlank = true;
               continue;
            }

            if (lastBlank) {
               writer.writeCharacters(lineSeparator);
               lastBlank = false;
            } else if (i > 0) {
               writer.writeCharacters(lineSeparator);
            }

            writer.writeCharacters(line);
         }

         // Return true if last line was blank line.
         return lastBlank;
      } else {
         // The indent is depth * indentSize spaces, for example 8 at depth 2 with the default
         // indent of 4.
         if (newline) {
            writer.writeCharacters(lineSeparator);
            writeIndent(writer, depth * indentSize);
         }

         switch (type) {
         case Node.ATTRIBUTE_NODE:
            throw new IllegalStateException("Should not happen.");

         case Node.CDATA_SECTION_NODE:
            writer.writeCData(node.getNodeValue());
            break;
            
         case Node.COMMENT_NODE:
            writeComment(writer, (Comment) node, depth);
            break;

         case Node.DOCUMENT_FRAGMENT_NODE:
            throw new IllegalStateException("Not supported.");

         case Node.DOCUMENT_NODE:
            throw new IllegalStateException("Should not happen.");
            
         case Node.DOCUMENT_TYPE_NODE:
            DocumentType documentType = (DocumentType) node;
            
            // The DOCTYPE is written as raw bytes so its identifiers can be wrapped; flushing
            // first places it after anything the writer has buffered.
            writer.flush();
            // length tracks the current column; 10 is the length of "<!DOCTYPE ", and 7 below is
            // the length of " PUBLIC" or " SYSTEM".
            int length = 10;
            output.write("<!DOCTYPE ".getBytes("US-ASCII"));
            length += documentType.getName().length();
            output.write(documentType.getName().getBytes("US-ASCII"));
            
            String publicId = documentType.getPublicId();
            String systemId = documentType.getSystemId();
            byte[]    lsBytes = lineSeparator.getBytes("US-ASCII");
            
            if (publicId != null) {
               publicId = '"' + publicId + '"';
               length += 7;
               output.write(" PUBLIC".getBytes("US-ASCII"));
               int idLength = publicId.length();
               
               // For example, name "html" gives 14, and PUBLIC brings it to 21. A quoted public id
               // of 40 characters needs 21 + 40 + 1 = 62, within the default width of 100, so it
               // stays on the line and length becomes 62. Otherwise it moves to a new line
               // indented by indentSize.
               if ((length + idLength + 1) > lineWidth) {
                  output.write(lsBytes);
                  writeIndentBytes(output, indentSize);
                  length = indentSize + idLength;
               } else {
                  output.write(' ');
                  length += idLength + 1;
               }
               
               output.write(publicId.getBytes("US-ASCII"));
            }

            if (systemId != null) {
               String idLine = String.valueOf('"') + systemId + String.valueOf('"');

               if (publicId == null) {
                  length += 7;
                  output.write(" SYSTEM".getBytes("US-ASCII"));
               }

               int idLength = idLine.length();
               
               // The column is not advanced after the system id, since nothing later on the line
               // is checked against the width.
               if ((length + idLength + 1) > lineWidth) {
                  output.write(lsBytes);
                  writeIndentBytes(output, indentSize);
               } else {
                  output.write(' ');
               }
               
               output.write(idLine.getBytes("US-ASCII"));
            }

            // A non-empty internal subset goes in brackets on its own lines, unindented.
            String subset = documentType.getInternalSubset();
            
            if (!StringUtils.isEmpty(subset)) {
               output.write(" [".getBytes("US-ASCII"));
               output.write(lsBytes);
               output.write(subset.getBytes("US-ASCII"));
               output.write(lsBytes);
               output.write(']');
            }
            
            output.write('>');
            output.flush();
            break;

         case Node.ELEMENT_NODE:
            writeElement(writer, output, (Element) node, depth, tagOrderList);
            break;

         case Node.ENTITY_NODE:
            writer.writeEmptyElement(node.getNodeName());
            break;
            
         case Node.ENTITY_REFERENCE_NODE:
            writer.writeEntityRef(node.getNodeName());
            break;
            
         case Node.NOTATION_NODE:
            throw new IllegalStateException("Should not happen.");
            
         case Node.PROCESSING_INSTRUCTION_NODE:
            writer.writeProcessingInstruction(node.getNodeName(), node.getNodeValue());
            break;
            
         default:
            throw new IllegalStateException("Unkown node type: " + type);
         }

         return true;
      }
   }

   /**
    * Writes one element, its attributes with wrapping, and its children at depth + 1. An element
    * with no children, or whose children are all text nodes that StringUtils.isEmpty accepts, is
    * written as an empty element and those children are dropped.
    */
   private void writeElement(XMLStreamWriter writer, OutputStream output, Element element, int depth, Deque<TagAttributes> tagOrderList) throws XMLStreamException, IOException {
      String       tagName   = element.getTagName();
      NodeList     childList = element.getChildNodes();
      int          length    = childList.getLength();
      boolean      emptyTag  = true;

      for (int i = 0; i < length; i++) {
         Node child = childList.item(i);

         if ((child.getNodeType() != Node.TEXT_NODE) || !StringUtils.isEmpty(child.getNodeValue())) {
            emptyTag = false;
            break;
         }
      }

      if (emptyTag) {
         writer.writeEmptyElement(tagName);
      } else {
         writer.writeStartElement(tagName);
      }

      // Write tag name directly into streaming.
      // The writer keeps the start tag open while attributes are added; flushing here lets raw
      // bytes written to output land inside that tag.
      writer.flush();
      NamedNodeMap      atts    = element.getAttributes();
      int               atLen   = atts.getLength();

      if (atLen != 0) {
         byte[]   lsBytes  = lineSeparator.getBytes("US-ASCII");
         // curCol is the column after "<" and the tag name, for example 4 + 4 + 1 = 9 for "bean"
         // at depth 1 with indent 4.
         int      curCol   = depth * indentSize + tagName.length() + 1;
         int      indent;

         // The continuation indent is the tag name length plus one, clamped between minAttrIndent
         // - 1 and maxAttrIndent - 1, past the tag's own indent. With the defaults 4 and 8, "a"
         // gives 3, "bean" gives 5 and "dependency" gives 7. The writer puts a space before each
         // attribute, so a wrapped name starts after column indent + 1, which for "bean" lines up
         // with the first attribute.
         if ((tagName.length() + 1) > (maxAttrIndent - 1)) {
            indent = depth * indentSize + maxAttrIndent - 1;
         } else if ((tagName.length() + 1) < (minAttrIndent - 1)) {
            indent = depth * indentSize + minAttrIndent - 1;
         } else {
            indent = depth * indentSize + tagName.length() + 1;
         }

         boolean anyWrap;
         
         if (attrIndentMode == AttrIndentMode.ALWAYS_WRAP) {
            anyWrap = true;
         } else if (attrIndentMode == AttrIndentMode.NO_WRAP) {
            anyWrap = false;
         } else {
            // Each attribute counts its name, its value, and 4 for the space, equals sign and two
            // quotes; the value length is taken before any escaping by the writer.
            int totalLength = 0;
   
            for (int i = 0; i < atLen; i++) {
               Attr attr = (Attr) atts.item(i);
   
               totalLength += attr.getName().length() + attr.getValue().length() + 4;  // 4 = ''.=""
            }
   
            anyWrap = ((curCol + totalLength) > lineWidth);
         }

         // wrapFirstAttribute applies only when anyWrap is true; it moves the first attribute off
         // the tag line as well.
         if (anyWrap && wrapFirstAttribute) {
            output.write(lsBytes);
            writeIndentBytes(output, indent);
            curCol = indent + 1;
         }

         if (atLen > 1) {
            // Takes the next SAX record. The DOM walk and the SAX scan visit elements with two or
            // more attributes in the same document order, and a name or count mismatch throws
            // IllegalStateException.
            TagAttributes nameOrder = tagOrderList.pollFirst();
            
            if (!tagName.equals(nameOrder.getTagName())) {
               throw new IllegalStateException("Unexpected element: " + nameOrder.getTagName());
            }

            ArrayList<String> attrNames  = nameOrder.getAttributeNames();
   
            if (attrNames.size() != atLen) {
               throw new IllegalStateException("Attribute size: " + tagName + ", " + attrNames.size() + ", need: " + atLen);
            }

            if (!StringUtils.isEmpty(sortAttribute)) {
               // Sorting reorders the recorded list in place; names with the same prefix rank fall
               // back to name order.
               Collections.sort(attrNames, new AttrOrderComparator(sortAttribute));
            }

            for (int i = 0; i < atLen; i++) {
               // Looks up the attribute by the qualified name recorded by SAX.
               Attr attr = (Attr) atts.getNamedItem(attrNames.get(i));
               int  attrLength = attr.getName().length() + attr.getValue().length() + 4;
   
               // An attribute moves to a new line only if it would overflow and the line is not
               // already freshly wrapped, and never in NO_WRAP mode.
               if (attrIndentMode != AttrIndentMode.NO_WRAP && curCol != (indent + 1) && (curCol + attrLength) > lineWidth) {
                  // After the raw indent, the column is indent + 1 because the writer adds a
                  // leading space before the attribute.
                  output.write(lsBytes);
                  writeIndentBytes(output, indent);
                  curCol = indent + 1;
               }
   
               // Raw bytes are flushed before the writer writes the attribute, and the writer is
               // flushed after it, so the two outputs interleave in call order.
               output.flush();
               writer.writeAttribute(attr.getName(), attr.getValue());
               writer.flush();
               curCol += attrLength;
   
               // Adding lineWidth makes the next attribute's overflow test true. So in
               // ALWAYS_WRAP, and in WRAP_ALL_IF_LONG once anyWrap is set, each following
               // attribute starts a new line. For example, with width 100 a column of 20 becomes
               // 120.
               if ((anyWrap && (attrIndentMode == AttrIndentMode.WRAP_ALL_IF_LONG))
                     || (attrIndentMode == AttrIndentMode.ALWAYS_WRAP)) {
                  curCol += lineWidth;
               }
            }

            // Puts the closing ">" or "/>" on its own line after indent + 1 spaces; the writer
            // emits it later, when the next event closes the start tag.
            if (anyWrap && wrapClosingBracket) {
               writer.flush();
               output.write(lsBytes);
               writeIndentBytes(output, indent + 1);
            }
         } else if (atLen == 1) {
            Attr attr = (Attr) atts.item(0);
            writer.writeAttribute(attr.getName(), attr.getValue());
         }
      }

      if (!emptyTag) {
         length = childList.getLength();
         // prevNL starts true so the first non-text child begins on a new indented line.
         boolean prevNL = true;

         for (int i = 0; i < length; i++) {
            Node child = childList.item(i);
            prevNL = writeNode(writer, output, child, prevNL, depth + 1, tagOrderList);
         }

         // The end tag gets its own line at the element's indent only if the last child asked for
         // one; after text not ending in a line break, it follows directly.
         if (prevNL) {
            writer.writeCharacters(lineSeparator);
            writeIndent(writer, depth * indentSize);
         }

         writer.writeEndElement();
      }
   }

   /**
    * Trailing lines that are empty after trim are dropped first. If more than one line remains,
    * each non-blank line is right-trimmed and ended with a separator, consecutive blank entries
    * collapse to one separator, and the depth indent is appended so "-->" lines up with "<!--".
    * Otherwise the original value is written unchanged. For example, entries "" and "  text" at
    * depth 1 with indent 4 give a separator, "  text", a separator and four spaces.
    */
   private void writeComment(XMLStreamWriter writer, Comment comment, int depth) throws XMLStreamException, IOException {
      String                           value = comment.getNodeValue();
      ArrayList<String> lineList = IoHelper.listLines(new StringReader(value));
      StringBuilder buf = new StringBuilder(value.length() + depth * indentSize + 6);
      for (int i = lineList.size() - 1; i >= 0; i--) {
         String str = lineList.get(i);
         if (str.trim().length() != 0) {
            break;
         }
         lineList.remove(i);
      }
      if ((lineList.size() > 1)) {
         boolean prevBlank = false;

         for (String line : lineList) {
            if (StringUtils.isEmpty(line)) {
               if (!prevBlank) {
                  prevBlank = true;
                  buf.append(lineSeparator);
               }
            } else {
               prevBlank = false;
               buf.append(StringUtils.trimRight(line));
               buf.append(lineSeparator);
            }
         }

         appendIndent(buf, depth * indentSize);
      } else {
         buf.append(value);
      }

      writer.writeComment(buf.toString());
   }

   /**
    * Orders names by the list position of their longest matching prefix, puts names matching no
    * prefix last, and breaks ties with String.compareTo. Prefixes are not trimmed, so spaces after
    * commas become part of them. With "id,xmlns,xmlns:", the order is id, xmlns, xmlns:a, then
    * unmatched names alphabetically.
    */
   private static final class AttrOrderComparator implements Serializable, Comparator {

      private static final long serialVersionUID = 1L;
      private String[] prefixes;

      public AttrOrderComparator(String prefixList) {
         prefixes = prefixList.split(",");
      }

      private int findPrefixRank(String name) {
         int rank = Integer.MAX_VALUE;

         for (int i = 0; i < prefixes.length; i++) {
            if (name.startsWith(prefixes[i])) {
               // Among matching prefixes, the longest wins; among equal lengths, the earliest is
               // kept.
               if ((rank == Integer.MAX_VALUE) || (prefixes[i].length() > prefixes[rank].length())) {
                  rank = i;
               }
            }
         }
         return rank;
      }

      public final int compare(Object x, Object y) {
         String attr1 = (String) x;
         String attr2 = (String) y;

         int prefix1 = findPrefixRank(attr1);
         int prefix2 = findPrefixRank(attr2);

         if (prefix1 < prefix2) {
            return -1;
         } else if (prefix1 > prefix2) {
            return 1;
         } else {
            return attr1.compareTo(attr2);
         }
      }
   }
}
