/*
 * Handles setStore, which switches the trust store between NOT_USED and PKCS12 in the shared
 * security configuration. A single word runs interactively, reading the PKCS12 path and password
 * from System.console. Input containing a space goes instead to runWithParameters, with the path
 * and password given as arguments. In both forms the file must exist, be a regular file and pass
 * Common.checkRightsOnLinux for "sphinx". The parameters are then checked and saved on a fresh
 * ServerKeyStoreConfiguration before the type is changed, so a failing store leaves the type as it
 * was.
 */
package com.zennenia.tc.adminui.cli.security;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.config.ServerKeyStoreConfiguration;
import com.zennenia.tc.security.ui.UserKeyStoreType;

import java.io.Console;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ChangeTrustStoreTypeCommandHandler implements CommandHandler {

    /**
     * Used only to list the types in getHelp.
     */
    private final List<UserKeyStoreType> supportedTypes = Arrays.asList(UserKeyStoreType.NOT_USED, UserKeyStoreType.PKCS12);

    @Override
    public void run(String command) throws Exception {
        // The trim lets "NOT_USED " with a trailing space still split to one token and be
        // accepted.
        if (command.contains(" ")) {
            runWithParameters(command.trim().split(" "));
            return;
        }

        if (command.equalsIgnoreCase(UserKeyStoreType.NOT_USED.name())) {
            SecurityCommandHandler.setUserKeyStoreType(UserKeyStoreType.NOT_USED);
        } else if (command.equalsIgnoreCase(UserKeyStoreType.PKCS12.name())) {
            Console console = System.console();
            ServerKeyStoreConfiguration configuration = SecurityCommandHandler.getServerKeyStoreConfiguration();

            System.out.println("Enter path to file store:");
            String path = console.readLine();
            File file = new File(path);
            if (!(file.exists() && file.isFile())) throw new IllegalArgumentException(Common.getStr("FileUserKeyStoreConfigPanel.Error.FileNotFound"));
            if (!Common.checkRightsOnLinux("sphinx", file, true, false, false)) throw new IllegalArgumentException(Common.getStr("FileUserKeyStoreConfigPanel.Error.PermissionDenied"));

            configuration.setFilePath(path);
            System.out.println("Enter password:");
            // Console.readPassword reads without echoing and returns a char array, which
            // setPassword takes directly.
            configuration.setPassword(console.readPassword());

            // checkConfig runs before saveParameters, so a store it rejects is never saved and the
            // type stays unchanged.
            configuration.checkConfig();
            configuration.saveParameters();

            SecurityCommandHandler.setUserKeyStoreType(UserKeyStoreType.PKCS12);
        } else {
            throw new IllegalArgumentException("Unsupported value");
        }
    }

    @Override
    public void runWithParameters(String[] parameters) throws Exception {
        // Extra tokens are refused: "NOT_USED x" gives two parameters and fails.
        if (parameters.length == 1 && parameters[0].equalsIgnoreCase(UserKeyStoreType.NOT_USED.name())) {
            SecurityCommandHandler.setUserKeyStoreType(UserKeyStoreType.NOT_USED);
        } else if (parameters.length == 3 && parameters[0].equalsIgnoreCase(UserKeyStoreType.PKCS12.name())) {
            File file = new File(parameters[1]);
            if (!(file.exists() && file.isFile()))
                throw new IllegalArgumentException(Common.getStr("FileUserKeyStoreConfigPanel.Error.FileNotFound"));
            if (!Common.checkRightsOnLinux("sphinx", file, true, false, false))
                throw new IllegalArgumentException(Common.getStr("FileUserKeyStoreConfigPanel.Error.PermissionDenied"));

            ServerKeyStoreConfiguration configuration = SecurityCommandHandler.getServerKeyStoreConfiguration();
            configuration.setFilePath(parameters[1]);
            configuration.setPassword(parameters[2].toCharArray());

            configuration.checkConfig();
            configuration.saveParameters();
            SecurityCommandHandler.setUserKeyStoreType(UserKeyStoreType.PKCS12);
        } else {
            throw new IllegalArgumentException("Unsupported value");
        }
    }

    @Override
    public String getHelp() {
        return "\"setStore {VALUE}\"" +
                "\n\t\t Current type:[" + SecurityCommandHandler.securityConfiguration.getKeyStoreType().name() + "], " +
                "\n\t\t Available types:" +
                supportedTypes.stream().map(i -> i.name()+ "(" + String.valueOf(i) + ")").collect(Collectors.joining(", ", "[", "]"));
    }

    @Override
    public String getDeepHelp() {
        StringBuilder result = new StringBuilder();
        result.append("\"setStore\" {VALUE(S)}");

        result.append("\n\t\t").append("Current value:[").append(SecurityCommandHandler.securityConfiguration.getKeyStoreType().name()).append("]");

        result.append("\n\t\t").append("Available values:");

        result.append("\n\t\t\t").append(UserKeyStoreType.NOT_USED.name());
        result.append("\n\t\t\t").append(UserKeyStoreType.PKCS12.name()).append(" {PATH} {PASSWORD}");
        return result.toString();
    }

    @Override
    public String getCommand() {
        return "setStore";
    }
}
