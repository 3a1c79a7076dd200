/*
 * Reads fingerprint features from an AnvizImpl device and passes each one to the registered
 * listeners. The run loop opens the device only while listeners exist, polls it on each pass, and
 * closes it once the listeners are gone or finish() sets the termination flag. match() compares
 * features through that same instance.
 */
package com.zennenia.tc.reader.biometrics;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.anviz.AnvizImpl;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.server.Server;
import com.dralevel.reader.Reader;

import java.util.Vector;

public class AnvizReader extends Reader
{
    /**
     * Checked first on every pass, so the device is closed before the thread exits.
     */
    private boolean isTerminated = false;
    private AnvizImpl anvizImpl = null;

    private final Vector<FingerprintReaderTemplateListener> fingerprintReaderFeatureListeners = new Vector<>();

    @Override public void run()
    {
        while (true)
        {
            if (isTerminated)
            {
                if (anvizImpl != null)
                {
                    anvizImpl.close();
                    anvizImpl = null;
                }

                break;
            }

            if (!fingerprintReaderFeatureListeners.isEmpty())
            {
                if (anvizImpl == null)
                {
                    anvizImpl = new AnvizImpl();
                }

                // A null feature means nothing was read, so listeners only receive real data.
                byte[] feature = anvizImpl.getFeature();
                if (feature != null)
                {
                    notifyListenerOnFeature(feature);
                }
            }
            else if (anvizImpl != null)
            {
                // The last listener has left: the device is closed here, on the reading thread,
                // so it is never closed under a running read.
                anvizImpl.close();
                anvizImpl = null;
            }

            Common.sleep(500);
        }
    }

    /**
     * Returns false while no device is open, which is whenever there are no listeners, or when
     * either feature is null.
     */
    public boolean match(byte[] feature1, byte[] feature2)
    {
        if ((anvizImpl != null) && (feature1 != null) && (feature2 != null))
        {
            return anvizImpl.compareFeatures(feature1, feature2);
        }

        return false;
    }

    @Override public void finish() throws InterruptedException
    {
        // Listeners are cleared and the flag is set before join(), so the loop ends on its next
        // pass and closes the device before leaving.
        fingerprintReaderFeatureListeners.clear();
        isTerminated = true;
        join();
    }

    public boolean connected()
    {
        if (Server.get().isConnected())
        {
            // Enabled only when the server is connected and the ANVIZ ENABLED setting, with 0 as
            // its default, equals 1.
            int cfg = MifareDbParams.getInt("ANVIZ", "ENABLED", 0, "");
            return cfg == 1;
        }
        else
        {
            return false;
        }
    }

    public void addFeatureListener(FingerprintReaderTemplateListener listener)
    {
        fingerprintReaderFeatureListeners.add(listener);
    }

    public void removeFeatureListener(FingerprintReaderTemplateListener l)
    {
        fingerprintReaderFeatureListeners.remove(l);
        // The run loop closes the device once the last listener has left, and reopens it when a
        // listener is added again.
    }

    protected void notifyListenerOnFeature(byte[] feature)
    {
        // Iterating over a copy lets a listener add or remove listeners inside its own callback.
        for (FingerprintReaderTemplateListener l : new Vector<>(fingerprintReaderFeatureListeners))
        {
            l.onFingerprintReaderTemplate(feature);
        }
    }
}
