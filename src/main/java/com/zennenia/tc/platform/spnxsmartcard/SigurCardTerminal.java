/*
 * Asks a Sigur reader which low-frequency card is in its field and maps the answer to a PcscCard
 * subclass. A vendor APDU built by getVendorAPDU goes out through SpnxCard.transmit, then the
 * status and data length are checked, and PICCType turns the reported code into an optional class.
 * Any SpnxCardException on that path is traced and ends as an empty Optional, so callers see an
 * undetected type and a failed request the same way.
 */
package com.zennenia.tc.platform.spnxsmartcard;

import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.EmMarine.EmMarineCard;
import com.dralevel.reader.pcsc.HID.HIDProxIICard;
import com.dralevel.reader.pcsc.PcscCard;

import java.util.Optional;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SigurCardTerminal extends SpnxCardTerminal {
    public static final int SIGUR_VID = 0x1a00;

    private static final byte SIGUR_CMD_GET_CARD_TYPE = 0x01;

    /**
     * Codes the reader reports; UNKNOWN carries no class, so code 0 and any unlisted code both end
     * in an empty result.
     */
    private enum PICCType {
        UNKNOWN(0x00, null),
        EM_MARINE(0x01, EmMarineCard.class),
        HID_PROX_2(0x02, HIDProxIICard.class);

        private final int type;
        private final Class<? extends PcscCard> cardClass;

        PICCType(int type, Class<? extends PcscCard> cardClass) {
            this.type = type;
            this.cardClass = cardClass;
        }

        static PICCType getType(int type) {
            for (PICCType piccType : values()) {
                if (piccType.type == type) {
                    return piccType;
                }
            }

            return UNKNOWN;
        }

        static Optional<Class<? extends PcscCard>> getCardClassFromType(int type) {
            for (PICCType piccType : values()) {
                if (piccType.type == type) {
                    return Optional.ofNullable(piccType.cardClass);
                }
            }

            return Optional.empty();
        }
    }

    /**
     * Takes only the given terminal's native context value and reader name, so both objects
     * address the same reader through the same context.
     */
    public SigurCardTerminal(SpnxCardTerminal terminal) {
        super(terminal.getContext(), terminal.name());
    }

    public Optional<Class<? extends PcscCard>> detectCardType(SpnxCard card) {
        try {
            Tracer.trace("trying to detect low frequency card type.");
            ResponseAPDU response = card.transmit(getVendorAPDU(SIGUR_CMD_GET_CARD_TYPE));
            // Only the exact status 9000 counts; anything else goes to the catch below and yields
            // empty.
            if (response.getSW() != 0x9000)
                throw new SpnxCardException("Exception in response status: " + response.getSW());
            if (response.getNr() < 2)
                throw new SpnxCardException("Too short data response: " + response.getNr());
            int type = (response.getData()[1] & 0xff) | ((response.getData()[0] << 8) & 0xff);
            Tracer.trace("got type = " + type + " (" + PICCType.getType(type) + ").");
            return PICCType.getCardClassFromType(type);
        } catch (SpnxCardException ex) {
            Tracer.trace("Failed to detect card type: " + ex.getMessage(), ex);
            return Optional.empty();
        }
    }

    /**
     * For command 0x01 this encodes FF 70 1A 00 01 01: class FF, instruction 70, parameters 1A and
     * 00, one data byte and no expected length.
     */
    private static CommandAPDU getVendorAPDU(byte command) {
        return new CommandAPDU(0xFF, 0x70, 0x1A, 0x00, new byte[] { (byte) (command & 0xff) });
    }
}
