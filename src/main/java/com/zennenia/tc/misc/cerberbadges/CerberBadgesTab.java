/*
 * Provides a Swing tab for finding, creating, editing and printing visitor badges, each stored as
 * a PERSONAL row under one department that is looked up by a localized name. The tab swaps between
 * a search panel and an edit panel, and tabState records which one is showing and, for the edit
 * panel, whether it is in NEW, VIEW or EDIT mode. updateBadgesData reads every badge, its side
 * parameters and its bound rules into aBadges. searchBadges filters aBadges into aFilteredBadges,
 * which the table model reads directly. Opening a row puts that badge in curBadge,
 * configureEditPanel shows it, and saveToDb writes the fields back, rewrites rule and device
 * bindings, and may print through BadgeData's Printable.
 */
package com.zennenia.tc.misc.cerberbadges;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.badges.ui.CordEditor;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.lockkey.LockKeyEvent;
import com.zennenia.tc.personal.lockkey.LockKeyManager;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.rules.RuleOverview;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.sideparam.EmpChooser;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.FlexComboBox;
import com.zennenia.tc.tools.PhotoEditPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterResolution;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeFactory;

/**
 * Tab body: it is itself the panel that MainWindowTab hosts, and at any moment it holds exactly
 * one of searchPanel or editPanel in its BorderLayout centre.
 */
public class CerberBadgesTab extends MainWindowTab
{
	/**
	 * Icon file name plus the localized tab title and tooltip, resolved once when the class loads.
	 */
	public static String ICON_NAME="icon-badge.png",
			ICON_TEXT=Common.getStr("Misc.CerberBadges.Tab.Title"),
			TOOLTIP_TEXT=Common.getStr("Misc.CerberBadges.Tab.ToolTip");
	
	/**
	 * Localized name of the department that owns every badge. Both updateBadgesData and saveToDb
	 * find the department's ID by matching this exact text, so a resource text that differs from
	 * the stored department name stops both loading and saving.
	 */
	private static String BADGE_DEP_NAME=Common.getStr("Misc.CerberBadges.Tab.BadgesDepName");
	
	/**
	 * Localized side-parameter names. Each one is used as a field label and, for most of them,
	 * also as the key passed to getParamIdxByName, so a label text that does not match a defined
	 * PERSONAL side parameter makes that lookup return -1.
	 */
	private static String SP_LAST_NAME=Common.getStr("Misc.CerberBadges.SideParams.LastName"),
	SP_FIRST_NAME=Common.getStr("Misc.CerberBadges.SideParams.FirstName"),
	SP_PATRONYMIC=Common.getStr("Misc.CerberBadges.SideParams.Patronymic"),
	SP_DEP=Common.getStr("Misc.CerberBadges.SideParams.Department"),
	SP_DOC_TYPE=Common.getStr("Misc.CerberBadges.SideParams.DocType"),
	SP_SERIES=Common.getStr("Misc.CerberBadges.SideParams.Series"),
	SP_NUMBER=Common.getStr("Misc.CerberBadges.SideParams.Number"),
	SP_IS_CAR_PRESENT=Common.getStr("Misc.CerberBadges.SideParams.IsCarPresent"),
	SP_CAR_LP=Common.getStr("Misc.CerberBadges.SideParams.CarLP"),
	SP_CAR_TYPE=Common.getStr("Misc.CerberBadges.SideParams.CarType"),
	SP_ACCOMP=Common.getStr("Misc.CerberBadges.SideParams.Accompanying"),
	SP_BLACKLIST=Common.getStr("Misc.CerberBadges.SideParams.Blacklist"),
	SP_ONE_TIME=Common.getStr("Misc.CerberBadges.SideParams.OneTime"),
	SP_CARD=Common.getStr("Misc.CerberBadges.SideParams.Card"),
	SP_BARCODE=Common.getStr("Misc.CerberBadges.SideParams.Barcode"),
	SP_BLACKLIST_TIME=Common.getStr("Misc.CerberBadges.SideParams.BlacklistTime"),
	SP_END_DATE=Common.getStr("Misc.CerberBadges.SideParams.Validity"),
	SP_RULES=Common.getStr("Misc.CerberBadges.SideParams.Rules"),
	SP_PHOTO=Common.getStr("Misc.CerberBadges.SideParams.Photo");
	
	/**
	 * Point size given to nearly every component on both panels; the custom combo boxes, employee
	 * chooser, time editor and rules panel receive it through their own setters or constructors.
	 */
	private static float FONT_SIZE=20.0f;
	
	// Search panel components
	JPanel searchPanel;
	/**
	 * editCurBadgeButton starts disabled and is enabled only while a table row is selected. Enter
	 * in a search field and a double-click on a row both check this flag, so nothing opens without
	 * a selection.
	 */
	JButton newBadgeButton,resetButton,editCurBadgeButton;
	JTextField lastNameSearchField,firstNameSearchField,patrSearchField,
		seriesSearchField,numberSearchField,cardSearchField,barcodeSearchField;
	/**
	 * Shows aFilteredBadges through SearchTableDataModel, and its selected row index is used
	 * directly as an index into that list.
	 */
	JTable searchResTable;
	
	// Edit panel
	JPanel editPanel;
	JButton goToSearchButton,copyBadgeButton,editBadgeButton,
		printBadgeButton,
		saveBadgeButton,cancelButton;
	
	JPanel lastNamePanel;
	JLabel lastNameLabel;
	JTextField lastNameTF;
	
	JPanel firstNamePanel;
	JLabel firstNameLabel;
	JTextField firstNameTF;
	
	JPanel patrNamePanel;
	JLabel patrNameLabel;
	JTextField patrNameTF;
	
	JPanel depPanel;
	JLabel depLabel;
	FlexComboBox depCombo;
	
	JPanel docTypePanel;
	JLabel docTypeLabel;
	FlexComboBox docTypeCombo;
	
	JPanel seriesPanel;
	JLabel seriesLabel;
	JTextField seriesTF;
	
	JPanel numberPanel;
	JLabel numberLabel;
	JTextField numberTF;
	
	/**
	 * Besides marking the form as changed, toggling this box shows or hides the car plate and car
	 * type rows.
	 */
	JCheckBox isCarPresentCheckBox;
	
	JPanel carLpPanel;
	JLabel carLpLabel;
	JTextField carLpTF;
	
	JPanel carTypePanel;
	JLabel carTypeLabel;
	FlexComboBox carTypeCombo;
	
	JPanel accompEmpPanel;
	JLabel accompLabel;
	EmpChooser accompEmpChooser;
	
	/**
	 * The cause label and field sit on the same row as the checkbox and are visible only while a
	 * badge that was not blacklisted is being switched to blacklisted.
	 */
	JPanel blackListPanel;
	JCheckBox blackListCheckBox;
	JLabel blackListCauseLabel;
	JTextField blackListCauseTF;
	
	JCheckBox oneTimeCheckBox;
	
	JPanel cardPanel;
	JLabel cardLabel;
	JTextField cardTF;
	
	JPanel barcodePanel;
	JLabel barcodeLabel;
	JTextField barcodeTF;
	/**
	 * barcodeTF is read-only, so this button is the only way to put a value in it; it fills in a
	 * freshly generated EAN-13 string.
	 */
	JButton barcodeGenButton;
	
	JPanel endDatePanel;
	JLabel endDateLabel;
	/**
	 * Holds the badge expiry; a null time from getTime is saved as EXPTIME=NULL and shown in the
	 * table as an unlimited badge.
	 */
	CerberExpTimeEditor endDateTimeEditor;
	
	/**
	 * Edits the badge's rule list in AccessRuleOverview form; showBadgeData and saveToDb convert
	 * to and from BadgeData's RuleOverview list.
	 */
	CerberRulesSelectionPanel rulesPanel;
	
	PhotoEditPanel photoEditPanel;
	
	JPanel descPanel;
	JLabel descLabel;
	JTextField descTF;
	
	/**
	 * Read-only table model over aFilteredBadges, with one row per filtered badge and three
	 * columns for full name, document and status. The row count follows the list size, so whoever
	 * changes the list must call fireTableDataChanged afterwards, as searchBadges does.
	 */
	protected class SearchTableDataModel extends AbstractTableModel
	{
		public int getRowCount() {
			return aFilteredBadges.size();
		}

		public int getColumnCount() {
			return 3;			
		}

		/**
		 * Column 0 joins the three name parts with single spaces, so a badge without a patronymic
		 * ends in a trailing space. Column 1 joins the document type and series; the number is not
		 * shown here.
		 */
		public Object getValueAt(int row, int column) {
			if(column==0)
				return aFilteredBadges.get(row).nameLast+" "+
						aFilteredBadges.get(row).nameFirst+" "+
						aFilteredBadges.get(row).namePatr;
			else if(column==1)
				return aFilteredBadges.get(row).docType+" "+
									aFilteredBadges.get(row).series;
			else if(column==2)
			{
				// Blacklisting takes priority over expiry. A blacklisted badge shows the blacklist
				// text whatever its date. Otherwise a null expDate shows the unlimited text, and a
				// set date shows the "till" text followed by the date formatted as yyyy-MM-dd,
				// with the time of day dropped.
				if(!aFilteredBadges.get(row).blacklist&&
						aFilteredBadges.get(row).expDate==null)
					return Common.getStr("Misc.CerberBadges.Action.NotLimited");
				else if(!aFilteredBadges.get(row).blacklist&&
							aFilteredBadges.get(row).expDate!=null)
				{
					DateFormat df=new SimpleDateFormat("yyyy-MM-dd");
					String dateStr=df.format(aFilteredBadges.get(row).expDate);
					return Common.getStr("Misc.CerberBadges.Action.Till")+" "+
							dateStr;
				}
				else if(aFilteredBadges.get(row).blacklist)
					return Common.getStr("Misc.CerberBadges.Action.Blacklist");
				else
					return "???";
			}
			else
				return "???";
		}

		/**
		 * No cell can be edited; all changes go through the edit panel.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		/**
		 * Intentionally empty, because isCellEditable blocks every cell edit.
		 */
		public void setValueAt(Object aValue, int row, int column) {
		}
		
		/**
		 * Header titles for the three columns; any other index gets a placeholder.
		 */
		public String getColumnName(int index)
		{
			if(index==0)
				return Common.getStr("Misc.CerberBadges.SearchTable.NameColumn.Title");
			else if(index==1)
				return Common.getStr("Misc.CerberBadges.SearchTable.DocColumn.Title");
			else if(index==2)
				return Common.getStr("Misc.CerberBadges.SearchTable.ActionColumn.Title");
			return "???";
		}
	}
	
	/**
	 * Shared by the edit-panel text fields: any insert or removal enables Save and Cancel. The
	 * setText calls in showBadgeData fire these events as well, which is why configureEditPanel
	 * calls configureEditPanelButtons after showing the data.
	 */
	private class TextFieldListener implements DocumentListener
	{
		public void insertUpdate(DocumentEvent e) {
			enableSaveAndCancelButtons(true);
		}

		public void removeUpdate(DocumentEvent e) {
			enableSaveAndCancelButtons(true);
		}

		/**
		 * Attribute-only document changes do not count as an edit.
		 */
		public void changedUpdate(DocumentEvent e) {
		}
	}
	

	/** The rules panel works on the rule tree's overview type, the badge keeps the older one. */
	private static ArrayList<AccessRuleOverview> toAccessRules(ArrayList<RuleOverview> rules)
	{
		ArrayList<AccessRuleOverview> r=new ArrayList<>();
		for(RuleOverview rule:rules)
		{
			// The second constructor argument is always -1 here. Only the id, name, power index
			// and the start and end dates carry over from each rule.
			AccessRuleOverview a=new AccessRuleOverview(rule.getId(),-1,rule.getName());
			a.setPowerIdx(rule.getPowerIdx());
			a.setStartDate(rule.getStartDate());
			a.setEndDate(rule.getEndDate());
			r.add(a);
		}
		return r;
	}

	/**
	 * Inverse of toAccessRules, used when saving. It builds new RuleOverview objects carrying the
	 * same five fields, so the list saveToDb stores into the badge does not share objects with the
	 * rules panel.
	 */
	private static ArrayList<RuleOverview> fromAccessRules(ArrayList<AccessRuleOverview> rules)
	{
		ArrayList<RuleOverview> r=new ArrayList<>();
		for(AccessRuleOverview a:rules)
		{
			RuleOverview rule=new RuleOverview();
			rule.setId(a.getId());
			rule.setName(a.getName());
			rule.setPowerIdx(a.getPowerIdx());
			rule.setStartDate(a.getStartDate());
			rule.setEndDate(a.getEndDate());
			r.add(rule);
		}
		return r;
	}

