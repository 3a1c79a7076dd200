package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Base for panels editing equipment of the selected ECOS device; subclasses supply the modified
 * check and the apply, discard and stop-editing actions.
 */
public abstract class AbstractEquipmentPanel extends JPanel {
    protected static final Dimension toolButtonSize = new Dimension(20, 20);
    protected static final Dimension confirmButtonSize = new Dimension(120, 25);

    protected EcosDeviceOverviewData currentEcosDevice = null;
    /**
     * Flag subclasses can set while filling fields so that programmatic changes are not counted as
     * user modifications.
     */
    protected boolean suppressMod = false;

    protected void setEquipmentType(EquipmentType equipmentType) {
    }

    /**
     * This method only sets current ECOS device
     *
     * @param ecosDevice current ECOS device which contains selected equipment
     */
    public void setCurrentEcosDevice(EcosDeviceOverviewData ecosDevice) {
        this.currentEcosDevice = ecosDevice;
    }

    protected abstract void stopEditing();

    protected abstract void onApplyButtonClicked();

    protected abstract void onDiscardButtonClicked();

    protected abstract boolean isModified();

    /**
     * Asks only when isModified() is true; a yes applies the edits, any other answer discards
     * them, so the panel never stays modified afterwards.
     */
    public void askToSaveChanges() {
        if (!isModified())
            return;
        if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
            onApplyButtonClicked();
        }
        else {
            onDiscardButtonClicked();
        }
    }

    /**
     * Called when the selected ECOS device changes.
     *
     * @param ecosDevice newly selected ECOS device
     */
    public abstract void onEcosDeviceSelectionUpdate(EcosDeviceOverviewData ecosDevice);
}
