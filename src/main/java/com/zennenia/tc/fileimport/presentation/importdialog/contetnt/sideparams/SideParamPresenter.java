/*
 * Builds and reads the side-parameter section of the import dialog. The static factory asks the
 * panel for one checkbox and combo pair per side-parameter name of the table id. It then disables
 * every combo, fills all combos with the file's columns, and only after that attaches the checkbox
 * listener. Filling may tick and enable pairs whose name matches a column title.
 * getImportedSideParams later turns each ticked pair into a rule made of the checkbox text and the
 * chosen column's index.
 */
package com.zennenia.tc.fileimport.presentation.importdialog.contetnt.sideparams;

import com.zennenia.tc.fileimport.model.core.filereader.TableColumn;
import com.zennenia.tc.fileimport.model.core.importrules.SideParamImportRule;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JCheckBox;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class SideParamPresenter {
    private final SideParamsPanel view;
    private final SideParamType.TableId tableId;
    private final List<TableColumn> comboValues;
    
    public static SideParamPresenter of(
        final SideParamsPanel view, final SideParamType.TableId tableId, final List<TableColumn> comboValues) {
        
        SideParamPresenter presenter = new SideParamPresenter(view, tableId, comboValues);
        // Setup runs before listeners are attached, so the checkboxes ticked while filling fire no
        // listener; fillComboBoxes enables those combos itself.
        presenter.setUpView();
        presenter.addListeners();
        return presenter;
    }
    
    private void setUpView() {
        initSideParams();
        // Must come before filling: fillComboBoxes re-enables combos whose checkbox matched a
        // column title, and reversing the order would switch them off again.
        view.setEnabledAllSideParamCombo(false);
        fillComboBoxes();
    }
    
    private void fillComboBoxes() {
        view.fillComboBoxes(comboValues);
    }
    
    private void addListeners() {
        view.addItemListenerToSideParams(itemListenerToSideParam());
    }
    
    /**
     * Names come in the order returned for this table id, which is also the row order in the
     * panel's layout.
     */
    private void initSideParams() {
        view.initSideParams(SideParamTypesHolder.get()
                                  .getParamsInOrder(tableId)
                                  .stream()
                                  .map(SideParamType::getName)
                                  .toList());
    }
    
    private ItemListener itemListenerToSideParam() {
        // Ticking a checkbox enables its combo and unticking disables it; the cast holds because
        // only the panel's checkboxes get this listener.
        return e -> view.setEnabledSideParamCombo(e.getStateChange() == ItemEvent.SELECTED, (JCheckBox)e.getItem());
    }
    
    /**
     * Only ticked pairs become rules; iteration follows the panel's HashMap, so the result order
     * need not match the on-screen order.
     */
    public List<SideParamImportRule> getImportedSideParams() {
        List<SideParamImportRule> selectedSideParam = new ArrayList<>();
        
        for (Map.Entry<JCheckBox, FilterableComboBox> entry : view.getSideParams()
            .entrySet()) {
            if (entry.getKey()
                .isSelected()) {
                // Throws NullPointerException when a ticked combo has nothing selected, for
                // example when the file supplied no columns; the cast holds because combos are
                // filled only with TableColumn values.
                TableColumn column = (TableColumn) Objects.requireNonNull(entry.getValue()
                                                        .getSelectedItem());
                selectedSideParam.add(new SideParamImportRule(entry.getKey()
                                                                  .getText(), column.index()));
            }
        }
        return selectedSideParam;
    }
}
