/**
 * Types in this package are non-null unless marked otherwise.
 */
@NullMarked
package com.zennenia.tc.Integration.Iris.hw;

import org.jspecify.annotations.NullMarked;
