/*
 * Enumerates audited operations and renders each as localized text: toString passes
 * Audit.<NAME>.Action to Common.getStr, and getDescriptionKey builds Audit.<NAME>.Description for
 * other code in the package. isEnabled reports whether an action applies under the current module
 * setup, and LEGACY refuses to supply a description key by throwing.
 */
package com.zennenia.tc.audit.entity;

import com.zennenia.tc.Common;
import com.zennenia.tc.modules.fw.ModuleManager;

/**
 * Audit actions. The localization keys of each action are derived from {@link #name()}.
 */
public enum AuditAction {
    /**
     * Constant-specific body: any caller asking LEGACY for a description gets
     * IllegalStateException, while toString still resolves Audit.LEGACY.Action.
     */
    LEGACY {
        @Override
        String getDescriptionKey() {
            throw new IllegalStateException("You can not create LEGACY actions via Audit");
        }
    },

    AP_FOLDER_CREATE,
    AP_FOLDER_PARENT_UPDATE,
    AP_FOLDER_NAME_UPDATE,
    AP_FOLDER_ORDER_UPDATE,
    AP_FOLDER_DELETE,
    AP_CREATE,
    AP_MODE_UPDATE,
    AP_DISABLE,
    AP_ENABLE,
    AP_PARENT_UPDATE,
    AP_UPDATE,
    AP_ZONE_UPDATE,
    AP_LINK_UPDATE,
    AP_CCTV_UPDATE,
    AP_BIO_UPDATE,
    AP_ALARM_UPDATE,
    AP_DELETE,
    SPEC_RULES_CREATE,
    SPEC_RULES_UPDATE,
    SPEC_RULES_DELETE,
    AP_ACCESS_DEFAULT_UPDATE,
    AP_SPEC_RULES_UPDATE,
    DEV_ENCRYPT_UPDATE,
    DEV_ENCRYPT_SELECT,
    DEV_ENCRYPT_RESET,
    AP_EXPORT_EMP_ACCESS,

    DEP_CREATE,
    DEP_TYPE_UPDATE,
    DEP_PARENT_UPDATE,
    DEP_UPDATE,
    DEP_DELETE,
    EMP_CREATE,
    EMP_TYPE_UPDATE,
    EMP_PHOTO_SET,
    EMP_PHOTO_UPDATE,
    EMP_PHOTO_DELETE,
    EMP_PARENT_UPDATE,
    EMP_UPDATE,
    EMP_ATTACHMENT_ADD,
    EMP_ATTACHMENT_NAME_UPDATE,
    EMP_ATTACHMENT_REMOVE,
    EMP_LOCATION_UPDATE,
    EMP_LOCK_SET,
    EMP_LOCK_DELETE,
    EMP_DELETE,
    POSITION_CREATE,
    POSITION_NAME_UPDATE,
    POSITION_DELETE,
    EMP_KEY_ADD,
    EMP_MOBILE_KEY_SEND,
    EMP_QR_KEY_COPY,
    EMP_KEY_UPDATE,
    EMP_KEY_PERIOD_UPDATE,
    EMP_PIN_UPDATE,
    EMP_KEY_REMOVE,
    EMP_PERIOD_UPDATE,
    EMP_AP_ADD,
    EMP_AP_REMOVE,
    EMP_MAIN_RULE_UPDATE,
    EMP_RULE_ADD,
    EMP_RULE_REMOVE,
    EMP_BIO_TEMPLATE_ADD,
    EMP_BIO_TEMPLATE_CLEAR,
    BADGE_CREATE,
    BADGE_UPDATE,
    BADGE_DELETE,
    EMP_BADGE_UPDATE,
    EMP_BADGE_PRINT,
    EMP_AP_MODE_MANAGEMENT_AP_ADD,
    EMP_AP_MODE_MANAGEMENT_AP_REMOVE,
    EMP_AP_MODE_MANAGEMENT_PIN_UPDATE,
    EMP_AP_MODE_MANAGEMENT_AP_UPDATE,
    EMP_OD_ADD,
    EMP_OD_UPDATE,
    EMP_OD_REMOVE,
    EMP_PAY_ACCOUNT_ADD,
    EMP_PAY_ACCOUNT_BALANCE_UPDATE,
    EMP_PAY_ACCOUNT_REMOVE,
    EMP_NOTIFICATION_SEND,
    EMP_CONTACT_UPDATE,
    EMP_NOTIFICATION_PERIOD_UPDATE,
    EMP_NOTIFICATION_UPDATE,
    EMP_AD_UPDATE,
    EMP_AD_ZONE_ADD,
    EMP_AD_ZONE_REMOVE,
    EMP_STORAGE_ADD,
    EMP_STORAGE_REMOVE,
    EMP_STORAGE_ACCESS_UPDATE,
    EMP_STORAGE_OBJECT_ADD,
    EMP_STORAGE_OBJECT_REMOVE,
    EMP_STORAGE_LIST_ADD,
    EMP_STORAGE_LIST_REMOVE,
    EMP_OPERATOR_ENABLE,
    OPERATOR_UPDATE,
    OPERATOR_PASSWORD_UPDATE,
    OPERATOR_ROLE_UPDATE,
    OPERATOR_EXIT_REQUEST_UPDATE,
    OPERATOR_EXIT_PASSWORD_UPDATE,
    OPERATOR_ACCESS_UPDATE,
    OPERATOR_ACCESS_ROLE_UPDATE,
    OPERATOR_ACCESS_AP_FOLDER_UPDATE,
    OPERATOR_ACCESS_AP_UPDATE,
    OPERATOR_ACCESS_DEP_UPDATE,
    OPERATOR_ACCESS_DEP_CAPACITY_UPDATE,
    OPERATOR_ACCESS_RULE_FOLDER_UPDATE,
    OPERATOR_ACCESS_RULE_UPDATE,
    /**
     * Enabled only when ModuleManager reports isEcosEnabled or isKeyGuardEnabled, checked on each
     * call rather than fixed at startup.
     */
    OPERATOR_ACCESS_STORAGE_OBJECT_UPDATE {
        @Override
        public boolean isEnabled() {
            return ModuleManager.get().isEcosEnabled() || ModuleManager.get().isKeyGuardEnabled();
        }
    },
    OPERATOR_ACCESS_ALARM_ZONE_UPDATE,
    OPERATOR_ACCESS_MONITORING_VIEW_UPDATE,
    OPERATOR_ACCESS_PLAN_FOLDER_UPDATE,
    OPERATOR_ACCESS_REPORT_UPDATE,
    EMP_OPERATOR_DISABLE,

    EMP_EXPORT,

    ROLE_CREATE,
    ROLE_UPDATE,
    ROLE_DELETE,

    ROLE_CLEAR_ARCHIVE;

    /**
     * Default used by every constant except OPERATOR_ACCESS_STORAGE_OBJECT_UPDATE, which overrides
     * it.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * For EMP_CREATE this yields Audit.EMP_CREATE.Action; private because only toString uses it.
     */
    private String getActionKey() {
        return "Audit.%s.Action".formatted(name());
    }

    /**
     * Package-private and overridable per constant; for example ROLE_DELETE gives
     * Audit.ROLE_DELETE.Description.
     */
    String getDescriptionKey() {
        return "Audit.%s.Description".formatted(name());
    }

    /**
     * Returns localized text rather than the constant name, so string concatenation or display
     * shows the translated action; name() still gives the raw identifier.
     */
    @Override
    public String toString() {
        return Common.getStr(getActionKey());
    }
}
