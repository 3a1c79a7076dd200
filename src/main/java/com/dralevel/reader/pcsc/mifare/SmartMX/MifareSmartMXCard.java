/*
 * Treats a SmartMX card that answers with a Classic-compatible SAK as a MIFARE Classic card.
 * testSmartMxCard checks the license first. It then builds the card inside
 * runInTransparentSession, choosing a Classic 1K or 4K type from the SAK returned by
 * switchToIso14443a3. Once past the license check, the card is reset and reconnected whether or
 * not the test succeeded. Key reads are wrapped in runInIso14443a3, and every authentication after
 * the first reactivates the card beforehand.
 */
package com.dralevel.reader.pcsc.mifare.SmartMX;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.LicenseManager;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReader;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;

public class MifareSmartMXCard extends MifareClassicCard
{

    /**
     * Set by the first authenticate call and never cleared in this class, so every later
     * authentication starts with reactivateIso1444a3.
     */
    private boolean needReactivate = false;

    public MifareSmartMXCard( final PcscCardReader reader,
            final SpnxCardTerminal rawTerminal,
            final SpnxCard card,
            final MifareClassicCardType type,
            final ReaderParams readerParams )
    {
        super( reader, rawTerminal, card, type, readerParams );
    }

    @Override
    // Reads the key data with the card switched to ISO 14443-3 mode.
    protected byte[] getKeyDataFromMemory() throws PcscException
    {
        Tracer.trace( "called." );
        return runInIso14443a3( () -> super.getKeyDataFromMemory() );
    }

    public static PcscCard testSmartMxCard(
            final LicenseManager licenseManager,
            final PcscCardReader reader,
            final SpnxCardTerminal terminal,
            final SpnxCard card,
            final ReaderParams readerParams ) throws SpnxCardException, InterruptedException
    {
        PcscCard result = null;

        // A license value of zero or less disables SmartMX support; returning here, before the
        // try, also skips the reconnect in finally.
        if( licenseManager.getParamInt( "Cards.SmartMX" ) <= 0 )
        {
            Tracer.trace( "SmartMX cards is not supported by the server licence." );
            return null;
        }

        try
        {
            result = runInTransparentSession( card, c ->
            {
                byte sak = switchToIso14443a3( c );
                MifareClassicCardType type;
                // Only SAK 0x28 (Classic 1K) and 0x38 (Classic 4K) are accepted; any other value
                // throws, and the catch below turns that into a null result.
                switch( sak )
                {
                    case 0x28:
                        type = MifareClassicCardType.CLASSIC_1K;
                        break;
                    case 0x38:
                        type = MifareClassicCardType.CLASSIC_4K;
                        break;
                    default:
                        throw new PcscException( "Unsupported SAK:" + sak );
                }
                return new MifareSmartMXCard( reader, terminal, c, type, readerParams );
            } );
        } catch( PcscException ex )
        {
            Tracer.trace( "Smart.MX card test failed.", ex );
            result = null;
        } finally
        {
            // Runs after both success and a caught PcscException, so the card is always left reset
            // and reconnected exclusively, with a timeout value of 5000.
            card.reconnect(
                    SpnxCard.SpnxCardDisposition.RESET_CARD,
                    SpnxCardTerminal.SpnxCardSharing.EXCLUSIVE,
                    5000 );
        }

        return result;
    }

    @Override
    protected boolean authenticate( final int block, final byte[] key, final int keyType )
            throws PcscException
    {
        // needReactivate is set even when authentication fails, so a failed first attempt still
        // makes the next call reactivate the card.
        if( needReactivate )
        {
            Tracer.trace( "Trying to reactivate the card before " );
            reactivateIso1444a3( card );
        }
        boolean authResult = super.authenticate( block, key, keyType );
        needReactivate = true;
        return authResult;
    }

}
