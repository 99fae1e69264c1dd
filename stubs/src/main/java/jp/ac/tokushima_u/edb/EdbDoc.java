// Replacement for the absent jp.ac.tokushima_u library: a document tree (containers, tables, texts
// with attributes) bound to a printing engine (HTML, spreadsheet). Written from its callers.
package jp.ac.tokushima_u.edb;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.media.EdbDocUSS;

public class EdbDoc {
  private final Engine engine;

  private EdbDoc(Engine engine, PrintWriter out, OutputStream stream) {
    this.engine = engine;
    engine.bind(out, stream);
  }

  public static EdbDoc getInstance(EDB edb, Engine engine) {
    return new EdbDoc(engine, null, null);
  }

  public static EdbDoc getInstance(EDB edb, Engine engine, PrintWriter out) {
    return new EdbDoc(engine, out, null);
  }

  public static EdbDoc getInstance(EDB edb, Class<? extends Engine> engineClass, PrintWriter out) {
    try {
      Constructor<? extends Engine> c = engineClass.getDeclaredConstructor();
      c.setAccessible(true);
      return new EdbDoc(c.newInstance(), out, null);
    }
    catch(ReflectiveOperationException ex) {
      throw new IllegalArgumentException("cannot create engine " + engineClass.getName(), ex);
    }
  }

  /** A spreadsheet engine writing its workbook in the format ("XLSX") to the stream at the end. */
  public static EdbDoc getInstance(EDB edb, String format, PrintStream out) {
    return new EdbDoc(new EdbDocUSS(format), null, out);
  }

  public Engine getEngine() { return engine; }

  /** A printing engine: walks the tree and writes it in its own markup (DML). */
  public static abstract class Engine {
    protected PrintWriter writer;
    protected OutputStream stream;

    void bind(PrintWriter w, OutputStream s) {
      writer = w;
      stream = s;
    }

    /** The name of the markup this engine writes; content limited to another DML is skipped. */
    public abstract String engineGetDML();

    public void enginePuts(CharSequence s) {
      if(writer != null && s != null) writer.print(s);
    }

    public void enginePutDocumentHeader(CharSequence title) {}

    public void enginePutDocumentTrailer() {}

    public abstract void enginePrint(Content c);

    public void engineTableStart(int rows, int cols) {}

    public void engineTableEnd() {}

    public void engineTableBodyStart() {}

    public void engineTableBodyEnd() {}

    public void engineFlush() {
      if(writer != null) writer.flush();
    }

    /** Whether this engine prints the content (its DML limit, if any, is this engine's). */
    public boolean accepts(Content c) {
      return c != null && (c.dml == null || c.dml.equals(engineGetDML()));
    }
  }

  //////////////////////////////////////////////////////////////// ELEMENTS

  /** What a container takes: contents and attributes. */
  public interface Element {}

  /** An HTML attribute (name="value") or a style property (name:value), or a cell type. */
  public static class Attribute implements Element {
    public static final Attribute NoWrap = new Attribute(true, "white-space", "nowrap");

    private final boolean style;
    private final String name;
    private final String value;

    protected Attribute(boolean style, String name, String value) {
      this.style = style;
      this.name = name;
      this.value = value;
    }

    public boolean isStyle() { return style; }

    public String getName() { return name; }

    public String getValue() { return value; }

    /** Attributes with the same key replace each other in a content. */
    public String getKey() { return (style ? "style:" : "") + name; }
  }

  public static final class TextAlign extends Attribute {
    public static final TextAlign Left = new TextAlign("left");
    public static final TextAlign Center = new TextAlign("center");
    public static final TextAlign Right = new TextAlign("right");

    private TextAlign(String v) { super(true, "text-align", v); }
  }

  public static final class TextSize extends Attribute {
    public static final TextSize p80 = new TextSize(80);
    public static final TextSize p90 = new TextSize(90);
    public static final TextSize p95 = new TextSize(95);

    private TextSize(int percent) { super(true, "font-size", percent + "%"); }
  }

  public static final class TextWeight extends Attribute {
    public static final TextWeight Normal = new TextWeight("normal");
    public static final TextWeight Bold = new TextWeight("bold");

    private TextWeight(String v) { super(true, "font-weight", v); }
  }

  /** Header cells print as th in HTML. */
  public static final class CellType extends Attribute {
    public static final CellType Header = new CellType("header");

    private CellType(String v) { super(false, "celltype", v); }
  }

