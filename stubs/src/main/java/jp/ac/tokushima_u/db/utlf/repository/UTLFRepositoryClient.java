// Replacement for the absent jp.ac.tokushima_u library. A local stand-in for a repository server: it
// stores and serves UTLF documents by id, and equivalent-id pairs by note, in a local directory
// (DIR/utlf/SYSTEM/LOCAL.utlf, DIR/eqid/NOTE.tsv, DIR/register.log). Written from its callers.
package jp.ac.tokushima_u.db.utlf.repository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFEqIdPair;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class UTLFRepositoryClient {
  private final File dir;
  private Map<UTLFId, Set<UTLFId>> eqIds;

  public UTLFRepositoryClient(File dir) {
    this.dir = dir;
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /** The file that holds the document of id. */
  File getFile(UTLFId id) {
    return new File(new File(new File(dir, "utlf"), enc(id.getSystemId())), enc(id.getLocalPart()) + ".utlf");
  }

  public boolean register(UTLF u, String registrant) throws UTLFException, IOException {
    return register(u, registrant, true);
  }

  /**
   * Stores u under its id. Without replace, a stored document of the same id is kept and false is
   * returned. A document whose id is not a UTLF id is refused.
   */
  public boolean register(UTLF u, String registrant, boolean replace) throws UTLFException, IOException {
    URI uri = u.getID();
    if (!UTLFId.isUTLFId(uri)) throw new UTLFException("Repository: not a UTLF id: " + uri);
    UTLFId id = new UTLFId(uri);
    File file = getFile(id);
    synchronized (this) {
      if (!replace && file.exists()) return false;
      File tmp = new File(file.getPath() + ".tmp" + Thread.currentThread().getId());
      u.save(tmp);
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      log("register", registrant, id.toString());
    }
    return true;
  }

  /** The stored document of id, or null. */
  public UTLF retrieve(UTLFId id) throws UTLFException, IOException {
    File file = getFile(id);
    if (!file.isFile()) return null;
    return new UTLF(file);
  }

  /** Replaces the pairs recorded under note by pairs. */
  public synchronized void registerEqIdPairs(List<UTLFEqIdPair> pairs, String note, String registrant) throws UTLFException, IOException {
    File eqdir = new File(dir, "eqid");
    eqdir.mkdirs();
    File file = new File(eqdir, enc(note) + ".tsv");
    File tmp = new File(file.getPath() + ".tmp");
    try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8))) {
      for (UTLFEqIdPair p : pairs)
        pw.println(p.getId1() + "\t" + clean(p.getTitle1()) + "\t" + p.getId2() + "\t" + clean(p.getTitle2()));
    }
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    eqIds = null;
    log("eqid", registrant, note + " (" + pairs.size() + ")");
  }

  private static String clean(String s) {
    return s == null ? "" : s.replaceAll("[\t\r\n]", " ");
  }

  /** The ids recorded as equivalent to id by any note (id included). */
  public synchronized Set<UTLFId> retrieveEquivalentIds(UTLFId id) throws UTLFException {
    if (eqIds == null) eqIds = loadEqIds();
    Set<UTLFId> set = new TreeSet<>();
    set.add(id);
    Set<UTLFId> s = eqIds.get(id);
    if (s != null) set.addAll(s);
    return set;
  }

  private Map<UTLFId, Set<UTLFId>> loadEqIds() throws UTLFException {
    Map<UTLFId, Set<UTLFId>> map = new HashMap<>();
    File[] files = new File(dir, "eqid").listFiles((d, n) -> n.endsWith(".tsv"));
    if (files == null) return map;
    for (File f : files) {
      try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
        String line;
        while ((line = br.readLine()) != null) {
          String[] a = line.split("\t", -1);
          if (a.length < 3) continue;
          UTLFId id1 = new UTLFId(a[0]), id2 = new UTLFId(a[2]);
          map.computeIfAbsent(id1, k -> new TreeSet<>()).add(id2);
          map.computeIfAbsent(id2, k -> new TreeSet<>()).add(id1);
        }
      } catch (IOException ex) {
        throw new UTLFException("Repository: cannot read " + f, ex);
      }
    }
    return map;
  }

  private void log(String op, String registrant, String what) throws IOException {
    dir.mkdirs();
    try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, "register.log"), true), StandardCharsets.UTF_8))) {
      pw.println(ZonedDateTime.now() + "\t" + op + "\t" + registrant + "\t" + what);
    }
  }
}
