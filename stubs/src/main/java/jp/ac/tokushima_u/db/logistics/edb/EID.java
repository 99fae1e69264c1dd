// Replacement for the absent jp.ac.tokushima_u library: an object id of the education and research database.
// Written from its callers.
package jp.ac.tokushima_u.db.logistics.edb;

import jp.ac.tokushima_u.db.logistics.EDB;

public class EID {
  public static final EDB.EIDHandler idHandler = new EDB.EIDHandler();
}
