/*
 * Holds an immutable pair of nullable Boolean flags, out and in, so each direction can be true,
 * false or null. Equality and hashing compare both by value and treat null as a state of its own.
 * The Locale keys label the class and both fields in an editor.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.tools.editor.Locale;

import java.util.Objects;

/**
 * This class describes tree states of direction handle for some owner
 * entity.
 */
@Locale(value = "DirSetEditor.Dirs")
public class Directions {
    @Locale(value = "DirSetEditor.DirA")
    public final Boolean out;
    @Locale(value = "DirSetEditor.DirB")
    public final Boolean in;

    public Directions(Boolean out, Boolean in) {
        this.out = out;
        this.in = in;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Directions that = (Directions) o;
        return Objects.equals(out, that.out) && Objects.equals(in, that.in);
    }

    @Override
    public int hashCode() {
        return Objects.hash(out, in);
    }
}
