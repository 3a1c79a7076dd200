/*
 * Builds an immutable audit entry that pairs an action with its localized description text,
 * formatted once at construction from optional string values.
 */
package com.zennenia.tc.audit.entity;

import com.zennenia.tc.Common;
import com.zennenia.tc.audit.AuditTools;

import java.util.Arrays;
import java.util.Objects;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
public final class AuditDescription {

  private final AuditAction action;
  private final String text;

  private AuditDescription(
      @Nullable final String localePostfix,
      final AuditAction action,
      @Nullable final String... values
  ) {
    Objects.requireNonNull(action);
    // Each value is normalized through AuditTools before formatting, so the text is fixed here and
    // never recomputed.
    final Object[] normalizedValues = Arrays.stream(values)
        .map(v -> AuditTools.normalizeNullable(v).value())
        .toArray();
    // The pattern key is the action's description key, or that key plus a dot and the postfix; for
    // example, postfix "full" gives key + ".full". Too few values for the pattern's placeholders
    // makes String.formatted throw.
    final String locale;
    if (localePostfix == null) {
      locale = action.getDescriptionKey();
    } else {
      locale = action.getDescriptionKey() + "." + localePostfix;
    }
    final String text = Common.getStr(locale).formatted(normalizedValues);

    this.action = action;
    this.text = text;
  }

  public static AuditDescription of(final AuditAction action, @Nullable final String... values) {
    return new AuditDescription(null, action, values);
  }

  public static AuditDescription of(
      final String localePostfix,
      final AuditAction action,
      @Nullable final String... values
  ) {
    return new AuditDescription(localePostfix, action, values);
  }

}
