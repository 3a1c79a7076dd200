/*
 * Builds the Swing panel for the active-roles tab and exposes package-private setters, getters and
 * listener hooks so the presenter can drive it without touching the components. The layout is a
 * two-column grid: tool buttons and the single-selection role list on the left, a scrollable
 * editor with the name field and flag checkboxes on the right, and apply and discard buttons under
 * the editor. Checkboxes are created by the caller and registered through
 * putItemFlagFieldsToCheck, which both stores each by its FlagField and adds it to the flags
 * panel; every flag lookup needs that registration first.
 */
package com.zennenia.tc.param.operatorrights.ui.active;

import com.zennenia.tc.Common.DocumentListenerAdapter;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.personal.Profile.FlagField;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.ui.ToolButton;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

/**
 * <p>Вид таба с активными ролями и шаблонами
 */
public class ActiveRolesTabView extends JPanel {

    private final ToolButton addButton;
    private final ToolButton archiveButton;
    private final ToolButton copyButton;
    private final JList<RoleItem> templateList;
    private final JScrollPane editorPane;
    private final JLabel roleSettingsLabel;
    private final JLabel nameLabel;
    private final JTextField nameField;
    private final JLabel permitUserToLabel;
    private final JPanel flagsPanel;
    /**
     * Maps each registered flag to its checkbox by the flag's equals and hashCode; a flag never
     * registered yields null.
     */
    private final Map<FlagField, JCheckBox> itemFlagFieldToCheck = new HashMap<>();
    private final JPanel bottomButtonsPanel;
    private final JButton applyButton;
    private final JButton discardButton;

    public ActiveRolesTabView() {
        setLayout(new MigLayout("fill, insets 0"));

        // Two growing columns; the rows hold the tool buttons, the list or editor area, and the
        // bottom buttons.
        JPanel templatePanel = new JPanel(new MigLayout("fill", "[grow][grow]", "[]5[grow]5[]"));

        JPanel buttonsPanel = new JPanel(new MigLayout("insets 0", "[]10[]10[]", "[]"));

        addButton = new ToolButton("add-item");
        buttonsPanel.add(addButton, "w 20!, h 20!");

        archiveButton = new ToolButton("archive-item");
        buttonsPanel.add(archiveButton, "w 20!, h 20!");

        copyButton = new ToolButton("copy");
        buttonsPanel.add(copyButton, "w 20!, h 20!");

        templatePanel.add(buttonsPanel, "cell 0 0, alignx left");

        templateList = new JList<>();
        templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane templatesScrollPane = new JScrollPane(templateList);
        templatesScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        // Column 0 from row 1, spanning one column and three rows, at a fixed width of 200.
        templatePanel.add(templatesScrollPane, "cell 0 1 1 3, grow, w 200!");

        JPanel editorPanel = new JPanel(new MigLayout("fill, insets 0", "[grow]", "[]5[]5[]5[]"));
        editorPane = new JScrollPane(editorPanel);
        editorPane.getVerticalScrollBar().setUnitIncrement(16);
        // Column 1, rows 0 and 1, so the editor sits beside the tool buttons and the list; row 2
        // of that column holds the apply and discard buttons.
        templatePanel.add(editorPane, "cell 1 0 1 2, grow");

        roleSettingsLabel = new JLabel();
        editorPanel.add(roleSettingsLabel, "wrap, gapbottom 10");

        JPanel restrictionPanel = new JPanel(new MigLayout("insets 0", "[][grow]", "[]"));

        nameLabel = new JLabel();
        restrictionPanel.add(nameLabel);

        nameField = new RestrictedField(255);
        restrictionPanel.add(nameField, "w 200!, h 20!");

        // A name counts as valid only if it has a non-whitespace character, so empty text fails
        // too.
        AbstractTextFieldValidator validator = new AbstractTextFieldValidator() {
            @Override
            public boolean validate(String value) {
                return !value.isBlank();
            }
        };
        validator.bindTo(nameField);

        editorPanel.add(restrictionPanel, "wrap, gapbottom 10");

        permitUserToLabel = new JLabel();
        editorPanel.add(permitUserToLabel, "wrap");

        flagsPanel = new JPanel(new MigLayout("insets 0", "[grow]", "[]"));
        editorPanel.add(flagsPanel, "wrap");

        bottomButtonsPanel = new JPanel(new MigLayout("insets 0", "[]5[]", "[]"));

        applyButton = new JButton();
        bottomButtonsPanel.add(applyButton, "w 200!");

        discardButton = new JButton();
        bottomButtonsPanel.add(discardButton, "w 200!");

        templatePanel.add(bottomButtonsPanel, "cell 1 2, alignx center");

        add(templatePanel, "grow");
    }

