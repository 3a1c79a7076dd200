/**
 * Types in this package are non-null by default under JSpecify.
 */
@NullMarked
package com.zennenia.tc.param.operatorrights.entityrights;

import org.jspecify.annotations.NullMarked;
