/*
 * Admin tab that shows whether the database service and the controller service are running and
 * lets the user start or stop them. updateTabData reads the current states from the shared
 * ServiceMonitor and applies icons, texts, button visibility and enablement on the Swing event
 * thread. It runs when the checkbox changes and after each start or stop action. Before the
 * controller starts, checkDBBeforeServerStart must pass, and a fresh database start goes through
 * postStartDbActions, which may create or update the schema.
 */
package com.zennenia.tc.adminui.tab;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.adminui.ServiceDbsUtils;
import com.zennenia.tc.adminui.SetMysqlAutoPassword;
import com.zennenia.tc.adminui.StartDbDialog;
import com.zennenia.tc.adminui.StartSphinxdDialog;
import com.zennenia.tc.adminui.StopDbDialog;
import com.zennenia.tc.adminui.StopSphinxdDialog;
import com.zennenia.tc.adminui.dbservice.ResetDbDialog;
import com.zennenia.tc.adminui.dbservice.UpdateDbDialog;
import com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders.IndicationProfilesLoader;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Panels use null layouts, so every child is placed with absolute setBounds coordinates.
 */
public class StateTab extends AdminUITab
{
	/**
	 * Owner window passed to every start, stop, reset and update dialog so they open modally over
	 * it.
	 */
	private final JFrame parent;

	private final JTextField dbValField;
	private final JTextField controllerValFiled;
	/**
	 * When selected, separate database and controller buttons are shown instead of one combined
	 * Start/Stop pair.
	 */
	private final JCheckBox extModeCheck;
	private final JButton startButton;
	private final JButton stopButton;
	private final JButton mysqlStartButton;
	private final JButton mysqlStopButton;
	private final JButton controllerStartButton;
	private final JButton controllerStopButton;

	/**
	 * Icons are built and tinted once, then reused as the leading icon of both status fields on
	 * every refresh.
	 */
	private final FlatSVGIcon closeIcon;
	private final FlatSVGIcon checkIcon;

