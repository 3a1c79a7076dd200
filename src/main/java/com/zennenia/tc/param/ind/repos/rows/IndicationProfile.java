/*
 * Immutable row describing an indication profile: an id, a ProfileType, a display name and a
 * read-only flag, all fixed at construction. An id of ID_CREATED marks a profile that has not been
 * stored yet. primaryKey, hashCode and equals check for that id: for unsaved rows they defer to
 * Row, and for stored rows they compare field values. changes reports which editable columns
 * differ from another row.
 */
package com.zennenia.tc.param.ind.repos.rows;

import com.zennenia.tc.Common;

import java.util.ArrayList;
import java.util.Objects;

public class IndicationProfile extends Row {

    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_TYPE = "TYPE";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_READONLY = "READONLY";

    /**
     * Sentinel id for a profile not yet stored; primaryKey then returns PRIMARY_KEY_UNDEFINED
     * instead of a one-element key.
     */
    public static final int ID_CREATED = -1;

    public enum ProfileType {
        SSDP,
        SIGUR_READER_OSDP,
        SIGUR_READER_WIEGAND,
        OSDP_STANDARD,
        SIGUR_READER_USB;

        @Override
        public String toString() {
            // Builds the lookup key from the constant name, so SSDP asks for
            // IndEditTab.ProfilesTab.ProfileType.SSDP; renaming a constant changes the key it
            // looks up.
            return Common.getStr("IndEditTab.ProfilesTab.ProfileType." + name());
        }
    }

    private final int id;
    private final ProfileType type;
    private final String name;
    private final boolean isReadOnly;

    public IndicationProfile(long memoryId, String name) {
        // A new profile starts unsaved, writable and of type SIGUR_READER_OSDP, so only its name
        // has to be supplied.
        this(memoryId, ID_CREATED, ProfileType.SIGUR_READER_OSDP, Objects.requireNonNull(name), false);
    }
    public IndicationProfile(long memoryId, int id, ProfileType type, String name, boolean isReadOnly) {
        super(memoryId);
        this.id = id;
        this.type = Objects.requireNonNull(type);
        this.name = Objects.requireNonNull(name);
        this.isReadOnly = isReadOnly;
    }

    public int getId() {
        return id;
    }

    public ProfileType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isIsReadOnly() {
        return isReadOnly;
    }

    @Override
    public Object[] primaryKey() {
        return id == -1 ? PRIMARY_KEY_UNDEFINED : new Object[] {id};
    }

    @Override
    public Object[] changes(Row compared) {

        if (!(compared instanceof IndicationProfile))
            return new Object[0];

        ArrayList<Object> changes = new ArrayList<>();

        // Only NAME and TYPE are compared, in that order; a profile renamed from A to B with the
        // same type yields {NAME}, and the read-only flag is never reported.
        if (!((IndicationProfile) compared).name.equals(name))
            changes.add(COLUMN_NAME);

        if (!((IndicationProfile) compared).type.equals(type))
            changes.add(COLUMN_TYPE);

        return changes.toArray();
    }

    @Override
    public int hashCode() {
        return id == ID_CREATED ? super.hashCode() : Objects.hash(id, type, name);
    }

    @Override
    public boolean equals(Object obj) {
        // Stored rows are equal when memory id, id, type and name all match; the read-only flag
        // plays no part.
        return id == -1 ? super.equals(obj) : this == obj || obj instanceof IndicationProfile
                && ((IndicationProfile) obj).memoryId() == memoryId()
                && id == ((IndicationProfile) obj).id
                && type.equals(((IndicationProfile) obj).type)
                && name.equals(((IndicationProfile) obj).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
