/*
 * Describes where in the UI an audited action happened, as a chain of typed, named nodes linked
 * through parents. Every factory resolves the given localization key to display text with
 * Common.getStr, and getPath renders the chain from the root down.
 */
package com.zennenia.tc.audit.entity;

import com.zennenia.tc.Common;

import java.util.Objects;

import lombok.Getter;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@Getter
public final class AuditPoint {

    private final AuditPointType type;
    private final String name;
    private final @Nullable AuditPoint parent;

    private AuditPoint(AuditPointType type, String name, @Nullable AuditPoint parent) {
        this.type = Objects.requireNonNull(type);
        this.name = Objects.requireNonNull(name);
        this.parent = parent;
    }

    public static AuditPoint createRoot(AuditPointType type, String locale) {
        return new AuditPoint(type, Common.getStr(locale), null);
    }

    public static AuditPoint createNonNull(AuditPointType type, String locale, @NonNull AuditPoint parent) {
        Objects.requireNonNull(parent);
        return new AuditPoint(type, Common.getStr(locale), parent);
    }

    /**
     * A null parent produces a null point instead of a root, so a missing ancestor carries through
     * the chain and is never mistaken for a top-level node.
     */
    public static @Nullable AuditPoint createNullable(AuditPointType type, String locale, @Nullable AuditPoint parent) {
        if (parent == null)
            return null;
        else return new AuditPoint(type, Common.getStr(locale), parent);
    }

    /**
     * Recurses up to the root first; for example a TAB "Main" with a BUTTON "Save" child gives the
     * TAB label, "Main", then " -> ", then the BUTTON label and "Save".
     */
    public String getPath() {
        if (parent == null) {
            return getNode();
        }
        return parent.getPath() + " -> " + getNode();
    }

    private String getNode() {
        return type.toLocalizedString() + " \"" + name + "\"";
    }
}
