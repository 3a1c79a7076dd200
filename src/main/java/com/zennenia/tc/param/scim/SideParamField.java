package com.zennenia.tc.param.scim;

import com.zennenia.tc.RangeAssertions;

import java.util.Objects;

/**
 * DTO representing a side parameter field with name and identifier.
 * 
 * @param name the display name of the side parameter field
 * @param id the identifier of the side parameter field
 * @throws NullPointerException if name is null
 */
record SideParamField(String name, int id) {

    /**
     * Creates a new SideParamField instance.
     * 
     * @param name the display name of the side parameter field
     * @param id the identifier of the side parameter field
     * @throws NullPointerException if name is null
     */
    SideParamField {
        name = Objects.requireNonNull(name);
        // Rejects negative ids; zero is allowed.
        RangeAssertions.assertInRangeInclusive(id, 0, Integer.MAX_VALUE, "SideParamField.id");
    }

    /**
     * Returns the string representation of this field.
     * 
     * @return the display name of this field
     */
    @Override
    public String toString() {
        // Returning the bare name lets Swing lists and combo boxes display the field without a
        // custom renderer.
        return name;
    }

    /**
     * Compares this field with another object for equality.
     * Two fields are considered equal if they have the same id.
     * 
     * @param o the object to compare
     * @return true if the objects are equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        // Equality uses only the id, so two fields with different names but equal id are equal;
        // hashCode stays consistent by returning the id.
        if (o instanceof SideParamField that) {
            return this.id == that.id;
        }
        return false;
    }

    /**
     * Returns the hash code for this field based on its id.
     * 
     * @return the hash code for this field
     */
    @Override
    public int hashCode() {
        return id;
    }
}
