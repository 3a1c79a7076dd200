@NullMarked
package com.zennenia.tc.Integration.Iris.personal.server;

import org.jspecify.annotations.NullMarked;
