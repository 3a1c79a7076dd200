package com.zennenia.tc.Integration.BiosmartPalmJet.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.BiosmartPalmJetUSBEnroller;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.EnrollerException;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.EnrollerResult;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration.EnrollerConfiguration;
import com.zennenia.tc.personaltab.BiometricPersonalDialog;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

import reactor.core.scheduler.Schedulers;

/**
 * The presenter of Biosmart PalmJet USB scanner enrolling procedure. Implemented as a Finite State Machine.
 *
 */
@RequiredArgsConstructor
final class BiosmartPalmJetUSBPersonalPresenter {

    /**
     * A tag of current class to be used when logging.
     */
    private static final String TAG = "BiosmartPalmJetUSBEnrolling";

    /**
     * Number of attempts to connect to the scanner before throwing an error.
     */
    private static final int CONNECTION_ATTEMPTS = 3;

    /**
     * Number of milliseconds to wait between connections attempts.
     */
    private static final int CONNECTION_DELAY = 3000;

    /**
     * The view controlled by the current presenter.
     */
    private final BiosmartPalmJetUSBPersonalView view;

    /**
     * The enroller controlled by current presenter.
     */
    private final BiosmartPalmJetUSBEnroller enroller;

    /**
     * The executor to be used to run computation-heavy code (e.g., transforming images, etc).
     */
    private final Executor cpuBoundExecutor;

    /**
     * The executor to be used to update the UI (to schedule tasks at Swing EDT thread).
     */
    private final Executor uiBoundExecutor;

    /**
     * The enrolled biometric templates. Get returned to the parent component.
     */
    @Nullable private List<ByteBuffer> templates = null;

    /**
     * The flag showing whether the cancel button has been pressed or not.
     */
    private volatile boolean cancelling = false;

    /**
     * The flag showing whether the apply button has been pressed or not.
     */
    private volatile boolean applying = false;

    /**
     * The current state of the presenter.
     */
    private volatile BiosmartPalmJetUSBPersonalState state = BiosmartPalmJetUSBPersonalState.CREATED;

    /**
     * A templates counter to be incremented each time a template is captured.
     */
    private int templatesCounter = 0;

    /**
     * Runs the enrolling procedure. Blocks until the enroller is either in COMPLETED state (then returns result value)
     * or has been cancelled (then returns {@code null}).
     *
     * @return the results of the enrolling (which is a {@link List} of template {@link ByteBuffer}s),
     *         or {@code null} if the enroller was cancelled.
     */
    @Nullable List<ByteBuffer> execute() {
        Common.log(TAG + " start");
        // Set the maximum number of templates to be captured.
        this.setSeriesSize();
        Common.log(TAG + " series size set");
        // Subscribe the presenter to the enroller's image events, state changes, etc.
        this.subscribeOnImages();
        // All subscriptions are made before the state loop starts, so no image, state or quality
        // value from connect or enroll is missed.
        this.subscribeOnStates();
        this.subscribeOnQuality();
        // Subscribe the presenter to the cancellation and application requests.
        this.subscribeOnCancellation();
        this.subscribeOnApplication();
        Common.log(TAG + " subscriptions set");
        // Run the state handler (simple FSM) until the COMPLETED state is reached.
        return this.runStateHandler();
    }

    /**
     * Cancels the enrolling process. This method is usually called from another class (like, the parent class).
     */
    void cancel() {
        Common.log(TAG + " got external cancellation request");
        this.cancelImpl();
    }

    /**
     * Sets the maximum templates to be captured (as reported by the enroller) to the view.
     */
    private void setSeriesSize() {
        int count = this.enroller.getSeriesSize();
        Common.log(TAG + " series size: " + count);
        // The count is read on the calling thread, and only the view update is queued on the EDT.
        this.uiBoundExecutor.execute(() -> this.view.setMaxTemplatesCount(count));
    }

    /**
     * Subscribes the presenter to the images produced by the enroller. The processing runs at the cpuBoundExecutor
     * executor.
     */
    private void subscribeOnImages() {
        this.enroller
                .getImageFlux()
                .publishOn(Schedulers.fromExecutor(this.cpuBoundExecutor))
                // convert the raw image byte array into a grayscale BufferedImage instance
                .map(image -> BiometricPersonalDialog.getGrayscale(image.width(), image.height(), image.bytes()))
                // convert the native coordinates of the scanner (which implies that the image is rotated and flipped)
                // to coordinates as we know them
                .map(BiosmartPalmJetUSBPersonalPresenter::flipAndRotate)
                // update the UI component
                .publishOn(Schedulers.fromExecutor(this.uiBoundExecutor))
                .subscribe(view::setEnrollingImage);
    }

