/*
 * Options for the all-events report: the event types to include, the display flags for the
 * position, key and key-description columns, and whether names go through Common.shortFIO. Jackson
 * fills them from JSON properties of the same names through the annotated constructor.
 */
package com.zennenia.tc.reportstab.reports.allevents;

import com.zennenia.tc.db.orm.entities.EventType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class AllEventsSettings
{
    public final Set<EventType> eventTypes;
    public final Display display;
    public final boolean shortFIO;

    @JsonCreator
    public AllEventsSettings(
            @JsonProperty("eventTypes") Set<EventType> eventTypes,
            @JsonProperty("display") Display display,
            @JsonProperty("shortFIO") boolean shortFIO)

    {
        this.eventTypes = eventTypes;
        this.display = display;
        this.shortFIO = shortFIO;
    }
}
