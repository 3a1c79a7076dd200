/*
 * Swing panel that edits an e-mail action: recipients, subject, body text and an optional report
 * attachment set by employees and departments, a profile and a period. setData loads the profile
 * list from the database and copies the action's values into the widgets. While the listeners are
 * registered, each edit runs onDataChanged, which writes the whole widget state back into the same
 * data object and notifies listeners. Ticking the attachment box grows the panel by the attachment
 * section's height and tells resize listeners. The two variable buttons open a chooser and insert
 * the chosen name, wrapped in percent signs, at the caret in the subject or body.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.event.condhelpers.EmpsAndDepsChooser;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.tools.PeriodEditor;
import com.zennenia.tc.tools.validation.EMailsValidator;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CondActionEmailEditor extends CondActionEditor<CondActionEmail>
{
	private JTextField m_xToField;
	private JTextField m_xSubjectField;
	private JTextArea m_xContentArea;
	private JPanel m_xContentPanel;
	private JButton m_xTextVarButton1;
	private JButton m_xTextVarButton2;
	
	private JPanel m_xAttachmentParamsPanel;
	/**
	 * Height of the fixed top part above the attachment section, which is also the collapsed
	 * editor height; 130 with this layout.
	 */
	private int m_iParamsPanelHeight;
	/**
	 * Height of the attachment section, added to the editor height while the attachment box is
	 * ticked.
	 */
	private int m_iAttachmentParamsPanelHeight;
	private JCheckBox m_xAttachmentUOCheck;
	private JComboBox<Profile> m_xUOProfilesCombo;
	private PeriodEditor m_xPeriodEditor;
	private EmpsAndDepsChooser m_xEmpsAndDepsChooser;
	
	/**
	 * Profiles in load order (by ID), parallel to the combo items, so setData can binary-search
	 * them by ID.
	 */
	private Vector<Profile> m_xUOProfiles = new Vector<Profile>();
	
	public CondActionEmailEditor()
	{
		// Rows use absolute bounds; y is the current row's top, so To sits at 10, Subject at 35,
		// Content at 60, the checkbox at 105 and the attachment section at 130.
		int y = 10;
		
		JLabel ToLabel = new JLabel(Common.getStr("ActionEditor.EMail.To"));
		ToLabel.setBounds(0, y, 100, 20);
		add(ToLabel);
		
		m_xToField = new JTextField();
		m_xToField.setBounds(100, y, 300, 20);
		add(m_xToField);
		
		EMailsValidator xEMailValidator = new EMailsValidator(true);
		xEMailValidator.bindTo(m_xToField);
		
		y += 25;
		
		JLabel SubjectLabel = new JLabel(Common.getStr("ActionEditor.EMail.Subject"));
		SubjectLabel.setBounds(0, y, 100, 20);
		add(SubjectLabel);
		
		m_xSubjectField = new JTextField();
		m_xSubjectField.setBounds(100, y, 300, 20);
		add(m_xSubjectField);
		
		// Sits on the subject row and inserts into the subject (mode 0).
		m_xTextVarButton1 = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
		add(m_xTextVarButton1);
		m_xTextVarButton1.setBounds(405, y, 120, 20);
		
		m_xTextVarButton1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onParamsVarClick(0);
			}
		});
		
		y += 25;
		
		// Shares the content row (y 60) with the content label and inserts into the body (mode 1).
		m_xTextVarButton2 = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
		add(m_xTextVarButton2);
		m_xTextVarButton2.setBounds(405, y, 120, 20);
		
		m_xTextVarButton2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onParamsVarClick(1);
			}
		});
		
		JLabel ContentLabel = new JLabel(Common.getStr("ActionEditor.EMail.Content"));
		ContentLabel.setBounds(0, y, 200 , 20);
		add(ContentLabel);
		
		m_xContentArea = new JTextArea();
		m_xContentArea.setLineWrap(true);
		
		JScrollPane ContentScroll = new JScrollPane(m_xContentArea);
		
		m_xContentPanel = new JPanel(new BorderLayout());
		m_xContentPanel.setBounds(100, y, 300, 40);
		add(m_xContentPanel);
		
		m_xContentPanel.add(ContentScroll, BorderLayout.CENTER);
		
		// The body area is 40 high, so this step is 45 instead of 25.
		y += 45;
		
		
		m_xAttachmentUOCheck = new JCheckBox(Common.getStr("ActionEditor.EMail.Attachment"));
		m_xAttachmentUOCheck.setBounds(0, y, 500, 20);
		add(m_xAttachmentUOCheck);
		
		y += 25;
		
		// Registered here, not in addAllListeners, so the height still follows the checkbox while
		// the data listeners are removed.
		m_xAttachmentUOCheck.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onEditorResized();
			}
		});
		
		m_xAttachmentParamsPanel = new JPanel(null);
		add(m_xAttachmentParamsPanel);
		
		// y1 is relative to the attachment panel; its final value becomes that panel's height.
		int y1=0;
		
		m_xEmpsAndDepsChooser = new EmpsAndDepsChooser();
		m_xEmpsAndDepsChooser.setLocation(0, y1);
		
		m_xAttachmentParamsPanel.add(m_xEmpsAndDepsChooser);
		
		y1 += m_xEmpsAndDepsChooser.getHeight() + 5;
		
		JLabel xUOPrifilesLabel = new JLabel(Common.getStr("report.universalWorkTime.Profiles.Panel") + ":");
		xUOPrifilesLabel.setBounds(0, y1, 100, 20);
		m_xAttachmentParamsPanel.add(xUOPrifilesLabel);
		
		m_xUOProfilesCombo = new JComboBox<Profile>();
		m_xUOProfilesCombo.setBounds(100, y1, 300, 20);
		m_xAttachmentParamsPanel.add(m_xUOProfilesCombo);
		
		y1 += 25;
		
		m_xPeriodEditor = new PeriodEditor();
		m_xPeriodEditor.setLocation(0, y1);
		
		m_xAttachmentParamsPanel.add(m_xPeriodEditor);
		
		y1 += m_xPeriodEditor.getHeight() + 5;
		
		m_xAttachmentParamsPanel.setBounds(0, y, 580, y1);
		
		m_iParamsPanelHeight = y;
		m_iAttachmentParamsPanelHeight = y1;
		
		// Starts collapsed at the fixed part's height; onEditorResized adds the attachment height
		// when the box is ticked.
		setSize(580, m_iParamsPanelHeight);
		y += m_xAttachmentParamsPanel.getHeight();
		
		addAllListeners();
	}
	
	public void setData(Object xData)
	{
		super.setData(xData);
		
		// Reloads profiles first, because the selection lookup below needs the fresh ID-sorted
		// list.
		profilesUpdateFromDb();
		
		m_xToField.setText(m_xData.getToRecipients());
		m_xSubjectField.setText(m_xData.getEMailSubject());
		m_xContentArea.setText(m_xData.getEMailText());
		
		// setSelected fires no action events, so the resize is run by hand; the box is cleared
		// first and set again only when the stored flag is on.
		m_xAttachmentUOCheck.setSelected(false);
		if (m_xAttachmentUOCheck.isSelected() != m_xData.getIsAttachmentEnabled())
		{
			m_xAttachmentUOCheck.setSelected(true);
			onEditorResized();
		}
		
		
		int[] iUOIDs = new int[m_xUOProfiles.size()];
		
		for (int i=0;i<m_xUOProfiles.size();i++) iUOIDs[i]=m_xUOProfiles.get(i).m_iId;
		
		// profiles are loaded ordered by ID, so the ID array is sorted
		int iCurrentUOProfileIndex = Arrays.binarySearch(iUOIDs, m_xData.getUOProfileId());
		// When the stored ID is absent, the combo keeps its selection, which after a reload is the
		// first profile added.
		if (iCurrentUOProfileIndex >= 0) m_xUOProfilesCombo.setSelectedItem(m_xUOProfiles.get(iCurrentUOProfileIndex));
		
		m_xPeriodEditor.setPeriodType(m_xData.getPeriodType());
		m_xPeriodEditor.setPeriodDates(m_xData.getPeriod());
		m_xPeriodEditor.setLastDates(m_xData.getLastDays());
		
		m_xEmpsAndDepsChooser.setEmpsDepsIDs(((CondActionEmail)m_xData).getEmpsDepsIDs());
	}
	
	/**
	 * changedUpdate is ignored because it reports attribute changes, not text edits.
	 */
	DocumentListener m_xModificationListener = new DocumentListener()
	{
		public void changedUpdate(DocumentEvent e) {}
		public void removeUpdate(DocumentEvent e) {onDataChanged();}
		public void insertUpdate(DocumentEvent e) {onDataChanged();}
	};
	
	ActionListener m_xActionListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			onDataChanged();
		}
	};
	
	ActionListener m_xActionListenerAttach = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			onAttachmentUOEnabledChanged();
		}
	};
	
	/**
	 * Copies every widget, not only the one that changed, into the data; before setData there is
	 * no data and edits are dropped.
	 */
	private void onDataChanged()
	{
		if (m_xData == null) return;
		
		m_xData.setToRecipients(m_xToField.getText());
		m_xData.setEMailSubject(m_xSubjectField.getText());
		m_xData.setEMailText(m_xContentArea.getText());
		
		m_xData.setIsAttachmentEnabled(m_xAttachmentUOCheck.isSelected());
		// With no profile in the combo the stored profile id is kept.
		if (m_xUOProfilesCombo.getSelectedItem() != null)
			m_xData.setUOProfileId(((Profile)m_xUOProfilesCombo.getSelectedItem()).m_iId);
		
		m_xData.setPeriodType(m_xPeriodEditor.getPeriodType());
		m_xData.setPeriod(m_xPeriodEditor.getPeriodDates());
		m_xData.setLastDays(m_xPeriodEditor.getLastDays());
		
		((CondActionEmail)m_xData).setEmpsDepsIDs(m_xEmpsAndDepsChooser.getEmpsDepsIDs());
		
		notifyListeners();
	}
	
	/**
	 * Shows or hides the attachment section before storing the flag; the separate resize listener
	 * adjusts the height.
	 */
	private void onAttachmentUOEnabledChanged()
	{
		m_xAttachmentParamsPanel.setVisible(m_xAttachmentUOCheck.isSelected());
		onDataChanged();
	}
	
	/**
	 * Example: unticked gives height 130; ticked gives 130 plus the attachment section height.
	 */
	private void onEditorResized()
	{
		setSize(580, m_xAttachmentUOCheck.isSelected() ? m_iParamsPanelHeight+m_iAttachmentParamsPanelHeight : m_iParamsPanelHeight);
		notifyResizeListeners();
	}
	
	private void onParamsVarClick(int iMode)
	{
		// A null result means no variable was chosen and nothing is inserted.
		String sVar = CondVarDialog.execute(MainWindow.get(), getCondVarsImpl());
		
		if (sVar == null) return;
		
		// insert the chosen variable as %NAME% at the caret: mode 0 = subject, mode 1 = content
		int offset=0;
		if (iMode == 0)
		{
			offset = m_xSubjectField.getCaretPosition();
			
			// Caret 4 in "Hi, done" with REPORT_DATE gives "Hi, %REPORT_DATE%done"; the insert
			// fires the document listener, so the data is updated. If it throws, the token is
			// appended to the end.
			try { m_xSubjectField.getDocument().insertString(offset, "%"+sVar+"%", null); }
			catch (Exception xE) { m_xSubjectField.setText(m_xSubjectField.getText() + "%"+sVar+"%"); }
		}
		else if (iMode == 1)
		{
			offset = m_xContentArea.getCaretPosition();
			
			try { m_xContentArea.getDocument().insertString(offset, "%"+sVar+"%", null); }
			catch (Exception xE) { m_xContentArea.setText(m_xContentArea.getText() + "%"+sVar+"%"); }
		}
	}
	
	public Vector<CondVar> getCondVarsImpl()
	{
		// With an attachment, only the three report variables are offered instead of the inherited
		// list.
		if (m_xAttachmentUOCheck.isSelected())
		{
			Vector<CondVar> xVars = new Vector<CondVar>();
			xVars.add(new CondVar("REPORT_DATE"));
			xVars.add(new CondVar("REPORT_FROM"));
			xVars.add(new CondVar("REPORT_TILL"));
			
			return xVars;
		}
		else return getCondVars();
	}
	
	/**
	 * Combo item for a profile row; toString supplies the text shown in the combo.
	 */
	public class Profile
	{
		public int m_iId;
		public String m_sName;
		
		/**
		 * Reads the row the result set is on now; the caller advances it.
		 */
		private Profile(ResultSet xSqlRes) throws Exception
		{
			m_iId = xSqlRes.getInt("ID");
			m_sName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
		}
		
		@Override
		public String toString()
		{
			return m_sName;
		}
	}
	
	/**
	 * Rows come back sorted by ID, which the binary search in setData relies on; ID 1 gets a
	 * localised default name instead of its stored one. On any error the failure is logged and
	 * shown, and the method returns with the list cleared or partly filled.
	 */
	private void profilesUpdateFromDb()
	{
		m_xUOProfiles.clear();
		
		SqlConnection xSqlConnection = SqlPool.alloc();
		ResultSet xSqlRes;
		
		try
		{
			xSqlRes = xSqlConnection.query("SELECT * FROM WORKUNIVERSAL_PROFILES ORDER BY ID");
			while(xSqlRes.next())
			{
				Profile xProfileTemp = new Profile(xSqlRes);
				if (xProfileTemp.m_iId == 1) xProfileTemp.m_sName = Common.getStr("report.universalWorkTime.Profiles.WORKUNIVERSAL_PROFILE_DEFAULT_NAME");
				m_xUOProfiles.add(xProfileTemp);
			}
			
			// The combo is refilled only after all rows have been read, and its first added item
			// becomes selected.
			m_xUOProfilesCombo.removeAllItems();
			for (Profile profile : m_xUOProfiles) m_xUOProfilesCombo.addItem(profile);
			
			
			if (xSqlRes != null) xSqlRes.close();
		}
		catch(Exception xE)
		{
			Common.logException(xE);
			xE.printStackTrace();
			
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			
			return;
		}
		finally
		{
			// Returns the connection to the pool on success and on failure.
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
	}
	
	
	/**
	 * Removes the same instances addAllListeners registered, since removal matches by identity;
	 * the two methods must list the same widgets.
	 */
	@Override
	public void removeAllListeners()
	{
		m_xToField.getDocument().removeDocumentListener(m_xModificationListener);
		m_xSubjectField.getDocument().removeDocumentListener(m_xModificationListener);
		m_xContentArea.getDocument().removeDocumentListener(m_xModificationListener);
		m_xEmpsAndDepsChooser.removeListener(m_xActionListener);
		m_xAttachmentUOCheck.removeActionListener(m_xActionListenerAttach);
		m_xUOProfilesCombo.removeActionListener(m_xActionListener);
		m_xPeriodEditor.removeListener(m_xActionListener);
	}
	
	/**
	 * Called once by the constructor; calling it again without removeAllListeners registers each
	 * listener twice, so every edit would run onDataChanged twice.
	 */
	@Override
	public void addAllListeners()
	{
		m_xToField.getDocument().addDocumentListener(m_xModificationListener);
		m_xSubjectField.getDocument().addDocumentListener(m_xModificationListener);
		m_xContentArea.getDocument().addDocumentListener(m_xModificationListener);
		m_xEmpsAndDepsChooser.addListener(m_xActionListener);
		m_xAttachmentUOCheck.addActionListener(m_xActionListenerAttach);
		m_xUOProfilesCombo.addActionListener(m_xActionListener);
		m_xPeriodEditor.addListener(m_xActionListener);
	}
}