    /**
     * Subscribes the presenter to states produced by the enroller.
     */
    private void subscribeOnStates() {
        this.enroller
                .getStateFlux()
                .distinctUntilChanged()
                .subscribe(state -> {
                    // 8233 is what the enroller produces once a 'good' image has been captured and processed.
                    if (state == 8233) {
                        // The counter is only written on the enroller's state thread and read on
                        // the EDT through the queued lambda, so the view may show a later count
                        // than the one logged.
                        this.templatesCounter++;
                        Common.log(TAG + " captured template (current count: " + this.templatesCounter + ")");
                        // Set both the template count and the state itself to the UI.
                        this.uiBoundExecutor.execute(() -> {
                            this.view.setTemplatesCount(this.templatesCounter);
                            this.view.setEnrollingState(state);
                        });
                    } else {
                        // Other states are for information purposes only and results only in the state change value
                        // to be set on the UI.
                        this.uiBoundExecutor.execute(() -> this.view.setEnrollingState(state));
                    }
                });
    }

    /**
     * Subscribes the presenter to the quality values produced by the enroller.
     */
    private void subscribeOnQuality() {
        this.enroller
                .getQualityFlux()
                .distinctUntilChanged()
                .publishOn(Schedulers.fromExecutor(this.uiBoundExecutor))
                .subscribe(view::setEnrollingQuality);
    }

    /**
     * Subscribes the presenter to the cancellation request (by the pressed 'cancel' button in the dialog).
     */
    private void subscribeOnCancellation() {
        this.view.addCancellationListener(this::cancelImpl);
    }

    /**
     * Subscribes the presenter to the application request (by the pressed 'apply' button in the dialog).
     */
    private void subscribeOnApplication() {
        this.view.addApplicationListener(this::applyImpl);
    }

    /**
     * The internal cancellation method.
     */
    private synchronized void cancelImpl() {
        Common.log(TAG + " got cancellation request");
        this.cancelling = true;
        // Only a running enroll() is interrupted here. In every other state the flag is picked up
        // when the waiting handler wakes or the next handler checks it. Cancelling during
        // ENROLLING therefore makes enroll() end, either with a result or with a cancelled
        // EnrollerException.
        if (this.state == BiosmartPalmJetUSBPersonalState.ENROLLING) {
            this.enroller.cancel();
        }
        // The whole method holds the monitor, so this wakes a handler parked in
        // waitUntilNotification or waitFor. That handler holds the same monitor and released it by
        // calling wait.
        notify();
        Common.log(TAG + " cancellation request handled");
    }

    /**
     * The internal apply method.
     */
    private synchronized void applyImpl() {
        Common.log(TAG + " got application request");
        this.applying = true;
        notify();
        Common.log(TAG + " application request handled");
    }

    /**
     * The main method of the class and the enroller itself that runs the Finite State Machine waiting to get to the
     * final state of the enroller (i.e., COMPLETED).
     *
     * @return the templates (wrapped in {@link ByteBuffer}) or {@code null} if the process has been cancelled.
     */
    @Nullable private List<ByteBuffer> runStateHandler() {
        Common.log(TAG + " running state handler");
        // The handlers that wait return after every wake-up without changing the state, so a
        // notify only makes the loop re-enter the same handler, which then checks the cancelling
        // and applying flags.
        while (this.state != BiosmartPalmJetUSBPersonalState.COMPLETED) {
            Common.log(TAG + " state before: " + this.state);
            switch (this.state) {
                case CREATED -> this.handleCreatedState();
                case INITIALIZATION_ERROR -> this.handleInitializationErrorState();
                case INITIALIZED -> this.handleInitializedState();
                case CONNECTION_ERROR -> this.handleConnectionErrorState();
                case ENROLLING -> this.handleEnrollingState();
                case ENROLLING_ERROR -> this.handleEnrollingErrorState();
                case APPLYING -> this.handleApplyingState();
                // Leaving the state unchanged makes the loop run the same handler again, so a
                // state without a case here would spin forever.
                default -> { }
            }
            Common.log(TAG + " state after: " + this.state);
            // Set the state to the UI
            this.uiBoundExecutor.execute(() -> view.setState(this.state));
        }
        // Log the result of the computation
        Common.log(TAG + " state handler result: " + this.templates);
        return this.templates;
    }

