/*
 * Moves incoming server messages off the caller's thread. put queues them, and one worker thread
 * started by the first get() call hands them one by one to ServerTransactionManager in arrival
 * order. With Server.m_bDebugLog on, each dispatch is timed and slow ones are logged.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Common;

import java.util.concurrent.LinkedBlockingQueue;

class ServerIncomingMsgDispatcher
{
    /**
     * The queue has no capacity bound, so offer in put always succeeds and never blocks the
     * producer.
     */
    LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();

    private class ProcessingThread implements Runnable
    {
        @Override
        public void run()
        {
            // The catch sits inside the endless loop, so a message whose dispatch throws is logged
            // and the worker goes on with the next one.
            for (;;)
                try
                {
                    // Blocks until a message is available.
                    Message xMessage = queue.take();
                    long time0 = 0;
                    if (Server.m_bDebugLog)
                        time0 = System.nanoTime();

                    ServerTransactionManager.get().dispatchMessage(xMessage);
                    
                    if (Server.m_bDebugLog)
                    {
                        // Nanoseconds are divided by one million to give milliseconds. For
                        // example, 150,000,000 ns gives 150 ms, which is over the 100 ms limit, so
                        // the message is logged.
                        long timeMs = (System.nanoTime() - time0) / 1000000L;
                        if (timeMs > 100)
                        {
                            Server.log("Msg processing time is too big. timeMs="+timeMs+", msg="+xMessage);
                        }
                    }
                }
                catch (Exception xE)
                {
                    Common.logException("In ServerIncomingMsgDispatcher.ProcessingThread: ", xE);
                }
        }
    }

    private ServerIncomingMsgDispatcher()
    {
    }

    private void init()
    {
        Thread th= new Thread(new ProcessingThread());
        th.setName("#ServerIncomingMsgDispatcher$ProcessingThread");
        th.start();
    }
    
    private static ServerIncomingMsgDispatcher instance = null;
    
    public static ServerIncomingMsgDispatcher get()
    {
        // The first call creates the instance and starts its single worker thread, and later calls
        // return that same instance.
        if (instance==null)
        {
            instance = new ServerIncomingMsgDispatcher();
            instance.init();
        }
        return instance;
    }

    public void put(Message xMessage)
    {
        queue.offer(xMessage);
    }    

}
