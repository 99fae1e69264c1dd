// Replacement for the absent jp.ac.tokushima_u library: an operation applied to a UTLF document held
// in a Variable. Written from its callers.
package jp.ac.tokushima_u.db.utlf.operation;

import java.io.PrintWriter;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;

public abstract class UOp {
  /** The document an operation works on; the operation may replace it. */
  public static class Variable {
    private UTLF utlf;

    public Variable(UTLF u) {
      utlf = u;
    }

    public UTLF getUTLF() {
      return utlf;
    }

    public void setUTLF(UTLF u) {
      utlf = u;
    }
  }

  /** Applies the operation to var's document, reporting problems to err; false when it could not apply. */
  public abstract boolean doOperation(Variable var, PrintWriter err) throws UTLFException;
}
