/*
 * Builds and queries a table of dated student state periods, each holding sex, enter and leave
 * data, four affiliation levels and an academic year. For one student number, registState gathers
 * base data from the SA student records, counting merged numbers. It seeds one period per history
 * row and splits or rewrites periods at each transfer change. It then ends each period the day
 * before the next, merges adjacent equal periods and inserts the rows. makeRdbTable rebuilds the
 * whole table by running registState for every student on worker threads, and getSetOfSIDs reads
 * the table back as sets of student numbers.
 */
package unnamed;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.sa.StudentBook;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDate;

class StudentState {
  private static String TN_STATE = "t_student_state";
  /**
   * The table is aliased as sst, and every column below is bound to this table object.
   */
  static PgRDB.Table t_state = new PgRDB.Table(TN_STATE).as("sst");

  static PgRDB.Column C_sid = new PgRDB.Column(t_state, "c_sid");
  static PgRDB.Column C_begin = new PgRDB.Column(t_state, "c_bgn");
  static PgRDB.Column C_end = new PgRDB.Column(t_state, "c_end");
  static PgRDB.Column C_sex = new PgRDB.Column(t_state, "c_sex");
  static PgRDB.Column C_position = new PgRDB.Column(t_state, "c_position");
  static PgRDB.Column C_regular = new PgRDB.Column(t_state, "c_regular");
  static PgRDB.Column C_abroad = new PgRDB.Column(t_state, "c_abroad");
  static PgRDB.Column C_enter = new PgRDB.Column(t_state, "c_enter");
  static PgRDB.Column C_enter_type = new PgRDB.Column(t_state, "c_enter_type");
  static PgRDB.Column C_leave = new PgRDB.Column(t_state, "c_leave");
  static PgRDB.Column C_leave_type = new PgRDB.Column(t_state, "c_leave_type");
  static PgRDB.Column C_faculty = new PgRDB.Column(t_state, "c_faculty");
  static PgRDB.Column C_dept = new PgRDB.Column(t_state, "c_dept");
  static PgRDB.Column C_div = new PgRDB.Column(t_state, "c_div");
  static PgRDB.Column C_div2 = new PgRDB.Column(t_state, "c_div2");
  /**
   * Only the year and the latest flag carry an explicit SQL type; the other columns use
   * PgRDB.Column's default and hold the State strings.
   */
  static PgRDB.Column C_year = new PgRDB.Column(t_state, "c_year", "integer");
  static PgRDB.Column C_latest = new PgRDB.Column(t_state, "c_latest", "boolean");

  /**
   * Creates the table with every column and a non-unique index on each column; makeRdbTable drops
   * the table first and then calls this.
   */
  static void createTable(PgRDB.Cluster<RDB> rdb) throws SQLException {
    rdb.createTable(t_state,
        C_sid, C_begin, C_end,
        C_sex, C_position,
        C_regular, C_abroad,
        C_enter, C_enter_type, C_leave, C_leave_type,
        C_faculty, C_dept, C_div, C_div2,
        C_year, C_latest);
    rdb.createIndex(t_state, C_sid, false);
    rdb.createIndex(t_state, C_sex, false);
    rdb.createIndex(t_state, C_faculty, false);
    rdb.createIndex(t_state, C_dept, false);
    rdb.createIndex(t_state, C_div, false);
    rdb.createIndex(t_state, C_div2, false);
    rdb.createIndex(t_state, C_enter_type, false);
    rdb.createIndex(t_state, C_leave_type, false);
    rdb.createIndex(t_state, C_year, false);
    rdb.createIndex(t_state, C_begin, false);
    rdb.createIndex(t_state, C_end, false);
    rdb.createIndex(t_state, C_enter, false);
    rdb.createIndex(t_state, C_leave, false);
    rdb.createIndex(t_state, C_position, false);
    rdb.createIndex(t_state, C_regular, false);
    rdb.createIndex(t_state, C_abroad, false);
    rdb.createIndex(t_state, C_latest, false);
  }

