@NullMarked
package com.zennenia.tc.filter.additionalfilter.state.personal;

import org.jspecify.annotations.NullMarked;
