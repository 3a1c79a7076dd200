/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server;

import org.jspecify.annotations.NullMarked;
