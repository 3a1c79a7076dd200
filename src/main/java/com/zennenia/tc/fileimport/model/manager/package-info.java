/**
 * Declares references in this package non-null by default, per JSpecify.
 */
@NullMarked
package com.zennenia.tc.fileimport.model.manager;

import org.jspecify.annotations.NullMarked;
