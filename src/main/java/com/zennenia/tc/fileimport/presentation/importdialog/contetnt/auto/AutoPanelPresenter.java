/*
 * Presenter for the auto import panel. From the file's columns it builds a side-parameter
 * presenter for the GUEST_APPLCARS table and the panel that embeds its view. It disables all four
 * combos, fills them with the columns and preselects any column whose title equals a check box
 * label. Item listeners then keep each combo enabled only while its check box is checked.
 * getImportRule gathers the four check states, their selected columns and the side-parameter rules
 * into an AutoImportRule.
 */
package com.zennenia.tc.fileimport.presentation.importdialog.contetnt.auto;

import com.zennenia.tc.fileimport.model.core.filereader.TableColumn;
import com.zennenia.tc.fileimport.model.core.importrules.AutoImportRule;
import com.zennenia.tc.fileimport.model.core.importrules.SideParamImportRule;
import com.zennenia.tc.fileimport.presentation.importdialog.contetnt.PanelPresenter;
import com.zennenia.tc.fileimport.presentation.importdialog.contetnt.sideparams.SideParamPresenter;
import com.zennenia.tc.fileimport.presentation.importdialog.contetnt.sideparams.SideParamsPanel;
import com.zennenia.tc.sideparam.SideParamType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JPanel;

public class AutoPanelPresenter implements PanelPresenter<AutoImportRule> {

    private AutoImportPanel view;
    private final List<TableColumn> comboValues;
    private SideParamPresenter sideParamPresenter;

    private AutoPanelPresenter(List<TableColumn> comboValues) {
        this.comboValues = comboValues;
    }

    public static AutoPanelPresenter of(List<TableColumn> comboValues) {
        AutoPanelPresenter presenter = new AutoPanelPresenter(comboValues);
        presenter.createView();
        presenter.setUpView();
        presenter.addListeners();
        return presenter;
    }

    private void createView() {
        SideParamsPanel sideParamsPanel = new SideParamsPanel();
        // The side-parameter presenter is built first because the panel's constructor takes the
        // side-parameter view.
        sideParamPresenter = SideParamPresenter.of(sideParamsPanel, SideParamType.TableId.GUEST_APPLCARS, comboValues);
        view = new AutoImportPanel(sideParamsPanel);
    }

    private void setUpView() {
        // All combos start disabled. Only a default match below or a user checking a box enables
        // one.
        view.setEnabledStateNumberCombo(false);
        view.setEnabledModelCombo(false);
        view.setEnabledColorCombo(false);
        view.setEnabledNoteCombo(false);

        fillComboBoxes();
        // Defaults are applied after filling, so the column being selected is already an item of
        // the combo.
        fillDefaultValuesToComboBoxes();
    }

    private void fillComboBoxes() {
        view.fillComboBoxes(comboValues);
    }

    /**
     * Пытаемся назначить каждой колонке значение по умолчанию:
     * ищем колонку с названием, как у чек бокса; если нашли, то выбираем её в комбо боксе,
     * отмечаем чек бокс и включаем комбо бокс
     */
    private void fillDefaultValuesToComboBoxes() {
        for (TableColumn val : comboValues) {
            // The continue statements let each column match at most one row, tried in the order
            // state number, model, color, note. If several columns share a matching title, the
            // last one stays selected. Example: a file with columns "A" and a title equal to the
            // model label checks and enables only the model row.
            if (val.title().equals(view.getStateNumberCheckText())) {
                view.setSelectedValueInStateNumberCombo(val);
                view.setStateNumberCheckSelected();
                view.setEnabledStateNumberCombo(true);
                continue;
            }

            if (val.title().equals(view.getModelCheckText())) {
                view.setSelectedValueInModelCombo(val);
                view.setModelCheckSelected();
                view.setEnabledModelCombo(true);
                continue;
            }

            if (val.title().equals(view.getColorCheckText())) {
                view.setSelectedValueInColorCombo(val);
                view.setColorCheckSelected();
                view.setEnabledColorCombo(true);
                continue;
            }

            if (val.title().equals(view.getNoteCheckText())) {
                view.setSelectedValueInNoteCombo(val);
                view.setNoteCheckSelected();
                view.setEnabledNoteCombo(true);
            }
        }
    }

    /**
     * Listeners are attached after the defaults, so the defaults enable their combos directly
     * instead of through these listeners.
     */
    private void addListeners() {
        view.addItemListenerToStateNumberCheck(itemListenerToStateNumberCheck());
        view.addItemListenerToModelCheck(itemListenerToModelCheck());
        view.addItemListenerToColorCheck(itemListenerToColorCheck());
        view.addItemListenerToNoteCheck(itemListenerToNoteCheck());
    }

    // item listeners
    private ItemListener itemListenerToStateNumberCheck() {
        // SELECTED enables the combo and DESELECTED disables it. The selected column is kept
        // either way.
        return e -> view.setEnabledStateNumberCombo(e.getStateChange() == ItemEvent.SELECTED);
    }
    private ItemListener itemListenerToModelCheck() {
        return e -> view.setEnabledModelCombo(e.getStateChange() == ItemEvent.SELECTED);
    }
    private ItemListener itemListenerToColorCheck() {
        return e -> view.setEnabledColorCombo(e.getStateChange() == ItemEvent.SELECTED);
    }
    private ItemListener itemListenerToNoteCheck() {
        return e -> view.setEnabledNoteCombo(e.getStateChange() == ItemEvent.SELECTED);
    }

    @Override
    public JPanel getView() {
        return view;
    }

    @Override
    public AutoImportRule getImportRule() {
        boolean isStateNumberInclude = view.isStateNumberCheckSelected();
        // All four combos are read even for unchecked rows, so any combo without a selection
        // throws here regardless of its check box.
        TableColumn stateNumberColumn = view.getSelectedValueInStateNumberCombo();
        boolean isModelInclude = view.isModelCheckSelected();
        TableColumn modelColumn = view.getSelectedValueInModelCombo();
        boolean isColorInclude = view.isColorCheckSelected();
        TableColumn colorColumn = view.getSelectedValueInColorCombo();
        boolean isNoteInclude = view.isNoteCheckSelected();
        TableColumn noteColumn = view.getSelectedValueInNoteCombo();

        // Rules for the side parameters come from the side-parameter presenter and go into the
        // same AutoImportRule.
        List<SideParamImportRule> sideParams = sideParamPresenter.getImportedSideParams();

        return new AutoImportRule(
                isStateNumberInclude, stateNumberColumn,
                isModelInclude, modelColumn,
                isColorInclude, colorColumn,
                isNoteInclude, noteColumn,
                sideParams
        );
    }
}
