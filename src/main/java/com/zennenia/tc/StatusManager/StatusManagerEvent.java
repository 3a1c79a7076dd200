/*
 * Collects queued notifications about SmEntity changes and deletions and delivers them all when
 * run is called. Overview items go to one shared listener list set through setOverviewListeners,
 * and full notifications each carry their own listeners. Every list stays null until its first
 * add. run delivers in a fixed order: overview changes, then overview deletions, then the
 * full-update signal, then full notifications in the order they were added.
 */
package com.zennenia.tc.StatusManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Ушли все обновления накопившиеся на момент генерации эвента
 */
class StatusManagerEvent implements Runnable {
    /**
     * Created on the first addOverviewChanged call; null means nothing is queued, which
     * areOverviewChangesAvail relies on.
     */
    private List<SmEntity> overviewChangedEntities = null;
    private List<SmEntity> overviewDeletedEntities = null;
    private boolean overviewFullUpdate = false;
    /**
     * Receives all three kinds of overview item; while it is null, run skips the overview items
     * but still delivers the full notifications.
     */
    private List<SmListener> overviewListeners = null;
    /**
     * One targeted notification, holding the entity and the listeners it goes to; addFullChanged
     * and addFullDeleted each set exactly one of the two flags.
     */
    private static class FullNotification {
        public List<SmListener> listeners;
        public SmEntity entity;
        public boolean isChanged;
        public boolean isDeleted;
        FullNotification(List<SmListener> listeners, SmEntity entity,
                         boolean isChanged, boolean isDeleted) {
            this.listeners = listeners;
            this.entity = entity;
            this.isChanged = isChanged;
            this.isDeleted = isDeleted;
        }
    }
    private List<FullNotification> fullNotifications = null;

    StatusManagerEvent() {
    }

    public void addOverviewChanged(SmEntity entity) {
        if (overviewChangedEntities == null) {
            overviewChangedEntities = new ArrayList<>();
        }
        overviewChangedEntities.add(entity);
    }

    public void addOverviewDeleted(SmEntity entity) {
        if (overviewDeletedEntities == null) {
            overviewDeletedEntities = new ArrayList<>();
        }
        overviewDeletedEntities.add(entity);
    }

    public void addOverviewFullUpdate() {
        overviewFullUpdate = true;
    }

    public void setOverviewListeners(List<SmListener> listeners) {
        overviewListeners = listeners;
    }

    /**
     * True once any overview add has been made, even if no overview listeners are set; queued full
     * notifications are not counted.
     */
    public boolean areOverviewChangesAvail() {
        return (overviewChangedEntities != null) || (overviewDeletedEntities != null) || overviewFullUpdate;
    }

    public void addFullChanged(List<SmListener> listeners, SmEntity entity) {
        if (fullNotifications == null) {
            fullNotifications = new ArrayList<>();
        }
        fullNotifications.add(new FullNotification(listeners, entity, true, false));
    }

    public void addFullDeleted(List<SmListener> listeners, SmEntity entity) {
        if (fullNotifications == null) {
            fullNotifications = new ArrayList<>();
        }
        fullNotifications.add(new FullNotification(listeners, entity, false, true));
    }

    @Override
    public void run() {
        // Listeners form the outer loop, so each listener gets every changed entity before the
        // next one gets any; listeners A and B with entities x and y give A.x, A.y, B.x, B.y.
        if (overviewChangedEntities != null) {
            if (overviewListeners != null) {
                for (SmListener listener : overviewListeners) {
                    for (SmEntity entity : overviewChangedEntities) {
                        listener.onEntityChanged(entity);
                    }
                }
            }
        }
        if (overviewDeletedEntities != null) {
            if (overviewListeners != null) {
                for (SmListener listener : overviewListeners) {
                    for (SmEntity entity : overviewDeletedEntities) {
                        listener.onEntityDeleted(entity);
                    }
                }
            }
        }
        // Each listener gets one full-update call, however many times addOverviewFullUpdate was
        // called, and only after the per-entity overview calls.
        if (overviewFullUpdate) {
            if (overviewListeners != null) {
                for (SmListener listener : overviewListeners) {
                    listener.onEntityFullUpdate();
                }
            }
        }
        if (fullNotifications != null) {
            for (FullNotification notification : fullNotifications) {
                // The listener list given to addFullChanged or addFullDeleted is iterated without
                // a null check, unlike overviewListeners, so it must not be null.
                for (SmListener listener : notification.listeners) {
                    if (notification.isChanged) {
                        listener.onEntityChanged(notification.entity);
                    }
                    if (notification.isDeleted) {
                        listener.onEntityDeleted(notification.entity);
                    }
                }
            }
        }
    }
}