	public StateTab(JFrame parent)
	{
		super(parent, null);

		this.parent = parent;

		JPanel verPanel = new JPanel();
		verPanel.setBorder(new TitledBorder(Common.getStr("AdminUI.SoftVer.Title")));
		verPanel.setBounds(5, 5, 490, 50);
		verPanel.setLayout(null);
		add(verPanel);

		JLabel verLabel = new JLabel(Common.getOEMString("Version.Line0"));
		verLabel.setBounds(8, 20, 450, 20);
		verPanel.add(verLabel);

		JPanel serverStatePanel = new JPanel();
		serverStatePanel.setBorder(new TitledBorder(Common.getStr("AdminUI.ServerState.Title")));
		serverStatePanel.setBounds(5, 65, 490, 95);
		serverStatePanel.setLayout(null);
		add(serverStatePanel);

		JLabel mysqlLabel = new JLabel(Common.getStr("AdminUI.ServerState.MysqlServer"));
		serverStatePanel.add(mysqlLabel);
		mysqlLabel.setBounds(8, 20, 155, 20);

		dbValField = new JTextField();
		dbValField.setEditable(false);
		serverStatePanel.add(dbValField);
		dbValField.setBounds(135, 20, 150, 20);

		JLabel controllerLabel = new JLabel(Common.getStr("AdminUI.ServerState.Controller"));
		serverStatePanel.add(controllerLabel);
		controllerLabel.setBounds(8, 45, 155, 20);

		controllerValFiled = new JTextField();
		controllerValFiled.setEditable(false);
		serverStatePanel.add(controllerValFiled);
		controllerValFiled.setBounds(135, 45, 150, 20);

		extModeCheck = new JCheckBox(Common.getStr("AdminUI.ServerState.ExtMode"));
		serverStatePanel.add(extModeCheck);
		extModeCheck.setBounds(8, 70, 400, 20);
		// With an internal MySQL the box starts unchecked and visible. For any other DBMS it
		// starts checked and hidden, so only controller buttons can appear.
		boolean isInternal = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.INTERNAL_MYSQL;
		extModeCheck.setSelected(!isInternal);
		extModeCheck.setVisible(isInternal);
		// A change listener fires on any model change, including rollover and press, so
		// updateTabData may run several times per click. Each run only re-reads state and
		// reapplies it.
		extModeCheck.addChangeListener((e) -> updateTabData());

		startButton = new JButton(Common.getStr("AdminUI.ServerState.Start"));
		serverStatePanel.add(startButton);
		// Placed at y=32, between the database row (y=20) and the controller row (y=45), because
		// this pair replaces both rows' buttons when extended mode is off.
		startButton.setBounds(290, 32, 90, 20);
		startButton.addActionListener((ActionEvent) -> onStartClick());

		stopButton = new JButton(Common.getStr("AdminUI.ServerState.Stop"));
		serverStatePanel.add(stopButton);
		stopButton.setBounds(390, 32, 90, 20);
		stopButton.addActionListener((ActionEvent) -> onStopClick());

		mysqlStartButton = new JButton(Common.getStr("AdminUI.ServerState.Start"));
		serverStatePanel.add(mysqlStartButton);
		mysqlStartButton.setBounds(290, 20, 90, 20);
		mysqlStartButton.addActionListener((ActionEvent) -> onMysqlStartClick());

		mysqlStopButton = new JButton(Common.getStr("AdminUI.ServerState.Stop"));
		serverStatePanel.add(mysqlStopButton);
		mysqlStopButton.setBounds(390, 20, 90, 20);
		mysqlStopButton.addActionListener((ActionEvent) -> onMysqlStopClick());

		controllerStartButton = new JButton(Common.getStr("AdminUI.ServerState.Start"));
		serverStatePanel.add(controllerStartButton);
		controllerStartButton.setBounds(290, 45, 90, 20);
		controllerStartButton.addActionListener((ActionEvent) -> onControllerStartClick());

		controllerStopButton = new JButton(Common.getStr("AdminUI.ServerState.Stop"));
		serverStatePanel.add(controllerStopButton);
		controllerStopButton.setBounds(390, 45, 90, 20);
		controllerStopButton.addActionListener((ActionEvent) -> onControllerStopClick());

		closeIcon = Common.createFlatSVGIcon("icon-small-close.svg", Common.IconType.ORIGINAL);
		Common.setCustomColorFilterForFlatSVGIcon(closeIcon, ColorHandler.ForegroundColor.ERROR.getColor());

		checkIcon = Common.createFlatSVGIcon("icon-small-check.svg", Common.IconType.ORIGINAL);
		Common.setCustomColorFilterForFlatSVGIcon(checkIcon, ColorHandler.ForegroundColor.SUCCESS.getColor());

		// Registers for service state change notifications.
		setListenServiceStateChange(true);
	}