  /**
   * One period of a student's state. The strings start empty rather than null, so equivalentTo can
   * call equals on them directly, and v_year stays 0 unless a history row sets it.
   */
  class State {
    String v_begin = "";
    String v_end = "";
    String v_sex = "";
    String v_position = "";
    String v_regular = "";
    String v_abroad = "";
    String v_enter = "";
    String v_enter_type = "";
    String v_leave = "";
    String v_leave_type = "";
    String v_faculty = "";
    String v_dept = "";
    String v_div = "";
    String v_div2 = "";
    int v_year;

    /**
     * Copies every field, begin and end included, so a derived period can be edited without
     * changing the period it came from.
     */
    State duplicate() {
      StudentState.State st = new StudentState.State();
      st.v_begin = v_begin;
      st.v_end = v_end;
      st.v_sex = v_sex;
      st.v_position = v_position;
      st.v_regular = v_regular;
      st.v_abroad = v_abroad;
      st.v_enter = v_enter;
      st.v_enter_type = v_enter_type;
      st.v_leave = v_leave;
      st.v_leave_type = v_leave_type;
      st.v_faculty = v_faculty;
      st.v_dept = v_dept;
      st.v_div = v_div;
      st.v_div2 = v_div2;
      st.v_year = v_year;
      return st;
    }

