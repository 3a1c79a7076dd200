/*
 * Finds classes that a subclass lists under a given parent type and turns them into objects.
 * Subclasses supply the name lookup and the class loading. The shared methods chain them: names,
 * then classes through loadClass, then instances through a public constructor matched by argument
 * types. Reflective failures are rethrown unchecked by the set-returning methods, but passed to
 * the caller by loadImplementation.
 */
package com.zennenia.tc.tools;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class CustomClassLoader extends ClassLoader {
    /**
     * Delegation target kept by subclasses, separate from ClassLoader's own parent, which this
     * constructor leaves at its default.
     */
    protected final CustomClassLoader parent;

    public CustomClassLoader(CustomClassLoader parent) {
        this.parent = parent;
    }

    public <T> Set<T> loadImplementationsByParent(Class<T> parentClass, Class<?>[] argumentTypes, Object[] arguments) {
        return loadClassesByParent(parentClass).stream()
                .map(clazz -> {
                    try {
                        // asSubclass throws ClassCastException for a listed class that is not a
                        // subtype; results are collected into a set, so instances equal by
                        // equals() collapse to one.
                        return clazz.asSubclass(parentClass).getConstructor(argumentTypes).newInstance(arguments);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }).collect(Collectors.toSet());
    }

    public Set<Class<?>> loadClassesByParent(Class<?> parentClass) {
        return loadClassNamesByParent(parentClass).stream()
                .map(className -> {
                    try {
                         return loadClass(className);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException();
                    }
                })
                .collect(Collectors.toSet());
    }

    public abstract Set<String> loadClassNamesByParent(Class<?> parentClass);

    public <T> T loadImplementation(String name, Class<T> parentClass, Class<?>[] argumentTypes, Object[] arguments) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return loadClass(name).asSubclass(parentClass).getConstructor(argumentTypes).newInstance(arguments);
    }

    @Override
    public abstract Class<?> loadClass(String name) throws ClassNotFoundException;
}
