package com.zennenia.tc.Integration.Intellect;

/**
 * Result of an asynchronous IidkGetConfig request: exactly one of the two methods is called.
 */
public interface IidkGetConfigListener {

    /**
     * Called on the background thread of IidkGetConfig.
     */
    void onRequestComplete(IidkGetConfig.IidkGetConfigResult result);

    /**
     * reason can be null.
     */
    void onRequestTimeout(IidkConnection.IidkException reason);
}
