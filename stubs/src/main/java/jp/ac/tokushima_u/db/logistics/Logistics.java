// Replacement for the absent jp.ac.tokushima_u library: id handlers (id text <-> UTLFId <-> local
// parts), record handlers, equivalent-id retrieval and the repository client factory. Written from its callers.
package jp.ac.tokushima_u.db.logistics;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;

public class Logistics {
  /** System property and environment variable naming the default repository directory. */
  private static final String PROP_RepositoryDir = "utlf.repository.dir";
  private static final String ENV_RepositoryDir = "UTLF_REPOSITORY_DIR";
  /** Key of the repository directory in the -conf file's Repository dictionary. */
  private static final String S_Directory = "Directory";

  private static volatile UTLFResolver utlfResolver;

  /** The resolver that record handlers use when none is given to them. */
  public static void setUTLFResolver(UTLFResolver resolver) { utlfResolver = resolver; }
  public static UTLFResolver getUTLFResolver() { return utlfResolver; }

  /**
   * A client of the repository, here a local stand-in for the repository server: the directory
   * named by the -conf file's Repository dictionary ("Directory").
   */
  public static UTLFRepositoryClient createRepositoryClient(UDict dict, boolean ssl) throws UTLFException {
    String dir = dict == null ? null : dict.getText(S_Directory, null);
    if (dir == null || dir.trim().isEmpty())
      throw new UTLFException("Repository: no \"" + S_Directory + "\" in the configuration");
    return new UTLFRepositoryClient(new File(dir.trim()));
  }

  /**
   * The default repository: the directory named by -Dutlf.repository.dir, else by
   * $UTLF_REPOSITORY_DIR, else ~/.utlf-repository. Both flags only matter to a remote server.
   */
  public static UTLFRepositoryClient createRepositoryClient(boolean useDefault, boolean ssl) {
    String dir = System.getProperty(PROP_RepositoryDir);
    if (dir == null || dir.trim().isEmpty()) dir = System.getenv(ENV_RepositoryDir);
    if (dir == null || dir.trim().isEmpty()) dir = new File(System.getProperty("user.home"), ".utlf-repository").getPath();
    return new UTLFRepositoryClient(new File(dir.trim()));
  }

  //// Id

  /** An id made by an id handler: a UTLFId that knows how to split its local part. */
  public static class Id extends UTLFId {
    private static final long serialVersionUID = 1L;
    private final IdHandler<?> handler;

    private Id(IdHandler<?> handler, String localPart) throws UTLFException {
      super(localPart, handler.getSystemId());
      this.handler = handler;
    }
    /** The n-th (from 1) part of the local id. */
    public String getLocalId(int n) { return handler.getLocalId(this, n); }
  }

  //// Handlers

  /** The kind of record a UTLF document holds, as an id handler's type (callers only name it). */
  public interface UTLFHandler {
  }

  /** The record kind of the plain id handlers. */
  public static class DefaultUTLFHandler implements UTLFHandler {
  }

  /** Turns the text parts of an id into its UTLFId and back. */
  public interface IdHandler<T extends UTLFHandler> {
    String getSystemId();
    boolean isHandlerOf(UTLFId id);
    /** The parts of the local id, or null when the id is not of this kind. */
    String[] getLocalId(UTLFId id);
    /** The n-th (from 1) part of the local id, or null. */
    String getLocalId(UTLFId id, int n);
    Id createId(String... lid);
    /** The referred id as an id of this kind, or null when it is not of this kind. */
    Id createId(UReference ur);
  }

  /**
   * The rules of one kind of id: a system id and a local-part format such as
   * "Form=Result/SID=$1/Subject=$2", whose $n take the parts (URL-encoded when encode is set).
   */
  public static abstract class IdHandlerSpi<T extends UTLFHandler> implements IdHandler<T>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern P_Arg = Pattern.compile("\\$(\\d)");
    private final String name;
    private final String systemId;
    private final int parts;
    private final String format;
    private final String partPattern;
    private final boolean encode;
    private transient Pattern pattern;

    protected IdHandlerSpi(String name, String systemId, int parts, String format, String partPattern, boolean encode) {
      this.name = name;
      this.systemId = systemId;
      this.parts = parts;
      this.format = format;
      this.partPattern = partPattern;
      this.encode = encode;
    }
    protected IdHandlerSpi(String name, String systemId, int parts, String format, boolean encode) {
      this(name, systemId, parts, format, null, encode);
    }
    /** The same rules as spi. */
    protected IdHandlerSpi(IdHandlerSpi<?> spi) {
      this(spi.name, spi.systemId, spi.parts, spi.format, spi.partPattern, spi.encode);
    }

    public String getSystemId() { return systemId; }