    void setToolTipTextAddButton(String text) {
        addButton.setToolTipText(text);
    }

    void addActionListenerAddButton(ActionListener actionListener) {
        addButton.addActionListener(actionListener);
    }

    void setEnabledAddButton(boolean enabled) {
        addButton.setEnabled(enabled);
    }

    void setToolTipTextArchiveButton(String text) {
        archiveButton.setToolTipText(text);
    }

    void addActionListenerArchiveButton(ActionListener actionListener) {
        archiveButton.addActionListener(actionListener);
    }

    void setEnabledArchiveButton(boolean enabled) {
        archiveButton.setEnabled(enabled);
    }

    void setToolTipTextCopyButton(String text) {
        copyButton.setToolTipText(text);
    }

    void addActionListenerCopyButton(ActionListener actionListener) {
        copyButton.addActionListener(actionListener);
    }

    void setEnabledCopyButton(boolean enabled) {
        copyButton.setEnabled(enabled);
    }

    void setModelTemplateList(TemplateRolesListModel model) {
        templateList.setModel(model);
    }

    void addTemplateListListener(ListSelectionListener listener) {
        templateList.addListSelectionListener(listener);
    }

    /**
     * Null when no row is selected, which the presenter uses to hide the editor and disable
     * archive and copy.
     */
    @Nullable RoleItem getSelectedTemplate() {
        return templateList.getSelectedValue();
    }

    /**
     * Returns -1 when no row is selected.
     */
    int getSelectedTemplateIndex() {
        return templateList.getSelectedIndex();
    }

    /**
     * Matches the item by equals against the list model and scrolls it into view; a changed
     * selection fires the list's selection listeners.
     */
    void setSelectedTemplate(RoleItem roleItem) {
        templateList.setSelectedValue(roleItem, true);
    }

    void setTextRoleSettingsLabel(String text) {
        roleSettingsLabel.setText(text);
    }

    void setVisibleEditorPane(boolean visible) {
        editorPane.setVisible(visible);
    }

    void setVisibleBottomPanel(boolean visible) {
        bottomButtonsPanel.setVisible(visible);
    }

    void setTextApplyButton(String text) {
        applyButton.setText(text);
    }

    void addActionListenerApplyButton(ActionListener actionListener) {
        applyButton.addActionListener(actionListener);
    }

    /**
     * Runs the button's action listeners as a user click would, but only while the button is
     * enabled.
     */
    void doClickApplyButton() {
        applyButton.doClick();
    }

    void setEnabledApplyButton(boolean enabled) {
        applyButton.setEnabled(enabled);
    }

    void setTextDiscardButton(String text) {
        discardButton.setText(text);
    }

    void addActionListenerDiscardButton(ActionListener actionListener) {
        discardButton.addActionListener(actionListener);
    }

    void doClickDiscardButton() {
        discardButton.doClick();
    }

    void setEnabledDiscardButton(boolean enabled) {
        discardButton.setEnabled(enabled);
    }

    void setNameLabelText(String text) {
        nameLabel.setText(text);
    }

    String getNameFieldValue() {
        return nameField.getText();
    }

    void setTextNameField(String text) {
        nameField.setText(text);
    }

    /**
     * Add and remove must receive the same listener instance for the removal to take effect.
     */
    void addNameFieldDocumentListener(DocumentListenerAdapter nameFieldListener) {
        nameField.getDocument().addDocumentListener(nameFieldListener);
    }

    void removeNameFieldDocumentListener(DocumentListenerAdapter nameFieldListener) {
        nameField.getDocument().removeDocumentListener(nameFieldListener);
    }

    void setEnabledNameField(boolean enabled) {
        nameField.setEnabled(enabled);
    }

    void setTextPermitUserToLabel(String text) {
        permitUserToLabel.setText(text);
    }

    void putItemFlagFieldsToCheck(FlagField key, JCheckBox value) {
        this.itemFlagFieldToCheck.put(key, value);
        // Registration order is display order; flags that depend on others are indented by 20 so
        // they read as nested.
        flagsPanel.add(value,  "gapleft " + (key.dependOnFields != null ? 20 : 0) +", wrap");
    }

    JCheckBox getCheckByFlag(FlagField key) {
        return itemFlagFieldToCheck.get(key);
    }

    /**
     * The flag must be registered first; both accessors look the checkbox up in the same map.
     */
    boolean isSelectedFlagField(FlagField field) {
        return itemFlagFieldToCheck.get(field).isSelected();
    }

    void setSelectedFlagField(boolean selected, FlagField field) {
        itemFlagFieldToCheck.get(field).setSelected(selected);
    }

}
