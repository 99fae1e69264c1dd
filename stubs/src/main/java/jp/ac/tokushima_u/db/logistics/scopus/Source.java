// Replacement for the absent jp.ac.tokushima_u library: a Scopus source (serial) id and the paths of its record.
// Written from its callers.
package jp.ac.tokushima_u.db.logistics.scopus;

import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class Source {
  public static final Scopus.SourceIdHandler idHandler = new Scopus.SourceIdHandler();
  public static final UPath Path_NatureIndexed = new UPath("NatureIndexed");
}
