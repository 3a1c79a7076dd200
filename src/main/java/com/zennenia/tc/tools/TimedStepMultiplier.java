/*
 * Returns a multiplier that grows with how often it is called. Each call drops recorded times
 * older than timeLimit milliseconds, records the current time, and multiplies by stepStrength once
 * for each full step of calls beyond the first. The defaults give 1 for up to 10 calls within a
 * second, 10 for 11 to 20, and 100 for 21 to 30.
 */
package com.zennenia.tc.tools;

import java.util.PriorityQueue;
import java.util.Queue;

public class TimedStepMultiplier {
    private final Queue<Long> time = new PriorityQueue<>();
    private int timeLimit = 1000;
    private int step = 10;
    private int stepStrength = 10;

    public TimedStepMultiplier() {
    }

    public TimedStepMultiplier(int timeLimit, int step, int stepStrength) {
        this.timeLimit = timeLimit;
        this.step = step;
        this.stepStrength = stepStrength;
    }

    public int getMultiplier() {
        while (time.peek() != null && time.peek() < System.currentTimeMillis() - timeLimit) {
            time.remove();
        }
        time.add(System.currentTimeMillis());
        int multiplier = 1;
        for (int i = time.size(); i > step; i -= step) {
            multiplier *= stepStrength;
        }

        return multiplier;
    }
}
