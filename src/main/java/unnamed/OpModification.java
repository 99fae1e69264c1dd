/*
 * Holds one modification rule for a path. createModification builds it from a settings dictionary
 * giving an operator, a "with" path parsed by the owning operation, an action and a value. It
 * returns null when the settings are not a dictionary, and nothing here applies the rule.
 */
package unnamed;

import java.io.Serializable;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class OpModification implements Serializable {
	UOperation operation;
	UPath path;
	String operator;
	UPath with;
	String action;
	UObject value;
	protected OpModification(UOperation op,UPath p) {
		operation=op;
		path=p;
	}
	static OpModification createModification(UOperation op,UPath p,UObject uo) throws UTLFException {
		if(uo!=null && uo.isDict()) {
			UDict dict=uo.asDict();
			OpModification opm=new OpModification(op,p);
			opm.operator=dict.getText("operator",null);
			// A missing "with" entry is passed to parsePath as an empty string.
			opm.with=opm.operation.parsePath(dict.getText("with",""));
			opm.action=dict.getText("action",null);
			opm.value=dict.getObject("value");
			return opm;
		}
		return null;
	}

}
