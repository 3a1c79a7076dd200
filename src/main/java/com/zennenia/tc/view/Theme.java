/*
 * Lists the selectable look-and-feel themes. Each constant pairs a localization key with a FlatLaf
 * instance built once when the enum loads, and toString gives the localized display name.
 */
package com.zennenia.tc.view;

import com.zennenia.tc.Common;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.SigurDarkLaf;
import com.formdev.flatlaf.SigurLightLaf;

import java.util.Objects;

import lombok.Getter;

@Getter
public enum Theme {
  SIGUR_LIGHT("ThemeManager.Theme.SigurLight", new SigurLightLaf()),
  SIGUR_DARK("ThemeManager.Theme.SigurDark", new SigurDarkLaf());

  @Override
  public String toString() {
    return Common.getStr(localeKey);
  }

  /**
   * Both arguments are checked for null so a theme never lacks a label or look and feel.
   */
  Theme(String localeKey, FlatLaf themeLaf) {
    this.localeKey = Objects.requireNonNull(localeKey);
    this.laf = Objects.requireNonNull(themeLaf);
  }

  private final String localeKey;
  private final FlatLaf laf;
}
