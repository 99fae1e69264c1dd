/*
 * Routes resolution of UTLF identifiers to handlers registered per system id. For a given id, the
 * first handler in that system's list that claims the id answers isResolverOf and serves every
 * retrieveUTLF overload. An id that no handler claims gives false or null. Equivalent ids come
 * from an installed collector, else from the default resolver, else from a set holding only the id
 * itself.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;

class UTLFResolverImpl extends UTLFResolver {
    private Map<String,List<UTLFIdHandler>> handlers=new HashMap<>();
    UTLFResolverImpl() {
	super(null);
    }
    UTLFResolverImpl(UTLFResolver res) {
	super(res);
    }
    // Newer handlers take precedence over earlier ones for the same system id.
    public void addUTLFIdHandler(UTLFIdHandler handler) {
	String sys=handler.getSystemId();
	List<UTLFIdHandler> list=handlers.get(sys);
	// The first handler for a system id creates its list, so a list in the map is never empty.
	if (list==null) {
	    list=new ArrayList<>();
	    handlers.put(sys,list);
	}
	list.add(0,handler);
    }
    @Override
    protected boolean isResolverOf(UTLFId id) {
	List<UTLFIdHandler> list=handlers.get(id.getSystemId());
	if (list==null) return false;
	for (UTLFIdHandler handler:list) if (handler.isHandlerOf(id)) return true;
	return false;
    }
    public UTLFIdHandler getUTLFIdHandler(UTLFId id) {
	List<UTLFIdHandler> list=handlers.get(id.getSystemId());
	if (list==null) return null;
	for (UTLFIdHandler handler:list) if (handler.isHandlerOf(id)) return handler;
	return null;
    }
    @Override
    protected UTLF retrieveUTLF(UTLFId id, int opt, int depth) throws UTLFException, IOException {
	UTLFIdHandler handler=getUTLFIdHandler(id);
	if (handler==null) return null;
	return handler.retrieveUTLF(id);
    }
    @Override
    protected UTLF retrieveUTLF(UTLFId id, int opt) throws UTLFException, IOException {
	UTLFIdHandler handler=getUTLFIdHandler(id);
	if (handler==null) return null;
	return handler.retrieveUTLF(id);
    }
    @Override
    protected UTLF retrieveUTLF(UTLFId id) throws UTLFException, IOException {
	UTLFIdHandler handler=getUTLFIdHandler(id);
	if (handler==null) return null;
	return handler.retrieveUTLF(id);
    }

    private EquivalentID.EquivalentCollector eqidCollector;
    void setEqIdCollector(EquivalentID.EquivalentCollector ret) {
	eqidCollector=ret;
    }
    @Override
    public Set<UTLFId> retrieveEquivalentIds(UTLFId id) throws UTLFException {
	// Each call hands the collector a new empty set to fill.
	if (eqidCollector!=null) return eqidCollector.collect(id,new HashSet<>());
	UTLFResolver res=getDefaultResolver();
	if (res != null) return res.retrieveEquivalentIds(id);
	// With neither a collector nor a default resolver, an id counts as equivalent only to itself.
	return new HashSet<>(Arrays.asList(id));
    }

}
