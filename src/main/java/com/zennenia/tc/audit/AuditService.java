/*
 * Writes audit records as rows of the USERLOG table through a lazily created singleton. At
 * construction it caches the active user's id, login, role id and role name, so every later record
 * carries that user. staticLog borrows a pooled connection, and the log overloads use the caller's
 * connection, either for one record or for a queue drained into a single multi-row INSERT. Each
 * row's DATA column is the mapper's DTO serialized to JSON, cast to jsonb on external Postgres.
 * When the AuditDebug setting is on, each record is also pretty-printed to the log and stdout.
 */
package com.zennenia.tc.audit;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.audit.dto.AuditDTO;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditSource;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.param.operatorrights.RolesUtils;
import com.zennenia.tc.users.ActiveUser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.sql.SQLException;
import java.util.Objects;
import java.util.Queue;

import org.jspecify.annotations.Nullable;

public class AuditService {

  /**
   * volatile lets the double-checked locking in get publish a fully constructed instance to other
   * threads.
   */
  private static volatile @Nullable AuditService instance = null;
  private final AuditMapper mapper = new AuditMapper();
  /**
   * Decided once; controls whether the DATA placeholder gets a ::jsonb cast.
   */
  private final boolean isPostgres = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES;
  private final boolean debug = Configuration.get().getValueBoolean("AuditDebug");
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Read once when the singleton is built, so ActiveUser must already hold a user by the first
   * get(). A later change of user is not reflected.
   */
  private final int cachedUserId = ActiveUser.getUser().getId();
  private final String cachedUserLogin = ActiveUser.getUser().getLogin();
  private final int cachedRoleId = ActiveUser.getUser().getRole().getId();
  private final String cachedRoleName = RolesUtils.getRoleName(ActiveUser.getUser().getRole());
  private final String sourceName = AuditSource.CLIENT.name();


  //For single instance of AuditService
  private AuditService() {
  }

  /**
   * After creation, calls take the unsynchronized fast path; the lock is taken only while the
   * instance is still null.
   */
  public static AuditService get() {
    if (instance == null) {
      synchronized (AuditService.class) {
        if (instance == null) {
          instance = new AuditService();
        }
      }
    }
    return Objects.requireNonNull(instance);
  }

  /**
   * The pooled connection is returned in finally whether or not the insert succeeds.
   */
  public static void staticLog(AuditLog auditLog) throws SQLException {
    SqlConnection connection = null;
    try {
      connection = SqlPool.alloc();
      AuditService.get().logImpl(connection, auditLog);
    } finally {
      SqlPool.release(connection);
    }
  }

  /**
   * The caller owns the connection; it is not released here.
   */
  public static void log(SqlConnection connection, AuditLog auditLog) throws SQLException {
    AuditService.get().logImpl(connection, auditLog);
  }

  /**
   * The queue is drained, so it is empty after a successful call.
   */
  public static void log(SqlConnection connection, Queue<AuditLog> buffer) throws SQLException {
    AuditService.get().logImpl(connection, buffer);
  }

  /**
   * Client IP is read on each call from the server's local address.
   */
  private void logImpl(SqlConnection connection, AuditLog auditLog) throws SQLException {
    String clientIp = AuditTools.getCurrentClientIPAddress();
    String action = auditLog.description().getAction().name();
    String text = auditLog.description().getText();
    String data = toJson(auditLog);

    // Nine placeholders in column order. On Postgres the last is cast so the JSON text lands in a
    // jsonb column.
    connection.update("INSERT INTO USERLOG (USERID,ROLEID,CLIENTIP,APID,OBJID,SOURCE,ACTION,TEXT,DATA) VALUES (?,?,?,?,?,?,?,?," + (isPostgres ? "?::jsonb" : "?") + ")" ,
        cachedUserId,
        cachedRoleId,
        clientIp,
        auditLog.apLink(),
        auditLog.objLink(),
        sourceName,
        action,
        text,
        data
    );

    // Debug output comes only after the insert returns; a failed insert prints nothing.
    if (debug) {
      debugLog(auditLog);
    }
  }

