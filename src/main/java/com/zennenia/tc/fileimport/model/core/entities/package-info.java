@NullMarked
package com.zennenia.tc.fileimport.model.core.entities;

import org.jspecify.annotations.NullMarked;
