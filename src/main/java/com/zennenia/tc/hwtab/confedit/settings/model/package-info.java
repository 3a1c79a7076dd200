/**
 * Types in this package are non-null unless marked otherwise.
 */
@NullMarked
package com.zennenia.tc.hwtab.confedit.settings.model;

import org.jspecify.annotations.NullMarked;
