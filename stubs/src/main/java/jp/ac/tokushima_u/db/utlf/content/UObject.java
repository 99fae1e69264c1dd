// Replacement for the absent jp.ac.tokushima_u library: a node of UTLF content (dict, array, string,
// reference, number, date, boolean, null, data). Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import java.net.URI;

public abstract class UObject implements Comparable<UObject> {
  URI basis;
  String scope;

  /** Text of a leaf; dicts give their node object's text, arrays their elements' texts joined. */
  public abstract String getText();

  /** Deep copy. */
  public abstract UObject duplicate();

  /** Kind rank used to order objects of different kinds. */
  abstract int rank();

  public URI getBasis() {
    return basis;
  }

  public void setBasis(URI b) {
    basis = b;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String s) {
    scope = s;
  }

  <T extends UObject> T copyAttributes(T to) {
    to.basis = basis;
    to.scope = scope;
    return to;
  }

  public boolean isDict() { return this instanceof UDict; }
  public boolean isArray() { return this instanceof UArray; }
  public boolean isString() { return this instanceof UString; }
  public boolean isReference() { return this instanceof UReference; }
  public boolean isInteger() { return this instanceof UInteger; }
  public boolean isReal() { return this instanceof UReal; }
  boolean isNumber() { return isInteger() || isReal(); }
  public boolean isDate() { return this instanceof UDate; }
  public boolean isNull() { return this instanceof UNull; }

  public UDict asDict() {
    return isDict() ? (UDict)this : null;
  }

  public UArray asArray() {
    return isArray() ? (UArray)this : null;
  }

  /** This string, or a string of this leaf's text; null for dicts and arrays. */
  public UString asString() {
    if (isString())
      return (UString)this;
    if (isDict() || isArray())
      return null;
    return new UString(getText());
  }

  /** This reference, or a reference made from a string holding a UTLF id; null otherwise. */
  public UReference asReference() {
    if (isReference())
      return (UReference)this;
    if (isString() && jp.ac.tokushima_u.db.utlf.UTLFId.isUTLFId(getText()))
      return copyAttributes(new UReference(getText()));
    return null;
  }

  public UInteger asInteger() throws UTLFException {
    return toInteger();
  }

  UInteger toInteger() {
    if (isInteger())
      return (UInteger)this;
    if (isReal())
      return new UInteger(Math.round(((UReal)this).getReal()));
    Long l = UInteger.parse(getText());
    return l == null ? null : new UInteger(l);
  }

  public UReal asReal() throws UTLFException {
    return toReal();
  }

  UReal toReal() {
    if (isReal())
      return (UReal)this;
    if (isInteger())
      return new UReal((double)((UInteger)this).getInteger());
    Double d = UReal.parse(getText());
    return d == null ? null : new UReal(d);
  }

  public UDate asDate() throws UTLFException {
    if (isDate())
      return (UDate)this;
    if (isDict() || isArray() || getText() == null)
      return null;
    UDate d = new UDate(getText());
    return d.isValid() ? d : null;
  }

  /** A real of this object's numeric text (commas ignored), or a null object when it is not a number. */
  public UObject castReal() throws UTLFException {
    UReal r = toReal();
    if (r == null && getText() != null) {
      Double d = UReal.parse(getText().replace(",", ""));
      if (d != null)
        r = new UReal(d);
    }
    return r != null ? r : new UNull();
  }

  /** Same kind and same value (structure for dicts and arrays), attributes aside. */
  public boolean equivalentTo(UObject o) {
    return equals(o);
  }

  /** Numbers by value, dates by date, others by kind then text. */
  @Override
  public int compareTo(UObject o) {
    if (o == null)
      return 1;
    if (isNumber() && o.isNumber()) {
      if (isInteger() && o.isInteger())
        return Long.compare(((UInteger)this).getInteger(), ((UInteger)o).getInteger());
      return Double.compare(toReal().getReal(), o.toReal().getReal());
    }
    if (isDate() && o.isDate())
      return ((UDate)this).compareDate((UDate)o);
    if (rank() != o.rank())
      return Integer.compare(rank(), o.rank());
    String a = getText(), b = o.getText();
    if (a == null || b == null)
      return a == null ? (b == null ? 0 : -1) : 1;
    return a.compareTo(b);
  }

  @Override
  public String toString() {
    String s = getText();
    return s == null ? "" : s;
  }
}
