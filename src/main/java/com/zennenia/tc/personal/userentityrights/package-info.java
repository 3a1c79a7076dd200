@NullMarked
package com.zennenia.tc.personal.userentityrights;

import org.jspecify.annotations.NullMarked;
