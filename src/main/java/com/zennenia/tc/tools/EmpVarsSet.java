/*
 * Resolves template variable names to values for one employee. getVars lists the variables a
 * template can offer, isVarSupported tells whether a name is handled, and getVarValue dispatches a
 * name to a private getter in a fixed order of checks. Callers set the employee with setEmp or the
 * constructor, and optionally the key with setKey, before asking for values; until a positive id
 * is set every lookup yields null. Basic info, access point list, side parameters, accounts and
 * today's charges are cached per employee, while the notification end date, e-mail and rules are
 * queried on every call.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.misc.itemassigment.MiscItemAssigmentTab;
import com.zennenia.tc.monitoring.templateblocks.BasicEmpInfo;
import com.zennenia.tc.pay.AccType;
import com.zennenia.tc.pay.AccTypesDataHolder;
import com.zennenia.tc.pay.Account;
import com.zennenia.tc.pay.AccountSet;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

// набор переменных шаблона для сотрудника; значения загружаются лениво
// и кэшируются до смены сотрудника
public class EmpVarsSet implements StringVarDataSource {

    /**
     * -1 marks no employee; every getter treats any id of zero or below the same way.
     */
    private int empId = -1;
    /**
     * Not cleared by setEmp, so a key set earlier stays in effect for the next employee until
     * setKey is called again.
     */
    private byte[] key = null;
    private BasicEmpInfo basicEmpInfoCache = null;
    private String apListCache = null;
    /**
     * Keyed only by the variable name and shared by PERSONAL and GUEST_BINDING side parameters.
     */
    private HashMap<String /* varName */, String /* value */> sideParamsCache = null;
    /**
     * Keyed by account type id and filled on the first PAYACCOUNT lookup.
     */
    private HashMap<Integer /* accTypeId */, Account> accountCache = null;
    /**
     * Holds the sum of today's MENU_PAY charges per account type; null before loading and again
     * after a failed load, so the load is retried.
     */
    private HashMap<Integer /* accTypeId */, Double /* chargeValue */> chargeCache = null;

    // не тратит время на SQL-запросы, пока их значения не понадобятся
    public EmpVarsSet() {
    }

    public EmpVarsSet(int empId) {
        setEmp(empId);
    }

    // сбрасывает кэш, если empId изменился
    public void setEmp(int empId) {
        // The early return keeps all caches when the same id is set again, so repeated calls for
        // one employee cost nothing.
        if (this.empId == empId) {
            return;
        }

        this.empId = empId;
        basicEmpInfoCache = null;
        apListCache = null;
        sideParamsCache = null;
        accountCache = null;
        chargeCache = null;
    }

    // параметр key влияет только на переменные %OBJKEY% и %CODEKEY_DESC%
    // можно оставлять не установленным (null)
    public void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * Adds one total variable, then one per account type in holder order, suffixed with the type
     * id; e.g. type id 3 gives PAYCHARGETODAY3, which getPayChargeToday parses back.
     */
    private static void addPayChargeTodayVars(Vector<CondVar> target) {
        target.add(new CondVar("PAYCHARGETODAY"));
        AccTypesDataHolder accTypes = Database.getAccTypesDataHolder();
        for (int i = 0; i < accTypes.getCount(); i++) {
            AccType accType = accTypes.getItem(i);
            target.add(new CondVar("PAYCHARGETODAY" + accType.getId(),
                    String.format(Common.getStr("CondVarDescription.PAYCHARGETODAY_id"), accType.getName())));
        }
    }

    /**
     * Same scheme as the charge variables: PAYACCOUNTS for all accounts, then PAYACCOUNT<id> per
     * type, parsed back by getPayAccount.
     */
    private static void addPayAccountVars(Vector<CondVar> target) {
        target.add(new CondVar("PAYACCOUNTS"));
        AccTypesDataHolder accTypes = Database.getAccTypesDataHolder();
        for (int i = 0; i < accTypes.getCount(); i++) {
            AccType accType = accTypes.getItem(i);
            target.add(new CondVar("PAYACCOUNT" + accType.getId(),
                    String.format(Common.getStr("CondVarDescription.PAYACCOUNT_id"), accType.getName())));
        }
    }

    /**
     * Builds a fresh Vector from the current holders on each call, so newly added account types
     * and side parameters appear.
     */
    public static Vector<CondVar> getVars() {
        Vector<CondVar> r = new Vector<CondVar>();
        for (CondVar cv : BasicEmpInfo.getVars()) {
            r.add(cv);
        }
        r.add(new CondVar("AP_ACCESS"));
        r.add(new CondVar("SMSTILLDATE"));
        for (CondVar cv : SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL)) {
            r.add(cv);
        }
        addPayAccountVars(r);
        addPayChargeTodayVars(r);
        r.add(new CondVar("RULES_MAIN"));
        r.add(new CondVar("RULES_ALL"));
        r.add(new CondVar("EMAIL"));
        return r;
    }

    /**
     * Order matters. OBJKEY and CODEKEY_DESC are handled here only with an 8-byte key; otherwise
     * they fall through to the later checks. Side parameters are tested before the PAYACCOUNT and
     * PAYCHARGETODAY prefixes, and "PAYACCOUNTS" is caught by the PAYACCOUNT prefix test. Unknown
     * names give null.
     */
    public String getVarValue(String varName) {
        if (empId <= 0 || varName == null) {
            return null;
        }
        if ("OBJKEY".equals(varName) && key != null && key.length == 8) {
            CodeKeyDispFormat codeKeyDispFormat = CodeKeyDispFormat.detect(key);
            return codeKeyDispFormat.keyToString(key);
        } else if ("CODEKEY_DESC".equals(varName) && key != null && key.length == 8) {
            return getBasicEmpInfo().getKeyDesc(key);
        } else if (BasicEmpInfo.isVarSupported(varName)) {
            return getBasicEmpInfo().getVarValue(varName);
        } else if ("AP_ACCESS".equals(varName)) {
            return getApList();
        } else if ("SMSTILLDATE".equals(varName)) {
            return getSmsTillDate();
        } else if (SideParamTypesHolder.get().isVarSupported(SideParamType.TableId.PERSONAL, varName)) {
            return getSideParam(SideParamType.TableId.PERSONAL, empId, varName);
        } else if (SideParamTypesHolder.get().isVarSupported(SideParamType.TableId.GUEST_BINDING, varName)) {
            // Guest binding side parameters use the guestBindingId from the employee's basic info,
            // loading that info if needed.
            return getSideParam(SideParamType.TableId.GUEST_BINDING, getBasicEmpInfo().guestBindingId, varName);
        } else if (varName.startsWith("PAYACCOUNT")) {
            return getPayAccount(varName);
        } else if (varName.startsWith("PAYCHARGETODAY")) {
            return getPayChargeToday(varName);
        } else if ("RULES_MAIN".equals(varName) || "RULE".equals(varName)) {  //RULE — то же, что RULES_MAIN
            return getRuleMain();
        } else if ("RULES_ALL".equals(varName)) {
            return getRulesAll();
        } else if ("MISC_ITEMSASS_OWNED".equals(varName))
            return MiscItemAssigmentTab.getOwnedVarValue(empId);
        else if ("EMAIL".equals(varName)) {
            return getEmail();
        } else {
            return null;
        }
    }

    /**
     * Must accept the same names that getVarValue resolves, so both need changing together.
     */
    public static boolean isVarSupported(String varName) {
        if (varName == null)
            return false;
        return BasicEmpInfo.isVarSupported(varName) ||
                "AP_ACCESS".equals(varName) ||
                "SMSTILLDATE".equals(varName) ||
                SideParamTypesHolder.get().isVarSupported(SideParamType.TableId.PERSONAL, varName) ||
                SideParamTypesHolder.get().isVarSupported(SideParamType.TableId.GUEST_BINDING, varName) ||
                varName.startsWith("PAYACCOUNT") ||
                varName.startsWith("PAYCHARGETODAY") ||
                "RULES_MAIN".equals(varName) ||
                ("RULE".equals(varName)) ||
                "RULES_ALL".equals(varName) ||
                "MISC_ITEMSASS_OWNED".equals(varName) ||
                "EMAIL".equals(varName);
    }

    /**
     * For a non-positive id a new empty BasicEmpInfo is returned on each call and nothing is
     * cached.
     */
    private BasicEmpInfo getBasicEmpInfo() {
        if (empId <= 0) {
            return new BasicEmpInfo();
        } else {
            if (basicEmpInfoCache == null) {
                basicEmpInfoCache = new BasicEmpInfo();
                basicEmpInfoCache.setIgnoreGuestDateCre(true);
                basicEmpInfoCache.setEmp(empId);
            }

            return basicEmpInfoCache;
        }
    }

    private String getApList() {
        if (empId <= 0) {
            return "";
        } else {
            if (apListCache == null) {
                // Set to "" before loading, so if Common.getApList throws, later calls return ""
                // without retrying.
                apListCache = "";
                // An empty ApMask is passed as the default value.
                ApMask apMask = Common.getOrDefaultSafe(() ->
                                new ApMask(RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class).
                                        getAllBindingsForEmp(empId)),
                        new ApMask());
                apListCache = Common.getApList(apMask, true);
            }

            return apListCache;
        }
    }

    /**
     * Not cached: each call runs its own query.
     */
    private String getSmsTillDate() {
        if (empId <= 0) {
            return "";
        }

        SqlConnection xSqlConnection = null;

        try {
            xSqlConnection = SqlPool.alloc();
            StringBuilder xSB = new StringBuilder();
            // Because of the NOT NULL filter, an employee without an end date yields no row and so
            // "".
            xSB.append("SELECT NTFY_ENDDATE FROM PERSONAL WHERE ID=").append(empId).
                    append(" AND NTFY_ENDDATE IS NOT NULL");
            ResultSet xSqlRes = xSqlConnection.query(xSB.toString());

            if (!xSqlRes.next()) {
                return "";
            }

            // java.sql.Date.toString formats as yyyy-mm-dd.
            return xSqlRes.getDate("NTFY_ENDDATE").toString();
        } catch (Exception xE) {
            Common.logException(xE);
            return "";
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    private String getSideParam(SideParamType.TableId tableId, int objId, String varName) {
        if (objId <= 0) {
            return "";
        }

        if (sideParamsCache == null) {
            sideParamsCache = new HashMap<>();
        }

        String result = sideParamsCache.get(varName);
        if (result == null) {
            try {
                // The suffix after the table's variable prefix is a 1-based number turned into a
                // 0-based index; e.g. suffix "3" gives index 2. A non-numeric suffix throws and is
                // handled by the catch below.
                int number = Integer.parseInt(varName.substring(tableId.getVarPrefix().length()))-1;
                SideParamType sp = SideParamTypesHolder.get().getParamByIdx(tableId, number);
                // An unknown index returns null and caches nothing, so it is looked up again on
                // every call.
                if (sp == null)
                    return null;
                String value = SideParamTypesHolder.get().getSideparamValue(tableId, objId, number);
                value = SideParamTypesHolder.get().humanizeSideparamValue(tableId, number, value);
                sideParamsCache.put(varName, value);
            } catch (Exception xE) {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }

            result = sideParamsCache.get(varName);
        }

        return result;
    }

    private String getPayAccount(String varName) {
        if (empId <= 0) {
            return "";
        }

        int accTypeId;
        // "PAYACCOUNTS" maps to 0, and so does "PAYACCOUNT0" through the parse below; both list
        // all accounts.
        if ("PAYACCOUNTS".equals(varName)) {
            accTypeId = 0;
        } else if (varName.startsWith("PAYACCOUNT")) {
            try {
                accTypeId = Integer.parseInt(varName.substring("PAYACCOUNT".length()));
            } catch (Exception e) {
                return "";
            }
        } else
            return "";


        // Loaded once per employee, one Account per type id; a later account with the same type id
        // replaces the earlier one.
        if (accountCache == null) {
            accountCache = new HashMap<>();
            AccountSet as = new AccountSet();
            as.loadForEmp(empId);
            for (int i = 0; i < as.getCount(); i++) {
                Account a = as.getItem(i);
                accountCache.put(a.getTypeId(), a);
            }
        }

        if (accountCache == null) {
            return "";
        }

        // Each account becomes a localized line with its type name and balance, joined by
        // newlines; order follows HashMap iteration, not type order.
        if (accTypeId == 0) {
            String r = "";
            for (Account a : accountCache.values()) {
                String s = Common.getStr("PayDeskTab.EmpInfoText.AccountsBalance",
                        Database.getAccTypesDataHolder().getNameById(a.getTypeId()),
                        a.getValue());
                if (r.length() != 0) {
                    r += "\n";
                }

                r += s;
            }

            return r;
        } else {
            Account a = accountCache.get(accTypeId);
            // A type with no account gives "".
            return a == null ? "" : String.valueOf(a.getValue());
        }
    }

    private String getPayChargeToday(String varName) {
        if (empId <= 0) {
            return "";
        }

        String prefix = "PAYCHARGETODAY";
        if (!varName.startsWith(prefix)) {
            return "";
        }

        // A bare PAYCHARGETODAY keeps 0 and sums all types; "PAYCHARGETODAY0" does the same.
        int accTypeId = 0;
        if (!varName.equals(prefix)) {
            try {
                accTypeId = Integer.parseInt(varName.substring(prefix.length()));
            } catch (Exception e) {
                return "";
            }
        }

        // Computed once per employee, so "today" is fixed at the first lookup until the employee
        // changes.
        if (chargeCache == null) {
            chargeCache = new HashMap<>();
            SqlConnection xSqlConnection = null;

            try {
                xSqlConnection = SqlPool.alloc();

                // Takes year, month and day of today and tomorrow; Calendar.MONTH is zero-based,
                // hence +1. On the last day of a month tomorrow is day 1 of the next month.
                Calendar xCal = Common.createCalendar();
                Date now = new Date();
                xCal.setTime(now);
                int y1 = xCal.get(Calendar.YEAR);
                int m1 = xCal.get(Calendar.MONTH) + 1;
                int d1 = xCal.get(Calendar.DAY_OF_MONTH);
                xCal.setTime(Common.addDaysToDate(now, 1));
                int y2 = xCal.get(Calendar.YEAR);
                int m2 = xCal.get(Calendar.MONTH) + 1;
                int d2 = xCal.get(Calendar.DAY_OF_MONTH);

                StringBuilder xSB = new StringBuilder();
                // Selects MENU_PAY log rows for any account of the employee, with LOGTIME from
                // today's midnight up to but excluding tomorrow's midnight.
                xSB.append("SELECT NEWVALUE,OLDVALUE,TYPEID FROM PAYLOG LEFT JOIN PAYACCS ON PAYLOG.ACCID=PAYACCS.ID ").
                        append("WHERE PAYLOG.ACCID IN (SELECT ID FROM PAYACCS WHERE OBJID=").append(empId).append(" ) AND ").
                        append("OPTYPE='MENU_PAY' AND ").
                        append(String.format("LOGTIME>='%04d-%02d-%02d 00:00:00' AND LOGTIME<'%04d-%02d-%02d 00:00:00'",
                                y1, m1, d1, y2, m2, d2));

                ResultSet xSqlRes = xSqlConnection.query(xSB.toString());
                while (xSqlRes.next()) {
                    // A charge is old minus new balance, e.g. 100 to 70 gives 30; a row raising
                    // the balance gives a negative amount that lowers the sum. Amounts add up per
                    // TYPEID.
                    double value = xSqlRes.getDouble("OLDVALUE") - xSqlRes.getDouble("NEWVALUE");
                    int typeId = xSqlRes.getInt("TYPEID");
                    Double value0 = chargeCache.get(typeId);
                    chargeCache.put(typeId, (value0 == null ? 0 : value0) + value);
                }
            } catch (Exception xE) {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                // Reset so the next call retries, while this call returns "".
                chargeCache = null;
            } finally {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }

        if (chargeCache == null) {
            return "";
        }

        double value = 0;
        if (accTypeId == 0) {
            for (double v : chargeCache.values()) {
                value += v;
            }
        } else {
            Double v = chargeCache.get(accTypeId);
            if (v != null) {
                value = v;
            }
        }

        // Formats as a double, e.g. "30.0", and "0.0" when there are no charges.
        return String.valueOf(value);
    }

    private String getEmail() {
        if (empId <= 0) {
            return "";
        }

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            // Not cached; getString returns null for an SQL NULL, so this can return null.
            ResultSet xSqlRes = xSqlConnection.query("SELECT EMAIL FROM PERSONAL WHERE ID=" + empId);
            if (!xSqlRes.next()) {
                return "";
            }
            return xSqlRes.getString("EMAIL");
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return "";
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    private String getRuleMain() {
        return getRuleMainOrRulesAll(true);
    }

    private String getRulesAll() {
        return getRuleMainOrRulesAll(false);
    }

    /**
     * Main uses POWERIDX 15 and all uses 12 to 15; only AVAILABLE rules bound to the employee in
     * RULEBINDINGS count. Names pass through LocaleHacks.hackDbString and are joined by newlines.
     * Failure returns null, while no employee returns "".
     */
    private String getRuleMainOrRulesAll(boolean isMainRuleOnly) {
        if (empId <= 0) {
            return "";
        }
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            StringBuilder xSB = new StringBuilder();
            xSB.append("SELECT NAME FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND ID IN (").
                    append("SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID=").append(empId).append(")").
                    append(isMainRuleOnly ? " AND POWERIDX=15" : " AND (POWERIDX BETWEEN 12 AND 15)");
            ResultSet xSqlRes = xSqlConnection.query(xSB.toString());
            StringBuilder xStrBuilder = new StringBuilder();
            while (xSqlRes.next()) {
                if (xStrBuilder.length() != 0) {
                    xStrBuilder.append("\n");
                }
                xStrBuilder.append(LocaleHacks.hackDbString(xSqlRes.getString("NAME")));
            }
            return xStrBuilder.toString();
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return null;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }
}
