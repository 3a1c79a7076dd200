/*
 * Edits the server security settings: the key store type and its PKCS12 fields, mutual
 * authentication for clients and REST, CRL checking and the database proxy switch. The widgets
 * mirror the shared securityConfiguration, and keyStoreConfiguration is derived from it and
 * refreshed on each reload. Any edit calls onDataChanged to enable Apply and Cancel, and Cancel
 * reloads through restoreFields. Apply validates the key store and CRL settings, writes the
 * security file, copies the proxy flag into the port file and may offer to restart sphinxd.
 * Visibility cascades: only PKCS12 shows the key store fields and mutual auth options, and only
 * mutual auth shows the CRL options.
 */
package com.zennenia.tc.adminui.tab;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.StartSphinxdDialog;
import com.zennenia.tc.adminui.StopSphinxdDialog;
import com.zennenia.tc.adminui.config.ServerKeyStoreConfiguration;
import com.zennenia.tc.adminui.config.ServerPortConfiguration;
import com.zennenia.tc.adminui.config.ServerSecurityConfiguration;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.security.ui.CRLConfigPanel;
import com.zennenia.tc.security.ui.FileUserKeyStoreConfigPanel;
import com.zennenia.tc.security.ui.UserKeyStoreType;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class SecurityTab extends AdminUITab
{
	/**
	 * The only choices in the key store combo box, so onApplyClick sees NOT_USED or PKCS12 from
	 * it.
	 */
	private final List<UserKeyStoreType> supportedTypes = Arrays.asList(UserKeyStoreType.NOT_USED, UserKeyStoreType.PKCS12);
	private final FilterableComboBox keyStoreComboBox;
	private final FileUserKeyStoreConfigPanel pkcs12keyStoreConfigPanel;
	private final JPanel mutualAuthPanel;
	private final JCheckBox mutualAuthEnabledCheckBox;
	private final JCheckBox mutualAuthRestEnabledCheckBox;
	private final JPanel crlPanel;
	private final JCheckBox crlEnabledCheckBox;
	private final CRLConfigPanel crlConfigPanel;
	private final JPanel databaseProxyPanel;
	private final JCheckBox databaseProxyCheckBox;
	private final JButton applyButton;
	private final JButton cancelButton;

	private final ServerSecurityConfiguration securityConfiguration;
	/**
	 * Snapshot of the file contents taken at each reload. onApplyClick compares the saved
	 * configuration against it to decide whether to prompt for a restart.
	 */
	private ServerSecurityConfiguration lastSecurityConfiguration;
	
	private final ServerKeyStoreConfiguration keyStoreConfiguration;
	
	private boolean isInitialized = false;

	public SecurityTab(JFrame owner)
	{
		super(owner, new GridBagLayout());
		
		securityConfiguration = new ServerSecurityConfiguration();
		
		JPanel serverKeyStorePanel = new JPanel(new GridBagLayout());
		serverKeyStorePanel.setBorder(new TitledBorder(Common.getStr("AdminUI.Security.ServerKeyStore")));
		
		JLabel keyStoreTypeLabel = new JLabel(Common.getStr("AdminUI.Security.ServerKeyStore.Type"));
		keyStoreComboBox = new FilterableComboBox(supportedTypes.toArray(new UserKeyStoreType[0]));
		// Reads pkcs12keyStoreConfigPanel and mutualAuthPanel, which are assigned further down, so
		// no selection event may reach it before they exist. The first such event comes from
		// restoreFields at the end of the constructor.
		keyStoreComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent itemEvent) 
			{
				if (itemEvent.getStateChange() == ItemEvent.SELECTED)
				{
					boolean isVisible = (getSelectedKeyStoreType() == UserKeyStoreType.PKCS12);
					pkcs12keyStoreConfigPanel.setVisible(isVisible);
					mutualAuthPanel.setVisible(isVisible);
					onDataChanged();
				}
			}
		});
	
		try
		{
			securityConfiguration.loadConfiguration();
			lastSecurityConfiguration = securityConfiguration.clone();
		} 
		catch (IOException ex)
		{
			Common.logException(ex);
			Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToReadConfig"), securityConfiguration.getConfigFileName()));
		}
		
		// Built from the configuration just loaded. The field is final, so the PKCS12 panel
		// created next holds this same instance, and restoreFields refreshes it in place through
		// updateConfiguration.
		keyStoreConfiguration = ServerKeyStoreConfiguration.readConfiguration(securityConfiguration);
		
		pkcs12keyStoreConfigPanel = new FileUserKeyStoreConfigPanel(keyStoreConfiguration);
		// Starts hidden, like the mutual auth and CRL panels below. The combo box listener shows
		// it once restoreFields selects PKCS12.
		pkcs12keyStoreConfigPanel.setVisible(false);
		pkcs12keyStoreConfigPanel.setChangeListener(this::onDataChanged);
		
		int y = 0;
		serverKeyStorePanel.add(keyStoreTypeLabel, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0));
		serverKeyStorePanel.add(keyStoreComboBox, new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
		serverKeyStorePanel.add(pkcs12keyStoreConfigPanel, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 10), 0, 0));
		
		//	Mutual auth panel
		mutualAuthPanel = new JPanel(new GridBagLayout());
		mutualAuthRestEnabledCheckBox = new JCheckBox(Common.getStr("AdminUI.Security.MutualAuthRest"));
		mutualAuthRestEnabledCheckBox.addItemListener((e) -> onDataChanged());
		HelpButton mutualAuthRestHelpButton = new HelpButton(Common.getStr("AdminUI.Security.MutualAuthRest.Help"));
		mutualAuthEnabledCheckBox = new JCheckBox(Common.getStr("AdminUI.Security.MutualAuth"));
		HelpButton mutualAuthHelpButton = new HelpButton(Common.getStr("AdminUI.Security.MutualAuth.Help"));
		y = 0;
		mutualAuthPanel.add(mutualAuthRestEnabledCheckBox, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
		mutualAuthPanel.add(mutualAuthRestHelpButton, new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		mutualAuthPanel.add(mutualAuthEnabledCheckBox, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
		mutualAuthPanel.add(mutualAuthHelpButton, new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		mutualAuthPanel.setVisible(false);
		
		//	CRL panel
		crlPanel = new JPanel(new GridBagLayout());
		crlEnabledCheckBox = new JCheckBox(Common.getStr("AdminUI.Security.CRL.Enabled"));
		HelpButton crlHelpButton = new HelpButton(Common.getStr("AdminUI.Security.CRL.Help"));
		crlConfigPanel = new CRLConfigPanel(securityConfiguration);
		crlConfigPanel.setBorder(new TitledBorder(Common.getStr("AdminUI.Security.CRL.Title")));
		crlConfigPanel.addNotifierListener(this::onDataChanged);
		crlConfigPanel.setVisible(false);
		
		y = 0;
		crlPanel.add(crlEnabledCheckBox, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
		crlPanel.add(crlHelpButton, new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		crlPanel.add(crlConfigPanel, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		crlPanel.setVisible(false);
		
		// Mutual auth decides whether the CRL section is visible at all. The CRL box then decides
		// whether its detail panel shows, a second level under the PKCS12 choice.
		mutualAuthEnabledCheckBox.addItemListener((e) -> 
		{
			crlPanel.setVisible(mutualAuthEnabledCheckBox.isSelected());
			onDataChanged();
		});
		crlEnabledCheckBox.addItemListener((e) -> {
			crlConfigPanel.setVisible(crlEnabledCheckBox.isSelected());
			onDataChanged();
		});
		
		// Database proxy panel
		databaseProxyPanel = new JPanel(new GridBagLayout());
		databaseProxyCheckBox = new JCheckBox(Common.getStr("AdminUI.Security.DBProxy"));
		databaseProxyCheckBox.addItemListener((e) -> onDataChanged());
		HelpButton databaseProxyHelp = new HelpButton(Common.getStr("AdminUI.Security.DBProxy.Help"));
		databaseProxyPanel.add(databaseProxyCheckBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
		databaseProxyPanel.add(databaseProxyHelp, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		databaseProxyPanel.setVisible(true);
		
		// Apply and cancel buttons
		JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 5, 0));
		applyButton = new JButton(Common.getStr("Common.apply"));
		applyButton.addActionListener((e) -> onApplyClick());
		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.addActionListener((e) -> restoreFields());
		buttonsPanel.add(applyButton);
		buttonsPanel.add(cancelButton);

		y = 0;
		add(serverKeyStorePanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		add(mutualAuthPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		add(crlPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		add(databaseProxyPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		add(buttonsPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0));
		// Empty filler with weighty 1.0 that takes all spare height, so the rows above stay packed
		// at the top.
		add(new JPanel(), new GridBagConstraints(0, y++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Selecting the loaded values fires the listeners that set panel visibility. isInitialized
		// is still false, so onDataChanged leaves the buttons alone.
		restoreFields();
		
		isInitialized = true;
	}
	
	/**
	 * Enables both buttons on any edit without validation; all checks happen in onApplyClick.
	 */
	private void onDataChanged()
	{
		if (!isInitialized)
			return;
		
		cancelButton.setEnabled(true);
		applyButton.setEnabled(true);
	}
	
	/**
	 * Reloads the security file, refreshes the derived key store configuration, copies every
	 * setting into the widgets and disables both buttons. A read failure goes to fatalError.
	 */
	public void restoreFields()
	{
		try
		{
			securityConfiguration.loadConfiguration();
			lastSecurityConfiguration = securityConfiguration.clone();
			keyStoreConfiguration.updateConfiguration();
		} 
		catch (IOException ex)
		{
			Common.logException(ex);
			Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToReadConfig"), securityConfiguration.getConfigFileName()));
		}
		
		keyStoreComboBox.setSelectedItem(securityConfiguration.getKeyStoreType());
		pkcs12keyStoreConfigPanel.updateConfigurationFields();
		mutualAuthEnabledCheckBox.setSelected(securityConfiguration.isMutualAuthEnabled());
		mutualAuthRestEnabledCheckBox.setSelected(securityConfiguration.isMutualAuthRestEnabled());
		// Ticked only when mutual auth is also on. For example, a file with CRL enabled but mutual
		// auth off loads unticked, matching how onApplyClick saves it.
		crlEnabledCheckBox.setSelected(securityConfiguration.isMutualAuthEnabled() && securityConfiguration.isCRLEnabled());
		crlConfigPanel.restoreFields();
		databaseProxyCheckBox.setSelected(securityConfiguration.isDatabaseProxyEnabled());
		
		
		applyButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}
	
	/**
	 * Returns NOT_USED when the index is -1, meaning nothing is selected, so callers never get
	 * null.
	 */
	private UserKeyStoreType getSelectedKeyStoreType()
	{
		int idx = keyStoreComboBox.getSelectedIndex();
		if (idx < 0)
			return UserKeyStoreType.NOT_USED;
		return (UserKeyStoreType) keyStoreComboBox.getItemAt(idx);
	}
	
	/**
	 * Works in a fixed order: key store fields, then CRL parameters, then the security file, then
	 * the proxy flag in the port file. An error in either check is shown to the user and returns
	 * before the security file is written, and the widgets keep their edits. File read or write
	 * failures go to fatalError.
	 */
	private void onApplyClick()
	{
		UserKeyStoreType selectedType = getSelectedKeyStoreType();
		// With NOT_USED, no key store fields are checked or saved.
		if (selectedType != UserKeyStoreType.NOT_USED)
		{
			switch (selectedType)
			{
				case PKCS12:
					try
					{
						pkcs12keyStoreConfigPanel.checkParameters();
						pkcs12keyStoreConfigPanel.saveConfiguration();
					}
					catch (Exception ex)
					{
						String errMsg = Common.getStr("AdminUI.Security.ServerKeyStore.SaveError") + "\n> " + ex.getLocalizedMessage();
						Common.logException(errMsg, ex);
						Common.error(this, errMsg);
						return;
					}
					break;
					
				// Not reachable from the combo box, whose items are limited by supportedTypes.
				default:
					throw new IllegalStateException("Unsupported key store type: " + selectedType);
			}
		}
		
		// CRL counts as enabled only when both boxes are ticked. For example, CRL ticked with
		// mutual auth unticked saves CRL as disabled and skips the CRL check.
		boolean crlEnabled = mutualAuthEnabledCheckBox.isSelected() && crlEnabledCheckBox.isSelected();
		if (crlEnabled)
		{
			try
			{
				// Runs after the PKCS12 panel's saveConfiguration, so a failure here returns after
				// that save but before the security file is written.
				CRLConfigPanel.checkParameters(securityConfiguration, keyStoreConfiguration, selectedType);
			}
			catch (Exception ex)
			{
				String errMsg = Common.getStr("AdminUI.Security.CRL.SaveError") + "\n> " + ex.getLocalizedMessage();
				Common.logException(errMsg, ex);
				Common.error(this, errMsg);
				return;
			}
		}
		
		securityConfiguration.setUserKeyStoreType(selectedType);
		securityConfiguration.setMutualAuthEnabled(mutualAuthEnabledCheckBox.isSelected());
		securityConfiguration.setMutualAuthRestEnabled(mutualAuthRestEnabledCheckBox.isSelected());
		securityConfiguration.setCRLEnabled(crlEnabled);
		securityConfiguration.setDatabaseProxyEnabled(databaseProxyCheckBox.isSelected());
		try
		{
			securityConfiguration.flushToFile();
		}
		catch (IOException ex)
		{
			Common.logException(ex);
			Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToWriteConfig"), securityConfiguration.getConfigFileName()));
		}
		
		// Port configuration
		ServerPortConfiguration portConfiguration = new ServerPortConfiguration();
		try
		{
			portConfiguration.loadConfiguration();
		} 
		catch (IOException ex)
		{
			Common.logException(ex);
			Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToReadConfig"), portConfiguration.getConfigFileName()));
		}
		portConfiguration.setDatabaseProxyEnabled(databaseProxyCheckBox.isSelected());		
		try
		{
			portConfiguration.flushToFile();
		}
		catch (IOException ex)
		{
			Common.logException(ex);
			Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToWriteConfig"), portConfiguration.getConfigFileName()));
		}
		
		// Must be computed before restoreFields replaces lastSecurityConfiguration with the newly
		// written state.
		boolean configChanged = !securityConfiguration.equals(lastSecurityConfiguration);
		
		restoreFields();
		notifyDataChanged();
		
		// Offers to stop and then start sphinxd only when settings changed and the service is
		// reported running; declining leaves it untouched.
		if (configChanged && ServiceMonitor.get().isSphinxdRunning())
		{
			if (Common.askConfirm(this, Common.getStr("AdminUI.ConfigChanged.Inform")))
			{
				StopSphinxdDialog.execute(owner);
				StartSphinxdDialog.execute(owner);
			}
		}
	}
}
