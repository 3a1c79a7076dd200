/*
 * Holds one logged event whose data values line up by index with the field names of its EventType.
 * toFormattedString turns the values into a localized message, and getAlcoholValue reads a number
 * from the ALCOHOL position.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Date;
import java.util.Optional;

public class Event {
    public final Date dateTime;
    public final int apId;
    public final LogEventDispatcher.Direction2 dir;
    public final int empId;
    public final long frameTs;
    public final EventType type;
    public final String[] data;

    public Event(Date dateTime, int apId, LogEventDispatcher.Direction2 dir, int empId, long frameTs, EventType type, String[] data) {
        this.dateTime = dateTime;
        this.apId = apId;
        this.dir = dir;
        this.empId = empId;
        this.frameTs = frameTs;
        this.type = type;
        this.data = data;
    }

    public String toFormattedString() {
        // Works on a copy, so the event's own data array keeps the raw IN and OUT values.
        final var formattedData = new String[data.length];
        System.arraycopy(data, 0, formattedData, 0, formattedData.length);
        for (int i = 0; i < formattedData.length; i++) {
            if (formattedData[i].equals("IN"))
                formattedData[i] = Common.getStr("HwTab.ParamPanel.PassSide.ENTRY");
            else if (data[i].equals("OUT"))
                formattedData[i] = Common.getStr("HwTab.ParamPanel.PassSide.EXIT");
        }
        // The key is built from the type name: a type named X reads EventType.X.text, with the
        // formatted values passed as arguments.
        return Common.getStr("EventType." + type.name + ".text", (Object[]) formattedData);
    }

    public Optional<Float> getAlcoholValue(){
        Float result = null;
        // Every ALCOHOL field is visited, so the last one that parses wins. A value that fails to
        // parse is logged and leaves any earlier result in place, and with no match the Optional
        // is empty.
        for (int i = 0; i < type.fields.length; i++) {
            if (type.fields[i].equals("ALCOHOL")) {
                try {
                    result = Float.parseFloat(data[i]);
                } catch (NumberFormatException e) {
                    Common.logException(e);
                }
            }
        }
        return Optional.ofNullable(result);
    }
}
