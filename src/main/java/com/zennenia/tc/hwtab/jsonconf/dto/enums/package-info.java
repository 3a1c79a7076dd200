/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import org.jspecify.annotations.NullMarked;
