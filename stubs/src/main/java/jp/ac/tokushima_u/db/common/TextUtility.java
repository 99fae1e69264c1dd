// Replacement for the absent jp.ac.tokushima_u library: text tests, conversions and Japanese
// pronunciation ordering. Written from its callers.
package jp.ac.tokushima_u.db.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

public class TextUtility {
  private static final Pattern P_INTEGER = Pattern.compile("[+-]?[0-9]+");
  private static final Pattern P_REAL = Pattern.compile("[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?");
  private static final Pattern P_ISSN = Pattern.compile("([0-9]{4})-?([0-9]{3}[0-9X])");
  private static final Pattern P_SPACES = Pattern.compile("[\\s\u3000]+");

  /** Non-null and not empty; whitespace counts as text. */
  public static boolean textIsValid(CharSequence s) {
    return s != null && s.length() > 0;
  }

  public static boolean textIsDigit(char c) {
    return c >= '0' && c <= '9';
  }

  /** Non-empty and only ASCII digits. */
  public static boolean textIsDigit(String s) {
    if (!textIsValid(s)) return false;
    for (int i = 0; i < s.length(); ++i) if (!textIsDigit(s.charAt(i))) return false;
    return true;
  }

  /** A code point of ASCII (0 to 127). */
  public static boolean textIsAscii(int c) {
    return c >= 0 && c < 0x80;
  }

  public static boolean textIsAlpha(char c) {
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
  }

  public static char textToUpper(char c) {
    return Character.toUpperCase(c);
  }

  /** Latin script only: every character is below U+0250 (ASCII, Latin-1, Latin Extended). */
  public static boolean textIsEnglish(String s) {
    if (!textIsValid(s)) return false;
    for (int i = 0; i < s.length(); ++i) if (s.charAt(i) >= 0x250) return false;
    return true;
  }

  /** Optional sign and ASCII digits only, within the int range. */
  public static boolean textIsInteger(String s) {
    if (!textIsLong(s)) return false;
    long v = Long.parseLong(s);
    return v == (int)v;
  }

  public static boolean textIsLong(String s) {
    if (s == null || !P_INTEGER.matcher(s).matches()) return false;
    try {
      Long.parseLong(s);
      return true;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  /** A decimal number ("12", "-1.5", ".5", "1e3"). */
  public static boolean textIsReal(String s) {
    return s != null && P_REAL.matcher(s).matches() && !Double.isInfinite(Double.parseDouble(s));
  }

  /** The integer the text spells (surrounding spaces ignored); 0 when it is none. */
  public static int textToInteger(String s) {
    if (s == null) return 0;
    s = s.trim();
    return textIsInteger(s) ? Integer.parseInt(s) : 0;
  }

  /** The real number the text spells (surrounding spaces ignored); 0.0 when it is none. */
  public static double textToReal(String s) {
    if (s == null) return 0.0;
    s = s.trim();
    return textIsReal(s) ? Double.parseDouble(s) : 0.0;
  }

  /** v with exactly `digits` fraction digits (half up), e.g. (3, 1.5) gives "1.500". */
  public static String textFromReal(int digits, double v) {
    if (Double.isNaN(v) || Double.isInfinite(v)) return Double.toString(v);
    return BigDecimal.valueOf(v).setScale(Math.max(digits, 0), RoundingMode.HALF_UP).toPlainString();
  }

  /** As textFromReal, with the integer part grouped by threes: (1, 12345.67) gives "12,345.7". */
  public static String textFromReal3g(int digits, double v) {
    if (Double.isNaN(v) || Double.isInfinite(v)) return Double.toString(v);
    DecimalFormat df = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));
    df.setMinimumFractionDigits(Math.max(digits, 0));
    df.setMaximumFractionDigits(Math.max(digits, 0));
    df.setRoundingMode(RoundingMode.HALF_UP);
    return df.format(BigDecimal.valueOf(v));
  }

