/*
 * Sums a series of text values that share one name, where each value is either a whole number such
 * as "12" or an hours:minutes time such as "7:45". The first non-blank value fixes whether the sum
 * is an Integer or a Time. Blank values are skipped. A null value, another name, unparseable text
 * or a mix of the two kinds sets the sum to null for good. getSum reads both an untouched sum and
 * a broken one as "". add folds in another adder by passing its name and rendered sum back through
 * addValue.
 */
package com.zennenia.tc.reports.workuniversal;

public class ValueAdder {
    final private String name;
    /**
     * Holds "" until the first value, then an Integer or a Time; null marks the sum as invalid.
     */
    private Object sum;

    public ValueAdder(String name, String valueStr) {
        this.name = name != null ? name : "";
        this.sum = "";
        // A null name is stored as "" but passed on here as null, so equals fails and the sum
        // starts out invalid.
        addValue(name, valueStr);
    }

    public String getName() {
        return name;
    }

    public String getSum() {
        return sum != null ? sum.toString() : "";
    }

    public void addValue(String name, String valueStr) {
        if (sum == null || valueStr == null || !this.name.equals(name)) {
            sum = null;
            return;
        }
        valueStr = valueStr.trim();
        if (valueStr.isEmpty()) {
            return;
        }
        if (valueStr.matches("\\d+:\\d\\d")) {
            Time time = Time.fromString(valueStr);
            if (sum instanceof String && ((String) sum).isEmpty()) {
                sum = time;
            } else if (sum instanceof Time) {
                ((Time) sum).add(time);
            } else {
                sum = null;
            }
            return;
        }
        if (valueStr.matches("\\d+")) {
            try {
                Integer valInt = Integer.valueOf(valueStr);
                if (sum instanceof String && ((String) sum).isEmpty()) {
                    sum = valInt;
                } else if (sum instanceof Integer) {
                    sum = Integer.sum((Integer) sum, valInt);
                } else {
                    sum = null;
                }
            } catch (Exception xE) {
                sum = null;
            }
            return;
        }
        sum = null;
    }

    public void add(ValueAdder other) {
        if (other == null || other.sum == null) {
            sum = null;
            return;
        }
        addValue(other.getName(), other.getSum());
    }

    private static class Time {
        private int hours;
        private int minutes;

        public static Time fromString(String value) {
            try {
                String[] arr = value.trim().split(":");
                if (arr.length != 2) {
                    return null;
                }
                Time time = new Time();
                time.hours = Integer.parseInt(arr[0]);
                time.minutes = Integer.parseInt(arr[1]);
                if (time.minutes >= 60) {
                    return null;
                }
                return time;
            } catch (Exception xE) {
                return null;
            }
        }

        @Override
        public String toString() {
            return hours + (minutes > 9 ? ":" + minutes : ":0" + minutes);
        }

        public void add(Time time) {
            if (time == null) {
                return;
            }
            hours += time.hours;
            minutes += time.minutes;
            // Each operand's minutes are below 60, so one carry is enough: 1:50 plus 2:20 gives
            // 3:70, then 4:10.
            if (minutes >= 60) {
                minutes -= 60;
                hours++;
            }
        }
    }
}
