package com.zennenia.tc.db.orm.entities;

import java.util.Objects;

/**
 * OSDP secure channel profile (OSDP_ENCPROFILE): a name and the AES key as hex text. id is null
 * for a profile not stored yet.
 */
public class OsdpEncryptProfile {
    public final Integer id;
    public final String name;
    public final String aesKey;

    public OsdpEncryptProfile(Integer id, String name, String aesKey) {
        this.id = id;
        this.name = name;
        this.aesKey = aesKey;
    }

    /**
     * Returns only the name, so two profiles with the same name show alike in a list.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * All three fields take part. A stored profile with its id set never equals an unstored one
     * with the same name and key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OsdpEncryptProfile)) return false;
        OsdpEncryptProfile that = (OsdpEncryptProfile) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(aesKey, that.aesKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, aesKey);
    }
}
