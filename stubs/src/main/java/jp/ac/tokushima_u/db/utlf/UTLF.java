// Replacement for the absent jp.ac.tokushima_u library: a UTLF document, metadata (id, title, date,
// scope, creator, description, format, replaces, top subject, is-expressed-by) and content (a UDict;
// an array content is held under the dict's null key ""). Its text form is a small XML of its own:
//   <utlf><id>utlf://sys/local</id><title>..</title>...<content><dict><entry key="k"><string>v</string>
//   </entry></dict></content></utlf>
// A stream may hold several documents one after another. Written from its callers.
package jp.ac.tokushima_u.db.utlf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UBoolean;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UFalse;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UKey;
import jp.ac.tokushima_u.db.utlf.content.UNull;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.content.UTrue;

public class UTLF {
  /** write option bits: normalize texts, also keys, texts to one word, keys in sorted order. */
  public static final int NORMALIZE_TEXT = 1, NORMALIZE_KEY = 2, NORMALIZE_ONEWORD = 4, SORT_KEYS = 8;

  private URI id;
  private String title;
  private ZonedDateTime date;
  private String scope;
  private String creator;
  private String description;
  private URI format;
  private URI replaces;
  private URI topSubject;
  private URI isExpressedBy;
  private UDict content;

  public UTLF() {
  }

  /** Reads the document(s) of the stream (see readAll). */
  public UTLF(Reader src) throws UTLFException, IOException {
    load(src);
  }

