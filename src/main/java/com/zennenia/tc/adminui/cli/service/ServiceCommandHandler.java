package com.zennenia.tc.adminui.cli.service;

import com.zennenia.tc.adminui.CommandLine;
import com.zennenia.tc.adminui.cli.BaseConsoleLineHandler;
import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;

/**
 * The "Service" menu: state, start and stop of the server service (sphinxd).
 */
public class ServiceCommandHandler extends BaseConsoleLineHandler implements CommandHandler {

    /**
     * The sub-commands of this menu, in the order they are registered.
     */
    public ServiceCommandHandler() {
        commandHandlerList.add(new StatusCommandHandler());
        commandHandlerList.add(new StartCommandHandler());
        commandHandlerList.add(new StopCommandHandler());
    }

    @Override
    public String getHelp() {
        return "\"Service\" for server service control";
    }

    @Override
    public String getCommand() {
        return "Service";
    }

    /**
     * Prints the current state of sphinxd.
     */
    static class StatusCommandHandler implements CommandHandler {
        @Override
        public void run(String command) {
            CommandLine.executeStatusSphinxd();
        }

        @Override
        public String getHelp() {
            return "\"status\" for show server service state";
        }

        @Override
        public String getCommand() {
            return "status";
        }
    }

    /**
     * The server starts only against a running database of the expected version.
     */
    static class StartCommandHandler implements CommandHandler {
        @Override
        public void run(String command) {
            // A running service is left as is.
            if (ServiceMonitor.get().isSphinxdRunning()) {
                System.out.println("Server service already running");
                return;
            }
            // When the database check fails, nothing is started.
            if (!CLIHelper.checkDb()) {
                return;
            }
            CommandLine.startServiceImpl(CommandLine.ServiceType.SPHINXD, true);
            // The state is printed after the start so the outcome shows.
            CommandLine.executeStatusSphinxd();
        }

        @Override
        public String getHelp() {
            return "\"start\" for starting server service";
        }

        @Override
        public String getCommand() {
            return "start";
        }
    }

    /**
     * Stops sphinxd only when it is running, then prints its state.
     */
    static class StopCommandHandler implements CommandHandler {
        @Override
        public void run(String command) {
            if (!ServiceMonitor.get().isSphinxdRunning()) {
                System.out.println("Server service already stopped");
                return;
            }
            CommandLine.stopServiceImpl(CommandLine.ServiceType.SPHINXD, false);
            CommandLine.executeStatusSphinxd();
        }

        @Override
        public String getHelp() {
            return "\"stop\" for stopping server service";
        }

        @Override
        public String getCommand() {
            return "stop";
        }
    }
}
