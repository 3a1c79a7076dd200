@NullMarked
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import org.jspecify.annotations.NullMarked;
