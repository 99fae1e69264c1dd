/*
 * Holds the settings for one source path of an operation: whether it is used, its sources, an
 * optional casting, conditions, a conversion and the RDB columns it feeds. createColumn fills
 * these from a dict config with keys "cast", "use", "condition", "conversion" and "rdb"; a missing
 * or non-dict config yields a column with use true and nothing else set.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class  OpColumn implements Serializable {
	UOperation operation;
	UPath path;
	public UPath getPath() { return path; }
	boolean use = true;
	List<OpSource> opSources = new ArrayList<OpSource>();
	OpCasting casting;
	/**
	 * Stays null unless a condition is configured; createColumn adds at most one.
	 */
	List<OpCondition> conditions;
	OpConversion conversion;
	List<OpRdbColumn> opRdbColumns = new ArrayList<OpRdbColumn>();
	public List<OpRdbColumn> getRdbColumns() { return opRdbColumns; }
	
	protected OpColumn(UOperation op, UPath p) {
		operation = op;
		path = p;
	}
	
	static OpColumn createColumn(UOperation op, UPath p, UObject cuo) throws UTLFException {
		OpColumn opc = new OpColumn(op, p);
		if (opc == null) return opc;
		
		if (cuo != null && cuo.isDict()) {
			UDict columnDict = cuo.asDict();
			opc.casting = OpCasting.createCasting(op, columnDict.getObject("cast"));
			opc.use = columnDict.getBoolean("use", true);
			UObject condition = columnDict.getObject("condition");
			if (condition != null && condition.isDict()) {
				OpCondition cond = OpCondition.createCondition(condition.asDict());
				if (cond != null) {
					if (opc.conditions == null) opc.conditions = new ArrayList<OpCondition>();
					opc.conditions.add(cond);
				}
			}
			UObject conversion = columnDict.getObject("conversion");
			if (conversion != null && conversion.isDict()) {
				opc.conversion = OpConversion.createConversion(op, conversion.asDict());
			}
			// Each rdb entry is built against this column; entries for which createRdbColumn
			// returns null are skipped.
			for (UObject rdb: columnDict.getObjectList(UObject.class, "rdb")) {
				OpRdbColumn opr = OpRdbColumn.createRdbColumn(opc, rdb);
				if (opr != null) {
					opc.opRdbColumns.add(opr);
				}
			}
			return opc;
		}
		else {
			return opc;
		}
	}
}
