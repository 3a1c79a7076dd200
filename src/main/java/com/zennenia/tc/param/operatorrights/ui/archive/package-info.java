@NullMarked
package com.zennenia.tc.param.operatorrights.ui.archive;

import org.jspecify.annotations.NullMarked;
