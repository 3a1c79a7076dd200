/*
 * Provides a window for driving UsrActSim: one row per action type with an enable box, a
 * probability field and a button that runs that action once. It also has a speed field, start/stop
 * buttons, and two cleanup buttons that remove employees and access rules whose names start with
 * the simulator prefix. Start copies each enabled row into a SimAct, starts the simulator and
 * locks the rows, and Stop halts it and unlocks them. execute() creates the dialog once and reuses
 * it.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.tools.bindings.BindingsHolder;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UsrActSimDialog extends TCDialog
{

	/**
	 * Lays out one action row in a fixed 300x20 panel with absolute positions. The owning dialog
	 * stacks these rows and reads their type, probability and enabled state when starting.
	 */
	private class ActionPanel extends JPanel
	{

		UsrActSim.ActionType actionType;

		JTextField actionProbabilityField;

		JCheckBox actionEnabledCheck;

		public ActionPanel(UsrActSim.ActionType eActionType, double dProbability)
		{
			this.setLayout(null);
			this.setSize(300, 20);
			actionType = eActionType;
			actionEnabledCheck = new JCheckBox(actionType.toString());
			actionEnabledCheck.setBounds(0, 0, 160, 20);
			this.add(actionEnabledCheck);
			actionEnabledCheck.setSelected(true);
			actionEnabledCheck.addActionListener(new
			                                     ActionListener()
			{
				// Keeps Start enabled only while at least one row is ticked, so unticking every
				// row disables it.
				public void actionPerformed(ActionEvent ae)
				{
					startSimulationButton.setEnabled(false);
					for (ActionPanel xAP : actionPanels)
					{
						if (xAP.isSelected())
						{
							startSimulationButton.setEnabled(true);
							break;
						}
					}
				}
			});

			actionProbabilityField = new TextFieldWithContextMenu(String.valueOf(dProbability));
			actionProbabilityField.setBounds(160, 0, 40, 20);
			this.add(actionProbabilityField);

			JButton xExecuteButton = new JButton("Execute");
			xExecuteButton.setBounds(210, 0, 90, 20);
			this.add(xExecuteButton);
			// Runs this row's action once straight away with probability 1.0, regardless of the
			// running simulator and of the probability typed in the field.
			xExecuteButton.addActionListener(new
			                                 ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					(new SimAct(ActionPanel.this.getActionType(), 1.0)).execute();
				}
			});
		}

		public UsrActSim.ActionType getActionType()
		{
			return actionType;
		}

		/**
		 * Parses the field on each call, so a non-numeric entry makes Double.parseDouble throw
		 * NumberFormatException when the simulation is started.
		 */
		public double getProbability()
		{
			return Double.parseDouble(actionProbabilityField.getText());
		}

		public boolean isSelected()
		{
			return actionEnabledCheck.isSelected();
		}

		/**
		 * Only the check box is disabled, so the probability field and the Execute button stay
		 * usable while the simulation runs.
		 */
		@Override
		public void setEnabled(boolean bEnabled)
		{
			actionEnabledCheck.setEnabled(bEnabled);
		}
	}

	private static UsrActSimDialog instance = null;

	private JTextField speedField;

	private JButton startSimulationButton;

	private JButton stopSimulationButton;

	private JButton deleteSimEmpsButton;

	private JButton deleteSimRulesButton;

	Vector<ActionPanel> actionPanels;

	private final DevbindingsRepo devbindingsRepo = RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class);

	private UsrActSimDialog()
	{
		super((JDialog) null, "User Activity Simulator");

		this.setSize(675, 300);
		this.setResizable(true);
		this.setLayout(null);

		actionPanels = new Vector<ActionPanel>();

		actionPanels.add(new ActionPanel(UsrActSim.ActionType.EMP_CREATE, 0.1));
		actionPanels.add(new ActionPanel(UsrActSim.ActionType.EMP_MODIFY, 0.1));
		actionPanels.add(new ActionPanel(UsrActSim.ActionType.EMP_DELETE, 0.01));
		actionPanels.add(new ActionPanel(UsrActSim.ActionType.RULE_CREATE, 0.1));
		actionPanels.add(new ActionPanel(UsrActSim.ActionType.RULE_MODIFY, 0.1));
		actionPanels.add(new ActionPanel(UsrActSim.ActionType.RULE_DELETE, 0.01));

		// Rows are 20 pixels high with a 10-pixel gap, so they land at y = 10, 40, 70, and so on
		// up to 160.
		int y = 10;
		for (ActionPanel xAP : actionPanels)
		{
			xAP.setBounds(10, y, xAP.getWidth(), xAP.getHeight());
			this.add(xAP);
			y += xAP.getHeight() + 10;
		}

		JLabel xSpeedLabel = new JLabel("Speed (per second):");
		xSpeedLabel.setBounds(350, 10, 120, 20);
		this.add(xSpeedLabel);
		speedField = new TextFieldWithContextMenu();
		speedField.setBounds(470, 10, 60, 20);
		this.add(speedField);
		speedField.setText("2");

		startSimulationButton = new JButton("Start simulation");
		startSimulationButton.setBounds(10, 230, 150, 30);
		this.add(startSimulationButton);
		startSimulationButton.addActionListener(new
		                                        ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				startSimulator();
			}
		});

		stopSimulationButton = new JButton("Stop simulation");
		stopSimulationButton.setBounds(170, 230, 150, 30);
		this.add(stopSimulationButton);
		stopSimulationButton.addActionListener(new
		                                       ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				stopSimulator();
			}
		});
		stopSimulationButton.setEnabled(false);

		deleteSimEmpsButton = new JButton("Delete all \"Simulator *\" employees");
		deleteSimEmpsButton.setBounds(350, 40, 300, 30);
		this.add(deleteSimEmpsButton);
		deleteSimEmpsButton.addActionListener(new
		                                      ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				deleteSimEmps();
			}
		});

		deleteSimRulesButton = new JButton("Delete all \"Simulator rule *\" rules");
		deleteSimRulesButton.setBounds(350, 80, 300, 30);
		this.add(deleteSimRulesButton);
		deleteSimRulesButton.addActionListener(new
		                                       ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				deleteSimRules();
			}
		});
	}

	public static void execute()
	{
		if (instance == null)
		{
			instance = new UsrActSimDialog();
		}
		if (instance != null)
		{
			instance.setVisible(true);
			instance.setFocusable(true);
		}
	}

	/**
	 * Queues a SimAct for every ticked row, then starts the simulator with the speed field parsed
	 * as an integer. If the speed text is not an integer, parseInt throws after the actions are
	 * queued and before any button or row changes state.
	 */
	private void startSimulator()
	{
		for (ActionPanel xAP : actionPanels)
		{
			if (xAP.isSelected())
			{
				UsrActSim.get().addUserAction(new SimAct(xAP.getActionType(), xAP.getProbability()));
			}
		}
		UsrActSim.get().start(Integer.parseInt(speedField.getText()));
		startSimulationButton.setEnabled(false);
		stopSimulationButton.setEnabled(true);
		for (ActionPanel xAP : actionPanels)
		{
			xAP.setEnabled(false);
		}
	}

	/**
	 * stop() blocks until the simulator thread ends, so the buttons and rows are re-enabled only
	 * after the current pass over the actions has finished.
	 */
	private void stopSimulator()
	{
		UsrActSim.get().stop();
		stopSimulationButton.setEnabled(false);
		startSimulationButton.setEnabled(true);
		for (ActionPanel xAP : actionPanels)
		{
			xAP.setEnabled(true);
		}
	}

	/**
	 * Collects the IDs of employees named with the simulator prefix, then deletes their rule
	 * bindings, then their device bindings, and only then the employee rows. This order removes
	 * the bindings while the IDs can still be found. An exception skips the remaining deletions,
	 * and the pooled connection is returned in finally either way.
	 */
	private void deleteSimEmps()
	{
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			String sQuery = "SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND NAME LIKE 'Simulator%'";

			HashSet<Integer> xSimEmpsID = new HashSet<Integer>();
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			while (xSqlRes.next())
			{
				xSimEmpsID.add(xSqlRes.getInt("ID"));
			}

			IdFilter xIdFilter = new IdFilter();
			xIdFilter.setIdSet(xSimEmpsID);

			sQuery = "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID IN (" + xIdFilter.getWhereList() + ")";
			xSqlConnection.update(sQuery);

			devbindingsRepo.deleteAllDevbindingsForEmployees(xSqlConnection, xIdFilter);

			sQuery = "DELETE FROM PERSONAL WHERE TYPE='EMP' AND NAME LIKE 'Simulator%'";
			xSqlConnection.update(sQuery);
		}
		catch (Exception xE)
		{
			xE.printStackTrace();
			return;
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
	}

	/**
	 * For each simulator rule, empties the employee bindings of the rule and of its escort rule,
	 * using id 0 when there is none. A failure for one rule is logged and the loop continues. The
	 * rules are then deleted and both access-rule caches cleared, so later reads reload from the
	 * database.
	 */
	private void deleteSimRules()
	{
		List<AccessRule> accessRules = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class).getAccessRulesForSimulator();
		accessRules.forEach(rule ->
		{
			try
			{
				BindingsHolder.set(BindingsHolder.Type.RULE_EMPS, rule.getId(), Collections.emptySet());
				BindingsHolder.set(BindingsHolder.Type.RULE_EMPS, Optional.ofNullable(rule.getSpecEscortRule()).map(AccessRule::getId).orElse(0), Collections.emptySet());
			}
			catch (SQLException e1)
			{
				Common.logException(e1);
			}
		});
		try
		{
			SqlConnection.staticUpdate("DELETE FROM ACCESSRULES WHERE NAME LIKE 'Simulator rule%'");
			EntityCache.clear(AccessRuleOverview.class);
			EntityCache.clear(AccessRule.class);
		}
		catch (SQLException e)
		{
			Common.logException(e);
		}
	}

}
