/*
 * Combo models that the presenter builds and the view displays.
 */
package com.zennenia.tc.hwtab.confedit.settings.ui;

import javax.swing.ComboBoxModel;

record SettingsViewState(
        ComboBoxModel<Feature> primaryModeComboModel,
        ComboBoxModel<Feature> secondaryModeComboModel
) {
}
