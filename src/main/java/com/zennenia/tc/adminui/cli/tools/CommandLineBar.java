package com.zennenia.tc.adminui.cli.tools;

/**
 * Base of the console indicators: each repaint draws the indicator on the current console line
 * after wiping the previous drawing (countSymbolsForCleaning characters) with a carriage return.
 */
public abstract class CommandLineBar {

    protected String borderStart = "[";
    protected String borderEnd = "]";
    protected String symbolEmpty = " ";
    protected String symbolFilled = "=";
    /**
     * Length of the last drawing, wiped by the next clearAreaBefore.
     */
    protected int countSymbolsForCleaning = 0;

    /**
     * Must set countSymbolsForCleaning to the drawn length so the next clearAreaBefore wipes it.
     */
    abstract void repaint();

    public abstract void tick();

    protected void clearAreaBefore() {
        if (countSymbolsForCleaning > 0) {
            // E.g. after a 30-character drawing this prints "\r", 30 spaces and "\r", leaving the
            // cursor at the line start.
            System.out.print("\r" + " ".repeat(countSymbolsForCleaning) + "\r");
            countSymbolsForCleaning = 0;
        }
    }

    /**
     * Ends the indicator line.
     */
    public void printComplete() {
        System.out.println();
        // Reset so a later wipe cannot erase the finished line.
        countSymbolsForCleaning = 0;
    }

    /**
     * Wipes the indicator and prints the message on a line of its own to the error stream.
     */
    public void printError(String message) {
        clearAreaBefore();
        System.err.println(message);
    }
}
