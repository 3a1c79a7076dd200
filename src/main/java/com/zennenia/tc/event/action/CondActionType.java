/*
 * Lists the kinds of action a condition can trigger and decides, from licence flags read through
 * ModuleManager, whether each kind is enabled. The shared isEnabled accepts the event or school
 * module. GSM_SMS, EMAIL, NOTIFY_USER and NOTIFY_DELAYS also accept the notifications module, and
 * DO_NOTHING is always enabled.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;

public enum CondActionType {

    /**
     * Returns true without reading any licence flag, so this choice stays available even when no
     * module is licensed.
     */
    DO_NOTHING {
        @Override public boolean isEnabled() { return true; }
    },
    HTTP_REQUEST,
    /**
     * Any of three flags enables it: notifications, event or school. With only the notifications
     * module licensed, just this constant and the other three with the same override report true.
     */
    GSM_SMS{
        @Override
        public boolean isEnabled() {
            return ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) ||
                    ModuleManager.get().getBool(LicenceField.MODULE_EVENT) ||
                    ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL);
        }
    },
    GUEST_CLOSE,
    NOTIFY_EXTSYS,
    SET_APMODE,
    SET_EXPTIME,
    EMAIL{
        @Override
        public boolean isEnabled() {
            return ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) ||
                    ModuleManager.get().getBool(LicenceField.MODULE_EVENT) ||
                    ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL);
        }
    },
    ALM_CMD,
    ALLOWPASS,
    SET_PAYACCVALUE,
    INSIGHT_EXEC_ACTION,
    INSIGHT_SET_PRESET,
    EXEC,
    NOTIFY_USER {
        @Override
        public boolean isEnabled() {
            return ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) ||
                    ModuleManager.get().getBool(LicenceField.MODULE_EVENT) ||
                    ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL);
        }
    },
    CHANGE_EMP_LOCATION,
    NOTIFY_DELAYS{
        @Override
        public boolean isEnabled() {
            return ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) ||
                    ModuleManager.get().getBool(LicenceField.MODULE_EVENT) ||
                    ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL);
        }
    }
    ;
    /**
     * Fallback for every constant without its own override. Flags are read from ModuleManager on
     * each call, and nothing is cached here.
     */
    public boolean isEnabled(){
        return ModuleManager.get().getBool(LicenceField.MODULE_EVENT) ||
                ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL);
    }
    @Override
    public String toString() {
        // The label key is "ActionType." plus the constant name; for example, EMAIL looks up
        // ActionType.EMAIL.
        return Common.getStr("ActionType." + name());
    }
}
