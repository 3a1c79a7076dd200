package com.zennenia.tc.tools;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The batching that the reports use: each full buffer is handed to the callback, and a last
 * partial batch is flushed by running the callback once more.
 */
class CallbackBlockingQueueTest
{
    @Test
    void fullBufferIsFlushedInOrderAndTheRestOnTheLastRun() throws Exception
    {
        List<List<Integer>> batches = new ArrayList<>();
        AtomicReference<CallbackBlockingQueue<Integer>> queue = new AtomicReference<>();
        CallbackBlockingQueue.Callback callback = () -> batches.add(queue.get().getAll());
        queue.set(new CallbackBlockingQueue<>(3, callback));

        for (int i = 1; i <= 7; i++)
            queue.get().put(i);
        callback.run();

        assertEquals(List.of(List.of(1, 2, 3), List.of(4, 5, 6), List.of(7)), batches);
    }
}
