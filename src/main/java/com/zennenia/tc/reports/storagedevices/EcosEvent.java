package com.zennenia.tc.reports.storagedevices;

import com.zennenia.tc.Common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

/**
 * Enum that represents specific types of {@literal ECOS} events.<br>
 * <br>
 * Every constant listed here refers to similar events that are grouped together as one in the {@literal TC} interface - in
 * the <i>events filter</i>.<br>
 * <br>
 * For example: if we want report only details of all <i>door closed events</i> in {@literal ECOS}, our filter contains
 * only one event but this event consists of several similar events actually.<br>
 * <br>
 * Each event has been assigned a name. If we want to generate a report on an specific event (for example
 * {@literal ECOS_DEVICE_DOOR_CLOSED}), then in the event list we should find the event that denotes the desired event.<br>
 * <br>
 */
enum EcosEvent {

    ECOS_DEVICE_KEY_OBJECT_REMOVED(List.of(6, 20, 120, 10026)),

    ECOS_DEVICE_TAKEN_KEY_WITH_TIME_LIMIT(List.of(8)),

    ECOS_DEVICE_NEW_AMOUNT_BELOW_LIMIT(List.of(10028)),

    ECOS_DEVICE_NEW_AMOUNT_EXCEEDS_LIMIT(List.of(10030)),

    ECOS_DEVICE_UNKNOWN_KEY_OBJECT_REMOVED(List.of(18)),

    ECOS_DEVICE_KEY_OBJECT_REMOVED_FROM_UNASSIGNED_POSITION(List.of(16, 24)),

    ECOS_DEVICE_KEY_OBJECT_REMOVED_WITHOUT_AUTHORIZATION(List.of(7, 22, 151)),

    ECOS_DEVICE_KEY_OBJECT_REMOVED_WITHOUT_ACCESS_RIGHTS(List.of(10023)),

    ECOS_DEVICE_KEY_OBJECT_REMOVED_WHEN_DOOR_IS_CLOSED(List.of(10021)),

    ECOS_DEVICE_LOCKED_KEY_OBJECT_REMOVED(List.of(10022)),

    ECOS_DEVICE_RETURNED_DEFECTIVE_PLUG(List.of(10025)),

    ECOS_DEVICE_KEY_OBJECT_RETURNED_WRONG_OR_UNASSIGNED_POSITION(List.of(10, 11, 17, 15, 30, 40, 25, 26)),

    ECOS_DEVICE_KEY_OBJECT_RETURNED_WITHOUT_AUTHORIZATION(List.of(23, 12)),

    ECOS_DEVICE_KEY_OBJECT_RETURNED_AFTER_TIME_LIMIT_HAS_EXPIRED(List.of(13, 203)),

    ECOS_DEVICE_RETURNED_UNKNOWN_KEY_OBJECT_TO_UNASSIGNED_POSITION(List.of(27)),

    ECOS_DEVICE_RETURNED_UNKNOWN_KEY_OBJECT_TO_UNASSIGNED_POSITION_AFTER_REMOVAL_UNAUTHORIZED_REMOVAL(List.of(28)),

    ECOS_DEVICE_RETURNED_UNKNOWN_KEY_OBJECT_TO_BOUND_POSITION(List.of(31)),

    ECOS_DEVICE_RETURNED_ANOTHER_USER(List.of(502)),

    ECOS_DEVICE_DEPOSITED_NEW_AMOUNT_EXCEEDS_LIMIT(List.of(10031)),

    ECOS_DEVICE_DEPOSITED_NEW_AMOUNT_BELOW_LIMIT(List.of(10029)),

    ECOS_DEVICE_DEPOSITED(List.of(10027)),

    ECOS_DEVICE_KEY_OBJECT_RETURNED(List.of(9, 21)),

    ECOS_DEVICE_RETURN_TIME_LIMIT_EXPIRED(List.of(153, 186)),

    ECOS_DEVICE_DOOR_OPENED(List.of(1)),

    ECOS_DEVICE_EMERGENCY_DOOR_OPENED(List.of(35)),

    ECOS_DEVICE_CONTROL_MODULE_DOOR_OPENED(List.of(150)),

    ECOS_DEVICE_DOOR_OPENED_TOO_LONG_CLEARED(List.of(84)),

    ECOS_DEVICE_DOOR_OPENED_REMOTELY(List.of(116)),

    ECOS_DEVICE_ADDITIONAL_AUTHENTICATION_WITH_TAN(List.of(5)),

    ECOS_DEVICE_DOOR_CLOSED(List.of(2)),

