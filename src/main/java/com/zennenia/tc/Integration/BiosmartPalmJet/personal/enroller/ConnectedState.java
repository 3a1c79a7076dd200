/*
 * Runs palm enrollment on an opened USB scanner and forwards the scanner's images, quality values
 * and state codes to the enroller's sinks. enroll configures the device, registers the three
 * native callbacks, reads the image size, captures a series of templates and compares neighbouring
 * templates. It then signals the outcome with the beeper and LEDs, copies the templates into Java
 * arrays and frees the native series. The series array and the match flag are reused between
 * enroll calls on the same instance. disconnect closes and frees the device and gives the enroller
 * a new InitializedState.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

import com.zennenia.tc.Common;
import com.zennenia.tc.RangeAssertions;
import com.zennenia.tc.platform.biosmart.PalmveinSDK6;
import com.zennenia.tc.platform.biosmart.PalmveinSDK6.PVSDK6_COMPARE_RESULT;
import com.zennenia.tc.platform.biosmart.PalmveinSDK6.PVSDK6_ENROLL_RESULT;
import com.zennenia.tc.platform.biosmart.PalmveinSDK6.PVSDK6_IO_CONFIG_SET;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stan, gdy urządzenie jest gotowe do pobierania próbek
 */
final class ConnectedState implements EnrollerState {

    /**
     * Wskaźnik, że próbki zostały pobrane
     */
    private static final PVSDK6_IO_CONFIG_SET CAPTURED_INDICATION;

    /**
     * Wskaźnik, że stało się dopasowanie
     */
    private static final PVSDK6_IO_CONFIG_SET SUCCESS_INDICATION;

    /**
     * Wskaźnik, że nie stało się dopasowanie
     */
    private static final PVSDK6_IO_CONFIG_SET ERROR_INDICATION;

    static {
        // The three indication structs are filled once per class load and shared by every
        // instance. write copies the Java field values into each struct's native memory, which the
        // SDK reads when the struct is passed to pvsdk6_scanner_write_io.
        CAPTURED_INDICATION = new PVSDK6_IO_CONFIG_SET();
        CAPTURED_INDICATION.beeper.level = 1;
        CAPTURED_INDICATION.beeper.period = 50;
        CAPTURED_INDICATION.beeper.cnt = 1;
        CAPTURED_INDICATION.write();

        // Success adds a green LED pulse to a longer beep; the error indication below uses two
        // short beeps and a red LED pulse.
        SUCCESS_INDICATION = new PVSDK6_IO_CONFIG_SET();
        SUCCESS_INDICATION.beeper.level = 1;
        SUCCESS_INDICATION.beeper.period = 300;
        SUCCESS_INDICATION.beeper.cnt = 1;
        SUCCESS_INDICATION.green_led.level = 1;
        SUCCESS_INDICATION.green_led.period = 750;
        SUCCESS_INDICATION.green_led.cnt = 1;
        SUCCESS_INDICATION.write();

        ERROR_INDICATION = new PVSDK6_IO_CONFIG_SET();
        ERROR_INDICATION.beeper.level = 1;
        ERROR_INDICATION.beeper.period = 100;
        ERROR_INDICATION.beeper.cnt = 2;
        ERROR_INDICATION.red_led.level = 1;
        ERROR_INDICATION.red_led.period = 750;
        ERROR_INDICATION.red_led.cnt = 1;
        ERROR_INDICATION.write();
    }

    /**
     * Enroller, o którym informuje obecny stan
     */
    private final BiosmartPalmJetUSBEnroller biosmartPalmJetUsbEnroller;

    /**
     * Seria pobranych próbek
     */
    private final PVSDK6_ENROLL_RESULT[] series;

    /**
     * Callback do otrzymywania obrazów
     */
    private final PalmveinSDK6.palmveinsdk6_image_callback_func imageCallback;

    /**
     * Callback do otrzymywania jakości
     */
    private final PalmveinSDK6.palmveinsdk6_quality_callback_func qualityCallback;

    /**
     * Callback do otrzymywania stanów
     */
    private final PalmveinSDK6.palmveinsdk6_state_callback_func stateCallback;

    /**
     * Czy wszystkie próbki serii zostały do siebie dopasowane
     */
    private boolean matched = true;

    /**
     * Szerokość obrazu skanera
     */
    private AtomicInteger imageWidth = new AtomicInteger(0);

    /**
     * Wysokość obrazu skanera
     */
    private AtomicInteger imageHeight = new AtomicInteger(0);


