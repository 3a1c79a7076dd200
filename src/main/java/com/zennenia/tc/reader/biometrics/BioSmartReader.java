/*
 * Captures fingerprint templates from a ProSoftImpl SDK and serves two kinds of consumers.
 * Template listeners get each raw template, while card listeners get a card key that the server
 * returns for that template. The run loop keeps the SDK alive while either list is non-empty,
 * recreates it after errors, and sends one identify request per template when card listeners
 * exist. The reply listener turns the server's bytes into a card string or an unknown-card call.
 * Two helper threads poll state and image under the reader's lock, which also guards every
 * creation and close of the SDK.
 */
package com.zennenia.tc.reader.biometrics;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.biosmart.ProSoftImpl;
import com.zennenia.tc.platform.biosmart.PsSdkException;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import com.dralevel.reader.Reader;

import java.util.Vector;

public class BioSmartReader extends Reader
{
    /**
     * Created, closed and replaced only inside synchronized(this). DynamicState, DynamicImage and
     * cancelTemplate take the same lock before touching it.
     */
    private ProSoftImpl sdk = null;

    private Thread dynStateThread;
    private Thread dynImgThread;
    private boolean isTerminated = false;

    private class DynamicState implements Runnable
    {
        @Override public void run()
        {
            while (!isTerminated)
            {
                // The SDK read and the callbacks run under the lock, so state listeners cannot be
                // added or removed mid-round and the SDK cannot be closed in between.
                synchronized (BioSmartReader.this)
                {
                    if (!biometricsStateListeners.isEmpty() && sdk != null)
                    {
                        long state = sdk.getState();
                        notifyStateListeners(state);
                    }
                }
                Common.sleep(100);
            }
        }
    }

    private class DynamicImage implements Runnable
    {
        @Override public void run()
        {
            while (!isTerminated)
            {
                // Because the thread sleeps before checking the flag, a finish() during the pause
                // stops it without one more image read.
                Common.sleep(100);

                if (isTerminated)
                {
                    break;
                }

                // This lock is the reader, so it excludes the code that closes or replaces the
                // SDK.
                synchronized (BioSmartReader.this)
                {
                    if (!biometricsImageListeners.isEmpty() && sdk != null)
                    {
                        byte[] xImage = sdk.getImage();
                        notifyImageListeners(xImage);
                    }
                }
            }
        }
    }

    @Override
    public void start()
    {
        setName(getClass().getName() + " thread");
        // The reader thread is started before the two pollers, and all three share isTerminated.
        super.start();
        dynStateThread = new Thread(new DynamicState());
        dynStateThread.setName(DynamicState.class.getName() + " thread");
        dynStateThread.start();

        dynImgThread = new Thread(new DynamicImage());
        dynImgThread.setName(DynamicImage.class.getName() + " thread");
        dynImgThread.start();
    }

