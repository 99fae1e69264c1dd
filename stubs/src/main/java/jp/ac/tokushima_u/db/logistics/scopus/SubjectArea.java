// Replacement for the absent jp.ac.tokushima_u library: a Scopus subject-area id and the paths of its record.
// Written from its callers.
package jp.ac.tokushima_u.db.logistics.scopus;

import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class SubjectArea {
  public static final Scopus.SubjectAreaIdHandler idHandler = new Scopus.SubjectAreaIdHandler();
  public static final UPath Path_ID = new UPath("ID");
  public static final UPath Path_Name = new UPath("Name");
  public static final UPath Path_Code = new UPath("Code");
  public static final UPath Path_Subject = new UPath("Subject");
}
