/**
 * All types in this package are non-null by default unless annotated.
 */
@NullMarked
package com.zennenia.tc.fileimport.presentation.progress.uivalidation;

import org.jspecify.annotations.NullMarked;
