package com.zennenia.tc.tools;

import java.util.Collection;
import java.util.Optional;

// T - основной тип данных, I - тип id.
public interface CachedDataSource<T, I> {

    Collection<T> getAll();

    Optional<T> getById(I key);
}
