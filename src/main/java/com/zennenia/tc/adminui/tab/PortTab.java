/*
 * Edits the server's port groups in two sections, clients and integrations, with one
 * ConfigurableServerPortGroupPanel per group. All panels share the single portConfiguration.
 * restoreFields reloads it from file and gives each group to its panel. Any panel edit calls
 * onModified, which checks the ports for clashes and validity. Apply saves the configuration and
 * then reloads it. A snapshot taken at each reload lets Apply tell whether anything changed and
 * offer to restart sphinxd.
 */
package com.zennenia.tc.adminui.tab;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.StartSphinxdDialog;
import com.zennenia.tc.adminui.StopSphinxdDialog;
import com.zennenia.tc.adminui.config.ServerPortConfiguration;
import com.zennenia.tc.adminui.config.ServerSecurityConfiguration;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPortGroup;
import com.zennenia.tc.adminui.tab.port.ui.ConfigurableServerPortGroupPanel;
import com.zennenia.tc.ui.Consts;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

public class PortTab extends AdminUITab
{
	/**
	 * Both maps are keyed by the group's short name. restoreFields uses that key to send each
	 * loaded group back to its panel, checking the client map first.
	 */
	private final Map<String, ConfigurableServerPortGroupPanel<NamedServerPort>> clientPortPanels = new HashMap<>();
	private final Map<String, ConfigurableServerPortGroupPanel<NamedServerPort>> integrationsPortPanels = new HashMap<>();
	
	private final JButton applyButton;
	private final JButton cancelButton;
	
	private final ServerPortConfiguration portConfiguration;
	/**
	 * Copy of the configuration as last read from file. onApplyClick compares the saved state
	 * against it.
	 */
	private ServerPortConfiguration lastPortConfiguration;
	
	/**
	 * Database proxy flag from the security configuration, as seen by the previous restoreFields.
	 * A difference on the next reload triggers an automatic apply.
	 */
	private boolean lastDbProxyEnabled;
	
	/**
	 * Stays false while the constructor runs, so callbacks fired during setup neither change the
	 * buttons nor trigger an apply.
	 */
	private boolean isInitialized = false;	

	public PortTab(JFrame owner) 
	{
		super(owner, new GridBagLayout());
		
		portConfiguration = new ServerPortConfiguration();
		try
		{
			// Loaded here because getPortGroups below needs the groups to build the panels.
			// restoreFields reads the file again at the end of the constructor.
			portConfiguration.loadConfiguration();
		}
		catch (IOException ex)
		{
			Common.logException(ex);
			Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToReadConfig"), portConfiguration.getConfigFileName()));
		}
		
		int y = 0;
		
		JPanel portGroupPanel = new JPanel(new GridBagLayout());
		portGroupPanel.setBorder(new TitledBorder(Common.getStr("AdminUI.Ports.Clients.Title")));
		
		for (NamedServerPortGroup<NamedServerPort> portGroup: portConfiguration.getPortGroups(new String[] {
			"ClientGroup",
			"ClientSecureGroup"
		}))
		{
			ConfigurableServerPortGroupPanel<NamedServerPort> panel = new ConfigurableServerPortGroupPanel<>(portGroup);
			panel.addNotifierListener(this::onModified);
			clientPortPanels.put(portGroup.getShortName(), panel);
			portGroupPanel.add(panel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		}
		
		JPanel mainIntegrationPortsPanel = new JPanel(new GridBagLayout());
		mainIntegrationPortsPanel.setBorder(new TitledBorder(Common.getStr("AdminUI.Ports.Integrations.Title")));
		y = 0;
		for (NamedServerPortGroup<NamedServerPort> serverPort : portConfiguration.getPortGroups(new String[] {
			"Integrations",
			"RestApi"
		}))
		{
			ConfigurableServerPortGroupPanel<NamedServerPort> panel = new ConfigurableServerPortGroupPanel<>(serverPort);
			panel.addNotifierListener(this::onModified);
			integrationsPortPanels.put(serverPort.getShortName(), panel);
			mainIntegrationPortsPanel.add(panel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		}
		
		JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 5, 0));
		applyButton = new JButton(Common.getStr("Common.apply"));
		applyButton.addActionListener((e) -> onApplyClick());
		// Starts disabled; only onModified enables it, and only when the entered ports pass its
		// checks.
		applyButton.setEnabled(false);
		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.addActionListener((e) -> restoreFields());
		buttonsPanel.add(applyButton);
		buttonsPanel.add(cancelButton);
		
		JPanel scrollablePanel = new JPanel(new GridBagLayout());
		scrollablePanel.add(portGroupPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		scrollablePanel.add(mainIntegrationPortsPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		
		JScrollPane scrollPane = new JScrollPane(scrollablePanel);
		scrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Consts.LINE_COLOR));
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(buttonsPanel, new GridBagConstraints(0, 1, 1, 0, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0));
		
		// Fills the panels. Because isInitialized is still false, it only records the current
		// proxy flag.
		restoreFields();
		
		isInitialized = true;
	}

