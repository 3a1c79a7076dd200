/*
 * Defines an event condition: a record holding an id, a display name, one typed condition variant
 * and an action type. TypedCond is the abstract base of the variants, and each nested subclass
 * reports a fixed CondType from getType. Most variant constructors accept boxed or nullable
 * arguments and replace null with a default, so their fields are non-null after construction.
 * OnMonButton, OnSchedule and Cond's actionType are the exceptions and keep null as given. The
 * @Locale, @ComponentEditor and @VisibilityController annotations only attach string keys and
 * editor hints; nothing in this file reads them.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;
import com.zennenia.tc.commonevent.CommonEventType;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.event.action.CondActionType;
import com.zennenia.tc.event.cond.CondType;
import com.zennenia.tc.event.condhelpers.MonButtonItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.personal.filtertree.PersonalFilterTreeSelectionData;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.VisibilityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * All four fields are final and set once in the constructor. Arguments are stored by reference, so
 * a list passed in stays shared with the caller. Cond does not override equals or hashCode, so two
 * Cond objects compare by identity even when their typedCond values are equal.
 */
@Locale("SystemLog.Table.Event")
public class Cond {

    /**
     * Holds -1 when the constructor receives a null id.
     */
    @ComponentEditor("Ignore")
    public final int id;

    @Locale("Common.Name")
    @ComponentEditor("TextField 100")
    public final String name;

    @Locale("EventTab.CondEdit.Type")
    @ComponentEditor("ComboBoxWithGeneratedEditors TypedCond")
    public final Cond.TypedCond typedCond;

    @ComponentEditor("Ignore")
    public final CondActionType actionType;

    /**
     * The concrete subclass decides the kind of condition, and getType must return the CondType
     * that matches it. A new kind needs its own subclass that overrides getType. Where a subclass
     * compares by value, its equals and hashCode must cover the same set of fields.
     */
    public static abstract class TypedCond {

        public abstract CondType getType();

        /**
         * Has no fields and does not override equals, so two Never instances are equal only when
         * they are the same object. Cond's constructor creates a fresh Never whenever typedCond is
         * null.
         */
        @Locale("CondType.NEVER")
        public static class Never extends Cond.TypedCond {

            @Override
            public CondType getType() {
                return CondType.NEVER;
            }
        }

        @Locale("CondType.ON_EMP_COUNT_IN_ZONE")
        public static class EmpCountInZones extends Cond.TypedCond {

            @Locale("ActionEditor.ZoneAction.ZoneSet")
            @ComponentEditor("ObjectsChooserWitchZones")
            public final List<Zone> selectedZones;

            @Locale("CondEditor.SelectEmpSet")
            @ComponentEditor("PersonalFilterTreeChooser")
            public final PersonalFilterTreeSelectionData employeesAndCatalogFilterData;

            /**
             * The value string names the boundaryValues field declared below, so renaming that
             * field means changing this string as well.
             */
            @VisibilityController(value = "boundaryValues", method = "EMP_COUNT_IN_ZONES_FULL_CONDITION" )
            @Locale("CondEditor.OnEmpInZOnesCount.EmployeeCount")
            public final FullCondition fullCondition;

            public final BoundaryValues boundaryValues;

            /**
             * Replaces each null argument with a default: an empty list, a new
             * PersonalFilterTreeSelectionData, a FullCondition built from Condition.EQUAL and 0,
             * and BoundaryValues.ON. For example, new EmpCountInZones(null, null, null, null)
             * yields no zones and the pair EQUAL, 0.
             */
            public EmpCountInZones(List<Zone> selectedZones, PersonalFilterTreeSelectionData employeesAndCatalogFilterData, FullCondition fullCondition, BoundaryValues boundaryValues) {
                this.selectedZones = selectedZones == null ? new ArrayList<>() : selectedZones;
                this.employeesAndCatalogFilterData = employeesAndCatalogFilterData == null ? new PersonalFilterTreeSelectionData() : employeesAndCatalogFilterData;
                this.fullCondition = fullCondition == null ? new FullCondition(Condition.EQUAL, 0) : fullCondition;
                this.boundaryValues = boundaryValues == null ? BoundaryValues.ON : boundaryValues;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                EmpCountInZones that = (EmpCountInZones) o;
                // selectedZones is compared with List.equals, which depends on order: the same
                // zones in a different order make the two objects unequal. boundaryValues is
                // compared by reference with ==.
                return Objects.equals(selectedZones, that.selectedZones) && Objects.equals(employeesAndCatalogFilterData, that.employeesAndCatalogFilterData) && Objects.equals(fullCondition, that.fullCondition) && boundaryValues == that.boundaryValues;
            }

