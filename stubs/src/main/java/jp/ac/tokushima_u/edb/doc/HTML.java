// Replacement for the absent jp.ac.tokushima_u library: the HTML engine that prints a document tree
// as HTML, with its HTML-only attributes, styles, tags and raw text. Written from its callers.
package jp.ac.tokushima_u.edb.doc;

import java.util.List;

import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbDoc.Attribute;
import jp.ac.tokushima_u.edb.EdbDoc.Container;
import jp.ac.tokushima_u.edb.EdbDoc.Content;
import jp.ac.tokushima_u.edb.EdbDoc.Element;

public class HTML extends EdbDoc.Engine {
  private static final String DML = "HTML";

  /** An HTML attribute, name="value". */
  public static class Attr extends Attribute {
    public static final Attr Class_contents = new Attr("class", "contents");
    public static final Attr Class_infoBox = new Attr("class", "infoBox");
    public static final Attr Class_cautionBox = new Attr("class", "cautionBox");
    public static final Attr Target_blank = new Attr("target", "_blank");

    public Attr(String name, String value) { super(false, name, value); }

    public static Attr v_id(String v) { return new Attr("id", v); }
    public static Attr v_width(String v) { return new Attr("width", v); }
    public static Attr v_height(String v) { return new Attr("height", v); }
    public static Attr v_type(String v) { return new Attr("type", v); }
    public static Attr v_value(String v) { return new Attr("value", v); }
    public static Attr v_onclick(String v) { return new Attr("onclick", v); }
    public static Attr v_language(String v) { return new Attr("language", v); }
  }

  /** A style property, name:value. */
  public static class Style extends Attribute {
    public static final Style Display_inline = new Style("display", "inline");
    public static final Style Display_block = new Style("display", "block");
    public static final Style Display_none = new Style("display", "none");
    public static final Style Width_p100 = new Style("width", "100%");

    public Style(String name, String value) { super(true, name, value); }
  }

  /** Any HTML element by its tag name; printed by the HTML engine only. */
  public static class Tag extends Container {
    private final String name;

    public Tag(String name, Element... es) {
      super(es);
      this.name = name;
      limitDML(DML);
    }

    public String getName() { return name; }

    @Override
    public Tag add(Element... es) {
      super.add(es);
      return this;
    }
  }

  /** Markup printed by the HTML engine only. */
  public static class RawText extends EdbDoc.RawText {
    public static final RawText NewLine = new RawText("\n");
    public static final RawText Tab = new RawText("\t");

    public RawText(CharSequence text) {
      super(text);
      limitDML(DML);
    }
  }

  @Override
  public String engineGetDML() { return DML; }

  /** Writes head, escaped text and tail. */
  public void engineTextPuts3(CharSequence head, CharSequence text, CharSequence tail) {
    enginePuts(head);
    enginePuts(escape(text));
    enginePuts(tail);
  }

  @Override
  public void enginePutDocumentHeader(CharSequence title) {
    enginePuts("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\" />\n");
    engineTextPuts3("<title>", title, "</title>\n");
    enginePuts("</head>\n<body>\n");
  }

  @Override
  public void enginePutDocumentTrailer() {
    enginePuts("</body>\n</html>\n");
  }

  @Override
  public void engineTableStart(int rows, int cols) { enginePuts("<table>\n"); }

  @Override
  public void engineTableEnd() { enginePuts("</table>\n"); }

  @Override
  public void engineTableBodyStart() { enginePuts("<tbody>\n"); }

  @Override
  public void engineTableBodyEnd() { enginePuts("</tbody>\n"); }

  @Override
  public void enginePrint(Content c) {
    if(!accepts(c)) return;
    String link = c.getLink();
    if(link != null) enginePuts("<a href=\"" + escape(link) + "\"" + attributes(c.getLinkAttributes()) + ">");
    if(c instanceof EdbDoc.RawText) {
      enginePuts(((EdbDoc.RawText)c).getText());
    }
    else if(c instanceof EdbDoc.Text) {
      String a = attributes(c.getAttributes());
      if(!a.isEmpty()) enginePuts("<span" + a + ">");
      putText(c.getPlainText());
      if(!a.isEmpty()) enginePuts("</span>");
    }
    else if(c instanceof Container) {
      putContainer((Container)c);
    }
    if(link != null) enginePuts("</a>");
  }

