/**
 * Declares every type use in the player package non-null unless annotated otherwise, per JSpecify.
 */
@NullMarked
package com.zennenia.tc.Integration.ISS.player;

import org.jspecify.annotations.NullMarked;
