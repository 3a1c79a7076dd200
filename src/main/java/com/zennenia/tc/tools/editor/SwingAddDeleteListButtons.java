/*
 * Builds a two-button strip that sits over a list backed by a DefaultListModel, and subclasses
 * decide what add and delete do. Its selection hook keeps add enabled at all times. It enables
 * delete only for a non-null item that passes a removal check. That check may query the database
 * for the item's usage, and it sets the delete button's tooltip to the reason removal is blocked.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.param.onec.Onec8Params;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JList;

/**
 * Add and delete buttons placed above an editable list.
 */
public abstract class SwingAddDeleteListButtons<T> extends SwingDataListEditorButtons<T> {
    private final ToolButton addButton;
    private final ToolButton delButton;

    public SwingAddDeleteListButtons(JList<T> list) {
        super(list);
        setLayout(new GridBagLayout());
        addButton = new ToolButton("add-item");
        addButton.setPreferredSize(new Dimension(30, 30));
        addButton.addActionListener(e->onAddButtonClicked());
        delButton = new ToolButton("del-item");
        delButton.setPreferredSize(new Dimension(30, 30));
        delButton.addActionListener(e->onDelButtonClicked());
        this.add(addButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        // Only the delete button's cell gets horizontal weight 1.0, so it takes the spare width
        // and both buttons stay packed at the line start.
        this.add(delButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));


        // Called once with null so delete starts disabled before anything is selected.
        onSelectionChanged(null);
    }

    protected abstract void onAddButtonClicked();
    protected abstract void onDelButtonClicked();

    /**
     * Compares by toString against every model entry. An item already in the model always fails
     * because it matches itself, and an empty model always passes.
     */
    protected boolean hasUniqueName(T item) {
        var name = item.toString();
        for (int i = 0; i < model.getSize(); i++) {
            if (name.equals(model.get(i).toString())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSelectionChanged(T selection) {
        addButton.setEnabled(true);
        delButton.setEnabled(selection != null && isCanRemoveItem(selection));
    }

    /**
     * If we can remove this Data instance. Sort of if it is being used somewhere
     */
    private boolean isCanRemoveItem (T data) {
        if (data instanceof Document && ((Document)data).isDefault) {
            delButton.setToolTipText(Common.getStr("DocumentsEditTab.CantRemove"));
            return false;
        }
        if (data instanceof Onec8Params param) {
            SqlConnection sqlConnection = null;
            try {
                sqlConnection = SqlPool.alloc();
                // Any matching sync source row for this server id blocks removal.
                var sqlRes = sqlConnection.query("SELECT ID FROM EXTDBSYNC_SOURCES WHERE TYPE='ONEC' AND ONEC_SERVER_ID=" + param.id);
                if (sqlRes.next()) {
                    delButton.setToolTipText(Common.getStr("OnecParams.CantRemove"));
                    return false;
                }
            } catch (Exception e) {
                Common.error(MainWindow.get(), "dbToPanel: " + Common.getStr("Common.errorAccessingDb") + ": " + e);
                // A database failure also blocks removal, after an error dialog is shown.
                return false;
            } finally {
                SqlPool.release(sqlConnection);
            }
        }
        // Clears any reason tooltip left over from an earlier blocked item.
        delButton.setToolTipText(null);
        return true;
    }
}
