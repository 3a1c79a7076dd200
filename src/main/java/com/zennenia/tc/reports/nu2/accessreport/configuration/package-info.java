/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import org.jspecify.annotations.NullMarked;
