// Replacement for the absent jp.ac.tokushima_u library: a subject id (by subject code). Written from its callers.
package jp.ac.tokushima_u.db.logistics.sa;

import jp.ac.tokushima_u.db.logistics.SA;

public class Subject {
  public static final SA.SubjectIdHandler idHandler = new SA.SubjectIdHandler();
}