            @Override
            public int hashCode() {
                // Hashes the same four fields that equals compares, so equal objects always get
                // equal hashes.
                return Objects.hash(selectedZones, employeesAndCatalogFilterData, fullCondition, boundaryValues);
            }

            @Override
            public CondType getType() {
                return CondType.ON_EMP_COUNT_IN_ZONE;
            }
        }

        @Locale("CondType.ON_APSTATECHA")
        public static class ApStateCha extends Cond.TypedCond {

            @Locale("CondEditor.SelectApSet")
            public final ApMask apSet;

            @Locale("ApStateSetEditor.ToOffline")
            public final boolean toOffline;

            @Locale("ApStateSetEditor.ToOnline")
            public final boolean toOnline;

            /**
             * The flags are boxed so that a missing value can be told apart from false. A null
             * toOffline becomes true and a null toOnline becomes false, so new ApStateCha(null,
             * null, null) reacts to offline changes only.
             */
            public ApStateCha(ApMask apSet, Boolean toOffline, Boolean toOnline) {
                this.apSet = apSet == null ? new ApMask() : apSet;
                this.toOffline = toOffline == null ? true : toOffline;
                this.toOnline = toOnline == null ? false : toOnline;
            }

            /**
             * apSet, toOffline and toOnline are all compared, and all three feed the hash.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                ApStateCha that = (ApStateCha) o;
                return toOffline == that.toOffline && toOnline == that.toOnline && Objects.equals(apSet, that.apSet);
            }

            @Override
            public int hashCode() {
                return Objects.hash(apSet, toOffline, toOnline);
            }

            @Override
            public CondType getType() {
                return CondType.ON_APSTATECHA;
            }
        }

        @Locale("CondType.ON_BREAK")
        public static class Break extends Cond.TypedCond {

            @Locale("CondEditor.SelectApSet")
            public final ApMask apSet;

            @Locale("CondEditor.OnlineOnly")
            public final boolean onlineOnly;

            public final DirectionsWithUnknown directionsWithUnknown;

            public Break(ApMask apSet, Boolean onlineOnly, DirectionsWithUnknown directionsWithUnknown) {
                this.apSet = apSet == null ? new ApMask() : apSet;
                // The short-circuit keeps a null from being unboxed. A null gives true, while
                // Boolean.FALSE reaches the second operand and gives false.
                this.onlineOnly = onlineOnly == null || onlineOnly;
                // Without an explicit value, all three constructor flags of DirectionsWithUnknown
                // are set to true.
                this.directionsWithUnknown = directionsWithUnknown == null ?  new DirectionsWithUnknown(true, true, true) : directionsWithUnknown;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Break aBreak = (Break) o;
                return onlineOnly == aBreak.onlineOnly && Objects.equals(apSet, aBreak.apSet) && Objects.equals(directionsWithUnknown, aBreak.directionsWithUnknown);
            }

            @Override
            public int hashCode() {
                return Objects.hash(apSet, onlineOnly, directionsWithUnknown);
            }

            @Override
            public CondType getType() {
                return CondType.ON_BREAK;
            }
        }

        @Locale("CondType.ON_MNGSTATECHANGE")
        public static class MngStateChange extends Cond.TypedCond {

            @Locale("CondEditor.SelectApSet")
            public final ApMask apSet;

            @Locale("CondEditor.OnlineOnly")
            public final boolean onlineOnly;

            public final MngStateEvents mngStateEvents;

            public MngStateChange(ApMask apSet, Boolean onlineOnly, MngStateEvents mngStateEvents) {
                this.apSet = apSet == null ? new ApMask() : apSet;
                this.onlineOnly = onlineOnly == null || onlineOnly;
                // Mirrors Break: a null mngStateEvents becomes an instance with all three flags
                // true, and onlineOnly defaults to true.
                this.mngStateEvents = mngStateEvents == null ? new MngStateEvents(true, true, true) : mngStateEvents;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                MngStateChange that = (MngStateChange) o;
                return onlineOnly == that.onlineOnly && Objects.equals(apSet, that.apSet) && Objects.equals(mngStateEvents, that.mngStateEvents);
            }

            @Override
            public int hashCode() {
                return Objects.hash(apSet, onlineOnly, mngStateEvents);
            }

            @Override
            public CondType getType() {
                return CondType.ON_MNGSTATECHANGE;
            }
        }

        @Locale("CondType.ON_DENY")
        public static class Deny extends Cond.TypedCond {

            @Locale("CondEditor.SelectApSet")
            public final ApMask apSet;

            @Locale("CondEditor.SelectEmpSet")
            @ComponentEditor("PersonalFilterTreeChooser")
            public final PersonalFilterTreeSelectionData empSet;

            public final Directions directions;

            @Locale("CondEditor.OnDeny.OnUnknownObjects")
            public final boolean unknownObj;

            @Locale("CondEditor.OnlineOnly")
            public final boolean onlineOnly;

            /**
             * A null directions becomes Directions(true, true). A null unknownObj and a null
             * onlineOnly both become true, using the same short-circuit as Break.
             */
            public Deny(ApMask apSet, PersonalFilterTreeSelectionData empSet, Directions directions, Boolean unknownObj, Boolean onlineOnly) {
                this.apSet = apSet == null ? new ApMask() : apSet;
                this.empSet = empSet == null ? new PersonalFilterTreeSelectionData() : empSet;
                this.directions = directions == null ? new Directions(true, true) : directions;
                this.unknownObj = unknownObj == null || unknownObj;
                this.onlineOnly = onlineOnly == null || onlineOnly;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Deny deny = (Deny) o;
                // Compares all five fields, the same set that hashCode uses.
                return unknownObj == deny.unknownObj && onlineOnly == deny.onlineOnly && Objects.equals(apSet, deny.apSet) && Objects.equals(empSet, deny.empSet) && Objects.equals(directions, deny.directions);
            }

