package com.zennenia.tc.param.operatorrights.bindings;

import com.zennenia.tc.Integration.Ecos.EcosCatalogAccess;

import lombok.With;

public record UserEcosObjects(@With int userId, int objectId, EcosCatalogAccess access) {
    /**
     * Gets intersection for current object and other object.
     * To perform this operation two objects must have the same {@link #objectId()}.
     * @param other Other intersected object
     * @return Resulting object for all parameters of intersected objects except {@link #userId()} field.
     */
    public UserEcosObjects intersect(UserEcosObjects other) {
        // Entries for different objects cannot be merged, so this throws instead of returning a
        // result.
        if (this.objectId != other.objectId) {
            throw new IllegalStateException("Intersection of incompatible objects. "
                    + "This: " + this + ", other: " + other);
        }
        // Keeps whichever catalog access has the lower strength. On equal strength this access is
        // kept. The user id -1 marks a combined record.
        return new UserEcosObjects(-1, this.objectId,
                other.access.getStrength() < this.access.getStrength() ? other.access : this.access);
    }
}
