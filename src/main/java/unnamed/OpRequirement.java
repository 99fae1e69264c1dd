/*
 * Tests one condition on the value at a path in a record. createRequirement takes the mode from a
 * plain string, or from a dictionary's empty key along with optional "value", "values" and
 * "pattern" entries. checkRequirement then dispatches on the mode string. An unknown or null mode
 * accepts every record.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class OpRequirement implements Serializable {
	UOperation operation;
	UPath path;
	String mode;
	UObject value;
	UDate today;
	UArray values;
	String regexPattern;
	protected OpRequirement(UOperation op,UPath p) {
		operation=op;
		path=p;
	}
	static OpRequirement createRequirement(UOperation op,UPath p,UObject uo) throws UTLFException {
		OpRequirement opr=null;
		// The string form leaves value, values and regexPattern unset, so only "exist" and "valid"
		// have everything they read.
		if(uo.isString()) {
			opr=new OpRequirement(op,p);
			opr.mode=uo.getText();
		} else if(uo.isDict()) {
			UDict dict=uo.asDict();
			opr=new OpRequirement(op,p);
			opr.mode=dict.getText("","");
			opr.value=dict.getNodeObject("value");
			opr.values=new UArray(dict.getObjectList(UObject.class,"values"));
			opr.regexPattern=dict.getText("pattern","");
		}
		// today is fixed when the requirement is created, so a long-lived requirement compares
		// against its creation day, not the day of the check.
		if(opr!=null && "since-until-today".equals(opr.mode)) {
			opr.today=UDate.today();
		}
		return opr;
	}

	boolean checkRequirement(UDict dict,PrintWriter err) {
		if("exist".equals(mode)) {
			return (dict.getNodeObject(path)!=null);
		} else if("valid".equals(mode)) {
			UObject uo=dict.getNodeObject(path);
			return (uo!=null && TextUtility.textIsValid(uo.getText()));
		} else if("since-until-today".equals(mode)) {
			UObject uo=dict.getNodeObject(path);
			// Inclusive range: the field must be at least value and no later than today.
			return (uo!=null && uo.compareTo(value)>=0 && uo.compareTo(today)<=0);
		} else if(">".equals(mode)) {
			UObject uo=dict.getNodeObject(path);
			return (uo!=null && uo.compareTo(value)>0);
		} else if(">=".equals(mode)) {
			UObject uo=dict.getNodeObject(path);
			return (uo!=null && uo.compareTo(value)>=0);
		} else if("<".equals(mode)) {
			UObject uo=dict.getNodeObject(path);
			return (uo!=null && uo.compareTo(value)<0);
		} else if("<=".equals(mode)) {
			UObject uo=dict.getNodeObject(path);
			return (uo!=null && uo.compareTo(value)<=0);
		} else if("match".equals(mode)) {
			// Passes when the field's node object is an element of the "values" array.
			return (values!=null && values.hasObject(dict.getNodeObject(path)));
		} else if("matchRegex".equals(mode)) {
			UObject uo=dict.getNodeObject(path);
			String s;
			// s is assigned inside the condition so it is only matched after the validity check;
			// String.matches needs the whole text to match the pattern.
			return (uo!=null && TextUtility.textIsValid((s=uo.getText())) && s.matches(regexPattern));
		} else if("notMatchRegex".equals(mode)) {
			UObject uo=dict.getNodeObject(path);
			String s;
			// Negated regex test: a missing or invalid field passes.
			return ((uo==null) || !TextUtility.textIsValid((s=uo.getText())) || !s.matches(regexPattern));
		}
		return true;
	}
}
