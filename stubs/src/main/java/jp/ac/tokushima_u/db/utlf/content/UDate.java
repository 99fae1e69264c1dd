// Replacement for the absent jp.ac.tokushima_u library: a date leaf of UTLF content. Year, month and
// day may be partial (0 = unknown; 99 serves as "end of" in ranges), with an optional time of day.
// Text form ISO 8601: YYYY-MM-DD or YYYY-MM-DDThh:mm:ss. Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UDate extends UObject {
  private static final Pattern ISO = Pattern.compile(
      "\\s*(\\d{1,4})(?:-(\\d{1,2})(?:-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.\\d+)?)?"
      + "(Z|[+-]\\d{2}:?\\d{2})?)?)?)?\\s*");

  int year, month, day;
  int hour = -1, minute, second;

  /** An unset date (all parts 0). */
  public UDate() {
  }

  public UDate(int y, int m, int d) {
    setDateYMD(y, m, d);
  }

  /** Parses ISO 8601 text (date, optionally with time); unparsable text leaves the date unset. */
  public UDate(String iso) {
    Matcher m = iso == null ? null : ISO.matcher(iso);
    if (m == null || !m.matches())
      return;
    year = Integer.parseInt(m.group(1));
    month = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
    day = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
    if (m.group(4) != null) {
      hour = Integer.parseInt(m.group(4));
      minute = Integer.parseInt(m.group(5));
      second = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
    }
  }

  public UDate(ZonedDateTime t) {
    setDateYMDhms(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
  }

  public static UDate today() {
    LocalDate d = LocalDate.now(ZoneId.systemDefault());
    return new UDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
  }

  boolean isValid() {
    return year != 0 || month != 0 || day != 0;
  }

  public int year() { return year; }
  public int month() { return month; }
  public int day() { return day; }

  public void setDateYMD(int y, int m, int d) {
    year = y;
    month = m;
    day = d;
    hour = -1;
    minute = second = 0;
  }

  public void setDateYMDhms(int y, int m, int d, int h, int mi, int s) {
    setDateYMD(y, m, d);
    hour = h;
    minute = mi;
    second = s;
  }

  /** "Y-M-D", "Y/M/D", "Y.M.D" or "YYYYMMDD". */
  public void setDateYMD(String s) {
    int[] p = fields(s);
    setDateYMD(p[0], p[1], p[2]);
  }

  /** "M/D/Y" (or with '-' or '.'). */
  public void setDateMDY(String s) {
    int[] p = fields(s);
    setDateYMD(p[2], p[0], p[1]);
  }

  /** "D/M/Y" (or with '-' or '.'). */
  public void setDateDMY(String s) {
    int[] p = fields(s);
    setDateYMD(p[2], p[1], p[0]);
  }

  private static int[] fields(String s) {
    int[] p = new int[3];
    if (s == null)
      return p;
    s = s.trim();
    if (s.matches("\\d{8}"))
      return new int[] { num(s.substring(0, 4)), num(s.substring(4, 6)), num(s.substring(6, 8)) };
    String[] a = s.split("[-/.\\s]+");
    for (int i = 0; i < 3 && i < a.length; i++)
      p[i] = num(a[i]);
    return p;
  }

  private static int num(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  /** A new date months later (earlier when negative); the day is kept within the new month. */
  public UDate plusMonths(int n) {
    int total = year * 12 + (Math.max(month, 1) - 1) + n;
    int y = Math.floorDiv(total, 12), m = Math.floorMod(total, 12) + 1;
    int d = day;
    if (d >= 1 && d <= 31 && y >= 1)
      d = Math.min(d, LocalDate.of(y, m, 1).lengthOfMonth());
    UDate r = copyAttributes(new UDate(y, m, d));
    r.hour = hour;
    r.minute = minute;
    r.second = second;
    return r;
  }

  public String getYMDText() {
    return String.format("%04d-%02d-%02d", year, month, day);
  }

  @Override
  public String getText() {
    if (hour < 0)
      return getYMDText();
    return getYMDText() + String.format("T%02d:%02d:%02d", hour, minute, second);
  }

  int compareDate(UDate o) {
    int c = Integer.compare(year, o.year);
    if (c == 0) c = Integer.compare(month, o.month);
    if (c == 0) c = Integer.compare(day, o.day);
    if (c == 0) c = Integer.compare(Math.max(hour, 0), Math.max(o.hour, 0));
    if (c == 0) c = Integer.compare(minute, o.minute);
    if (c == 0) c = Integer.compare(second, o.second);
    return c;
  }

  @Override
  int rank() {
    return 2;
  }

  @Override
  public UObject duplicate() {
    UDate d = copyAttributes(new UDate());
    d.setDateYMDhms(year, month, day, hour, minute, second);
    return d;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UDate && getText().equals(((UDate)o).getText());
  }

  @Override
  public int hashCode() {
    return getText().hashCode();
  }
}
