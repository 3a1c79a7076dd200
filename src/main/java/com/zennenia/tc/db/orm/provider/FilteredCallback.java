package com.zennenia.tc.db.orm.provider;

/**
 * Listener of a GateProvider: gets the pushed changes whose object passes its filter, and is
 * asked to reload itself after the provider subscribed again (e.g. after a reconnect).
 */
public abstract class FilteredCallback<T> {

    private final JsonFilter filter;

    protected FilteredCallback(JsonFilter filter) {
        // A null filter becomes one that accepts everything, so getFilter never returns null.
        this.filter = filter == null ? new JsonFilter(null) : filter;
    }

    public JsonFilter getFilter() {
        return filter;
    }

    public abstract void call(Event event, T data);

    public abstract void reinit();
}
