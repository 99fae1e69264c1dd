// Replacement for the absent jp.ac.tokushima_u library: a person's record (the paths of the personal data that
// student, staff and personnel books share). Written from its callers.
package jp.ac.tokushima_u.db.logistics;

import jp.ac.tokushima_u.db.utlf.content.UPath;

public class Person {
  private static final String S_Personal = "個人";
  public static final UPath Path_NameJa = new UPath(S_Personal, "氏名(日)");
  public static final UPath Path_NameEn = new UPath(S_Personal, "氏名(英)");
  public static final UPath Path_NamePr = new UPath(S_Personal, "氏名(読)");
  public static final UPath Path_OldName = new UPath(S_Personal, "旧姓");
  public static final UPath Path_Nickname = new UPath(S_Personal, "通称");
  public static final UPath Path_Sex = new UPath(S_Personal, "性別");
  public static final UPath Path_Birthdate = new UPath(S_Personal, "生年月日");
}
