@NullMarked
package com.zennenia.tc.misc.controllers.presenter.choosers;

import org.jspecify.annotations.NullMarked;
