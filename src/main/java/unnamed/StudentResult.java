/*
 * Turns per-student course result records into student sets and grade statistics. Static queries
 * on a result table return sets of student ids for a subject, timetable or evaluation year. An
 * Accumulator gathers one record at a time through gp_accumulate, keeping counts, credit-weighted
 * grade-point sums and lists of grade points. It saves and reloads these through makeDict and
 * restoreDict. The Counter, Extractor and StatisticsExtractor subclasses each read a single named
 * figure or array from a filled Accumulator, so callers can loop over them uniformly.
 */
package unnamed;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.sa.GradePoint;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;

class StudentResult extends LRep.UTLFIdHandlerTemplate_Local {
  static final String PATH = "SA/result";
  static final int DIRP_length = 1;
  StudentResult() {
    super(jp.ac.tokushima_u.db.logistics.SA.idHandler_StudentResult,PATH,DIRP_length,false);
  }
  /**
   * Table aliased "r"; the columns below are bound to it, so every query in this class selects
   * from and filters on this one table.
   */
  static PgRDB.Table t_result = new PgRDB.Table("t_sa_resultrec").as("r");
  static PgRDB.Column C_sid = new PgRDB.Column(t_result,"student");
  static PgRDB.Column C_code = new PgRDB.Column(t_result,"student_code");
  static PgRDB.Column C_subject = new PgRDB.Column(t_result,"subject");
  static PgRDB.Column C_timetable = new PgRDB.Column(t_result,"tt_code");
  static PgRDB.Column C_eval_year = new PgRDB.Column(t_result,"eva_year");

  /**
   * Only the three literal codes "1", "3" and "5" count as available; null or any other text gives
   * false, since equals is called on the literal.
   */
  static boolean isAvailableStatus(String status) {
    return "1".equals(status) || "3".equals(status) || "5".equals(status);
  }
  static boolean isAvailableStatus(UDict dict) {
    // A missing "現況" entry falls back to the empty string, which is not an accepted code, so such
    // a dictionary is reported unavailable.
    return isAvailableStatus(dict.getText("現況",""));
  }

  /**
   * Each selected student column value becomes a UTLFId; the HashSet drops repeats when one
   * student has several rows for the same subject and timetable, and leaves the order unspecified.
   */
  static Set<UTLFId> retrieveStudents(PgRDB.Cluster<RDB> rdb, UReference subject, UReference timetable) throws UTLFException,SQLException {
    Set<UTLFId> s_students = new HashSet<>();
    for (String sid : rdb.select1(new PgRDB.Fields(C_sid),new PgRDB.From(t_result),new PgRDB.Where(C_subject.eq(subject.getText()),C_timetable.eq(timetable.getText())))) {
      s_students.add(new UTLFId(sid));
    }
    return s_students;
  }
  /**
   * Same as the two-reference query, with the evaluation year as a third equality condition on the
   * same table.
   */
  static Set<UTLFId> retrieveStudents(PgRDB.Cluster<RDB> rdb, UReference subject, UReference timetable, int year) throws UTLFException,SQLException {
    Set<UTLFId> s_students = new HashSet<>();
    for (String sid : rdb.select1(new PgRDB.Fields(C_sid),new PgRDB.From(t_result),new PgRDB.Where(C_subject.eq(subject.getText()),C_timetable.eq(timetable.getText()),C_eval_year.eq(year)))) {
      s_students.add(new UTLFId(sid));
    }
    return s_students;
  }
  /**
   * Takes the subject as a UTLFId (matched by its toString) rather than a reference, and collects
   * into a TreeSet, so the returned ids are in their natural sorted order.
   */
  static Set<UTLFId> retrieveStudentsBySubjectAndEYear(PgRDB.Cluster<RDB> rdb, UTLFId subject, int year) throws UTLFException,SQLException {
    Set<UTLFId> s_students = new TreeSet<>();
    for (String sid : rdb.select1(new PgRDB.Fields(C_sid),new PgRDB.From(t_result),new PgRDB.Where(C_subject.eq(subject.toString()),C_eval_year.eq(year)))) {
      s_students.add(new UTLFId(sid));
    }
    return s_students;
  }
  
  /**
   * Id handler whose template carries two placeholders, $1 for the student and $2 for the subject;
   * the count 2 passed to the constructor matches them.
   */
  static private class id_StudentSubject extends jp.ac.tokushima_u.db.logistics.Logistics.DefaultIdHandler implements Serializable {
    public id_StudentSubject() {
      super("学務/学生/科目/成績","SA.db.example",2,
            "Form=Result/SID=$1/Subject=$2",
            false);
    }
  }
  
