package com.zennenia.tc;

import org.jspecify.annotations.NullMarked;

/**
 * A utility class containing helpers for performing numerical value
 * range-related assertions.
 */
@NullMarked
public final class RangeAssertions {

  /**
   * Check that a given number is in specified [minValue, maxValue] range
   * (inclusive) or throw an IllegalArgumentException describing the problem.
   *
   * @param value The value that should be in range.
   * @param minValue Minimum allowed value (included into valid range).
   * @param maxValue Maximum allowed value (included into valid range).
   * @param valueDescription Text to use in assertion exception message
   * for identifying the value.
   * @param <T> The value type, must be {@link Comparable} with itself.
   * @throws IllegalArgumentException if value is not in range.
   */
  public static <T extends Comparable<T>> void assertInRangeInclusive(
      T value,
      T minValue,
      T maxValue,
      String valueDescription) {
    // Both bounds are inclusive, so value equal to minValue or maxValue passes; a null value fails
    // with a NullPointerException before any message is built.
    if (value.compareTo(minValue) >= 0 && value.compareTo(maxValue) <= 0) {
      return;
    }
    // The message relies on toString of the three values, so types without a readable toString
    // give an unhelpful message.
    throw new IllegalArgumentException(
        "Value " + valueDescription + " must be in range [" + minValue + ", " + maxValue
        + "]. Actual value is " + value + ".");
  }
}
