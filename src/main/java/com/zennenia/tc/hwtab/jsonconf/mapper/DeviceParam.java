package com.zennenia.tc.hwtab.jsonconf.mapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;

import lombok.Getter;

/**
 * Maps each named device setting to an integer parameter index and, optionally, to a single bit or
 * a bit field inside it. Several constants share one index, so writing one of them must keep the
 * other bits of that parameter.
 */
@Getter
public enum DeviceParam {

    /**
     * Тип считывателя ° 0
     */
    ACCESS_POINT_TYPE(0),

    /**
     * Max время удержания идентификатора ° 2
     */
    CARD_HOLD_MAXIMUM_TIME(2),

    /**
     * Длительность импульса дверного замка ° 3
     */
    LOCK_CONTROL_PULSE_DURATION(3),

    /**
     * Длительность сигнала фиксации двери ° 4
     */
    DOOR_HOLDING_SIGNAL_DURATION(4),

    /**
     * Время принудительного ожидания закрытия двери (min) ° 5
     */
    DOOR_OPENING_WAIT_DURATION(5),

    /**
     * Длительность импульса управления воротами ° 7
     */
    GATE_CONTROL_PULSE_DURATION(7),

    /**
     * Задержки запуска контроллера ° 8
     */
    CONTROLLER_STARTUP_DELAY(8),

    /**
     * Min время удержания идентификатора ° 9
     */
    CARD_HOLD_MINIMUM_TIME(9),

    /**
     * Задержка удержания после изъятия карты ° 10
     */
    HOLD_DELAY_AFTER_CARD_REMOVED(10),

    /**
     * Max время открытия/закрытия секций ворот ° 11
     */
    MAX_OPEN_CLOSE_DURATION_FOR_GATE_SECTIONS(11),

    /**
     * Время управления приводами одной секции ворот ° 12
     */
    DIRECT_DRIVE_CONTROL_DURATION(12),

    /**
     * Время формирования последовательности приводов секций двери ° 13
     */
    DIRECT_DRIVE_SECTIONS_CONTROL_DELAY(13),

    /**
     * Время ожидания до начала автоматического закрытия двери ° 15
     */
    AUTOCLOSE_WAIT_DURATION(15),

    /**
     * Пауза отпускания кнопки «Стоп» после ее нажатия ° 16
     */
    STOP_BUTTON_RELEASE_PAUSE(16),

    /**
     * Время активации датчика после его замыкания ° 17
     */
    SENSOR_ACTIVATION_DELAY(17),

    /**
     * Время ожидания прохода через турникет ° 20
     */
    TURNSTILE_PASS_WAIT_DURATION(20),

    /**
     * Длительность импульса управления турникетом ° 24
     */
    TURNSTILE_CONTROL_PULSE_DURATION(24),

    /**
     * Время санкции ° 25
     */
    SANCTION_TIMER(25),

    /**
     * Кодовое слово игнорируемого магнитного идентификатора ° 26
     */
    GUARD_CODEKEY(26),

    /**
     * Выполнить работу только в Trigger режиме ° 30 бит 0
     */
    ENABLE_TRIGGER_MODE(30, 0),

    /**
     * Разрешить открытие двери только фиксированным кодовым словом ° 30 бит 1
     */
    RESTRICT_GATE_OPEN_BY_GUARD(30, 1),

    /**
     * Специальное исправление для Перко ° 30 бит 2
     */
    ACTIVATE_PERCO_SPECIFIC_WORKAROUND(30, 2),

    /**
     * Специальное исправление для ОМА ° 30 бит 3
     */
    ACTIVATE_OMA_SPECIFIC_WORKAROUND(30, 3),

    /**
     * Запирать замок после закрытия двери ° 30 бит 4
     */
    LOCK_ELECTROMAGNETIC_LOCK_AFTER(30, 4),

