/*
 * Wraps an indication priority in the inclusive range 0 to 31. Equality is by value, and the
 * display text marks both ends of the range.
 */
package com.zennenia.tc.param.ind.utils;

import com.zennenia.tc.Common;

import java.util.Objects;

public class Priority {
  /** Minimum priority. */
  public static final int MIN = 0;

  /** Maximum priority. */
  public static final int MAX = 31;

  private final int priority;

  public Priority(int priority) {
    // Out-of-range values such as 32 or -1 throw IllegalArgumentException, so every instance holds
    // a value within range.
    if(priority > MAX || priority < MIN)
      throw new IllegalArgumentException("Illegal priority: " + priority);
    this.priority = priority;
  }

  public int getValue() {
    return priority;
  }


  @Override
  public String toString() {
    String result = String.valueOf(priority);
    // Only 0 and 31 get a localized suffix; for example, 31 shows as 31 followed by the
    // highest-priority text.
    if(priority == MIN)
      result += Common.getStr("IndEditTab.ActionsTab.PriorityLowest");
    if(priority == MAX)
      result += Common.getStr("IndEditTab.ActionsTab.PriorityHighest");
    return result;
  }

  @Override
  public int hashCode() {
    return
        Objects.hash(priority);
  }


  @Override
  public boolean equals(Object o) {
    return
        this == o
            ||
            ( (o instanceof  Priority)
                &&
                ((Priority)o).priority == priority
            );
  }
}
