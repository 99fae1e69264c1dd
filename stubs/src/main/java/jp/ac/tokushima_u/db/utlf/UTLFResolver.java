// Replacement for the absent jp.ac.tokushima_u library: resolves a UTLF id to its document; ids it
// does not resolve go to its default resolver. Written from its callers.
package jp.ac.tokushima_u.db.utlf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public abstract class UTLFResolver {
  private final UTLFResolver defaultResolver;

  protected UTLFResolver(UTLFResolver def) {
    defaultResolver = def;
  }

  public UTLFResolver getDefaultResolver() {
    return defaultResolver;
  }

  /** Whether this resolver itself handles id (otherwise only the default resolver is asked). */
  protected boolean isResolverOf(UTLFId id) {
    return true;
  }

  /** The document of id from this resolver's own store, or null. */
  protected abstract UTLF retrieveUTLF(UTLFId id) throws UTLFException, IOException;

  protected UTLF retrieveUTLF(UTLFId id, int opt) throws UTLFException, IOException {
    return retrieveUTLF(id);
  }

  /** Kept for subclasses that override it; the resolving here goes through retrieveUTLF(id, opt). */
  protected UTLF retrieveUTLF(UTLFId id, int opt, int depth) throws UTLFException, IOException {
    return retrieveUTLF(id, opt);
  }

  /** The document of id: from this resolver when it handles id and has it, else from the default resolver; null when none has it. */
  public UTLF resolve(UTLFId id) throws UTLFException, IOException {
    return resolve(id, 0);
  }

  /** As resolve(id), passing the retrieval option opt (0: none) to retrieveUTLF. */
  public UTLF resolve(UTLFId id, int opt) throws UTLFException, IOException {
    if (id == null)
      return null;
    UTLF u = isResolverOf(id) ? retrieveUTLF(id, opt) : null;
    if (u == null && defaultResolver != null)
      u = defaultResolver.resolve(id, opt);
    return u;
  }

  /** The ids equivalent to id (id included): the default resolver's answer, or id alone. */
  public Set<UTLFId> retrieveEquivalentIds(UTLFId id) throws UTLFException {
    if (defaultResolver != null)
      return defaultResolver.retrieveEquivalentIds(id);
    Set<UTLFId> s = new HashSet<>();
    s.add(id);
    return s;
  }
}