            @Override
            public int hashCode() {
                return Objects.hash(apSet, empSet, directions, unknownObj, onlineOnly);
            }

            @Override
            public CondType getType() {
                return CondType.ON_DENY;
            }
        }

        @Locale("CondType.ON_PASS")
        public static class Pass extends Cond.TypedCond {

            @Locale("CondEditor.SelectApSet")
            public final ApMask apSet;

            @Locale("CondEditor.SelectEmpSet")
            @ComponentEditor("PersonalFilterTreeChooser")
            public final PersonalFilterTreeSelectionData empSet;

            public final DirectionsWithUnknown directionsWithUnknown;

            @Locale("CondEditor.OnPass.OnPanel")
            public final boolean panelPass;

            @Locale("CondEditor.OnlineOnly")
            public final boolean onlineOnly;

            /**
             * Defaults match Deny except for directions. DirectionsWithUnknown takes three flags,
             * all true when the argument is null, and both booleans fall back to true.
             */
            public Pass(ApMask apSet, PersonalFilterTreeSelectionData empSet, DirectionsWithUnknown directionsWithUnknown, Boolean panelPass, Boolean onlineOnly) {
                this.apSet = apSet == null ? new ApMask() : apSet;
                this.empSet = empSet == null ? new PersonalFilterTreeSelectionData() : empSet;
                this.directionsWithUnknown = directionsWithUnknown == null ? new DirectionsWithUnknown(true, true, true) : directionsWithUnknown;
                this.panelPass = panelPass == null || panelPass;
                this.onlineOnly = onlineOnly == null || onlineOnly;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Pass pass = (Pass) o;
                return panelPass == pass.panelPass && onlineOnly == pass.onlineOnly && Objects.equals(apSet, pass.apSet) && Objects.equals(empSet, pass.empSet) && Objects.equals(directionsWithUnknown, pass.directionsWithUnknown);
            }

            @Override
            public int hashCode() {
                return Objects.hash(apSet, empSet, directionsWithUnknown, panelPass, onlineOnly);
            }

            @Override
            public CondType getType() {
                return CondType.ON_PASS;
            }
        }

        /**
         * Its apMask field is an IdFilter rather than the ApMask used by the other variants. It is
         * filled with a new IdFilter, as are empIdSet and alarmZoneIdSet, when the argument is
         * null.
         */
        @Locale("CondType.ON_CE")
        public static class CE extends Cond.TypedCond {
            @ComponentEditor("ObjectsChooserWitchCommonEvents")
            @Locale("CondEditor.OnCE.SelectedCondTypes")
            public final List<CommonEventType> eventTypes;