  /** Digits grouped by threes: 1234567 gives "1,234,567". */
  public static String textFromLong3g(long v) {
    return String.format(Locale.ROOT, "%,d", v);
  }

  public static String textURLEncode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /** Line breaks and other whitespace runs become one space; the ends are trimmed. */
  public static String textToOneLine(String s) {
    if (s == null) return "";
    return P_SPACES.matcher(s).replaceAll(" ").trim();
  }

  /** All whitespace (ASCII and ideographic) removed. */
  public static String textToOneWord(String s) {
    if (s == null) return "";
    return P_SPACES.matcher(s).replaceAll("");
  }

  //// ISSN

  /** An ISSN ("1234-5679" or "12345679") whose last character is the mod-11 check digit. */
  public static boolean textIsISSN(String s) {
    return textBeISSN(s) != null;
  }

  /** The ISSN in its canonical form "NNNN-NNNC"; null when the text is not an ISSN. */
  public static String textBeISSN(String s) {
    if (s == null) return null;
    java.util.regex.Matcher m = P_ISSN.matcher(s.trim().toUpperCase(Locale.ROOT));
    if (!m.matches()) return null;
    String d = m.group(1) + m.group(2);
    int sum = 0;
    for (int i = 0; i < 7; ++i) sum += (d.charAt(i) - '0') * (8 - i);
    int check = (11 - sum % 11) % 11;
    char c = d.charAt(7);
    return (check == 10 ? c == 'X' : c == (char)('0' + check)) ? m.group(1) + "-" + m.group(2) : null;
  }

  //// Character conversion

  private static final String HW_KANA =
    "｡｢｣､･ｦｧｨｩｪｫｬｭｮｯｰｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜﾝﾞﾟ";
  private static final String FW_KANA =
    "。「」、・ヲァィゥェォャュョッーアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワン゛゜";

