/*
 * Singleton that receives card reads from the desktop reader manager and forwards them to
 * registered operation panels. It subscribes once, when first created. Reads arriving through
 * onCardRead are moved onto the Swing event thread and then offered to the panels in registration
 * order until one reports that it handled the card.
 */
package com.zennenia.tc.monitoringV3;

import com.zennenia.tc.monitoring.templateblocks.OprPanel;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.ReaderSubscriber;

import java.util.Vector;

import javax.swing.SwingUtilities;

public class CardReadMng implements ReaderSubscriber
{
	private static CardReadMng instance;
	private Vector<OprPanel> m_xOprPanels;

	private CardReadMng()
	{
		DesktopReadersManager.get().addSubscriber(this);
		m_xOprPanels = new Vector<OprPanel>();
	}

	public static CardReadMng get()
	{
		// The first call creates the instance, and its constructor registers it as a reader
		// subscriber.
		if(instance==null)
			instance = new CardReadMng();

		return instance;
	}

	public void addOprPanel(OprPanel oprPanel)
	{
		// Panels equal to one already registered are skipped, so each panel is offered a read only
		// once.
		for(OprPanel oprPanels:m_xOprPanels)
		{
			if(oprPanel.equals(oprPanels))
				return;
		}
		m_xOprPanels.add(oprPanel);
	}
	
	public void remOprPanel(OprPanel oprPanel)
	{
		m_xOprPanels.remove(oprPanel);
	}
	
	public void onCardRead(String sKey, String sUid)
	{
		class CardReadHandler implements Runnable
		{
			private String key;
			private String uid;
			public CardReadHandler(String key, String uid)
			{
				this.key = key;
				this.uid = uid;
			}

            @Override
            public void run() {
                desktopReaderProcessKey(key, uid);
            }
		}
		
		// Handling is deferred to the event thread, so the panels are only touched there.
		SwingUtilities.invokeLater(new CardReadHandler(sKey, sUid));
	}
	
    @Override
    public void desktopReaderProcessKey(String sKey, String sUid) {
        for (OprPanel oprPanel: m_xOprPanels) {
            // The first panel that accepts the key ends the loop, and the uid is not used.
            if (oprPanel.processedCard(sKey))
                return;
        }
    }

    @Override
    public boolean desktopReaderExpectsBiometrics() {
        return false;
    }
}