            @Locale("ReportParamPanel.ApIdFilter.Title")
            @ComponentEditor("IdFilter AP")
            public final IdFilter apMask;

            @Locale("ReportParamPanel.EmpIdFilter.Title")
            @ComponentEditor("IdFilter EMP")
            public final IdFilter empIdSet;

            @Locale("AlarmZoneIdFilter.Title")
            @ComponentEditor("IdFilter ALARM_ZONE")
            public final IdFilter alarmZoneIdSet;

            public final DirectionsWithUnknown directionsWithUnknown;

            @Locale("CondEditor.OnlineOnly")
            public final boolean onlineOnly;

            public CE(List<CommonEventType> eventTypes, IdFilter apMask, IdFilter empIdSet, IdFilter alarmZoneIdSet, DirectionsWithUnknown directionsWithUnknown, Boolean onlineOnly) {
                this.eventTypes = eventTypes == null ? new ArrayList<>() : eventTypes;
                this.apMask = apMask == null ? new IdFilter() : apMask;
                this.empIdSet = empIdSet == null ? new IdFilter() : empIdSet;
                this.alarmZoneIdSet = alarmZoneIdSet == null ? new IdFilter() : alarmZoneIdSet;
                this.directionsWithUnknown = directionsWithUnknown == null ? new DirectionsWithUnknown(true, true, true) : directionsWithUnknown;
                // Unlike the other variants that have onlineOnly, here a null argument gives
                // false, so new CE with every argument null is not limited to online mode.
                this.onlineOnly = onlineOnly == null ? false : onlineOnly;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                CE ce = (CE) o;
                return onlineOnly == ce.onlineOnly && Objects.equals(eventTypes, ce.eventTypes) && Objects.equals(apMask, ce.apMask) && Objects.equals(empIdSet, ce.empIdSet) && Objects.equals(alarmZoneIdSet, ce.alarmZoneIdSet) && Objects.equals(directionsWithUnknown, ce.directionsWithUnknown);
            }

            @Override
            public int hashCode() {
                // The fields are listed in a different order from equals, but the set is the same,
                // so the equals and hashCode contract still holds.
                return Objects.hash(onlineOnly, eventTypes, apMask, empIdSet, alarmZoneIdSet, directionsWithUnknown);
            }

            @Override
            public CondType getType() {
                return CondType.ON_CE;
            }
        }

        @Locale("CondType.ON_MONBUTTON")
        public static class OnMonButton extends Cond.TypedCond {

            @Locale("CondEditor.OnMonButton")
            @ComponentEditor("MonButtonCombo")
            public final MonButtonItem monButton;

            /**
             * Stored without a default, so monButton can be null. The Objects.equals and
             * Objects.hash calls below handle that null without throwing.
             */
            public OnMonButton(MonButtonItem monButton) {
                this.monButton = monButton;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                OnMonButton that = (OnMonButton) o;
                return Objects.equals(monButton, that.monButton);
            }

            @Override
            public int hashCode() {
                return Objects.hash(monButton);
            }

            @Override
            public CondType getType() {
                return CondType.ON_MONBUTTON;
            }
        }

        @Locale("CondType.ON_SCHEDULE")
        public static class OnSchedule extends Cond.TypedCond {

            @ComponentEditor("OnScheduleSetEditor")
            public final Scheduler scheduler;

            @Locale("OnScheduleSetEditor.SkippedActionsMode")
            public final SkipActionsType skipActionsType;

            /**
             * Neither argument gets a default, so both fields may be null. equals still works
             * because skipActionsType is compared with == and scheduler with Objects.equals.
             */
            public OnSchedule(Scheduler scheduler, SkipActionsType skipActionsType) {
                this.scheduler = scheduler;
                this.skipActionsType = skipActionsType;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                OnSchedule schedule = (OnSchedule) o;
                return skipActionsType == schedule.skipActionsType && Objects.equals(scheduler, schedule.scheduler);
            }

            @Override
            public int hashCode() {
                return Objects.hash(skipActionsType, scheduler);
            }

            @Override
            public CondType getType() {
                return CondType.ON_SCHEDULE;
            }