	@Override
	public void updateTabData() 
	{
		restoreFields();
	}
	
	/**
	 * One set of seen port numbers is shared across every enabled group in both sections. For
	 * example, client port 5000 and integrations port 5000, both enabled, disable Apply. The same
	 * 5000 in a disabled group is skipped. Once applyEnabled is false, the && short-circuit skips
	 * validateData for later groups.
	 */
	private void onModified()
	{
		if (!isInitialized)
			return;
		
		boolean applyEnabled = true;
		
		Set<Integer> portsInUse = new HashSet<>();
		for (ConfigurableServerPortGroupPanel<NamedServerPort> groupPanel: clientPortPanels.values())
		{
			if (!groupPanel.isGroupEnabled())
				continue;
			for (NamedServerPort port: groupPanel.getData().getPorts())
			{
				int portValue = port.getPortValue();
				applyEnabled = applyEnabled && !portsInUse.contains(portValue);
				portsInUse.add(portValue);
			}
			applyEnabled = applyEnabled && groupPanel.validateData();
		}
		
		for (ConfigurableServerPortGroupPanel<NamedServerPort> groupPanel: integrationsPortPanels.values())
		{
			if (!groupPanel.isGroupEnabled())
				continue;
			for (NamedServerPort port: groupPanel.getData().getPorts())
			{
				int portValue = port.getPortValue();
				applyEnabled = applyEnabled && !portsInUse.contains(portValue);
				portsInUse.add(portValue);
			}
			applyEnabled = applyEnabled && groupPanel.validateData();
		}
		
		applyButton.setEnabled(applyEnabled);
		cancelButton.setEnabled(true);
	}
	
	private void onApplyClick()
	{
		try
		{
			portConfiguration.savePortConfigurations();
			portConfiguration.flushToFile();
		}
		catch (IOException ex)
		{
			Common.logException(ex);
			Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToWriteConfig"), portConfiguration.getConfigFileName()));
		}
		// Must be computed before restoreFields, which replaces lastPortConfiguration with a fresh
		// snapshot of the file just written.
		boolean configChanged = !portConfiguration.equals(lastPortConfiguration);
		
		restoreFields();
		notifyDataChanged();
		
		// Prompts only when the saved ports differ from the last loaded ones and the service is
		// reported running.
		if (configChanged && ServiceMonitor.get().isSphinxdRunning())
		{
			if (Common.askConfirm(this, Common.getStr("AdminUI.ConfigChanged.Inform")))
			{
				StopSphinxdDialog.execute(owner);
				StartSphinxdDialog.execute(owner);
			}
		}
	}
	
	/**
	 * Reloads the port and security files and refills each matching panel, adjusting port states
	 * to the security settings. It then disables both buttons. Groups whose short name matches no
	 * panel are skipped.
	 */
	private void restoreFields()
	{
		try
		{
			portConfiguration.loadConfiguration();
			lastPortConfiguration = portConfiguration.clone();
		}
		catch (IOException ex)
		{
			Common.logException(ex);
			Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToReadConfig"), portConfiguration.getConfigFileName()));
		}
		
		ServerSecurityConfiguration securityConfig = new ServerSecurityConfiguration();
		try
		{
			securityConfig.loadConfiguration();
		}
		catch (IOException ex)
		{
			Common.logException(ex);
			Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToReadConfig"), securityConfig.getConfigFileName()));
		}
		
		// On the first call the flag is only recorded, so construction never triggers an apply.
		if (!isInitialized)
		{
			lastDbProxyEnabled = securityConfig.isDatabaseProxyEnabled();
		}
		
		portConfiguration.getAllPorts().forEach((portGroup) -> 
		{
			ConfigurableServerPortGroupPanel<NamedServerPort> panel = clientPortPanels.get(portGroup.getShortName());
			if (panel == null)
				panel = integrationsPortPanels.get(portGroup.getShortName());
			if (panel != null)
			{
				panel.setData(portGroup);
				panel.updatePortStatesBySecurityConfig(securityConfig);
			}
		});
		
		// When the proxy flag changed on file, as SecurityTab's apply can cause, the ports are
		// applied at once. onApplyClick calls restoreFields again, but by then the flags match, so
		// the recursion stops after one round.
		if (lastDbProxyEnabled != securityConfig.isDatabaseProxyEnabled())
		{
			lastDbProxyEnabled = securityConfig.isDatabaseProxyEnabled();
			onApplyClick();
		}
		
		// Done last so both buttons end disabled even if refilling the panels reported
		// modifications.
		applyButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}
}
