/*
 * Lists the badge kinds, each giving its localized caption through toString and a theme foreground
 * color through getFg; GUEST and QR share the same blue.
 */
package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Color;

/**
 * Possible badge type.
 */
public enum BadgeType {
	REGULAR {
		@Override
		public final String toString() {
			return Common.getStr("Badges.base.type.Regular");
		}
		@Override
		public final Color getFg() {
			return ColorHandler.ForegroundColor.THEME_FONT.getColor();
		}
	},
	GUEST {
		@Override
		public final String toString() {
			return Common.getStr("Badges.base.type.Guest");
		}
		@Override
		public final Color getFg() {
			return ColorHandler.ForegroundColor.THEME_BLUE.getColor();
		}
	},
	QR {
		@Override
		public final String toString() {
			return Common.getStr("Badges.base.type.QR");
		}
		@Override
		public final Color getFg() {
			return ColorHandler.ForegroundColor.THEME_BLUE.getColor();
		}
	};

	/**
	 * Every constant must override this, so a new badge type without a color does not compile.
	 */
	public abstract Color getFg();
}
