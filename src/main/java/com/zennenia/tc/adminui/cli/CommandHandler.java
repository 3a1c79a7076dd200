/*
 * Defines one console command: its keyword, its help text and how it runs. By default an argument
 * array is rejoined with spaces, and deep help equals the short help.
 */
package com.zennenia.tc.adminui.cli;

public interface CommandHandler {
    void run(String command) throws Exception;

    default void runWithParameters(String[] parameters) throws Exception {
        run(String.join(" ", parameters));
    }

    String getHelp();

    String getCommand();

    default String getDeepHelp() {
        return getHelp();
    }
}