    /**
     * Handles the CREATED state.
     */
    private synchronized void handleCreatedState() {
        Common.log(TAG + " handling created state");
        try {
            if (!this.cancelling) {
                Common.log(TAG + " initializing");
                // Nothing has been initialized on the cancel branch, so no uninitialize is needed
                // there.
                this.enroller.initialize(); // initialize the scanner
                this.state = BiosmartPalmJetUSBPersonalState.INITIALIZED;
            } else {
                Common.log(TAG + " cancelling");
                // The flag is cleared when a cancel is consumed, so it cannot leak into later
                // states. COMPLETED ends the loop anyway.
                this.cancelling = false;
                this.state = BiosmartPalmJetUSBPersonalState.COMPLETED;
            }
        } catch (EnrollerException e) {
            Common.logException(e);
            this.state = BiosmartPalmJetUSBPersonalState.INITIALIZATION_ERROR;
        }
        Common.log(TAG + " created state handled");
    }

    /**
     * Handles the INITIALIZATION_ERROR state.
     */
    private synchronized void handleInitializationErrorState() {
        Common.log(TAG + " handling initialization error state");
        if (!this.cancelling) {
            Common.log(TAG + " waiting for user to cancel");
            waitUntilNotification();
        } else {
            Common.log(TAG + " cancelling");
            this.cancelling = false;
            this.state = BiosmartPalmJetUSBPersonalState.COMPLETED;
        }
        Common.log(TAG + " initialization error state handled");
    }

    /**
     * Handles the INITIALIZED state.
     */
    private void handleInitializedState() {
        Common.log(TAG + " handling initialized state");
        // the number of previous connection attempts (to check whether the maximum number of connection attempts
        // has not been reached in the case we failed to connect).
        int attempts = 0;
        while (this.state == BiosmartPalmJetUSBPersonalState.INITIALIZED) {
            // The monitor is taken once per attempt rather than for the whole loop. Between
            // attempts cancelImpl can take it, and inside waitFor the wait call releases it, so a
            // cancel arrives during the 3000 ms pause.
            synchronized (this) {
                try {
                    if (!this.cancelling) {
                        Common.log(TAG + " connecting. Attempt " + attempts);
                        this.enroller.connect(); // connect to the device
                        // obtain the minimum quality that the enroller has.
                        int minQuality = this.enroller.getMinimumQuality();
                        Common.log(TAG + " minimum quality: " + minQuality);
                        this.state = BiosmartPalmJetUSBPersonalState.ENROLLING;
                        this.uiBoundExecutor.execute(() -> this.view.setMinEnrollingQuality(minQuality));
                    } else {
                        Common.log(TAG + " cancelling");
                        this.enroller.uninitialize(); // releases resources
                        this.cancelling = false;
                        this.state = BiosmartPalmJetUSBPersonalState.COMPLETED;
                    }
                } catch (EnrollerException e) {
                    // attempts counts failures. With 3 allowed attempts, the first two failures
                    // each wait 3000 ms before retrying, and the third failure moves to
                    // CONNECTION_ERROR, so the last retry starts about 6 s after the first try.
                    if (++attempts < CONNECTION_ATTEMPTS) {
                        Common.logException(TAG + " failed to connect, retrying in " + CONNECTION_DELAY + "ms", e);
                        // wait for some time before the next attempt to connect
                        waitFor(CONNECTION_DELAY);
                    } else {
                        // we reached the maximum allowed number of connection attempts, so we quit the method
                        // and it is now up to a user of the dialog to determine what does not work as expected.
                        Common.logException(TAG + " failed to connect after " + CONNECTION_ATTEMPTS + " attempts", e);
                        this.state = BiosmartPalmJetUSBPersonalState.CONNECTION_ERROR;
                    }
                }
            }
        }
        Common.log(TAG + " initialized state handled");
    }

    /**
     * Handles the CONNECTION_ERROR state.
     */
    private synchronized void handleConnectionErrorState() {
        Common.log(TAG + " handling connection error state");
        if (!this.cancelling) {
            Common.log(TAG + " waiting for user to cancel");
            waitUntilNotification();
        } else {
            Common.log(TAG + " cancelling");
            this.cancelling = false;
            // Only uninitialize is called, because the connection never succeeded.
            this.enroller.uninitialize(); // releases resources
            this.state = BiosmartPalmJetUSBPersonalState.COMPLETED;
        }
        Common.log(TAG + " connection error state handled");
    }

