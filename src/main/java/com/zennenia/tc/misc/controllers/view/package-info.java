/**
 * Makes type uses in this package non-null by default, following JSpecify.
 */
@NullMarked
package com.zennenia.tc.misc.controllers.view;

import org.jspecify.annotations.NullMarked;
