/*
 * Stores the user's chosen look-and-feel theme under one Configuration key and installs it through
 * FlatLaf. setup reads the stored name, using the default theme when none is stored, and applies
 * it. setTheme only saves and flushes, so the change shows only after applyTheme or the next
 * setup.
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
	private static final String CUSTOM_DEFAULTS_PACKAGE = "resources.theme";
	private static final Theme DEFAULT_THEME = Theme.SIGUR_LIGHT;

	public static ThemeManager getInstance() {
		return INSTANCE;
	}

	public void setup() {
		// A stored name matching no Theme constant makes valueOf throw IllegalArgumentException
		// instead of falling back.
		Theme theme = Optional.ofNullable(Configuration.get().getValue(CONFIGURATION_THEME_KEY))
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
		// Disable UI scaling
		System.setProperty("flatlaf.uiScale", "1x");
		System.setProperty("flatlaf.uiScale.enabled", "false");
		
		// Registered before FlatLaf.setup so the package's property files load with the theme.
		FlatLaf.registerCustomDefaultsSource(CUSTOM_DEFAULTS_PACKAGE);
		FlatLaf.setup(theme.getLaf());
		// Overrides the theme's font with a 12-point one; the flag is whether the OS is Windows.
		UIManager.put( "defaultFont", FontLoader.getSegoeUIPlain(12, Common.getOsType() == OsType.WINDOWS) );
		// Refreshes components that already exist so they pick up the new theme and font.
		FlatLaf.updateUI();
	}

	public Theme getCurrentTheme() {
		return Optional.ofNullable(Configuration.get().getValue(CONFIGURATION_THEME_KEY))
				.map(Theme::valueOf)
				.orElse(DEFAULT_THEME);
	}
}