    /**
     * Handles the ENROLLING state.
     */
    private void handleEnrollingState() {
        Common.log(TAG + " handling enrolling state");
        try {
            synchronized (this) {
                if (this.cancelling) {
                    Common.log(TAG + " cancelling before enrolling");
                    this.cancelling = false;
                    this.enroller.disconnect(); // close the connection
                    this.enroller.uninitialize(); // releases resources
                    this.state = BiosmartPalmJetUSBPersonalState.COMPLETED;
                    Common.log(TAG + " enrolling state handled");
                    return;
                }
            }
            // Initiate the enrolling process
            EnrollerResult result = this.enroller.enroll();
            // enroll() runs outside the monitor. Otherwise cancelImpl, which is synchronized,
            // could not get in to call enroller.cancel() while enrolling blocks.
            synchronized (this) {
                // The flag is checked again after enroll() returns, because a cancel that arrived
                // while enroll() was running must discard even a matched result.
                if (this.cancelling) {
                    Common.log(TAG + " cancelling after enrolling");
                    this.enroller.disconnect(); // close the connection
                    this.enroller.uninitialize(); // releases resources
                    this.state = BiosmartPalmJetUSBPersonalState.COMPLETED;
                } else if (result.matched()) {
                    Common.log(TAG + " got matched templates");
                    this.templates = result.templates().stream().map(ByteBuffer::wrap).toList();
                    this.state = BiosmartPalmJetUSBPersonalState.APPLYING;
                } else {
                    Common.log(TAG + " templates mismatch");
                    this.state = BiosmartPalmJetUSBPersonalState.ENROLLING_ERROR;
                }
            }
        } catch (EnrollerException e) {
            synchronized (this) {
                if (this.cancelling) {
                    Common.log(TAG + " cancelling after enrolling error");
                    this.enroller.disconnect(); // close the connection
                    this.enroller.uninitialize(); // releases resources
                    this.state = BiosmartPalmJetUSBPersonalState.COMPLETED;
                } else {
                    // A cancelled exception with the flag already cleared still ends the
                    // procedure, so an enroll interrupted from the enroller side never turns into
                    // ENROLLING_ERROR.
                    if (!e.isCancelled()) {
                        Common.logException(e);
                        this.state = BiosmartPalmJetUSBPersonalState.ENROLLING_ERROR;
                    } else {
                        Common.log(TAG + " enrolling successfully cancelled");
                        // The enrolling has been successfully interrupted externally - the result gets discarded anyway.
                        this.enroller.disconnect(); // close the connection
                        this.enroller.uninitialize(); // releases resources
                        this.state = BiosmartPalmJetUSBPersonalState.COMPLETED;
                    }
                }
            }
        }
        Common.log(TAG + " enrolling state handled");
    }

    /**
     * Handles the ENROLLING_ERROR state.
     */
    private synchronized void handleEnrollingErrorState() {
        Common.log(TAG + " handling enrolling error state");
        // A spurious or unrelated wake-up leaves both flags false, so the handler simply waits
        // again on the next loop pass.
        if (!this.cancelling && !this.applying) {
            Common.log(TAG + " waiting for user to apply or cancel");
            // Wait until the user presses Apply or Cancel buttons.
            waitUntilNotification();
        } else {
            // Cancel wins over apply when both buttons were pressed before this handler woke.
            if (this.cancelling) {
                Common.log(TAG + " cancelling");
                this.cancelling = false;
                this.applying = false;
                this.enroller.disconnect(); // close the connection
                this.enroller.uninitialize(); // releases resources
                this.state = BiosmartPalmJetUSBPersonalState.COMPLETED;
            } else {
                // If the device is still connected, only enrolling is repeated. Otherwise the loop
                // goes back to INITIALIZED to reconnect with a fresh attempt counter, which does
                // not initialize again.
                if (this.enroller.isConnected()) {
                    Common.log(TAG + " applying (enrolling again)");
                    this.cancelling = false;
                    this.applying = false;
                    // The counter is reset so the view's progress starts from zero for the new
                    // series.
                    this.templatesCounter = 0;
                    this.uiBoundExecutor.execute(() -> view.setTemplatesCount(this.templatesCounter));
                    this.state = BiosmartPalmJetUSBPersonalState.ENROLLING;
                } else {
                    Common.log(TAG + " applying (connecting again)");
                    this.cancelling = false;
                    this.applying = false;
                    this.templatesCounter = 0;
                    this.uiBoundExecutor.execute(() -> view.setTemplatesCount(this.templatesCounter));
                    this.enroller.disconnect(); // close the connection
                    this.state = BiosmartPalmJetUSBPersonalState.INITIALIZED;
                }
            }
        }
        Common.log(TAG + " enrolling error state handled");
    }

