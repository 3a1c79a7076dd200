@NullMarked
package com.zennenia.tc.filter.utils;

import org.jspecify.annotations.NullMarked;
