/*
 * Sets the database schema of one web service for an external PostgreSQL setup, from a two-word
 * command "<service> <schema>". run checks the word count and splits the command on spaces.
 * runWithParameters then checks the DBMS type, resolves the service name to its canonical spelling
 * ignoring case, and checks the schema against the length limit and the identifier pattern. The
 * schema is written into the config shared through DatabaseCommandHandler, saved, and
 * SqlConnectionFactory is re-initialized so later connections use it. getHelp also lists each
 * service's current schema, but only under external PostgreSQL.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.web.WebService;

import java.util.Arrays;
import java.util.Optional;

public class ChangeServiceSchemaCommandHandler implements CommandHandler {

    /**
     * Schema names must start with a letter or underscore and continue with letters, digits or
     * underscores. For example "tc_main2" passes while "2tc" and "tc-main" fail; String.matches
     * requires the whole name to match.
     */
    private static final String pattern = "[a-zA-Z_][a-zA-Z0-9_]*";
    /**
     * Checked before the pattern: 64 characters pass and 65 are rejected.
     */
    private static final int MAX_NAME_LENGTH = 64;

    public ChangeServiceSchemaCommandHandler() {
    }

    @Override
    public void run(String command) throws Exception {
        // expects "<service> <schema>" separated by a space
        validateCommand(command);
        // Splitting on a single space turns "a  b" (two spaces) into three parts, "a", "" and "b".
        // validateCommand has already rejected that case.
        String[] commands = command.split(" ");
        runWithParameters(commands);
    }

    @Override
    public void runWithParameters(String[] parameters) {
        // The DBMS check comes first, so on other database types no name is validated and nothing
        // is written.
        checkOperationSupport();
        // Needs at least two entries, or indexing throws ArrayIndexOutOfBoundsException; entries
        // past the second are ignored.
        String serviceName = parameters[0];
        String schemaName = parameters[1];
        // The canonical spelling returned here is what gets stored, not the spelling the user
        // typed.
        String canonicalName = validateServiceName(serviceName);
        validateSchemaName(schemaName);
        setServiceSchema(canonicalName, schemaName);
    }

    @Override
    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("\"ChangeServiceDbSchema [service_name] [new DB schema]\" for change services databases schema");
        sb.append("\n\t  ");
        sb.append("Actual naming: ");
        if (!SqlConnectionFactory.getDbmsType().equals(SqlConnection.DbmsType.EXTERNAL_POSTGRES)) {
            sb.append(Common.getStr("AdminUI.CLI.UnsupportedForDbType"));
        } else {
            sb.append("\n\t\t");
            for (WebService service : WebService.values()) {
                // An empty schema is shown as "no schema". Optional.of throws NullPointerException
                // if getServiceDbSchema returns null.
                String schema = Optional.of(SqlConnectionFactory.getServiceDbSchema(service))
                        .filter(s -> !s.isEmpty()).orElse("no schema");
                sb
                        .append("Service name = ").append(service.getName()).append("; ")
                        .append("Service schema = ").append(schema)
                        .append("\n\t\t");
            }
        }
        return sb.toString();
    }

    @Override
    public String getCommand() {
        return "ChangeServiceDbSchema";
    }

    /**
     * Changes the shared DatabaseCommandHandler.config, which the other database commands save
     * as a whole, then re-inits the factory from it.
     */
    private static void setServiceSchema(String service, String schema) {
        DbUsersCfg config = DatabaseCommandHandler.config;
        // The key uses the canonical service name, so "Foo" and "foo" give the same key.
        config.setValue(service + ".schema", schema);
        config.saveToCfg();
        SqlConnectionFactory.init(config);
    }

    private static void checkOperationSupport() {
        if (!SqlConnectionFactory.getDbmsType().equals(SqlConnection.DbmsType.EXTERNAL_POSTGRES)) {
            throw new IllegalStateException(Common.getStr("AdminUI.CLI.UnsupportedForDbType"));
        }
    }

    private static void validateCommand(String command) {
        if (command.split(" ").length != 2) {
            throw new IllegalArgumentException("Incorrect command!");
        }
    }

    /**
     * Matches the name ignoring case and returns the service's own spelling of it.
     */
    private static String validateServiceName(String serviceName) {
        return Arrays.stream(WebService.values())
                .filter(e -> e.getName().equalsIgnoreCase(serviceName))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Incorrect service name!"))
                .getName();
    }

    /**
     * The checks run in this order, so an empty name reports "Empty" rather than failing the
     * pattern.
     */
    private static void validateSchemaName(String schemaName) {
        if (schemaName.isEmpty()) throw new IllegalArgumentException("Empty schema name!");
        if (schemaName.length() > MAX_NAME_LENGTH) throw new IllegalArgumentException("Too long schema name!");
        if (!schemaName.matches(pattern)) throw new IllegalArgumentException("Incorrect schema name!");
    }
}
