/*
 * Test dialog for the status manager. The left side builds one of four commands (report, remove,
 * setName, setParent) from text fields and sends it to the server as an async message. Radio
 * buttons pick the command, and updateControlsState makes editable only the fields that command
 * sends. A dump button lists every entity StatusManager returns from getAllData. The right side
 * exercises the SmEntityPanel and SmTree widgets: the panel can be pointed at an entity by typing
 * its type and id, or by selecting an item in the first tree.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.StatusManager.SmEntity;
import com.zennenia.tc.StatusManager.SmEntityId;
import com.zennenia.tc.StatusManager.SmEntityPanel;
import com.zennenia.tc.StatusManager.SmTree;
import com.zennenia.tc.StatusManager.SmTreeData;
import com.zennenia.tc.StatusManager.StatusManager;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Color;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class SmDialog extends TCDialog
{
	/**
	 * These are mutually exclusive through the ButtonGroup below. One of them is selected from
	 * construction on, and onCmdButtonClick branches on which one.
	 */
	private JRadioButton reportCmdButton;
	private JRadioButton removeCmdButton;
	private JRadioButton setNameCmdButton;
	private JRadioButton setParentCmdButton;

	private JTextField typeField;
	private JTextField idField;
	private JTextField parentTypeField;
	private JTextField parentIdField;
	private JTextField nameField;
	private JTextField paramField;
	/**
	 * Offers the three status strings added below. The selected item's text is sent as-is in a
	 * report command.
	 */
	private FilterableComboBox statusCombo;
	private JTextField textField;
	private JTextField extTextField;

	private JTextField smEntityPanelTypeField;
	private JTextField smEntityPanelIdField;

	private SmEntityPanel smEntityPanel;

	public SmDialog(JDialog owner)
	{
		super(owner, "Status Manager test dialog");
		setSize(1500, 600);
		setResizable(false);
		setLayout(null);
		center();

		JLabel cmdLabel;

		cmdLabel = new JLabel("execute StatusManager command:");
		add(cmdLabel);
		cmdLabel.setBounds(20, 20, 300, 20);

		reportCmdButton = new JRadioButton("report");
		add(reportCmdButton);
		reportCmdButton.setBounds(20, 40, 150, 20);
		// Every radio button re-runs updateControlsState so that the editable fields follow the
		// selected command.
		reportCmdButton.addActionListener(action -> updateControlsState());

		removeCmdButton = new JRadioButton("remove");
		add(removeCmdButton);
		removeCmdButton.setBounds(20, 60, 150, 20);
		removeCmdButton.addActionListener(action -> updateControlsState());

		setNameCmdButton = new JRadioButton("setName");
		add(setNameCmdButton);
		setNameCmdButton.setBounds(20, 80, 150, 20);
		setNameCmdButton.addActionListener(action -> updateControlsState());

		setParentCmdButton = new JRadioButton("setParent");
		add(setParentCmdButton);
		setParentCmdButton.setBounds(20, 100, 150, 20);
		setParentCmdButton.addActionListener(action -> updateControlsState());

		ButtonGroup cmdButtonGroup = new ButtonGroup();
		cmdButtonGroup.add(reportCmdButton);
		cmdButtonGroup.add(removeCmdButton);
		cmdButtonGroup.add(setNameCmdButton);
		cmdButtonGroup.add(setParentCmdButton);

		// setSelected fires no action listener, so the initial field state comes from the explicit
		// updateControlsState call at the end of the constructor.
		reportCmdButton.setSelected(true);

		JLabel typeLabel = new JLabel("type:");
		add(typeLabel);
		typeLabel.setBounds(170, 40, 100, 20);
		// The defaults pre-fill a complete report for entity Test/1, so execute works without any
		// typing.
		typeField = new TextFieldWithContextMenu("Test");
		add(typeField);
		typeField.setBounds(270, 40, 200, 20);

		JLabel idLabel = new JLabel("id:");
		add(idLabel);
		idLabel.setBounds(170, 60, 100, 20);
		idField = new TextFieldWithContextMenu("1");
		add(idField);
		idField.setBounds(270, 60, 200, 20);

		JLabel parentTypeLabel = new JLabel("parentType:");
		add(parentTypeLabel);
		parentTypeLabel.setBounds(170, 80, 100, 20);
		parentTypeField = new TextFieldWithContextMenu("TestRoot");
		add(parentTypeField);
		parentTypeField.setBounds(270, 80, 200, 20);

		JLabel parentIdLabel = new JLabel("parentId:");
		add(parentIdLabel);
		parentIdLabel.setBounds(170, 100, 100, 20);
		parentIdField = new TextFieldWithContextMenu("");
		add(parentIdField);
		parentIdField.setBounds(270, 100, 200, 20);

		JLabel nameLabel = new JLabel("name:");
		add(nameLabel);
		nameLabel.setBounds(170, 120, 100, 20);
		nameField = new TextFieldWithContextMenu("test entity #1");
		add(nameField);
		nameField.setBounds(270, 120, 200, 20);

		JLabel paramLabel = new JLabel("param:");
		add(paramLabel);
		paramLabel.setBounds(170, 140, 100, 20);
		paramField = new TextFieldWithContextMenu("state");
		add(paramField);
		paramField.setBounds(270, 140, 200, 20);

		JLabel statusLabel = new JLabel("status:");
		add(statusLabel);
		statusLabel.setBounds(170, 160, 100, 20);
		statusCombo = new FilterableComboBox();
		statusCombo.addItem("STATUS_UNKNOWN");
		statusCombo.addItem("STATUS_OK");
		statusCombo.addItem("STATUS_ERROR");
		statusCombo.setSelectedItem("STATUS_OK");
		add(statusCombo);
		statusCombo.setBounds(270, 160, 200, 20);

		JLabel textLabel = new JLabel("text:");
		add(textLabel);
		textLabel.setBounds(170, 180, 100, 20);
		textField = new TextFieldWithContextMenu("everything is ok");
		add(textField);
		textField.setBounds(270, 180, 200, 20);

		JLabel extTextLabel = new JLabel("extText:");
		add(extTextLabel);
		extTextLabel.setBounds(170, 200, 100, 20);
		extTextField = new TextFieldWithContextMenu("everything is ok, really");
		add(extTextField);
		extTextField.setBounds(270, 200, 200, 20);

		JButton cmdButton = new JButton("execute");
		add(cmdButton);
		cmdButton.setBounds(170, 230, 300, 30);
		cmdButton.addActionListener(action -> onCmdButtonClick());

		JButton dumpSmStateButton = new JButton("dump SM state");
		add(dumpSmStateButton);
		dumpSmStateButton.setBounds(20, 270, 150, 30);
		dumpSmStateButton.addActionListener(action -> onDumpSmStateClick());

		// SmEntityPanel section:

		int x = 500;
		// x and y anchor the panel section to the right of the command controls. Its components
		// are placed at offsets from them, so changing these two values moves the whole group.
		int y = 20;

		JLabel smEntityPanelLabel = new JLabel("SmEntityPanel:");
		add(smEntityPanelLabel);
		smEntityPanelLabel.setBounds(x, y, 300, 20);

		JLabel smEntityPanelTypeLabel = new JLabel("type:");
		add(smEntityPanelTypeLabel);
		smEntityPanelTypeLabel.setBounds(x, y + 20, 50, 20);
		smEntityPanelTypeField = new TextFieldWithContextMenu("Test");
		add(smEntityPanelTypeField);
		smEntityPanelTypeField.setBounds(x + 50, y + 20, 200, 20);

		JLabel smEntityPanelIdLabel = new JLabel("id:");
		add(smEntityPanelIdLabel);
		smEntityPanelIdLabel.setBounds(x, y + 40, 50, 20);
		smEntityPanelIdField = new TextFieldWithContextMenu("1");
		add(smEntityPanelIdField);
		smEntityPanelIdField.setBounds(x + 50, y + 40, 200, 20);

		JButton smEntityPanelSetEntity = new JButton("setEntity");
		add(smEntityPanelSetEntity);
		smEntityPanelSetEntity.setBounds(x, y + 70, 250, 30);
		smEntityPanelSetEntity.addActionListener(action -> onEntityPanelSetEntityClick());

		JButton smEntityPanelSetVisible = new JButton("setVisible (on/off)");
		add(smEntityPanelSetVisible);
		smEntityPanelSetVisible.setBounds(x, y + 100, 250, 30);
		smEntityPanelSetVisible.addActionListener(action -> onEntityPanelSetVisibleClick());

		// A single panel instance is reused, and setEntity switches it to another entity rather
		// than creating a new panel.
		smEntityPanel = new SmEntityPanel();
		add(smEntityPanel);
		smEntityPanel.setBounds(x + 260, y + 20, 500, 100);
		smEntityPanel.setBorder(new LineBorder(Color.RED));

		// test SmTree

		SmTree tree = new SmTree();
		add(tree);
		tree.setBounds(500, 200, 700, 150);
		// Only the first tree drives the panel. tree2 gets no listener, so selections in it change
		// nothing here.
		tree.addEntityListener(this::onTreeSelectionChanged);

		SmTree tree2 = new SmTree(new SmEntityId("Licence", "0"));
		add(tree2);
		tree2.setBounds(500, 360, 700, 150);

		// set initial state of controls
		updateControlsState();
	}

	/**
	 * Type and id stay editable for every command because each command sends them. The parent
	 * fields are editable only for setParent, name only for setName, and param, status, text and
	 * extText only for report. This must run after every field exists, since it touches all of
	 * them.
	 */
	private void updateControlsState()
	{
		typeField.setEditable(true);
		idField.setEditable(true);
		parentTypeField.setEditable(setParentCmdButton.isSelected());
		parentIdField.setEditable(setParentCmdButton.isSelected());
		nameField.setEditable(setNameCmdButton.isSelected());
		paramField.setEditable(reportCmdButton.isSelected());
		statusCombo.setEnabled(reportCmdButton.isSelected());
		textField.setEditable(reportCmdButton.isSelected());
		extTextField.setEditable(reportCmdButton.isSelected());
	}

	private void onCmdButtonClick()
	{
		try
		{
			// Message layout is the async header, one byte, an int command code, then that
			// command's strings in a fixed order. The codes follow the radio buttons: report 1,
			// remove 2, setName 3, setParent 4. For example, remove for Test/1 writes 2, "Test",
			// "1".
			Message m = new Message();
			m.putAsyncHeader(ServerProtocol.GATE_ASYNC_STATUSMNGR_CMD);
			m.putByte((byte) 4);
			if (reportCmdButton.isSelected())
			{
				m.putInt(1);
				m.putStr(typeField.getText());
				m.putStr(idField.getText());
				m.putStr(paramField.getText());
				m.putStr(statusCombo.getSelectedItem().toString());
				m.putStr(textField.getText());
				m.putStr(extTextField.getText());
			}
			else if (removeCmdButton.isSelected())
			{
				m.putInt(2);
				m.putStr(typeField.getText());
				m.putStr(idField.getText());
			}
			else if (setNameCmdButton.isSelected())
			{
				m.putInt(3);
				m.putStr(typeField.getText());
				m.putStr(idField.getText());
				m.putStr(nameField.getText());
			}
			else if(setParentCmdButton.isSelected())
			{
				m.putInt(4);
				m.putStr(typeField.getText());
				m.putStr(idField.getText());
				m.putStr(parentTypeField.getText());
				m.putStr(parentIdField.getText());
			}
			else
				return;
			// Sent without waiting for a reply, so the dialog shows no result for the command.
			Server.get().sendAsync(m);
		}
		catch (Exception e)
		{
		}
	}

	private void onEntityPanelSetEntityClick()
	{
		// The typed texts are passed straight through without validation.
		smEntityPanel.setEntity(smEntityPanelTypeField.getText(), smEntityPanelIdField.getText());
	}

	private void onEntityPanelSetVisibleClick()
	{
		// Each click flips the panel between shown and hidden.
		smEntityPanel.setVisible(!smEntityPanel.isVisible());
	}

	private void onTreeSelectionChanged(SmTreeData.Item item)
	{
		// A null item carries no entity, so the panel keeps showing what it had.
		if (item == null)
			return;
		smEntityPanel.setEntity(item.getType(), item.getId());
	}

	private void onDumpSmStateClick()
	{
		// Builds one line per entity from its toString and shows the text in an info dialog with
		// an empty title. An empty list gives an empty text.
		List<SmEntity> allData = StatusManager.get().getAllData();

		StringBuilder sb = new StringBuilder();
		for (SmEntity e : allData)
		{
			sb.append(e.toString());
			sb.append("\n");
		}
		InfoTextDialog.execute(this, "", sb.toString());
	}

}
