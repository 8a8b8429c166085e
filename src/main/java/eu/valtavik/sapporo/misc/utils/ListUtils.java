/*
 * Provides list helpers: a mapping function, a mapping that drops nulls and swallows conversion
 * errors, and an index-based iteration that tolerates the handler adding or removing items.
 */
package eu.valtavik.sapporo.misc.utils;

import eu.valtavik.sapporo.misc.Callback;

import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ListUtils {

  /**
   * Returns null for null input and propagates whatever the conversion throws, leaving no partial
   * result.
   */
  public static <T, U> List<U> map(List<T> in, Function<T, U> conversion) throws Throwable {
    if (in == null) {
      return null;
    }
    List<U> out = new ArrayList<>();
    for (T item : in) {
      out.add(conversion.apply(item));
    }
    return out;
  }

  public static <T, U> List<U> compactMap(List<T> in, Function<T, U> conversion) {
    List<U> out;
    try {
      out = map(in, conversion);
    } catch (Throwable e) {
      Timber.e(e);
      out = null;
    }
    if (out != null) {
      // Removes nulls from the end backwards so removals do not shift indices still to be visited.
      for (int i = out.size() - 1; i >= 0; --i) {
        if (out.get(i) == null) {
          out.remove(i);
        }
      }
    }
    return out;
  }

  /**
   * Visits items by index, comparing the size and the identity (==) of the last handled item after
   * each callback to decide the next index. If an item before the current one is removed, the
   * index stays so the shifted item is not skipped: with [A,B,C], removing A while handling A
   * means B, now at 0, is handled next. If an item is inserted before, the repeated element is
   * skipped: [A,B] with X inserted at 0 goes on to B.
   */
  public static <T> void safeIterate(List<T> list, Callback<T> itemHandler) {
    int previousSize = list.size();
    int index = -1;
    T previousElement = null;

    while (true) {
      int nextIndex = index + 1;
      // Compared against the size recorded before the callback, so items appended while on the
      // last element are not visited: [A] with B appended stops after A.
      if (nextIndex >= previousSize) {
        return;
      }
      int newSize = list.size();

      if (previousSize != newSize) {
        if (newSize > previousSize) {
          Timber.w("Item added while iterating");

          if (previousElement != null && previousElement == list.get(nextIndex)) {
            Timber.w("The last item is same as current, skipping this index %d", nextIndex);
            index = nextIndex;
            previousSize = newSize;
            continue;
          }
          index = nextIndex;
        } else {
          Timber.w("Item deleted while iterating");
          if (nextIndex > 0) {
            if (index >= newSize || previousElement == null || previousElement != list.get(index)) {
              // stay on the current index, the following item moved into it
              Timber.w("The last item has changed! Reducing index from %d to %d", nextIndex, index);
            } else {
              Timber.w("... but the last item is same as before");
              index = nextIndex;
            }
          } else {
            index = nextIndex;
          }
        }
        previousSize = newSize;
      } else {
        index = nextIndex;
      }

      if (index >= previousSize) {
        Timber.w("Index over size, returning");
        return;
      }

      previousElement = list.get(index);
      itemHandler.call(previousElement);
    }
  }

}
