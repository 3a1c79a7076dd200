/*
 * Adapts the server's callback-driven replies to the pull-style AccessReplySource. start registers
 * listeners, send maps a task to a request DTO and sends it through the gateway, and poll waits on
 * a queue of decoded replies. Each reply arriving on the callback is logged, decoded, mapped to a
 * domain object and queued. Any decode failure or lost connection is stored as one sticky failure
 * that poll rethrows. Replies are received only after start; after close the source cannot be
 * started again and ignores further messages.
 */
package com.zennenia.tc.reports.nu2.accessreport.server;

import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessCalculationLog;
import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessReplySource;
import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessServiceException;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationReply;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationTask;
import com.zennenia.tc.reports.nu2.accessreport.server.dto.ServerAccessReplyDto;
import com.zennenia.tc.reports.nu2.accessreport.server.dto.ServerAccessRequestDto;
import com.zennenia.tc.reports.nu2.accessreport.server.mapper.ServerAccessReplyMapper;
import com.zennenia.tc.reports.nu2.accessreport.server.mapper.ServerAccessRequestMapper;
import com.zennenia.tc.server.Message;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

public final class ServerAccessReplySource implements AccessReplySource {

    private final ServerAccessGateway gateway;
    private final ServerAccessMessageCodec messageCodec;
    private final ServerAccessRequestMapper requestMapper;
    private final ServerAccessReplyMapper replyMapper;
    private final AccessCalculationLog log;

    private final BlockingQueue<AccessCalculationReply> replies =
            new LinkedBlockingQueue<>();
    /**
     * Holds only the first failure recorded by failAsync and is never reset, so once set every
     * later poll and throwAsyncFailureIfExists call throws that same exception.
     */
    private final AtomicReference<@Nullable AccessServiceException> asyncFailure =
            new AtomicReference<>();
    /**
     * started lets a repeated start return without subscribing twice; closed makes close do its
     * cleanup at most once and blocks a restart.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Removal callbacks from the gateway; these are null before start, after a failed start, and
     * after close.
     */
    private @Nullable Runnable accessReplyUnsubscribe;
    private @Nullable Runnable connectionStateUnsubscribe;

    public ServerAccessReplySource(
            ServerAccessGateway gateway,
            ServerAccessMessageCodec messageCodec,
            ServerAccessRequestMapper requestMapper,
            ServerAccessReplyMapper replyMapper,
            AccessCalculationLog log
    ) {
        this.gateway = Objects.requireNonNull(gateway);
        this.messageCodec = Objects.requireNonNull(messageCodec);
        this.requestMapper = Objects.requireNonNull(requestMapper);
        this.replyMapper = Objects.requireNonNull(replyMapper);
        this.log = Objects.requireNonNull(log);
    }

    @Override
    public void start() throws AccessServiceException {
        if (closed.get()) {
            throw new AccessServiceException("Access reply source is closed");
        }
        if (!started.compareAndSet(false, true)) {
            return;
        }

        // Declared outside the try so the catch can undo the reply subscription when registering
        // the connection listener fails.
        Runnable accessReplySubscription = null;
        try {
            accessReplySubscription = gateway.addAccessReplyListener(this::onAccessComplete);
            accessReplyUnsubscribe = accessReplySubscription;
            connectionStateUnsubscribe = gateway.addConnectionStateListener(this::onConnectionStateChanged);
        } catch (RuntimeException exception) {
            Runnable currentSubscription = accessReplySubscription;
            if (currentSubscription != null) {
                try {
                    currentSubscription.run();
                } catch (RuntimeException suppressed) {
                    exception.addSuppressed(suppressed);
                }
            }
            // Clearing the fields and the started flag leaves the source as if start never ran, so
            // a later start can try again.
            accessReplyUnsubscribe = null;
            connectionStateUnsubscribe = null;
            started.set(false);
            throw new AccessServiceException("Failed to subscribe access reply source", exception);
        }
    }

    @Override
    public void send(AccessCalculationTask task) throws AccessServiceException {
        Objects.requireNonNull(task);
        ServerAccessRequestDto requestDto = requestMapper.toDto(task);
        gateway.send(requestDto);
    }

    @Override
    public @Nullable AccessCalculationReply poll(Duration timeout) throws AccessServiceException {
        Objects.requireNonNull(timeout);
        // A stored failure is checked only before waiting, so one recorded during the wait shows
        // up on the next call.
        throwAsyncFailureIfExists();

        try {
            // Returns null when no reply arrives in time. The timeout is truncated to whole
            // milliseconds: Duration.ofNanos(500) becomes 0, and the call returns at once.
            return replies.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up still see it.
            Thread.currentThread().interrupt();
            throw new AccessServiceException("Access calculation interrupted", exception);
        }
    }

    @Override
    public void throwAsyncFailureIfExists() throws AccessServiceException {
        AccessServiceException failure = asyncFailure.get();
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            // The fields are copied and nulled before the callbacks run; the compareAndSet above
            // lets this block run only once.
            Runnable accessReplySubscription = accessReplyUnsubscribe;
            Runnable connectionStateSubscription = connectionStateUnsubscribe;
            accessReplyUnsubscribe = null;
            connectionStateUnsubscribe = null;

            if (accessReplySubscription != null) {
                accessReplySubscription.run();
            }
            if (connectionStateSubscription != null) {
                connectionStateSubscription.run();
            }
            // Queued replies are dropped, but a stored async failure is kept.
            replies.clear();
        }
    }

    private void onAccessComplete(Message message) {
        // Messages that reach the callback after close are dropped without logging.
        if (closed.get()) {
            return;
        }
        // Errors are recorded through failAsync instead of thrown, so they reach the caller via
        // poll rather than escaping into the server's listener call.
        try {
            log.logIncomingMessage(message);
            ServerAccessReplyDto dto = messageCodec.decodeReply(message);
            AccessCalculationReply reply = replyMapper.toDomain(dto);
            if (!replies.offer(reply)) {
                failAsync(new AccessServiceException(
                        "Access reply queue rejected reply",
                        new IllegalStateException("Access reply queue rejected reply")
                ));
            }
        } catch (AccessServiceException exception) {
            failAsync(exception);
        } catch (RuntimeException exception) {
            failAsync(new AccessServiceException("Invalid access reply message", exception));
        }
    }

    private void onConnectionStateChanged() {
        // A state change while still connected is ignored; only a change that leaves the gateway
        // disconnected records a failure.
        if (gateway.isConnected()) {
            return;
        }
        failAsync(new AccessServiceException("Connection lost during access calculation"));
    }

    /**
     * compareAndSet with null expected keeps the first failure. Later ones, for example a
     * connection loss after a bad reply, are discarded.
     */
    private void failAsync(AccessServiceException exception) {
        asyncFailure.compareAndSet(null, exception);
    }
}
