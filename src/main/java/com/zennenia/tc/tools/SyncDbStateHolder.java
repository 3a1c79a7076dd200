package com.zennenia.tc.tools;

import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.Notifier;

import javax.swing.event.ChangeEvent;

/**
 * Holds the sync db state reported by the server and notifies listeners when it changes.
 */
public class SyncDbStateHolder implements ServerAsyncListener, Notifier {

    /**
     * Created eagerly at class load, so the async listener is registered with the server as soon
     * as this class is first touched.
     */
    private static SyncDbStateHolder instance = new SyncDbStateHolder();

    public static SyncDbStateHolder get() {
        return instance;
    }

    /**
     * Starts as true, the same value an unreadable message falls back to.
     */
    private boolean state = true;

    public boolean getState() {
        return state;
    }

    private SyncDbStateHolder() {
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_SYNCDBSTATE_UPD, this);
    }

    /**
     * A non-zero byte (or an unreadable message) sets the state to true.
     *
     * @see #getState()
     */
    @Override
    public void onAsyncReceived(final Message msg) {
        boolean newState;
        try {
            newState = msg.extractByte() != 0;
        } catch (final Exception x) {
            newState = true;
        }
        // Listeners are only notified on an actual change; repeated messages with the same value
        // are ignored.
        if (this.state == newState) {
            return;
        }

        this.state = newState;
        final ChangeEvent evnt = new ChangeEvent(this);
        notifyNotifierListeners();
    }
}
