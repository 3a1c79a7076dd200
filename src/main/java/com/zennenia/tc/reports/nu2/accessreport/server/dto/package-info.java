@NullMarked
package com.zennenia.tc.reports.nu2.accessreport.server.dto;

import org.jspecify.annotations.NullMarked;
