package com.zennenia.tc.adminui.cli.security;

import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.port.PortCommandHandler;
import com.zennenia.tc.adminui.config.ServerPortConfiguration;

import java.io.IOException;

/**
 * Handles "setDBProxy": the flag is written to both the security and the port configuration, which
 * are saved separately.
 */
public class ChangeDatabaseProxySettingsCommandHandler implements CommandHandler {

    @Override
    public void run(String command) throws IOException {
        Boolean result = null;
        if (command.equalsIgnoreCase("TRUE") || command.equals("1")) result = true;
        if (command.equalsIgnoreCase("FALSE") || command.equals("0")) result = false;
        if (result == null) throw new IllegalArgumentException("Unsupported value");

        SecurityCommandHandler.setDatabaseProxyEnabled(result);
        // The security configuration is already saved when this runs, so a failure here leaves the
        // two files disagreeing.
        setPortConfigForDbProxy(result);
    }

    /**
     * Stores the DB Proxy flag in the port configuration, saves it to file
     * and reloads it.
     *
     * @param result
     *      - true if DB Proxy enabled
     *      - false if DB Proxy disabled
     * @throws IOException
     *      if something go wrong
     */
    private void setPortConfigForDbProxy(Boolean result) throws IOException {
        ServerPortConfiguration portConfiguration = PortCommandHandler.portConfiguration;
        portConfiguration.setDatabaseProxyEnabled(result);
        portConfiguration.flushToFile();
        // Reloading after the save keeps the shared port configuration in step with what was
        // written.
        portConfiguration.loadConfiguration();
    }

    @Override
    public String getHelp() {
        return CLIHelper.get("setDBProxy {VALUE}", String.valueOf(SecurityCommandHandler.securityConfiguration.isDatabaseProxyEnabled()), new String[]{"TRUE", "FALSE"});
    }

    @Override
    public String getCommand() {
        return "setDBProxy";
    }
}
