/**
 * Unannotated types in this package are treated as non-null by default.
 */
@NullMarked
package com.zennenia.tc.adminui.dbconfig;

import org.jspecify.annotations.NullMarked;