  static class StudentSubject extends LRep.UTLFIdHandlerTemplate_Local {
    static final String PATH = "SA/result-student-subject";
    static final int DIRP_length = 1;
    StudentSubject() {
      super(new id_StudentSubject(),PATH,DIRP_length,false);
    }
    /**
     * Wraps the two parts in an array in placeholder order, so std fills $1 and sub fills $2;
     * swapping the arguments yields a different id.
     */
    UTLFId createId(String std, String sub) {
      return createId(new String[] {std,sub});
    }
  }
  
  /**
   * Single-placeholder variant of the handler above, with $1 filled by the subject.
   */
  static private class id_Subject extends jp.ac.tokushima_u.db.logistics.Logistics.DefaultIdHandler implements Serializable {
    public id_Subject() {
      super("学務/科目/成績","SA.db.example",1,
            "Form=Result/Subject=$1",
            false);
    }
  }
       
  static class Subject extends LRep.UTLFIdHandlerTemplate_Local {
    static final String PATH = "SA/result-subject";
    static final int DIRP_length = 1;
    Subject() {
      super(new id_Subject(),PATH,DIRP_length,false);
    }
  }
  
  /**
   * Running totals for a group of result records. Fields without the s_ prefix cover every record,
   * while s_ fields and l_s_gp_old cover successful records only.
   */
  static class Accumulator {
      int regists = 0;
      private int success = 0;;
      private int failure = 0;
      private double points = 0.0;
      private double gp_std = 0.0;
      private double gp_old = 0.0;
      double gp_credits = 0.0;
    
      private double s_gp_std = 0.0;
      private double s_gp_old = 0.0;
      double s_gp_credits = 0.0;
    
      private ArrayList<Double> l_gp_old = new ArrayList<>();
      private ArrayList<Double> l_s_gp_old = new ArrayList<>();

      /**
       * Counts every call as one registration and appends the old-scale grade point to l_gp_old
       * whatever the credits. The weighted sums and the success list only grow when the standard
       * record has positive credits. Example: standard GP 4 at 2 credits, then GP 2 at 1 credit,
       * gives gp_std 10 and gp_credits 3. Only this method locks the instance.
       */
      synchronized void gp_accumulate(UDict dict, GradePoint rgp_std, GradePoint rgp_old) {
        regists += 1;
        if (rgp_std.isSuccessed()) {
          success += 1;
        } else {
            failure += 1;
        }
          
        l_gp_old.add(rgp_old.getGradePoint());
          
        if (rgp_std.getCredits() > 0) {
          gp_credits += rgp_std.getCredits();
          points += rgp_std.getPoint();
          gp_std += rgp_std.getGradePoint() * rgp_std.getCredits();
          gp_old += rgp_old.getGradePoint() * rgp_old.getCredits();
          if (rgp_std.isSuccessed()) {
            s_gp_credits += rgp_std.getCredits();
            s_gp_std += rgp_std.getGradePoint() * rgp_std.getCredits();
            s_gp_old += rgp_old.getGradePoint() * rgp_old.getCredits();
              
            l_s_gp_old.add(rgp_old.getGradePoint());
          }
        }
      }

