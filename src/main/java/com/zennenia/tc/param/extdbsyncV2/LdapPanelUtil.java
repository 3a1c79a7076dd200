package com.zennenia.tc.param.extdbsyncV2;

import java.awt.Component;
import java.awt.Container;

/**
 * Helpers shared by the LDAP sync panels.
 */
final class LdapPanelUtil {
	private LdapPanelUtil() {
	}

	/**
	 * Enables or disables every descendant of the container (the container itself is left as it
	 * is).
	 */
	static void setEnabledToAllComponents(Container container, boolean enabled) {
		for (Component c : container.getComponents()) {
			c.setEnabled(enabled);
			// Recursion reaches nested panels and the inner parts of compound components such as a
			// combo box's arrow button.
			if (c instanceof Container)
				setEnabledToAllComponents((Container) c, enabled);
		}
	}
}
