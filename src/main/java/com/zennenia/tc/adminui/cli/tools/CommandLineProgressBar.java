package com.zennenia.tc.adminui.cli.tools;

/**
 * Console progress bar "[=====     ]  50% info" for a value from 0 to 100; the line is finished
 * when the value reaches 100.
 */
public class CommandLineProgressBar extends CommandLineBar {

    private static final int WIDTH = 20;

    private int value = 0;
    private String info = "";
    private boolean isComplete = false;

    public void setProgressValue(int progress) {
        // Clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
        value = Math.max(0, Math.min(100, progress));
        // A new value below 100 reopens a finished bar, so ticks repaint it again.
        isComplete = false;
        repaint();
        if (value == 100) {
            isComplete = true;
            printComplete();
        }
    }

    /**
     * Shows the text after the bar; it stays until replaced.
     */
    public void displayInfo(String text) {
        info = text == null ? "" : text;
        repaint();
    }

    @Override
    void repaint() {
        clearAreaBefore();
        // Integer division: 50 fills 10 of 20 cells, 99 only 19.
        int filled = value * WIDTH / 100;
        StringBuilder sb = new StringBuilder();
        sb.append(borderStart);
        sb.append(symbolFilled.repeat(filled));
        sb.append(symbolEmpty.repeat(WIDTH - filled));
        sb.append(borderEnd);
        sb.append(String.format(" %3d%% ", value));
        sb.append(info);
        countSymbolsForCleaning = sb.length();
        System.out.print(sb);
    }

    @Override
    public void tick() {
        // Once complete, ticks draw nothing and the finished line stays.
        if (!isComplete) {
            repaint();
        }
    }
}
