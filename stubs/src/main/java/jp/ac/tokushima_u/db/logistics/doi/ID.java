// Replacement for the absent jp.ac.tokushima_u library: a DOI. Written from its callers.
package jp.ac.tokushima_u.db.logistics.doi;

import jp.ac.tokushima_u.db.logistics.DOI;

public class ID {
  public static final DOI.IDHandler idHandler = new DOI.IDHandler();
}
