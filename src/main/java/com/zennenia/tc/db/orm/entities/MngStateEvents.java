/*
 * Holds three flags for the events that may switch to normal, locked or unlocked management state,
 * each labelled by a Locale key. Equality and hashing compare all three by value, so two sets with
 * the same flags can stand in for each other as map keys.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.tools.editor.Locale;

import java.util.Objects;

/**
 * This class describes events for which is possible to assign new type
 * of management state.
 */
@Locale(value = "MngStateSetEditor.Events")
public class MngStateEvents {
    @Locale(value = "MngStateSetEditor.ToNormal")
    public final boolean normal;
    @Locale(value = "MngStateSetEditor.ToLocked")
    public final boolean locked;
    @Locale(value = "MngStateSetEditor.ToUnlocked")
    public final boolean unlocked;

    /**
     * The flags are primitives and cannot be null, so each event is simply on or off.
     */
    public MngStateEvents(boolean normal, boolean locked, boolean unlocked) {
        this.normal = normal;
        this.locked = locked;
        this.unlocked = unlocked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MngStateEvents that = (MngStateEvents) o;
        return normal == that.normal && locked == that.locked && unlocked == that.unlocked;
    }

    @Override
    public int hashCode() {
        return Objects.hash(normal, locked, unlocked);
    }
}
