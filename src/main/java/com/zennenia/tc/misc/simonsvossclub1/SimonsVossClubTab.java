/*
 * Swing tab that turns a two-part card number into an 8-byte key, shows the key as text, and looks
 * the key up in the PERSONAL table to show the matching number, name, description and photo. The
 * number arrives either typed into the masked field or from onTabCardRead, which writes into that
 * field. Every edit of the field then runs onNumberFieldChanged, which queries the database and
 * calls displayEmp or displayNoEmp. Those two methods set currentEmp, and updateEmpInfoLayout
 * reads it on each resize to decide which rows to show. The split-pane divider position is saved
 * to and restored from Session.
 */
package com.zennenia.tc.misc.simonsvossclub1;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

public class SimonsVossClubTab extends MainWindowTab
{
	public static String ICON_NAME = "icon-people.png";
	public static String ICON_TEXT = "";
	public static String TOOLTIP_TEXT = Common.getStr("SimonsVossClubTab.Title");
	
	JSplitPane leftRightSplitPane;
	
	JPanel leftPanel;
	JPanel numberPanel;
	JLabel numberLabel;
	JFormattedTextField numberField;
	JTextField rawNumberField;
	
	JPanel empInfoPanel;
	JLabel numLabel;
	JLabel numField;
	JLabel nameLabel;
	JLabel nameField;
	JTextArea descField;
	
	PhotoPanel photoPanel;
	
	Font fontPlain;
	Font monospacedFont;
	
	/**
	 * Id of the employee on screen, or -1 when none. updateEmpInfoLayout shows the info rows only
	 * while it is above zero.
	 */
	int currentEmp;

	//---------------------------------------------------------------------------------
	public SimonsVossClubTab()
	{
		initComponents();
	}
	
