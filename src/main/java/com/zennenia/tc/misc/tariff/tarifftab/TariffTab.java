/*
 * Shows the tariff list from TariffDataHolder next to a TariffItemEditor for the selected tariff,
 * as one tab of the main window. The item field holds the selected Tariff, and itemModified
 * records that the editor's text differs from it. itemModified is set by the editor's change
 * notifications and cleared after each reload of the editor. Add, refresh and selection changes
 * are blocked while edits are pending. Apply validates the form, writes it into the item and
 * commits it. Discard reloads the editor from the item. Every state change ends with
 * updateControlsState, which syncs the buttons and the editor's visibility.
 */
package com.zennenia.tc.misc.tariff.tarifftab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.misc.tariff.tariffdb.Tariff;
import com.zennenia.tc.misc.tariff.tariffdb.TariffDataHolder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lays out the add, delete and refresh toolbar at the top, the list on the left and the editor
 * with apply/discard buttons in the centre.
 */
public class TariffTab extends MainWindowTab {

    /**
     * These public statics are read by code outside this class. The two texts are looked up
     * through Common.getStr when the class is initialised.
     */
    public static String ICON_NAME = "icon-control2.png";
    public static String ICON_TEXT = Common.getStr("Misc.TariffTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("Misc.TariffTab.Title");

    JPanel topPanel;
        JButton addButton;
        JButton delButton;
        JButton refreshButton;

    JPanel leftPanel;
        TariffListModel listModel;
        JList list;

    JPanel rightPanel;
        JPanel itemEditPanel;
            TariffItemEditor itemEditor;
            JButton applyButton;
            JButton discardButton;

    /**
     * item is the Tariff loaded into the editor, or null when nothing is selected. The editor's
     * text changes only set itemModified when item is non-null.
     */
    Tariff item = null;
    boolean itemModified = false; //true only if item != null AND it does not equal to data in editor

    public TariffTab() {
        setLayout(new BorderLayout());

        /////////////////////////////// initialization ///////////////////////////////
        ////top panel
        topPanel = new JPanel();
        // With a null layout the buttons are placed by their setBounds calls. The panel's height
        // of 50 leaves 5 pixels above and below each 40-pixel button.
        topPanel.setPreferredSize(new Dimension(1000, 50));
        topPanel.setLayout(null);
        add(topPanel, BorderLayout.NORTH);

        addButton = new JButton(Common.createImageIcon("icon-common-add-doc.gif"));
        topPanel.add(addButton);
        addButton.setBounds(10, 5, 40, 40);
        addButton.setToolTipText(Common.getStr("Misc.TariffTab.addItem"));
        addButton.setFocusPainted(false);
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) { onAddClick(); }
        });

        delButton = new JButton(Common.createImageIcon("icon-common-del-doc.gif"));
        topPanel.add(delButton);
        delButton.setBounds(60, 5, 40, 40);
        delButton.setToolTipText(Common.getStr("Misc.TariffTab.delItem"));
        delButton.setFocusPainted(false);
        delButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) { onDelClick(); }
        });

        JButton xRefreshButton = new JButton(Common.createImageIcon("icon-common-refresh.gif"));
        topPanel.add(xRefreshButton);
        // Refresh sits at x = 160, leaving a wider gap after the delete button, which ends at x =
        // 100.
        xRefreshButton.setBounds(160, 5, 40, 40);
        xRefreshButton.setToolTipText(Common.getStr("Common.Refresh"));
        xRefreshButton.setFocusPainted(false);
        xRefreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) { onRefreshClick(); }
        });


        ////left panel
        leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout());
        leftPanel.setPreferredSize(new Dimension(310, 1000));
        add(leftPanel, BorderLayout.WEST);

        listModel = new TariffListModel();
        list = new JList<>(listModel);
        // Single selection guarantees that getSelectedIndex and getSelectedValue refer to the one
        // item shown in the editor.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        leftPanel.add(new JScrollPane(list), BorderLayout.CENTER);

        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a mouse drag are skipped, so onSelectionChange runs
                // once per settled selection.
                if(!e.getValueIsAdjusting())
                    onSelectionChange();
            }
        });


        ////right panel
        rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        add(rightPanel, BorderLayout.CENTER);

        ////middle panel
        itemEditPanel = new JPanel();
        rightPanel.add(itemEditPanel);
        rightPanel.add(Box.createVerticalGlue());
        itemEditPanel.setBorder(new TitledBorder(Common.getStr("Misc.TariffTab.itemEdit")));
        itemEditPanel.setLayout(new BoxLayout(itemEditPanel, BoxLayout.Y_AXIS));

        itemEditor = new TariffItemEditor();
        itemEditor.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Each keystroke in the editor reaches onItemDataChanged, which marks the item as
        // modified.
        itemEditor.addNotifierListener(this::onItemDataChanged);
        itemEditPanel.add(itemEditor);


        ////buttons panel
        Dimension buttonSize = new Dimension(200, 30);
        int buttonsSpacing = 10;

        itemEditPanel.add(Box.createVerticalStrut(10));
        JPanel buttonsRow = new JPanel();
        buttonsRow.setLayout(new BoxLayout(buttonsRow, BoxLayout.X_AXIS));
        buttonsRow.add(Box.createHorizontalGlue());

        applyButton = new JButton(Common.getStr("Common.apply"));
        applyButton.setPreferredSize(buttonSize);
        applyButton.setMaximumSize(buttonSize);
        buttonsRow.add(applyButton);
        applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onApplyClick();
            }
        });
        buttonsRow.add(Box.createRigidArea(new Dimension(buttonsSpacing, 1)));

        discardButton = new JButton(Common.getStr("Common.discard"));
        discardButton.setPreferredSize(buttonSize);
        discardButton.setMaximumSize(buttonSize);
        buttonsRow.add(discardButton);
        discardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onDiscardClick();
            }
        });
        buttonsRow.add(Box.createRigidArea(new Dimension(buttonsSpacing, 1)));

        itemEditPanel.add(buttonsRow);
        itemEditPanel.add(Box.createVerticalStrut(10));

        // Nothing is selected yet, so this hides the editor and disables delete, apply and
        // discard.
        updateControlsState();
    }

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    @Override
    public void onFocusGet() {
        // Reloads from the database on every activation and drops the selection. onSelectionChange
        // then decides whether pending edits keep their item selected.
        TariffDataHolder.get().updateFromDb();
        listModel.fireGlobalUpdate();
        list.clearSelection();

        onSelectionChange();
    }

    @Override
    public void onFocusLost() {
    }

    @Override
    public boolean isTabDataModified() {
        return itemModified;
    }

    @Override
    public void discardChanges() {
        onDiscardClick();
    }

    private void updateControlsState() {
        // Apply and discard are enabled only when a row is selected and its edits are unsaved.
        boolean bAnySelected = list.getSelectedValue() != null;
        boolean bCurModified = bAnySelected && itemModified;

        delButton.setEnabled(bAnySelected);
        applyButton.setEnabled(bCurModified);
        discardButton.setEnabled(bCurModified);

        itemEditPanel.setVisible(bAnySelected);
    }

    /**
     * Refuses to add while edits are pending, because selecting the new item would otherwise lose
     * them.
     */
    private void onAddClick() {
        if (itemModified) {
            Common.info(this, Common.getStr("Misc.TariffTab.currentItemModified"));
            return;
        }

        this.item = null;

        ////create an item
        Tariff item = new Tariff();
        item.setName(Common.getStr("Misc.TariffTab.NewItemName"));
        // Equal t1 and t2 values satisfy validateData's rule that part 1's time must not exceed
        // part 2's.
        item.setT1(60);
        item.setT2(60);
        try {
            item.insertNew();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }
        int id = item.getId();

        ////update lists
        TariffDataHolder.get().updateFromDb();
        listModel.fireGlobalUpdate();

        ////select new item
        int idx = listModel.getElementPosById(id);
        // The new id must be present after reloading the holder. If it is not, the user is shown a
        // fatal database error.
        if (idx == -1)
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        list.setSelectedIndex(idx);
        // Called explicitly because setSelectedIndex fires no selection event when the index is
        // already selected.
        onSelectionChange();
        itemModified = false;
        updateControlsState();
    }

    /**
     * Deletes the currently edited item after the user confirms. If the delete fails, the error is
     * shown and the tab's state is left as it was.
     */
    private void onDelClick() {
        if (item == null)
            return;

        if (!Common.askConfirm(MainWindow.get(), Common.getStr("Misc.TariffTab.delConfirm")))
            return;

        // The list and holder are reloaded only after the delete succeeds, so a failure leaves the
        // row in place.
        try {
            item.delete();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }

        item = null;
        itemModified = false;

        ////update lists
        TariffDataHolder.get().updateFromDb();
        listModel.fireGlobalUpdate();

        list.clearSelection();
        onSelectionChange();
        itemModified = false;
        updateControlsState();
    }

    private void onRefreshClick() {
        if (itemModified) {
            Common.info(this, Common.getStr("Misc.TariffTab.currentItemModified"));
            return;
        }

        item = null;

        TariffDataHolder.get().updateFromDb();
        listModel.fireGlobalUpdate();

        list.clearSelection();
        onSelectionChange();
        itemModified = false;
        updateControlsState();
    }

    /**
     * Loads the newly selected row into the editor, unless unsaved edits belong to an item that is
     * still in the list.
     */
    private void onSelectionChange() {
        int newIdx = list.getSelectedIndex();

        if (itemModified) {
            // The edited item is found again by id, because a reload may have moved it to another
            // position.
            int oldIdx = listModel.getElementPosById(item.getId());
            // Re-selecting the item already being edited keeps the pending edits untouched.
            if (oldIdx == newIdx) {
                return;
            } else if (oldIdx != -1) {
                Common.info(this, Common.getStr("Misc.TariffTab.currentItemModified"));
                list.setSelectedIndex(oldIdx);
                return;
            }
        }

        // The list index is used directly as the holder's index, so the list model must keep the
        // same order as TariffDataHolder.
        item = newIdx == -1 ? null : TariffDataHolder.get().getItem(newIdx);

        if (item != null)
            itemEditor.itemToEditor(item);

        // Cleared after itemToEditor because its setText calls have just marked the item as
        // modified.
        itemModified = false;
        updateControlsState();
    }

    /**
     * Validation runs before editorToItem, so invalid text never reaches the item. On a validation
     * failure the edits stay pending.
     */
    private void onApplyClick() {
        if (!itemModified)
            return;

        if (!itemEditor.validateData(MainWindow.get()))
            return;

        try {
            if (item != null) {
                itemEditor.editorToItem(item);
                item.commit();
                // Reloads the editor with the committed values, for example showing unparseable
                // amount text as "0.0".
                itemEditor.itemToEditor(item);

                int idx = listModel.getElementPosById(item.getId());
                if (idx != -1) {
                    // Redraws only the changed row instead of refreshing the whole list.
                    listModel.fireUpdate(idx);
                }
            }
        } catch (Exception e) {
            Common.logException(e);
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
        }

        // Reached after a commit or a database error alike. It also clears the flag set by the
        // reload through itemToEditor.
        itemModified = false;
        updateControlsState();
    }

    /**
     * Restores the editor from the unchanged item. discardChanges calls this method too.
     */
    private void onDiscardClick() {
        if (!itemModified)
            return;
        if (item != null )
            itemEditor.itemToEditor(item);
        itemModified = false;
        updateControlsState();
    }

    /**
     * Edits are ignored while no item is loaded, which preserves the rule that itemModified
     * implies item is non-null.
     */
    private void onItemDataChanged() {
        if( item == null )
            return;

        itemModified = true;
        updateControlsState();
    }

}
