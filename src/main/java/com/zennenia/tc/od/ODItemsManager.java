/*
 * Reads, updates and deletes rows of the ODITEMS table, using pooled connections or a caller's
 * SyncTransaction, and reshapes loaded ODItem lists for one day's calculations. The public
 * wrappers that take no transaction open their own SyncTransaction, pass a null audit point and
 * commit, so the change is recorded as a single UserLog line. Callers that pass an AuditPoint
 * instead get one audit record per affected row, built from rows read before the change.
 * prepareODItems copies items and clips them to one calendar day; the deprecated prepareODItemsEx
 * and prepareODItemsForType both build on it, and mergeIntervals joins overlapping presence
 * intervals with a begin/end sweep ordered by the inner Timestamp class.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.reports.fw.EmpPresenceTime;
import com.zennenia.tc.rules.DayRule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * One shared instance is obtained through get(). The class holds no other state, so every method
 * works only from its arguments and the database.
 */
public class ODItemsManager {
    /**
     * Created lazily by get(); it is null until the first call.
     */
    private static ODItemsManager instance = null;

    /**
     * Private, so instances come only from get().
     */
    private ODItemsManager() {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ODItemsManager get() {
        if (instance == null) {
            instance = new ODItemsManager();
        }
        return instance;
    }


    /**
     * Returns items whose interval touches [beginTime, endTime], ordered by begin, end, number and
     * type. A row matches if its begin lies in the range, its end lies in the range, or it starts
     * before and ends after the whole range. For a range of 09:00–10:00, an item from 08:00 to
     * 11:00 matches only through the third test. A null empsId means all employees. On
     * SQLException the error is logged and reported, and the rows read so far are returned.
     */
    public Vector<ODItem> getOdItemsByEmpsId(Set<Integer> empsId, java.util.Date beginTime, java.util.Date endTime) {
        Vector<ODItem> simOdItems = new Vector<>();
        String strBeginTime = Common.formatDatetime(beginTime);
        String strEndTime = Common.formatDatetime(endTime);
        SqlConnection xSqlConnection = null;
        StringBuilder strEmpsId = new StringBuilder();

        // Ids are written into the IN list only when there are 5000 or fewer. Above that the
        // string stays empty, the query covers every employee, and the row loop filters by
        // contains instead.
        if (empsId != null) {
            if (empsId.size() <= 5000) {
                Iterator itr = empsId.iterator();
                while (itr.hasNext()) {
                    strEmpsId.append(itr.next().toString());
                    if (itr.hasNext()) {
                        strEmpsId.append(",");
                    }
                }
            }
        }

        try {
            xSqlConnection = SqlPool.alloc();

            String query;
            // An empty id string means no inline filter. That happens for a null set, an empty set
            // or a set of more than 5000 ids.
            if (strEmpsId.length() != 0) {
                query = "SELECT * FROM ODITEMS WHERE EMP_ID IN (%s)" +
                        " AND " +
                        "(('%s' <= BEGIN_TIME AND BEGIN_TIME <= '%s') OR " +
                        "('%s' <= END_TIME AND END_TIME <= '%s') OR" +
                        "(BEGIN_TIME <= '%s' AND '%s' <= END_TIME))" +
                        " ORDER BY " +
                        "BEGIN_TIME, END_TIME, NUMBER, TYPE_ID";
                query = String.format(query, strEmpsId.toString(),
                        strBeginTime, strEndTime,
                        strBeginTime, strEndTime, strBeginTime, strEndTime);
            } else {
                query = "SELECT * FROM ODITEMS WHERE (('%s' <= BEGIN_TIME AND BEGIN_TIME <= '%s') OR " +
                        "('%s' <= END_TIME AND END_TIME <= '%s') OR" +
                        "(BEGIN_TIME <= '%s' AND '%s' <= END_TIME))" +
                        " ORDER BY " +
                        "BEGIN_TIME, END_TIME, NUMBER, TYPE_ID";
                query = String.format(query, strBeginTime, strEndTime, strBeginTime, strEndTime,
                        strBeginTime, strEndTime);
            }



            ResultSet sqlRes = xSqlConnection.query(query);

            while (sqlRes.next()) {
                // too many ids for the query: filter the rows here instead
                if (empsId != null) {
                    // With an inline list, every returned row already matches and is added
                    // directly; otherwise the set decides. For an empty, non-null set nothing
                    // passes, so the result is empty.
                    if (strEmpsId.length() != 0 || empsId.contains(sqlRes.getInt("EMP_ID"))) {
                        simOdItems.add(new ODItem(sqlRes));
                    }
                    // The continue leaves the unconditional add below to the null-set case only.
                    continue;
                }
                simOdItems.add(new ODItem(sqlRes));
            }
        } catch (SQLException xE) {
            xE.printStackTrace();
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            // The connection goes back to the pool whether or not the query succeeded.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        return simOdItems;
    }

    /**
     * The id is bound as a parameter. If several rows came back, the last one read would win. Null
     * is returned when no row matches or the query fails.
     */
    public ODItem getODItemById(int id) {
        ODItem item = null;
        SqlConnection xSqlConnection = null;

        try {
            xSqlConnection = SqlPool.alloc();
            String query = "SELECT * FROM ODITEMS WHERE ID = ?";
            ResultSet sqlRes = xSqlConnection.query(query, id);
            while (sqlRes.next())
                item = new ODItem(sqlRes);
        } catch (SQLException xE) {
            xE.printStackTrace();
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        return item;
    }


    /**
     * ids must be an already joined, comma-separated list of numbers; it is placed into the IN
     * clause as it is. The method reuses the caller's connection and leaves error handling to the
     * caller.
     */
    private List<ODItem> getODItemsByIds(SqlConnection connection, String ids) throws SQLException {
        List<ODItem> items = new ArrayList<>();
        ResultSet result = connection.query("SELECT * FROM ODITEMS WHERE ID IN (" + ids + ")");
        while (result.next()) {
            items.add(new ODItem(result));
        }
        return items;
    }

    /**
     * Allocates a pooled connection for the overload below and releases it in finally. If the
     * query fails, the error is reported and an empty map is returned, because the assignment
     * never happens.
     */
    public HashMap<Integer, Integer> getEmpIdsAndODIdsWithParam(java.util.Date beginTime, java.util.Date endTime,
                                                                int typeId, String number, String desc) {
        SqlConnection connection = null;
        HashMap<Integer, Integer> empIdsAndODIds = new HashMap<>();
        try {
            connection = SqlPool.alloc();
            empIdsAndODIds = getEmpIdsAndODIdsWithParam(connection, beginTime, endTime, typeId, number, desc);
        } catch (SQLException e) {
            Common.logException(e);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(connection);
        }
        return empIdsAndODIds;
    }


    /**
     * Finds rows that equal the arguments in begin, end, type, number and description, and maps
     * each employee id to its row id. Times and type are formatted into the SQL text, while number
     * and description are bound as parameters. If one employee has two identical rows, HashMap.put
     * keeps the one read last.
     */
    public HashMap<Integer, Integer> getEmpIdsAndODIdsWithParam(SqlConnection connection, java.util.Date beginTime,
                                                                java.util.Date endTime, int typeId, String number,
                                                                String desc) throws SQLException {
        HashMap<Integer, Integer> empIdsAndODIds = new HashMap<>();
        String strBeginTime = Common.formatDatetime(beginTime);
        String strEndTime = Common.formatDatetime(endTime);

        String query = "SELECT ID,EMP_ID FROM ODITEMS WHERE " +
                "BEGIN_TIME = '%s' AND END_TIME = '%s' AND TYPE_ID = %d AND NUMBER = ? AND DESCRIPTION = ?";
        query = String.format(query, strBeginTime, strEndTime, typeId);
        ResultSet sqlRes = connection.query(query, number, desc);
        while (sqlRes.next()) {
            empIdsAndODIds.put(sqlRes.getInt("EMP_ID"), sqlRes.getInt("ID"));
        }
        return empIdsAndODIds;
    }

    /**
     * Deletes in its own transaction with no audit point, so the overload writes one UserLog line
     * instead of audit records, then commits.
     */
    public void deleteSetODItems(Set<Integer> set) {
        try (SyncTransaction transaction = new SyncTransaction()) {
            deleteSetODItems(transaction, null, set);
            transaction.commit();
        } catch (SQLException e) {
            Common.logException(e);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
    }

    public void deleteSetODItems(SyncTransaction transaction, @Nullable AuditPoint auditPoint,
                                 Set<Integer> set) throws SQLException {
        StringBuilder strODIds = new StringBuilder();

        // Null or empty input does nothing, so no empty IN list reaches the database.
        if (set == null || set.isEmpty()) {
            return;
        }
        Iterator itr = set.iterator();
        while (itr.hasNext()) {
            Integer id = (Integer) itr.next();
            // Null ids are skipped when the comma list is built.
            if (id != null) {
                strODIds.append(id.toString());
                if (itr.hasNext()) {
                    strODIds.append(",");
                }
            }

        }

        // Returns when every id was null, leaving nothing to delete.
        if (strODIds.toString().isEmpty()) {
            return;
        }


        List<ODItem> items = new ArrayList<>();
        // Rows are read before the DELETE because the audit records need their employee, type and
        // number, which are gone afterwards. Without an audit point this read is skipped.
        if (auditPoint != null) {
            items = transaction.compute(connection -> getODItemsByIds(connection, strODIds.toString()));
        }

        String query = "DELETE FROM ODITEMS WHERE ID IN (%s)";
        query = String.format(query, strODIds.toString());
        transaction.update(query);

        // Audited callers get one record per row actually found. Otherwise one log line lists all
        // the requested ids.
        if (auditPoint != null) {
            for (ODItem item: items) {
                saveDeleteAudit(transaction, auditPoint, item);
            }
        } else {
            UserLog.log(Common.getStr("UserLog.ODTab.DeleteODs", strODIds.toString()));
        }
    }

    /**
     * Follows the same pattern as the delete wrapper: its own transaction, a null audit point, a
     * UserLog line, then commit.
     */
    public void updateSetODItems(Set<Integer> set, java.util.Date beginTime, java.util.Date endTime,
                                 String number, String desc, int typeId) {
        try (SyncTransaction transaction = new SyncTransaction()) {
            updateSetODItems(transaction, null, set, beginTime, endTime, number, desc, typeId);
            transaction.commit();
        } catch (SQLException e) {
            Common.logException(e);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
    }

    /**
     * Sets begin, end, number, description and type to the same values on every listed row. A null
     * or empty set returns before any query runs.
     */
    public void updateSetODItems(SyncTransaction transaction,@Nullable AuditPoint auditPoint, Set<Integer> set,
                                 java.util.Date beginTime, java.util.Date endTime, String number,
                                 String desc, int typeId) throws SQLException {
        StringBuilder strODIds = new StringBuilder();

        if (set == null || set.isEmpty()) {
            return;
        }
        Iterator itr = set.iterator();
        while (itr.hasNext()) {
            strODIds.append(itr.next().toString());
            if (itr.hasNext()) {
                strODIds.append(",");
            }
        }

        List<ODItem> itemsOld = new ArrayList<>();
        List<ODItem> itemsNew = new ArrayList<>();

        // With an audit point, the current rows are loaded first and each is copied with the new
        // values applied. This gives parallel old and new lists, which the audit step pairs by
        // index.
        if (auditPoint != null) {
            itemsOld = transaction.compute(connection -> getODItemsByIds(connection, strODIds.toString()));
            for (ODItem item: itemsOld) {
                ODItem itemNew = new ODItem(item);
                itemNew.setBeginTime(beginTime);
                itemNew.setEndTime(endTime);
                itemNew.setNumber(number);
                itemNew.setDesc(desc);
                itemNew.setTypeId(typeId);
                itemsNew.add(itemNew);
            }
        }

        // Number and description are bound parameters, in that order, matching the two extra
        // arguments of transaction.update. The formatted times and typeId are written into the SQL
        // text.
        String query = "UPDATE ODITEMS SET " +
                "NUMBER = ?," +
                "BEGIN_TIME = '"+ Common.formatDatetime(beginTime) + "'," +
                "END_TIME = '"+ Common.formatDatetime(endTime) + "'," +
                "DESCRIPTION = ?," +
                "TYPE_ID = " + typeId +
                " WHERE ID IN (%s)";
        query = String.format(query, strODIds.toString());
        transaction.update(query, number, desc);

        if (auditPoint != null) {
            for (int i = 0; i < itemsOld.size(); i++) {
                saveUpdateAudit(transaction, auditPoint, itemsOld.get(i), itemsNew.get(i));
            }
        } else {
            // The log line names the type by looking it up through ODTypesManager, and shows the
            // dates through Common.dateToStr.
            UserLog.log(Common.getStr("UserLog.ODTab.UpdateODs", number, ODTypesManager.get().getODTypeById(typeId),
                    Common.dateToStr(beginTime), Common.dateToStr(endTime), desc));
        }
    }

    /**
     * Builds one removal record. The employee and the OD type are the two audit objects, the
     * description carries the number, type name and employee name, and the link points at the
     * employee id.
     */
    private void saveDeleteAudit(
            SyncTransaction transaction,
            @NonNull AuditPoint point,
            ODItem ODItem1) throws SQLException {

        PersonalDataItem item = Database.getPersonalDataHolder().getById(ODItem1.getEmpId());
        ODType type = ODTypesManager.get().getODTypeById(ODItem1.getTypeId());

        AuditObject firstObject = AuditObject.of(item);
        AuditObject secondObject = AuditObject.of(type);

        AuditDescription description = AuditDescription.of(
                AuditAction.EMP_OD_REMOVE,
                ODItem1.getNumber(),
                type.getName(),
                item.name);

        AuditLog auditLog = AuditLog
                .builder(point, description)
                .firstObject(firstObject)
                .secondObject(secondObject)
                .objLink(item.id)
                .build();

        transaction.audit(auditLog);
    }

    /**
     * Records an update against the old type and number, and puts into newValues only the fields
     * that differ between the two copies. For example, if only the end time changed, newValues
     * holds just OD_EXP_DATE with the new end.
     */
    private void saveUpdateAudit(
            SyncTransaction transaction,
            @NonNull AuditPoint point,
            ODItem ODItemOld,
            ODItem ODItemNew
            ) throws SQLException {

        PersonalDataItem item = Database.getPersonalDataHolder().getById(ODItemOld.getEmpId());
        ODType oldType = ODTypesManager.get().getODTypeById(ODItemOld.getTypeId());
        ODType newType = ODTypesManager.get().getODTypeById(ODItemNew.getTypeId());

        AuditObject firstObject = AuditObject.of(item);
        AuditObject secondObject = AuditObject.of(oldType);

        AuditDescription description = AuditDescription.of(
                AuditAction.EMP_OD_UPDATE,
                ODItemOld.getNumber(),
                oldType.getName(),
                item.name
        );

        AuditValuesMap newValues = new AuditValuesMap();

        if (!ODItemOld.getNumber().equals(ODItemNew.getNumber())) {
            newValues.add(AuditField.OD_NUMBER, ODItemNew.getNumber());
        }

        if (ODItemOld.getTypeId() != ODItemNew.getTypeId()) {
            newValues.add(AuditField.OD_TYPE, newType.getName());
        }

        // Dates are compared with compareTo, so equal instants count as unchanged.
        if (ODItemOld.getBeginTime().compareTo(ODItemNew.getBeginTime()) != 0) {
            newValues.add(AuditField.OD_START_DATE, ODItemNew.getBeginTime());
        }

        if (ODItemOld.getEndTime().compareTo(ODItemNew.getEndTime()) != 0) {
            newValues.add(AuditField.OD_EXP_DATE, ODItemNew.getEndTime());
        }

        if (!ODItemOld.getDesc().equals(ODItemNew.getDesc())) {
            newValues.add(AuditField.OD_DESCRIPTION, ODItemNew.getDesc());
        }

        AuditLog auditLog = AuditLog
                .builder(point, description)
                .newValues(newValues)
                .firstObject(firstObject)
                .secondObject(secondObject)
                .objLink(item.id)
                .build();

        transaction.audit(auditLog);
    }



    /**
     * Calls the full version with isEliminateInoperative true, so items judged inoperative are
     * left out.
     */
    @Deprecated
    public Vector<ODItem> prepareODItemsEx(Vector<ODItem> xODItemsInitial, DayRule xDayRule, Date xDate)
    {
        return prepareODItemsEx(xODItemsInitial, xDayRule, xDate, true);
    }


    /**
     * Splits items by their type's calculation mode, clips every group to xDate, and fits
     * rule-based items into the working day and around the day rule's break. It returns the actual
     * items plus the fitted rule items, and also the inoperative ones when isEliminateInoperative
     * is false. A null day rule yields an empty list.
     */
    @Deprecated
    public Vector<ODItem> prepareODItemsEx(Vector<ODItem> xODItemsInitial, DayRule xDayRule, Date xDate,  boolean isEliminateInoperative)
    {
        Vector<ODItem> xODItems = new Vector<ODItem>();
        Vector<ODItem> xODItemsRule = new Vector<ODItem>();
        Vector<ODItem> xODItemsInoperative = new Vector<ODItem>();

        if (xDayRule ==  null)
            return xODItems;

        // AS_ACTUAL items are kept as they are. AS_RULES items go to the rule group only when
        // DayRule.isDayRuleContainsWorkingTime holds for the rule; otherwise they are inoperative.
        // Items with an unknown type or AS_NOTHING are inoperative. A type with any other
        // calculation mode lands in none of the lists.
        for (ODItem od: xODItemsInitial) {
            ODType odType = ODTypesManager.get().getODTypeById(od.getTypeId());
            if (odType !=  null && odType.getCalculationType() == ODType.ODCalculationType.AS_ACTUAL)
                xODItems.add(od);

            else if (odType !=  null && odType.getCalculationType() == ODType.ODCalculationType.AS_RULES) {
                if (!DayRule.isDayRuleContainsWorkingTime(xDayRule))
                    xODItemsInoperative.add(od);
                else
                    xODItemsRule.add(od);
                }
            else if (odType ==  null || odType.getCalculationType() == ODType.ODCalculationType.AS_NOTHING) {
                xODItemsInoperative.add(od);
            }
        }


        // The inoperative group is prepared with elimination off, because otherwise prepareODItems
        // would drop its AS_NOTHING and unknown-type items.
        xODItems = prepareODItems(xODItems, xDate);
        xODItemsRule = prepareODItems(xODItemsRule, xDate);
        xODItemsInoperative = prepareODItems(xODItemsInoperative, xDate, false);



        // Must run after clipping to xDate, because the trim sets only hour and minute on each
        // item's own date.
        trimODItemsByRule(xODItemsRule, xDayRule);

        Calendar xCalODBegin = Common.createCalendar();
        Calendar xCalODEnd = Common.createCalendar();


        // Break bounds are minutes from midnight, and get2()+1 serves as the break's exclusive
        // end, so a break stored as 720–779 covers 12:00 to 13:00. The tests run in order (no
        // break, wholly inside, then overlapping), and each item takes the first branch that fits.
        for (ODItem od: xODItemsRule) {

            xCalODBegin.setTime(od.getBeginTime());
            xCalODEnd.setTime(od.getEndTime());

            // no break in the day rule
            if (xDayRule.getBreak().get1().get()==0 && xDayRule.getBreak().get2().get()==0) {
                xODItems.add(od);
            }
            // OD lies entirely within the break
            else  if
                (xCalODBegin.get(Calendar.HOUR_OF_DAY)*60+xCalODBegin.get(Calendar.MINUTE)>=xDayRule.getBreak().get1().get() &&
                            xCalODEnd.get(Calendar.HOUR_OF_DAY)*60+xCalODEnd.get(Calendar.MINUTE) <= xDayRule.getBreak().get2().get()+1) {
                // An OD wholly inside the break is treated as inoperative, so it appears in the
                // result only when isEliminateInoperative is false.
                xODItemsInoperative.add(od);
            }
            // OD overlaps the break
            else if ((xCalODEnd.get(Calendar.HOUR_OF_DAY)*60+xCalODEnd.get(Calendar.MINUTE)> xDayRule.getBreak().get1().get()
                            && xCalODBegin.get(Calendar.HOUR_OF_DAY)*60+xCalODBegin.get(Calendar.MINUTE) <= xDayRule.getBreak().get2().get()+1)) {


                // OD ends within the break: cut its end at the break start
                if ((xCalODEnd.get(Calendar.HOUR_OF_DAY)*60+xCalODEnd.get(Calendar.MINUTE) > xDayRule.getBreak().get1().get() &&
                        xCalODEnd.get(Calendar.HOUR_OF_DAY)*60+xCalODEnd.get(Calendar.MINUTE) <= xDayRule.getBreak().get2().get()+1)) {
                    // Only hour and minute change, so the cut keeps the item's date. Items here
                    // are modified in place.
                    Calendar xCal = Common.createCalendar();
                    xCal.setTime(od.getEndTime());
                    xCal.set(Calendar.HOUR_OF_DAY,xDayRule.getBreak().get1().get()/60);
                    xCal.set(Calendar.MINUTE,xDayRule.getBreak().get1().get()%60);

                    od.setEndTime(xCal.getTime());

                    xODItems.add(od);
                }
                // OD begins within the break: move its begin to the break end
                else if (xCalODBegin.get(Calendar.HOUR_OF_DAY)*60+xCalODBegin.get(Calendar.MINUTE) >= xDayRule.getBreak().get1().get() &&
                        xCalODBegin.get(Calendar.HOUR_OF_DAY)*60+xCalODBegin.get(Calendar.MINUTE) <= xDayRule.getBreak().get2().get()+1) {

                    // With the 12:00–13:00 break, an OD from 12:30 to 15:00 is moved to start at
                    // 13:00.
                    Calendar xCal = Common.createCalendar();
                    xCal.setTime(od.getBeginTime());
                    xCal.set(Calendar.HOUR_OF_DAY,(xDayRule.getBreak().get2().get()+1)/60);
                    xCal.set(Calendar.MINUTE,(xDayRule.getBreak().get2().get()+1)%60);

                    od.setBeginTime(xCal.getTime());
                    xODItems.add(od);
                }

                // OD spans the whole break: split it into parts before and after the break
                else if (xCalODBegin.get(Calendar.HOUR_OF_DAY)*60+xCalODBegin.get(Calendar.MINUTE) < xDayRule.getBreak().get1().get() &&
                        xCalODEnd.get(Calendar.HOUR_OF_DAY)*60+xCalODEnd.get(Calendar.MINUTE) > xDayRule.getBreak().get2().get()+1) {

                    // With the 12:00–13:00 break, an OD from 11:00 to 14:00 becomes 11:00–12:00 in
                    // the original item and 13:00–14:00 in a new one. The new item copies only the
                    // times and the type, so it carries no id.
                    Calendar xCal = Common.createCalendar();
                    xCal.setTime(od.getBeginTime());

                    xCal.set(Calendar.HOUR_OF_DAY, (xDayRule.getBreak().get2().get()+1)/60);

                    xCal.set(Calendar.MINUTE, (xDayRule.getBreak().get2().get()+1)%60);

                    ODItem xODItem = new ODItem();
                    xODItem.setBeginTime(xCal.getTime());


                    xODItem.setEndTime(od.getEndTime());
                    xODItem.setTypeId(od.getTypeId());

                    xCal.setTime(od.getEndTime());
                    xCal.set(Calendar.HOUR_OF_DAY, (xDayRule.getBreak().get1().get())/60);
                    xCal.set(Calendar.MINUTE, (xDayRule.getBreak().get1().get())%60);

                    od.setEndTime(xCal.getTime());

                    xODItems.add(od);


                    xODItems.add(xODItem);

    }

                // After any overlapping case, continue returns to the loop and skips the final
                // else, which adds non-overlapping items unchanged.
                continue;
            }
            // OD lies outside the break
            else
                xODItems.add(od);
        }

        // Inoperative items are appended after all the others, so they come last in the result.
        if (!isEliminateInoperative)
            for (ODItem od: xODItemsInoperative) {
                xODItems.add(od);
            }

        return xODItems;
    }

    /**
     * Clamps each item in place to the day rule's working day. A begin before get1() minutes moves
     * up to it, and an end after get2()+1 moves down to it. For a working day of 480–1019, an OD
     * from 07:00 to 18:00 becomes 08:00–17:00.
     */
    @Deprecated
    private void trimODItemsByRule(Vector<ODItem> xODItemsInitial, DayRule xDayRule)
    {
        for (ODItem od: xODItemsInitial) {

            Calendar xCal = Common.createCalendar();
            xCal.setTime(od.getBeginTime());

            if (xCal.get(Calendar.HOUR_OF_DAY)*60+xCal.get(Calendar.MINUTE)  < xDayRule.getWorkingDay().get1().get()) {

                xCal.set(Calendar.HOUR_OF_DAY, xDayRule.getWorkingDay().get1().get() / 60);
                xCal.set(Calendar.MINUTE, xDayRule.getWorkingDay().get1().get() % 60);
                od.setBeginTime(xCal.getTime());
            }

            xCal.setTime(od.getEndTime());

            if (xCal.get(Calendar.HOUR_OF_DAY)*60+xCal.get(Calendar.MINUTE)  > xDayRule.getWorkingDay().get2().get()+1) {

                xCal.set(Calendar.HOUR_OF_DAY, (xDayRule.getWorkingDay().get2().get()+1) / 60);
                xCal.set(Calendar.MINUTE, (xDayRule.getWorkingDay().get2().get() + 1) % 60);
                od.setEndTime(xCal.getTime());
            }
        }
    }

    /**
     * Same as the full version with isEliminateInoperative true, so items of unknown or AS_NOTHING
     * type are dropped.
     */
    public Vector<ODItem> prepareODItems(Vector<ODItem> xODItemsInitial, Date xDate) {
        return prepareODItems(xODItemsInitial, xDate, true);
    }

    /**
     * Never changes the input items. It works on fresh copies that carry only begin, end, id and
     * type, drops copies that miss xDate, and clips the rest to 00:00–23:59 of that day. With
     * elimination on, only copies whose type is known and not AS_NOTHING are returned. With it
     * off, those copies come first and the others follow.
     */
    public Vector<ODItem> prepareODItems(Vector<ODItem> xODItemsInitial, Date xDate,  boolean isEliminateInoperative) {
        Vector<ODItem> xODItems = new Vector<>();
        Vector<ODItem> xODItemsInoperative = new Vector<>();
        Vector<ODItem> xAllODItems = new Vector<>();

        for (ODItem xODItem : xODItemsInitial) {

            ODType odType = ODTypesManager.get().getODTypeById(xODItem.getTypeId());

            ODItem xODItemTemp = new ODItem();
            xODItemTemp.setBeginTime(xODItem.getBeginTime());
            xODItemTemp.setEndTime(xODItem.getEndTime());

            // an end at midnight means the end of that day
            Calendar xCalTemp = Common.createCalendar();
            // An end at 00:00 on day D becomes 23:59:00 on day D, not on the day before, so such
            // an item then reaches through the whole of day D.
            xCalTemp.setTime(xODItemTemp.getEndTime());
            if (xCalTemp.get(Calendar.HOUR_OF_DAY) == 0 && xCalTemp.get(Calendar.MINUTE) == 0) {
                xCalTemp.set(Calendar.HOUR_OF_DAY, 23);
                xCalTemp.set(Calendar.MINUTE, 59);
                xCalTemp.set(Calendar.SECOND, 0);
                xODItemTemp.setEndTime(xCalTemp.getTime());
            }

            xODItemTemp.setId(xODItem.getId());
            xODItemTemp.setTypeId(xODItem.getTypeId());

            if (odType != null && odType.getCalculationType() != ODType.ODCalculationType.AS_NOTHING)
                xODItems.add(xODItemTemp);
            else {
                xODItemsInoperative.add(xODItemTemp);
            }
        }

        // xAllODItems holds the same objects as xODItems, so the clipping below also applies to
        // the list returned when inoperative items are eliminated. Items dropped here are also
        // left out of xODItems before it is returned.
        xAllODItems.addAll(xODItems);
        xAllODItems.addAll(xODItemsInoperative);

        Calendar xCalWorkDay = Common.createCalendar();
        xCalWorkDay.setTime(xDate);

        // Each copy is tested against xDate's day. A begin after 23:59 or an end before 00:00
        // removes the copy, and i steps back so the next element is not skipped. Otherwise begin
        // is raised to 00:00 and end lowered to 23:59. For day D, an item from 22:00 on the day
        // before to 02:00 on D becomes 00:00–02:00.
        for (int i = 0; i < xAllODItems.size(); i++) {
            ODItem xODItem = xAllODItems.get(i);
            // The calendar's date stays that of xDate throughout, because it is set from xDate and
            // afterwards only hour, minute and second change.
            xCalWorkDay.set(Calendar.HOUR_OF_DAY, 23);
            xCalWorkDay.set(Calendar.MINUTE, 59);
            xCalWorkDay.set(Calendar.SECOND, 0);
            if (xODItem.getBeginTime().after(xCalWorkDay.getTime())) {

                xAllODItems.remove(xODItem);
                i--;
            } else {
                xCalWorkDay.setTime(xDate);
                xCalWorkDay.set(Calendar.HOUR_OF_DAY, 0);
                xCalWorkDay.set(Calendar.MINUTE, 0);
                xCalWorkDay.set(Calendar.SECOND, 0);
                if (xODItem.getEndTime().before(xCalWorkDay.getTime())) {
                    xAllODItems.remove(xODItem);
                    i--;
                } else {
                    xCalWorkDay.set(Calendar.HOUR_OF_DAY, 0);
                    xCalWorkDay.set(Calendar.MINUTE, 0);
                    xCalWorkDay.set(Calendar.SECOND, 0);
                    if (xODItem.getBeginTime().before(xCalWorkDay.getTime()))
                        xODItem.setBeginTime(xCalWorkDay.getTime());

                    xCalWorkDay.set(Calendar.HOUR_OF_DAY, 23);
                    xCalWorkDay.set(Calendar.MINUTE, 59);
                    xCalWorkDay.set(Calendar.SECOND, 0);
                    if (xODItem.getEndTime().after(xCalWorkDay.getTime()))
                        xODItem.setEndTime(xCalWorkDay.getTime());
                }
            }
        }

        if (isEliminateInoperative) {
            xODItems.retainAll(xAllODItems);
            return xODItems;
        } else
            return xAllODItems;
    }

    //Remove all odItems except the given type
    public Vector<ODItem> prepareODItemsForType(Vector<ODItem> xODItemsInitial, Date xDate, ODType.ODCalculationType eODType) {

        // Prepares with elimination on, so unknown and AS_NOTHING types are already gone. The loop
        // then keeps only copies whose type has calculation mode eODType, stepping i back after
        // each removal.
        Vector<ODItem> xODItems =  prepareODItems(xODItemsInitial, xDate);

        for (int i = 0; i < xODItems.size(); i++) {
            ODItem xODItem = xODItems.get(i);
            ODType odType = ODTypesManager.get().getODTypeById(xODItem.getTypeId());

            if (odType == null || (odType != null && odType.getCalculationType() != eODType)) {
                xODItems.remove(xODItem);
                i--;
            }
        }
        return xODItems;
    }

    //Merge common OD
    private enum TimestampType {
        /**
         * BEGIN and END mark which side of an interval a Timestamp stands for.
         */
        BEGIN,
        END,
    }


    /**
     * One interval endpoint, in the long time units of EmpPresenceTime, tagged as a begin or an
     * end for the sweep in mergeIntervals.
     */
    private class Timestamp implements Comparable<Timestamp> {
        long timestamp;
        TimestampType timestampType;

        // at equal times a begin is ordered before an end
        @Override
        public int compareTo(Timestamp timestamp) {
            // With intervals [1,5] and [5,9], the begin at 5 sorts first, so the open count rises
            // to 2 before it falls, and the two intervals merge into [1,9].
            if (this.timestamp>timestamp.timestamp) {
                return 1;
            }
            else if (this.timestamp<timestamp.timestamp) {
                return -1;
            }
            else if (timestampType== TimestampType.BEGIN
                    && timestamp.timestampType== TimestampType.END) {
                return -1;
            }
            else if (timestampType== TimestampType.END
                    && timestamp.timestampType== TimestampType.BEGIN) {
                return 1;
            }
            else {
                return 0;
            }
        }

        public Timestamp(long lTime, TimestampType eType) {
            timestamp = lTime;
            timestampType = eType;
        }
    }

    /**
     * Moves every interval that ends at or before xCurrentDay's time straight to the result,
     * unmerged, and removes it from the caller's list; the rest are then merged. The returned list
     * holds the early intervals in input order, followed by the merged ones in time order.
     */
    public LinkedList<EmpPresenceTime> mergeIntervals(LinkedList<EmpPresenceTime> xPresenceIntervals, Date xCurrentDay) {
        LinkedList<EmpPresenceTime> xMergedPresenceIntervals = new LinkedList<>();

        for (EmpPresenceTime pt : xPresenceIntervals) {
            if (pt.end <= xCurrentDay.getTime()) {
                xMergedPresenceIntervals.add(pt);
            }
        }
        xPresenceIntervals.removeAll(xMergedPresenceIntervals);

        // The sweep sorts all endpoints and counts open intervals. A begin that lifts the count
        // from 0 starts a merged interval, and an end that brings it back to 0 closes it. For
        // example, [1,4], [3,6] and [8,9] give [1,6] and [8,9].
        ArrayList<Timestamp> xTimestamps = new ArrayList<>();

        for (EmpPresenceTime pt : xPresenceIntervals) {
            xTimestamps.add(new Timestamp(pt.beg, TimestampType.BEGIN));
            xTimestamps.add(new Timestamp(pt.end, TimestampType.END));
        }
        Collections.sort(xTimestamps);
        int iCounter = 0;
        long lBeginTemp = -1;
        long lEndTemp = -1;

        for (Timestamp timestamp: xTimestamps) {
            if (timestamp.timestampType== TimestampType.BEGIN) {
                if (iCounter == 0) {
                    lBeginTemp = timestamp.timestamp;
                }
                iCounter++;
            } else if (timestamp.timestampType== TimestampType.END) {
                iCounter--;
                if (iCounter == 0) {
                    lEndTemp = timestamp.timestamp;
                    EmpPresenceTime pt = new EmpPresenceTime();
                    pt.beg = lBeginTemp;
                    pt.end = lEndTemp;
                    xMergedPresenceIntervals.add(pt);
                }
                // Keeps the count from going below zero when an end sorts before any open begin,
                // such as an interval whose end lies before its beg.
                if (iCounter<0) {
                    iCounter = 0;
                }
            }
        }
        return xMergedPresenceIntervals;
    }

}
