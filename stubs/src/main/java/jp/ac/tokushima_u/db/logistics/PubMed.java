// Replacement for the absent jp.ac.tokushima_u library: the PubMed article id kind. Written from its callers.
package jp.ac.tokushima_u.db.logistics;

public class PubMed {
  private static final String SystemId = "PubMed.example";

  public static class ArticleIdHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public ArticleIdHandler() { super("PubMed/PMID", SystemId, 1, "PMID=$1", false); }
  }
}
