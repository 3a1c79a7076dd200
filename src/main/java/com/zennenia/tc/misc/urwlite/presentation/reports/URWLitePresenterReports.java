/*
 * Connects the report-parameter panel to settings saved in the application Configuration. init
 * builds the view model, fills the panel from stored values and only then registers listeners, so
 * loading does not write the same values back. After that, each change the user makes to the
 * period, personnel, column checkboxes or side parameters is saved at once through the view model.
 * getDTO later collects the current choices into a report request, taking personnel from
 * configuration and everything else from the widgets.
 */
package com.zennenia.tc.misc.urwlite.presentation.reports;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.misc.urwlite.model.PeriodTypeURW;
import com.zennenia.tc.misc.urwlite.model.URWLiteReportDTO;
import com.zennenia.tc.personal.PersonalChooserFrame;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.DateUtils;

import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

public class URWLitePresenterReports {
    private final URWLiteViewReports view;
    private final URWLiteViewModelReports viewModel;

    private URWLitePresenterReports(URWLiteViewReports view, URWLiteViewModelReports viewModel) {
        this.view = view;
        this.viewModel = viewModel;
    }

    private void setUpView() {
        setUpPeriod();
        setUpOther();
    }

    /**
     * Restores the stored period. The from/to pickers are shown only for ARBITRARY_PERIOD, and in
     * that case both start at the current date because the view model stores no dates.
     */
    private void setUpPeriod() {
        view.setModelToPeriodComboBox(new DefaultComboBoxModel<>(PeriodTypeURW.values()));

        PeriodTypeURW periodType = viewModel.getPeriodValue();
        view.setSelectedValueToPeriodComboBox(periodType);

        if (periodType != PeriodTypeURW.ARBITRARY_PERIOD) {
            view.setVisiblePeriodLabelTo(false);
            view.setVisibleToDateChooser(false);
            view.setVisiblePeriodLabelFrom(false);
            view.setVisibleFromDateChooser(false);
        } else {
            view.setDateForFromDateChooser(new Date());
            view.setDateForToDateChooser(new Date());
        }
    }

    /**
     * JCheckBox.setSelected fires no ActionEvent, so restoring these values does not run the save
     * handlers even if they are already attached.
     */
    private void setUpOther() {
        view.setSelectedDepartmentCheckBox(viewModel.getDepartmentValue());
        view.setSelectedPositionCheckBox(viewModel.getPositionValue());
        view.setSelectedPersNumberCheckBox(viewModel.getPersNumberValue());
        view.setSelectedEmailCheckBox(viewModel.getEmailValue());
        view.setSelectedPhoneCheckBox(viewModel.getPhoneValue());
        view.setSelectedTelegramCheckBox(viewModel.getTelegramValue());
        view.setSelectedMaxCheckBox(viewModel.getMaxValue());

        view.setSelectedSideParams(viewModel.getSideParamValue());
    }

    private void addListeners() {
        view.addActionListenerToPeriodComboBox(periodComboBoxActionListener());
        view.addActionListenerToSelectPersonalButton(selectPersonalButtonListener());
        view.addActionListenerToDepartmentCheckBox((e) -> {
            viewModel.writeDepartmentValue(view.isSelectedDepartmentCheckBox());
        });
        view.addActionListenerToPositionCheckBox((e) -> {
            viewModel.writePositionValue(view.isSelectedPositionCheckBox());
        });
        view.addActionListenerToPersNumberCheckBox((e) -> {
            viewModel.writePersNumberValue(view.isSelectedPersNumberCheckBox());
        });
        view.addActionListenerToEmailCheckBox((e) -> {
            viewModel.writeEmailValue(view.isSelectedEmailCheckBox());
        });
        view.addActionListenerToPhoneCheckBox((e) -> {
            viewModel.writePhoneValue(view.isSelectedPhoneCheckBox());
        });
        view.addActionListenerToTelegramCheckBox((e) -> {
            viewModel.writeTelegramValue(view.isSelectedTelegramCheckBox());
        });
        view.addActionListenerToMaxCheckBox((e) -> {
            viewModel.writeMaxValue(view.isSelectedMaxCheckBox());
        });
        // Side-parameter choices are saved whenever the chooser panel notifies.
        view.addNotifyListenerToSideParamsPanel(() -> {
            viewModel.writeSideParamValue(view.getSelectedSideParams());
        });
        // When the global side-parameter types change, the chooser's current selection is set back
        // into it and then saved, so configuration holds what the chooser reports after that
        // reset.
        SideParamTypesHolder.get().addChangeListener((e) -> {
            view.setSelectedSideParams(view.getSelectedSideParams());
            viewModel.writeSideParamValue(view.getSelectedSideParams());
        });
    }

