/*
 * Keeps a fixed two-way mapping between three Priority constants and the ints 0, 1 and 2, built
 * once in the static initializer. valueByPriority is filled first, and priorityByValue is then
 * derived from its entries so that both lookups agree. toValue and fromValue throw rather than
 * return null for anything outside the mapping.
 */
package app.priority;

import android.util.SparseArray;

import java.util.HashMap;

import com.google.android.datatransport.Priority;

import text.FormatUtils;

/** Maps Priority values to int values and back. */
public abstract class PriorityMapping {

  public static final SparseArray priorityByValue;
  public static final HashMap valueByPriority;

  static {
    priorityByValue = new SparseArray();

    HashMap<Priority, Integer> map = new HashMap();
    map.put(Priority.DEFAULT, 0);
    map.put(Priority.VERY_LOW, 1);
    map.put(Priority.HIGHEST, 2);
    valueByPriority = map;

    // Each int appears once, so the map's iteration order does not matter; HIGHEST lands at key 2
    // whichever entry comes first.
    for (Priority priority : ((HashMap<Priority, Integer>) valueByPriority).keySet()) {
      priorityByValue.append(((Integer) ((HashMap) valueByPriority).get(priority)), priority);
    }
  }

  public static int toValue(Priority priority) {
    Integer value = (Integer) ((HashMap) valueByPriority).get(priority);
    if (value == null) {
      throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    }
    return value;
  }

  public static Priority fromValue(int value) {
    Priority priority = (Priority) priorityByValue.get(value);
    if (priority == null) {
      throw new IllegalArgumentException(FormatUtils.concat(value, "Unknown Priority for value "));
    }
    return priority;
  }
}
