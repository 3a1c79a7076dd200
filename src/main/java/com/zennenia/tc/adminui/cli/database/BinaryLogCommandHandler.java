/*
 * CLI command "binLog PARAM VALUE": it edits one binlog setting through a BinLogModel created with
 * this handler and saves it at once when valid.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.db.SqlConnection;

public class BinaryLogCommandHandler implements CommandHandler {

    private final BinLogModel model = new BinLogModel();

    @Override
    public void run(String command) throws Exception {
        // Tokens after the second are ignored. An empty command or a single token prints the usage
        // hint instead.
        if (command.isEmpty()||command.split(" ").length < 2) {
            System.out.println("Please, use this command with 2 parameters");
            return;
        }
        runWithParameters(command.split(" "));
    }

    @Override
    public void runWithParameters(String[] parameters) {
        if (model.setParam(parameters[0], parameters[1])){
            model.save();
        } else {
            System.out.println("Invalid parameters!");
        }
    }

    @Override
    public String getHelp() {
        // The help text is empty unless the configured DBMS is the internal MySQL.
        if (!DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            return "";
        }
        return CLIHelper.get("binLog {PARAM} {VALUE}", model.getParamsForHelp());
    }

    @Override
    public String getCommand() {
        return "binLog";
    }

}