	//---------------------------------------------------------------------------------
	private void initComponents()
	{
		setLayout(new BorderLayout() );
		
		fontPlain = new Font("SansSerif", Font.PLAIN, 28);
		monospacedFont = new Font(Font.MONOSPACED, Font.PLAIN, 28);
		
		{
			// With continuous layout off, Swing resizes the two sides only when a divider drag
			// ends, not while it moves.
			leftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
			add(leftRightSplitPane, BorderLayout.CENTER);
			leftRightSplitPane.addPropertyChangeListener(new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent xEvent)
				{
					// The listener receives every bound property of the split pane, so all but
					// divider moves are filtered out.
					if( xEvent.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY) )//"dividerLocation"
					 
					{
						onLeftRightSplitMove();
					}
				}
			});
			{
				leftPanel = new JPanel();
				leftRightSplitPane.setLeftComponent(leftPanel);
				leftPanel.setLayout(new BorderLayout() );
				{
					numberPanel = new JPanel();
					leftPanel.add(numberPanel, BorderLayout.NORTH);
					numberPanel.setPreferredSize(new Dimension(600, 4 * 40) );
					// Because the layout is null, the BorderLayout constraints given to add below
					// have no effect. Position comes only from setBounds. The preferred size of
					// 600x160 reserves the panel's height in the NORTH slot.
					numberPanel.setLayout(null);
					{
						numberLabel = new JLabel(Common.getStr("SimonsVossClubTab.CardNumber"));
						numberPanel.add(numberLabel, BorderLayout.WEST);
						numberLabel.setFont(fontPlain);
						numberLabel.setBounds(10, 10, 200, 40);
					}
					{
						MaskFormatter xFormatter = null;
						try
						{
							// The mask is three digits, a comma and five digits. Unfilled
							// positions hold placeholder characters, so a partly typed number
							// fails to parse later and clears the display.
							xFormatter = new MaskFormatter("###,#####");
						}
						catch( Exception xE )
						{
							Common.fatalErrorNoOwner("During MaskFormatter creation: " + xE);
						}
						
						numberField = new JFormattedTextField(xFormatter);
						numberPanel.add(numberField, BorderLayout.EAST);
						numberField.setFont(monospacedFont);
						numberField.setBounds(10 + 200, 10, 200, 40);
						// Both insertions and removals trigger a lookup. changedUpdate reports
						// only attribute changes, which do not alter the number.
						numberField.getDocument().addDocumentListener(new DocumentListener()
						{
							@Override
							public void insertUpdate(DocumentEvent xEvent) { onNumberFieldChanged(); }
							
							@Override
							public void removeUpdate(DocumentEvent xEvent) { onNumberFieldChanged(); }
 
							@Override
							public void changedUpdate(DocumentEvent xEvent) 
							{
							}
						});
					}
					{
						rawNumberField = new TextFieldWithContextMenu();
						numberPanel.add(rawNumberField);
						rawNumberField.setFont(monospacedFont);
						rawNumberField.setBorder(new LineBorder( ColorHandler.BorderColor.THEME_DEFAULT.getColor() ) );
						rawNumberField.setEditable(false);
						// Placed one row below the number field (y = 10 + 40 + 10 = 60), spanning
						// both the label and field columns.
						rawNumberField.setBounds(10, 10 + 40 + 10, 400, 40);
					}
				}
				{
					empInfoPanel = new JPanel();
					leftPanel.add(empInfoPanel, BorderLayout.CENTER);
					empInfoPanel.setLayout(null);
					{
						numLabel = new JLabel(Common.getStr("SimonsVossClubTab.Num"));
						empInfoPanel.add(numLabel);
						numLabel.setFont(fontPlain);
					}
					{
						numField = new JLabel();
						empInfoPanel.add(numField);
						numField.setFont(fontPlain);
						numField.setBorder(new LineBorder( ColorHandler.BorderColor.THEME_DEFAULT.getColor() ) );
					}
					{
						nameLabel = new JLabel(Common.getStr("SimonsVossClubTab.Name"));
						empInfoPanel.add(nameLabel);
						nameLabel.setFont(fontPlain);
					}
					{
						nameField = new JLabel();
						empInfoPanel.add(nameField);
						nameField.setFont(fontPlain);
						nameField.setBorder(new LineBorder( ColorHandler.BorderColor.THEME_DEFAULT.getColor() ) );
					}					
					{
						descField = new TextAreaWithContextMenu();
						empInfoPanel.add(descField);
						descField.setFont(fontPlain);
						descField.setEditable(false);
						descField.setLineWrap(true);
						descField.setWrapStyleWord(true);
						// Matching the panel background makes the read-only text area look like a
						// label.
						descField.setBackground(empInfoPanel.getBackground() );
					}
					
					// With a null layout, nothing positions the children automatically, so their
					// bounds are recomputed on every resize.
					empInfoPanel.addComponentListener(new ComponentAdapter()
					{
						@Override
						public void componentResized(ComponentEvent xEvent)
						{
							updateEmpInfoLayout();
						}
					});
				}
			}
			{
				photoPanel = new PhotoPanel();
				leftRightSplitPane.setRightComponent(photoPanel);
			}
			
			{
				// Only a non-negative stored value is applied; otherwise the split pane keeps its
				// default divider position.
				int iValue = Session.getParamI("SimonsVossClubTab.dividerLocation");
				if( iValue >= 0 )
				{
					leftRightSplitPane.setDividerLocation(iValue);
				}
			}
		}
		
		// currentEmp must be set before the first layout pass. Then onNumberFieldChanged on the
		// still-empty field trims to "", which splits to one part and ends in displayNoEmp.
		currentEmp = -1;
		
		updateEmpInfoLayout();
		
		onNumberFieldChanged();
	}
	
	//---------------------------------------------------------------------------------
	@Override
	public JPanel getTabPanel()
	{
		return this;
	}
	
	//---------------------------------------------------------------------------------
	@Override
	public void onFocusGet()
	{
		// All zeros parse as 0 and 0, which the range check rejects, so gaining focus also clears
		// any shown employee.
		numberField.setText("000,00000");
	}
	
	//---------------------------------------------------------------------------------
	@Override
	public void onFocusLost()
	{
	}

	//---------------------------------------------------------------------------------
	@Override
	public boolean isTabDataModified()
	{
		return false;
	}
	
	//---------------------------------------------------------------------------------
	@Override
	public void discardChanges()
	{
	}
	
	//---------------------------------------------------------------------------------
	private void onLeftRightSplitMove()
	{
		// This runs on every divider change, including the restore done during construction, so
		// the stored value is rewritten right away.
		int iValue = leftRightSplitPane.getDividerLocation();
		Session.setParam("SimonsVossClubTab.dividerLocation", iValue);
	}
	
	//---------------------------------------------------------------------------------

	//---------------------------------------------------------------------------------
	private void updateEmpInfoLayout()
	{
		int iPanelWidth = empInfoPanel.getWidth();
		int iPanelHeight = empInfoPanel.getHeight();
		
		final int BORDER_GAP = 10;
		final int LABEL_WIDTH = 100;
		final int ROW_HEIGHT = 40;
		final int ROW_GAP = 10;
		
		// Both minimums come to 121 px (height: 10+40+10+40+10+1+10). Below either one, every row
		// is hidden whatever currentEmp is.
		if( iPanelWidth < (LABEL_WIDTH + 10 + 1 + BORDER_GAP)
			|| iPanelHeight < (BORDER_GAP + ROW_HEIGHT + ROW_GAP + ROW_HEIGHT + ROW_GAP + 1 + BORDER_GAP) )
		{
			numLabel.setVisible(false);
			numField.setVisible(false);
			nameLabel.setVisible(false);
			nameField.setVisible(false);
			descField.setVisible(false);
			
			return;
		}
		
		// Taking visibility from currentEmp keeps rows hidden after displayNoEmp even when a
		// resize follows.
		numLabel.setVisible(currentEmp > 0);
		numField.setVisible(currentEmp > 0);
		nameLabel.setVisible(currentEmp > 0);
		nameField.setVisible(currentEmp > 0);
		descField.setVisible(currentEmp > 0);
		
		int iY = BORDER_GAP;
		
		numLabel.setBounds(BORDER_GAP, iY, LABEL_WIDTH, ROW_HEIGHT);
		// The field fills the width after the label and both gaps. For example, a 500 px panel
		// gives 500-10-100-10 = 380.
		numField.setBounds(BORDER_GAP + LABEL_WIDTH, iY, (iPanelWidth - BORDER_GAP - LABEL_WIDTH - BORDER_GAP), ROW_HEIGHT);
		
		iY += ROW_HEIGHT +  ROW_GAP;
		
		nameLabel.setBounds(BORDER_GAP, iY, LABEL_WIDTH, ROW_HEIGHT);
		nameField.setBounds(BORDER_GAP + LABEL_WIDTH, iY, (iPanelWidth - BORDER_GAP - LABEL_WIDTH - BORDER_GAP), ROW_HEIGHT);
		
		iY += ROW_HEIGHT + ROW_GAP;
		
		// The description starts at y = 110 and takes the remaining height, panel height - 120. At
		// the 121 px minimum that is 1 px.
		descField.setBounds(BORDER_GAP, iY, (iPanelWidth - BORDER_GAP - BORDER_GAP), (iPanelHeight - BORDER_GAP - iY) );
		
		empInfoPanel.revalidate();
		empInfoPanel.repaint();
	}
	
	//---------------------------------------------------------------------------------
	@Override
	public void onTabCardRead(String sKey, String sUid)
	{
		// Unparseable key strings are ignored and the number field is left unchanged.
		byte[] bKey = Common.strToKey(sKey);
		if( bKey == null )
			return;
		
		final byte KEY_TYPE_PROXIMITY = 0x18;
		
		// Only keys whose first byte equals this constant are handled; other key types do nothing.
		if( bKey[0] != KEY_TYPE_PROXIMITY )
			return;
		
		// Byte 1 becomes the first part, and bytes 2–3 are read big-endian as the second. For
		// example, bytes 05 01 02 give 5 and 258, shown as "005,00258". Setting the text fires the
		// document listener, which runs the lookup.
		int iField1 = (bKey[1] & 255);
		int iField2 = (bKey[2] & 255) * 256 + (bKey[3] & 255);
		
		numberField.setText( String.format("%03d,%05d", iField1, iField2) );
	}
	
	//---------------------------------------------------------------------------------
	private void displayEmp(int iEmpId, String sNum, String sName, String sDesc)
	{
		// A non-positive id counts as no employee. JDBC getInt returns 0 for a NULL ID, so that
		// case also lands here.
		if( iEmpId <= 0 )
		{
			displayNoEmp();
			return;
		}
		
		numField.setText(sNum);
		nameField.setText(sName);
		descField.setText(sDesc);
		
		numLabel.setVisible(true);
		numField.setVisible(true);
		nameLabel.setVisible(true);
		nameField.setVisible(true);
		descField.setVisible(true);
		
		// The photo is requested for the current date and time.
		photoPanel.setEmp(iEmpId, new Date() );
		
		currentEmp = iEmpId;
		
		// Relaying out applies the new currentEmp and sizes the rows to the panel.
		updateEmpInfoLayout();
	}
	
	//---------------------------------------------------------------------------------
	private void displayNoEmp()
	{
		numLabel.setVisible(false);
		numField.setVisible(false);
		nameLabel.setVisible(false);
		nameField.setVisible(false);
		descField.setVisible(false);
		
		photoPanel.setEmp(-1, null);
		
		currentEmp = -1;
	}
	
	//---------------------------------------------------------------------------------
	private void onNumberFieldChanged()
	{
		String sNumberField = numberField.getText();
		// Anything other than exactly two comma-separated parts clears both the raw key text and
		// the employee display.
		String[] sa = sNumberField.trim().split(",");
		if( sa.length != 2 )
		{
			rawNumberField.setText("");
			
			displayNoEmp();
			
			return;
		}
		
		int f1 = 0;
		int f2 = 0;
		
		try
		{
			f1 = Integer.parseInt(sa[0]);
			f2 = Integer.parseInt(sa[1]);
		}
		catch( Exception xE )
		{
			rawNumberField.setText("");
			
			displayNoEmp();
			
			return;
		}
		
		// The bounds fit one byte and two bytes. A zero in either part is rejected.
		if( f1 < 1 || f1 > 255
			|| f2 < 1 || f2 > 65535 )
		{
			rawNumberField.setText("");
			
			displayNoEmp();
			
			return;
		}
		
		// This is the reverse of onTabCardRead: byte 0 is the type, byte 1 is f1, bytes 2–3 hold
		// f2 big-endian, and the rest are zero. For example, 5 and 258 give 18 05 01 02 00 00 00
		// 00.
		byte[] key = new byte[8];
		key[0] = 0x18; // key type
		key[1] = (byte)f1;
		key[2] = (byte)(f2 >> 8);
		key[3] = (byte)(f2 & 0x00FF);
		key[4] = 0;
		key[5] = 0;
		key[6] = 0;
		key[7] = 0;
		
		// The raw key is shown before the query, so it stays visible even when no employee
		// matches.
		rawNumberField.setText( Common.keyToStr(key) );// does not wait for sql data
		
		SqlConnection xSqlConnection = null;
		
		int iEmpId = -1;
		String sName = "";
		String sNum = "";
		String sDesc = "";
		
		try
		{
			xSqlConnection = SqlPool.alloc();
			
			// Only the first matching row is used. When no row matches, reading from the cursor
			// throws, and the catch block clears the display.
			ResultSet xSqlRes = xSqlConnection.query("SELECT ID,NAME,TABID,POS FROM PERSONAL WHERE CODEKEY=?", new Object[]{key});
			xSqlRes.next();
			
			iEmpId = xSqlRes.getInt("ID");
			
			// TABID feeds the number row, NAME the name row and POS the description. A NULL column
			// leaves its string as "".
			byte[] b = xSqlRes.getBytes("NAME");
			if( b != null )
			{
				sName = Common.bytesToStr(b);
			}

			b = xSqlRes.getBytes("POS");
			if( b != null )
			{
				sDesc = Common.bytesToStr(b);
			}
			
			b = xSqlRes.getBytes("TABID");
			if( b != null )
			{
				sNum = Common.bytesToStr(b);
			}
		}
		catch( Exception xE )
		{
			displayNoEmp();
			
			return;// employee not found
		}
		finally
		{
			// The finally block returns the connection to the pool on both paths, including the
			// early return in the catch block.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		// The display is updated only after the connection has been released.
		displayEmp(iEmpId, sNum, sName, sDesc);
	}
}
