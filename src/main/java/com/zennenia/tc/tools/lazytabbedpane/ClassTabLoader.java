/*
 * Creates a tab's component on demand by calling the stored class's no-argument constructor
 * through reflection.
 */
package com.zennenia.tc.tools.lazytabbedpane;

import java.awt.Component;

public class ClassTabLoader implements TabLoader
{
    private Class clazz;

    public ClassTabLoader(Class clazz)
    {
        this.clazz = clazz;
    }

    @Override
    public Component loadTab()
    {
        try {
            // Instantiation or access failures yield null, while an instance that is not a
            // Component throws ClassCastException.
            return (Component)clazz.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
