package com.zennenia.tc.adminui.cli.security;

import com.zennenia.tc.adminui.cli.BaseConsoleLineHandler;
import com.zennenia.tc.adminui.config.ServerKeyStoreConfiguration;
import com.zennenia.tc.adminui.config.ServerSecurityConfiguration;
import com.zennenia.tc.security.ui.UserKeyStoreType;

import java.io.IOException;

/**
 * Groups the security commands. Its configuration is static and shared by every handler in this
 * package.
 */
public class SecurityCommandHandler extends BaseConsoleLineHandler {

    public static ServerSecurityConfiguration securityConfiguration = new ServerSecurityConfiguration();

    public static boolean isTlsAllowed() {
        return securityConfiguration.isTlsAllowed();
    }

    /**
     * If loading fails, no sub-commands are registered and only the message is printed.
     */
    public SecurityCommandHandler() {
        try {
            securityConfiguration.loadConfiguration();
        } catch (IOException e) {
            System.out.println(e.getMessage());
            return;
        }
        commandHandlerList.add(new ChangeTrustStoreTypeCommandHandler());
        commandHandlerList.add(new ChangeMutualAuthRestCommandHandler());
        commandHandlerList.add(new ChangeMutualAuthCommandHandler());
        commandHandlerList.add(new ChangeCRLCommandHandler());
        commandHandlerList.add(new ChangeDatabaseProxySettingsCommandHandler());
    }

    /**
     * Change the database proxy setting of the security configuration
     * and flush changes to file
     * @throws IOException
     */
    public static void setDatabaseProxyEnabled(Boolean result) throws IOException {
        securityConfiguration.setDatabaseProxyEnabled(result);
        flushConfigToFile();
    }

    /**
     * Change the mutual authentication setting of the security configuration
     * and flush changes to file
     *
     * If mutual authentication is set to {@code false}
     * CRL checking is also set to {@code false}
     * @throws IOException
     */
    public static void setMutualAuthEnabled(Boolean result) throws IOException {
        securityConfiguration.setMutualAuthEnabled(result);
        // CRL checking depends on mutual authentication, so disabling mutual authentication also
        // disables CRL. Enabling it leaves CRL unchanged.
        if (!result) securityConfiguration.setCRLEnabled(result);

        flushConfigToFile();
    }

    /**
     * Change the REST mutual authentication setting of the security configuration
     * and flush changes to file
     * @throws IOException
     */
    public static void setMutualAuthRestEnabled(Boolean result) throws IOException {
        securityConfiguration.setMutualAuthRestEnabled(result);
        flushConfigToFile();
    }

    /**
     * Flush the security configuration to file
     * @throws IOException
     */
    private static void flushConfigToFile() throws IOException {
        securityConfiguration.flushToFile();
    }

    /**
     * Change trust {@code UserKeyStoreType}
     *
     * @param type - new {@code UserKeyStoreType}
     * @throws IOException
     */
    public static void setUserKeyStoreType(UserKeyStoreType type) throws IOException {
        securityConfiguration.setUserKeyStoreType(type);
        flushConfigToFile();
    }

    /**
     * Returns a new object built from the current security configuration on every call, so callers
     * must save it themselves.
     */
    public static ServerKeyStoreConfiguration getServerKeyStoreConfiguration() {
        return new ServerKeyStoreConfiguration(securityConfiguration);
    }

    @Override
    public String getHelp() {
        return "\"Security\" for change security settings";
    }

    @Override
    public String getCommand() {
        return "Security";
    }
}
