@NullMarked
package com.zennenia.tc.fileimport.model.core.filereader;

import org.jspecify.annotations.NullMarked;
