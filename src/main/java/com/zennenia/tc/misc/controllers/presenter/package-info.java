@NullMarked
package com.zennenia.tc.misc.controllers.presenter;

import org.jspecify.annotations.NullMarked;
