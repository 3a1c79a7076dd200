package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.AutoScrollablePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import org.apache.commons.collections4.list.UnmodifiableList;

/**
 * Abstraction class for entity editing. It contains:
 *  - basically, list of entities to choose from it {@link SwingListEntityEditor#list}
 *  - model of the list {@link SwingListEntityEditor#listModel}
 *  - editor panel itself {@link SwingListEntityEditor#editorPanelWithApplyAndDiscardButtons}
 *  - buttons for modeling: add, delete entity etc {@link SwingListEntityEditor#listButtons}
 *  - apply and discard buttons in {@link SwingListEntityEditor#editorPanelWithApplyAndDiscardButtons}
 * List buttons are for list changing, apply & discard are for the currently selected entity.
 */
public abstract class SwingListEntityEditor<T> extends SwingPanelDataEditor<List<T>> {
    protected List<T> data;


    /**
     * We override many modifying methods to add listener call to all modification methods
     * We need every change in the list to be noticed
     */
    private class EntityListModel<E> extends DefaultListModel<E> {
        /**
         * Every mutating override notifies listeners so that the owning editor registers list
         * edits as data changes.
         */
        @Override
        public void setElementAt(E element, int index) {
            super.setElementAt(element, index);
            notifyNotifierListeners();
        }

        @Override
        public boolean removeElement(Object obj) {
            var result = super.removeElement(obj);
            // Notifies only when something was actually removed.
            if (result) {
                notifyNotifierListeners();
            }
            return result;
        }

        @Override
        public void addElement(E element) {
            super.addElement(element);
            notifyNotifierListeners();
        }
    }

    protected DefaultListModel<T> listModel = new EntityListModel<>();
    protected JList<T> list = new JList<>(listModel);


    protected T selectedItem;

    protected JPanel editorPanelWithApplyAndDiscardButtons = new JPanel(new GridBagLayout());
    /**
     * These field initializers run before the constructor body, so subclasses' getEditor and
     * getListButtons run before their own fields are initialized.
     */
    protected SwingPanelDataEditor<T> editor = getEditor();

    protected SwingDataListEditorButtons<T> listButtons = getListButtons(list);

    protected JButton apply = new JButton(Common.getStr("Common.apply"));
    protected JButton discard = new JButton(Common.getStr("Common.discard"));

    protected abstract SwingPanelDataEditor<T> getEditor();
    protected abstract SwingDataListEditorButtons<T> getListButtons (JList<T> list);

    protected void setDataToEditor (T data) {
        // Apply and discard state is not refreshed while the editor is being filled; it is
        // refreshed once afterwards.
        suppressChanges = true;
        editor.setData(data);
        suppressChanges = false;
        updateApplyDiscardButtonsState();
    }

    public SwingListEntityEditor() {
        this.setLayout(new BorderLayout());
        pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener((e) -> {
            // Ignores intermediate events while the selection is still being dragged or adjusted.
            if (e.getValueIsAdjusting()) return;
            // situation when we reselect the same: do not flush changes - discard() and apply() buttons ARE doing it
            if (selectedItem != null && selectedItem.equals(list.getSelectedValue())) return;

            // so, we deal with ACTUAL changing of selection here
            if (selectedItem != null && editor.isChanged()) {
                // current item is not null and it has been changed. if flush modifications (or discard)
                if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
                    // or just call onApplyClicked
                    apply.doClick();
                    // Apply failed: keep the unfinished edits and restore the previous selection.
                    if (editor.isChanged()) {
                        list.setSelectedValue(selectedItem, true);
                        return;
                    }
                } else {
                    // call onDiscardClicked
                    discard.doClick();
                }
            }

            // The apply or discard above has already run; apply may have replaced the old entity
            // in the model.
            selectedItem = list.getSelectedValue();
            listButtons.onSelectionChanged(selectedItem);
                if (selectedItem != null) {
                    setDataToEditor(selectedItem);
                }

                // if something is selected now and the editor was hidden before - show it and reset the divider
                // else just show the editor only if something is selected
                if (selectedItem != null && !editorPanelWithApplyAndDiscardButtons.isVisible()) {
                    editorPanelWithApplyAndDiscardButtons.setVisible(true);
                    // A value of -1 resets the divider to the components' preferred sizes when the
                    // editor first appears.
                    pane.setDividerLocation(-1);
                } else {
                    editorPanelWithApplyAndDiscardButtons.setVisible(selectedItem != null);
                }
        });


