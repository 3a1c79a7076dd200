/*
 * Holds one employee's access keys and writes edits back to the database: the key in the PERSONAL
 * row is loaded as the item with id 0, and PERSONAL_KEYS rows follow in ID order. saveDiff keeps
 * only items whose codekey passes Common.isKeyOk and makes sure one of them has id 0. It reloads
 * the stored keys, then, in one transaction, deletes and reinserts the PERSONAL_KEYS rows and
 * updates the PERSONAL row. Changes are recorded as audit entries inside that transaction when an
 * AuditPoint was given, or as user-log lines after commit otherwise. keyAntiCollision can prune
 * the in-memory list beforehand.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValue;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.audit.entity.SystemAuditValue;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.personal.PersonalKeys;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

public class KeySet {

  public static class Item {
    /**
     * -1 marks an item not yet stored, 0 marks the key kept in the PERSONAL row, and a positive
     * value is a PERSONAL_KEYS ID; saveDiff relies on this to pick the personal item.
     */
    public int id = -1;
    public KeyType type = KeyType.CARD;
    public CodeKeyDispFormat dispFormat = CodeKeyDispFormat.W26;
    public byte[] codekey = null;
    public String codekeyDesc = "";
    /**
     * Not compared by effectivelyEquals and not carried by copy(), so saveDiff stamps the current
     * time and then restores the stored time when the same codekey already existed.
     */
    public Date codekeyTime = null;

    public Date expTime = null;
    public Date startTime = null;

    public byte[] uid = null;

    /**
     * Only set by the constructor and copy(); no comparison or save step reads it.
     */
    public boolean isNewItem = false;

    // Returns true if this item is effectively equals another item - this includes fields used on user interface level only
    public boolean effectivelyEquals(Item x) {
      // Compares every field except id, codekeyTime and isNewItem. Dates match by millisecond
      // value, so a loaded Timestamp equals a Date for the same instant, and a null date matches
      // only null. codekeyDesc must not be null on this item.
      if (x == null)
        return false;
      if (this.type != x.type)
        return false;
      if (this.dispFormat != x.dispFormat)
        return false;
      if (!Arrays.equals(this.codekey, x.codekey))
        return false;
      if (!this.codekeyDesc.equals(x.codekeyDesc))
        return false;
      if (this.expTime == null && x.expTime != null)
        return false;
      if (this.expTime != null && x.expTime == null)
        return false;
      if (this.expTime != null && (this.expTime.getTime() != x.expTime.getTime()))
          return false;
      if (this.startTime == null && x.startTime != null)
        return false;
      if (this.startTime != null && x.startTime == null)
        return false;
      if (this.startTime != null && (this.startTime.getTime() != x.startTime.getTime()))
        return false;
      if (!Arrays.equals(this.uid, x.uid))
        return false;

      return true;
    }

    @Override
    public boolean equals(Object o) {
      if (o == null)
        return false;

      if (!(o instanceof Item))
        return false;

      Item oImpl = (Item) o;

      if (this.id != oImpl.id)
        return false;

      return effectivelyEquals(oImpl);
    }

    public Item copy() {
      // Byte arrays are cloned so edits to the copy's key bytes leave the original alone; Date
      // objects are shared and codekeyTime stays null.
      Item x = new Item();
      x.id = this.id;
      x.type = this.type;
      x.dispFormat = this.dispFormat;
      x.codekeyDesc = this.codekeyDesc;
      x.codekey = this.codekey != null ? this.codekey.clone() : null;
      x.expTime = this.expTime;
      x.startTime = this.startTime;
      x.uid = this.uid != null ? this.uid.clone() : null;
      x.isNewItem = this.isNewItem;

      return x;
    }

    @Override
    public String toString() {
      // Key bytes and uid are shown as hex through Common.bytesToHexString.
      return "Item[id="+this.id+",type="+this.type+",dispFormat"+this.dispFormat+",codekey="+Common.bytesToHexString(codekey)+",codekeyDesc="+this.codekeyDesc+",codekeyTime="+this.codekeyTime+",startTime="+this.startTime+",expTime="+this.expTime+",uid="+Common.bytesToHexString(this.uid)+"]";
    }

    public Item () {
    }

    public Item (boolean isNewItem) {
      this.isNewItem = isNewItem;
    }

  }

  /**
   * Stays -1 until load; saveDiff writes nothing while it is 0 or below.
   */
  public int empId = -1;

  public ArrayList<Item> items = new ArrayList<>();
  /**
   * Chooses the change record: audit entries when set, user-log lines when null.
   */
  private final @Nullable AuditPoint auditPoint;

  public KeySet() {
    this(null);
  }
  public KeySet(@Nullable AuditPoint auditPoint) {
    this.auditPoint = auditPoint;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("KeySet[empId=").append(this.empId);
    for (Item item : this.items) {
      sb.append(",").append(item.toString());
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Borrows a pooled connection just for this load and hands it back in finally, also when the
   * queries throw.
   */
  public void load(int empId) throws SQLException {
    SqlConnection connection = null;
    try {
      connection = SqlPool.alloc();

      load(connection, empId);
    } finally {
      SqlPool.release(connection);
    }
  }

  public void load(SqlConnection connection, int empId) throws SQLException {
    this.empId = empId;
    // Replaces any earlier contents, so a KeySet can be reloaded.
    this.items.clear();

    String query = String.format("SELECT CODEKEY,CODEKEY_DESC,CODEKEYTIME,CODEKEY_DISP_FORMAT,KEY_TYPE,MF_UID,START_TIME,EXPTIME FROM PERSONAL WHERE ID=%d", empId);
    ResultSet xSqlRes = connection.query(query);
    Item personalItem = null;
    // At most one PERSONAL row per ID; its key is kept only when the codekey is null or passes
    // isKeyOk, while PERSONAL_KEYS rows are added without that check.
    if (xSqlRes.next()) {
      personalItem = loadItem(xSqlRes);

      personalItem.id = 0;

      if (personalItem.codekey == null || Common.isKeyOk(personalItem.codekey)) {
        this.items.add(personalItem);
      }
    }

    query = String.format("SELECT ID,CODEKEY,CODEKEY_DESC,CODEKEYTIME,CODEKEY_DISP_FORMAT,KEY_TYPE,MF_UID,START_TIME,EXPTIME FROM PERSONAL_KEYS WHERE EMP_ID=%d ORDER BY ID", empId);
    xSqlRes = connection.query(query);
    while (xSqlRes.next()) {
      Item item = loadItem(xSqlRes);
      item.id = xSqlRes.getInt("ID");

      this.items.add(item);
    }
  }

  /**
   * Enum.valueOf throws when a stored KEY_TYPE or CODEKEY_DISP_FORMAT name is unknown or null.
   */
  private Item loadItem(ResultSet xSqlRes) throws SQLException {
    Item item = new Item();

    item.type = KeyType.valueOf(xSqlRes.getString("KEY_TYPE"));
    item.dispFormat = CodeKeyDispFormat.valueOf(xSqlRes.getString("CODEKEY_DISP_FORMAT"));
    item.codekey = xSqlRes.getBytes("CODEKEY");
    item.codekeyDesc = Common.bytesToStr(xSqlRes.getBytes("CODEKEY_DESC"));
    item.codekeyTime = xSqlRes.getTimestamp("CODEKEYTIME");
    item.startTime = xSqlRes.getTimestamp("START_TIME");
    item.expTime = xSqlRes.getTimestamp("EXPTIME");
    item.uid = xSqlRes.getBytes("MF_UID");

    // A key with an expiry but no start is treated as valid from its registration time; a key
    // registered at T expiring at E gets the period T to E.
    if (item.expTime != null && item.startTime == null) // if exp time exists and start time not set
      item.startTime = item.codekeyTime;

    return item;
  }

  // Returns true if set is effectively equals another set - this includes items on user interface level only
  public boolean effectivelyEquals(KeySet x) {
    if (x == null)
      return false;

    if (this.empId != x.empId)
      return false;

    // Check if all Ok CodeKey items equals
    for (Item item : this.items) {
      if (!Common.isKeyOk(item.codekey))
        continue;

      // Check if item appears on another list (x)
      boolean found = false;
      for (Item xItem : x.items) {
        // Keeps scanning after a match; only the final flag matters.
        found |= item.effectivelyEquals(xItem);
      }

      if (!found)
        return false;
    }

    // Check if all Ok CodeKey items equals (also in opposite way)
    for (Item xItem : x.items) {
      if (!Common.isKeyOk(xItem.codekey))
        continue;

      // Check if item appears on another list (this)
      boolean found = false;
      for (Item item : this.items) {
        found |= xItem.effectivelyEquals(item);
      }

      if (!found)
        return false;
    }

    return true;
  }

  public void saveDiff() throws SQLException {
    // A set that was never loaded, or belongs to no employee, is not saved.
    if (empId <= 0)
      return;

    ArrayList<Item> newItems = new ArrayList<>();
    boolean havePersonalKey = false;
    for (Item item : this.items) {
      // Items with a failing key are left out here, so their rows are removed by the delete below.
      if (!Common.isKeyOk(item.codekey))
        continue;

      Item itemCopy = item.copy();
      newItems.add(itemCopy);

      // Time for keys that have none yet; replaced later by the stored time when the same codekey
      // existed before.
      if (itemCopy.codekeyTime == null) {
        itemCopy.codekeyTime = new Date();
      }

      if (itemCopy.id == 0)
        havePersonalKey = true;
    }

    // Fix personal key
    if (!havePersonalKey) {
      // .. by choosing first of new item user declared
      for (Item item : newItems) {
        // With no item already at id 0, the first unsaved item (id below 0) becomes the personal
        // key; ids [5, -1, 7] give [5, 0, 7].
        if (item.id < 0) {
          item.id = 0;
          havePersonalKey = true;
          break;
        }
      }
    }

    if (!havePersonalKey) {
      // .. by choosing first of all items
      if (newItems.size() > 0) {
        // Otherwise the first valid item is promoted; ids [5, 7] give [0, 7], so key 5 moves from
        // PERSONAL_KEYS into the PERSONAL row.
        newItems.get(0).id = 0;
        havePersonalKey = true;
      }
    }

    // Get old items as list for diff method
    KeySet old = new KeySet();
    // The stored state is read on its own pooled connection before the transaction starts, and
    // serves both for keeping registration times and for the change records.
    old.load(empId);
    ArrayList<Item> oldItems = old.items;

    try (SyncTransaction transaction = new SyncTransaction()) {

      // Clean all rows in PERSONAL_KEYS for empId
      String query = String.format("DELETE FROM PERSONAL_KEYS WHERE EMP_ID=%d", empId);
      // All PERSONAL_KEYS rows of the employee are dropped and the current list is written back,
      // so the table always mirrors newItems after commit.
      transaction.update(query);

      // Insert new items (except personal item)
      Item personalItem = null;
      for (Item item : newItems) {
        // Matches on non-null codekey bytes and keeps the first stored registration time, so only
        // truly new keys get the current time.
        oldItems.stream()
          .filter(xItem -> Arrays.equals(item.codekey, xItem.codekey) && (xItem.codekey != null))
          .findFirst().ifPresent(xItem -> item.codekeyTime = xItem.codekeyTime);

        if (item.id == 0) {
          personalItem = item;
          continue;
        }

        // Store in database
        String expTimeStr = formatTimeString(item.expTime);
        String startTimeStr = formatTimeString(item.startTime);

        // Key bytes, description and uid go in as bound parameters; codekeyTime is never null
        // here, while the other times come from formatTimeString as a quoted literal or NULL.
        query = String.format("INSERT INTO PERSONAL_KEYS (EMP_ID,CODEKEY,CODEKEY_DESC,CODEKEYTIME,CODEKEY_DISP_FORMAT,KEY_TYPE,MF_UID,EXPTIME,START_TIME) VALUES (%d,?,?,'%s','%s','%s',?,%s,%s)",
          empId, Common.formatDatetime(item.codekeyTime), item.dispFormat.name(), item.type.name(), expTimeStr, startTimeStr);
        transaction.update(query, item.codekey, item.codekeyDesc, item.uid);
      }

      // Update personal item
      if (personalItem == null) {
        // Clean values in row in table PERSONAL
        query = String.format("UPDATE PERSONAL SET CODEKEY=NULL,CODEKEY_DESC=NULL,CODEKEYTIME=NULL,CODEKEY_DISP_FORMAT='W26',KEY_TYPE='CARD',MF_UID=NULL,EXPTIME=NULL,START_TIME=NULL WHERE ID=%d", empId);
        transaction.update(query);
      } else {
        String codekeyTime = formatTimeString(personalItem.codekeyTime);
        String expTimeStr = formatTimeString(personalItem.expTime);
        String startTimeStr = formatTimeString(personalItem.startTime);

        query = String.format("UPDATE PERSONAL SET CODEKEY=?,CODEKEY_DESC=?,CODEKEYTIME=%s,CODEKEY_DISP_FORMAT='%s',KEY_TYPE='%s',MF_UID=?,EXPTIME=%s,START_TIME=%s WHERE ID=%d",
          codekeyTime, personalItem.dispFormat.name(), personalItem.type.name(), expTimeStr, startTimeStr, empId);
        transaction.update(query, personalItem.codekey, personalItem.codekeyDesc, personalItem.uid);
      }

      // Written through the same transaction, so the audit entries commit or roll back together
      // with the key changes.
      if (auditPoint != null) {
        saveDiffAudit(transaction, auditPoint, oldItems, newItems);
      }

      transaction.commit();
    }

    if (auditPoint == null) {
      // Reached only after a successful commit, because an exception leaves the try block and
      // skips this call.
      saveDiffUserLog(oldItems, newItems);
    }
  }

  /**
   * Pairs old and new items by exact codekey bytes, the last match winning. A key with no partner
   * is logged as deleted or added. A paired key that differs is logged only when its period
   * changed, so a change of description, type or uid alone writes nothing.
   */
  private void saveDiffUserLog(ArrayList<Item> oldItems, ArrayList<Item> newItems) {
    // Check for removed keys
    for (Item oldItem : oldItems) {
      if (!Common.isKeyOk(oldItem.codekey))
        continue;

      // Prepare new item corresponding to old
      Item newItem = null;
      for (Item item : newItems)
        if (Arrays.equals(oldItem.codekey, item.codekey)) {
          newItem = item;
        }

      if (newItem == null) { // Log removed key
        String userLog = Common.getStr("UserLog.personaltab.keyDeleted", oldItem.dispFormat.keyToString(oldItem.codekey));
        UserLog.logEmp(empId, userLog);
      } else if (!oldItem.effectivelyEquals(newItem)) {
        boolean expTimeChanged = false;
        boolean startTimeChanged = false;

        if (oldItem.expTime == null && newItem.expTime != null)
          expTimeChanged = true;
        if (oldItem.expTime != null && newItem.expTime == null)
          expTimeChanged = true;
        if (oldItem.expTime != null && newItem.expTime != null)
          if (oldItem.expTime.getTime() != newItem.expTime.getTime())
            expTimeChanged = true;

        // A start-time change counts only when both the old and the new start are set.
        if (oldItem.startTime != null && newItem.startTime != null)
          if (oldItem.startTime.getTime() != newItem.startTime.getTime())
            startTimeChanged = true;

        if (expTimeChanged || startTimeChanged) {
          String userLog;
          String key = newItem.dispFormat.keyToString(newItem.codekey);
          // An open-ended key is logged with the not-limited text; otherwise the period is written
          // as start and end joined by " - ".
          if (newItem.expTime == null) {
            userLog = Common.getStr("UserLog.personaltab.keyExpTimeModified", key, Common.getStr("UserLog.personaltab.expTimeNotLimited"));
          } else {
            String startTimeStr = Common.formatDatetime(newItem.startTime);
            String endTimeStr = Common.formatDatetime(newItem.expTime);

            String period = startTimeStr + " - " + endTimeStr;
            userLog = Common.getStr("UserLog.personaltab.keyExpTimeModified", key, period);
          }
          UserLog.logEmp(empId, userLog);
        }
      }
    }

    // Check for new keys
    for (Item newItem : newItems) {
      if (!Common.isKeyOk(newItem.codekey))
        continue;

      // Prepare old item corresponding to new
      Item oldItem = null;
      for (Item item : oldItems)
        if (Arrays.equals(newItem.codekey, item.codekey)) {
          oldItem = item;
        }

      if (oldItem == null) { // Log new key
        String userLog;
        String key = newItem.dispFormat.keyToString(newItem.codekey);
        if (newItem.expTime == null) {
          userLog = Common.getStr("UserLog.personaltab.keyAdded", key, Common.getStr("UserLog.personaltab.expTimeNotLimited"));
        } else {
          String startTimeStr = Common.formatDatetime(newItem.startTime);
          String endTimeStr = Common.formatDatetime(newItem.expTime);

          String period = startTimeStr + " - " + endTimeStr;
          userLog = Common.getStr("UserLog.personaltab.keyAdded", key, period);
        }
        UserLog.logEmp(empId, userLog);
      }
    }
  }

  @NullMarked
  private void saveDiffAudit(SyncTransaction transaction, AuditPoint ap, List<Item> oldItems, List<Item> newItems) throws SQLException {
    PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
    var object = AuditObject.of(item);

    // Check for removed keys
    for (Item oldItem : oldItems) {
      if (!Common.isKeyOk(oldItem.codekey))
        continue;

      // Prepare new item corresponding to old
      Item newItem = null;
      for (Item newItemCond : newItems)
        if (Arrays.equals(oldItem.codekey, newItemCond.codekey)) {
          newItem = newItemCond;
        }

      if (newItem == null) { // Log removed key
        saveDeleteAudit(transaction, ap, object, item, oldItem);
      } else if (!oldItem.effectivelyEquals(newItem)) {
        saveInfoUpdateAudit(transaction, ap, object, item, oldItem, newItem);
        savePeriodUpdateAudit(transaction, ap, object, item, oldItem, newItem);
      }
    }

    // Check for new keys

    for (Item newItem : newItems) {
      if (!Common.isKeyOk(newItem.codekey))
        continue;

      // Prepare old item corresponding to new
      Item oldItem = null;
      for (Item oldItemCond : oldItems)
        if (Arrays.equals(newItem.codekey, oldItemCond.codekey)) {
          oldItem = oldItemCond;
        }

      if (oldItem == null) { // Log new key
        saveCreateAudit(transaction, ap, object, item, newItem);
      }
    }
  }

  @NullMarked
  private void saveCreateAudit(SyncTransaction transaction, AuditPoint ap, AuditObject object, PersonalDataItem item, Item newItem) throws SQLException {
    AuditDescription description = AuditDescription.of(AuditAction.EMP_KEY_ADD, newItem.type.toString(),
      item.name);
    AuditValuesMap newValues = new AuditValuesMap();
    newValues.add(AuditField.KEY_TYPE, newItem.type.toString());
    newValues.add(AuditField.KEY_FORMAT, newItem.dispFormat.toString());

    if (newItem.type == KeyType.PIN) {
      newValues.add(AuditField.KEY_NUMBER, SystemAuditValue.SECRET);
    } else {
      newValues.add(AuditField.KEY_NUMBER, newItem.dispFormat.keyToString(newItem.codekey));
    }

    var auditLog = AuditLog.builder(ap, description)
      .newValues(newValues)
      .firstObject(object)
      .objLink(this.empId)
      .build();

    transaction.audit(auditLog);
  }


  @NullMarked
  private void saveInfoUpdateAudit(SyncTransaction transaction, AuditPoint ap, AuditObject object, PersonalDataItem item, Item oldItem, Item newItem) throws SQLException {
    // Only the description is checked here; period changes are handled by savePeriodUpdateAudit.
    boolean descriptionChanged = !oldItem.codekeyDesc.equals(newItem.codekeyDesc);

    if (descriptionChanged) {
      var description = getNormalizedDescription(oldItem, AuditAction.EMP_KEY_UPDATE, item);
      var newValues = new AuditValuesMap();
      newValues.add(AuditField.KEY_DESCRIPTION, newItem.codekeyDesc);

      AuditLog auditLog = AuditLog.builder(ap, description)
        .newValues(newValues).firstObject(object)
        .objLink(this.empId)
        .build();
      transaction.audit(auditLog);
    }
  }

  @NullMarked
  private void savePeriodUpdateAudit(SyncTransaction transaction, AuditPoint ap, AuditObject object, PersonalDataItem item, Item oldItem, Item newItem) throws SQLException {
    // Only the fields that changed go into the entry; a new start with the same expiry records
    // KEY_START_TIME alone.
    boolean expTimeChanged = isTimeChanged(oldItem.expTime, newItem.expTime);

    boolean startTimeChanged = isTimeChanged(oldItem.startTime, newItem.startTime);

    if (expTimeChanged || startTimeChanged) {
      var description = getNormalizedDescription(oldItem, AuditAction.EMP_KEY_PERIOD_UPDATE, item);
      var newValues = new AuditValuesMap();

      if (startTimeChanged) {
        newValues.add(AuditField.KEY_START_TIME, newItem.startTime);
      }
      if (expTimeChanged) {
        newValues.add(AuditField.KEY_EXP_TIME, newItem.expTime);
      }

      AuditLog auditLog = AuditLog.builder(ap, description)
        .newValues(newValues).firstObject(object)
        .objLink(this.empId)
        .build();
      transaction.audit(auditLog);
    }
  }

  @NullMarked
  private void saveDeleteAudit(SyncTransaction transaction, AuditPoint ap, AuditObject object, PersonalDataItem item, Item oldItem) throws SQLException {
    // A removal records no values, only the description naming the key and the employee.
    AuditDescription description = getNormalizedDescription(oldItem, AuditAction.EMP_KEY_REMOVE, item);
    var auditLog = AuditLog.builder(ap, description).firstObject(object).objLink(this.empId).build();
    transaction.audit(auditLog);
  }

  /**
   * A non-PIN description includes the quoted formatted key; a PIN description carries only the
   * type and the employee name, so the PIN itself stays out.
   */
  public static AuditDescription getNormalizedDescription(Item item, AuditAction action, PersonalDataItem personal) {
    String entityType;
    if (item.type != KeyType.PIN) {
      entityType = "Other";

      var codekeyWithQuotes = getNormalizedCodekeyWithQuotes(item);
      return AuditDescription.of(entityType, action, codekeyWithQuotes, item.type.toString(), personal.name);
    }
    entityType = "PIN";
    return AuditDescription.of(entityType, action, item.type.toString(), personal.name);
  }

  public static String getNormalizedCodekeyWithQuotes(Item item) {
    AuditValue auditValue;
    if (item.type == KeyType.PIN) {
      // PINs are never formatted; the SECRET marker takes their place.
      auditValue = new AuditValue(SystemAuditValue.SECRET.toString(), false);
    } else {
      auditValue = new AuditValue(item.dispFormat.keyToString(item.codekey), true);
    }
    return auditValue.getValueWithQuotes();
  }

  private static boolean isTimeChanged(Date oldTime, Date newTime) {
    // The last clause is reached only when both times are set, because a null newTime with a set
    // oldTime already returns true.
    return (oldTime == null && newTime != null)
           || (oldTime != null && newTime == null)
           || (oldTime != null && (oldTime.getTime() != newTime.getTime()));
  }

  /**
   * Review items for <b>key collision</b>:
   * <ol>
   *   <li>Double keys</li>
   *   <li>Self key</li>
   *   <li>Other key</li>
   * </ol>
   *
   * For items where key collision detected: remove item from the list if <i>forceResolve</i> is true;
   * in any case the issue is reported in the returned summary.
   *
   * @param forceResolve Force resolution of key collision
   *
   * @return A issues found and solved on the list - it's localized summary, for dialogs etc. Null=nothing
   */

  public String keyAntiCollision(boolean forceResolve) {
    // Keys seen so far, kept in W58 form so that one key stored in different display formats
    // counts as a duplicate.
    ArrayList<byte[]> used = new ArrayList<>();
    ArrayList<byte[]> reportedDoubles = new ArrayList<>();
    StringBuilder sb = new StringBuilder();

    // Reason: double
    for (int i=0; i < items.size(); i++) {
      Item item = items.get(i);

      if (!Common.isKeyOk(item.codekey))
        continue;

      // Compare keys converted to W58 format
      byte[] codekeyW58 = PersonalKeys.generateSameKeyAnotherType(item.codekey, CodeKeyDispFormat.W58);
      assert(codekeyW58 != null);

      if (used.stream().anyMatch(c -> Arrays.equals(c, codekeyW58))) {
        // Detected double key: log or remove

        // Log message
        if (!reportedDoubles.stream().anyMatch(c -> Arrays.equals(c, codekeyW58))) { // ..if not reported
          String userLog = Common.getStr(forceResolve ? "UserLog.personaltab.keyDoubleResolved" : "UserLog.personaltab.keyDouble", item.dispFormat.keyToString(item.codekey));
          sb.append(userLog).append("\n");
          reportedDoubles.add(codekeyW58);
        }

        // Remove key
        if (forceResolve) {
          // The first occurrence stays; stepping i back keeps the next element from being skipped.
          // With forceResolve, [A, B, A, A] becomes [A, B] with one message.
          items.remove(i);
          i--;
        }
      }
      else
        used.add(codekeyW58);
    }

    // Reason: self or other
    Set<String> uniqueKeys = new HashSet<>();

    for (int i=0; i < items.size(); i++) {
      Item item = items.get(i);

      if (!Common.isKeyOk(item.codekey))
        continue;

      // A repeat of the formatted key within this list makes it a self collision; without
      // forceResolve the first pass kept such repeats.
      boolean isUnique = uniqueKeys.add(item.dispFormat.keyToString(item.codekey));
      // The item passes only when it is the first of its formatted key and no search for this key,
      // or for this PIN kind, returns a value above 0 for empId.
      if (isUnique && (PersonalKeys.searchForKey(item.codekey, this.empId) <= 0)
        && !(item.type == KeyType.PIN && PersonalKeys.searchForPin(item.codekey, KeyType.PIN, this.empId) > 0)
        && !(item.type == KeyType.PIN_LEGACY && PersonalKeys.searchForPin(item.codekey, KeyType.PIN_LEGACY, this.empId) > 0)) continue;
          String type = "k";
          if (!isUnique) {
            type = "selfK";
          }
          // Builds the message key keyCollision or selfKeyCollision, with the Resolved suffix when
          // forceResolve is true.
          String userLog = Common.getStr(forceResolve ? "UserLog.personaltab." + type + "eyCollisionResolved" : "UserLog.personaltab." + type + "eyCollision", item.dispFormat.keyToString(item.codekey));
          sb.append(userLog).append("\n");

          // Remove key
          if (forceResolve) {
            items.remove(i);
            i--;
          }
    }

    // Each problem adds one localized line ending in a newline.
    return sb.length() > 0 ? sb.toString() : null; // return summary or null if there was no problems.
  }

  /**
   * Returns null when no item has id 0, as for a new set before saveDiff assigns one.
   */
  public Item getPersonalItem() {
    for (Item item : this.items) {
      if (item.id == 0)
        return item;
    }

    return null;
  }

  public boolean anyCodekeyAvail() {
    for (Item item : this.items) {
      if (Common.isKeyOk(item.codekey))
        return true;
    }

    return false;
  }

  /**
   * Yields a quoted datetime literal or a bare NULL for direct insertion into SQL text.
   */
  private static String formatTimeString(Date time) {
    return time != null ? String.format("'%s'", Common.formatDatetime(time)) : "NULL";
  }
}