            /**
             * Each constant's toString returns localized text from Common.getStr. The key suffixes
             * are Mode0, Mode1 and ModeN, not the constant names, so renaming a constant leaves
             * its label unchanged.
             */
            public enum SkipActionsType {
                NOT_EXECUTE { public String toString() { return Common.getStr("OnScheduleSetEditor.SkippedActionsMode.Mode0"); } },
                EXECUTE_ONCE { public String toString() { return Common.getStr("OnScheduleSetEditor.SkippedActionsMode.Mode1"); } },
                EXECUTE_ALL { public String toString() { return Common.getStr("OnScheduleSetEditor.SkippedActionsMode.ModeN"); }
                };
            }
        }

        @Locale("CondType.ON_DOORHOLD")
        public static class OnDoorHold extends Cond.TypedCond {

            @Locale("CondEditor.SelectApSet")
            public final ApMask apSet;

            @Locale("CondEditor.OnlineOnly")
            public final boolean onlineOnly;

            public OnDoorHold(ApMask apSet, Boolean onlineOnly) {
                this.apSet = apSet == null ? new ApMask() : apSet;
                this.onlineOnly = onlineOnly == null || onlineOnly;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                OnDoorHold that = (OnDoorHold) o;
                return onlineOnly == that.onlineOnly && Objects.equals(apSet, that.apSet);
            }

            @Override
            public int hashCode() {
                return Objects.hash(apSet, onlineOnly);
            }

            @Override
            public CondType getType() {
                return CondType.ON_DOORHOLD;
            }
        }

        @Locale("CondType.ON_FIREALARM")
        public static class FireAlarm extends Cond.TypedCond {

            @Locale("CondEditor.SelectApSet")
            public final ApMask apSet;

            @Locale("CondEditor.OnlineOnly")
            public final boolean onlineOnly;

            @Locale("FireAlarmSetEditor.StartAlarm")
            public final boolean startAlarm;

            @Locale("FireAlarmSetEditor.FinishAlarm")
            public final boolean finishAlarm;

            /**
             * Every Boolean argument defaults to true when null, so the default fires on both the
             * start and the finish of an alarm and only in online mode.
             */
            public FireAlarm(ApMask apSet, Boolean onlineOnly, Boolean startAlarm, Boolean finishAlarm) {
                this.apSet = apSet == null ? new ApMask() : apSet;
                this.onlineOnly = onlineOnly == null ? true : onlineOnly;
                this.startAlarm = startAlarm == null ? true : startAlarm;
                this.finishAlarm = finishAlarm == null ? true : finishAlarm;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                FireAlarm fireAlarm = (FireAlarm) o;
                return onlineOnly == fireAlarm.onlineOnly && startAlarm == fireAlarm.startAlarm && finishAlarm == fireAlarm.finishAlarm && Objects.equals(apSet, fireAlarm.apSet);
            }

            @Override
            public int hashCode() {
                return Objects.hash(apSet, onlineOnly, startAlarm, finishAlarm);
            }

            @Override
            public CondType getType() {
                return CondType.ON_FIREALARM;
            }
        }

        /**
         * Like Never, it has no fields and no equals override, so its instances compare by
         * identity.
         */
        @Locale("CondType.ON_PATROLVIOLATION")
        public static class OnPatrolViolation extends Cond.TypedCond {

            @Override
            public CondType getType() {
                return CondType.ON_PATROLVIOLATION;
            }
        }

        @Locale("CondType.ON_PAYBALANCECHANGE")
        public static class OnPayBalanceChange extends Cond.TypedCond {

            @Locale("CondEditor.SelectEmpSet")
            @ComponentEditor("PersonalFilterTreeChooser")
            public final PersonalFilterTreeSelectionData empSet;

            @Locale("CondEditor.OnPayBalanceChange.Kind")
            public final Kind kind;

            @ComponentEditor("FloatTextField")
            public final double value;

            /**
             * A null empSet becomes a new selection, a null value becomes 0.0 and a null kind
             * becomes Kind.EQ. The order of these assignments does not matter, because none of
             * them reads another field.
             */
            public OnPayBalanceChange(PersonalFilterTreeSelectionData empSet, Kind kind, Double value) {
                this.empSet = empSet == null ? new PersonalFilterTreeSelectionData() : empSet;
                this.value = value == null ? 0.0 : value;
                this.kind = kind == null ? Kind.EQ : kind;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                OnPayBalanceChange that = (OnPayBalanceChange) o;
                // Double.compare treats two NaN values as equal and tells 0.0 apart from -0.0.
                // This matches the boxed Double hash that Objects.hash produces, so equal objects
                // still hash alike.
                return Double.compare(value, that.value) == 0 && kind == that.kind && Objects.equals(empSet, that.empSet);
            }

