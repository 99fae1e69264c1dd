// Replacement for the absent jp.ac.tokushima_u library: a PubMed article id. Written from its callers.
package jp.ac.tokushima_u.db.logistics.pubmed;

import jp.ac.tokushima_u.db.logistics.PubMed;

public class PMID {
  public static final PubMed.ArticleIdHandler idHandler = new PubMed.ArticleIdHandler();
}
