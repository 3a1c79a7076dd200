/*
 * Captures templates from a ProSoftPvImpl SDK and passes templates, device states and images to
 * three listener lists. The run loop creates the SDK once a template listener is registered, reads
 * a template on each pass, and closes or recreates the SDK after errors. Two helper threads,
 * started alongside it, poll state and image only while the SDK exists and their own listeners are
 * registered. finish() cancels any pending template request, sets the shared termination flag and
 * then joins all three threads, in that order.
 */
package com.zennenia.tc.reader.biometrics;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.biosmart.ProSoftPvImpl;
import com.zennenia.tc.platform.biosmart.PsSdkException;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.server.Server;
import com.dralevel.reader.Reader;

import java.util.Vector;

public class BioSmartPVReader extends Reader
{
    /**
     * Only the run loop writes this field. The helper threads, cancelTemplate and matchTemplates
     * copy it into a local first, so a concurrent reset to null cannot come between their null
     * check and the call.
     */
    private ProSoftPvImpl sdk = null;

    private Thread dynStateThread = null;
    private Thread dynImageThread = null;
    private boolean isTerminated = false;

    /**
     * This thread never creates the SDK, so states only flow while template listeners keep it
     * open.
     */
    private class DynamicState implements Runnable
    {
        @Override public void run()
        {
            while (!isTerminated)
            {
                ProSoftPvImpl x = sdk;
                if (!biometricsStateListeners.isEmpty() && x != null)
                {
                    long state = x.getState();
                    notifyStateListeners(state);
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
                ProSoftPvImpl x = sdk;
                if (!biometricsImageListeners.isEmpty() && x != null)
                {
                    // Listeners get whatever getImage returns, with no null check.
                    byte[] xImage = x.getImage();
                    notifyImageListeners(xImage);
                }
                Common.sleep(100);
            }
        }
    }

    @Override
    public void start()
    {
        // The reader thread starts before the two pollers, and all three end on the same
        // isTerminated flag.
        setName(getClass().getName() + " thread");
        super.start();
        dynStateThread = new Thread(new DynamicState());
        dynStateThread.setName(DynamicState.class.getName() + " thread");
        dynStateThread.start();

        dynImageThread = new Thread(new DynamicImage());
        dynImageThread.setName(DynamicImage.class.getName() + " thread");
        dynImageThread.start();
    }

    @Override
    public void run()
    {
        while (!isTerminated)
        {
            // try to create ProSoft instance
            if ((!fingerprintReaderTemplateListeners.isEmpty()) && (sdk == null))
            {
                try
                {
                    // A failed creation is reported to listeners as a null template and is retried
                    // on the next pass, after an extra pause.
                    sdk = new ProSoftPvImpl();
                }
                catch (Exception e)
                {
                    notifyFingerprintReaderListenerOnTemplate(null);
                    Common.sleep(500);
                }
            }

            // try to get template, if listeners exists
            if ((!fingerprintReaderTemplateListeners.isEmpty()) && (sdk != null))
            {
                try
                {
                    byte[] xTemplate = sdk.getTemplate();
                    notifyFingerprintReaderListenerOnTemplate(xTemplate);
                }
                catch (PsSdkException xPsE)
                {
                    // Code 11 is dropped without any notification. Code 5 discards the SDK so that
                    // the next pass builds a new one. Any other code reports a null template but
                    // keeps the SDK.
                    if (xPsE.code != 11)
                    {
                        if (xPsE.code == 5) // reinitialize sdk
                        {
                            if (sdk != null)
                            {
                                try { sdk.close(); } catch (Exception ignored) {}
                            }
                            sdk = null;
                            notifyFingerprintReaderListenerOnTemplate(null);
                        }
                        else
                        {
                            notifyFingerprintReaderListenerOnTemplate(null);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any other exception closes and drops the SDK without notifying listeners.
                    if (sdk != null)
                    {
                        try { sdk.close(); } catch (Exception ignored) {}
                    }
                    sdk = null;
                }
            }

            Common.sleep(500);
        }

        // destroy ProSoft instance
        if (sdk != null)
        {
            // Reached once the flag ends the loop, so the SDK is released on the same thread that
            // used it.
            try { sdk.close(); } catch (Exception ignored) {}
            sdk = null;
        }
    }

    @Override public void finish() throws InterruptedException
    {
        // Listeners are cleared and the SDK is asked to cancel its template request before the
        // flag is set. join() then waits for the run loop and afterwards for the two pollers.
        if (!fingerprintReaderTemplateListeners.isEmpty())
        {
            fingerprintReaderTemplateListeners.clear();
            cancelTemplate();
        }

        isTerminated = true;
        join();

        if (dynStateThread != null) { dynStateThread.join(); }
        if (dynImageThread != null) { dynImageThread.join(); }
    }

    public boolean connected()
    {
        if (Server.get().isConnected())
        {
            // Enabled only with a connected server and MifareDbParams returning 1 for PV ENABLED,
            // with 0 as the default.
            int cfg = MifareDbParams.getInt("PV", "ENABLED", 0, "BS_");
            return cfg == 1;
        }
        else
        {
            return false;
        }
    }

    private Vector<FingerprintReaderTemplateListener> fingerprintReaderTemplateListeners = new Vector<FingerprintReaderTemplateListener>();
    private Vector<BiometricsStateListener> biometricsStateListeners = new Vector<BiometricsStateListener>();
    private Vector<BiometricsImageListener> biometricsImageListeners = new Vector<BiometricsImageListener>();

    public void addTemplateListener(FingerprintReaderTemplateListener l)
    {
        fingerprintReaderTemplateListeners.add(l);
    }

    public void removeFingerprintReaderTemplateListener(FingerprintReaderTemplateListener l)
    {
        fingerprintReaderTemplateListeners.remove(l);
        // Only the pending template request is cancelled. The SDK stays open, because the run loop
        // closes it only after an error or at termination.
        if (fingerprintReaderTemplateListeners.isEmpty())
        {
            cancelTemplate();
        }
    }

    private void notifyFingerprintReaderListenerOnTemplate(byte[] template)
    {
        // Iterating over a copy lets a callback change the listener list.
        for (FingerprintReaderTemplateListener l : fingerprintReaderTemplateListeners.toArray(new FingerprintReaderTemplateListener[0]))
        {
            l.onFingerprintReaderTemplate(template);
        }
    }

    public void addStateListener(BiometricsStateListener l)
    {
        // The state and image lists are guarded by the reader's lock. The notify methods hold that
        // lock through every callback, so add and remove wait until a running notification round
        // has finished.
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

    protected void notifyImageListeners(byte[] imageData)
    {
        synchronized (this)
        {
            for (BiometricsImageListener l : biometricsImageListeners)
            {
                l.onBiometricsImage(imageData);
            }
        }
    }

    private void cancelTemplate()
    {
        try
        {
            ProSoftPvImpl x = sdk;
            if (x != null)
            {
                x.cancelTemplate();
            }
        }
        catch (Exception xE)
        {
            // Failures are logged rather than thrown, so finish() and listener removal carry on.
            Common.logException(xE);
        }
    }

    public boolean matchTemplates(byte[] template1, byte[] template2)
    {
        ProSoftPvImpl x = sdk;
        if ((x != null))
        {
            // Returns false while no SDK exists. Otherwise the SDK decides, and null arguments are
            // passed through unchecked.
            return x.matchTemplates(template1, template2);
        }
        else
        {
            return false;
        }
    }
}
