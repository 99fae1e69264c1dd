// Replacement for the absent jp.ac.tokushima_u library: an e-Rad researcher id and the paths of its record.
// Written from its callers.
package jp.ac.tokushima_u.db.logistics.erad;

import jp.ac.tokushima_u.db.logistics.ERAD;
import jp.ac.tokushima_u.db.logistics.Person;

public class RID extends Person {
  public static final ERAD.RIDHandler idHandler = new ERAD.RIDHandler();
}
