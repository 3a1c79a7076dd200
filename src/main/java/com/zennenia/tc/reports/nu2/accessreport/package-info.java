@NullMarked
package com.zennenia.tc.reports.nu2.accessreport;

import org.jspecify.annotations.NullMarked;
