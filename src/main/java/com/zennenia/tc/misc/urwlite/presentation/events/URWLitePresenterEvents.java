/*
 * Presenter for the report settings form. It holds only a URWLiteViewEvents reference and keeps
 * all state in the view. It must be created through init, which fills in default values first and
 * attaches listeners afterwards, so setting the defaults does not trigger the presenter's
 * listeners. Every input change (period combo box, dates, employee chooser, check boxes and side
 * parameters) ends in view.notifyNotifierListeners. setData copies a URWLiteReportDTO into the
 * view, and getDTO builds a new one from the current view state.
 */
package com.zennenia.tc.misc.urwlite.presentation.events;

import com.zennenia.tc.misc.urwlite.model.PeriodTypeURW;
import com.zennenia.tc.misc.urwlite.model.URWLiteReportDTO;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class URWLitePresenterEvents {

    private final URWLiteViewEvents view;

    /**
     * Private so that a presenter only comes from init, which always runs setup and listener
     * wiring.
     */
    private URWLitePresenterEvents(URWLiteViewEvents view){
        this.view = view;
    }

    private void setUpView(){
        setUpPeriod();
        setUpOther();
    }

    /**
     * The form starts with the date choosers and their labels hidden; they are shown only while
     * ARBITRARY_PERIOD is chosen.
     */
    private void setUpPeriod(){
        view.setModelToPeriodComboBox(new DefaultComboBoxModel<>(PeriodTypeURW.values()));
        view.setVisiblePeriodLabelTo(false);
        view.setVisibleToDateChooser(false);

        view.setVisiblePeriodLabelFrom(false);
        view.setVisibleFromDateChooser(false);
    }

    private void setUpOther(){
        view.setSelectedDepartmentCheckBox(false);
        view.setSelectedPositionCheckBox(false);
        view.setSelectedPersNumberCheckBox(false);
        view.setSelectedEmailCheckBox(false);
        view.setSelectedPhoneCheckBox(false);
        view.setSelectedTelegramCheckBox(false);
        view.setSelectedMaxCheckBox(false);
        //устанавливаем максимальное количество боковых параметров, которые можно выбрать для построения отчета
        view.setSideParamTypesChooserLimit(5);
    }


    private void addListeners(){

        view.addActionListenerToPeriodComboBox(periodComboBoxActionListener());

        view.addDateSelectionListenerFromDatePicker(e -> view.notifyNotifierListeners());
        view.addDateSelectionListenerToDatePicker(e -> view.notifyNotifierListeners());

        view.addNotifyListenerToEmpChooser(view::notifyNotifierListeners);

        view.addActionListenerToDepartmentCheckBox(e -> view.notifyNotifierListeners());
        view.addActionListenerToPositionCheckBox(e -> view.notifyNotifierListeners());
        view.addActionListenerToPersNumberCheckBox(e -> view.notifyNotifierListeners());
        view.addActionListenerToEmailCheckBox(e -> view.notifyNotifierListeners());
        view.addActionListenerToPhoneCheckBox(e -> view.notifyNotifierListeners());
        view.addActionListenerToTelegramCheckBox(e -> view.notifyNotifierListeners());
        view.addActionListenerToMaxCheckBox(e -> view.notifyNotifierListeners());

        view.addNotifyListenerToSideParamsPanel(view::notifyNotifierListeners);
    }

    /**
     * Shows both date choosers and labels for ARBITRARY_PERIOD and hides them for every other
     * type, then notifies. Choosing ARBITRARY_PERIOD resets both dates to today and drops dates
     * picked earlier. Hiding keeps the dates, so getDTO still returns them, and
     * PeriodDTO.isValidPeriod ignores them for other types.
     */
    private ActionListener periodComboBoxActionListener(){
        return new ActionListener () {
            @Override
            public void actionPerformed(ActionEvent e) {

                PeriodTypeURW periodType = view.getSelectedItemFromPeriodComboBox();

                if(periodType == PeriodTypeURW.ARBITRARY_PERIOD) {
                    view.setVisibleToDateChooser(true);
                    view.setVisibleFromDateChooser(true);

                    view.setVisiblePeriodLabelTo(true);
                    view.setVisiblePeriodLabelFrom(true);

                    //при выборе периода и переходе на arbitraryPeriod, в качестве дефолтных значений подставлять текущую дату
                    view.setDateForFromDateChooser(new Date());
                    view.setDateForToDateChooser(new Date());
                }

                else{
                    view.setVisibleToDateChooser(false);
                    view.setVisibleFromDateChooser(false);

                    view.setVisiblePeriodLabelTo(false);
                    view.setVisiblePeriodLabelFrom(false);
                }

                view.notifyNotifierListeners();
            }
        };

    }

    /**
     * Mirrors the period listener but keeps the DTO's dates, falling back to today only for a
     * missing one. The dto, its periodDTO and its personalIds must not be null; the Vector copy
     * throws NullPointerException on a null set.
     */
    public void setData(URWLiteReportDTO dto){
                        view.setSelectedValueToPeriodComboBox(
                                dto.periodDTO().periodType()
                        );
                        if(dto.periodDTO().periodType() == PeriodTypeURW.ARBITRARY_PERIOD) {
                            view.setVisibleToDateChooser(true);
                            view.setVisibleFromDateChooser(true);

                            view.setVisiblePeriodLabelTo(true);
                            view.setVisiblePeriodLabelFrom(true);

                            // Dates are set after the period selection, so they override anything
                            // the period listener writes if selecting the value fires it.
                            view.setDateForFromDateChooser(dto.periodDTO().dateFrom() == null ? new Date() : dto.periodDTO().dateFrom());
                            view.setDateForToDateChooser(dto.periodDTO().dateTo() == null ? new Date() : dto.periodDTO().dateTo());
                        }
                        else{

                            view.setVisibleToDateChooser(false);
                            view.setVisibleFromDateChooser(false);

                            view.setVisiblePeriodLabelTo(false);
                            view.setVisiblePeriodLabelFrom(false);
                        }

                        view.setPersonalSelection(new Vector<>(dto.personalIds()));

                        view.setSelectedDepartmentCheckBox(dto.isDepartmentSelected());
                        view.setSelectedPositionCheckBox(dto.isPositionSelected());
                        view.setSelectedPersNumberCheckBox(dto.isPersNumberSelected());
                        view.setSelectedEmailCheckBox(dto.isEmailSelected());
                        view.setSelectedPhoneCheckBox(dto.isPhoneSelected());
                        view.setSelectedTelegramCheckBox(dto.isTelegramSelected());
                        view.setSelectedMaxCheckBox(dto.isMaxSelected());

                        // May be null, since the DTO constructor passes a null set through
                        // unchanged.
                        view.setSelectedSideParams(dto.selectedSideParams());

    }


    /**
     * Reads every input regardless of visibility, so hidden dates still reach the DTO. The
     * employee selection is copied into a HashSet, which drops duplicates and order, and the side
     * parameters pass through the DTO constructor's sort and limit of 5.
     */
    public URWLiteReportDTO getDTO(){
        return new URWLiteReportDTO(
                new HashSet<>(view.getPersonalSelection()),
                new URWLiteReportDTO.PeriodDTO (
                view.getSelectedItemFromPeriodComboBox(),
                view.getDateFromDateChooser(),
                view.getDateToDateChooser()),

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
     * Setup must come before addListeners so that the default values do not fire the new
     * listeners; the returned presenter is then ready for setData and getDTO.
     */
    public static URWLitePresenterEvents init(URWLiteViewEvents view){
        URWLitePresenterEvents presenter = new URWLitePresenterEvents(view);
        presenter.setUpView();
        presenter.addListeners();

        return presenter;
    }
}
