/*
 * Process-wide registry that creates ResultCaches and clears all of them on demand. Every cache
 * gets a periodic cleaner on one shared single-thread scheduler, and the registry keeps only weak
 * references so that unused caches can be collected. Both public methods are synchronized on the
 * singleton, which guards the list.
 */
package com.zennenia.tc.db.orm.cache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CacheController {

  private final static CacheController INSTANCE = new CacheController();

  /**
   * Entries whose cache was collected are pruned only when clearCaches runs.
   */
  private final List<CacheWithCleaner> allCaches = new ArrayList<>();
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  public static CacheController getInstance() {
    return INSTANCE;
  }

  private CacheController() {
  }

  /**
   * The cleaner is already scheduled by the ResultCache constructor before the cache is registered
   * here.
   */
  public synchronized <K, V> ResultCache<K, V> createCache(int ttl, TimeUnit timeUnit) {
    ResultCache<K, V> kvResultCache = new ResultCache<>(ttl, timeUnit, executor);
    ScheduledFuture<?> cleanerFuture = kvResultCache.getCleanerFuture();
    CacheWithCleaner cacheWithCleaner = new CacheWithCleaner(new WeakReference<>(kvResultCache),
        cleanerFuture);
    this.allCaches.add(cacheWithCleaner);
    return kvResultCache;
  }

  public synchronized void clearCaches() {
    Iterator<CacheWithCleaner> iterator = allCaches.iterator();
    while (iterator.hasNext()) {
      CacheWithCleaner item = iterator.next();
      ResultCache<?, ?> cache = item.cache.get();
      if (cache == null) {
        //cache was gc-ed - need to remove it and its cleaner
        item.future.cancel(false);
        iterator.remove();
      } else {
        // Clearing here leaves the cleaner's schedule unchanged.
        cache.clear();
      }
    }
  }

  private static class CacheWithCleaner {

    public final WeakReference<ResultCache<?, ?>> cache;
    public final Future<?> future;

    public CacheWithCleaner(WeakReference<ResultCache<?, ?>> cache, Future<?> future) {
      this.cache = cache;
      this.future = future;
    }
  }
}
