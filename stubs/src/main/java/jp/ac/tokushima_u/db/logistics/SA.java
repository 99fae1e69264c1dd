// Replacement for the absent jp.ac.tokushima_u library: the student-administration id kinds (students, staff,
// subjects, timetables, lectures, admissions, tests and the student records). Written from its callers.
package jp.ac.tokushima_u.db.logistics;

import jp.ac.tokushima_u.db.logistics.sa.StaffBook;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class SA {
  private static final String SystemId = "SA.db.example";

  /** Ids whose only part is a student number. */
  public static class StudentCodeHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public StudentCodeHandler(String name, String format) { super(name, SystemId, 1, format, false); }
    public String getStudentNumber(UTLFId id) { return getLocalId(id, 1); }
    /** The change-record id of the same student. */
    public Logistics.Id createChangeId(UTLFId id) {
      String sn = getStudentNumber(id);
      return sn == null ? null : idHandler_StudentChange.createId(sn);
    }
  }

  /** Ids whose only part is a staff number. */
  public static class StaffCodeHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public StaffCodeHandler(String name, String format) { super(name, SystemId, 1, format, false); }
    /** The staff-book id of the same staff member. */
    public Logistics.Id createBookId(UTLFId id) {
      String sn = getLocalId(id, 1);
      return sn == null ? null : StaffBook.idHandler.createId(sn);
    }
  }

  public static class SubjectIdHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public SubjectIdHandler() { super("学務/科目", SystemId, 1, "SubjectID=$1", false); }
  }

  public static class StudentBookHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public StudentBookHandler() { super("学務/学籍簿", SystemId, 1, "Form=Book/SID=$1", false); }
  }

  public static class StaffBookHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public StaffBookHandler() { super("学務/教職員簿", SystemId, 1, "Form=Book/StaffID=$1", false); }
  }

  static Logistics.DefaultIdHandler handler(String name, String format) {
    return new Logistics.DefaultIdHandler(name, SystemId, 1, format, false);
  }

  public static final StudentCodeHandler idHandler_StudentChange = new StudentCodeHandler("学務/学籍異動", "Form=Change/SID=$1");
  public static final Logistics.DefaultIdHandler idHandler_StudentHistory = handler("学務/学籍履歴", "Form=History/SID=$1");
  // A student number holds no "/", so the id of one subject's results (Form=Result/SID=$1/Subject=$2) is not this one's.
  public static final Logistics.DefaultIdHandler idHandler_StudentResult
    = new Logistics.DefaultIdHandler("学務/学生/成績", SystemId, 1, "Form=Result/SID=$1", "[^/]+", false);
  public static final Logistics.DefaultIdHandler idHandler_StudentGPA = handler("学務/学生/GPA", "Form=GPA/SID=$1");
  public static final Logistics.DefaultIdHandler idHandler_Timetable = handler("学務/時間割", "TimetableID=$1");
  public static final Logistics.DefaultIdHandler idHandler_Lecture = handler("学務/講義", "LectureID=$1");
  public static final Logistics.DefaultIdHandler idHandler_AdmissionID = handler("学務/入試", "AdmissionID=$1");
  public static final Logistics.DefaultIdHandler idHandler_TOEIC = handler("学務/TOEIC", "TOEIC=$1");
  public static final Logistics.DefaultIdHandler idHandler_TOEFL = handler("学務/TOEFL", "TOEFL=$1");
}
