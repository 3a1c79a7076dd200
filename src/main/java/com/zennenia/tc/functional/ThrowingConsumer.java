/*
 * Consumer-style callback whose accept may throw the checked exception E.
 */
package com.zennenia.tc.functional;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Exception>{
    void accept(T t) throws E;
}
