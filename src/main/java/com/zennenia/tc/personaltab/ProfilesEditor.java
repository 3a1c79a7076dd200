/*
 * Swing editor for the operator settings of one or more selected employees: whether they may log
 * in, their login and OAuth id, their rights role with its grant flags, and a set of access
 * restrictions backed by entity bindings. dbToPanelImpl refreshes the lookup caches. It then loads
 * one profile into the controls, or puts every control into an undetermined third state for a
 * multiple selection. Control listeners go through notifyChangeListeners and updateControlsState,
 * and the isBlockUiUpdate and suppressMod flags silence them while code fills the controls. apply
 * writes profiles, roles, audit records and entity rights in one transaction, then sends an
 * asynchronous notice for each id.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.EcosCatalogAccess;
import com.zennenia.tc.Integration.Ecos.EcosCatalogStateView;
import com.zennenia.tc.Integration.Ecos.EcosEquipmentOverviewHolder;
import com.zennenia.tc.Integration.Ecos.EcosObjectStateModel;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.RestrictedPasswordField;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmChooserFrame;
import com.zennenia.tc.alarm.AlarmHolder;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.db.orm.entities.EcosDeviceEquipmentOverviewEntity;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.MonViewsRepository;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.ProfilesRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RolesRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserEntityRightsRepository;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.misc.touchalm.TouchAlmPanel;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.param.operatorrights.Grant;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.param.operatorrights.RolesUtils;
import com.zennenia.tc.param.operatorrights.bindings.AlmGroupBindUser;
import com.zennenia.tc.param.operatorrights.bindings.BoolAccessType;
import com.zennenia.tc.param.operatorrights.bindings.DevBindUser;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.MonUsers;
import com.zennenia.tc.param.operatorrights.bindings.PlanFloorBindUser;
import com.zennenia.tc.param.operatorrights.bindings.RepBindUser;
import com.zennenia.tc.param.operatorrights.bindings.ReportUserDep;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosDevices;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosObjects;
import com.zennenia.tc.param.operatorrights.bindings.UserRightTemplates;
import com.zennenia.tc.param.operatorrights.bindings.UserRuleDeps;
import com.zennenia.tc.param.operatorrights.bindings.UserRules;
import com.zennenia.tc.param.operatorrights.chooser.AbstractCatalogStateView;
import com.zennenia.tc.param.operatorrights.chooser.FilterableTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.HwDataItemAccessStateView;
import com.zennenia.tc.param.operatorrights.chooser.StateModel;
import com.zennenia.tc.param.operatorrights.chooser.StateView;
import com.zennenia.tc.param.operatorrights.chooser.StatefulTreeChooser;
import com.zennenia.tc.param.operatorrights.chooser.StatefulTreeChooserWithDepLimitations;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.param.operatorrights.chooser.UserAccessibleTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.UserEntityAccessStateModel;
import com.zennenia.tc.param.operatorrights.entityrights.UserEntityRights;
import com.zennenia.tc.param.operatorrights.entityrights.UserRightsSaveSettings;
import com.zennenia.tc.personal.PersonalChooserDialogWithCheckboxes;
import com.zennenia.tc.personal.PersonalDataFilter;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.personal.userentityrights.UserEntityRightsCopyDialog;
import com.zennenia.tc.personal.userentityrights.UserEntityRightsCopyPresenter;
import com.zennenia.tc.personal.userentityrights.UserEntityRightsDataSource;
import com.zennenia.tc.personal.userentityrights.UserEntityRightsService;
import com.zennenia.tc.personal.userentityrights.UserEntityRightsUser;
import com.zennenia.tc.personal.userentityrights.UserEntityRightsUsersDataSource;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.reports.fw2.ReportTypes;
import com.zennenia.tc.rules.RuleOverviewHolder;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.ChangePassFrameV2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jspecify.annotations.NonNull;

/**
 * Holds one UserEntityRights object, entityRights, that every chooser dialog edits and that apply
 * writes. In single mode it is the loaded profile's own rights object, so chooser results land
 * directly in that profile. In multiple mode it is a fresh, empty object whose sections are
 * written only where the matching check box leaves its third state.
 */
public class ProfilesEditor extends AbstractLazyEditor {

    /**
     * Grant name whose flag check gets an explanatory tooltip whenever updateControlsState leaves
     * it disabled; the tooltip text comes from the locale key below.
     */
    private final static String NFC_REG_AUTO_FLAG_NAME = "USER_T_NFCTERMINAL_REG_AUTO";
    private final static String NFC_REG_AUTO_TOOLTIP_LOCALE_KEY = "Profile.Flag.USER_T_NFCTERMINAL_REG_AUTO.Tooltip";

    public final static String LOCALE_CHANGE_PASS = "UserTab.change";
    public final static String LOCALE_COPY_USER_ENTITY_RIGHTS = "ProfilesEditor.CopyUserEntityRights";

    /**
     * Profile of the active operator, captured once in the constructor. updateCache and
     * getAccessibleRoles use it to limit the offered roles and monitoring views to those this
     * operator may hand out.
     */
    private Profile operatorRights;
    /**
     * Full grant set of the active operator. updateControlsState disables any flag check whose
     * grant is missing here, so an operator cannot grant a right he lacks himself.
     */
    private RoleItem operatorRoleRights;
    /**
     * When false, apply returns false at once and nothing is written.
     */
    private boolean isEditable;
    /**
     * Set by notifyChangeListeners unless suppressMod is on, and cleared by setMult and
     * setModified; apply does nothing while it is false.
     */
    private boolean isModified = false;

    // private fields
    private JPanel northParamsPanel;
    private JTristateCheckBox enabledCheckT;
    /**
     * Enabled state as loaded by setParamsToPanel; stays null until a single profile has been
     * loaded.
     */
    private Boolean oldEnabledState = null;
    private JScrollPane centerScroll;
    /**
     * Id of the single employee being edited, or -1 when nothing or several employees are
     * selected; validateEditor and the login generation test this value.
     */
    private int personalItemId = -1;
    /**
     * Profile loaded for the single selection; null in multiple mode, and several methods take
     * profile == null to mean multiple mode.
     */
    private Profile profile;
    private JLabel loginLabel;
    private RestrictedField loginField;
    private JLabel passLabel;
    private JPasswordField passField;
    private JButton changePassButton;
    private JLabel userOauthIdLabel;
    private RestrictedField userOauthIdField;

    private JTristateCheckBox rightTemplatesCheck;
    private JButton accessableRightTemplatesButton;
    private JLabel rightsJLabel;
    private FilterableComboBox rightTemplateJComboBox;

    /**
     * Combo box entry wrapping a role. A null item stands for the "do not change" entry used in
     * multiple mode, and getCurrentSelectedRole maps that entry to an empty Optional.
     */
    private record RoleItemComboValue(RoleItem item) implements Comparable<RoleItemComboValue> {

        @Override
        public String toString() {
            // The null entry and the individual role show fixed localized labels instead of the
            // role's own name.
            if (item == null) {
                return Common.getStr("Common.notChange");
            }
            if (RolesUtils.isIndividual(item)) {
                return Common.getStr("Defaults.IndividualRoleName");
            }
            return item.toString();
        }

        /**
         * Orders the combo entries: the null entry first, then the individual role, then other
         * roles by name ignoring case, with the default role last. For example, roles named "beta"
         * and "Alpha" plus the individual and default roles sort as individual, Alpha, beta,
         * default.
         */
        @Override
        public int compareTo(RoleItemComboValue o) {
            // Equal items compare as 0 first, so an entry compared with itself never reaches the
            // one-sided checks below.
            if (Objects.equals(item, o.item)) {
                return 0;
            }
            if (item == null) {
                return -1;
            }
            if (o.item == null) {
                return 1;
            }
            if (RolesUtils.isIndividual(item)) {
                return -1;
            }
            if (RolesUtils.isIndividual(o.item)) {
                return 1;
            }
            // The default role sorts after all named roles; the individual checks above run first,
            // so an individual role still comes before it.
            if (item.equals(RolesUtils.getDefaultRole())) {
                return 1;
            }
            if (o.item.equals(RolesUtils.getDefaultRole())) {
                return -1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(item.toString(), o.item.toString());
        }
    }

    /**
     * Set when the operator picks a role in the combo box; apply then calls addRoleToUsers for
     * every edited profile.
     */
    private boolean roleChanged = false;
    /**
     * Set when a flag check is toggled by the user; apply saves the edited profiles' individual
     * roles only while this is true.
     */
    private boolean individualRightsChanged = false;

    private JTristateCheckBox apRestrictionCheck;
    private JButton accessableApButton;

    /**
     * Alarm ids chosen for the alarm restriction; replaced with a fresh set on every load and by
     * onAccessableAlmButtonClick when the choice changes.
     */
    private HashSet<Integer> almSet;
    private JTristateCheckBox almRestrictionCheck;
    private JTextField almRestrictionField;
    private JButton almButton;

    private JTristateCheckBox depsRestrictionCheck;
    private JButton accessableDepsButton;

    private JTristateCheckBox rulesRestrictionCheck;
    private JButton accessableRulesButton;

    private JTristateCheckBox almGroupRestrictionCheck;
    private JButton accessableAlmGroupsButton;

    private JTristateCheckBox passwordForExitCheck;
    private JPasswordField passwordForExitField;

    private JTristateCheckBox restrictAccessToEcosObjectsCheckT;
    private JButton restrictAccessToEcosObjectsButton;

    private JLabel monViewAccessRulesLabel;
    private FilterableComboBox monViewAccessRulesComboBox;
    private JButton monViewSelButton;

    private JTristateCheckBox planFloorsCheck;
    private JButton planFloorsButton;

    private JTextField reportsLabel;
    private JTristateCheckBox reportsCheck;
    private JButton reportsButton;

    /**
     * itemFlagChecks and itemFlagFields are filled together in the constructor, so index i of one
     * always belongs to index i of the other; loops over the checks rely on this pairing.
     */
    private final Vector<JTristateCheckBox> itemFlagChecks;
    private final Vector<Profile.FlagField> itemFlagFields;
    /**
     * Lets updateControlsState find the check of a parent flag named in dependOnFields.
     */
    private final Map<Profile.FlagField, JTristateCheckBox> itemFlagFieldToCheck;

    // TRUE while control`s updates block
    private boolean isBlockUiUpdate = false;
    /**
     * True only while setParamsToPanel fills the controls. notifyChangeListeners, the role combo
     * listener and the flag check listeners ignore events during that time, so loading a profile
     * neither marks it modified nor rewrites its grants.
     */
    private boolean suppressMod;

    /**
     * Rights object edited by the chooser dialogs; see the class comment for its source in each
     * mode.
     */
    private UserEntityRights entityRights;

    /**
     * Opens the dialog that copies this user's entity rights to other users; enabled only when a
     * single profile is loaded.
     */
    private final JButton copyUserEntityRightsButton = new JButton(Common.getStr(LOCALE_COPY_USER_ENTITY_RIGHTS));

    /**
     * Lookup data refreshed together by updateCache on every load. The chooser dialogs, the
     * binding rebuild and both rights services read it, so everything works from the data as it
     * stood at the last selection.
     */
    private Map<Integer, RoleItem> rolesCache = new HashMap<>();
    private Map<Integer, MonView> monViewCache = new HashMap<>();
    private HwDataHolder hwCache = Database.getHwDataHolder();
    private RuleOverviewHolder rulesCache = new RuleOverviewHolder();
    private AlarmHolder alarmCache = Database.getAlarmDataHolder();
    private PlanDataHolder plansCache = Database.getPlanDataHolder();
    private EcosEquipmentOverviewHolder ecosCache = new EcosEquipmentOverviewHolder();

    /**
     * Sub-tab audit point under the personal tab; the password-change and copy-rights buttons
     * create their own points below it.
     */
    private final @NonNull AuditPoint auditPoint;

    /**
     * Rights source for UserEntityRightsService, both in apply and in the copy dialog. Only the
     * profile loaded in this editor can be read by id; bulk reads and saves go through the
     * repository.
     */
    private final UserEntityRightsDataSource userEntityRightsDataSource = new UserEntityRightsDataSource() {

        private final UserEntityRightsRepository repository = RepositoryProvider.getInstance().getRepository(UserEntityRightsRepository.class);

        @Override
        public @NonNull UserEntityRights getRights(int id) {
            // Returns a deep copy, so the copy service cannot alter the rights object this editor
            // is still showing. Any id other than the loaded profile's throws.
            if (id == profile.getId()) {
                return profile.getEntityRights().deepCopy();
            }
            throw new IllegalArgumentException("Invalid id: " + id);
        }

        @Override
        public @NonNull List<UserEntityRights> getRightsByIds(@NonNull SqlConnection connection, @NonNull Set<Integer> users) throws SQLException {
            return repository.getRightsByIds(connection, users);
        }

        @Override
        public @NonNull UserEntityRights getActiveUserRights() {
            // Rights of the logged-in operator, which the service uses as the limit of what may be
            // copied or saved.
            return ActiveUser.getUser().getEntityRights();
        }

        @Override
        public void save(@NonNull SqlConnection connection, @NonNull Set<Integer> users, @NonNull UserEntityRights entity, @NonNull UserRightsSaveSettings settings) throws SQLException {
            repository.fullSaveRights(connection, users, entity, settings);
        }
    };

    /**
     * Central change hook for every control. While suppressMod is set nothing is marked, so
     * setParamsToPanel can fill fields without the panel appearing edited.
     */
    void notifyChangeListeners() {
        if (!suppressMod) {
            isModified = true;
            notifyNotifierListeners();
        }
    }

    /**
     * Builds every control once. The alarm and ECOS rows exist only if their features are on at
     * construction; otherwise those fields stay null and each later use checks for null first.
     */
    public ProfilesEditor(@NonNull AuditPoint personalAuditPoint, boolean isEditable) {

        // The personal tab's point becomes the parent of this sub-tab point.
        auditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, "PersonalTab.Edit.User", personalAuditPoint);

        itemFlagChecks = new Vector<>();
        itemFlagFields = new Vector<>();
        itemFlagFieldToCheck = new HashMap<>();
        // The active operator is read here once; a later login change is not tracked by this
        // field.
        operatorRights = ActiveUser.getUser();
        operatorRoleRights = RolesUtils.resolveFullRights(operatorRights);
        this.isEditable = isEditable;

        // init own
        setLayout(new BorderLayout());
        // Scroll step in pixels for the centre panel's vertical scroll bar.
        final int PixelsPerIncr = 16;

        // A panel with no layout manager, so the Enabled check is placed by its absolute bounds.
        JPanel xNorthPanel = new JPanel(null);
        xNorthPanel.setPreferredSize((new Dimension(10, 20)));
        add(xNorthPanel, BorderLayout.NORTH);

