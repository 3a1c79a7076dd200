/*
 * Concurrent memo of computed results that is emptied all at once on a schedule rather than entry
 * by entry.
 */
package com.zennenia.tc.db.orm.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class ResultCache<K, V> {

  private final Map<K, V> cache = new ConcurrentHashMap<>();
  private final ScheduledFuture<?> cleaner;

  ResultCache(int ttl, TimeUnit timeUnit, ScheduledExecutorService executor) {
    // The task captures only the map, so the ResultCache itself stays weakly reachable; with a ttl
    // of 5 minutes, the first clear runs after 5 minutes and each later one 5 minutes after the
    // previous clear ends.
    this.cleaner = executor.scheduleWithFixedDelay(cache::clear, ttl, ttl, timeUnit);
  }

  ScheduledFuture<?> getCleanerFuture() {
    return cleaner;
  }

  public V computeIfAbsent(K key, Function<K, V> f) {
    return cache.computeIfAbsent(key, f);
  }

  public void clear() {
    cache.clear();
  }

}
