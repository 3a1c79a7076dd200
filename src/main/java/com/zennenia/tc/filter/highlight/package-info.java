/**
 * Makes non-null the default for every type in this package.
 */
@NullMarked
package com.zennenia.tc.filter.highlight;

import org.jspecify.annotations.NullMarked;
