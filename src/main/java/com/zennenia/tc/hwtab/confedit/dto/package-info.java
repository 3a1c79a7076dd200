/**
 * Makes every type in this package non-null by default under JSpecify.
 */
@NullMarked
package com.zennenia.tc.hwtab.confedit.dto;

import org.jspecify.annotations.NullMarked;
