/*
 * Collects one fingerprint template on a worker thread while a dialog shows the enrollment state,
 * then returns that template from execute. execute builds the dialog, starts a thread that runs
 * this object's run, and shows the dialog. run picks an enrollment path by reader model and writes
 * state text and color into two labels. When it finishes, it hides the dialog. Hiding the dialog,
 * whether from the worker or from Cancel, triggers the component listener, which stops enrollment,
 * waits for the thread and disposes the dialog. execute then reads whatever template the worker
 * left in m_xTemplate.
 */
package com.zennenia.tc.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.biometrics.FingerprintReaderTemplateListener;
import com.zennenia.tc.tools.FingerprintEnroller;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class BiometricsEnrollDialog extends TCDialog implements Runnable
{

	/**
	 * This is the worker that runs run(). It is null until init, and enrollingFinishing joins on
	 * it.
	 */
	private         Thread    m_xThread = null;
	private FingerprintEnroller.BioReaderModel         m_eModel = null;
	/**
	 * The result returned by execute. It is written by the worker, or by the BioSmart listener in
	 * the BIOSMART_USB case, and stays null when no template was obtained.
	 */
	private byte[]		m_xTemplate = null;
	private JLabel	  m_xContent;
	private JLabel	  m_xContent2;
	/**
	 * Used only by the BIOSMART_ETHERNET_BS4 path.
	 */
	private String	  m_sIP = "";
	FingerprintEnroller m_xFingerprintEnroller = null;
	/**
	 * This flag is volatile so that the worker's polling loop sees a cancel set from the event
	 * thread or from the reader listener.
	 */
	volatile boolean m_isCancelled = false;
	FingerprintReaderTemplateListener m_xFingerprintReaderTemplateListener = null;
 
	private BiometricsEnrollDialog(JFrame owner, String title, FingerprintEnroller.BioReaderModel eModel)
	{
		super(owner, title);
		setSize(300, 125);
		setLayout(null);
		center();
		
		m_eModel = eModel;
		if (m_eModel == FingerprintEnroller.BioReaderModel.BIOSMART_USB)
		{
		  // Only the BIOSMART_USB model gets a listener. A null template from the reader counts as
		  // a cancel and ends the polling loop in run.
		  m_xFingerprintReaderTemplateListener = new FingerprintReaderTemplateListener()
		  {
        public void onFingerprintReaderTemplate(byte[] xData)
        {          
          if (xData == null)
          {
            m_isCancelled = true;
          }
          m_xTemplate = xData;
        }
		  };
		}

		m_xContent = new JLabel();
		m_xContent.setBounds(10, 5, 250, 20);
		add(m_xContent);
		
		m_xContent2 = new JLabel();
		m_xContent2.setBounds(10, 25, 250, 20);
		add(m_xContent2);
	
		JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
		xCancelButton.setBounds(200, 50, 80, 30);
		add(xCancelButton);
		xCancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Cancel only hides the window; the componentHidden handler does the cleanup and
				// the dispose.
				setVisible(false);
			}
		});
		
		addComponentListener(new ComponentAdapter()
		{
			public void componentHidden(ComponentEvent e)
			{
				// Both the hide path and the close path run the same cleanup before disposing.
				enrollingFinishing();
				dispose();
			}
			public void componentShown(ComponentEvent e)
			{
			}
		});
		
		addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent e)
			{
				enrollingFinishing();
				dispose();
			}
		});		
	}
	
	/**
	 * Stops whichever enrollment is active and then blocks until the worker thread has returned.
	 */
	private void enrollingFinishing()
	{
	  if (m_eModel == FingerprintEnroller.BioReaderModel.BIOSMART_USB)
    {
      // Setting the flag ends the BIOSMART_USB polling loop, which lets the join below complete.
      m_isCancelled = true;
      DesktopReadersManager.get().getBioSmartReader().removeFingerprintReaderTemplateListener(m_xFingerprintReaderTemplateListener);
    }
	  
	  if (m_xFingerprintEnroller != null)
	  {
	    m_xFingerprintEnroller.setStopped();
	  }
	  
	  if (m_xThread != null)
    {
      try
      {
        // When this runs from the listeners, it blocks the event thread until run() returns.
        m_xThread.join();
      } catch(InterruptedException xIE)
      {
        Common.logException(xIE);
      }
    }
	}
	
	private void init()
	{
		m_xThread = new Thread(this);
		if (m_xThread != null)
		{
			m_xThread.start();
		}
	}
	
	public static byte[] execute(JFrame owner, String title, FingerprintEnroller.BioReaderModel eModel)
	{
	  BiometricsEnrollDialog dlg = new BiometricsEnrollDialog(owner, title, eModel);
		dlg.init();
    dlg.setVisible(true);
    
    // The value is null if enrollment failed or was cancelled before a template arrived.
    return dlg.m_xTemplate;
	}
	
  public static byte[] execute(JFrame owner, String title, FingerprintEnroller.BioReaderModel eModel, String sIP)
  {
    BiometricsEnrollDialog dlg = new BiometricsEnrollDialog(owner, title, eModel);
    // The IP is set before init, so the worker sees it when it builds the Ethernet enroller.
    dlg.m_sIP = sIP;
    dlg.init();
    dlg.setVisible(true);
    
    return dlg.m_xTemplate;
  }
	  
	// Enrolling thread
	@Override
	public void run() 
	{
	  // Every state change copies the state's text, its second line and its color into the two
	  // labels.
	  FingerprintEnroller.EnrollingStateListener xEnrollingStateListener = new FingerprintEnroller.EnrollingStateListener()
    {
      public void onEnrollingStateChanged(FingerprintEnroller.EnrollingState eState)
      {
        m_xContent.setText(eState.toString());
        m_xContent.setForeground(eState.m_xEnrollingStateColor);
        m_xContent2.setText(eState.getSecondLine());
        m_xContent2.setForeground(eState.m_xEnrollingStateColor);
      }
    };
    
    switch (m_eModel)
		{
      case ZK_USB:
        // The enroller blocks in enrollFingerprintTemplate. After a 500 ms pause the template is
        // fetched. On success there is a further one-second wait before the dialog hides.
        m_xFingerprintEnroller = new FingerprintEnroller(m_eModel, false);
        m_xFingerprintEnroller.addEnrollingStateListener(xEnrollingStateListener);        
        m_xFingerprintEnroller.enrollFingerprintTemplate();
        Common.sleep(500);
        m_xTemplate = m_xFingerprintEnroller.getTemplate();
        if(m_xTemplate != null)
        {            
          Common.sleep(1000);
        }        
        break;
      case BIOSMART_USB:    
        FingerprintEnroller.EnrollingState eEnrollingState = FingerprintEnroller.EnrollingState.BRING_FINGER;
        // The color is a field on the enum constant itself, so this assignment affects every later
        // use of that constant.
        eEnrollingState.m_xEnrollingStateColor = Color.BLACK;        
        xEnrollingStateListener.onEnrollingStateChanged(eEnrollingState);
        DesktopReadersManager.get().getBioSmartReader().addTemplateListener(m_xFingerprintReaderTemplateListener);
        // The loop checks every 100 ms. For example, a template that arrives after 350 ms is seen
        // on the fourth check.
        while((m_xTemplate == null) && (!m_isCancelled))
        {
          Common.sleep(100);
        } 
        // A template is reported as ENROLLED only if no cancel occurred. Otherwise
        // BS_USB_NOT_CONNECTED is shown in red.
        if ((m_xTemplate != null) && (!m_isCancelled))
        {
        	eEnrollingState = FingerprintEnroller.EnrollingState.ENROLLED;
    		eEnrollingState.m_xEnrollingStateColor = Color.BLACK;		  
        }
        else
        {
        	eEnrollingState = FingerprintEnroller.EnrollingState.BS_USB_NOT_CONNECTED;
       		eEnrollingState.m_xEnrollingStateColor = Color.RED;
        }        
        xEnrollingStateListener.onEnrollingStateChanged(eEnrollingState);
        // The listener is removed here after the result, and again in enrollingFinishing.
        DesktopReadersManager.get().getBioSmartReader().removeFingerprintReaderTemplateListener(m_xFingerprintReaderTemplateListener);
        Common.sleep(1000);
        break;
      case BIOSMART_ETHERNET_BS4:
        // This model is reached over the network at m_sIP. Unlike ZK_USB, it has no extra pause
        // after success.
        m_xFingerprintEnroller = new FingerprintEnroller(m_eModel, m_sIP);
        m_xFingerprintEnroller.addEnrollingStateListener(xEnrollingStateListener);        
        m_xFingerprintEnroller.enrollFingerprintTemplate();
        Common.sleep(500);
        m_xTemplate = m_xFingerprintEnroller.getTemplate();
        break;
      default:
        break;				
		}
		// Hiding the dialog sets off the componentHidden cleanup and dispose, and lets execute
		// return the template.
		setVisible(false);
	}	
}