	@Override
	public void updateTabData()
	{
		// States are read on the calling thread and captured by the lambda below, so the UI update
		// uses one consistent snapshot.
		ServiceState databaseState = ServiceMonitor.get().getDbState();
		ServiceState sphinxdState  = ServiceMonitor.get().getSphinxdState();

		boolean isDatabaseAvailable = ServiceMonitor.get().isDbRunning();
		// An errored controller still counts as available, so its Stop stays enabled while its
		// icon shows the close mark.
		boolean isControlAvailable = sphinxdState.getState() == ServiceState.State.SERVICE_RUNNING || sphinxdState.getState() == ServiceState.State.SERVICE_ERROR;
		boolean isControlOk = sphinxdState.getState() == ServiceState.State.SERVICE_RUNNING;

		SwingUtilities.invokeLater(() ->
		{
			dbValField.putClientProperty("JTextField.leadingIcon", isDatabaseAvailable ? checkIcon : closeIcon);

			SqlConnection.DbmsType dbms = SqlConnectionFactory.getDbmsType();
			// External databases and an UNKNOWN state show only Online/Offline. Otherwise the raw
			// state name is displayed.
			if (dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES || dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL || databaseState.getState() == ServiceState.State.UNKNOWN)
				dbValField.setText(isDatabaseAvailable ? Common.getStr("AdminUI.ServiceStateEx.Online") : Common.getStr("AdminUI.ServiceStateEx.Offline"));
			else
				dbValField.setText(databaseState.getState().toString());

			controllerValFiled.putClientProperty("JTextField.leadingIcon", isControlOk ? checkIcon : closeIcon);
			controllerValFiled.setText(sphinxdState.getState().toString());

			boolean isInternal = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.INTERNAL_MYSQL;
			extModeCheck.setVisible(isInternal);
			// Once checked, the box stays checked across refreshes. It is forced on whenever the
			// DBMS is not internal.
			extModeCheck.setSelected(extModeCheck.isSelected() || !isInternal);

			boolean isExtMode = extModeCheck.isSelected();

			startButton.setVisible(!isExtMode && isInternal);
			stopButton.setVisible(!isExtMode && isInternal);
			mysqlStartButton.setVisible(isExtMode && isInternal);
			mysqlStopButton.setVisible(isExtMode && isInternal);
			controllerStartButton.setVisible(isExtMode);
			controllerStopButton.setVisible(isExtMode);

			// Example: database running and controller stopped gives isDatabaseAvailable=true and
			// isControlAvailable=false, so both Start and Stop are enabled.
			startButton.setEnabled((!isDatabaseAvailable || !isControlAvailable));
			stopButton.setEnabled(isDatabaseAvailable || isControlAvailable);
			mysqlStartButton.setEnabled((!isDatabaseAvailable));
			// The database can be stopped alone only while the controller is not running or in
			// error.
			mysqlStopButton.setEnabled((isDatabaseAvailable && !isControlAvailable));
			controllerStartButton.setEnabled((!isControlAvailable));
			controllerStopButton.setEnabled(isControlAvailable);
		});
	}

	private void onStartClick()
	{
		// The combined start does nothing on non-Windows systems.
		if (Common.getOsType() != OsType.WINDOWS)
		{
			return;
		}

		startBoth();
	}

	private void onStopClick()
	{
		if (Common.getOsType() != OsType.WINDOWS)
		{
			return;
		}

		stopBoth();
	}

	private void onControllerStartClick()
	{
		// The controller starts only after the database checks pass. A failed check has already
		// shown its own message.
		if (checkDBBeforeServerStart())
		{
			StartSphinxdDialog.execute(parent);

			updateTabData();
			notifyDataChanged();
		}
	}

	private void onControllerStopClick()
	{
		StopSphinxdDialog.execute(parent);

		updateTabData();
		notifyDataChanged();
	}

	private void onMysqlStartClick()
	{
		// Database start and stop are Windows-only here.
		if (Common.getOsType() != OsType.WINDOWS)
		{
			return;
		}

		StartDbDialog.execute(parent);
		// The result is ignored here. Creation or update prompts still run after a manual database
		// start.
		postStartDbActions();

		updateTabData();
		notifyDataChanged();
	}

	private void onMysqlStopClick()
	{
		if (Common.getOsType() != OsType.WINDOWS)
		{
			return;
		}

		StopDbDialog.execute(parent);

		updateTabData();
		notifyDataChanged();
	}

	private void startBoth()
	{
		// Stays true when the database was already running, so the controller may start without
		// running the schema checks here.
		boolean sdStartIsPossible = true;

		if (!ServiceMonitor.get().isDbRunning())
		{
			StartDbDialog.execute(parent);
			sdStartIsPossible = postStartDbActions();
		}

		if (sdStartIsPossible && (!ServiceMonitor.get().isSphinxdRunning()))
		{
			// Reuses the controller click handler, so checkDBBeforeServerStart and the tab refresh
			// also run on this path.
			onControllerStartClick();
		}
	}

	private void stopBoth()
	{
		// The controller is stopped before the database it depends on.
		if (ServiceMonitor.get().isSphinxdRunning())
		{
			StopSphinxdDialog.execute(parent);
		}

		if (ServiceMonitor.get().isDbRunning())
		{
			StopDbDialog.execute(parent);
		}
	}

