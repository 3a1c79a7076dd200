package com.zennenia.tc.param.operatorrights.bindings;

import com.zennenia.tc.Integration.Ecos.EcosCatalogAccess;

import lombok.With;

public record UserEcosDevices(@With int userId, int deviceId, EcosCatalogAccess access) {
    /**
     * Gets intersection for current object and other object.
     * To perform this operation two objects must have the same {@link #deviceId()}.
     * @param other Other intersected object
     * @return Resulting object for all parameters of intersected objects except {@link #userId()} field.
     */
    public UserEcosDevices intersect(UserEcosDevices other) {
        // Entries for different devices cannot be merged, so this throws instead of returning a
        // result.
        if (this.deviceId != other.deviceId) {
            throw new IllegalStateException("Intersection of incompatible objects. "
                    + "This: " + this + ", other: " + other);
        }
        // Keeps whichever catalog access has the lower strength. On equal strength this access is
        // kept. The user id -1 marks a combined record.
        return new UserEcosDevices(-1, this.deviceId,
                other.access.getStrength() < this.access.getStrength() ? other.access : this.access);
    }
}
