@NullMarked
package com.zennenia.tc.reports.nu2.accessreport.calculation;

import org.jspecify.annotations.NullMarked;
