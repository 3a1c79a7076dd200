/*
 * Holds a scheme's display name and its attribute mappings; the constructor rejects null for
 * either.
 */
package com.zennenia.tc.param.scim;

import java.util.List;
import java.util.Objects;

record ScimScheme(String name, List<ScimMapping> mappingList) {

    /**
     * 
     * @throws NullPointerException
     */
    ScimScheme {
        name = Objects.requireNonNull(name);
        mappingList = Objects.requireNonNull(mappingList);
    }
}
