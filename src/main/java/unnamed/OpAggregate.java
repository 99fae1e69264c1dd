/*
 * Holds one aggregate step of an operation: a destination path and the source paths it draws from.
 * createAggregate reads the "src" strings of a dictionary and parses each one with the owning
 * operation's parser.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class OpAggregate implements Serializable {
    UOperation operation;
    UPath dst;
    /**
     * Only the factory sets this, so an instance made through the constructor alone has null here.
     */
    ArrayList<UPath> srcs;
    protected OpAggregate(UOperation op, UPath p) {
        operation = op;
        dst = p;
    }
    static OpAggregate createAggregate(UOperation op, UPath p, UObject uo) throws UTLFException {
        // Anything other than a dictionary gives null rather than an error.
        if (uo == null || !uo.isDict())
            return null;
        UDict dict = uo.asDict();
        OpAggregate opa = new OpAggregate(op, p);
        opa.srcs = new ArrayList<>();
        for (UString o : dict.getNodeObjectList(UString.class, "src"))
            opa.srcs.add(op.parsePath(o.getText()));
        return opa;
    }

}