  private void putContainer(Container c) {
    String a = attributes(c.getAttributes());
    String tag = null;
    String afterOpen = "";
    String afterClose = "";
    switch(c.getType()) {
    case None:
    case Block:
      if(c.getType() == EdbDoc.CT.Block || !a.isEmpty()) tag = "span";
      break;
    case Division: tag = "div"; afterOpen = "\n"; afterClose = "\n"; break;
    case Paragraph: tag = "p"; afterClose = "\n"; break;
    case Heading: tag = "h" + c.getLevel(); afterClose = "\n"; break;
    case Table: tag = "table"; afterOpen = "\n"; afterClose = "\n"; break;
    case TableTitle: tag = "caption"; afterClose = "\n"; break;
    case TableHead: tag = "thead"; afterOpen = "\n"; afterClose = "\n"; break;
    case TableBody: tag = "tbody"; afterOpen = "\n"; afterClose = "\n"; break;
    case TableRow: tag = "tr"; afterOpen = "\n"; afterClose = "\n"; break;
    case TableCell:
      tag = c.isHeaderCell() ? "th" : "td";
      if(c.getRowSpan() > 1) a = " rowspan=\"" + c.getRowSpan() + "\"" + a;
      if(c.getColSpan() > 1) a = " colspan=\"" + c.getColSpan() + "\"" + a;
      afterClose = "\n";
      break;
    case Image:
      enginePuts("<img src=\"" + escape(c.getSource()) + "\" alt=\"\"" + a + " />");
      return;
    case UnorderedList: tag = "ul"; afterOpen = "\n"; afterClose = "\n"; break;
    case ListItem: tag = "li"; afterClose = "\n"; break;
    case DefinitionList: tag = "dl"; afterOpen = "\n"; afterClose = "\n"; break;
    case DefinitionDescription: tag = "dd"; afterClose = "\n"; break;
    default: break;
    }
    if(c instanceof Tag) {
      tag = ((Tag)c).getName();
      if(c.isEmpty() && isVoid(tag)) {
        enginePuts("<" + tag + a + " />");
        return;
      }
    }
    if(tag != null) enginePuts("<" + tag + a + ">" + afterOpen);
    for(Content e : c.getContents()) enginePrint(e);
    if(tag != null) enginePuts("</" + tag + ">" + afterClose);
  }

  private static boolean isVoid(String tag) {
    switch(tag.toLowerCase()) {
    case "br": case "hr": case "img": case "input": case "meta": case "link": case "col": case "wbr":
      return true;
    default:
      return false;
    }
  }

  private void putText(String s) {
    int b = 0;
    for(int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', b)) {
      enginePuts(escape(s.substring(b, i)));
      enginePuts("<br />\n");
      b = i + 1;
    }
    enginePuts(escape(s.substring(b)));
  }

  /** The attributes as HTML: plain ones as name="value", style ones gathered in style="...". */
  private static String attributes(List<Attribute> as) {
    StringBuilder sb = new StringBuilder();
    StringBuilder style = new StringBuilder();
    for(Attribute at : as) {
      if(at instanceof EdbDoc.CellType) continue;
      if(at.isStyle()) {
        if(style.length() > 0) style.append(' ');
        style.append(at.getName()).append(':').append(at.getValue()).append(';');
      }
      else {
        sb.append(' ').append(at.getName()).append("=\"").append(escape(at.getValue())).append('"');
      }
    }
    if(style.length() > 0) sb.append(" style=\"").append(escape(style)).append('"');
    return sb.toString();
  }

  private static String escape(CharSequence s) {
    if(s == null) return "";
    StringBuilder sb = new StringBuilder(s.length());
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch(c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
