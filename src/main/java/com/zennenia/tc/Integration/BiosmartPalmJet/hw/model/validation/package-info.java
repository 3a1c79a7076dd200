/**
 * Every type in this package is non-null unless annotated otherwise.
 */
@NullMarked
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.validation;

import org.jspecify.annotations.NullMarked;
