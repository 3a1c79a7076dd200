/**
 * Types in this package are non-null unless marked nullable.
 */
@NullMarked
package com.zennenia.tc.filter.filtermodel;

import org.jspecify.annotations.NullMarked;
