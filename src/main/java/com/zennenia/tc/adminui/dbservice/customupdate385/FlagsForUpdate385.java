/*
 * Holds the fixed list of PERSONAL column names that CustomUpdate385 walks for each user row to
 * build that user's role grants. For each name, assignValueForNewFlags either derives the grant
 * from other columns or skips the name. Otherwise the caller reads the column of the same name
 * with getBoolean. The static initializer fills the list once, when the class loads, and every
 * caller shares it.
 */
package com.zennenia.tc.adminui.dbservice.customupdate385;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class FlagsForUpdate385 {

    /**
     * Lombok generates a static getFlagFieldNames() that returns this same list object. A name
     * added here makes the migration read a column of that name unless assignValueForNewFlags
     * handles it. If that column is absent from PERSONAL, the SQLException is rethrown as a
     * RuntimeException and the run stops.
     */
    @Getter
    private final static List<String> flagFieldNames = new ArrayList<>();

    static {
        // A name that assignValueForNewFlags does not handle is read straight from the user's row,
        // so a 1 in USER_ACCESS_CLIENT becomes the grant (USER_ACCESS_CLIENT, true).
        flagFieldNames.add("USER_ACCESS_CLIENT");
        flagFieldNames.add("USER_T_CARDLOGIN");
        flagFieldNames.add("USER_T_SSPILOGIN");
        flagFieldNames.add("USER_CHOWNPASS");
        flagFieldNames.add("USER_LOCALSETTINGS");
        // Not read as a column; the grant takes the value of USER_LOCALSETTINGS from the same row.
        flagFieldNames.add("USER_LOCALSETTINGS_EDIT");
        // Produces no grant at all, because assignValueForNewFlags returns true without adding
        // one; USER_T_PERSONAL_LOCK further down is treated the same way.
        flagFieldNames.add("USER_LOCALSETTINGS_ROLES_EDIT");
        flagFieldNames.add("USER_CNTLMODULES");
        flagFieldNames.add("USER_CNTLMODULES_EDIT");
        flagFieldNames.add("USER_T_HW");
        flagFieldNames.add("USER_T_HW_ADD");
        flagFieldNames.add("USER_T_HW_DEL");
        flagFieldNames.add("USER_T_HW_EDIT");
        flagFieldNames.add("USER_T_HW_MODE");
        // Copies USER_T_HW. In the same way, USER_CNTLMODULES_EDIT copies USER_CNTLMODULES and
        // USER_T_PAYACC_EDIT copies USER_T_PAYACC.
        flagFieldNames.add("USER_T_HW_CONFIG");
        flagFieldNames.add("USER_T_PLANS");
        flagFieldNames.add("USER_T_EDITPLANS");
        flagFieldNames.add("USER_T_MON");
        flagFieldNames.add("USER_T_MON_CNTLAP");
        flagFieldNames.add("USER_T_MON_CNTLALM");
        flagFieldNames.add("USER_T_MON_ALLOWANONPASS");
        flagFieldNames.add("USER_T_MON_ALLOWPASS");
        flagFieldNames.add("USER_T_MON_ALLOWAUTHPASS");
        flagFieldNames.add("USER_T_FACE");
        flagFieldNames.add("USER_T_PARKINGTARIFFS");
        flagFieldNames.add("USER_T_PARKINGPAY");
        flagFieldNames.add("USER_T_PAYACC");
        flagFieldNames.add("USER_T_PAYACC_EDIT");
        flagFieldNames.add("USER_T_PERSONAL");
        flagFieldNames.add("USER_T_PERSONAL_ADD_OD");
        flagFieldNames.add("USER_T_PERSONAL_ADD_DEP");
        flagFieldNames.add("USER_T_PERSONAL_LOCK");
        flagFieldNames.add("USER_T_PERSONAL_DEL");
        // Granted only when USER_T_PERSONAL_ADD_OD, USER_T_PERSONAL_ADD_DEP, USER_T_PERSONAL_EDIT,
        // USER_T_PERSONAL_SMS and USER_T_PERSONAL_ACCESS are all true in the row; if any one of
        // them is 0, the grant is (USER_T_PERSONAL_IMPORT, false).
        flagFieldNames.add("USER_T_PERSONAL_IMPORT");
        // This name and the two after it all copy USER_T_PERSONAL_BADGES, a column that is not
        // itself in this list, so that column never gets a grant of its own.
        flagFieldNames.add("USER_T_PERSONAL_EXPORT_CARDS");
        flagFieldNames.add("USER_T_PERSONAL_BADGES_PRINT");
        flagFieldNames.add("USER_T_PERSONAL_BADGES_EDIT");
        flagFieldNames.add("USER_T_PERSONAL_EDIT");
        // Copies USER_T_PERSONAL_EDIT, which is also read directly at its own place in the list.
        flagFieldNames.add("USER_T_PERSONAL_SIDE_PARAM_EDIT");
        flagFieldNames.add("USER_T_PERSONAL_ACCESS");
        flagFieldNames.add("USER_T_PERSONAL_ACC");
        flagFieldNames.add("USER_T_PERSONAL_SMS");
        flagFieldNames.add("USER_T_PERSONAL_SETZONE");
        flagFieldNames.add("USER_T_USERS");
        // Copies USER_T_USERS rather than reading its own column.
        flagFieldNames.add("USER_T_USERS_AUTH_EDIT");
        flagFieldNames.add("USER_T_PERSONAL_AD");
        flagFieldNames.add("USER_T_PERSONAL_POS");
        flagFieldNames.add("USER_T_PAYINC");
        flagFieldNames.add("USER_T_PAYACCMNG");
        flagFieldNames.add("USER_T_PAYDESK");
        flagFieldNames.add("USER_T_PAYDESK_ACCINC");
        flagFieldNames.add("USER_T_PAYDESK_MANUALSELECT");
        flagFieldNames.add("USER_T_PAYDESK_FIXOVERLIMIT");
        flagFieldNames.add("USER_T_PAYDESKLITE");
        flagFieldNames.add("USER_T_PAYDESKLITE_MANUALSEL");
        flagFieldNames.add("USER_T_RULES");
        flagFieldNames.add("USER_T_OD");
        // Copies USER_T_OD. USER_T_AUTOPARK_EDIT, USER_T_EVENTS_EDIT, USER_T_REPORTS_EDIT and
        // USER_T_KEYGUARD_EDIT below copy their base names the same way.
        flagFieldNames.add("USER_T_OD_EDIT");
        flagFieldNames.add("USER_T_PAYMENU");
        flagFieldNames.add("USER_T_AUTOPARK");
        flagFieldNames.add("USER_T_AUTOPARK_EDIT");
        flagFieldNames.add("USER_APPLS_SEE_CURRENT");
        flagFieldNames.add("USER_APPLS_SEE_ALL");
        flagFieldNames.add("USER_APPLS_DECLINE_ALL");
        flagFieldNames.add("USER_APPLS_EDIT_CURRENT");
        flagFieldNames.add("USER_APPLS_EDIT_ALL");
        flagFieldNames.add("USER_APPLS_SET_OWN_ROUTE");
        flagFieldNames.add("USER_T_GUESTS");
        flagFieldNames.add("USER_T_GUESTS_EDIT");
        flagFieldNames.add("USER_T_GUESTS_ADD_RECORD");
        flagFieldNames.add("USER_T_GUESTS_ADD_RECORD_QRCODE");
        flagFieldNames.add("USER_T_GUESTS_ADD_RECORD_EMP");
        flagFieldNames.add("USER_T_GUESTS_CLOSE_RECORD");
        flagFieldNames.add("USER_T_GUESTS_DELETEPD");
        flagFieldNames.add("USER_T_GUESTS_QR");
        flagFieldNames.add("USER_T_EVENTS");
        flagFieldNames.add("USER_T_EVENTS_EDIT");
        flagFieldNames.add("USER_T_ALARM");
        flagFieldNames.add("USER_T_ALARM_EDITCONF");
        flagFieldNames.add("USER_T_ALARM_CMD");
        flagFieldNames.add("USER_T_ARCHIVE");
        flagFieldNames.add("USER_T_REPORTS");
        flagFieldNames.add("USER_T_REPORTS_EDIT");
        flagFieldNames.add("USER_T_REPORTS_DRAGS");
        flagFieldNames.add("USER_T_REPORTS_EXPLOSIVES");
        flagFieldNames.add("USER_REST_API");
        flagFieldNames.add("USER_OIF");
        flagFieldNames.add("USER_T_NFCTERMINAL");
        flagFieldNames.add("USER_T_NFCTERMINAL_REG_IN");
        flagFieldNames.add("USER_T_NFCTERMINAL_REG_OUT");
        flagFieldNames.add("USER_T_NFCTERMINAL_REG_AUTO");
        flagFieldNames.add("USER_T_NFCTERMINAL_SANCTIONS_POSSIBILITY");
        flagFieldNames.add("USER_T_KEYGUARD");
        flagFieldNames.add("USER_T_KEYGUARD_EDIT");
        flagFieldNames.add("USER_T_MOLOCKERS");
        flagFieldNames.add("USER_T_UNLOCK_MOLOCKERS");
        // Read directly like the other unhandled names; each entry gives at most one grant per
        // user row.
        flagFieldNames.add("USER_T_EDIT_MOLOCKERS_SETTINGS");
    }
}
