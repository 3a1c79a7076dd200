/**
 * Parameters and returns in this package are non-null unless marked otherwise.
 */
@NullMarked
package com.zennenia.tc.reports.nu2.accessreport.domain;

import org.jspecify.annotations.NullMarked;
