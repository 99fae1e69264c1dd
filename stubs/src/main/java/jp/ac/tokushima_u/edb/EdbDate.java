// Replacement for the absent jp.ac.tokushima_u library: a date of year, month and day, where 0 stands
// for an unknown month or day and 99 for "the end of". Written from its callers.
package jp.ac.tokushima_u.edb;

import jp.ac.tokushima_u.db.utlf.content.UDate;

public class EdbDate {
  private final int year;
  private final int month;
  private final int day;

  public EdbDate(int year, int month, int day) {
    this.year = year;
    this.month = month;
    this.day = day;
  }

  public EdbDate(UDate d) { this(d.year(), d.month(), d.day()); }

  public int year() { return year; }

  /** The date as the integer yyyymmdd, comparable with other such integers. */
  public int intValue() { return year * 10000 + month * 100 + day; }
}
