/*
 * Sends document content to two optional outputs: an HTML printer that writes to a file, and a
 * spreadsheet (USS) printer. It also builds reusable page pieces such as table cells, breaks,
 * notice boxes and collapsible explanation boxes. open creates a printer only for each output file
 * that was named. Content then flows through print, printOpening and printEnding, and close
 * finishes both outputs. Two availability flags act as a mask over the printers; builders for
 * HTML-only pieces return null when HTML output is masked or absent.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML;

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
class EP2 {
  /**
   * Names the four combinations of the HTML and USS availability flags, so the current output
   * selection can be saved and restored.
   */
  enum Mode {
    All,
    HTML_only,
    USS_only,
    None,
  }
  
  private boolean html_available = true;
  private boolean uss_available = true;
  
  /**
   * Works out the previous mode from the flags before changing anything, and returns it so
   * restoreMode can undo the change. The method can only turn outputs off: All, or any other
   * value, leaves both flags unchanged. For example, with both flags on, setMode(HTML_only)
   * returns All and clears uss_available; restoreMode(All) then sets both flags back on.
   */
  Mode setMode(Mode m){
    Mode old;
    if(html_available){
      old = uss_available ? Mode.All : Mode.HTML_only;
    }else{
      old = uss_available ? Mode.USS_only : Mode.None;
    }
    switch(m){
    case HTML_only:
      uss_available = false;
      break;
    case USS_only:
      html_available = false;
      break;
    case None:
      html_available = uss_available = false;
      break;
    default:
      break;
    }
    return old;
  }
  
  void restoreMode(Mode m){
    switch(m){
    case All:
      html_available = uss_available = true;
      break;
    case HTML_only:
      html_available = true;
      uss_available = false;
      break;
    case USS_only:
      html_available = false;
      uss_available = true;
      break;
    case None:
      html_available = uss_available = false;
      break;
    default:
      break;
    }
  }
  
  private EdbPrint html;
  EdbPrint getHTML(){ return html; }
  void setHTML(EdbPrint h){ html = h; }
  private EdbPrint uss;
  EdbPrint getUSS(){ return uss; }
  void setUSS(EdbPrint u){ uss = u; }
  EP2(EdbPrint h, EdbPrint u){ html = h; uss = u; }

  static EdbDoc.Container create_cell(String v){ return EdbDoc.createCell().add(new EdbDoc.Text(v)); }
  /**
   * Numeric cells are right-aligned; the String version uses the default alignment.
   */
  static EdbDoc.Container create_cell(long v){ return EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(v)); }
  static EdbDoc.Container create_cell(double v){ return EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(v)); }

  void puts(CharSequence cs){ print(new EdbDoc.RawText(cs)); }

  static EdbDoc.Container createPageBreak(){
    return new EdbDoc.Container(HTML.RawText.NewLine,
                                new HTML.Tag("p", new HTML.Style("page-break-before", "always")),
                                HTML.RawText.NewLine, HTML.RawText.NewLine, HTML.RawText.NewLine);
  }

  static EdbDoc.Container createLineBreak(){
    return new EdbDoc.Container(HTML.RawText.NewLine, new HTML.Tag("br"), HTML.RawText.NewLine);
  }

  /**
   * Sends the content to each printer whose flag is on and which exists. When both are active the
   * same object goes to both.
   */
  void print(EdbDoc.Content con){
    if(html_available && html != null) html.print(con);
    if(uss_available && uss != null) uss.print(con);
  }

  /**
   * Uses the DML string of the matching engine so that a container renders only in that output.
   */
  static EdbDoc.Container limitHTML(EdbDoc.Container con){ return con.limitDML(dml_HTML); }
  static EdbDoc.Container limitUSS(EdbDoc.Container con){ return con.limitDML(dml_USS); }

  
  ////////////////////////////////////////////////////////////////
  /// BLOCKS
  AtomicInteger block_id = new AtomicInteger();
  /**
   * Starts with the ▶ label. Clicking it calls blockonoff, so the page must also contain the
   * script from createBlockOnOffScript.
   */
  public static EdbDoc.Container createBlockOnOffButton(String id){
    return new HTML.Tag("input",
                        HTML.Attr.v_onclick("blockonoff(this, '"+id+"', '\u25B6', '\u25BC')"),
                        HTML.Attr.v_type("button"), HTML.Attr.v_value("\u25B6"),
                        EdbDoc.TextSize.p80
                        );
  }

  /**
   * Works like createBlockOnOffButton, but switches the label between 説明 and 説明を閉じる.
   */
  public EdbDoc.Container createBlockExplanationOnOffButton(String id){
    return new HTML.Tag("input",
                        HTML.Attr.v_onclick("blockonoff(this, '"+id+"', '説明', '説明を閉じる')"),
                        HTML.Attr.v_type("button"), HTML.Attr.v_value("説明"),
                        EdbDoc.TextSize.p80
                        );
  }

  /**
   * Wraps each line in a script tag between "<!--" and "// -->". Each line gets a leading tab and
   * a trailing newline.
   */
  public static EdbDoc.Container createJavaScript(String... ss){
    HTML.Tag script
      = new HTML.Tag("script",
                     HTML.Attr.v_language("JavaScript"),
                     HTML.Attr.v_type("text/javascript"))
      .add(new HTML.RawText("<!--\n"));
    for(String s: ss){
      script.add(HTML.RawText.Tab, new HTML.RawText(s), HTML.RawText.NewLine);
    }
    return script.add(new HTML.RawText("// -->"));
  }

  static EdbDoc.Container createBlockOnOffScript(){
    // Switches the element between display block and none. The button shows os when the element is
    // closed and cs when it is open. A box that starts with display none opens on the first click.
    String scripts[] = {
      "function blockonoff(b, eid, os, cs) {",
      "\tid = document.getElementById(eid);",
      "\tif(id.style.display == 'block'){",
      "\t\tid.style.display = 'none';",
      "\t\tb.value = os;",
      "\t} else {",
      "\t\tid.style.display = 'block';",
      "\t\tb.value = cs;",
      "\t}",
      "}"
    };
    return createJavaScript(scripts);
  }

  ////////////////////////////////////////////////////////////////
  EP2(File bd, String h, String u, String cs){
    // Both names resolve against base_dir. A null name leaves that file null, so open does not
    // create the matching printer.
    base_dir = bd;
    html_file = h != null ? new File(base_dir, h) : null;
    uss_file = u != null ? new File(base_dir, u) : null;
    css_path = cs;
  }
  
  /**
   * Computed once when the class loads, by creating the two engines just to read their DML
   * strings.
   */
  static String dml_HTML = new Page.MyHTML().engineGetDML();
  static String dml_USS = new EdbDocUSS().engineGetDML();
  
  File base_dir;
  File html_file;
  File html_file_tmp;
  PrintWriter html_pw;
  File uss_file;
  String css_path;
  private File graph_dir;
  
  /**
   * HTML is written to "<name>.tmp" until close runs, so the final file appears only when output
   * is complete. The USS printer has no writer; its content stays in the engine until close saves
   * it. Always returns true.
   */
  boolean open(EDB edb)
        throws IOException
  {
    if(html_file != null){
      html_file_tmp = new File(html_file + ".tmp");
      html_pw = IOUtility.openPrintWriter(html_file_tmp);
      Page.MyHTML myhtml = new Page.MyHTML();
      myhtml.stylesheet = css_path;
      html = EdbPrint.getInstance(edb, "STANDARD",
                                  EdbDoc.getInstance(edb, myhtml, html_pw));
    }
    if(uss_file != null){
      uss = EdbPrint.getInstance(edb, "SPREADSHEET",
                                 EdbDoc.getInstance(edb, new EdbDocUSS()));
    }
    return true;
  }
  
  void close()
        throws IOException
  {
    if(html != null){
      html_pw.close();
      // REPLACE_EXISTING lets a later run overwrite the HTML file an earlier run produced.
      Files.move(html_file_tmp.toPath(), html_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    if(uss != null){
      ((EdbDocUSS)(uss.getDoc().getEngine()))
        .getUSS().saveSpreadSheets(uss_file, 65);
    }
  }
  
  File getGraphDir(){ return graph_dir; }
  
  /**
   * Creates one directory level under base_dir. getGraphDir returns null until this method is
   * called.
   */
  void makeGraphDir(String name){
    graph_dir = new File(base_dir, name);
    graph_dir.mkdir();
  }
  
  /**
   * Builds a bold link to media + ".xlsx", limited to HTML output.
   */
  EdbDoc.Container createLinkToMedias(String media){
    if(html_available && html != null){
      return (new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents))
        .add((new EdbDoc.Text("XLSX version"))
             .linkTo(media+".xlsx", EdbDoc.TextWeight.Bold),
             new EdbDoc.Text(" (for Microsoft Excel)"),
             EdbDoc.RawText.NewLine)
        .limitDML(dml_HTML);
    }
    return null;
  }

  /**
   * On the HTML side, the level-1 heading goes inside a "header" div. USS gets only the start call
   * with the title.
   */
  void printOpening(String title){
    if(html_available && html != null){
      html.printStart(title);
      html.puts("<div id=\"header\">\n");
      html.print(EdbDoc.createHeading(1, title));
      html.puts("</div>\n\n");
    }
    if(uss_available && uss != null){
      uss.printStart(title);
    }
  }

  /**
   * The HTML footer adds a credit line with today's date before printEnd.
   */
  void printEnding(){
    if(html_available && html != null){
      html.puts("<div id=\"footer\">\n");
      html.puts("\t<i>UTLF Working Group. @ " + Page.getPresentDate() + "</i>\n");
      html.puts("</div>\n\n");
      html.printEnd();
    }
    if(uss_available && uss != null){
      uss.printEnd();
    }
  }


  /**
   * Each notice becomes a list item inside an info-box division headed by the bold title.
   */
  EdbDoc.Container createNoticeBox(String title, String notices[]){
    if(html_available && html != null){
      EdbDoc.Container con = new EdbDoc.Container();
      for(String n: notices){
        con.add((new EdbDoc.Text(n)).enclosedBy(EdbDoc.CT.ListItem));
      }
      return (new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_infoBox))
        .add((EdbDoc.createBlock(title, EdbDoc.TextWeight.Bold)),
             con.enclosedBy(EdbDoc.CT.UnorderedList)
             );
    }
    return null;
  }

  /**
   * Each call takes a new id from block_id ("block-1", "block-2", ...), so boxes on one page never
   * share an element id. The box starts hidden with Display_none, and the returned container pairs
   * it with its toggle button.
   */
  EdbDoc.Container createClosableExplanationBox(String title, String exps[]){
    if(html_available && html != null){
      String exid = "block-" + block_id.incrementAndGet();
      EdbDoc.Container con = new EdbDoc.Container();
      for(String ex: exps){
        con.add((new EdbDoc.Text(ex)).enclosedBy(EdbDoc.CT.ListItem));
      }
      con = (new EdbDoc.Container(EdbDoc.CT.Division,
                                  HTML.Attr.v_id(exid),
                                  HTML.Attr.Class_infoBox,
                                  HTML.Style.Display_none,
                                  EdbDoc.TextWeight.Normal,
                                  new HTML.Style("white-space", "normal")))
        .add(EdbDoc.Text.Space,
             (EdbDoc.createBlock(title, EdbDoc.TextWeight.Bold)),
             con.enclosedBy(EdbDoc.CT.UnorderedList)
             );
      return (new EdbDoc.Container())
        .add(createBlockExplanationOnOffButton(exid), con);
    }
    return null;
  }

}
