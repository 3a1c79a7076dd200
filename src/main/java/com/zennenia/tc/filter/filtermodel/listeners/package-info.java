@NullMarked
package com.zennenia.tc.filter.filtermodel.listeners;

import org.jspecify.annotations.NullMarked;
