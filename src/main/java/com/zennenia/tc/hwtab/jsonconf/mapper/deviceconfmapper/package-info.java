/**
 * Makes types in this package non-null by default unless they are annotated otherwise.
 */
@NullMarked
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import org.jspecify.annotations.NullMarked;
