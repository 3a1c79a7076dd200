/*
 * Keeps a named set of BioParam objects in which each name appears once. addParam removes any
 * param with the same name before adding, and getParamByName looks a param up by name. Equality
 * and hashing use only the param set, and toString returns the holder's name.
 */
package com.zennenia.tc.Integration;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class BiometricIntegrationDataHolder
{
    private final Set<BioParam<?>> params = new HashSet<>();
    private final String name;

    public BiometricIntegrationDataHolder(String name)
    {
        this.name = name;
    }

    public Collection<BioParam<?>> getParams()
    {
        // Returns the live set, so a caller that adds to it directly skips the name replacement
        // that addParam performs.
        return params;
    }

    public <T> void addParam(final BioParam<T> param)
    {
        // The set alone would not replace an entry, because BioParam equality includes the value:
        // a same-named param with a different value would be kept beside the old one.
        params.removeIf(bioParam -> bioParam.getName().equals(param.getName()));
        params.add(param);
    }

    public BioParam<?> getParamByName(final String name)
    {
        // Throws IllegalArgumentException with no message when no param has the given name.
        return params.stream()
                .filter(bioParam -> bioParam.getName().equals(name))
                .findFirst()
                .orElseThrow(IllegalArgumentException::new);
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash(params);
    }

    @Override
    public boolean equals ( Object obj )
    {
        if (!(obj instanceof BiometricIntegrationDataHolder other)) {
            return false;
        }
        // The holder names are not compared, so two holders with different names but equal params
        // are equal.
        return params.equals(other.params);
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
