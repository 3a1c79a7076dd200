@NullMarked
package com.zennenia.tc.Integration.Iris.settings;

import org.jspecify.annotations.NullMarked;