        // The “Enabled” control
        enabledCheckT = new JTristateCheckBox(Common.getStr("UserEditor.Enabled"));
        enabledCheckT.setBounds(5, 0, 200, 20);
        xNorthPanel.add(enabledCheckT);
        // Toggling Enabled shows or hides the parameters. Clearing it for a single profile first
        // asks for confirmation when the employee holds guest-application roles that still have
        // routes.
        enabledCheckT.addEntityListener(eNewState -> {
            if (isBlockUiUpdate) {
                return;
            }
            notifyChangeListeners();
            // Only the unchecking path needs the route check; checking or moving to the third
            // state skips it.
            if (!enabledCheckT.isSelected()) {

                // In multiple mode there is no single profile to check, so the panel is left as it
                // is.
                if (profile == null) {
                    return;

                }

                int profileId = profile.getId();

                // Check whether the user has active routes
                GuestApplDataHolder applDataHolder = new GuestApplDataHolder();
                applDataHolder.updateFromDb();

                Set<GuestApplDataHolder.Role> profileRoles = applDataHolder.getRolesByEmpId(profileId);

                Set<GuestApplDataHolder.Role> agreementRoles = new HashSet<>();

                // Keeps only roles that have at least one route; the confirmation lists just those
                // roles.
                for (GuestApplDataHolder.Role role : profileRoles) {
                    if (!applDataHolder.getRoutesByRole(role).isEmpty()) {
                        agreementRoles.add(role);
                    }
                }

                if (!agreementRoles.isEmpty()) {

                    String empName = PersonalDataHolder.getInstance().getById(profileId).name;
                    // Strips the brackets from the set's text, so a set printed as "[A, B]"
                    // becomes "A, B" in the message.
                    String rolesString = agreementRoles.toString().replaceAll("\\[", "").replaceAll("\\]", "");
                    String text = String.format(Common.getStr("UserTab.UserDisable.Confirm"), profile.getLogin(), empName, rolesString);

                    // Declining re-checks the box and returns before the parameters are hidden.
                    if (!Common.askConfirm(null, text)) {
                        enabledCheckT.setSelected(true);
                        return;
                    }

                }

            }
            // Parameters stay visible for a checked box or the third state of multiple mode; only
            // a cleared box hides them.
            setParamsVisible(enabledCheckT.isSelected() || enabledCheckT.isThirdState());
            // In single mode, enabling an employee with an empty login fills in a generated one;
            // loginField is hidden in multiple mode, so this does not run there.
            if (enabledCheckT.isSelected() && loginField.isVisible() && personalItemId != -1) {
                if (loginField.getText().isEmpty()) {
                    genLogin();
                }
            }

        });

        // NORTH
        northParamsPanel = new JPanel(new GridBagLayout());
        JPanel loginPanel = new JPanel(new GridBagLayout());
        loginLabel = new JLabel(Common.getStr("UserTab.login"));
        loginField = new RestrictedField(100);
        // Starts disabled; updateControlsState enables it when the active operator may edit
        // authentication data of another user.
        loginField.setEnabled(false);
        loginField.setPreferredSize(new Dimension(175, 20));
        // Every insert or removal in the login text marks the editor modified; attribute changes
        // are not treated as edits.
        loginField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        passLabel = new JLabel(Common.getStr("UserTab.pass"));
        passField = new JPasswordField();
        passField.setPreferredSize(new Dimension(109, 20));
        // Read-only; passwords are changed only through the change-password dialog opened by
        // changePassButton.
        passField.setEditable(false);
        changePassButton = new JButton(Common.getStr(LOCALE_CHANGE_PASS));
        changePassButton.setPreferredSize(new Dimension(100, 20));
        // The button opens the password dialog for personalItemId; see onChangePassClick.
        changePassButton.addActionListener(xEvent -> onChangePassClick());
        loginPanel.add(loginLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        loginPanel.add(loginField, new GridBagConstraints(1, 0, 1, 1, 0.2, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        loginPanel.add(passLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));
        loginPanel.add(passField, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        loginPanel.add(changePassButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 1, 0, 0), 0, 0));
        northParamsPanel.add(loginPanel, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        //oauth2
        userOauthIdLabel = new JLabel(Common.getStr("UserTab.oauthId"));
        northParamsPanel.add(userOauthIdLabel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        userOauthIdField = new RestrictedField(30);
        userOauthIdField.setEnabled(false);
        userOauthIdField.setPreferredSize(new Dimension(210, 20));
        northParamsPanel.add(userOauthIdField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        // Same change tracking as the login field: text edits mark the editor modified.
        userOauthIdField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        //combo
        rightsJLabel = new JLabel(Common.getStr("UserTab.selectRights") + ":");
        rightTemplateJComboBox = new FilterableComboBox();
        rightTemplateJComboBox.setPreferredSize(new Dimension(115, 20));
        // Only SELECTED events count; a selection change also fires a DESELECTED event for the old
        // item, which is ignored.
        rightTemplateJComboBox.addItemListener(action -> {
            if (action.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            notifyChangeListeners();
            // notifyChangeListeners checks suppressMod as well; it is checked again here so that
            // loading a model neither sets roleChanged nor overwrites the flag checks with the
            // role's grants.
            if (!suppressMod) {
                roleChanged = true;
                // Blocks updateControlsState while the checks are set one by one; it runs once
                // after the loop.
                isBlockUiUpdate = true;
                // copy the grants of the selected role to the flag checks
                for (int i = 0; i < itemFlagChecks.size(); i++) {
                    RoleItemComboValue value = (RoleItemComboValue) rightTemplateJComboBox.getSelectedItem();
                    // The "do not change" entry puts every flag into the third state. For example,
                    // switching to it in multiple mode leaves all grants as they are when apply
                    // runs.
                    if (value == null || value.item == null) {
                        itemFlagChecks.get(i).setThirdStateEnabled(true);
                        itemFlagChecks.get(i).setThirdState();
                        continue;
                    }
                    String fieldName = itemFlagFields.get(i).fieldName;
                    // For a real role each check takes that role's grant value and loses its third
                    // state, so it shows exactly what the role grants.
                    boolean isSelected = value.item.getGrantValue(fieldName);
                    itemFlagChecks.get(i).setThirdStateEnabled(false);
                    itemFlagChecks.get(i).setSelected(isSelected);
                }
                isBlockUiUpdate = false;
                updateControlsState();
            }
        });

        copyUserEntityRightsButton.addActionListener(this::onCopyUserEntityRightsClicked);

        // Right Template
        northParamsPanel.add(rightsJLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        northParamsPanel.add(rightTemplateJComboBox, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));

        // copy user entity rights button
        northParamsPanel.add(copyUserEntityRightsButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));

        rightTemplatesCheck = new JTristateCheckBox(Common.getStr("UserTab.rolesRestriction"));
        // Each restriction check refreshes the control states first, so its chooser button follows
        // the box, then marks the editor modified; the other restriction checks below follow the
        // same pattern.
        rightTemplatesCheck.addEntityListener(e -> {
            updateControlsState();
            notifyChangeListeners();
        });

        accessableRightTemplatesButton = new JButton(Common.getStr("UserTab.setAccessibleRoles"));
        accessableRightTemplatesButton.setPreferredSize(new Dimension(210, 20));
        accessableRightTemplatesButton.addActionListener(e -> onChaAccessableRightTemplatesClick());
        northParamsPanel.add(rightTemplatesCheck, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        northParamsPanel.add(accessableRightTemplatesButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE,
                new Insets(5, 0, 0, 0), 0, 0));

        // Ap restriction
        apRestrictionCheck = new JTristateCheckBox(Common.getStr("UserTab.apRestriction"));
        apRestrictionCheck.addEntityListener(eNewState -> {
            updateControlsState();
            notifyChangeListeners();
        });

        CompoundBorder xBorder = new CompoundBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()),
                new EmptyBorder(0, 1, 0, 0));

        accessableApButton = new JButton(Common.getStr("UserTab.chaAp"));
        accessableApButton.setPreferredSize(new Dimension(210, 20));
        accessableApButton.addActionListener(e -> onAccessableApButtonClick());

        // ap
        JPanel apRestrictionPanel = new JPanel(new GridBagLayout());

        apRestrictionPanel.add(apRestrictionCheck, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));
        apRestrictionPanel.add(accessableApButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, new Insets(0, 1, 0, 0),
                0, 0));

        northParamsPanel.add(apRestrictionPanel, new GridBagConstraints(0, 4, 3, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));

