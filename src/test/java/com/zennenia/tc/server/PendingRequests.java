package com.zennenia.tc.server;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * For the tests of a request that the stand-in server passes on to a device it does not have: the
 * device's reply, delivered to the request's listener as the reply thread delivers a server reply
 * (the request is then no longer pending, so the stand-in's own answer finds no listener).
 */
public final class PendingRequests {

    private PendingRequests() {
    }

    /** Replies to the pending request whose listener matches, once it is sent; payload after the header. */
    public static void reply(Predicate<ServerReplyListener> which, byte[] payload) throws Exception {
        ServerTransactionManager.RequestTransaction request = await(which);
        Message reply = new Message();
        reply.putInt(ServerProtocol.MSGTYPE_REPLY);
        reply.putInt(request.trid);
        reply.putInt(0);
        reply.putBin(payload);
        reply.setPosition(Message.HEADER_SIZE);
        ServerTransactionManager.get().dispatchMessage(reply);
    }

    /**
     * Runs start, which makes a thread of the sender send a request, and replies to that request
     * while its sendRequest call has not yet written it: a reply that comes back before the call
     * returns (and before the stand-in's own answer).
     */
    public static void replyBeforeSendReturns(Runnable start, Class<?> sender, Predicate<ServerReplyListener> which, byte[] payload) throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // sendRequest registers the request, then writes it under the server's lock
        Thread writeHolder = new Thread(() -> {
            synchronized (Server.get()) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        synchronized (requests()) {
            start.run();
            for (int i = 0; i < 100 && !registering(sender); i++)
                Thread.sleep(50);
            writeHolder.start();
            held.await();
        }
        try {
            reply(which, payload);
        } finally {
            release.countDown();
        }
    }

    private static boolean registering(Class<?> sender) {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.BLOCKED
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("registerReplyListener"))
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(sender.getName())));
    }

    private static ServerTransactionManager.RequestTransaction await(Predicate<ServerReplyListener> which) throws Exception {
        for (int i = 0; i < 100; i++) {
            synchronized (requests()) {
                for (ServerTransactionManager.RequestTransaction r : requests())
                    if (which.test(r.listener))
                        return r;
            }
            Thread.sleep(50);
        }
        return fail("the request was not sent");
    }

    @SuppressWarnings("unchecked")
    private static List<ServerTransactionManager.RequestTransaction> requests() throws Exception {
        Field f = ServerTransactionManager.class.getDeclaredField("requestTransactions");
        f.setAccessible(true);
        return (List<ServerTransactionManager.RequestTransaction>) f.get(ServerTransactionManager.get());
    }
}
