// Replacement for the absent jp.ac.tokushima_u library: an engine that prints the tables of a document
// tree onto a spreadsheet (one sheet per table). Written from its callers.
package jp.ac.tokushima_u.db.media;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UNull;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbDoc.CT;
import jp.ac.tokushima_u.edb.EdbDoc.Container;
import jp.ac.tokushima_u.edb.EdbDoc.Content;

public class EdbDocUSS extends EdbDoc.Engine {
  private static final String DML = "USS";

  private final USS uss = new USS();
  private String title;
  private int tables = 0;          // depth of open tables
  private String sheetTitle;       // the title given to the open table
  private USS.USheet sheet;        // made at the first row of the open table
  private boolean hasColumns;
  private boolean inHead;

  public EdbDocUSS() { this("XLSX"); }

  /** The format is the one written to a stream given to the document (only XLSX). */
  public EdbDocUSS(String format) {
    if(!"XLSX".equalsIgnoreCase(format)) throw new IllegalArgumentException("unsupported format: " + format);
  }

  /** The spreadsheets printed so far. */
  public USS getUSS() { return uss; }

  @Override
  public String engineGetDML() { return DML; }

  @Override
  public void enginePutDocumentHeader(CharSequence t) { title = t == null ? null : t.toString(); }

  /** Closes an open table; with a stream, writes the workbook to it. */
  @Override
  public void enginePutDocumentTrailer() {
    while(tables > 0) engineTableEnd();
    if(stream != null) {
      try {
        uss.writeWorkbook(stream, false);
        stream.flush();
      }
      catch(IOException ex) { throw new UncheckedIOException(ex); }
    }
  }

  @Override
  public void engineTableStart(int rows, int cols) {
    if(tables++ > 0) return;
    sheet = null;
    sheetTitle = null;
    hasColumns = false;
    inHead = false;
  }

  @Override
  public void engineTableEnd() {
    if(tables == 0 || --tables > 0) return;
    sheet = null;
    sheetTitle = null;
  }

  @Override
  public void enginePrint(Content c) {
    if(!accepts(c) || !(c instanceof Container)) return;
    Container k = (Container)c;
    switch(k.getType()) {
    case Table:
      engineTableStart(0, 0);
      putContents(k);
      engineTableEnd();
      break;
    case TableTitle:
      if(sheet == null) sheetTitle = text(k);
      break;
    case TableHead:
      boolean h = inHead;
      inHead = true;
      putContents(k);
      inHead = h;
      break;
    case TableRow:
      putRow(k);
      break;
    default:
      putContents(k);
      break;
    }
  }

  private void putContents(Container k) {
    for(Content e : k.getContents()) enginePrint(e);
  }

  private void putRow(Container r) {
    List<Container> cells = new ArrayList<>();
    collectCells(r, cells);
    if(cells.isEmpty()) return;
    if(sheet == null) {
      // A row outside any table makes a table of its own.
      if(tables == 0) engineTableStart(0, 0);
      sheet = uss.createSheet(sheetName());
    }
    // The head's first row names the columns; so does a leading row of header cells.
    boolean names = inHead || sheet.getRowCount() == 0 && allHeaders(cells);
    if(names && !hasColumns) {
      for(Container cell : cells) {
        String name = text(cell);
        sheet.createColumn(name);
        for(int i = 2; i <= cell.getColSpan(); i++) sheet.createColumn(name + "(" + i + ")");
      }
      hasColumns = true;
      return;
    }
    USS.URow row = sheet.createRow();
    for(Container cell : cells) {
      row.addValue(value(cell));
      for(int i = 1; i < cell.getColSpan(); i++) row.addValue(new UNull());
    }
  }

  private static boolean allHeaders(List<Container> cells) {
    for(Container c : cells) {
      if(!c.isHeaderCell()) return false;
    }
    return true;
  }

  /** The cells of a row, looking through the plain groups that hold some of them. */
  private void collectCells(Container k, List<Container> cells) {
    for(Content e : k.getContents()) {
      if(!accepts(e) || !(e instanceof Container)) continue;
      Container c = (Container)e;
      if(c.getType() == CT.TableCell) cells.add(c);
      else collectCells(c, cells);
    }
  }

  /** A cell holding one number is that number; any other cell is its text, or null when blank. */
  private UObject value(Container cell) {
    List<Content> leaves = new ArrayList<>();
    collectLeaves(cell, leaves);
    if(leaves.size() == 1) {
      Content c = leaves.get(0);
      if(c instanceof EdbDoc.IntegerText) return new UInteger(((EdbDoc.IntegerText)c).getValue());
      if(c instanceof EdbDoc.RealText) {
        // The value as shown (rounded to its digits).
        double v = ((EdbDoc.RealText)c).getValue();
        if(!Double.isNaN(v) && !Double.isInfinite(v)) return new UReal(Double.parseDouble(c.getPlainText()));
      }
    }
    String s = text(cell);
    return s.isEmpty() ? new UNull() : new UString(s);
  }

  private void collectLeaves(Content c, List<Content> leaves) {
    if(!accepts(c) || c instanceof EdbDoc.RawText) return;
    if(c instanceof Container) {
      for(Content e : ((Container)c).getContents()) collectLeaves(e, leaves);
    }
    else {
      leaves.add(c);
    }
  }

  /** The text this engine sees in a content (raw markup and other engines' parts left out). */
  private String text(Content c) {
    List<Content> leaves = new ArrayList<>();
    collectLeaves(c, leaves);
    StringBuilder sb = new StringBuilder();
    for(Content e : leaves) sb.append(e.getPlainText());
    return sb.toString().trim();
  }

  /** The table's title, else the document's; the spreadsheet writer makes names unique. */
  private String sheetName() {
    if(sheetTitle != null && !sheetTitle.isEmpty()) return sheetTitle;
    return title != null && !title.isEmpty() ? title : "Sheet";
  }
}
