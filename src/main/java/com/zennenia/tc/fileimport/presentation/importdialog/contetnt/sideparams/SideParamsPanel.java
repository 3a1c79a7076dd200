/*
 * Swing panel that lays out side parameters as checkbox and combo rows, two cells per row under
 * MigLayout's wrap 2. It keeps each checkbox mapped to its combo, and the presenter drives it
 * through the package-private methods.
 */
package com.zennenia.tc.fileimport.presentation.importdialog.contetnt.sideparams;

import com.zennenia.tc.fileimport.model.core.filereader.TableColumn;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import lombok.Getter;

import net.miginfocom.swing.MigLayout;

public class SideParamsPanel extends JPanel {
    /**
     * Exposes the live map itself, keyed by checkbox identity, so two parameters with the same
     * name still get separate entries.
     */
    @Getter
    private final Map<JCheckBox, FilterableComboBox> sideParams = new HashMap<>();
    
    public SideParamsPanel() {
        super(new MigLayout("ins 0, wrap 2"));
    }
    
    void initSideParams(List<String> sideParamsNames) {
        for (String name : sideParamsNames) {
            JCheckBox sideParamCheck = new JCheckBox();
            sideParamCheck.setText(name);
            FilterableComboBox sideParamCombo = new FilterableComboBox();
            add(sideParamCheck, "align right, w 250!");
            add(sideParamCombo, "align left, w 250!");
            sideParams.put(sideParamCheck, sideParamCombo);
        }
    }
    
    void addItemListenerToSideParams(ItemListener itemListener) {
        sideParams.keySet().forEach(checkBox -> checkBox.addItemListener(itemListener));
    }
    
    void setEnabledSideParamCombo(boolean enabled, JCheckBox checkBox) {
        // Fails with NullPointerException for a checkbox that is not a key of this map.
        sideParams.get(checkBox).setEnabled(enabled);
    }
    
    void setEnabledAllSideParamCombo(boolean enabled) {
        sideParams.values().forEach(sideParamCombo -> sideParamCombo.setEnabled(enabled));
    }
    
    /**
     * Every column is added to every combo. A combo whose checkbox text equals a column title also
     * gets that column selected, its checkbox ticked and the combo enabled. For example, with
     * columns "Name" and "Phone", the "Phone" row ends up ticked with Phone chosen. When two
     * columns share a title, the later one stays selected.
     */
    void fillComboBoxes(List<TableColumn> comboValues) {
        
        for (TableColumn val : comboValues) {
            for (Map.Entry<JCheckBox, FilterableComboBox> entry : sideParams.entrySet()) {
                entry.getValue().addItem(val);
                
                if (entry.getKey().getText().equals(val.title())) {
                    entry.getValue().setSelectedItem(val);
                    entry.getKey().setSelected(true);
                    entry.getValue().setEnabled(true);
                }
            }
        }
    }
}
