/*
 * Keeps one shared instance that reads the saved theme name from the configuration store, installs
 * the matching FlatLaf look and feel with a default font, and saves a newly chosen theme. setTheme
 * only stores the choice, so the new look appears after applyTheme is called or at the next setup.
 */
package com.zennenia.tc.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.OsType;
import com.zennenia.tc.tools.ui.FontLoader;
import com.formdev.flatlaf.FlatLaf;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import javax.swing.UIManager;

public class ThemeManager {
  private static final ThemeManager INSTANCE = new ThemeManager();

  private static final String CONFIGURATION_THEME_KEY = "ThemeManager.CurrentTheme";
  private static final Theme DEFAULT_THEME = Theme.SIGUR_LIGHT;

  public static ThemeManager getInstance() {
    return INSTANCE;
  }

  public void setup() {
    // Only a missing value falls back to the default; a stored string that is not a Theme constant
    // name makes valueOf throw IllegalArgumentException.
    Theme theme = Optional
            .ofNullable(Configuration.get().getValue(CONFIGURATION_THEME_KEY))
            .map(Theme::valueOf)
            .orElse(DEFAULT_THEME);
    applyTheme(theme);
  }

  public Collection<Theme> getThemes() {
    return Arrays.stream(Theme.values()).toList();
  }

  public void setTheme(Theme theme) {
    Configuration.get().setValue(CONFIGURATION_THEME_KEY, theme.name());
    Configuration.get().flush();
  }

  public void applyTheme(Theme theme) {
    // These properties are set before FlatLaf.setup, which reads them while installing the look
    // and feel.
    System.setProperty("flatlaf.uiScale", "1x");
    System.setProperty("flatlaf.uiScale.enabled", "false");

    FlatLaf.setup(theme.getLaf());

    // The font is put in after setup so the newly installed defaults do not replace it; the flag
    // passed is true on Windows, and updateUI then refreshes open components with both.
    UIManager.put("defaultFont", FontLoader.getSegoeUIPlain(12, Common.getOsType() == OsType.WINDOWS));

    FlatLaf.updateUI();
  }

  public Theme getCurrentTheme() {
    return Optional
            .ofNullable(Configuration.get().getValue(CONFIGURATION_THEME_KEY))
            .map(Theme::valueOf)
            .orElse(Theme.SIGUR_LIGHT);
  }
}