    private ActionListener periodComboBoxActionListener() {
        return e -> {
            PeriodTypeURW periodType = view.getSelectedItemFromPeriodComboBox();

            if (periodType == PeriodTypeURW.ARBITRARY_PERIOD) {
                view.setVisibleToDateChooser(true);
                view.setVisibleFromDateChooser(true);
                view.setVisiblePeriodLabelTo(true);
                view.setVisiblePeriodLabelFrom(true);
                // Each switch to ARBITRARY_PERIOD resets both dates to now and discards earlier
                // picks.
                view.setDateForFromDateChooser(new Date());
                view.setDateForToDateChooser(new Date());
            } else {
                view.setVisibleToDateChooser(false);
                view.setVisibleFromDateChooser(false);
                view.setVisiblePeriodLabelTo(false);
                view.setVisiblePeriodLabelFrom(false);
            }
            // to update state
            viewModel.writePeriodValue(view.getSelectedItemFromPeriodComboBox());
        };
    }

    private ActionListener selectPersonalButtonListener() {
        return e -> {
            Set<Integer> personalSelection = viewModel.getPersonalValue();
            // The return value of execute is not used. What gets stored is the set passed in, so
            // the chooser's result reaches configuration only through changes to that set. Because
            // getPersonalValue has already dropped ids the user may not see, saving also removes
            // those ids from configuration.
            PersonalChooserFrame.execute(
                    MainWindow.get(),
                    Common.getStr("ReportParamPanel.EmpIdFilter.EditorTitle"),
                    personalSelection,
                    false
            );
            viewModel.writePersonalValue(personalSelection);
        };
    }

    /**
     * Personnel comes from configuration, filtered by the user's rights; the other fields come
     * from the live widgets. The dates are read even when the pickers are hidden for a fixed
     * period type.
     */
    public URWLiteReportDTO getDTO() {
        return new URWLiteReportDTO(
                viewModel.getPersonalValue(),
                new URWLiteReportDTO.PeriodDTO(
                        view.getSelectedItemFromPeriodComboBox(),
                        view.getDateFromDateChooser(),
                        getCorrectedDateTo(view.getDateToDateChooser())
                ),
                view.isSelectedDepartmentCheckBox(),
                view.isSelectedPositionCheckBox(),
                view.isSelectedPersNumberCheckBox(),
                view.isSelectedEmailCheckBox(),
                view.isSelectedPhoneCheckBox(),
                view.isSelectedTelegramCheckBox(),
                view.isSelectedMaxCheckBox(),
                view.getSelectedSideParams()
        );
    }

    /**
     * setUpView must run before addListeners. Otherwise selecting the stored period in the combo
     * box could fire the period handler and rewrite configuration while the panel is still
     * loading.
     */
    public static URWLitePresenterReports init(URWLiteViewReports view) {
        URWLiteViewModelReports viewModel = new URWLiteViewModelReports();
        URWLitePresenterReports presenter = new URWLitePresenterReports(view, viewModel);

        presenter.setUpView();
        presenter.addListeners();

        return presenter;
    }

    /**
     * Only an arbitrary end date is passed through DateUtils.roundupDate; for other period types
     * the picker value is returned unchanged.
     */
    private Date getCorrectedDateTo(Date dateTo) {
        if (view.getSelectedItemFromPeriodComboBox() == PeriodTypeURW.ARBITRARY_PERIOD) {
            return DateUtils.roundupDate(dateTo);
        }

        return dateTo;
    }
}
