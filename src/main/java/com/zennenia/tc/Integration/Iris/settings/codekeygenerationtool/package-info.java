/**
 * Treats every type use in this package as non-null unless it is annotated otherwise.
 */
@NullMarked
package com.zennenia.tc.Integration.Iris.settings.codekeygenerationtool;

import org.jspecify.annotations.NullMarked;
