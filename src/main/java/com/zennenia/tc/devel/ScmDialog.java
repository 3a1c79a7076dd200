/*
 * Dialog for driving the Windows service control manager through the Scm wrapper. The user types a
 * service name, up to two dependency names and an executable name, then creates, deletes, queries,
 * starts or stops that service. Preset buttons beside each field either clear it or fill it with a
 * name from ServiceCommon. Every action handler first calls openScm, which opens one Scm handle
 * the first time and keeps it in the scm field for later clicks; the handle is closed only when
 * the window closes. A WinError from any of these calls is passed to Common.error instead of
 * propagating.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.platform.win32.Scm;
import com.zennenia.tc.platform.win32.WinError;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class ScmDialog extends TCDialog
{
	/**
	 * Shared SCM handle, where null means not open. openScm sets it and closeScm clears it. Each
	 * handler checks it right after openScm to decide whether to go on.
	 */
	private Scm scm = null;

	private JTextField serviceName;

	private JTextField depServiceName1;
	private JTextField depServiceName2;

	private JTextField binName;
	private JTextArea statusArea;

	protected ScmDialog(JDialog xOwner)
	{
		super(xOwner, "SCM");
		setSize(800, 600);
		setResizable(true);
		center();
		// With a null layout nothing is arranged automatically, so every component below is placed
		// by setBounds in absolute pixels. Moving a row means editing the y value of every
		// component in it.
		setLayout(null);

		JLabel xServiceNameLabel;
		xServiceNameLabel = new JLabel("Service name:");
		add(xServiceNameLabel);
		xServiceNameLabel.setBounds(10, 20, 200, 20);
		serviceName = new TextFieldWithContextMenu();
		add(serviceName);
		serviceName.setBounds(210, 20, 200, 20);
		{
			// Each row gets four preset buttons at x 410, 460, 510 and 560. The first has a blank
			// label and empties the field; m, f and s fill in names from ServiceCommon.
			JButton xServiceNameC = createServiceNameButton(serviceName, " ", "");
			add(xServiceNameC);
			xServiceNameC.setBounds(410, 20, 50, 20);
			JButton xServiceNameM = createServiceNameButton(serviceName, "m", ServiceCommon.getMysqlServiceName());
			add(xServiceNameM);
			xServiceNameM.setBounds(460, 20, 50, 20);
			JButton xServiceNameF = createServiceNameButton(serviceName, "f", ServiceCommon.getFirebirdServiceName());
			add(xServiceNameF);
			xServiceNameF.setBounds(510, 20, 50, 20);
			JButton xServiceNameS = createServiceNameButton(serviceName, "s", ServiceCommon.getSphinxdServiceName());
			add(xServiceNameS);
			xServiceNameS.setBounds(560, 20, 50, 20);

		}

		xServiceNameLabel = new JLabel("Dep. service name 1:");
		add(xServiceNameLabel);
		xServiceNameLabel.setBounds(10, 50, 200, 20);
		depServiceName1 = new TextFieldWithContextMenu();
		add(depServiceName1);
		depServiceName1.setBounds(210, 50, 200, 20);
		{
			JButton xServiceNameC = createServiceNameButton(depServiceName1, " ", "");
			add(xServiceNameC);
			xServiceNameC.setBounds(410, 50, 50, 20);
			JButton xServiceNameM = createServiceNameButton(depServiceName1, "m", ServiceCommon.getMysqlServiceName());
			add(xServiceNameM);
			xServiceNameM.setBounds(460, 50, 50, 20);
			JButton xServiceNameF = createServiceNameButton(depServiceName1, "f", ServiceCommon.getFirebirdServiceName());
			add(xServiceNameF);
			xServiceNameF.setBounds(510, 50, 50, 20);
			JButton xServiceNameS = createServiceNameButton(depServiceName1, "s", ServiceCommon.getSphinxdServiceName());
			add(xServiceNameS);
			xServiceNameS.setBounds(560, 50, 50, 20);

		}

		xServiceNameLabel = new JLabel("Dep. service name 2:");
		add(xServiceNameLabel);
		xServiceNameLabel.setBounds(10, 70, 200, 20);
		depServiceName2 = new TextFieldWithContextMenu();
		add(depServiceName2);
		depServiceName2.setBounds(210, 70, 200, 20);
		{
			JButton xServiceNameC = createServiceNameButton(depServiceName2, " ", "");
			add(xServiceNameC);
			xServiceNameC.setBounds(410, 70, 50, 20);
			JButton xServiceNameM = createServiceNameButton(depServiceName2, "m", ServiceCommon.getMysqlServiceName());
			add(xServiceNameM);
			xServiceNameM.setBounds(460, 70, 50, 20);
			JButton xServiceNameF = createServiceNameButton(depServiceName2, "f", ServiceCommon.getFirebirdServiceName());
			add(xServiceNameF);
			xServiceNameF.setBounds(510, 70, 50, 20);
			JButton xServiceNameS = createServiceNameButton(depServiceName2, "s", ServiceCommon.getSphinxdServiceName());
			add(xServiceNameS);
			xServiceNameS.setBounds(560, 70, 50, 20);

		}

		xServiceNameLabel = new JLabel("Service .exe name:");
		add(xServiceNameLabel);
		xServiceNameLabel.setBounds(10, 100, 200, 20);
		binName = new TextFieldWithContextMenu();
		add(binName);
		binName.setBounds(210, 100, 200, 20);
		{
			// The .exe row fills from the ServiceCommon binary-name getters, not the service-name
			// getters used by the three rows above.
			JButton xServiceNameC = createServiceNameButton(binName, " ", "");
			add(xServiceNameC);
			xServiceNameC.setBounds(410, 100, 50, 20);
			JButton xServiceNameM = createServiceNameButton(binName, "m", ServiceCommon.getMysqlBinName());
			add(xServiceNameM);
			xServiceNameM.setBounds(460, 100, 50, 20);
			JButton xServiceNameF = createServiceNameButton(binName, "f", ServiceCommon.getFirebirdBinName());
			add(xServiceNameF);
			xServiceNameF.setBounds(510, 100, 50, 20);
			JButton xServiceNameS = createServiceNameButton(binName, "s", ServiceCommon.getSphinxdBinName());
			add(xServiceNameS);
			xServiceNameS.setBounds(560, 100, 50, 20);
		}

		JButton xActionButton;
		xActionButton = new JButton("Create service");
		add(xActionButton);
		xActionButton.setBounds(10, 130, 200, 20);
		// The five action buttons are stacked 20 pixels apart starting at y 130, and each one only
		// forwards to its handler method.
		xActionButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onCreateClick();
			}
		});

		xActionButton = new JButton("Delete service");
		add(xActionButton);
		xActionButton.setBounds(10, 150, 200, 20);
		xActionButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onDeleteClick();
			}
		});

		xActionButton = new JButton("Query service status");
		add(xActionButton);
		xActionButton.setBounds(10, 170, 200, 20);
		xActionButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onQueryClick();
			}
		});

		xActionButton = new JButton("Start service");
		add(xActionButton);
		xActionButton.setBounds(10, 190, 200, 20);
		xActionButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onStartClick();
			}
		});

		xActionButton = new JButton("Stop service");
		add(xActionButton);
		xActionButton.setBounds(10, 210, 200, 20);
		xActionButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onStopClick();
			}
		});

		// Read-only output area. Only the query handler writes to it, replacing its whole text
		// with the returned status.
		statusArea = new TextAreaWithContextMenu();
		add(statusArea);
		statusArea.setBounds(10, 240, 400, 100);
		statusArea.setEditable(false);
		statusArea.setBorder(new LineBorder(Color.BLACK));
		
		addWindowListener(new WindowAdapter() {
			  @Override
			  public void windowClosing(WindowEvent e) {
			    // The handle is released before dispose so the SCM connection does not outlive the
			    // dialog. closeScm does nothing if no handle was opened.
			    closeScm();
				dispose();
			  }
			});		
	}

	// helper method to create service name buttons 
	
	private JButton createServiceNameButton(JTextField targetField, String text, String textToSet)
	{
		// Listener that captures its own field and preset text, so each button writes the same
		// fixed value into the same field on every press, whatever the field held before.
		final class ServiceNameButton implements ActionListener
		{
			private JTextField  targetField;
			private String textToSet;
			
			public ServiceNameButton(JTextField targetField, String textToSet)
			{
				this.targetField = targetField;
				this.textToSet = textToSet; 
			}
			
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				targetField.setText( textToSet );
			}
		};
		
		JButton button = new JButton(text);
		button.addActionListener(new ServiceNameButton(targetField, textToSet));
		return button;
	}
	
	
	public static void execute(JDialog xOwner)
	{
		ScmDialog xInstance = new ScmDialog(xOwner);
		xInstance.setVisible(true);
	}

	private void openScm()
	{
		// The handle is opened at most once, and later clicks reuse it. On WinError scm stays
		// null, which is how callers detect the failure, and the next click tries the open again.
		if (scm != null)
			return; // already opened
		try
		{
			scm = Scm.open();
		}
		catch (WinError e)
		{
			Common.error(this, e.toString());
		}
	}

	private void closeScm()
	{
		if (scm == null)
			return; // already closed
		try
		{
			scm.close();
		}
		catch (WinError e)
		{
			Common.error(this, e.toString());
		}
		// Cleared even when close threw, so a later openScm requests a fresh handle instead of
		// reusing the one that failed.
		scm = null;
	}

	private void onCreateClick()
	{
		openScm();
		if (scm == null)
			return;

		// deps gets two entries when both dependency fields are non-empty, one entry when only the
		// first is, and stays null otherwise. For example, dep1 "A" and dep2 "" give {"A"}.
		String[] deps = null;
		final String dep1 = depServiceName1.getText();
		final String dep2 = depServiceName2.getText();
		if (dep1.length() > 0 && dep2.length() > 0)
		{
			deps = new String[2];
			deps[0] = dep1;
			deps[1] = dep2;
		}
		else if (dep1.length() > 0)
		{
			deps = new String[1];
			deps[0]=dep1;			
		}

		
		try
		{
			// Field texts are passed as typed, with no trimming or emptiness checks. Anything Scm
			// rejects comes back as a WinError.
			scm.createService(serviceName.getText(), binName.getText(), deps);
		}
		catch (WinError e)
		{
			Common.error(this, e.toString());
		}
	}

	private void onDeleteClick()
	{
		openScm();
		if (scm == null)
			return;
		try
		{
			scm.deleteService(serviceName.getText());
		}
		catch (WinError e)
		{
			Common.error(this, e.toString());
		}
	}

	private void onQueryClick()
	{
		openScm();
		if (scm == null)
			return;
		try
		{
			// The user sees the status object's toString. If the query fails, the previous status
			// text stays in place.
			Scm.SERVICE_STATUS xSERVICE_STATUS = scm.queryServiceStatus(serviceName.getText());
			statusArea.setText(xSERVICE_STATUS.toString());
		}
		catch (WinError e)
		{
			Common.error(this, e.toString());
		}
	}

	private void onStartClick()
	{
		openScm();
		if (scm == null)
			return;
		try
		{
			scm.startService(serviceName.getText(), null);
		}
		catch (WinError e)
		{
			Common.error(this, e.toString());
		}
	}

	private void onStopClick()
	{
		openScm();
		if (scm == null)
			return;
		try
		{
			scm.stopService(serviceName.getText());
		}
		catch (WinError e)
		{
			Common.error(this, e.toString());
		}
	}

}
