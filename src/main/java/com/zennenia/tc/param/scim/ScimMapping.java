package com.zennenia.tc.param.scim;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Single SCIM attribute mapping
 *
 * @param attributeName scim attribute name for mapping
 * @param defaultValue  default personal field mapping value for
 *                      specified attribute name when parameter
 *                      hasn't saved
 */
record ScimMapping(String attributeName, @Nullable String defaultValue) {
  /**
   * attributeName is required; a null defaultValue marks an attribute with no default personal
   * field.
   */
  ScimMapping(String attributeName, @Nullable String defaultValue) {
    this.attributeName = Objects.requireNonNull ( attributeName );
    this.defaultValue = defaultValue;
  }
}
