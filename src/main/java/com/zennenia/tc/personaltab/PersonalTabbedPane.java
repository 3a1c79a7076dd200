/*
 * Builds the tabbed editor for the personnel items selected in a tree and writes its edits back to
 * the database. The constructor creates the common panel and every optional editor that user
 * flags, licences and globals allow. dbToPanel rebuilds the visible tabs for a new selection, and
 * tab switches load lazy editors on demand. checkBeforeSave validates the input; panelToDb then
 * applies the common panel, the per-item editors and the bulk period updates inside SQL
 * transactions that also write audit rows. Edits reach listeners through one callback that
 * suppressMod silences during loads, and eventsProperties records which common properties changed
 * since the last load.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.Matrix.Matrix;
import com.zennenia.tc.Integration.Matrix.MatrixAccessEditor;
import com.zennenia.tc.Integration.Matrix.MultiselectMatrixAccessEditorModel;
import com.zennenia.tc.Integration.StorageDevices.Personal.EmpStorageDevicesEditor;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.apmodemanagement.APModeManagementEditor;
import com.zennenia.tc.apmodemanagement.APModeManagementModel;
import com.zennenia.tc.apmodemanagement.APModeManagementPresenter;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.audit.entity.SystemAuditValue;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.guests.GuestCardsHolder;
import com.zennenia.tc.misc.avtocntrestr.MiscAvtoCntRestrEditor;
import com.zennenia.tc.misc.passcountrestrictions.MiscPassCountRestrictionsEditor;
import com.zennenia.tc.misc.vvmanager.VVManager;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.od.EmpODEditor;
import com.zennenia.tc.pay.EmpAccEditor;
import com.zennenia.tc.personal.PersonalDataItemAction;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.personaltab.events.CommonChangeEvent;
import com.zennenia.tc.personaltab.events.CommonChangeListener;
import com.zennenia.tc.personaltab.events.CommonProperties;
import com.zennenia.tc.rules.EmpRulesEditor;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.editor.DateTimePeriodEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.entity.DateTimePeriod;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class PersonalTabbedPane extends JTabbedPane implements Notifier, CommonChangeListener
{
    /**
     * Parent audit point; each sub-tab editor gets its own SUB_TAB point created under it.
     */
    private final @NonNull AuditPoint auditPoint;

    /**
     * Locale keys; the first eight and the last serve both as tab titles through Common.getStr and
     * as names of the matching sub-tab audit points.
     */
    public static final String LOCALE_COMMON = "PersonalTab.Edit.Common";
    public static final String LOCALE_SIDE_PARAM = "PersonalTab.Edit.Extended";
    public static final String LOCALE_RULES = "PersonalTab.Edit.Rules";
    public static final String LOCALE_OD = "PersonalTab.Edit.OD";
    public static final String LOCALE_PAY = "PersonalTab.Edit.Pay";
    public static final String LOCALE_NOTIFICATION = "PersonalTab.Edit.Notification";
    public static final String LOCALE_AD = "PersonalTab.Edit.AD";
    public static final String LOCALE_USER = "PersonalTab.Edit.User";
    public static final String LOCALE_STORAGE = "EmpStorageDevicesEditor.Title";
    public static final String LOCALE_AP_MODE_MANAGEMENT = "PersonalTab.Edit.APModeChanging";
    /**
     * Always created and always offered as a tab, unlike most editors below, which depend on flags
     * or licences.
     */
    private final EmpRulesEditor rulesEditor;
    /**
     * Non-null only when the user has the USER_T_PERSONAL_AP_MANAGEMENT flag; the presenter and
     * model below are created together with it and stay unset otherwise.
     */
    private @Nullable APModeManagementEditor apModeManagementEditor;
    private APModeManagementPresenter apModeManagementPresenter;
    private APModeManagementModel apModeManagementModel;
    /**
     * Each nullable editor from here on is created only when its licence module or function check
     * passed in the constructor; dbToPanel checks the same condition again before adding the tab.
     */
    private @Nullable EmpODEditor oDEditor;
    private @Nullable EmpAccEditor payParamEditor;
    private @Nullable EmpNotificationEditor notificationParamEditor;
    private final ProfilesEditor profilesEditor;
    private @Nullable EmpActiveDirectoryEditor empActiveDirectoryEditor;
    private @Nullable MiscAvtoCntRestrEditor miscAvtoCntRestrEditor;
    private @Nullable MiscPassCountRestrictionsEditor miscPassCountRestrictionsEditor;
    //<editor-fold defaultstate="collapsed" desc="commonParamPanel">
    private final CommonParamPanel commonParamPanel;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="AvailableAPIds">
    private final Set<Integer> availableAPIdsToSetFromCommonParamPanel = new HashSet<>();
    /**
     * These three sets hold the access-point ids that the common panel last reported for device
     * access: ids to set in single-selection mode, and ids to add or to remove in multiple mode.
     */
    private final Set<Integer> availableAPIdsToAddFromCommonParamPanel = new HashSet<>();
    private final Set<Integer> availableAPIdsToRemoveFromCommonParamPanel = new HashSet<>();
    /**
     * Notified in insertion order by the notify methods at the end of the class; duplicates are
     * not filtered out.
     */
    private final List<AvailableAPIdsSetListener> availableAPIdsSetListeners = new ArrayList<>();
    //</editor-fold>

    public interface AvailableAPIdsSetListener
    {
        /**
         * Called with the ids that replace the employee's access points when one employee is
         * selected.
         */
        void onAvailableAPIdsToSetChanged(Set<Integer> newAPIdsSet);
        /**
         * Called with the ids to add when several employees are edited at once.
         */
        void onAvailableAPIdsToAddChanged(Set<Integer> newAPIdsSet);
        /**
         * Called with the ids to remove when several employees are edited at once.
         */
        void onAvailableAPIdsToRemoveChanged(Set<Integer> newAPIdsSet);
    }

    /**
     * Created by createSideParamScrollPane and wrapped in sideParamsScroll; used only when side
     * params are not shown on the common panel.
     */
    private SideParamValuesEditor sideParamValuesEditor;
    private JScrollPane sideParamsScroll;
    /**
     * The same instance is passed to the common panel and also shown as its own tab when
     * SALTO_SHIP_ENABLED is 1.
     */
    private final SaltoAccessEditor saltoAccessEditor;
    private @Nullable EmpStorageDevicesEditor empStorageDevicesEditor;
    /**
     * Always created, but tabbed only when Matrix.isMatrixAccessEditorShouldBeDisplayed accepts
     * the selection; its model is built lazily by loadMatrixSubTab.
     */
    private final MatrixAccessEditor matrixAccessEditor = new MatrixAccessEditor();
    /**
     * Items passed to the last dbToPanel call; null until the first load, which checkBeforeSave
     * and tabChanged test for.
     */
    private PersonalDataItem[] currentItems;
    private MainPersonalTree.SelectionKind selectionKind;
    /**
     * Set by the side param editor's change listener and cleared at the end of panelToDb; decides
     * whether that editor is validated and saved.
     */
    private boolean sideParamChanged;
    /**
     * Common properties changed since the last load; panelToDb runs the start/end-time and
     * access-period bulk updates only when their property is in this set.
     */
    private final Set<CommonProperties> eventsProperties = new HashSet<>();
    /**
     * True while tabs are rebuilt or loaded, so the shared callback does not report loading as a
     * user edit.
     */
    private boolean suppressMod;
    /**
     * Set once the matrix model has been built for the current selection; setEditorsLoaded resets
     * it so a new selection rebuilds the model.
     */
    private boolean matrixAccessEditorLoaded;
    /**
     * Tab title font: the default font at 13 points, shared by all instances.
     */
    static final Font titleFont = Common.getDefaultFont().deriveFont(13f);


    /**
     * @param auditPoint base of the sub-tab AuditPoints
     */
    public PersonalTabbedPane(@NonNull AuditPoint auditPoint)
    {
        // Tabs go along the top edge.
        super(JTabbedPane.TOP);

        this.auditPoint = Objects.requireNonNull(auditPoint);

        super.setFont(titleFont);
        // A Swing client property; look and feels that read this key use 48 as the tab height, and
        // others ignore it.
        super.putClientProperty("JTabbedPane.tabHeight", 48); // desired tab height
        // Keeps all tabs on one scrolling row instead of wrapping into several rows when the
        // optional tabs do not fit.
        setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        // Shared by every editor: any editor change is forwarded to this pane's own notifier
        // listeners, except while suppressMod is set during a load.
        Callback callback = () -> {
            if(suppressMod) return;

            notifyNotifierListeners();
        };

        saltoAccessEditor = new SaltoAccessEditor();

        //<editor-fold defaultstate="collapsed" desc="commonParamPanel">
        AuditPoint commonAuditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, LOCALE_COMMON, auditPoint);
        // The common panel receives saltoAccessEditor so both work on one instance.
        commonParamPanel = new CommonParamPanel(commonAuditPoint, saltoAccessEditor);
        commonParamPanel.addNotifierListener(callback);
        // Caps the width at 620 and leaves the height unbounded.
        commonParamPanel.setMaximumSize(new Dimension(620, Integer.MAX_VALUE));
        commonParamPanel.addCommonChangeListener(this);
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="side param">
        createSideParamScrollPane();
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="rulesEditor">
        rulesEditor = new EmpRulesEditor(auditPoint, false);
        // Listeners from here on are attached only to editors that were created, so disabled
        // editors never report changes.
        rulesEditor.addNotifierListener(callback);
        //</editor-fold>

        addChangeListener(this::tabChanged);
        // Builds the view, model and presenter for AP mode management. The listener below forwards
        // each access-point set change from the common panel into the model.
        if(ActiveUser.getFlag("USER_T_PERSONAL_AP_MANAGEMENT"))
        {
            AuditPoint apModeManagementAuditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, LOCALE_AP_MODE_MANAGEMENT, auditPoint);
            apModeManagementEditor = new APModeManagementEditor();
            apModeManagementModel = new APModeManagementModel(apModeManagementAuditPoint);
            apModeManagementPresenter = new APModeManagementPresenter(apModeManagementEditor, apModeManagementModel);
            addAvailableAPIdsSetListener(new AvailableAPIdsSetListener()
            {
                @Override
                public void onAvailableAPIdsToSetChanged(Set<Integer> newAPIdsSet)
                {
                    // The model receives the pane's own set object; propertyChanged has filled it
                    // just before notifying.
                    apModeManagementModel.updateAvailableAPIdsToSet(availableAPIdsToSetFromCommonParamPanel);
                }

                @Override
                public void onAvailableAPIdsToAddChanged(Set<Integer> newAPIdsSet)
                {
                    apModeManagementModel.updateAvailableAPIdsToAdd(availableAPIdsToAddFromCommonParamPanel);
                }

                @Override
                public void onAvailableAPIdsToRemoveChanged(Set<Integer> newAPIdsSet)
                {
                    apModeManagementModel.updateAvailableAPIdsToRemove(availableAPIdsToRemoveFromCommonParamPanel);
                }
            });
            // Only the editor reports edits; the model and presenter stay internal to the tab.
            apModeManagementEditor.addNotifierListener(callback);
        }
        if(ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME))
        {
            AuditPoint oDAuditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, LOCALE_OD, auditPoint);
            oDEditor = new EmpODEditor(oDAuditPoint);
            oDEditor.addNotifierListener(callback);
        }
        if(ModuleManager.get().getBool(LicenceField.MODULE_PAY))
        {
            AuditPoint payAuditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, LOCALE_PAY, auditPoint);
            payParamEditor = new EmpAccEditor(payAuditPoint);
            payParamEditor.addNotifierListener(callback);
        }
        // One notification editor serves three licences; the second flag decides whether the SMS
        // part may be used.
        if(ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) || ModuleManager.get().getBool(LicenceField.MODULE_EVENT) || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL))
        {
            notificationParamEditor = new EmpNotificationEditor(auditPoint, ActiveUser.getFlag("USER_T_PERSONAL_SMS"));
            notificationParamEditor.addNotifierListener(callback);
        }
        if (ModuleManager.get().getBool(LicenceField.MODULE_ACTIVE_DIRECTORY)) {
            empActiveDirectoryEditor = new EmpActiveDirectoryEditor(auditPoint);
            empActiveDirectoryEditor.addNotifierListener(callback);
        }
        // Created unconditionally; whether its tab shows depends on USER_T_USERS and the selection
        // kind in dbToPanel.
        profilesEditor = new ProfilesEditor(auditPoint, ActiveUser.getFlag("USER_T_USERS"));
        profilesEditor.addNotifierListener(callback);
        if(MiscAvtoCntRestrEditor.isFunctionEnabled())
        {
            miscAvtoCntRestrEditor = new MiscAvtoCntRestrEditor();
            miscAvtoCntRestrEditor.addNotifierListener(callback);
        }
        if(MiscPassCountRestrictionsEditor.isFunctionEnabled())
        {
            miscPassCountRestrictionsEditor = new MiscPassCountRestrictionsEditor();
            miscPassCountRestrictionsEditor.addNotifierListener(callback);
        }
        // The shared salto editor exists anyway, but it reports edits and becomes editable only
        // when the global switch is 1.
        if(Globals.get().getInt("SALTO_SHIP_ENABLED") == 1)
        {
            saltoAccessEditor.addNotifierListener(callback);
            saltoAccessEditor.setEditable(ActiveUser.getFlag("USER_T_PERSONAL_ACCESS"));
        }
        // Either storage function enables the editor; dbToPanel also needs the
        // USER_T_PERSONAL_STORAGE flag to show it.
        if (EmpStorageDevicesEditor.isFunctionKeyGuardEnabled() || EmpStorageDevicesEditor.isFunctionEcosEnabled())
        {
            AuditPoint storageAuditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, LOCALE_STORAGE, auditPoint);
            empStorageDevicesEditor = new EmpStorageDevicesEditor(storageAuditPoint);
            empStorageDevicesEditor.addNotifierListener(callback);
        }

    }

    /**
     * Load editor from current items.
     *
     * @param externalCurrentItems external items that need to be loaded to editor
     * @param externalSelectionKind selection kind
     */
    public void dbToPanel(PersonalDataItem[] externalCurrentItems, MainPersonalTree.SelectionKind externalSelectionKind)
    {
        // Remembered so the same editor can be reselected after the tabs are rebuilt, if it is
        // still among them.
        Component selection = getSelectedComponent();
        this.currentItems       = externalCurrentItems;
        this.selectionKind      = externalSelectionKind;

        // Adding tabs changes the selection and fires tabChanged, and editors may fire change
        // events; both must not be seen as user edits.
        suppressMod = true;
        // Marks the tabs still present as loaded and sets the matrix flag, so selection changes
        // during the rebuild load nothing; the editors are released by the false call further
        // down.
        setEditorsLoaded(true);
        // Every load starts from an empty tab set; Common always ends up at index 0.
        removeAll();
        add(Common.getStr(LOCALE_COMMON), commonParamPanel);
        boolean showSideParamOnCommon = Globals.get().getInt("PERSONALTAB_SIDEPRM_ON_COMMON") == 1;
        // The separate side param tab appears only when side params are not placed on the common
        // panel, at least one PERSONAL side param type exists, and the selection is not a child of
        // the QR codes tab.
        if(!showSideParamOnCommon && SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL) > 0 && !selectionKind.isQrCodesTabChild()) add(Common.getStr(LOCALE_SIDE_PARAM), sideParamsScroll);

        if(rulesEditor != null) add(Common.getStr(LOCALE_RULES), rulesEditor);

        if(apModeManagementEditor != null)
        {
            try
            {
                // A single employee gets a single-selection model for that employee's id, which
                // needs currentItems to hold at least one item.
                if(selectionKind.isSingleEmpObj())
                {
                    apModeManagementModel.setSingleSelectionMode();
                    // True when the user has no department restriction, or the restriction allows
                    // editing the employee's department.
                    boolean canEditSelectedEmp = !ActiveUser.getUser().isDepRestriction()
                        || ActiveUser.getUser().isDepRestriction() && ActiveUser.getUser().canEditPersonalDataItem(currentItems[0].getDepId());
                    // A selected global personal node makes the tab read-only even for a permitted
                    // user.
                    apModeManagementModel.setEditable(!selectionKind.isGlobalPersonalSelected() && canEditSelectedEmp);
                    apModeManagementModel.setSelectedEmpsSet(Collections.singleton(currentItems[0].id));
                    add(Common.getStr(LOCALE_AP_MODE_MANAGEMENT), apModeManagementEditor);
                }
                else if(selectionKind.isSingleEmpDep() || (selectionKind.isOnlyEmpDepsAndEmpObjs() && selectionKind.isMultSelection()))
                {
                    List<PersonalDataItem> allItems = new ArrayList<>();
                    for(PersonalDataItem xItem : currentItems) Database.getPersonalDataHolder().doActionForItem(xItem, allItems::add);
                    // Keeps an item when it passes the selection filter or is an employee; for
                    // example, a department that fails the filter is dropped, while an employee
                    // that fails it stays.
                    allItems.removeIf(item -> !selectionKind.getFilter().test(item) && !item.isEmp());

                    Set<Integer> currentItemsIdSet = allItems.stream().map(personalDataItem -> personalDataItem.id).collect(Collectors.toSet());

                    apModeManagementModel.setMultipleSelectionMode();
                    apModeManagementModel.setEditable(!selectionKind.isGlobalPersonalSelected());
                    apModeManagementModel.setSelectedEmpsSet(currentItemsIdSet);
                    // For any other selection kind the AP mode tab is not added, and panelToDb
                    // skips it because it checks isAncestorOf.
                    add(Common.getStr(LOCALE_AP_MODE_MANAGEMENT), apModeManagementEditor);
                }

            }
            catch(SQLException xE)
            {
                // A database error is shown and the tab is left out; the remaining tabs are still
                // added.
                Common.error(this, Common.getStr("Common.errorAccessingDb"));
            }
        }

        // Each optional tab needs both its editor from construction and the same licence or
        // function check passing at load time.
        if(oDEditor   != null && ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME)) add(Common.getStr(LOCALE_OD), oDEditor);
        if(payParamEditor   != null && ModuleManager.get().getBool(LicenceField.MODULE_PAY)) add(Common.getStr(LOCALE_PAY), payParamEditor);
        if(notificationParamEditor  != null && (ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) || ModuleManager.get().getBool(LicenceField.MODULE_EVENT) || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL)))  add(Common.getStr(LOCALE_NOTIFICATION), notificationParamEditor);
        if (empActiveDirectoryEditor != null) {
            add(Common.getStr(LOCALE_AD), empActiveDirectoryEditor);
        }
        // The user-profile tab needs USER_T_USERS plus a selection of employee objects or employee
        // departments, and is never shown under the QR codes tab.
        if(ActiveUser.getFlag("USER_T_USERS") && (selectionKind.isSingleEmpObj() || selectionKind.isMultEmpObjs() || selectionKind.isSingleEmpDep() || selectionKind.isMultEmpDeps())&& !selectionKind.isQrCodesTabChild()) add(Common.getStr(LOCALE_USER), profilesEditor);
        if(miscAvtoCntRestrEditor != null && MiscAvtoCntRestrEditor.isFunctionEnabled()) add(Common.getStr("Misc.AvtoCntRestr.PersonalTab.TabTitle"), miscAvtoCntRestrEditor);
        if(miscPassCountRestrictionsEditor != null && MiscPassCountRestrictionsEditor.isFunctionEnabled()) add(Common.getStr("Misc.PassRestrictionsEditor.TabTitle"), miscPassCountRestrictionsEditor);
        if(saltoAccessEditor != null && Globals.get().getInt("SALTO_SHIP_ENABLED") == 1) add(Common.getStr("SaltoShipAccessEditor.Title"), saltoAccessEditor);
        if(empStorageDevicesEditor != null && (EmpStorageDevicesEditor.isFunctionKeyGuardEnabled() || EmpStorageDevicesEditor.isFunctionEcosEnabled()) && ActiveUser.getFlag("USER_T_PERSONAL_STORAGE"))
        {
            add(Common.getStr(LOCALE_STORAGE), empStorageDevicesEditor);
        }

        if(Matrix.isMatrixAccessEditorShouldBeDisplayed(selectionKind))
        {
            add(Common.getStr("MatrixAccessEditor.Title"), matrixAccessEditor);
        }

        // Clearing the selection makes the next setSelectedIndex always a real change, so
        // tabChanged fires and loads the chosen tab with the new items, even when that index was
        // already selected.
        getModel().clearSelection();
        suppressMod = false;

        // Editors now count as not loaded, so selecting one loads it from the new items.
        setEditorsLoaded(false);

        if(indexOfComponent(selection) == -1)
        {
            // The previous tab is gone, so the always-present Common tab is selected.
            setSelectedIndex(0);
        }
        else
        {
            setSelectedIndex(indexOfComponent(selection));
        }

        updateControls();
        revalidate();
        repaint();
        // Property events raised while the editors were filled are dropped; only later edits drive
        // the bulk updates in panelToDb.
        eventsProperties.clear();
    }

    /**
     * Refreshes editor enablement after a load. When the selection contains QR items, the contact
     * date and the side params become read-only, and side params also need
     * USER_T_PERSONAL_SIDE_PARAM_EDIT.
     */
    private void updateControls()
    {
        boolean selectionContainsQr = selectionKind.isQrTypesPresent();
        boolean canEditSideParams = ActiveUser.getFlag("USER_T_PERSONAL_SIDE_PARAM_EDIT");

        if(rulesEditor != null)
        {
            rulesEditor.updateControlsState();
        }
        if(oDEditor != null)
        {
            oDEditor.updateControlsState();
        }
        if(notificationParamEditor != null)
        {
            notificationParamEditor.setContactDateEditable(!selectionContainsQr);
        }
        if(empActiveDirectoryEditor != null)
        {
            empActiveDirectoryEditor.updateControlsState();
        }
        if(sideParamValuesEditor != null)
        {
            sideParamValuesEditor.setEditable(canEditSideParams && !selectionContainsQr);
        }
    }

    /**
     * Writes every editor back for the current selection. A bad AP-mode PIN throws before anything
     * is written; all later failures are logged and shown, and the remaining editors still run.
     * Any change that asks for a sync ends in notifyNeedWriteDb.
     */
    public void panelToDb() throws InvalidPersonalDataException
    {
        // isAncestorOf is true only when dbToPanel added the AP mode tab for this selection.
        if(apModeManagementEditor != null && this.isAncestorOf(apModeManagementEditor))
        {
            if(!apModeManagementEditor.getPinTextFieldValidationResult().isValueCorrect())
            {
                throw new InvalidPersonalDataException(apModeManagementEditor.getPinTextFieldValidationResult().getErrorMessage());
            }
            try
            {
                // PIN uniqueness is checked only for one employee; a database error here is
                // reported and saving continues.
                if(apModeManagementModel.isSingleSelectionMode() && !apModeManagementModel.isPinUnique(apModeManagementEditor.getPinTextFieldData()))
                {
                    throw new InvalidPersonalDataException(Common.getStr("APModeManagementEditor.PinValueIsNotUnique"));
                }
            }
            catch(SQLException xE)
            {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }

        //<editor-fold defaultstate="collapsed" desc="delete children that in selection">
        HashSet<PersonalDataItem> xSelection = new HashSet<>(selectionKind.getSelectionSet());

        // Visits every item under a selected group and removes it from the working selection,
        // except the group itself. With department D and its employee E both selected, E is
        // removed and is reached again only through D, so it is not handled twice.
        class DelChildsAction implements PersonalDataItemAction
        {
            final HashSet<PersonalDataItem> xSelection;
            PersonalDataItem xCurrent;

            public DelChildsAction(HashSet<PersonalDataItem> xSelection)
            {
                this.xSelection = xSelection;
            }

            public void setCurrent(PersonalDataItem xCurrent)
            {
                this.xCurrent = xCurrent;
            }

            @Override
            public void doAction(PersonalDataItem xTarget)
            {
                if(xTarget != xCurrent)
                {
                    xSelection.remove(xTarget);
                }
            }
        }
        // One action instance is reused; setCurrent changes which group is protected from removal.
        DelChildsAction xDelChildsAction = new DelChildsAction(xSelection);

        for(PersonalDataItem xItem : currentItems)
        {
            // Only group items are expanded; employees are left as they are.
            if(xItem.isEmp()) continue;
            xDelChildsAction.setCurrent(xItem);
            Database.getPersonalDataHolder().doActionForItem(xItem, xDelChildsAction);
        }
        //</editor-fold>

        boolean syncRequested = false;

        // The reduced selection is expanded through doActionForItem and then narrowed by the
        // selection kind's filter.
        List<PersonalDataItem> allItems = new ArrayList<>();
        for(PersonalDataItem xItem : xSelection)
        {
            Database.getPersonalDataHolder().doActionForItem(xItem, allItems::add);
        }
        allItems = allItems.stream().filter(selectionKind.getFilter()).toList();

        Profile currUser = ActiveUser.getUser();
        // Under a department restriction, employees are checked by their parent department and
        // groups by their own id; items the user may not edit are dropped.
        if(currUser.isDepRestriction())
        {
            allItems = allItems.stream().filter(item -> {
                int iDepId = item.isEmp() ? item.parentId : item.id;
                return currUser.canEditPersonalDataItem(iDepId);
            }).collect(Collectors.toList());
        }

        // Runs before the root QR exclusion below, so pay accounts are applied to both QR codes
        // and employees.
        updateCurrentAccounts(allItems.stream().filter(item -> item.isQrCode() || item.isEmp()));

        // The photo is saved only when exactly one employee or auto object is being edited.
        if(allItems.size() == 1 && (selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj()))
        {
            commonParamPanel.getPhotoEditPanel().savePhotoToDb();
        }

        // root in selection: QR codes are excluded
        if(selectionKind.isRootPresent())
        {
            // The list is copied into a mutable list here; after this line allItems no longer
            // contains QR codes.
            allItems = allItems.stream().filter(item -> !item.isQrCode()).collect(Collectors.toList());
        }

        // Employee ids after all filtering; the rules, notification, AD, profile and access-period
        // steps work only on these.
        List<Integer> onlyEmpsIds = allItems.stream()
                .filter(PersonalDataItem::isEmp)
                .map(item -> item.id)
                .collect(Collectors.toList());

        // |= keeps a sync request from any earlier step, as every later editor step does.
        syncRequested |= commonParamPanel.panelToDb(allItems);

        // Per-item writes run for every item that doActionForItem visits from each remaining item.
        allItems.forEach(item -> Database.getPersonalDataHolder().doActionForItem(item, this::panelToDbImpl));

        // In multi mode the storage editor is cleared after all the per-item writes have used its
        // state.
        if (empStorageDevicesEditor != null && empStorageDevicesEditor.isMultiMode()) {
            empStorageDevicesEditor.clear();
        }

        if(rulesEditor  != null && !onlyEmpsIds.isEmpty())
        {
            try
            {
                syncRequested |= rulesEditor.apply(onlyEmpsIds);
            }
            catch(Exception xE)
            {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }

        if(apModeManagementEditor != null && this.isAncestorOf(apModeManagementEditor))
        {
            try
            {
                apModeManagementEditor.apply();
            }
            catch(Exception xE)
            {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }

        // Notifications are written only when that editor reports changes.
        if(notificationParamEditor != null && !onlyEmpsIds.isEmpty() && notificationParamEditor.isModified())
        {
            try
            {
                notificationParamEditor.apply(onlyEmpsIds, selectionKind);
            }
            catch(Exception xE)
            {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }

        if (empActiveDirectoryEditor != null && !onlyEmpsIds.isEmpty()) {
            try {
                empActiveDirectoryEditor.apply(onlyEmpsIds, selectionKind);
            } catch (Exception xE) {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }

        // The profile tab must be present; after one object is applied, the editor is reloaded
        // from the current items to show the stored result.
        if(profilesEditor != null && !onlyEmpsIds.isEmpty() && this.isAncestorOf(profilesEditor))
        {
            try
            {
                boolean applied = profilesEditor.apply(onlyEmpsIds);
                if(selectionKind.isSingleObj() && applied)
                {
                    profilesEditor.dbToPanelImpl(currentItems, selectionKind);
                }
            }
            catch(Exception e)
            {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }

        // Only a multiselect model holds pending changes; a model that has never been loaded has
        // none to apply.
        if(Matrix.isMatrixEnabled() && matrixAccessEditor != null)
        {
            MatrixAccessEditor.Model model = matrixAccessEditor.getModel();
            if(model instanceof MultiselectMatrixAccessEditorModel)
            {
                ((MultiselectMatrixAccessEditorModel) model).applyChanges();
            }
        }

        DateTimePeriodEditor startEndTimeEditor = commonParamPanel.getStartEndTimeEditor();

        // The key start/end bulk update runs for multiple or department selections without the
        // root, when the checkbox is not in its third state and the period was edited since the
        // load.
        if(!commonParamPanel.getChangeStartEndTimeCheckbox().isThirdState()
           && !selectionKind.isRootPresent()
           && (selectionKind.isSingleDep() || selectionKind.isMultSelection())
           && eventsProperties.contains(CommonProperties.START_END_TIME_PERIOD))
        {
            // When guests are in the selection, active guest cards are loaded; a guest that has
            // one is left out of the ids.
            GuestCardsHolder guestCardsHolder = new GuestCardsHolder();
            if(selectionKind.isGuestTypesPresent())
            {
                guestCardsHolder.updateFromDb(GuestCardsHolder.Filter.ONLY_ACTIVE, false, "");
            }
            List<Integer> listIds = allItems.stream()
                .filter(item -> item.isEmp() && (!selectionKind.isGuestTypesPresent() || !item.isGuest() || guestCardsHolder.getById(item.id) == null))
                .map(e -> e.id)
                .toList();
            if(!listIds.isEmpty())
            {
                // Joins the ids with commas and cuts the trailing one, so 12 and 15 give "12,15";
                // the list is not empty here.
                StringBuilder stringBuilder = new StringBuilder();
                for(int id : listIds)
                {
                    stringBuilder.append(id).append(",");
                }
                stringBuilder.deleteCharAt(stringBuilder.length()-1);
                try(SyncTransaction transaction = new SyncTransaction())
                {
                    if(commonParamPanel.getChangeStartEndTimeCheckbox().isSelected())
                    {
                        // PERSONAL rows change only when CODEKEYTIME is not null, while every
                        // PERSONAL_KEYS row of those employees changes.
                        final String personalQuery = "UPDATE PERSONAL SET START_TIME = ?, EXPTIME = ? WHERE ID IN (%s) AND CODEKEYTIME IS NOT NULL";
                        final String personalKeysQuery = "UPDATE PERSONAL_KEYS SET START_TIME = ?, EXPTIME = ? WHERE EMP_ID IN (%s)";

                        DateTimePeriod accessPeriod = startEndTimeEditor.getData();
                        Calendar calendar = Common.createCalendar();
                        calendar.setTime(accessPeriod.beginDateTime.getTime());
                        // Only the seconds field is cleared, so a time of 09:30:45 is written with
                        // 00 seconds.
                        calendar.set(Calendar.SECOND, 0);
                        Timestamp startTime = new Timestamp(calendar.getTime().getTime());
                        calendar.setTime(accessPeriod.endDateTime.getTime());
                        calendar.set(Calendar.SECOND, 0);
                        Timestamp endTime = new Timestamp(calendar.getTime().getTime());

                        transaction.update(String.format(personalQuery, stringBuilder), startTime, endTime);
                        transaction.update(String.format(personalKeysQuery, stringBuilder), startTime, endTime);
                    }
                    else
                    {
                        // An unchecked box clears both times instead of setting them.
                        final String personalQuery = "UPDATE PERSONAL SET START_TIME = NULL, EXPTIME = NULL WHERE ID IN (%s) AND CODEKEYTIME IS NOT NULL";
                        final String personalKeysQuery = "UPDATE PERSONAL_KEYS SET START_TIME = NULL, EXPTIME = NULL WHERE EMP_ID IN (%s)";

                        transaction.update(String.format(personalQuery, stringBuilder));
                        transaction.update(String.format(personalKeysQuery, stringBuilder));
                    }

                    // For every employee its key set is reloaded inside the transaction, and one
                    // audit row is written per key.
                    for(int i = 0; i < listIds.size(); i++)
                    {
                        int finalI = i;
                        KeySet keySet  = new KeySet();
                        transaction.execute(connection -> keySet.load(connection, listIds.get(finalI)));
                        for(KeySet.Item item : keySet.items)
                        {
                            saveKeyPeriodUpdateAudit(transaction,
                                    commonParamPanel.getAuditPoint(),
                                    listIds.get(finalI),
                                    item);
                        }
                    }

                    syncRequested = true;
                    // The commit comes only after all updates and audit rows; an exception skips
                    // it and is reported below.
                    transaction.commit();
                }
                catch(Exception e)
                {
                    Common.logException(e);
                    Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                }
            }
        }

        // Side params are saved through whichever editor is in use, the one on the common panel or
        // the separate tab, and only for employees, guests and autos.
        if(SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL) > 0)
        {
            boolean showSideParamOnCommon = Globals.get().getInt("PERSONALTAB_SIDEPRM_ON_COMMON") == 1;
            if(showSideParamOnCommon)
            {
                if(commonParamPanel.isSideParamChanged())
                {
                    syncRequested = true;
                    commonParamPanel.getSideParamPanel().save(allItems.stream().filter(item -> item.isEmp() || item.isGuest() || item.isAuto()).map(e -> e.id).collect(Collectors.toSet()));
                }
            }
            else
            {
                if(sideParamChanged)
                {
                    syncRequested = true;
                    sideParamValuesEditor.save(allItems.stream().filter(item -> item.isEmp() || item.isGuest() || item.isAuto()).map(e -> e.id).collect(Collectors.toSet()));
                }
            }
        }

        // Multiple, department, root and mixed selections also need the access-period checkbox not
        // to be in its third state; single employee, auto and guest objects skip that test. Every
        // case needs an edited access period and at least one employee.
        if((((selectionKind.isMultObjs() || selectionKind.isSingleDep() ||selectionKind.isMultDeps() || selectionKind.isSingleRoot() || selectionKind.isMixedTypes())
             && !commonParamPanel.getChangeAccessPeriodCheckbox().isThirdState()) || selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() || selectionKind.isSingleGuestObj())
           && eventsProperties.contains(CommonProperties.ACCESS_PERIOD)
           && !onlyEmpsIds.isEmpty())
        {
            try(SyncTransaction transaction = new SyncTransaction())
            {
                Map<Integer, Date> startDates = new HashMap<>();
                Map<Integer, Date> endDates = new HashMap<>();
                // Old start and end times are read before the update so the audit can compare
                // them. They are keyed by employee id, so the row order does not matter.
                ResultSet result = transaction.compute(connection -> connection.query("SELECT ID,ACCESS_OBJECT_START_TIME,ACCESS_OBJECT_END_TIME FROM PERSONAL WHERE ID IN " + SqlUtils.toIdString(onlyEmpsIds)));
                // Maps each id to its old start and end, which may be null, for the audit
                // comparison below.
                while(result.next())
                {
                    startDates.put(result.getInt(1), result.getTimestamp(2));
                    endDates.put(result.getInt(1), result.getTimestamp(3));
                }
                if(commonParamPanel.getChangeAccessPeriodCheckbox().isSelected())
                {
                    DateTimePeriod accessPeriod = commonParamPanel.getAccessPeriodEditor().getData();
                    Calendar calendar = Common.createCalendar();
                    calendar.setTime(accessPeriod.beginDateTime.getTime());
                    calendar.set(Calendar.SECOND, 0);
                    Timestamp beginDateTime = new Timestamp(calendar.getTime().getTime());
                    // An open-ended period leaves the end null, which clears
                    // ACCESS_OBJECT_END_TIME.
                    Timestamp endDateTime = null;
                    if(accessPeriod.endDateTime != null)
                    {
                        calendar.setTime(accessPeriod.endDateTime.getTime());
                        calendar.set(Calendar.SECOND, 0);
                        endDateTime = new Timestamp(calendar.getTime().getTime());
                    }
                    StringBuilder accessQueryBuilder = new StringBuilder("UPDATE PERSONAL SET ACCESS_OBJECT_START_TIME=?, ACCESS_OBJECT_END_TIME=? WHERE ID IN (");
                    onlyEmpsIds.forEach(x -> accessQueryBuilder.append(x).append(","));
                    // Swaps the trailing comma for the closing bracket, turning "IN (3,7," into
                    // "IN (3,7)"; the guard above keeps onlyEmpsIds non-empty, so that last
                    // character is always a comma.
                    accessQueryBuilder.replace(accessQueryBuilder.length() - 1, accessQueryBuilder.length(), ")");
                    transaction.update(accessQueryBuilder.toString(), beginDateTime, endDateTime);
                }
                else
                {
                    // An unchecked box clears only the end time; the start time stays as stored.
                    StringBuilder accessQueryBuilder = new StringBuilder("UPDATE PERSONAL SET ACCESS_OBJECT_END_TIME=NULL WHERE ID IN (");
                    onlyEmpsIds.forEach(x -> accessQueryBuilder.append(x).append(","));
                    accessQueryBuilder.replace(accessQueryBuilder.length() - 1, accessQueryBuilder.length(), ")");
                    transaction.update(accessQueryBuilder.toString());
                }
                syncRequested = true;

                // Each employee is audited against its old values, and only fields that changed
                // are recorded.
                for(int empId : onlyEmpsIds) {
                    saveAccessPeriodUpdateAudit(transaction,
                        commonParamPanel.getAuditPoint(),
                        empId,
                        startDates.get(empId),
                        endDates.get(empId)
                        );
                }

                transaction.commit();
            }
            catch(Exception e)
            {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }

        // All modified flags are reset after the write, so the editors are clean until the next
        // user edit.
        sideParamChanged = false;
        commonParamPanel.setSideParamChanged(false);
        if(empActiveDirectoryEditor != null)
        {
            empActiveDirectoryEditor.setModified(false);
        }
        commonParamPanel.setModified(false);
        profilesEditor.setModified(false);
        if(notificationParamEditor != null)
        {
            notificationParamEditor.setModified(false);
        }
        if(saltoAccessEditor != null)
        {
            saltoAccessEditor.setIsModified(false);
        }

        // Biometrics are sent to the server only when the biometrics editor is activated.
        if(commonParamPanel.getBiometricsEditor().isActivated())
        {
            commonParamPanel.getBiometricsEditor().sendBiometricsUpdateRequestToServer();
        }

        if(Configuration.get().getValueBoolean("Misc_VVReport"))
        {
            VVManager.get().updateNow();
        }

        // Tells the server that employees changed; this is sent after every save, whatever was
        // written.
        sendAsyncEmpsUpdated();

        // OD changes are applied only with the work-time licence and USER_T_OD_EDIT, and only when
        // the editor reports changes.
        if(ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME) && ActiveUser.getFlag("USER_T_OD_EDIT") && oDEditor != null)
        {
            if(oDEditor.isModified())
            {
                oDEditor.onApplyClick();
            }
        }

        if(rulesEditor != null)
        {
            rulesEditor.refresh();
        }
        if(apModeManagementEditor != null && this.isAncestorOf(apModeManagementEditor))
        {
            apModeManagementEditor.refresh();
        }
        if(payParamEditor != null)
        {
            payParamEditor.refresh();
        }

        // One write request covers all steps that changed synced data.
        if(syncRequested)
        {
            MainWindow.get().notifyNeedWriteDb();
        }
    }

    /**
     * Applies pay accounts to the given items. The stream is read only when the pay editor exists,
     * and an empty id list writes nothing.
     */
    private void updateCurrentAccounts(Stream<PersonalDataItem> xTargets)
    {
        if (payParamEditor != null) {
            try {
                List<Integer> ids = xTargets.map(item -> item.id).toList();
                if (!ids.isEmpty()) {
                    payParamEditor.apply(ids);
                }
            } catch (Exception xE) {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }
    }

    /**
     * Per-item writes for one item that doActionForItem visits: an optional automatic card id
     * request, the two restriction editors, the salto access, and the storage devices.
     */
    private void panelToDbImpl(PersonalDataItem xTarget)
    {
        if(SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL) > 0 && (xTarget.isEmp() || xTarget.isAuto() || xTarget.isGuest()))
        {
            try
            {
                boolean bMiscPersAutoId = false;

                // An automatic id is requested only after a key edit, with MISC_PERSAUTOID_ON set
                // to 1, and for an employee.
                if(commonParamPanel.getKeyEditor().isModified() && Globals.get().getInt("MISC_PERSAUTOID_ON") == 1 && xTarget.isEmp())
                {
                    SqlConnection xSqlConnection = SqlPool.alloc();
                    try
                    {
                        try(ResultSet xRes = xSqlConnection.query("SELECT COUNT(*) AS R FROM PERSONAL WHERE ID=" + xTarget.id + " AND CODEKEYTIME IS NULL AND STATUS='AVAILABLE' AND TYPE='EMP'"))
                        {
                            // True only when exactly one row matches: an available EMP with this
                            // id and no CODEKEYTIME.
                            bMiscPersAutoId = (xRes != null) && xRes.next() && xRes.getInt("R") == 1;
                        }
                    }
                    catch(Exception xE)
                    {
                        Common.logException(xE);
                        Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                    } finally
                    {
                        SqlPool.release(xSqlConnection);
                    }
                }

                if(bMiscPersAutoId)
                {
                    // Finds the side param whose name equals the localized card-id label; -1 means
                    // no such param, and no request is sent.
                    final int paramIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("PersonalParamEditTab.Misc.CardId"));

                    if(paramIdx != -1)
                    {
                        Message msg = new Message();
                        msg.putRequestHeader(ServerProtocol.GATE_MISCGETPERSAUTOID_REQUEST);
                        // Carries the employee id and param index so that the reply can store the
                        // value for the right person.
                        class ServerReplyListenerExt implements ServerReplyListener
                        {
                            final int empId;
                            final int paramIdx;

                            ServerReplyListenerExt(int iEmp, int iParam)
                            {
                                empId = iEmp;
                                this.paramIdx = iParam;
                            }

                            @Override
                            public void onReplyReceived(Message xMessage)
                            {
                                SqlConnection xConn = null;
                                try
                                {
                                    xConn = SqlPool.alloc();
                                    int res =  xMessage.extractInt();
                                    // Only a positive number is stored, as its decimal string;
                                    // zero or a negative reply leaves the side param as it is.
                                    if(res > 0 )
                                    {
                                        SideParamTypesHolder.get().storeSideparamValue(xConn,
                                            SideParamType.TableId.PERSONAL,
                                            empId,
                                            this.paramIdx,
                                            String.valueOf(res)
                                             );
                                    }
                                }
                                catch(Exception x)
                                {
                                    Common.logException(x);
                                }
                                finally
                                {
                                    SqlPool.release(xConn);
                                }
                            }

                            @Override
                            public void onReplyTimedout()
                            {
                            }
                        }
                        // The reply is awaited for up to 5000 ms and handled by the listener
                        // whenever it arrives, independently of the rest of the save.
                        Server.get().sendRequest(msg, 5000, new ServerReplyListenerExt(xTarget.id, paramIdx));
                    }
                }
            }
            catch(Exception xE)
            {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }
        if(miscAvtoCntRestrEditor != null && (xTarget.isEmp() || xTarget.isAuto() || xTarget.isGuest()))
        {
            miscAvtoCntRestrEditor.apply(xTarget.id);
        }
        if(miscPassCountRestrictionsEditor != null && (xTarget.isEmp() || xTarget.isAuto() || xTarget.isGuest()))
        {
            miscPassCountRestrictionsEditor.apply(xTarget.id);
        }
        if (Globals.get().getInt("SALTO_SHIP_ENABLED") == 1 && xTarget.isEmp()) {
            try {
                saltoAccessEditor.apply(xTarget.id);
            } catch (SQLException xSQLE) {
                Common.logException(xSQLE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }
        if(empStorageDevicesEditor != null && xTarget.isEmp())
        {
            empStorageDevicesEditor.panelToDb(xTarget.id);
        }
    }

    /**
     * Writes one audit row for a key whose period the bulk update changed. The new values come
     * from the start/end editor, or NOT_SET when the checkbox is cleared.
     */
    private void saveKeyPeriodUpdateAudit(SyncTransaction transaction,
                                                @NonNull AuditPoint point,
                                                int empId,
                                                KeySet.Item key) throws SQLException
    {
        // Keys that fail Common.isKeyOk get no audit row.
        if(!Common.isKeyOk(key.codekey))
            return;

        PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
        AuditObject object = AuditObject.of(item);

        AuditDescription description = KeySet.getNormalizedDescription(key, AuditAction.EMP_KEY_PERIOD_UPDATE, item);
        AuditValuesMap newValues = new AuditValuesMap();

        if(commonParamPanel.getChangeStartEndTimeCheckbox().isSelected()) {
            DateTimePeriod accessPeriod;
            try {
                accessPeriod = commonParamPanel.getStartEndTimeEditor().getData();
            } catch (IncompleteEntityException e) {
                // Wrapped unchecked; it leaves the transaction block in panelToDb, where the catch
                // reports it and the commit is skipped.
                throw new RuntimeException(e);
            }
            newValues.add(AuditField.KEY_START_TIME, accessPeriod.beginDateTime.getTime());
            newValues.add(AuditField.KEY_EXP_TIME, accessPeriod.endDateTime.getTime());
        } else {
            newValues.add(AuditField.KEY_START_TIME, SystemAuditValue.NOT_SET);
            newValues.add(AuditField.KEY_EXP_TIME, SystemAuditValue.NOT_SET);
        }

        AuditLog auditLog = AuditLog.builder(point, description)
                .newValues(newValues)
                .firstObject(object)
                .objLink(empId).build();

        transaction.audit(auditLog);
    }

    /**
     * Audits an access-period change for one employee, recording only the fields whose value
     * differs from the stored one. When none differ, no row is written.
     */
    private void saveAccessPeriodUpdateAudit(SyncTransaction transaction,
                                             @NonNull AuditPoint point,
                                             int empId,
                                             Date oldStart,
                                             Date oldEnd) throws SQLException
    {
        PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
        AuditObject object = AuditObject.of(item);

        AuditDescription description = AuditDescription.of(AuditAction.EMP_PERIOD_UPDATE, item.name);
        AuditValuesMap newValues = new AuditValuesMap();

        if (commonParamPanel.getChangeAccessPeriodCheckbox().isSelected()) {
            DateTimePeriod accessPeriod;
            try {
                accessPeriod = commonParamPanel.getAccessPeriodEditor().getData();
            } catch (IncompleteEntityException e) {
                throw new RuntimeException(e);
            }
            Date newStart = accessPeriod.beginDateTime.getTime();
            if(isTimeChanged(newStart, oldStart)) {
                newValues.add(AuditField.EMP_PERIOD_START_DATE, newStart);
            }

            Date newEnd = accessPeriod.endDateTime != null ?
                    accessPeriod.endDateTime.getTime()
                    : null;
            if(isTimeChanged(newEnd, oldEnd)) {
                newValues.add(AuditField.EMP_PERIOD_END_DATE, newEnd);
            }
        } else {
            // A cleared period touches only the end date, so it alone is compared; an old end that
            // was already null records nothing.
            if(isTimeChanged(null, oldEnd)) {
                newValues.add(AuditField.EMP_PERIOD_END_DATE, SystemAuditValue.NOT_SET);
            }
        }

        AuditLog auditLog = AuditLog.builder(point, description).newValues(newValues).firstObject(object).objLink(item.id).build();
        if(!newValues.isEmpty()) transaction.audit(auditLog);
    }

    /**
     * True when exactly one of the two times is null, or when both exist with different
     * millisecond values; two nulls count as unchanged. For example, 1000 against 1000 is false,
     * while null against 1000 is true.
     */
    private boolean isTimeChanged(Date oldTime, Date newTime) {
        return (oldTime == null && newTime != null) ||
                (oldTime != null && newTime == null) ||
                (oldTime != null && oldTime.getTime() != newTime.getTime());
    }

    public EmpRulesEditor getRulesEditor()
    {
        return rulesEditor;
    }

    /**
     * Null when the work-time licence was off at construction.
     */
    public @Nullable EmpODEditor getoDEditor()
    {
        return oDEditor;
    }

    public @Nullable EmpAccEditor getPayParamEditor()
    {
        return payParamEditor;
    }

    public @Nullable MiscAvtoCntRestrEditor getMiscAvtoCntRestrEditor()
    {
        return miscAvtoCntRestrEditor;
    }

    public @Nullable MiscPassCountRestrictionsEditor getMiscPassCountRestrictionsEditor()
    {
        return miscPassCountRestrictionsEditor;
    }

    public CommonParamPanel getCommonParamPanel()
    {
        return commonParamPanel;
    }

    /**
     * Builds the side param editor for the PERSONAL table inside a scroll pane, with a callback
     * that scrolls to keep the edit cursor in view.
     */
    private void createSideParamScrollPane()
    {
        AuditPoint sideParamPanelAuditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, LOCALE_SIDE_PARAM, auditPoint);
        sideParamValuesEditor = new SideParamValuesEditor(sideParamPanelAuditPoint, SideParamType.TableId.PERSONAL);

        // Any change notifies listeners and marks the side params for validation and saving.
        sideParamValuesEditor.addChangeListener(listener ->
        {
            notifyNotifierListeners();
            sideParamChanged = true;
        });
        // Fixed widths: 120 for the labels and 465 for the editors.
        sideParamValuesEditor.setLabelsWidth(120);
        sideParamValuesEditor.setEditorsWidth(465);
        sideParamValuesEditor.setLabelsAlignment(SideParamValuesEditor.LabelsAlignment.RIGHT);
        // Scrolling is left to sideParamsScroll instead of the editor itself.
        sideParamValuesEditor.setScrollableByOwn(false);
        sideParamValuesEditor.setResizeCallback(cursorPosition ->
        {
            if(cursorPosition.isPresent())
            {
                // Deferred until layout has finished, so the scroll bar and the panel position
                // reflect the resize.
                SwingUtilities.invokeLater(() ->
                {
                    int currentValue = sideParamsScroll.getVerticalScrollBar().getValue();
                    int sideParamPanelY = sideParamValuesEditor.getY();
                    int newValue = cursorPosition.get() + sideParamPanelY - 438; // 438 is y of cursor at the top of the panel
                    // Scrolls only downward. For example, with cursor 600 and panel y 10 the
                    // target is 172: a bar at 100 moves to 172, and a bar at 200 stays.
                    if(currentValue < newValue)
                    {
                        sideParamsScroll.getVerticalScrollBar().setValue(newValue);
                    }
                });
            }
        });

        // A leading FlowLayout keeps the editor at its preferred size at the leading edge instead
        // of stretching it.
        FlowLayout paramPanelLayout = new FlowLayout();
        paramPanelLayout.setAlignment(FlowLayout.LEADING);
        JPanel paramPanel = new JPanel(paramPanelLayout);
        paramPanel.add(sideParamValuesEditor);

        sideParamsScroll = new JScrollPane(paramPanel);
    }

    /**
     * Sends the async employees-updated message without waiting for a reply; an exception while
     * sending is discarded.
     */
    private void sendAsyncEmpsUpdated()
    {
        try
        {
            Message m = new Message();
            m.putAsyncHeader(ServerProtocol.GATE_ASYNC_EMPS_UPDATED);
            Server.get().sendAsync(m);
        }
        catch(Exception e) {}
    }

    /**
     * Does nothing unless SALTO_SHIP_ENABLED is 1; a send failure is only logged.
     */
    public void saltoShipSync()
    {
        if(Globals.get().getInt("SALTO_SHIP_ENABLED") == 1)
        {
            try
            {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SALTO_SHIP_EMP_UPDATED);
                Server.get().sendAsync(xMessage);
            }
            catch(Exception x)
            {
                Common.logException(x);
            }
        }
    }

    /**
     * Syncs only when the salto editor reports changes.
     */
    public void saltoShipSyncWithTabCheck()
    {
        if(saltoAccessEditor.isModified())
        {
            saltoShipSync();
        }
    }

    /**
     * Only single employee, auto or guest objects have a profile to resolve.
     */
    public void resolveProfile()
    {
        if(selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() || selectionKind.isSingleGuestObj())
        {
            profilesEditor.resolveEditor();
        }
    }

    /**
     * Предварительная проверка перед сохранением параметров:
     * коллизии ключей, дополнительные параметры, профиль, периоды доступа и пропусков.
     *
     * @return истина если проверки прошли, ложь если проверки не прошли
     */
    public boolean checkBeforeSave()
    {
        // The checks run in order, and the first one that fails shows its message and returns
        // false. Any other exception shows a database error and also returns false.
        try
        {
            // Runs before any check, so the sync message goes out even when a later check returns
            // false.
            saltoShipSyncWithTabCheck();
            try
            {
                KeySet keySet = commonParamPanel.getKeyEditor().getValue();
                // Key collisions are checked only for a modified key editor on loaded items whose
                // selected object has an updatable key set; a non-null text is the collision
                // message.
                if(commonParamPanel.getKeyEditor().isModified() && currentItems != null && commonParamPanel.isSelectedObjectHaveUpdatableKeySet())
                {
                    String text = keySet.keyAntiCollision(false);

                    if(text != null)
                    {
                        Common.error(MainWindow.get(), text);
                        return false;
                    }
                }
            }
            catch(IncompleteEntityException incompleteEntityException)
            {
                incompleteEntityException.showErrors();
                return false;
            }

            if(!commonParamPanel.clearTabIdCollision())
                return false;

            // генерирует код ключа, если есть биометрический шаблон
            commonParamPanel.generateCodeKeyIfBioTemplatePresent_BiosmartQuasar();
            // Each call in this series generates a code key for its own biometric template type.
            commonParamPanel.generateCodeKeyIfBioTemplatePresent_BiosmartFP();
            commonParamPanel.generateCodeKeyIfBioTemplatePresent_BiosmartPV();
            commonParamPanel.generateCodeKeyIfBioTemplatePresent_EyeLock();
            commonParamPanel.generateCodeKeyIfBioTemplatePresent_Anviz();
            commonParamPanel.generateCodeKeyIfBioTemplatePresent_Vzor();
            try
            {
                // A failure in this generator is only logged, and the checks go on.
                commonParamPanel.generateCodeKeyIfPhotoOrBioTemplateIsPresent_Suprema();
            }
            catch(IllegalStateException e)
            {
                Common.logException(e);
            }
            // Ends an open cell edit, so the value being typed is part of what gets saved.
            if(payParamEditor != null) payParamEditor.stopCellEditing();

            if(SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL) > 0)
            {
                boolean showSideParamOnCommon = Globals.get().getInt("PERSONALTAB_SIDEPRM_ON_COMMON") == 1;
                boolean sideParamValidate = true;
                if(showSideParamOnCommon)
                {
                    if(commonParamPanel.isSideParamChanged())
                    {
                        sideParamValidate = commonParamPanel.getSideParamPanel().validateEditor();
                    }
                }
                else
                {
                    if(sideParamChanged)
                    {
                        sideParamValidate = sideParamValuesEditor.validateEditor();
                    }
                }
                if(!sideParamValidate)
                {
                    Common.error(MainWindow.get(), Common.getStr("PersonalTab.SideParamApply"));
                    return false;
                }
            }

            //User
            if(currentItems != null && profilesEditor.isModified() && (selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() || selectionKind.isSingleGuestObj()))
            {
                // For a modified profile on a single object, that validation decides the result,
                // and the date checks below are skipped.
                return profilesEditor.validateEditor(false);
            }
            {
                DateTimePeriod dateTimePeriod = commonParamPanel.getAccessPeriodEditor().getData();

                // A begin after the end is rejected; an equal begin and end is allowed.
                if(dateTimePeriod.beginDateTime.after(dateTimePeriod.endDateTime))
                {
                    Common.error(MainWindow.get(), Common.getStr("PersonalTab.InvalidAccessDates"));
                    return false;
                }
            }
            List<KeySetEditor.ItemEditor> editors = commonParamPanel.getKeyEditor().getEnabledEditors();
            // Passes only when every enabled key editor and the start/end editor have valid date
            // periods.
            if(!editors.stream().anyMatch(editor -> !editor.isDatePeriodValid()) &&
               commonParamPanel.getStartEndTimeEditor().isDatePeriodValid())
            {
                return true;
            }
            else
            {
                Common.error(MainWindow.get(), Common.getStr("PersonalTab.InvalidPassDates"));
                return false;
            }
        }
        catch(Exception e)
        {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        return false;
    }

    @Override
    public void propertyChanged(CommonChangeEvent event)
    {
        // Each property is remembered until the next load clears the set; panelToDb
        // uses it to decide which bulk updates run.
        eventsProperties.add(event.getProperty());

        // Only device-access changes are forwarded, and only while the AP mode tab is present. The
        // single mode replaces the ids to set; the multiple mode replaces the ids to add and to
        // remove.
        if(event.getProperty() == CommonProperties.DEV_ACCESS
           && apModeManagementEditor != null && this.isAncestorOf(apModeManagementEditor))
        {
            if(apModeManagementModel.isSingleSelectionMode())
            {
                availableAPIdsToSetFromCommonParamPanel.clear();
                availableAPIdsToSetFromCommonParamPanel.addAll(commonParamPanel.getSelectedToSetDevAccess());
                notifyAvailableAPIdsToSetChanged(availableAPIdsToSetFromCommonParamPanel);
            }
            else
            {
                availableAPIdsToAddFromCommonParamPanel.clear();
                availableAPIdsToAddFromCommonParamPanel.addAll(commonParamPanel.getSelectedToAddDevAccess());
                notifyAvailableAPIdsToAddChanged(availableAPIdsToAddFromCommonParamPanel);

                availableAPIdsToRemoveFromCommonParamPanel.clear();
                availableAPIdsToRemoveFromCommonParamPanel.addAll(commonParamPanel.getSelectedToRemoveDevAccess());
                notifyAvailableAPIdsToRemoveChanged(availableAPIdsToRemoveFromCommonParamPanel);

            }
        }
    }

    /**
     * Passes the kind to the common panel and to each editor that exists among rules,
     * notification, OD and AD; the tabs themselves are not rebuilt here.
     */
    public void setSelectionKind(MainPersonalTree.SelectionKind selectionKind)
    {
        this.selectionKind = selectionKind;
        commonParamPanel.setSelectionKind(selectionKind);
        if(notificationParamEditor != null) notificationParamEditor.setSelectionKind(selectionKind);
        rulesEditor.setSelectionKind(selectionKind);
        if (oDEditor != null) {
            oDEditor.setSelectionKind(selectionKind);
        }
        if (empActiveDirectoryEditor != null) {
            empActiveDirectoryEditor.setSelectionKind(selectionKind);
        }
    }

    /**
     * Loads the newly selected tab when there is a selection or loaded items. suppressMod keeps
     * loading from counting as an edit, and load errors are only logged.
     */
    private void tabChanged(ChangeEvent e)
    {
        // Snapshot of the properties edited before this load, used by the retainAll below.
        Set<CommonProperties> propertiesBeforeLoad = new HashSet<>(eventsProperties);
        suppressMod = true;
        try
        {
            if(!selectionKind.isNothing() || currentItems != null && currentItems.length > 0)
            {
                Component component = ((JTabbedPane)e.getSource()).getSelectedComponent();
                if(component instanceof AbstractLazyEditor)
                {
                    ((AbstractLazyEditor)component).dbToPanel(currentItems, selectionKind);
                }
                else if(component == matrixAccessEditor && !matrixAccessEditorLoaded)
                {
                    // The matrix model is built once per selection; later switches back to this
                    // tab reuse it.
                    loadMatrixSubTab();
                    matrixAccessEditorLoaded = true;
                }
                else if(component == this.sideParamsScroll)
                {
                    // The separate side param tab loads its inner editor, not the scroll pane.
                    sideParamValuesEditor.dbToPanel(this.currentItems, this.selectionKind);
                }
            }
        }
        catch(Exception ex)
        {
            Common.logException(ex);
        }
        // Properties reported only while the tab loaded are discarded; edits made before the
        // switch are kept for panelToDb.
        eventsProperties.retainAll(propertiesBeforeLoad);
        suppressMod = false;
    }

    /**
     * Creates a fresh multiselect matrix model for the selected items that pass the kind's filter;
     * its list events notify listeners only when the model reports changes.
     */
    private void loadMatrixSubTab()
    {
        ListDataListener listener = new ListDataListener()
        {
            @Override
            public void intervalAdded(ListDataEvent e)
            {
                Object source = e.getSource();
                if(!(source instanceof MultiselectMatrixAccessEditorModel))
                {
                    return;
                }

                if(((MultiselectMatrixAccessEditorModel)source).hasChanges())
                {
                    notifyNotifierListeners();
                }
            }

            @Override
            public void intervalRemoved(ListDataEvent e)
            {
                Object source = e.getSource();
                if(!(source instanceof MultiselectMatrixAccessEditorModel))
                {
                    return;
                }

                if(((MultiselectMatrixAccessEditorModel)source).hasChanges())
                {
                    notifyNotifierListeners();
                }
            }

            @Override
            public void contentsChanged(ListDataEvent e)
            {
                Object source = e.getSource();
                if(!(source instanceof MultiselectMatrixAccessEditorModel))
                {
                    return;
                }

                if(((MultiselectMatrixAccessEditorModel)source).hasChanges())
                {
                    notifyNotifierListeners();
                }
            }
        };

        MatrixAccessEditor.Model model = matrixAccessEditor.getModel();
        if(model != null)
        {
            model.removeListDataListener(listener);
        }

        // Uses the selection set as selected, without expanding groups into their members.
        Set<Integer> personnelIds = selectionKind.getSelectionSet().stream()
                .filter(selectionKind.getFilter())
                .map(e -> e.id)
                .collect(Collectors.toSet());
        model = new MultiselectMatrixAccessEditorModel(personnelIds);
        model.addListDataListener(listener);
        matrixAccessEditor.setModel(model);
    }

    /**
     * Sets the loaded flag of the matrix tab and of every lazy editor or side param editor
     * currently tabbed; false makes the next selection of each tab reload it.
     */
    public void setEditorsLoaded(boolean loaded) {
        matrixAccessEditorLoaded = loaded;
        Component[] components = this.getComponents();
        for(Component component : components)
        {
            if(component instanceof AbstractLazyEditor)
            {
                ((AbstractLazyEditor)component).setLoaded(loaded);
            }
            else if(component == this.sideParamsScroll)
            {
                sideParamValuesEditor.setLoaded(loaded);
            }
        }
    }

    /**
     * Listeners are kept for the life of the pane.
     */
    public void addAvailableAPIdsSetListener(AvailableAPIdsSetListener listener)
    {
        availableAPIdsSetListeners.add(listener);
    }

    private void notifyAvailableAPIdsToSetChanged(Set<Integer> newAPIdsSet)
    {
        for(AvailableAPIdsSetListener listener : availableAPIdsSetListeners)
        {
            listener.onAvailableAPIdsToSetChanged(newAPIdsSet);
        }
    }

    private void notifyAvailableAPIdsToAddChanged(Set<Integer> newAPIdsSet)
    {
        for(AvailableAPIdsSetListener listener : availableAPIdsSetListeners)
        {
            listener.onAvailableAPIdsToAddChanged(newAPIdsSet);
        }
    }

    private void notifyAvailableAPIdsToRemoveChanged(Set<Integer> newAPIdsSet)
    {
        for(AvailableAPIdsSetListener listener : availableAPIdsSetListeners)
        {
            listener.onAvailableAPIdsToRemoveChanged(newAPIdsSet);
        }
    }
}
