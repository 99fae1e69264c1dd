// Replacement for the absent jp.ac.tokushima_u library: a printer of documents in a style
// ("STANDARD" or "SPREADSHEET") through the engine of its EdbDoc. Written from its callers.
package jp.ac.tokushima_u.edb;

public class EdbPrint {
  private final EdbDoc doc;

  private EdbPrint(EdbDoc doc) { this.doc = doc; }

  /** The style (STANDARD, SPREADSHEET) goes with the engine of the document, which does the printing. */
  public static EdbPrint getInstance(EDB edb, String style, EdbDoc doc) { return new EdbPrint(doc); }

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