    /**
     * Compares only sex, enter and leave data, the four affiliation levels and the year. Begin,
     * end, position, regular and abroad are ignored, so two periods that differ only there count
     * as equal and are merged by registState.
     */
    boolean equivalentTo(State st) {
      if (!st.v_sex.equals(v_sex)) return false;
      if (!st.v_enter.equals(v_enter)) return false;
      if (!st.v_enter_type.equals(v_enter_type)) return false;
      if (!st.v_leave.equals(v_leave)) return false;
      if (!st.v_leave_type.equals(v_leave_type)) return false;
      if (!st.v_faculty.equals(v_faculty)) return false;
      if (!st.v_dept.equals(v_dept)) return false;
      if (!st.v_div.equals(v_div)) return false;
      if (!st.v_div2.equals(v_div2)) return false;
      if (st.v_year != v_year) return false;
      return true;
    }
  }
  /**
   * Both helpers parse an ISO 8601 date and step one calendar day, returning yyyy-mm-dd text; e.g.
   * yesterday("2021-04-01") gives "2021-03-31" and tomorrow("2020-12-31") gives "2021-01-01".
   */
  private String yesterday(String date) {
    return ChronoUtility.ISO8601toDateTime(date).toLocalDate().minusDays(1).toString();
  }
  private String tomorrow(String date) {
    return ChronoUtility.ISO8601toDateTime(date).toLocalDate().plusDays(1).toString();
  }
  /**
   * Computes every state period for one student number and inserts them. It only inserts, so no
   * rows for sid should exist yet, as after makeRdbTable recreates the table. An error is printed
   * and ends the call, and rows already inserted for this sid stay.
   */
  void registState(PgRDB.Cluster<RDB> rdb, UTLFId sid) {
    try {
      SA.Student rep_student = new SA.Student();

      TreeMap<String, StudentState.State> m_state = new TreeMap<String, StudentState.State>();
      StudentState.State st0 = new StudentState.State();

      // 統合に係る学生番号も考慮し、学生の基本情報を収集します。
      UTLFId earliest_sid = StudentChange.getEarliestSID(rdb, sid);
      UTLFId latest_sid = StudentChange.getLatestSID(rdb, sid);
      // latest tells whether sid is the last number of its merge chain; the same value is written
      // into every row for this sid.
      boolean latest = sid.equals(latest_sid);

      // Enter data comes from the earliest number, and leave data and affiliation from the latest.
      // 0000-00-00 and 9999-99-99 are the defaults when no date is found, and 9999-99-99 is tested
      // below to mean there is no leave date yet.
      st0.v_enter = rep_student.getEnterDate(earliest_sid, "0000-00-00");
      st0.v_enter_type = rep_student.getEnterType(earliest_sid, "");
      st0.v_leave = rep_student.getLeaveDate(latest_sid, "9999-99-99");
      st0.v_leave_type = rep_student.getLeaveType(latest_sid, "");
      st0.v_faculty = rep_student.getText(latest_sid, StudentBook.Path_AffiliationLevel1, st0.v_faculty);
      st0.v_dept = rep_student.getText(latest_sid, StudentBook.Path_AffiliationLevel2, st0.v_dept);
      st0.v_div = rep_student.getText(latest_sid, StudentBook.Path_AffiliationLevel3, st0.v_div);
      st0.v_div2 = rep_student.getText(latest_sid, StudentBook.Path_AffiliationLevel4, st0.v_div2);
      // The base period spans enter to leave; it is stored as-is only when neither history nor
      // change rows produce a period.
      st0.v_begin = st0.v_enter;
      st0.v_end = st0.v_leave;
      st0.v_sex = rep_student.getText(latest_sid, StudentBook.Path_Sex, "");
      st0.v_position = rep_student.getText(latest_sid, StudentBook.Path_Position, "");
      st0.v_regular = rep_student.getText(latest_sid, StudentBook.Path_Regular, "");
      st0.v_abroad = rep_student.getText(latest_sid, StudentBook.Path_Abroad, "");

      // 統合に係る学生番号を確認し、学生情報に矛盾がないかどうかを確認します。
      // 在学期間が重なりあっていないかどうか、
      // 卒業したものが統合されて在学しているかどうか、など。
      Set<UTLFId> s_equiv = StudentChange.getEquivalentSID(rdb, sid);
      // With merged numbers, each equivalent number's dates are compared to the base; the log is
      // printed only when an enter date differs or two known leave dates differ.
      if (s_equiv.size() > 1) {
        StringBuilder sb = new StringBuilder();
        sb.append("("+sid+": "+st0.v_enter+" - "+st0.v_leave+")\n");
        boolean diff = false;
        for (UTLFId id : s_equiv) {
          String enter = rep_student.getEnterDate(id, "0000-00-00");
          String leave = rep_student.getLeaveDate(StudentChange.getLatestSID(rdb, id), "9999-99-99");
          sb.append("("+id+": "+enter+" - "+leave+")\n");
          if (!st0.v_enter.equals(enter)) diff = true;
          // While the base still has no leave date, the first equivalent number in set order that
          // has one supplies both the leave date and its four affiliation levels. Later numbers
          // are then only compared against that date.
          if (st0.v_leave.equals("9999-99-99")) {
            if (!leave.equals("9999-99-99")) {
              st0.v_leave = leave;
              st0.v_faculty = rep_student.getText(id, StudentBook.Path_AffiliationLevel1, st0.v_faculty);
              st0.v_dept = rep_student.getText(id, StudentBook.Path_AffiliationLevel2, st0.v_dept);
              st0.v_div = rep_student.getText(id, StudentBook.Path_AffiliationLevel3, st0.v_div);
              st0.v_div2 = rep_student.getText(id, StudentBook.Path_AffiliationLevel4, st0.v_div2);
            }
          } else {
            if (!leave.equals("9999-99-99")) {
              if (!st0.v_leave.equals(leave)) diff = true;
            }
          }
        }
        if (diff) System.err.println(sb);
      }

      // 学籍にかかる履歴を所在年度情報とともに取得します。
      for (StudentHistory.FValues hi : StudentHistory.select(rdb, new PgRDB.Where(StudentHistory.H_sid.in(s_equiv)))) {
        // Each history row becomes a period copied from the base, starting at the row's date and
        // carrying its year. Its end is provisional and is reset later to the day before the next
        // period.
        StudentState.State st = st0.duplicate();
        st.v_begin = hi.v_date;
        st.v_end = st.v_leave;
        // If TextUtility.textIsValid rejects the leave text, today's date is used as the
        // provisional end.
        if (!TextUtility.textIsValid(st.v_end)) st.v_end = UDate.today().getYMDText();
        st.v_year = hi.v_year;
        // A row dated on the leave date itself is dropped. Rows sharing a date overwrite each
        // other, and the last one read wins, because the map is keyed by begin date.
        if (!st.v_begin.equals(st0.v_leave)) {
          m_state.put(st.v_begin, st);
        }
      }

      // 異動履歴を配置情報とともに取得します。
      for (StudentChange.FValues ch : StudentChange.select(rdb, new PgRDB.Where(StudentChange.C_sid.in(s_equiv)),
          new PgRDB.OrderBy().append(StudentChange.C_begin, false))) {
        StudentState.State st = st0.duplicate();
        boolean fac_chg = ch.kindIsTransFaculty();
        // The flags cascade: a faculty transfer also counts as a department, division and
        // division2 change, a department transfer as a division and division2 change, and so on.
        // This lets the new-value updates below reach every lower level.
        boolean dept_chg = fac_chg || ch.kindIsTransDepartment();
        boolean div_chg = dept_chg || ch.kindIsTransDivision();
        boolean div2_chg = div_chg || ch.kindIsTransDivision2();
        if (fac_chg || dept_chg || div_chg || div2_chg) {
          // A period that already starts on the change date is reused, and its fields are left as
          // they are; only the sweeps below then apply.
          StudentState.State cst = m_state.get(ch.v_begin);
          if (cst == null) {
            cst = st0;
            // Otherwise the new period copies the last period that begins before the change date,
            // found by scanning the ascending map. If none begins earlier, it copies the first
            // period, and with an empty map it copies the base. E.g. with periods from 2019-04-01
            // and 2020-04-01 and a change on 2020-10-01, the 2020-04-01 period is copied.
            if (!m_state.isEmpty()) {
              cst = m_state.get(m_state.firstKey());
              for (StudentState.State state : m_state.values()) {
                if (state.v_begin.compareTo(ch.v_begin) < 0) cst = state;
              }
            }
            cst = cst.duplicate();
            cst.v_begin = ch.v_begin;
            if (fac_chg && TextUtility.textIsValid(ch.v_n_faculty)) cst.v_faculty = ch.v_n_faculty;
            // When the change row is filed under the old number and names a different new number,
            // this period keeps the old value instead of the new one; the same test guards the
            // department and division below.
            if (fac_chg && TextUtility.textIsValid(ch.v_o_faculty) && ch.v_sid.equals(ch.v_o_sid) && TextUtility.textIsValid(ch.v_n_sid) && !ch.v_o_sid.equals(ch.v_n_sid)) {
              cst.v_faculty = ch.v_o_faculty;
            }
            if (dept_chg && TextUtility.textIsValid(ch.v_n_department)) cst.v_dept = ch.v_n_department;
            if (fac_chg && TextUtility.textIsValid(ch.v_o_department) && ch.v_sid.equals(ch.v_o_sid) && TextUtility.textIsValid(ch.v_n_sid) && !ch.v_o_sid.equals(ch.v_n_sid)) {
              cst.v_dept = ch.v_o_department;
            }
            if (div_chg && TextUtility.textIsValid(ch.v_n_division)) cst.v_div = ch.v_n_division;
            if (div2_chg && TextUtility.textIsValid(ch.v_n_division2)) cst.v_div2 = ch.v_n_division2;
            if (dept_chg && TextUtility.textIsValid(ch.v_o_division) && ch.v_sid.equals(ch.v_o_sid) && TextUtility.textIsValid(ch.v_n_sid) && !ch.v_o_sid.equals(ch.v_n_sid)) {
              cst.v_div = ch.v_o_division;
            }
            // Putting the period in the map lets the sweeps below and later change rows see it.
            m_state.put(cst.v_begin, cst);
          }
          // For a faculty transfer, earlier periods take the old affiliation from the faculty
          // level down, overwriting what they copied from the base. Later periods are only checked
          // against the new faculty, and mismatches are printed. A missing old or new value is
          // reported only for rows that isReliable accepts.
          if (fac_chg) { // 転籍
            if (TextUtility.textIsValid(ch.v_o_faculty)) {
              for (StudentState.State state : m_state.values()) {
                if (state.v_begin.compareTo(cst.v_begin) < 0) {
                  state.v_faculty = ch.v_o_faculty;
                  state.v_dept = ch.v_o_department;
                  state.v_div = ch.v_o_division;
                  state.v_div2 = ch.v_o_division2;
                }
              }
            } else {
              if (ch.isReliable()) System.err.println("old facutly is not defined: "+sid+" : "+ch.v_kind);
            }
            if (TextUtility.textIsValid(ch.v_n_faculty)) {
              for (StudentState.State state : m_state.values()) {
                if (state.v_begin.compareTo(cst.v_begin) > 0) {
                  if (!state.v_faculty.equals(ch.v_n_faculty)) {
                    System.err.println("new faculty is mismatched: "+sid+" : "+state.v_faculty+" : "+ch.v_n_faculty+" : "+ch.v_kind);
                  }
                }
              }
            } else {
              if (ch.isReliable()) System.err.println("new facutly is not defined: "+sid+" : "+ch.v_kind);
            }
          } else if (dept_chg) { // 転専攻
            if (TextUtility.textIsValid(ch.v_o_department)) {
              for (StudentState.State state : m_state.values()) {
                if (state.v_begin.compareTo(cst.v_begin) < 0) {
                  state.v_dept = ch.v_o_department;
                  state.v_div = ch.v_o_division;
                  state.v_div2 = ch.v_o_division2;
                }
              }
            } else {
              if (ch.isReliable()) System.err.println("old dept is not defined: "+sid+" : "+ch.v_kind);
            }
            if (TextUtility.textIsValid(ch.v_n_department)) {
              for (StudentState.State state : m_state.values()) {
                if (state.v_begin.compareTo(cst.v_begin) > 0) {
                  if (!state.v_dept.equals(ch.v_n_department)) {
                    System.err.println("new deparment is mismatched: "+sid+" : "+state.v_dept+" : "+ch.v_n_department+" : "+ch.v_kind);
                  }
                }
              }
            } else {
              if (ch.isReliable()) System.err.println("new dept is not defined: "+sid+" : "+ch.v_kind);
            }
          } else if (div_chg) { // 転学科
            if (TextUtility.textIsValid(ch.v_o_division)) {
              for (StudentState.State state : m_state.values()) {
                if (state.v_begin.compareTo(cst.v_begin) < 0) {
                  state.v_div = ch.v_o_division;
                  state.v_div2 = ch.v_o_division2;
                }
              }
            } else {
              if (ch.isReliable() && !dept_chg) System.err.println("old division is not defined: "+sid+" : "+ch.v_kind);
            }
            if (TextUtility.textIsValid(ch.v_n_division)) {
              for (StudentState.State state : m_state.values()) {
                if (state.v_begin.compareTo(cst.v_begin) > 0) {
                  if (!state.v_div.equals(ch.v_n_division)) {
                    System.err.println("new division is mismatched: "+sid+" : "+state.v_div+" : "+ch.v_n_division+" : "+ch.v_kind);
                  }
                }
              }
            } else {
              if (ch.isReliable() && !dept_chg) System.err.println("new division is not defined: "+sid+" : "+ch.v_kind);
            }
          } else if (div2_chg) {
            if (TextUtility.textIsValid(ch.v_o_division2)) {
              for (StudentState.State state : m_state.values()) {
                if (state.v_begin.compareTo(cst.v_begin) < 0) {
                  state.v_div2 = ch.v_o_division2;
                }
              }
            }
            if (TextUtility.textIsValid(ch.v_n_division2)) {
              for (StudentState.State state : m_state.values()) {
                if (state.v_begin.compareTo(cst.v_begin) > 0) {
                  if (!state.v_div2.equals(ch.v_n_division2)) {
                    System.err.println("new division2 is mismatched: "+sid+" : "+state.v_div2+" : "+ch.v_n_division2+" : "+ch.v_kind);
                  }
                }
              }
            } else {
              if (ch.isReliable() && !div_chg) System.err.println("new division2 is not defined: "+sid+" : "+ch.v_kind);
            }
          }
        }
      }

      // 各期間の終了日を、次の期間の開始日の前日に設定します。
      if (m_state.size() > 1) {
        ArrayList<StudentState.State> l_state = new ArrayList<StudentState.State>(m_state.values());
        StudentState.State st = l_state.get(l_state.size()-1);
        for (int idx = l_state.size()-2; idx >= 0; idx--) {
          StudentState.State state = l_state.get(idx);
          if (state.v_begin.compareTo(st.v_begin) == 0) {
            state.v_end = state.v_begin; 
          } else {
            String e = yesterday(st.v_begin);
            if (state.v_begin.compareTo(e) <= 0) state.v_end = e;
          }
          st = state;
        }
      }

      // 重複期間の圧縮をおこないます。
      if (m_state.size() > 1) {
        ArrayList<StudentState.State> l_state = new ArrayList<StudentState.State>(m_state.values());
        StudentState.State st = l_state.get(0);
        for (int idx = 1, size = l_state.size(); idx < size; idx++) {
          StudentState.State st1 = l_state.get(idx);
          // Neighbouring periods merge when the next one starts the day after the current one ends
          // and equivalentTo holds. The current period then takes the next one's end, so a chain
          // of three equal periods becomes one. Entries are removed from the map while the loop
          // walks its own list copy.
          if (st1.v_begin.equals(tomorrow(st.v_end)) && st.equivalentTo(st1)) {
            st.v_end = st1.v_end;
            m_state.remove(st1.v_begin);
          } else {
            st = st1;
          }
        }
      }

      // 状態表をまとめます。
      if (m_state.isEmpty()) m_state.put(st0.v_begin, st0);
      // With no periods at all, the base period is stored alone. One row per period is then
      // inserted in begin order, all under sid, even when the data came from merged numbers.
      for (StudentState.State state : m_state.values()) {
        List<PgRDB.Value> cvs = new ArrayList<PgRDB.Value>();
        cvs.add(C_sid.createValue(sid.toString()));
        cvs.add(C_begin.createValue(state.v_begin));
        cvs.add(C_end.createValue(state.v_end));
        cvs.add(C_sex.createValue(state.v_sex));
        cvs.add(C_position.createValue(state.v_position));
        cvs.add(C_regular.createValue(state.v_regular));
        cvs.add(C_abroad.createValue(state.v_abroad));
        cvs.add(C_enter.createValue(state.v_enter));
        cvs.add(C_enter_type.createValue(state.v_enter_type));
        cvs.add(C_leave.createValue(state.v_leave));
        cvs.add(C_leave_type.createValue(state.v_leave_type));
        cvs.add(C_faculty.createValue(state.v_faculty));
        cvs.add(C_dept.createValue(state.v_dept));
        cvs.add(C_div.createValue(state.v_div));
        cvs.add(C_div2.createValue(state.v_div2));
        cvs.add(C_year.createValue(state.v_year));
        cvs.add(C_latest.createValue(latest));
        rdb.insertInto(t_state, cvs);
      }

    } catch (UTLFException|IOException ex) {
      // Data errors are printed and skip this student; makeRdbTable carries on with the next one.
      System.err.println(ex);
    } catch (SQLException ex) {
      System.err.println(ex);
      RDB.printSQLError(System.err, this.getClass()+".registerState()", ex);
    }
  }

