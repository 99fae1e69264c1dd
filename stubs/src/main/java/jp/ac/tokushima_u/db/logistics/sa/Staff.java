// Replacement for the absent jp.ac.tokushima_u library: a staff id (by staff number). Written from its callers.
package jp.ac.tokushima_u.db.logistics.sa;

import jp.ac.tokushima_u.db.logistics.SA;

public class Staff {
  public static final SA.StaffCodeHandler idHandler = new SA.StaffCodeHandler("学務/教職員番号", "StaffID=$1");
}
