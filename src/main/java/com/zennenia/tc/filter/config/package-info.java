@NullMarked
package com.zennenia.tc.filter.config;

import org.jspecify.annotations.NullMarked;
