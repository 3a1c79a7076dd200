package com.zennenia.tc.web;

/**
 * The web services installed beside the server, each with its own database. The name is the
 * service's id: the local agent reports service states under it, and the database settings are
 * kept under "<name>.database" / "<name>.schema". The constant names match ServiceDbsUtils.Service.
 */
public enum WebService {
    /**
     * The strings form the settings keys, e.g. "auth-service.database"; renaming a constant breaks
     * its match with ServiceDbsUtils.Service.
     */
    AUTH("auth-service"),
    EVENTS("events-service"),
    NOTIFICATION("notification-service"),
    VISIT_REQUEST("visit-request-service"),
    SYNC("sync-service");

    private final String name;

    WebService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
