// Replacement for the absent jp.ac.tokushima_u library: JDK DOM parser/transformer set-up and a
// small element view (name, attributes, child elements, text). Written from its callers.
package jp.ac.tokushima_u.db.common;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLUtility {
  /**
   * A DOM builder; text and CDATA are joined. A validating builder reports DTD errors on stderr; the
   * resolver (may be null) supplies external entities such as DTDs.
   */
  public static DocumentBuilder xmlCreateBuilder(boolean namespaceAware, boolean ignoringComments,
                                                 boolean validating, EntityResolver resolver) {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(namespaceAware);
    factory.setIgnoringComments(ignoringComments);
    factory.setValidating(validating);
    factory.setCoalescing(true);
    try {
      DocumentBuilder builder = factory.newDocumentBuilder();
      if (resolver != null) builder.setEntityResolver(resolver);
      builder.setErrorHandler(new ErrorHandler() {
        public void warning(SAXParseException ex) { System.err.println("XML warning: " + ex.getMessage()); }
        public void error(SAXParseException ex) { System.err.println("XML error: " + ex.getMessage()); }
        public void fatalError(SAXParseException ex) throws SAXException { throw ex; }
      });
      return builder;
    } catch (ParserConfigurationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** An identity transformer writing indented UTF-8. */
  public static Transformer xmlCreateTransformer() {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      return t;
    } catch (TransformerConfigurationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** The document element of the parsed text; null (the error printed) when it cannot be parsed. */
  public static XMLElement xmlParse(DocumentBuilder builder, Reader reader) {
    try {
      return new XMLElement(builder.parse(new InputSource(reader)).getDocumentElement());
    } catch (SAXException | IOException ex) {
      System.err.println("xmlParse: " + ex);
      return null;
    }
  }

  /** An element; iterating it gives its child elements in document order. */
  public static class XMLElement implements Iterable<XMLElement> {
    private final Element element;

    XMLElement(Element element) {
      this.element = element;
    }

    /** The name as written, with its prefix (e.g. "dc:title"). */
    public String name() {
      return element.getTagName();
    }

    /** The attribute value; null when the element has no such attribute. */
    public String attribute(String name) {
      return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The text content, trimmed. */
    public String text() {
      return element.getTextContent().trim();
    }

    /** The first child element of the name, or null. */
    public XMLElement child(String name) {
      for (XMLElement e : this)
        if (name.equals(e.name())) return e;
      return null;
    }

    private List<XMLElement> children() {
      List<XMLElement> list = new ArrayList<>();
      for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element) list.add(new XMLElement((Element)n));
      return list;
    }

    @Override
    public Iterator<XMLElement> iterator() {
      return children().iterator();
    }
  }
}
