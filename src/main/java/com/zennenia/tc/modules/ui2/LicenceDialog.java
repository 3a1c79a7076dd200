/*
 * Shows the licence state reported by the server and offers commands that act on it. The
 * constructor builds fixed panels, registers the dialog as a ModuleManager listener (removed again
 * on windowClosed) and sends the first info request. The reply callback parses the reply into a
 * LicenceData, then schedules updateControls on the event thread. updateControls picks which data
 * set to display, which command rows to lay out and which status message to show. Each command
 * either sends a request whose integer reply becomes a message box, or re-reads the licence with a
 * blocking request before writing a file or opening a further dialog; a licence update
 * notification repeats the whole request cycle.
 */
package com.zennenia.tc.modules.ui2;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.modules.ui.ModuleActivationDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

/**
 * As a ModuleManager.Listener the dialog rebuilds its whole display whenever onLicenceUpdated is
 * called, for as long as it stays registered.
 */
public class LicenceDialog extends TCDialog implements ModuleManager.Listener
{
	/**
	 * Shared by the status label and the command row texts: green marks an acceptable state, red
	 * one that needs action.
	 */
	final static Color green = ColorHandler.ForegroundColor.SUCCESS.getColor();
	final static Color red = ColorHandler.ForegroundColor.ERROR.getColor();

	/**
	 * Read once at construction from the active user's flag; every command button is created but
	 * stays disabled when the flag is false.
	 */
	private final boolean canEdit;
	private JPanel topPanel;
	private JLabel licenceNumberLabel;
	private JLabel licenceNumberField;
	private JButton licenceNumberCopyButton;
	private JPanel centerPanel;
	private JScrollPane licenceScroll;
	private JTextArea licenceArea;
	private JPanel rightPanel;

	/**
	 * Each constant is one kind of row in the right panel; the visible text comes from the string
	 * key "LicenceDialog.Cmd." plus the constant name, so renaming a constant needs a matching
	 * string entry.
	 */
	private enum Cmd
	{
		LOAD_LICENCE
		{
			public String getIconName()
			{
				return "icon-tab-default.gif";
			}
		},
		
		SAVE_LICENCE
		{
			public String getIconName()
			{
				return "icon-tab-default.gif";
			}
		},
		
		DEL_LICENCE
		{
			public String getIconName()
			{
				return "icon-tab-default.gif";
			}
		},
		
		ADD_HASP_MODULE
		{
			public String getIconName()
			{
				return "icon-tab-default.gif";
			}
		},
		
		ACT_CODE
		{
			public String getIconName()
			{
				return "icon-tab-default.gif";
			}
		},
		
		ACT_LICENCE 
		{
			public String getIconName()
			{
				return "icon-tab-default.gif";
			}
		},
		
		REBIND_LICENCE 
		{
			public String getIconName()
			{
				return "icon-tab-default.gif";
			}
		},
		
		SAVE_UNBOUNDPROOF 
		{
			public String getIconName()
			{
				return "icon-tab-default.gif";
			}
		},
		
		SAVE_LICENSE_FILE_ACTIVATION
		{
			public String getIconName()
			{
				return "icon-tab-default.gif";
			}
		},
		
		SAVE_LICENSE_TRANSFER_FILE
		{
			public String getIconName()
			{
				return "icon-tab-default.gif";
			}
		},
		
		SAVE_LICENSE_DEACTIVATION_CONFIRMATION_FILE
		{
			public String getIconName()
			{
				return "icon-tab-default.gif";
			}
		};
		
		public abstract String getIconName();

		/**
		 * For example SAVE_LICENCE looks up the key "LicenceDialog.Cmd.SAVE_LICENCE".
		 */
		public String getText()
		{
			return Common.getStr("LicenceDialog.Cmd." + name());
		}
	}

	/**
	 * One row of the right panel; cmd is what onCmdButtonClick matches against when the button
	 * fires.
	 */
	private static class CmdButton
	{
		private Cmd cmd;
		public JButton button;
		public JTextArea text;
	}

	/**
	 * List order is row order, and it is cleared together with rightPanel in clearDisplayedLicence
	 * so the two never disagree.
	 */
	private ArrayList<CmdButton> cmdButtons = new ArrayList<CmdButton>();
	private JPanel bottomPanel;
	private JLabel statusLabel;
	private JTextPane statusText;
	/**
	 * Target opened when a link inside statusText is clicked; only some status branches in
	 * updateControls assign it.
	 */
	private String url;

	private LicenceData licenceData = null; // MT - read/write

