package com.zennenia.tc.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded buffer that runs its callback, on the caller's thread, as soon as it is full. The
 * callback is expected to empty it with getAll; a last partial batch is flushed by running the
 * callback once more after the input ends.
 */
public class CallbackBlockingQueue<T> {

    /**
     * Work done on a full buffer; it may throw, and the exception reaches the caller of put.
     */
    @FunctionalInterface
    public interface Callback {
        void run() throws Exception;
    }

    private final ArrayBlockingQueue<T> queue;
    private final Callback callback;

    public CallbackBlockingQueue(int capacity, Callback callback) {
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.callback = callback;
    }

    /**
     * Adds the element; when that fills the buffer, runs the callback before returning.
     */
    public void put(T element) throws Exception {
        queue.put(element);
        if (queue.remainingCapacity() == 0) {
            callback.run();
        }
    }

    /**
     * Removes and returns every buffered element, oldest first.
     */
    public List<T> getAll() {
        List<T> result = new ArrayList<>(queue.size());
        queue.drainTo(result);
        return result;
    }
}
