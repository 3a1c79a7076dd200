package com.zennenia.tc;

import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmLineState;
import com.zennenia.tc.db.Database;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Timer;

/**
 * The purpose of this class is implement an alarm "blinking" (periodic repainting) on
 * some swing component. Alarms whose state blinks are kept in a repaint list;
 * when an alarm's state stops blinking it is deleted from the repaint list.
 */
public class AlarmBlink {

    /**
     * Static, so every AlarmBlink instance shares one set of blinking alarms keyed by alarm id;
     * concurrent map allows removal while iterating.
     */
    private static final Map<Integer, Alarm> repaintAlarms =
		new ConcurrentHashMap<>();

    private final Component component;
    private final Timer repaintTimer;

    public AlarmBlink(Component component) {
	repaintTimer = createTimer();
	this.component = component;
	this.component.addHierarchyListener(new HierarchyChangeHandler());
    }

    private Timer createTimer() {
	// Ticks every second but repaints only while some alarm blinks; color choice per tick comes
	// from getBlinkColorFromAlarmLineState.
	return new Timer(1000, evt -> {
	    if (!repaintAlarms.isEmpty())
		component.repaint();
	});
    }

    /**
     * Adds the alarm if its state blinks, otherwise drops it; repaints at once either way so the
     * new state shows immediately.
     */
    public void addAllRemoveAlarmToRepaint(Alarm line) {
	if (line.getState().isColorBlinks()) {
	    repaintAlarms.put(line.getId(), line);
	} else {
	    repaintAlarms.remove(line.getId());
	}
	component.repaint();
    }

    public void removeDeletedAlarms() {
	// Removing during keySet iteration is allowed here because the map is a ConcurrentHashMap.
	for (Integer alarmId : repaintAlarms.keySet()) {
	    Alarm alarm = Database.getAlarmDataHolder().getById(alarmId);
	    if (alarm == null)
		repaintAlarms.remove(alarmId);
	}
    }

    public void repaintAlarm() {
	if (!repaintTimer.isRunning())
	    repaintTimer.start();
    }

    // Show first color in even seconds, second in odd
    public static Color getBlinkColorFromAlarmLineState(AlarmLineState state) {
	return (System.currentTimeMillis() / 1000) % 2 == 0 ?
	    state.getColor() : state.getSecondColor();
    }

    private class HierarchyChangeHandler implements HierarchyListener {
	@Override
	public void hierarchyChanged(HierarchyEvent e) {
	    // Any hierarchy change while running stops the timer, even if the component is still
	    // showing; repaintAlarm restarts it.
	    if (component.isShowing() && !repaintTimer.isRunning()) {
		repaintTimer.start();
	    } else if (repaintTimer.isRunning()) {
		repaintTimer.stop();
	    }
	}
    }
}
