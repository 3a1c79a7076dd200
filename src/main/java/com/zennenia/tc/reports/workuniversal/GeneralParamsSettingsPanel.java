/*
 * Builds the general section of the universal work-time report's profile editor: a profile-name
 * field, a button that opens a dialog for copying parameters from another profile, a combo of
 * representation types, and a 1C server chooser that is shown only for the 1C type. A single
 * instance is kept in a static field and is created on the first call of get with a non-null
 * owner. Changing the combo pushes the chosen representation type to the period, day, empty-row,
 * weekday and staff-data panels, and loading a profile repeats part of that. Picking a profile in
 * the dialog calls every registered obtain-params listener with that profile's id. setProfile must
 * run before setProfiles, because filling the dialog reads profileEdit.id.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.reportstab.OneCServerChooser;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.ui.ToolButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class GeneralParamsSettingsPanel extends SettingsPanel
{
    /**
     * Key under which the selected combo index, not the type itself, is stored per profile, so its
     * meaning depends on the order of the addItem calls in the constructor.
     */
    public static final String REPRESENTATION_PARAM_NAME = "workuniversal.representationtypeidx";
    private JTextField profileNameField;
    private FilterableComboBox orderCombo;

    //класс описывающий диалог выбора настроечного профиля, на основе которого заполнять параемтры
    //для создаваемого сейчас профиля
    private class ChooseProfileDialog extends TCDialog
    {
        //перечень настроечных профилей
        private FilterableComboBox profilesCombo;

        /**
         * Fixed-size dialog with absolute layout: the profile combo on top, with OK and Cancel
         * side by side below it; both buttons close the dialog through dispose.
         */
        private ChooseProfileDialog(TCDialog xOwner, String title)
        {
            super(xOwner, title);
            setSize(370, 110);
            center();
            setLayout(null);

            profilesCombo = new FilterableComboBox();
            profilesCombo.setBounds(10, 10, 340, 20);
            add(profilesCombo);

            JButton xOkButton = new JButton(Common.getStr("Common.ok"));
            xOkButton.setBounds(10, 40, 165, 20);
            add(xOkButton);
            xOkButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // With nothing selected, for example when the only profile is the one being
                    // edited and the combo is empty, OK just closes without notifying listeners.
                    if (profilesCombo.getSelectedItem() != null) {
                        fireObtainParamsListeners(((ParamsHolder.Profile)profilesCombo.getSelectedItem()).id);
                    }
                    dispose();
                }
            });

            JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
            xCancelButton.setBounds(185, 40, 165, 20);
            add(xCancelButton);
            xCancelButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    dispose();
                }
            });
        }

        /**
         * Refills from the full profile list but skips the profile being edited, reading
         * profileEdit.id for each entry; for ids 1, 2 and 3 while editing 2, the combo shows 1 and
         * 3.
         */
        private void profilesComboUpdate(Vector<ParamsHolder.Profile> xProfiles)
        {
            profilesCombo.removeAllItems();
            for (ParamsHolder.Profile profile: xProfiles) {
                if (profile.id != profileEdit.id) //не будем включать в комбо сам редактируемый профиль
                {
                    profilesCombo.addItem(profile);
                }
            }
        }

        @Override
        public void setVisible(boolean b)
        {
            // Re-centers on every show, not only once at construction.
            if (b) center();
            super.setVisible(b);
        }
    }

    /**
     * Combo entries built once per instance from localized captions; the two department entries
     * share BY_DEPEMP and differ only in DepOrder (ABC or NEST), while every other entry passes
     * null, which is what getDepOrder then returns.
     */
    private ParamsHolder.OrderType byEmpOrder = ParamsHolder.get().getOrderType(
        Common.getStr("report.universalWorkTime.RepresentationByEmp"), ParamsHolder.RepresentType.BY_EMP, null);

    private ParamsHolder.OrderType byDayOrder = ParamsHolder.get().getOrderType(
        Common.getStr("report.universalWorkTime.RepresentationByDay"), ParamsHolder.RepresentType.BY_DAY, null);

    private ParamsHolder.OrderType byDepAbcOrder = ParamsHolder.get().getOrderType(
        Common.getStr("report.universalWorkTime.RepresentationByDepEmp.Abc"), ParamsHolder.RepresentType.BY_DEPEMP, ParamsHolder.DepOrder.ABC);

    private ParamsHolder.OrderType byDepNestOrder = ParamsHolder.get().getOrderType(
        Common.getStr("report.universalWorkTime.RepresentationByDepEmp.Nest"), ParamsHolder.RepresentType.BY_DEPEMP, ParamsHolder.DepOrder.NEST);

    private ParamsHolder.OrderType tabelExcelFull = ParamsHolder.get().getOrderType(
        Common.getStr("ReportsTab.Destination.Excel"), ParamsHolder.RepresentType.TABEL_EXCEL_FULL, null);

    private ParamsHolder.OrderType tabelExcelOkud = ParamsHolder.get().getOrderType(
        Common.getStr("ReportsTab.Destination.ExcelOkud"), ParamsHolder.RepresentType.TABEL_EXCEL_OKUD, null);

    private ParamsHolder.OrderType tabelExcelTiny = ParamsHolder.get().getOrderType(
        Common.getStr("ReportsTab.Destination.ExcelTiny"), ParamsHolder.RepresentType.TABEL_EXCEL_TINY, null);

    private ParamsHolder.OrderType tabelExcelExtraTiny = ParamsHolder.get().getOrderType(
        Common.getStr("ReportsTab.Destination.ExcelExtraTiny"), ParamsHolder.RepresentType.TABEL_EXCEL_EXTRA_TINY, null);

    private ParamsHolder.OrderType tabel1C = ParamsHolder.get().getOrderType(
        Common.getStr("ReportsTab.Destination.1C"), ParamsHolder.RepresentType.TABEL_EXCEL_1C, null);

    private JPanel oneCServerPanel;
    private OneCServerChooser oneCServerChooser;

    //редактируемый профиль, используется для определения тех профилей, на основе которых можем мы заполнять текущий
    ParamsHolder.Profile profileEdit;
    /**
     * Shared instance handed out by get; the private constructor prevents other ways of creating
     * the panel.
     */
    private static GeneralParamsSettingsPanel instance = null;

    private ToolButton obtainParamsButton;

    private ChooseProfileDialog chooseProfileDialog;

    /**
     * With a null owner this returns the existing instance, or null if none exists yet; with an
     * owner it creates the panel only on the first call, and later owners are ignored.
     */
    public static GeneralParamsSettingsPanel get(TCDialog owner)
    {
        //если не передали владельца диалога, значит нужно вернуть существущий экземпляр, если он есть
        if (owner == null && instance == null) return null;

        if (instance == null) instance = new GeneralParamsSettingsPanel(owner);
        return instance;
    }

    private GeneralParamsSettingsPanel(TCDialog owner)
    {
        setLayout(null);

        final JPanel xProfileNamePanel = new JPanel();
        xProfileNamePanel.setLayout(null);
        xProfileNamePanel.setBounds(0, 0, 744, 44);
        xProfileNamePanel.setBorder(new TitledBorder(Common.getStr("report.universalWorkTime.Profiles.ProfileName")));
        add(xProfileNamePanel);

        profileNameField = new RestrictedField(200);
        profileNameField.setBounds(6, 16, 729, 20);
        xProfileNamePanel.add(profileNameField);

        // The dialog is tied to the owner passed at creation and is reused on every click of the
        // copy button.
        chooseProfileDialog = new ChooseProfileDialog(owner, Common.getStr("report.universalWorkTime.Profiles.ObtainParamsSelection"));

        obtainParamsButton = new ToolButton("copy");
        obtainParamsButton.setBounds(749, 5, 40, 40);
        obtainParamsButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                chooseProfileDialog.setVisible(true);
            }
        });
        add(obtainParamsButton);
        obtainParamsButton.setToolTipText(Common.getStr("report.universalWorkTime.Profiles.ObtainParams"));

        oneCServerPanel = new JPanel(null);

        final JPanel xRepresentationPanel = new JPanel(null);
        xRepresentationPanel.setBounds(0, 48, 412, 44);
        xRepresentationPanel.setBorder(new TitledBorder(Common.getStr("report.universalWorkTime.RepresentationType")));
        add(xRepresentationPanel);

        orderCombo = new FilterableComboBox();
        orderCombo.setBounds(6, 18, 400, 20);
        xRepresentationPanel.add(orderCombo);
        // This order fixes the stored indices: 0 by employee, 1 by day, 2 and 3 by department
        // (ABC, nested), 4 to 7 the Excel tabel variants, 8 the 1C tabel; inserting or reordering
        // entries changes what saved profiles load.
        orderCombo.addItem(byEmpOrder);
        orderCombo.addItem(byDayOrder);
        orderCombo.addItem(byDepAbcOrder);
        orderCombo.addItem(byDepNestOrder);
        orderCombo.addItem(tabelExcelFull);
        orderCombo.addItem(tabelExcelOkud);
        orderCombo.addItem(tabelExcelTiny);
        orderCombo.addItem(tabelExcelExtraTiny);
        orderCombo.addItem(tabel1C);
        orderCombo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) { onOrderComboChanged(); }
        });

        oneCServerPanel.setBounds(417, 48, 300, 44);
        // Uses the localized label with its last character cut off as the border title; an empty
        // label string would make substring throw.
        oneCServerPanel.setBorder(new TitledBorder(
            Common.getStr("DBSyncParamEditTab.Onec.oneCServerLabelText").substring(
                0, Common.getStr("DBSyncParamEditTab.Onec.oneCServerLabelText").length() - 1)));
        this.add(oneCServerPanel);
        oneCServerChooser = new OneCServerChooser();
        oneCServerPanel.add(oneCServerChooser);
        oneCServerChooser.setBounds(6, 15, 288, 24);

        setSize(800, 100);

        //выбор типа представления доступен только при включённых подневных данных
        DayDataOnOffSettingsPanel.get().addEntityListener(isDaysDataOn -> orderCombo.setEnabled(isDaysDataOn));
    }

    /**
     * Runs on every combo action event; each check calls getRepresentType again, so while the
     * combo is disabled every panel is told TOTAL_ONLY, which counts as free mode, and the 1C
     * panel is hidden.
     */
    public void onOrderComboChanged() {
        //уведомление множества компонентов об изменении типа представления
        PeriodDataOnOffSettingsPanel.get().setFreeOrTabelMode(isFreeMode());
        DayDataOnOffSettingsPanel.get().setFreeOrTabelMode(isFreeMode());
        oneCServerPanel.setVisible(getRepresentType().equals(ParamsHolder.RepresentType.TABEL_EXCEL_1C));
        //Пустые строки
        EmptyRowsSettingsPanel.get().setIsFreeMode(isFreeMode());
        //Дни недели
        DaysOfWeekSettingsPanel.get().setIsFreeMode(isFreeMode());
        //Строки данных
        StaffDataSettingsPanel.get().setMode(getRepresentType());
        StaffDataSettingsPanel.get().setPosCheckBoxEnabled(needPosEnableForStaffDataSettingsPanel());
        // The repeat-employee-name option is offered only for the by-employee type and the
        // by-department type.
        StaffDataSettingsPanel.get().setRepeatEmpNameOptionAvailable(
            ParamsHolder.RepresentType.BY_EMP.equals(getRepresentType()) ||
                ParamsHolder.RepresentType.BY_DEPEMP.equals(getRepresentType())
        );
    }

    /**
     * The profile must be non-null; only its name is copied into the field, and it is kept as
     * profileEdit for filtering the copy dialog.
     */
    public void setProfile(ParamsHolder.Profile profile) {
        profileEdit = profile;
        profileNameField.setText(profileEdit.name);
    }

    public ParamsHolder.Profile getEditableProfile() {
        return profileEdit;
    }

    /**
     * Returns the field text, which differs from profileEdit.name once the user has edited it.
     */
    public String getEditableProfileName() {
        return profileNameField.getText();
    }

    @Override
    public void storeSettingsToDb(int iProfileId)
    {
        // Stores the index, which is -1 when nothing is selected.
        ParamsHolder.get().setProfileParamI(iProfileId, REPRESENTATION_PARAM_NAME, orderCombo.getSelectedIndex());

        // Any non-positive server id is stored as 0; for example -1 becomes 0.
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.1cserverid",
            oneCServerChooser.getServerID() > 0 ? oneCServerChooser.getServerID() : 0);
    }

    @Override
    public void loadParamsFromDb(int iProfileId)
    {
        // Restores by stored index, then reapplies the free or tabel mode to the period and day
        // panels directly.
        orderCombo.setSelectedIndex(ParamsHolder.get().getProfileParamI(iProfileId, REPRESENTATION_PARAM_NAME));

        PeriodDataOnOffSettingsPanel.get().setFreeOrTabelMode(isFreeMode());
        DayDataOnOffSettingsPanel.get().setFreeOrTabelMode(isFreeMode());

        ParamsHolder.OrderType xSelectedOrderType = (ParamsHolder.OrderType)orderCombo.getSelectedItem();
        // Unlike onOrderComboChanged, this reads the selected item directly, so a disabled combo
        // is not turned into TOTAL_ONLY here; the empty-row, weekday and staff-data mode updates
        // are not repeated.
        if (xSelectedOrderType != null && xSelectedOrderType.getRepresentType() != null) {
            oneCServerPanel.setVisible(ParamsHolder.RepresentType.TABEL_EXCEL_1C.equals(xSelectedOrderType.getRepresentType()));
            StaffDataSettingsPanel.get().setRepeatEmpNameOptionAvailable(
                ParamsHolder.RepresentType.BY_EMP.equals(xSelectedOrderType.getRepresentType()) ||
                    ParamsHolder.RepresentType.BY_DEPEMP.equals(xSelectedOrderType.getRepresentType())
            );
        }

        // The server id is restored whatever the type; it only matters when the 1C panel is
        // visible.
        oneCServerChooser.setServerID(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.1cserverid"));
    }

    /**
     * Returns the chooser's id only when the selected entry is the 1C tabel type, otherwise 0; it
     * reads the selected item regardless of whether the combo is enabled.
     */
    public int get1CServerID()
    {
        if (ParamsHolder.RepresentType.TABEL_EXCEL_1C.equals(((ParamsHolder.OrderType)orderCombo.getSelectedItem()).getRepresentType())) {
            return oneCServerChooser.getServerID();
        }
        return 0;
    }

    /**
     * A disabled combo, which happens while daily data is switched off, means TOTAL_ONLY whatever
     * entry is selected.
     */
    public ParamsHolder.RepresentType getRepresentType() {
        if (!orderCombo.isEnabled()) {
            return ParamsHolder.RepresentType.TOTAL_ONLY;
        }
        return ((ParamsHolder.OrderType)orderCombo.getSelectedItem()).getRepresentType();
    }

    /**
     * Null for every entry except the two department ones; the enabled state of the combo is not
     * checked.
     */
    public ParamsHolder.DepOrder getDepOrder() {
        return ((ParamsHolder.OrderType)orderCombo.getSelectedItem()).getDepOrder();
    }

    /**
     * TOTAL_ONLY, BY_EMP, BY_DAY and BY_DEPEMP give free mode; every TABEL_* type gives tabel
     * mode.
     */
    public boolean isFreeMode() {
        //пока что в свободном режиме:
        //  * только итоги
        //  * построчно
        //  * подневно
        //  * по подразделениям
        //всё остальное в табельном
        return getRepresentType().equals(ParamsHolder.RepresentType.TOTAL_ONLY) ||
            getRepresentType().equals(ParamsHolder.RepresentType.BY_EMP) ||
            getRepresentType().equals(ParamsHolder.RepresentType.BY_DAY) ||
            getRepresentType().equals(ParamsHolder.RepresentType.BY_DEPEMP);
    }

    /**
     * The four free-mode types plus the full and tiny Excel tabels; OKUD, extra tiny and 1C leave
     * the position checkbox disabled.
     */
    private boolean needPosEnableForStaffDataSettingsPanel() {
        //поле доложность/команда нужно использовать для этих шести
        return (getRepresentType().equals(ParamsHolder.RepresentType.TOTAL_ONLY) ||
            getRepresentType().equals(ParamsHolder.RepresentType.BY_EMP) ||
            getRepresentType().equals(ParamsHolder.RepresentType.BY_DAY) ||
            getRepresentType().equals(ParamsHolder.RepresentType.BY_DEPEMP) ||
            getRepresentType().equals(ParamsHolder.RepresentType.TABEL_EXCEL_FULL) ||
            getRepresentType().equals(ParamsHolder.RepresentType.TABEL_EXCEL_TINY));
    }

    /**
     * Enabled only with at least two profiles, because the edited profile is filtered out; with
     * one profile the dialog would be empty, so the button is disabled.
     */
    public void setProfiles(Vector<ParamsHolder.Profile> xProfiles) {
        obtainParamsButton.setEnabled(xProfiles.size() > 1);
        chooseProfileDialog.profilesComboUpdate(xProfiles);
    }

    public void addObtainParamsListener(WorkUniversalReportParamPanel.ObtainParamsListener l) {
        listeners.add(l);
    }

    public void removeObtainParamsListener(WorkUniversalReportParamPanel.ObtainParamsListener l) {
        listeners.remove(l);
    }

    /**
     * Called from the dialog's OK button with the chosen profile's id; listeners run in the order
     * they were added.
     */
    private void fireObtainParamsListeners(int iSelectedProfileId) {
        for (WorkUniversalReportParamPanel.ObtainParamsListener l: listeners) {
            l.loadProfileParams(iSelectedProfileId);
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice.
     */
    private Vector<WorkUniversalReportParamPanel.ObtainParamsListener> listeners = new Vector<WorkUniversalReportParamPanel.ObtainParamsListener>();


    //слушатель события изменения изменения типа представления.
    public abstract class RepresentationListener
    {
        public abstract void actionPerformed(boolean value);
    }
}
