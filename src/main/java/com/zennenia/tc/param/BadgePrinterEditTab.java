/*
 * Settings tab that picks the printer used under the "BadgeActivePrinter" key and saves its name
 * into Configuration. The tab is offered only when module 9 is activated. Selection events from
 * the chooser reach the change listener only after cfgToPanel has run once.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.tools.printer.PrinterChooser;
import com.zennenia.tc.tools.printer.PrintersManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class BadgePrinterEditTab extends ParamEditTab
{
	JLabel 				m_xPrinterName;
	PrinterChooser		m_xPrinterChooser;
	
	/**
	 * Starts true so that events fired while the chooser is filled and set up in initComponents
	 * are not reported as user changes.
	 */
	private boolean		m_bSuppressSpuriousChange = true;
	
	public BadgePrinterEditTab()
	{
		super(Common.getStr("BadgePrinterParamEditTab.Title"));
		initComponents();
	}
	
	private void initComponents()
	{
		int y = 10;
		
		setLayout(null);
		
		m_xPrinterName = new JLabel(Common.getStr("BadgePrinterParamEditTab.PrinterName"));
		m_xPrinterName.setBounds(10, y, 140, 20);
		add(m_xPrinterName);
		
		// Uses the same "BadgeActivePrinter" key that panelToCfg writes to.
		m_xPrinterChooser = new PrinterChooser("BadgeActivePrinter", PrintersManager.get());
		m_xPrinterChooser.fillPrinters();
		m_xPrinterChooser.setBounds(160, y, 390, 20);
		m_xPrinterChooser.setState(true);
		add(m_xPrinterChooser);
		
		m_xPrinterChooser.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if(!m_bSuppressSpuriousChange) notifyChangeListener();
			}
			
		});
	}

	public boolean isTabEnabled() 
	{
		return ModuleManager.get().isModuleActivated(9);
	}

	@Override
	public void cfgToPanel() 
	{
		// Loads nothing itself; its only effect is to turn on change notifications from the
		// chooser.
		m_bSuppressSpuriousChange = false;
	}

	@Override
	public void panelToCfg() 
	{
		// Writes the selected name on every call, with no check of whether it changed.
		Configuration.get().setValue("BadgeActivePrinter", m_xPrinterChooser.getSelectedPrinterName());
	}

	@Override
	public boolean validateTab() 
	{
		return true;
	}

	@Override
	public boolean isModified() 
	{
		return true;
	}

}
