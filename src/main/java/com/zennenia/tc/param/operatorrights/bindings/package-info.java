/**
 * Makes types in this package non-null by default unless marked otherwise.
 */
@NullMarked
package com.zennenia.tc.param.operatorrights.bindings;

import org.jspecify.annotations.NullMarked;