	/**
	 * In-memory badge record. It combines the PERSONAL row (name parts, expiry, card,
	 * description), the side-parameter values and the bound rules. An empId of -1 marks a badge
	 * not yet stored; saveToDb then inserts it and writes the generated ID back. The class is also
	 * the Printable handed to the print job.
	 */
	private class BadgeData implements Printable
	{
		public int empId;
		public String nameFirst,nameLast,namePatr;
		public String ownerDep;
		public String docType,series,number;
		public boolean isCarPresent;
		public String carLp,carType;
		public int accompId;	// -1 if no accomp assigned
		public boolean blacklist,oneTime;
		public String card,barcode;
		public Date blacklistTime,expDate;
		public String description;
		/**
		 * After loading, each entry is the shared object taken from the rule map built in
		 * updateBadgesData, so several badges can reference the same RuleOverview instance.
		 */
		public ArrayList<RuleOverview> rules=new ArrayList<RuleOverview>();
		
		/**
		 * Defaults for an unsaved badge: no database ID, no accompanying person and an empty
		 * description. The name fields stay null until a form is saved.
		 */
		public BadgeData()
		{
			empId=-1;
			accompId=-1;
			description="";
		}

		/**
		 * Draws one badge page; any pageNo above 0 returns NO_SUCH_PAGE, so the job ends after one
		 * page. Lines run down from y=40 in steps of rawInterval. They are a heading, the badge
		 * kind, the name, the department and the issue time, then optional accompanying and car
		 * lines, an EAN-13 barcode when the stored one has 13 characters, and fixed footer lines.
		 */
		public int print(Graphics graphicsObj, PageFormat pageForm, int pageNo)
		{
			if(pageNo>0)
				return Printable.NO_SUCH_PAGE;
			
			Graphics2D g2d=(Graphics2D)graphicsObj;
			AffineTransform originalTransform=g2d.getTransform();
            double scale=0.28346456692913385;	// 72/254: drawing units are tenths of a millimetre
            AffineTransform scaledTransform=AffineTransform.getScaleInstance(
            									scale, scale);
            // The scale is applied first and the page's original transform second. For example,
            // x=225 units (40+120+65) becomes about 63.8 points before the printer's own transform
            // maps it.
            scaledTransform.concatenate(originalTransform);
            g2d.setTransform(scaledTransform);
            
		    g2d.setColor(Color.BLACK);

		    // font is the 21-point body font. font1, at 20 points, is used only for the digits
		    // under the barcode.
		    Font font=new Font("Dialog",Font.PLAIN,21);
		    Font font1=font;
		    font1=font1.deriveFont(Font.PLAIN,20.0f);
		    
		    int xPos=40;
		    int xPos2=120;
		    int yPos=40;
		    // Line step of 27 units, which at this scale is 2.7 mm.
		    int rawInterval=27;
		    
		    Font fontUnderline=new Font("Dialog",Font.BOLD,21);
			// getAttributes returns a fresh map, so adding UNDERLINE_ON to it and deriving gives a
			// bold underlined font for the heading only; the body text switches back to the plain
			// font afterwards.
			Map attributes=fontUnderline.getAttributes();
			attributes.put(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON);
			g2d.setFont(fontUnderline.deriveFont(attributes));
			
		    // Fixed heading text printed on every badge, indented 65 units further right than the
		    // body lines.
		    String text="Объект Примерная 1";
		    g2d.drawString(text,xPos+xPos2+65,yPos);
		    // The compound += narrows the double result back to int: 27*1.8=48.6, so yPos moves
		    // from 40 to 88.
		    yPos+=rawInterval*1.8;
		    
		    g2d.setFont(font);
			// One-time badges print the disposable wording and all others the constant wording,
			// each followed by the word for badge.
			text=(oneTime ? 
						Common.getStr("Misc.CerberBadges.Printing.Dispossable"):
						Common.getStr("Misc.CerberBadges.Printing.Constant"))+
							" "+	
						Common.getStr("Misc.CerberBadges.Printing.Badge");
			g2d.drawString(text,xPos+xPos2+65,yPos);
			yPos+=rawInterval;
			
			text=nameLast+" "+nameFirst+" "+namePatr;
			g2d.drawString(text,xPos+xPos2,yPos);
			yPos+=rawInterval;
			
			text=ownerDep;
			g2d.drawString(text,xPos+xPos2,yPos);
			yPos+=rawInterval;
			
			// The issue time is the moment of printing in HH:mm dd.MM.yyyy form. It is not stored
			// anywhere, so a reprint shows a new time.
			Date curDate=new Date();
			DateFormat df=new SimpleDateFormat("HH:mm dd.MM.yyyy");
			text=Common.getStr("Misc.CerberBadges.Printing.IssueDate")+
																" "+
										df.format(curDate);
			g2d.drawString(text,xPos+xPos2,yPos);
			yPos+=rawInterval;
			
			// Only a positive ID prints an accompanying line; the default -1 skips it.
			if(accompId>0)
			{
				PersonalDataItem personalItem=Database.getPersonalDataHolder().
												getById(accompId);
				String nameStr=new String();
				String[] names=personalItem.getName().split(" ");
				String AccNameLast=null,AccNameFirst=null,AccNamePatr=null;			
				// Takes at most the first three space-separated words as last name, first name and
				// patronymic. For example, "Last First Middle" prints as "Last F. M.", and extra
				// words are ignored.
				for(int i=0;i<3&&i+1<=names.length;i++)
				{
					if(i==0) AccNameLast=names[0];
					else if(i==1) AccNameFirst=names[1];
					else if(i==2) AccNamePatr=names[2];
				}
				nameStr=(AccNameLast!=null ? 
									AccNameLast : "")+
						(AccNameFirst!=null ? 
									" "+		
									AccNameFirst.charAt(0)+"." : "")+
						(AccNamePatr!=null ? 
									" "+
									AccNamePatr.charAt(0)+"." : "");
				
				text=Common.getStr("Misc.CerberBadges.Printing.Accompanying")+
							" "+nameStr;
				g2d.drawString(text,xPos+xPos2,yPos);
				yPos+=rawInterval;
			}
			
			// Printed as "type: plate" only when the car flag is set, whatever the plate field
			// holds otherwise.
			if(isCarPresent)
			{
		    	text=carType+": "+carLp;
		    	g2d.drawString(text,xPos+xPos2,yPos);
		    	yPos+=rawInterval;
			}
		    
		    // Only a 13-character barcode is drawn. The library is given the first 12 characters,
		    // so the stored 13th (check) character is not passed in. The bars are 150 units (15
		    // mm) high and 4 units wide per module.
		    if(barcode!=null&&barcode.length()==13)
		    {
		    	try 
		    	{
		    		Barcode b=BarcodeFactory.createEAN13(
		    							barcode.substring(0,barcode.length()-1));
		    		b.setFont(font1);
		    		b.setBarHeight(150);
		    		b.setBarWidth(4);
		    		
		    		// g2d.transform shifts the graphics for the rest of this method, so the footer
		    		// lines drawn after the barcode are offset by (70, yPos) from where they would
		    		// be without a barcode.
		    		AffineTransform at=new AffineTransform();
		    		at.translate(xPos+30,yPos);
		    		g2d.transform(at);
				    b.draw(g2d,0,0);
				
		    	} catch (Exception e) 
		    	{
		    		e.printStackTrace();
				}		    		
		    }
		    
		    // Fixed footer lines follow the same line step. The rule line and the next line are
		    // indented 65 and 30 units less than the body text.
		    text="Ночная парковка";
		    g2d.drawString(text,xPos+xPos2,yPos);
		    yPos+=rawInterval;
		    
		    text="_________________________";
		    g2d.drawString(text,xPos+xPos2-65,yPos);
		    yPos+=rawInterval;
		    
		    text="Курение на территории";
		    g2d.drawString(text,xPos+xPos2-30,yPos);
		    yPos+=rawInterval;
		    		    
		    text="ЗАПРЕЩЕНО!!!";
		    g2d.drawString(text,xPos+xPos2,yPos);
		    yPos+=rawInterval;
		    		    
			return Printable.PAGE_EXISTS;        
		}
	}
	
	/**
	 * Supplies the digits for generated barcodes in onBarcodeGenClick.
	 */
	Random randomGenerator=new SecureRandom();
	/**
	 * aBadges holds every loaded badge, and aFilteredBadges holds the subset matching the search
	 * fields as the same objects. searchBadges relies on that shared identity to keep the
	 * selection across filtering.
	 */
	ArrayList<BadgeData> aBadges=new ArrayList<BadgeData>(),
						aFilteredBadges=new ArrayList<BadgeData>();
	/**
	 * The badge the edit panel shows. For NEW mode and copies it is a fresh BadgeData that is not
	 * in aBadges until the list is reloaded.
	 */
	BadgeData curBadge=null;
	
	SearchTableDataModel tableModel;
	
	/**
	 * VIEW, NEW and EDIT describe the edit panel and SEARCH the search panel. INIT exists only
	 * until the constructor's first enableSearchPanel call.
	 */
	enum TabState
	{
		NEW,	// Editing a just created badge
		VIEW,	// Viewing badge data
		EDIT,	// Editing an existing badge
		SEARCH,	// Searching for a badge to view or edit
		INIT	// Tab is being initialized
	};
	
	/**
	 * Starting in INIT lets the constructor's enableSearchPanel pass its "already SEARCH" guard.
	 */
	TabState tabState=TabState.INIT;
	/**
	 * Cleared by configureEditPanel; onEditPanelGoToSearchButtonClick asks for confirmation before
	 * leaving when it is set.
	 */
	boolean isEditPanelDataChanged=false;
	int lastSelectedEmpId=-1;	// When showing search panel we're getting last selected employee
								// and trying to select it at new search results table
	
