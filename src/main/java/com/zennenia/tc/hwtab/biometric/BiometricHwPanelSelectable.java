/*
 * Common base for the Swing panels that choose a reader's biometric type. Subclasses load their
 * state from a SQL row and rebuild their choices when the link type changes. They report edits
 * through EntityNotifier<Boolean>.
 */
package com.zennenia.tc.hwtab.biometric;

import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.tools.editor.EntityNotifier;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JPanel;

public abstract class BiometricHwPanelSelectable extends JPanel implements EntityNotifier<Boolean> {

    public abstract void loadFromSql(final ResultSet resultSet, String directionLetter) throws SQLException;

    public abstract void updateControlsState(DeviceLinkDataHolder.LinkType linkType);
    protected abstract String[] getListAcceptedBiometricNames(DeviceLinkDataHolder.LinkType linkType);

    protected abstract void refresh();
}
