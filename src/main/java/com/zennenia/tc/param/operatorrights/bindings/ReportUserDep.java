package com.zennenia.tc.param.operatorrights.bindings;

import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * Record of rights of user for one department (visible by user)
 *
 * @param userId Id of user
 * @param empId Id of department
 * @param access Access type of user to department
 */
public record ReportUserDep(@With int userId, int empId, EntityAccessType access,
                            @Nullable Integer creationLimit) {
    /**
     * Gets intersection for current object and other object.
     * To perform this operation two objects must have the same {@link #empId()}.
     * @param other Other intersected object
     * @return Resulting object for all parameters of intersected objects except {@link #userId()} field.
     */
    public ReportUserDep intersect(ReportUserDep other) {
        // Both entries must refer to the same department, or the intersection is rejected.
        if (this.empId != other.empId) {
            throw new IllegalStateException("Intersection of incompatible objects. "
                    + "This: " + this + ", other: " + other);
        }
        var resultAccess = other.access.getStrength() < this.access.getStrength() ? other.access : this.access;

        final Integer resultCreationLimit;
        // A creation limit is carried only when both sides have FULL access. If either side is
        // weaker, the limit is dropped to null even if it is set.
        if (other.access == EntityAccessType.FULL && this.access == EntityAccessType.FULL) {
            resultCreationLimit = intersectCreationLimit(other.creationLimit, this.creationLimit);
        } else {
            // Access type is less than full. No need to calculate creation limit
            resultCreationLimit = null;
        }

        // The user id -1 marks a merged record not owned by one user.
        return new ReportUserDep(-1, this.empId, resultAccess, resultCreationLimit);
    }

    /**
     * Null means no limit, so a single limit wins over null and two limits give the smaller one.
     * For example 5 and 3 give 3, 5 and null give 5, and null and null give null.
     */
    private static @Nullable Integer intersectCreationLimit(@Nullable Integer first, @Nullable Integer second) {
        if (first != null && second != null) {
            return Math.min(first, second);
        } else if (first != null) {
            return first;
        } else {
            return second;
        }
    }
}
