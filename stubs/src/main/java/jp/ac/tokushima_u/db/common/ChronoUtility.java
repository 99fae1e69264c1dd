// Replacement for the absent jp.ac.tokushima_u library: ISO-8601 parsing, the present time and
// date texts. Written from its callers.
package jp.ac.tokushima_u.db.common;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class ChronoUtility {
  private static final DateTimeFormatter F_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  /**
   * An ISO-8601 date or date-time ("2020-04-01", "2020-04-01T09:00", "2020-04-01T09:00:00+09:00",
   * "...Z"); one without an offset is in the system zone. Throws DateTimeParseException otherwise.
   */
  public static ZonedDateTime ISO8601toDateTime(String text) {
    text = text.trim();
    try {
      return ZonedDateTime.parse(text, DateTimeFormatter.ISO_ZONED_DATE_TIME);
    } catch (DateTimeParseException ex) {
      // no offset or zone in the text
    }
    if (text.indexOf('T') >= 0)
      return LocalDateTime.parse(text, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(ZoneId.systemDefault());
    return LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay(ZoneId.systemDefault());
  }

  public static ZonedDateTime nowAsUTCDateTime() {
    return ZonedDateTime.now(ZoneOffset.UTC);
  }

  public static LocalDateTime nowAsLocalDateTime() {
    return LocalDateTime.now();
  }

  /** "yyyy-MM-dd HH:mm:ss". */
  public static String toDateTimeText(LocalDateTime dt) {
    return dt.format(F_DATETIME);
  }

  /** "yyyy-MM-dd". */
  public static String toDateText(LocalDateTime dt) {
    return dt.toLocalDate().toString();
  }
}