    ECOS_DEVICE_EMERGENCY_DOOR_CLOSED(List.of(54)),

    ECOS_DEVICE_CONTROL_UNIT_DOOR_CLOSED(List.of(156)),

    ECOS_DEVICE_REMOTELY_LOCKED_DOOR(List.of(504)),

    ECOS_DEVICE_TRIAL_TO_OPEN_DOOR_WITHOUT_TIME_AUTHORITY(List.of(3)),

    ECOS_DEVICE_UNAUTHORIZED_OPENING(List.of(34)),

    ECOS_DEVICE_DOOR_OPENED_TOO_LONG(List.of(36)),

    ECOS_DEVICE_DOOR_SURFACE_DAMAGED(List.of(154)),

    ECOS_DEVICE_HARDWARE_ERROR_DURING_OPENING(List.of(44)),

    ECOS_DEVICE_HARDWARE_ERROR_DURING_CLOSING(List.of(45)),

    ECOS_DEVICE_HARDWARE_ERROR_OR_BOX_MANIPULATION(List.of(39)),

    ECOS_DEVICE_BATTERY_STATUS_OK(List.of(55)),

    ECOS_DEVICE_SYSTEM_REMOVED_FROM_WALL(List.of(152)),

    ECOS_DEVICE_SYSTEM_RESTART(List.of(50)),

    ECOS_DEVICE_CORD_POWER_SUPPLY(List.of(51)),

    ECOS_DEVICE_BATTERY_POWER_SUPPLY(List.of(52)),

    ECOS_DEVICE_BATTERY_ALERT(List.of(53)),

    ECOS_DEVICE_SHORT_CIRCUIT_ID_SLOT(List.of(10024)),

    ECOS_DEVICE_LOCKER_FRAME_COLLISION(List.of(155)),

    ECOS_DEVICE_EMERGENCY_LOGIN(List.of(510)),

    ECOS_DEVICE_NOT_ALL_OBJECTS_RETURNED(List.of(10016)),

    ECOS_DEVICE_BOX_IS_EMPTY(List.of(172)),

    ECOS_DEVICE_RETURN_ENTRY_MISSING(List.of(204)),

    ECOS_DEVICE_WRONG_SYSTEM(List.of(180)),

    ECOS_DEVICE_COMMUNICATION_INTERRUPTED(List.of(38)),

    ECOS_DEVICE_COMMUNICATION_RESTORED(List.of(501)),

    ECOS_DEVICE_REMOTELY_LOCKED_FIELD(List.of(503)),

    ECOS_DEVICE_REMOTELY_RELEASED_FIELD(List.of(115)),

    ECOS_DEVICE_UNLOCKED_PLUG(List.of(10013));

    /**
     * Every code appears in exactly one constant; the reverse map built below keeps only the last
     * constant listed for any repeated code.
     */
    @Getter
    private final List<Integer> eventIds;

    /**
     * Reverse index from raw event code to constant, filled once during class initialization and
     * read-only afterwards.
     */
    private static final Map<Integer, EcosEvent> BY_ID = new HashMap<>();

    static {
        // Codes from the same constant all map back to it, so 6, 20, 120 and 10026 all resolve to
        // ECOS_DEVICE_KEY_OBJECT_REMOVED.
        for (EcosEvent e : values()) {
            for (Integer id : e.eventIds) {
                BY_ID.put(id, e);
            }
        }
    }

    EcosEvent(List<Integer> eventIds) {
        this.eventIds = eventIds;
    }

    /**
     * Returns the event ecos represented by its name.
     * 
     * @param name Particular event name, e.g. `ECOS_DEVICE_DOOR_CLOSED`.
     * @return The event or an empty optional if the event type was not found or null has been passed.
     */
    public static Optional<EcosEvent> findByName(String name) {
        if (name == null) {
            return Optional.empty();
        }

        try {
            // The name is trimmed and upper-cased before lookup, so " ecos_device_door_closed "
            // matches ECOS_DEVICE_DOOR_CLOSED.
            return Optional.of(EcosEvent.valueOf(name.trim().toUpperCase()));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
    
    /**
     * Returns the event ecos represented by its event id.
     * 
     * @param id Id of the particular event, e.g. 1234.
     * @return The event or null if no event has this id.
     */
    public static EcosEvent fromEventId(int id) {
        // Returns null for a code not listed in any constant; callers that dereference the result
        // must only pass listed codes.
        return BY_ID.get(id);
    }

    @Override
    public String toString() {
        // The display name comes from the resource key "EventType.<constant>.name", so every
        // constant needs a matching entry.
        return Common.getStr("EventType." + name() + ".name");
    }

}
