/*
 * Filters a stream of access-control log callbacks and forwards only the matching ones to a
 * downstream LogEventDispatcher. Every callback runs the same chain of early returns: an
 * event-type gate, the optional date bounds, an optional employee set, an optional access-point
 * mask and an optional alcohol filter. Only after all of these does it consult a shared countdown
 * limit before forwarding. Configure the filter through the setters before events start arriving,
 * because each callback reads the current field values at call time. The constructor selects every
 * event type from the repository, so a fresh filter lets all typed events through.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.orm.entities.Event;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.server.ApMask;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public class LogFilter implements LogEventDispatcher {
  /**
   * Employee ids to keep; null disables the employee check. Methods that check employees skip the
   * check when the event's employee id is 0 (on2Event) or not positive (the other callbacks), so
   * events without an employee are never dropped here.
   */
  private Set<Integer> empIdSet = null;
  /**
   * Access-point mask queried with get(id); null disables the check. Some callbacks let device id
   * 0 through even when the mask rejects it, while others do not.
   */
  private ApMask apIdSet = null;
  /**
   * Lower date bound tested with Date.before, so an event stamped exactly at dateBegin is kept;
   * null means no lower bound.
   */
  private Date dateBegin = null;
  /**
   * Upper date bound tested with Date.after, so an event stamped exactly at dateEnd is kept; null
   * means no upper bound.
   */
  private Date dateEnd = null;
  /**
   * Selected event types. on2Event matches the EventType object through contains, while every
   * other callback compares item.name against a fixed string, so both the object and its name
   * matter.
   */
  private final Set<EventType> filterTypes = new HashSet<>();
  /**
   * Read once at construction from the "BootUpDebug" setting. It is the only type gate onBootUp
   * uses, so changing the setting later has no effect on an existing filter.
   */
  private final boolean keepBootUp = Configuration.get().getValueBoolean("BootUpDebug");
  /**
   * When set and not OFF, events that carry no alcohol reading are dropped and readings are
   * checked with isFiltered. Events that never carry a reading are dropped outright once the
   * filter is active.
   */
  private AlkoFilter alkoFilter = null;
  /**
   * Receives every event that passes. When null, the filtering still runs but nothing is
   * forwarded, and the limit is not consumed.
   */
  private LogEventDispatcher logEventDispatcher = null;
  /**
   * Remaining forward budget: a negative value means unlimited, 0 means exhausted, and a positive
   * value n allows n more forwarded events.
   */
  private int limit = -1;

  /**
   * Fills filterTypes with every type the repository returns, so nothing is excluded by type until
   * loadFilter, applyFilter or setFilterTypes narrows the set.
   */
  public LogFilter() {
    filterTypes.addAll(RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class).getAllEventsTypes());
  }

  public void setLogEventDispatcher(LogEventDispatcher eventDispatcher) {
    logEventDispatcher = eventDispatcher;
  }

  /**
   * Keeps the caller's set itself rather than a copy, so later changes the caller makes to that
   * set change which employees pass.
   */
  public void setEmpIdSet(Set<Integer> ref) {
    empIdSet = ref;
  }

  /**
   * Keeps the given mask instance; later changes to it affect filtering.
   */
  public void setApIdSet(ApMask ref) {
    apIdSet = ref;
  }

  /**
   * Stores a clone so that mutating the caller's Date afterwards does not shift the bound. A null
   * argument throws NullPointerException rather than clearing the bound.
   */
  public void setDateBegin(Date value) {
    dateBegin = (Date) value.clone();
  }

  /**
   * Clones like setDateBegin; a null argument throws NullPointerException.
   */
  public void setDateEnd(Date value) {
    dateEnd = (Date) value.clone();
  }

  /**
   * Membership relies on EventType equality and hashing. Among the shown methods, only on2Event
   * uses this lookup.
   */
  public boolean getFilterValue(EventType type) {
    return filterTypes.contains(type);
  }

  /**
   * Replaces the whole selection with the repository's filter stored under filterKey. The old
   * selection is cleared first, so types missing from that filter become deselected.
   */
  public void loadFilter(String filterKey) {
    filterTypes.clear();
    filterTypes.addAll(RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class).getFilter(filterKey));
  }

  /**
   * Adds or removes a single type and leaves the rest of the selection untouched. Adding a type
   * that is already present, or removing one that is absent, changes nothing.
   */
  public void applyFilter(EventType eventType, boolean value) {
    if (value) {
      filterTypes.add(eventType);
    } else {
      filterTypes.remove(eventType);
    }
  }

  /**
   * Replaces the selection with a snapshot of the given collection. Duplicates collapse because
   * the target is a set.
   */
  public void setFilterTypes(Collection<EventType> types) {
    filterTypes.clear();
    filterTypes.addAll(types);
  }

  public void setAlkoFilter(AlkoFilter value) {
    alkoFilter = value;
  }

  /**
   * Resets the forward budget: -1 (or any negative value) means unlimited, 0 stops all forwarding,
   * and n lets n more events through.
   */
  public void setLimit(int iValue) {
    limit = iValue;
  }

  //LogEventDispatcher

  @Override
  public boolean isOverLimit() {
    // True only when the budget is exactly 0, so an unlimited (negative) filter never reports
    // being over its limit.
    return limit == 0;
  }

  /**
   * The only callback that gates on the EventType object instead of a name string. Employee and
   * access-point checks are skipped when the event's id is 0, so unassigned events are kept.
   */
  @Override
  public void on2Event(Event event) throws Exception {
    if (!getFilterValue(event.type)) {
      return;
    }
    if (dateBegin != null && event.dateTime.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && event.dateTime.after(dateEnd)) {
      return;
    }
    if (event.empId != 0 && empIdSet != null && !empIdSet.contains(event.empId)) {
      return;
    }
    if (event.apId != 0 && apIdSet != null && !apIdSet.get(event.apId)) {
      return;
    }

    // This path tests getType() against OFF. An event without an alcohol value is dropped here, so
    // enabling the alcohol filter hides every event lacking a reading.
    if (alkoFilter != null && alkoFilter.getType() != AlkoFilter.Type.OFF) {
      Optional<Float> alcohol = event.getAlcoholValue();
      if (!alcohol.isPresent()) {
        return;
      }
      if (!alkoFilter.isFiltered(alcohol.get())) {
        return;
      }
    }
    // The null check is evaluated first, so without a downstream dispatcher preOutgoing is never
    // called and the budget stays as it was.
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2Event(event);
    }
  }

  /**
   * Consumes one unit of the budget per forwarded event. For example, limit 2 lets the first event
   * through and leaves 1, lets the second through and leaves 0, and refuses every later event, at
   * which point isOverLimit turns true.
   */
  private boolean preOutgoing() {
    if (limit < 0) {
      return true;
    }
    if (limit == 0) {
      return false;
    }
    --limit;
    return true;
  }

  /**
   * Gated on the TRACE_LOGS name. Traces carry no employee, so only the date, access-point and
   * alcohol checks follow.
   */
  @Override
  public void on2Trace(Date xDate, long frameTs, int iDev, int iTraceId0, int iTraceId1, int data0, int data1, int data2, int data3) throws Exception {

    if (filterTypes.stream().noneMatch(item -> item.name.equals("TRACE_LOGS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    // Device 0 gets no exemption here, unlike on2NumberDetected and similar callbacks.
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    // Traces have no alcohol reading, so any active alcohol filter suppresses them entirely.
    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }

    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2Trace(xDate, frameTs, iDev, iTraceId0, iTraceId1, data0, data1, data2, data3);
    }
  }

  /**
   * eReason 2 is treated as a panel pass gated on PANEL_PASS_DETECTED, eReason 0 is gated on
   * BREAKING_PASS, and any other reason falls back to PASS_DETECTED. The employee set applies only
   * to that last group.
   */
  @Override
  public void on2PassDetected2(Date xDate, long frameTs, int iDev, Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) throws Exception {
    boolean bPanelPass = eReason == 2;
    boolean bBreakingPass = eReason == 0;
    boolean bEmpSet = iEmp > 0;

    if (bPanelPass && filterTypes.stream().noneMatch(item -> item.name.equals("PANEL_PASS_DETECTED"))) {
      return;
    }
    if (bBreakingPass && filterTypes.stream().noneMatch(item -> item.name.equals("BREAKING_PASS"))) {
      return;
    }
    if (!bPanelPass && !bBreakingPass && filterTypes.stream().noneMatch(item -> item.name.equals("PASS_DETECTED"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (!bPanelPass && !bBreakingPass && bEmpSet && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    // alkoValue is scaled by 1/100 before testing, so 45 becomes 0.45. A negative alkoValue counts
    // as no reading and is dropped while the filter is on.
    if (alkoFilter != null && alkoFilter.getType() != AlkoFilter.Type.OFF) {
      if (alkoValue < 0) {
        return;
      }
      if (!alkoFilter.isFiltered((double) alkoValue / 100.0)) {
        return;
      }
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2PassDetected2(xDate, frameTs, iDev, eDirection, eReason, alkoValue, iEmp, bKey);
    }
  }

  /**
   * The type name is built from the reason code, so reason 5 requires a selected type named
   * "PASS_DENY_REASON_5". A reason with no matching type is always dropped.
   */
  @Override
  public void on2PassDeny2(Date xDate, long frameTs, int iDev, Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) throws Exception {
    boolean bEmpSet = iEmp > 0;

    if (filterTypes.stream().noneMatch(item -> item.name.equals("PASS_DENY_REASON_" + eReason))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (bEmpSet && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    // Uses the same hundredths scaling and negative-value rule as on2PassDetected2.
    if (alkoFilter != null && alkoFilter.getType() != AlkoFilter.Type.OFF) {
      if (alkoValue < 0) {
        return;
      }
      if (!alkoFilter.isFiltered((double) alkoValue / 100.0)) {
        return;
      }
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2PassDeny2(xDate, frameTs, iDev, eDirection, eReason, alkoValue, iEmp, bKey);
    }
  }

  /**
   * The begin and end callbacks share the FIRE_UNLOCK type, so deselecting it hides both halves of
   * the pair.
   */
  @Override
  public void on2FireUnlockBegin(Date xDate, long frameTs, int iDev) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("FIRE_UNLOCK"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }
    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2FireUnlockBegin(xDate, frameTs, iDev);
    }
  }

  /**
   * Mirrors on2FireUnlockBegin; keep the two gates in step so a begin is not shown without its
   * end.
   */
  @Override
  public void on2FireUnlockEnd(Date xDate, long frameTs, int iDev) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("FIRE_UNLOCK"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }
    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2FireUnlockEnd(xDate, frameTs, iDev);
    }
  }

  /**
   * The opened and closed callbacks share the BOX_OPEN type name.
   */
  @Override
  public void on2BoxOpened(Date xDate, long frameTs, int iDev, int iForwardCount) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("BOX_OPEN"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }
    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2BoxOpened(xDate, frameTs, iDev, iForwardCount);
    }
  }

  /**
   * Uses the same BOX_OPEN gate as on2BoxOpened, so both directions are toggled together.
   */
  @Override
  public void on2BoxClosed(Date xDate, long frameTs, int iDev, int iForwardCount) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("BOX_OPEN"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }
    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2BoxClosed(xDate, frameTs, iDev, iForwardCount);
    }
  }

  /**
   * Gated on AP_ONLINE_STATUS. There is no employee check, and device 0 is not exempt from the
   * mask.
   */
  @Override
  public void on2ApOnlineStatus(Date xDate, long frameTs, int iDev, boolean bOnline) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("AP_ONLINE_STATUS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2ApOnlineStatus(xDate, frameTs, iDev, bOnline);
    }
  }

  /**
   * A non-positive iEmp is treated as a panel pass gated on PANEL_PASS_DETECTED. A positive iEmp
   * needs PASS_DETECTED and must also be in the employee set when that set is configured.
   */
  @Override
  public void on2DevAction(Date xDate, long frameTs, int iDev, Direction2 eDirection, DevAction eDevAction, int iEmp, byte[] bKey) throws Exception {
    boolean bEmpSet = iEmp > 0;
    boolean bPanelPass = !bEmpSet;

    if (bPanelPass && filterTypes.stream().noneMatch(item -> item.name.equals("PANEL_PASS_DETECTED"))) {
      return;
    }
    if (!bPanelPass && filterTypes.stream().noneMatch(item -> item.name.equals("PASS_DETECTED"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (!bPanelPass && bEmpSet && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2DevAction(xDate, frameTs, iDev, eDirection, eDevAction, iEmp, bKey);
    }
  }

  /**
   * Gated on PASS_ALLOWED. on2FaceId uses the same name, so toggling it affects both callbacks.
   */
  @Override
  public void on2PassAllowed(Date xDate, long frameTs, int iDev, Direction2 eDirection, int iEmp, byte[] bKey) throws Exception {
    boolean bEmpSet = iEmp > 0;

    if (filterTypes.stream().noneMatch(item -> item.name.equals("PASS_ALLOWED"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (bEmpSet && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2PassAllowed(xDate, frameTs, iDev, eDirection, iEmp, bKey);
    }
  }

  /**
   * The begin and end callbacks share the DOOR_HOLD type.
   */
  @Override
  public void on2DoorHoldBegin(Date xDate, long frameTs, int iDev) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("DOOR_HOLD"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }
    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2DoorHoldBegin(xDate, frameTs, iDev);
    }
  }

  /**
   * Mirrors on2DoorHoldBegin with the same DOOR_HOLD gate.
   */
  @Override
  public void on2DoorHoldEnd(Date xDate, long frameTs, int iDev) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("DOOR_HOLD"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }
    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2DoorHoldEnd(xDate, frameTs, iDev);
    }
  }

  /**
   * Device 0 passes the mask check even when the mask rejects it. The mask is still queried first,
   * because the id test comes last in the condition.
   */
  @Override
  public void on2NumberDetected(Date xDate, long frameTs, int iDev, Direction2 eDir, int iLprDirCode, String sNumber) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("LPR_NUMBER_DETECTED"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev) && iDev != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2NumberDetected(xDate, frameTs, iDev, eDir, iLprDirCode, sNumber);
    }
  }
  /**
   * NORMAL, UNLOCKED and LOCKED map to STATE_CHANGED_SET_1, _2 and _3. A new state matching none
   * of them skips the type gate altogether and continues to the date, device and alcohol checks.
   */
  @Override
  public void on2MngStateChanged(Date xDate, long frameTs, int iDev, int iEmp, int iOldState, int iNewState, MngStateChangeReason eReason) throws Exception {
    if (iNewState == MngState.NORMAL.getCode()) {
      if (filterTypes.stream().noneMatch(item -> item.name.equals("STATE_CHANGED_SET_1"))) {
        return;
      }
    } else if (iNewState == MngState.UNLOCKED.getCode()) {
      if (filterTypes.stream().noneMatch(item -> item.name.equals("STATE_CHANGED_SET_2"))) {
        return;
      }
    } else if (iNewState == MngState.LOCKED.getCode()) {
      if (filterTypes.stream().noneMatch(item -> item.name.equals("STATE_CHANGED_SET_3"))) {
        return;
      }
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev) && iDev != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2MngStateChanged(xDate, frameTs, iDev, iEmp, iOldState, iNewState, eReason);
    }
  }

  /**
   * Shares the TRACE_LOGS gate with on2Trace, but unlike on2Trace it exempts device 0 from the
   * mask. iEmp is not checked against the employee set.
   */
  @Override
  public void on2Text(Date xDate, long frameTs, int iDev, int iEmp, String sText, boolean bAtt) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("TRACE_LOGS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev) && iDev != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2Text(xDate, frameTs, iDev, iEmp, sText, bAtt);
    }
  }

  /**
   * Gated on CARD_PRESENTED. empActionId is not checked against the employee set, and device 0
   * bypasses the mask.
   */
  @Override
  public void on2CardPresented(Date dt, int devActionApId, int empActionId, Direction2 direction, byte[] serialNumber) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("CARD_PRESENTED"))) {
      return;
    }
    if (dateBegin != null && dt.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && dt.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(devActionApId) && devActionApId != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2CardPresented(dt, devActionApId, empActionId, direction, serialNumber);
    }
  }

  /**
   * Gated on CODE_READ, with the same device-0 exemption and no employee check as
   * on2CardPresented.
   */
  @Override
  public void on2QRPresented(Date dt, int devActionApId, int empActionId, Direction2 direction, byte[] serialNumber) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("CODE_READ"))) {
      return;
    }
    if (dateBegin != null && dt.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && dt.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(devActionApId) && devActionApId != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2QRPresented(dt, devActionApId, empActionId, direction, serialNumber);
    }
  }

  /**
   * While the alcohol filter is not OFF, only report types 7 and 8 pass, and the tested value is
   * value/100*mult/10. For example, value 250 with mult 2 gives 2.5*2/10 = 0.5.
   */
  @Override
  public void on2AlkoDingoRawReport(Date xDate, long frameTs, int iDev, Direction2 eDir, int eventType, int value, int mult, int rawReport0, int rawReport1) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("ALKORAWREPORTS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev) && iDev != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.getType() != AlkoFilter.Type.OFF) {
      if (eventType != 7 && eventType != 8) {
        return;
      }
      if (!alkoFilter.isFiltered((double) value / 100.0 * mult / 10.0)) {
        return;
      }
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2AlkoDingoRawReport(xDate, frameTs, iDev, eDir, eventType, value, mult, rawReport0, rawReport1);
    }
  }

  /**
   * The && operators bind tighter than ||, so a report is kept when VOLTAGESTATUS is selected and
   * the battery is fine, or when BAT_STATUS is selected and the battery failed. With only
   * BAT_STATUS selected and isBatteryFail false, the report is dropped; isPowerFail plays no part
   * in the choice.
   */
  @Override
  public void on2VoltageStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean isPowerFail, boolean isBatteryFail) throws Exception {
    boolean isVoltageStatus = filterTypes.stream().anyMatch(item -> item.name.equals("VOLTAGESTATUS"));
    boolean isBatStatus = filterTypes.stream().anyMatch(item -> item.name.equals("BAT_STATUS"));

    if (isVoltageStatus && !isBatteryFail || isBatStatus && isBatteryFail) {
      if (dateBegin != null && xDate.before(dateBegin)) {
        return;
      }
      if (dateEnd != null && xDate.after(dateEnd)) {
        return;
      }
      if (apIdSet != null && !apIdSet.get(iDev) && iDev != 0) {
        return;
      }

      if (alkoFilter != null && alkoFilter.isActive()) {
        return;
      }
      if (logEventDispatcher != null && preOutgoing()) {
        logEventDispatcher.on2VoltageStatus(xDate, frameTs, iDev, iForwardCount, isPowerFail, isBatteryFail);
      }
    }
  }

  /**
   * Gated on VOLTAGESTATUS, the same name used by on2VoltageStatus and on2VoltageValue.
   */
  @Override
  public void on2DcdStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean isPowerFail) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("VOLTAGESTATUS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev) && iDev != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2DcdStatus(xDate, frameTs, iDev, iForwardCount, isPowerFail);
    }
  }

  /**
   * Gated on BAT_STATUS regardless of isBatteryFail, unlike on2VoltageStatus, which chooses by the
   * failure flag.
   */
  @Override
  public void on2BatStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean isBatteryFail) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("BAT_STATUS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev) && iDev != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2BatStatus(xDate, frameTs, iDev, iForwardCount, isBatteryFail);
    }
  }

  /**
   * Gated on PASS_ABORTED. The alcohol branch here tests isActive() instead of getType(), then
   * applies the hundredths scaling and drops negative values as the other pass callbacks do.
   */
  @Override
  public void on2PassAborted(Date xDate, long frameTs, int iDev, Direction2 eDir, int alkoValue, int iEmp, byte[] bKey) throws Exception {
    boolean bEmpSet = iEmp > 0;

    if (filterTypes.stream().noneMatch(item -> item.name.equals("PASS_ABORTED"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (bEmpSet && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }
    if (alkoFilter != null && alkoFilter.isActive()) {
      if (alkoValue < 0) {
        return;
      }
      if (!alkoFilter.isFiltered((double) alkoValue / 100.0)) {
        return;
      }
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2PassAborted(xDate, frameTs, iDev, eDir, alkoValue, iEmp, bKey);
    }
  }

  /**
   * Stage 6 needs WAITING_FOR_CONFIRMATION_OF_ARMING, stage 7 needs
   * STATE_CHANGED_WAIT_CONFIRMATION, and every other stage needs WAITING_RULESTAGE. lineId is
   * forwarded but never filtered.
   */
  @Override
  public void on2WaitingRuleStage(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, byte[] bKey, int stage, int lineId) throws Exception {
    boolean bEmpSet = iEmp > 0;

    if (stage == 6) {
      if (filterTypes.stream().noneMatch(item -> item.name.equals("WAITING_FOR_CONFIRMATION_OF_ARMING"))) {
        return;
      }
    } else if (stage == 7) {
      if (filterTypes.stream().noneMatch(item -> item.name.equals("STATE_CHANGED_WAIT_CONFIRMATION"))) {
        return;
      }
    } else {
      if (filterTypes.stream().noneMatch(item -> item.name.equals("WAITING_RULESTAGE"))) {
        return;
      }
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (bEmpSet && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }
    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2WaitingRuleStage(xDate, frameTs, iDev, eDir, iEmp, bKey, stage, lineId);
    }
  }

  /**
   * Gated on LOCK_FAIL. The type argument is forwarded unchanged and never filtered.
   */
  @Override
  public void on2LockFail(Date xDate, long frameTs, int iDev, int type) throws Exception  {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("LOCK_FAIL"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }
    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2LockFail(xDate, frameTs, iDev, type);
    }
  }

  /**
   * Gated on FACEV_FAILED. A non-positive iEmp skips the employee check.
   */
  @Override
  public void on2FaceVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {
    boolean bEmpSet = iEmp > 0;

    if (filterTypes.stream().noneMatch(item -> item.name.equals("FACEV_FAILED"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (bEmpSet && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }
    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2FaceVFailed(xDate, frameTs, iDev, eDir, iEmp);
    }
  }

  /**
   * Shares the PASS_ALLOWED gate with on2PassAllowed, so face identifications appear or disappear
   * together with allowed passes.
   */
  @Override
  public void on2FaceId(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {
    boolean bEmpSet = iEmp > 0;

    if (filterTypes.stream().noneMatch(item -> item.name.equals("PASS_ALLOWED"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (bEmpSet && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2FaceId(xDate, frameTs, iDev, eDir, iEmp);
    }
  }

  /**
   * Gated on VOLTAGESTATUS. Device 0 bypasses the mask, and iStatus and iValue are not filtered.
   */
  @Override
  public void on2VoltageValue(Date xDate, long frameTs, int iDev, int iForwardCount, int iStatus, int iValue) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("VOLTAGESTATUS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev) && iDev != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2VoltageValue(xDate, frameTs, iDev, iForwardCount, iStatus, iValue);
    }
  }

  /**
   * Gated on TEMPERATURE_WARNINGS. The temperature and threshold are forwarded without any range
   * check.
   */
  @Override
  public void on2TemperatureWarning(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, int temperature, int threshold) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("TEMPERATURE_WARNINGS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (iEmp > 0 && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2TemperatureWarning(xDate, frameTs, iDev, eDir, iEmp, temperature, threshold);
    }
  }

  /**
   * Gated on TEMPERATURE_ALERTS, with the same employee and device rules as the warning callback.
   */
  @Override
  public void on2TemperatureAlert(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, int temperature, int threshold) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("TEMPERATURE_ALERTS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (iEmp > 0 && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2TemperatureAlert(xDate, frameTs, iDev, eDir, iEmp, temperature, threshold);
    }
  }

  /**
   * Gated on the type named TEMPEARTURE_FINE, matched character for character against the stored
   * names.
   */
  @Override
  public void on2TemperatureFine(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, int temperature, int warningThreshold, int alertThreshold) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("TEMPEARTURE_FINE"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (iEmp > 0 && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2TemperatureFine(xDate, frameTs, iDev, eDir, iEmp, temperature, warningThreshold, alertThreshold);
    }
  }

  /**
   * Gated on MASKV_FAILED; a positive iEmp must be in the employee set when one is configured.
   */
  @Override
  public void on2MaskVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("MASKV_FAILED"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (iEmp > 0 && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2MaskVFailed(xDate, frameTs, iDev, eDir, iEmp);
    }
  }

  /**
   * Gated on MASKV_SUCCESS, with the same employee and device rules as on2MaskVFailed.
   */
  @Override
  public void on2MaskVSuccess(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("MASKV_SUCCESS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (iEmp > 0 && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2MaskVSuccess(xDate, frameTs, iDev, eDir, iEmp);
    }
  }

  /**
   * Gated on TEMPV_FAILED. Device 0 is not exempt from the mask here.
   */
  @Override
  public void on2TempVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("TEMPV_FAILED"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (iEmp > 0 && empIdSet != null && !empIdSet.contains(iEmp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(iDev)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2TempVFailed(xDate, frameTs, iDev, eDir, iEmp);
    }
  }

  /**
   * No event type applies; only the keepBootUp flag captured at construction decides whether
   * boot-up reports are considered at all.
   */
  @Override
  public void onBootUp(Date xDate, long frameTs, int iDev, int reason) throws Exception {
    if (!keepBootUp) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev) && iDev != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.onBootUp(xDate, frameTs, iDev, reason);
    }
  }

  /**
   * Gated on BIOSMART_EVENTS. iEmp is forwarded but not tested against the employee set, and
   * device 0 bypasses the mask.
   */
  @Override
  public void onBioSmartEvent(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, int eventCode, int temperature) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("BIOSMART_EVENTS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev) && iDev != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.onBioSmartEvent(xDate, frameTs, iDev, eDir, iEmp, eventCode, temperature);
    }
  }

  /**
   * Gated on ZKTECO_EVENTS, with the same device-0 exemption and no employee check.
   */
  @Override
  public void onZkTecoEvent(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, int eventType, int eventSubtype, int temperature) throws Exception {
    if (filterTypes.stream().noneMatch(item -> item.name.equals("ZKTECO_EVENTS"))) {
      return;
    }
    if (dateBegin != null && xDate.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && xDate.after(dateEnd)) {
      return;
    }
    if (apIdSet != null && !apIdSet.get(iDev) && iDev != 0) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.onZkTecoEvent(xDate, frameTs, iDev, eDir, iEmp, eventType, eventSubtype, temperature);
    }
  }

  /**
   * Each known newState selects a type name, for example 2 selects AREA_SECURED. An unrecognised
   * state is logged and dropped before any other check, so it never reaches the limit.
   */
  @Override
  public void on2AlarmLineStatusEvent(@NonNull Date date, long frameTs, int ap, int emp, int lineId, int oldState, int newState) throws Exception {
    final String event;

    switch (newState) {
      case 1 -> event = "AREA_DISARMED";
      case 2 -> event = "AREA_SECURED";
      case 3 -> event = "ALARM_OF_SECURITY_TRAIN";
      case 4 -> event = "AREA_BEING_SECURED";
      default -> {
        Common.logMethod("An unknown event {" + newState + "} came to method.");
        return;
      }
    }
    if (filterTypes.stream().noneMatch(item -> item.name.equals(event))) {
      return;
    }

    if (dateBegin != null && date.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && date.after(dateEnd)) {
      return;
    }
    if (emp > 0 && empIdSet != null && !empIdSet.contains(emp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(ap)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2AlarmLineStatusEvent(date, frameTs, ap, emp, lineId, oldState, newState);
    }
  }

  /**
   * The reason code picks the type name, for example 16 selects FAILED_TO_SECURE_AREA_INVALID_PIN.
   * Codes without a case are logged and dropped.
   */
  @Override
  public void on2AlarmLineDenyEvent(@NonNull Date date, long frameTs, int ap, int emp, int lineId, int reason) throws Exception {
    final String event;

    switch (reason) {
      case 1 -> event = "FAILED_TO_SECURE_AREA_ALARM_LINE_NOT_CONFIGURED";
      case 2 -> event = "FAILED_TO_SECURE_AREA_ALARM_READER_CHANNEL_NOT_IDLE";
      case 16 -> event = "FAILED_TO_SECURE_AREA_INVALID_PIN";
      case 17 -> event = "FAILED_TO_SECURE_COULDNT_WAIT_FOR_CONFIRMATION";
      case 18 -> event = "FAILED_TO_SECURE_AREA_ACCESS_DENIED";
      case 32 -> event = "FAILED_TO_SECURE_AREA_ALARM_ALARM_OF_SECURITY_TRAIN";
      case 33 -> event = "FAILED_TO_SECURE_AREA_ALARM_ALREADY_ARMING";
      case 34 -> event = "FAILED_TO_SECURE_AREA_RESISTANCE_IS_NOT_NORMAL";
      case 35 -> event = "FAILED_TO_SECURE_AREA_ALARM_DOOR_IS_OPEN";
      case 36 -> event = "FAILED_TO_SECURE_AREA_ALARM_GATES_IS_OPEN";
      default -> {
        Common.logMethod("An unknown event {" + reason + "} came to method.");
        return;
      }
    }
    if (filterTypes.stream().noneMatch(item -> item.name.equals(event))) {
      return;
    }

    if (dateBegin != null && date.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && date.after(dateEnd)) {
      return;
    }
    if (emp > 0 && empIdSet != null && !empIdSet.contains(emp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(ap)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.on2AlarmLineDenyEvent(date, frameTs, ap, emp, lineId, reason);
    }
  }

  /**
   * The three AP_MODE_* reasons share STATE_CHANGED_FAILED_4, so they cannot be selected
   * separately. Any enum value without a case is logged and dropped, and a null apMode makes the
   * switch throw NullPointerException.
   */
  @Override
  public void onAPModeDenyEvent(@NonNull Date date, long frameTs, int ap, int emp, APModeDenyReason apMode) throws Exception {
    final String event;

    switch (apMode) {
      case WRONG_PIN -> event = "STATE_CHANGED_FAILED_1";
      case NOT_ALLOWED -> event = "STATE_CHANGED_FAILED_2";
      case WAITING_KEY_TIMEOUT -> event = "STATE_CHANGED_FAILED_3";
      case AP_MODE_UNLOCKED, AP_MODE_LOCKED, AP_MODE_NORMAL -> event = "STATE_CHANGED_FAILED_4";
      case READER_CHANNEL_NOT_IDLE -> event = "STATE_CHANGED_FAILED_5";
      default -> {
        Common.logMethod("An unknown event {" + apMode + "} came to method.");
        return;
      }
    }
    if (filterTypes.stream().noneMatch(item -> item.name.equals(event))) {
      return;
    }

    if (dateBegin != null && date.before(dateBegin)) {
      return;
    }
    if (dateEnd != null && date.after(dateEnd)) {
      return;
    }
    if (emp > 0 && empIdSet != null && !empIdSet.contains(emp)) {
      return;
    }

    if (apIdSet != null && !apIdSet.get(ap)) {
      return;
    }

    if (alkoFilter != null && alkoFilter.isActive()) {
      return;
    }
    if (logEventDispatcher != null && preOutgoing()) {
      logEventDispatcher.onAPModeDenyEvent(date, frameTs, ap, emp, apMode);
    }
  }
}
