/**
 * Types in this package are non-null unless marked Nullable.
 */
@NullMarked
package com.zennenia.tc.audit.entity;

import org.jspecify.annotations.NullMarked;