      /**
       * Plain mean of the list; -1.0 marks an empty list. Example: 2, 3 and 4 average to 3.0.
       */
      private double gp_average(List<Double> l_gp) {
          if (l_gp.isEmpty()) {
              return - 1.0;
          } else {
              double sum = 0.0;
              for (double gp : l_gp) {
                  sum += gp;
              }
              return sum / l_gp.size();
          }
      }
      /**
       * Population deviation, dividing by the count rather than count minus one. Example: 2 and 4
       * have mean 3, squared deviations summing to 2, giving sqrt(1) = 1. An empty list returns
       * -1.0.
       */
      private double gp_standard_deviation(List<Double> l_gp) {
          if (l_gp.isEmpty()) {
              return - 1.0;
          } else {
              double ave = gp_average(l_gp);
              double sum2 = 0.0;
              for (double gp : l_gp) {
                  sum2 += (gp - ave)*(gp - ave);
              }
              return Math.sqrt(sum2 / l_gp.size());
          }
      }
      // For an even count the upper of the two middle values is returned.
      double gp_median(List<Double> l_gp) {
          if (l_gp.isEmpty()) {
              return - 1.0;
          } else {
            int size = l_gp.size();
            double median;
            if (size < 2) {
              median = l_gp.get(0);
            }
            // Sorts a copy, so the accumulator's own list keeps insertion order. Example: 1, 3, 2,
            // 4 sorts to 1, 2, 3, 4, and index 4/2 = 2 gives 3.
            Double[] list = l_gp.toArray(new Double[0]);
            Arrays.sort(list);
            return list[size / 2];
          }
      }
      /**
       * Tests each old-scale grade point with the supplied predicate and returns how many pass.
       * The list is the same whether or not the record succeeded.
       */
      int gp_count(CountGP count) {
          int cnt = 0;
          for (double gp : l_gp_old) {
              if (count.tobeCount(gp)) {
                  cnt += 1;
              }
          }
          return cnt;
      }
      double getAverage() {
          return gp_average(l_gp_old);
      }
      double getStandardDeviation() {
          return gp_standard_deviation(l_gp_old);
      }
      double getMedian() {
          return gp_median(l_gp_old);
      }
      double getSuccessAverage() {
          return gp_average(l_s_gp_old);
      }
      double getSuccessStandardDeviation() {
          return gp_standard_deviation(l_s_gp_old);
      }
      double getSuccessMedian() {
          return gp_median(l_s_gp_old);
      }
      // Grade points (0..5) are rounded to the nearest step; values above the range fall into the last bin.
      private double[] gp_ProbabilityDensity(List<Double> l_gp, double step) {
          // Bin count covers 0 to 5 inclusive. Example: step 0.5 gives (int)(10 + 1) = 11 bins,
          // and a grade point of 3.3 maps to (int)(6.6 + 0.5) = 7, the 3.5 bin.
          int steps = (int) (5.0/step + 1.0);
          double[] densities = new double[steps];
          Arrays.fill(densities, 0.0);
          for (double gp : l_gp) {
              int v = (int) (gp / step + 0.5);
              // Only values low enough that the rounded index turns negative are dropped. They
              // still count in size below, so the densities then sum to less than 1.
              if (v < 0) {
                continue;
              }
              if (v >= steps) {
                  v = steps - 1;
              }
              densities[v] += 1.0;
          }
          int size = l_gp.size();
          // The size > 0 guard leaves an empty list as all zeros instead of dividing by zero.
          for (int i = 0; size > 0 && i < steps; i++) {
              densities[i] /= size;
          }
          return densities;
      }
      double[] makeProbabilityDensity(double step) {
          return gp_ProbabilityDensity(l_gp_old,step);
      }
      double[] makeSuccessProbabilityDensity(double step) {
          return gp_ProbabilityDensity(l_s_gp_old,step);
      }
      /**
       * This accumulates in place on the freshly built density array. When the list is not empty
       * and no value was skipped, the last entry reaches 1, within rounding.
       */
      private double[] gp_CumulativeDistribution(List<Double> l_gp, double step) {
          double[] cd = gp_ProbabilityDensity(l_gp,step);
          int len = cd.length;
          for (int i = 1; i < len; i++) {
              cd[i] += cd[i - 1];
          }
          return cd;
      }
      double[] makeCumulativeDistribution(double step) {
          return gp_CumulativeDistribution(l_gp_old,step);
      }
      double[] makeSuccessCumulativeDistribution(double step) {
          return gp_CumulativeDistribution(l_s_gp_old,step);
      }
      
      /**
       * Writes counts, credit totals and both grade-point lists. The weighted GP sums are written
       * only when their credit total is positive, and restoreDict reads them under the same
       * condition.
       */
      public UDict makeDict() {
          final UDict dict = new UDict();
          dict.putNodeObject(new UPath("履修数"), new UInteger(regists));
          dict.putNodeObject(new UPath("合格"), new UInteger(success));
          dict.putNodeObject(new UPath("不合格"), new UInteger(failure));
          dict.putNodeObject(new UPath("ポイント"), new UReal(points));
          dict.putNodeObject(new UPath("単位数"), new UReal(gp_credits));
          if (gp_credits > 0.0) {
              dict.putNodeObject(new UPath("GP", "標準"), new UReal(gp_std));
              dict.putNodeObject(new UPath("GP", "旧"), new UReal(gp_old));
          }
          dict.putNodeObject(new UPath("単位数(合)"), new UReal(s_gp_credits));
          if (s_gp_credits > 0.0) {
              dict.putNodeObject(new UPath("GP(合)", "標準"), new UReal(s_gp_std));
              dict.putNodeObject(new UPath("GP(合)", "旧"), new UReal(s_gp_old));
          }
          for (double gp : l_gp_old) {
              // Entries are added under one path, so each list is stored in its accumulation
              // order.
              dict.addNodeObject(new UPath("GP", "旧", "List"), new UReal(gp), false);
          }
          for (double gp : l_s_gp_old) {
              dict.addNodeObject(new UPath("GP(合)", "旧", "List"), new UReal(gp), false);
          }
          return dict;
      }
      
