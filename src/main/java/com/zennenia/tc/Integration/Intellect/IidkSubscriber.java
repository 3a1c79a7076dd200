package com.zennenia.tc.Integration.Intellect;

/**
 * Receiver of events from the Intellect IIDK connection. Only events containing one of the filter
 * strings are handed on (all events when getFilter returns null).
 */
public interface IidkSubscriber {

    /**
     * @return false when the subscriber wants no further events (it is then unsubscribed)
     */
    boolean onEventReceive(String event);

    /**
     * Matched as plain substrings. IidkGetConfig includes the surrounding '|' so parameter values
     * cannot match.
     */
    String[] getFilter();

    /** Called when the subscription times out or the connection fails. */
    void onTimeout(IidkConnection.IidkException reason);
}
