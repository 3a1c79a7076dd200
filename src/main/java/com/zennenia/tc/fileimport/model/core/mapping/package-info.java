@NullMarked
package com.zennenia.tc.fileimport.model.core.mapping;

import org.jspecify.annotations.NullMarked;
