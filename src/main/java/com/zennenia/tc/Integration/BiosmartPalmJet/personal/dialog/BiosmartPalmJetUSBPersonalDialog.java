/*
 * Dialog that enrolls a series of palm templates over USB by passing the work to a presenter built
 * from a view and an enroller. Enroller settings are read from configuration keys once, when the
 * class loads. Missing keys stay null, except the series size, which defaults to 6. execute must
 * run on the AWT thread; it starts enrolling and shows the dialog. run stores the result of
 * presenter.execute and then disposes the dialog through the UI executor, and cancelling the
 * dialog cancels the presenter.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.BiosmartPalmJetUSBEnroller;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration.EnrollerAlgorithm;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration.EnrollerAntifake;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration.EnrollerConfiguration;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration.EnrollerMatchingLevel;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.personaltab.BiometricPersonalDialog;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.Window;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;

import org.jspecify.annotations.Nullable;

public final class BiosmartPalmJetUSBPersonalDialog extends BiometricPersonalDialog<List<ByteBuffer>> {

    private static final String TITLE = Common.getStr("BiosmartPalmJetUSBPersonalDialog.Title");
    private static final String TAG = "BiosmartPalmJetUSBEnrolling";
    private static final int DEFAULT_SERIES_SIZE = 6;
    private static final EnrollerConfiguration enrollerConfiguration;
    private static final Configuration configuration = Configuration.get();
    private static final Executor uiExecutor = ExecutorProvider.uiAsync();
    private static final Executor cpuExecutor = ExecutorProvider.cpuBound();

    static {
        // A configured value that names no constant, or a size that is not an integer, makes
        // valueOf throw, which fails class initialization.
        EnrollerAlgorithm algorithm = Optional.ofNullable(configuration.getValue("BiosmartAirPalm.Algorithm"))
                .map(EnrollerAlgorithm::valueOf)
                .orElse(null);

        Integer minQuality = Optional.ofNullable(configuration.getValue("BiosmartAirPalm.MinQuality"))
                .map(Integer::valueOf)
                .orElse(null);

        EnrollerAntifake antifake = Optional.ofNullable(configuration.getValue("BiosmartAirPalm.Antifake"))
                .map(EnrollerAntifake::valueOf)
                .orElse(null);

        EnrollerMatchingLevel matchingLevel = Optional.ofNullable(configuration.getValue("BiosmartAirPalm.MatchingLevel"))
                .map(EnrollerMatchingLevel::valueOf)
                .orElse(null);

        // E.g. with no SeriesSize key the series size is 6, and with a value of 4 it is 4.
        int seriesSize = Optional.ofNullable(configuration.getValue("BiosmartAirPalm.SeriesSize"))
                .map(Integer::valueOf)
                .orElse(DEFAULT_SERIES_SIZE);

        enrollerConfiguration = new EnrollerConfiguration(
                algorithm,
                minQuality,
                antifake,
                matchingLevel,
                seriesSize
        );
    }

    private final BiosmartPalmJetUSBEnroller enroller = new BiosmartPalmJetUSBEnroller(enrollerConfiguration);
    private final BiosmartPalmJetUSBPersonalView view = new BiosmartPalmJetUSBPersonalView();
    private final BiosmartPalmJetUSBPersonalPresenter presenter = new BiosmartPalmJetUSBPersonalPresenter(view, enroller, cpuExecutor, uiExecutor);
    /**
     * Written by run and read by execute, hence volatile; it stays null until run stores the
     * presenter's result.
     */
    private volatile @Nullable List<ByteBuffer> templates = null;

    public BiosmartPalmJetUSBPersonalDialog(@Nullable Window owner) {
        super(owner, TITLE, false, false);
        add(view);
        pack();
        center();
    }

    @Override
    public @Nullable List<ByteBuffer> execute() {
        ThreadAssertions.requireAWTThread();
        Common.log(TAG + " enrolling requested. Configuration: " + enrollerConfiguration);
        enroll();
        setVisible(true);
        Common.log(TAG + " enrolling finished");
        return templates;
    }

    @Override
    protected void enrollingFinishing() {
        ThreadAssertions.requireAWTThread();
        presenter.cancel();
    }

    @Override
    public void run() {
        templates = presenter.execute();
        // dispose is handed to the UI executor so that this Swing call runs there rather than on
        // the thread that ran the presenter.
        uiExecutor.execute(this::dispose);
    }

    /**
     * Standalone entry point that opens the dialog with no owner, prints the returned templates
     * and exits.
     */
    public static void main(String[] args) {
        uiExecutor.execute(() -> {
            BiosmartPalmJetUSBPersonalDialog dialog = new BiosmartPalmJetUSBPersonalDialog(null);
            List<ByteBuffer> templates = dialog.execute();
            System.out.println(templates);
            Common.exit(0);
        });
    }
}
