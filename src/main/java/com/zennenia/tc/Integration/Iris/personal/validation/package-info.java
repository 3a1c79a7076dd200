@NullMarked
package com.zennenia.tc.Integration.Iris.personal.validation;

import org.jspecify.annotations.NullMarked;
