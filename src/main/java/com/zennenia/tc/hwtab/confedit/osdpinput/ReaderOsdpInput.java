package com.zennenia.tc.hwtab.confedit.osdpinput;

/**
 * Управляющие входы считывателя (светодиоды/зуммер), задаваемые через OSDP.
 */
public enum ReaderOsdpInput {
    /**
     * Constant names are used as display text by DeviceOsdpPort.toString.
     */
    LEDR,
    LEDG,
    BEEP
}
