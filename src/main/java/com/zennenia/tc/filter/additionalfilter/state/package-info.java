@NullMarked
package com.zennenia.tc.filter.additionalfilter.state;

import org.jspecify.annotations.NullMarked;
