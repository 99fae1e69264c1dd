/*
 * Extends a column with a list of source paths plus prefix, delimiter and postfix strings, all
 * read from a dict config by createCombination together with a casting and RDB columns. A null or
 * non-dict config returns null, and the "use", "condition" and "conversion" keys are not read
 * here.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;

class OpCombination extends OpColumn implements Serializable {
	List<UPath> paths = new ArrayList<UPath>();
	String prefix = "";
	String delimiter = "-";
	String postfix = "";
	
	protected OpCombination(UOperation op, UPath p) {
		super(op, p);
	}
	
	static OpCombination createCombination(UOperation op, UPath p, UObject uo) throws UTLFException {
		if (uo != null && uo.isDict()) {
			OpCombination comb =new OpCombination(op, p);
			if (comb == null) return null;
			
			UDict combDict = uo.asDict();
			comb.prefix = combDict.getText("prefix", "");
			comb.delimiter = combDict.getText("delimiter", "-");
			comb.postfix = combDict.getText("postfix", "");
			comb.casting = OpCasting.createCasting(op, combDict.getObject("cast"));
			List<UString> cpaths = combDict.getObjectList(UString.class, "path");
			if (cpaths != null && !cpaths.isEmpty()) {
				for (UString cp: cpaths) {
					// Each path text is parsed through the operation and kept in config order.
					comb.paths.add(op.parsePath(cp.getText()));
				}
			}
			for (UObject rdb: combDict.getObjectList(UObject.class, "rdb")) {
				OpRdbColumn opr = OpRdbColumn.createRdbColumn(comb, rdb);
				if (opr != null) {
					comb.opRdbColumns.add(opr);
				}
			}
			return comb;
		}
		else {
			return null;
		}
	}
}
