// Replacement for the absent jp.ac.tokushima_u library: a path of keys addressing a node in UTLF
// content; compared and hashed by its elements. Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UPath implements Comparable<UPath>, Iterable<String> {
  private final List<String> elements;

  public UPath(String... keys) {
    elements = new ArrayList<>(Arrays.asList(keys));
  }

  public UPath(List<String> keys) {
    elements = new ArrayList<>(keys);
  }

  public UPath(UPath base, String... keys) {
    elements = new ArrayList<>(base.elements);
    elements.addAll(Arrays.asList(keys));
  }

  public UPath(String first, UPath rest) {
    elements = new ArrayList<>();
    elements.add(first);
    elements.addAll(rest.elements);
  }

  public int size() {
    return elements.size();
  }

  String get(int i) {
    return elements.get(i);
  }

  String getLast() {
    return elements.isEmpty() ? null : elements.get(elements.size() - 1);
  }

  /** The elements joined by the delimiter. */
  public String getString(String delimiter) {
    return String.join(delimiter, elements);
  }

  @Override
  public Iterator<String> iterator() {
    return Collections.unmodifiableList(elements).iterator();
  }

  @Override
  public int compareTo(UPath o) {
    for (int i = 0; i < elements.size() && i < o.elements.size(); i++) {
      int c = elements.get(i).compareTo(o.elements.get(i));
      if (c != 0)
        return c;
    }
    return Integer.compare(elements.size(), o.elements.size());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UPath && elements.equals(((UPath)o).elements);
  }

  @Override
  public int hashCode() {
    return elements.hashCode();
  }

  @Override
  public String toString() {
    return getString("/");
  }
}
