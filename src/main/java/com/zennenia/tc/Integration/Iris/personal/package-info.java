@NullMarked
package com.zennenia.tc.Integration.Iris.personal;

import org.jspecify.annotations.NullMarked;
