package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.configuration.EnrollerConfiguration;
import com.zennenia.tc.platform.biosmart.PalmveinSDK6;
import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * Fajna klasa do obsługi BiosmartPalmJetUSB
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class BiosmartPalmJetUSBEnroller {

    /**
     * Name passed to JNA Native.load to find the native palm vein library.
     */
    private static final String LIBRARY_NAME = "palmveinsdk6";

    /**
     * SDK
     */
    @Getter(AccessLevel.PACKAGE)
    private @NonNull final PalmveinSDK6 sdk;

    /**
     * Konfiguracja
     */
    @Getter(AccessLevel.PACKAGE)
    private @NonNull final EnrollerConfiguration configuration;

    /**
     * Wskaźnik do biblioteki
     */
    @Getter(AccessLevel.PACKAGE)
    private final PointerByReference libraryHandle = new PointerByReference();

    /**
     * Wskaźnik do urządzenia
     */
    @Getter(AccessLevel.PACKAGE)
    private final PointerByReference deviceHandle = new PointerByReference();

    /**
     * Wysyła kolejne stany enrollowania
     */
    @Getter(AccessLevel.PACKAGE)
    private final Sinks.Many<Integer> stateSink = Sinks.many().multicast().onBackpressureBuffer();

    /**
     * Wysyła obrazy
     */
    @Getter(AccessLevel.PACKAGE)
    private final Sinks.Many<EnrollerImage> imageSink = Sinks.many().multicast().onBackpressureBuffer();

    /**
     * Wysyła jakość próbek
     */
    @Getter(AccessLevel.PACKAGE)
    private final Sinks.Many<Integer> qualitySink = Sinks.many().multicast().onBackpressureBuffer();

    /**
     * Aktualny stan
     */
    @Setter(AccessLevel.PACKAGE)
    private EnrollerState state = new UninitializedState(this);

    /**
     * Synchronizacja metod korzystających z obecnego stanu (poza cancel)
     */
    private final ReentrantLock stateLock = new ReentrantLock();

    /**
     * Synchronizacja metody cancel i pozostałych
     */
    private final ReentrantLock cancelLock = new ReentrantLock();

    /**
     *
     * Konstruktor, który ładuje bibliotekę
     * @throws NullPointerException Gdy podane parametry są nullami
     *
     */
    public BiosmartPalmJetUSBEnroller(EnrollerConfiguration configuration) {
        // Loads the native library on every construction; this throws if the library cannot be
        // found.
        this(Native.load(LIBRARY_NAME, PalmveinSDK6.class), configuration);
    }

    /**
     *
     * Inicjalizuje enroller i config
     * @throws EnrollerException Gdy porażka
     * @throws IllegalStateException Gdy nie używać teraz
     *
     */
    public void initialize() throws EnrollerException {
        // Both locks keep the state from being replaced while cancel runs. They are always taken
        // stateLock first, then cancelLock, so calls cannot deadlock each other.
        this.stateLock.lock();
        this.cancelLock.lock();
        try {
            this.state.initialize();
        } finally {
            this.cancelLock.unlock();
            this.stateLock.unlock();
        }
    }

    /**
     *
     * Łączy z urządzeniem
     * @throws EnrollerException Gdy porażka
     * @throws IllegalStateException Gdy nie używać teraz
     *
     */
    public void connect() throws EnrollerException {
        this.stateLock.lock();
        this.cancelLock.lock();
        try {
            this.state.connect();
        } finally {
            this.stateLock.unlock();
            this.cancelLock.unlock();
        }
    }

    /**
     *
     * Pokazuje czy urządzenie jest połączone
     * @return boolean Czy połączone
     * @throws IllegalStateException Gdy nie używać teraz
     *
     */
    public boolean isConnected() {
        this.stateLock.lock();
        this.cancelLock.lock();
        try {
            return this.state.isConnected();
        } finally {
            this.stateLock.unlock();
            this.cancelLock.unlock();
        }
    }

    /**
     *
     * Pobiera próbki
     * @return EnrollerResult Wynik pobierania próbek
     * @throws EnrollerException Gdy porażka
     * @throws IllegalStateException Gdy nie używać teraz
     *
     */
    public EnrollerResult enroll() throws EnrollerException {
        // Takes only stateLock, so cancel() can still run on another thread while enroll blocks in
        // the SDK.
        this.stateLock.lock();
        try {
            return this.state.enroll();
        } finally {
            this.stateLock.unlock();
        }
    }

    /**
     * Pokazuje minimalną jakość próbek
     * @return Minimalna jakość próbek
     * @throws IllegalStateException Gdy nie używać teraz
     */
    public int getMinimumQuality() {
        this.stateLock.lock();
        this.cancelLock.lock();
        try {
            return this.state.getMinimumQuality();
        } finally {
            this.cancelLock.unlock();
            this.stateLock.unlock();
        }
    }

    /**
     *
     * Przerywa enrollowanie
     * @throws IllegalStateException Gdy nie używać teraz
     *
     */
    public void cancel() {
        // Takes only cancelLock so it can interrupt a running enroll; it still waits for any other
        // operation that holds cancelLock.
        this.cancelLock.lock();
        try {
            this.state.cancel();
        } finally {
            this.cancelLock.unlock();
        }
    }

    /**
     *
     * Rozłącza się z urządzeniem
     * @throws IllegalStateException Gdy nie używać teraz
     *
     */
    public void disconnect() {
        this.stateLock.lock();
        this.cancelLock.lock();
        try {
            this.state.disconnect();
        } finally {
            this.stateLock.unlock();
            this.cancelLock.unlock();
        }
    }

    /**
     *
     * Rozładowuje enroller i config
     * @throws IllegalStateException Gdy nie używać teraz
     *
     */
    public void uninitialize() {
        this.stateLock.lock();
        this.cancelLock.lock();
        try {
            this.state.uninitialize();
        } finally {
            this.stateLock.unlock();
            this.cancelLock.unlock();
        }
    }

    /**
     * @return Wielkość serii zdefiniowana w konfiguracji
     */
    public int getSeriesSize() {
        // Read straight from the configuration, without locks and whatever the state.
        return this.configuration.seriesSize();
    }

    /**
     * @return Flux stanów urządzenia
     */
    public Flux<Integer> getStateFlux() {
        // Multicast sinks: a subscriber receives only what is emitted after it subscribes, and
        // nothing is replayed.
        return this.stateSink.asFlux();
    }

    /**
     * @return Flux obrazów
     */
    public Flux<EnrollerImage> getImageFlux() {
        return this.imageSink.asFlux();
    }

    /**
     * @return Flux jakości próbek
     */
    public Flux<Integer> getQualityFlux() {
        return this.qualitySink.asFlux();
    }

    /**
     * Main, który testuje klasę
     */
    @SneakyThrows
    public static void main(String[] args) {
        // Test run: connects, enrolls, and cancels after 30 s if no result has come by then.
        EnrollerConfiguration configuration = EnrollerConfiguration.getDefault();
        BiosmartPalmJetUSBEnroller enroller = new BiosmartPalmJetUSBEnroller(configuration);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

        enroller.initialize();
        enroller.connect();

        // Subscribed before enroll so that every callback event of the session is printed.
        enroller.getStateFlux().subscribe(x -> System.out.println("got state"));
        enroller.getImageFlux().subscribe(x -> System.out.println("got image"));
        enroller.getQualityFlux().subscribe(x -> System.out.println("got quality"));

        executor.schedule(enroller::cancel, 30, TimeUnit.SECONDS);
        System.out.println(enroller.enroll());

        // Short pause before disconnect, presumably to let callbacks still in flight finish.
        Thread.sleep(750);
        enroller.disconnect();
        enroller.uninitialize();
        executor.shutdown();
    }

}
