// Replacement for the absent jp.ac.tokushima_u library: a user id of the information-technology centre.
// Written from its callers.
package jp.ac.tokushima_u.db.logistics.ait;

import jp.ac.tokushima_u.db.logistics.AIT;

public class UID {
  public static final AIT.UIDHandler idHandler = new AIT.UIDHandler();
}
