/*
 * Loads exit text for an employee off the Swing event thread and then shows it in a given editor
 * pane. showText queues a job. A single worker thread, started by the eagerly created singleton,
 * takes jobs in arrival order, builds the text through DataProvider and posts the setText back to
 * the event thread.
 */
package com.zennenia.tc.misc.leroy;

import com.zennenia.tc.Common;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

public class LeroyMonTextBlock {
    private static LeroyMonTextBlock instance = new LeroyMonTextBlock();

    private static class Job {
        JEditorPane textArea;
        int empId;
        Date now;
    };

    /**
     * Unbounded, so offer in showText neither blocks nor drops; take in the worker waits while the
     * queue is empty.
     */
    private LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<>();

    private class ProcessingThread implements Runnable {
        public void run() {
            while (true) {
                try {
                    Job job = queue.take();
                    doTheJob(job);
                } catch (Exception xE) {
                    Common.logException(xE);
                }
            }
        }
    };

    public static LeroyMonTextBlock get() {
        return instance;
    }

    private LeroyMonTextBlock() {
        Thread th = new Thread(new ProcessingThread());
        th.setName("#LeroyMonTextBlock$ProcessingThread");
        th.start();
    }

    public void showText(JEditorPane textArea, int empId, Date now) {
        // Non-positive ids are ignored: no job is queued and the pane keeps its current text.
        if (empId <= 0) {
            return;
        }
        Job job = new Job();
        job.textArea = textArea;
        job.empId = empId;
        job.now = now;
        queue.offer(job);
    }


    /**
     * The data read runs on the worker thread, and only setText is handed to the event thread,
     * where Swing components are updated.
     */
    private void doTheJob(final Job job) {
        DataProvider dp = new DataProvider();
        final String text = dp.getMonExitText(job.empId, job.now);

        SwingUtilities.invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        job.textArea.setText(text);
                    }
                }
        );
    }
}