    /**
     * Запретить открытие одной двери при открытой другой ° 30 бит 7
     */
    PREVENT_OPENING_WHEN_OTHER_OPEN(30, 7),

    /**
     * Тип управления ° 30 бит 8
     */
    CONTROL_TYPE(30, 8),

    /**
     * Регистрировать проход только после срабатывания датчика ° 30 бит 12
     */
    REGISTER_PASS_ONLY_AFTER_SENSOR_ACTIVATION(30, 12),

    /**
     * Направление прохода определяется по IL99 ° 30 бит 13
     */
    DETERMINE_DIRECTION_BY_IL99_BUTTON(30, 13),

    /**
     * Запрет действия кодового ключа охраны по отношению к санкционированным номерам ° 30 бит 14
     */
    DENY_SANCTION_FROM_GUARD_BOOTH(30, 14),

    /**
     * Делегирование полномочий для пользователей неизвестных IL либо без привилегий перехода
     * между IL ° 30 бит 15
     */
    DELEGATION_MODE_ALL(30, 15),

    /**
     * Время защиты от дребезга входов (мс) ° 31
     */
    INPUT_FILTERING_TIME(31),

    /**
     * Длительность управляющих импульсов «Доступ разрешен» и «Доступ запрещен» ° 32
     */
    ACCESS_ALLOW_DENY_PULSE_LENGTH(32),

    /**
     * Время задержки закрытия замка ° 33
     */
    LOCK_CLOSING_DELAY(33),

    /**
     * Реакция на взлом двери ° 34
     */
    DOOR_BREAK_IN_REACTION(34),

    /**
     * Логическая схема работы датчиков прохода ° 35
     */
    TURNSTILE_SENSOR_LOGIC_TYPE(35),

    /**
     * Нулевой бит поля включения считывателей ° 36
     */
    READER1(36, 0),

    /**
     * Восьмой бит поля включения считывателей ° 36
     */
    READER2(36, 8),

    /**
     * Нулевой бит поля включения считывателей ° 37
     */
    READER3(37, 0),

    /**
     * Бит 8 поля включения считывателей ° 37
     */
    READER4(37, 8),

    /**
     * Не закрывать ворота после прохода ° 38 бит 1
     */
    DO_NOT_CLOSE_GATE_AFTER_PASS(38, 1),

    /**
     * Отключить проверку на четность RF-кодов ° 38 бит 2
     */
    DISABLE_WIEGAND_PARITY_CHECK(38, 2),

    /**
     * Игнорировать код принадлежности карты ° 38 бит 3
     */
    IGNORE_FACILITY(38, 3),

    /**
     * Генерировать события при удержании карты ° 38 бит 4
     */
    GENERATE_EVENTS_ON_HOLD_CARD(38, 4),

    /**
     * Режим работы светофоров ЗИК ° 38 биты с пятого по шестой
     */
    TRAFFIC_LIGHTS_BY_BUTTON_CONTROL_TYPE(38, 5, 2),

    /**
     * Фиксировать при срабатывании на идентификатор ° 38 бит 7
     */
    FIX_PASSAGE_ON_IDENTIFICATION(38, 7),

    /**
     * Ограничить количество людей в зоне ° 38 с восьмого по пятнадцатый бит
     */
    RESTRICT_PEOPLE_NUMBER_IN_ZONE(38, 8, 8),

    /**
     * Автоматическое открытие двери после прохода ° 39
     */
    AUTO_DOOR_OPENING_AFTER_ENTRY(39),

    /**
     * Реакция на взлом выходной двери ° 40
     */
    EXIT_BREAK_REACTION(40),

    /**
     * Реакция на взлом входной двери ° 41
     */
    ENTRY_BREAK_REACTION(41),

    /**
     * Длительность импульса Принять/Отклонить ° 42
     */
    ACCEPT_REJECT_CARD_PULSE_DURATION(42),

