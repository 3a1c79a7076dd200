/*
 * CLI command "setSchema VALUE": it stores a schema name, only for the external Postgres type.
 * Checks run in a fixed order (empty, length, pattern), so the first failing check decides the
 * error message.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.util.Optional;

public class ChangeDatabaseSchemaCommandHandler implements CommandHandler {

    /**
     * A letter or underscore, then letters, digits or underscores. String.matches needs a full
     * match, so "my_schema2" passes while "2schema" and "my-schema" fail.
     */
    private static final String pattern = "[a-zA-Z_][a-zA-Z0-9_]*";
    /**
     * Checked before the pattern, so a 65-character name fails as "Too long" even if valid
     * otherwise.
     */
    private static final int MAX_NAME_LENGTH = 64;

    @Override
    public void run(String command) throws Exception {
        if (!SqlConnectionFactory.getDbmsType().equals(SqlConnection.DbmsType.EXTERNAL_POSTGRES)) {
            throw new IllegalStateException(Common.getStr("AdminUI.CLI.UnsupportedForDbType"));
        }
        if (command.isEmpty()) {
            throw new IllegalArgumentException("Empty schema name");
        }
        if (command.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("Too long schema name");
        }
        if (!command.matches(pattern)) {
            throw new IllegalArgumentException("Invalid schema name");
        }
        DatabaseCommandHandler.setConfigValue("schema", command);
    }

    @Override
    public String getHelp() {
        if (!SqlConnectionFactory.getDbmsType().equals(SqlConnection.DbmsType.EXTERNAL_POSTGRES)) {
            // For unsupported types the help is still shown, with an explanation instead of a
            // current value.
            return CLIHelper.get("setSchema {VALUE}", "Unsupported for this db type");
        }
        // A null or empty schema is shown as "no schema".
        String schema = Optional.ofNullable(SqlConnectionFactory.getDbSchema()).filter(s -> !s.isEmpty())
                .orElse("no schema");
        return CLIHelper.get("setSchema {VALUE}", schema);
    }

    @Override
    public String getCommand() {
        return "setSchema";
    }
}