  /**
   * Rebuilds the whole table: it drops and recreates it, lists each distinct student number from
   * SA.Student and hands each number to a worker. prepareEquivalentSID runs before any worker
   * starts, since registState looks up merge chains for every number.
   */
  static void makeRdbTable(Config config, List<String> args) {
    try {
      PgRDB.Cluster<RDB> rdb = config.openRDBCluster();
      rdb.dropTable(t_state);
      createTable(rdb);

      PgRDB.From table = new PgRDB.From(SA.Student.t_student);
      List<String> list = rdb.select1(new PgRDB.Fields(SA.Student.S_sid), table, 
          new PgRDB.GroupBy(SA.Student.S_sid),
          new PgRDB.OrderBy(SA.Student.S_sid)
          );
      StudentChange.prepareEquivalentSID(rdb);

      System.err.println();
      TextProgress tprog = new TextProgress(System.err, 256, 1024, list.size());
      tprog.begin();
      // One StudentState serves every worker, because registState keeps all its data in locals and
      // each worker passes its own RDB cluster from mgr.
      StudentState sstate = new StudentState();
      for (String sid : list) {
        config.startWorker(mgr -> {
          try {
            sstate.registState(mgr.getRDBCluster(), new UTLFId(sid));
          } catch (UTLFException ex) {
            System.err.println(ex);
          }
        }, config);
        // The progress bar counts submitted jobs, not finished ones; waitForWorkers then blocks
        // until all jobs complete, and only after that is the cluster closed.
        tprog.incrementAndGet();
      }
      config.waitForWorkers();
      tprog.end();
      config.closeRDBCluster();
    } catch (SQLException ex) {
      System.err.println(ex);
      RDB.printSQLError(System.err, "StudentState.makeRdbTable()", ex);
    }
  }

