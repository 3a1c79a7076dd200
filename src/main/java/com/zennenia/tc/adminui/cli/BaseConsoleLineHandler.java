/*
 * Acts as one menu level of the admin console. It holds the subcommand handlers and either loops
 * reading commands from the console or dispatches a one-shot argument array. The first word is
 * matched against each handler's getCommand, ignoring case, and the rest is passed on. A handler
 * that is itself a BaseConsoleLineHandler enters its own loop, so menu levels nest until each
 * level's exitCommand is typed.
 */
package com.zennenia.tc.adminui.cli;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.SystemExitCode;

import java.io.Console;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseConsoleLineHandler implements CommandHandler {
    /**
     * The word that leaves this level's loop; subclasses may replace it, as the root does with
     * "exit".
     */
    protected String exitCommand = "back";
    /**
     * Order matters: lookup takes the first matching handler, and help lists handlers in this
     * order.
     */
    protected ArrayList<CommandHandler> commandHandlerList = new ArrayList<>();

    public void run() {
        // Requires an attached console, because System.console() returns null when there is none.
        Console console = System.console();
        while (true) {
            printHelp();
            String line;
            String target;
            String newCommand;
            System.out.println("Enter command: ");
            line = console.readLine();
            // End of input leaves the loop; an empty line repeats this message.
            if (line == null) {
                break;
            }
            if (line.isEmpty()) {
                System.out.println("Command is empty.");
                continue;
            }
            if (line.equalsIgnoreCase(exitCommand)) {
                break;
            }
            // For "set port 8080", target is "set" and newCommand is "port 8080". Repeated spaces
            // yield empty tokens, so "a  b" passes " b".
            target = line.split(" ")[0];
            newCommand = String.join(" ", Arrays.copyOfRange(line.split(" "), 1, line.split(" ").length));
            boolean isFind = false;
            for (CommandHandler commandHandler : commandHandlerList) {
                if (commandHandler.getCommand().equalsIgnoreCase(target)) {
                    isFind = true;
                    // A failing handler is logged and its message printed, and the loop keeps
                    // running.
                    try {
                        commandHandler.run(newCommand);
                    } catch (Exception e) {
                        Common.log("Command \"" + newCommand + "\" was executed with exception: " + e.getMessage());
                        System.err.println(e.getMessage());
                    }
                    break;
                }
            }
            if (!isFind) {
                System.out.println("unknown command:[" + line + "]");
            }

        }

    }

    @Override
    public void runWithParameters(String[] parameters) throws Exception {
        if ((parameters == null) || (parameters.length == 0)) {
            throw new IllegalArgumentException("Unsupported command");
        }
        String target = parameters[0];
        String[] newCommands = Arrays.copyOfRange(parameters, 1, parameters.length);
        // "help" at this level prints the whole subtree and exits the process.
        if (target.equalsIgnoreCase("help")) {
            printDeepHelp();
            System.exit(SystemExitCode.DEFAULT.getExitCode());
        }
        for (CommandHandler commandHandler : commandHandlerList) {
            if (commandHandler.getCommand().equalsIgnoreCase(target)) {
                commandHandler.runWithParameters(newCommands);
                return;
            }
        }
        // Reached when no handler matches; an empty or null array is rejected the same way above.
        throw new IllegalArgumentException("Unsupported command");
    }

    @Override
    public void run(String command) {
        run();
    }

    protected void printHelp() {
        System.out.println("Commands list:");
        for (CommandHandler commandHandler : commandHandlerList) {
            String helpMessage = commandHandler.getHelp();
            // Handlers with empty help text are hidden from the menu.
            if (helpMessage.isEmpty()) {
                continue;
            }
            System.out.println("\t" + helpMessage);
        }
        System.out.println("\t\"back\" for back");
        System.out.println();
    }

    public void printDeepHelp() {
        printDeepHelp(0);
    }

    private void printDeepHelp(int deep) {
        for (CommandHandler commandHandler : commandHandlerList) {
            // Each nesting level is indented by one more tab.
            for (int i = 0; i < deep; i++) {
                System.out.print("\t");
            }
            System.out.println(commandHandler.getDeepHelp());
            if (commandHandler instanceof BaseConsoleLineHandler) {
                ((BaseConsoleLineHandler) commandHandler).printDeepHelp(deep + 1);
            }
        }
    }
}
