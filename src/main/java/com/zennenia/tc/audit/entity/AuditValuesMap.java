/*
 * Collects audit field values as an ordered list of name/value entries, turning dates, numbers,
 * flags and access levels into text before they are stored. Each AuditField overload converts the
 * field to its string and passes on to the matching String-name overload. Entries are appended by
 * the private add. Entries keep call order, and a repeated field name adds a second entry rather
 * than replacing the first. getList exposes a read-only view of the entries.
 */
package com.zennenia.tc.audit.entity;

import com.zennenia.tc.Integration.Ecos.EcosCatalogAccess;
import com.zennenia.tc.audit.AuditTools;
import com.zennenia.tc.param.operatorrights.bindings.BoolAccessType;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class AuditValuesMap {

    /**
     * One stored entry; the field name is kept as text whether it came from an AuditField or from
     * a raw string.
     */
    public record AuditValuesMapEntry(String fieldName, AuditValue auditValue) {}

    /**
     * LinkedList kept in insertion order; nothing here removes or deduplicates entries.
     */
    private final List<AuditValuesMapEntry> values = new LinkedList<>();
    /**
     * Day.month.year followed by 24-hour time with seconds, the single format used for every date
     * field.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by all maps, so every use
     * of it is synchronized on the instance.
     */
    private static final DateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);

    /**
     * A null date is stored as the localized NOT_SET text, sent through the same text overload as
     * a formatted date.
     */
    public void add(final AuditField field, @Nullable final Date date) {
        Objects.requireNonNull(field);

        if (date == null) {
            add(field.toString(), SystemAuditValue.NOT_SET.toString());
        } else {
            final String text;
            synchronized (dateFormatter) {
                text = dateFormatter.format(date);
            }
            add(field.toString(), text);
        }
    }

    public void add(final AuditField field, final double d) {
        Objects.requireNonNull(field);
        // String.valueOf gives Java's own double text with no locale or rounding, e.g. 2.0 becomes
        // "2.0" and 1e7 becomes "1.0E7".
        add(field.toString(), new AuditValue(String.valueOf(d), false));
    }

    public void add(final AuditField field, final Integer i) {
        Objects.requireNonNull(field);
        // Resolves to the String-name Integer overload, which hands the possibly null value to
        // AuditTools.normalizeNullable.
        add(field.toString(), i);
    }

    public void add(final String fieldName, final Integer i) {
        Objects.requireNonNull(fieldName);
        add(fieldName, AuditTools.normalizeNullable(i));
    }

    public void add(final AuditField field, final long i) {
        Objects.requireNonNull(field);
        add(field.toString(), AuditTools.normalizeNullable(i));
    }

    public void add(final AuditField field, final boolean b) {
        Objects.requireNonNull(field);
        add(field.toString(), b);
    }

    public void add(final String fieldName, final boolean b) {
        Objects.requireNonNull(fieldName);
        // Booleans are stored as the localized YES or NO text, not as "true" or "false".
        final var systemAuditValue = b ? SystemAuditValue.YES : SystemAuditValue.NO;
        add(fieldName, systemAuditValue);
    }

    public void add(final AuditField field, final SystemAuditValue systemAuditValue) {
        Objects.requireNonNull(field);
        Objects.requireNonNull(systemAuditValue);
        // The text comes from SystemAuditValue.toString, which is localized, so the stored value
        // follows the language in effect when add is called.
        add(field.toString(), new AuditValue(systemAuditValue.toString(), false));
    }

    public void add(final String fieldName, final SystemAuditValue systemAuditValue) {
        Objects.requireNonNull(fieldName);
        Objects.requireNonNull(systemAuditValue);
        add(fieldName, new AuditValue(systemAuditValue.toString(), false));
    }

    public void add(final AuditField field, @Nullable final String textValue) {
        Objects.requireNonNull(field);
        add(field.toString(), textValue);
    }

    public void add(final String fieldName, @Nullable final String textValue) {
        Objects.requireNonNull(fieldName);
        add(fieldName, AuditTools.normalizeNullable(textValue));
    }

    private void add(final String fieldName, final AuditValue auditValue) {
        values.add(new AuditValuesMapEntry(fieldName, auditValue));
    }

    public void add(final String fieldName, final EntityAccessType entityAccessType) {
        Objects.requireNonNull(fieldName);
        Objects.requireNonNull(entityAccessType);

        // Switch expression with no default: adding a constant to EntityAccessType stops
        // compilation here until it is mapped; only READ maps to READ_ACCESS.
        final var systemAuditValue = switch (entityAccessType) {
            case FULL -> SystemAuditValue.FULL_ACCESS;
            case READ -> SystemAuditValue.READ_ACCESS;
            case NO -> SystemAuditValue.NO_ACCESS;
        };

        add(fieldName, systemAuditValue);
    }

    public void add(final String fieldName, final BoolAccessType boolAccessType) {
        Objects.requireNonNull(fieldName);
        Objects.requireNonNull(boolAccessType);

        // BoolAccessType has just two cases here, so this overload never yields READ_ACCESS.
        final var systemAuditValue = switch (boolAccessType) {
            case FULL -> SystemAuditValue.FULL_ACCESS;
            case NO -> SystemAuditValue.NO_ACCESS;
        };

        add(fieldName, systemAuditValue);
    }

    public void add(final String fieldName, final EcosCatalogAccess ecosCatalogAccess) {
        Objects.requireNonNull(fieldName);
        Objects.requireNonNull(ecosCatalogAccess);

        final var systemAuditValue = switch (ecosCatalogAccess) {
            case FULL -> SystemAuditValue.FULL_ACCESS;
            case NO -> SystemAuditValue.NO_ACCESS;
        };

        add(fieldName, systemAuditValue);
    }

    public List<AuditValuesMapEntry> getList() {
        // A read-only view rather than a copy: entries added later appear in it, and callers
        // cannot change the list through it.
        return Collections.unmodifiableList(values);
    }

    public boolean isEmpty() {
        // Badge.saveUpdateAudit checks this to skip logging when no field changed.
        return values.isEmpty();
    }
}
