/*
 * Builds a Swing panel where the user picks a Mifare card data mode, UID or MEMORY, and shows a
 * subclass-built parameter panel only in MEMORY mode. Subclasses provide that panel through
 * createParamPanel and add their own validation, loading and saving hooks. The base class owns the
 * mode combo and stores DATA_MODE under the subclass's qualifier in MifareDbParams. The usual
 * order is cfgToPanel to load stored values, then user edits, then validateEditor, then panelToCfg
 * to save. Mode changes, and any subclass call to fireModification, notify the optional
 * ModificationListener.
 */
package com.zennenia.tc.param.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.MifareDataMode;
import com.zennenia.tc.reader.mifare.MifareDbParams;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

abstract class MifareCardParamEditor extends JPanel
{
    protected JLabel modeLabel;
    protected JComboBox<MifareDataMode> modeCombo;
    protected JPanel paramPanel;

    /**
     * Optional; while it is null, modifications are ignored.
     */
    protected ModificationListener listener;
    public void setModificationListener(ModificationListener listener) { this.listener = listener; }
    protected void fireModification()
    {
        if (listener == null)
            return;

        listener.onModification();
    }

    protected MifareCardParamEditor()
    {
        setLayout(new GridBagLayout());

        modeLabel = new JLabel(Common.getStr("MifareEditTab.DataMode"));

        modeCombo = new JComboBox<MifareDataMode>();
        modeCombo.addItem(MifareDataMode.UID);
        modeCombo.addItem(MifareDataMode.MEMORY);

        // Start with no selection so that a later selection always fires itemStateChanged()
        modeCombo.setSelectedItem(null);

        // Changing from one mode to another raises a deselect event and then a select event, so
        // the listener may be notified twice. A null selection hides the parameter panel.
        modeCombo.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                fireModification();
                paramPanel.setVisible(MifareDataMode.MEMORY == modeCombo.getSelectedItem());
            }
        });

        // Subclass field initializers run only after this constructor returns. Fields that
        // createParamPanel assigns must therefore have no initializer of their own, or those
        // values would overwrite what the panel built.
        paramPanel = createParamPanel();

        // Only column 1 has horizontal weight, so the combo takes the extra width. The parameter
        // panel below spans both columns.
        add(modeLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(modeCombo, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(paramPanel, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        // Empty space at the bottom
        add(new JPanel(), new GridBagConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Returns true at once for UID and leaves MEMORY to the subclass check. With no selection, for
     * example before cfgToPanel has run, it returns false.
     */
    public boolean validateEditor()
    {
        MifareDataMode mode = (MifareDataMode)modeCombo.getSelectedItem();

        if (mode == MifareDataMode.UID)
            return true;
        else if (mode == MifareDataMode.MEMORY)
            return validateEditorImpl();

        return false;
    }

    public abstract String getEditorName();
    protected abstract String getEditorDbQualifier();
    protected abstract boolean validateEditorImpl();
    protected abstract void panelToCfgImpl();
    protected abstract void cfgToPanelImpl();
    protected abstract JPanel createParamPanel();

    /**
     * DATA_MODE is written before the UID early return, so the mode is saved in both modes.
     * Subclass parameters are left unchanged in UID mode. A mode must be selected.
     */
    public void panelToCfg()
    {
        MifareDataMode mode = (MifareDataMode)modeCombo.getSelectedItem();

        MifareDbParams.setString(getEditorDbQualifier(), "DATA_MODE", mode.name());

        if (mode == MifareDataMode.UID)
            return;

        panelToCfgImpl();
    }

    /**
     * A missing or unknown stored mode falls back to UID. Subclass values are loaded in either
     * mode, so they are already filled if the user later switches to MEMORY. Selecting the mode
     * fires the combo listener, so loading can itself report a modification.
     */
    public void cfgToPanel()
    {
        MifareDataMode mode = MifareDataMode.fromName(MifareDbParams.getString(getEditorDbQualifier(), "DATA_MODE"));

        if (mode == null)
            mode = MifareDataMode.UID;

        modeCombo.setSelectedItem(mode);

        cfgToPanelImpl();
    }
}
