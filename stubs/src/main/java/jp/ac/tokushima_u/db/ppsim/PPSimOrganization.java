// Replacement for the absent jp.ac.tokushima_u library: one organization row of the simulator's
// configuration (所属, クラスタ, output folder). Written from its callers.
package jp.ac.tokushima_u.db.ppsim;

public class PPSimOrganization {
  final String affiliation1;
  final String cluster;
  final String folder;

  PPSimOrganization(String affiliation1, String cluster, String folder) {
    this.affiliation1 = PPSimCommon.valid(affiliation1) ? affiliation1.trim() : null;
    this.cluster = PPSimCommon.valid(cluster) ? cluster.trim() : null;
    this.folder = PPSimCommon.valid(folder) ? folder.trim() : null;
  }

  public String getAffiliation1() { return affiliation1; }
  public String getCluster() { return cluster; }
  public String getFolder() { return folder; }
  public boolean hasCluster() { return cluster != null; }
}