	/**
	 * Returns true only when the database is running and either is at version 392 or was just
	 * created after user approval. Older versions return the result of an approved update. Any
	 * other case returns false.
	 */
	private boolean postStartDbActions()
	{
		ServiceState state = ServiceMonitor.get().getDbState();
		if (state.getState() != ServiceState.State.SERVICE_RUNNING)
			return false;

		int dbVer = ServiceMonitor.get().getDbVer();
		if (dbVer == 392)
			return true;

		// A negative version is treated as no schema, and the user is asked whether to create one.
		if (dbVer < 0)
		{
			boolean approve = Common.askConfirm(this, Common.getStr("AdminUI.db.confirmCreate.Text"), Common.getStr("AdminUI.db.confirmCreate.Title"));
			if (approve)
			{
				if (!ResetDbDialog.execute(parent))
					return false;

				SetMysqlAutoPassword autoPassword = new SetMysqlAutoPassword();
				// Runs only after a successful reset.
				autoPassword.run(parent);

				return true;
			}
			return false;
		}

		// Checked only for versions that are not 392 and not negative, before any update is
		// offered.
		if (!ServiceMonitor.get().isCompatibilityVersionSupported())
		{
			Common.info(this, Common.getStr("AdminUI.error.sphinxd.start.service.UnsupportedDBUpdate"));
			return false;
		}

		// Example: version 390 with a supported compatibility version asks to update. Declining,
		// or a version above 392, falls through to false without a message.
		if ((dbVer >= 0 && dbVer < 392))
		{
			boolean approve = Common.askConfirm(this, Common.getStr("AdminUI.db.confirmUpdate.Text"), Common.getStr("AdminUI.db.confirmUpdate.Title"));
			if (approve)
			{
				return UpdateDbDialog.execute(parent);
			}
		}
		return false;
	}

	/**
	 * Gatekeeper for controller start. It requires a running database at version 392, passing
	 * service database checks and successfully loaded indication profiles, and shows an error for
	 * each failed condition.
	 */
	private boolean checkDBBeforeServerStart()
	{
		if (!ServiceMonitor.get().isDbRunning())
		{
			Common.error(this, Common.getStr("AdminUI.error.sphinxd.start.service.105"));
			return false;
		}

		int dbVer = ServiceMonitor.get().getDbVer();
		if (dbVer == 392)
		{
			// The users configuration is loaded from the config file for the service database
			// checks.
			DbUsersCfg config = new DbUsersCfg();
			config.loadFromCfg();
			ServiceDbsUtils serviceDbsUtils = new ServiceDbsUtils(config);

			try
			{
				if (!serviceDbsUtils.checkServicesDbsStatus())
				{
					Common.error(this, Common.getStr("AdminUI.error.sphinxd.start.service.inncorrectServiceDB"));
					return false;
				}
			} catch (IOException | InterruptedException ex)
			{
				Common.logException(ex);
				return false;
			}

			/// Load indications

			SqlConnection sqlConnection = null;
			try
			{
				sqlConnection = SqlPool.alloc();
				// Runs on a pooled connection, and the finally block returns it to the pool
				// whether loading succeeds or throws.
				IndicationProfilesLoader.execute(sqlConnection, false);
			}
			catch (Exception ex)
			{
				Common.error(this, Common.getStr("AdminUI.error.sphinxd.start.service.IndicationProfilesLoadingHasFailed"));
				Common.logException("Indication profiles loading has failed.", ex);
				return false;
			}
			finally
			{
				SqlPool.release(sqlConnection);
			}

			return true;
		}

		// A missing schema reports the same error as a stopped database.
		if (dbVer < 0)
		{
			Common.error(this, Common.getStr("AdminUI.error.sphinxd.start.service.105"));
			return false;
		}

		// Reached for any non-negative version other than 392.
		Common.error(this, Common.getStr("AdminUI.error.sphinxd.start.service.106"));
		return false;
	}
}
