/*
 * Holds one operator's permissions: login data, boolean right flags, and per-entity access
 * restrictions for devices, departments, rules, alarm groups, plan floors, ECOS objects, roles,
 * monitoring views and reports. The numbered constructor fills it from the PERSONAL row, the
 * user's role and the entity-rights repository. The no-argument constructor builds an unrestricted
 * profile. Most can-see and can-edit checks follow one pattern: with the restriction off the
 * answer is yes, otherwise the stored access type (READ or FULL) decides. The static flagFields
 * list, built from FlagField and PredicateFlagField, describes the right flags, their parent flags
 * and the licence, configuration and global conditions under which each is displayed.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.Ecos.EcosCatalogAccess;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRuleCatalog;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.db.orm.entities.EcosDeviceOverview;
import com.zennenia.tc.db.orm.entities.EcosEquipmentOverview;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RolesRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserEntityRightsRepository;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwSetTools;
import com.zennenia.tc.misc.faces2.MiscFacesDemo2Tab;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.param.operatorrights.RolesUtils;
import com.zennenia.tc.param.operatorrights.bindings.DevBindUser;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.PlanFloorBindUser;
import com.zennenia.tc.param.operatorrights.bindings.ReportUserDep;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosDevices;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosObjects;
import com.zennenia.tc.param.operatorrights.bindings.UserRules;
import com.zennenia.tc.param.operatorrights.entityrights.UserEntityRights;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DbCommonRequests;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import static com.zennenia.tc.modules.fw.LicenceField.API_OIF;
import static com.zennenia.tc.modules.fw.LicenceField.API_REST;
import static com.zennenia.tc.modules.fw.LicenceField.MODULE_ACTIVE_DIRECTORY;
import static com.zennenia.tc.modules.fw.LicenceField.MODULE_AUTOPARK;
import static com.zennenia.tc.modules.fw.LicenceField.MODULE_EVENT;
import static com.zennenia.tc.modules.fw.LicenceField.MODULE_GUEST;
import static com.zennenia.tc.modules.fw.LicenceField.MODULE_NFC_TERMINAL_ONLINE;
import static com.zennenia.tc.modules.fw.LicenceField.MODULE_NOTIFICATIONS;
import static com.zennenia.tc.modules.fw.LicenceField.MODULE_PARKING;
import static com.zennenia.tc.modules.fw.LicenceField.MODULE_PAY;
import static com.zennenia.tc.modules.fw.LicenceField.MODULE_SCHOOL;
import static com.zennenia.tc.modules.fw.LicenceField.MODULE_WORKTIME;

public class Profile {

  /**
   * Access level for monitoring views, stored in UserEntityRights. Each constant carries editable
   * and restricted flags and a strength ranking: FULL_ACCESS 2 > RO_ACCESS 1 > RESTRICTED_ACCESS
   * 0. NOT_CHANGE sits at Integer.MIN_VALUE, so it ranks below all three in any comparison of
   * strengths.
   */
  public enum MonViewAccessRules {
    FULL_ACCESS(true, false, 2),
    RO_ACCESS(false, false, 1),
    RESTRICTED_ACCESS(false, true, 0),
    NOT_CHANGE(false, false, Integer.MIN_VALUE)
    ;


    private boolean editable;
    private boolean restricted;
    private final int strength;

    MonViewAccessRules(boolean editable, boolean restricted, int strength) {
      this.editable = editable;
      this.restricted = restricted;
      this.strength = strength;
    }

    public boolean isEditable() {
      return editable;
    }

    public boolean isRestricted() {
      return restricted;
    }

    public int getStrength() {
      return strength;
    }

    /**
     * The display text is a localized string looked up by "MonViewAccessRules." plus the constant
     * name, e.g. "MonViewAccessRules.RO_ACCESS".
     */
    @Override
    public String toString() {
      return Common.getStr("MonViewAccessRules." + name());
    }
  }

  /**
   * Describes one right flag for display: its key, the flags it depends on, the licence modules, a
   * Configuration switch and a Globals switch, all of which must permit it. Fields are public and
   * mutable. The static list below builds the tree by passing the current parent to each child.
   */
  public static class FlagField {
    public String fieldName;
    public FlagField[] dependOnFields = null;
    public List<LicenceField> modules = null;
    public String confBoolFlag;
    public String globalsBoolFlag;
    public boolean toBeShown = true;

    /**
     * Takes zero or one parent and zero or one module. A null for either leaves the array or list
     * null, which isToBeShown treats as no condition.
     */
    public FlagField(String _fieldName, FlagField parent, LicenceField module) {
      fieldName = _fieldName;
      if (parent != null) dependOnFields = new FlagField[]{parent};
      if (module != null) {
        modules = new ArrayList<>();
        modules.add(module);
      }
    }

    /**
     * Adds a Configuration boolean key. While that key is false, isToBeShown hides the flag and
     * loadFromDb skips it.
     */
    public FlagField(String _fieldName, FlagField parent, LicenceField module, String _confBoolFlag) {
      fieldName = _fieldName;
      confBoolFlag = _confBoolFlag;
      if (parent != null) dependOnFields = new FlagField[]{parent};
      if (module != null) {
        modules = new ArrayList<>();
        modules.add(module);
      }
    }

    /**
     * Adds a Globals key. The flag is hidden, and not loaded, unless that global is greater than
     * zero.
     */
    public FlagField(String _fieldName, FlagField parent, LicenceField module, String _confBoolFlag, String _globalsBoolFlag) {
      this(_fieldName, parent, module, _confBoolFlag);
      this.globalsBoolFlag = _globalsBoolFlag;
    }

    /**
     * Fixed visibility with no module. The boolean is taken once, at construction, and isToBeShown
     * returns it only if no earlier check has hidden the flag.
     */
    public FlagField(String _fieldName, FlagField parent, boolean _toBeShown) {
      fieldName = _fieldName;
      toBeShown = _toBeShown;
      if (parent != null) dependOnFields = new FlagField[]{parent};
    }

    /**
     * The label is looked up under the key "Profile.Flag." plus fieldName.
     */
    public String getText() {
      return Common.getStr("Profile.Flag." + fieldName);
    }

    /**
     * Identity is the field name alone. Two FlagFields with the same name but different parents or
     * modules are equal and hash alike, and hashCode and equals must keep agreeing on this.
     */
    @Override
    public int hashCode() {
      return fieldName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof FlagField objImpl)) {
        return false;
      }
      return fieldName.equals(objImpl.fieldName);
    }

    /**
     * Appends a further licence module and returns this for chaining. Modules are alternatives:
     * isToBeShown shows the flag when any one of them is licensed.
     */
    public FlagField addModule(LicenceField module) {
      if (modules == null) {
        modules = new ArrayList<>();
      }
      modules.add(module);
      return this;
    }

    /**
     * Grows the dependency array by one copy per call and keeps the earlier parents in order.
     * Example: USER_T_NFCTERMINAL_REG_AUTO starts with [REG_IN] and after this call holds [REG_IN,
     * REG_OUT].
     */
    public FlagField addDependOnField(FlagField dependOnField) {
      if (dependOnFields == null) {
        dependOnFields = new FlagField[]{dependOnField};
      } else {
        FlagField[]newDepFields = new FlagField[dependOnFields.length + 1];
        System.arraycopy(dependOnFields, 0, newDepFields, 0, dependOnFields.length);
        newDepFields[dependOnFields.length] = dependOnField;
        dependOnFields = newDepFields;
      }
      return this;
    }

    /**
     * The checks run in a fixed order and the first failure hides the flag: feature-group sets
     * against Globals switches, then licence modules, then the Configuration key, then the Globals
     * key, and finally toBeShown. Every value is read on each call, so a switch changed at runtime
     * is seen on the next call.
     */
    public boolean isToBeShown() {
      // The storage flag is hidden only when keyguard and ECOS are both off; either one enabled
      // keeps it.
      if ("USER_T_PERSONAL_STORAGE".equals(fieldName) && Globals.get().getInt("KEYGUARD_ENABLED") == 0 && Globals.get().getInt("ECOS_ENABLED") == 0) {
        return false;
      }
      if(ECOS_FIELDS.contains(fieldName) && Globals.get().getInt("ECOS_ENABLED") == 0) {
        return false;
      }
      if(KEYGUARD_FIELDS.contains(fieldName) && Globals.get().getInt("KEYGUARD_ENABLED") == 0) {
        return false;
      }
      if(MOLOCKERS_FIELDS.contains(fieldName) && Globals.get().getInt("MISC_LOCKERS_ENABLED") == 0) {
        return false;
      }

      // One licensed module is enough. Example: USER_T_PERSONAL_SMS lists NOTIFICATIONS, EVENT and
      // SCHOOL; with only SCHOOL licensed, show becomes true and the check passes. A null list
      // skips this test.
      if (modules != null) {
        boolean show = false;
        for (LicenceField module : modules) {
          if (ModuleManager.get().getBool(module)) {
            show = true;
          }
        }
        if (!show) {
          return false;
        }
      }
      if (confBoolFlag != null && !Configuration.get().getValueBoolean(confBoolFlag)) {
        return false;
      }
      if (globalsBoolFlag != null && Globals.get().getInt(globalsBoolFlag) <= 0) {
        return false;
      }
      return toBeShown;
    }
  }

  /**
   * Names of flags tied to a whole feature group. isToBeShown hides them when the matching Globals
   * switch reads 0.
   */
  private static final Set<String> ECOS_FIELDS = Set.of("USER_T_ECOS", "USER_T_ECOS_ADD_ELEMENT", "USER_T_ECOS_EDIT_ELEMENT", "USER_T_ECOS_DELETE_ELEMENT", "USER_LOCKRESTRICTION");
  private static final Set<String> MOLOCKERS_FIELDS = Set.of("USER_T_MOLOCKERS", "USER_T_UNLOCK_MOLOCKERS", "USER_T_EDIT_MOLOCKERS_SETTINGS");
  private static final Set<String> KEYGUARD_FIELDS = Set.of("USER_T_KEYGUARD", "USER_T_KEYGUARD_EDIT");

  /**
   * Mirrors USER_ENABLED. loadFromDb ANDs every loaded flag with it, so a disabled user has all
   * flags false.
   */
  private boolean isEnabled = false;

  /**
   * Stays -1 until loaded from the database or set.
   */
  private int id = -1;
  private String login;
  private RoleItem role;
  private RoleItem individualRole;
  private String userOauthId;
  private UserEntityRights entityRights;
  /**
   * Bit mask of visible access points, including parent devices. loadFromDb rebuilds it only when
   * device restriction is on, and the on-the-fly add and delete methods keep it in step.
   */
  private ApMask apMask = new ApMask();
  /**
   * Alarm ids bound to the user, read from ALMBINDUSER only when almRestriction is true; otherwise
   * the set stays empty.
   */
  private HashSet<Integer> almSet = new HashSet<>();
  private boolean almRestriction = false;
  /**
   * Maps a flag name to its granted value. Names missing from the map read as false through
   * getFlag.
   */
  private HashMap<String, Boolean> flags = new HashMap<>();
  private boolean isAskPasswordForExit = false;
  private String passwordForExit = "";
  private String password = "";

  /**
   * Shared, class-wide list in display order: iteration sees the flags in the order of the add
   * calls below. As a Vector, each of its single operations is synchronized.
   */
  public static Vector<FlagField> flagFields = new Vector<>();

  static {
    // parent is reassigned to the head of each group. Every child added after it, until the next
    // reassignment, gets it as its single dependency. temp and temp2 hold extra parents for nested
    // flags.
    FlagField parent;

    flagFields.add(parent = new FlagField("USER_ACCESS_CLIENT", null, null));
    flagFields.add(new FlagField("USER_T_CARDLOGIN", parent, null));
    flagFields.add(new FlagField("USER_T_SSPILOGIN", parent, MODULE_ACTIVE_DIRECTORY));
    flagFields.add(new FlagField("USER_CHOWNPASS", null, null));

    flagFields.add(parent = new FlagField("USER_LOCALSETTINGS", null, null));
    flagFields.add(new FlagField("USER_LOCALSETTINGS_EDIT", parent, null));
    flagFields.add(new FlagField("USER_LOCALSETTINGS_ROLES_EDIT", parent, null));

    flagFields.add(parent = new FlagField("USER_CNTLMODULES", null, null));
    flagFields.add(new FlagField("USER_CNTLMODULES_EDIT", parent, null));

    flagFields.add(parent = new FlagField("USER_T_HW", null, null));
    flagFields.add(new FlagField("USER_T_HW_ADD", parent, null));
    flagFields.add(new FlagField("USER_T_HW_DEL", parent, null));
    flagFields.add(new FlagField("USER_T_HW_EDIT", parent, null));
    flagFields.add(new FlagField("USER_T_HW_MODE", parent, null));
    flagFields.add(new FlagField("USER_T_HW_CONFIG", parent, null));
    flagFields.add(new FlagField("USER_T_HW_PARAMS", parent, null));

    flagFields.add(parent = new FlagField("USER_T_PLANS", null, null));
    flagFields.add(new FlagField("USER_T_EDITPLANS", parent, null));

    flagFields.add(parent = new FlagField("USER_T_MON", null, null));
    flagFields.add(new FlagField("USER_T_MON_CNTLAP", parent, null));
    flagFields.add(new FlagField("USER_T_MON_CNTLALM", parent, null));
    flagFields.add(new FlagField("USER_T_MON_ALLOWANONPASS", parent, null));
    flagFields.add(new FlagField("USER_T_MON_ALLOWPASS", parent, null));
    flagFields.add(new FlagField("USER_T_MON_ALLOWAUTHPASS", parent, null));

    // Uses the fixed-visibility constructor, so whether the face tab is enabled is read once, when
    // the class loads, not on each display.
    flagFields.add(new FlagField("USER_T_FACE", null, MiscFacesDemo2Tab.isTabEnabled()));

    flagFields.add(new FlagField("USER_T_PARKINGTARIFFS", null, MODULE_PARKING));
    flagFields.add(new FlagField("USER_T_PARKINGPAY", null, MODULE_PARKING));

    flagFields.add(parent = new FlagField("USER_T_PAYACC", null, MODULE_PAY));
    flagFields.add(new FlagField("USER_T_PAYACC_EDIT", parent, MODULE_PAY));


    flagFields.add(parent = new FlagField("USER_T_PERSONAL", null, null));
    flagFields.add(new FlagField("USER_T_PERSONAL_ADD_OD", parent, null));
    flagFields.add(new FlagField("USER_T_PERSONAL_ADD_DEP", parent, null));
    flagFields.add(new FlagField("USER_T_PERSONAL_LOCK", parent, null));
    flagFields.add(new FlagField("USER_T_PERSONAL_DEL", parent, null));

    flagFields.add(new FlagField("USER_T_PERSONAL_IMPORT", parent, null));
    // parent still refers to USER_T_PERSONAL here, so the import, badge, user-management and
    // storage flags below are all its children.
    flagFields.add(new FlagField("USER_T_PERSONAL_EXPORT_CARDS", parent, LicenceField.MODULE_BADGE));
    flagFields.add(new FlagField("USER_T_PERSONAL_BADGES_PRINT", parent, LicenceField.MODULE_BADGE));
    flagFields.add(new FlagField("USER_T_PERSONAL_BADGES_EDIT", parent, LicenceField.MODULE_BADGE));

    flagFields.add(new FlagField("USER_T_PERSONAL_EDIT", parent, null));
    flagFields.add(new FlagField("USER_T_PERSONAL_SIDE_PARAM_EDIT", parent, null));
    flagFields.add(new FlagField("USER_T_PERSONAL_ACCESS", parent, null));
    flagFields.add(new FlagField("USER_T_PERSONAL_ACC", parent, MODULE_PAY));
    // Shown when any of the three chained modules is licensed.
    flagFields.add(new FlagField("USER_T_PERSONAL_SMS", parent, MODULE_NOTIFICATIONS).addModule(MODULE_EVENT).addModule(MODULE_SCHOOL));
    flagFields.add(new FlagField("USER_T_PERSONAL_SETZONE", parent, null));

    flagFields.add(new FlagField("USER_T_USERS", parent, null));
    flagFields.add(new FlagField("USER_T_USERS_AUTH_EDIT", parent, null));
    flagFields.add(new FlagField("USER_T_PERSONAL_AD", parent, MODULE_ACTIVE_DIRECTORY));
    flagFields.add(new FlagField("USER_T_PERSONAL_POS", parent, null));
    flagFields.add(new FlagField("USER_T_PERSONAL_AP_MANAGEMENT", parent, null));
    flagFields.add(new FlagField("USER_T_PERSONAL_STORAGE", parent, null));

    // Needs both the pay module and the EnablePayIncTab configuration switch. While the switch is
    // false, loadFromDb also leaves this flag out of the flags map.
    flagFields.add(new FlagField("USER_T_PAYINC", null, MODULE_PAY, "EnablePayIncTab"));
    flagFields.add(new FlagField("USER_T_PAYACCMNG", null, MODULE_PAY));


    flagFields.add(parent = new FlagField("USER_T_PAYDESK", null, MODULE_PAY));
    flagFields.add(new FlagField("USER_T_PAYDESK_ACCINC", parent, MODULE_PAY));
    flagFields.add(new FlagField("USER_T_PAYDESK_MANUALSELECT", parent, MODULE_PAY));
    flagFields.add(new FlagField("USER_T_PAYDESK_FIXOVERLIMIT", parent, MODULE_PAY));

    flagFields.add(parent = new FlagField("USER_T_PAYDESKLITE", null, MODULE_PAY));
    flagFields.add(new FlagField("USER_T_PAYDESKLITE_MANUALSEL", parent, MODULE_PAY));

    flagFields.add(new FlagField("USER_T_RULES", null, null));

    flagFields.add(parent = new FlagField("USER_T_OD", null, MODULE_WORKTIME));
    flagFields.add(new FlagField("USER_T_OD_EDIT", parent, MODULE_WORKTIME));

    flagFields.add(new FlagField("USER_T_PAYMENU", null, MODULE_PAY));

    flagFields.add(parent = new FlagField("USER_T_AUTOPARK", null, MODULE_AUTOPARK));
    flagFields.add(new FlagField("USER_T_AUTOPARK_EDIT", parent, MODULE_AUTOPARK));


    flagFields.add(parent = new FlagField("USER_APPLS_SEE_CURRENT", null, MODULE_GUEST));
    FlagField temp;
    // SEE_ALL depends on SEE_CURRENT, and DECLINE_ALL depends on SEE_ALL, giving a three-level
    // chain.
    flagFields.add(temp = new FlagField("USER_APPLS_SEE_ALL", parent, MODULE_GUEST));
    flagFields.add(new FlagField("USER_APPLS_DECLINE_ALL", temp, MODULE_GUEST));
    flagFields.add(new FlagField("USER_APPLS_EDIT_CURRENT", parent, MODULE_GUEST));
    flagFields.add(new FlagField("USER_APPLS_EDIT_ALL", parent, MODULE_GUEST));
    flagFields.add(new FlagField("USER_APPLS_SET_OWN_ROUTE", parent, MODULE_GUEST));

    flagFields.add(parent = new FlagField("USER_T_GUESTS", null, MODULE_GUEST));
    flagFields.add(new FlagField("USER_T_GUESTS_EDIT", parent, MODULE_GUEST));
    flagFields.add(new FlagField("USER_T_GUESTS_ADD_RECORD", parent, MODULE_GUEST));
    flagFields.add(new FlagField("USER_T_GUESTS_ADD_RECORD_QRCODE", parent, MODULE_GUEST));
    flagFields.add(new FlagField("USER_T_GUESTS_ADD_RECORD_EMP", parent, MODULE_GUEST));
    flagFields.add(new FlagField("USER_T_GUESTS_CLOSE_RECORD", parent, MODULE_GUEST));
    flagFields.add(new FlagField("USER_T_GUESTS_DELETEPD", parent, MODULE_GUEST));
    flagFields.add(new FlagField("USER_T_GUESTS_QR", parent, MODULE_GUEST));


    flagFields.add(parent = new FlagField("USER_T_EVENTS", null, MODULE_NOTIFICATIONS).addModule(MODULE_EVENT));
    flagFields.add(new FlagField("USER_T_EVENTS_EDIT", parent, MODULE_NOTIFICATIONS).addModule(MODULE_EVENT));

    flagFields.add(parent = new FlagField("USER_T_ALARM", null, null));
    flagFields.add(new FlagField("USER_T_ALARM_EDITCONF", parent, null));
    flagFields.add(new FlagField("USER_T_ALARM_CMD", parent, null));

    flagFields.add(new FlagField("USER_T_ARCHIVE", null, null));

    flagFields.add(parent = new FlagField("USER_T_REPORTS", null, null));
    flagFields.add(new FlagField("USER_T_REPORTS_EDIT", parent, null));

    // Visibility also needs a live Globals check, evaluated on every isToBeShown call after the
    // base checks.
    flagFields.add(new PredicateFlagField("USER_T_REPORTS_DRAGS",
                                          () -> Globals.get().getInt("DAEDETECTOR_ENABLED") > 0));
    flagFields.add(new PredicateFlagField("USER_T_REPORTS_EXPLOSIVES",
                                          () -> Globals.get().getInt("DAEDETECTOR_ENABLED") > 0));

    flagFields.add(new FlagField("USER_REST_API", null, API_REST));
    flagFields.add(new FlagField("USER_OIF", null, API_OIF));
    flagFields.add(parent = new FlagField("USER_T_NFCTERMINAL", null, MODULE_NFC_TERMINAL_ONLINE));
    flagFields.add(temp = new FlagField("USER_T_NFCTERMINAL_REG_IN", parent, MODULE_NFC_TERMINAL_ONLINE));
    FlagField temp2 = new FlagField("USER_T_NFCTERMINAL_REG_OUT", parent, MODULE_NFC_TERMINAL_ONLINE);
    flagFields.add(temp2);
    // Depends on both registration directions: REG_IN as the constructor parent and REG_OUT
    // appended.
    flagFields.add(new FlagField("USER_T_NFCTERMINAL_REG_AUTO", temp, MODULE_NFC_TERMINAL_ONLINE).addDependOnField(temp2));
    flagFields.add(new FlagField("USER_T_NFCTERMINAL_SANCTIONS_POSSIBILITY", parent, MODULE_NFC_TERMINAL_ONLINE));
    // This lambda calls ModuleManager.get() each time it runs. The method references below bind
    // the ModuleManager instance returned at class initialization.
    flagFields.add(new PredicateFlagField("USER_T_NFCTERMINAL_SCAN_QR", parent, () -> ModuleManager.get().isNfcTerminalOnlineEnabled()
      && ModuleManager.get().isNfcTerminalQrEnabled()));
    // The keyguard, ECOS and lockers flags are also in the group sets checked by
    // FlagField.isToBeShown, so they need both the Globals switch and the ModuleManager predicate.
    flagFields.add(parent = new PredicateFlagField("USER_T_KEYGUARD", ModuleManager.get()::isKeyGuardEnabled));
    flagFields.add(new PredicateFlagField("USER_T_KEYGUARD_EDIT", parent, ModuleManager.get()::isKeyGuardEnabled));
    flagFields.add(parent = new PredicateFlagField("USER_T_ECOS", ModuleManager.get()::isEcosEnabled));
    flagFields.add(new PredicateFlagField("USER_T_ECOS_ADD_ELEMENT", parent, ModuleManager.get()::isEcosEnabled));
    flagFields.add(new PredicateFlagField("USER_T_ECOS_EDIT_ELEMENT", parent, ModuleManager.get()::isEcosEnabled));
    flagFields.add(new PredicateFlagField("USER_T_ECOS_DELETE_ELEMENT", parent, ModuleManager.get()::isEcosEnabled));
    flagFields.add(parent = new PredicateFlagField("USER_T_MOLOCKERS", ModuleManager.get()::isMoLockersEnabled));
    flagFields.add(new PredicateFlagField("USER_T_UNLOCK_MOLOCKERS", parent, ModuleManager.get()::isMoLockersEnabled));
    flagFields.add(new PredicateFlagField("USER_T_EDIT_MOLOCKERS_SETTINGS", parent, ModuleManager.get()::isMoLockersEnabled));
  }

  /**
   * loadFromDb only logs its failures, so a null entityRights afterwards is the signal used here.
   * It means either no PERSONAL row exists or loading failed before the rights were read. A
   * failure after the rights are read still yields a profile that passes this check.
   */
  public Profile(int id) throws SQLException {
    loadFromDb(id);
    if (entityRights == null) {
      throw new SQLException("Cannot load profile for user id " + id);
    }
  }

  /**
   * Builds an unsaved profile with every restriction off and full monitoring-view access, so each
   * restriction-based can-see and can-edit check allows everything. id stays -1, login and role
   * stay null, and all flags read false until set.
   */
  public Profile() {
    entityRights = new UserEntityRights();
    entityRights.setDevicesRestriction(false);
    entityRights.setDepartmentsRestriction(false);
    entityRights.setRulesRestriction(false);
    entityRights.setAlmGroupsRestriction(false);
    entityRights.setPlanFloorsRestriction(false);
    entityRights.setEcosRestriction(false);
    entityRights.setRolesRestriction(false);
    entityRights.setMonViewsRestriction(MonViewAccessRules.FULL_ACCESS);
    entityRights.setReportsRestriction(false);
  }

  /**
   * Reads the PERSONAL row, chooses the role, derives the flags, then loads entity rights, the
   * individual role, the device mask and the alarm bindings, in that order. Everything uses one
   * pooled connection, released in finally. A missing row returns early with nothing set, and any
   * exception is logged and skips the remaining steps.
   */
  private void loadFromDb(int userId) {
    SqlConnection xSqlConnection = null;

    try {
      xSqlConnection = SqlPool.alloc();

      String query =
              "SELECT ID, USER_ENABLED, USER_LOGIN, USER_OAUTH_ID, USER_PASSWORD, USER_ALMRESTRICTION, USER_EXITPASSWORD_USED, USER_EXITPASSWORD FROM PERSONAL WHERE ID=?";

      ResultSet sqlRes = xSqlConnection.query(query, userId);
      if (!sqlRes.next()) {
        return;
      }
      id = sqlRes.getInt("ID");
      isEnabled = sqlRes.getBoolean("USER_ENABLED");
      // Text columns are read as bytes and converted with Common.bytesToStr.
      login = Common.bytesToStr(sqlRes.getBytes("USER_LOGIN"));
      userOauthId = Common.bytesToStr(sqlRes.getBytes("USER_OAUTH_ID"));
      password = Common.bytesToStr(sqlRes.getBytes("USER_PASSWORD"));
      almRestriction = sqlRes.getBoolean("USER_ALMRESTRICTION");
      isAskPasswordForExit = sqlRes.getBoolean("USER_EXITPASSWORD_USED");
      passwordForExit = Common.bytesToStr(sqlRes.getBytes("USER_EXITPASSWORD"));

      // The login "Administrator" always gets the superuser role, whatever roles are assigned to
      // it.
      if (login.equals("Administrator"))
      {
        this.role = RolesUtils.getSuperuser();
      } else {
        // A user with no assigned role falls back to the default role. With several roles, only
        // the first in the repository's returned order is used.
        List<RoleItem> roles = RepositoryProvider.getInstance().getRepository(RolesRepository.class).getByUserId(userId);
        if (roles.isEmpty()) {
          this.role = RolesUtils.getDefaultRole();
        } else {
          //TODO: Add support for multiple roles?
          this.role = roles.get(0);
        }
      }

      // Flags whose Configuration or Globals gate is off are skipped and stay absent, so they read
      // false. The rest store the role's grant ANDed with the enabled state. Licence modules and
      // isToBeShown are not consulted here. Example: a disabled user whose role grants USER_T_HW
      // gets false.
      for (FlagField flagField : flagFields) {
        if ((flagField.confBoolFlag != null && !Configuration.get().getValueBoolean(flagField.confBoolFlag))
                || (flagField.globalsBoolFlag != null && Globals.get().getInt(flagField.globalsBoolFlag) <= 0)) {
          continue;
        }
        flags.put(flagField.fieldName, isEnabled && role.getGrantValue(flagField.fieldName));
      }

      entityRights = RepositoryProvider.getInstance().getRepository(UserEntityRightsRepository.class).getRights(userId);

      // Stays null when the repository finds no individual role for this user.
      individualRole =
              RepositoryProvider.getInstance().getRepository(RolesRepository.class).getIndividualByUserId(userId).orElse(null);

      // With device restriction on, the mask covers devices with READ or FULL access plus whatever
      // HwSetTools.getParents returns for them. Example: READ on device 12, with getParents giving
      // {3}, sets bits 3 and 12. With restriction off, the mask stays as constructed.
      if(entityRights.isDevicesRestriction()) {

        //build access to hardware
        Set<Integer> devices = entityRights.getDevices().stream()
                .filter(devBindUser -> devBindUser.access() == EntityAccessType.READ || devBindUser.access() == EntityAccessType.FULL)
                .map(DevBindUser::devId)
                .collect(Collectors.toSet());

        var parents = HwSetTools.getParents(devices);
        apMask = new ApMask(devices).orWith(new ApMask(parents));
      }

      if (almRestriction) {
        // Uses this.id, which by now holds the row's ID.
        almSet = DbCommonRequests.readSetFromDb("ALMBINDUSER", "USER_ID", this.id, "ALM_ID");
      }

    } catch (Exception xE) {
      Common.logException(xE);
    } finally {
      SqlPool.release(xSqlConnection);
    }

  }

  public void setEntityRights(UserEntityRights entityRights) {
    this.entityRights = entityRights;
  }

  public UserEntityRights getEntityRights() {
    return entityRights;
  }

  public void setIsEnabled(boolean isEnambled) {
    this.isEnabled = isEnambled;
  }

  public boolean getIsEnabled() {
    return this.isEnabled;
  }

  public int getId() {
    return this.id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getLogin() {
    return this.login;
  }

  public void setRole(RoleItem role) {this.role = role;}

  public RoleItem getRole() {return this.role;}

  public void setIndividualRole(RoleItem individualRole) {
    this.individualRole = individualRole;
  }

  public @Nullable RoleItem getIndividualRole() {
    return individualRole;
  }

  public String getUserOauthId() {
    return userOauthId;
  }

  /**
   * The right-template restriction is the roles restriction held in entityRights. This and the
   * other restriction accessors below read and write that shared object directly.
   */
  public boolean isRightTemplatesRestriction() {
    return entityRights.isRolesRestriction();
  }

  public void setRightTemplatesRestriction(boolean value) {
    entityRights.setRolesRestriction(value);
  }

  public boolean isDepRestriction() {
    return entityRights.isDepartmentsRestriction();
  }

  public void setDepRestriction(boolean value) {
    entityRights.setDepartmentsRestriction(value);
  }

  public boolean isRulesRestriction() {
    return entityRights.isRulesRestriction();
  }

  public void setRulesRestriction(boolean value) {
    entityRights.setRulesRestriction(value);
  }

  public void setAlmGroupRestriction(boolean value) {
    entityRights.setAlmGroupsRestriction(value);
  }

  /**
   * Role id -1 is always visible, as is every role when roles are unrestricted. Otherwise the role
   * must be in the allowed set.
   */
  public boolean canSeeRole(int roleId) {
    return !entityRights.isRolesRestriction() || roleId == -1 || entityRights.hasRole(roleId);
  }

  /**
   * Decided from entityRights alone, not from apMask, so a parent device that is in the mask only
   * through a child still needs its own READ or FULL binding here.
   */
  public boolean canSeeAp(int apId) {
    return !entityRights.isDevicesRestriction()
           || entityRights.getDeviceAccess(apId) == EntityAccessType.READ
           || entityRights.getDeviceAccess(apId) == EntityAccessType.FULL;
  }

  /**
   * Editing needs FULL; READ alone gives visibility only.
   */
  public boolean canEditAp(int apId) {
    return !entityRights.isDevicesRestriction()
           || entityRights.getDeviceAccess(apId) == EntityAccessType.FULL;
  }

  public boolean canSeeRule(int ruleId) {
    return !entityRights.isRulesRestriction()
            || entityRights.getRulesAccess(ruleId) == EntityAccessType.READ
            || entityRights.getRulesAccess(ruleId) == EntityAccessType.FULL;
  }

  private boolean canEditRule(int ruleId) {
    return !entityRights.isRulesRestriction()
            || entityRights.getRulesAccess(ruleId) == EntityAccessType.FULL;
  }

  /**
   * Global rules are never editable, even when rules are unrestricted. Other rules go on to the id
   * check.
   */
  public boolean canEditRule(AccessRuleOverviewEntity rule) {
    if(rule.isGlobal()) return false;
    return canEditRule(rule.getId());
  }

  /**
   * True only when rules are restricted and the rule has exactly READ; an unrestricted user never
   * gets read-only.
   */
  private boolean canOnlySeeRule(int ruleId) {
    return entityRights.isRulesRestriction()
            && entityRights.getRulesAccess(ruleId) == EntityAccessType.READ;
  }

  /**
   * Global rules are always read-only. Example: a non-global rule under restriction returns true
   * with READ and false with FULL.
   */
  public boolean canOnlySeeRule(AccessRuleOverviewEntity rule) {
    if(rule.isGlobal()) return true;
    return canOnlySeeRule(rule.getId());
  }

  /**
   * Catalog editing reuses the rules restriction switch but looks up access in the rule-catalog
   * bindings.
   */
  private boolean canEditCatalog(int catalogId) {
    return !entityRights.isRulesRestriction()
            || entityRights.getRuleDepsAccess(catalogId) == EntityAccessType.FULL;
  }

  public boolean canEditCatalog(AccessRuleOverviewEntity rule) {
    // An id or parent id of -2 is never editable, whatever the rights.
    if(rule.getParentId() == -2 || rule.getId() == -2) return false;
    return canEditCatalog(rule.getId());
  }

    /**
     * Catalog visibility uses the same rules restriction switch and needs READ or FULL on the
     * catalog id.
     */
    public boolean canSeeRuleDep(int depId) {
        return !entityRights.isRulesRestriction()
                || entityRights.getRuleDepsAccess(depId) == EntityAccessType.READ
                || entityRights.getRuleDepsAccess(depId) == EntityAccessType.FULL;
    }

  /**
   * Checked by catalog id; canSeeEntity passes PlanFloor.getCatalogId here.
   */
  public boolean canSeePlanFloor(int floorId) {
    return !entityRights.isPlanFloorsRestriction()
            || entityRights.getPlanFloorAccess(floorId) == EntityAccessType.READ
            || entityRights.getPlanFloorAccess(floorId) == EntityAccessType.FULL;
  }

  public boolean isRestrictAccessToEcosObjects() {
    return entityRights.isEcosRestriction();
  }

  public void setRestrictAccessToEcosObjects(boolean value) {
    entityRights.setEcosRestriction(value);
  }

  public boolean canEditPlanFloor(int floorId) {
    return !entityRights.isPlanFloorsRestriction()
            || entityRights.getPlanFloorAccess(floorId) == EntityAccessType.FULL;
  }

  public boolean isApRestriction() {
    return entityRights.isDevicesRestriction();
  }

  public void setApRestriction(boolean value) {
    entityRights.setDevicesRestriction(value);
  }

  /**
   * This is the profile's own alarm restriction from USER_ALMRESTRICTION. It is separate from the
   * alarm-group restriction kept in entityRights.
   */
  public boolean isAlmRestriction() {
    return almRestriction;
  }

  public boolean isAlmGroupRestriction() {
    return entityRights.isAlmGroupsRestriction();
  }

  public void setAlmRestriction(boolean value) {
    almRestriction = value;
  }

  /**
   * Unlike the department, rule and floor getters, this one applies no access-type filter.
   */
  public HashSet<Integer> getAccessableRightTemplatesSet() {
    return entityRights.getRoles();
  }

  /**
   * Builds a new set of department ids with READ or FULL access; bindings with any other access
   * type are left out.
   */
  public HashSet<Integer> getAccessableDepSet() {
    return entityRights.getDepartments().stream()
            .filter(reportUserDep -> reportUserDep.access() == EntityAccessType.READ || reportUserDep.access() == EntityAccessType.FULL)
            .map(ReportUserDep::empId)
            .collect(Collectors.toCollection(HashSet::new));
  }

  /**
   * Has one entry per department binding, whatever its access type. If two bindings share an
   * empId, the later one's limit wins.
   */
  public HashMap<Integer, Integer> getLimitsDepMap() {
    HashMap<Integer, Integer> result = new HashMap<>();
    for (var dep : entityRights.getDepartments()) {
      result.put(dep.empId(), dep.creationLimit());
    }
    return result;
  }

  public boolean canEditPersonalDataItem(int depId) {
    return !entityRights.isDepartmentsRestriction()
            || entityRights.getDepartmentAccess(depId) == EntityAccessType.FULL;
  }

  public boolean canSeePersonalDataItem(int depId) {
    return !entityRights.isDepartmentsRestriction()
            || entityRights.getDepartmentAccess(depId) == EntityAccessType.FULL
            || entityRights.getDepartmentAccess(depId) == EntityAccessType.READ;
  }

  /**
   * True only under department restriction with exactly READ; with no restriction it is false.
   */
  public boolean canOnlySeePersonalDataItem(int depId) {
    return entityRights.isDepartmentsRestriction()
            && entityRights.getDepartmentAccess(depId) == EntityAccessType.READ;
  }

  public HashSet<Integer> getAccessableRulesSet() {
    return entityRights.getRules().stream()
            .filter(userRules -> userRules.access() == EntityAccessType.READ || userRules.access() == EntityAccessType.FULL)
            .map(UserRules::ruleId)
            .collect(Collectors.toCollection(HashSet::new));
  }

  /**
   * ECOS objects use EcosCatalogAccess and count only FULL, unlike the READ-or-FULL filters used
   * for departments, rules and floors.
   */
  public HashSet<Integer> getRestrictAccessToEcosObjectsSet() {
    return entityRights.getEcosObjects().stream()
            .filter(userEcosObjects -> userEcosObjects.access() == EcosCatalogAccess.FULL)
            .map(UserEcosObjects::objectId)
            .collect(Collectors.toCollection(HashSet::new));
  }

  private boolean canEditEcosEquipment(int equipmentId) {
    return !entityRights.isEcosRestriction()
            || entityRights.getEcosObjectAccess(equipmentId) == EcosCatalogAccess.FULL;
  }

  /**
   * Delegates by id. With ECOS restriction off, every equipment item is editable.
   */
  public boolean canEditEcosEquipment(EcosEquipmentOverview equipmentOverviewEntity) {
    return canEditEcosEquipment(equipmentOverviewEntity.getId());
  }

  public HashSet<Integer> getRestrictAccessToEcosDevicesSet() {
    return entityRights.getEcosDevices().stream()
            .filter(userEcosDevices -> userEcosDevices.access() == EcosCatalogAccess.FULL)
            .map(UserEcosDevices::deviceId)
            .collect(Collectors.toCollection(HashSet::new));
  }

  private boolean canEditEcosDevice(int ruleId) {
    return !entityRights.isEcosRestriction()
            || entityRights.getEcosDeviceAccess(ruleId) == EcosCatalogAccess.FULL;
  }

  public boolean canEditEcosDevice(EcosDeviceOverview deviceOverview) {
    return canEditEcosDevice(deviceOverview.getId());
  }

  /**
   * The no-argument constructor starts this at FULL_ACCESS.
   */
  public MonViewAccessRules getMonViewAccessRules() {
    return entityRights.getMonViewsRestriction();
  }

  public void setMonViewAccessRules(MonViewAccessRules value) {
    entityRights.setMonViewsRestriction(value);
  }

  public HashSet<Integer> getMonViewV3Set() {
    return entityRights.getMonViews();
  }

  public boolean isAskPasswordForExit() {
    return isAskPasswordForExit;
  }

  public void setAskPasswordForExit(boolean askPasswordForExit) {
    this.isAskPasswordForExit = askPasswordForExit;
  }

  public String getPasswordForExit() {
    return passwordForExit;
  }

  /**
   * A null argument is stored as an empty string.
   */
  public void setPasswordForExit(String passwordForExit) {
    this.passwordForExit = passwordForExit;
    if (passwordForExit == null)
      this.passwordForExit = "";
  }

  public void setLogin(String v) {
    this.login = v;
  }

  public void setUserOauthId(String v) {
    this.userOauthId = v;
  }

  /**
   * Only the in-memory value changes; nothing here writes it to the database.
   */
  public void setPassword(String pass){
    this.password = pass;
  }

  public String getPassword(){
    return this.password;
  }

  public ApMask getApMask() {
    return apMask;
  }

  /**
   * Returns the field itself, so changes made by the caller affect this profile.
   */
  public HashSet<Integer> getAlm() {
    return almSet;
  }

  public void setAlm(HashSet<Integer> value) {
    this.almSet = value;
  }

  public boolean canSeeAlmGroup(int almId) {
    return !entityRights.isAlmGroupsRestriction()
           || entityRights.getAlmGroupAccess(almId) == EntityAccessType.READ
           || entityRights.getAlmGroupAccess(almId) == EntityAccessType.FULL;
  }

  /**
   * Editing an alarm group needs FULL when groups are restricted.
   */
  public boolean canEditAlmGroup(int almId) {
    return !entityRights.isAlmGroupsRestriction()
            || entityRights.getAlmGroupAccess(almId) == EntityAccessType.FULL;
  }

  public boolean isPlanFloorsRestriction() {
    return entityRights.isPlanFloorsRestriction();
  }

  public void setPlanFloorsRestriction(boolean value) {
    entityRights.setPlanFloorsRestriction(value);
  }

  /**
   * Returns the ids of plan-floor catalogs bound with READ or FULL.
   */
  public HashSet<Integer> getPlanFloors() {
    return entityRights.getPlanFloors().stream()
            .filter(planFloorBindUser -> planFloorBindUser.access() == EntityAccessType.READ || planFloorBindUser.access() == EntityAccessType.FULL)
            .map(PlanFloorBindUser::floorId)
            .collect(Collectors.toCollection(HashSet::new));
  }

  public boolean isReportsRestriction() {
    return entityRights.isReportsRestriction();
  }

  public void setReportsRestriction(boolean value) {
    entityRights.setReportsRestriction(value);
  }

  public HashSet<Integer> getReports() {
    return entityRights.getReports();
  }

  /**
   * Absent names read as false, including flags skipped by the Configuration or Globals gate in
   * loadFromDb.
   */
  public boolean getFlag(String fieldName) {
    Boolean value = flags.get(fieldName);
    return value == null ? false : value;
  }

  /**
   * In memory only. Any name is accepted, including one not in flagFields.
   */
  public void setFlag(String fieldName, boolean value) {
    flags.put(fieldName, value);
  }

  public static Vector<FlagField> getFlagFields() {
    return flagFields;
  }

  /**
   * Removes a set of users' profile data on the caller's connection, so all four deletes share
   * whatever transaction that connection holds. Monitoring selections and alarm bindings are
   * deleted by SQL, then entity rights and individual roles through their repositories. The id
   * list is joined as "(1,2,3)"; an empty collection gives "()".
   */
  public static void deleteProfileData(SqlConnection connection, Collection<Integer> empIds) throws SQLException {
    String empIdsStr = empIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    String query = "DELETE FROM MONAPSELECTION WHERE USER_ID IN " + empIdsStr;
    connection.update(query);
    query = "DELETE FROM ALMBINDUSER WHERE USER_ID IN " + empIdsStr;
    connection.update(query);

    RepositoryProvider.getInstance().getRepository(UserEntityRightsRepository.class).deleteRights(connection, empIds);
    RepositoryProvider.getInstance().getRepository(RolesRepository.class).deleteIndividualRoles(connection, empIds);
  }

  /**
   * The on-the-fly methods grant FULL access or revoke it in the in-memory entityRights, so the
   * current session sees a newly created or removed entity at once. Unless noted otherwise, they
   * write nothing to the database. Department adds pass null as the third argument.
   */
  public void addAccessableDepOnTheFly(int depId) {
    entityRights.addPersonalDep(depId, EntityAccessType.FULL, null);
  }

  public void deleteAccessableDepOnTheFly(int depId) {
    entityRights.removePersonalDep(depId);
  }

  public void addAccessibleRuleDepOnTheFly(AccessRuleCatalog catalog) {
    entityRights.addRuleDep(catalog.getId(), EntityAccessType.FULL);
  }

  public void deleteAccessibleRuleDepOnTheFly(int catalogId) {
    entityRights.removeRuleDep(catalogId);
  }

  public void addAccessableRuleOnTheFly(AccessRuleOverview rule) {
    entityRights.addRule(rule.getId(), EntityAccessType.FULL);
  }

  public void deleteAccessibleRuleOnTheFly(int ruleId) {
    entityRights.removeRule(ruleId);
  }

  public void addAccessibleAlmGroupOnTheFly(int groupId) {
    entityRights.addAlmGroup(groupId, EntityAccessType.FULL);
  }

  public void deleteAccessibleAlmGroupOnTheFly(int groupId) {
    entityRights.removeAlmGroup(groupId);
  }

  /**
   * Does nothing unless roles are restricted. The row is inserted first, so if the insert throws,
   * the in-memory set is left unchanged.
   */
  public void addAccessibleRightTemplateOnFly(SqlConnection connection, int templateId) throws SQLException {
    if(!entityRights.isRolesRestriction()) return;
    connection.update("INSERT INTO USERRIGHTTEMPLATES (USER_ID,TEMPLATE_ID) VALUES (?,?)", id, templateId);
    entityRights.addRole(templateId);
  }

  /**
   * Uses its own pooled connection. A database error is reported through Common.errorNoOwner, and
   * the view is still added to the in-memory set afterwards.
   */
  public void addAccessableViewV3OnTheFly(int viewId) {
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();

      String sQuery = "INSERT INTO MONUSERS (USER_ID,MONVIEW_ID) VALUES (" + this.id +
                      "," + viewId + ")";
      xSqlConnection.update(sQuery);
    } catch (Exception xE) {
      Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
    } finally {
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
    }

    entityRights.addMonView(viewId);
  }

  /**
   * Also sets the bit in apMask so the mask matches the rights. Deleting clears only this id's bit
   * and leaves any parent bits set.
   */
  public void addAccessibleApOnTheFly(int apId) {
    entityRights.addDevice(apId, EntityAccessType.FULL);
    apMask.set(apId);
  }

  public void deleteAccessibleApOnTheFly(int apId) {
    entityRights.removeDevice(apId);
    apMask.clear(apId);
  }

  public void addAccessiblePlanFloorOnTheFly(int planCatalogId) {
    entityRights.addPlanFloorCatalog(planCatalogId, EntityAccessType.FULL);
  }

  public void deletePlanFloorOnTheFly(int planCatalogId) {
    entityRights.removePlanFloorCatalog(planCatalogId);
  }

  /**
   * Dispatches on the runtime type to the matching check. null throws NullPointerException and an
   * unlisted type throws RuntimeException. Alarm lines are checked against their parent group id,
   * other alarms against their own id. For ECOS devices and equipment, the FULL-only edit check
   * decides visibility.
   */
  public boolean canSeeEntity(Object entity) {
    Objects.requireNonNull(entity);
    if (entity instanceof AccessRuleOverview rule) {
      return canSeeRule(rule.getId());
    } else if (entity instanceof AccessRuleCatalog ruleDep) {
      return canSeeRuleDep(ruleDep.getId());
    } else if (entity instanceof PersonalDataItem personalDataItem) {
      return canSeePersonalDataItem(personalDataItem.getDepId());
    } else if (entity instanceof HwDataItem hwDataItem) {
      return canSeeAp(hwDataItem.getId());
    } else if (entity instanceof Alarm alarm && alarm.isLine()) {
      return canSeeAlmGroup(alarm.getParentId());
    } else if (entity instanceof Alarm nonLineAlarm && !nonLineAlarm.isLine()) {
      return canSeeAlmGroup(nonLineAlarm.getId());
    } else if (entity instanceof PlanFloor planFloor) {
      return canSeePlanFloor(planFloor.getCatalogId());
    } else if (entity instanceof EcosDeviceOverview deviceOverview) {
      return canEditEcosDevice(deviceOverview.getId());
    } else if (entity instanceof EcosEquipmentOverview equipmentOverview) {
      return canEditEcosEquipment(equipmentOverview.getId());
    } else {
      throw new RuntimeException("invalid entity type");
    }
  }

  /**
   * Same dispatch for editing. Rules and catalogs go through the entity overloads, so global rules
   * and the -2 catalog ids are refused before any rights lookup.
   */
  public boolean canEditEntity(Object entity) {
    Objects.requireNonNull(entity);
    if (entity instanceof AccessRuleOverview rule) {
      return canEditRule(rule);
    } else if (entity instanceof AccessRuleCatalog ruleDep) {
      return canEditCatalog(ruleDep);
    } else if (entity instanceof PersonalDataItem personalDataItem) {
      return canEditPersonalDataItem(personalDataItem.getDepId());
    } else if (entity instanceof HwDataItem hwDataItem) {
      return canEditAp(hwDataItem.getId());
    } else if (entity instanceof Alarm alarm && alarm.isLine()) {
      return canEditAlmGroup(alarm.getParentId());
    } else if (entity instanceof PlanFloor planFloor) {
      return canEditPlanFloor(planFloor.getCatalogId());
    } else if (entity instanceof Alarm nonLineAlarm && !nonLineAlarm.isLine()) {
      return canEditAlmGroup(nonLineAlarm.getId());
    } else if (entity instanceof EcosDeviceOverview deviceOverview) {
      return canEditEcosDevice(deviceOverview.getId());
    } else if (entity instanceof EcosEquipmentOverview equipmentOverview) {
      return canEditEcosEquipment(equipmentOverview.getId());
    } else {
      throw new RuntimeException("invalid entity type");
    }
  }

  /**
   * A FlagField whose visibility also needs a BooleanSupplier to return true. Its constructors set
   * no module, Configuration or Globals key.
   */
  private static class PredicateFlagField extends FlagField {
    private final BooleanSupplier predicate;

    public PredicateFlagField(String fieldName, BooleanSupplier predicate) {
      super(fieldName, null, null);
      this.predicate = predicate;
    }

    public PredicateFlagField(String fieldName, FlagField dependOn, BooleanSupplier predicate) {
      super(fieldName, dependOn, null);
      this.predicate = predicate;
    }

    /**
     * && short-circuits, so the predicate runs only after the inherited checks pass, and it runs
     * again on every call.
     */
    @Override
    public boolean isToBeShown() {
      return super.isToBeShown() && predicate.getAsBoolean();
    }
  }
}
