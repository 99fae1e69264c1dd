// Replacement for the absent jp.ac.tokushima_u library: the grade point of one subject result, by the
// standard (4-point, by grade) rule or the old (0-5, by score) rule. Written from its callers.
package jp.ac.tokushima_u.db.logistics.sa;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UReference;

public abstract class GradePoint {
  private static final String S_Name = "科目名";
  private static final String S_Credits = "単位数";
  private static final String S_Grade = "評価";
  private static final String S_Point = "点数";
  /** The reference to the subject, whose record gives the name (NAME) and credits when the result lacks them. */
  private static final String S_Subject = "Subject";
  private static final String S_SubjectName = "NAME";

  private static final Map<UTLFId, UDict> m_subjects = new ConcurrentHashMap<>();

  /** Grades that pass without a grade point (credited or just "passed"); they count no GPA credits. */
  private static final String[] Grades_PassOnly = { "合格", "合", "認定", "認", "P" };

  protected final String name;
  protected final String grade;
  protected final double point;
  protected final double credits;
  protected final boolean successed;
  protected final double gradePoint;

  /** point < 0 when the result has no score. */
  protected GradePoint(UDict result) throws UTLFException {
    UDict subject = result.getNodeObject(S_Name) == null || result.getNodeObject(S_Credits) == null ? subjectOf(result) : null;
    name = result.getText(S_Name, subject == null ? "" : subject.getText(S_SubjectName, ""));
    grade = result.getText(S_Grade, "").trim();
    double p = result.getReal(S_Point, -1.0);
    if (p < 0) p = pointOfGrade(grade);
    point = p;
    boolean passOnly = false;
    for (String g : Grades_PassOnly) if (g.equalsIgnoreCase(grade)) passOnly = true;
    successed = passOnly || (!grade.isEmpty() && pointOfGrade(grade) >= 60) || (grade.isEmpty() && point >= 60);
    credits = passOnly ? 0.0 : result.getReal(S_Credits, subject == null ? 0.0 : subject.getReal(S_Credits, 0.0));
    gradePoint = passOnly ? 0.0 : computeGradePoint();
  }

  /** The record of the result's subject, through the resolver given to Logistics.setUTLFResolver; null if none. */
  private static UDict subjectOf(UDict result) throws UTLFException {
    UReference ur = result.getNodeObject(UReference.class, S_Subject);
    UTLFResolver resolver = Logistics.getUTLFResolver();
    if (ur == null || resolver == null) return null;
    UTLFId id = ur.toUTLFId();
    UDict dict = m_subjects.get(id);
    if (dict == null) {
      UTLF u;
      try {
        u = resolver.resolve(id);
      } catch (IOException ex) {
        throw new UTLFException("Cannot resolve " + id, ex);
      }
      dict = u == null || u.getContentDict() == null ? new UDict() : u.getContentDict();
      m_subjects.put(id, dict);
    }
    return dict;
  }

  /** A representative score of a grade, or -1 for an unknown grade. */
  private static double pointOfGrade(String g) {
    switch (g) {
    case "秀": case "S": case "A+": return 95;
    case "優": case "A": return 85;
    case "良": case "B": return 75;
    case "可": case "C": return 65;
    case "不可": case "D": case "E": case "F": case "×": case "不合格": case "否": return 0;
    default: return -1;
    }
  }

  protected abstract double computeGradePoint();

  public String getName() { return name; }
  /** The score (0-100), or the grade's representative score, or 0 when there is neither. */
  public double getPoint() { return point < 0 ? 0.0 : point; }
  public double getCredits() { return credits; }
  public boolean isSuccessed() { return successed; }
  public double getGradePoint() { return gradePoint; }

  /** 4 (90-100 / 秀), 3 (80- / 優), 2 (70- / 良), 1 (60- / 可), else 0. */
  public static class Standard extends GradePoint {
    Standard(UDict result) throws UTLFException { super(result); }
    public static GradePoint parseResult(UDict result) throws UTLFException { return new Standard(result); }
    protected double computeGradePoint() {
      if (!successed || point < 60) return 0.0;
      if (point >= 90) return 4.0;
      if (point >= 80) return 3.0;
      if (point >= 70) return 2.0;
      return 1.0;
    }
  }

  /** (score - 50) / 10 for a pass, up to 5; 0 for a fail. */
  public static class Oldies extends GradePoint {
    Oldies(UDict result) throws UTLFException { super(result); }
    public static GradePoint parseResult(UDict result) throws UTLFException { return new Oldies(result); }
    protected double computeGradePoint() {
      if (!successed || point < 60) return 0.0;
      return Math.min(5.0, (point - 50.0) / 10.0);
    }
  }
}
