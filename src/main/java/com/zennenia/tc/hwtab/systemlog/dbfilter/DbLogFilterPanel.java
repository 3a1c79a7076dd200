/*
 * Swing panel that edits a DbLogFilter with a period editor, a button that opens a type chooser,
 * and an apply button. The type set starts with every type the repository returns, and setData and
 * the chooser refill it in place. Apply first tells the notifier listeners, then builds a filter
 * with getData and passes it to the entity listeners. If getData throws IncompleteEntityException,
 * its errors are shown and no entity listener is called.
 */
package com.zennenia.tc.hwtab.systemlog.dbfilter;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.systemlog.SystemLogType;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.SystemLogRepo;
import com.zennenia.tc.tools.editor.DataEditor;
import com.zennenia.tc.tools.editor.DateTimePeriodEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.ObjectsChooser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;

public class DbLogFilterPanel extends JPanel implements DataEditor<DbLogFilter> {

    DateTimePeriodEditor dateTimePeriodEditor = new DateTimePeriodEditor(false, true);
    JButton filterTypesButton = new JButton(Common.getStr("SystemLogTypesTree.Button"));
    JButton applyButton = new JButton(Common.getStr("Common.apply"));

    private final Set<SystemLogType> typeFilter;
    public DbLogFilterPanel() {
        // A freshly built panel therefore has every known log type selected.
        typeFilter = new HashSet<>(RepositoryProvider.getInstance().getRepository(SystemLogRepo.class).getSystemLogTypes());
        this.setLayout(new GridBagLayout());
        filterTypesButton.addActionListener((e) -> onFilterTypesClick());
        applyButton.addActionListener((e) -> {
            try {
                // This runs before getData, so notifier listeners fire even when the period turns
                // out to be incomplete and the entity listeners are skipped.
                notifyNotifierListeners();
                notifyEntityListeners(getData());
            } catch (IncompleteEntityException ex) {
                ex.showErrors();
            }
        });
        // Minimum and preferred size are both fixed, and the fill is NONE, so GridBagLayout keeps
        // the editor at 330x50 rather than squeezing it when space is short.
        dateTimePeriodEditor.setMinimumSize(new Dimension(330, 50));
        dateTimePeriodEditor.setPreferredSize(new Dimension(330, 50));
        this.add(dateTimePeriodEditor, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(filterTypesButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        this.add(applyButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    }

    @Override
    public void setData(DbLogFilter data) {
        dateTimePeriodEditor.setData(data.period);
        // Clears and refills rather than replacing, because typeFilter is final.
        typeFilter.clear();
        typeFilter.addAll(data.types);
    }

    @Override
    public DbLogFilter getData() throws IncompleteEntityException {
        // Passes a copy of the type set, so the returned filter is unaffected by later edits made
        // through this panel.
        return new DbLogFilter(dateTimePeriodEditor.getData(), new HashSet<>(typeFilter));
    }

    public void onFilterTypesClick() {
        // The chooser gets a copy of the current selection, so typeFilter changes only through the
        // clear and refill below.
        ArrayList<SystemLogType> newFilter = new ArrayList<>(ObjectsChooser.execute(Common.getStr("SystemLogTypesTree.Title"), RepositoryProvider.getInstance().getRepository(SystemLogRepo.class).getSystemLogTree(), new HashSet(typeFilter)));
        typeFilter.clear();
        typeFilter.addAll(newFilter);
    }

}
