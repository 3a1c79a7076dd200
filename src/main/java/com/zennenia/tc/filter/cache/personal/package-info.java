@NullMarked
package com.zennenia.tc.filter.cache.personal;

import org.jspecify.annotations.NullMarked;
