/*
 * Dialog that puts a data editor panel in a vertical scroll pane above apply and discard buttons,
 * and hands back the entity the panel yields. getEntity builds it, optionally preloads a default
 * value, and calls execute, which shows the dialog and returns item once setVisible returns. Apply
 * stores the panel's data and closes the dialog, while discard closes it and leaves item null.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CreateEntityDialog<T> extends TCDialog {

    /**
     * Returns null when apply never succeeded.
     */
    public static <T> T getEntity(String title, SwingPanelDataEditor<T> panel) {
        return getEntity(title, panel, null);
    }

    public static <T> T getEntity(String title, SwingPanelDataEditor<T> panel, T defaultValue) {
        return new CreateEntityDialog<>(title, panel, defaultValue).execute();
    }

    SwingPanelDataEditor<T> panel;
    protected JButton apply = new JButton(Common.getStr("Common.apply"));
    protected JButton discard = new JButton(Common.getStr("Common.discard"));
    T item = null;

    private CreateEntityDialog(String title, SwingPanelDataEditor<T> panel, T defaultValue) {
        super(MainWindow.get(), title);
        super.setResizable(true);

        this.panel = panel;

        // A null default leaves the panel's current contents as they are.
        if (defaultValue != null) {
            panel.setData(defaultValue);
        }

        setLayout(new GridBagLayout());

        AutoScrollablePanel editorPanel = new AutoScrollablePanel(new GridBagLayout());

        editorPanel.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        JScrollPane editorPane = new JScrollPane(editorPanel);
        // Content never scrolls sideways; a vertical bar appears only when the content is taller
        // than the view.
        editorPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        editorPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        add(editorPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 20, 20));

        JPanel applyDiscardPanel = new JPanel(new GridBagLayout());

        apply.addActionListener(e -> onApplyClicked());
        discard.addActionListener(e -> dispose());

        // Pressing Enter in the dialog triggers apply.
        getRootPane().setDefaultButton(apply);
        apply.setPreferredSize(new Dimension(140, 30));
        discard.setPreferredSize(new Dimension(140, 30));
        applyDiscardPanel.add(apply, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        applyDiscardPanel.add(discard, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

        add(applyDiscardPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        setSize(500, 500);
        center();
    }

    /**
     * On IncompleteEntityException the panel's errors are shown and the dialog stays open, with
     * item unchanged.
     */
    private void onApplyClicked() {
        try {
            item = panel.getData();
            dispose();
        } catch (IncompleteEntityException e) {
            e.showErrors();
        }
    }

    /**
     * Returns whatever item holds at the moment setVisible returns.
     */
    private T execute() {
        setVisible(true);
        return item;
    }

}