    /**
     * Задержка фиксации двери после срабатывания датчика прохода ° 43
     */
    CLOSURE_DELAY_AFTER_SENSOR_ACTIVATION(43),

    /**
     * Параметр 1 для управления светодиодными индикаторами ° 45 бит 0
     */
    LED1_PARAM1(45, 0),

    /**
     * Параметр 1 для управления светодиодом индикатора 2 ° 45 бит 8
     */
    LED2_PARAM1(45, 8),

    /**
     * Параметр 1 для управления светодиодом индикатора 3 ° 46 бит 0
     */
    LED3_PARAM1(46, 0),

    /**
     * Коэффициент пересчета при снятии показаний с датчика алкотестера ° 46
     * биты 8-14
     */
    DINGO_BREATHALYZER_RESULT_MULTIPLIER(46, 8, 7),

    /**
     * Параметр 2 для управления светодиодом индикатора 1 ° 47 биты 0-1
     */
    LED1_PARAM2(47, 0, 2),

    /**
     * Параметр 2 для индикатора  ° 47 биты 2-3
     */
    LED2_PARAM2(47, 2, 2),

    /**
     * Параметр 2 для индикатора ° 47 биты 4-5
     */
    LED3_PARAM2(47, 4, 2),

    /**
     * Размер буфера накопления нажатий ° 47 биты 6-7
     */
    CLICK_ACCUMULATION_BUFFER_SIZE(47, 6, 2),

    /**
     * IP-адрес рабочей станции для работы по TCP ° 48
     */
    ALCOFRAME_IP(48),

    /**
     * Порт рабочей станции для работы по TCP ° 50
     */
    ALCOFRAME_PORT(50),

    /**
     * iButton ° 51 0 бит
     */
    IBUTTON_CODE_FORMAT(51, 0),

    /**
     * Контроль перебора кодов brute force ° 51 бит 1
     */
    ANTIBRUTFORCE_ENABLE(51, 1),

    /**
     * Электромеханический замок ° 51 бит 2
     */
    ELECTROMECHANICAL_LOCK(51, 2),

    /**
     * Режим работы делегирования для неизвестных пользователей ° 51 бит 3
     */
    DELEGATION_MODE_UNKNOWN(51, 3),

    /**
     * Передавать длинные идентификаторы в W58 ° 51 бит 4
     */
    CASTING_LONG_IDENTIFIERS_TO_W58(51, 4),

    /**
     * Отключить аварийное открытие двери ° 51 бит 12
     */
    DISABLE_EMERGENCY_UNLOCK(51, 12),

    /**
     * Период ожидания идентификации охранника с картой-эскорт (сек) ° 52
     */
    ESCORT_CARD_WAITING_TIME(52),

    /**
     * Макс период ожидания после идентификации и до получения данных от алкотестера (сек) ° 53
     */
    BREATHALYZER_WAITING_TIME(53),

    /**
     * Датчик вскрытия корпуса ° 54 бит 9
     */
    HOUSING_OPENING_SENSOR(54, 9),

    /**
     * Пожарная сигнализация ° 54 бит 10
     */
    FIRE_ALARM_SENSOR(54, 10),

    /**
     * Датчик контроля питательного узла ° 54 бит 11
     */
    POWER_SUPPLY_CONTROL_SENSOR(54, 11),

    /**
     * Датчик состояния аккумуляторной батареи ° 54 бит 12
     */
    BATTERY_STATUS_SENSOR(54, 12),

    /**
     * Оконечный резистор RS-485 ° 60 бит 0
     */
    USE_RS485_RESISTOR(60, 0),

    /**
     * Номер считывателя, подключенного к Выходу 0 bitmask ° 61 бит 0
     */
    READER5(61, 0),

    /**
     * Номер считывателя, подключенного к Выходу 1 bitmask ° 61 бит 8
     */
    READER6(61, 8),

    /**
     * Номер считывателя, подключенного к Выходу 2 bitmask ° 62 бит 0
     */
    READER7(62, 0),

