/*
 * Holds one rule that compares a value with an argument and, when the comparison holds, replaces
 * the value with a configured one or removes it. createCondition copies operator, argument, action
 * and value from a dict without checking them; applyCondition returns the value unchanged when
 * operator, argument or action is missing, when the operator is not one of =, <=, <, >=, >, or
 * when the action is unknown.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;

public class OpCondition implements Serializable {
    String operator;
    UObject argument;
    String action;
    UObject value;
    
    protected OpCondition() {
    }
    
    static OpCondition createCondition(UDict dict) throws UTLFException {
        OpCondition opc = new OpCondition();
        opc.operator = dict.getText("operator", null);
        opc.argument = dict.getObject("argument");
        opc.action = dict.getText("action", null);
        opc.value = dict.getObject("value");
        return opc;
    }

    public UObject applyCondition(UObject obj, PrintWriter err) {
        if (!TextUtility.textIsValid(operator) || argument==null || action==null) return obj;

        boolean doAction = false;

        if (operator.equals("=")) {
            // The result rests on UObject.compareTo, and obj must be non-null here.
            if (obj.compareTo(argument)==0) doAction = true;
        }
        else if (operator.equals("<=")) {
            if (obj.compareTo(argument)<=0) doAction = true;
        }
        else if (operator.equals("<")) {
            if (obj.compareTo(argument)<0) doAction = true;
        }
        else if (operator.equals(">=")) {
            if (obj.compareTo(argument)>=0) doAction = true;
        }
        else if (operator.equals(">")) {
            if (obj.compareTo(argument)>0) doAction = true;
        }
        else {
            // TODO: ignore
        }
        if (doAction) {
            if ("substitute".equals(action)) {
                // substitute gives null when no "value" was configured; remove always gives null.
                obj = value;
            }
            else if ("remove".equals(action)) {
                obj = null;
            }
            else {
                // TODO: ignore
            }
        }
        return obj;
    }
}