	public CerberBadgesTab()
	{
		// Builds both panels up front but attaches only the search panel at the end; editPanel is
		// swapped in later by enableEditPanel. All listeners are wired here and route to the
		// on...Click handlers further down.
		searchPanel=new JPanel();
		
		newBadgeButton=new JButton(Common.getStr("Misc.CerberBadges.Tab.SearchPanel.NewBadgeButton.Text"));
		newBadgeButton.setFont(newBadgeButton.getFont().deriveFont(FONT_SIZE));
		newBadgeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onSearchPanelNewBadgeButtonClick();
			}
		});
		
		resetButton=new JButton(Common.getStr("Misc.CerberBadges.Tab.SearchPanel.ResetButton.Text"));
		resetButton.setFont(resetButton.getFont().deriveFont(FONT_SIZE));
		resetButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onSearchPanelResetButtonClick();
			}
		});
		
		editCurBadgeButton=new JButton(Common.getStr("Misc.CerberBadges.Tab.SearchPanel.EditButton.Text"));
		editCurBadgeButton.setFont(editCurBadgeButton.getFont().deriveFont(FONT_SIZE));
		editCurBadgeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onSearchPanelEditBadgeButtonClick();
			}
		});
		// Stays disabled until the selection listener below sees a selected row.
		editCurBadgeButton.setEnabled(false);
		
		JLabel lastNameSearchLabel=new JLabel(SP_LAST_NAME+":");
		lastNameSearchField=new JTextField();
		
		JLabel firstNameSearchLabel=new JLabel(SP_FIRST_NAME+":");
		firstNameSearchField=new JTextField();
		
		JLabel patrNameSearchLabel=new JLabel(SP_PATRONYMIC+":");
		patrSearchField=new JTextField();
		
		JLabel seriesSearchLabel=new JLabel(SP_SERIES+":");
		seriesSearchField=new JTextField();
		
		JLabel numberSearchLabel=new JLabel(SP_NUMBER+":");
		numberSearchField=new JTextField();
		
		JLabel cardSearchLabel=new JLabel(SP_CARD+":");
		cardSearchField=new JTextField();
		
		JLabel barcodeSearchLabel=new JLabel(SP_BARCODE+":");
		barcodeSearchField=new JTextField();
		
		tableModel=new SearchTableDataModel();
		searchResTable=new JTable(tableModel);
		// Single selection keeps getSelectedRow a reliable index into aFilteredBadges for the edit
		// and new-badge handlers.
		searchResTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListSelectionModel cellSelectionModel=searchResTable.getSelectionModel();
		cellSelectionModel.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent lse) 
			{
				int[] selectedRow=searchResTable.getSelectedRows();
				if(selectedRow.length>0)
					editCurBadgeButton.setEnabled(true);
				else
					editCurBadgeButton.setEnabled(false);
			}
		});
	
		// Double-clicking opens the selected badge only when the edit button is enabled, which
		// means a row is selected.
		searchResTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				if(evt.getClickCount()==2)
					if(editCurBadgeButton.isEnabled())
						onSearchPanelEditBadgeButtonClick();
			}
		});
		
		searchResTable.setFont(searchResTable.getFont().deriveFont(FONT_SIZE));
		// Row height of 28 pixels fits the 20-point table font.
		searchResTable.setRowHeight(28);
		searchResTable.getTableHeader().setFont(searchResTable.getFont().
												deriveFont(FONT_SIZE));
		
		// The order here must match searchFieldLabels below, because the layout loop pairs each
		// label and field by index.
		ArrayList<JTextField> searchFields=new ArrayList<JTextField>();
		searchFields.add(lastNameSearchField);
		searchFields.add(firstNameSearchField);
		searchFields.add(patrSearchField);
		searchFields.add(seriesSearchField);
		searchFields.add(numberSearchField);
		searchFields.add(cardSearchField);
		searchFields.add(barcodeSearchField);
		
		for(JTextField sf:searchFields)
		{
			// Every insert or removal in any search field re-runs searchBadges, which filters the
			// cached aBadges without querying the database.
			sf.getDocument().addDocumentListener(
				new DocumentListener()
				{
					public void insertUpdate(DocumentEvent de) 
					{
						searchBadges();
					}

					public void removeUpdate(DocumentEvent de) 
					{
						searchBadges();
					}

					public void changedUpdate(DocumentEvent de) 
					{
						searchBadges();
					}
				});
			// Enter in a search field opens the selected badge, the same as the edit button.
			sf.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					if(editCurBadgeButton.isEnabled())
						onSearchPanelEditBadgeButtonClick();
				}
			});
		}
		
		ArrayList<JLabel> searchFieldLabels=new ArrayList<JLabel>();
		searchFieldLabels.add(lastNameSearchLabel);
		searchFieldLabels.add(firstNameSearchLabel);
		searchFieldLabels.add(patrNameSearchLabel);
		searchFieldLabels.add(seriesSearchLabel);
		searchFieldLabels.add(numberSearchLabel);
		searchFieldLabels.add(cardSearchLabel);
		searchFieldLabels.add(barcodeSearchLabel);		
		
		searchPanel.setLayout(new BorderLayout());
		JPanel topPanel=new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel,BoxLayout.LINE_AXIS));
		topPanel.add(newBadgeButton);
		topPanel.add(resetButton);
		searchPanel.add(topPanel,BorderLayout.PAGE_START);
		
		JPanel tablePanel=new JPanel();
		tablePanel.setLayout(new BorderLayout());
		tablePanel.setBorder(BorderFactory.createTitledBorder(
				Common.getStr("Misc.CerberBadges.SearchPanel.Title")));
		((TitledBorder)tablePanel.getBorder()).
			setTitleFont(tablePanel.getFont().deriveFont(FONT_SIZE));
		searchPanel.add(tablePanel,BorderLayout.CENTER);
		
		JPanel searchFieldsPanel=new JPanel();
		searchFieldsPanel.setLayout(new BoxLayout(searchFieldsPanel,BoxLayout.PAGE_AXIS));
		tablePanel.add(searchFieldsPanel,BorderLayout.PAGE_START);
		
		// Pairs each label with its field by list index. The loop stops at the shorter list, so a
		// field added without a label would not be laid out.
		for(int i=0;i<searchFieldLabels.size()&&i<searchFields.size();i++)
		{
			searchFieldLabels.get(i).setFont(searchFieldLabels.get(i).getFont().deriveFont(FONT_SIZE));
			searchFields.get(i).setFont(searchFields.get(i).getFont().deriveFont(FONT_SIZE));
			
			searchFieldLabels.get(i).setPreferredSize(new Dimension(160,30));
			searchFields.get(i).setPreferredSize(new Dimension(450,30));
	
			JPanel panel=new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			
			panel.add(searchFieldLabels.get(i));
			panel.add(searchFields.get(i));
			
			searchFieldsPanel.add(panel);
		}
		
		tablePanel.add(new JScrollPane(searchResTable),BorderLayout.CENTER);
		
		JPanel bottomPanel=new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.LINE_AXIS));
		bottomPanel.add(editCurBadgeButton);
		tablePanel.add(bottomPanel,BorderLayout.PAGE_END);
		
		editPanel=new JPanel(new BorderLayout());
		
		JPanel paramsPanel=new JPanel(new BorderLayout());
		paramsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("Misc.CerberBadges.EditPanel.Title")));
		((TitledBorder)paramsPanel.getBorder()).
			setTitleFont(paramsPanel.getFont().deriveFont(FONT_SIZE));
		paramsPanel.setLayout(new BorderLayout());
		editPanel.add(paramsPanel,BorderLayout.CENTER);
		
		JPanel editButtonPanel=new JPanel();
		editButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		editPanel.add(editButtonPanel,BorderLayout.PAGE_START);
		
		// Vertical stack of parameter rows. It is wrapped in a scroll pane because its height
		// exceeds the tab.
		final JPanel paramsCenterPanel=new JPanel();
		paramsCenterPanel.setLayout(new BoxLayout(paramsCenterPanel,BoxLayout.PAGE_AXIS));

		JPanel paramsBottomPanel=new JPanel();
		paramsBottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		paramsPanel.add(paramsBottomPanel,BorderLayout.PAGE_END);		
		
		goToSearchButton=new JButton(Common.getStr("Misc.CerberBadges.Tab.EditPanel.SearchButton.Text"));
		goToSearchButton.setFont(goToSearchButton.getFont().deriveFont(FONT_SIZE));
		goToSearchButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onEditPanelGoToSearchButtonClick();
			}
		});
		
		copyBadgeButton=new JButton(Common.getStr("Misc.CerberBadges.Tab.EditPanel.CopyButton.Text"));
		copyBadgeButton.setFont(copyBadgeButton.getFont().deriveFont(FONT_SIZE));
		copyBadgeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onEditPanelCopyBadgeButtonClick();
			}
		});
		
		editBadgeButton=new JButton(Common.getStr("Misc.CerberBadges.Tab.EditPanel.EditButton.Text"));
		editBadgeButton.setFont(editBadgeButton.getFont().deriveFont(FONT_SIZE));
		editBadgeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onEditPanelEditBadgeButtonClick();
			}
		});
		
		printBadgeButton=new JButton(Common.getStr("Misc.CerberBadges.Tab.EditPanel.PrintButton.Text"));
		printBadgeButton.setFont(printBadgeButton.getFont().deriveFont(FONT_SIZE));
		printBadgeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onEditPanelPrintBadgeButtonClick();
			}
		});
		
		saveBadgeButton=new JButton(Common.getStr("Misc.CerberBadges.Tab.EditPanel.SaveButton.Text"));
		saveBadgeButton.setFont(saveBadgeButton.getFont().deriveFont(FONT_SIZE));
		saveBadgeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onEditPanelSaveBadgeButtonClick();
			}
		});
		
		cancelButton=new JButton(Common.getStr("Misc.CerberBadges.Tab.EditPanel.CancelButton.Text"));
		cancelButton.setFont(cancelButton.getFont().deriveFont(FONT_SIZE));
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onEditPanelCancelButtonClick();
			}
		});
		
		editButtonPanel.add(goToSearchButton);
		editButtonPanel.add(copyBadgeButton);
		editButtonPanel.add(editBadgeButton);
		editButtonPanel.add(printBadgeButton);
		
		paramsBottomPanel.add(saveBadgeButton);
		paramsBottomPanel.add(cancelButton);
		
		// A scroll step of 16 pixels per arrow click or wheel notch, instead of the default single
		// pixel.
		JScrollPane scroll=new JScrollPane(paramsCenterPanel);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		paramsPanel.add(scroll,BorderLayout.CENTER);
		
		// Shared sizes: every label is 185 pixels wide, and most rows are capped at 810 pixels.
		// The name rows are 145 pixels narrower so they fit beside the photo.
		int LABEL_WIDTH=185;
		int PARAM_PANEL_WIDTH=810;	// Total param panel width
		
		TextFieldListener textFieldListener=new TextFieldListener();
		// Shared by the combo boxes and checkboxes to mark the form as changed; the rules panel
		// also calls it, passing a null event, which this listener ignores.
		ActionListener filedChangedListener=new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) 
			{
				enableSaveAndCancelButtons(true);				
			}
		};
		
		// The photo sits to the right of the three name rows and is capped at 145 by 205 pixels.
		photoEditPanel=new PhotoEditPanel();
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		photoEditPanel.setAlignmentX(LEFT_ALIGNMENT);
		photoEditPanel.setMaximumSize(new Dimension(145,205));
		photoEditPanel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) 
			{
				enableSaveAndCancelButtons(true);
			}			
		});
		
		lastNamePanel=new JPanel();
		lastNameLabel=new JLabel(SP_LAST_NAME+":");
		lastNameLabel.setFont(lastNameLabel.getFont().deriveFont(FONT_SIZE));
		lastNameTF=new JTextField();
		lastNameTF.setFont(lastNameTF.getFont().deriveFont(FONT_SIZE));
		lastNameTF.getDocument().addDocumentListener(textFieldListener);

		lastNameLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		// Width is 810-145=665, leaving room for the photo column on the same band.
		lastNamePanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH-145,40));
		lastNamePanel.setLayout(new BoxLayout(lastNamePanel,BoxLayout.LINE_AXIS));
		lastNamePanel.add(Box.createRigidArea(new Dimension(10,0)));
		lastNamePanel.add(lastNameLabel);
		lastNamePanel.add(lastNameTF);
		
		firstNamePanel=new JPanel();
		firstNameLabel=new JLabel(SP_FIRST_NAME+":");
		firstNameLabel.setFont(firstNameLabel.getFont().deriveFont(FONT_SIZE));
		firstNameTF=new JTextField();
		firstNameTF.setFont(firstNameTF.getFont().deriveFont(FONT_SIZE));
		firstNameTF.getDocument().addDocumentListener(textFieldListener);
		
		firstNameLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		firstNamePanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH-145,40));
		firstNamePanel.setLayout(new BoxLayout(firstNamePanel,BoxLayout.LINE_AXIS));
		firstNamePanel.add(Box.createRigidArea(new Dimension(10,0)));
		firstNamePanel.add(firstNameLabel);
		firstNamePanel.add(firstNameTF);
		
		patrNamePanel=new JPanel();
		patrNameLabel=new JLabel(SP_PATRONYMIC+":");
		patrNameLabel.setFont(patrNameLabel.getFont().deriveFont(FONT_SIZE));
		patrNameTF=new JTextField();
		patrNameTF.setFont(patrNameTF.getFont().deriveFont(FONT_SIZE));
		patrNameTF.getDocument().addDocumentListener(textFieldListener);
		
		patrNameLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		patrNamePanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH-145,40));
		patrNamePanel.setLayout(new BoxLayout(patrNamePanel,BoxLayout.LINE_AXIS));
		patrNamePanel.add(Box.createRigidArea(new Dimension(10,0)));		
		patrNamePanel.add(patrNameLabel);
		patrNamePanel.add(patrNameTF);
		
		// Photo and name panel - to create horizontal parameters where photo column is next to it
		JPanel photoNamePanel=new JPanel();
		// The band is 160 pixels high, which fits the three 40-pixel name rows plus two 5-pixel
		// gaps (130 pixels).
		photoNamePanel.setLayout(new BorderLayout());
		photoNamePanel.
			setPreferredSize(new Dimension(PARAM_PANEL_WIDTH-5,160));		
		photoNamePanel.
			setMaximumSize(new Dimension(PARAM_PANEL_WIDTH-5,160));
		photoNamePanel.setAlignmentX(LEFT_ALIGNMENT);
		
		JPanel namePanel=new JPanel();
		namePanel.setLayout(new BoxLayout(namePanel,BoxLayout.PAGE_AXIS));
		lastNamePanel.setAlignmentX(LEFT_ALIGNMENT);
		namePanel.add(lastNamePanel);
		namePanel.add(Box.createRigidArea(new Dimension(0,5)));
		firstNamePanel.setAlignmentX(LEFT_ALIGNMENT);
		namePanel.add(firstNamePanel);
		namePanel.add(Box.createRigidArea(new Dimension(0,5)));
		patrNamePanel.setAlignmentX(LEFT_ALIGNMENT);
		namePanel.add(patrNamePanel);
		
		photoNamePanel.add(namePanel,BorderLayout.CENTER);
		photoNamePanel.add(photoEditPanel,BorderLayout.LINE_END);
		paramsCenterPanel.add(photoNamePanel);
		
		depPanel=new JPanel();
		depLabel=new JLabel(SP_DEP+":");
		depLabel.setFont(depLabel.getFont().deriveFont(FONT_SIZE));
		// Department values come from the side parameter's allowed list, which setEnumParam loads
		// when a badge is shown.
		depCombo=new FlexComboBox();
		depCombo.setFontSize(FONT_SIZE);
		depCombo.addActionListener(filedChangedListener);
		
		depLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		depPanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		depPanel.setLayout(new BoxLayout(depPanel,BoxLayout.LINE_AXIS));
		depPanel.add(Box.createRigidArea(new Dimension(10,0)));
		depPanel.add(depLabel);
		depPanel.add(depCombo);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		depPanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(depPanel);
		
		docTypePanel=new JPanel();
		docTypeLabel=new JLabel(SP_DOC_TYPE+":");
		docTypeLabel.setFont(docTypeLabel.getFont().deriveFont(FONT_SIZE));		
		docTypeCombo=new FlexComboBox();
		docTypeCombo.setFontSize(FONT_SIZE);
		docTypeCombo.addActionListener(filedChangedListener);
		
		docTypeLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		docTypePanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		docTypePanel.setLayout(new BoxLayout(docTypePanel,BoxLayout.LINE_AXIS));
		docTypePanel.add(Box.createRigidArea(new Dimension(10,0)));
		docTypePanel.add(docTypeLabel);
		docTypePanel.add(docTypeCombo);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		docTypePanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(docTypePanel);
		
		seriesPanel=new JPanel();
		seriesLabel=new JLabel(SP_SERIES+":");
		seriesLabel.setFont(seriesLabel.getFont().deriveFont(FONT_SIZE));
		seriesTF=new JTextField();
		seriesTF.setFont(seriesTF.getFont().deriveFont(FONT_SIZE));
		seriesTF.getDocument().addDocumentListener(textFieldListener);
		
		seriesLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		seriesPanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		seriesPanel.setLayout(new BoxLayout(seriesPanel,BoxLayout.LINE_AXIS));
		seriesPanel.add(Box.createRigidArea(new Dimension(10,0)));
		seriesPanel.add(seriesLabel);
		seriesPanel.add(seriesTF);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		seriesPanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(seriesPanel);
		
		numberPanel=new JPanel();
		numberLabel=new JLabel(SP_NUMBER+":");
		numberLabel.setFont(numberLabel.getFont().deriveFont(FONT_SIZE));
		numberTF=new JTextField();
		numberTF.setFont(seriesTF.getFont().deriveFont(FONT_SIZE));
		numberTF.getDocument().addDocumentListener(textFieldListener);
		
		numberLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		numberPanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		numberPanel.setLayout(new BoxLayout(numberPanel,BoxLayout.LINE_AXIS));
		numberPanel.add(Box.createRigidArea(new Dimension(10,0)));
		numberPanel.add(numberLabel);
		numberPanel.add(numberTF);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		numberPanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(numberPanel);
		
		isCarPresentCheckBox=new JCheckBox(SP_IS_CAR_PRESENT);
		isCarPresentCheckBox.setFont(isCarPresentCheckBox.getFont().deriveFont(FONT_SIZE));
		isCarPresentCheckBox.addActionListener(filedChangedListener);
		// Second listener on the checkbox: it only toggles the car rows. setSelected does not fire
		// it, so showBadgeData sets the visibility itself.
		isCarPresentCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) 
			{
				if(isCarPresentCheckBox.isSelected())
				{
					carLpPanel.setVisible(true);
					carTypePanel.setVisible(true);
				}
				else
				{
					carLpPanel.setVisible(false);
					carTypePanel.setVisible(false);
				}				
			}
		});
		
		JPanel isCarPresentPanel=new JPanel();
		isCarPresentPanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		isCarPresentPanel.setLayout(new BoxLayout(isCarPresentPanel,BoxLayout.LINE_AXIS));
		isCarPresentPanel.add(Box.createRigidArea(new Dimension(10,0)));		
		isCarPresentPanel.add(isCarPresentCheckBox);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		isCarPresentPanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(isCarPresentPanel);
		
		carLpPanel=new JPanel();
		carLpLabel=new JLabel(SP_CAR_LP+":");
		carLpLabel.setFont(carLpLabel.getFont().deriveFont(FONT_SIZE));
		carLpTF=new JTextField();
		carLpTF.setFont(seriesTF.getFont().deriveFont(FONT_SIZE));
		carLpTF.getDocument().addDocumentListener(textFieldListener);
		
		carLpLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		carLpPanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		carLpPanel.setLayout(new BoxLayout(carLpPanel,BoxLayout.LINE_AXIS));
		carLpPanel.add(Box.createRigidArea(new Dimension(10,0)));
		carLpPanel.add(carLpLabel);
		carLpPanel.add(carLpTF);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		carLpPanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(carLpPanel);
		
		carTypePanel=new JPanel();
		carTypeLabel=new JLabel(SP_CAR_TYPE+":");
		carTypeLabel.setFont(carTypeLabel.getFont().deriveFont(FONT_SIZE));
		carTypeCombo=new FlexComboBox();
		carTypeCombo.setFontSize(FONT_SIZE);
		carTypeCombo.addActionListener(filedChangedListener);
		
		carTypeLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		carTypePanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		carTypePanel.setLayout(new BoxLayout(carTypePanel,BoxLayout.LINE_AXIS));
		carTypePanel.add(Box.createRigidArea(new Dimension(10,0)));
		carTypePanel.add(carTypeLabel);
		carTypePanel.add(Box.createRigidArea(new Dimension(2,0)));
		carTypePanel.add(carTypeCombo);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		carTypePanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(carTypePanel);
		
		// Hidden until a badge with a car is shown or the box is ticked.
		carLpPanel.setVisible(false);
		carTypePanel.setVisible(false);
		
		accompEmpPanel=new JPanel();
		accompLabel=new JLabel(SP_ACCOMP+":");
		accompLabel.setFont(carTypeLabel.getFont().deriveFont(FONT_SIZE));
		accompEmpChooser=new EmpChooser();
		accompEmpChooser.setFontSize(FONT_SIZE);
		// Picking or clearing the accompanying person enables Save and Cancel.
		accompEmpChooser.addNotifierListener(() -> enableSaveAndCancelButtons(true));
		
		accompLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		accompEmpPanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		accompEmpPanel.setLayout(new BoxLayout(accompEmpPanel,BoxLayout.LINE_AXIS));
		accompEmpPanel.add(Box.createRigidArea(new Dimension(10,0)));
		accompEmpPanel.add(accompLabel);
		accompEmpPanel.add(accompEmpChooser);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		accompEmpPanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(accompEmpPanel);
		
		blackListCheckBox=new JCheckBox(SP_BLACKLIST);
		blackListCheckBox.setFont(blackListCheckBox.getFont().deriveFont(FONT_SIZE));
		blackListCheckBox.addActionListener(filedChangedListener);
		// The cause row appears only when a loaded badge that was not blacklisted is ticked;
		// unticking, or ticking a badge already blacklisted, keeps it hidden. saveToDb writes the
		// cause text to the user log when the blacklist flag turns on.
		blackListCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) 
			{
				if(curBadge!=null&&
						!curBadge.blacklist&&
							blackListCheckBox.isSelected())
				{
					blackListCauseTF.setVisible(true);
					blackListCauseLabel.setVisible(true);
				}
				else
				{
					blackListCauseTF.setVisible(false);
					blackListCauseLabel.setVisible(false);
				}					
			}
		});
		
		// Giving the checkbox the label width aligns the cause label with the value columns of the
		// other rows.
		blackListCheckBox.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		
		blackListPanel=new JPanel();
		blackListPanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		blackListPanel.setLayout(new BoxLayout(blackListPanel,BoxLayout.LINE_AXIS));
		blackListPanel.add(Box.createRigidArea(new Dimension(10,0)));
		blackListPanel.add(blackListCheckBox);
		
		blackListCauseLabel=new JLabel(
			Common.getStr("Misc.CerberBadges.EditPanel.Label.Text"));
		blackListCauseLabel.setFont(blackListCheckBox.getFont().deriveFont(FONT_SIZE));
		blackListCauseLabel.setPreferredSize(new Dimension(90,40));
		blackListPanel.add(Box.createRigidArea(new Dimension(10,0)));
		blackListPanel.add(blackListCauseLabel);
		
		blackListCauseTF=new JTextField();
		blackListCauseTF.setFont(blackListCheckBox.getFont().deriveFont(FONT_SIZE));
		blackListCauseTF.setPreferredSize(new Dimension(500,40));
		blackListCauseTF.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		
		blackListPanel.add(Box.createRigidArea(new Dimension(10,0)));
		blackListPanel.add(blackListCauseTF);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		blackListPanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(blackListPanel);
		
		// Starts hidden. enableEditPanel also hides it and clears its text each time the edit
		// panel opens.
		blackListCauseTF.setVisible(false);
		blackListCauseLabel.setVisible(false);
		
		oneTimeCheckBox=new JCheckBox(SP_ONE_TIME);
		oneTimeCheckBox.setFont(oneTimeCheckBox.getFont().deriveFont(FONT_SIZE));
		oneTimeCheckBox.addActionListener(filedChangedListener);
		
		JPanel oneTimePanel=new JPanel();
		oneTimePanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		oneTimePanel.setLayout(new BoxLayout(oneTimePanel,BoxLayout.LINE_AXIS));
		oneTimePanel.add(Box.createRigidArea(new Dimension(10,0)));
		oneTimePanel.add(oneTimeCheckBox);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		oneTimePanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(oneTimePanel);
		
		cardPanel=new JPanel();
		cardLabel=new JLabel(SP_CARD+":");
		cardLabel.setFont(cardLabel.getFont().deriveFont(FONT_SIZE));
		cardTF=new JTextField();
		cardTF.setFont(cardTF.getFont().deriveFont(FONT_SIZE));
		cardTF.getDocument().addDocumentListener(textFieldListener);
		
		cardLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		cardPanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		cardPanel.setLayout(new BoxLayout(cardPanel,BoxLayout.LINE_AXIS));
		cardPanel.add(Box.createRigidArea(new Dimension(10,0)));
		cardPanel.add(cardLabel);
		cardPanel.add(cardTF);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		cardPanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(cardPanel);
		
		barcodePanel=new JPanel();
		barcodeLabel=new JLabel(SP_BARCODE+":");
		barcodeLabel.setFont(barcodeLabel.getFont().deriveFont(FONT_SIZE));
		barcodeTF=new JTextField();
		barcodeTF.setFont(barcodeTF.getFont().deriveFont(FONT_SIZE));
		barcodeTF.setEditable(false);	// Barcode is forbidden to edit
		barcodeGenButton=new JButton(
				Common.getStr("Misc.CerberBadges.GenerateBarcodeButton.Text"));
		barcodeGenButton.setFont(barcodeGenButton.getFont().deriveFont(FONT_SIZE));
		barcodeGenButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				onBarcodeGenClick();
			}
		});
		
		barcodeLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		barcodePanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		barcodePanel.setLayout(new BoxLayout(barcodePanel,BoxLayout.LINE_AXIS));
		barcodePanel.add(Box.createRigidArea(new Dimension(10,0)));
		barcodePanel.add(barcodeLabel);
		barcodePanel.add(barcodeTF);
		barcodePanel.add(barcodeGenButton);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		barcodePanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(barcodePanel);
		
		endDatePanel=new JPanel();
		endDateLabel=new JLabel(SP_END_DATE+":");
		endDateLabel.setFont(endDateLabel.getFont().deriveFont(FONT_SIZE));
		// The time editor supports a third state, which is switched off here.
		endDateTimeEditor=new CerberExpTimeEditor(FONT_SIZE);
		endDateTimeEditor.setThirdStateEnabled(false);
		endDateTimeEditor.addNotifierListener(() -> enableSaveAndCancelButtons(true));
		
		endDateLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		endDatePanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		endDatePanel.setLayout(new BoxLayout(endDatePanel,BoxLayout.LINE_AXIS));
		endDatePanel.add(Box.createRigidArea(new Dimension(10,0)));
		endDatePanel.add(endDateLabel);
		endDatePanel.add(endDateTimeEditor);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		endDatePanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(endDatePanel);
		
		rulesPanel=new CerberRulesSelectionPanel(LABEL_WIDTH,PARAM_PANEL_WIDTH,FONT_SIZE);
		// Rule changes count as form edits, just like the combo and checkbox changes.
		rulesPanel.addNotifierListener(() -> filedChangedListener.actionPerformed(null));
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		paramsCenterPanel.add(rulesPanel);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		
		descPanel=new JPanel();
		descLabel=new JLabel(Common.getStr("PersonalTab.Edit.Desc"));
		descLabel.setFont(numberLabel.getFont().deriveFont(FONT_SIZE));
		descTF=new JTextField();
		descTF.setFont(descTF.getFont().deriveFont(FONT_SIZE));
		descTF.getDocument().addDocumentListener(textFieldListener);
				
		descLabel.setPreferredSize(new Dimension(LABEL_WIDTH,40));
		descPanel.setMaximumSize(new Dimension(PARAM_PANEL_WIDTH,40));
		descPanel.setLayout(new BoxLayout(descPanel,BoxLayout.LINE_AXIS));
		descPanel.add(Box.createRigidArea(new Dimension(10,0)));
		descPanel.add(descLabel);
		descPanel.add(descTF);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		descPanel.setAlignmentX(LEFT_ALIGNMENT);
		paramsCenterPanel.add(descPanel);
		paramsCenterPanel.add(Box.createRigidArea(new Dimension(0,5)));
		
		setLayout(new BorderLayout());
		// tabState is still INIT, so the guard in enableSearchPanel passes. Removing editPanel
		// before it was ever added has no effect.
		enableSearchPanel();

	}
	
	public JPanel getTabPanel()
	{
		return this;
	}

	/**
	 * Reloads all badges from the database every time the tab gains focus, then puts the caret at
	 * the start of the last-name search field.
	 */
	public void onFocusGet() 
	{
		updateBadgesData();
		
		lastNameSearchField.setCaretPosition(0);
	}

	public void onFocusLost() 
	{
	}
	
	/**
	 * Always reports no changes, so leaving the tab never prompts; unsaved edits are handled by
	 * the edit panel's own buttons.
	 */
	public boolean isTabDataModified()
	{
		return false;
	}
	
	public void discardChanges()
	{
	}
	
	private void updateBadgesData()
	{
		// Both lists are cleared first. An early return below therefore skips the searchBadges
		// call at the end, and the table is not told that its data changed.
		aBadges.clear();
		aFilteredBadges.clear();
		
		int badgesDepId=-1;		
		SqlConnection xSqlConnection=SqlPool.alloc();
		try 
		{		
			// The department name is compared as bytes through strToBytes, the same encoding that
			// saveToDb uses for names.
			String sQuery="SELECT ID FROM PERSONAL WHERE NAME=? AND STATUS='AVAILABLE' AND TYPE='DEP'";
			
			ResultSet xRes=xSqlConnection.query(sQuery,new Object[]{Common.strToBytes(BADGE_DEP_NAME)});
			if(!xRes.next())
			{
				Common.error(MainWindow.get(),Common.getStr("Misc.CerberBadges.Error.BadgeDepNotFound")+" \""+
						BADGE_DEP_NAME+"\"");
				return;
			}
			else
				badgesDepId=xRes.getInt("ID");
		
			// Looks up each side parameter's index by its localized name; -1 means it is not
			// defined for PERSONAL.
			int ownerDepIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_DEP),
				docTypeIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL, 
												SP_DOC_TYPE),
				seriesIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_SERIES),
				numberIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_NUMBER),
				isCarPresentIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_IS_CAR_PRESENT),
				carLpIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_CAR_LP),
				carTypeIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_CAR_TYPE),
				accompIdIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_ACCOMP),
				blacklistIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_BLACKLIST),
				oneTimeIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_ONE_TIME),
				barcodeIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_BARCODE),
				blacklistTimeIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,												
												SP_BLACKLIST_TIME);
			
			// Each missing side parameter gets its own error dialog, so several missing ones
			// produce several dialogs before the combined check below aborts the load.
			if(ownerDepIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_DEP);
			if(docTypeIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_DOC_TYPE);
			if(seriesIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_SERIES);
			if(numberIdx==-1)
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_NUMBER);
			if(isCarPresentIdx==-1)
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_IS_CAR_PRESENT);
			if(carLpIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_CAR_LP);
			if(carTypeIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_CAR_TYPE);
			if(accompIdIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_ACCOMP);
			if(blacklistIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_BLACKLIST);
			if(oneTimeIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_ONE_TIME);
			if(barcodeIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_BARCODE);	
			if(blacklistTimeIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_BLACKLIST_TIME);
			
			if(ownerDepIdx<0||docTypeIdx<0||seriesIdx<0||numberIdx<0||isCarPresentIdx<0||carLpIdx<0||
					carTypeIdx<0||accompIdIdx<0||
						blacklistIdx<0||oneTimeIdx<0||barcodeIdx<0||blacklistTimeIdx<0)
				return;
			
			// Loads every available PERSONAL row whose parent is the badge department. Side
			// parameters and rules are filled in by the later queries.
			sQuery="SELECT ID,NAME,EXPTIME,CODEKEY,DESCRIPTION FROM PERSONAL WHERE PARENT_ID="+
					badgesDepId+" AND STATUS='AVAILABLE'";
			xRes=xSqlConnection.query(sQuery);
			
			while(xRes.next())
			{
				aBadges.add(new BadgeData());
				
				aBadges.get(aBadges.size()-1).empId=xRes.getInt("ID");
				
				String fullName=Common.bytesToStr(xRes.getBytes("NAME"));
				String[] names=fullName.split(" ");
				
				// split always returns at least one element, so this loop runs and replaces null
				// parts with empty strings. For example, "Last First" gives nameLast "Last",
				// nameFirst "First" and namePatr "". Words after the third are ignored.
				for(int i=0;i<3&&i+1<=names.length;i++)
				{
					if(i==0) aBadges.get(aBadges.size()-1).nameLast=names[0];
					else if(i==1) aBadges.get(aBadges.size()-1).nameFirst=names[1];
					else if(i==2) aBadges.get(aBadges.size()-1).namePatr=names[2];
					if(aBadges.get(aBadges.size()-1).nameLast==null) 
						aBadges.get(aBadges.size()-1).nameLast=
											new String();
					if(aBadges.get(aBadges.size()-1).nameFirst==null) 
						aBadges.get(aBadges.size()-1).nameFirst=
											new String();
					if(aBadges.get(aBadges.size()-1).namePatr==null) 
						aBadges.get(aBadges.size()-1).namePatr=
											new String();				
				}
				
				aBadges.get(aBadges.size()-1).expDate=
					xRes.getTimestamp("EXPTIME");
				byte[] codekey=xRes.getBytes("CODEKEY");
				// A null or all-zero key means no card; the badge gets an empty card string
				// instead of a formatted key.
				boolean isZeroCodekey=true;
				if(codekey!=null)
					for(int i=0;i<codekey.length;i++)
						if(codekey[i]!=0)
						{
							isZeroCodekey=false;
							break;
						}
				if(codekey!=null&&!isZeroCodekey)
					aBadges.get(aBadges.size()-1).card=
						CodeKeyDispFormat.detect(codekey).keyToString(codekey);
				else
					aBadges.get(aBadges.size()-1).card=new String();
					
				aBadges.get(aBadges.size()-1).description=Common.bytesToStr(
												xRes.getBytes("DESCRIPTION"));
			}
			
			// Initializing sidepapam cache for EMP personnel items
			HashMap<Integer,HashMap<Integer,String>> sidePaparamMap=
										new HashMap<Integer,HashMap<Integer,String>>();
			for(BadgeData badge:aBadges)
				sidePaparamMap.put(badge.empId,
								new HashMap<Integer,String>());
			
			// TABLE_ID=0 and the same parent and status filter restrict the join to the badges
			// loaded above.
			sQuery="SELECT PERSONAL.ID AS ID," +
					  "SIDEPARAMVALUES.PARAM_IDX AS IDX," +
					  "SIDEPARAMVALUES.VALUE AS VALUE " +
					  "FROM PERSONAL INNER JOIN SIDEPARAMVALUES " +
					  "ON PERSONAL.ID=SIDEPARAMVALUES.OBJ_ID " +
					  "WHERE TABLE_ID=0"+
					  " AND PARENT_ID="+badgesDepId+
					  " AND STATUS='AVAILABLE'";
			
			xRes=xSqlConnection.query(sQuery);
			while(xRes.next())
			{
				int id=xRes.getInt("ID"),
					idx=xRes.getInt("IDX");
				String value=xRes.getString("VALUE");
				
				HashMap<Integer,String> map=sidePaparamMap.get(id);
				// Rows for IDs not in the map are skipped, which also guards against rows not tied
				// to a loaded badge.
				if(map!=null) map.put(idx,value);
			}
					
			for(BadgeData badge:aBadges)
			{
				badge.ownerDep=getSideparamCachedValue(sidePaparamMap,
													badge.empId,
													ownerDepIdx);
				badge.docType=getSideparamCachedValue(sidePaparamMap,
													badge.empId,
													docTypeIdx);
				badge.series=getSideparamCachedValue(sidePaparamMap,
													badge.empId,
													seriesIdx);
				badge.number=getSideparamCachedValue(sidePaparamMap,
													badge.empId,
													numberIdx);
				// A flag is true only when the stored value is exactly "1"; a missing value comes
				// back as "" and reads as false.
				badge.isCarPresent=(getSideparamCachedValue(sidePaparamMap,
															badge.empId,
															isCarPresentIdx
															).equals("1")) ? true : false;
				badge.carLp=getSideparamCachedValue(sidePaparamMap,
													badge.empId,
													carLpIdx);
				badge.carType=getSideparamCachedValue(sidePaparamMap,
													badge.empId,
													carTypeIdx);
				
				// getSideparamCachedValue returns "" when no value is stored. parseInt then
				// throws, and the catch falls back to -1 (no accompanying person).
				String accompIdStr=getSideparamCachedValue(sidePaparamMap,
														badge.empId,
														accompIdIdx);
				try
				{
					if(accompIdStr!=null)
						badge.accompId=Integer.parseInt(accompIdStr);
				} catch(Exception ex)
				{
					badge.accompId=-1;
				}
				
				badge.blacklist=(getSideparamCachedValue(sidePaparamMap,
														badge.empId,
														blacklistIdx)
											.equals("1") ? true : false);
				badge.oneTime=(getSideparamCachedValue(sidePaparamMap,
													badge.empId,
													oneTimeIdx)
											.equals("1") ? true : false);
				badge.barcode=getSideparamCachedValue(sidePaparamMap,
													badge.empId,
													barcodeIdx);
				String dateStr=
					getSideparamCachedValue(sidePaparamMap,
											badge.empId,
											blacklistTimeIdx);
				// The stored blacklist time is parsed as yyyy-MM-dd HH:mm:ss. An empty or
				// differently formatted value throws ParseException and leaves the time null.
				DateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
						Locale.ENGLISH);
				try 
				{
					badge.blacklistTime=format.parse(dateStr);				
				} catch(ParseException ex) 
				{
					badge.blacklistTime=null;
				}
				
				// Loading rules for each badge
				sQuery="SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID="+
									badge.empId;
				xRes=xSqlConnection.query(sQuery);
				while(xRes.next())
				{
					badge.rules.add(new RuleOverview());
					badge.rules.get(badge.rules.size()-1).setId(xRes.getInt("RULE_ID"));
				}
			}
			
			// Maps rule ID to a fully loaded RuleOverview. Bound rules are swapped for these
			// objects, and a bound ID with no matching rule is marked -1.
			HashMap<Integer,RuleOverview> allRules=
						new HashMap<Integer,RuleOverview>();

			sQuery="SELECT ID,NAME,POWERIDX,STARTDATE,ENDDATE FROM ACCESSRULES WHERE ID";
			xRes=xSqlConnection.query(sQuery);
			while(xRes.next())
			{
				int id=xRes.getInt("ID");
				RuleOverview rule=new RuleOverview();
				rule.updateFromDb(xRes);
				allRules.put(id,rule);
			}
			// Now initialize rules data
			for(BadgeData badge:aBadges)
				for(int i=0;i<badge.rules.size();i++)
					{										
						if(badge.rules.get(i).getId()!=-1)
						{
							RuleOverview rule=
									allRules.get(badge.rules.get(i).getId());
							if(rule!=null)
									badge.rules.set(i,rule);
							else
								badge.rules.get(i).setId(-1);
						}
					}

		} catch(SQLException xE)
		{
			// SQL errors are logged and the partly filled lists are kept; the finally block still
			// returns the connection to the pool.
			Common.logException(xE);
			xE.printStackTrace();
		} finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
					
		// Refilters the freshly loaded list against the current search text and restores the
		// selection.
		searchBadges();
	}
	
	private void searchBadges()
	{
		// The selected badge object is captured before the list is rebuilt, so the same object can
		// be found again by identity.
		int selectedRow=searchResTable.getSelectedRow();
			
		BadgeData prevSelectedBadge=selectedRow>-1&&aFilteredBadges.size()>selectedRow ? 
										aFilteredBadges.get(selectedRow) :																		
											null;
		
		aFilteredBadges.clear();
	
		// A badge is kept unless a non-empty search field's text is missing, case-insensitively,
		// from the matching value; a null value never excludes it. The last term also excludes
		// every badge when all fields are empty. For example, typing "sm" in the last-name field
		// keeps "Smith", while clearing every field leaves the table empty.
		for(BadgeData badge:aBadges)
			if(!((lastNameSearchField.getText().length()>0&&
					badge.nameLast!=null&&
					badge.nameLast.toLowerCase().
						indexOf(lastNameSearchField.getText().
									toLowerCase())==-1)||
						(firstNameSearchField.getText().length()>0&&
								badge.nameFirst!=null&&
									(badge.nameFirst.toLowerCase().
										indexOf(firstNameSearchField.getText().
												toLowerCase())==-1))||
											(patrSearchField.getText().length()>0&&
													badge.namePatr!=null&&
														(badge.namePatr.toLowerCase().
																indexOf(patrSearchField.getText().
																			toLowerCase())==-1))||
																(seriesSearchField.getText().length()>0&&
																		badge.series!=null&&
																			(badge.series.toLowerCase().
																					indexOf(seriesSearchField.getText().
																							toLowerCase())==-1))||
																				(numberSearchField.getText().length()>0&&
																						badge.number!=null&&
																						badge.number.toLowerCase().
																								indexOf(numberSearchField.getText().
																											toLowerCase())==-1)
																										||
																										(cardSearchField.getText().length()>0&&
																												badge.card!=null&&
																												badge.card.toLowerCase().
																												indexOf(cardSearchField.getText().
																														toLowerCase())==-1)
																										||
																										(barcodeSearchField.getText().length()>0&&
																												badge.barcode!=null&&
																												badge.barcode.toLowerCase().
																												indexOf(barcodeSearchField.getText().
																														toLowerCase())==-1)
																										||
																										((lastNameSearchField.getText().length()==0)&&
																														(firstNameSearchField.getText().length()==0)&&
																														(patrSearchField.getText().length()==0)&&
																														(seriesSearchField.getText().length()==0)&&
																														(numberSearchField.getText().length()==0)&&
																														(cardSearchField.getText().length()==0)&&
																														(barcodeSearchField.getText().length()==0))))
				aFilteredBadges.add(badge);	
		// Tells the JTable that the row count and contents may have changed.
		tableModel.fireTableDataChanged();
		
		// Reselects the previously selected badge if it is still in the list; otherwise the first
		// row is selected. With no previous selection, the first row is selected whenever there
		// are results.
		if(selectedRow>-1&&aFilteredBadges.size()>0)
		{
			boolean badgeFounded=false;
			for(int i=0;i<aFilteredBadges.size();i++)
				if(aFilteredBadges.get(i)==prevSelectedBadge)
				{
					badgeFounded=true;
					searchResTable.setRowSelectionInterval(i,i);
					break;
				}
			// If this badge was not found (filtered out or deleted) select the first one
			if(badgeFounded==false)
				searchResTable.setRowSelectionInterval(0,0);
		}
		else if(aFilteredBadges.size()>0)
			searchResTable.setRowSelectionInterval(0,0);
	}
	
	/**
	 * Builds a 13-digit EAN-13 string. Twelve random digits are weighted 1 at even indices and 3
	 * at odd indices, and the check digit brings the sum to a multiple of 10. For example,
	 * 400638133393 sums to 20+3*23=89, giving 10-9=1 and the code 4006381333931. Generation
	 * repeats while the result matches a loaded badge's barcode.
	 */
	private void onBarcodeGenClick()
	{
		String barcodeStr=new String();
		int[] barcode=new int[13];
		
		boolean isBarcodeUnique=false;
		int lastDigit=0;
		
		while(isBarcodeUnique==false)
		{		
			for(int i=0;i<12;i++)
			{
				barcode[i]=randomGenerator.nextInt(10);
				if(i%2==1) lastDigit+=barcode[i]*3;
				else lastDigit+=barcode[i];
			}
			barcode[12]=10-lastDigit%10;
			// A sum that already ends in 0 would give 10, which becomes check digit 0.
			if(barcode[12]==10) barcode[12]=0;
			for(int i=0;i<13;i++)
				barcodeStr=barcodeStr+Integer.toString(barcode[i]);
			
			// Uniqueness is checked only against the badges currently in aBadges.
			isBarcodeUnique=true;
			for(BadgeData badge:aBadges)
			{
				if(badge.barcode.equals(barcodeStr))
				{
					isBarcodeUnique=false;
					break;
				}
			}
		}
		
		barcodeTF.setText(barcodeStr);
		
		// Setting a barcode counts as an edit.
		enableSaveAndCancelButtons(true);
	}
	
	/**
	 * A card read in SEARCH mode fills the card search field, and in NEW mode fills the card
	 * field. VIEW and EDIT ignore it, because a stored badge's card cannot be changed.
	 */
	@Override
	public void onTabCardRead(String sKey,String sUid) 
	{
		byte[] bKey=Common.strToKey(sKey);
		String keyStr=CodeKeyDispFormat.detect(bKey).keyToString(bKey);
			
		if(tabState==TabState.SEARCH)
			cardSearchField.setText(keyStr);
		else if(tabState==TabState.NEW)
				cardTF.setText(keyStr);
	}

	/**
	 * Swaps the edit panel out for the search panel. It returns early when already in SEARCH, so
	 * calling it twice does not re-add the panel.
	 */
	private void enableSearchPanel()
	{		
		if(tabState==TabState.SEARCH)
			return;
		
		remove(editPanel);
		
		add(searchPanel,BorderLayout.CENTER);
		
		// validate and repaint are needed after changing children, or the old panel can stay on
		// screen.
		validate();
		repaint();
		
		tabState=TabState.SEARCH;
	}
	
	/**
	 * Runs only from SEARCH and sets the state to EDIT provisionally; every caller follows it with
	 * configureEditPanel, which sets the real mode. It also hides and clears the blacklist cause
	 * row.
	 */
	private void enableEditPanel()	// Replacing search panel with edit panel
	{
		if(tabState!=TabState.SEARCH)
			return;
		
		remove(searchPanel);
		
		add(editPanel,BorderLayout.CENTER);
		
		validate();
		repaint();
		
		tabState=TabState.EDIT;
		
		blackListCauseTF.setVisible(false);
		blackListCauseTF.setText("");
		blackListCauseLabel.setVisible(false);
	}
	
	/**
	 * Copy, edit and print are offered only in VIEW. Save and Cancel always start disabled and are
	 * enabled by the first edit.
	 */
	private void configureEditPanelButtons(TabState state)
	{
		copyBadgeButton.setEnabled((state==TabState.VIEW) ? true : false);
		editBadgeButton.setEnabled((state==TabState.VIEW) ? true : false);
		printBadgeButton.setEnabled((state==TabState.VIEW) ? true : false);
		goToSearchButton.setEnabled(true);
		saveBadgeButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}
	
	/**
	 * NEW (true,false) makes every field editable, and VIEW (false,false) makes none editable.
	 * EDIT (true,true) leaves only the blacklist flag and cause, end date, rules and description
	 * editable; identity, document, car, card, barcode and photo stay fixed after creation.
	 */
	private void setBadgeEditable(boolean state, boolean isEditMode)
	{
		{
			lastNameTF.setEditable(state && !isEditMode);
			firstNameTF.setEditable(state && !isEditMode);
			patrNameTF.setEditable(state && !isEditMode);
			
			depCombo.setEditable(state && !isEditMode);
			docTypeCombo.setEditable(state && !isEditMode);
			seriesTF.setEditable(state && !isEditMode);
			numberTF.setEditable(state && !isEditMode);
			
			isCarPresentCheckBox.setEnabled(state && !isEditMode);
			carLpTF.setEditable(state && !isEditMode);
			carTypeCombo.setEditable(state && !isEditMode);
			
			accompEmpChooser.setEditable(state && !isEditMode); 
			blackListCheckBox.setEnabled(state); // Blacklist flag can be modified after creation
			blackListCauseTF.setEnabled(state); // Blacklist note can be modified after creation
			oneTimeCheckBox.setEnabled(state && !isEditMode);
			
			cardTF.setEditable(state && !isEditMode);
			barcodeGenButton.setEnabled(state && !isEditMode);
			
			endDateTimeEditor.setEditable(state); // Badge can be prolonged after creation
			
			rulesPanel.setEdiatable(state); // Rules can be modified after creation
			
			photoEditPanel.setEditable(state && !isEditMode);
			
			descTF.setEditable(state);
		}
	}
	
	/**
	 * Refills the combo with the side parameter's allowed values and selects the given value, or
	 * the first item when the value is not in the list. If the parameter has no values, the combo
	 * keeps whatever items it had before.
	 */
	private void setEnumParam(FlexComboBox combo,String value,int paramIdx)
	{
		boolean bIncorrectValue=true;
		SideParamType paramType=SideParamTypesHolder.get().
					getParamByIdx(SideParamType.TableId.PERSONAL,
							paramIdx);
		if(paramType!=null&&paramType.getParams().size()>0)
		{
			combo.removeAllItems();
			
			for(String s:paramType.getParams())
			{
				combo.addItem(s);
				if(s.equals(value))
					bIncorrectValue=false;
			}
			if(bIncorrectValue)
				combo.setSelectedIndex(0);
			else
				combo.setSelectedItem(value);
		}
	}

	// Show data of the given badge in the edit fields
	private void showBadgeData(BadgeData badge)
	{
		// These setText calls fire TextFieldListener and enable Save and Cancel;
		// configureEditPanel disables them again right after.
		lastNameTF.setText(badge.nameLast);
		firstNameTF.setText(badge.nameFirst);
		patrNameTF.setText(badge.namePatr);		
		seriesTF.setText(badge.series);
		numberTF.setText(badge.number);
		cardTF.setText(badge.card);
		barcodeTF.setText(badge.barcode);
		carLpTF.setText(badge.carLp);
		descTF.setText(badge.description);

		// setSelected does not fire action listeners, so the car rows' visibility is set
		// explicitly at the end of this method.
		isCarPresentCheckBox.setSelected(badge.isCarPresent);
		blackListCheckBox.setSelected(badge.blacklist);
		oneTimeCheckBox.setSelected(badge.oneTime);
	
		int ownerDepIdx=SideParamTypesHolder.get().getParamIdxByName(
				SideParamType.TableId.PERSONAL,
				SP_DEP),
			docType=SideParamTypesHolder.get().getParamIdxByName(
				SideParamType.TableId.PERSONAL,
				SP_DOC_TYPE),
			carTypeIdx=SideParamTypesHolder.get().getParamIdxByName(
				SideParamType.TableId.PERSONAL,
				SP_CAR_TYPE);
		if(ownerDepIdx>-1)
			setEnumParam(depCombo,badge.ownerDep,ownerDepIdx);
		if(docType>-1)
			setEnumParam(docTypeCombo,badge.docType,docType);		
		if(carTypeIdx>-1)
			setEnumParam(carTypeCombo,badge.carType,carTypeIdx);

		// An ID of -1 puts the chooser into its "no person" state.
		accompEmpChooser.setEmp(badge.accompId);
		
		endDateTimeEditor.setTime(badge.expDate);
		
		// A badge not yet stored has no PERSONAL item, so a placeholder item is passed to the
		// photo panel instead.
		PersonalDataItem item=
				Database.getPersonalDataHolder().getById(badge.empId);
		
		if(item==null)
			item=new PersonalDataItem(
					1,
					0,
					"",
					"",
					"",
					null,
					true,
					null,
					true,
					null,
					false,
					false);			
		photoEditPanel.updatePhotoFromDb(item,null,
				PhotoEditPanel.PhotoTarget.PERSONAL);
	
		// The rules panel receives converted copies, so edits there do not change curBadge.rules
		// until saveToDb copies them back.
		rulesPanel.setRules(toAccessRules(badge.rules));
		
		if(isCarPresentCheckBox.isSelected())
		{
			carLpPanel.setVisible(true);
			carTypePanel.setVisible(true);
		}
		else
		{
			carLpPanel.setVisible(false);
			carTypePanel.setVisible(false);
		}		
	}
	
	/**
	 * Parses card text "F,N", with F from 0 to 255 and N from 0 to 65535, into an 8-byte key: 24,
	 * then F, then N's high and low bytes, then zeros. For example, "123,45678" gives 24, 123,
	 * 0xB2, 0x6E and four zero bytes. A wrong part count, a non-numeric part or an out-of-range
	 * value returns null.
	 */
	private byte[] getAsBytesImplForW26(final String value)
	{	
		String[] parts=value.split(",");
	
		if(parts.length!=2)
			return null;
	
		int part1=0,part2=0;
		try
		{
			part1=Integer.parseInt(parts[0]);
			part2=Integer.parseInt(parts[1]);	
		} catch(Exception xE)
		{
			return null;
		}
	
		if(part1<0||part1>255)
			return null;
	
		if(part2<0||part2>65535)
			return null;
	
		byte result[]=new byte[8];
	
		result[0]=(byte)24;
		result[1]=(byte)part1;
		result[2]=(byte)((part2)>>8);
		result[3]=(byte)((part2)&0xFF);
	
		return result;
	}
		
	/**
	 * Reads the first 8 hex characters into bytes 1 to 4 after a 0x20 marker. For example,
	 * "0A1B2C3D" gives 0x20, 0x0A, 0x1B, 0x2C, 0x3D and three zero bytes. Text made only of zeros,
	 * or any parse failure, returns 8 zero bytes.
	 */
	private byte[] getAsBytesImplForW34(String value)
	{
		String hex = value.trim();
	   
		byte result[]=new byte[8];
		
		if(hex.replace("0","").length()==0)
			return result; //empty hex
		
	    result[0]=(byte)0x20;
	
	    for(int i=0;i<4;i++)
	    {
	    	try
	    	{
	    		result[i+1]=(byte)Integer.parseInt(hex.substring(
	    															2*i,(2*i)+2),16);
	    	} catch(Exception xE)
	    	{
	    		return new byte[8];
	    	}
	    }
	  
	    return result;
	}
						
	// Save current state of show data fields to db, to passed "badge" field
	private void saveToDb(BadgeData badge)
	{
		// Copies the form into the badge before any database work, so the in-memory badge changes
		// even if the SQL below fails.
		badge.nameLast=lastNameTF.getText();
		badge.nameFirst=firstNameTF.getText();
		badge.namePatr=patrNameTF.getText();
		badge.series=seriesTF.getText();
		badge.number=numberTF.getText();
		badge.card=cardTF.getText();
		badge.barcode=barcodeTF.getText();
		badge.carLp=carLpTF.getText();
		badge.description=descTF.getText();
		
		// A NEW badge counts as not blacklisted before, so creating it already blacklisted stamps
		// the time and writes the log entry.
		boolean blackListOldValue=(tabState==TabState.NEW ? 
											false : badge.blacklist);
		
		badge.isCarPresent=isCarPresentCheckBox.isSelected();
		badge.blacklist=blackListCheckBox.isSelected();
		badge.oneTime=oneTimeCheckBox.isSelected();
		
		badge.ownerDep=(String)depCombo.getSelectedItem();
		badge.docType=(String)docTypeCombo.getSelectedItem();
		badge.carType=(String)carTypeCombo.getSelectedItem();
		
		badge.accompId=accompEmpChooser.getEmp();
		
		badge.expDate=endDateTimeEditor.getTime();
		
		badge.rules=fromAccessRules(rulesPanel.getRules());
				
		// Joins only the non-empty name parts. For example, "Last", an empty first name and "Mid"
		// produce "Last Mid".
		StringBuilder name=new StringBuilder();
		if(badge.nameLast.length()>0) name.append(badge.nameLast);
		if(badge.nameFirst.length()>0) name.append(" "+badge.nameFirst);
		if(badge.namePatr.length()>0) name.append(" "+badge.namePatr);
		
		// Create/update side param for blacklist time. If it wasn't blacklist and now
		// it became blacklist it's a trigger to write blacklist time
		if(blackListOldValue==false&&badge.blacklist==true)
		{
			badge.blacklistTime=new Date();
			UserLog.logEmp(curBadge.empId,Common.getStr("Misc.CerberBadges.Log.BlackListCause",
														name,
														blackListCauseTF.getText()));
		}
		else if(!badge.blacklist)
			badge.blacklistTime=null;

		// If the badge department is not found, the method returns without a message; the finally
		// block still releases the connection.
		int badgesDepId=-1;
		SqlConnection xSqlConnection=SqlPool.alloc();
		try 
		{		
			String sQuery="SELECT ID FROM PERSONAL WHERE NAME=? AND STATUS='AVAILABLE' AND TYPE='DEP'";
			
			ResultSet xRes=xSqlConnection.query(sQuery,new Object[]{Common.strToBytes(BADGE_DEP_NAME)});
			if(!xRes.next())
				return;
			else
				badgesDepId=xRes.getInt("ID");			
			
			// The card text's shape picks the format. Nine characters with a comma at index 3,
			// such as "123,45678", are parsed as F,N; eight characters without one are parsed as
			// hex. Anything else, including an empty string, falls through to an all-zero key.
			byte[] codekey=null;
			if(badge.card.length()==9&&badge.card.charAt(3)==',')
				codekey=getAsBytesImplForW26(badge.card);
			else if(badge.card.length()==8&&
							badge.card.charAt(3)!=',')
				codekey=getAsBytesImplForW34(badge.card);
			if(codekey==null)
			{
				codekey=new byte[8];
				Arrays.fill(codekey,(byte)0);
			}
			
			// An empID of -1 means the badge is new and gets an INSERT; otherwise it gets an
			// UPDATE. The expiry is inserted as a formatted literal or NULL. The placeholder order
			// differs between the queries, and the argument order of each update call matches its
			// own query.
			if(badge.empId==-1)	// New badge
			{
				if(badge.expDate==null)
				sQuery="INSERT INTO PERSONAL (NAME,DESCRIPTION,EXPTIME,CODEKEY,PARENT_ID,TYPE) VALUES(?,?,NULL,?,"+
						Integer.toString(badgesDepId)+",'EMP')";
				else
					sQuery="INSERT INTO PERSONAL (NAME,DESCRIPTION,CODEKEY,EXPTIME,PARENT_ID,TYPE) VALUES(?,?,?,'"+
						Common.formatDatetime(badge.expDate)+"',"+Integer.toString(badgesDepId)+",'EMP')";
				xSqlConnection.update(sQuery,Common.strToBytes(name.toString()),Common.strToBytes(badge.description),codekey);
				// The generated ID is stored in the badge at once, because the side parameters,
				// bindings and photo below are all keyed by it.
				badge.empId=xSqlConnection.queryLastAutoId("PERSONAL");
			} 
			else	// Old badge
			{
				// The update leaves PARENT_ID and TYPE untouched, so an existing badge stays in
				// the badge department.
				if(badge.expDate==null)
					sQuery="UPDATE PERSONAL SET NAME=?,EXPTIME=NULL,CODEKEY=?,DESCRIPTION=?WHERE ID="+badge.empId;
				else
					sQuery="UPDATE PERSONAL SET NAME=?,EXPTIME='"+
														Common.formatDatetime(badge.expDate)+"',CODEKEY=?,DESCRIPTION=?WHERE ID="+
														badge.empId;				
				xSqlConnection.update(sQuery,Common.strToBytes(name.toString()),codekey,Common.strToBytes(badge.description));
			}
			
			int ownerDepIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_DEP),
				docTypeIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL, 
												SP_DOC_TYPE),
				seriesIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_SERIES),
				numberIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_NUMBER),
				isCarPresentIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_IS_CAR_PRESENT),
				carLpIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_CAR_LP),
				carTypeIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_CAR_TYPE),
				accompIdIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_ACCOMP),
				blacklistIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_BLACKLIST),
				oneTimeIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_ONE_TIME),
				barcodeIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,
												SP_BARCODE),
				blacklistTimeIdx=SideParamTypesHolder.get().getParamIdxByName(
												SideParamType.TableId.PERSONAL,												
												SP_BLACKLIST_TIME);
			
			if(ownerDepIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_DEP);
			if(docTypeIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_DOC_TYPE);
			if(seriesIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_SERIES);
			if(numberIdx==-1)
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_NUMBER);
			if(isCarPresentIdx==-1)
				Common.error(MainWindow.get(),
										Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
										" "+
										SP_IS_CAR_PRESENT);
			if(carLpIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_CAR_LP);
			if(carTypeIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_CAR_TYPE);
			if(accompIdIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_ACCOMP);
			if(blacklistIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_BLACKLIST);
			if(oneTimeIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_ONE_TIME);
			if(barcodeIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_BARCODE);	
			if(blacklistTimeIdx==-1) 
				Common.error(MainWindow.get(),
						Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+
						" "+
						SP_BLACKLIST_TIME);
			
			// A missing side parameter aborts here, after the PERSONAL row has already been
			// written.
			if(ownerDepIdx<0||docTypeIdx<0||seriesIdx<0||numberIdx<0||isCarPresentIdx<0||carLpIdx<0||
					carTypeIdx<0||accompIdIdx<0||
						blacklistIdx<0||oneTimeIdx<0||barcodeIdx<0||blacklistTimeIdx<0)
				return;
				
			// Null text values are stored as empty strings, which reload reads back as empty.
			SideParamTypesHolder.get().storeSideparamValue(
					xSqlConnection,
					SideParamType.TableId.PERSONAL,
					badge.empId,
					ownerDepIdx,
					badge.ownerDep==null ?
										"" : badge.ownerDep);
			SideParamTypesHolder.get().storeSideparamValue(
					xSqlConnection,
					SideParamType.TableId.PERSONAL,
					badge.empId,
					docTypeIdx,
					badge.docType==null ?
									"" : badge.docType);
			SideParamTypesHolder.get().storeSideparamValue(
						xSqlConnection,
						SideParamType.TableId.PERSONAL,
						badge.empId,
						seriesIdx,
						badge.series==null ?
										"" : badge.series);
			SideParamTypesHolder.get().storeSideparamValue(
					xSqlConnection,
					SideParamType.TableId.PERSONAL,
					badge.empId,
					numberIdx,
					badge.number==null ?
									"" : badge.number);
			SideParamTypesHolder.get().storeSideparamValue(
					xSqlConnection,
					SideParamType.TableId.PERSONAL,
					badge.empId,
					isCarPresentIdx,
					badge.isCarPresent ? "1" : "0");
			SideParamTypesHolder.get().storeSideparamValue(
					xSqlConnection,
					SideParamType.TableId.PERSONAL,
					badge.empId,
					carLpIdx,
					badge.carLp==null ?
									"" : badge.carLp);
			SideParamTypesHolder.get().storeSideparamValue(
					xSqlConnection,
					SideParamType.TableId.PERSONAL,
					badge.empId,
					carTypeIdx,
					badge.carType==null ?
										"" : badge.carType);
			// Stored as a decimal string, with -1 when there is no person; updateBadgesData parses
			// it back the same way.
			SideParamTypesHolder.get().storeSideparamValue(
					xSqlConnection,
					SideParamType.TableId.PERSONAL,
					badge.empId,
					accompIdIdx,
					Integer.toString(badge.accompId));
			SideParamTypesHolder.get().storeSideparamValue(
					xSqlConnection,
					SideParamType.TableId.PERSONAL,
					badge.empId,
					blacklistIdx,
					badge.blacklist ? "1" : "0");
			SideParamTypesHolder.get().storeSideparamValue(
					xSqlConnection,
					SideParamType.TableId.PERSONAL,
					badge.empId,
					oneTimeIdx,
					badge.oneTime ? "1" : "0");
			SideParamTypesHolder.get().storeSideparamValue(
					xSqlConnection,
					SideParamType.TableId.PERSONAL,
					badge.empId,
					barcodeIdx,
					badge.barcode==null ?
										"" : badge.barcode);
			// Written with Common.formatDatetime. updateBadgesData parses it with yyyy-MM-dd
			// HH:mm:ss, so the two formats must agree for the time to survive a reload.
			SideParamTypesHolder.get().storeSideparamValue(
					xSqlConnection,
					SideParamType.TableId.PERSONAL,
					badge.empId,
					blacklistTimeIdx,
					badge.blacklistTime==null ?
										"" : Common.formatDatetime(badge.blacklistTime));				
			
			// The rule bindings are replaced wholesale: every old row is deleted and one multi-row
			// INSERT adds the current rules. For example, rules 3 and 7 on badge 12 give VALUES
			// (12,3),(12,7). No insert runs when the list is empty.
			xSqlConnection.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID="+
									badge.empId);
			
			StringBuilder query=new StringBuilder();
			query.append("INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES ");
				
			boolean addComma=false;
			for(RuleOverview rule:badge.rules)
			{
					if(addComma) query.append(",");
					query.append("("+badge.empId+","+rule.getId()+")");
					addComma=true;
			}
			
			if(badge.rules.size()>0) xSqlConnection.update(query.toString());
			
			// Refreshes the personal data cache so that getById can find a newly inserted badge
			// for saving its photo.
			Database.getPersonalDataHolder().updateFromDb();
			
			PersonalDataItem item=
							Database.getPersonalDataHolder().getById(
																badge.empId);
			if(item!=null)
			{
				photoEditPanel.setPersonalItem(item);
				photoEditPanel.savePhotoToDb();
			}
			
			// Every badge is bound to all devices, so its device bindings are rewritten
			ArrayList<Integer> allDevs=new ArrayList<Integer>();
			// Reads every DEVICE-type ID so the badge can be bound to each one.
			sQuery="SELECT ID FROM DEVICES WHERE TYPE='DEVICE'";
			ResultSet r=xSqlConnection.query(sQuery);
			while(r.next()) allDevs.add(r.getInt("ID"));
			
			sQuery="DELETE FROM DEVBINDINGS WHERE EMP_ID="+badge.empId;
			xSqlConnection.update(sQuery);
			
			// %d receives each device ID, while the badge ID is already concatenated into the
			// template.
			sQuery="INSERT INTO DEVBINDINGS (DEV_ID,EMP_ID) VALUES (%d,"+badge.empId+")";
			for(Integer iDev:allDevs)
				xSqlConnection.update(String.format(sQuery,iDev));
			
			// Reports the changed device bindings for this badge to LockKeyManager.
			LockKeyEvent event=new LockKeyEvent("devbindings_change_event");
			event.setParameter("devbindings_change_event_emp_id",badge.empId);			
			LockKeyManager.get().onLockKeyEvent(event);		
		} catch(SQLException xE)
		{
			Common.logException(xE);
			xE.printStackTrace();
		} finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
	}
	
	/**
	 * Order matters. Editability is set first, then the data is shown, then the buttons are
	 * configured, so the Save and Cancel enabling caused by setText is cleared. The mode and
	 * change flag are recorded last.
	 */
	private void configureEditPanel(TabState state)
	{
		if(state==TabState.NEW)
		{
			setBadgeEditable(true, false);
		}
		else if(state==TabState.VIEW)
		{
			setBadgeEditable(false, false);
		}
		else if(state==TabState.EDIT)
		{
			setBadgeEditable(true, true);			
		}
		
		showBadgeData(curBadge);
		configureEditPanelButtons(state);
				
		tabState=state;
		isEditPanelDataChanged=false;
	}
	
	private void enableSaveAndCancelButtons(boolean state)
	{
		saveBadgeButton.setEnabled(state);
		cancelButton.setEnabled(state);
	}
	
	/**
	 * Starts a blank badge that carries only the default rule named by the ID_DEFAULT_RULE global.
	 * If that rule is not found, the badge starts with no rules. The current selection is
	 * remembered so it can be restored on return.
	 */
	private void onSearchPanelNewBadgeButtonClick()
	{
		enableEditPanel();
		curBadge=new BadgeData();
		
		// Default rule
		RuleOverview rule=new RuleOverview();
		SqlConnection xSqlConnection=SqlPool.alloc();
		try 
		{				
			String sQuery="SELECT ID,NAME,POWERIDX,STARTDATE,ENDDATE FROM ACCESSRULES WHERE ID="+
					Globals.get().getInt("ID_DEFAULT_RULE");
			ResultSet xRes=xSqlConnection.query(sQuery);
			if(xRes.next())
			{
				rule.updateFromDb(xRes);
				curBadge.rules.add(rule);
			}
		}
		catch(SQLException xE)
		{
			Common.logException(xE);
			xE.printStackTrace();
		} finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		
		if(searchResTable.getSelectedRow()>=0)
			lastSelectedEmpId=aFilteredBadges.get(searchResTable.getSelectedRow()).empId;
		
		configureEditPanel(TabState.NEW);
	}
	
	/**
	 * Opens the selected badge read-only in VIEW mode. Callers reach this only through the edit
	 * button, Enter or a double-click, and all of them require a selected row.
	 */
	private void onSearchPanelEditBadgeButtonClick()
	{
		enableEditPanel();
		curBadge=aFilteredBadges.get(searchResTable.getSelectedRow());
		lastSelectedEmpId=curBadge.empId;
		configureEditPanel(TabState.VIEW);
	}
		
	/**
	 * Each setText fires searchBadges. Once all fields are empty, the filter empties the table,
	 * and the caret returns to the last-name field.
	 */
	private void onSearchPanelResetButtonClick()
	{
		lastNameSearchField.setText("");
		firstNameSearchField.setText("");
		patrSearchField.setText("");
		seriesSearchField.setText("");
		numberSearchField.setText("");
		cardSearchField.setText("");
		barcodeSearchField.setText("");
		lastNameSearchField.requestFocus();
	}
	
	/**
	 * If Save is enabled, the user is asked whether to save first; saving a NEW badge that has a
	 * barcode also prints it. The tab then returns to search, reloads every badge and reselects
	 * lastSelectedEmpId when it is among the results.
	 */
	private void onEditPanelGoToSearchButtonClick()
	{
		if(saveBadgeButton.isEnabled())
			if(Common.askConfirm(this,
								Common.getStr("Common.askToSaveModifications.Text"),
								Common.getStr("Common.askToSaveModifications.Title")))
			{
				saveToDb(curBadge);
				
				if(curBadge.barcode!=null&&
						curBadge.barcode.length()>0&&
												tabState==TabState.NEW)
					printBadge();
				
				lastSelectedEmpId=curBadge.empId;
			}
		
		if(isEditPanelDataChanged)
		{
			if(Common.askConfirm(this,Common.getStr("Misc.CerberBadges.Tab.EditPanel.GoToSearchConfirm.Text")))
				enableSearchPanel();			
		}
		else
			enableSearchPanel();
		// The reload happens even if the edit panel stayed open, so the list always reflects the
		// database after this call.
		updateBadgesData();
		// Reselect the badge that was selected before switching to the edit panel
		for(int i=0;i<aFilteredBadges.size();i++)
			if(lastSelectedEmpId==aFilteredBadges.get(i).empId)
			{
				searchResTable.setRowSelectionInterval(i,i);
				break;
			}
	}
	
	/**
	 * Makes a NEW badge with empId -1 and copies the person, document, car, flags, dates and rules
	 * into it. The card, barcode and description are not copied, and the rule objects themselves
	 * are shared with the source badge. Save is enabled at once so the copy can be stored without
	 * further edits.
	 */
	private void onEditPanelCopyBadgeButtonClick()
	{
		BadgeData copiedBadge=curBadge;
		
		curBadge=new BadgeData();
		curBadge.nameFirst=copiedBadge.nameFirst;
		curBadge.nameLast=copiedBadge.nameLast;
		curBadge.namePatr=copiedBadge.namePatr;
		curBadge.ownerDep=copiedBadge.ownerDep;
		curBadge.docType=copiedBadge.docType;
		curBadge.series=copiedBadge.series;
		curBadge.number=copiedBadge.number;
		curBadge.isCarPresent=copiedBadge.isCarPresent;
		curBadge.carLp=copiedBadge.carLp;
		curBadge.carType=copiedBadge.carType;
		curBadge.accompId=copiedBadge.accompId;
		curBadge.blacklist=copiedBadge.blacklist;
		curBadge.oneTime=copiedBadge.oneTime;
		curBadge.blacklistTime=copiedBadge.blacklistTime;
		curBadge.expDate=copiedBadge.expDate;
		for(RuleOverview rule:copiedBadge.rules)
			curBadge.rules.add(rule);
		
		configureEditPanel(TabState.NEW);
		enableSaveAndCancelButtons(true);
	}
	
	private void onEditPanelEditBadgeButtonClick()
	{
		// The assignment sets tabState to EDIT before configureEditPanel runs; configureEditPanel
		// then records the same value again.
		configureEditPanel(tabState=TabState.EDIT);
	}
	
	/**
	 * Uses the printer whose name matches the BadgeActivePrinter setting, then falls back to the
	 * system default. If neither exists, it shows a notice and prints nothing.
	 */
	private void printBadge()
	{	
		PrintService printer=null;
		PrintService[] printers=PrinterJob.lookupPrintServices();
		for(PrintService ps:printers)
			if(Configuration.get().getValue("BadgeActivePrinter").equals(ps.getName()))
			{
				printer=ps;
				break;
			}
		if(printer==null)
		{
			if(PrintServiceLookup.lookupDefaultPrintService()==null)
			{
				Common.info(MainWindow.get(),
						Common.getStr("Badges.Generator.Print.Inaccessible"));
				return;
			}
			else
				printer=PrintServiceLookup.lookupDefaultPrintService();
		}
		
		// The page is 80 by 80 mm. For example, at 96 pixels per inch that is (80/25.4)*96, about
		// 302 pixels, which converts back to 302/96*72 = 226.5 points for the Paper size.
		int iPageWidth_mm=80,
		    iPageHeight_mm=80;
		int iPageWidth_px=(int)(((float)iPageWidth_mm/25.4)*CordEditor.getPixPerInch()),
		    iPageHeight_px=(int)(((float)iPageHeight_mm/25.4)*CordEditor.getPixPerInch());
        
        HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        MediaPrintableArea area = new MediaPrintableArea(0, 0, iPageWidth_px, iPageHeight_px,MediaPrintableArea.MM);        
        attributes.add(area);        
        // A positive BadgePrint.ForceDpi value pins the same resolution for both axes; 0 or less
        // leaves it to the printer.
        if(Configuration.get().getValueInt("BadgePrint.ForceDpi")>0)
        	attributes.add(new PrinterResolution(Configuration.get().getValueInt("BadgePrint.ForceDpi"),
        			Configuration.get().getValueInt("BadgePrint.ForceDpi"),
        			PrinterResolution.DPI));
        attributes.add(PrintQuality.HIGH);
        
        PageFormat pageFormat = new PageFormat();
        Paper paper = new Paper();
        double widthPt=((double)iPageWidth_px/CordEditor.getPixPerInch())*72.0,
               heightPt=((double)iPageHeight_px/CordEditor.getPixPerInch())*72.0;
        paper.setSize(widthPt, heightPt);
        paper.setImageableArea(0,0,
        		(int)widthPt,
				(int)heightPt+10);
        pageFormat.setPaper(paper);
        
        // With BadgePrint.DebugEnabled set, the chosen printer, the area and the paper geometry
        // are logged before printing.
        if(Configuration.get().getValueBoolean("BadgePrint.DebugEnabled"))
        {
        	Common.log("PRINTER - Printer name: "+printer.getName());
        	Common.log("PRINTER - Area: "+area);
        	Common.log("PRINTER - Paper: width="+paper.getWidth()+
        						", height="+paper.getHeight()+
        						", imageableX="+paper.getImageableX()+
        						", ImageableY="+paper.getImageableY()+
        						", imageableWidth="+paper.getImageableWidth()+
        						", imageableHeight="+paper.getImageableHeight());
        }
        
        PrinterJob printJob=PrinterJob.getPrinterJob();
		try 
		{
			printJob.setPrintService(printer);
			printJob.setCopies(1);
			printJob.setJobName(Common.getStr("Badges.Generator.Print.JobName"));
			
			// curBadge's own print method renders the page with the pageFormat built above.
			printJob.setPrintable(curBadge,pageFormat);
			printJob.print(attributes);
			
		}catch(PrinterException xE)
		{
			Common.logException(xE);			
			System.out.println(xE.getMessage());
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for a print cause first. A null result means the dialog was cancelled and nothing is
	 * logged or printed; otherwise the cause is logged against the badge and it is printed.
	 */
	private void onEditPanelPrintBadgeButtonClick()
	{
		String causeStr=CerberBadgePrintLogDialog.execute();
		if(causeStr!=null)
		{
			UserLog.logEmp(curBadge.empId,
					Common.getStr("Misc.CerberBadges.Printing.Log.Text")+" "+causeStr);
			printBadge();
		}
	}
	
	/**
	 * Disabling Save and Cancel before calling the go-to-search handler stops it from asking to
	 * save again. A NEW badge that has a barcode is printed right after it is saved.
	 */
	private void onEditPanelSaveBadgeButtonClick()
	{
		saveToDb(curBadge);
		if(curBadge.barcode!=null&&
				curBadge.barcode.length()>0&&
							tabState==TabState.NEW)
			printBadge();
		
		lastSelectedEmpId=curBadge.empId;
		
		saveBadgeButton.setEnabled(false);
		cancelButton.setEnabled(false);
		
		onEditPanelGoToSearchButtonClick();
	}
	
	/**
	 * In NEW mode this leaves for the search panel; Save is still enabled there, so the user is
	 * first asked whether to save. In EDIT mode it redisplays curBadge, which saveToDb has not
	 * touched, so the form reverts to the stored values.
	 */
	private void onEditPanelCancelButtonClick()
	{
		if(tabState==TabState.NEW)
			onEditPanelGoToSearchButtonClick();
		else if(tabState==TabState.EDIT)
			showBadgeData(curBadge);
	}
	
	/**
	 * Returns the cached side-parameter value, or "" when the badge or parameter has no entry. It
	 * never returns null, which lets callers call equals on the result directly.
	 */
	private String getSideparamCachedValue(HashMap<Integer,HashMap<Integer,String>> sidePaparamMap,
											int empId,
											int paramIdx)
	{
		String res="";
		
		HashMap<Integer,String>map=sidePaparamMap.get(empId);
		if(map!=null)
		{
			String value=map.get(paramIdx);
			if(value!=null) res=value;
		}
		return res;
	}
}
