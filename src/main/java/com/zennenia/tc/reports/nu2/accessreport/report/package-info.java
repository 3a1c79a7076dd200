/**
 * Makes types in this package non-null by default, per JSpecify.
 */
@NullMarked
package com.zennenia.tc.reports.nu2.accessreport.report;

import org.jspecify.annotations.NullMarked;
