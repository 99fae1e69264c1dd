// Replacement for the absent jp.ac.tokushima_u library: operations over whole UTLF documents (load with
// an operation, group by key, save, normalize, prepare for register). Written from its callers.
package jp.ac.tokushima_u.db.utlf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.grid.PPForRegister;
import jp.ac.tokushima_u.db.utlf.operation.UOp;

public class UTLFFactory {
  /** What a remote machine of a grid is started as: its name, its code base, and whether it speaks SSL. */
  public static class RemoteMachineSpec {
    private final boolean ssl;
    private String name;
    private String implCodebase;

    public RemoteMachineSpec(boolean ssl) {
      this.ssl = ssl;
    }

    public String getName() { return name; }
    public void setName(String n) { name = n; }
    public void setImplCodebase(String c) { implCodebase = c; }
  }

  private static final PrintWriter ERR = new PrintWriter(new OutputStreamWriter(System.err, StandardCharsets.UTF_8), true);

  /** Applies op to the document and returns the document it leaves. */
  public static UTLF executeOperation(UOp op, UTLF u) throws UTLFException {
    UOp.Variable v = new UOp.Variable(u);
    op.doOperation(v, ERR);
    ERR.flush();
    return v.getUTLF();
  }

  /** Applies op to a document whose content is dict; returns the resulting content. */
  public static UDict executeOperation(UOp op, UDict dict) throws UTLFException {
    UTLF u = new UTLF();
    u.setContentDict(dict);
    u = executeOperation(op, u);
    return u == null ? null : u.getContentDict();
  }

  /** Loads the file, applies op (when given) and groups by keys (when any). */
  public static UTLF loadWithOperation(File file, UOp op, List<UPath> keys) throws UTLFException, IOException {
    UTLF u = new UTLF(file);
    if (op != null)
      u = executeOperation(op, u);
    if (u != null && keys != null && !keys.isEmpty())
      u = enDict(u, keys, false);
    return u;
  }

  /**
   * A copy of the document whose content groups its objects by key: each dict object goes under the
   * text at the first of keys it has (several under one text form an array). Objects with none of
   * the keys go under the null key when keepUnkeyed, else they are left out.
   */
  public static UTLF enDict(UTLF u, List<UPath> keys, boolean keepUnkeyed) throws UTLFException {
    UDict dict = new UDict();
    for (UObject o : u.getObjectList()) {
      String k = null;
      if (o.isDict())
        for (UPath p : keys)
          if ((k = o.asDict().getText(p, null)) != null)
            break;
      if (k != null)
        dict.addObject(k, o);
      else if (keepUnkeyed)
        dict.addObject(UDict.NULL_KEY, o);
    }
    UTLF r = new UTLF();
    r.copyFrom(u);
    r.setContentDict(dict);
    return r;
  }

  /** The first object of class c at path in the content (anywhere in it when path is null), or null. */
  public static <T extends UObject> T getSingleObject(Class<T> c, UTLF u, UPath path) {
    if (u == null || u.getContentDict() == null)
      return null;
    if (path != null) {
      List<T> l = u.getContentDict().getObjectList(c, path);
      return l.isEmpty() ? null : l.get(0);
    }
    return find(c, u.getContentDict());
  }

  private static <T extends UObject> T find(Class<T> c, UObject o) {
    if (c.isInstance(o))
      return c.cast(o);
    UArray children = o.isDict() ? o.asDict().unDict() : o.isArray() ? o.asArray() : new UArray();
    for (UObject e : children) {
      T t = find(c, e);
      if (t != null)
        return t;
    }
    return null;
  }

  public static void save(File file, UTLF u) throws UTLFException, IOException {
    if (u == null)
      throw new UTLFException("No UTLF to save to " + file);
    u.save(file);
  }

  /** Compares u with the copy in cache (none when the file is null or absent). */
  public static PPForRegister.Result preprocessForRegister(UTLF u, File cache) throws UTLFException, IOException {
    return PPForRegister.preprocess(u, cache != null && cache.isFile() ? new UTLF(cache) : null);
  }

  public static PPForRegister.Result preprocessForRegister(File file, File cache) throws UTLFException, IOException {
    return preprocessForRegister(new UTLF(file), cache);
  }

  public static PPForRegister.Result preprocessForRegister(UTLF u, UTLF old) throws UTLFException, IOException {
    return PPForRegister.preprocess(u, old);
  }

  /**
   * Reads a document, gives it id and date when these are set, and writes it normalized (opt: the
   * UTLF write options; texts, keys, one word, sorted keys).
   */
  public static void normalizeRDF(Writer dst, Reader src, int opt, UTLFId id, ZonedDateTime date) throws UTLFException, IOException {
    UTLF u = new UTLF(src);
    if (id != null)
      u.setID(id);
    if (date != null)
      u.setDate(date);
    u.write(dst, opt);
  }

  /** As normalizeRDF on files; dst is replaced only once the whole text is written and reads back. */
  public static boolean normalizeRDF(File dst, File src, int opt, UTLFId id, ZonedDateTime date) throws UTLFException, IOException {
    File dir = dst.getAbsoluteFile().getParentFile();
    if (dir != null)
      dir.mkdirs();
    File tmp = File.createTempFile("normalize", ".utlf", dir);
    try {
      try (Reader r = new InputStreamReader(new FileInputStream(src), StandardCharsets.UTF_8);
          Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
        normalizeRDF(w, r, opt, id, date);
      }
      new UTLF(tmp);
      Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } finally {
      tmp.delete();
    }
  }
}
