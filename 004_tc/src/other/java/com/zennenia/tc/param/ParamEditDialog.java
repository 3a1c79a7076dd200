/*
 * Builds a settings window whose tab strip on the left holds one ParamEditTab per parameter area,
 * and runs a load, edit, validate, save cycle across them. execute() loads current values into
 * each enabled tab and then shows the window. A change reported by any enabled tab sets a shared
 * modified flag, and that flag enables OK. OK validates every enabled tab and, only if all pass,
 * writes back the tabs that report changes before closing. Cancel asks the tabs to discard
 * changes, and the window close button asks for confirmation when something changed.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.misc.molockers.MOLockersEditTab;
import com.zennenia.tc.misc.sapnl.SapnlExtDbSyncEditTab;
import com.zennenia.tc.param.cctv.CCTVParamsPanel;
import com.zennenia.tc.param.email.EmailParamEditTab;
import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncEditTab;
import com.zennenia.tc.param.mifare.MifareEditTab;
import com.zennenia.tc.param.personalparam.PersonalParamEditTab;
import com.zennenia.tc.param.sms.SmsParamEditTab;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ParamEditDialog extends TCDialog 
{
    /**
     * Tab titles sit on the left, and only enabled tabs are added, so pane indices do not match
     * positions in tabs.
     */
    private JTabbedPane topTabbedPane;
    /**
     * Holds every tab constructed, enabled or not; most loops below skip disabled ones with
     * isTabEnabled.
     */
    private Vector<ParamEditTab> tabs = new Vector<ParamEditTab>();
    private JPanel bottomPanel;
    private JButton okButton;
    private JButton cancelButton;
    private boolean m_bModified = false; // признак того что хоть один из параметров был изменен
	/**
	 * One listener instance is shared by all enabled tabs: the first change enables OK, and OK
	 * stays enabled until cfgToPanel resets the flag.
	 */
	ChangeListener m_xChangeListener = new ChangeListener()
	{
		@Override
		public void stateChanged(ChangeEvent e)
		{
			m_bModified = true;
			okButton.setEnabled(m_bModified);
		}
	};

    public ParamEditDialog(JFrame owner)
    {
        super(owner,Common.getStr("ParamEditDialog.Title"));
        initComponents();
    }
    
    private void initComponents()
    {
        // The frame's close button does nothing by itself; the windowClosing listener added at the
        // end routes it to onExit so unsaved edits can be confirmed.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        tabs.add(new DemoModulesParamEditTab());
        tabs.add(new MonParamEditTab());
        tabs.add(new OnecParamEditTab());
        tabs.add(new com.zennenia.tc.param.cctv.CCTVParamsPanel());
        tabs.add(new BadgePrinterEditTab());
        tabs.add(new PaymentSystemEditTab());
        tabs.add(new SmsParamEditTab());
        tabs.add(new EmailParamEditTab());
        tabs.add(new PersonalParamEditTab());
        tabs.add(new RulesPolicyParamEditTab());
        tabs.add(new ActiveDirectoryParamEditTab());
        tabs.add(new ODTypesEditTab());
        tabs.add(new GuestEditTab());
        tabs.add(new ArchiveParamTab());
        tabs.add(new ExtDbSyncEditTab());
        tabs.add(new DnevnikEditTab());
        tabs.add(new RecognitionEditTab());
        tabs.add(new BiometricsEditTab());
        tabs.add(new MiscMesEditTab());
        tabs.add(new MiscMesPermissionsEditTab());
        tabs.add(new MiscNpEditTab());
        tabs.add(new ParkingEditTab());
        tabs.add(new SapnlExtDbSyncEditTab());
        tabs.add(new SaltoShipEditTab());
        tabs.add(new MifareEditTab());
        tabs.add(new AperioEditTab());
        // The lockers tab is created only when the global setting equals 1; otherwise it is absent
        // from tabs, so selectTab cannot find it.
        if(Globals.get().getInt("MISC_MOLOCKERS_ENABLED") == 1)
        	tabs.add(new MOLockersEditTab()); 

        // Size is set before center() so centering uses the final size; the minimum equals it, so
        // the window can grow beyond 950x680 but not shrink below it.
        this.setSize(950,680);
        this.setMinimumSize(this.getSize());
        setResizable(true);
        center();
        
        this.setLayout(new BorderLayout());
        
        topTabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        this.add(topTabbedPane,BorderLayout.CENTER);

        // добавили вкладки в доступном списке
        for(ParamEditTab tab:tabs)
        {
        	if(tab.isTabEnabled())
        		topTabbedPane.addTab(tab.getTabName(),tab);
        }
        
        bottomPanel = new JPanel();
        this.add(bottomPanel,BorderLayout.SOUTH);
        
        bottomPanel.setPreferredSize(new Dimension(1000,40));
        bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        
        okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setPreferredSize(new Dimension(200,30));
        bottomPanel.add(okButton);
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                onOkClick();
            }
        });

        // OK starts disabled; cfgToPanel in execute disables it again after loading.
        okButton.setEnabled(false);
        
        cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.setPreferredSize(new Dimension(200,30));
        bottomPanel.add(cancelButton);
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                onCancelClick();
            }
        });
        
        // подключаем обработчик изменений только к тем вкладкам, которые разрешенны для редактирования
        for(ParamEditTab tab:tabs)
        {
        	// Disabled tabs never get the listener, so they cannot mark the dialog modified.
        	if(tab.isTabEnabled())
        		tab.addChangeListener(m_xChangeListener);
        }
        
        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                onExit();
            }
        });
    }
    
    // возвращает признак того что хоть одна из вкладок разрешена
    public boolean isAnyTabEnabled()
    {
    	for(ParamEditTab tab:tabs)
        {
        	if(tab.isTabEnabled())
        		return true;
        }
    	
    	return false;
    }

    public void execute()
    {
        // Values are loaded before the window is shown.
        cfgToPanel();
        setVisible(true);
    }
    
    // докачивание в панель из буфера параметров
    private void cfgToPanel()
    {
        for(ParamEditTab tab:tabs)
        	if(tab.isTabEnabled())
        		tab.cfgToPanel();
        
        // The flag is reset after loading, so change events that tabs fire while being filled do
        // not leave OK enabled.
        m_bModified = false;
        okButton.setEnabled(m_bModified);
    }
    
    // выкачивание из панели в буфер параметров
    private void panelToCfg()
    {
    	// An enabled tab that reports no modification is not written, so its stored values stay
    	// untouched.
    	for(ParamEditTab tab:tabs)
    	{
    		if(tab.isTabEnabled())
    			if(tab.isModified()) // проверяем что с этой вкакдки хоть что-то изменилось
    				tab.panelToCfg();
    	}
    }
    
    private boolean validateTab() 
    {
        // Stops at the first enabled tab that fails; later tabs are not checked and onOkClick
        // saves nothing.
        for(ParamEditTab tab:tabs)
        {
        	if(tab.isTabEnabled())
        		if(!tab.validateTab())
        			return false;
        }
        return true;
    }
    
    // подтверждение изменений параметров
    private void onOkClick()
    {
    	// On a failed validation the dialog stays open with all edits intact.
    	if(validateTab())
    	{
    		panelToCfg();
    		dispose();
    	}
    }
    
    // закрытие диалога без изменений настроек
    private void onCancelClick()
    {
    	// discardChanges goes to every tab in the list, including disabled ones not shown in the
    	// pane.
    	if(m_bModified)
    	{
			for(ParamEditTab tab:tabs)
				tab.discardChanges();
    	}
    	dispose();
    }
    
    // попытка закрыть диалог крестиком или альт+ф4
    private void onExit()
    {
        // If the user declines, the dialog stays open; unlike Cancel, no discardChanges is called
        // here.
        if(m_bModified)
        {
	    	if(Common.askConfirm(this,Common.getStr("ParamEditDialog.Modified.ExitConfirm.Text"),
	    			Common.getStr("ParamEditDialog.Modified.ExitConfirm.Title")))
            	dispose();
        }
        else
        	dispose();        	
    }
    
    /**
     * Matches by fully qualified class name, e.g. "com.zennenia.tc.param.sms.SmsParamEditTab". A
     * null or unknown name does nothing, and a disabled tab is not in the pane, so
     * indexOfComponent gives -1 and the selection is left as it was.
     */
    public void selectTab(String sTabClassName)
    {
    	if(sTabClassName == null)
    		return;
    	
    	for(int i = 0;i < tabs.size();i++)
    	{
    		if(tabs.get(i).getClass().getName().equals(sTabClassName))
    		{
    			if(topTabbedPane.indexOfComponent(tabs.get(i)) >= 0)
    				topTabbedPane.setSelectedComponent(tabs.get(i));
    			break;
    		}
    				
    	}
    }
}
