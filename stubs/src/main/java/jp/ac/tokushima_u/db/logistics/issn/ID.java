// Replacement for the absent jp.ac.tokushima_u library: an ISSN. Written from its callers.
package jp.ac.tokushima_u.db.logistics.issn;

import jp.ac.tokushima_u.db.logistics.ISSN;

public class ID {
  public static final ISSN.IDHandler idHandler = new ISSN.IDHandler();
}
