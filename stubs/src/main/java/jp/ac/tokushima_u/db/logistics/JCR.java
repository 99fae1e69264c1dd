// Replacement for the absent jp.ac.tokushima_u library: the journal-citation-report id kinds (journals, categories;
// their names are URL-encoded in the id). Written from its callers.
package jp.ac.tokushima_u.db.logistics;

public class JCR {
  private static final String SystemId = "JCR.example";

  public static final Logistics.DefaultIdHandler idHandler_Journal
    = new Logistics.DefaultIdHandler("JCR/Journal", SystemId, 1, "Journal=$1", true);
  public static final Logistics.DefaultIdHandler idHandler_Category
    = new Logistics.DefaultIdHandler("JCR/Category", SystemId, 1, "Category=$1", true);
}
