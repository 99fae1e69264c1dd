// Replacement for the absent jp.ac.tokushima_u library: a pair of equivalent UTLF ids with their titles.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf;

public class UTLFEqIdPair {
  private final UTLFId id1, id2;
  private final String title1, title2;

  public UTLFEqIdPair(UTLFId id1, String title1, UTLFId id2, String title2) {
    this.id1 = id1;
    this.title1 = title1;
    this.id2 = id2;
    this.title2 = title2;
  }

  public UTLFId getId1() { return id1; }
  public String getTitle1() { return title1; }
  public UTLFId getId2() { return id2; }
  public String getTitle2() { return title2; }
}
