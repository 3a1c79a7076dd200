/**
 * Makes every type use in this package non-null by default, per JSpecify.
 */
@NullMarked
package com.zennenia.tc.param.scim;

import org.jspecify.annotations.NullMarked;
