// Replacement for the absent jp.ac.tokushima_u library: an e-Rad researcher id and the paths of its record.
// Written from its callers.
package jp.ac.tokushima_u.db.logistics.erad;

import jp.ac.tokushima_u.db.logistics.ERAD;
import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class RID {
  public static final ERAD.RIDHandler idHandler = new ERAD.RIDHandler();
  public static final UPath Path_NameJa = Person.Path_NameJa;
  public static final UPath Path_NameEn = Person.Path_NameEn;
  public static final UPath Path_NamePr = Person.Path_NamePr;
  public static final UPath Path_Nickname = Person.Path_Nickname;
  public static final UPath Path_Sex = Person.Path_Sex;
  public static final UPath Path_Birthdate = Person.Path_Birthdate;
}
