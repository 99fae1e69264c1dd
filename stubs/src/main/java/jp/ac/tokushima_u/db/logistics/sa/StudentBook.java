// Replacement for the absent jp.ac.tokushima_u library: a student book (the record of a student: personal data,
// enrolment, leave and affiliation). Written from its callers.
package jp.ac.tokushima_u.db.logistics.sa;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.logistics.SA;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class StudentBook extends Person {
  public static final SA.StudentBookHandler idHandler = new SA.StudentBookHandler();

  public static final UPath Path_EnterDate = new UPath("入学", "年月日");
  public static final UPath Path_EnterType = new UPath("入学", "区分");
  public static final UPath Path_LeaveDate = new UPath("離籍", "年月日");
  public static final UPath Path_LeaveType = new UPath("離籍", "区分");
  public static final UPath Path_AffiliationLevel1 = new UPath("所属", "FACULTY");
  public static final UPath Path_AffiliationLevel2 = new UPath("所属", "DEPARTMENT");
  public static final UPath Path_AffiliationLevel3 = new UPath("所属", "DIVISION");
  public static final UPath Path_AffiliationLevel4 = new UPath("所属", "DIVISION2");
  public static final UPath Path_Position = new UPath("所属", "学生等区分");
  public static final UPath Path_Regular = new UPath("所属", "正規生");
  public static final UPath Path_Abroad = new UPath("所属", "留学生");

  /** Leave types that mean graduation. */
  public static final Set<String> s_LeaveType_graduation = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
    "卒業", "修了", "卒業(修了)", "早期卒業", "早期卒業・短縮修了")));
  /** Leave types after which the student does not come back: graduation, withdrawal, expulsion, death. */
  public static final Set<String> s_LeaveType_reallyLeave;
  static {
    Set<String> s = new LinkedHashSet<>(s_LeaveType_graduation);
    s.addAll(Arrays.asList("退学", "除籍", "死亡", "懲戒退学", "単位取得退学", "満期退学"));
    s_LeaveType_reallyLeave = Collections.unmodifiableSet(s);
  }
}
