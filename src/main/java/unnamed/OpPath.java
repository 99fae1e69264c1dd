/*
 * Pairs a path with its owning operation; createPath just constructs the pair and does no
 * checking.
 */
package unnamed;

import java.io.Serializable;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class OpPath implements Serializable {
	UOperation operation;
	UPath path;
	protected OpPath(UOperation op,UPath p) {
		operation=op;
		path=p;
	}
	static OpPath createPath(UOperation op,UPath p) throws UTLFException {
		OpPath opr=new OpPath(op,p);
		return opr;
	}
}
