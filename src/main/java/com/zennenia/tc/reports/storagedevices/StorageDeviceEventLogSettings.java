/*
 * Immutable parameters for a storage device event log report. Jackson builds it from JSON through
 * the annotated constructor, and the settings editor builds it directly. The constructor stores
 * each argument as given, with no validation or copying.
 */
package com.zennenia.tc.reports.storagedevices;

import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.logdb.IdFilter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Set;

public class StorageDeviceEventLogSettings {

	public final Date startDate;
	public final Date endDate;
	public final IdFilter empFilter;
	public final IdFilter objectFilter;
	public final Set<EventType> eventFilter;
	/**
	 * The editor fills this from the device filter's id-0 flag, and the employee flag below from
	 * the employee filter's id-0 flag.
	 */
	public final boolean includeEventsNotRelatedToObjects;
	public final boolean includeEventsNotRelatedToEmps;

	@JsonCreator
	public StorageDeviceEventLogSettings(
			@JsonProperty("startDate") Date startDate,
			@JsonProperty("endDate") Date endDate,
			@JsonProperty("empFilter") IdFilter empFilter,
			@JsonProperty("objectFilter") IdFilter objectFilter,
			@JsonProperty("eventFilter") Set<EventType> eventFilter,
			@JsonProperty("includeEventsNotRelatedToObjects") boolean includeEventsNotRelatedToObjects,
			@JsonProperty("includeEventsNotRelatedToEmps") boolean includeEventsNotRelatedToEmps) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.empFilter = empFilter;
		this.objectFilter = objectFilter;
		this.eventFilter = eventFilter;
		this.includeEventsNotRelatedToObjects = includeEventsNotRelatedToObjects;
		this.includeEventsNotRelatedToEmps = includeEventsNotRelatedToEmps;
	}

}
