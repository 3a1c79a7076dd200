/*
 * Applies the setEnableCRL command to the shared security configuration held in
 * SecurityCommandHandler. FALSE just turns revocation checking off, while TRUE also sets a PEM or
 * DER file format and a file path. The new values are set first and then checked by
 * CRLConfigPanel.checkParameters against a key store configuration read from that same object. A
 * failed check reloads the configuration and rethrows, and a passed one is written with
 * flushToFile. Help text appears only while TLS is allowed and mutual authentication is on.
 */
package com.zennenia.tc.adminui.cli.security;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.UnavailableCommandException;
import com.zennenia.tc.adminui.config.ServerKeyStoreConfiguration;
import com.zennenia.tc.security.model.CRLFileFormat;
import com.zennenia.tc.security.ui.CRLConfigPanel;
import com.zennenia.tc.security.ui.UserKeyStoreType;

public class ChangeCRLCommandHandler implements CommandHandler {

    @Override
    public void run(String command) throws Exception {
        // check prerequires
        if (!SecurityCommandHandler.securityConfiguration.isMutualAuthEnabled()) {
            // Both preconditions are checked before the argument is parsed, so every value, even
            // FALSE, is refused while either of them fails.
            throw new UnavailableCommandException("Supported only if mutual authentication is enabled");
        }
        if (!SecurityCommandHandler.securityConfiguration.getKeyStoreType().equals(UserKeyStoreType.PKCS12)) {
            throw new IllegalStateException("Supported only for PKCS12 trust store type");
        }

        String[] parameters = command.split(" ");
        // Only input made wholly of spaces reaches this throw: " ".split(" ") drops trailing empty
        // strings and gives an empty array, whereas an empty command gives [""] and fails at the
        // null check below.
        if (parameters.length == 0) throw new IllegalArgumentException("Unsupported value");

        Boolean result = null;
        // Only FALSE or TRUE in any case, or 0 or 1, set a value; any other first token leaves
        // result null.
        if (parameters[0].equalsIgnoreCase("FALSE") || parameters[0].equals("0")) result = false;
        if (parameters[0].equalsIgnoreCase("TRUE") || parameters[0].equals("1")) result = true;

        if (result == null) throw new IllegalArgumentException("Unsupported value");
        if (!result) {
            SecurityCommandHandler.securityConfiguration.setCRLEnabled(result);
            SecurityCommandHandler.securityConfiguration.flushToFile();
        } else {
            // Enabling needs a format token and a path token, e.g. "TRUE PEM /etc/crl.pem" splits
            // into three parameters.
            if (parameters.length < 3) throw new IllegalArgumentException("Unsupported value");
            String path;
            if ("PEM".equalsIgnoreCase(parameters[1])) {
                // The path is cut from the raw command after the first "PEM " found
                // case-insensitively, so spaces inside it survive: "true pem /a b.crl" yields "/a
                // b.crl".
                path = command.substring(command.toUpperCase().indexOf("PEM ") + "PEM ".length());
                SecurityCommandHandler.securityConfiguration.setCRLFileFormat(CRLFileFormat.PEM);
            } else if ("DER".equalsIgnoreCase(parameters[1])) {
                path = command.substring(command.toUpperCase().indexOf("DER ") + "DER ".length());
                SecurityCommandHandler.securityConfiguration.setCRLFileFormat(CRLFileFormat.DER);
            } else {
                throw new IllegalArgumentException("Unsupported value");
            }

            // The values go into the shared configuration before the check because checkParameters
            // reads them from there.
            SecurityCommandHandler.securityConfiguration.setCRLEnabled(result);
            SecurityCommandHandler.securityConfiguration.setCRLFilePath(path);
            try {
                CRLConfigPanel.checkParameters(SecurityCommandHandler.securityConfiguration, ServerKeyStoreConfiguration.readConfiguration(SecurityCommandHandler.securityConfiguration), null);
            } catch (Exception e) {
                // Reloading discards the format, flag and path set above, so a rejected value is
                // not kept in memory.
                SecurityCommandHandler.securityConfiguration.loadConfiguration();
                throw e;
            }
        }
        SecurityCommandHandler.securityConfiguration.flushToFile();
    }

    @Override
    public String getHelp() {
        if (SecurityCommandHandler.isTlsAllowed() && SecurityCommandHandler.securityConfiguration.isMutualAuthEnabled()) {
            StringBuilder result = new StringBuilder();
            boolean isEnabled = SecurityCommandHandler.securityConfiguration.isCRLEnabled();
            result.append("\"setEnableCRL {VALUE}\" for change certificate revocation settings");
            result.append("\n\t\t").append(Common.getStr("AdminUI.CLI.CurrentValue")).append("[").append(isEnabled).append("]");
            if (isEnabled) {
                result.append(", File format:[").append(SecurityCommandHandler.securityConfiguration.getCRLFileFormat().name()).append("]");
                result.append(", File path:[").append(SecurityCommandHandler.securityConfiguration.getCRLFilePath()).append("]");
            }
            result.append("\n\t\t").append(Common.getStr("AdminUI.CLI.AvailableValues"));
            result.append("\n\t\t\t").append("FALSE");
            result.append("\n\t\t\t").append("TRUE {FILE_FORMAT(PEM,DER)} {FILE_PATH}");
            return result.toString();
        } else {
            return "";
        }
    }

    @Override
    public String getCommand() {
        return "setEnableCRL";
    }
}