  public enum ListingType {
    Unordered
  }

  /** Container types. */
  public enum CT {
    None, Division, Block, Paragraph, Heading, Table, TableTitle, TableHead, TableBody, TableRow,
    TableCell, Image, UnorderedList, ListItem, DefinitionList, DefinitionDescription
  }

  //////////////////////////////////////////////////////////////// CONTENTS

  public static abstract class Content implements Element, Cloneable {
    private Map<String, Attribute> attributes = new LinkedHashMap<>();
    private String dml;
    private String link;
    private List<Attribute> linkAttributes = new ArrayList<>();

    /** Attributes go to this content; contents make a group of this and them. */
    public Content add(Element... es) {
      List<Element> rest = new ArrayList<>();
      for(Element e : es) {
        if(e instanceof Attribute) setAttribute((Attribute)e);
        else if(e != null) rest.add(e);
      }
      if(rest.isEmpty()) return this;
      return new Container(this).add(rest.toArray(new Element[0]));
    }

    protected void setAttribute(Attribute a) {
      attributes.put(a.getKey(), a);
    }

    public List<Attribute> getAttributes() { return new ArrayList<>(attributes.values()); }

    public boolean isHeaderCell() { return attributes.get("celltype") == CellType.Header; }

    public Content fgc(String color) { return add(new Attribute(true, "color", color)); }

    public Content bgc(String color) { return add(new Attribute(true, "background-color", color)); }

    /** Makes this content a link; the attributes are the link's. */
    public Content linkTo(CharSequence href, Element... es) {
      link = href.toString();
      for(Element e : es) {
        if(e instanceof Attribute) linkAttributes.add((Attribute)e);
      }
      return this;
    }

    public String getLink() { return link; }

    public List<Attribute> getLinkAttributes() { return Collections.unmodifiableList(linkAttributes); }

    /** Only the engine writing this DML prints the content. */
    public Content limitDML(String dml) {
      this.dml = dml;
      return this;
    }

    public Container enclosedBy(CT ct, Element... es) {
      return new Container(ct, es).add(this);
    }

    public Content duplicate() {
      try {
        Content c = (Content)super.clone();
        c.attributes = new LinkedHashMap<>(attributes);
        c.linkAttributes = new ArrayList<>(linkAttributes);
        return c;
      }
      catch(CloneNotSupportedException ex) {
        throw new IllegalStateException(ex);
      }
    }

    /** The plain text of the content (what a spreadsheet cell holds). */
    public abstract String getPlainText();
  }

  /** Text; a line feed in it is a line break. */
  public static class Text extends Content {
    public static final Text NewLine = new Text("\n");
    public static final Text Space = new Text(" ");

    private final String text;

    public Text(CharSequence text) { this.text = text == null ? "" : text.toString(); }

    @Override
    public String getPlainText() { return text; }

    @Override
    public Text linkTo(CharSequence href, Element... es) { return (Text)super.linkTo(href, es); }

    @Override
    public Text duplicate() { return (Text)super.duplicate(); }
  }

  public static class IntegerText extends Text {
    private final long value;

    public IntegerText(long value) {
      super(Long.toString(value));
      this.value = value;
    }

    public long getValue() { return value; }
  }

  /** A real number, with a fixed number of decimals when digits is given. */
  public static class RealText extends Text {
    private final double value;

    public RealText(double value) { this(-1, value); }

    public RealText(int digits, double value) {
      super(format(digits, value));
      this.value = value;
    }

    public double getValue() { return value; }

    private static String format(int digits, double v) {
      if(Double.isNaN(v) || Double.isInfinite(v)) return Double.toString(v);
      BigDecimal d = new BigDecimal(Double.toString(v));
      if(digits >= 0) return d.setScale(digits, RoundingMode.HALF_UP).toPlainString();
      return d.toPlainString();
    }
  }

  /** Markup written as it is; a spreadsheet ignores it. */
  public static class RawText extends Content {
    public static final RawText NewLine = new RawText("\n");

    private final String text;

    public RawText(CharSequence text) { this.text = text == null ? "" : text.toString(); }

    public String getText() { return text; }

    @Override
    public String getPlainText() { return ""; }
  }

  /** A container of contents, of a type (division, table, row, cell, heading...). */
  public static class Container extends Content {
    private final CT type;
    private int level;
    private int rows = 1;
    private int cols = 1;
    private String source;
    private List<Content> contents = new ArrayList<>();

    public Container(Element... es) { this(CT.None, es); }

