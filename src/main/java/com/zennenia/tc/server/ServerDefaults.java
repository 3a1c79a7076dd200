/*
 * Default port numbers. For the gate, DB proxy and frames grabber, each secure port is the plain
 * port plus one: 3308/3309, 3310/3311 and 3314/3315.
 */
package com.zennenia.tc.server;

public class ServerDefaults {

    public static final int DEFAULT_WINDOWS_MYSQL_PORT = 3305;

    public static final int DEFAULT_GATE_PORT = 3308;
    public static final int DEFAULT_SECURE_GATE_PORT = 3309;
    public static final int DEFAULT_DB_PROXY_PORT = 3310;
    public static final int DEFAULT_SECURE_DB_PROXY_PORT = 3311;
    public static final int DEFAULT_FG_PORT = 3314;
    public static final int DEFAULT_SECURE_FG_PORT = 3315;
    public static final int DEFAULT_OIF_PORT = 3312;

    public static final int DEFAULT_REST_PORT = 9500;
}
