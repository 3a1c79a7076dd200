package com.zennenia.tc;

/**
 * The purpose of the class is to hold the fact, which app is running.
 * There are few modes - see code. One instance of app cannot change its type.
 */
public class AppTypeHolder {
    /**
     * NOT_KNOWN is the initial value and the only one from which another type may be set.
     */
    public enum AppType {
	NOT_KNOWN,
	ADMIN_UI,
	ADMIN_UI_CMD,
	CLIENT,
	CLIENT_EMAIL
    }

    private static AppType appType = AppType.NOT_KNOWN;

    public static void setAppType(AppType value) {
	// Setting the same type again is a no-op; any other change after the first is fatal.
	if (appType.equals(value))
	    return;
	if (appType != AppType.NOT_KNOWN) {
	    Common.fatalErrorNoOwner("ASSERT: appType cannot be changed");
	}
	appType = value;
    }

    public static AppType getAppType() { return appType; }
}