	/**
	 * Private so the dialog is only created through execute.
	 */
	private LicenceDialog(JFrame owner)
	{
		super(owner, Common.getStr("LicenceDialog.Title"));
		// The size is set before center so centring uses the final dimensions.
		setSize(830, 680);
		center();
		setLayout(new BorderLayout());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Read only here, so a change to the user's rights takes effect only in a newly opened
		// dialog.
		canEdit = ActiveUser.getFlag("USER_CNTLMODULES_EDIT");

		{
			topPanel = new JPanel();
			add(topPanel, BorderLayout.NORTH);
			topPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

			licenceNumberLabel = new JLabel(Common.getStr("LicenceDialog.CurrentLicence.Number"));
			topPanel.add(licenceNumberLabel);

			licenceNumberField = new JLabel();
			topPanel.add(licenceNumberField);

			licenceNumberCopyButton = new JButton(Common.createImageIcon("copy_small.png"));
			topPanel.add(licenceNumberCopyButton);
			licenceNumberCopyButton.setPreferredSize(new Dimension(25, 25));
			licenceNumberCopyButton.setToolTipText(Common.getStr("LicenceDialog.CurrentLicence.NumberCopy"));
			licenceNumberCopyButton.setFocusPainted(false);
			licenceNumberCopyButton.addActionListener(e -> onCopyLicenceNumberClick());
		}

		{
			centerPanel = new JPanel();
			add(centerPanel, BorderLayout.CENTER);
			centerPanel.setLayout(new BorderLayout());

			// Read-only; it only shows the human-readable licence text chosen by updateControls.
			licenceArea = new TextAreaWithContextMenu();
			licenceArea.setEditable(false);
			licenceScroll = new JScrollPane(licenceArea);
			centerPanel.add(licenceScroll, BorderLayout.CENTER);

			// With a null layout the rows added by addCmdImpl are placed only by their explicit
			// bounds; the 300 width fits the 10 px margin, 40 px button, 5 px gap and 240 px text.
			rightPanel = new JPanel();
			rightPanel.setPreferredSize(new Dimension(300, 1000));
			rightPanel.setLayout(null);
			add(rightPanel, BorderLayout.EAST);
		}

		{
			// Also absolutely positioned: status label at the top, scrolling status text below it
			// and the OK button to the right.
			bottomPanel = new JPanel();
			bottomPanel.setPreferredSize(new Dimension(1000, 130));
			bottomPanel.setLayout(null);
			add(bottomPanel, BorderLayout.SOUTH);

			statusLabel = new JLabel();
			bottomPanel.add(statusLabel);
			statusLabel.setBounds(5, 5, 500, 30);
			statusLabel.setFont(statusLabel.getFont().deriveFont(20.0f));

			statusText = new JTextPane();
			// Matching the dialog background makes the HTML status pane look like plain text
			// rather than an input field.
			statusText.setBackground(getBackground());
			JScrollPane jsp = new JScrollPane(statusText);
			jsp.setBounds(5, 40, 500, 80);
			bottomPanel.add(jsp);
			statusText.setContentType("text/html");
			statusText.setEditable(false);
			// viewToModel turns the click point into a document offset (negative when nothing is
			// there); if the character there carries an HTML A attribute the click was on a link,
			// and whatever link it is, the url field is opened in the desktop browser. Browser
			// failures are logged only.
			statusText.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					int pos = statusText.viewToModel(e.getPoint());
					if (pos >= 0)
					{
						Element elem = statusText.getStyledDocument().getCharacterElement(pos);
						if (elem.getAttributes().getAttribute(HTML.Tag.A) != null)
						{
							try
							{
								Desktop.getDesktop().browse(new URI(url));
							}
							catch (Exception ex)
							{
								Common.logException(ex);
							}
						}
					}
				}
			});

			JButton okButton = new JButton(Common.getStr("Common.ok"));
			bottomPanel.add(okButton);
			okButton.setBounds(530, 70, 280, 45);
			// dispose fires windowClosed, which unregisters the listener below.
			okButton.addActionListener(e -> dispose());
		}

		// Starts with "?" as the number and the loading text until the first reply arrives.
		clearDisplayedLicence();

		// Registered here and removed in windowClosed, which fires both for the close box
		// (DISPOSE_ON_CLOSE) and for dispose(), so notifications stop once the dialog is gone.
		ModuleManager.get().addListener(this);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				ModuleManager.get().delListener(LicenceDialog.this);
			}
		});

		// Sent last, after every widget exists, because the reply path ends in updateControls,
		// which touches all of them.
		requestData();
	}

	/**
	 * Leaves the status label and text alone; updateControls resets those itself after rebuilding
	 * the rows.
	 */
	private void clearDisplayedLicence()
	{
		licenceNumberField.setText("?");
		licenceArea.setText(Common.getStr("LicenceDialog.CurrentLicence.Loading"));
		cmdButtons.clear();
		rightPanel.removeAll();
	}

	public static void execute(JFrame owner)
	{
		LicenceDialog d = new LicenceDialog(owner);
		d.setVisible(true);
	}

	/**
	 * Clearing licenceData first makes any updateControls that runs before the reply stop early,
	 * leaving the loading placeholder. The clearing of widgets is queued with invokeLater because
	 * this method also runs from onLicenceUpdated. A send failure is reported with fatalError.
	 */
	private void requestData()
	{
		licenceData = null;
		SwingUtilities.invokeLater(this::clearDisplayedLicence);

		try
		{
			Message request = new Message();
			request.putRequestHeader(260);
			request.putInt(1);
			Server.get().sendRequest(request, 3000, new ServerReplyListener()
			{
				@Override
				public void onReplyReceived(Message xMessage)
				{
					onGetInfoReplyReceived(xMessage);
				}

				@Override
				public void onReplyTimedout()
				{
					onGetInfoReplyTimedout();
				}
			});
		}
		catch (Exception e)
		{
			Common.fatalError(this, e.toString());
		}
	}

	/**
	 * The new LicenceData is published only after extract succeeds, so a reply that fails to parse
	 * never replaces the field; updateControls, queued on the event thread, reads the field when
	 * it runs.
	 */
	public void onGetInfoReplyReceived(Message xMessage)
	{
		try
		{
			LicenceData newLicenceData = new LicenceData();
			newLicenceData.extract(xMessage);
			licenceData = newLicenceData;
			SwingUtilities.invokeLater(this::updateControls);
		}
		catch (Exception e)
		{
			Common.fatalError(this, e.toString());
		}
	}

	/**
	 * A timed-out info request closes the dialog after the error box, which also unregisters the
	 * listener.
	 */
	public void onGetInfoReplyTimedout()
	{
		showServerTimeoutError();
		dispose();
	}

	@Override
	public void onLicenceUpdated()
	{
		requestData();
	}

	private void addCmdImpl(Cmd cmd)
	{
		addCmdImpl(cmd, null);
	}

	/**
	 * Row n (zero-based) sits at y = 10 + n*50, so with a 40 px height each row leaves a 10 px
	 * gap: the third row (n = 2) gets y = 110. A null color keeps the text area's default
	 * foreground.
	 */
	private void addCmdImpl(Cmd cmd, Color color)
	{
		CmdButton x = new CmdButton();
		x.cmd = cmd;
		x.button = new JButton(Common.createImageIcon(cmd.getIconName()));
		x.button.addActionListener(e -> onCmdButtonClick(e));
		x.button.setFocusPainted(false);
		x.text = new TextAreaWithContextMenu(cmd.getText());
		x.text.setEditable(false);
		x.text.setBackground(getBackground());
		x.text.setLineWrap(true);
		x.text.setWrapStyleWord(true);
		if (color != null)
			x.text.setForeground(color);

		cmdButtons.add(x);

		int n = cmdButtons.size() - 1;

		rightPanel.add(x.button);
		x.button.setBounds(10, 10 + n * 50, 40, 40);
		rightPanel.add(x.text);
		x.text.setBounds(55, 10 + n * 50, 240, 40);

		// Needed because rows are added to an already visible panel with a null layout; without
		// these calls new rows may not be painted.
		rightPanel.revalidate();
		rightPanel.repaint();

		// Disabled buttons still show their text, so users without edit rights see the commands
		// but cannot run them.
		x.button.setEnabled(canEdit);
	}

	/**
	 * Copies whatever the number label holds, which is "?" while nothing is loaded; clipboard
	 * errors are only logged.
	 */
	private void onCopyLicenceNumberClick()
	{
		try
		{
			Clipboard xCb = Toolkit.getDefaultToolkit().getSystemClipboard();
			xCb.setContents(new StringSelection(licenceNumberField.getText()), null);
		}
		catch (Exception xE)
		{
			Common.logException(xE);
		}
	}

	// licenceData.is() tests the status bits reported by the server
	private void updateControls()
	{
		// Every refresh starts from an empty right panel so rows are not duplicated; if no data
		// has arrived yet the dialog stays in its loading state.
		clearDisplayedLicence();

		if (licenceData == null)
			return;
		
		// Chooses which of normalizedData, effectiveData, fileData or haspData feeds both the
		// number and the licence text; the first matching branch wins, so bit 8192 overrides every
		// other case.
		if (licenceData.is(8192))
		{
			licenceNumberField.setText(LicenceData.getHumanReadableLicenceNumber(licenceData.normalizedData));
			licenceArea.setText(LicenceData.getHumanReadableLicence(licenceData.normalizedData));
		}
		else if (licenceData.is(4))
		{
			// Within bit 4, effectiveData is shown when bit 32 is set and LicenceType is
			// SMALL_OFFICE, or when bit 16384 is set; otherwise fileData is shown.
			if (licenceData.is(32) && "SMALL_OFFICE".equals(LicenceData.getParam(licenceData.effectiveData, "LicenceType")))
			{
				licenceNumberField.setText(LicenceData.getHumanReadableLicenceNumber(licenceData.effectiveData));
				licenceArea.setText(LicenceData.getHumanReadableLicence(licenceData.effectiveData));
			}
			else if (licenceData.is(16384))
			{
				licenceNumberField.setText(LicenceData.getHumanReadableLicenceNumber(licenceData.effectiveData));
				licenceArea.setText(LicenceData.getHumanReadableLicence(licenceData.effectiveData));
			}
			else
			{
				licenceNumberField.setText(LicenceData.getHumanReadableLicenceNumber(licenceData.fileData));
				licenceArea.setText(LicenceData.getHumanReadableLicence(licenceData.fileData));
			}
		}
		else if (licenceData.is(1) && !licenceData.is(512))
		{
			// haspData is used only when bit 1 is set without bit 512; every remaining case falls
			// to effectiveData.
			licenceNumberField.setText(LicenceData.getHumanReadableLicenceNumber(licenceData.haspData));
			licenceArea.setText(LicenceData.getHumanReadableLicence(licenceData.haspData));
		}
		else
		{
			licenceNumberField.setText(LicenceData.getHumanReadableLicenceNumber(licenceData.effectiveData));
			licenceArea.setText(LicenceData.getHumanReadableLicence(licenceData.effectiveData));
		}

		// LOAD_LICENCE is always the first row, so it always sits at y = 10.
		addCmdImpl(Cmd.LOAD_LICENCE);

		// Example with bits 4 and 16 set but not 8 or 32: SAVE_LICENCE is red, the second branch
		// below adds SAVE_LICENSE_TRANSFER_FILE, and DEL_LICENCE follows because 32 is clear,
		// giving rows LOAD, SAVE, TRANSFER and DEL at y = 10, 60, 110 and 160.
		if (licenceData.is(4))
		{
			if (!licenceData.is(32) && !licenceData.is(8) && licenceData.is(16))
				addCmdImpl(Cmd.SAVE_LICENCE, red);
			else
				addCmdImpl(Cmd.SAVE_LICENCE);
			
			// With neither 16 nor 8 set, a file row is added unless bit 16384 is set: the
			// deactivation confirmation when 2048 is set, otherwise the activation file.
			if (!licenceData.is(16) && !licenceData.is(8))
			{
				if (!licenceData.is(16384))
				{
					if (licenceData.is(2048))
						addCmdImpl(Cmd.SAVE_LICENSE_DEACTIVATION_CONFIRMATION_FILE, red);
					else
						addCmdImpl(Cmd.SAVE_LICENSE_FILE_ACTIVATION, red);
				}
			}
			else if (!licenceData.is(32) && !licenceData.is(8))
			{
				addCmdImpl(Cmd.SAVE_LICENSE_TRANSFER_FILE, red);
			}
			else if (licenceData.is(32) && "1".equals(LicenceData.getParam(licenceData.effectiveData, "Hint.AskToSaveProof")))
			{
				// Offered only when bit 32 is set and the effective licence carries the parameter
				// Hint.AskToSaveProof equal to "1".
				addCmdImpl(Cmd.SAVE_UNBOUNDPROOF, red);
			}
			
			// Delete is offered when bit 32 is clear or when bit 1024 is set.
			if (!licenceData.is(32) || licenceData.is(1024))
				addCmdImpl(Cmd.DEL_LICENCE);
		}
		else if (licenceData.is(2))
		{
			// Reached only when bit 4 is clear, so the HASP module row never appears together with
			// the file commands.
			addCmdImpl(Cmd.ADD_HASP_MODULE);
		}


		// Both status fields are cleared first because some branches set only the label; for
		// example bit 64 with neither 8 nor 16 gives a green label and an empty text, and with
		// both set the bit 16 text wins because it is assigned last.
		statusLabel.setText("");
		statusText.setText("");
		// Branches are tested in order and the first match wins, so earlier tests shadow later
		// ones: a status with bits 4, 64 and 1024 shows OkUsingFile, never FileObsolete.
		if (licenceData.is(128) && !licenceData.is(1) && !licenceData.is(4))
		{
			statusLabel.setText(Common.getStr("LicenceDialog.Status.OkUsingFree.Label"));
			statusLabel.setForeground(green);
			url = "https://vendor.example/personal";
			statusText.setText(Common.getStr("LicenceDialog.Status.OkUsingFree.Text"));
		}
		else if (licenceData.is(2) && !licenceData.is(4))
		{
			statusLabel.setText(Common.getStr("LicenceDialog.Status.OkUsingHasp.Label"));
			statusLabel.setForeground(green);
			statusText.setText(Common.getStr("LicenceDialog.Status.OkUsingHasp.Text"));
		}
		else if (licenceData.is(64))
		{
			statusLabel.setText(Common.getStr("LicenceDialog.Status.OkUsingFile.Label"));
			statusLabel.setForeground(green);
			if (licenceData.is(8))
				statusText.setText(Common.getStr("LicenceDialog.Status.OkUsingFile.TextHasp"));
			if (licenceData.is(16))
				statusText.setText(Common.getStr("LicenceDialog.Status.OkUsingFile.TextSysId"));
		}
		else if (licenceData.is(4) && licenceData.is(16384))
		{
			statusLabel.setText(Common.getStr("LicenceDialog.Status.InvalidPackage.Label"));
			statusLabel.setForeground(red);
			statusText.setText(Common.getStr("LicenceDialog.Status.InvalidPackage.Text"));
		}
		else if (licenceData.is(4) && !licenceData.is(8) && !licenceData.is(16))
		{
			// Within bit 4 with neither 8 nor 16 set, bit 2048 selects the green Unbound message,
			// otherwise the red FileNotActivated one.
			if (licenceData.is(2048))
			{
				statusLabel.setText(Common.getStr("LicenceDialog.Status.Unbound.Label"));
				statusLabel.setForeground(green);
				url = "https://vendor.example/personal";
				statusText.setText(Common.getStr("LicenceDialog.Status.Unbound.Text"));
			}
			else
			{
				statusLabel.setText(Common.getStr("LicenceDialog.Status.FileNotActivated.Label"));
				statusLabel.setForeground(red);
				url = "https://vendor.example/personal";
				statusText.setText(Common.getStr("LicenceDialog.Status.FileNotActivated.Text"));
			}
		}
		else if (licenceData.is(4) && licenceData.is(8) && !licenceData.is(32))
		{
			statusLabel.setText(Common.getStr("LicenceDialog.Status.FileBoundToOtherHasp.Label"));
			statusLabel.setForeground(red);
			statusText.setText(Common.getStr("LicenceDialog.Status.FileBoundToOtherHasp.Text"));
		}
		else if (licenceData.is(4) && licenceData.is(16) && !licenceData.is(32))
		{
			statusLabel.setText(Common.getStr("LicenceDialog.Status.FileBoundToOtherSysId.Label"));
			statusLabel.setForeground(red);
			url = "https://vendor.example/personal";
			statusText.setText(Common.getStr("LicenceDialog.Status.FileBoundToOtherSysId.Text"));
		}
		else if (licenceData.is(4) && licenceData.is(1024))
		{
			statusLabel.setText(Common.getStr("LicenceDialog.Status.FileObsolete.Label"));
			statusLabel.setForeground(red);
			statusText.setText(Common.getStr("LicenceDialog.Status.FileObsolete.Text"));
		}
		else if (licenceData.is(4) && licenceData.is(4096))
		{
			statusLabel.setText(Common.getStr("LicenceDialog.Status.FileExpired.Label"));
			statusLabel.setForeground(red);
			statusText.setText(Common.getStr("LicenceDialog.Status.FileExpired.Text"));
		}
		else if (!licenceData.is(4) && licenceData.is(1) && licenceData.is(512))
		{
			statusLabel.setText(Common.getStr("LicenceDialog.Status.HaspObsolete.Label"));
			statusLabel.setForeground(red);
			statusText.setText(Common.getStr("LicenceDialog.Status.HaspObsolete.Text"));
		}
		else if (licenceData.is(256))
		{
			// Reached only when none of the file or HASP cases above matched.
			statusLabel.setText(Common.getStr("LicenceDialog.Status.OkSwDemo.Label"));
			statusLabel.setForeground(green);
			statusText.setText(Common.getStr("LicenceDialog.Status.OkSwDemo.Text"));
		}
		else
		{
			// Fallback label chosen by bit 64, then bit 2, else red; the text appends the raw
			// status value after the localized prefix and a space.
			if (licenceData.is(64))
			{
				statusLabel.setText(Common.getStr("LicenceDialog.Status.Other.FileUsedLabel"));
				statusLabel.setForeground(green);
			}
			else if (licenceData.is(2))
			{
				statusLabel.setText(Common.getStr("LicenceDialog.Status.Other.HaspUsedLabel"));
				statusLabel.setForeground(green);
			}
			else
			{
				statusLabel.setText(Common.getStr("LicenceDialog.Status.Other.NoneUsedLabel"));
				statusLabel.setForeground(red);
			}
			statusText.setText(Common.getStr("LicenceDialog.Status.Other.TextStatusCode") + " " + licenceData.status);
		}


		// Both texts were just replaced, so the carets are reset to scroll each view back to its
		// start.
		licenceArea.setCaretPosition(0);
		statusText.setCaretPosition(0);
	}

	/**
	 * Finds the row whose button fired, calls the handler for its cmd and returns after that first
	 * match; a source not in the list does nothing.
	 */
	private void onCmdButtonClick(ActionEvent e)
	{
		for (CmdButton x : cmdButtons)
			if (x.button == e.getSource())
			{
				if (x.cmd == Cmd.LOAD_LICENCE)
					onCmdButtonClick_LOAD_LICENCE();
				if (x.cmd == Cmd.SAVE_LICENCE)
					onCmdButtonClick_SAVE_LICENCE();
				if (x.cmd == Cmd.DEL_LICENCE)
					onCmdButtonClick_DEL_LICENCE();
				if (x.cmd == Cmd.ADD_HASP_MODULE)
					onCmdButtonClick_ADD_HASP_MODULE();
				if (x.cmd == Cmd.ACT_CODE)
					onCmdButtonClick_ACT_CODE();
				if (x.cmd == Cmd.ACT_LICENCE)
					onCmdButtonClick_ACT_LICENCE();
				if (x.cmd == Cmd.REBIND_LICENCE)
					onCmdButtonClick_REBIND_LICENCE();
				if (x.cmd == Cmd.SAVE_UNBOUNDPROOF)
					onCmdButtonClick_SAVE_UNBOUNDPROOF();
				if (x.cmd == Cmd.SAVE_LICENSE_FILE_ACTIVATION)
					onCmdButtonClick_SAVE_LICENSE_FILE_ACTIVATION();
				if (x.cmd == Cmd.SAVE_LICENSE_TRANSFER_FILE)
					onCmdButtonClick_SAVE_LICENSE_TRANSFER_FILE();
				if (x.cmd == Cmd.SAVE_LICENSE_DEACTIVATION_CONFIRMATION_FILE)
					onCmdButtonClick_SAVE_LICENSE_DEACTIVATION_CONFIRMATION_FILE();
				return;
			}
	}

	private void showServerTimeoutError()
	{
		Common.error(this, Common.getStr("LicenceDialog.ServerTimedOut"));
	}


	/**
	 * Picks a .lic file, reads it fully into memory and sends it with request header 260 and sub
	 * request 2; file-read and send failures show the same message, and the outcome arrives in
	 * onLoadLicenceReply.
	 */
	private void onCmdButtonClick_LOAD_LICENCE()
	{
		ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("LicenceDialog.LicFiles"));
		xFilter.addExtension("lic");

		// The same "Licence.LastDir" key is used by the save chooser, so load and save start in
		// the same directory.
		KeepPathFileChooser xFileChooser = new KeepPathFileChooser("Licence.LastDir");
		xFileChooser.setFileFilter(xFilter);
		int r = xFileChooser.showOpenDialog(this);
		if (r != JFileChooser.APPROVE_OPTION)
			return;

		File xFile = xFileChooser.getSelectedFile();

		byte[] bNewLicence = null;
		try
		{
			bNewLicence = Files.readAllBytes(Paths.get(xFile.getCanonicalPath()));
		}
		catch (Exception e)
		{
			Common.error(this, Common.getStr("LicenceDialog.Load.FailedToReadFile"));
			return;
		}

		try
		{
			Message request = new Message();
			request.putRequestHeader(260);
			request.putInt(2); // sub req: send file to server
			// The byte count is written before the bytes themselves.
			request.putInt(bNewLicence.length);
			request.putBin(bNewLicence);
			Server.get().sendRequest(request, 5000, new ServerReplyListener()
			{
				@Override
				public void onReplyReceived(Message xMessage)
				{
					onLoadLicenceReply(xMessage);
				}
				@Override
				public void onReplyTimedout()
				{
					showServerTimeoutError();
				}
			});
		}
		catch (Exception e)
		{
			Common.error(this, Common.getStr("LicenceDialog.Load.FailedToReadFile"));
			return;
		}
	}

	/**
	 * The reply's first integer is the result: 0 shows the done message, 1 to 6 each map to their
	 * own key (3 gives "LicenceDialog.Load.Error.3"), and any other value such as 7 or -2 shows
	 * the unknown-error text followed by the number.
	 */
	private void onLoadLicenceReply(Message xMessage)
	{
		int result = -1;
		try
		{
			result = xMessage.extractInt();
		}
		catch (Exception e)
		{
			// should never happen, but if server responded <> server error, so show some error and return
			Common.error(this, Common.getStr("LicenceDialog.WrongServerReply"));
			return;
		}
		if (result == 0)
			Common.info(this, Common.getStr("LicenceDialog.Load.Done"));
		else if (result >= 1 && result <= 6)
			Common.error(this, Common.getStr("LicenceDialog.Load.Error." + result));
		else
			Common.error(this, Common.getStr("LicenceDialog.Load.Error.Unknown") + " " + result);
	}

	/**
	 * Suggests licence.lic and appends .lic when the chosen name fails the filter, so "mylic"
	 * becomes "mylic.lic". The licence text is then fetched fresh with a blocking request and
	 * written with a PrintWriter, which replaces any existing content of that file.
	 */
	private void onCmdButtonClick_SAVE_LICENCE()
	{
		ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("LicenceDialog.LicFiles"));
		xFilter.addExtension("lic");

		KeepPathFileChooser xFileChooser = new KeepPathFileChooser("Licence.LastDir");
		xFileChooser.setFileFilter(xFilter);
		xFileChooser.setSelectedFile(new File("licence.lic"));
		int r = xFileChooser.showSaveDialog(this);
		if (r != JFileChooser.APPROVE_OPTION)
			return;

		File xFile = xFileChooser.getSelectedFile();

		if (!xFilter.accept(xFile))
			xFile = new File(xFile.toString() + ".lic");

		// reread licence from the server, so we'll really save current data from the server, not something may be outdated
		LicenceData curLicenceData = new LicenceData();
		if (!curLicenceData.blockingRequest())
		{
			showServerTimeoutError();
			return;
		}

		try
		{
			try (PrintWriter out = new PrintWriter(xFile.getCanonicalPath()))
			{
				out.print(curLicenceData.licenceTxt);
			}
		}
		catch(Exception e)
		{
			Common.error(this, Common.getStr("LicenceDialog.Save.FileWriteError"));
			return;
		}
	}

	/**
	 * After confirmation sends header 260 with sub request 3; the reply is handled in
	 * onDelLicenceReply, and a send failure is reported with fatalError.
	 */
	private void onCmdButtonClick_DEL_LICENCE()
	{
		if (!Common.askConfirm(this, Common.getStr("LicenceDialog.Del.Confirm")))
			return;

		try
		{
			Message request = new Message();
			request.putRequestHeader(260);
			request.putInt(3); // sub req: del file from server
			Server.get().sendRequest(request, 5000, new ServerReplyListener()
			{
				@Override
				public void onReplyReceived(Message xMessage)
				{
					onDelLicenceReply(xMessage);
				}
				@Override
				public void onReplyTimedout()
				{
					showServerTimeoutError();
				}
			});
		}
		catch (Exception e)
		{
			Common.fatalError(this, e.toString());
		}
	}

	/**
	 * Result 0 shows the done message, 1 maps to "LicenceDialog.Del.Error.1", and any other value
	 * shows the unknown-error text with the number.
	 */
	private void onDelLicenceReply(Message xMessage)
	{
		int result = -1;
		try
		{
			result = xMessage.extractInt();
		}
		catch (Exception e)
		{
			// should never happen, but if server responded <> server error, so show some error and return
			Common.error(this, Common.getStr("LicenceDialog.WrongServerReply"));
			return;
		}
		if (result == 0)
			Common.info(this, Common.getStr("LicenceDialog.Del.Done"));
		else if (result >= 1 && result <= 1)
			Common.error(this, Common.getStr("LicenceDialog.Del.Error." + result));
		else
			Common.error(this, Common.getStr("LicenceDialog.Del.Error.Unknown") + " " + result);
	}

	/**
	 * Delegates entirely to ModuleActivationDialog with this dialog as owner.
	 */
	private void onCmdButtonClick_ADD_HASP_MODULE()
	{
		ModuleActivationDialog.execute(this, 0, false);
	}

	private void onCmdButtonClick_ACT_CODE()
	{
		
	}
	
	/**
	 * Fetches the current licence, then opens PrepairReqDialog interactively with the activation
	 * texts and the action "activate"; on a timeout nothing is opened.
	 */
	private void onCmdButtonClick_ACT_LICENCE()
	{
		// reread licence from the server, so we'll really use current data from the server, not something may be outdated
		LicenceData curLicenceData = new LicenceData();
		if (!curLicenceData.blockingRequest())
		{
			showServerTimeoutError();
			return;
		}

		PrepairReqDialog.executeInteractive(
				this,
				true,
				Common.getStr("LicenceDialog.LicenceActDialog.Title"),
				Common.getStr("LicenceDialog.LicenceActDialog.Text"),
				Common.getStr("LicenceDialog.LicenceActDialog.OkButton"),
				Common.getStr("LicenceDialog.LicenceActDialog.Confirm"),
				curLicenceData,
				"activate"
				);
	}
	
	/**
	 * Same flow as ACT_LICENCE but with the rebind texts and the action "rebind".
	 */
	private void onCmdButtonClick_REBIND_LICENCE()
	{
		// reread licence from the server, so we'll really use current data from the server, not something may be outdated
		LicenceData curLicenceData = new LicenceData();
		if (!curLicenceData.blockingRequest())
		{
			showServerTimeoutError();
			return;
		}

		PrepairReqDialog.executeInteractive(
				this,
				true,
				Common.getStr("LicenceDialog.LicenceRebindDialog.Title"),
				Common.getStr("LicenceDialog.LicenceRebindDialog.Text"),
				Common.getStr("LicenceDialog.LicenceRebindDialog.OkButton"),
				Common.getStr("LicenceDialog.LicenceRebindDialog.Confirm"),
				curLicenceData,
				"rebind"
				);
	}
	
	/**
	 * Unlike the deactivation confirmation file, only the Action field is set and the request is
	 * built by PrepairReqDialog rather than here.
	 */
	private void onCmdButtonClick_SAVE_UNBOUNDPROOF()
	{
		LicenceData curLicenceData = new LicenceData();
		if (!curLicenceData.blockingRequest())
		{
			showServerTimeoutError();
			return;
		}

		HashMap<String, String> customFields = new HashMap<>();
		customFields.put("Action", "unbound");
		PrepairReqDialog.execute(
				this,
				customFields,
				curLicenceData
				);
	}
	
	/**
	 * Builds an activation request from the current licence with Action "activate" plus the four
	 * contact values stored in the configuration, then lets ExecReqDialog save the bytes.
	 */
	private void onCmdButtonClick_SAVE_LICENSE_FILE_ACTIVATION()
	{
		LicenceData curLicenceData = new LicenceData();
		if (!curLicenceData.blockingRequest())
		{
			showServerTimeoutError();
			return;
		}

		HashMap<String, String> customFields = new HashMap<>();
		customFields.put("Action", "activate");
		customFields.put("Act.Org", Configuration.get().getValueNoNull("Licence.contact.org"));
		customFields.put("Act.ContactName", Configuration.get().getValueNoNull("Licence.contact.name"));
		customFields.put("Act.ContactPhone", Configuration.get().getValueNoNull("Licence.contact.phone"));
		customFields.put("Act.ContactEmail", Configuration.get().getValueNoNull("Licence.contact.email"));
		
		byte[] reqBytes = curLicenceData.createReq(customFields);
		
		ExecReqDialog.saveFile(this, reqBytes);
	}
	
	/**
	 * Same as the activation file except that Action is "rebind".
	 */
	private void onCmdButtonClick_SAVE_LICENSE_TRANSFER_FILE()
	{
		LicenceData curLicenceData = new LicenceData();
		if (!curLicenceData.blockingRequest())
		{
			showServerTimeoutError();
			return;
		}

		HashMap<String, String> customFields = new HashMap<>();
		customFields.put("Action", "rebind");
		customFields.put("Act.Org", Configuration.get().getValueNoNull("Licence.contact.org"));
		customFields.put("Act.ContactName", Configuration.get().getValueNoNull("Licence.contact.name"));
		customFields.put("Act.ContactPhone", Configuration.get().getValueNoNull("Licence.contact.phone"));
		customFields.put("Act.ContactEmail", Configuration.get().getValueNoNull("Licence.contact.email"));
		
		byte[] reqBytes = curLicenceData.createReq(customFields);
		
		ExecReqDialog.saveFile(this, reqBytes);
	}
	
	/**
	 * Same contact fields as the activation file, with Action "unbound".
	 */
	private void onCmdButtonClick_SAVE_LICENSE_DEACTIVATION_CONFIRMATION_FILE()
	{
		LicenceData curLicenceData = new LicenceData();
		if (!curLicenceData.blockingRequest())
		{
			showServerTimeoutError();
			return;
		}

		HashMap<String, String> customFields = new HashMap<>();
		customFields.put("Action", "unbound");
		customFields.put("Act.Org", Configuration.get().getValueNoNull("Licence.contact.org"));
		customFields.put("Act.ContactName", Configuration.get().getValueNoNull("Licence.contact.name"));
		customFields.put("Act.ContactPhone", Configuration.get().getValueNoNull("Licence.contact.phone"));
		customFields.put("Act.ContactEmail", Configuration.get().getValueNoNull("Licence.contact.email"));
		
		byte[] reqBytes = curLicenceData.createReq(customFields);
		
		ExecReqDialog.saveFile(this, reqBytes);
	}
}