    /**
     * Номер считывателя, подключенного к Выходу 3 bitmask ° 62 бит 8
     */
    READER8(62, 8),
    /**
     * Each constant is built by exactly one of three constructors, so exactly one access mode
     * applies: whole value, single bit, or bit field.
     */
    ;

    /**
     * Parameter index passed to DeviceConf. Indices are not contiguous, and 30, 36, 37, 38, 45,
     * 46, 47, 51, 54, 61 and 62 are shared by several constants.
     */
    private final int param; // number (index) of integer fields
    /**
     * Non-null only for single-bit constants. It decides whether getBit and setBit or getValue and
     * setValue may be used.
     */
    private final Integer bit; // bit number (or null for whole value)
    /**
     * Lowest bit of a multi-bit field. For example, TRAFFIC_LIGHTS_BY_BUTTON_CONTROL_TYPE uses
     * offset 5 and length 2, which covers bits 5 and 6 of parameter 38.
     */
    private final Integer offset; // offset for multi-bit values (or null for single-bit or whole int)
    /**
     * Number of bits in the field. For example, RESTRICT_PEOPLE_NUMBER_IN_ZONE uses offset 8 and
     * length 8, which covers bits 8 to 15 of parameter 38.
     */
    private final Integer length; // length for multi-bit values (or null for single-bit or whole int)

    /**
     * Whole-value parameter: bit, offset and length all stay null.
     */
    DeviceParam(int param) {
        this.param = param;
        this.bit = null;
        this.offset = null;
        this.length = null;
    }

    /**
     * Single-bit flag: offset and length stay null, so getValue and setValue reject it.
     */
    DeviceParam(int param, int bit) {
        this.param = param;
        this.bit = bit;
        this.offset = null;
        this.length = null;
    }

    /**
     * Bit field of length bits starting at offset. bit stays null, so getBit and setBit reject it.
     */
    DeviceParam(int param, int offset, int length) {
        this.param = param;
        this.bit = null;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Reads a whole parameter or a bit field. Single-bit constants throw IllegalStateException
     * instead of returning the whole shared parameter.
     */
    public int getValue(DeviceConf conf) {
        if (bit != null) {
            throw new IllegalStateException("DeviceParam " + this.name() + " is not a value param");
        }
        // Both offset and length are set only by the three-argument constructor, so this branch is
        // taken exactly for bit-field constants.
        if (offset != null && length != null) {
            return conf.getBitsFromParam(param, offset, length);
        } else {
            return conf.getParam(param);
        }
    }

    /**
     * Reads one flag as a boolean. Constants without a bit throw IllegalStateException, and this
     * includes bit-field constants.
     */
    public boolean getBit(DeviceConf conf) {
        if (bit == null) {
            throw new IllegalStateException("DeviceParam " + this.name() + " is not a single bit param");
        }
        return conf.getBitFromParam(param, bit);
    }

    /**
     * Writes a whole parameter or a bit field. Bit-field constants go through setBitsInParam so
     * that other fields sharing the same index are not replaced by a plain setParam.
     */
    public void setValue(DeviceConf conf, int value) {
        // Rejecting single-bit constants here stops a whole-value write from overwriting every
        // other flag packed into the same parameter.
        if (bit != null) {
            throw new IllegalStateException("DeviceParam " + this.name() + " is not a value param");
        }
        if (offset != null && length != null) {
            conf.setBitsInParam(param, offset, length, value);
        } else {
            conf.setParam(param, value);
        }
    }

    /**
     * Sets or clears one flag through setBitInParam. Only constants built with a bit number are
     * accepted.
     */
    public void setBit(DeviceConf conf, boolean value) {
        if (bit == null) {
            throw new IllegalStateException("DeviceParam " + this.name() + " is not a single bit param");
        }
        conf.setBitInParam(param, bit, value);
    }
}
