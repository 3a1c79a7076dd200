/*
 * Shows a runner sliding back and forth inside a bordered 20-cell console bar while an external
 * process runs. start drains the process's stdout and stderr on tasks from
 * ExecutorProvider.ioBound(), keeping only stderr, and runs a thread that calls tick until the
 * volatile flag clears. After the process exits and both readers end, a nonzero exit code is
 * logged with the stderr text, then finish completes the bar.
 */
package com.zennenia.tc.adminui.cli.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Simple waitting indicator.
 */
public class CommandLineWaittingBar extends CommandLineBar {

    private String runner = "===";
    private int value = 0;
    private String pleaseWaitText = Common.getStr("AdminUI.PleaseWaitText");
    /**
     * Volatile because the caller's thread clears it while the animation thread reads it.
     */
    private volatile boolean isWaitting = true;

    public CommandLineWaittingBar() {
        System.out.println(pleaseWaitText);
    }

    public CommandLineWaittingBar(String runner) {
        this();
        this.runner = runner;
    }

    private void printWaittingBar() {
        // With runner "===", the forward sweep sets value 0 to 15 and the backward sweep 16 down
        // to 1, each step 250 ms; clearing the flag ends either sweep early.
        for (int i = 0; i < 20 - this.runner.length() - 1 && isWaitting; i++) {
            value = i;
            repaint();
            Common.sleep(250L);
        }
        for (int i = 20 - this.runner.length() - 1; i > 0 && isWaitting; i--) {
            value = i;
            repaint();
            Common.sleep(250L);
        }
    }

    @Override
    void repaint() {

        clearAreaBefore();

        StringBuilder sb = new StringBuilder();
        sb.append(borderStart);
        for (int i = 0; i < 20; i++) {
            if (i == value) {
                sb.append(runner);
                // Skips past the cells the runner occupies so the bar keeps its width.
                i += runner.length();
            } else {
                sb.append(symbolEmpty);
            }
        }
        sb.append(borderEnd);

        countSymbolsForCleaning = sb.length();
        System.out.print(sb);
    }

    public void finish() {
        isWaitting = false;
        printComplete();
    }

    public void start(Process process) throws InterruptedException, ExecutionException {
        isWaitting = true;

        var processError = new StringBuilder();
        // Stdout is read only to drain the pipe, so the process cannot stall on a full buffer.
        Future<?> outputReader = ExecutorProvider.ioBound().submit(() -> {
            readStream(process.getInputStream(), null);
        });

        Future<?> errorReader = ExecutorProvider.ioBound().submit(() -> {
            readStream(process.getErrorStream(), processError);
        });
        var animation = new Thread(() -> {
            while (isWaitting) {
                tick();
            }
        });

        animation.start();

        int exitCode;

        try {
            // Wait for the process to finish
            exitCode = process.waitFor();

            //Check error of readers.
            outputReader.get();
            // get rethrows anything a reader task threw as ExecutionException.
            errorReader.get();
        } finally {
            // Runs even if waiting throws, so the animation thread always stops and is joined.
            isWaitting = false;
            animation.join();
        }

        if (exitCode != 0) {
            Common.log(String.format("Process finished with exit code = %d.\nError message:\n%s", exitCode, processError));
        }

        finish();
    }

    private void readStream(InputStream inputStream, StringBuilder output) {

        try (Reader streamReader = new InputStreamReader(inputStream)) {
            var buffer = new char[1024];
            int length;
            // read returns -1 at end of stream, after the process closes it.
            while ((length = streamReader.read(buffer)) != -1) {
                if (output != null) {
                    output.append(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            Common.logException(e);
        }
    }

    @Override
    public void tick() {
        printWaittingBar();
    }
}
