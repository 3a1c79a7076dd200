/*
 * Delivers card reads from the desktop reader manager to registered operator panels. One lazily
 * created instance subscribes itself when built and holds the panel list. Each read moves onto the
 * Swing event thread and goes to the panels in registration order until one accepts it. Reader
 * errors are ignored and biometrics are not requested.
 */
package com.zennenia.tc.monitoringV3;

import com.zennenia.tc.monitoring.templateblocks.OprPanel;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.ReaderError;
import com.zennenia.tc.reader.ReaderSubscriber;

import java.util.Vector;

import javax.swing.SwingUtilities;

public class CardReadMng implements ReaderSubscriber
{   
    private static CardReadMng instance = null;
	
	private Vector<OprPanel> m_xOprPanels;
	
	private CardReadMng()
    {
    	//Only for desktop
		DesktopReadersManager.get().addSubscriber(this);
		
		m_xOprPanels = new Vector<OprPanel>();
    }
    
    public static CardReadMng get()
    {
          if(instance == null)
          {
                instance = new CardReadMng();
          }
          return instance;        
    }
    
    public void addOprPanel(OprPanel oprPanel)
    {
    	// A panel equal to one already held is not added again, so it sees each card at most once.
    	for(OprPanel oprPanels : m_xOprPanels)
		{
			if (oprPanel.equals(oprPanels))
			{
				return;
			}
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
		    public void run()
		    {
		    	desktopReaderProcessKey(key, uid);
		    }
		}
    	// Queued on the Swing event thread, so panel handling runs there after this call returns.
    	SwingUtilities.invokeLater(new CardReadHandler(sKey, sUid));
    }
    
	@Override
	public void desktopReaderProcessKey(String sKey, String sUid)
	{
		for(OprPanel oprPanel : m_xOprPanels)
		{
			// The first panel returning true consumes the card, and no later panel sees it; if
			// none does, the card is dropped.
			if(oprPanel.onCardRead(sKey))
			{
				return;
			}
		}
	}

	@Override
	public void desktopReaderProcessError(ReaderError error)
	{

	}

	@Override
	public boolean desktopReaderExpectsBiometrics()
	{
		return false;
	}	
}
