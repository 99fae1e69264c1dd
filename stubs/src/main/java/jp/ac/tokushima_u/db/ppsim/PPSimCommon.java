// Replacement for the absent jp.ac.tokushima_u library: shared pieces of the personnel simulator
// (faculty ranks, date helpers, promotion tallies, organization filter). Written from its callers.
package jp.ac.tokushima_u.db.ppsim;

import java.io.PrintStream;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.utlf.content.UDate;

public class PPSimCommon {
  // Rank 1 to 4; rank 0 is "not a counted faculty post".
  static final String[] RankTitles = {"", "教授", "准教授", "講師", "助教"};
  static final String Status_Retired = "退職者";
  static final String Status_Active = "一般在職者";

  static int rankOf(String title) {
    if(title == null) return 0;
    for(int r = 1; r < RankTitles.length; ++r){
      if(RankTitles[r].equals(title.trim())) return r;
    }
    return 0;
  }

  static boolean valid(String s) { return s != null && !s.trim().isEmpty(); }

  private static final Pattern P_DATE = Pattern.compile("(\\d{4})\\D(\\d{1,2})\\D(\\d{1,2})|(\\d{4})(\\d{2})(\\d{2})");

  // Lenient "YYYY-MM-DD" (or YYYY/MM/DD, YYYYMMDD) reading; null when there is no valid date.
  static LocalDate toDate(String text) {
    if(text == null) return null;
    Matcher m = P_DATE.matcher(text);
    if(!m.find()) return null;
    int g = m.group(1) != null ? 1 : 4;
    try {
      return LocalDate.of(Integer.parseInt(m.group(g)), Integer.parseInt(m.group(g + 1)), Integer.parseInt(m.group(g + 2)));
    }
    catch(DateTimeException ex){ return null; }
  }

  static LocalDate toDate(UDate date) { return date == null ? null : toDate(date.getText()); }

  static UDate toUDate(LocalDate date) { return new UDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth()); }

  static String toText(LocalDate date) { return date == null ? null : date.toString(); }

  static double yearsBetween(LocalDate from, LocalDate to) { return ChronoUnit.DAYS.between(from, to) / 365.25; }

  // Tally of observed promotions from one rank to the next higher one.
  public static class Promotion {
    final int from, to;
    int count = 0;
    double sumYears = 0;
    int aged = 0;
    double sumAge = 0;

    Promotion(int from, int to) { this.from = from; this.to = to; }

    synchronized void add(double yearsInRank, Double age) {
      ++count;
      sumYears += yearsInRank;
      if(age != null){ ++aged; sumAge += age; }
    }

    public synchronized int getCount() { return count; }
    public synchronized double getAverageYears() { return count > 0 ? sumYears / count : 0; }
    public synchronized double getAverageAge() { return aged > 0 ? sumAge / aged : 0; }

    public synchronized void print(PrintStream ps) {
      ps.println(String.format("昇任 %s→%s: %d人, 平均在任 %.2f年, 平均年齢 %.1f歳",
          RankTitles[from], RankTitles[to], count, getAverageYears(), getAverageAge()));
    }
  }

  // Selects history entries by 所属 (prefix) and 係・講座 (contains); a blank criterion accepts all.
  public static class PPSimOrganizationFilter {
    final String affiliation1;
    final String cluster;

    public PPSimOrganizationFilter(String affiliation1, String cluster) {
      this.affiliation1 = valid(affiliation1) ? affiliation1.trim() : null;
      this.cluster = valid(cluster) ? cluster.trim() : null;
    }

    public PPSimOrganizationFilter(PPSimOrganization org) {
      this(org.getAffiliation1(), org.getCluster());
    }

    boolean accepts(String affiliation, String section) {
      if(affiliation1 != null && (affiliation == null || !affiliation.startsWith(affiliation1))) return false;
      if(cluster != null && (section == null || !section.contains(cluster))) return false;
      return true;
    }

    String describe() {
      if(affiliation1 == null && cluster == null) return "全学";
      return (affiliation1 != null ? affiliation1 : "") + (cluster != null ? " " + cluster : "");
    }
  }
}