  /** Full-width ASCII forms and the ideographic space become ASCII; unless all, the full-width comma and full stop stay. */
  private static String toHalfWidth(String s, boolean all) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if (c >= '\uff01' && c <= '\uff5e' && (all || (c != '\uff0c' && c != '\uff0e')))
        sb.append((char)(c - 0xfee0));
      else if (c == '\u3000')
        sb.append(' ');
      else
        sb.append(c);
    }
    return sb.toString();
  }

  /** Half-width katakana become full-width ones, voiced marks joined. */
  private static String halfWidthKanaToFull(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      int k = HW_KANA.indexOf(c);
      if (k < 0) {
        sb.append(c);
        continue;
      }
      char f = FW_KANA.charAt(k);
      char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;
      if (next == 'ﾞ' && (f == 'ウ' || isSeionWithDakuten(f))) {
        f = f == 'ウ' ? 'ヴ' : (char)(f + 1);
        ++i;
      } else if (next == 'ﾟ' && "ハヒフヘホ".indexOf(f) >= 0) {
        f = (char)(f + 2);
        ++i;
      }
      sb.append(f);
    }
    return sb.toString();
  }

  private static boolean isSeionWithDakuten(char f) {
    return "カキクケコサシスセソタチツテトハヒフヘホ".indexOf(f) >= 0;
  }

  /**
   * Normalises a text for storage: full-width letters, digits and symbols become ASCII (the
   * full-width comma and full stop stay), the ideographic comma and full stop become the full-width
   * comma and full stop, half-width katakana become full-width. Unless keepSpaces, whitespace runs
   * (the ideographic space included) become one space and the ends are trimmed.
   */
  public static String textConversion(String s, boolean keepSpaces) {
    if (s == null) return null;
    s = halfWidthKanaToFull(toHalfWidth(s, false));
    s = s.replace('\u3001', '\uff0c').replace('\u3002', '\uff0e');
    if (!keepSpaces) s = s.replaceAll("\\s+", " ").trim();
    return s;
  }

  /** Hiragana become the katakana of the same sound; everything else is kept. */
  public static String textHiraganaToKatakana(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if ((c >= '\u3041' && c <= '\u3096') || c == '\u309d' || c == '\u309e')
        c = (char)(c + 0x60);
      sb.append(c);
    }
    return sb.toString();
  }

  //// Pronunciation (kana reading)

  private static boolean isKana(char c) {
    return (c >= '\u3041' && c <= '\u3096') || (c >= '\u30a1' && c <= '\u30fa')
      || (c >= '\uff66' && c <= '\uff9f') || c == '\u309d' || c == '\u309e' || c == '\u30fd' || c == '\u30fe';
  }

  /** A reading: at least one kana, and nothing but kana, prolonged-sound marks, middle dots and spaces. */
  public static boolean textIsPronounce(String s) {
    if (!textIsValid(s)) return false;
    boolean kana = false;
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if (isKana(c)) kana = true;
      else if (c != '\u30fc' && c != '\u30fb' && c != '\uff65' && c != '\u3000' && !Character.isWhitespace(c))
        return false;
    }
    return kana;
  }

  private static final String SMALL_KANA = "ァィゥェォッャュョヮヵヶ";
  private static final String LARGE_KANA = "アイウエオツヤユヨワカケ";
  private static final String VOICED = "ガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポヴヷヺ";
  private static final String UNVOICED = "カキクケコサシスセソタチツテトハヒフヘホハヒフヘホウワヲ";
  private static final String ROW_A = "アカサタナハマヤラワ";
  private static final String ROW_I = "イキシチニヒミリヰ";
  private static final String ROW_U = "ウクスツヌフムユル";
  private static final String ROW_E = "エケセテネヘメレヱ";
  private static final String ROW_O = "オコソトノホモヨロヲ";

  /** Full-width katakana reading without spaces and middle dots (voicing and small kana kept). */
  private static String pronounceNormal(String s) {
    s = textHiraganaToKatakana(halfWidthKanaToFull(toHalfWidth(s, true)));
    return s.replaceAll("[\\s\u30fb]+", "");
  }

  /**
   * The sort key of a reading (gojuon order): katakana, small kana made large, voiced and
   * semi-voiced kana made plain, the prolonged-sound mark replaced by the vowel before it, spaces
   * and middle dots dropped. "がっこう" gives "カツコウ", "コーヒー" gives "コオヒイ".
   */
  public static String textToPronounceOrder(String s) {
    if (s == null) return null;
    s = pronounceNormal(s);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      int k;
      if ((k = SMALL_KANA.indexOf(c)) >= 0) c = LARGE_KANA.charAt(k);
      else if ((k = VOICED.indexOf(c)) >= 0) c = UNVOICED.charAt(k);
      else if (c == '\u30fc' && sb.length() > 0) c = vowelOf(sb.charAt(sb.length() - 1));
      sb.append(c);
    }
    return sb.toString();
  }

  private static char vowelOf(char c) {
    if (ROW_A.indexOf(c) >= 0) return 'ア';
    if (ROW_I.indexOf(c) >= 0) return 'イ';
    if (ROW_U.indexOf(c) >= 0) return 'ウ';
    if (ROW_E.indexOf(c) >= 0) return 'エ';
    if (ROW_O.indexOf(c) >= 0) return 'オ';
    return '\u30fc';
  }

  /**
   * Compares two readings in dictionary order: first by textToPronounceOrder, then by the
   * katakana reading, then by the texts themselves. Null sorts first.
   */
  public static int textPronounceCompare(String s1, String s2) {
    if (s1 == null || s2 == null) return s1 == null ? (s2 == null ? 0 : -1) : 1;
    int c = textToPronounceOrder(s1).compareTo(textToPronounceOrder(s2));
    if (c != 0) return c;
    c = pronounceNormal(s1).compareTo(pronounceNormal(s2));
    if (c != 0) return c;
    return s1.compareTo(s2);
  }
}
