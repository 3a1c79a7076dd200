@NullMarked
package com.zennenia.tc.fileimport.model.core.filtering;

import org.jspecify.annotations.NullMarked;
