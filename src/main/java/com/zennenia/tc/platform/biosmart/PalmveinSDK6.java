/*
 * Binds a native palm-vein scanner library through JNA and runs one full enrollment from the
 * console. The nested interfaces hold the library's integer codes. The Structure subclasses mirror
 * its C records in their declared field order, and each abstract method maps to an exported
 * function of the same name when Native.load builds the proxy. main follows the library's handle
 * chain: the library handle from init feeds device listing, template comparison and uninit, while
 * a scanner handle made from the first listed device feeds open, the callbacks, enrollment, IO
 * output and close. Teardown closes and frees the scanner before the library handle is released.
 */
package com.zennenia.tc.platform.biosmart;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public interface PalmveinSDK6 extends Library {
    /**
     * Codes for pvsdk6_set_extractor_algo; the values are not contiguous, so pass these constants
     * rather than a counted index, and 0 marks no valid algorithm.
     */
    interface PVSDK6Algo {
        int PVSDK6_InvalidAlgo = 0;
        int PVSDK6_Algo14 = 9;
        int PVSDK6_Algo23 = 12;
    }

    /**
     * Levels for pvsdk6_set_matching_level, from 0 for the highest to 4 for the lowest; main never
     * sets one.
     */
    interface PVSDK6MatchingLevel {
        int PVSDK6_MATCHING_LEVEL_HIGHEST = 0;
        int PVSDK6_MATCHING_LEVEL_HIGH = 1;
        int PVSDK6_MATCHING_LEVEL_NORMAL = 2;
        int PVSDK6_MATCHING_LEVEL_LOW = 3;
        int PVSDK6_MATCHING_LEVEL_LOWEST = 4;
    }

    /**
     * Status codes returned by most int functions below; main compares each result with PVSDK6_OK,
     * and any code not named here reaches the user only as the raw number in an exception message.
     */
    interface PVSDK6Errors {
        int PVSDK6_OK = 0;
        int PVSDK6_ALREADY_OPENED = 3;
        int PVSDK6_DEVICE_NOT_FOUND = 4;
        int PVSDK6_SCANNER_ERROR = 5;
        int PVSDK6_DEVICE_NOT_OPENED = 6;
        int PVSDK6_MEM = 7;
        int PVSDK6_NOT_SUPPORTED = 8;
        int PVSDK6_NOT_FOUND = 9;
        int PVSDK6_BUSY = 10;
        int PVSDK6_ENROLL_FAILED = 11;
        int PVSDK6_INVALID_ARGUMENT = 12;
        int PVSDK6_DEVICE_UNPLUGGED = 13;
        int PVSDK6_CANCELED = 14;
        int PVSDK6_TRIAL_EXPIRED = 15;
        int PVSDK6_INIT_ERROR = 16;
        int PVSDK6_LICENSE_ERROR = 17;
        int PVSDK6_PALM_NOT_FOUND = 18;
    }

    /**
     * State codes delivered to the state callback; every named code except Unknown falls in 0x2000
     * through 0x202A, and main reacts only to PVSDK6_Captured.
     */
    interface PVSDK6Messages {
        int PVSDK6_Unknown = 0x0000;
        int PVSDK6_NoHands = 0x2000;
        int PVSDK6_BadImage = 0x2001;
        int PVSDK6_DontMove = 0x2002;
        int PVSDK6_LessInfo = 0x2003;
        int PVSDK6_PalmMoveRight = 0x2004;
        int PVSDK6_PalmMoveLeft = 0x2005;
        int PVSDK6_PalmMoveDown = 0x2006;
        int PVSDK6_PalmMoveUp = 0x2007;
        int PVSDK6_PalmMoveFar = 0x2008;
        int PVSDK6_PalmMoveNear = 0x2009;
        int PVSDK6_Capturing = 0x200A;
        int PVSDK6_PalmRound = 0x200B;
        int PVSDK6_PalmPitchUp = 0x200C;
        int PVSDK6_PalmPitchDown = 0x200D;
        int PVSDK6_PalmRollLeft = 0x200E;
        int PVSDK6_PalmRollRight = 0x200F;
        int PVSDK6_PalmYawRight = 0x2010;
        int PVSDK6_PalmYawLeft = 0x2011;
        int PVSDK6_PhaseEnd = 0x2012;
        int PVSDK6_Finished = 0x2013;
        int PVSDK6_EnrollError = 0x2014;
        int PVSDK6_SenseError = 0x2015;
        int PVSDK6_MatchError = 0x2016;
        int PVSDK6_EnrollCancelled = 0x2017;
        int PVSDK6_SenseCancelled = 0x2018;
        int PVSDK6_MatchCancelled = 0x2019;
        int PVSDK6_CaptureError = 0x201A;
        int PVSDK6_CaptureCancelled = 0x201B;
        int PVSDK6_PalmMoveUpLeft = 0x201C;
        int PVSDK6_PalmMoveUpRight = 0x201D;
        int PVSDK6_PalmMoveDownLeft = 0x201E;
        int PVSDK6_PalmMoveDownRight = 0x201F;
        int PVSDK6_PalmThumbConnected = 0x2020;
        int PVSDK6_PalmTurn = 0x2021;
        int PVSDK6_LowQuality = 0x2022;
        int PVSDK6_UnsetYourHand = 0x2023;
        int PVSDK6_WrongPalm = 0x2024;
        int PVSDK6_LiftPalmOverStand = 0x2025;
        int PVSDK6_MoveUpCheckError = 0x2026;
        int PVSDK6_ModeUseStand = 0x2027;
        int PVSDK6_ModeNoStand = 0x2028;
        int PVSDK6_Captured = 0x2029;
        int PVSDK6_Move = 0x202A;
    }

    interface PVSDK6MathRole {
        int PVSDK6_AnyRole = 0;
        int PVSDK6_MatcherRole = 1;
    }

    /**
     * Bit flags for the type argument of pvsdk6_get_device_list; the aliases share bits (USB and
     * AIRPALM are both 1, ETHERNET and PJ are both 2), so this value alone cannot tell those pairs
     * apart, and main asks for 1.
     */
    interface PVSDK6DeviceType {
        int PVSDK6_UNKNOWN_DEVICE = 0;
        int PVSDK6_USB_DEVICE = 1;
        int PVSDK6_AIRPALM_DEVICE = 1;
        int PVSDK6_ETHERNET_DEVICE = 2;
        int PVSDK6_PJ_DEVICE = 2;
        int PVSDK6_PJ2_DEVICE = 4;
        int PVSDK6_ALL_DEVICE = 7; // = PVSDK6_USB_DEVICE | PVSDK6_ETHERNET_DEVICE | PVSDK6_PJ2_DEVICE
    }

    /**
     * JNA computes field offsets from this order using native alignment, so reordering, retyping
     * or resizing a field shifts every later field; the two 7-element BYTE arrays are laid out
     * inline as 7 bytes each.
     */
    @Structure.FieldOrder({"type", "serial", "usb_pid", "usb_vid", "usb_ports", "ip_addr", "usb_io_bus", "usb_io_addr", "tcp_port"})
    class PVSDK6_DEVICE_INFO extends Structure {
        public int type = 0; /**< #PVSDK6_USB_DEVICE или #PVSDK6_ETHERNET_DEVICE */
        public WinDef.UINT serial = new WinDef.UINT(); /**< Серийный номер */

        // Поля, актуальные для AIRPALM и USB устройств (#PVSDK6_USB_DEVICE)
        public WinDef.USHORT usb_pid = new WinDef.USHORT(); /**< PID */
        public WinDef.USHORT usb_vid = new WinDef.USHORT(); /**< VID */
        public WinDef.BYTE[] usb_ports = new WinDef.BYTE[7]; /**< Массив портов хаба, к которым подключен сканер */
        public WinDef.BYTE[] ip_addr = new WinDef.BYTE[7];

        // Поля, актуальные для USB устройств (целого, не AIRPALM)
        public WinDef.BYTE usb_io_bus = new WinDef.BYTE(); /**< USB номер интерфейса */
        public WinDef.BYTE usb_io_addr = new WinDef.BYTE(); /**< USB адрес устройства */

        // Поля, актуальные для Ethernet устройств
        public WinDef.USHORT tcp_port = new WinDef.USHORT(); /**< Номер TCP порта */

        // Maps the structure onto existing native memory at p and copies it into the Java fields
        // with read(); later native changes are not seen unless read() is called again.
        public PVSDK6_DEVICE_INFO(Pointer p) {
            super(p);
            read();
        }
    }

    /**
     * A template is a buffer address plus its byte count; enrollment fills both, and the pair is
     * passed by reference to pvsdk6_compare_templates.
     */
    @Structure.FieldOrder({"data", "size"})
    class PVSDK6_TEMPLATE_DATA extends Structure {
        public Pointer data = Pointer.NULL; /**< Буфер с шаблоном */
        public BaseTSD.SIZE_T size = new BaseTSD.SIZE_T(); /**< Размер шаблона в байтах */
    }

    /**
     * JNA embeds the nested template structure by value, so one result occupies the template's
     * pointer and size followed by two ints.
     */
    @Structure.FieldOrder({"templ", "hand_type", "quality"})
    class PVSDK6_ENROLL_RESULT extends Structure {
        public PVSDK6_TEMPLATE_DATA templ = new PVSDK6_TEMPLATE_DATA(); /**< Шаблон */
        public int hand_type = 0;
        public int quality = 0;
    }

    /**
     * Under JNA's default mapping a Java boolean field occupies a native 32-bit int, and any
     * nonzero value reads back as true.
     */
    @Structure.FieldOrder({"matched", "score"})
    class PVSDK6_COMPARE_RESULT extends Structure {
        public boolean matched = false; /**< Признак совпадения */
        public float score = 0.0f; /**< Оценка совпадения */
    }

    /**
     * One output channel's setting; main sets level 1, period 100 and cnt 1 on the green LED only,
     * and leaves every other channel at zero.
     */
    @Structure.FieldOrder({"level", "period", "cnt"})
    class PVSDK6_IO_CONFIG extends Structure {
        public int level = 0;
        public int period = 0;
        public int cnt = 0;
    }

    /**
     * Six channel settings embedded back to back in the listed order; the native function reads
     * them as one block.
     */
    @Structure.FieldOrder({"red_led", "green_led", "blue_led", "beeper", "relay", "logic_output"})
    class PVSDK6_IO_CONFIG_SET extends Structure {
        public PVSDK6_IO_CONFIG red_led = new PVSDK6_IO_CONFIG();
        public PVSDK6_IO_CONFIG green_led = new PVSDK6_IO_CONFIG();
        public PVSDK6_IO_CONFIG blue_led = new PVSDK6_IO_CONFIG();
        public PVSDK6_IO_CONFIG beeper = new PVSDK6_IO_CONFIG();
        public PVSDK6_IO_CONFIG relay = new PVSDK6_IO_CONFIG();
        public PVSDK6_IO_CONFIG logic_output = new PVSDK6_IO_CONFIG();
    }

    /**
     * The context argument is whatever pointer was given at registration; main registers
     * Pointer.NULL, so its handlers ignore it, and size is the byte count reported for the image.
     */
    interface palmveinsdk6_image_callback_func extends Callback {
        void callback(Pointer context, @Nullable Pointer image, int size);
    }

    interface palmveinsdk6_state_callback_func extends Callback {
        void callback(Pointer context, int state);
    }

    interface palmveinsdk6_quality_callback_func extends Callback {
        void callback(Pointer context, int quality);
    }

    /**
     * Writes the new library handle into handle; main passes the models path from its command line
     * as dbpath and 0 as seria.
     */
    int pvsdk6_init_library(PointerByReference handle, String dbpath, int seria);

    int pvsdk6_uninit_library(Pointer handle);

    /**
     * Writes a list address and an entry count; main reads the address as the first device record.
     */
    int pvsdk6_get_device_list(
            Pointer handle,
            int type,
            PointerByReference devices,
            IntByReference count
    );

    int pvsdk6_free_device_list(Pointer devices);

    /**
     * Writes the new scanner handle into scanner; device is a record taken from the device list.
     */
    int pvsdk6_scanner_create(Pointer handle, Pointer device, PointerByReference scanner);

    int pvsdk6_scanner_free(Pointer scanner);

    int pvsdk6_scanner_open(Pointer scanner);

    int pvsdk6_scanner_close(Pointer scanner);

    int pvsdk6_scanner_image_width(Pointer scanner);

    int pvsdk6_scanner_image_height(Pointer scanner);

    /**
     * The callback setters return void, so registration cannot report a failure.
     */
    void pvsdk6_scanner_set_image_callback(
            Pointer scanner,
            Pointer callback_context,
            PalmveinSDK6.palmveinsdk6_image_callback_func callback
    );

    void pvsdk6_scanner_set_state_callback(
            Pointer scanner,
            Pointer callback_context,
            PalmveinSDK6.palmveinsdk6_state_callback_func callback
    );

    void pvsdk6_scanner_set_quality_callback(
            Pointer scanner,
            Pointer callback_context,
            PalmveinSDK6.palmveinsdk6_quality_callback_func callback
    );

    /**
     * Fills enroll_result_count consecutive result structures; main runs it on its own thread, and
     * when the timer thread calls pvsdk6_scanner_cancel, main receives PVSDK6_CANCELED here.
     */
    int pvsdk6_scanner_enroll_series(
            Pointer scanner,
            PVSDK6_ENROLL_RESULT[] enroll_result,
            int enroll_result_count
    );

    int pvsdk6_scanner_cancel(Pointer scanner);

    /**
     * A Structure argument is passed as the address of its memory, and toArray places its elements
     * contiguously, so passing the first element with count 2 covers the whole array.
     */
    void pvsdk6_free_enroll_result(PVSDK6_ENROLL_RESULT enroll_result, int enroll_result_count);

    /**
     * Both templates and the result go to native code by address; JNA reads result back after the
     * call, so matched and score hold the library's answer.
     */
    int pvsdk6_compare_templates(
            Pointer handle,
            PVSDK6_TEMPLATE_DATA left,
            PVSDK6_TEMPLATE_DATA right,
            PVSDK6_COMPARE_RESULT result
    );

    int pvsdk6_scanner_write_io(
            Pointer scanner,
            PVSDK6_IO_CONFIG_SET io_config
    );

    /**
     * Writes the current minimum enrollment quality into quality;
     * pvsdk6_scanner_set_enroll_min_quality below changes it.
     */
    int pvsdk6_scanner_get_enroll_min_quality(Pointer scanner, IntByReference quality);

    int pvsdk6_set_extractor_algo(Pointer handle, int algo);

    int pvsdk6_set_matching_level(Pointer handle, int level);

    int pvsdk6_scanner_set_enroll_min_quality(Pointer scanner, int quality);

    int pvsdk6_scanner_set_use_sw_antifake(Pointer scanner, int sw_antifake);

    /**
     * Writes an open flag into is_open instead of returning it.
     */
    int pvsdk6_scanner_is_open(Pointer scanner, IntByReference is_open);

    /**
     * Expects exactly one argument, the models path; any other count stops the run before the
     * library is loaded.
     */
    static void main(String[] args) {
        try {
            //JNA сама добавит префикс и суффикс необходимые для загрузки имени
            String sdk6Lib = "palmveinsdk6";

            if (args.length != 1) {
                throw new RuntimeException("Укажите путь к моделям аргументом командной строки");
            }
            System.out.println("Загружаем библиотеку");
            // JNA turns the bare name into the platform's library file name and binds every method
            // of this interface to the export with the same name.
            final PalmveinSDK6 sdk = Native.load(sdk6Lib, PalmveinSDK6.class);
            System.out.println("Библиотека загружена");

            System.out.println("Инициализируем библиотеку");
            PointerByReference hlib = new PointerByReference();
            // hlib.getValue() is the library handle used by listing, scanner creation, comparison
            // and uninit.
            int initLibraryResult = sdk.pvsdk6_init_library(hlib, args[0], 0);
            if (initLibraryResult != PVSDK6Errors.PVSDK6_OK) {
                throw new RuntimeException("Не удалось инициализировать библиотеку: " + initLibraryResult);
            }
            System.out.println("Библиотека инициализирована успешно");

            System.out.println("Получаем список устройств");
            PointerByReference deviceList = new PointerByReference();
            IntByReference deviceCount = new IntByReference();
            // Asks only for type 1, which covers USB and AIRPALM devices.
            int getDeviceListResult = sdk.pvsdk6_get_device_list(hlib.getValue(), PVSDK6DeviceType.PVSDK6_USB_DEVICE, deviceList, deviceCount);
            if (getDeviceListResult != PVSDK6Errors.PVSDK6_OK) {
                throw new RuntimeException("Не удалось получить список устройств: " + getDeviceListResult);
            }
            System.out.println("Список устройств получен");

            System.out.println("Находим первое устройство списка");
            // The address the library returned is the first device's record (the enroller hands
            // it to pvsdk6_scanner_create as the device), and only that device is used here. A
            // count of zero yields an empty array, which is rejected just below.
            Pointer[] devices = deviceCount.getValue() == 0 ? new Pointer[0] : new Pointer[] {deviceList.getValue()};
            if (devices.length == 0) {
                throw new RuntimeException("Список устройств пуст");
            }
            PVSDK6_DEVICE_INFO deviceInfo = new PVSDK6_DEVICE_INFO(devices[0]);
            // A serial of 255 prints as "255 (0xFF)": once in decimal through UINT's toString, and
            // once as upper-case hex.
            System.out.println("Первое устройство списка: " + deviceInfo.serial + " (0x" + Long.toHexString(deviceInfo.serial.longValue()).toUpperCase() + ")");

            System.out.println("Создаем дескриптор устройства");
            PointerByReference hScanner = new PointerByReference();
            int createResult = sdk.pvsdk6_scanner_create(hlib.getValue(), devices[0], hScanner);
            if (createResult != PVSDK6Errors.PVSDK6_OK) {
                throw new RuntimeException("Не удалось создать дескриптор устройства: " + createResult);
            }
            System.out.println("Дескриптор устройства создан");

            System.out.println("Подключаемся к устройству");
            int openResult = sdk.pvsdk6_scanner_open(hScanner.getValue());
            if (openResult != PVSDK6Errors.PVSDK6_OK) {
                throw new RuntimeException("Не удалось подключиться к устройству: " + openResult);
            }
            System.out.println("Подключение к устройству успешно");

            System.out.println("Получаем параметры изображения");
            // Width and height come back as plain ints rather than status codes, so they are
            // printed unchecked.
            int imageWidth = sdk.pvsdk6_scanner_image_width(hScanner.getValue());
            int imageHeight = sdk.pvsdk6_scanner_image_height(hScanner.getValue());
            System.out.println("Ширина: " + imageWidth + "p, высота: " + imageHeight + "p");

            System.out.println("Получаем минимальное значение качества изображения");
            IntByReference minQuality = new IntByReference();
            // The minimum quality is only read and printed; nothing here changes it.
            int getMinQualityResult = sdk.pvsdk6_scanner_get_enroll_min_quality(hScanner.getValue(), minQuality);
            if (getMinQualityResult != PVSDK6Errors.PVSDK6_OK) {
                throw new RuntimeException("Не удалось получить минимальное значение качества изображения");
            }
            System.out.println("Минимальное значение качества изображения: " + minQuality.getValue());

            System.out.println("Формируем структуру индикации");
            // A new structure starts with every channel zeroed; write() copies the green-LED
            // settings into its native memory, and the same instance is reused for each capture
            // signal and for the success signal.
            PVSDK6_IO_CONFIG_SET ioConfigSet = new PVSDK6_IO_CONFIG_SET();
            ioConfigSet.green_led.level = 1;
            ioConfigSet.green_led.period = 100;
            ioConfigSet.green_led.cnt = 1;
            ioConfigSet.write();
            System.out.println("Структура индикации сформирована");

            System.out.println("Устанавливаем обработчик изображения");
            sdk.pvsdk6_scanner_set_image_callback(hScanner.getValue(), Pointer.NULL, (context, image, size) -> {
                System.out.println("Получено изображение (" + size + " байт)");
            });
            System.out.println("Обработчик изображения установлен");

            System.out.println("Устанавливаем обработчик состояний");
            // The handler captures sdk, hScanner and ioConfigSet, which are never reassigned; each
            // PVSDK6_Captured state replays the same green-LED output.
            sdk.pvsdk6_scanner_set_state_callback(hScanner.getValue(), Pointer.NULL, (context, state) -> {
                System.out.println("Получено состояние: " + state);
                if (state == PVSDK6Messages.PVSDK6_Captured) {
                    System.out.println("Воспроизводим индикацию записанного шаблона");
                    int writeIndicationResult = sdk.pvsdk6_scanner_write_io(hScanner.getValue(), ioConfigSet);
                    if (writeIndicationResult != PVSDK6Errors.PVSDK6_OK) {
                        throw new RuntimeException("Ошибка воспроизведения индикации записанного шаблона: " + writeIndicationResult);
                    }
                    System.out.println("Индикация записанного шаблона воспроизведена");
                }
            });
            System.out.println("Обработчик состояний установлен");

            System.out.println("Устанавливаем обработчик качества изображения");
            sdk.pvsdk6_scanner_set_quality_callback(hScanner.getValue(), Pointer.NULL, (context, quality) -> {
                System.out.println("Качество изображения: " + quality);
            });
            System.out.println("Обработчик качества изображения установлен");

            System.out.println("Планируем остановку сканирования по таймауту");
            //Юзаем АтмоникБул что бы передать в замыкание и тут же изменить, вместо ссылки на переменную
            AtomicBoolean timeoutFlag = new AtomicBoolean(true);
            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
            // Runs once, 20 seconds after scheduling, on the executor's thread; it cancels only
            // while timeoutFlag is still true, and otherwise just reports that no stop is needed.
            executorService.schedule(() -> {
                if (timeoutFlag.get()) {
                    System.out.println("Останавливаем сканирование");
                    int cancelResult = sdk.pvsdk6_scanner_cancel(hScanner.getValue());
                    if (cancelResult != PVSDK6Errors.PVSDK6_OK) {
                        throw new RuntimeException("Не удалось остановить сканирование: " + cancelResult);
                    }
                    System.out.println("Сканирование остановлено");
                } else {
                    System.out.println("Сканирование уже выполнено, остановка не требуется");
                }
            }, 20, TimeUnit.SECONDS);
            System.out.println("Остановка сканирования по таймауту запланирована");

            System.out.println("Выполняем сканирование");
            // toArray(2) allocates one native block holding two result structures; the count
            // passed to enrollment must match this length.
            PVSDK6_ENROLL_RESULT[] results = (PVSDK6_ENROLL_RESULT[]) new PVSDK6_ENROLL_RESULT().toArray(2);
            int enrollResult = sdk.pvsdk6_scanner_enroll_series(hScanner.getValue(), results, 2);
            // A cancel from the timer is not treated as an error: comparison and the success
            // signal are skipped, and the run goes on to cleanup.
            if (enrollResult == PVSDK6Errors.PVSDK6_CANCELED) {
                System.out.println("Сканирование было отменено");
            } else if (enrollResult != PVSDK6Errors.PVSDK6_OK) {
                throw new RuntimeException("Не удалось выполнить сканирование: " + enrollResult);
            } else {
                // Cleared before the comparison so that a timer firing later does not cancel a
                // finished enrollment.
                timeoutFlag.set(false);
                System.out.println("Сканирование выполнено");

                System.out.println("Сравниваем полученные шаблоны");
                PVSDK6_COMPARE_RESULT cr = new PVSDK6_COMPARE_RESULT();
                // Compares the two templates produced by the same enrollment; a successful call
                // with matched false still ends the run with an exception.
                int compareResult = sdk.pvsdk6_compare_templates(hlib.getValue(), results[0].templ, results[1].templ, cr);
                if (compareResult != PVSDK6Errors.PVSDK6_OK) {
                    throw new RuntimeException("Не удалось выполнить сравнение шаблонов: " + compareResult);
                }
                if (!cr.matched) {
                    throw new RuntimeException("Полученные шаблоны не совпадают");
                }
                System.out.println("Сравнение полученных шаблонов выполнено");

                System.out.println("Воспроизводим индикацию успешного сканирования");
                int successIndicationResult = sdk.pvsdk6_scanner_write_io(hScanner.getValue(), ioConfigSet);
                if (successIndicationResult != PVSDK6Errors.PVSDK6_OK) {
                    throw new RuntimeException("Ошибка воспроизведения индикации успешного сканирования: " + successIndicationResult);
                }
                System.out.println("Индикация успешного сканирования воспроизведена");
            }

            System.out.println("Очищаем ресурсы");
            // The device list is released before the scanner is closed, and deviceInfo holds only
            // its copied fields from then on.
            int freeDeviceListResult = sdk.pvsdk6_free_device_list(deviceList.getPointer());
            if (freeDeviceListResult != PVSDK6Errors.PVSDK6_OK) {
                throw new RuntimeException("Не удалось очистить ресурсы списка устройств: " + freeDeviceListResult);
            }

            // Releases the template buffers of both enrollment results in one call; see
            // pvsdk6_free_enroll_result for why passing results[0] covers both.
            sdk.pvsdk6_free_enroll_result(results[0], 2);

            // The scanner is closed, then its handle freed, and both happen before uninit, because
            // the scanner was created from the library handle.
            int closeResult = sdk.pvsdk6_scanner_close(hScanner.getValue());
            if (closeResult != PVSDK6Errors.PVSDK6_OK) {
                throw new RuntimeException("Не удалось отключиться от устройства: " + closeResult);
            }

            int freeResult = sdk.pvsdk6_scanner_free(hScanner.getValue());
            if (freeResult != PVSDK6Errors.PVSDK6_OK) {
                throw new RuntimeException("Не удалось очистить ресурсы устройства: " + freeResult);
            }

            int uninitResult = sdk.pvsdk6_uninit_library(hlib.getValue());
            if (uninitResult != PVSDK6Errors.PVSDK6_OK) {
                throw new RuntimeException("Не удалось очистить ресурсы библиотеки: " + uninitResult);
            }
            System.out.println("Ресурсы очищены");
            // shutdown() still lets an already scheduled delayed task run by default, so if
            // enrollment finished after 5 seconds the JVM waits about 15 more for the timer to
            // print its message.
            executorService.shutdown();
        } catch (Throwable e) {
            throw e;
        }
    }
}
