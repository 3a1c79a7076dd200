package com.zennenia.tc.filter.cache.personal;

import org.jspecify.annotations.Nullable;

/**
 * Строка поиска для персональных данных.
 */
public record PersonalSearchEntry(
        int id,
        @Nullable String phoneNumber,
        @Nullable String email,
        @Nullable String telegram,
        @Nullable String note,
        @Nullable String max
) {}
