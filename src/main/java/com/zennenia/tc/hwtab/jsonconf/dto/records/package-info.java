/**
 * Treats type uses in this package as non-null unless annotated nullable.
 */
@NullMarked
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import org.jspecify.annotations.NullMarked;