        generateRightPart();
        generateLeftPart();

        this.add(pane, BorderLayout.CENTER);
    }

    private void generateLeftPart () {
        // LEFT PART ------
        JPanel listPaneWithButtons = new JPanel(new GridBagLayout());
        // buttons panel
        if (listButtons != null) {
            listPaneWithButtons.add(listButtons, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                    , GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }
        JScrollPane listPane = new JScrollPane(list);
        // list.getHeight() is probably still 0 here, so only the 200 px width matters.
        listPane.setPreferredSize(new Dimension(200, list.getHeight()));
        listPaneWithButtons.add(listPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 10.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        listPaneWithButtons.setMinimumSize(new Dimension(200, list.getHeight()));

        pane.setLeftComponent(listPaneWithButtons);
    }

    private void generateRightPart () {
        // RIGHT PART
        editorPanelWithApplyAndDiscardButtons.setBorder(BorderFactory.createTitledBorder(Common.getStr("Common.Editing")));
        var editorPanel = new AutoScrollablePanel(new GridBagLayout());
        editorPanel.add(editor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // add to scrollbar to panel

        JScrollPane editorPane = new JScrollPane(editorPanel);
        editorPanelWithApplyAndDiscardButtons.add(editorPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // here is the line with apply and discard buttons
        var applyDiscardPanel = new JPanel(new GridBagLayout());
        apply.addActionListener((e) -> onApplyClicked());
        discard.addActionListener((e) -> onDiscardClicked());

        apply.setPreferredSize(new Dimension(140, 30));
        apply.setMinimumSize(new Dimension(140, 30));
        // Both buttons stay disabled until the editor reports a difference from the loaded data.
        apply.setEnabled(false);
        discard.setPreferredSize(new Dimension(140, 30));
        discard.setMinimumSize(new Dimension(140, 30));
        discard.setEnabled(false);
        // Every edit inside the editor re-evaluates whether apply and discard are enabled.
        editor.addNotifierListener(this::updateApplyDiscardButtonsState);
        applyDiscardPanel.add(apply, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        applyDiscardPanel.add(discard, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        editorPanelWithApplyAndDiscardButtons.add(applyDiscardPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // Hidden until something is selected; the selection listener shows it.
        editorPanelWithApplyAndDiscardButtons.setVisible(false);

        // RIGHT PART END !!! -----
        pane.setRightComponent(editorPanelWithApplyAndDiscardButtons);
    }

    /**
     * Applying changes to the domain
     */
    public void onApplyClicked() {
        if (selectedItem == null) return;
        try {
            T newEntity = editor.getData();
            T oldEntity = selectedItem;
            // If nothing changed there is nothing to replace, so no listeners are notified.
            if (newEntity.equals(oldEntity)) {
                return;
            }
            // set new data to current entity and list
            listModel.set(listModel.indexOf(oldEntity), newEntity);
            // Reloads the editor so that its stored data equals the new entity, which makes
            // isChanged false again.
            setDataToEditor(newEntity);
            // Assigned after the model change; the selection event fired by set must still see the
            // old item.
            selectedItem = newEntity;
        } catch (IncompleteEntityException e) {
            // Errors are shown and nothing is stored; the editor keeps its unfinished input.
            e.showErrors();
            return;
        }
        notifyNotifierListeners();
    }

    public void onDiscardClicked() {
        // Reloads the last applied state. When selectedItem is null, this passes null to the
        // editor.
        setDataToEditor(selectedItem);
    }

    private boolean suppressChanges;
    private final JSplitPane pane;

    private void updateApplyDiscardButtonsState() {
        if (suppressChanges) return;

        boolean enabled = editor.isChanged();
        apply.setEnabled(enabled);
        discard.setEnabled(enabled);
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    @Override
    public void setDataImplementation(List<T> data) {
        // Keeps a read-only view of the caller's list; later edits live only in listModel.
        this.data = new UnmodifiableList<>(data);
        listModel.clear();
        data.forEach((x)->listModel.addElement(x));
    }

    @Override
    public List<T> getData() {
        // Returns a fresh copy of the current model contents, which reflects any additions,
        // deletions and applied edits.
        List<T> newData = new ArrayList<>();
        for (int i = 0; i < listModel.getSize(); ++i) newData.add(listModel.get(i));
        return newData;
    }

    public boolean isEditorChanged() {
        return editor.isChanged();
    }

}