    /**
     * Konstruktor
     */
    ConnectedState(final BiosmartPalmJetUSBEnroller biosmartPalmJetUsbEnroller) {
        this.biosmartPalmJetUsbEnroller = Objects.requireNonNull(biosmartPalmJetUsbEnroller);
        final int seriesSize = biosmartPalmJetUsbEnroller.getConfiguration().seriesSize();
        // toArray lays the seriesSize structs out in one contiguous native block. This lets the
        // whole array be passed to pvsdk6_scanner_enroll_series and later freed from series[0]
        // with the same count.
        this.series = (PVSDK6_ENROLL_RESULT[]) new PVSDK6_ENROLL_RESULT().toArray(seriesSize);
        // The callbacks are kept in final fields so that JNA's native stubs stay reachable while
        // the SDK holds them. Each emission uses tryEmitNext and ignores its result, so a value
        // the sink refuses is dropped rather than thrown into the SDK callback.
        this.imageCallback = (ctx, img, len) -> {
            if (img == null) {
                return;
            }
            // Width and height come from the last getImageSize call; before the first enroll, both
            // are 0.
            var bytes = img.getByteArray(0, len);
            var enrollerImage = new EnrollerImage(bytes, this.imageWidth.get(), this.imageHeight.get());
            biosmartPalmJetUsbEnroller.getImageSink().tryEmitNext(enrollerImage);
        };
        this.qualityCallback = (ctx, qual) -> biosmartPalmJetUsbEnroller.getQualitySink().tryEmitNext(qual);
        this.stateCallback =
            (ctx, st) -> {
                // State code 8233 plays the short capture beep before the code itself is
                // forwarded.
                if (st == 8233) {
                    playIndication(CAPTURED_INDICATION);
                }
                biosmartPalmJetUsbEnroller.getStateSink().tryEmitNext(st);
            };
    }

    /**
     * Pobiera próbki
     * @return EnrollerResult Wynik pobierania próbek
     * @throws EnrollerException Gdy porażka
     * @throws IllegalStateException Gdy nie używać teraz
     */
    @Override
    public EnrollerResult enroll() throws EnrollerException {
        // Settings and callbacks must be in place and the image size known before the series
        // capture starts, since images arrive through the callback while it runs.
        this.configureDevice();
        this.setupCallbacks();
        this.getImageSize();
        this.createSeries();
        // A comparison error frees the captured series before the exception propagates.
        try {
            this.compareSeries();
        } catch (EnrollerException ex) {
            this.freeSeries();
            throw ex;
        }
        playIndication(this.matched ? SUCCESS_INDICATION : ERROR_INDICATION);
        // createResult must run before freeSeries, because it copies template bytes out of the
        // native memory that freeSeries releases.
        var result = this.createResult();
        this.freeSeries();

        return result;
    }

    /**
     * Przerywa enrollowanie
     * @throws IllegalStateException Gdy nie używać teraz
     */
    @Override
    public void cancel() {
        // Reached through the enroller's cancelLock alone, so it can run while another thread
        // holds stateLock inside enroll.
        var err = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_cancel(
            this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue()
        );
        if (err != 0) {
            throw new IllegalStateException("Failed to cancel enrollment: " + err);
        }
    }

    /**
     * Sprawdza czy urządzenie jest połączone
     * @return boolean Czy jest połączone
     * @throws IllegalStateException Gdy nie używać teraz
     */
    @Override
    public boolean isConnected() {
        var out = new IntByReference();

        var err = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_is_open(
            this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue(),
            out
        );
        if (err != 0) {
            throw new IllegalStateException("Failed to check if device is connected: " + err);
        }

        // The SDK value is checked to be 0 or 1 before it is mapped to a boolean.
        RangeAssertions.assertInRangeInclusive(out.getValue(), 0, 1, "result");
        return out.getValue() == 1;
    }

    /**
     * Rozłącza się z urządzeniem
     * @throws IllegalStateException Gdy nie używać teraz
     */
    @Override
    public void disconnect() {
        // If closing or freeing throws, the state switch below is skipped and the enroller stays
        // in this state.
        this.closeDevice();
        this.freeDevice();
        this.biosmartPalmJetUsbEnroller.setState(new InitializedState(this.biosmartPalmJetUsbEnroller));
    }

    /**
     * Pokazuje minimalną jakość próbek
     * @return Minimalna jakość próbek
     * @throws IllegalStateException Gdy nie używać teraz
     */
    @Override
    public int getMinimumQuality() {
        var quality = new IntByReference();

        var err = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_get_enroll_min_quality(
            this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue(),
            quality
        );
        if (err != 0) {
            throw new IllegalStateException("Failed to get minimum quality: " + err);
        }

        return quality.getValue();
    }

    /**
     * Pobiera wysokość i szerokość obrazu
     */
    private void getImageSize() {
        // The image callback reads these atomics to tag each emitted image with its size.
        this.imageWidth.set(this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_image_width(
                this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue())
        );
        this.imageHeight.set(this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_image_height(
                this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue())
        );
    }

