/**
 * Unannotated types in this package are non-null by default.
 */
@NullMarked
package com.zennenia.tc.fileimport.model.core.util;

import org.jspecify.annotations.NullMarked;