      /**
       * Reads back the keys written by makeDict, with 0 for absent scalars. The lists are appended
       * to, not replaced, so call this on a fresh Accumulator. If reading fails, the exception is
       * printed and the fields set before the failure keep their new values.
       */
      public void restoreDict(UDict dict) {
          try {
              this.regists = (int) dict.getInteger(new UPath("履修数"), 0);
              this.success = (int) dict.getInteger(new UPath("合格"), 0);
              this.failure = (int) dict.getInteger(new UPath("不合格"), 0);
              this.points = dict.getReal(new UPath("ポイント"), 0);
              this.gp_credits = dict.getReal(new UPath("単位数"), 0);
              if (gp_credits > 0.0) {
                  this.gp_std = dict.getReal(new UPath("GP", "標準"), 0);
                  this.gp_old = dict.getReal(new UPath("GP", "旧"), 0);
              }
              this.s_gp_credits = dict.getReal(new UPath("単位数(合)"), 0);
              if (s_gp_credits > 0.0) {
                  this.s_gp_std = dict.getReal(new UPath("GP(合)", "標準"), 0);
                  this.s_gp_old = dict.getReal(new UPath("GP(合)", "旧"), 0);
              }
              for (UReal gp : dict.getNodeObjectList(UReal.class, new UPath("GP", "旧", "List"))) {
                  l_gp_old.add(gp.getReal());
              }
              for (UReal gp : dict.getNodeObjectList(UReal.class, new UPath("GP(合)", "旧", "List"))) {
                  l_s_gp_old.add(gp.getReal());
              }
          } catch (UTLFException ex) {
              System.err.println(ex);
          }
      }
      
      
  }
  /**
   * Pairs a display name with one scalar read from an Accumulator, so callers can loop over a list
   * of extractors.
   */
  abstract static class Extractor {
    abstract String getName();
    abstract double extract(Accumulator acc);
  }
  /**
   * Integer counterpart of Extractor, used for figures that are counts.
   */
  abstract static class Counter {
    abstract String getName();
    abstract int count(Accumulator acc);
  }
  
  static class Counter_Registers extends Counter {
    @Override
    String getName() {
      return "履修数";
    }
    @Override
    int count(Accumulator acc) {
      return acc.regists;
    }
  }
  
  static class Counter_Successes extends Counter {
    @Override
    String getName() {
      return "合格の成績数";
    }
    @Override
    int count(Accumulator acc) {
      return acc.success;
    }
  }
  
  static class Counter_Failures extends Counter {
    @Override
    String getName() {
      return "不合格の成績数";
    }
    @Override
    int count(Accumulator acc) {
      return acc.failure;
    }
  }
  
  static class Extractor_Registers extends Extractor {
    @Override
    String getName() {
      return "履修数";
    }
    @Override
    double extract(Accumulator acc) {
      return acc.regists;
    }
  }

  static class Extractor_Successes extends Extractor {
    @Override
    String getName() {
      return "合格数";
    }
    @Override
    double extract(Accumulator acc) {
      return acc.success;
    }
  }

  static class Extractor_SuccessRatio extends Extractor {
    @Override
    String getName() {
      return "合格率";
    }
    @Override
    double extract(Accumulator acc) {
      // No registrations gives 0.0 rather than dividing by zero. Example: 3 successes in 4
      // registrations gives 0.75.
      if (acc.regists > 0) {
        return acc.success / (double)acc.regists;
      } else {
        return 0.0;
      }
    }
  }

  static class Counter_GP_Std extends Counter {
    int gp_max;
    int gp_min;
    /**
     * Counts grade points in [gp, gp + 1). For gp 4 the upper bound becomes 6, so 4.x and 5.x both
     * fall under the "GP=4" label. Example: gp 2 counts 2.0 up to, but not including, 3.0.
     */
    Counter_GP_Std(int gp) {
      gp_min = gp;
      gp_max = gp + 1;
      if (gp == 4) {
        gp_max = 6;
      }
    }
    @Override
    String getName() {
      return "GP=" + gp_min + "の成績数";
    }
    private boolean doCount(double gp) {
      return gp_min <= gp && gp < gp_max;
    }
    @Override
    int count(Accumulator acc) {
      // The method reference supplies doCount as the CountGP predicate, and it is applied over the
      // accumulator's list of old-scale grade points.
      return acc.gp_count(this::doCount);
    }
  }
  
