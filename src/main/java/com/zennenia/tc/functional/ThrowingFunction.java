/*
 * Single-argument function whose apply may throw the checked exception E.
 */
package com.zennenia.tc.functional;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
    R apply(T t) throws E;
}
