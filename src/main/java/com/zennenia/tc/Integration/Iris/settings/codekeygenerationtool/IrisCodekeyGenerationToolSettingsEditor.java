/*
 * Swing panel for editing the iris codekey generation settings. It offers a combo box with three
 * display formats (W26, W34, W58) and a button that opens the generation dialog.
 * setDataImplementation copies a holder's format into the combo, and getData reads the current
 * selection back into a new holder. Changing the selection notifies the editor's listeners. The
 * button reads the selection through getData and passes it to CodekeyGenerationDialog with the
 * "IRIS" bio type.
 */
package com.zennenia.tc.Integration.Iris.settings.codekeygenerationtool;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.tools.codekeygenerationtool.CodekeyGenerationDialog;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class IrisCodekeyGenerationToolSettingsEditor
        extends SwingPanelDataEditor<IrisCodekeyGenerationToolSettingsHolder> {

    private final static String GENERATION_TOOL_KEY_TYPE_LOCALE = "BiometricsEditTab.Iris.CodekeyGenerationTool.Settings.KeyType";
    private static final String GENERATION_BUTTON_LOCALE = "BiometricsEditTab.CodekeyGenerationTool.Settings.GenerateButton";

    public static final String READERS_IRIS_CODEKEY_GENERATION_TOOL_KEY_TYPE = "READERS_IRIS_CODEKEY_GENERATION_TOOL_KEY_TYPE";

    private final static String BIO_TYPE = "IRIS";

    private final static Dimension FIELD_SIZE = new Dimension(70, 20);
    private final static Dimension BUTTON_SIZE = new Dimension(150, 20);

    private final JComboBox<CodeKeyDispFormat> dispFormatCombobox;

    public IrisCodekeyGenerationToolSettingsEditor() {
        setLayout(new GridBagLayout());
        JLabel keyTypeLabel = new JLabel(Common.getStr(GENERATION_TOOL_KEY_TYPE_LOCALE));
        // Only these three formats can be chosen, and the combo is not editable, so getData can
        // only return one of them.
        dispFormatCombobox = new JComboBox<>(new CodeKeyDispFormat[] {CodeKeyDispFormat.W26, CodeKeyDispFormat.W34, CodeKeyDispFormat.W58});
        dispFormatCombobox.setEditable(false);
        dispFormatCombobox.setPreferredSize(FIELD_SIZE);
        // A programmatic setSelectedItem in setDataImplementation can fire this listener as well
        // as a user pick does.
        dispFormatCombobox.addActionListener(e -> notifyNotifierListeners());

        JButton generateButton = new JButton(Common.getStr(GENERATION_BUTTON_LOCALE));
        generateButton.setPreferredSize(BUTTON_SIZE);
        generateButton.addActionListener(e -> onGenerateButtonClicked());

        // Row 0 holds the label and the combo, and row 1 holds the button; weightx 1.0 on the
        // combo and the button puts spare width after them, so every control stays at the left.
        add(keyTypeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        add(dispFormatCombobox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(generateButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

    }

    private void onGenerateButtonClicked() {
        try {
            // If getData throws, the exception is logged and no dialog opens; a null
            // MainWindow.get() throws NullPointerException instead.
            CodekeyGenerationDialog.execute(Objects.requireNonNull(MainWindow.get()).getParamEditDialog(), BIO_TYPE,
                    getData().dispFormatToGenerate());
        } catch (IncompleteEntityException e) {
            Common.logException(e);
        }
    }

    @Override
    protected void setDataImplementation(IrisCodekeyGenerationToolSettingsHolder data) {
        // A non-editable JComboBox ignores an item that is not in its list, so a format other than
        // the three offered leaves the previous selection unchanged.
        dispFormatCombobox.setSelectedItem(data.dispFormatToGenerate());
    }

    @Override
    public IrisCodekeyGenerationToolSettingsHolder getData() throws IncompleteEntityException {
        // An empty selection throws NullPointerException here, not IncompleteEntityException.
        return new IrisCodekeyGenerationToolSettingsHolder(Objects.requireNonNull((CodeKeyDispFormat) dispFormatCombobox.getSelectedItem()));
    }

}
