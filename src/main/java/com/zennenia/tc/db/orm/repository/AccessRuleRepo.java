/*
 * Loads, saves and deletes access rules stored in the ACCESSRULES table, and keeps each rule it
 * reads or writes in EntityCache. Every read ends in getFromDb, which maps rows to AccessRule
 * objects and caches them; the public getters then return cached objects, filtered by what the
 * active user may see. Query helpers first select matching IDs with a raw SQL tail, then resolve
 * those IDs through the cache. createRule inserts a bare rule bound to a department, addAccessRule
 * overwrites every column of an existing row by ID, and deleteRule marks a rule as deleted and
 * removes its bindings.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.repository.userrights.UserEntityBindingRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserRulesRepository;
import com.zennenia.tc.db.orm.service.RuleEntityInheritanceService;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.EventItemVarDataSource;
import com.zennenia.tc.param.operatorrights.bindings.UserRules;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.LocaleHacks;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.customcondition.entity.CustomCondition;
import com.zennenia.tc.tools.rulecondition.CustomRuleCondition;
import com.zennenia.tc.users.ActiveUser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class AccessRuleRepo extends Repository {

    /**
     * Reports the repository class itself, not the AccessRule entity class.
     */
    @Override
    public Class<?> getType() {
        return AccessRuleRepo.class;
    }

    /**
     * Returns null for IDs of zero or less, and for the CLIENT_EMAIL application type, before the
     * cache or database is touched.
     */
    public @Nullable AccessRule getAccessRule(int ruleId) {
        if (ruleId <= 0 || AppTypeHolder.getAppType() == AppTypeHolder.AppType.CLIENT_EMAIL)
            return null;

        AccessRule accessRule = EntityCache.get(AccessRule.class, ruleId);
        if (accessRule != null) {
            // Escort-group rules skip the visibility check, so a rule reached only through another
            // rule's escort link is still returned.
            if (accessRule.getType() != AccessRule.Type.ESCORT_GROUP && !ActiveUser.getUser().canSeeRule(ruleId)) {
                return null;
            }

            return accessRule;
        }

        // A cache miss reads the single row. A size other than 1 means the row is missing or was
        // skipped as quarantined, and the result is null.
        List<AccessRule> result = getFromDb(Collections.singletonList(ruleId));
        if (result != null && result.size() == 1) {
            AccessRule rule = result.get(0);
            if (rule.getType() == AccessRule.Type.ESCORT_GROUP || ActiveUser.getUser().canSeeRule(ruleId)) {
                return rule;
            }
        }

        return null;
    }

    /**
     * Keeps the caller's ID order and drops invisible or non-positive IDs; an empty or null input
     * gives an empty list.
     */
    public List<AccessRule> getAccessRules(Collection<Integer> ruleIds) {
        List<AccessRule> result = new ArrayList<>();
        if (ruleIds == null || ruleIds.isEmpty()) {
            return result;
        }

        // canSeeRule runs before the positivity test, so it is called even for IDs that are then
        // discarded.
        ArrayList<Integer> filteredRuleIds = ruleIds.stream().filter(id -> ActiveUser.getUser().canSeeRule(id) && id > 0)
                .collect(Collectors.toCollection(ArrayList::new));

        // Only IDs absent from the cache are queried, and getFromDb's return value is ignored. The
        // results are read back from the cache, which getFromDb fills row by row.
        ArrayList<Integer> idsToGet = filteredRuleIds.stream().filter(id -> EntityCache.get(AccessRule.class, id) == null)
                .collect(Collectors.toCollection(ArrayList::new));
        getFromDb(idsToGet);

        // Iterating filteredRuleIds rather than the query result keeps the caller's order, and
        // with it any ORDER BY used by getFilteredAccessRules. IDs that are still uncached, such
        // as quarantined or missing rows, are left out.
        filteredRuleIds.forEach(id -> {
            AccessRule rule = EntityCache.get(AccessRule.class, id);
            if (rule != null)
                result.add(rule);
        });

        return result;
    }

    /**
     * Any ID of zero or less makes the whole batch return empty, not just that ID. Mapped rules
     * are returned in database row order and are also put into EntityCache.
     */
    private List<AccessRule> getFromDb(Collection<Integer> ids) {
        List<AccessRule> result = new ArrayList<>();
        if (ids == null || ids.isEmpty() || ids.stream().anyMatch(item -> item <= 0))
            return result;

        return executeQuery(sqlConnection -> {
            // The quarantine ID set is read in full before the rule rows, so each rule row can be
            // checked against it in memory.
            Set<Integer> quarantineRuleIds = new HashSet<>();
            try (ResultSet resultSet = sqlConnection.query("SELECT ID FROM MISC_QUAR_RULES")) {
                while (resultSet.next())
                    quarantineRuleIds.add(resultSet.getInt("ID"));
            }
            try (ResultSet resultSet = sqlConnection.query("SELECT * FROM ACCESSRULES WHERE ID IN " + SqlUtils.toIdString(ids))) {
                while (resultSet.next()) {
                    String extIdString = resultSet.getString("EXTID");
                    // A rule is skipped when its EXTID parses as an integer found in the
                    // quarantine set. Null or non-numeric EXTID values never cause a skip.
                    if (extIdString != null) {
                        try {
                            int extId = Integer.parseInt(extIdString);
                            if (quarantineRuleIds.contains(extId)) {
                                continue;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    AccessRule accessRule = new AccessRule();
                    accessRule.setId(resultSet.getInt("ID"));
                    // Enum columns use valueOf, so a stored value that matches no constant name
                    // throws IllegalArgumentException and ends the whole read.
                    accessRule.setType(AccessRule.Type.valueOf(resultSet.getString("RULETYPE")));
                    accessRule.setAbsenceMode(AccessRule.AbsenceMode.valueOf(resultSet.getString("BREAK_TYPE")));
                    String name = resultSet.getString("NAME");
                    if (name != null)
                        accessRule.setName(LocaleHacks.hackDbString(name));
                    else
                        accessRule.setName("");
                    byte[] b = resultSet.getBytes("DESCRIPTION");
                    if (b != null)
                        accessRule.setDesc(LocaleHacks.hackDbString(Common.bytesToStr(b)));
                    else
                        accessRule.setDesc("");
                    accessRule.setPowerIdx(resultSet.getInt("POWERIDX"));
                    accessRule.setStartDate(resultSet.getDate("STARTDATE"));
                    accessRule.setEndDate(resultSet.getDate("ENDDATE"));
                    accessRule.setRedefinitionType(AccessRule.RedefinitionType.valueOf(resultSet.getString("REDEFINITIONTYPE")));
                    accessRule.setOverrideWT(resultSet.getBoolean("OVERRIDE_WT"));
                    accessRule.setApplyingForGuest(resultSet.getBoolean("GUEST"));
                    accessRule.setStdWeek(resultSet.getBoolean("STDWEEKMODE"));
                    // NRULES tells how many RULE0..RULE(n-1) blob columns to parse, and NSPECRULES
                    // does the same for SPECRULE/SPECDATE pairs. addAccessRule writes both counts
                    // so these loops stay in step with the columns.
                    int days = resultSet.getInt("NRULES");
                    int i;
                    for (i = 0; i < days; i++) {
                        b = resultSet.getBytes("RULE" + i);
                        DayRule dayRule = new DayRule();
                        // Parsing depends on the rule type and absence mode, so both must be set
                        // before the day loops run.
                        dayRule.parseBinData(b, accessRule.getType(), accessRule.getAbsenceMode());
                        accessRule.getDays().add(dayRule);
                    }
                    days = resultSet.getInt("NSPECRULES");
                    for (i = 0; i < days; i++) {
                        b = resultSet.getBytes("SPECRULE" + i);
                        DayRule dayRule = new DayRule();
                        dayRule.parseBinData(b, accessRule.getType(), accessRule.getAbsenceMode());
                        dayRule.setDate(resultSet.getDate("SPECDATE" + i));
                        accessRule.getSpecDays().add(dayRule);
                    }
                    accessRule.setWorkTimeMode(AccessRule.WorkTimeMode.valueOf(resultSet.getString("WTMODE")));
                    accessRule.setSpecOpReqA(resultSet.getBoolean("SPEC_OPREQA"));
                    accessRule.setSpecOpReqB(resultSet.getBoolean("SPEC_OPREQB"));
                    // An empty configuration value counts as absent. SIDEPARAM0 is read only when
                    // the setting is non-empty, and only the text "1" gives true.
                    String sideParam0Value = Configuration.get().getValue("AccessRules_SideParam0Bool");
                    if ((sideParam0Value != null) && (sideParam0Value.isEmpty()))
                        sideParam0Value = null;
                    if (sideParam0Value != null)
                        accessRule.setSideParam0(resultSet.getString("SIDEPARAM0").equals("1"));
                    else
                        accessRule.setSideParam0(false);
                    accessRule.setSpecExtReaderA(AccessRule.ExtReaderConf.valueOf(resultSet.getString("SPEC_EXTREADERA")));
                    accessRule.setSpecExtReaderB(AccessRule.ExtReaderConf.valueOf(resultSet.getString("SPEC_EXTREADERB")));
                    accessRule.setSpecDReadAction(AccessRule.DReadAction.valueOf(resultSet.getString("SPEC_DREAD_ACTION")));
                    accessRule.setSpecTwoPassA(resultSet.getInt("SPEC_DPASSA") == 1);
                    accessRule.setSpecTwoPassB(resultSet.getInt("SPEC_DPASSB") == 1);
                    accessRule.setSpecReqPinA(resultSet.getInt("SPEC_REQPINA") == 1);
                    accessRule.setSpecReqPinB(resultSet.getInt("SPEC_REQPINB") == 1);
                    accessRule.setSpecEscortA(resultSet.getInt("SPEC_ESCORTA") == 1);
                    accessRule.setSpecEscortB(resultSet.getInt("SPEC_ESCORTB") == 1);
                    // Resolves the escort rule through getAccessRule. ID 0 gives null without a
                    // query, a cached rule is reused, and otherwise another database read follows.
                    accessRule.setSpecEscortRule(getAccessRule(resultSet.getInt("SPEC_ESCORT_RULEID")));
                    accessRule.setSpecEscortProb(resultSet.getInt("SPEC_ESCORT_PROB"));
                    accessRule.setSpecPayItemA(resultSet.getInt("SPEC_PAYITEMA"));
                    accessRule.setSpecPayItemB(resultSet.getInt("SPEC_PAYITEMB"));
                    accessRule.setSpecAlkoAllowDrugA(resultSet.getBoolean("ALKO_ALLOWDRUNKA"));
                    accessRule.setSpecAlkoAllowDrugB(resultSet.getBoolean("ALKO_ALLOWDRUNKB"));
                    accessRule.setSpecAlkoProbA(resultSet.getInt("ALKO_PROBA"));
                    accessRule.setSpecAlkoProbB(resultSet.getInt("ALKO_PROBB"));
                    accessRule.setSpecAlkoMax(resultSet.getInt("ALKO_THR"));
                    accessRule.setParkingTariffId(resultSet.getInt("PARKING_TARIFF_ID"));
                    accessRule.setSpecExpTimeCollect(resultSet.getInt("SPEC_EXPTIMECOLLECT") > 0);
                    accessRule.setSpecFaceIA(AccessRule.FaceIPolicy.valueOf(resultSet.getString("FACEI_A")));
                    accessRule.setSpecFaceIB(AccessRule.FaceIPolicy.valueOf(resultSet.getString("FACEI_B")));
                    accessRule.setSpecFaceVA(AccessRule.FaceVPolicy.valueOf(resultSet.getString("FACEV_A")));
                    accessRule.setSpecFaceVB(AccessRule.FaceVPolicy.valueOf(resultSet.getString("FACEV_B")));
                    // Temperatures are stored as integer tenths: 365 becomes 36.5. Dividing an int
                    // by 10 always fits one decimal place, so UNNECESSARY rounding never throws
                    // here.
                    accessRule.setSpecWarnTempA(new BigDecimal(resultSet.getInt("WARN_TEMP_A")).divide(new BigDecimal(10), 1, RoundingMode.UNNECESSARY));
                    accessRule.setSpecAlertTempA(new BigDecimal(resultSet.getInt("ALERT_TEMP_A")).divide(new BigDecimal(10), 1, RoundingMode.UNNECESSARY));
                    accessRule.setSpecWarnTempB(new BigDecimal(resultSet.getInt("WARN_TEMP_B")).divide(new BigDecimal(10), 1, RoundingMode.UNNECESSARY));
                    accessRule.setSpecAlertTempB(new BigDecimal(resultSet.getInt("ALERT_TEMP_B")).divide(new BigDecimal(10), 1, RoundingMode.UNNECESSARY));
                    accessRule.setSpecMaskVA(AccessRule.MaskVPolicy.valueOf(resultSet.getString("MASKV_A")));
                    accessRule.setSpecMaskVB(AccessRule.MaskVPolicy.valueOf(resultSet.getString("MASKV_B")));
                    // Only JSON errors are caught and logged, leaving the rule's custom condition
                    // unset. An unknown COND_TYPE still throws from valueOf.
                    try {
                        String condTypeStr = resultSet.getString("COND_TYPE");
                        String customCondStr = resultSet.getString("CUSTOM_COND");
                        final CustomRuleCondition.Type condType = CustomRuleCondition.Type.valueOf(condTypeStr);
                        CustomCondition customCondition = new ObjectMapper().readValue(customCondStr, CustomCondition.class);
                        CustomRuleCondition ruleCondition = new CustomRuleCondition(condType, customCondition);
                        accessRule.setCustomCondition(ruleCondition);
                    } catch (JsonProcessingException e) {
                        Common.logException(e);
                    }
                    accessRule.setLprPolicyA(AccessRule.LprPolicy.valueOf(resultSet.getString("LPRPOLICY_A")));
                    accessRule.setLprPolicyB(AccessRule.LprPolicy.valueOf(resultSet.getString("LPRPOLICY_B")));
                    result.add(accessRule);
                    // Each mapped rule goes into the cache under its ID; getAccessRules relies on
                    // this to collect its results.
                    EntityCache.put(AccessRule.class, accessRule.getId(), accessRule);
                }
            }

            return result;
        });
    }

    /**
     * The filter is raw SQL placed after WHERE and may end with ORDER BY. That order survives
     * because getAccessRules keeps the ID order it is given.
     */
    private List<AccessRule> getFilteredAccessRules(String filter) {
        return executeQuery(sqlConnection -> {
            List<Integer> ids = new ArrayList<>();
            try (ResultSet resultSet = sqlConnection.query("SELECT ID FROM ACCESSRULES WHERE " + filter)) {
                while (resultSet.next())
                    ids.add(resultSet.getInt("ID"));
            }

            return getAccessRules(ids);
        });
    }

    /**
     * Uses the caller's connection for every statement. The new rule is AVAILABLE, has no day
     * rules, and has both start and end date set to today.
     */
    public int createRule(SqlConnection connection, String name, int powerIdx, int depId) throws SQLException {
        Date now = new Date();
        final String sDatetime = Common.formatDatetime(now);
        final String sDate = Common.formatDate(now);

        String sQuery = "INSERT INTO ACCESSRULES (NAME,POWERIDX,STATUS,CREATEDTIME,NRULES,NSPECRULES,STARTDATE,ENDDATE) " +
                "VALUES (?, " + powerIdx + ", 'AVAILABLE', '" + sDatetime + "', 0, 0, '" + sDate + "', '" + sDate + "' )";
        // Only the name is a bind parameter. The power index and dates are written into the SQL
        // text.
        connection.update(sQuery, name);
        // The generated ID must be read right after the insert, because the department binding and
        // inherited bindings below need it.
        int id = connection.queryLastAutoId("ACCESSRULES");
        connection.update("INSERT INTO DEPRULEBINDINGS (DEP_ID, RULE_ID) VALUES (" + depId + ", " + id + ")");
        // The overview carries only the new ID and the department as parent, which is enough for
        // the inheritance service to copy the parent's bindings.
        AccessRuleOverview rule = new AccessRuleOverview();
        rule.setId(id);
        rule.setParentId(depId);
        new RuleEntityInheritanceService().addBindings(connection, rule);

        return id;
    }

    /**
     * Creates an escort-group row with power index 0 and returns it through getAccessRule. Escort
     * groups bypass the visibility check, so the new rule comes back even if it is not in the
     * user's visible set.
     */
    public AccessRule addEscortGroupRule() {
        return executeQuery(sqlConnection -> {
            sqlConnection.update("INSERT INTO ACCESSRULES (RULETYPE,POWERIDX) VALUES ('ESCORT_GROUP',0)");
            return getAccessRule(sqlConnection.queryLastAutoId("ACCESSRULES"));
        });
    }

    /**
     * Despite its name, this updates the existing row whose ID matches the rule, writing every
     * mapped column, and then caches the passed object.
     */
    public void addAccessRule(AccessRule accessRule) throws SQLException {
        executeUpdateQuery(sqlConnection -> {
            // When escort is on for either side but no escort rule with a non-zero ID is linked, a
            // new escort group is created and linked first. The full update below then writes the
            // same link again.
            if ((accessRule.getSpecEscortRule() == null || accessRule.getSpecEscortRule().getId() == 0) && (accessRule.getSpecEscortA() || accessRule.getSpecEscortB())) {
                AccessRule escortRule = addEscortGroupRule();
                sqlConnection.update("UPDATE ACCESSRULES SET SPEC_ESCORT_RULEID=" + escortRule.getId() + " WHERE ID=" + accessRule.getId());
                accessRule.setSpecEscortRule(escortRule);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ACCESSRULES SET RULETYPE='").append(accessRule.getType().name()).append("',NAME=?,DESCRIPTION=?");
            sb.append(",STARTDATE='").append(accessRule.getStartDate());
            sb.append("',ENDDATE='").append(accessRule.getEndDate());
            sb.append("',OVERRIDE_WT=").append((accessRule.getOverrideWT()) ? "1" : "0");
            sb.append(",REDEFINITIONTYPE='").append(accessRule.getRedefinitionType().name());
            sb.append("',GUEST=").append((accessRule.getApplyingForGuest()) ? "1" : "0");

            // Bind values must follow the order of the ? markers: name, description, the RULE
            // blobs, the SPECRULE blobs, then COND_TYPE and CUSTOM_COND.
            Vector<Object> xQueryParams = new Vector<>();
            xQueryParams.add(accessRule.getName());
            xQueryParams.add(Common.strToBytes(accessRule.getDesc()));

            sb.append(",STDWEEKMODE=").append(accessRule.isStdWeek() ? "1" : "0");
            sb.append(",NRULES=").append(accessRule.getDays().size());
            for (int i = 0; i < accessRule.getDays().size(); i++) {
                sb.append(",RULE").append(i).append("=?");
                // In FIXED absence mode the blob comes from the single-argument getBinData, with
                // incorrect breaks removed. Other modes pass the absence mode to the encoder.
                xQueryParams.add(AccessRule.AbsenceMode.FIXED.equals(accessRule.getAbsenceMode()) ?
                        DayRule.removeIncorrectBreaks(accessRule.getDays().get(i).getBinData(accessRule.getType())) :
                        accessRule.getDays().get(i).getBinData(accessRule.getType(), accessRule.getAbsenceMode()));
            }

            sb.append(",NSPECRULES=").append(accessRule.getSpecDays().size());
            for (int i = 0; i < accessRule.getSpecDays().size(); i++) {
                // Each special day writes its blob as a parameter and its date as a formatted
                // literal, matching the SPECRULEi/SPECDATEi pairs read in getFromDb.
                sb.append(",SPECRULE").append(i).append("=?,SPECDATE").append(i).append("='")
                        .append(Common.formatDate(accessRule.getSpecDays().get(i).getDate())).append("'");
                xQueryParams.add(AccessRule.AbsenceMode.FIXED.equals(accessRule.getAbsenceMode()) ?
                        DayRule.removeIncorrectBreaks(accessRule.getSpecDays().get(i).getBinData(accessRule.getType())) :
                        accessRule.getSpecDays().get(i).getBinData(accessRule.getType(), accessRule.getAbsenceMode()));
            }
            sb.append(",WTMODE='").append(accessRule.getWorkTimeMode().name()).append("'");
            sb.append(",BREAK_TYPE='").append(accessRule.getAbsenceMode().name()).append("'");
            sb.append(",SPEC_OPREQA=").append(accessRule.getSpecOpReqA() ? 1 : 0);
            sb.append(",SPEC_OPREQB=").append(accessRule.getSpecOpReqB() ? 1 : 0);
            sb.append(",SIDEPARAM0=").append((accessRule.getSideParam0()) ? "1" : "0");
            sb.append(",SPEC_EXTREADERA='").append(accessRule.getSpecExtReaderA().name()).append("'");
            sb.append(",SPEC_EXTREADERB='").append(accessRule.getSpecExtReaderB().name()).append("'");
            sb.append(",SPEC_DREAD_ACTION='").append(accessRule.getSpecDReadAction().name()).append("'");
            sb.append(",SPEC_DPASSA=").append(accessRule.getSpecTwoPassA() ? "1" : "0");
            sb.append(",SPEC_DPASSB=").append(accessRule.getSpecTwoPassB() ? "1" : "0");
            sb.append(",SPEC_REQPINA=").append(accessRule.getSpecReqPinA() ? "1" : "0");
            sb.append(",SPEC_REQPINB=").append(accessRule.getSpecReqPinB() ? "1" : "0");
            sb.append(",SPEC_ESCORTA=").append(accessRule.getSpecEscortA() ? "1" : "0");
            sb.append(",SPEC_ESCORTB=").append(accessRule.getSpecEscortB() ? "1" : "0");
            // A missing escort rule is stored as 0, which getAccessRule turns back into null on
            // reload.
            sb.append(",SPEC_ESCORT_RULEID=").append(Optional.ofNullable(accessRule.getSpecEscortRule()).map(AccessRule::getId).orElse(0));
            sb.append(",SPEC_ESCORT_PROB=").append(accessRule.getSpecEscortProb());
            sb.append(",SPEC_PAYITEMA=").append(accessRule.getSpecPayItemA());
            sb.append(",SPEC_PAYITEMB=").append(accessRule.getSpecPayItemB());

            sb.append(",LPRPOLICY_A='").append(accessRule.getLprPolicyA().name()).append("'");
            sb.append(",LPRPOLICY_B='").append(accessRule.getLprPolicyB().name()).append("'");

            sb.append(",FACEI_A='").append(accessRule.getSpecFaceIA().name()).append("'");
            sb.append(",FACEI_B='").append(accessRule.getSpecFaceIB().name()).append("'");
            sb.append(",FACEV_A='").append(accessRule.getSpecFaceVA().name()).append("'");
            sb.append(",FACEV_B='").append(accessRule.getSpecFaceVB().name()).append("'");

            // Converts back to integer tenths: 36.5 becomes 365. A value with more than one
            // decimal, such as 36.55, makes intValueExact throw ArithmeticException and no update
            // is sent.
            sb.append(",WARN_TEMP_A=").append((accessRule.getSpecWarnTempA().multiply(new BigDecimal(10))).intValueExact());
            sb.append(",ALERT_TEMP_A=").append((accessRule.getSpecAlertTempA().multiply(new BigDecimal(10))).intValueExact());
            sb.append(",WARN_TEMP_B=").append((accessRule.getSpecWarnTempB().multiply(new BigDecimal(10))).intValueExact());
            sb.append(",ALERT_TEMP_B=").append((accessRule.getSpecAlertTempB().multiply(new BigDecimal(10))).intValueExact());

            sb.append(",MASKV_A='").append(accessRule.getSpecMaskVA().name()).append("'");
            sb.append(",MASKV_B='").append(accessRule.getSpecMaskVB().name()).append("'");

            sb.append(",ALKO_ALLOWDRUNKA=").append((accessRule.getSpecAlkoAllowDrugA()) ? "1" : "0");
            sb.append(",ALKO_ALLOWDRUNKB=").append((accessRule.getSpecAlkoAllowDrugB()) ? "1" : "0");
            sb.append(",ALKO_PROBA=").append(accessRule.getSpecAlkoProbA());
            sb.append(",ALKO_PROBB=").append(accessRule.getSpecAlkoProbB());
            sb.append(",ALKO_THR=").append(accessRule.getSpecAlkoMax());
            sb.append(",PARKING_TARIFF_ID=").append(accessRule.getParkingTariffId());
            sb.append(",SPEC_EXPTIMECOLLECT=").append(accessRule.getSpecExpTimeCollect() ? "1" : "0");

            // When no custom condition is set, COND_TYPE and CUSTOM_COND are left unchanged in the
            // database.
            if (accessRule.getCustomCondition() != null) {
                CustomRuleCondition.Type type = accessRule.getCustomCondition().type();
                CustomCondition customCondition = accessRule.getCustomCondition().customCondition();
                try {
                    sb.append(",COND_TYPE=?");
                    xQueryParams.add(type.name());
                    sb.append(",CUSTOM_COND=?");
                    String customConditionJson = new ObjectMapper().writeValueAsString(customCondition);
                    xQueryParams.add(customConditionJson);
                } catch (JsonProcessingException e) {
                    Common.logException(e);
                }
            }

            sb.append(" WHERE ID=").append(accessRule.getId());
            sqlConnection.update(sb.toString(), xQueryParams.toArray());
            // The cache is updated only after the update statement has run, so a failed update
            // leaves the cached copy as it was.
            EntityCache.put(AccessRule.class, accessRule.getId(), accessRule);
        });
    }

    /**
     * Runs the delete on a pooled connection and returns it to the pool in every case. A database
     * error is logged and shown as an error dialog instead of being thrown.
     */
    public void deleteRule(int ruleId) {
        SqlConnection connection = SqlPool.alloc();
        try {
            deleteRule(connection, ruleId);
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * IDs below 1 are ignored. The rule whose ID is stored as ID_DEFAULT_RULE is never deleted,
     * and no error is reported for it.
     */
    public void deleteRule(SqlConnection connection, int ruleId) throws SQLException {
        if (ruleId < 1)
            return;

        // The rule is loaded before its row changes, because its escort link and name are needed
        // below for cleanup and the user log.
        AccessRule item = getAccessRule(ruleId);
        if (Globals.get().getInt("ID_DEFAULT_RULE") != ruleId) {
            String sDatetime = Common.formatDatetime(new Date());
            // This is a soft delete: the row stays with status DELETED and a deletion time, and
            // its escort link is cleared.
            String sQuery = "UPDATE ACCESSRULES SET STATUS='DELETED', SPEC_ESCORT_RULEID=0, DELETEDTIME='" + sDatetime + "' WHERE ID=" + ruleId;
            connection.update(sQuery);
            DbCommonRequests.deleteByIdFromDb("DEPRULEBINDINGS", "RULE_ID", ruleId);
            DbCommonRequests.deleteByIdFromDb("ZONERULEBINDINGS", "RULE_ID", ruleId);

            int escortRuleId = Optional.ofNullable(item.getSpecEscortRule()).map(AccessRule::getId).orElse(0);
            // The linked escort group is removed outright, together with its personal bindings.
            // The RULETYPE condition keeps a normal rule from being deleted this way.
            if (escortRuleId > 0) {
                sQuery = "DELETE FROM ACCESSRULES WHERE RULETYPE='ESCORT_GROUP' AND ID=" + escortRuleId;
                connection.update(sQuery);
                sQuery = "DELETE FROM RULEBINDINGS WHERE RULE_ID=" + escortRuleId;
                connection.update(sQuery);
            }

            UserEntityBindingRepository<UserRules> rulesRepo = RepositoryProvider.getInstance().getRepository(UserRulesRepository.class);
            // Removes the per-user rights entries that refer to this rule.
            rulesRepo.deleteByEntityIds(connection, Collections.singleton(ruleId));
            UserLog.log(Common.getStr("UserLog.rules.del", item.getName()));
            EntityCache.remove(AccessRule.class, ruleId);
        }
    }

    /**
     * Returns true when no AVAILABLE rule has exactly this name; deleted rules do not block reuse
     * of a name.
     */
    public boolean checkRuleName(final String name) {
        return executeQuery(sqlConnection -> {
            try (ResultSet resultSet = sqlConnection.query(
                    "SELECT COUNT(*) AS C FROM ACCESSRULES WHERE STATUS = 'AVAILABLE' AND NAME = ?", name)) {
                resultSet.next();
                return resultSet.getInt("C") == 0;
            }
        });
    }

    /**
     * Matches every rule whose name starts with the given prefix, whatever its status.
     */
    public List<AccessRule> getAccessRulesForSimulator() {
        return getFilteredAccessRules("NAME LIKE 'Simulator rule%'");
    }

    /**
     * Keeps available rules that are escort groups, have power index 15, or end today or later.
     * The dates are compared using today's date formatted by Common.formatDate, and the result is
     * ordered by start date.
     */
    public List<AccessRule> getAccessRulesWithoutObsolete() {
        String date = Common.formatDate(new Date());
        String sQuery = String.format("STATUS='AVAILABLE' AND (RULETYPE='ESCORT_GROUP' OR POWERIDX=15 OR ('%s'<=ENDDATE))" +
                "ORDER BY STARTDATE", date);
        return getFilteredAccessRules(sQuery);
    }

    /**
     * Returns only NORMAL available rules. The default rule appears only if it is itself available
     * and NORMAL.
     */
    public List<AccessRule> getAllAccessRules() {
        int iPreCreatedRuleId = Globals.get().getInt("ID_DEFAULT_RULE");
        ArrayList<AccessRule> result = new ArrayList<>(RepositoryProvider.getInstance()
                .getRepository(AccessRuleRepo.class).getFilteredAccessRules(  // первым идет правило "По умолчанию"
                "STATUS='AVAILABLE' AND RULETYPE='NORMAL' AND ID=" + iPreCreatedRuleId));

        result.addAll(
                getFilteredAccessRules(
                        "STATUS='AVAILABLE' AND RULETYPE='NORMAL' AND ID!="
                                + iPreCreatedRuleId + " ORDER BY STARTDATE"
                )
        ); // сначала старые правила

        return result;
    }

    /**
     * Selects available rules with power index 15, of any rule type.
     */
    public List<AccessRule> getAllFirstLevelAccessRules() {
        return new ArrayList<>(RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class).getFilteredAccessRules("STATUS='AVAILABLE' AND POWERIDX=15"));
    }

    /**
     * Fills the event's "in" and "out" access text from the first matching rule that has a day
     * rule for the event date. If no such rule exists, both cached values stay unchanged.
     */
    public void fillInOutAccess(EventItemVarDataSource eventItemVarDataSource) {
        final EventItem eventItem = eventItemVarDataSource.getEventItem();
        final String sNowDate = Common.formatDate(eventItem.getDate());

        // Candidate rules are NORMAL, available, bound to the event's employee and already
        // started. Either they have power index 15, or they have index 12 to 14, are not yet ended
        // and are bound to the event's device. Ascending POWERIDX means rules with index 12 to 14
        // are tried before those with index 15.
        final String sQuery = String.format(" STATUS='AVAILABLE' AND RULETYPE='NORMAL' AND ID IN (SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID=%d) AND " +
                "STARTDATE<='%s' AND (POWERIDX=15 OR ((POWERIDX BETWEEN 12 " +
                "AND 14) AND '%s'<=ENDDATE AND ID IN (SELECT RULE_ID FROM DEVRULEBINDINGS WHERE DEV_ID=%d))) ORDER BY POWERIDX", eventItem.getEmp(), sNowDate, sNowDate, eventItem.getAp());

        List<AccessRule> accessRules = getFilteredAccessRules(sQuery);
        for (AccessRule accessRule : accessRules) {
            DayRule dayRule = accessRule.getDayRuleForDate(eventItem.getDate());
            if (dayRule != null) {
                // Intervals are rendered with the localized "no access" text, which stands in for
                // a direction that has no intervals.
                String no = Common.getStr("Monitoring.EventItemVarDataSource.NoAccess");
                eventItemVarDataSource.setInAccessCache(DayRule.intervalsToStr(dayRule.getIn(), no));
                eventItemVarDataSource.setOutAccessCache(DayRule.intervalsToStr(dayRule.getOut(), no));
                return;
            }
        }
    }
}
