// Replacement for the absent jp.ac.tokushima_u library: a personnel id (by personnel number). Written from its callers.
package jp.ac.tokushima_u.db.logistics.pa;

import jp.ac.tokushima_u.db.logistics.PA;

public class Personnel {
  public static final PA.PersonnelCodeHandler idHandler = new PA.PersonnelCodeHandler("人事/職員番号", "PID=$1");
}
