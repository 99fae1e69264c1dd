// Replacement for the absent jp.ac.tokushima_u library: an ordered list of UTLF content objects.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UArray extends UObject implements Iterable<UObject> {
  final List<UObject> list = new ArrayList<>();

  public UArray() {
  }

  public UArray(Collection<? extends UObject> objects) {
    for (UObject o : objects)
      if (o != null)
        list.add(o);
  }

  public void addObject(UObject o) {
    if (o != null)
      list.add(o);
  }

  /** Adds o; when unique, an equal object already held keeps it out. Returns whether it was added. */
  public boolean addObject(UObject o, boolean unique) {
    if (o == null || (unique && list.contains(o)))
      return false;
    list.add(o);
    return true;
  }

  public UObject getObject(int i) {
    return i >= 0 && i < list.size() ? list.get(i) : null;
  }

  /** The elements that are of class c, in order. */
  public <T extends UObject> List<T> getObjectList(Class<T> c) {
    List<T> r = new ArrayList<>();
    for (UObject o : list)
      if (c.isInstance(o))
        r.add(c.cast(o));
    return r;
  }

  public boolean removeObject(UObject o) {
    return list.remove(o);
  }

  public int size() {
    return list.size();
  }

  public boolean isEmpty() {
    return list.isEmpty();
  }

  public void sort(Comparator<? super UObject> c) {
    list.sort(c);
  }

  /**
   * Groups the dict elements by the text found at key: each group sits under that text in the
   * returned dict (several under one text form an array). Elements without that text are left out.
   */
  public UDict enDict(UPath key) {
    return enDict(key, false);
  }

  /** As enDict(key); when unique, an element equal to one already under its text is not added again. */
  public UDict enDict(UPath key, boolean unique) {
    UDict dict = new UDict();
    for (UObject o : list) {
      if (!o.isDict())
        continue;
      String k = o.asDict().getText(key, null);
      if (k != null)
        dict.addObject(k, o, unique);
    }
    return dict;
  }

  public boolean hasObject(UObject o) {
    return o != null && list.contains(o);
  }

  @Override
  public Iterator<UObject> iterator() {
    return list.iterator();
  }

  /** The elements' texts joined by ", ". */
  @Override
  public String getText() {
    StringBuilder sb = new StringBuilder();
    for (UObject o : list) {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(o.getText());
    }
    return sb.toString();
  }

  @Override
  int rank() {
    return 8;
  }

  @Override
  public UArray duplicate() {
    UArray a = copyAttributes(new UArray());
    for (UObject o : list)
      a.list.add(o.duplicate());
    return a;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UArray && ((UArray)o).list.equals(list);
  }

  @Override
  public int hashCode() {
    return list.hashCode();
  }
}
