/*
 * Adapts the JVM system class loader to the CustomClassLoader type: loading a class by name goes
 * straight to the system loader, while searching class names by parent type always throws
 * IllegalStateException.
 */
package com.zennenia.tc.tools;

import java.util.Set;

/**
 * Custom class loader which will delegate to the system (JVM default) one
 */
public class SystemClassLoaderAdapter extends CustomClassLoader {
    private static final ClassLoader systemLoader = ClassLoader.getSystemClassLoader();

    public SystemClassLoaderAdapter() {
        super(null);
    }

    @Override
    public Set<String> loadClassNamesByParent(final Class<?> parent) {
        throw new IllegalStateException("System loader does not support parent search");
    }

    @Override
    public Class<?> loadClass(final String className) throws ClassNotFoundException {
        return systemLoader.loadClass(className);
    }
}