    /**
     * Konfiguruje minimalną jakość i antyfake
     */
    void configureDevice() throws EnrollerException {
        // A null minQuality or antifake leaves the scanner's current setting untouched. A non-zero
        // SDK code aborts enroll before anything is captured.
        var quality = this.biosmartPalmJetUsbEnroller.getConfiguration().minQuality();
        if (quality != null) {
            var err = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_set_enroll_min_quality(
                this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue(),
                quality
            );
            if (err != 0) {
                throw new EnrollerException(err);
            }
        }

        var antifake = this.biosmartPalmJetUsbEnroller.getConfiguration().antifake();
        if (antifake != null) {
            var err = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_set_use_sw_antifake(
                this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue(),
                antifake.getSdkValue()
            );
            if (err != 0) {
                throw new EnrollerException(err);
            }
        }
    }

    /**
     * Konfiguruje callbacki
     */
    private void setupCallbacks() {
        // Each callback is registered with a null context pointer, which the lambdas do not use.
        this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_set_image_callback(
            this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue(),
            Pointer.NULL,
            this.imageCallback
        );

        this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_set_quality_callback(
            this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue(),
            Pointer.NULL,
            this.qualityCallback
        );

        this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_set_state_callback(
            this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue(),
            Pointer.NULL,
            this.stateCallback
        );
    }

    /**
     * Tworzy serię
     */
    private void createSeries() throws EnrollerException {
        // The same seriesSize that sized the array is passed as the capture count.
        final int seriesSize = this.biosmartPalmJetUsbEnroller.getConfiguration().seriesSize();

        var err = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_enroll_series(
            this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue(),
            this.series,
            seriesSize
        );
        if (err != 0) {
            throw new EnrollerException(err);
        }
    }

    /**
     * Zwalnia pamięć utworzonej serii
     */
    private void freeSeries() {
        final int seriesSize = this.biosmartPalmJetUsbEnroller.getConfiguration().seriesSize();
        this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_free_enroll_result(
            this.series[0],
            seriesSize
        );
    }

    /**
     * Porównuje serię i ustawia czy finalny wynik to match
     */
    private void compareSeries() throws EnrollerException {
        // Compares each template with the next one, so a series of 3 makes two comparisons, (0,1)
        // and (1,2), and matched is true only if both report a match. A series of 1 makes no
        // comparison and stays matched. One result struct is reused for every call, and the
        // library handle, not the device handle, is passed.
        final var result = new PVSDK6_COMPARE_RESULT();
        this.matched = true;

        for (int i = 0; i < this.series.length - 1; i++) {
            var err = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_compare_templates(
                this.biosmartPalmJetUsbEnroller.getLibraryHandle().getValue(),
                this.series[i].templ, this.series[i + 1].templ,
                result
            );

            if (err != 0) {
                throw new EnrollerException(err);
            }

            this.matched &= result.matched;
        }
    }

    /**
     * Przekształca PVSDK6_ENROLL_RESULT do klasy EnrollerResult
     */
    private EnrollerResult createResult() {
        final int seriesSize = this.biosmartPalmJetUsbEnroller.getConfiguration().seriesSize();
        var templates = new ArrayList<byte[]>(seriesSize);
        for (var result : this.series) {
            // The template's size field bounds each copy, so every returned array is a separate
            // Java copy of the native bytes.
            byte[] template = result.templ.data.getByteArray(0, result.templ.size.intValue());
            templates.add(template);
        }

        // The list is wrapped as unmodifiable so that callers cannot add or remove templates.
        return new EnrollerResult(
            Collections.unmodifiableList(templates),
            this.matched
        );
    }

    /**
     * Zamyka urządzenie
     */
    private void closeDevice() {
        // A non-zero code is raised as IllegalStateException, not EnrollerException, so disconnect
        // declares no checked exception.
        var err = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_close(
            this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue()
        );
        if (err != 0) {
            throw new IllegalStateException("Failed to close device: " + err);
        }
    }

    /**
     * Zwalnia pamięć urządzenia
     */
    private void freeDevice() {
        var err = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_free(
            this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue()
        );
        if (err != 0) {
            throw new IllegalStateException("Failed to free device: " + err);
        }
    }

    /**
     * Przesyła sygnał dźwiękowy i wizualny
     */
    private void playIndication(final PVSDK6_IO_CONFIG_SET config) {
        // Failures are only logged, so a missed beep or LED signal never aborts enroll or the
        // state callback.
        var err = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_write_io(
            this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue(),
            config);
        if (err != 0) {
            Common.log("Failed to play indication " + config + " on AirPalm scanner due to SDK error: " + err);
        }
    }
}
