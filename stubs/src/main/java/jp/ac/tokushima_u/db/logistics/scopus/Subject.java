// Replacement for the absent jp.ac.tokushima_u library: a Scopus subject id and the paths of its record.
// Written from its callers.
package jp.ac.tokushima_u.db.logistics.scopus;

import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class Subject {
  public static final Scopus.SubjectIdHandler idHandler = new Scopus.SubjectIdHandler();
  public static final UPath Path_ID = new UPath("ID");
  public static final UPath Path_Name = new UPath("Name");
  public static final UPath Path_Code = new UPath("Code");
  public static final UPath Path_Abbrev = new UPath("Abbrev");
  public static final UPath Path_Area = new UPath("Area");
}
