/*
 * Defers creating a value until the first get, then returns the cached one; a loader that returns
 * null is called again on every get.
 */
package com.zennenia.tc.tools;

public class LazyLoader<T>
{
    public interface Loader<T>
    {
        T load();
    }
    
    private T instance = null;
    private Loader<T> loader;
    
    public LazyLoader(Loader<T> loader)
    {
        this.loader = loader;
    }
    
    public boolean isLoaded()
    {
        return instance != null;
    }
            
    public T get()
    {
        if (instance == null)
        {
            instance = loader.load();
        }
        
        return instance;
    }
}
