@NullMarked
package com.zennenia.tc.apmodemanagement;

import org.jspecify.annotations.NullMarked;
