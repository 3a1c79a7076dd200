/*
 * Panel offering a single type combo for a reader side; its only listed choice is NOT_CHANGE.
 * Loading from SQL does nothing. On save, a null selection writes NOT_USED for that side and
 * records an audit change only when the stored type differs. Changing the link type rebuilds the
 * combo's model while keeping the current selection.
 */
package com.zennenia.tc.hwtab.biometric;

import com.zennenia.tc.Common;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hwtab.HwTabV2;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.editor.ComboBoxWithEmptyValue;
import com.zennenia.tc.users.ActiveUser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.util.Collection;

import javax.swing.JLabel;

public class BiometricHwPanelMulti extends BiometricHwPanelSelectableMulti {
    /**
     * Built once with the names for a null link type, then given a new model by
     * updateControlsState.
     */
    private final ComboBoxWithEmptyValue<String> biometricNameCombo;

    // region Listeners
    protected final ItemListener itemListener = e -> notifyEntityListeners(true);
    // endregion

    // region Constructors
    public BiometricHwPanelMulti() {
        setLayout(new GridBagLayout());

        // region Declare controls
        boolean isPanelEditable = ActiveUser.getFlag("USER_T_HW_EDIT");

        final JLabel biometricsATypeLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Type"));
        biometricNameCombo = new ComboBoxWithEmptyValue<>(getListAcceptedBiometricNames(null));
        // endregion

        biometricNameCombo.setEnabled(isPanelEditable);

        //region Add controls
        add(biometricsATypeLabel, new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 0), 0, 0));
        // Spans two grid columns with weightx 1, so the combo takes the row's spare width while
        // the label keeps its own size.
        add(biometricNameCombo, new GridBagConstraints(1, 0, 2, 1, 1d, 0d, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));
        //endregion
    }
    // endregion

    // region Load/save methods
    @Override
    public void loadFromSql(final ResultSet resultSet, String directionLetter) {
        // Not implemented
    }

    @Override
    public AuditValuesMap saveToSql(HwTabV2.BiometricsDto oldBiometricsDto,
                                    Collection<String> queryList, HwTabV2.Side side) {

        final String biometricName = biometricNameCombo.getSelectedItem();

        // Only a null selection produces a query; any chosen item, including NOT_CHANGE, leaves
        // the stored type untouched.
        if (biometricName == null) {
            // For a side whose name is S, this appends BIOS_TYPE='NOT_USED'.
            queryList.add("BIO%s_TYPE='%s'".formatted(side.name(), BiometricsType.NOT_USED.name()));
            // The stored type is compared by enum name, so an audit entry appears only on an
            // actual change to NOT_USED.
            if (!oldBiometricsDto.type().equals(BiometricsType.NOT_USED.name())) {
                AuditValuesMap newValues = new AuditValuesMap();
                newValues.add(AuditField.AP_BIO_TYPE, BiometricsType.NOT_USED.toString());
                return newValues;
            }
        }
        // Null means no audit entry, either because nothing changed or because the type was
        // already NOT_USED.
        return null;
    }
    // endregion

    @Override
    public void updateControlsState(DeviceLinkDataHolder.LinkType linkType) {
        // The listener is detached first so that swapping the model and restoring the selection
        // don't notify entity listeners as a user change.
        biometricNameCombo.removeItemListener(itemListener);

        final String biometricName = biometricNameCombo.getSelectedItem();
        biometricNameCombo.setModel(new ComboBoxWithEmptyValue.ComboModelWithEmptyValue<>(
            getListAcceptedBiometricNames(linkType)));
        // Puts back the item chosen before the rebuild, so a link type change doesn't clear the
        // user's choice.
        biometricNameCombo.setSelectedItem(biometricName);

        biometricNameCombo.addItemListener(itemListener);
    }

    @Override
    protected String[] getListAcceptedBiometricNames(DeviceLinkDataHolder.LinkType linkType) {
        // The link type is ignored here; every call yields the one-entry list.
        return new String[]{BiometricsType.NOT_CHANGE.toString()};
    }

    @Override
    protected void refresh() {
    }
}
