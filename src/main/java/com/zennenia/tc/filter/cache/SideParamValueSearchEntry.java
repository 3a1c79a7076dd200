package com.zennenia.tc.filter.cache;

import org.jspecify.annotations.Nullable;

/**
 * Строка поиска доп. параметров для табличных фильтров.
 * Хранит объект и строковое значение параметра.
 */
public record SideParamValueSearchEntry(int objId, int paramIdx, @Nullable String value) {}
