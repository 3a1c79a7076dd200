/*
 * Settings panel for the codekey generation tool: a combo box that chooses the key format and a
 * button that starts the tool. setDataImplementation loads a holder into the combo box, and
 * getData builds a new holder from its selection. The button passes that current selection to
 * SupremaCodekeyGenerationToolDialog.execute, so an unsaved choice is used directly.
 */
package com.zennenia.tc.Integration.Suprema.codekeygenerationtool;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class SupremaCodekeyGenerationToolSettingsEditor extends SwingPanelDataEditor<SupremaCodekeyGenerationToolSettingsHolder> {
    /**
     * Holds the same setting name that SupremaCodekeyGenerationTool.getSettings reads.
     */
    public static final String READERS_SUPREMA_CODEKEY_GENERATION_TOOL_KEY_TYPE = "READERS_SUPREMA_CODEKEY_GENERATION_TOOL_KEY_TYPE";
    private static final Dimension FIELD_SIZE = new Dimension(70, 20);
    private static final Dimension BUTTON_SIZE = new Dimension(150, 20);

    private final JComboBox<CodeKeyDispFormat> dispFormatCombobox;

    public SupremaCodekeyGenerationToolSettingsEditor() {
        // todo now needed to disable settings in settings when tool is being executed, like it is done in ZK integration
        setLayout(new GridBagLayout());

        setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(0, 0, 0, 0),
                Common.getStr("BiometricsEditTab.Suprema.CodekeyGenerationTool.Settings.Title")));

        JLabel keyTypeLabel = new JLabel(Common.getStr("BiometricsEditTab.Suprema.CodekeyGenerationTool.Settings.KeyType"));
        // W26 is the only format offered.
        dispFormatCombobox = new JComboBox<>(new CodeKeyDispFormat[]{CodeKeyDispFormat.W26});
        dispFormatCombobox.setEditable(false);
        dispFormatCombobox.setPreferredSize(FIELD_SIZE);
        // Each selection change notifies the editor's listeners.
        dispFormatCombobox.addActionListener(e -> notifyNotifierListeners());

        JButton generateButton = new JButton(Common.getStr("BiometricsEditTab.Suprema.CodekeyGenerationTool.Settings.GenerateButton"));
        generateButton.setPreferredSize(BUTTON_SIZE);
        generateButton.addActionListener(e -> onGenerateButtonClicked());

        // With weightx 1.0, the combo box column takes the row's extra width, while the label and
        // box keep their preferred sizes, anchored west.
        add(keyTypeLabel, new GridBagConstraints(
                0, 0,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5),
                0, 0));

        add(dispFormatCombobox, new GridBagConstraints(
                1, 0,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        // The button sits alone on the second row, under the label.
        add(generateButton, new GridBagConstraints(
                0, 1,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(5, 0, 0, 0),
                0, 0)
        );
    }

    private void onGenerateButtonClicked() {
        try {
            SupremaCodekeyGenerationToolDialog.execute(
                    Objects.requireNonNull(MainWindow.get()).getParamEditDialog(),
                    getData());
        } catch (IncompleteEntityException e) {
            Common.logException(e);
        }
    }

    @Override
    protected void setDataImplementation(SupremaCodekeyGenerationToolSettingsHolder data) {
        // A non-editable JComboBox ignores a selection that is not in its list, so a stored format
        // other than W26 leaves the current selection unchanged.
        dispFormatCombobox.setSelectedItem(data.dispFormatToGenerate());
    }

    @Override
    public SupremaCodekeyGenerationToolSettingsHolder getData() throws IncompleteEntityException {
        // A new holder is built on each call from the current selection.
        return new SupremaCodekeyGenerationToolSettingsHolder(
                (CodeKeyDispFormat) dispFormatCombobox.getSelectedItem()
        );
    }
}