    /**
     * Handles the APPLYING state.
     */
    private synchronized void handleApplyingState() {
        Common.log(TAG + " handling applying state");
        if (!this.cancelling && !this.applying) {
            Common.log(TAG + " waiting for user to apply or cancel");
            // Wait until the user presses Apply or Cancel buttons.
            waitUntilNotification();
        } else {
            if (this.cancelling) {
                Common.log(TAG + " cancelling");
                // The captured templates are dropped here, so execute returns null on cancel even
                // after a successful match.
                this.templates = null;
                this.cancelling = false;
                this.applying = false;
                this.enroller.disconnect(); // close the connection
                this.enroller.uninitialize(); // releases resources
                this.state = BiosmartPalmJetUSBPersonalState.COMPLETED;
            } else {
                Common.log(TAG + " applying (returning templates)");
                // The templates stay set. On the apply path they are what execute returns.
                this.applying = false;
                this.cancelling = false;
                this.enroller.disconnect(); // close the connection
                this.enroller.uninitialize(); // releases resources
                this.state = BiosmartPalmJetUSBPersonalState.COMPLETED;
            }
        }
        Common.log(TAG + " applying state handled");
    }

    /**
     * On Biosmart devices, the image needs to be both flipped horizontally and rotated to get a proper image.
     *
     * @param source the source image.
     * @return the flipped (horizontally) and rotated image.
     */
    private static BufferedImage flipAndRotate(BufferedImage source) {
        // The width and height are swapped, so a 640x480 source gives a 480x640 destination.
        BufferedImage destination = new BufferedImage(source.getHeight(), source.getWidth(), source.getType());
        Graphics2D g2d = destination.createGraphics();
        // Graphics2D applies transforms in reverse order of the calls, so each source point is
        // rotated 90 degrees and then mirrored in x. A point (x, y) maps to (y, x), which is a
        // transpose that fits exactly into the swapped destination.
        g2d.scale(-1.0, 1.0);
        g2d.rotate(Math.toRadians(90));
        g2d.drawImage(source, 0, 0, null);
        return destination;
    }

    /**
     * Waits for the specified number of milliseconds, but can be interrupted by cancellation request.
     *
     * @param milliseconds the number of milliseconds to wait.
     */
    private void waitFor(long milliseconds) {
        // nanoTime is monotonic, so the deadline does not move if the wall clock changes.
        // Nanoseconds are divided down to milliseconds for wait.
        long time = System.nanoTime() / 1000000;
        long awakeTime = time + milliseconds;
        // The loop re-waits for the remaining time after a spurious wake-up, and an apply notify
        // only shortens one pass. It stops early only on cancelling. The caller must hold the
        // monitor.
        while (time < awakeTime && !this.cancelling) {
            try {
                this.wait(awakeTime - time);
                time = System.nanoTime() / 1000000;
            } catch (InterruptedException e) {
                // After an interrupt, the time is not re-read and the flag is restored. The next
                // wait throws at once, so the loop spins until the deadline or a cancel.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The execution of the current method blocks until notified either about cancellation or apply.
     */
    private void waitUntilNotification() {
        try {
            // The caller must hold this monitor, because every caller is synchronized. There is no
            // loop, and the state handler loop acts as the re-check.
            this.wait();
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than swallowed, so the next wait throws
            // immediately and the state loop keeps polling the flags instead of blocking.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the enrolling dialog standalone in a frame and prints the resulting templates.
     *
     * @param args the command line arguments of the program.
     * @throws ExecutionException in case the core execution of the program fails.
     * @throws InterruptedException in case the execution of the program get interrupted.
     */
    public static void main(String[] args) throws ExecutionException, InterruptedException {
        Common.globalInit();
        var configuration = EnrollerConfiguration.getDefault();
        var view = new BiosmartPalmJetUSBPersonalView();
        var enroller = new BiosmartPalmJetUSBEnroller(configuration);
        // Passing SwingUtilities::invokeLater as the UI executor makes every view update run on
        // the EDT.
        var presenter = new BiosmartPalmJetUSBPersonalPresenter(view, enroller, Executors.newSingleThreadExecutor(), SwingUtilities::invokeLater);
        var frame = new JFrame();
        frame.add(view);
        frame.pack();
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        SwingUtilities.invokeLater(() -> frame.setVisible(true));
        // Run the presenter in an async task and don't bother with interruptions and simply wait until the task
        // in question finished.
        var templates = CompletableFuture.supplyAsync(presenter::execute).get();
        SwingUtilities.invokeLater(() -> frame.setVisible(false));
        System.out.println(templates);
        Common.exit(0);
    }
}