  /**
   * Returns the distinct student numbers of rows matching where. With expand, each number's
   * equivalent numbers are added too, so the set can hold numbers that have no rows here. On an
   * error it prints it and returns what was gathered so far.
   */
  static HashSet<UTLFId> getSetOfSIDs(PgRDB.Cluster<RDB> rdb, PgRDB.Where where, boolean expand) {
    HashSet<UTLFId> s_sids = new HashSet<UTLFId>();
    try {
      for (String id : rdb.select1(new PgRDB.Fields(C_sid), new PgRDB.From(t_state), where, new PgRDB.GroupBy(C_sid))) {
        UTLFId sid = new UTLFId(id);
        s_sids.add(sid);
        if (expand) s_sids.addAll(StudentChange.getEquivalentSID(rdb, sid));
      }
    } catch (UTLFException ex) {
      System.err.println(ex);
    } catch (SQLException ex) {
      System.err.println(ex);
      RDB.printSQLError(System.err, "StudentState.getSetOfSIDs()", ex);
    }
    return s_sids;
  }
  /**
   * Narrows where by faculty, department and division sets before delegating. Each set is appended
   * only when it is non-null and non-empty, so null means no filter at that level. The conditions
   * are added to the caller's Where object itself.
   */
  static HashSet<UTLFId> getSetOfSIDs(PgRDB.Cluster<RDB> rdb, PgRDB.Where where,
      Collection<String> s_fac,
      Collection<String> s_dept,
      Collection<String> s_div,
      Collection<String> s_div2,
      boolean expand) {
    if (s_fac != null && !s_fac.isEmpty()) {
      where.append(C_faculty.in(s_fac));
    }
    if (s_dept != null && !s_dept.isEmpty()) {
      where.append(C_dept.in(s_dept));
    }
    if (s_div != null && !s_div.isEmpty()) {
      where.append(C_div.in(s_div));
    }
    if (s_div2 != null && !s_div2.isEmpty()) {
      where.append(C_div2.in(s_div2));
    }
    return getSetOfSIDs(rdb, where, expand);
  }
}
