/*
 * Sets up the top menu of the admin console. It registers the service, database, security, port,
 * roles and S2 handlers in that order and uses "exit" to leave. getHelp and getCommand return
 * null, because AdminCLI drives this root directly rather than matching it by keyword.
 */
package com.zennenia.tc.adminui.cli;

import com.zennenia.tc.adminui.cli.database.DatabaseCommandHandler;
import com.zennenia.tc.adminui.cli.port.PortCommandHandler;
import com.zennenia.tc.adminui.cli.roles.RolesCommandHandler;
import com.zennenia.tc.adminui.cli.s2.S2CommandHandler;
import com.zennenia.tc.adminui.cli.security.SecurityCommandHandler;
import com.zennenia.tc.adminui.cli.service.ServiceCommandHandler;

public class MainConsoleLineHandler extends BaseConsoleLineHandler {


    MainConsoleLineHandler() {
        commandHandlerList.add(new ServiceCommandHandler());
        commandHandlerList.add(new DatabaseCommandHandler());
        commandHandlerList.add(new SecurityCommandHandler());
        commandHandlerList.add(new PortCommandHandler());
        commandHandlerList.add(new RolesCommandHandler());
        commandHandlerList.add(new S2CommandHandler());
        exitCommand = "exit";

    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    protected void printHelp() {
        // Unlike the base version, this prints every handler's help, empty or not, and the footer
        // names "exit".
        System.out.println("Commands list:");
        for (CommandHandler commandHandler : commandHandlerList) {
            System.out.println("\t" + commandHandler.getHelp());
        }
        System.out.println("\t\"exit\" for exit from program");
        System.out.println();
    }


    @Override
    public String getCommand() {
        return null;
    }
}
