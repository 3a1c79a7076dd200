/**
 * Makes JSpecify treat types in this package as non-null unless marked nullable.
 */
@NullMarked
package com.zennenia.tc.fileimport.model.core.validation;

import org.jspecify.annotations.NullMarked;
