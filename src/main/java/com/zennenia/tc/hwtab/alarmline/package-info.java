@NullMarked
package com.zennenia.tc.hwtab.alarmline;

import org.jspecify.annotations.NullMarked;
