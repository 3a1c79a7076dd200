package com.zennenia.tc.db.orm.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of loaded entities, one map of id to entity for each entity class.
 * Repositories fill it as they read rows; tabs drop one class or everything when the data
 * changed elsewhere.
 */
public class EntityCache {

  private static final Map<Class<?>, Map<Object, Object>> caches = new ConcurrentHashMap<>();

  private EntityCache() {
  }

  /**
   * Returns null when nothing is cached for that class and id.
   */
  public static <T> T get(Class<T> type, Object id) {
    Map<Object, Object> cache = caches.get(type);
    // type.cast passes a null through, so a missing id also returns null.
    return cache == null ? null : type.cast(cache.get(id));
  }

  /**
   * A null entity removes the entry.
   */
  public static <T> void put(Class<T> type, Object id, T entity) {
    if (entity == null) {
      remove(type, id);
      return;
    }
    // ConcurrentHashMap rejects null keys, so a null id throws; the per-class map is created
    // atomically on the first put.
    caches.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(id, entity);
  }

  public static void remove(Class<?> type, Object id) {
    Map<Object, Object> cache = caches.get(type);
    if (cache != null) {
      cache.remove(id);
    }
  }

  public static void clear(Class<?> type) {
    // Drops the whole per-class map; the next put for that class creates a fresh one.
    caches.remove(type);
  }

  public static void clearAll() {
    caches.clear();
  }
}
