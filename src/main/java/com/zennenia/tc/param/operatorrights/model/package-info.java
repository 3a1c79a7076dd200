@NullMarked
package com.zennenia.tc.param.operatorrights.model;

import org.jspecify.annotations.NullMarked;