  static class Extractor_GPA_Std extends Extractor {
    /**
     * True selects the sums over successful records; false selects all records. The name returned
     * is the same either way.
     */
    boolean success;
    Extractor_GPA_Std(boolean suc) {
      success = suc;
    }
    @Override
    String getName() {
      return "GPA(標準)";
    }
    /**
     * Credit-weighted mean of standard grade points. Continuing the accumulator example, 10 / 3
     * gives about 3.33. A zero credit total gives 0.0.
     */
    @Override
    double extract(Accumulator acc) {
      if (success) {
        if (acc.s_gp_credits == 0) {
          return 0.0;
        }
        return acc.s_gp_std / acc.s_gp_credits;
      } else {
        if (acc.gp_credits == 0) {
          return 0.0;
        }
        return acc.gp_std / acc.gp_credits;
      }
    }
  }

  static class Extractor_GPA_Old extends Extractor {
    boolean success;
    Extractor_GPA_Old(boolean suc) {
      success = suc;
    }
    @Override
    String getName() {
      return "GPA(旧)";
    }
    /**
     * Same division as the standard extractor, applied to the old-scale weighted sums.
     */
    @Override
    double extract(Accumulator acc) {
      if (success) {
        if (acc.s_gp_credits == 0) {
          return 0.0;
        }
        return acc.s_gp_old / acc.s_gp_credits;
      } else {
        if (acc.gp_credits == 0) {
          return 0.0;
        }
        return acc.gp_old / acc.gp_credits;
      }
    }
  }

  static class Extractor_Credits extends Extractor {
    boolean success;
    Extractor_Credits(boolean suc) {
      success = suc;
    }
    @Override
    String getName() {
      return "単位数";
    }
    @Override
    double extract(Accumulator acc) {
      return success ? acc.s_gp_credits : acc.gp_credits;
    }
  }

  static class Extractor_Average extends Extractor {
    boolean success;
    Extractor_Average(boolean suc) {
      success = suc;
    }
    @Override
    String getName() {
      return "平均値";
    }
    @Override
    double extract(Accumulator acc) {
      // Unweighted mean of the stored old-scale list, so it can differ from the credit-weighted
      // GPA extractors and returns -1.0 for an empty list.
      return success ? acc.getSuccessAverage() : acc.getAverage();
    }
  }

  static class Extractor_StandardDeviation extends Extractor {
    boolean success;
    Extractor_StandardDeviation(boolean suc) {
      success = suc;
    }
    @Override
    String getName() {
      return "標準偏差";
    }
    @Override
    double extract(Accumulator acc) {
      // Population deviation of the stored old-scale list; an empty list gives -1.0.
      return success ? acc.getSuccessStandardDeviation() : acc.getStandardDeviation();
    }
  }

  static class Extractor_Median extends Extractor {
    boolean success;
    Extractor_Median(boolean suc) {
      success = suc;
    }
    @Override
    String getName() {
      return "中央値";
    }
    @Override
    double extract(Accumulator acc) {
      // Upper-middle median of the stored old-scale list; an empty list gives -1.0.
      return success ? acc.getSuccessMedian() : acc.getMedian();
    }
  }

  /**
   * Like Extractor but returns a binned array and needs the bin width, which sets the array length
   * to (int)(5 / step + 1).
   */
  abstract static class StatisticsExtractor {
    abstract String getName();
    abstract double[] extract(Accumulator acc, double step);
  }
  
  static class StatisticsExtractor_ProbabilityDensity extends StatisticsExtractor {
    boolean success;
    StatisticsExtractor_ProbabilityDensity(boolean suc) {
      success = suc;
    }
    @Override
    String getName() {
      return "確率密度";
    }
    @Override
    double[] extract(Accumulator acc, double step) {
      // Each entry is the share of stored grade points that round to that step.
      return success ? acc.makeSuccessProbabilityDensity(step) : acc.makeProbabilityDensity(step);
    }
  }
  static class StatisticsExtractor_CumulativeDistribution extends StatisticsExtractor {
    boolean success;
    StatisticsExtractor_CumulativeDistribution(boolean suc) {
      success = suc;
    }
    @Override
    String getName() {
      return "累積分布";
    }
    @Override
    double[] extract(Accumulator acc, double step) {
      // Running totals of the density array, so entry i is the share at or below bin i.
      return success ? acc.makeSuccessCumulativeDistribution(step) : acc.makeCumulativeDistribution(step);
    }
  }
  
  @FunctionalInterface
  static interface CountGP {
    boolean tobeCount(double gp);
  }
  
}
