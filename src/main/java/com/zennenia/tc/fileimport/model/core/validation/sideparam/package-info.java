/**
 * Makes JSpecify treat types in this package as non-null unless marked nullable.
 */
@NullMarked
package com.zennenia.tc.fileimport.model.core.validation.sideparam;

import org.jspecify.annotations.NullMarked;
