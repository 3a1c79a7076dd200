@NullMarked
package com.zennenia.tc.audit;

import org.jspecify.annotations.NullMarked;