    private Pattern pattern() {
      if (pattern == null) {
        StringBuilder sb = new StringBuilder("^");
        Matcher m = P_Arg.matcher(format);
        int last = 0, n = 0;
        while (m.find()) {
          sb.append(Pattern.quote(format.substring(last, m.start())));
          n++;
          String p = partPattern != null ? partPattern : (n < parts ? ".+?" : ".+");
          sb.append("(").append(p).append(")");
          last = m.end();
        }
        sb.append(Pattern.quote(format.substring(last))).append("$");
        pattern = Pattern.compile(sb.toString());
      }
      return pattern;
    }

    public boolean isHandlerOf(UTLFId id) { return getLocalId(id) != null; }

    public String[] getLocalId(UTLFId id) {
      if (id == null || !systemId.equals(id.getSystemId())) return null;
      Matcher m = pattern().matcher(id.getLocalPart());
      if (!m.matches()) return null;
      String[] lid = new String[m.groupCount()];
      for (int i = 0; i < lid.length; i++) lid[i] = encode ? decode(m.group(i + 1)) : m.group(i + 1);
      return lid;
    }

    public String getLocalId(UTLFId id, int n) {
      String[] lid = getLocalId(id);
      return lid == null || n < 1 || n > lid.length ? null : lid[n - 1];
    }

    public Id createId(String... lid) {
      if (lid == null || lid.length != parts)
        throw new IllegalArgumentException(name + ": " + parts + " id part(s) expected");
      StringBuffer sb = new StringBuffer();
      Matcher m = P_Arg.matcher(format);
      while (m.find()) {
        String s = lid[Integer.parseInt(m.group(1)) - 1];
        if (s == null || s.isEmpty()) throw new IllegalArgumentException(name + ": empty id part");
        m.appendReplacement(sb, Matcher.quoteReplacement(encode ? TextUtility.textURLEncode(s) : s));
      }
      m.appendTail(sb);
      try {
        return new Id(this, sb.toString());
      } catch (UTLFException ex) {
        throw new IllegalArgumentException(ex.getMessage(), ex);
      }
    }

    public Id createId(UReference ur) {
      try {
        UTLFId id = ur == null ? null : ur.toUTLFId();
        return isHandlerOf(id) ? new Id(this, id.getLocalPart()) : null;
      } catch (UTLFException ex) {
        return null;
      }
    }

    private static String decode(String s) {
      try {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
      } catch (IllegalArgumentException ex) {
        return s;
      }
    }
  }

  /** An id handler whose records are plain DefaultUTLFHandlers. */
  public static class DefaultIdHandler extends IdHandlerSpi<DefaultUTLFHandler> {
    private static final long serialVersionUID = 1L;

    public DefaultIdHandler(String name, String systemId, int parts, String format, String partPattern, boolean encode) {
      super(name, systemId, parts, format, partPattern, encode);
    }
    public DefaultIdHandler(String name, String systemId, int parts, String format, boolean encode) {
      super(name, systemId, parts, format, encode);
    }
    public DefaultIdHandler(IdHandlerSpi<?> spi) { super(spi); }
  }

  //// Equivalent ids

  /** Finds the ids that the resolver records as equivalent; recursive follows the links to their closure. */
  public static class EqIdRetriever {
    private final UTLFResolver resolver;
    private final boolean recursive;
    private final Map<UTLFId, Set<UTLFId>> cache = Collections.synchronizedMap(new HashMap<>());

    public EqIdRetriever(UTLFResolver resolver, boolean recursive) {
      this.resolver = resolver;
      this.recursive = recursive;
    }

    private Set<UTLFId> direct(UTLFId id) {
      try {
        Set<UTLFId> s = resolver.retrieveEquivalentIds(id);
        if (s != null) return s;
      } catch (UTLFException ex) {
        System.err.println(ex);
      }
      return Collections.emptySet();
    }

    /** The id and the ids equivalent to it (a fresh set the caller may change). */
    public Set<UTLFId> retrieveEqIds(UTLFId id) {
      if (id == null) return new TreeSet<>();
      Set<UTLFId> set = cache.get(id);
      if (set == null) {
        set = new TreeSet<>();
        set.add(id);
        Deque<UTLFId> todo = new ArrayDeque<>(set);
        while (!todo.isEmpty()) {
          for (UTLFId e : direct(todo.poll()))
            if (set.add(e) && recursive) todo.add(e);
        }
        cache.put(id, set);
      }
      return new TreeSet<>(set);
    }

    /** The equivalent ids (the id included) that are of the handler's kind. */
    public Set<UTLFId> retrieveEqIds(UTLFId id, IdHandler<?> handler) {
      Set<UTLFId> set = retrieveEqIds(id);
      set.removeIf(e -> !handler.isHandlerOf(e));
      return set;
    }

    public boolean isEquivalent(UTLFId id1, UTLFId id2) {
      if (id1 == null || id2 == null) return false;
      return id1.equals(id2) || retrieveEqIds(id1).contains(id2);
    }
  }
}
