// Replacement for the absent jp.ac.tokushima_u library: resolves ids (documents and equivalent ids)
// through a repository client, here the local stand-in for a repository server. Written from its callers.
package jp.ac.tokushima_u.db.utlf.repository;

import java.io.IOException;
import java.util.Set;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;

public class UTLFRepositoryResolver extends UTLFResolver {
  private final UTLFRepositoryClient client;

  public UTLFRepositoryResolver(UTLFRepositoryClient client) {
    this(client, 0);
  }

  /** opt: a server's retrieval option; the local store keeps one version per id, so it selects nothing. */
  public UTLFRepositoryResolver(UTLFRepositoryClient client, int opt) {
    super(null);
    this.client = client;
  }

  @Override
  protected UTLF retrieveUTLF(UTLFId id) throws UTLFException, IOException {
    return client == null ? null : client.retrieve(id);
  }

  @Override
  public Set<UTLFId> retrieveEquivalentIds(UTLFId id) throws UTLFException {
    return client == null ? super.retrieveEquivalentIds(id) : client.retrieveEquivalentIds(id);
  }
}
