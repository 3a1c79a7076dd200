/*
 * Closed integer intervals, used as minute-of-day ranges, with helpers for summing lengths,
 * intersecting two collections of intervals and formatting them as HH:MM. cross first brings both
 * inputs into sorted, merged form through toNormalizedList and then walks them with two indexes,
 * emitting each overlap as a new range. A null or empty input to cross gives null, and
 * getSumLength counts null as zero, so the two can be chained.
 */
package com.zennenia.tc.misc.leroy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class IntRange implements Comparable<IntRange> {
  /**
   * Both bounds are inclusive; the fields are public and mutable, and DataProvider extends right
   * in place.
   */
  public int left;
  public int right;

  public IntRange(int left, int right) {
    this.left = left;
    this.right = right;
  }
  /**
   * Orders by left, then by right; this is the order the sort in toNormalizedList uses.
   */
  @Override
  public int compareTo(IntRange o) {
    if (left < o.left)
      return -1;
    else if (left > o.left)
      return 1;
    else if (right < o.right)
      return -1;
    else if (right > o.right)
      return 1;
    return 0;
  }
  /**
   * Counts both ends: [480-539] has length 60.
   */
  public int len() {
    return right - left + 1;
  }
  public boolean contains(int value) {
    return (value >= left && value <= right);
  }
  public String toHHMMString() {
    return "[" + formatHHMM(left) + "-" + formatHHMM(right) + "]";
  }
  public static String toHHMMString(Collection<IntRange> ranges) {
    if (ranges == null || ranges.size() < 1)
      return "";

    StringBuilder sb = new StringBuilder();

    for (IntRange range : ranges) {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(range.toHHMMString());
    }
    return sb.toString();
  }

  //------------ Static ------------
  public static int getSumLength(Collection<IntRange> ranges) {
    if (ranges == null)
      return 0;

    int r = 0;
    for (IntRange x : ranges) {
      r += x.len();
    }
    return r;
  }
  public static int getSumLength(IntRange range) {
    return range.len();
  }
  /**
   * Normalized means strictly ascending with no shared points; touching ranges such as [0-5],[6-9]
   * count as normalized.
   */
  private static boolean isNormalized(List<IntRange> list) {
    for (int i = 1; i < list.size(); ++i) {
      IntRange prev = list.get(i-1);
      IntRange cur = list.get(i);
      if (cur.left <= prev.right)
        return false;
    }
    return true;
  }
  /**
   * Returns the input list itself when it is already normalized; otherwise it returns a sorted,
   * merged copy. A merged range is a new IntRange, so the caller's objects are left unchanged.
   */
  private static List<IntRange> toNormalizedList(Collection<IntRange> set) {
    if (set instanceof List) {
      List<IntRange> list = (List<IntRange>)set;
      if (isNormalized(list))
        return list;
    }
    List<IntRange> list = new ArrayList<IntRange>(set);
    Collections.sort(list);
    // After a merge the index steps back, so the widened range is compared with its new neighbour.
    // Example: [0-5],[3-8],[7-9] becomes [0-8] and then [0-9].
    for (int i = 0; i < list.size()-1; ++i) {
      IntRange cur = list.get(i);
      IntRange next = list.get(i+1);
      if (cur.right >= next.left) {
        list.set(i, new IntRange(cur.left, Math.max(cur.right, next.right)));
        list.remove(i+1);
        --i;
      }
    }
    return list;
  }
  /**
   * Returns the intersection of two collections as a new list, or null when either input is null
   * or empty.
   */
  public static Collection<IntRange> cross(Collection<IntRange> aSet, Collection<IntRange> bSet) {
    if (aSet == null || aSet.size() < 1 || bSet == null || bSet.size() < 1)
      return null;

    List<IntRange> aList = toNormalizedList(aSet);
    List<IntRange> bList = toNormalizedList(bSet);

    List<IntRange> result = new ArrayList<IntRange>();

    int aPos = 0;
    int bPos = 0;

    // Whichever current range ends first is advanced after its overlap is emitted, so each overlap
    // is output once. Example: a = [0-10],[20-30] and b = [5-25] give [5-10],[20-25].
    while (aPos < aList.size() && bPos < bList.size()) {
      IntRange aItem = aList.get(aPos);
      IntRange bItem = bList.get(bPos);

      if (aItem.left <= bItem.left) {
        if (bItem.left > aItem.right) { // no movement in b
          ++aPos;
        } else {
          //----- We know for sure that b.right >= b.left >= a.left => move a ? -----
          if (bItem.right > aItem.right) { // full movement in a!
            result.add(new IntRange(bItem.left, aItem.right));
            ++aPos;
          } else { // full movement in b!
            result.add(new IntRange(bItem.left, bItem.right));
            ++bPos;
          }
        }
      } else { // a.left > b.left
        if (aItem.left > bItem.right) { // no movement in a!
          ++bPos;
        } else { // movement in a and maybe in b!
          if (aItem.right > bItem.right) { // full movement in b!
            result.add(new IntRange(aItem.left, bItem.right));
            ++bPos;
          } else { // full movement in a!
            result.add(new IntRange(aItem.left, aItem.right));
            ++aPos;
          }
        }
      }
    }

    return result;
  }
  /**
   * Intersects with a single range by wrapping it in a one-element list.
   */
  public static Collection<IntRange> cross(Collection<IntRange> aSet, IntRange bSet) {
    ArrayList<IntRange> l = new ArrayList<IntRange>();
    l.add(bSet);
    return cross(aSet, l);
  }
  public static Collection<IntRange> cross(IntRange aSet, Collection<IntRange> bSet) {
    ArrayList<IntRange> l = new ArrayList<IntRange>();
    l.add(aSet);
    return cross(l, bSet);
  }
  /**
   * Minutes to HH:MM: 615 gives 10:15. Values of 1440 and above show hours past 24.
   */
  public static String formatHHMM(int value) {
    return String.format("%02d:%02d", value / 60, value % 60);
  }
}
