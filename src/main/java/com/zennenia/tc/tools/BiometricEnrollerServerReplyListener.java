/*
 * Base for server reply listeners used while enrolling biometrics, which fan events out to
 * registered callbacks. Stop status, received templates and enrolling-state changes each have
 * their own list. Subclasses fire them through the protected notify methods, and setStopped only
 * stores the flag that notifyStoppedListeners later passes on.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.server.ServerReplyListener;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

public abstract class BiometricEnrollerServerReplyListener<T> implements ServerReplyListener {

    /**
     * Not volatile; written by setStopped and read each time stop listeners are notified.
     */
    protected boolean isStopped;

    /**
     * Listeners run in registration order, and one added twice is called twice.
     */
    private final List<Consumer<Boolean>> stoppedListeners = new LinkedList<>();
    private final List<Consumer<T>> templateListeners = new LinkedList<>();
    private final List<Consumer<BiometricEnroller.EnrollingState>> enrollingStateListeners = new LinkedList<>();

    public void setStopped(boolean stopped) {
        this.isStopped = stopped;
    }

    public void addStopConsumer(Consumer<Boolean> stoppedListener) {
        this.stoppedListeners.add(stoppedListener);
    }

    protected void notifyStoppedListeners() {
        stoppedListeners.forEach(stopConsumer -> stopConsumer.accept(isStopped));
    }

    public void addTemplateChangeListener(Consumer<T> templateListener) {
        this.templateListeners.add(templateListener);
    }

    protected void notifyTemplateListeners(T template) {
        templateListeners.forEach(templateListener -> templateListener.accept(template));
    }

    public void addEnrollingStateListener(Consumer<BiometricEnroller.EnrollingState> enrollingStateListener) {
        this.enrollingStateListeners.add(enrollingStateListener);
    }

    protected void notifyEnrollingStateListeners(BiometricEnroller.EnrollingState enrollingState) {
        enrollingStateListeners.forEach(enrollingStateListener -> enrollingStateListener.accept(enrollingState));
    }
}