  private void logImpl(SqlConnection connection, Queue<AuditLog> buffer) throws SQLException {
    // Printed before the loop because polling empties the queue.
    if (debug) {
      buffer.forEach(AuditService.get()::debugLog);
    }

    String clientIp = AuditTools.getCurrentClientIPAddress();
    StringBuilder sb = new StringBuilder("INSERT INTO USERLOG (USERID,ROLEID,CLIENTIP,APID,OBJID,SOURCE,ACTION,TEXT,DATA) VALUES ");
    int batchSize = buffer.size();
    // Nine parameters per record. For three records the array has 27 slots, and the SQL gets three
    // value groups separated by commas.
    Object[] parameters = new Object[batchSize * 9];
    int paramIndex = 0;
    String paramsString = isPostgres ? "(?,?,?,?,?,?,?,?,?::jsonb)" : "(?,?,?,?,?,?,?,?,?)";
    while (!buffer.isEmpty()) {
      AuditLog auditLog = buffer.poll();
      String action = auditLog.description().getAction().name();
      String text = auditLog.description().getText();
      String data = toJson(auditLog);

      // A comma precedes every group except the first, detected by paramIndex still being 0.
      if (paramIndex > 0) {
        sb.append(",");
      }
      sb.append(paramsString);
      parameters[paramIndex++] = cachedUserId;
      parameters[paramIndex++] = cachedRoleId;
      parameters[paramIndex++] = clientIp;
      parameters[paramIndex++] = auditLog.apLink();
      parameters[paramIndex++] = auditLog.objLink();
      parameters[paramIndex++] = sourceName;
      parameters[paramIndex++] = action;
      parameters[paramIndex++] = text;
      parameters[paramIndex++] = data;
    }
    // An empty queue sends no statement, since VALUES with no groups is not valid SQL.
    if (paramIndex > 0) {
      connection.update(sb.toString(), parameters);
    }
  }

  /**
   * The checked JsonProcessingException is rethrown unchecked, so it propagates out of the log
   * methods before any row is written for that call.
   */
  private String toJson(AuditLog auditLog) {
    AuditDTO dto = mapper.toDto(auditLog, cachedUserLogin, cachedRoleName);

    try {
      return objectMapper.writeValueAsString(dto);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds its own DTO and indented JSON. If serialization fails, it logs the exception and
   * returns without output; the database write is unaffected.
   */
  private void debugLog(AuditLog auditLog) {

    String clientIp = AuditTools.getCurrentClientIPAddress();
    String action = auditLog.description().getAction().name();
    String text = auditLog.description().getText();
    AuditDTO dto = mapper.toDto(auditLog, cachedUserLogin, cachedRoleName);

    String prettyData;
    try {
      prettyData = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(dto);
    } catch (JsonProcessingException e) {
      Common.logException("Failed to serialize dto: " + dto, e);
      return;
    }

    final String apDesc;
    int apId = auditLog.apLink();
    // -1 and 0 are shown as "UNKNOWN" and "NO AP". Any other id is looked up in the hardware
    // holder, giving "NULL" when not found.
    if (apId == -1) {
      apDesc = "UNKNOWN";
    } else if (apId == 0) {
      apDesc = "NO AP";
    } else {
      HwDataItem item = Database.getHwDataHolder().getById(apId);
      apDesc = item != null ? item.toString() : "NULL";
    }

    final String objDesc;
    int objId = auditLog.objLink();
    // Same scheme for object ids, looked up in the personal-data holder.
    if (objId == -1) {
      objDesc = "UNKNOWN";
    } else if (objId == 0) {
      objDesc = "NO OBJ";
    } else {
      PersonalDataItem item = Database.getPersonalDataHolder().getById(objId);
      objDesc = item != null ? item.toString() : "NULL";
    }

    String login = dto.getOperator().getLogin();
    String roleName = dto.getOperator().getRole();
    // Arguments follow the template order: each id or name is paired with its description in
    // parentheses.
    String debugLog = ("""
        --- AuditService: Log request ---
        USERID = %d (%s)
        ROLEID = %d (%s)
        CLIENTIP = %s
        APID = %d (%s)
        OBJID = %d (%s)
        SOURCE = %s (%s)
        ACTION = %s (%s)
        TEXT = %s
        DATA = %s
        --- AuditService: End of log request ---
        """).formatted(cachedUserId, login, cachedRoleId, roleName, clientIp, apId, apDesc, objId, objDesc,
        sourceName, AuditSource.CLIENT, action, auditLog.description().getAction(), text, prettyData);

    Common.log(debugLog);
    System.out.println(debugLog);
  }
}
