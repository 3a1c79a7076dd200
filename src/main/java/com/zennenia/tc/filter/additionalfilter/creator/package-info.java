/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.zennenia.tc.filter.additionalfilter.creator;

import org.jspecify.annotations.NullMarked;
