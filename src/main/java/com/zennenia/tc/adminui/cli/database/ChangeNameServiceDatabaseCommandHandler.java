/*
 * CLI command "ChangeServiceDbName SERVICE DBNAME": it assigns a database name to one web service.
 * The service is found by case-insensitive name among the WebService values. The name must then
 * pass the Postgres database-name validator before DatabaseCommandHandler stores it. An unknown
 * service or an invalid name raises IllegalArgumentException, and nothing is stored.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.tools.validation.ValidationResult;
import com.zennenia.tc.tools.validation.ValidationTools;
import com.zennenia.tc.web.WebService;

import java.util.Arrays;

public class ChangeNameServiceDatabaseCommandHandler implements CommandHandler {
    @Override
    public void run(String command) throws Exception {
        String[] commands = command.split(" ");
        // Exactly two tokens are needed. Both "a b c" and "a  b" (double space, giving an empty
        // middle token) are rejected.
        if (commands.length != 2) {
            throw new IllegalArgumentException("Incorrect command!");
        }
        runWithParameters(commands);
    }

    @Override
    public void runWithParameters(String[] parameters) throws Exception {
        String serviceName = parameters[0];
        String newDbName = parameters[1];
        WebService service = Arrays.stream(WebService.values())
                .filter(e -> e.getName().equalsIgnoreCase(serviceName))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Incorrect service name!"));
        ValidationResult result = ValidationTools.validatePostgresDatabase(newDbName);
        if (!result.isValid()) {
            // Only the first validation error is reported, even when there are several.
            throw new IllegalArgumentException(result.getErrors().get(0));
        }
        DatabaseCommandHandler.setServiceDbName(service, newDbName);
    }

    @Override
    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("\"ChangeServiceDbName [service_name] [new DB name]\" for change services databases names");
        sb.append("\n\t  ");
        sb.append("Actual naming:");
        sb.append("\n\t\t");
        // Lists every WebService with the value of its "<service name>.database" config key, so
        // the help reflects the stored names.
        for (WebService s : WebService.values()) {
            String dbName = DatabaseCommandHandler.config.getValue(s.getName() + ".database");
            sb.append("Service name = ");
            sb.append(s.getName());
            sb.append("; ");
            sb.append("Service DB name = ");
            sb.append(dbName);
            sb.append("\n\t\t");
        }
        return sb.toString();
    }

    @Override
    public String getCommand() {
        return "ChangeServiceDbName";
    }
}
