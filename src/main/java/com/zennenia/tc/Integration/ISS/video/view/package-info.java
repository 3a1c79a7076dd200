/**
 * Makes types in this package non-null by default unless annotated otherwise.
 */
@NullMarked
package com.zennenia.tc.Integration.ISS.video.view;

import org.jspecify.annotations.NullMarked;
