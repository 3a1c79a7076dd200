@NullMarked
package com.zennenia.tc.hwtab.confedit.settings.ui;

import org.jspecify.annotations.NullMarked;