  public UTLF(File file) throws UTLFException, IOException {
    try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      load(r);
    }
  }

  /**
   * A local directory (system property, or environment variable; default ~/.utlf-web) that stands for
   * the web: a URL other than file: (http://HOST/PATH) is read from DIR/HOST/PATH, never from the network.
   */
  public static final String URL_MIRROR_PROPERTY = "utlf.url.mirror", URL_MIRROR_ENV = "UTLF_URL_MIRROR";

  public UTLF(URL url) throws UTLFException, IOException {
    try (Reader r = new InputStreamReader(openURL(url), StandardCharsets.UTF_8)) {
      load(r);
    }
  }

  private static java.io.InputStream openURL(URL url) throws IOException {
    if ("file".equals(url.getProtocol()))
      return url.openStream();
    String dir = System.getProperty(URL_MIRROR_PROPERTY, System.getenv(URL_MIRROR_ENV));
    if (dir == null || dir.isEmpty())
      dir = new File(System.getProperty("user.home"), ".utlf-web").getPath();
    return new FileInputStream(new File(new File(dir, url.getHost()), url.getPath()));
  }

  private void load(Reader src) throws UTLFException, IOException {
    List<UTLF> l = readAll(src);
    if (l.isEmpty())
      throw new UTLFException("No UTLF document in the stream");
    copyFrom(l.get(0));
    if (l.size() > 1) {
      // Several documents one after another: the first gives the metadata, and the content is the
      // objects of all of them, in order, under the null key.
      UArray all = new UArray();
      for (UTLF u : l)
        for (UObject o : u.getObjectList())
          all.addObject(o);
      setContentArray(all);
    }
  }

  /** Takes u's metadata and content (not copied). */
  void copyFrom(UTLF u) {
    id = u.id;
    title = u.title;
    date = u.date;
    scope = u.scope;
    creator = u.creator;
    description = u.description;
    format = u.format;
    replaces = u.replaces;
    topSubject = u.topSubject;
    isExpressedBy = u.isExpressedBy;
    content = u.content;
  }

  // ---- metadata

  public URI getID() { return id; }
  public void setID(UTLFId u) { id = u == null ? null : u.toURI(); }
  public String getTitle() { return title; }
  public void setTitle(String s) { title = s; }
  public ZonedDateTime getDate() { return date; }
  public void setDate(ZonedDateTime d) {
    // Kept at its offset (not a region) so that it reads back equal from the text form.
    date = d == null ? null : ZonedDateTime.ofInstant(d.toInstant(), d.getOffset()).truncatedTo(ChronoUnit.SECONDS);
  }
  public void setDateNow() { setDate(ZonedDateTime.now()); }
  public String getScope() { return scope; }
  public void setScope(String s) { scope = s; }
  public String getCreator() { return creator; }
  public void setCreator(String s) { creator = s; }
  public String getDescription() { return description; }
  public void setDescription(String s) { description = s; }
  public void setFormat(URI u) { format = u; }
  public void setReplaces(URI u) { replaces = u; }
  public URI getTopSubject() { return topSubject; }
  public void setTopSubject(URI u) { topSubject = u; }
  public URI getIsExpressedBy() { return isExpressedBy; }

  // ---- content

  /** The content dict (null when the document has no content). */
  public UDict getContentDict() {
    return content;
  }

  public void setContentDict(UDict d) throws UTLFException {
    content = d;
  }

  /** An array content: held as the content dict's node object, under the null key. */
  public void setContentArray(UArray a) throws UTLFException {
    content = new UDict();
    content.putObject(UDict.NULL_KEY, a);
  }

  /** A container holds a list of objects (its content dict has only the null key), not one record. */
  public boolean isContainer() {
    return content != null && content.isSingleAndNullKeyed();
  }

  /** The objects of a container, or else the content dict itself as the one object. */
  public List<UObject> getObjectList() throws UTLFException {
    return getObjectList(UObject.class);
  }

  public <T extends UObject> List<T> getObjectList(Class<T> c) throws UTLFException {
    if (content == null)
      return new ArrayList<>();
    if (isContainer())
      return content.getObjectList(c, UDict.NULL_KEY);
    List<T> l = new ArrayList<>();
    if (c.isInstance(content))
      l.add(c.cast(content));
    return l;
  }

  public <T extends UObject> List<T> getNodeObjectList(Class<T> c, String key) throws UTLFException {
    return content == null ? new ArrayList<>() : content.getNodeObjectList(c, key);
  }

  public <T extends UObject> List<T> getNodeObjectList(Class<T> c, UPath path) throws UTLFException {
    return content == null ? new ArrayList<>() : content.getNodeObjectList(c, path);
  }

  /** The objects of class c at path in the content. */
  public <T extends UObject> List<T> getObjectList(Class<T> c, UPath path) throws UTLFException {
    return content == null ? new ArrayList<>() : content.getObjectList(c, path);
  }

  public UTLF duplicate() throws UTLFException {
    UTLF u = new UTLF();
    u.copyFrom(this);
    u.content = content == null ? null : content.duplicate();
    return u;
  }

  /** Same metadata (the date aside) and same content. */
  public boolean equivalentTo(UTLF u) {
    return u != null && Objects.equals(id, u.id) && Objects.equals(title, u.title)
        && Objects.equals(scope, u.scope) && Objects.equals(creator, u.creator)
        && Objects.equals(description, u.description) && Objects.equals(format, u.format)
        && Objects.equals(replaces, u.replaces) && Objects.equals(topSubject, u.topSubject)
        && Objects.equals(isExpressedBy, u.isExpressedBy) && Objects.equals(content, u.content);
  }

  // ---- writing

  public CharSequence getRDF() {
    return getRDF(0);
  }

  private CharSequence getRDF(int opt) {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.1\" encoding=\"UTF-8\"?>\n<utlf>\n");
    meta(sb, "id", id);
    meta(sb, "title", title);
    meta(sb, "date", date == null ? null : date.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    meta(sb, "scope", scope);
    meta(sb, "creator", creator);
    meta(sb, "description", description);
    meta(sb, "format", format);
    meta(sb, "replaces", replaces);
    meta(sb, "topSubject", topSubject);
    meta(sb, "isExpressedBy", isExpressedBy);
    if (content != null) {
      sb.append(" <content>\n");
      writeObject(sb, content, 2, opt);
      sb.append(" </content>\n");
    }
    sb.append("</utlf>\n");
    return sb;
  }

  public void write(Writer dst) throws IOException, UTLFException {
    write(dst, 0);
  }

  /** Writes the text form (opt: NORMALIZE_TEXT, NORMALIZE_KEY, NORMALIZE_ONEWORD, SORT_KEYS) and flushes. */
  public void write(Writer dst, int opt) throws IOException, UTLFException {
    dst.append(getRDF(opt));
    dst.flush();
  }

  public void save(File file) throws IOException, UTLFException {
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null)
      dir.mkdirs();
    try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      write(w);
    }
  }

  private static void meta(StringBuilder sb, String name, Object v) {
    if (v == null)
      return;
    sb.append(' ').append('<').append(name).append('>');
    escape(sb, v.toString(), false);
    sb.append("</").append(name).append(">\n");
  }

  private static String normalizeText(String s, int opt) {
    if ((opt & (NORMALIZE_TEXT | NORMALIZE_ONEWORD)) == 0 || s == null)
      return s;
    s = Normalizer.normalize(s, Normalizer.Form.NFKC).trim();
    return (opt & NORMALIZE_ONEWORD) != 0 ? s.replaceAll("\\s+", "") : s.replaceAll("\\s+", " ");
  }

  private static void writeObject(StringBuilder sb, UObject o, int depth, int opt) {
    indent(sb, depth);
    String tag = tagOf(o);
    sb.append('<').append(tag);
    attr(sb, "basis", o.getBasis());
    attr(sb, "scope", o.getScope());
    if (o instanceof UString && !(o instanceof UReference) && !(o instanceof UKey))
      attr(sb, "seeAlso", ((UString)o).getSeeAlso());
    if (o instanceof UData)
      attr(sb, "type", ((UData)o).getDataType());
    if (o instanceof UDict) {
      UDict d = (UDict)o;
      if (d.isEmpty()) {
        sb.append("/>\n");
        return;
      }
      sb.append(">\n");
      List<String> keys = (opt & SORT_KEYS) != 0 ? d.getSortedKeyList() : d.getKeyList();
      if ((opt & (SORT_KEYS | NORMALIZE_KEY)) == (SORT_KEYS | NORMALIZE_KEY))
        keys.sort(Comparator.comparing(k -> normalizeText(k, opt | NORMALIZE_TEXT)));
      for (String k : keys) {
        indent(sb, depth + 1);
        sb.append("<entry");
        attr(sb, "key", (opt & NORMALIZE_KEY) != 0 ? normalizeText(k, opt | NORMALIZE_TEXT) : k);
        sb.append(">\n");
        writeObject(sb, d.getObject(k), depth + 2, opt);
        indent(sb, depth + 1);
        sb.append("</entry>\n");
      }
    } else if (o instanceof UArray) {
      UArray a = (UArray)o;
      if (a.isEmpty()) {
        sb.append("/>\n");
        return;
      }
      sb.append(">\n");
      for (UObject e : a)
        writeObject(sb, e, depth + 1, opt);
    } else if (o instanceof UBoolean || o instanceof UNull) {
      sb.append("/>\n");
      return;
    } else {
      sb.append('>');
      String text = o instanceof UString && !(o instanceof UReference) ? normalizeText(o.getText(), opt) : o.getText();
      escape(sb, text, false);
      sb.append("</").append(tag).append(">\n");
      return;
    }
    indent(sb, depth);
    sb.append("</").append(tag).append(">\n");
  }

  private static String tagOf(UObject o) {
    if (o instanceof UDict) return "dict";
    if (o instanceof UArray) return "array";
    if (o instanceof UReference) return "reference";
    if (o instanceof UKey) return "key";
    if (o instanceof UString) return "string";
    if (o instanceof UInteger) return "integer";
    if (o instanceof UReal) return "real";
    if (o instanceof UDate) return "date";
    if (o instanceof UTrue) return "true";
    if (o instanceof UFalse) return "false";
    if (o instanceof UNull) return "null";
    if (o instanceof UData) return "data";
    throw new IllegalArgumentException("Unknown UTLF object: " + o.getClass());
  }

  private static void indent(StringBuilder sb, int depth) {
    for (int i = 0; i < depth; i++)
      sb.append(' ');
  }

  private static void attr(StringBuilder sb, String name, Object v) {
    if (v == null)
      return;
    sb.append(' ').append(name).append("=\"");
    escape(sb, v.toString(), true);
    sb.append('"');
  }

  /** XML 1.1 escaping; characters a parser would alter (CR, controls, NEL, LS) go as references. */
  private static void escape(StringBuilder sb, String s, boolean attr) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append(attr ? "&quot;" : "\""); break;
      default:
        if (c == 0 || c == 0xFFFE || c == 0xFFFF)
          break;
        if ((c < 0x20 && (attr || (c != '\t' && c != '\n'))) || (c >= 0x7F && c <= 0x9F) || c == 0x2028)
          sb.append("&#").append((int)c).append(';');
        else
          sb.append(c);
      }
    }
  }

  // ---- reading

  private static final Pattern XML_DECL = Pattern.compile("<\\?xml\\s[^>]*\\?>");

  /** Every document of the stream, in order (documents may follow one another, each with its XML declaration). */
  private static List<UTLF> readAll(Reader src) throws UTLFException, IOException {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[65536];
    for (int n; (n = src.read(buf)) > 0;)
      sb.append(buf, 0, n);
    String text = XML_DECL.matcher(sb).replaceAll("").replace("\uFEFF", "");
    org.w3c.dom.Document doc;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setExpandEntityReferences(false);
      DocumentBuilder b = f.newDocumentBuilder();
      b.setErrorHandler(null);
      doc = b.parse(new InputSource(new StringReader(
          "<?xml version=\"1.1\"?><utlf-stream>" + text + "</utlf-stream>")));
    } catch (ParserConfigurationException | SAXException ex) {
      throw new UTLFException("Illegal UTLF text: " + ex.getMessage(), ex);
    }
    List<UTLF> l = new ArrayList<>();
    for (Element e : children(doc.getDocumentElement())) {
      if (!"utlf".equals(e.getTagName()))
        throw new UTLFException("Illegal UTLF element: " + e.getTagName());
      l.add(readDocument(e));
    }
    return l;
  }

  private static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE)
        l.add((Element)n);
    return l;
  }

  private static URI uri(String s) throws UTLFException {
    try {
      return new URI(s.trim());
    } catch (URISyntaxException ex) {
      throw new UTLFException("Illegal URI: " + s, ex);
    }
  }

  private static UTLF readDocument(Element root) throws UTLFException {
    UTLF u = new UTLF();
    for (Element e : children(root)) {
      String t = e.getTextContent();
      switch (e.getTagName()) {
      case "id": u.id = uri(t); break;
      case "title": u.title = t; break;
      case "date":
        try {
          u.setDate(ZonedDateTime.parse(t.trim(), DateTimeFormatter.ISO_ZONED_DATE_TIME));
        } catch (DateTimeParseException ex) {
          throw new UTLFException("Illegal date: " + t, ex);
        }
        break;
      case "scope": u.scope = t; break;
      case "creator": u.creator = t; break;
      case "description": u.description = t; break;
      case "format": u.format = uri(t); break;
      case "replaces": u.replaces = uri(t); break;
      case "topSubject": u.topSubject = uri(t); break;
      case "isExpressedBy": u.isExpressedBy = uri(t); break;
      case "content": {
        List<Element> c = children(e);
        if (c.size() != 1)
          throw new UTLFException("UTLF content must be one object");
        UObject o = readObject(c.get(0));
        if (o instanceof UDict)
          u.content = (UDict)o;
        else if (o instanceof UArray)
          u.setContentArray((UArray)o);
        else {
          u.content = new UDict();
          u.content.putObject(UDict.NULL_KEY, o);
        }
        break;
      }
      default:
        throw new UTLFException("Unknown UTLF element: " + e.getTagName());
      }
    }
    return u;
  }

  private static UObject readObject(Element e) throws UTLFException {
    String t = e.getTextContent();
    UObject o;
    try {
      switch (e.getTagName()) {
      case "dict": {
        UDict d = new UDict();
        for (Element en : children(e)) {
          List<Element> v = children(en);
          if (!"entry".equals(en.getTagName()) || !en.hasAttribute("key") || v.size() != 1)
            throw new UTLFException("Illegal dict entry");
          d.putObject(en.getAttribute("key"), readObject(v.get(0)));
        }
        o = d;
        break;
      }
      case "array": {
        UArray a = new UArray();
        for (Element c : children(e))
          a.addObject(readObject(c));
        o = a;
        break;
      }
      case "string": {
        UString s = new UString(t);
        if (e.hasAttribute("seeAlso"))
          s.setSeeAlso(uri(e.getAttribute("seeAlso")));
        o = s;
        break;
      }
      case "reference": o = new UReference(t); break;
      case "key": o = new UKey(t); break;
      case "integer": o = new UInteger(t); break;
      case "real": o = new UReal(t); break;
      case "date": o = new UDate(t); break;
      case "true": o = new UTrue(); break;
      case "false": o = new UFalse(); break;
      case "null": o = new UNull(); break;
      case "data": {
        UData d = new UData(Base64.getMimeDecoder().decode(t));
        if (e.hasAttribute("type"))
          d.setDataType(e.getAttribute("type"));
        o = d;
        break;
      }
      default:
        throw new UTLFException("Unknown UTLF object element: " + e.getTagName());
      }
    } catch (IllegalArgumentException ex) {
      throw new UTLFException("Illegal UTLF " + e.getTagName() + ": " + t, ex);
    }
    if (e.hasAttribute("basis"))
      o.setBasis(uri(e.getAttribute("basis")));
    if (e.hasAttribute("scope"))
      o.setScope(e.getAttribute("scope"));
    return o;
  }
}
