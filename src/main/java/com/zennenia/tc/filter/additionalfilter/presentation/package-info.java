/**
 * Makes non-null the package default; only members marked Nullable may be null.
 */
@NullMarked
package com.zennenia.tc.filter.additionalfilter.presentation;

import org.jspecify.annotations.NullMarked;
