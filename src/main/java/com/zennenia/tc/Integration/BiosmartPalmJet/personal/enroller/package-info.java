/**
 * Types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

import org.jspecify.annotations.NullMarked;