        // Alm restriction
        if (TouchAlmPanel.isProfileAlmEditorEnabled()) {
            almRestrictionCheck = new JTristateCheckBox(Common.getStr("UserTab.almRestriction"));
            almRestrictionCheck.addEntityListener(eNewState -> {
                updateControlsState();
                notifyChangeListeners();
            });
            // Read-only summary of the chosen alarm lines, filled by updateAlmRestrictionField.
            almRestrictionField = new JTextField();
            almRestrictionField.setEditable(false);
            almRestrictionField.setPreferredSize(new Dimension(160, 20));
            almButton = new JButton("...");
            almButton.setToolTipText(Common.getStr("UserTab.chaAlm"));
            almButton.setPreferredSize(new Dimension(50, 20));
            almButton.addActionListener(e -> onAccessableAlmButtonClick());

            JPanel almRestrictionPanel = new JPanel(new GridBagLayout());

            almRestrictionPanel.add(almRestrictionCheck, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                    0, 0));
            almRestrictionPanel.add(almRestrictionField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                    0, 0));
            almRestrictionPanel.add(almButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 1, 0, 0),
                    0, 0));

            northParamsPanel.add(almRestrictionPanel, new GridBagConstraints(0, 5, 3, 1, 1.0, 0.0,
                    GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                    0, 0));
        }

        // Deps restriction
        depsRestrictionCheck = new JTristateCheckBox(Common.getStr("UserTab.depRestriction"));
        depsRestrictionCheck.addEntityListener(eNewState -> {
            updateControlsState();
            notifyChangeListeners();
        });

        accessableDepsButton = new JButton(Common.getStr("UserTab.setAccessableDeps"));
        accessableDepsButton.setPreferredSize(new Dimension(210, 20));
        accessableDepsButton.addActionListener(xEvent -> onChaAccessableDepsClick());
        northParamsPanel.add(depsRestrictionCheck, new GridBagConstraints(0, 6, 2, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                0, 0));
        northParamsPanel.add(accessableDepsButton, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, new Insets(5, 0, 0, 0),
                0, 0));

        // rules restriction
        rulesRestrictionCheck = new JTristateCheckBox(Common.getStr("UserTab.rulesRestriction"));
        rulesRestrictionCheck.addEntityListener(eNewState -> {
            updateControlsState();
            notifyChangeListeners();
        });

        accessableRulesButton = new JButton(Common.getStr("UserTab.setAccessableRules"));
        accessableRulesButton.setPreferredSize(new Dimension(210, 20));
        accessableRulesButton.addActionListener(xEvent -> onAccessableRulesClick());
        northParamsPanel.add(rulesRestrictionCheck, new GridBagConstraints(0, 7, 2, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                0, 0));
        northParamsPanel.add(accessableRulesButton, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, new Insets(5, 0, 0, 0),
                0, 0));

        // alm group restriction
        almGroupRestrictionCheck = new JTristateCheckBox(Common.getStr("UserTab.almGroupRestriction"));
        almGroupRestrictionCheck.addEntityListener(eNewState -> {
            updateControlsState();
            notifyChangeListeners();
        });

        accessableAlmGroupsButton = new JButton(Common.getStr("UserTab.setAccessableAlmGroups"));
        accessableAlmGroupsButton.setPreferredSize(new Dimension(210, 20));
        accessableAlmGroupsButton.addActionListener(xEvent -> onAccessableAlmGroupButtonClick());
        northParamsPanel.add(almGroupRestrictionCheck, new GridBagConstraints(0, 8, 2, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                0, 0));
        northParamsPanel.add(accessableAlmGroupsButton, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, new Insets(5, 0, 0, 0),
                0, 0));

        // The ECOS row needs both the global setting above zero and the enabled module; without
        // them restrictAccessToEcosObjectsCheckT and its button remain null.
        if (Globals.get().getInt("ECOS_ENABLED") > 0 && ModuleManager.get().isEcosEnabled()) {

            // ECOS restriction
            restrictAccessToEcosObjectsCheckT = new JTristateCheckBox(
                    Common.getStr("UserTab.ecosRestriction"));
            restrictAccessToEcosObjectsCheckT.addEntityListener(eNewState -> {
                updateControlsState();
                notifyChangeListeners();
            });

            restrictAccessToEcosObjectsButton = new JButton(
                    Common.getStr("UserTab.setEditableEcosObjects"));
            restrictAccessToEcosObjectsButton.setPreferredSize(new Dimension(210, 20));
            restrictAccessToEcosObjectsButton.addActionListener(xEvent -> onRestrictAccessToEcosObjectsClick());

            northParamsPanel.add(restrictAccessToEcosObjectsCheckT, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0,
                    GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                    0, 0));
            northParamsPanel.add(restrictAccessToEcosObjectsButton, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                    GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, new Insets(5, 0, 0, 0),
                    0, 0));

        }

        passwordForExitCheck = new JTristateCheckBox(Common.getStr("UserTab.AskPasswordForExitCheck"));
        // The exit password field follows this check directly rather than through
        // updateControlsState.
        passwordForExitCheck.addEntityListener(eNewState -> {
            passwordForExitField.setEnabled(passwordForExitCheck.isSelected());
            notifyChangeListeners();
        });

        // Exit password field with a length limit; its text edits also mark the editor modified.
        passwordForExitField = new RestrictedPasswordField(40);
        passwordForExitField.setPreferredSize(new Dimension(210, 20));
        passwordForExitField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        northParamsPanel.add(passwordForExitCheck, new GridBagConstraints(0, 10, 2, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                0, 0));
        northParamsPanel.add(passwordForExitField, new GridBagConstraints(2, 10, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, new Insets(5, 0, 0, 0),
                0, 0));

        monViewAccessRulesLabel = new JLabel(Common.getStr("MonViewAccessRules.Label"));
        monViewAccessRulesComboBox = new FilterableComboBox();
        // Initially lists every access rule; each load replaces the model through
        // updateMonViewAccessRulesComboBoxModel, which filters by the active operator's own rule.
        monViewAccessRulesComboBox.setModel(new DefaultComboBoxModel(Profile.MonViewAccessRules.values()));
        monViewAccessRulesComboBox.setPreferredSize(new Dimension(210, 20));
        // An action listener, so programmatic selection in updateMonViewAccessRulesComboBoxModel
        // also fires it; the view button's state follows the selected rule.
        monViewAccessRulesComboBox.addActionListener(e -> {
            updateControlsState();
            notifyChangeListeners();
        });

        monViewSelButton = new JButton(Common.getStr("UserTab.setMonViews"));
        monViewSelButton.setPreferredSize(new Dimension(130, 20));
        monViewSelButton.addActionListener(xEvent -> onChaMonViewClick());

        JPanel monViewPanel = new JPanel(new GridBagLayout());
        monViewPanel.add(monViewAccessRulesLabel, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        monViewPanel.add(monViewAccessRulesComboBox, new GridBagConstraints(1, 0, 1, 1, 0.9, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 0), 0, 0));
        monViewPanel.add(monViewSelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 1, 0, 0), 0, 0));
        northParamsPanel.add(monViewPanel, new GridBagConstraints(0, 11, 3, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        planFloorsCheck = new JTristateCheckBox(Common.getStr("UserTab.planFloorsRestriction"));
        planFloorsCheck.addEntityListener(e -> {
            updateControlsState();
            notifyChangeListeners();
        });

        planFloorsButton = new JButton(Common.getStr("UserTab.selectPlanFloors"));
        planFloorsButton.setPreferredSize(new Dimension(210, 20));
        planFloorsButton.addActionListener(e -> onAccessibleFloorsButtonClick());
        northParamsPanel.add(planFloorsCheck, new GridBagConstraints(0, 12, 2, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                0, 0));
        northParamsPanel.add(planFloorsButton, new GridBagConstraints(2, 12, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0),
                0, 0));

        reportsCheck = new JTristateCheckBox(Common.getStr("UserTab.reportsRestriction"));
        // A read-only text field used as a label; printSelectedReports writes the names of the
        // selected reports into it.
        reportsLabel = new JTextField();
        reportsLabel.setEditable(false);
        reportsButton = new JButton("...");

        reportsCheck.addEntityListener(e -> {
            updateControlsState();
            notifyChangeListeners();
        });

        reportsLabel.setPreferredSize(new Dimension(160, 20));
        reportsButton.setToolTipText(Common.getStr("UserTab.selectReports"));
        reportsButton.setPreferredSize(new Dimension(50, 20));
        reportsButton.addActionListener(e -> onAccessibleReportsButtonClick());

        JPanel reportsPanel = new JPanel(new GridBagLayout());

        reportsPanel.add(reportsCheck, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        reportsPanel.add(reportsLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        reportsPanel.add(reportsButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 1, 0, 0), 0, 0));

        northParamsPanel.add(reportsPanel, new GridBagConstraints(0, 13, 3, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                0, 0));

        // CENTER
        JPanel xCenterPanel = new JPanel(new GridBagLayout());

        JLabel xParamsTitleLabel = new JLabel(Common.getStr("UserTab2.itemPanel.Title") + ":");
        xParamsTitleLabel.setPreferredSize(new Dimension(200, 20));
        xCenterPanel.add(xParamsTitleLabel,
                         new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        xCenterPanel.add(northParamsPanel,
                         new GridBagConstraints(0, 1, 1, 2, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));

        JLabel xFlagsTitleLabel = new JLabel(Common.getStr("UserTab.permitUserTo"));
        xCenterPanel
                .add(xFlagsTitleLabel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(10, 5, 5, 0), 0, 0));

        // The scroll pane holds both the parameters and the flag checks, so hiding it through
        // setParamsVisible hides all of them at once.
        centerScroll = new JScrollPane(xCenterPanel);
        centerScroll.getVerticalScrollBar().setUnitIncrement(PixelsPerIncr);
        add(centerScroll, BorderLayout.CENTER);

        // Flag checks (placed in the center panel)
        Vector<Profile.FlagField> xFlagFields = Profile.getFlagFields();
        GridBagConstraints xFlagCons = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                                                              GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0);

        for (Profile.FlagField ff : xFlagFields) {
            boolean xShowIt = ff.isToBeShown();
            if (xShowIt) {
                // Flags that depend on other flags are indented to 35 pixels instead of 15.
                boolean xShift = ff.dependOnFields != null;
                xFlagCons.insets.left = xShift ? 35 : 15;
                JTristateCheckBox cb = new JTristateCheckBox(ff.getText());
                // The card login flag shares a row with a help button that shows its tooltip text.
                if ("USER_T_CARDLOGIN".equals(ff.fieldName)) {
                    JPanel cardLoginPanel = new JPanel(new GridBagLayout());
                    cb.setPreferredSize(new Dimension(140, 20));

                    HelpButton xHB = new HelpButton(Common.getStr("Profile.Flag.USER_T_CARDLOGIN.Tooltip"));
                    xHB.setPreferredSize(new Dimension(20, 20));

                    cardLoginPanel.add(cb, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                                  GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    cardLoginPanel.add(xHB, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                                   GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                    xCenterPanel.add(cardLoginPanel, xFlagCons);
                } else {
                    xCenterPanel.add(cb, xFlagCons);
                }
                // Toggling a flag stores the grant in the selected role and then refreshes the
                // states, which also enables or clears dependent flags.
                cb.addEntityListener(e -> {
                    if (!suppressMod) {
                        individualRightsChanged = true;
                        // Only the SELECTED state grants the right; any other state writes false.
                        setFlagValue(ff, e == JTristateCheckBox.State.SELECTED);
                        updateControlsState();
                        notifyChangeListeners();
                    }
                });
                itemFlagChecks.add(cb);
                itemFlagFields.add(ff);
                // Filled in the same step as the two vectors, so every shown flag field has a
                // check here.
                itemFlagFieldToCheck.put(ff, cb);
            }

        } // for

        // profile is still null here, so this first pass uses the multiple-mode rules.
        updateControlsState();

    }

    /**
     * Writes a flag into the grants of the role selected in the combo box. Without a selected
     * role, as with the "do not change" entry, nothing is stored.
     */
    public void setFlagValue(Profile.FlagField flagField, boolean selected) {
        Optional<RoleItem> roleItem = getCurrentSelectedRole();
        if (roleItem.isEmpty()) {
            return;
        }
        // Looks up the grant by field name; if the role has none yet, a new grant is appended to
        // the role's list. For example, toggling a flag missing from the role adds one grant with
        // that name, then sets its accessible value.
        Grant grant = roleItem.get().getGrants().stream()
                .filter(g -> g.getName().equals(flagField.fieldName))
                .findFirst().orElseGet(() -> {
                    Grant newGrant = new Grant(flagField.fieldName, false);
                    roleItem.get().getGrants().add(newGrant);
                    return newGrant;
                });
        grant.setAccessible(selected);
    }

    private void setParamsVisible(boolean isVisible) {
        // The scroll pane holds all parameters and flags; updateUI refreshes the panel after the
        // visibility change.
        centerScroll.setVisible(isVisible);
        updateUI();
    }

    // * * * *
    // * enable or disable the "Enabled" check and show or hide the params
    public void setParamsEnabled(boolean isEnabled) {

        // Disabling also hides the parameters, and enabling shows them without looking at the
        // Enabled state.
        enabledCheckT.setEnabled(isEnabled);
        setParamsVisible(isEnabled);

    }

    // * * * *
    // * set controls bound to nodes with item id FOR MULT MODE
    // *
    public void setMult() {

        // unselect previously selected item
        profile = null;
        // Dropping the profile switches every isMult test to multiple mode; updates stay blocked
        // until all controls are reset.
        isBlockUiUpdate = true;
        personalItemId = -1;

        // Enabled flag
        enabledCheckT.setEnabled(true);
        // Every control gets a third state meaning "leave each selected user's value unchanged";
        // apply skips any section still in that state.
        enabledCheckT.setThirdStateEnabled(true);
        enabledCheckT.setThirdState();

        // Login, password and OAuth id belong to one user, so they are hidden for a multiple
        // selection.
        loginLabel.setVisible(false);
        loginField.setVisible(false);
        passLabel.setVisible(false);
        passField.setVisible(false);
        changePassButton.setVisible(false);
        userOauthIdLabel.setVisible(false);
        userOauthIdField.setVisible(false);
        copyUserEntityRightsButton.setEnabled(false);

        // RIGHT TEMPLATES RESTRICTION
        rightTemplatesCheck.setEnabled(true);
        // The first state is made unavailable when the active operator has the same restriction
        // himself; the same rule applies to the other restriction checks below.
        rightTemplatesCheck.setFirstStateEnabled(!ActiveUser.getUser().isRightTemplatesRestriction());
        rightTemplatesCheck.setThirdStateEnabled(true);
        rightTemplatesCheck.setThirdState();

        // profile is null here, so the model selects the "do not change" entry.
        rightTemplateJComboBox.setModel(getRoleComboModel());

        // AP RESTRICTION
        apRestrictionCheck.setEnabled(true);
        apRestrictionCheck.setFirstStateEnabled(!ActiveUser.getUser().isApRestriction());
        apRestrictionCheck.setThirdStateEnabled(true);
        apRestrictionCheck.setThirdState();

        // ALM RESTRICTION
        if (almRestrictionCheck != null) {
            almRestrictionCheck.setEnabled(true);
            almRestrictionCheck.setFirstStateEnabled(!ActiveUser.getUser().isAlmRestriction());
            almRestrictionCheck.setThirdStateEnabled(true);
            almRestrictionCheck.setThirdState();
            almRestrictionField.setText("");
            // Starts empty; apply assigns it to every profile once the alarm restriction leaves
            // its third state.
            almSet = new HashSet<>();
        }

        // DEPS RESTRICTION
        depsRestrictionCheck.setEnabled(true);
        depsRestrictionCheck.setFirstStateEnabled(!ActiveUser.getUser().isDepRestriction());
        depsRestrictionCheck.setThirdStateEnabled(true);
        depsRestrictionCheck.setThirdState();

        // RULES RESTRICTION
        rulesRestrictionCheck.setEnabled(true);
        rulesRestrictionCheck.setFirstStateEnabled(!ActiveUser.getUser().isRulesRestriction());
        rulesRestrictionCheck.setThirdStateEnabled(true);
        rulesRestrictionCheck.setThirdState();

        // ALM GROUPS RESTRICTION
        almGroupRestrictionCheck.setEnabled(true);
        almGroupRestrictionCheck.setThirdStateEnabled(true);
        almGroupRestrictionCheck.setThirdState();

        passwordForExitCheck.setEnabled(true);
        passwordForExitCheck.setThirdStateEnabled(true);
        passwordForExitCheck.setThirdState();

        // ECOS
        if (restrictAccessToEcosObjectsCheckT != null) {
            restrictAccessToEcosObjectsCheckT.setEnabled(true);
            restrictAccessToEcosObjectsCheckT.setThirdStateEnabled(true);
            restrictAccessToEcosObjectsCheckT.setThirdState();
        }

        // MON VIEW ACCESS RULES
        updateMonViewAccessRulesComboBoxModel(true, Profile.MonViewAccessRules.NOT_CHANGE);

        // PLAN FLOORS
        planFloorsCheck.setEnabled(true);
        planFloorsCheck.setFirstStateEnabled(!ActiveUser.getUser().isPlanFloorsRestriction());
        planFloorsCheck.setThirdStateEnabled(true);
        planFloorsCheck.setThirdState();

        // REPORTS
        reportsCheck.setEnabled(true);
        reportsCheck.setFirstStateEnabled(!ActiveUser.getUser().isReportsRestriction());
        reportsCheck.setThirdStateEnabled(true);
        reportsCheck.setThirdState();

        // FLAGS
        for (JTristateCheckBox xCheck : itemFlagChecks) {
            xCheck.setEnabled(true);
            xCheck.setThirdStateEnabled(true);
            xCheck.setThirdState();
        }

        // Starts empty. The chooser dialogs fill it, and apply writes only the sections whose
        // checks have left the third state.
        entityRights = new UserEntityRights();

        isBlockUiUpdate = false;

        // Runs after unblocking, then the modified mark is cleared, so events fired while
        // resetting the controls do not count as edits.
        updateControlsState();

        // RESET MODIFICATION MARK ON PANEL
        isModified = false;

    }

    // * * * *
    // * validate the login; fix it if forceFix is set
    // *
    public boolean validateEditor(boolean forceFix) {

        // Multiple mode has no login to validate.
        if (personalItemId == -1) {
            return true;
        }

        // don't validate yourself (as an employee)
        if (ActiveUser.getId() == personalItemId) {
            return true;
        }

        // Clear the login if disabled
        if (!enabledCheckT.isSelected()) {
            // A disabled employee keeps no login.
            loginField.setText("");
        }

        // An enabled operator needs a login
        if (enabledCheckT.isSelected() && loginField.getText().trim().isEmpty()) {
            // With forceFix the login is generated instead of raising an error, and the method
            // reports success.
            if (forceFix) {
                genLogin();
                Common.warning(this, Common.getStr("ProfilesEditor.EmptyLoginFixed"));
                return true;
            }

            Common.error(this, Common.getStr("ProfilesEditor.EmptyLogin"));
            return false;
        }

        // New login uniqueness test
        if (enabledCheckT.isSelected() &&
            !RepositoryProvider.getInstance().getRepository(PersonalRepo.class).isNewLoginUnique(personalItemId, loginField.getText().trim())) {
            // On a duplicate login, forceFix restores the login stored in the loaded profile;
            // uniqueness is not tested again afterwards.
            if (forceFix) {
                loginField.setText(profile.getLogin());
                Common.warning(this, Common.getStr("ProfilesEditor.LoginRestored"));
                return true;
            }
            Common.error(this, Common.getStr("UserEditor.NonUniqueLogin"));
            return false;
        }

        return true;
    }

    // * * * *
    // *
    // *
    public void resolveEditor() {
        // Applies validateEditor's automatic fixes to a single profile; its result is not used.
        if (personalItemId != -1) {
            validateEditor(true);
        }
    }

    // * * * *
    // * execute operation for a set of items
    // * apply(mult)
    // *
    public boolean apply(List<Integer> currentPersonalItemIds) throws Exception {

        // Returns false when nothing changed or the editor is read-only; callers can tell that
        // nothing was saved.
        if (!isModified || !isEditable) {
            return false;
        }

        ProfilesRepo repository = RepositoryProvider.getInstance().getRepository(ProfilesRepo.class);

        RolesRepository rolesRepository = RepositoryProvider.getInstance().getRepository(RolesRepository.class);

        // The profiles are read twice: one list stays as the before-image for the audit records,
        // the other receives the edits.
        List<Profile> oldProfiles = repository.getProfilesFromListIds(currentPersonalItemIds);

        if (oldProfiles == null) {
            return false;
        }

        List<Profile> profiles = repository.getProfilesFromListIds(currentPersonalItemIds);

        if (profiles == null) {
            return false;
        }

        // Never edited: the active operator himself, the Administrator login, and employees who
        // are not operators. An employee counts as a non-operator when disabled and either the
        // Enabled box is in its third state or the box is cleared, since there is nothing to
        // disable.
        Predicate<Profile> isActiveUser = profile -> profile.getId() == ActiveUser.getId();
        Predicate<Profile> isAdministrator = profile -> profile.getLogin() != null && profile.getLogin().equals("Administrator");
        Predicate<Profile> isNotOperator = profile ->
                (enabledCheckT.isThirdState() && !profile.getIsEnabled()) || (!enabledCheckT.isThirdState() && !enabledCheckT.isSelected() && !profile.getIsEnabled());

        // The same filter runs on both lists so that each edited profile still finds its
        // before-image by id.
        profiles.removeIf(isActiveUser.or(isAdministrator).or(isNotOperator));
        oldProfiles.removeIf(isActiveUser.or(isAdministrator).or(isNotOperator));

        List<Profile> profilesToEdit = new ArrayList<>();
        List<Profile> profilesToAdd = new ArrayList<>();
        // Column values shared by all edited profiles. putIfAbsent keeps the first value, and
        // every profile gets the same form value anyway.
        Map<String, String> columnNamesValues = new HashMap<>();

        // Read once; every profile receives the same role.
        Optional<RoleItem> roleItem = getCurrentSelectedRole();

        profiles.forEach(profile -> {
            // An explicit Enabled state is copied to each profile; a third-state box leaves it
            // untouched and the profile just goes to the edit list.
            if (!enabledCheckT.isThirdState()) {

                profile.setIsEnabled(enabledCheckT.isSelected());
                columnNamesValues.putIfAbsent("USER_ENABLED", String.valueOf(enabledCheckT.isSelected() ? 1 : 0));

                if (enabledCheckT.isSelected()) {
                    // Multiple mode: an enabled profile without a login gets a generated one and
                    // goes to the list saved with the add flag.
                    if (personalItemId == -1 && (profile.getLogin() == null || profile.getLogin().isEmpty())) {
                        profile.setLogin(RepositoryProvider.getInstance().getRepository(PersonalRepo.class).genNewLogin(profile.getId()));
                        profilesToAdd.add(profile);
                    } else {
                        // Single mode: the typed login is taken; when the field is hidden the
                        // profile is only edited.
                        if (loginField.isVisible()) {
                            profile.setLogin(loginField.getText().trim());
                            profilesToAdd.add(profile);
                        } else {
                            profilesToEdit.add(profile);
                        }
                    }
                } else if (profile.getLogin() != null && !profile.getLogin().isEmpty()) {
                    profilesToEdit.add(profile);
                }
            } else {
                profilesToEdit.add(profile);
            }

            // The OAuth id is visible only in single mode with the OAuth licence, so it is never
            // written to several users at once.
            if (userOauthIdField.isVisible()) {
                String userOauthId = userOauthIdField.getText().trim();
                profile.setUserOauthId(userOauthId);
                columnNamesValues.putIfAbsent("USER_OAUTH_ID", userOauthId);
            }

            // Every edited profile receives the same alarm set.
            if (almRestrictionCheck != null && !almRestrictionCheck.isThirdState()) {
                profile.setAlmRestriction(almRestrictionCheck.isSelected());
                profile.setAlm(almSet);

                columnNamesValues.putIfAbsent(
                        "USER_ALMRESTRICTION",
                        String.valueOf(almRestrictionCheck.isSelected() ? 1 : 0)
                );
            }

            if (!passwordForExitCheck.isThirdState()) {
                profile.setAskPasswordForExit(passwordForExitCheck.isSelected());
                // The exit password is written even when the check is cleared.
                profile.setPasswordForExit(new String(passwordForExitField.getPassword()));

                columnNamesValues.putIfAbsent(
                        "USER_EXITPASSWORD_USED",
                        String.valueOf(passwordForExitCheck.isSelected() ? 1 : 0)
                );
                // Single quotes are doubled in the column value, so "a'b" is stored as "a''b".
                columnNamesValues.putIfAbsent(
                        "USER_EXITPASSWORD",
                        new String(passwordForExitField.getPassword()).replace("'", "''")
                );
            }

            // Nothing happens to roles when the "do not change" entry is selected.
            if (roleItem.isPresent()) {
                // For the individual role, the edited grants are copied into each profile's own
                // individual role; a profile without one gets a null role.
                if (RolesUtils.isIndividual(roleItem.get())) {
                    RoleItem currentIndividualRole = profile.getIndividualRole();
                    if (currentIndividualRole == null) {
                        profile.setRole(null);
                    } else {
                        currentIndividualRole.setGrants(roleItem.get().getGrants());
                        profile.setRole(currentIndividualRole);
                    }
                } else {
                    profile.setRole(roleItem.get());
                }
            }

        });

        // Each flag tells the service whether to write that section. A section stays untouched if
        // its check is in the third state or, for monitoring views, if the "do not change" rule is
        // selected.
        UserRightsSaveSettings settings = new UserRightsSaveSettings(
                !apRestrictionCheck.isThirdState(),
                !depsRestrictionCheck.isThirdState(),
                !rulesRestrictionCheck.isThirdState(),
                !almGroupRestrictionCheck.isThirdState(),
                !planFloorsCheck.isThirdState(),
                restrictAccessToEcosObjectsCheckT != null && !restrictAccessToEcosObjectsCheckT.isThirdState(),
                !rightTemplatesCheck.isThirdState(),
                monViewAccessRulesComboBox.getSelectedItem() != Profile.MonViewAccessRules.NOT_CHANGE,
                !reportsCheck.isThirdState()
        );

        // These flags are always set on entityRights, but only sections enabled in the settings
        // above are written.
        entityRights.setRolesRestriction(rightTemplatesCheck.isSelected());
        entityRights.setDevicesRestriction(apRestrictionCheck.isSelected());
        entityRights.setReportsRestriction(reportsCheck.isSelected());
        entityRights.setPlanFloorsRestriction(planFloorsCheck.isSelected());
        entityRights.setDepartmentsRestriction(depsRestrictionCheck.isSelected());
        entityRights.setRulesRestriction(rulesRestrictionCheck.isSelected());
        entityRights.setAlmGroupsRestriction(almGroupRestrictionCheck.isSelected());

        if (restrictAccessToEcosObjectsCheckT != null) {
            entityRights.setEcosRestriction(restrictAccessToEcosObjectsCheckT.isSelected());
        }
        // Throws if no access rule is selected in the combo box.
        entityRights.setMonViewsRestriction((Profile.MonViewAccessRules) Objects.requireNonNull(monViewAccessRulesComboBox.getSelectedItem()));

        Set<Integer> profileIds = profiles.stream().map(Profile::getId).collect(Collectors.toSet());

        // Maps each edited profile's id to its login for the rights service.
        UserEntityRightsUsersDataSource usersDataSource = new UserEntityRightsUsersDataSource(
                profiles.stream()
                        .map(p -> new UserEntityRightsUser(p.getId(), p.getLogin()))
                        .collect(Collectors.toMap(UserEntityRightsUser::id, Function.identity()))
        );

        // Built from the same caches as the copy dialog, so saved bindings refer to the data shown
        // in the choosers.
        UserEntityRightsService service = UserEntityRightsService.builder()
                .rightsDataSource(userEntityRightsDataSource)
                .personalDataSource(UserEntityRightsCopyAdapters.personalDataSource(Database.getPersonalDataHolder()))
                .usersDataSource(usersDataSource)
                .reportsDataSource(UserEntityRightsCopyAdapters.reportTypesDataSource(ReportTypes.get()))
                .rolesDataSource(UserEntityRightsCopyAdapters.roleItemDataSource(rolesCache))
                .monViewDataSource(UserEntityRightsCopyAdapters.monViewDataSource(monViewCache))
                .ecosObjectDataSource(UserEntityRightsCopyAdapters.ecosObjectDataSource(ecosCache))
                .ecosDeviceDataSource(UserEntityRightsCopyAdapters.ecosDeviceDataSource(ecosCache))
                .personalTreeDataSource(UserEntityRightsCopyAdapters.personalTreeDataSource(Database.getPersonalDataHolder()))
                .devicesDataSource(UserEntityRightsCopyAdapters.hwTreeDataSource(hwCache))
                .rulesDataSource(UserEntityRightsCopyAdapters.ruleTreeDataSource(rulesCache))
                .alarmGroupsDataSource(UserEntityRightsCopyAdapters.alarmTreeDataSource(alarmCache))
                .planFloorsDataSource(UserEntityRightsCopyAdapters.planTreeDataSource(plansCache))
                .auditPoint(auditPoint)
                .build();

        // Every write below joins one transaction; commit is the last step, so any exception
        // before it means commit is never called and the transaction is closed unfinished.
        try (SyncTransaction transaction = new SyncTransaction()) {
            // Edit only (no login | no login and no active)
            transaction.execute(connection -> repository.saveProfiles(connection, profilesToEdit, columnNamesValues, false));
            // Edit and add (with login)
            transaction.execute(connection -> repository.saveProfiles(connection, profilesToAdd, columnNamesValues, true));
            // The predicate ignores the role and depends only on individualRightsChanged, so
            // either every edited profile's individual role is saved or none is.
            Predicate<RoleItem> updateRolePredicate = role -> individualRightsChanged;
            List<RoleItem> rolesToSave = profiles.stream().map(Profile::getIndividualRole).filter(updateRolePredicate).toList();
            // Checked exceptions from the roles repository are wrapped, since the lambda cannot
            // throw them.
            transaction.execute(connection -> {
                try {
                    rolesRepository.save(connection, rolesToSave);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            // Role assignments are written only after a role was picked in the combo box, for both
            // the edited and the added profiles.
            if (roleChanged) {
                transaction.execute(connection -> rolesRepository.addRoleToUsers(connection, profilesToEdit));
                transaction.execute(connection -> rolesRepository.addRoleToUsers(connection, profilesToAdd));
            }

            // Both lists were filtered by the same rules, so each edited profile finds its
            // before-image here.
            Map<Integer, Profile> oldProfileMap = oldProfiles.stream().collect(Collectors.toMap(Profile::getId, profile -> profile));
            for (Profile profile : profiles) {
                saveAudit(transaction, auditPoint, oldProfileMap.get(profile.getId()), profile);
            }

            try {
                // The service returns a reactive stream; blockLast waits until the stream
                // completes before the commit.
                service.save(transaction, entityRights, settings, profileIds, true).blockLast();
            } catch (RuntimeException ex) {
                // An SQLException wrapped by the stream is unwrapped so callers see the database
                // error itself.
                if (ex.getCause() != null && ex.getCause() instanceof SQLException) {
                    throw (SQLException) ex.getCause();
                }
                throw ex;
            }

            transaction.commit();
        }

        // One notification per id passed in, including ids filtered out above; a message buffer
        // error is logged and the loop goes on.
        if (isModified) {
            for (int currentPersonalItemId : currentPersonalItemIds) {
                try {
                    // SEND CHANGE NOTIFICATION TO CLIENTS
                    Message msg = new Message();

                    msg.putAsyncHeader(340);
                    msg.putInt(currentPersonalItemId);

                    Server.get().sendAsync(msg);
                } catch (Message.EndOfBufferException ex) {
                    Common.logException(ex);
                }
            }
        }

        return true;
    }

    private void saveAudit(SyncTransaction transaction, @NonNull AuditPoint point, Profile oldProfile, Profile profile) throws SQLException {
        // The record kinds are written in a fixed order. Enabling writes its own record, and the
        // update and role records are skipped for a profile that was just enabled.
        saveEnabledAudit(transaction, point, oldProfile, profile);
        saveUpdateAudit(transaction, point, oldProfile, profile);
        saveRoleUpdateAudit(transaction, point, oldProfile, profile);
        saveExitRequestUpdateAudit(transaction, point, oldProfile, profile);
        saveExitPasswordUpdateAudit(transaction, point, oldProfile, profile);
        saveDisableAudit(transaction, point, oldProfile, profile);
    }

    private void saveEnabledAudit(SyncTransaction transaction, @NonNull AuditPoint point, Profile oldProfile, Profile profile) throws SQLException {
        // Writes only for a transition from disabled to enabled.
        if (oldProfile.getIsEnabled() || !profile.getIsEnabled()) {
            return;
        }
        PersonalDataItem item = Database.getPersonalDataHolder().getById(profile.getId());
        AuditObject firstObject = AuditObject.of(item);
        AuditObject secondObject = AuditObject.getOperator(profile.getLogin());

        AuditDescription description = AuditDescription.of(AuditAction.EMP_OPERATOR_ENABLE, item.name);

        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.OPERATOR_LOGIN, profile.getLogin());
        // With no role set on the edited profile, the audit names the previous role instead.
        String role = (profile.getRole() == null) ?
                RolesUtils.getRoleName(oldProfile.getRole()) : RolesUtils.getRoleName(profile.getRole());
        newValues.add(AuditField.OPERATOR_ROLE, role);
        // The OAuth id is recorded only when it is not empty.
        if (!profile.getUserOauthId().isEmpty()) {
            newValues.add(AuditField.OPERATOR_SUDIR, profile.getUserOauthId());
        }
        AuditLog auditLog = AuditLog.builder(point, description)
                .newValues(newValues)
                .firstObject(firstObject)
                .secondObject(secondObject)
                .objLink(item.id)
                .build();

        transaction.audit(auditLog);
    }

    private void saveUpdateAudit(SyncTransaction transaction, @NonNull AuditPoint point, Profile oldProfile, Profile profile) throws SQLException {
        // Skipped for a newly enabled operator; saveEnabledAudit has already recorded the login.
        if (!oldProfile.getIsEnabled() && profile.getIsEnabled()) {
            return;
        }

        AuditObject firstObject = AuditObject.getOperator(oldProfile.getLogin());
        AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_UPDATE, oldProfile.getLogin());
        AuditValuesMap newValues = new AuditValuesMap();

        // The new login is recorded only when set and different from the old one; an unchanged
        // OAuth id is likewise left out.
        if (profile.getLogin() != null && !oldProfile.getLogin().equals(profile.getLogin())) {
            newValues.add(AuditField.OPERATOR_LOGIN, profile.getLogin());
        }
        if (!oldProfile.getUserOauthId().equals(profile.getUserOauthId())) {
            newValues.add(AuditField.OPERATOR_SUDIR, profile.getUserOauthId());
        }
        AuditLog auditLog = AuditLog.builder(point, description)
                .newValues(newValues)
                .firstObject(firstObject)
                .build();

        // No record is written when neither login nor OAuth id changed.
        if (!newValues.isEmpty()) {
            transaction.audit(auditLog);
        }
    }

    private void saveRoleUpdateAudit(SyncTransaction transaction, @NonNull AuditPoint point, Profile oldProfile, Profile profile) throws SQLException {
        if (!oldProfile.getIsEnabled() && profile.getIsEnabled()) {
            return;
        }
        // Skipped when no role was assigned, as with "do not change", or when the role did not
        // change.
        if (profile.getRole() == null || oldProfile.getRole().equals(profile.getRole())) {
            return;
        }

        AuditObject firstObject = AuditObject.getOperator(profile.getLogin());
        AuditObject secondObject = AuditObject.of(profile.getRole());
        String role = RolesUtils.getRoleName(profile.getRole());
        AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_ROLE_UPDATE, profile.getLogin(), role);
        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.OPERATOR_ROLE, role);
        AuditLog auditLog = AuditLog.builder(point, description)
                .newValues(newValues)
                .firstObject(firstObject)
                .secondObject(secondObject)
                .build();

        transaction.audit(auditLog);
    }

    private void saveExitRequestUpdateAudit(SyncTransaction transaction, @NonNull AuditPoint point, Profile oldProfile, Profile profile) throws SQLException {
        // A third-state check means the exit password setting was not edited, so there is nothing
        // to audit.
        if (passwordForExitCheck.isThirdState()) {
            return;
        }
        if (oldProfile.isAskPasswordForExit() == profile.isAskPasswordForExit()) {
            return;
        }

        AuditObject firstObject = AuditObject.getOperator(profile.getLogin());
        AuditDescription description;
        // The description variant records the direction of the change: "On" when the prompt was
        // turned on, "Off" when it was turned off.
        if (profile.isAskPasswordForExit()) {
            description = AuditDescription.of("On", AuditAction.OPERATOR_EXIT_REQUEST_UPDATE, profile.getLogin());
        } else {
            description = AuditDescription.of("Off", AuditAction.OPERATOR_EXIT_REQUEST_UPDATE, profile.getLogin());
        }

        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.OPERATOR_ASK_PASSWORD_FOR_EXIT, profile.isAskPasswordForExit());
        AuditLog auditLog = AuditLog.builder(point, description)
                .newValues(newValues)
                .firstObject(firstObject).build();

        transaction.audit(auditLog);
    }

    private void saveExitPasswordUpdateAudit(SyncTransaction transaction, @NonNull AuditPoint point, Profile oldProfile, Profile profile) throws SQLException {
        // Compares the stored passwords as strings; the record names only the operator and holds
        // no password values.
        if (oldProfile.getPasswordForExit().equals(profile.getPasswordForExit())) {
            return;
        }

        AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_EXIT_PASSWORD_UPDATE, profile.getLogin());
        AuditLog auditLog = AuditLog.builder(point, description).build();

        transaction.audit(auditLog);
    }

    private void saveDisableAudit(SyncTransaction transaction, @NonNull AuditPoint point, Profile oldProfile, Profile profile) throws SQLException {
        // Writes only for a transition from enabled to disabled, linked to the employee record by
        // id.
        if (!oldProfile.getIsEnabled() || profile.getIsEnabled()) {
            return;
        }

        PersonalDataItem item = Database.getPersonalDataHolder().getById(oldProfile.getId());
        AuditObject firstObject = AuditObject.of(item);
        AuditObject secondObject = AuditObject.getOperator(oldProfile.getLogin());

        AuditDescription description = AuditDescription.of(AuditAction.EMP_OPERATOR_DISABLE, item.name);

        AuditLog auditLog = AuditLog.builder(point, description)
                .firstObject(firstObject)
                .secondObject(secondObject)
                .objLink(item.id)
                .build();

        transaction.audit(auditLog);
    }

    // * * * *
    public void setModified(boolean isModified) {
        // All three change flags follow the same value, so after setModified(true) apply also
        // saves roles and role assignments.
        this.isModified = isModified;
        this.roleChanged = isModified;
        this.individualRightsChanged = isModified;
    }

    // * * * *
    // * load the selected items into the panel (single or multiple selection)
    @Override
    protected void dbToPanelImpl(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind) {
        // The caches are refreshed first, so role models, choosers and bindings all use the
        // current data.
        try {
            updateCache();
            // NO MULTISELECTION?
            if (!selectionKind.isMultSelection() && !selectionKind.isRootPresent()
                && !selectionKind.isSingleEmpDep() && !selectionKind.isSingleAutoDep() && !selectionKind.isSingleGuestDep()) {

                // The single-profile path applies only when one plain employee is selected; root,
                // department and multiple selections use setMult.
                setParamsEnabled(true);
                setParamsToPanel(currentItems[0].id);

            } else {

                setMult();

            }
            // Binding sets are rebuilt for the edited rights and for the active operator's own
            // rights, both over the trees visible to the operator.
            updateUserEntityRightsBindings(entityRights);
            updateUserEntityRightsBindings(operatorRights.getEntityRights());

        } catch (Exception xE) {
            // Any failure while loading is logged and reported with a generic database error
            // dialog.
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }

    }

    // * * * *
    // * set controls with data FOR A SINGLE EMPLOYEE
    // *
    public void setParamsToPanel(int id) throws SQLException {
        // Both flags stay on until the end of this method, so filling the controls neither marks
        // the editor modified nor runs updateControlsState in between.
        suppressMod = true;
        isBlockUiUpdate = true;
        personalItemId = id;
        // The profile for this id is built fresh on every load, so no edits carry over from an
        // earlier selection.
        profile = new Profile(this.personalItemId);

        // The profile's own rights object, not a copy; chooser edits go straight into it.
        entityRights = profile.getEntityRights();

        // login and password - system user fields
        enabledCheckT.setThirdStateEnabled(false);
        loginLabel.setVisible(true);
        loginField.setVisible(true);
        changePassButton.setVisible(true);
        passLabel.setVisible(true);
        passField.setVisible(true);

        // The active operator may open the password dialog for his own record only with the grant
        // to change his own password.
        boolean bCanModifyOwnPass = ActiveUser.getFlag("USER_CHOWNPASS");
        boolean bSelectedActive = ActiveUser.getId() == id;
        changePassButton.setEnabled(!bSelectedActive || bCanModifyOwnPass);
        passLabel.setEnabled(!bSelectedActive || bCanModifyOwnPass);
        passField.setEnabled(!bSelectedActive || bCanModifyOwnPass);

        // Shown only when the OAuth licence field equals 1.
        userOauthIdLabel.setVisible(ModuleManager.get().getInt(LicenceField.INTEGRATION_OAUTH2) == 1);
        userOauthIdField.setVisible(ModuleManager.get().getInt(LicenceField.INTEGRATION_OAUTH2) == 1);

        copyUserEntityRightsButton.setEnabled(true);

        // Selection of the rights profile template
        rightTemplateJComboBox.setModel(getRoleComboModel());

        // In single mode no check box may be left in the third state; every value is definite.
        rightTemplatesCheck.setThirdStateEnabled(false);

        // restrictions and other flags
        apRestrictionCheck.setThirdStateEnabled(false);

        // alm restriction
        if (almRestrictionCheck != null) {
            almRestrictionCheck.setThirdStateEnabled(false);
        }

        depsRestrictionCheck.setThirdStateEnabled(false);
        rulesRestrictionCheck.setThirdStateEnabled(false);
        almGroupRestrictionCheck.setThirdStateEnabled(false);
        if (restrictAccessToEcosObjectsCheckT != null) {
            restrictAccessToEcosObjectsCheckT.setThirdStateEnabled(false);
        }

        passwordForExitCheck.setThirdStateEnabled(false);

        planFloorsCheck.setThirdStateEnabled(false);

        reportsCheck.setThirdStateEnabled(false);

        // set controls state
        // SET ALMSET AND ALMRESTRICTIONFIELD VALUES
        if (profile.isAlmRestriction()) {
            // A copy of the profile's alarm ids, so chooser changes do not alter the profile until
            // apply.
            almSet = new HashSet<>(profile.getAlm());
            updateAlmRestrictionField();
        } else {
            almSet = new HashSet<>();
            if (almRestrictionField != null) {
                almRestrictionField.setText("");
            }
        }

        // PLAN FLOORS
        planFloorsCheck.setSelected(profile.isPlanFloorsRestriction());

        // REPORTS
        reportsCheck.setSelected(profile.isReportsRestriction());

        // read operator parameters
        enabledCheckT.setSelected(profile.getIsEnabled());
        loginField.setText(profile.getLogin());
        passField.setText("aaaaaaaa");
        // The loaded OAuth id is shown even when the field is hidden.
        userOauthIdField.setText(profile.getUserOauthId());

        // rights restriction flags
        rightTemplatesCheck.setSelected(profile.isRightTemplatesRestriction());

        depsRestrictionCheck.setSelected(profile.isDepRestriction());
        rulesRestrictionCheck.setSelected(profile.isRulesRestriction());
        almGroupRestrictionCheck.setSelected(profile.isAlmGroupRestriction());

        if (restrictAccessToEcosObjectsCheckT != null) {
            restrictAccessToEcosObjectsCheckT.setSelected(profile.isRestrictAccessToEcosObjects());
        }

        // Single mode: the "do not change" rule is left out, and the profile's own rule is kept
        // even if the operator's own rule is weaker.
        updateMonViewAccessRulesComboBoxModel(false, profile.getMonViewAccessRules());

        apRestrictionCheck.setSelected(profile.isApRestriction());
        if (almRestrictionCheck != null) {
            almRestrictionCheck.setSelected(profile.isAlmRestriction());
        }
        passwordForExitCheck.setSelected(profile.isAskPasswordForExit());
        passwordForExitField.setText(profile.getPasswordForExit());

        // FLAGS ARRAY
        for (int i = 0; i < itemFlagChecks.size(); ++i) {
            itemFlagChecks.get(i).setThirdStateEnabled(false);
            // Flag states come from the grants of the profile's current role.
            boolean b = profile.getRole().getGrantValue(itemFlagFields.get(i).fieldName);
            itemFlagChecks.get(i).setSelected(b);
        }

        isBlockUiUpdate = false;

        // Single mode has no third state, so only the loaded Enabled value decides visibility.
        setParamsVisible(enabledCheckT.isSelected());
        updateControlsState();

        // Saving old status info
        oldEnabledState = enabledCheckT.isSelected();

        // Cleared last, so later user edits mark the editor modified again.
        suppressMod = false;

    }

    /**
     * Reloads every lookup source the choosers and copy services read, with an empty list as the
     * fallback for roles and views.
     */
    private void updateCache() {
        RolesRepository rolesRepository = RepositoryProvider.getInstance().getRepository(RolesRepository.class);

        // A restricted operator sees only his permitted role templates; otherwise the common roles
        // are loaded.
        if (operatorRights.isRightTemplatesRestriction()) {
            Set<Integer> idSet = operatorRights.getAccessableRightTemplatesSet();
            rolesCache = Common.getOrDefaultSafe(() -> rolesRepository.getById(idSet), Collections.<RoleItem>emptyList()).stream().collect(Collectors.toMap(RoleItem::getId, Function.identity()));
        } else {
            rolesCache = Common
                    .getOrDefaultSafe(rolesRepository::getCommonRoles, Collections.<RoleItem>emptyList())
                    .stream().collect(Collectors.toMap(RoleItem::getId, Function.identity()));
        }

        MonViewsRepository monViewsRepository = RepositoryProvider.getInstance().getRepository(MonViewsRepository.class);
        // An operator with restricted view access sees only his own monitoring views; otherwise
        // all views are loaded.
        if (operatorRights.getMonViewAccessRules() == Profile.MonViewAccessRules.RESTRICTED_ACCESS) {
            Set<Integer> idSet = operatorRights.getMonViewV3Set();
            monViewCache = Common.getOrDefaultSafe(() -> monViewsRepository.getByIds(idSet), Collections.<MonView>emptyList())
                    .stream().collect(Collectors.toMap(MonView::getId, Function.identity()));
        } else {
            monViewCache = Common.getOrDefaultSafe(monViewsRepository::getAll, Collections.<MonView>emptyList())
                    .stream().collect(Collectors.toMap(MonView::getId, Function.identity()));
        }

        hwCache.updateFromDb();

        // The rules cache is emptied and given a filter that accepts every catalog before catalogs
        // and rules are loaded again; the ECOS cache follows the same clear, catalogs, items
        // order.
        rulesCache.clear();
        rulesCache.setCatalogFilter(e -> true);
        rulesCache.loadCatalogs();
        rulesCache.load();

        alarmCache.updateFromDb();

        plansCache.updateFromDb();

        ecosCache.clear();
        ecosCache.loadCatalogs();
        ecosCache.load();
    }

    /**
     * Rebuilds every binding set in the given rights over the trees visible to the active
     * operator. Each node gets one binding carrying its current access, so the rights hold an
     * explicit entry for every visible item.
     */
    private void updateUserEntityRightsBindings(UserEntityRights rights) {

        PersonalDataFiltered dataHolder = new PersonalDataFiltered();
        // Same personal filter as the department chooser, so the bindings cover the departments
        // that dialog can show.
        PersonalDataFilter filter = new PersonalChooserDialogWithCheckboxes.PersonalFilter(
                false,
                true,
                true,
                true,
                null,
                null
        );
        dataHolder.setFilter(filter);
        TreeBuilder<PersonalDataItem> departmentTree = new UserAccessibleTreeBuilder<>(dataHolder.getTreeBuilder());
        // Each department keeps its current access level and its creation limit.
        rights.setDepartments(TreeUtils.collectToList(departmentTree.getRoot(), departmentTree::getChildren)
                .stream()
                .map(dep -> new ReportUserDep(
                        rights.getProfileId(),
                        dep.getDepId(),
                        rights.getDepartmentAccess(dep.getDepId()),
                        rights.getCreationLimit(dep.getDepId())

                ))
                .collect(Collectors.toSet()));

        TreeBuilder<AccessRuleOverviewEntity> ruleTree = new UserAccessibleTreeBuilder<>(rulesCache.getTreeBuilder());
        // The rules tree is walked twice: catalog nodes become rule-department bindings, other
        // nodes become rule bindings. The ECOS tree below is split the same way into devices and
        // objects.
        rights.setRuleDeps(TreeUtils.collectToList(ruleTree.getRoot(), ruleTree::getChildren)
                .stream()
                .filter(AccessRuleOverviewEntity::isCatalog)
                .map(rule -> new UserRuleDeps(
                        rights.getProfileId(),
                        rule.getId(),
                        rights.getRuleDepsAccess(rule.getId())
                ))
                .collect(Collectors.toSet()));
        rights.setRules(TreeUtils.collectToList(ruleTree.getRoot(), ruleTree::getChildren)
                .stream()
                .filter(rule -> !rule.isCatalog())
                .map(rule -> new UserRules(
                        rights.getProfileId(),
                        rule.getId(),
                        rights.getRulesAccess(rule.getId())
                ))
                .collect(Collectors.toSet()));

        TreeBuilder<EcosDeviceEquipmentOverviewEntity> ecosTree = new UserAccessibleTreeBuilder<>(ecosCache.getTreeBuilder());
        rights.setEcosDevices(TreeUtils.collectToList(ecosTree.getRoot(), ecosTree::getChildren)
                .stream()
                .filter(EcosDeviceEquipmentOverviewEntity::isCatalog)
                .map(ecos -> new UserEcosDevices(
                        rights.getProfileId(),
                        ecos.getId(),
                        rights.getEcosDeviceAccess(ecos.getId())
                ))
                .collect(Collectors.toSet()));
        rights.setEcosObjects(TreeUtils.collectToList(ecosTree.getRoot(), ecosTree::getChildren)
                .stream()
                .filter(ecos -> !ecos.isCatalog())
                .map(ecos -> new UserEcosObjects(
                        rights.getProfileId(),
                        ecos.getId(),
                        rights.getEcosObjectAccess(ecos.getId())
                ))
                .collect(Collectors.toSet()));

        // Every node of the device tree, catalog or not, gets a device binding.
        TreeBuilder<HwDataItem> devicesTree = new UserAccessibleTreeBuilder<>(hwCache.getTreeBuilder());
        rights.setDevices(TreeUtils.collectToList(devicesTree.getRoot(), devicesTree::getChildren)
                .stream()
                .map(dev -> new DevBindUser(
                        rights.getProfileId(),
                        dev.getId(),
                        rights.getDeviceAccess(dev.getId())
                ))
                .collect(Collectors.toSet()));

        // Uses the same filtered plan tree as onAccessibleFloorsButtonClick.
        TreeBuilder<PlanFloor> planFloorsTree = new UserAccessibleTreeBuilder<>(new FilterableTreeBuilder<>(plansCache.getTreeBuilder(), PlanFloor::isCatalog));
        rights.setPlanFloors(TreeUtils.collectToList(planFloorsTree.getRoot(), planFloorsTree::getChildren)
                .stream()
                .map(plan -> new PlanFloorBindUser(
                        rights.getProfileId(),
                        plan.getId(),
                        rights.getPlanFloorAccess(plan.getId())
                ))
                .collect(Collectors.toSet()));

        // Only non-line alarm nodes are kept, the same tree onAccessableAlmGroupButtonClick shows.
        TreeBuilder<Alarm> almGroupsTree = new UserAccessibleTreeBuilder<>(new FilterableTreeBuilder<>(alarmCache.getTreeBuilder(), alarm -> !alarm.isLine()));
        rights.setAlmGroups(TreeUtils.collectToList(almGroupsTree.getRoot(), almGroupsTree::getChildren)
                .stream()
                .map(alm -> new AlmGroupBindUser(
                        rights.getProfileId(),
                        alm.getId(),
                        rights.getAlmGroupAccess(alm.getId())
                ))
                .collect(Collectors.toSet()));

        // Reports come from the flat list of accessible report types rather than a tree.
        rights.setReports(
                ReportTypes.get().getAccessibleReports()
                        .stream()
                        .map(report -> new RepBindUser(
                                rights.getProfileId(),
                                report.getId(),
                                rights.getReportsAccess(report.getId())
                        ))
                        .collect(Collectors.toSet())
        );

        rights.setMonViews(
                monViewCache.values()
                        .stream()
                        .map(view -> new MonUsers(
                                rights.getProfileId(),
                                view.getId(),
                                rights.getMonViewsAccess(view.getId())
                        ))
                        .collect(Collectors.toSet())
        );

        // Only active roles get a role binding; archived ones are left out.
        rights.setRoles(
                rolesCache.values().stream()
                        .filter(role -> role.getStatus().equals(RoleItem.Status.ACTIVE))
                        .map(role -> new UserRightTemplates(
                                rights.getProfileId(),
                                role.getId(),
                                rights.getRoleAccess(role.getId())
                        ))
                        .collect(Collectors.toSet())
        );
    }

    // * * * *
    // * Restricting access to page items and fields depending on user rights
    private void updateControlsState() {

        // Returns at once while controls are being filled in code; callers run it again once the
        // block is lifted.
        if (isBlockUiUpdate) {
            return;
        }

        boolean canModifyOwnPass = ActiveUser.getFlag("USER_CHOWNPASS");
        boolean canModifyAuthParam = ActiveUser.getFlag("USER_T_USERS_AUTH_EDIT");
        boolean isSelectedActive = ActiveUser.getId() == personalItemId;
        // No loaded profile means multiple mode.
        boolean isMult = profile == null;

        // An operator can never disable himself.
        enabledCheckT.setEnabled(!isSelectedActive);
        loginField.setEnabled(!isSelectedActive && canModifyAuthParam);
        changePassButton.setEnabled((!isSelectedActive && canModifyAuthParam) || (isSelectedActive && canModifyOwnPass));
        userOauthIdField.setEnabled(!isSelectedActive && canModifyAuthParam);

        // The second setEnabled call decides the combo box state: free in multiple mode, otherwise
        // disabled for the active operator and for the Administrator login.
        rightTemplateJComboBox.setEnabled(!isSelectedActive && rightTemplateJComboBox.isEnabled());
        boolean canChangeRole = isMult || !isSelectedActive && !profile.getLogin().equals("Administrator");
        rightTemplateJComboBox.setEnabled(canChangeRole);

        boolean rightTemplatesRestrictionSelected = rightTemplatesCheck.isSelected();
        boolean hasOwnRightTemplatesRestriction = ActiveUser.getUser().isRightTemplatesRestriction();

        // A restriction check is editable in multiple mode, or for another user when the box is
        // cleared or the active operator lacks that restriction. For example, a
        // department-restricted operator can set another user's department restriction but cannot
        // clear it.
        rightTemplatesCheck.setEnabled(isMult || !isSelectedActive && (!rightTemplatesRestrictionSelected || !hasOwnRightTemplatesRestriction));
        // The chooser button works only while its restriction is selected.
        accessableRightTemplatesButton.setEnabled(!isSelectedActive && rightTemplatesRestrictionSelected);

        boolean depsRestrictionSelected = depsRestrictionCheck.isSelected();
        boolean hasOwnDepsRestriction = ActiveUser.getUser().isDepRestriction();

        depsRestrictionCheck.setEnabled(isMult || !isSelectedActive && (!depsRestrictionSelected || !hasOwnDepsRestriction));
        accessableDepsButton.setEnabled(!isSelectedActive && depsRestrictionSelected);

        boolean rulesRestrictionSelected = rulesRestrictionCheck.isSelected();
        boolean hasOwnRulesRestriction = ActiveUser.getUser().isRulesRestriction();

        rulesRestrictionCheck.setEnabled(isMult || !isSelectedActive && (!rulesRestrictionSelected || !hasOwnRulesRestriction));
        accessableRulesButton.setEnabled(!isSelectedActive && rulesRestrictionSelected);

        boolean almGroupRestrictionSelected = almGroupRestrictionCheck.isSelected();
        boolean hasOwnAlmGroupRestriction = ActiveUser.getUser().isAlmGroupRestriction();

        // Unlike the other restriction checks, this one has no multiple-mode exception.
        almGroupRestrictionCheck.setEnabled(!isSelectedActive && (!almGroupRestrictionSelected || !hasOwnAlmGroupRestriction));
        accessableAlmGroupsButton.setEnabled(!isSelectedActive && almGroupRestrictionSelected);

        boolean apRestrictionSelected = apRestrictionCheck.isSelected();
        boolean hasOwnApRestriction = ActiveUser.getUser().isApRestriction();

        apRestrictionCheck.setEnabled(isMult || !isSelectedActive && (!apRestrictionSelected || !hasOwnApRestriction));
        accessableApButton.setEnabled(!isSelectedActive && apRestrictionSelected);

        if (restrictAccessToEcosObjectsCheckT != null) {
            // The ECOS check depends only on whether the active operator is selected; its button
            // also needs the check selected.
            restrictAccessToEcosObjectsCheckT.setEnabled(!isSelectedActive);
            restrictAccessToEcosObjectsButton.setEnabled(!isSelectedActive && restrictAccessToEcosObjectsCheckT.isSelected());
        }

        if (almRestrictionCheck != null) {
            boolean almRestrictionSelected = almRestrictionCheck.isSelected();
            boolean hasOwnAlmRestriction = ActiveUser.getUser().isAlmRestriction();

            almRestrictionCheck.setEnabled(isMult || !isSelectedActive && (!almRestrictionSelected || !hasOwnAlmRestriction));
            almRestrictionField.setEnabled(!isSelectedActive && almRestrictionSelected);
            almButton.setEnabled(!isSelectedActive && almRestrictionSelected);
        }

        monViewAccessRulesComboBox.setEnabled(!isSelectedActive);
        // The view chooser is enabled only for another user whose selected access rule is a
        // restricted one.
        monViewSelButton.setEnabled(!(isSelectedActive || !((Profile.MonViewAccessRules) monViewAccessRulesComboBox.getSelectedItem()).isRestricted()));

        // Exit password settings need the grant to edit authentication data, and the field also
        // needs the check selected.
        passwordForExitCheck.setEnabled(!isSelectedActive && canModifyAuthParam);
        passwordForExitField.setEnabled(!isSelectedActive && canModifyAuthParam && passwordForExitCheck.isSelected());

        boolean planFloorsRestrictionSelected = planFloorsCheck.isSelected();
        boolean hasOwnPlanFloorsRestriction = ActiveUser.getUser().isPlanFloorsRestriction();

        planFloorsCheck.setEnabled(isMult || !isSelectedActive && (!planFloorsRestrictionSelected || !hasOwnPlanFloorsRestriction));
        planFloorsButton.setEnabled(!isSelectedActive && planFloorsRestrictionSelected);

        boolean reportsRestrictionSelected = reportsCheck.isSelected();
        boolean hasOwnReportsRestriction = ActiveUser.getUser().isReportsRestriction();

        reportsCheck.setEnabled(isMult || !isSelectedActive && (!reportsRestrictionSelected || !hasOwnReportsRestriction));
        reportsLabel.setEnabled(!isSelectedActive && reportsRestrictionSelected);
        reportsButton.setEnabled(!isSelectedActive && reportsRestrictionSelected);
        // The report summary is refreshed on each pass; with no rights object an empty set shows
        // the "no" text.
        printSelectedReports(entityRights != null ? entityRights.getReports() : new HashSet<>());

        Optional<RoleItem> currentRole = getCurrentSelectedRole();

        // Flags can be edited only under the individual role; any other role supplies fixed
        // grants.
        boolean enabledFlagChecks = currentRole.isPresent() && RolesUtils.isIndividual(currentRole.get());
        for (int i = 0; i < itemFlagChecks.size(); i++) {
            JTristateCheckBox flagCheck = itemFlagChecks.get(i);
            Profile.FlagField flagField = itemFlagFields.get(i);
            Profile.FlagField[] parentFields = flagField.dependOnFields;

            // A dependent flag is enabled when any one of its parent flags is selected, and a flag
            // without parents is always allowed.
            boolean parentSelected = parentFields == null || Arrays.stream(parentFields)
                    .map(itemFlagFieldToCheck::get)
                    .anyMatch(AbstractButton::isSelected);

            flagCheck.setEnabled(enabledFlagChecks && parentSelected && !isSelectedActive);

            // Under the individual role a disabled flag of another user is cleared, so a
            // dependent grant cannot stay set once all its parents are cleared.
            if (enabledFlagChecks && !isSelectedActive && !flagCheck.isEnabled()) {
                flagCheck.setSelected(false);
            }

            // A flag whose grant the active operator lacks stays disabled regardless of the checks
            // above.
            boolean hasRoleRight = operatorRoleRights.getGrantValue(flagField.fieldName);
            flagCheck.setEnabled(flagCheck.isEnabled() && hasRoleRight);
            boolean isNfcRegAutoCheckBox = flagField.fieldName.equals(NFC_REG_AUTO_FLAG_NAME);
            // The explanatory tooltip appears only while this flag is disabled and is removed when
            // it is enabled.
            if (isNfcRegAutoCheckBox) {
                String toolTip = flagCheck.isEnabled() ? null : Common.getStr(NFC_REG_AUTO_TOOLTIP_LOCALE_KEY);
                flagCheck.setToolTipText(toolTip);
            }
        }

        // The Administrator profile is shown read-only to other operators; only the copy-rights
        // button stays usable.
        if (profile != null && profile.getLogin().equals("Administrator") && !isSelectedActive) {
            Common.enableComponentsWithExclusions(this, false, Set.of(copyUserEntityRightsButton));
        }

    }

    // * * * *
    // * Events for the corresponding buttons
    // *
    private void onChangePassClick() {
        // The password dialog gets its own button audit point under this sub-tab.
        AuditPoint passAuditPoint = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_CHANGE_PASS, auditPoint);
        ChangePassFrameV2.execute(passAuditPoint, MainWindow.get(), personalItemId);
    }

    // RightTemplate
    private void onChaAccessableRightTemplatesClick() {
        // Choices are limited to active roles in the cache; bindings to roles outside it are not
        // shown as selected.
        Map<Integer, RoleItem> allRoles;
        allRoles = rolesCache
                .values()
                .stream()
                .filter(template -> template.getStatus().equals(RoleItem.Status.ACTIVE))
                .collect(Collectors.toMap(RoleItem::getId, Function.identity()));

        List<RoleItem> selectedRoles = entityRights.getRoles().stream()
                .filter(allRoles::containsKey)
                .map(allRoles::get)
                .toList();

        // The chooser returns the picked roles; only their ids are compared and stored.
        Set<Integer> set = ObjectsChooser.execute(allRoles.values(), selectedRoles).stream().map(RoleItem::getId).collect(Collectors.toSet());

        // An unchanged selection returns without touching the bindings or marking the editor
        // modified.
        if (set.equals(selectedRoles.stream().map(RoleItem::getId).collect(Collectors.toSet()))) {
            return;
        }

        // Builds a full binding set: FULL for each chosen role, NO for each other active role. For
        // example, with active roles 1, 2 and 3 and a choice of 1 and 3, the set is 1 FULL, 3
        // FULL, 2 NO.
        Set<UserRightTemplates> result = allRoles
                .values()
                .stream()
                .filter(template -> set.contains(template.getId()))
                .map(template -> new UserRightTemplates(entityRights.getProfileId(), template.getId(), BoolAccessType.FULL))
                .collect(Collectors.toSet());

        allRoles
                .values()
                .stream()
                .filter(template -> !set.contains(template.getId()))
                .forEach(template -> result.add(new UserRightTemplates(entityRights.getProfileId(), template.getId(), BoolAccessType.NO)));

        entityRights.setRoles(result);
        notifyChangeListeners();
    }

    // Deps
    private void onChaAccessableDepsClick() {
        // Shows the personal tree with the same filter as the binding rebuild, each department
        // showing its current access level.
        PersonalDataFiltered dataHolder = new PersonalDataFiltered();
        PersonalDataFilter filter = new PersonalChooserDialogWithCheckboxes.PersonalFilter(
                false,
                true,
                true,
                true,
                null,
                null
        );
        dataHolder.setFilter(filter);
        TreeBuilder<PersonalDataItem> treeBuilder = new UserAccessibleTreeBuilder<>(dataHolder.getTreeBuilder());
        StateModel<PersonalDataItem, EntityAccessType> stateModel = new UserEntityAccessStateModel<>(
                item -> entityRights.getDepartmentAccess(item.getDepId())
        );
        // Employee nodes are not catalogs; only department nodes act as catalogs in the view.
        StateView<PersonalDataItem, EntityAccessType> stateView = new AbstractCatalogStateView<>(pdi -> !pdi.isEmp());
        // Works on a copy of the profile's creation limits; in multiple mode the map starts empty.
        HashMap<Integer, Integer> limitsDepMap = profile != null ? new HashMap<>(profile.getLimitsDepMap()) : new HashMap<>();
        Optional<Map<PersonalDataItem, EntityAccessType>> map = StatefulTreeChooserWithDepLimitations.execute(
                Common.getStr("UserTab.setAccessableDeps.Title"),
                treeBuilder,
                stateModel,
                stateView,
                false,
                limitsDepMap
        );
        // An empty result means the dialog was cancelled and nothing changes. Otherwise each
        // department binding takes its limit from limitsDepMap after the dialog returns.
        map.ifPresent(newAccess -> {
            Set<ReportUserDep> bindings = newAccess.entrySet()
                    .stream()
                    .map(entry -> new ReportUserDep(entityRights.getProfileId(), entry.getKey().getDepId(), entry.getValue(), limitsDepMap.get(entry.getKey().getDepId())))
                    .collect(Collectors.toSet());
            entityRights.setDepartments(bindings);
            notifyChangeListeners();
        });
    }

    private void onAccessableRulesClick() {
        // Catalog nodes read rule-department access and other nodes read rule access, so both
        // levels appear in one tree.
        TreeBuilder<AccessRuleOverviewEntity> treeBuilder = new UserAccessibleTreeBuilder<>(rulesCache.getTreeBuilder());
        StateModel<AccessRuleOverviewEntity, EntityAccessType> stateModel = new UserEntityAccessStateModel<>(
                item -> item.isCatalog() ? entityRights.getRuleDepsAccess(item.getId()) : entityRights.getRulesAccess(item.getId())
        );
        StateView<AccessRuleOverviewEntity, EntityAccessType> stateView = new AbstractCatalogStateView<>(AccessRuleOverviewEntity::isCatalog);

        Optional<Map<AccessRuleOverviewEntity, EntityAccessType>> map = StatefulTreeChooser.execute(
                Common.getStr("UserTab.setAccessableRules.Title"),
                treeBuilder,
                stateModel,
                stateView,
                false
        );

        // The result is split by node kind, and both binding sets are replaced.
        map.ifPresent(stateHidMap -> {
            Set<UserRuleDeps> userRuleDeps = new HashSet<>();
            Set<UserRules> userRules = new HashSet<>();

            stateHidMap.forEach((entity, state) -> {
                if (entity.isCatalog()) {
                    UserRuleDeps binding = new UserRuleDeps(entityRights.getProfileId(), entity.getId(), state);
                    userRuleDeps.add(binding);
                } else {
                    UserRules binding = new UserRules(entityRights.getProfileId(), entity.getId(), state);
                    userRules.add(binding);
                }
            });

            entityRights.setRuleDeps(userRuleDeps);
            entityRights.setRules(userRules);
            notifyChangeListeners();

        });
    }

    private void onRestrictAccessToEcosObjectsClick() {
        // ECOS catalogs read device access and other nodes read object access; the result replaces
        // both binding sets.
        TreeBuilder<EcosDeviceEquipmentOverviewEntity> treeBuilder = new UserAccessibleTreeBuilder<>(ecosCache.getTreeBuilder());
        StateModel<EcosDeviceEquipmentOverviewEntity, EcosCatalogAccess> stateModel = new EcosObjectStateModel(
                item -> item.isCatalog() ? entityRights.getEcosDeviceAccess(item.getId()) : entityRights.getEcosObjectAccess(item.getId())
        );
        StateView<EcosDeviceEquipmentOverviewEntity, EcosCatalogAccess> stateView = new EcosCatalogStateView<>(EcosDeviceEquipmentOverviewEntity::isCatalog);

        Optional<Map<EcosDeviceEquipmentOverviewEntity, EcosCatalogAccess>> map = StatefulTreeChooser.execute(
                Common.getStr("OperatorRightsEditTab.RestrictAccessToEcosObjects.Title"),
                treeBuilder,
                stateModel,
                stateView,
                true
        );

        map.ifPresent(stateHidMap -> {
            Set<UserEcosDevices> userEcosObjectsDeps = new HashSet<>();
            Set<UserEcosObjects> userEcosObjects = new HashSet<>();

            stateHidMap.forEach((entity, state) -> {
                if (entity.isCatalog()) {
                    UserEcosDevices binding = new UserEcosDevices(entityRights.getProfileId(), entity.getId(), state);
                    userEcosObjectsDeps.add(binding);
                } else {
                    UserEcosObjects binding = new UserEcosObjects(entityRights.getProfileId(), entity.getId(), state);
                    userEcosObjects.add(binding);
                }
            });

            entityRights.setEcosDevices(userEcosObjectsDeps);
            entityRights.setEcosObjects(userEcosObjects);
            notifyChangeListeners();

        });
    }

    // Ap
    private void onAccessableApButtonClick() {
        // Device tree visible to the active operator, showing each device's current access.
        TreeBuilder<HwDataItem> treeBuilder = new UserAccessibleTreeBuilder<>(hwCache.getTreeBuilder());
        StateModel<HwDataItem, EntityAccessType> stateModel = new UserEntityAccessStateModel<>(
                item -> entityRights.getDeviceAccess(item.getId())
        );
        StateView<HwDataItem, EntityAccessType> stateView = new HwDataItemAccessStateView();
        Optional<Map<HwDataItem, EntityAccessType>> map = StatefulTreeChooser.execute(Common.getStr("UserTab.chaAp.title"), treeBuilder, stateModel, stateView);
        // The chosen access map replaces the device bindings entirely.
        map.ifPresent(newAccess -> {
            Set<DevBindUser> bindings = newAccess.entrySet()
                    .stream()
                    .map(entry -> new DevBindUser(entityRights.getProfileId(), entry.getKey().getId(), entry.getValue()))
                    .collect(Collectors.toSet());
            entityRights.setDevices(bindings);
            notifyChangeListeners();
        });
    }

    private void onAccessibleFloorsButtonClick() {
        // The same plan tree as the binding rebuild, with current floor access per node.
        TreeBuilder<PlanFloor> treeBuilder = new UserAccessibleTreeBuilder<>(new FilterableTreeBuilder<>(plansCache.getTreeBuilder(), PlanFloor::isCatalog));
        StateModel<PlanFloor, EntityAccessType> stateModel = new UserEntityAccessStateModel<>(
                item -> entityRights.getPlanFloorAccess(item.getId())
        );
        StateView<PlanFloor, EntityAccessType> stateView = new AbstractCatalogStateView<>(PlanFloor::isCatalog);
        Optional<Map<PlanFloor, EntityAccessType>> map = StatefulTreeChooser.execute(Common.getStr("Common.Select"), treeBuilder, stateModel, stateView);
        map.ifPresent(newAccess -> {
            Set<PlanFloorBindUser> bindings = newAccess.entrySet()
                    .stream()
                    .map(entry -> new PlanFloorBindUser(entityRights.getProfileId(), entry.getKey().getId(), entry.getValue()))
                    .collect(Collectors.toSet());
            entityRights.setPlanFloors(bindings);
            notifyChangeListeners();
        });
    }

    private void onAccessibleReportsButtonClick() {
        // Reports keyed by id, limited to those the active operator can access.
        Map<Integer, ReportTypes.Item> allReports = ReportTypes.get()
                .getAccessibleReports()
                .stream()
                .collect(Collectors.toMap(ReportTypes.Item::getId, Function.identity()));

        List<ReportTypes.Item> selectedReports = entityRights.getReports().stream()
                .filter(allReports::containsKey)
                .map(allReports::get)
                .toList();

        // Compared as id sets; an unchanged choice returns without changes.
        HashSet<Integer> set = ObjectsChooser.execute(allReports.values(), selectedReports)
                .stream()
                .map(ReportTypes.Item::getId)
                .collect(Collectors.toCollection(HashSet::new));

        if (set.equals(selectedReports.stream().map(ReportTypes.Item::getId).collect(Collectors.toSet()))) {
            return;
        }

        // Same FULL/NO pattern as the role templates: chosen reports get FULL, all other
        // accessible reports get NO.
        Set<RepBindUser> result = allReports
                .values()
                .stream()
                .filter(report -> set.contains(report.getId()))
                .map(report -> new RepBindUser(entityRights.getProfileId(), report.getId(), BoolAccessType.FULL))
                .collect(Collectors.toSet());

        allReports
                .values()
                .stream()
                .filter(report -> !set.contains(report.getId()))
                .forEach(report -> result.add(new RepBindUser(entityRights.getProfileId(), report.getId(), BoolAccessType.NO)));

        entityRights.setReports(result);
        // The summary is refreshed right away, before the next updateControlsState pass.
        printSelectedReports(entityRights.getReports());
        notifyChangeListeners();
    }

    // * * * *
    // * chose and print selected reports
    private void printSelectedReports(HashSet<Integer> reportsIdSet) {

        // Names are listed in report type order, not set order. For example, with ids for "Daily"
        // and "Monthly" selected, the text is "Daily, Monthly, ", and the trailing ", " is cut off
        // below.
        StringBuilder sReports = new StringBuilder();
        // compose reports line in report types order
        for (int i = 0; i < ReportTypes.get().getCount(); i++) {
            for (int reportId : reportsIdSet) {
                if (ReportTypes.get().getItem(i).getId() == reportId) {
                    sReports.append(ReportTypes.get().getNameById(reportId)).append(", ");
                    break;
                }
            }
        }

        // if report set not empty, remove last comma
        if (!sReports.isEmpty()) {
            // The tooltip keeps the full list because it is set before truncation; the caret is
            // moved to the start.
            reportsLabel.setText(sReports.substring(0, sReports.length() - 2));
            reportsLabel.setToolTipText(reportsLabel.getText());
            reportsLabel.setCaretPosition(0);

            // Text longer than 20 characters is cut to its first 20 characters plus "...".
            if (reportsLabel.getText().length() > 20) {
                reportsLabel.setText(reportsLabel.getText().substring(0, 20) + "...");
            }
        } else {
            // printing "no" if the report set is empty
            reportsLabel.setText(Common.getStr("common.no"));
            // An empty selection shows the localized "no" text without a tooltip.
            reportsLabel.setToolTipText(null);
        }
    } // printSelectedReports

    private void onChaMonViewClick() {
        // Uses the cache map directly; offered views are those loaded by updateCache.
        Map<Integer, MonView> allViews = monViewCache;

        List<MonView> selectedViews = entityRights.getMonViews().stream()
                .filter(allViews::containsKey)
                .map(allViews::get)
                .toList();

        HashSet<Integer> set = ObjectsChooser.execute(allViews.values(), selectedViews)
                .stream()
                .map(MonView::getId)
                .collect(Collectors.toCollection(HashSet::new));

        if (set.equals(selectedViews.stream().map(MonView::getId).collect(Collectors.toSet()))) {
            return;
        }

        Set<MonUsers> result = allViews
                .values()
                .stream()
                .filter(report -> set.contains(report.getId()))
                .map(report -> new MonUsers(entityRights.getProfileId(), report.getId(), BoolAccessType.FULL))
                .collect(Collectors.toSet());

        allViews
                .values()
                .stream()
                .filter(report -> !set.contains(report.getId()))
                .forEach(report -> result.add(new MonUsers(entityRights.getProfileId(), report.getId(), BoolAccessType.NO)));

        entityRights.setMonViews(result);
        // The states are refreshed after the bindings are replaced, then the editor is marked
        // modified.
        updateControlsState();
        notifyChangeListeners();

    } // onChaMonViewClick

    // * * * *
    // * Misc
    // * generate a new unique login for this operator
    // *
    private void genLogin() {
        // The repository generates a new login for the current employee id.
        loginField.setText(RepositoryProvider.getInstance().getRepository(PersonalRepo.class).genNewLogin(personalItemId));
    }

    // * * * *
    // * fill almRestrictionField with the names of the alarm lines from almSet
    // * unknown ids are shown as "??? (id=xxx)"
    // *
    private void updateAlmRestrictionField() {
        // Nothing to fill when the alarm row was not built.
        if (almRestrictionField == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        if (almSet != null) {
            for (Integer almId : almSet) {
                Alarm assetAlm = Database.getAlarmDataHolder().getById(almId);
                // Only alarm lines and ids missing from the holder are listed; alarm groups in the
                // set are skipped.
                if (assetAlm == null || assetAlm.isLine()) {
                    if (!sb.isEmpty()) {
                        sb.append(", ");
                    }

                    if (assetAlm != null) {
                        sb.append(assetAlm.getName());
                    } else {
                        // An id missing from the holder still appears, as in "??? (id=42)" for id
                        // 42.
                        sb.append(String.format("??? (id=%d)", almId));
                    }
                }
            }
        }

        // An empty list shows the localized "no" text in brackets.
        if (sb.isEmpty()) {
            sb.append(Common.getStr("common.noInBrackets"));
        }

        almRestrictionField.setText(sb.toString());
    }

    // * * * *
    // * Event for ChAlm button
    // * sets almSet if the chosen set differs from the current one
    private void onAccessableAlmButtonClick() {
        // The chooser gets a copy; comparing the copy afterwards means almSet changes, and the
        // editor is marked, only when the choice differs.
        HashSet<Integer> tmpAlm = (almSet == null) ? new HashSet<>() : new HashSet<>(almSet);
        AlarmChooserFrame.execute(MainWindow.get(), Common.getStr("UserTab.chaAlm.Title"), tmpAlm);
        if (!tmpAlm.equals(almSet)) {
            almSet = tmpAlm;
            updateAlmRestrictionField();
            notifyChangeListeners();
        }
    }

    // * * * *
    // * Event for AccessableAlarmGroups button
    private void onAccessableAlmGroupButtonClick() {

        // Tree of non-line alarm nodes, each showing its current group access.
        TreeBuilder<Alarm> treeBuilder = new UserAccessibleTreeBuilder<>(new FilterableTreeBuilder<>(alarmCache.getTreeBuilder(), alarm -> !alarm.isLine()));
        StateModel<Alarm, EntityAccessType> stateModel = new UserEntityAccessStateModel<>(
                item -> entityRights.getAlmGroupAccess(item.getId())
        );
        StateView<Alarm, EntityAccessType> stateView = new AbstractCatalogStateView<>(alarm -> !alarm.isLine());

        Optional<Map<Alarm, EntityAccessType>> map = StatefulTreeChooser.execute(
                Common.getStr("UserTab.setAccessableAlmGroups.Title"),
                treeBuilder,
                stateModel,
                stateView
        );

        map.ifPresent(newAccess -> {
            Set<AlmGroupBindUser> bindings = newAccess.entrySet()
                    .stream()
                    .map(entry -> new AlmGroupBindUser(entityRights.getProfileId(), entry.getKey().getId(), entry.getValue()))
                    .collect(Collectors.toSet());
            entityRights.setAlmGroups(bindings);
            notifyChangeListeners();
        });

    }

    // * * * *
    // * Generate data model for right template combo box
    //
    private DefaultComboBoxModel<RoleItemComboValue> getRoleComboModel() {

        // Entries are built from active accessible roles. The selected entry is then added in case
        // it is not among them, such as an archived role or the superuser.
        boolean isMult = profile == null;

        List<RoleItemComboValue> accessibleRoles = getAccessibleRoles().stream()
                .filter(roleItem -> roleItem.getStatus().equals(RoleItem.Status.ACTIVE))
                .map(RoleItemComboValue::new)
                .toList();
        // The TreeSet orders entries by RoleItemComboValue.compareTo and drops entries that
        // compare as equal.
        TreeSet<RoleItemComboValue> items = new TreeSet<>(accessibleRoles);

        RoleItemComboValue selectedItem;
        if (isMult) {
            // Multiple mode selects the "do not change" entry.
            selectedItem = new RoleItemComboValue(null);
        } else if (profile.getLogin().equals("Administrator")) {
            // The Administrator login is always shown with the superuser role.
            selectedItem = new RoleItemComboValue(RolesUtils.getSuperuser());
        } else {
            RoleItem selectedRole = profile.getRole();
            // An archived role's name gets a localized suffix before it is shown.
            if (selectedRole.getStatus().equals(RoleItem.Status.ARCHIVED)) {
                selectedRole.setName(selectedRole.getName() + Common.getStr("UserTab.archivedRole"));
            }

            selectedItem = new RoleItemComboValue(selectedRole);
        }

        // Adding the selected entry ensures the combo box can show it even if it is not in the
        // list.
        items.add(selectedItem);

        DefaultComboBoxModel<RoleItemComboValue> model = new DefaultComboBoxModel<>();
        model.addAll(items);
        model.setSelectedItem(selectedItem);

        return model;
    }

    // * * * *
    // * Roles accessible to the operator, plus the individual and default roles
    //
    private List<RoleItem> getAccessibleRoles() {
        // A restricted operator gets only his permitted templates; others get the common roles.
        try {
            RolesRepository repository = RepositoryProvider.getInstance().getRepository(RolesRepository.class);

            List<RoleItem> roleItems;
            if (operatorRights.isRightTemplatesRestriction()) {
                roleItems = repository.getById(operatorRights.getAccessableRightTemplatesSet());
            } else {
                roleItems = repository.getCommonRoles();
            }

            // The loaded profile's individual role is offered too, so it stays selectable.
            if (profile != null) {
                RoleItem individualRole = profile.getIndividualRole();
                if (individualRole != null) {
                    roleItems.add(individualRole);
                }
            }

            // The default role is always appended.
            roleItems.add(RolesUtils.getDefaultRole());

            return roleItems;

        } catch (SQLException ex) {
            // A database error shows a dialog and yields an empty list.
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
        }

        return new ArrayList<>();
    }

    private void onCopyUserEntityRightsClicked(ActionEvent event) {

        // The dialog title includes the source user's login; this needs a loaded profile, which is
        // why the button is disabled in multiple mode.
        UserEntityRightsCopyDialog dialog = new UserEntityRightsCopyDialog(
                SwingUtilities.getWindowAncestor(this),
                Common.getStr("UserEntityRightsCopyDialog.Title", profile.getLogin())
        );

        // One users source is shared by the service and the presenter.
        UserEntityRightsUsersDataSource usersDataSource = new UserEntityRightsUsersDataSource();

        // The copy operation has its own button audit point under this sub-tab.
        AuditPoint copyAuditPoint = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_COPY_USER_ENTITY_RIGHTS, auditPoint);

        UserEntityRightsService service = UserEntityRightsService.builder()
                .rightsDataSource(userEntityRightsDataSource)
                .personalDataSource(UserEntityRightsCopyAdapters.personalDataSource(Database.getPersonalDataHolder()))
                .usersDataSource(usersDataSource)
                .reportsDataSource(UserEntityRightsCopyAdapters.reportTypesDataSource(ReportTypes.get()))
                .rolesDataSource(UserEntityRightsCopyAdapters.roleItemDataSource(rolesCache))
                .monViewDataSource(UserEntityRightsCopyAdapters.monViewDataSource(monViewCache))
                .ecosObjectDataSource(UserEntityRightsCopyAdapters.ecosObjectDataSource(ecosCache))
                .ecosDeviceDataSource(UserEntityRightsCopyAdapters.ecosDeviceDataSource(ecosCache))
                .personalTreeDataSource(UserEntityRightsCopyAdapters.personalTreeDataSource(Database.getPersonalDataHolder()))
                .devicesDataSource(UserEntityRightsCopyAdapters.hwTreeDataSource(hwCache))
                .rulesDataSource(UserEntityRightsCopyAdapters.ruleTreeDataSource(rulesCache))
                .alarmGroupsDataSource(UserEntityRightsCopyAdapters.alarmTreeDataSource(alarmCache))
                .planFloorsDataSource(UserEntityRightsCopyAdapters.planTreeDataSource(plansCache))
                .auditPoint(copyAuditPoint)
                .build();

        // The current profile is the copy source and the active operator is the root user; the
        // presenter is initialized before the dialog is shown.
        UserEntityRightsCopyPresenter.builder()
                .usersDataSource(usersDataSource)
                .sourceUserId(profile.getId())
                .rootUserId(ActiveUser.getId())
                .view(dialog)
                .copyService(service)

                .personalDataSource(UserEntityRightsCopyAdapters.personalTreeDataSource(Database.getPersonalDataHolder()))
                .reportsDataSource(UserEntityRightsCopyAdapters.reportTypesDataSource(ReportTypes.get()))
                .rolesDataSource(UserEntityRightsCopyAdapters.roleItemDataSource(rolesCache))
                .monViewDataSource(UserEntityRightsCopyAdapters.monViewDataSource(monViewCache))

                .devicesDataSource(UserEntityRightsCopyAdapters.hwTreeDataSource(hwCache))
                .rulesDataSource(UserEntityRightsCopyAdapters.ruleTreeDataSource(rulesCache))

                .alarmGroupsDataSource(UserEntityRightsCopyAdapters.alarmTreeDataSource(alarmCache))
                .ecosDataSource(UserEntityRightsCopyAdapters.ecosTreeDataSource(ecosCache))
                .planFloorsDataSource(UserEntityRightsCopyAdapters.planTreeDataSource(plansCache))

                .build().init();

        dialog.setVisible(true);

    }

    private JSONObject getJsonFromControls() {
        JSONObject result = new JSONObject();
        try {
            if (loginField.getText() != null && !loginField.getText().trim().isEmpty()) {
                result.put("USER_LOGIN", loginField.getText().trim());
            }
            if (userOauthIdField.getText() != null) {
                result.put("USER_OAUTH_ID", userOauthIdField.getText().trim());
            }

            if (passwordForExitCheck.isSelected()) {
                result.put("passwordForExit", String.valueOf(passwordForExitField.getPassword()));
            }

            result.put("monViewAccessRules", monViewAccessRulesComboBox.getSelectedItem() != null ? ((Profile.MonViewAccessRules) monViewAccessRulesComboBox.getSelectedItem()).name() : Profile.MonViewAccessRules.FULL_ACCESS.name());

            result.put("role", rightTemplateJComboBox.getSelectedItem());

            for (Profile.FlagField field : itemFlagFields) {
                result.put(field.fieldName, itemFlagFieldToCheck.get(field).isSelected());
            }
        } catch (JSONException e) {
            Common.logException(e);
        }
        return result;
    }

    void setJsonToControls(JSONObject object) {

        try {

            // Only the presence of each key is used to set the check boxes, not its value. For
            // example, {"passwordForExit":"x"} selects the exit password check and fills in "x",
            // while an absent "apRestriction" clears that check.
            isBlockUiUpdate = true;
            apRestrictionCheck.setSelected(object.has("apRestriction"));
            passwordForExitCheck.setSelected(object.has("passwordForExit"));
            passwordForExitField.setText(object.has("passwordForExit") ? object.getString("passwordForExit") : "");

            if (object.has("monViewAccessRules")) {
                // An unknown rule name makes valueOf throw IllegalArgumentException, which the
                // JSONException handler does not catch; the finally block still lifts the block.
                updateMonViewAccessRulesComboBoxModel(false, Profile.MonViewAccessRules.valueOf(object.getString("monViewAccessRules")));
            }

            for (Profile.FlagField field : itemFlagFields) {
                itemFlagFieldToCheck.get(field).setSelected(object.has(field.fieldName));
            }

        } catch (JSONException e) {
            Common.logException(e);
        } finally {
            // Always unblocks and then refreshes the states, even when parsing fails.
            isBlockUiUpdate = false;
            updateControlsState();
        }
    }

    private void parseJSONArray(JSONObject object, String arrayName, JCheckBox checkBox, HashSet<Integer> collections) throws JSONException {

        checkBox.setSelected(object.has(arrayName));

        if (!object.has(arrayName)) {
            return;
        }

        JSONArray array = object.getJSONArray(arrayName);
        for (int i = 0; i < array.length(); i++) {
            collections.add(array.getInt(i));
        }
    }

    private boolean jsonProfilesEquals(JSONObject first, JSONObject second) {

        if (!oldEnabledState.equals(enabledCheckT.isSelected())) {
            return false;
        }

        try {
            if (first.has("USER_LOGIN") && second.has("USER_LOGIN") && !first.get("USER_LOGIN").equals(second.get("USER_LOGIN"))) {
                return false;
            }

            if (first.has("USER_OAUTH_ID") && second.has("USER_OAUTH_ID") && !first.get("USER_OAUTH_ID").equals(second.get("USER_OAUTH_ID"))) {
                return false;
            }

            if (first.has("rightTemplatesRestriction") != second.has("rightTemplatesRestriction")) {
                return false;
            }

            if (first.has("apRestriction") != second.has("apRestriction")) {
                return false;
            }

            if (first.has("apRestriction") && second.has("apRestriction")) {
                JSONArray arrayFirst = first.getJSONArray("apRestriction");
                JSONArray arraySecond = second.getJSONArray("apRestriction");

                if (arrayFirst.length() != arraySecond.length()) {
                    return false;
                }

                for (int i = 0; i < arrayFirst.length(); i++) {
                    if (arrayFirst.getInt(i) != arraySecond.getInt(i)) {
                        return false;
                    }
                }
            }

            if (!checkForEqualsJSONArray(first, second, "rightTemplatesRestriction")
                    || !checkForEqualsJSONArray(first, second, "accessableDep")
                    || !checkForEqualsJSONArray(first, second, "rulesRestriction")
                    || !checkForEqualsJSONArray(first, second, "rulesEditRestriction")
                    || !checkForEqualsJSONArray(first, second, "ruleDepsRestriction")
                    || !checkForEqualsJSONArray(first, second, "ruleDepsEditableRestriction")) {
                return false;
            }

            if (first.has("passwordForExit") != second.has("passwordForExit")) {
                return false;
            }

            if (first.has("passwordForExit") && second.has("passwordForExit")
                    && !first.getString("passwordForExit").equals(second.getString("passwordForExit"))) {
                return false;
            }

            if (first.has("monViewAccessRules") != second.has("monViewAccessRules")) {
                return false;
            }

            if (first.has("monViewAccessRules") && second.has("monViewAccessRules")) {

                if (!first.getString("monViewAccessRules").equals(second.getString("monViewAccessRules"))) {
                    return false;
                }

                JSONArray arrayFirst = first.getJSONArray("monViewAccessRulesSet");
                JSONArray arraySecond = second.getJSONArray("monViewAccessRulesSet");

                if (arrayFirst.length() != arraySecond.length()) {
                    return false;
                }

                for (int i = 0; i < arrayFirst.length(); i++) {
                    if (arrayFirst.getInt(i) != arraySecond.getInt(i)) {
                        return false;
                    }
                }
            }

            if (!checkForEqualsJSONArray(first, second, "planFloors")
                    || !checkForEqualsJSONArray(first, second, "reports")) {
                return false;
            }

            if (first.has("role") && second.has("role") && !first.getString("role").equals(second.getString("role"))) {
                return false;
            }

        } catch (JSONException e) {
            Common.logException(e);
            return false;
        }
        return true;

    }

    private boolean checkForEqualsJSONArray(JSONObject first, JSONObject second, String arrayName) throws JSONException {

        if (first.has(arrayName) != second.has(arrayName)) {
            return false;
        }

        if (!first.has(arrayName)) {
            return true;
        }

        JSONArray arrayFirst = first.getJSONArray(arrayName);
        JSONArray arraySecond = second.getJSONArray(arrayName);

        if (arrayFirst.length() != arraySecond.length()) {
            return false;
        }

        for (int i = 0; i < arrayFirst.length(); i++) {
            if (arrayFirst.getInt(i) != arraySecond.getInt(i)) {
                return false;
            }
        }

        return true;
    }

    // * * * *
    // * is Modified
    public boolean isModified() {
        // True after any user edit since the last load, setMult or setModified(false).
        return isModified;
    }

    /**
     * Empty when nothing is selected or when the "do not change" entry is selected.
     */
    private Optional<RoleItem> getCurrentSelectedRole() {
        return Optional.ofNullable(rightTemplateJComboBox.getSelectedItem())
                .map(RoleItemComboValue.class::cast)
                .flatMap(item -> Optional.ofNullable(item.item));
    }

    @Override
    protected boolean canEditGlobalPersonalDataItem() {
        // This editor always allows editing of global personal data items.
        return true;
    }

    /**
     * The offered rules are those no stronger than the active operator's own rule. For example,
     * with a user strength of 2, rules of strength 0 to 2 appear. The "do not change" rule appears
     * only in multiple mode.
     */
    private void updateMonViewAccessRulesComboBoxModel(boolean isMultiple, Profile.MonViewAccessRules selectedItem) {

        int currentUserStrength = ActiveUser.getUser().getMonViewAccessRules().getStrength();
        List<Profile.MonViewAccessRules> monViewAccessRulesList = Arrays.stream(Profile.MonViewAccessRules.values())
                .filter(rule -> {
                    if (rule == Profile.MonViewAccessRules.NOT_CHANGE) {
                        return isMultiple;
                    }
                    if (rule.getStrength() <= currentUserStrength) {
                        return true;
                    }
                    // A stronger rule stays in the list only when it is the selected one, so a
                    // profile's existing rule can still be displayed.
                    return rule.equals(selectedItem);
                })
                .toList();
        monViewAccessRulesComboBox.setModel(new DefaultComboBoxModel(monViewAccessRulesList.toArray()));
        // Selecting the item fires the combo box's action listener, which refreshes the states and
        // calls notifyChangeListeners.
        monViewAccessRulesComboBox.setSelectedItem(selectedItem);
    }
}
