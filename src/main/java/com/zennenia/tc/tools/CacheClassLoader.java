/*
 * Class loader that keeps loaded classes by name in one static map shared by all instances and
 * goes to its parent on a miss. A lookup by supertype merges the cached matches with the names the
 * parent reports and caches the latter, while updateClassCache and clearClassCache refresh or
 * empty the map.
 */
package com.zennenia.tc.tools;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CacheClassLoader extends CustomClassLoader {

    private static final Map<String, Class<?>> classMap = new HashMap<>();

    public CacheClassLoader() {
        this(new SystemClassLoaderAdapter());
    }

    public CacheClassLoader(CustomClassLoader parent) {
        super(parent);
    }

    /**
     * Only cached classes and names the parent lists are returned; a parent name whose class fails
     * to load is left out without an error.
     */
    public Set<String> loadClassNamesByParent(Class<?> parentClass) {
        Set<String> result = classMap.entrySet()
                .stream()
                .filter((entry) -> parentClass.isAssignableFrom(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        Set<String> classesFromParent = parent.loadClassNamesByParent(parentClass);
        for (String classFromParent : classesFromParent) {
            if (!result.contains(classFromParent)) {
                try {
                    classMap.put(classFromParent, parent.loadClass(classFromParent));
                    result.add(classFromParent);
                } catch (ReflectiveOperationException e) {
                }
            }
        }
        return result;
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> clazz = classMap.get(name);
        if (clazz == null) {
            clazz = parent.loadClass(name);
        }
        // Covers a parent that returns null instead of throwing.
        if (clazz == null) {
            throw new ClassNotFoundException();
        }
        classMap.put(name, clazz);
        return clazz;
    }

    /**
     * Replaces the cached entry with whatever the parent loads now; if the parent throws, the old
     * entry stays.
     */
    public void updateClassCache(String name) throws ClassNotFoundException {
        Class<?> clazz = parent.loadClass(name);
        classMap.put(name, clazz);
    }

    public void clearClassCache() {
        classMap.clear();
    }
}
