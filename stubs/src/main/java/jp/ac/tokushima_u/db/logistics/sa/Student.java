// Replacement for the absent jp.ac.tokushima_u library: a student id (by student number). Written from its callers.
package jp.ac.tokushima_u.db.logistics.sa;

import jp.ac.tokushima_u.db.logistics.SA;

public class Student {
  public static final SA.StudentCodeHandler idHandler = new SA.StudentCodeHandler("学務/学籍番号", "SID=$1");
}
