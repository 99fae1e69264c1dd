// Replacement for the absent jp.ac.tokushima_u library: a UTLF id, a local part (e.g. "EID=100000")
// within a system id (e.g. "edb.example"). Text form: utlf://SYSTEM/LOCAL. Written from its callers.
package jp.ac.tokushima_u.db.utlf;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.utlf.content.UReference;

public class UTLFId implements Comparable<UTLFId> {
  public static final String SCHEME = "utlf";

  private final String systemId;
  private final String localPart;

  public UTLFId(String localPart, String systemId) throws UTLFException {
    if (localPart == null || localPart.isEmpty() || systemId == null || systemId.isEmpty()
        || systemId.contains("/"))
      throw new UTLFException("Illegal UTLF id: " + localPart + " @ " + systemId);
    this.localPart = localPart;
    this.systemId = systemId;
  }

  public UTLFId(String text) throws UTLFException {
    this(parse(text));
  }

  public UTLFId(URI uri) throws UTLFException {
    this(split(uri));
  }

  public UTLFId(UReference ref) throws UTLFException {
    this(ref == null ? null : ref.getText());
  }

  private UTLFId(String[] parts) throws UTLFException {
    this(parts[1], parts[0]);
  }

  private static String[] parse(String text) throws UTLFException {
    if (text == null)
      throw new UTLFException("Illegal UTLF id: null");
    try {
      return split(new URI(text.trim()));
    } catch (URISyntaxException ex) {
      throw new UTLFException("Illegal UTLF id: " + text, ex);
    }
  }

  private static String[] split(URI uri) throws UTLFException {
    if (!isUTLFId(uri))
      throw new UTLFException("Illegal UTLF id: " + uri);
    return new String[] { uri.getAuthority(), uri.getPath().substring(1) };
  }

  public static boolean isUTLFId(URI uri) {
    return uri != null && SCHEME.equalsIgnoreCase(uri.getScheme()) && uri.getAuthority() != null
        && uri.getPath() != null && uri.getPath().length() > 1;
  }

  public static boolean isUTLFId(String text) {
    try {
      return text != null && isUTLFId(new URI(text.trim()));
    } catch (URISyntaxException ex) {
      return false;
    }
  }

  public String getSystemId() {
    return systemId;
  }

  public String getLocalPart() {
    return localPart;
  }

  /** Group g of the pattern matched against the whole local part, or null when it does not match. */
  public String getLocalId(Pattern p, int g) {
    Matcher m = p.matcher(localPart);
    return m.matches() ? m.group(g) : null;
  }

  public String getLocalId(String regex, int g) {
    return getLocalId(Pattern.compile(regex), g);
  }

  public URI toURI() {
    try {
      return new URI(SCHEME, systemId, "/" + localPart, null, null);
    } catch (URISyntaxException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public String toString() {
    return toURI().toString();
  }

  @Override
  public int compareTo(UTLFId o) {
    int c = systemId.compareTo(o.systemId);
    return c != 0 ? c : localPart.compareTo(o.localPart);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof UTLFId))
      return false;
    UTLFId u = (UTLFId)o;
    return systemId.equals(u.systemId) && localPart.equals(u.localPart);
  }

  @Override
  public int hashCode() {
    return systemId.hashCode() * 31 + localPart.hashCode();
  }
}
