/*
 * ODItem holds one row of the ODITEMS table: a number, begin and end times, a description, an
 * employee id and a type id. Every setter raises a modified flag only when the value really
 * changes, and saveToDb returns at once while that flag is down. saveToDb writes the row as an
 * INSERT when id is -1 and as an UPDATE otherwise. It then writes either a structured audit entry,
 * when an AuditPoint is given, or a user log line for the employee, and lowers the flag. equals
 * compares the content fields but not id or empId.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.audit.AuditService;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ODItem {

    /**
     * -1 means no stored row, and saveToDb then takes the INSERT path.
     */
    @Getter @Setter
    private int id;
    @Getter
    private String number;
    @Getter
    private Date beginTime;
    @Getter
    private Date endTime;
    @Getter
    private String desc;
    @Getter
    private int empId;
    @Getter
    private int typeId;

    /**
     * Raised by the setters on a real change and lowered only when saveToDb runs to its end; while
     * it is false, saveToDb touches no table.
     */
    private boolean modified;

    /**
     * Both times start as the current date passed through Common.truncDate, and typeId starts at
     * -1. modified is false, so a fresh item is not written until some setter changes a value.
     */
    public ODItem() {
        modified = false;
        id = -1;
        number = "";
        beginTime = Common.truncDate(new java.util.Date());
        endTime = Common.truncDate(new java.util.Date());
        desc = "";
        empId = 0;
        typeId = -1;
    }

    /**
     * Every field is copied, including modified, so a copy of an unsaved edit will also be written
     * by its own saveToDb. The Date references are shared between the two items, not cloned.
     */
    public ODItem(@NonNull ODItem item) {
        modified = false;
        id = item.id;
        number = item.number;
        beginTime = item.beginTime;
        endTime = item.endTime;
        desc = item.desc;
        empId = item.empId;
        typeId = item.typeId;
        modified = item.modified;
    }

    /**
     * NUMBER and DESCRIPTION are read as raw bytes and turned into text by Common.bytesToStr, and
     * the times come back as Timestamps. The item starts unmodified because it matches the stored
     * row.
     */
    public ODItem(ResultSet sqlRes) throws SQLException {
        modified = false;
        id = sqlRes.getInt("ID");
        number = Common.bytesToStr(sqlRes.getBytes("NUMBER"));
        beginTime = sqlRes.getTimestamp("BEGIN_TIME");
        endTime = sqlRes.getTimestamp("END_TIME");
        desc = Common.bytesToStr(sqlRes.getBytes("DESCRIPTION"));
        empId = sqlRes.getInt("EMP_ID");
        typeId = sqlRes.getInt("TYPE_ID");
    }

    /**
     * The new value is compared with equals on the current one, so the current value must be
     * non-null. For example, calling setNumber("A1") while number is already "A1" leaves modified
     * unchanged.
     */
    public void setNumber(String number) {
        if (!this.number.equals(number)) {
            this.number = number;
            modified = true;

        }
    }

    public void setEmpId(int empId){
        if (this.empId != empId){
            this.empId = empId;
            modified = true;
        }
    }

    /**
     * Date.equals compares the millisecond instant, so a different Date object for the same moment
     * does not count as a change.
     */
    public void setBeginTime(Date beginTime) {
        if (!this.beginTime.equals(beginTime)) {
            this.beginTime = beginTime;
            modified = true;
        }
    }

    public void setEndTime(Date endTime) {
        if (!this.endTime.equals(endTime)) {
            this.endTime = endTime;
            modified = true;
        }
    }

    public void setDesc(String desc) {
        if (!this.desc.equals(desc)) {
            this.desc = desc;
            modified = true;
        }
    }

    public void setTypeId(int typeId) {
        if (this.typeId != typeId) {
            this.typeId = typeId;
            modified = true;
        }
    }

    /**
     * Passing no audit point makes saveToDb write a UserLog line instead of an audit entry.
     */
    public void saveToDb(SqlConnection connection) throws SQLException {
        saveToDb(connection, null);
    }

    public void saveToDb(SqlConnection xSqlConnection, @Nullable AuditPoint saveAuditPoint) throws SQLException {

        if (!modified) {
            return;
        }

        // Check for item actually exists.
        // If not -> INSERT new one, otherways UPDATE it in database.
        if (id != -1) {
            String query = "SELECT ID FROM ODITEMS WHERE ID = ?";
            ResultSet result = xSqlConnection.query(query, id);
            // If the stored row has gone, the item falls back to the INSERT path below.
            if (!result.next()) {
                id = -1;
            }
        }

        if (id == -1) {
            // INSERT new OD in database.
            String query = "INSERT INTO ODITEMS (NUMBER, BEGIN_TIME, END_TIME, DESCRIPTION, EMP_ID, TYPE_ID)"
                    + " VALUES (?,'" + Common.formatDatetime(beginTime) + "','" + Common.formatDatetime(endTime) + "',?,?," + typeId
                    + ")";
            // Number, description and employee id are bound to the three placeholders, while the
            // times and typeId are spliced into the SQL text. The generated ID is not read back,
            // so id stays -1 after the insert.
            xSqlConnection.update(query, number, desc, empId);


            // The user log line shows the "not defined" text in place of an empty number or
            // description.
            if (saveAuditPoint != null) {
                saveAddAudit(xSqlConnection, saveAuditPoint);
            } else
                UserLog.logEmp(empId, Common.getStr("UserLog.ODTab.AddOD",
                        (!("".equals(number)) ? number : Common.getStr("UserLog.NotDefined")), ODTypesManager.get().getODTypeById(typeId),
                        Common.dateToStr(beginTime), Common.dateToStr(endTime),
                        (!("".equals(desc)) ? desc : Common.getStr("UserLog.NotDefined"))));

        } else {
            // UPDATE existing OD in database.
            ODItem itemOld = new ODItem();

            // The stored row is loaded only when auditing, because only the update audit needs it
            // to find changed fields. Without auditing, itemOld stays a default item and is not
            // read.
            if (saveAuditPoint != null) {
                ResultSet result = xSqlConnection.query("SELECT * FROM ODITEMS WHERE ID = ?", id);
                // The existence check above has just found this id, so the cursor is advanced
                // without testing its result.
                result.next();
                itemOld = new ODItem(result);
            }

            String query = "UPDATE ODITEMS SET NUMBER = ?,"
                    + "BEGIN_TIME = '" + Common.formatDatetime(beginTime) + "',"
                    + "END_TIME = '" + Common.formatDatetime(endTime) + "',"
                    + "DESCRIPTION = ?,"
                    + "EMP_ID = " + empId + ","
                    + "TYPE_ID = " + typeId + " "
                    + "WHERE ID = ?";
            xSqlConnection.update(query, number, desc, id);

            if (saveAuditPoint != null) {
                saveUpdateAudit(xSqlConnection, saveAuditPoint, itemOld);
            } else
                UserLog.logEmp(empId, Common.getStr("UserLog.ODTab.UpdateOD",
                        number, ODTypesManager.get().getODTypeById(typeId), Common.dateToStr(beginTime), Common.dateToStr(endTime), desc));
        }
        // If any statement throws an SQLException, this line is skipped and the flag stays raised,
        // so a later call tries the save again.
        modified = false;
    }

    /**
     * All six values are recorded as new, with the employee as the first object, the OD type as
     * the second, and the employee id as the link.
     */
    private void saveAddAudit(SqlConnection connection, @NonNull AuditPoint ap) throws SQLException {
        PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
        ODType type = ODTypesManager.get().getODTypeById(typeId);

        AuditObject firstObject = AuditObject.of(item);
        AuditObject secondObject = AuditObject.of(type);

        AuditDescription description = AuditDescription.of(AuditAction.EMP_OD_ADD, number, type.getName(), item.name);
        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.OD_NUMBER, number);
        newValues.add(AuditField.OD_TYPE, type.getName());
        newValues.add(AuditField.OD_CODE, type.getCode());
        newValues.add(AuditField.OD_START_DATE, beginTime);
        newValues.add(AuditField.OD_EXP_DATE, endTime);
        newValues.add(AuditField.OD_DESCRIPTION, desc);

        AuditLog auditLog = AuditLog.builder(ap, description)
                .newValues(newValues).firstObject(firstObject).secondObject(secondObject)
                .objLink(item.id).build();

        AuditService.log(connection, auditLog);
    }

    /**
     * The employee, number and type shown in the description come from the stored row, not from
     * this item. newValues holds only the fields that differ. For example, if only endTime
     * changed, the map holds just OD_EXP_DATE. A change of employee and the type code are never
     * put in the map.
     */
    private void saveUpdateAudit(SqlConnection connection, @NonNull AuditPoint point, ODItem ODItemOld) throws SQLException {
        PersonalDataItem item = Database.getPersonalDataHolder().getById(ODItemOld.getEmpId());
        ODType oldType = ODTypesManager.get().getODTypeById(ODItemOld.getTypeId());
        ODType newType = ODTypesManager.get().getODTypeById(typeId);

        AuditObject firstObject = AuditObject.of(item);
        AuditObject secondObject = AuditObject.of(oldType);

        AuditDescription description = AuditDescription.of(AuditAction.EMP_OD_UPDATE, ODItemOld.getNumber(), oldType.getName(), item.name);
        AuditValuesMap newValues = new AuditValuesMap();
        if (!ODItemOld.getNumber().equals(this.number)) newValues.add(AuditField.OD_NUMBER, this.number);
        if (ODItemOld.getTypeId() != this.typeId) newValues.add(AuditField.OD_TYPE, newType.getName());
        // compareTo compares instants, so the Timestamp read from the database and a Date for the
        // same moment count as equal.
        if (ODItemOld.getBeginTime().compareTo(this.beginTime) != 0) newValues.add(AuditField.OD_START_DATE, this.beginTime);
        if (ODItemOld.getEndTime().compareTo(this.endTime) != 0) newValues.add(AuditField.OD_EXP_DATE, this.endTime);
        if (!ODItemOld.getDesc().equals(this.desc)) newValues.add(AuditField.OD_DESCRIPTION, this.desc);

        AuditLog auditLog = AuditLog.builder(point, description)
                .newValues(newValues).firstObject(firstObject).secondObject(secondObject)
                .objLink(item.id).build();

        AuditService.log(connection, auditLog);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof ODItem)) return false;

        // Items with the same content but different ids or employees are equal.
        return ((ODItem) obj).number.equals(this.number) && ((ODItem) obj).beginTime.equals(this.beginTime)
                && ((ODItem) obj).endTime.equals(this.endTime) && ((ODItem) obj).desc.equals(this.desc)
                && ((ODItem) obj).typeId == this.typeId;
    }

    @Override
    public String toString() {
        // Builds text of the form "Label: value;" for each field, with the times formatted without
        // seconds by Common.dateToStrNoSec.
        StringBuffer sb = new StringBuffer();
        sb.append("ID: ");
        sb.append(this.id);
        sb.append(";");
        sb.append("Number: ");
        sb.append(this.number);
        sb.append(";");
        sb.append("Begin time: ");
        sb.append(Common.dateToStrNoSec(this.beginTime));
        sb.append(";");
        sb.append("End time: ");
        sb.append(Common.dateToStrNoSec(this.endTime));
        sb.append(";");
        sb.append("Description: ");
        sb.append(this.desc);
        sb.append(";");
        sb.append("Employee ID: ");
        sb.append(this.empId);
        sb.append(";");
        sb.append("Type ID: ");
        sb.append(this.typeId);
        sb.append(";");
        return sb.toString();
    }
}
