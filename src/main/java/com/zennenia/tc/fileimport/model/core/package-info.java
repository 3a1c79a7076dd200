/**
 * Makes types in this package non-null by default, via JSpecify.
 */
@NullMarked
package com.zennenia.tc.fileimport.model.core;

import org.jspecify.annotations.NullMarked;