            @Override
            public int hashCode() {
                return Objects.hash(value, kind, empSet);
            }

            @Override
            public CondType getType() {
                return CondType.ON_PAYBALANCECHANGE;
            }

            /**
             * Each constant carries a fixed integer code: EQ 0, DOWN 1, UP 2, ANY 3. getByCode
             * converts such a code back to a constant.
             */
            public enum Kind {
                EQ {
                    @Override
                    public int getCode() {
                        return 0;
                    }
                },
                DOWN{
                    @Override
                    public int getCode() {
                        return 1;
                    }
                },
                UP{
                    @Override
                    public int getCode() {
                        return 2;
                    }
                },
                ANY{
                    @Override
                    public int getCode() {
                        return 3;
                    }
                };

                /**
                 * Scans the constants in declaration order and returns null for any code it does
                 * not know. For example, getByCode(2) returns UP and getByCode(4) returns null, so
                 * callers must check the result before using it.
                 */
                public static Kind getByCode(int code) {
                    for (Kind k : values()) {
                        if (k.getCode() == code) {
                            return k;
                        }
                    }
                    return null;
                }

                public abstract int getCode();

                @Override
                public String toString() {
                    // The key is the prefix plus the constant name. For DOWN, the key is
                    // "CondEditor.OnPayBalanceChange.Kind.DOWN".
                    return Common.getStr("CondEditor.OnPayBalanceChange.Kind." + name());
                }
            }
        }

        @Locale("CondType.ON_BODYTEMPEXCESS")
        public static class OnBodyTempExcess extends Cond.TypedCond {

            @Locale("CondEditor.SelectApSet")
            public final ApMask apSet;

            public final Directions directions;

            @Locale("CondEditor.OnBodyTempExcess.Level")
            public final Level level;

            /**
             * A null directions becomes Directions(true, true), and a null level becomes PREALARM,
             * the level with code 1.
             */
            public OnBodyTempExcess(ApMask apSet, Directions directions, Level level) {
                this.apSet = apSet == null ? new ApMask() : apSet;
                this.directions = directions == null ? new Directions(true, true) : directions;
                this.level = level == null ? Level.PREALARM : level;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                OnBodyTempExcess that = (OnBodyTempExcess) o;
                return Objects.equals(apSet, that.apSet) && Objects.equals(directions, that.directions) && level == that.level;
            }

            @Override
            public int hashCode() {
                return Objects.hash(apSet, directions, level);
            }

            @Override
            public CondType getType() {
                return CondType.ON_BODYTEMPEXCESS;
            }

            /**
             * Codes run from 1 to 3 with the constants declared in descending order: ALL 3, ALARM
             * 2, PREALARM 1.
             */
            public enum Level {
                ALL    { public int toInt() { return 3; } },
                ALARM { public int toInt() { return 2; } },
                PREALARM { public int toInt() { return 1; } };

                /**
                 * Returns the constant whose toInt equals i and falls back to ALL for any other
                 * number, never null. For example, fromInt(2) gives ALARM and fromInt(0) gives
                 * ALL. This differs from Kind.getByCode, which returns null for an unknown code.
                 */
                public static Level fromInt(int i) {
                    for (Level l : values()) {
                        if (i == l.toInt())
                            return l;
                    }
                    return ALL;
                }

                public abstract int toInt();

                @Override
                public String toString() {
                    // The key is built from name(). For ALARM, the key is
                    // "CondEditor.OnBodyTempExcess.Level.ALARM".
                    return Common.getStr("CondEditor.OnBodyTempExcess.Level." + name());
                }
            }
        }
    }

    /**
     * id becomes -1, name becomes an empty string and typedCond becomes a new Never when each is
     * null. actionType is stored as given and can remain null.
     */
    public Cond(Integer id, String name, TypedCond typedCond, CondActionType actionType) {
        this.id = id == null ? -1 : id;
        this.name = name == null ? "" : name;
        this.typedCond = typedCond == null ? new TypedCond.Never() : typedCond;
        this.actionType = actionType;
    }

    @Override
    public String toString() {
        // Never returns null, because the constructor replaces a null name.
        return name;
    }
}
