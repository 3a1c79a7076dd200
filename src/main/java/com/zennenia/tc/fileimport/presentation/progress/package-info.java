/**
 * All types in this package are non-null by default unless annotated.
 */
@NullMarked
package com.zennenia.tc.fileimport.presentation.progress;

import org.jspecify.annotations.NullMarked;
