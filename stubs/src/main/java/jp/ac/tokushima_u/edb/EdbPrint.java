// Replacement for the absent jp.ac.tokushima_u library: a printer of documents in a style
// ("STANDARD" or "SPREADSHEET") through the engine of its EdbDoc. Written from its callers.
package jp.ac.tokushima_u.edb;

import jp.ac.tokushima_u.db.media.EdbDocUSS;

public class EdbPrint {
  private final EDB edb;
  private final EdbDoc doc;

  private EdbPrint(EDB edb, EdbDoc doc) {
    this.edb = edb;
    this.doc = doc;
  }

  /** STANDARD prints with the document's engine; SPREADSHEET needs a spreadsheet engine. */
  public static EdbPrint getInstance(EDB edb, String style, EdbDoc doc) {
    switch(style) {
    case "STANDARD":
      break;
    case "SPREADSHEET":
      if(!(doc.getEngine() instanceof EdbDocUSS))
        throw new IllegalArgumentException("SPREADSHEET printing needs a spreadsheet engine");
      break;
    default:
      throw new IllegalArgumentException("unknown print style: " + style);
    }
    return new EdbPrint(edb, doc);
  }

  public EdbDoc getDoc() { return doc; }

  /** The markup the engine writes, for Content.limitDML. */
  public String getDML() { return doc.getEngine().engineGetDML(); }

  public void print(EdbDoc.Content... cs) {
    for(EdbDoc.Content c : cs) {
      if(c != null) doc.getEngine().enginePrint(c);
    }
  }

  public void printStart(CharSequence title) { doc.getEngine().enginePutDocumentHeader(title); }

  public void printEnd() {
    doc.getEngine().enginePutDocumentTrailer();
    doc.getEngine().engineFlush();
  }

  /** Writes markup as it is (a spreadsheet has no place for it). */
  public void puts(CharSequence s) { doc.getEngine().enginePuts(s); }

  public void tableStart(int rows, int cols) { doc.getEngine().engineTableStart(rows, cols); }

  public void tableEnd() { doc.getEngine().engineTableEnd(); }

  public void tableBodyStart() { doc.getEngine().engineTableBodyStart(); }

  public void tableBodyEnd() { doc.getEngine().engineTableBodyEnd(); }
}
