@NullMarked
package com.zennenia.tc.Integration.Iris.personal.parsing;

import org.jspecify.annotations.NullMarked;
