// Replacement for the absent jp.ac.tokushima_u library: a period between two dates. Written from its
// callers.
package jp.ac.tokushima_u.edb;

public class EdbDate2 {
  private final EdbDate from;
  private final EdbDate to;

  public EdbDate2(EdbDate from, EdbDate to) {
    this.from = from;
    this.to = to;
  }

  public EdbDate getDateFrom() { return from; }

  public EdbDate getDateTo() { return to; }
}