    public Container(CT type, Element... es) {
      this.type = type;
      add(es);
    }

    public CT getType() { return type; }

    /** The heading level. */
    public int getLevel() { return level; }

    /** The source of an image. */
    public String getSource() { return source; }

    public int getRowSpan() { return rows; }

    public int getColSpan() { return cols; }

    public List<Content> getContents() { return Collections.unmodifiableList(contents); }

    public boolean isEmpty() { return contents.isEmpty(); }

    @Override
    public Container add(Element... es) {
      for(Element e : es) {
        if(e instanceof Attribute) setAttribute((Attribute)e);
        else if(e != null) contents.add((Content)e);
      }
      return this;
    }

    public Container add(Collection<? extends Element> es) { return add(es.toArray(new Element[0])); }

    /** Adds n copies of the element. */
    public Container repeatAdd(int n, Element e) {
      for(int i = 0; i < n; i++) add(e instanceof Content ? ((Content)e).duplicate() : e);
      return this;
    }

    public Container addText(CharSequence text) { return add(new Text(text)); }

    /** Adds the delimiter unless the container is still empty. */
    public Container delimit(Element delimiter) {
      if(!contents.isEmpty()) add(delimiter);
      return this;
    }

    @Override
    public Container fgc(String color) { return (Container)super.fgc(color); }

    @Override
    public Container bgc(String color) { return (Container)super.bgc(color); }

    @Override
    public Container linkTo(CharSequence href, Element... es) { return (Container)super.linkTo(href, es); }

    @Override
    public Container limitDML(String dml) { return (Container)super.limitDML(dml); }

    @Override
    public Container duplicate() {
      Container c = (Container)super.duplicate();
      c.contents = new ArrayList<>();
      for(Content e : contents) c.contents.add(e.duplicate());
      return c;
    }

    @Override
    public String getPlainText() {
      StringBuilder sb = new StringBuilder();
      for(Content c : contents) sb.append(c.getPlainText());
      return sb.toString();
    }
  }

  //////////////////////////////////////////////////////////////// FACTORIES

  public static final Container BlankCell = createCell();

  /** A group of n copies of the element. */
  public static Container repeat(int n, Element e) { return new Container().repeatAdd(n, e); }

  public static Container createCell(Element... es) { return new Container(CT.TableCell, es); }

  public static Container createCell(CharSequence text, Element... es) {
    return createCell(new Text(text)).add(es);
  }

  public static Container createCell(int rows, int cols, Element... es) {
    Container c = createCell(es);
    c.rows = Math.max(1, rows);
    c.cols = Math.max(1, cols);
    return c;
  }

  public static Container createCell(int rows, int cols, CharSequence text, Element... es) {
    return createCell(rows, cols, new Text(text)).add(es);
  }

  public static Container createHeading(int level, CharSequence title, Element... es) {
    Container c = new Container(CT.Heading, new Text(title)).add(es);
    c.level = Math.min(6, Math.max(1, level));
    return c;
  }

  public static Container createParagraph(Element... es) { return new Container(CT.Paragraph, es); }

  public static Container createParagraph(CharSequence text, Element... es) {
    return createParagraph(new Text(text)).add(es);
  }

  public static Container createBlock(Element... es) { return new Container(CT.Block, es); }

  public static Container createBlock(CharSequence text, Element... es) {
    return createBlock(new Text(text)).add(es);
  }

  public static Container createTable(Element... es) { return new Container(CT.Table, es); }

  /** A table with a title (its caption, or its sheet name in a spreadsheet). */
  public static Container createTable(CharSequence title, Element... es) {
    return createTable(createTableTitle(title)).add(es);
  }

  public static Container createTableTitle(CharSequence title, Element... es) {
    return new Container(CT.TableTitle, new Text(title)).add(es);
  }

  public static Container createTableHead(Element... es) { return new Container(CT.TableHead, es); }

  public static Container createTableBody(Element... es) { return new Container(CT.TableBody, es); }

  public static Container createTableRow(Element... es) { return new Container(CT.TableRow, es); }

  public static Container createImage(CharSequence source, Element... es) {
    Container c = new Container(CT.Image, es);
    c.source = source.toString();
    return c;
  }

  public static Container createListing(ListingType lt, Element... es) {
    return new Container(CT.UnorderedList, es);
  }

  public static Container createDefinitionDescription(Element... es) {
    return new Container(CT.DefinitionDescription, es);
  }
}
