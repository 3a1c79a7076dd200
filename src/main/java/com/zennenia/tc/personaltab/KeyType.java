/*
 * Lists the kinds of employee keys and maps each to a localized display name from "KeyType." plus
 * its constant name; parsing walks every constant and compares those names.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;

public enum KeyType {
  CARD,
  QR,
  PIN,
  PIN_LEGACY,
  MOBILE_ID;

  public String toLocalizedStringForLabel() {
    return this + ":";
  }

  @Override
  public String toString() {
    return Common.getStr("KeyType."+this.name());
  }

  public static KeyType parseFromLocalizedStringForLabel(String labelText) throws IllegalArgumentException {
    // Removes every colon, then needs an exact match with the current localized name, or throws.
    return KeyType.parseFromLocalizedString(labelText.replace(":", ""));
  }

  public static KeyType parseFromLocalizedString(String type) throws IllegalArgumentException {
    for (KeyType keyType : KeyType.values()) {
      if (type.equals(keyType.toString()))
        return keyType;
    }

    throw new IllegalArgumentException(String.format("KeyType not found: %s", type));
  }
}
