/**
 * Types in this package are non-null unless marked otherwise.
 */
@NullMarked
package com.zennenia.tc.param.operatorrights.ui.active;

import org.jspecify.annotations.NullMarked;
