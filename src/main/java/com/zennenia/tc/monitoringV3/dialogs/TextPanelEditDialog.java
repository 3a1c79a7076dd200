/*
 * A resizable editor dialog for a monitoring item's text-panel format string. execute copies the
 * item's format into the text area, shows the dialog, and writes the edited text back to the item
 * only when OK closed it. The variables button inserts a chosen variable, wrapped in percent
 * signs, at the caret. OK and Cancel set the shared result flag before disposing, and execute
 * reads that flag once setVisible returns.
 */
package com.zennenia.tc.monitoringV3.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.monitoring.templateblocks.EventItemVarDataSource;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TextPanelEditDialog extends TCDialog
{
	private RestrictedArea                        editArea;
	private JPanel                                buttonsPanel;
	private JButton                               varsButton;
	private JButton                               okButton;
	private JButton                               cancelButton;
	private boolean                               result;
	
	public TextPanelEditDialog(JDialog xOwner, String windowName)
	{
		super(xOwner, windowName);
		initialize();
	}
	
	public TextPanelEditDialog(JFrame xOwner, String windowName)
	{
		super(xOwner, windowName);
		initialize();
	}
	
	private void initialize()
	{
		setLayout(new BorderLayout());
		setResizable(true);
		editArea=new RestrictedArea(0, 0, 4000);
		JScrollPane pane=new JScrollPane(editArea);
		pane.setMinimumSize(new Dimension(210, 90));
		add(pane, BorderLayout.CENTER);
		buttonsPanel=new JPanel();
		// With a null layout the buttons are placed only by absolute bounds, which is why a resize
		// listener is needed to move them.
		buttonsPanel.setLayout(null);
		buttonsPanel.setMinimumSize(new Dimension(210, 90));
		buttonsPanel.setPreferredSize(new Dimension(210, 90));
		add(buttonsPanel, BorderLayout.EAST);
		varsButton=new JButton(Common.getStr("MonitoringV3.TextPanelEditDialog.Vars"));
		varsButton.setBounds(5, 5, 200, 30);
		varsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onVarsButtonClicked();
			}
		});
		buttonsPanel.add(varsButton);
		okButton=new JButton(Common.getStr("Common.ok"));
		// The panel has not been laid out yet, so its height is likely still 0 and this y position
		// is provisional until the resize listener recomputes it.
		okButton.setBounds(5, buttonsPanel.getHeight()-50, 200, 20);
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onOkButtonClicked();
			}
		});
		buttonsPanel.add(okButton);
		cancelButton=new JButton(Common.getStr("Common.cancel"));
		cancelButton.setBounds(5, buttonsPanel.getHeight()-25, 200, 20);
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onCancelButtonClicked();
			}
		});
		buttonsPanel.add(cancelButton);
		// Pins OK 50 px and Cancel 25 px above the button panel's bottom edge. For example, a 360
		// px panel puts OK at y=310 and Cancel at y=335, each 20 px tall.
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				cancelButton.setLocation(5, buttonsPanel.getHeight()-25);
				okButton.setLocation(5, buttonsPanel.getHeight()-50);
			}
		});
		setSize(700, 400);
		center();
		// Starting false means closing the window without either button counts as cancel.
		result=false;
	}
	
	private void onVarsButtonClicked()
	{
		String sVar=CondVarDialog.execute(this, EventItemVarDataSource.getVars());
		// A null return means no variable was chosen, so the text is left unchanged.
		if (sVar==null) return;
		int offset=editArea.getCaretPosition();
		// Choosing variable X at caret 3 inserts "%X%" starting at offset 3.
		editArea.insert("%"+sVar+"%", offset);
		editArea.requestFocusInWindow();
	}
	
	private void onOkButtonClicked()
	{
		result=true;
		dispose();
	}
	
	private void onCancelButtonClicked()
	{
		result=false;
		dispose();
	}
	
	public boolean execute(MonItem item)
	{
		editArea.setText(item.getTPFormat());
		setVisible(true);
		// The item's format is overwritten only after OK; Cancel leaves the item untouched.
		if (result)
			item.setTPFormat(editArea.getText());
		return result;
	}
}
