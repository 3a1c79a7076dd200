/**
 * Treats unannotated types in this package as non-null under JSpecify.
 */
@NullMarked
package com.zennenia.tc.misc.urwlite.presentation.reports;

import org.jspecify.annotations.NullMarked;
