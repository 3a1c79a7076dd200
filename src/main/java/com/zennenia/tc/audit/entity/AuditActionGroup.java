/*
 * Groups audit actions into named, localized categories and builds a two-level tree of the enabled
 * groups and actions. Each constant supplies its own fixed action list through getActions. A
 * constant may also override isEnabled so that it depends on licence flags read from
 * ModuleManager. getTreeModel walks the constants in declaration order and drops disabled groups
 * and disabled actions. It keys the result by group or, for a group left with one action, by that
 * action alone, while toString turns each constant into display text through Common.getStr.
 */
package com.zennenia.tc.audit.entity;

import com.zennenia.tc.Common;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum AuditActionGroup {
  /**
   * Holds a single action, so getTreeModel lists it as a leaf keyed by AuditAction.LEGACY rather
   * than as a group node, provided that action is enabled.
   */
  LEGACY {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(AuditAction.LEGACY);
    }
  },
  AP_FOLDER {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.AP_FOLDER_CREATE,
          AuditAction.AP_FOLDER_PARENT_UPDATE,
          AuditAction.AP_FOLDER_NAME_UPDATE,
          AuditAction.AP_FOLDER_ORDER_UPDATE,
          AuditAction.AP_FOLDER_DELETE
      );
    }
  },
  AP {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.AP_CREATE,
          AuditAction.AP_FOLDER_PARENT_UPDATE,
          AuditAction.AP_MODE_UPDATE,
          AuditAction.AP_DISABLE,
          AuditAction.AP_ENABLE,
          AuditAction.AP_PARENT_UPDATE,
          AuditAction.AP_UPDATE,
          AuditAction.AP_ZONE_UPDATE,
          AuditAction.AP_LINK_UPDATE,
          AuditAction.AP_CCTV_UPDATE,
          AuditAction.AP_BIO_UPDATE,
          AuditAction.AP_ALARM_UPDATE,
          AuditAction.AP_DELETE
      );
    }
  },
  AP_ACCESS {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.SPEC_RULES_CREATE,
          AuditAction.SPEC_RULES_UPDATE,
          AuditAction.SPEC_RULES_DELETE,
          AuditAction.AP_ACCESS_DEFAULT_UPDATE,
          AuditAction.AP_SPEC_RULES_UPDATE
      );
    }
  },
  DEV_ENCRYPT {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.DEV_ENCRYPT_UPDATE,
          AuditAction.DEV_ENCRYPT_SELECT,
          AuditAction.DEV_ENCRYPT_RESET
      );
    }
  },
  /**
   * Returns an empty list, as do DEV_CONF and DEV_OSDP, so getTreeModel never adds an entry for
   * these groups whatever isEnabled returns.
   */
  DEV_FIRMWARE {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of();
    }
  },
  DEV_CONF {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of();
    }
  },
  DEV_OSDP {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of();
    }
  },
  /**
   * Like LEGACY, a one-action group that appears in the tree as its AP_EXPORT_EMP_ACCESS action
   * alone.
   */
  DEV_EXPORT {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.AP_EXPORT_EMP_ACCESS
      );
    }
  },
  DEP {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.DEP_CREATE,
          AuditAction.DEP_TYPE_UPDATE,
          AuditAction.DEP_PARENT_UPDATE,
          AuditAction.DEP_UPDATE,
          AuditAction.DEP_DELETE
      );
    }
  },
  EMP {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_CREATE,
          AuditAction.EMP_TYPE_UPDATE,
          AuditAction.EMP_PHOTO_SET,
          AuditAction.EMP_PHOTO_UPDATE,
          AuditAction.EMP_PHOTO_DELETE,
          AuditAction.EMP_PARENT_UPDATE,
          AuditAction.EMP_UPDATE,
          AuditAction.EMP_ATTACHMENT_ADD,
          AuditAction.EMP_ATTACHMENT_NAME_UPDATE,
          AuditAction.EMP_ATTACHMENT_REMOVE,
          AuditAction.EMP_LOCATION_UPDATE,
          AuditAction.EMP_LOCK_SET,
          AuditAction.EMP_LOCK_DELETE,
          AuditAction.EMP_DELETE
      );
    }
  },
  POSITION {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.POSITION_CREATE,
          AuditAction.POSITION_NAME_UPDATE,
          AuditAction.POSITION_DELETE
      );
    }
  },
  EMP_KEY {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_KEY_ADD,
          AuditAction.EMP_MOBILE_KEY_SEND,
          AuditAction.EMP_QR_KEY_COPY,
          AuditAction.EMP_KEY_UPDATE,
          AuditAction.EMP_KEY_PERIOD_UPDATE,
          AuditAction.EMP_PIN_UPDATE,
          AuditAction.EMP_KEY_REMOVE
      );
    }
  },
  EMP_ACCESS {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_PERIOD_UPDATE,
          AuditAction.EMP_AP_ADD,
          AuditAction.EMP_AP_REMOVE,
          AuditAction.EMP_MAIN_RULE_UPDATE,
          AuditAction.EMP_RULE_ADD,
          AuditAction.EMP_RULE_REMOVE
      );
    }
  },
  EMP_BIO_TEMPLATE {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_BIO_TEMPLATE_ADD,
          AuditAction.EMP_BIO_TEMPLATE_CLEAR
      );
    }
  },
  BADGE {
    @Override
    public boolean isEnabled() {
      return ModuleManager.get().getBool(LicenceField.MODULE_BADGE);
    }

    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.BADGE_CREATE,
          AuditAction.BADGE_UPDATE,
          AuditAction.BADGE_DELETE,
          AuditAction.EMP_BADGE_UPDATE,
          AuditAction.EMP_BADGE_PRINT
      );
    }
  },
  EMP_AP_MODE_MANAGEMENT {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_AP_MODE_MANAGEMENT_AP_ADD,
          AuditAction.EMP_AP_MODE_MANAGEMENT_AP_REMOVE,
          AuditAction.EMP_AP_MODE_MANAGEMENT_PIN_UPDATE,
          AuditAction.EMP_AP_MODE_MANAGEMENT_AP_UPDATE
      );
    }
  },
  EMP_OD {
    @Override
    public boolean isEnabled() {
      return ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME);
    }

    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_OD_ADD,
          AuditAction.EMP_OD_UPDATE,
          AuditAction.EMP_OD_REMOVE
      );
    }
  },
  EMP_PAY_ACCOUNT {
    @Override
    public boolean isEnabled() {
      return ModuleManager.get().getBool(LicenceField.MODULE_PAY);
    }

    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_PAY_ACCOUNT_ADD,
          AuditAction.EMP_PAY_ACCOUNT_BALANCE_UPDATE,
          AuditAction.EMP_PAY_ACCOUNT_REMOVE
      );
    }
  },
  EMP_NOTIFICATION {
    @Override
    public boolean isEnabled() {
      return ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS)
          || ModuleManager.get().getBool(LicenceField.MODULE_EVENT)
          || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL);
    }
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_NOTIFICATION_SEND,
          AuditAction.EMP_CONTACT_UPDATE,
          AuditAction.EMP_NOTIFICATION_PERIOD_UPDATE,
          AuditAction.EMP_NOTIFICATION_UPDATE
      );
    }
  },
  EMP_AD {
    @Override
    public boolean isEnabled() {
      return ModuleManager.get().getBool(LicenceField.MODULE_ACTIVE_DIRECTORY);
    }
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_AD_UPDATE,
          AuditAction.EMP_AD_ZONE_ADD,
          AuditAction.EMP_AD_ZONE_REMOVE
      );
    }
  },
  OPERATOR {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_OPERATOR_ENABLE,
          AuditAction.OPERATOR_UPDATE,
          AuditAction.OPERATOR_PASSWORD_UPDATE,
          AuditAction.OPERATOR_ROLE_UPDATE,
          AuditAction.OPERATOR_EXIT_REQUEST_UPDATE,
          AuditAction.OPERATOR_EXIT_PASSWORD_UPDATE,
          AuditAction.OPERATOR_ACCESS_UPDATE,
          AuditAction.OPERATOR_ACCESS_ROLE_UPDATE,
          AuditAction.OPERATOR_ACCESS_AP_FOLDER_UPDATE,
          AuditAction.OPERATOR_ACCESS_AP_UPDATE,
          AuditAction.OPERATOR_ACCESS_DEP_UPDATE,
          AuditAction.OPERATOR_ACCESS_DEP_CAPACITY_UPDATE,
          AuditAction.OPERATOR_ACCESS_RULE_FOLDER_UPDATE,
          AuditAction.OPERATOR_ACCESS_RULE_UPDATE,
          AuditAction.OPERATOR_ACCESS_STORAGE_OBJECT_UPDATE,
          AuditAction.OPERATOR_ACCESS_ALARM_ZONE_UPDATE,
          AuditAction.OPERATOR_ACCESS_MONITORING_VIEW_UPDATE,
          AuditAction.OPERATOR_ACCESS_PLAN_FOLDER_UPDATE,
          AuditAction.OPERATOR_ACCESS_REPORT_UPDATE,
          AuditAction.EMP_OPERATOR_DISABLE
      );
    }
  },
  STORAGE {
    @Override
    public boolean isEnabled() {
      return ModuleManager.get().isEcosEnabled() || ModuleManager.get().isKeyGuardEnabled();
    }

    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_STORAGE_ADD,
          AuditAction.EMP_STORAGE_REMOVE,
          AuditAction.EMP_STORAGE_ACCESS_UPDATE,
          AuditAction.EMP_STORAGE_OBJECT_ADD,
          AuditAction.EMP_STORAGE_OBJECT_REMOVE,
          AuditAction.EMP_STORAGE_LIST_ADD,
          AuditAction.EMP_STORAGE_LIST_REMOVE
      );
    }
  },
  EMP_EXPORT {
    @Override
    public boolean isEnabled() {
      return ModuleManager.get().getBool(LicenceField.MODULE_BADGE);
    }

    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.EMP_EXPORT
      );
    }
  },
  ROLE {
    @Override
    public Collection<AuditAction> getActions() {
      return List.of(
          AuditAction.ROLE_CREATE,
          AuditAction.ROLE_UPDATE,
          AuditAction.ROLE_DELETE,
          AuditAction.ROLE_CLEAR_ARCHIVE
      );
    }
  };

  /**
   * Each call builds a new immutable List.of list, so callers cannot add or remove actions; the
   * order given is the order the children appear in getTreeModel.
   */
  public abstract Collection<AuditAction> getActions();

  /**
   * Default for groups that need no licence; constants that depend on a module override it, and
   * getTreeModel skips any group for which it returns false.
   */
  public boolean isEnabled() {
    return true;
  }

  /**
   * Builds the message key from the constant name, for example AuditActionGroup.EMP_KEY for
   * EMP_KEY, so renaming a constant changes which localized text it finds.
   */
  private String getLocalizationKey() {
    return "AuditActionGroup." + name();
  }

  /**
   * Returns localized text rather than the constant name, so code that needs the identifier must
   * use name() instead of toString.
   */
  @Override
  public String toString() {
    return Common.getStr(getLocalizationKey());
  }

  public static Map<Object, Collection<Object>> getTreeModel() {
    // Keys are Object because a key may be a group or a single action; LinkedHashMap keeps
    // insertion order, so entries follow enum declaration order.
    final Map<Object, Collection<Object>> result = new LinkedHashMap<>();
    // Disabled groups are dropped before getActions is called on them.
    Arrays.stream(AuditActionGroup.values())
        .filter(AuditActionGroup::isEnabled)
        .forEach(group -> {
          // Filters each group's actions by their own isEnabled, so a group can shrink; for
          // example, EMP_OD's three actions with one disabled leave two children, and the group
          // stays a node.
          final Collection<AuditAction> actions = group.getActions()
              .stream()
              .filter(AuditAction::isEnabled)
              .toList();
          // A group left with exactly one action is flattened: the action becomes a top-level key
          // with an empty child list and the group itself is not shown; a group left with none is
          // skipped.
          if (actions.size() == 1) {
            actions
                .stream()
                .findFirst()
                .ifPresent(action -> result.put(action, Collections.emptyList()));
          } else if (actions.size() > 1) {
            // toArray turns the AuditAction list into Object values so it fits the
            // Collection<Object> value type of the map.
            result.put(group, Arrays.asList(actions.toArray()));
          }
        });
    // The map is empty when every group or every action is disabled.
    return result;
  }

}