    @Override
    public void run()
    {
        while (!isTerminated)
        {
            // Card listeners also need the SDK, because their card keys come from the templates
            // read here.
            if ((!fingerprintReaderTemplateListeners.isEmpty() || !fingerprintReaderCardListeners.isEmpty()) && sdk == null)
            {
                try
                {
                    synchronized (this)
                    {
                        sdk = new ProSoftImpl();
                    }
                }
                catch (Exception e)
                {
                    notifyFingerprintReaderListenerOnTemplate(null); // listeners receive null upon fail
                    Common.sleep(500);
                }
            }

            if ((!fingerprintReaderTemplateListeners.isEmpty() || !fingerprintReaderCardListeners.isEmpty()) && sdk != null)
            {
                try
                {
                    byte[] xTemplate = sdk.getTemplate();

                    notifyFingerprintReaderListenerOnTemplate(xTemplate);

                    // Template listeners are told first. The server lookup follows only if card
                    // listeners exist, and its answer arrives later through serverReplyListener.
                    if (!fingerprintReaderCardListeners.isEmpty())
                    {
                        sendBSTemplateIdentifyRequestToServer(xTemplate); // ask server for codekey
                    }
                }
                catch (PsSdkException xPsE)
                {
                    // Only code 5 is handled. Any other code leaves the SDK in place and notifies
                    // nobody.
                    if ((xPsE.code == 5)) // reinitialize sdk
                    {
                        synchronized (this)
                        {
                            if (sdk != null)
                            {
                                try { sdk.close(); } catch (Exception ignored) {}
                            }
                            sdk = null;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any other exception also discards the SDK, so the next pass creates a fresh
                    // one.
                    synchronized (this)
                    {
                        if (sdk != null)
                        {
                            try { sdk.close(); } catch (Exception ignored) {}
                        }
                        sdk = null;
                    }
                }
            }

            Common.sleep(500);
        }

        // The final close takes the lock, so no poller is inside an SDK call when the SDK is
        // released.
        synchronized (this)
        {
            if (sdk != null)
            {
                try { sdk.close(); } catch (Exception ignored) {}
            }
            sdk = null;
        }
    }

    @Override public void finish() throws InterruptedException
    {
        // Both lists are emptied and the template request is cancelled before the flag is set.
        // join() then waits for the run loop and afterwards for the two pollers.
        if (!fingerprintReaderTemplateListeners.isEmpty() || !fingerprintReaderCardListeners.isEmpty())
        {
            fingerprintReaderTemplateListeners.clear();
            fingerprintReaderCardListeners.clear();

            cancelTemplate();
        }

        isTerminated = true;
        join();

        if (dynStateThread != null) { dynStateThread.join(); }
        if (dynImgThread != null) { dynImgThread.join(); }
    }

    public boolean connected()
    {
        if (Server.get().isConnected())
        {
            // Enabled only with a connected server and MifareDbParams returning 1 for FP ENABLED,
            // with 0 as the default.
            int cfg = MifareDbParams.getInt("FP", "ENABLED", 0, "BS_");
            return cfg == 1;
        }
        else
        {
            return false;
        }
    }

    /* PROGRAM */

    private void sendBSTemplateIdentifyRequestToServer(byte[] pBioSmartTemplate)
    {
        try
        {
            Message xMessage = new Message();
            // The request carries the raw template; the reply is expected within 10000 ms.
            xMessage.putRequestHeader(ServerProtocol.GATE_BS_TEMPLATE_IDENTIFY_REQUEST);
            xMessage.putBin(pBioSmartTemplate);

            Server.get().sendRequest(xMessage, 10000, serverReplyListener);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            // A failure while building the request is only logged, so no card callback follows for
            // that template.
            Common.logException(xEOBE);
        }
    }

    /**
     * Holds only the bytes of the latest reply, and each reply overwrites it.
     */
    private byte[] codekey = null;
    private ServerReplyListener serverReplyListener = new ServerReplyListener()
    {
        @Override public void onReplyReceived(Message xMessage)
        {
            try
            {
                codekey = xMessage.extractBin(3);

                // A reply of any length other than three bytes, or three zero bytes, is reported
                // as an unknown card.
                if ((codekey.length != 3) || ((codekey[0] == 0) && (codekey[1] == 0) && (codekey[2] == 0)))
                {
                    notifyFingerprintReaderListenerOnUnknownCard();
                }
                else
                {
                    // The three bytes become hex digits between a fixed "18" and eight zeros. For
                    // example, bytes 0x0A, 0x1B and 0x2C give "180A1B2C00000000".
                    String sCodekey = String.format("18%02X%02X%02X00000000", codekey[0], codekey[1], codekey[2]);
                    notifyFingerprintReaderListenerOnCard(sCodekey);
                }
            }
            catch (Message.EndOfBufferException xEOBE)
            {
                Common.logException(xEOBE);
            }
        }

        // A timed-out request produces no callback, so card listeners hear nothing for that
        // template.
        @Override public void onReplyTimedout()
        {
        }
    };

    /* TEMPLATE */

    private Vector<FingerprintReaderTemplateListener> fingerprintReaderTemplateListeners = new Vector<FingerprintReaderTemplateListener>();

    public void addTemplateListener(FingerprintReaderTemplateListener l)
    {
        fingerprintReaderTemplateListeners.add(l);
    }

    public void removeFingerprintReaderTemplateListener(FingerprintReaderTemplateListener l)
    {
        fingerprintReaderTemplateListeners.remove(l);
        // The template request is cancelled only once both template and card listeners are gone,
        // since either kind keeps the loop reading.
        if (fingerprintReaderTemplateListeners.isEmpty() && fingerprintReaderCardListeners.isEmpty())
        {
            cancelTemplate();
        }
    }

    protected void notifyFingerprintReaderListenerOnTemplate(byte[] template)
    {
        // Iterating over a copy lets a callback change the listener list.
        for (FingerprintReaderTemplateListener l : new Vector<FingerprintReaderTemplateListener>(fingerprintReaderTemplateListeners))
        {
            l.onFingerprintReaderTemplate(template);
        }
    }

    /* STATES AND IMAGES */

    private Vector<BiometricsStateListener> biometricsStateListeners = new Vector<BiometricsStateListener>();
    private Vector<BiometricsImageListener> biometricsImageListeners = new Vector<BiometricsImageListener>();

    public void addStateListener(BiometricsStateListener l)
    {
        synchronized (this)
        {
            biometricsStateListeners.add(l);
        }
    }

    public void removeStateListener(BiometricsStateListener l)
    {
        synchronized (this)
        {
            biometricsStateListeners.remove(l);
        }
    }

    protected void notifyStateListeners(long state)
    {
        // DynamicState already holds this lock when it calls here. Java monitors are reentrant, so
        // this does not block.
        synchronized (this)
        {
            for (BiometricsStateListener l : biometricsStateListeners)
            {
                l.onBiometricsState(state);
            }
        }
    }

    public void addImageListener(BiometricsImageListener l)
    {
        synchronized (this)
        {
            biometricsImageListeners.add(l);
        }
    }

    public void removeImageListener(BiometricsImageListener l)
    {
        synchronized (this)
        {
            biometricsImageListeners.remove(l);
        }
    }

    protected void notifyImageListeners(byte[] image)
    {
        synchronized (this)
        {
            for (BiometricsImageListener l : biometricsImageListeners)
            {
                l.onBiometricsImage(image);
            }
        }
    }

    /* CARD */

    private Vector<FingerprintReaderCardListener> fingerprintReaderCardListeners = new Vector<FingerprintReaderCardListener>();

    public void addFingerprintReaderCardListener(FingerprintReaderCardListener l)
    {
        fingerprintReaderCardListeners.add(l);
    }

    public void removeFingerprintReaderCardListener(FingerprintReaderCardListener l)
    {
        fingerprintReaderCardListeners.remove(l);
        if (fingerprintReaderTemplateListeners.isEmpty() && fingerprintReaderCardListeners.isEmpty())
        {
            cancelTemplate();
        }
    }

    protected void notifyFingerprintReaderListenerOnCard(String sKey)
    {
        // Iterating over a copy lets a callback change the card listener list.
        for (FingerprintReaderCardListener l : new Vector<FingerprintReaderCardListener>(fingerprintReaderCardListeners))
        {
            l.onFingerprintReaderCard(sKey);
        }
    }

    protected void notifyFingerprintReaderListenerOnUnknownCard()
    {
        for (FingerprintReaderCardListener l : new Vector<FingerprintReaderCardListener>(fingerprintReaderCardListeners))
        {
            l.onFingerprintReaderUnknownCard();
        }
    }

    /* DEVICE */

    private void cancelTemplate()
    {
        try
        {
            synchronized (this)
            {
                // Holding the lock keeps the run loop from closing or replacing the SDK mid-call.
                if (sdk != null)
                {
                    sdk.cancelTemplate();
                }
            }
        }
        catch (Exception xE)
        {
            Common.logException(xE);
        }
    }
}
