@NullMarked
package com.zennenia.tc.filter.cache;

import org.jspecify.annotations.NullMarked;
