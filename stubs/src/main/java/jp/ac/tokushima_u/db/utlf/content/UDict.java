// Replacement for the absent jp.ac.tokushima_u library: a dictionary of UTLF content, key -> object.
// A key added to several times holds a UArray of its values. The null key "" holds the dict's own
// node object: a path whose end is a dict resolves, as a node, to that dict's "" entry.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UDict extends UObject {
  public static final String NULL_KEY = "";

  final LinkedHashMap<String,UObject> map = new LinkedHashMap<>();

  public UDict() {
  }

  public static boolean isNullKey(String k) {
    return k == null || k.isEmpty();
  }

  private static String key(String k) {
    return k == null ? NULL_KEY : k;
  }

  // ---- keys

  public Set<String> getKeySet() {
    return map.keySet();
  }

  public List<String> getKeyList() {
    return new ArrayList<>(map.keySet());
  }

  public List<String> getSortedKeyList() {
    List<String> l = getKeyList();
    l.sort(null);
    return l;
  }

  public int size() {
    return map.size();
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public boolean isSingleAndNullKeyed() {
    return map.size() == 1 && map.containsKey(NULL_KEY);
  }

  public void removeAllObjects() {
    map.clear();
  }

  // ---- path walking

  /** The dict that holds the last element of path, or null; created on the way when create. */
  private UDict parentOf(UPath path, boolean create) {
    UDict d = this;
    for (int i = 0; i + 1 < path.size() && d != null; i++)
      d = d.step(path.get(i), create);
    return d;
  }

  /** The dict under key k: a dict value, the first dict of an array value, or (when create) a new one. */
  private UDict step(String k, boolean create) {
    k = key(k);
    UObject o = map.get(k);
    if (o instanceof UDict)
      return (UDict)o;
    if (o instanceof UArray)
      for (UObject e : (UArray)o)
        if (e instanceof UDict)
          return (UDict)e;
    if (!create)
      return null;
    UDict d = new UDict();
    if (o != null)
      d.map.put(NULL_KEY, o);
    map.put(k, d);
    return d;
  }

  /** Every value reached by path, following all dicts of arrays on the way; arrays at the end are flattened. */
  private List<UObject> collect(UPath path) {
    List<UObject> cur = new ArrayList<>();
    cur.add(this);
    for (int i = 0; i < path.size(); i++) {
      List<UObject> next = new ArrayList<>();
      for (UObject o : cur) {
        if (!(o instanceof UDict))
          continue;
        UObject v = ((UDict)o).map.get(key(path.get(i)));
        if (v instanceof UArray)
          next.addAll(((UArray)v).list);
        else if (v != null)
          next.add(v);
      }
      cur = next;
    }
    if (path.size() == 0)
      return flatten(this);
    return cur;
  }

  private static List<UObject> flatten(UObject v) {
    List<UObject> l = new ArrayList<>();
    if (v instanceof UArray)
      l.addAll(((UArray)v).list);
    else if (v != null)
      l.add(v);
    return l;
  }

  private static UObject node(UObject o) {
    while (o instanceof UDict) {
      UObject n = ((UDict)o).map.get(NULL_KEY);
      if (n == null)
        return null;
      o = n;
    }
    return o;
  }

  private static <T extends UObject> T as(Class<T> c, UObject o) {
    return c.isInstance(o) ? c.cast(o) : null;
  }

  // ---- get

  public UObject getObject(String k) {
    return map.get(key(k));
  }

  public UObject getObject(UPath path) {
    if (path.size() == 0)
      return this;
    UDict d = parentOf(path, false);
    return d == null ? null : d.getObject(path.getLast());
  }

  public <T extends UObject> T getObject(Class<T> c, String k) {
    return as(c, getObject(k));
  }

  public <T extends UObject> T getObject(Class<T> c, UPath path) {
    return as(c, getObject(path));
  }

  /** The values at k (an array value gives its elements) that are of class c. */
  public <T extends UObject> List<T> getObjectList(Class<T> c, String k) {
    return getObjectList(c, new UPath(key(k)));
  }

  public <T extends UObject> List<T> getObjectList(Class<T> c, UPath path) {
    List<T> r = new ArrayList<>();
    for (UObject o : collect(path))
      if (c.isInstance(o))
        r.add(c.cast(o));
    return r;
  }

  public boolean hasNodeObject() {
    return map.containsKey(NULL_KEY);
  }

  public UObject getNodeObject() {
    return node(this);
  }

  /** The value at k, or, when that is a dict, its node object. */
  public UObject getNodeObject(String k) {
    return node(getObject(k));
  }

  public UObject getNodeObject(UPath path) {
    return node(getObject(path));
  }

  public <T extends UObject> T getNodeObject(Class<T> c, String k) {
    return as(c, getNodeObject(k));
  }

  public <T extends UObject> T getNodeObject(Class<T> c, UPath path) {
    return as(c, getNodeObject(path));
  }

  public <T extends UObject> List<T> getNodeObjectList(Class<T> c, String k) {
    return getNodeObjectList(c, new UPath(key(k)));
  }

  /** As getObjectList, with each dict replaced by its node object(s); a dict without one stays itself. */
  public <T extends UObject> List<T> getNodeObjectList(Class<T> c, UPath path) {
    List<T> r = new ArrayList<>();
    for (UObject o : collect(path)) {
      List<UObject> l = o instanceof UDict && ((UDict)o).hasNodeObject() ? flatten(((UDict)o).map.get(NULL_KEY)) : flatten(o);
      for (UObject e : l) {
        e = e instanceof UDict && !((UDict)e).hasNodeObject() ? e : node(e);
        if (c.isInstance(e))
          r.add(c.cast(e));
      }
    }
    return r;
  }

  public UDict getDict(String k) throws UTLFException {
    return as(UDict.class, getObject(k));
  }

  public UDict getDict(UPath path) throws UTLFException {
    return as(UDict.class, getObject(path));
  }

  public UDict getDict(UPath path, UDict def) throws UTLFException {
    UDict d = getDict(path);
    return d != null ? d : def;
  }

  private static String text(UObject o, String def) {
    // A key holding several values gives the first one's text.
    if (o instanceof UArray)
      o = node(((UArray)o).getObject(0));
    if (o == null || o instanceof UNull)
      return def;
    String s = o.getText();
    return s != null ? s : def;
  }

  /** Text of the node object at k (the first, when several); def when there is none. */
  public String getText(String k, String def) {
    return text(getNodeObject(k), def);
  }

  public String getText(UPath path, String def) {
    return text(getNodeObject(path), def);
  }

  private static Long integer(UObject o) {
    if (o == null || o.isDict() || o.isArray())
      return null;
    UInteger i = o.toInteger();
    return i == null ? null : i.getInteger();
  }

  public long getInteger(String k, long def) throws UTLFException {
    Long l = integer(getNodeObject(k));
    return l != null ? l : def;
  }

  public long getInteger(UPath path, long def) throws UTLFException {
    Long l = integer(getNodeObject(path));
    return l != null ? l : def;
  }

  public int getInteger(UPath path, int def) throws UTLFException {
    Long l = integer(getNodeObject(path));
    return l != null ? l.intValue() : def;
  }

  private static Double real(UObject o) {
    if (o == null || o.isDict() || o.isArray())
      return null;
    UReal r = o.toReal();
    return r == null ? null : r.getReal();
  }

  public double getReal(String k, double def) throws UTLFException {
    Double d = real(getNodeObject(k));
    return d != null ? d : def;
  }

  public double getReal(UPath path, double def) throws UTLFException {
    Double d = real(getNodeObject(path));
    return d != null ? d : def;
  }

  /** The node object at path as a date; def when there is none or it is no date. */
  public UDate getDate(UPath path, UDate def) throws UTLFException {
    UObject o = getNodeObject(path);
    UDate d = o == null ? null : o.asDate();
    return d != null ? d : def;
  }

  private static Boolean bool(UObject o) {
    if (o instanceof UBoolean)
      return ((UBoolean)o).getBoolean();
    if (o instanceof UInteger)
      return ((UInteger)o).getInteger() != 0;
    if (o instanceof UString) {
      String s = o.getText().trim();
      if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1"))
        return true;
      if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0"))
        return false;
    }
    return null;
  }

  public boolean getBoolean(String k, boolean def) throws UTLFException {
    Boolean b = bool(getNodeObject(k));
    return b != null ? b : def;
  }

  // ---- put / add

  /** Sets k to o, replacing what was there. */
  public void putObject(String k, UObject o) {
    if (o == null)
      map.remove(key(k));
    else
      map.put(key(k), o);
  }

  public void putObject(UPath path, UObject o) {
    if (path.size() == 0)
      return;
    parentOf(path, true).putObject(path.getLast(), o);
  }

  /** Adds o under k; a key added to several times holds an array of its values. */
  public void addObject(String k, UObject o) {
    addObject(k, o, false);
  }

  /** As addObject; when unique, a value equal to one already under k is not added. Returns whether added. */
  boolean addObject(String k, UObject o, boolean unique) {
    if (o == null)
      return false;
    k = key(k);
    UObject cur = map.get(k);
    if (cur == null) {
      map.put(k, o);
      return true;
    }
    if (unique && flatten(cur).contains(o))
      return false;
    if (cur instanceof UArray) {
      ((UArray)cur).list.add(o);
    } else {
      UArray a = new UArray();
      a.list.add(cur);
      a.list.add(o);
      map.put(k, a);
    }
    return true;
  }

  public void addObject(UPath path, UObject o) {
    if (path.size() > 0)
      parentOf(path, true).addObject(path.getLast(), o);
  }

  /** Sets the node at k: into the "" entry when k holds a dict, else k itself. Returns whether the node changed. */
  public boolean putNodeObject(String k, UObject o) {
    UObject cur = getObject(k);
    if (cur instanceof UDict && cur != o)
      return ((UDict)cur).putNodeObject(NULL_KEY, o);
    putObject(k, o);
    return cur == null ? o != null : !cur.equals(o);
  }

  public boolean putNodeObject(UPath path, UObject o) {
    if (path.size() == 0)
      return false;
    return parentOf(path, true).putNodeObject(path.getLast(), o);
  }

  public void addNodeObject(String k, UObject o) {
    addNodeObject(k, o, false);
  }

  /**
   * Adds to the node at k (the "" entry when k holds a dict); when unique, an equal value is not added again.
   * A dict added is a value of its own: it joins the values at k, as with addObject.
   */
  public boolean addNodeObject(String k, UObject o, boolean unique) {
    UObject cur = getObject(k);
    if (cur instanceof UDict && cur != o && !(o instanceof UDict))
      return ((UDict)cur).addNodeObject(NULL_KEY, o, unique);
    return addObject(k, o, unique);
  }

  public void addNodeObject(UPath path, UObject o) {
    addNodeObject(path, o, false);
  }

  public boolean addNodeObject(UPath path, UObject o, boolean unique) {
    if (path.size() == 0)
      return false;
    return parentOf(path, true).addNodeObject(path.getLast(), o, unique);
  }

  // ---- remove

  public UObject removeObject(String k) {
    return map.remove(key(k));
  }

  public UObject removeObject(UPath path) {
    UDict d = parentOf(path, false);
    return d == null || path.size() == 0 ? null : d.removeObject(path.getLast());
  }

  /** Removes the node at k: the "" entry when k holds a dict, else k itself. */
  public UObject removeNodeObject(String k) {
    UObject cur = getObject(k);
    if (cur instanceof UDict)
      return ((UDict)cur).removeObject(NULL_KEY);
    return removeObject(k);
  }

  public UObject removeNodeObject(UPath path) {
    UDict d = parentOf(path, false);
    return d == null || path.size() == 0 ? null : d.removeNodeObject(path.getLast());
  }

  // ---- whole-dict operations

  /**
   * Merges other into this dict: dicts under the same key merge recursively; other values are added
   * beside the present ones when pile, else they replace them.
   */
  public void merge(UDict other, boolean pile) throws UTLFException {
    for (Map.Entry<String,UObject> e : other.map.entrySet()) {
      UObject cur = map.get(e.getKey());
      UObject v = e.getValue();
      if (cur instanceof UDict && v instanceof UDict)
        ((UDict)cur).merge((UDict)v, pile);
      else if (pile)
        addObject(e.getKey(), v.duplicate(), true);
      else
        map.put(e.getKey(), v.duplicate());
    }
  }

  /** Replaces, throughout, every dict holding only the "" key by its node object. */
  public void shrinkNullKeyedDict() {
    for (Map.Entry<String,UObject> e : map.entrySet())
      e.setValue(shrink(e.getValue()));
  }

  private static UObject shrink(UObject o) {
    if (o instanceof UDict) {
      UDict d = (UDict)o;
      d.shrinkNullKeyedDict();
      if (d.isSingleAndNullKeyed())
        return d.map.get(NULL_KEY);
    } else if (o instanceof UArray) {
      List<UObject> l = ((UArray)o).list;
      for (int i = 0; i < l.size(); i++)
        l.set(i, shrink(l.get(i)));
    }
    return o;
  }

  /** All values, arrays flattened, in key order. */
  public UArray unDict() {
    UArray a = new UArray();
    for (UObject o : map.values())
      a.list.addAll(flatten(o));
    return a;
  }

  @Override
  public String getText() {
    UObject n = getNodeObject();
    return n == null ? "" : n.getText();
  }

  @Override
  int rank() {
    return 9;
  }

  @Override
  public UDict duplicate() {
    UDict d = copyAttributes(new UDict());
    for (Map.Entry<String,UObject> e : map.entrySet())
      d.map.put(e.getKey(), e.getValue().duplicate());
    return d;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UDict && ((UDict)o).map.equals(map);
  }

  @Override
  public int hashCode() {
    return map.hashCode();
  }
}
