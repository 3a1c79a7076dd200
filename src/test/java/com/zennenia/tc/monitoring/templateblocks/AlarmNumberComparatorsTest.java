package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.LineMode;
import com.zennenia.tc.alarm.LineType;
import com.zennenia.tc.alarm.Type;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Order of the alarm zones in the alarm matrix and its zone chooser: numbers that are integers come
 * first in numeric order, the others follow as text.
 */
class AlarmNumberComparatorsTest
{
    private static Alarm zone(String number)
    {
        // Only the number varies between zones; the other constructor arguments are fixed.
        return new Alarm(1, 0, Type.LINE, "zone " + number, LineType.NOT_SET, 0, number, LineMode.ALARM, 0,
                null, 0);
    }

    private static List<String> numbers(List<Alarm> alarms)
    {
        List<String> r = new ArrayList<>();
        for (Alarm a : alarms) r.add(a.getNumber());
        return r;
    }

    @Test
    void integerNumbersSortByValueAndTextNumbersAlphabetically()
    {
        // "-1" checks that signs parse. Sorted as text, "10" would come before "2".
        List<Alarm> ints = new ArrayList<>(List.of(zone("10"), zone("2"), zone("-1")));
        // Arrays.asList is used because List.of rejects null. The text comparator puts a null
        // number first.
        List<Alarm> texts = new ArrayList<>(Arrays.asList(zone("B2"), zone(null), zone("A10")));

        ints.sort(new AlarmNumberComparators.AlarmNumberIntComparator());
        texts.sort(new AlarmNumberComparators.AlarmNumberStringComparator());

        assertEquals(List.of("-1", "2", "10"), numbers(ints));
        assertEquals(Arrays.asList(null, "A10", "B2"), numbers(texts));
    }
}
