// Replacement for the absent jp.ac.tokushima_u library: a staff book (the record of a staff member). Written from its callers.
package jp.ac.tokushima_u.db.logistics.sa;

import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.logistics.SA;

public class StaffBook extends Person {
  public static final SA.StaffBookHandler idHandler = new SA.StaffBookHandler();
}
