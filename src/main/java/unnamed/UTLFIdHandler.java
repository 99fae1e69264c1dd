package unnamed;

import java.io.File;
import java.io.IOException;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

/**
 * An UTLF-handler for the ID-manager. <br>
 * The default behavior of Id support class can be extended by adding this interface.
 *
 * @param <T> UTLF-Handler of Logistics
 */
public interface UTLFIdHandler<T extends Logistics.UTLFHandler> extends Logistics.IdHandler<T> {
	/**
	 * Return a relative-path (a URI-path) of this UTLF.
	 * @param id UTLFId object
	 * @return relative-path
	 */
	public  String  getLocalPathBase(UTLFId id);
	/**
	 * Return an absolute-path (a local-path) of this UTLF.
	 * @param id UTLFId object
	 * @return absolute-path
	 */
	public  File getLocalFile(UTLFId id);
	/**
	 * Return the UTLF object identified by this ID. Reading or parsing problems surface as
	 * UTLFException or IOException, so callers must handle both.
	 */
	public  UTLF retrieveUTLF(UTLFId id) throws UTLFException, IOException;
}
