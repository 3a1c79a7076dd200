/*
 * Holds one audit entry: the UI point where an action happened, its description, optional new
 * values, up to two affected objects and two integer link ids. The canonical constructor rejects a
 * null point or description and keeps the other values as given. The nested builder starts from
 * the two required parts, takes the optional ones through chained setters, and turns unset link
 * ids into 0 when it builds the record.
 */
package com.zennenia.tc.audit.entity;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record AuditLog(AuditPoint point,
                       AuditDescription description,
                       @Nullable AuditValuesMap newValues,
                       @Nullable AuditObject firstObject,
                       @Nullable AuditObject secondObject,
                       int apLink,
                       int objLink) {

    /**
     * Point and description fail fast with NullPointerException; the nullable parts and the link
     * ints are stored unchanged, so a direct caller must supply 0 itself where the builder would
     * have defaulted it.
     */
    public AuditLog(AuditPoint point,
                    AuditDescription description,
                    @Nullable AuditValuesMap newValues,
                    @Nullable AuditObject firstObject,
                    @Nullable AuditObject secondObject,
                    int apLink,
                    int objLink) {
        this.point = Objects.requireNonNull(point);
        this.description = Objects.requireNonNull(description);
        this.newValues = newValues;
        this.firstObject = firstObject;
        this.secondObject = secondObject;
        this.apLink = apLink;
        this.objLink = objLink;
    }

    public static AuditLogBuilder builder(AuditPoint point, AuditDescription description) {
        return new AuditLogBuilder(point, description);
    }

    /**
     * The builder checks only the point when it is created; a null description is caught later,
     * when build() passes it to the record constructor.
     */
    public static class AuditLogBuilder {
        private final AuditPoint point;
        private final AuditDescription description;
        private @Nullable AuditValuesMap newValues;
        private @Nullable AuditObject firstObject;
        private @Nullable AuditObject secondObject;
        /** Link ids left as <code>null</code> are stored as 0. */
        private @Nullable Integer apLink;
        private @Nullable Integer objLink;

        /**
         * Package-private, so outside code reaches the builder only through
         * AuditLog.builder(point, description).
         */
        AuditLogBuilder(AuditPoint point, AuditDescription description) {

            this.point = Objects.requireNonNull(point);
            this.description = description;
        }

        public AuditLogBuilder newValues(@Nullable AuditValuesMap newValues) {
            this.newValues = newValues;
            return this;
        }

        public AuditLogBuilder firstObject(@Nullable AuditObject firstObject) {
            this.firstObject = firstObject;
            return this;
        }

        public AuditLogBuilder secondObject(@Nullable AuditObject secondObject) {
            this.secondObject = secondObject;
            return this;
        }

        public AuditLogBuilder apLink(@Nullable Integer apLink) {
            this.apLink = apLink;
            return this;
        }

        public AuditLogBuilder objLink(@Nullable Integer objLink) {
            this.objLink = objLink;
            return this;
        }

        /**
         * Each call makes a new record from the builder's current state, so one builder can yield
         * several entries; for example apLink never set and objLink(7) gives apLink 0 and objLink
         * 7.
         */
        public AuditLog build() {
            return new AuditLog(
                    point,
                    description,
                    newValues,
                    firstObject,
                    secondObject,
                    apLink == null ? 0 : apLink,
                    objLink == null ? 0 : objLink
            );
        }
    }
}
