/**
 * Makes types in this package non-null unless marked nullable.
 */
@NullMarked
package com.zennenia.tc.reports.nu2.accessreport.server.mapper;

import org.jspecify.annotations.NullMarked;
