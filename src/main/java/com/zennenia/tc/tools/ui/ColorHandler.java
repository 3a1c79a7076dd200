/*
 * Maps named foreground, background and border roles to colors taken from the current
 * look-and-feel defaults, so each role follows the active theme; only WHITE is a fixed color. Each
 * enum's getColor passes its constant to a private switch that reads the matching UIManager key.
 * That lookup yields null when the theme defines no Color under the key. A static helper blends
 * two colors channel by channel.
 */
package com.zennenia.tc.tools.ui;

import java.awt.Color;

import javax.swing.UIManager;

public class ColorHandler {
		
	public enum ForegroundColor {
		THEME_FONT, ERROR, SUCCESS, WARNING, THEME_GRAY, WHITE, THEME_BLUE;

		public Color getColor() {
			return getForegroundColor(this);
		}
		
		private Color getForegroundColor(ForegroundColor foregroundColor) {
			switch (foregroundColor) {
			case THEME_FONT:
				return UIManager.getLookAndFeelDefaults().getColor("ForegroundColor.default");
			case ERROR:
				return UIManager.getLookAndFeelDefaults().getColor("ForegroundColor.error");
			case SUCCESS:
				return UIManager.getLookAndFeelDefaults().getColor("ForegroundColor.success");
			case WARNING:
				return UIManager.getLookAndFeelDefaults().getColor("ForegroundColor.warning");
			case THEME_GRAY:
				return UIManager.getLookAndFeelDefaults().getColor("ForegroundColor.gray");
			case THEME_BLUE:
				return UIManager.getLookAndFeelDefaults().getColor("ForegroundColor.blue");
			case WHITE:
				return Color.white;
			}
			// Reached only if a constant is added to the enum without a matching case here.
			throw new IllegalStateException();
		}

	}
	
	public enum BackgroundColor {
		THEME_DESKTOP, ERROR, SUCCESS, WARNING;

		public Color getColor() {
			return getBackgroundColor(this);
		}
		
		private Color getBackgroundColor(BackgroundColor backgroundColor) {
			switch (backgroundColor) {
			case THEME_DESKTOP:
				return UIManager.getLookAndFeelDefaults().getColor("BackgroundColor.default");
			case ERROR:
				return UIManager.getLookAndFeelDefaults().getColor("BackgroundColor.error");
			case SUCCESS:
				return UIManager.getLookAndFeelDefaults().getColor("BackgroundColor.success");
			case WARNING:
				return UIManager.getLookAndFeelDefaults().getColor("BackgroundColor.warning");
			}
			throw new IllegalStateException();
		}

	}
	
	public enum BorderColor {
		THEME_DEFAULT, ERROR;

		public Color getColor() {
			return getBorderColor(this);
		}

		private Color getBorderColor(BorderColor borderColor) {
			switch (borderColor) {
			case THEME_DEFAULT:
				return UIManager.getLookAndFeelDefaults().getColor("BorderColor.default");
			case ERROR:
				return UIManager.getLookAndFeelDefaults().getColor("BorderColor.error");
			}
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Returns a new color composed of the first color with the second mixed at the given ratio.
	 */
	public static Color mixTwoColors(Color firstColor, Color secondColor, float ratio) {
		
		// Each channel is a linear blend truncated to int, e.g. red 200 and 0 at ratio 0.25 give
		// 200*0.75 + 0*0.25 = 150. Ratio 0 returns the first color's channels and ratio 1 the
		// second's.
		int r = (int) (firstColor.getRed() * (1 - ratio) + secondColor.getRed() * ratio);
		int g = (int) (firstColor.getGreen() * (1 - ratio) + secondColor.getGreen() * ratio);
		int b = (int) (firstColor.getBlue() * (1 - ratio) + secondColor.getBlue() * ratio);
		int a = (int) (firstColor.getAlpha() * (1 - ratio) + secondColor.getAlpha() * ratio);
		
		// A ratio outside 0 to 1 can push a channel outside 0 to 255, and the Color constructor
		// then throws IllegalArgumentException.
		return new Color(r, g, b ,a);
	}
	
	
	
}
