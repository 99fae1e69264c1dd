// Replacement for the absent jp.ac.tokushima_u library: a Scopus author id. Written from its callers.
package jp.ac.tokushima_u.db.logistics.scopus;

import jp.ac.tokushima_u.db.logistics.Scopus;

public class Author {
  public static final Scopus.AuthorIdHandler idHandler = new Scopus.AuthorIdHandler();
}
