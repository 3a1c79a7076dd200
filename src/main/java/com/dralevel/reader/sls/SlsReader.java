/*
 * Polls an SLS card reader on its own thread and turns each card it reads into a key for the card
 * listeners. On each pass it checks three things: the feature is switched on in configuration, a
 * reader name is set, and SLSTools lists that name. If any check fails, it marks itself
 * disconnected and retries after 500 ms. Once the reader is present, it waits for any card to be
 * taken off, reports itself connected, waits for a card and converts the id returned by
 * getSphinxAcsId into a key. bConnected changes only inside run(), and each change sends one state
 * notification.
 */
package com.dralevel.reader.sls;

import com.dralevel.reader.Configuration;
import com.dralevel.reader.Reader;

import java.util.Arrays;

import team.sls.project.SLSTools;

public class SlsReader extends Reader {

    private boolean bConnected = false;    


    /**
     * Waits in short polls so that an interrupt is noticed between them. The InterruptedException
     * it throws ends the loop in run().
     */
    private static void waitCardRemoveSafe(String readerName) throws InterruptedException {
        while( !SLSTools.waitCardRemove(readerName, 1) ) {
            if( Thread.currentThread().isInterrupted() )
                throw new InterruptedException("Interrupted while waiting for card remove");
        }
    }
    
    private static void waitCardPresentSafe(String readerName) throws InterruptedException {
        while( !SLSTools.waitCardPresent(readerName, 1) ) {
            if( Thread.currentThread().isInterrupted() )
                throw new InterruptedException("Interrupted while waiting for card present");
        }
    }

    @Override
    public void run() {
        try {
            while( !Thread.currentThread().isInterrupted() ) {

                if( Configuration.get().getValueInt("Misc.Sls.Activated") != 1 ) {
                    if (bConnected) {
                        bConnected = false;
                        notifyCardReaderStateListener();
                    }
                    sleep(500);
                    continue;
                }

                // Название считывателя
                readerName = Configuration.get().getValue("Misc.Sls.ReaderName");
                if( readerName.isEmpty() ) {
                    if (bConnected) {
                        bConnected = false;
                        notifyCardReaderStateListener();
                    }
                    sleep(500);
                    continue;
                }

                // Существует ли считыватель в системе
                boolean readerFound = Arrays.asList(SLSTools.enumReaders()).contains(readerName);
                if( !readerFound ) {
                    if (bConnected) {
                        bConnected = false;
                        notifyCardReaderStateListener();
                    }
                    sleep(500);
                    continue;
                }

                // Waiting for removal first means a card that stays on the reader is not reported
                // twice. Only a fresh placement after removal yields a new key.
                waitCardRemoveSafe(readerName);

                if( !bConnected ) {
                    bConnected = true;
                    notifyCardReaderStateListener();
                }

                waitCardPresentSafe(readerName);

                String hex = SLSTools.getSphinxAcsId(readerName);
                // When no id is read, the pass starts over, and that includes waiting again for
                // the card to be removed.
                if( hex == null )
                    continue;

                // An 8-character id gets prefix "20" and six trailing zeros, so "1A2B3C4D" becomes
                // "201A2B3C4D000000". A 14-character id gets prefix "38". Ids of any other length
                // are dropped without notice.
                if( hex.length() == 8 )
                    notifyCardReaderListener("20" + hex + "000000", null);
                else if( hex.length() == 14 )
                    notifyCardReaderListener("38" + hex, null);

            }
        } catch( InterruptedException e ) {
        }
        
        // Reached after an interrupt, so listeners learn that the reader went away when the thread
        // stops.
        if (bConnected) {
            bConnected = false;
            notifyCardReaderStateListener();
        }
    }
    
    private String readerName = "";

    public SlsReader() {
        setName("SlsReader thread");
    }

    @Override
    public boolean connected() {
        return bConnected;
    }

    @Override
    public void finish() throws InterruptedException {
        // The interrupt either wakes sleep or is seen by the wait loops. join then blocks until
        // run() has sent its final state notification.
        this.interrupt();
        join();
    }

    @Override
    public String toString() {
        return "SLS Reader " + readerName;
    }
}
