@NullMarked
package com.zennenia.tc.reports.nu2.accessreport.server;

import org.jspecify.annotations.NullMarked;
