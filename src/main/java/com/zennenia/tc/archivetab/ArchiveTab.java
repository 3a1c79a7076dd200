/*
 * Shows logged access events in a table, filtered by date period, employee ids, access points,
 * event type, the Alko value and a sort order, and opens recorded video for a chosen event.
 * Pressing the apply button runs onRefreshClick, which reloads personal data and then calls
 * applyFilter; applyFilter builds the employee id set and the access-point mask and passes them to
 * ArchiveTableDataModel.updateFromDb. Selecting a row runs onTableSelectionChanged, which fills
 * the employee panel from PERSONAL, loads the row's two video channels from DEVICES into camA and
 * camB, enables the camera buttons and requests a grabbed frame. The camera buttons and a double
 * click go through onShowCamClick to showCam, which picks a player by server type and starts it at
 * the event time, usually moved back by a per-channel delta. The state shared between these steps
 * is camA/camB (replaced on each selection), apMask (written by the access-point chooser and by
 * applyFilter) and personalHolder (swapped on each refresh).
 */
package com.zennenia.tc.archivetab;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.Win32Exception;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.Integration.Axxon.AxxonPlayer;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.Dssl.TrassirPlayer;
import com.zennenia.tc.Integration.Ewclid.Ewclid;
import com.zennenia.tc.Integration.Exacq.ExacqVideoPanel;
import com.zennenia.tc.Integration.ISS.videodialog.presenter.IssVideoDialogPresenter;
import com.zennenia.tc.Integration.Intellect.IidkVideoPanel;
import com.zennenia.tc.Integration.Intellect.IntellectPlayer;
import com.zennenia.tc.Integration.Macroscop.MacroscopPlayer;
import com.zennenia.tc.Integration.Milestone.MilestonePlayer;
import com.zennenia.tc.Integration.Panasonic.PanasonicVideoPanel;
import com.zennenia.tc.Integration.Panasonic.VideoFramePanasonic;
import com.zennenia.tc.Integration.PanasonicInsight.PanasonicInsightPlayer;
import com.zennenia.tc.Integration.Revisor.RevisorVideoPanel;
import com.zennenia.tc.Integration.Skyros.VideonetExternalPlayerController;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoPanel.HikCentralImpl;
import com.zennenia.tc.Integration.Vipaks.DominationChannelsManager;
import com.zennenia.tc.Integration.Vipaks.DominationClientMng;
import com.zennenia.tc.Integration.Vipaks.DominationRequestListener;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.OsType;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.framesgrabber.FramesGrabberPhotoPanel;
import com.zennenia.tc.framesgrabber.FramesGrabberVideoPanel;
import com.zennenia.tc.glasspanel.EvGlassPane;
import com.zennenia.tc.glasspanel.GlassPanel;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.logdb.AlkoFilterEditPanel;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.misc.vvmanager.VVManager;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.cctv.CCTVAxxonEditor;
import com.zennenia.tc.personal.FiredPersonalDataHolder;
import com.zennenia.tc.personal.PersonalChooserFrame;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.personal.PersonalDataFiredFiltered;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personaltab.PersonalTab;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.DefaultPhotoIcons;
import com.zennenia.tc.tools.EventTypeFilterPanel;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.OneSideExpanableSplitPane;
import com.zennenia.tc.tools.SpnxMjpegFrame;
import com.zennenia.tc.tools.SpnxMjpegFrameV2;
import com.zennenia.tc.tools.editor.DateTimePeriodEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.entity.DateTimePeriod;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.video.OnvifArchiveVideoFrame;
import com.zennenia.tc.tools.video.RtspVideoPanel;
import com.zennenia.tc.tools.video.VideoFrame;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class ArchiveTab extends MainWindowTab
{
	/**
	 * Builds the whole tab with mostly absolute layouts. topPanel (NORTH) stacks the toolbar, the
	 * filter panel and a thin show/hide strip; split (CENTER) holds the event table above and the
	 * details panel below. The details panel puts the employee card WEST and the grabbed frame
	 * EAST. The constructor ends by creating empty channels and the full access-point mask so that
	 * selection and filtering have non-null state before the first query.
	 */
	public ArchiveTab()
	{
		super();
		setLayout(new BorderLayout());
		
		// This holder must exist before the table model is created below, because the model
		// receives it; onRefreshClick later swaps in a fired or non-fired variant depending on the
		// checkbox.
		personalHolder = new PersonalDataFiredFiltered();
		
		ImageIcon     icon     = DefaultPhotoIcons.getDefaultEmpPhotoIcon();
		Image         image    = icon.getImage();
		// Each default icon is rasterised into an opaque BGR image. The bgcolor argument of
		// drawImage paints transparent pixels black. updateEmpPanel passes these images to
		// SQLImage.getPreviewPhoto as fallbacks.
		defaultPhotoEmp = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = defaultPhotoEmp.getGraphics();
		g.drawImage(image, 0, 0, image.getWidth(null), image.getHeight(null), Color.BLACK , null);
		
		icon     = DefaultPhotoIcons.getDefaultCarPhotoIcon();
		image    = icon.getImage();
		defaultPhotoCar = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		g = defaultPhotoCar.getGraphics();
		g.drawImage(image, 0, 0, image.getWidth(null), image.getHeight(null), Color.BLACK , null);

		iconPanelUp   = Common.createFlatSVGIcon("icon-common-panel-up.svg", Common.IconType.NORMAL);
		iconPanelDown = Common.createFlatSVGIcon("icon-common-panel-down.svg", Common.IconType.NORMAL);

		// The extra 20 pixels leave room for includeFiredCheck, which sits at y=180 and is only
		// visible with this setting; onFilterPanelShowButtonClick repeats the same formula, so the
		// two must change together.
		int topPanelHeight = Configuration.get().getValueBoolean("ArchiveTab.IncludeFired") ? 270 : 250;
		
		topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(1000, topPanelHeight));
		topPanel.setLayout(new BorderLayout());
		this.add(topPanel, BorderLayout.NORTH);
		
		// ----- Toolbar -----
		
		toolbarPanel = new JPanel();
		// A null layout means every child below is placed only by its setBounds call.
		toolbarPanel.setLayout(null);
		toolbarPanel.setPreferredSize(new Dimension(1000, 50));
		topPanel.add(toolbarPanel, BorderLayout.NORTH);

		toXlsButton = new ToolButton("xls");
		toolbarPanel.add(toXlsButton);
		toXlsButton.setBounds(10, 5, 40, 40);
		toXlsButton.setToolTipText(Common.getStr("ArchiveTab.toolbar.toxls"));
		toXlsButton.setFocusPainted(false);
		// Stays disabled until applyFilter produces at least one row.
		toXlsButton.setEnabled(false);
		toXlsButton.addActionListener((xEvent) -> {onToXlsClick();});
		
		showCamAButton = new JButton(Common.createImageIcon("icon-tab-archive-cam1.gif"));
		toolbarPanel.add(showCamAButton);
		showCamAButton.setBounds(100, 5, 40, 40);
		showCamAButton.setToolTipText(Common.getStr("ArchiveTab.toolbar.showCamA"));
		showCamAButton.setFocusPainted(false);
		// Both camera buttons start disabled; onTableSelectionChanged enables each one only when
		// its channel has a server type other than NOT_CHANGED or NOT_SELECTED.
		showCamAButton.setEnabled(false);
		// Button A maps to direction OUT and camA; button B below maps to IN and camB, matching
		// the choice made in onShowCamClick.
		showCamAButton.addActionListener((xEvent) -> {onShowCamClick(LogEventDispatcher.Direction2.OUT);});
		
		showCamBButton = new JButton(Common.createImageIcon("icon-tab-archive-cam2.gif"));
		toolbarPanel.add(showCamBButton);
		showCamBButton.setBounds(150, 5, 40, 40);
		showCamBButton.setToolTipText(Common.getStr("ArchiveTab.toolbar.showCamB"));
		showCamBButton.setFocusPainted(false);
		showCamBButton.setEnabled(false);
		showCamBButton.addActionListener((xEvent) -> {onShowCamClick(LogEventDispatcher.Direction2.IN);});

		// Visibility follows whether any CCTV server is configured, and the listener re-evaluates
		// it whenever the server manager notifies, so the buttons appear or vanish without
		// rebuilding the tab.
		boolean showCamAvailable = !CCTVServersManager.get().isServersEmpty();
		showCamAButton.setVisible(showCamAvailable);
		showCamBButton.setVisible(showCamAvailable);
		CCTVServersManager.get().addNotifierListener(() -> {
			boolean xShowCamAvailable = !CCTVServersManager.get().isServersEmpty();
			showCamAButton.setVisible(xShowCamAvailable);
			showCamBButton.setVisible(xShowCamAvailable);
		});

		// The two counter rows exist only when this setting is on, so specVVTotalLabel and
		// specVVEnteredLabel stay null otherwise.
		if(Configuration.get().getValueBoolean("Misc_VVReport") == true){
			int total   = VVManager.get().getTotalCount();
			int entered = VVManager.get().getEnteredCount();
			JLabel specVVTotalTitleLabel = new JLabel(" " + Common.getStr("Misc.VV.ArchiveTab.TotalCount"));
			specVVTotalTitleLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
			specVVTotalTitleLabel.setBounds(250, 5, 180, 20);
			toolbarPanel.add(specVVTotalTitleLabel);
			specVVTotalLabel = new JLabel(" " + Integer.toString(total));
			specVVTotalLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
			specVVTotalLabel.setBounds(430, 5, 100, 20);
			toolbarPanel.add(specVVTotalLabel);
			JLabel specVVEnteredTitleLabel = new JLabel(" " + Common.getStr("Misc.VV.ArchiveTab.EnteredCount"));
			specVVEnteredTitleLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
			specVVEnteredTitleLabel.setBounds(250, 25, 180, 20);
			toolbarPanel.add(specVVEnteredTitleLabel);
			// Shows the entered count with its share of the total, e.g. entered 3 and total 8 give
			// " 3 (37.5%)". The decimal separator follows the default locale.
			if(total != 0) {
				specVVEnteredLabel = new JLabel(String.format(" %d (%.1f", entered, (double)entered/(double)total*100.0)+"%)");
			}
			else {
				// With a zero total the double division would print NaN or Infinity, so only the
				// raw count is shown.
				specVVEnteredLabel = new JLabel(" " + Integer.toString(entered));
			}
			specVVEnteredLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
			specVVEnteredLabel.setBounds(430, 25, 100, 20);
			toolbarPanel.add(specVVEnteredLabel);
			
			// Repeats the same formatting on every notification, including the zero-total case, so
			// the labels track the manager's counts live.
			VVManager.get().addNotifierListener(() -> {
				int iTotal   = VVManager.get().getTotalCount();
				int iEntered = VVManager.get().getEnteredCount();
				specVVTotalLabel.setText(" " + Integer.toString(iTotal));
				if(iTotal != 0) {
					specVVEnteredLabel.setText(String.format(" %d (%.1f", iEntered, (double)iEntered/(double)iTotal*100.0)+"%)");
				}
				else {		
					specVVEnteredLabel.setText(" " + Integer.toString(iEntered));
				}
			});
		}
		// ----- Filter panel -----
		filterPanel = new JPanel();
		topPanel.add(filterPanel, BorderLayout.CENTER);
		filterPanel.setBorder(new TitledBorder(new EmptyBorder(5, 5, 5, 5), Common.getStr("ArchiveTab.Filter.Title")));
		filterPanel.setLayout(null);
		
		// Both callbacks read the applyFilterButton field only when they fire, so creating them
		// before the button is assigned further down works as long as nothing notifies before
		// then.
		ActionListener enableFilterActionListener = (xEvent) -> applyFilterButton.setEnabled(true);
		
		Notifier.Callback callback = () -> applyFilterButton.setEnabled(true);
		
		// The editor is a field initialised at its declaration, which runs before this constructor
		// body, so it already exists here.
		dateTimePeriodEditor.setDefaultTime();
		JPanel dateTimePanel = new JPanel(new GridBagLayout());
		dateTimePanel.setBounds(10, 13, 300, 72);
		dateTimePanel.add(dateTimePeriodEditor, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		filterPanel.add(dateTimePanel);
		
		empFilter = new IdFilter();
		// An empty id set is the starting selection; the panel's active flag, not the set alone,
		// decides in applyFilter whether ids are used.
		empFilter.setIdSet(new HashSet<Integer>());
		// Reloads fired employees before opening the chooser, so the chooser can list them when
		// the include-fired setting is on. The chooser receives the panel's current id set.
		IdFilterParamPanelSetEditor xEmpSetEditor =  (xIds) ->
		{
			FiredPersonalDataHolder.getInstance().updateFromDb();
			PersonalChooserFrame.execute(MainWindow.get(), Common.getStr("ReportParamPanel.EmpIdFilter.EditorTitle"), xIds, false, 
					Configuration.get().getValueBoolean("ArchiveTab.IncludeFired"));
		};
		
		empFilterPanel = new IdFilterParamPanel(Common.getStr("ReportParamPanel.EmpIdFilter.Title"), 
				Common.getStr("ReportParamPanel.EmpIdFilter.Off"), 
				Common.getStr("ReportParamPanel.EmpIdFilter.On"), 
				Common.getStr("ReportParamPanel.EmpIdFilter.Id0"), 
				xEmpSetEditor);
		empFilterPanel.setIdFilter(empFilter);
		empFilterPanel.setBounds(10, 100, empFilterPanel.getWidth(), empFilterPanel.getHeight());
		filterPanel.add(empFilterPanel);
		
		// Visible only with the include-fired setting; its state is read in onRefreshClick to pick
		// which personal holder to load.
		includeFiredCheck = new JCheckBox(Common.getStr("ArchiveTab.Filter.Personal.IncludeFired"));
		includeFiredCheck.setVisible(Configuration.get().getValueBoolean("ArchiveTab.IncludeFired"));
		includeFiredCheck.setBounds(30, 180, 350,  20);
		filterPanel.add(includeFiredCheck);
		
		// Converts the current ids to an ApMask, lets the user pick devices in the hardware tree,
		// and writes the result back. The result also goes into the apMask field that applyFilter
		// sends to the query.
		IdFilterParamPanelSetEditor xApSetEditor =  new IdFilterParamPanelSetEditor()
		{
			@Override
			public void onEditIdSet(Set<Integer> xIds)
			{	
				ApMask xApMask = new ApMask();
				for (Integer x : xIds) {xApMask.set(x.intValue());}
				Set<HwDataItem> resultSet = ObjectsChooser.execute(Common.getStr("ReportParamPanel.ApIdFilter.EditorTitle"), 
						Database.getHwDataHolder().getTreeData(), xApMask.toHwDataSet());
				// Group nodes are dropped so that only real devices become mask bits.
				resultSet.removeIf(HwDataItem::isGroup);
				ApMask newApMask = new ApMask((Collection) resultSet);
				// When the selection did not change, the id set is left as it is and only the
				// field is refreshed.
				if (newApMask.equals(xApMask))
				{
					apMask = newApMask;
					return;
				}
				
				// The set is cleared before the new bits are copied in, so devices the user
				// unticked do not stay in the set.
				xIds.clear();
				newApMask.orToSet(xIds);
				apMask = newApMask;
			}
		};
		
		apFilter = new IdFilter();
		apFilter.setIdSet(new HashSet<Integer>());
		
		apFilterPanel = new IdFilterParamPanel(Common.getStr("ReportParamPanel.ApIdFilter.Title"), 
				Common.getStr("ReportParamPanel.ApIdFilter.Off"), 
				Common.getStr("ReportParamPanel.ApIdFilter.On"), 
				Common.getStr("ReportParamPanel.ApIdFilter.Id0"), 
				xApSetEditor);
		apFilterPanel.setIdFilter(apFilter);
		apFilterPanel.setBounds(460, 100, apFilterPanel.getWidth(), apFilterPanel.getHeight());
		filterPanel.add(apFilterPanel);
		
		
		
		//--------------------------------------------------------------------------------------------------------------
		
		JLabel typeLabel = new JLabel(Common.getStr("ArchiveTab.Filter.Type"));
		typeLabel.setBounds(415, 10, 95, 20);
		typeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		filterPanel.add(typeLabel);
		
		// Event types in this set are hidden from the type filter.
		Set<String> exclusions = new HashSet<String>();		
		exclusions.add("PASS_ALLOWED");
		exclusions.add("OPS_BOLID");
		exclusions.add("OS_RUBEZH");
		exclusions.add("ECOS_EVENTS");	
	
		// One more type is hidden when the licence field reports a count of zero or less.
		if(ModuleManager.get().getInt(LicenceField.INTEGRATION_BIOSMART_PALMJET_COUNT,LicenceField.INTEGRATION_BIOSMART_PALMJET_EXPTIME )<=0){
			exclusions.add("PALMJET_EVENTS");
		}	
		
		// Its getMask() result is passed to the query in applyFilter, and any change re-enables
		// the apply button through callback.
		eventTypeFilterPanel = new EventTypeFilterPanel(false, exclusions, "EVENTS");
		eventTypeFilterPanel.setBounds(515, 10, 200, 20);
		filterPanel.add(eventTypeFilterPanel);
		eventTypeFilterPanel.addNotifierListener(callback);
		
		JLabel alkoLabel = new JLabel(Common.getStr("ArchiveTab.Filter.Alko"));
		alkoLabel.setBounds(415, 40, 95, 20);
		alkoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		filterPanel.add(alkoLabel);
		
		alkoFilterEditPanel = new AlkoFilterEditPanel();
		alkoFilterEditPanel.setBounds(515, 40, 200, 20);
		filterPanel.add(alkoFilterEditPanel);
		alkoFilterEditPanel.addNotifierListener(()->{applyFilterButton.setEnabled(true);});
		
		
		sortTitle = new JLabel(Common.getStr("ArchiveTab.SortOrder"));
		filterPanel.add(sortTitle);
		sortTitle.setBounds(415, 70, 95,  20);
		sortTitle.setHorizontalAlignment(SwingConstants.RIGHT);
		
		
		

		sortSelector = new FilterableComboBox();
		filterPanel.add(sortSelector);
		sortSelector.setBounds(515, 70, 200,  20);
		// Every sort order constant is offered; applyFilter casts the selected item back to
		// ArchiveTableSortOrder.
		for (ArchiveTableSortOrder x : ArchiveTableSortOrder.values()) {sortSelector.addItem(x);}
		sortSelector.addActionListener(enableFilterActionListener);

		
		applyFilterButton = new JButton(Common.getStr("ArchiveTab.toolbar.refresh"), Common.createFlatSVGIcon("toolicon-refresh.svg", Common.IconType.NORMAL));
		filterPanel.add(applyFilterButton);
		applyFilterButton.setBounds(740, 10, 200,  80);
		applyFilterButton.setEnabled(true);
		applyFilterButton.setFocusPainted(false);
		applyFilterButton.addActionListener((xEvent) -> onRefreshClick());

		// ----------------------------
		filterSwitchPanel = new JPanel();
		filterSwitchPanel.setPreferredSize(new Dimension(1000, 20));
		filterSwitchPanel.setLayout(null);
		topPanel.add(filterSwitchPanel, BorderLayout.SOUTH);
		
		filterPanelShowButton = new JButton();
		filterSwitchPanel.add(filterPanelShowButton);
		filterPanelShowButton.setFocusPainted(false);
		filterPanelShowButton.addActionListener((xEvent) -> {onFilterPanelShowButtonClick();});
		
		filterSwitchPanel.addComponentListener(new ComponentAdapter() 
		{  
			@Override
			public void componentResized(ComponentEvent xEvent) {updateFilterPanelShowButton();}
		} );		
		
		// The lower half shows the details of the selected event; applyFilter collapses it after
		// each reload.
		split = new OneSideExpanableSplitPane();
		split.setContinuousLayout(true);
		split.setDividerSize(13);
		this.add(split, BorderLayout.CENTER);
		
		// Table panel
		
		JPanel tablePanel = new JPanel();
		tablePanel.setBorder(new TitledBorder(new EmptyBorder(5, 5, 5, 5), Common.getStr("ArchiveTab.Log.Title")));
		tablePanel.setLayout(new BorderLayout());
		tableDataModel = new ArchiveTableDataModel(personalHolder);
		tableColumnModel = new ArchiveTableColumnModel(); 
		table = new JTable(tableDataModel, tableColumnModel);
		// Single selection lets every handler use getSelectedRow as the one chosen event.
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener((xEvent) ->
		{
			// Skipping adjusting events avoids running the DEVICES and PERSONAL queries for every
			// row passed over during a drag.
			if (xEvent.getValueIsAdjusting() == false) onTableSelectionChanged();
		});
		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent xEvent)
			{
				// Only a left-button double click opens video; right clicks are handled on the
				// frame panel instead.
				if (xEvent.getButton() == MouseEvent.BUTTON1 && xEvent.getClickCount() == 2) tableDoubleClicked();
			}
		});
		logTableScroll = new JScrollPane(table);
		tablePanel.add(logTableScroll, BorderLayout.CENTER);

		// Bottom panel
		
		bottomPanel = new JPanel();
		bottomPanel.setPreferredSize(new Dimension(1000, 20));
		bottomPanel.setLayout(new BorderLayout());
		
		split.setTopComponent(tablePanel);
		split.setBottomComponent(bottomPanel);
		
		// Frames grabber photo panel
		
		framesGrabberPhotoPanel = new FramesGrabberPhotoPanel();
		// The save popup is offered only when a frame is shown and the selected row has a date,
		// because that date names the saved file.
		framesGrabberPhotoPanel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent xEvent)
			{
				if (SwingUtilities.isRightMouseButton(xEvent))
				{
					if (framesGrabberPhotoPanel.hasFrame() == false) return;
					
					int iSelection = table.getSelectedRow();
					if (iSelection < 0) return;
					
					Date date = tableDataModel.getDateByRow(iSelection);
					if (date == null) return;
					
					JMenuItem item = new JMenuItem(Common.getStr("ArchiveTab.SavePhoto"));
					// The row's date is captured when the menu is built, so the file name does not
					// change if the selection changes before the item is clicked.
					item.addActionListener((xeEvent) -> savePhoto(date));

					JPopupMenu menu = new JPopupMenu();
					menu.add(item);
					menu.show(xEvent.getComponent(), xEvent.getX(), xEvent.getY());
				}
			}
		});
		
		// Keeps the frame panel square at the smaller side of its parent, e.g. a parent of 800 x
		// 215 gives 215 x 215. Capping the maximum at the preferred size and allowing a zero
		// minimum lets the split shrink it freely.
		JPanel panel = new JPanel()
		{
			@Override
			public Dimension getMinimumSize() {return new Dimension(0, 0);}

			@Override
			public Dimension getMaximumSize() {return getPreferredSize();}

			@Override
			public Dimension getPreferredSize()
			{
				Container parent = getParent();
				if (parent == null) return new Dimension(0, 0);
				
				int w = parent.getWidth();
				int h = parent.getHeight();
				
				int s = (w < h) ? w : h;
				return new Dimension(s, s);
			}
		};
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(Common.getStr("ArchiveTab.FramesGrabberPhotoPanel.Title")));
		panel.add(framesGrabberPhotoPanel, BorderLayout.CENTER);
		bottomPanel.add(panel, BorderLayout.EAST);
		
		// Employee panel
		
		empPanel = new GlassPanel();
		empPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("ArchiveTab.EmpPanel.Title")));
		empPanel.setLayout(null);
		bottomPanel.add(empPanel, BorderLayout.WEST);
		empPanel.setPreferredSize(new Dimension(390, 215));
		empPanel.setVisible(true);
		
		empDepField = new JTextField();
		empDepField.setEditable(false);
		empDepField.setToolTipText(Common.getStr("ArchiveTab.EmpPanel.EmpDep.Tooltip"));
		empDepField.setBounds(10, 25, 350, 20);
		empPanel.add(empDepField);
		
		empNumberField = new JTextField();
		empNumberField.setEditable(false);
		empNumberField.setToolTipText(Common.getStr("ArchiveTab.EmpPanel.EmpNumber.Tooltip"));
		empNumberField.setBounds(10, 50, 95, 20);
		empPanel.add(empNumberField);
		
		empNameField = new JTextField();
		empNameField.setEditable(false);
		empNameField.setToolTipText(Common.getStr("ArchiveTab.EmpPanel.EmpName.Tooltip"));
		empNameField.setBounds(110, 50, 250, 20);
		empPanel.add(empNameField);

		empPositionField = new JTextField();
		empPositionField.setEditable(false);
		empPositionField.setToolTipText(Common.getStr("ArchiveTab.EmpPanel.EmpPosition.Tooltip"));
		empPositionField.setBounds(10, 75, 215, 20);
		empPanel.add(empPositionField);
		
		empDescArea = new RestrictedArea(0, 0, 127);
		empDescArea.setToolTipText(Common.getStr("ArchiveTab.EmpPanel.EmpDesc.Tooltip"));
		empDescArea.setFont(empNumberField.getFont());
		empDescArea.setEditable(false);
		// The read-only area takes the tab's background so it looks like a label rather than an
		// input.
		empDescArea.setBackground(this.getBackground());
		empDescScroll = new JScrollPane(empDescArea);
		empDescScroll.setBounds(10, 100, 215, 105);
		empPanel.add(empDescScroll);
		
		empPhotoField = new JLabel(new ImageIcon());
		empPhotoField.setToolTipText(Common.getStr("ArchiveTab.EmpPanel.EmpPhoto.Tooltip"));
		empPhotoField.setBounds(230, 75, 130, 130);
		empPanel.add(empPhotoField);
		
		// Keeps the base glass-pane mouse handling and adds a double-click hook that opens the
		// employee in the personal tab.
		class DoubleClickEvGlassPane extends EvGlassPane
		{
			public DoubleClickEvGlassPane(Container xComponent) {super(xComponent);}
			
			@Override
			public void mouseClicked(MouseEvent xEvent)
			{
				super.mouseClicked(xEvent);
				if (xEvent.getClickCount() == 2) onEmpPanelDoubleClick();
			}
		};
		
		DoubleClickEvGlassPane glassPane = new DoubleClickEvGlassPane(empPanel.getContentPane());
		empPanel.setGlassPane(glassPane);
		
		// Empty channels until the first selection fills them; showCam and the button checks rely
		// on them being non-null.
		camA = new VideoChannel();
		camB = new VideoChannel();
		
		// Starts with every access point the user may see, so an inactive access-point filter
		// matches all of them.
		apMask = getFullApMask();
	}

	@Override// -------------------------------------------------------------------------------
	public JPanel getTabPanel() {return this;}

	/**
	 * Re-runs the selection handler so the employee card, the channels and the frame are reloaded
	 * from the DB when the tab is shown again.
	 */
	@Override// -------------------------------------------------------------------------------
	public void onFocusGet() {onTableSelectionChanged();}

	@Override// -------------------------------------------------------------------------------
	public void onFocusLost() {}

	/**
	 * The tab only reads data, so there is never anything to save or discard.
	 */
	@Override// -------------------------------------------------------------------------------
	public boolean isTabDataModified() {return false;}

	@Override// -------------------------------------------------------------------------------
	public void discardChanges() {}
	
	/**
	 * Refreshes hardware state and drops cached personal entities before reloading the chosen
	 * holder. The new holder is handed to the table model before applyFilter, so the reloaded rows
	 * resolve names from current data.
	 */
	private void onRefreshClick()
	{
		TurnStateData.get().sync();
		EntityCache.clear(PersonalDataItem.class);
		
		if (includeFiredCheck.isSelected())
		{
			FiredPersonalDataHolder.getInstance().updateFromDb();
			personalHolder = new PersonalDataFiredFiltered();
		}
		else
		{
			PersonalDataHolder.getInstance().updateFromDb();
			personalHolder = new PersonalDataFiltered();
		}
		
		tableDataModel.setPersonalDataHolder(personalHolder);	
		applyFilter();
	}
	
	// Filter panel ----------------------------------------------------------------------------------------------------
	
	private void updateFilterPanelShowButton()
	{
		// Centres a 200-pixel button in the strip, e.g. a width of 1000 gives x = 400. The up icon
		// is shown while the filter is open, because clicking then collapses it.
		int x = (filterSwitchPanel.getWidth() - 200) / 2;
		filterPanelShowButton.setBounds(x, 5, 200, 10);
		filterPanelShowButton.setIcon(filterPanelVisible ? iconPanelUp : iconPanelDown);
	}
	
	private void onFilterPanelShowButtonClick()
	{
		// The collapsed height of 70 equals the 50-pixel toolbar plus the 20-pixel switch strip;
		// revalidate is needed because only the preferred size changed.
		filterPanelVisible = !filterPanelVisible;
		
		if (filterPanelVisible)
		{
			filterPanel.setVisible(true);
			int topPanelHeight = Configuration.get().getValueBoolean("ArchiveTab.IncludeFired") ? 270 : 250;
			topPanel.setPreferredSize(new Dimension(1000, topPanelHeight));
		}
		else
		{
			filterPanel.setVisible(false);
			topPanel.setPreferredSize(new Dimension(1000, 70));
		}
		
		updateFilterPanelShowButton();
		revalidate();
		repaint();
	}
	
	/**
	 * Runs its checks in order and returns early on the first failure: an active access-point
	 * filter with an empty mask (the query could match nothing), no server connection, then an
	 * invalid period. Only then does it log the request and query the table model.
	 */
	private void applyFilter()
	{
		if (apFilterPanel.getIdFilter().isActive() && apMask.getCount() == 0)
		{
			Common.info(MainWindow.get(), Common.getStr("ArchiveTab.Filter.Msg.Ap"));
			return;
		}
		
		if (Server.get().showErrorIfNotConnected()) return;
		
		DateTimePeriod period;
		try
		{
			period = dateTimePeriodEditor.getData();
		}
		catch (IncompleteEntityException xE)
		{
			xE.showErrors();
			return;
		}
		UserLog.log(Common.getStr("UserLog.archive.dataRequested",
				Common.formatDatetime(period.beginDateTime.getTime()), Common.formatDatetime(period.endDateTime.getTime())));
		
		// Tells the table model to include access-point names in its rows before the reload.
		tableDataModel.setShowApNames(true);
		
		// Construct set of people
		



		boolean empFilterId0 = empFilterPanel.getIdFilter().getFilterId0();
		// With an active employee filter, the chosen ids are copied into the reused personal set
		// and then pruned by removeUnselectedEmp. Otherwise the set gets every available or fired
		// record whose department the active user may see.
		if (empFilterPanel.getIdFilter().isActive())
		{
			personal.clear();
			Set<Integer> s = empFilterPanel.getIdFilter().getIdSet();
			for(Integer i : s){
				personal.add(i);
			}
			removeUnselectedEmp(personal);
		}
		else
		{
			personal.clear();
			var list = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered("STATUS='AVAILABLE' OR STATUS='FIRED'");		
			list.stream()
				.filter(it -> ActiveUser.getUser().canSeePersonalDataItem(it.getDepId()))
				.forEach(e -> personal.add(e.id));	
		}		

		// People without ap filter
		boolean apFilterId0 = apFilterPanel.getIdFilter().getFilterId0();
		// An inactive access-point filter discards any mask picked earlier and uses the full
		// permitted mask.
		if(apFilterPanel.getIdFilter().isActive() == false) {
			apMask = getFullApMask();
		}		
		
		// Load data from DB
		tableDataModel.updateFromDb(
				period.beginDateTime.getTime(), 
				period.endDateTime.getTime(),
				apMask, 
				(HashSet<Integer>)personal, 
				empFilterId0,
				apFilterId0,
				eventTypeFilterPanel.getMask(), 
				alkoFilterEditPanel.getValue(), 
				(ArchiveTableSortOrder)sortSelector.getSelectedItem());
		
		// After the reload the export button reflects whether there are rows, the old frame is
		// cleared and the detail half is collapsed.
		toXlsButton.setEnabled(tableDataModel.getRowCount() > 0);
		framesGrabberPhotoPanel.setNoPhoto();
		split.setExpanded(false);
	}
	/**
	 * Used by the constructor and by applyFilter. The available-point mask is narrowed to the
	 * user's own mask only when the user has an access-point restriction.
	 */
	private static ApMask getFullApMask()
	{
		ApMask apMask = TurnStateData.get().createApAvaiableMask(false);		
		// включаем фильтр ГО если есть ограничение 
		if(ActiveUser.getUser().isApRestriction() == true) {
			apMask.andWith(ActiveUser.getUser().getApMask());
		}						
		return apMask;
	}
	
	/**
	 * Keeps an id only if its whole chain of parents, up to an item with parentId 0 or less, is
	 * also in the set; unknown ids and top-level items stay. The loop repeats while anything was
	 * removed. For example, with {5, 12}, where 12's parent is 5 and 5's parent 3 is missing, one
	 * pass removes 5 and a later pass removes 12.
	 */
	private void removeUnselectedEmp(Set<Integer> personal) 
	{
		while (personal.removeIf(empId ->
		{
			PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
			return (item != null) && (item.parentId > 0) && (personal.contains(item.parentId) == false);
		}));
	}
	
	/**
	 * Picks which camera to open for the selected row. The direction decides when its channel is
	 * usable, meaning a type other than NOT_CHANGED or NOT_SELECTED. For rows without an IN or OUT
	 * direction, a shared channel or the single usable one is opened. Two different usable
	 * channels produce a message instead. An OUT or IN row whose own channel is unusable opens
	 * nothing.
	 */
	private void tableDoubleClicked()
	{
		int row = table.getSelectedRow();
		LogEventDispatcher.Direction2 dir = tableDataModel.getDirectionByRow(row);
		CCTVServer.CCTVServerType camAType = camA.getServer().getServerType();
		CCTVServer.CCTVServerType camBType = camB.getServer().getServerType();
		if((dir == LogEventDispatcher.Direction2.OUT) && ((camAType != CCTVServer.CCTVServerType.NOT_CHANGED) && 
				camAType != CCTVServer.CCTVServerType.NOT_SELECTED)){
			onShowCamClick(LogEventDispatcher.Direction2.OUT);
		}
		else if(((dir == LogEventDispatcher.Direction2.IN) && (camBType != CCTVServer.CCTVServerType.NOT_CHANGED) && 
					camBType != CCTVServer.CCTVServerType.NOT_SELECTED)){
			onShowCamClick(LogEventDispatcher.Direction2.IN);
		}
		else if(dir != LogEventDispatcher.Direction2.OUT && dir != LogEventDispatcher.Direction2.IN){
			if(((camAType != CCTVServer.CCTVServerType.NOT_CHANGED) && 
					camAType != CCTVServer.CCTVServerType.NOT_SELECTED) && (camA.equals(camB))){
				onShowCamClick(LogEventDispatcher.Direction2.OUT);
			}
			else if(((camAType != CCTVServer.CCTVServerType.NOT_CHANGED) && 
					camAType != CCTVServer.CCTVServerType.NOT_SELECTED) && (camBType == CCTVServer.CCTVServerType.NOT_CHANGED || 
					camBType == CCTVServer.CCTVServerType.NOT_SELECTED)){
				onShowCamClick(LogEventDispatcher.Direction2.OUT);
			}
			else if(((camBType != CCTVServer.CCTVServerType.NOT_CHANGED) && 
					camBType != CCTVServer.CCTVServerType.NOT_SELECTED) && (camAType == CCTVServer.CCTVServerType.NOT_CHANGED || 
					camAType == CCTVServer.CCTVServerType.NOT_SELECTED)){
				onShowCamClick(LogEventDispatcher.Direction2.IN);
			}
			else if(((camAType != CCTVServer.CCTVServerType.NOT_CHANGED && camAType != CCTVServer.CCTVServerType.NOT_SELECTED)) && 
					((camBType != CCTVServer.CCTVServerType.NOT_CHANGED && camBType != CCTVServer.CCTVServerType.NOT_SELECTED))){
				Common.info(MainWindow.get(), Common.getStr("ArchiveTab.Error.TwoCam"));
			}
		}
	}
	
	private void onTableSelectionChanged()
	{
		// With no selection, -1 hides the employee panel and loads no channels, so the camera
		// channels are cleared and the camera buttons are disabled.
		int iRow = table.getSelectedRow();
		if(iRow == -1) {
			updateEmpPanel(-1);
		}
		else {
			int iEmp = tableDataModel.getEmpByRow(iRow);
			updateEmpPanel(iEmp);
		}
		int iAp = -1;
		if(iRow != -1) {
			iAp = tableDataModel.getApByRow(iRow);
		}			
		// The query writes into the existing channel objects; when it fails or finds no row, fresh
		// empty channels replace them so no values from the previous row survive.
		if (loadChannelsFromDbByApId(iAp, camA, camB) == false)
		{
			camA = new VideoChannel();
			camB = new VideoChannel();
		}
		CCTVServer.CCTVServerType serverType = camA.getServer().getServerType();
		showCamAButton.setEnabled(serverType != CCTVServer.CCTVServerType.NOT_CHANGED && serverType != CCTVServer.CCTVServerType.NOT_SELECTED);
		serverType = camB.getServer().getServerType();
		showCamBButton.setEnabled(serverType != CCTVServer.CCTVServerType.NOT_CHANGED && serverType != CCTVServer.CCTVServerType.NOT_SELECTED);
		
		framesGrabberPhotoPanel.setNoPhoto();
		ArchiveTableDataModel.EventRecord event = tableDataModel.getEvent(iRow);
		if (event == null) return;
		
		Date date  = event.date;
		long frameTs = event.frameTs;
		
		if (date == null) return;
		
		Calendar calendar = new GregorianCalendar();
		// A stored frame timestamp is used as is. Otherwise the event date is moved by the default
		// zone's offset, e.g. at UTC+3 the millis grow by 10,800,000.
		if(frameTs > 0 ) {
			calendar.setTimeInMillis(frameTs);
		} else {
			calendar.setTime(date);
			long ms = calendar.getTimeInMillis();
			ms += calendar.getTimeZone().getOffset(ms);
			calendar.setTimeInMillis(ms);
		}
		
		
		LogEventDispatcher.Direction2 dir = tableDataModel.getDirectionByRow(iRow);
		CCTVServer.CCTVServerType camAType = camA.getServer().getServerType();
		CCTVServer.CCTVServerType camBType = camB.getServer().getServerType();
		// Only the frame-grabber types named in these conditions can return a still frame. The
		// thermal type also passes the channel's param1, and the others pass an empty string. The
		// first two branches honour the row's direction; the rest apply regardless of it, covering
		// a shared channel or one that is the only grabber-capable camera.
		if((dir == LogEventDispatcher.Direction2.OUT) && ((camAType == CCTVServer.CCTVServerType.IPCAMERA )  || (camAType == CCTVServer.CCTVServerType.ONVIF) || (camAType == CCTVServer.CCTVServerType.HIK_THERMAL))){
			CCTVServer.CCTVServerType cameraPointType = camA.getServer().getServerType();
			framesGrabberPhotoPanel.load(camA.getServerId(), cameraPointType == CCTVServer.CCTVServerType.HIK_THERMAL ? camA.getParam1() : "", calendar);	
		}
		else if((dir == LogEventDispatcher.Direction2.IN) && ((camBType == CCTVServer.CCTVServerType.IPCAMERA) || (camBType == CCTVServer.CCTVServerType.ONVIF) || (camBType == CCTVServer.CCTVServerType.HIK_THERMAL))){
			CCTVServer.CCTVServerType cameraPointType = camB.getServer().getServerType();
			framesGrabberPhotoPanel.load(camB.getServerId(), cameraPointType == CCTVServer.CCTVServerType.HIK_THERMAL ? camB.getParam1() : "", calendar);	
		}
		else if(((camAType == CCTVServer.CCTVServerType.IPCAMERA) || (camAType == CCTVServer.CCTVServerType.ONVIF) || (camAType == CCTVServer.CCTVServerType.HIK_THERMAL)) && (camA.equals(camB))){
			CCTVServer.CCTVServerType cameraPointType = camA.getServer().getServerType();
			framesGrabberPhotoPanel.load(camA.getServerId(), cameraPointType == CCTVServer.CCTVServerType.HIK_THERMAL ? camA.getParam1() : "", calendar);	
		}
		else if(((camAType == CCTVServer.CCTVServerType.NOT_CHANGED) || (camAType == CCTVServer.CCTVServerType.NOT_SELECTED)) && ((camBType == CCTVServer.CCTVServerType.IPCAMERA) || (camBType == CCTVServer.CCTVServerType.ONVIF) || (camBType == CCTVServer.CCTVServerType.HIK_THERMAL))){
			CCTVServer.CCTVServerType cameraPointType = camB.getServer().getServerType();
			framesGrabberPhotoPanel.load(camB.getServerId(), cameraPointType == CCTVServer.CCTVServerType.HIK_THERMAL ? camB.getParam1() : "", calendar);	
		}
		else if(((camBType == CCTVServer.CCTVServerType.NOT_CHANGED) || (camBType == CCTVServer.CCTVServerType.NOT_SELECTED)) && ((camAType == CCTVServer.CCTVServerType.IPCAMERA) || (camAType == CCTVServer.CCTVServerType.ONVIF) || (camAType == CCTVServer.CCTVServerType.HIK_THERMAL))){
			CCTVServer.CCTVServerType cameraPointType = camA.getServer().getServerType();
			framesGrabberPhotoPanel.load(camA.getServerId(),  cameraPointType == CCTVServer.CCTVServerType.HIK_THERMAL ? camA.getParam1() : "", calendar);	
		}
	}
	
	/**
	 * Returns false without allocating a connection for an id of 0 or less, and false for a
	 * missing row or an SQLException; true means both channels were filled from the CAMA_ and
	 * CAMB_ columns. It is public and static, so other callers can use it with their own channel
	 * objects.
	 */
	public static boolean loadChannelsFromDbByApId(int iApId, VideoChannel camA, VideoChannel camB)
	{
		SqlConnection sqlConnection = null;
		
		try
		{
			if (iApId <= 0) return false;
		
			sqlConnection = SqlPool.alloc();

			String sQuery = "SELECT " +
					"CAMA_SERVER_ID,CAMA_PARAM1,CAMA_PARAM2,CAMA_PARAM3,CAMA_PARAM4," +
					"CAMB_SERVER_ID,CAMB_PARAM1,CAMB_PARAM2,CAMB_PARAM3,CAMB_PARAM4 " + 
					"FROM DEVICES WHERE ID=" + iApId;

			ResultSet sqlRes = sqlConnection.query(sQuery);
			if (sqlRes.next() == false) return false;

			camA.setFromSqlRow(sqlRes, "CAMA_", true, false);
			camB.setFromSqlRow(sqlRes, "CAMB_", true, false);
			
			sqlRes.close();
		}
		catch (SQLException xE)
		{
			Common.logException(xE);
			return false;
		}
		finally
		{
			SqlPool.release(sqlConnection);
		}
		
		return true;
	}
	
	/**
	 * An id of 0 or less, or an id with no PERSONAL row, hides the card. Null columns stay as
	 * empty strings. Any other exception is only logged, and the card is then shown with whatever
	 * was read before it.
	 */
	private void updateEmpPanel(int emp)
	{
		if (emp <= 0)
		{
			empPanel.setVisible(false);
			return;
		}

		boolean  isCar = false;
		// The record type only chooses which default picture appears when no stored photo exists.
		PersonalDataItem item = personalHolder.getById(emp);

		if(item != null) {
			isCar = item.isAuto();
		}
		
		String name = "";
		String tabId = "";
		String position = "";
		String desc = "";
		
		SqlConnection sqlConnection = null;
		
		try 
		{
			sqlConnection = SqlPool.alloc();
			ResultSet sqlRes = sqlConnection.query("SELECT NAME, DESCRIPTION, POS, TABID FROM PERSONAL WHERE ID=" + emp);
			
			if (sqlRes.next() == false) 
			{
				empPanel.setVisible(false);
				sqlRes.close();
				return;
			}
	
			byte[] b = sqlRes.getBytes("NAME");
			if (b != null) name = Common.bytesToStr(b);
			
			b = sqlRes.getBytes("TABID");
			if (b != null) tabId = Common.bytesToStr(b);
			
			b = sqlRes.getBytes("POS");
			if (b != null) position = Common.bytesToStr(b);
			
			b = sqlRes.getBytes("DESCRIPTION");
			if (b != null) desc = Common.bytesToStr(b);

			sqlRes.close();
		}
		catch (Exception xE) 
		{
			Common.logException(xE);	
		}
		finally
		{
			SqlPool.release(sqlConnection);
		}

		// The department path comes from the shared holder, but the item is looked up in this
		// tab's personalHolder.
		String path = PersonalDataHolder.getInstance().getPathStr(personalHolder.getById(emp), false);
		
		empDepField.setText(path);
		empNameField.setText(name);
		empNumberField.setText(tabId);
		empPositionField.setText(position);
		empDescArea.setText(desc);
		
		// The preview is sized to the label's current size, so the label must already be laid out
		// for the photo to fill it.
		SQLImage dstImg = SQLImage.getPreviewPhoto(emp, empPhotoField.getSize(), isCar ?  defaultPhotoCar : defaultPhotoEmp);
		ImageIcon imageIcon = new ImageIcon(dstImg.getImage());
		empPhotoField.setIcon(imageIcon);
		empPanel.setVisible(true);
	}
	
	private void onToXlsClick() 
	{
		XlFile xlFile = XlFile.chooseOnDisk();
		// chooseOnDisk returns null when the user cancels, and then nothing is written.
		if (xlFile == null) return;
		tableDataModel.saveXls(xlFile);
	}
	
	/**
	 * Only IN and OUT are accepted, OUT using camA and IN using camB. Nothing opens without a
	 * selected row, a positive access point and an event date.
	 */
	private void onShowCamClick(LogEventDispatcher.Direction2 eDirection)
	{
		if (eDirection != LogEventDispatcher.Direction2.OUT && eDirection != LogEventDispatcher.Direction2.IN) return;

		VideoChannel selectedChannel = (eDirection == LogEventDispatcher.Direction2.OUT ? camA : camB);

		int row = table.getSelectedRow();
		if (row < 0) return;
		
		ArchiveTableDataModel.EventRecord event = tableDataModel.getEvent(row);
		
		int ap    = event.ap;
		Date date = event.date;
		long frameTs = event.frameTs;

		if (ap <= 0 || date == null) return;
		
		showCam(date, frameTs, selectedChannel);
	}
	
	/**
	 * Chooses a player by the channel's server type and starts it near the event time. Most
	 * branches move the start back by the channel's param4 seconds: date 12:00:30 with param4 "10"
	 * starts at 12:00:20. A non-numeric param4 is logged and treated as 0 where it is parsed
	 * inside its own try. Any other exception is caught by the outer handler and only logged, so
	 * that player does not open.
	 */
	public static void showCam(Date date, long frameTs, VideoChannel channel) {
        try {
        	CCTVServer server = channel.getServer();
        	
        	// This type plays through an external client, which must be confirmed available first;
        	// param3 and param4 are parsed as integers for the channel and the offset.
        	if (server.getServerType() == CCTVServer.CCTVServerType.DOMINATION_OLD) {
        		if (DominationClientMng.get().ensureAvailable(MainWindow.get(), server)) {
        			boolean b = DominationClientMng.get().playArchive(server.getIP(), server.getPort(), Integer.parseInt(channel.getParam3()), date, Integer.parseInt(channel.getParam4()));
        			if (b == false) Common.error(MainWindow.get(), Common.getStr("ArchiveTab.Domination.FailedToStartPlayback"));
        		}
            	
            	return;
        	}
        	
            // Only runs when the server has a URL. The RTSP address is requested asynchronously
            // for the camera in param1, and the player window is opened from the success callback
            // rather than here.
            if (server.getServerType() == CCTVServer.CCTVServerType.DOMINATION) {
            	String url = channel.getServer().getUrl();
				if(url != null) {
					VideoChannel vc = new VideoChannel();
					vc.setServerId(channel.getServerId());
					try {
						DominationChannelsManager.get(channel.getServer()).getRtspUrlForCamera(Integer.parseInt(channel.getParam1()), new DominationRequestListener() {
							
							@Override
							public void onOk(String dataOfInterest) {
								// Starts from credentials and host, then appends the port, camera
								// and stream part captured from the reply. The stream is forced to
								// 2, and an open-ended range begins at the event time minus param4
								// seconds. The range fields are read from a calendar in the
								// default time zone.
								String rtspAuthUrl = String.format("rtsp://%s@%s",vc.getServer().getUrlUserInfo(),
	            						vc.getServer().getIP());
	            				Pattern pattern = Pattern.compile("(:[0-9]+/camera=\\d+&stream=\\d)");
	            				Matcher matcher = pattern.matcher(dataOfInterest);
	                			if(matcher.find()){
	                				rtspAuthUrl += matcher.group(1);
	                			}
	                			rtspAuthUrl = rtspAuthUrl.replaceAll("stream=\\d", "stream=2");
	                			
	                			Calendar time = new GregorianCalendar();
	                			time.setTimeInMillis(date.getTime());
	                			int delta = 0;
	                			try {
	                				delta = Integer.parseInt(channel.getParam4());
	                			} catch(NumberFormatException xE) {
	                				Common.logException(xE);
	                			}	                			
	            	        	time.setTimeInMillis(time.getTimeInMillis() - 1000*delta);
	            	        	
	            	        	rtspAuthUrl += String.format("&range=%02d%02d%02dT%02d%02d%02dZ-&scale=1", time.get(Calendar.YEAR), time.get(Calendar.MONTH)+1,
	                					time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
	                			
	                			vc.setParam1(rtspAuthUrl);
	                			
	                			VideoFrame frame = new VideoFrame();
	    		            	frame.setTakeSnapshotVisible(true);
	     		            	RtspVideoPanel panel = new RtspVideoPanel(vc, null);
	     		            	frame.setVideoPanel(panel);
	     		           		frame.display();
	                			
								
							}
							
							@Override
							public void onFail() {
								Common.error(MainWindow.get(), Common.getStr("Domination.RtspRequestError"));
								
							}
						});
					} catch (NumberFormatException xE) {
						Common.logException(xE);
					}
				}
            	
            } else if(server.getServerType() == CCTVServer.CCTVServerType.EWCLID){
        		// param4 is parsed without its own try here, so a non-numeric value ends in the
        		// outer catch and nothing plays.
        		Ewclid.get().playArchive(channel.getParam1(), applyTimeDelta(date, Integer.parseInt(channel.getParam4())));
            } else if (server.getServerType() == CCTVServer.CCTVServerType.TRASSIR){
            	
            	int delta = 0;
            	try {
					delta = Integer.parseInt(channel.getParam4());
				} catch (NumberFormatException xE) {
					Common.logException(xE);
				}
    			Date dateTemp = new Date(date.getTime() - 1000*delta);
    			
            	// The player starts only in windowOpened, once its frame is displayed; in this
            	// branch onOpened must run before playArchive.
            	TrassirPlayer trassirPlayer = new TrassirPlayer();        
		    	SpnxMjpegFrameV2 playerFrame = new SpnxMjpegFrameV2(trassirPlayer);
		    	trassirPlayer.setTrassirChannel(channel);
				trassirPlayer.setTrassirDate(dateTemp);
				
				playerFrame.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowOpened(WindowEvent xEvent)
					{
						super.windowOpened(xEvent);
						trassirPlayer.onOpened();
						trassirPlayer.playArchive();
					}
				});
				
				playerFrame.execute(SpnxMjpegFrameV2.PlayMode.ARCHIVE);
            	
            } else if (server.getServerType() == CCTVServer.CCTVServerType.INTELLECT){
            	
            	// The setting picks the newer in-process player; the older path opens a panel with
            	// a calendar instead.
            	if(Configuration.get().getValueBoolean("OldIntellectPlayer") == false){
            		        		
                	int delta = 0;
                	try {
						delta = Integer.parseInt(channel.getParam4());
					} catch (NumberFormatException xE) {
						Common.logException(xE);
					}
        			Date dateTemp = new Date(date.getTime() - 1000*delta);
        			
                	IntellectPlayer intellectPlayer = new IntellectPlayer();        
    		    	SpnxMjpegFrame playerFrame = new SpnxMjpegFrame(intellectPlayer);
    		    	intellectPlayer.setIntellectChannel(channel);
    		    	intellectPlayer.setIntellectDate(dateTemp);
    				
    				playerFrame.addWindowListener(new WindowAdapter()
    				{
    					@Override
    					public void windowOpened(WindowEvent xEvent)
    					{
    						super.windowOpened(xEvent);
    						intellectPlayer.playArchive();
    					}
    				});
    				
    				playerFrame.execute(SpnxMjpegFrame.PlayMode.ARCHIVE);
    				
            	} else {
            	
	            	Calendar time = new GregorianCalendar();
	            	time.setTimeInMillis(date.getTime());
		        	int delta = 0;
		        	try {
						delta = Integer.parseInt(channel.getParam4());
					} catch (NumberFormatException xE) {
						Common.logException(xE);
					}
		        	time.setTimeInMillis(time.getTimeInMillis() - 1000*delta);
	            	
	            	VideoFrame frame = new VideoFrame();
	            	IidkVideoPanel panel = new IidkVideoPanel(channel, time);
	            	frame.setVideoPanel(panel);
	           		frame.display();
            	}
            } else if(server.getServerType() == CCTVServer.CCTVServerType.MACROSCOP) {

            	int delta = 0;
            	try {
					delta = Integer.parseInt(channel.getParam4());
				} catch (NumberFormatException xE) {
					Common.logException(xE);
				}
    			Date dateTemp = new Date(date.getTime() - 1000*delta);
            	
            	MacroscopPlayer macroscopPlayer = new MacroscopPlayer();        
		    	SpnxMjpegFrame macroscopPlayerFrame = new SpnxMjpegFrame(macroscopPlayer);
				macroscopPlayer.setMacroscopChannel(channel);
				macroscopPlayer.setMacroscopDate(dateTemp);
				
				macroscopPlayerFrame.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowOpened(WindowEvent xEvent)
					{
						super.windowOpened(xEvent);
						macroscopPlayer.playArchive();
					}
				});
				
				macroscopPlayerFrame.execute(SpnxMjpegFrame.PlayMode.ARCHIVE);

            } else if(server.getServerType() == CCTVServer.CCTVServerType.VIDEONET){
            	
            	int delta = 0;
            	try {
					delta = Integer.parseInt(channel.getParam4());
				} catch (NumberFormatException xE) {
					Common.logException(xE);
				}
    			Date dateTemp = new Date(date.getTime() - 1000*delta);
        		// The external player is addressed through the server's param1; videoNetPlay does
        		// nothing outside Windows.
        		videoNetPlay(server.getParam1(), dateTemp, channel);
        		
            } else if(server.getServerType() == CCTVServer.CCTVServerType.MILESTONE){
            	
            	int delta = 0;
            	try {
					delta = Integer.parseInt(channel.getParam4());
				} catch (NumberFormatException xE) {
					Common.logException(xE);
				}
    			Date dateTemp = new Date(date.getTime() - 1000*delta);
            	
            	MilestonePlayer milestonePlayer = new MilestonePlayer();        
		    	SpnxMjpegFrame milestonePlayerFrame = new SpnxMjpegFrame(milestonePlayer);
		    	milestonePlayer.setMilestoneChannelAndDate(channel, dateTemp);
				
				milestonePlayerFrame.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowOpened(WindowEvent xEvent)
					{
						super.windowOpened(xEvent);
						milestonePlayer.playArchive();
					}
				});
				
				milestonePlayerFrame.execute(SpnxMjpegFrame.PlayMode.ARCHIVE);
            	
            } else if (server.getServerType() == CCTVServer.CCTVServerType.DEVLINE) {
            	
            	int delta = 0;
            	try {
					delta = Integer.parseInt(channel.getParam4());
				} catch (NumberFormatException xE) {
					Common.logException(xE);
				}
    			Date dateTemp = new Date(date.getTime() - 1000*delta);
    			
            	devlineArchivePlay(dateTemp, channel);
            } else if (server.getServerType() == CCTVServer.CCTVServerType.ONVIF) {
            	
            	// Uses the event time without any delta.
            	Calendar time = new GregorianCalendar();
            	time.setTimeInMillis(date.getTime());
            	
            	OnvifArchiveVideoFrame frame = new OnvifArchiveVideoFrame();
            	frame.play(channel, time);
            } else if(server.getServerType() == CCTVServer.CCTVServerType.IPCAMERA) {
            	// The offset comes from the server's pre-seconds, not param4. A frame timestamp T
            	// with 5 pre-seconds starts at T - 5000 ms. Without a timestamp, the date gets the
            	// same zone shift as in onTableSelectionChanged before the delta is taken off.
            	int delta = channel.getServer().getFgPreSeconds();
            	Calendar time = new GregorianCalendar();
            	if(frameTs > 0) {
            		time.setTimeInMillis(frameTs - (1000 * delta));	            	
            	} else {
    				time.setTime(date);
    				long ms = time.getTimeInMillis();
    				ms += time.getTimeZone().getOffset(ms);
    				ms -= 1000*delta; // time - 1000*delta
    				time.setTimeInMillis(ms);
            	}
            	
            	VideoFrame videoFrame = new VideoFrame();
            	FramesGrabberVideoPanel videoPanel = new FramesGrabberVideoPanel(channel, time);
            	videoFrame.setVideoPanel(videoPanel);
           		videoFrame.display();
           		
            } else if(server.getServerType() == CCTVServer.CCTVServerType.AXXON_NEXT) {
            	
            	int delta = 0;
            	try {
					delta = Integer.parseInt(channel.getParam4());
				} catch (NumberFormatException xE) {
					Common.logException(xE);
				}
    			Date dateTemp = new Date(date.getTime() - 1000*delta);
            	
    			// The server's param2 selects the protocol; any value other than HTTP or RTSP
    			// opens nothing.
    			CCTVAxxonEditor.Protocol protocol = CCTVAxxonEditor.Protocol.fromString(server.getParam2());
    			if(CCTVAxxonEditor.Protocol.HTTP == protocol) {
    				AxxonPlayer axxonPlayer = new AxxonPlayer();        
    		    	SpnxMjpegFrame axxonPlayerFrame = new SpnxMjpegFrame(axxonPlayer);
    		    	axxonPlayer.setAxxonChannel(channel);
    		    	axxonPlayer.setAxxonDate(dateTemp);
    				
    				axxonPlayerFrame.addWindowListener(new WindowAdapter()
    				{
    					@Override
    					public void windowOpened(WindowEvent xEvent)
    					{
    						super.windowOpened(xEvent);
    						axxonPlayer.playArchive();
    					}
    				});
    				
    				axxonPlayerFrame.execute(SpnxMjpegFrame.PlayMode.ARCHIVE);
    			}
    			else if(CCTVAxxonEditor.Protocol.RTSP == protocol) {
    				// corrected by timezone
    				int timeZoneOffset = TimeZone.getDefault().getOffset(dateTemp.getTime());
    				Date xArchiveDateUtc = new Date(dateTemp.getTime() - timeZoneOffset);
    				String sArchiveDateUtc = Common.formatDate(xArchiveDateUtc).replace("-", "") + "T" + Common.formatTime(xArchiveDateUtc).replace(":", "");
    				
    				VideoChannel vc = new VideoChannel();
    				vc.setServerId(channel.getServerId());
    				// The URL is built from the server's user info, IP and param3 as the port,
    				// then the archive path, the channel's param1 host, the stamp, and speed=1.
    				vc.setParam1("rtsp://" + channel.getServer().getUrlUserInfo() + "@" + channel.getServer().getIP() + ":" + 					
    						channel.getServer().getParam3() + "/archive/hosts/" + channel.getParam1() + "/" + sArchiveDateUtc + "?speed=1");
    				RtspVideoPanel panel = new RtspVideoPanel(vc, null);
    				VideoFrame frame = new VideoFrame();
    				frame.setTakeSnapshotVisible(true);
    				frame.setVideoPanel(panel);
    				frame.display();
    			}
    			
            } else if(server.getServerType() == CCTVServer.CCTVServerType.EXACQ) {
            	// Uses the event time without any delta.
            	Calendar time = new GregorianCalendar();
            	time.setTimeInMillis(date.getTime());
            	
            	VideoFrame frame = new VideoFrame();
            	ExacqVideoPanel panel = new ExacqVideoPanel(channel, time);
            	frame.setVideoPanel(panel);
           		frame.display();
            	
            } else if (server.getServerType() == CCTVServer.CCTVServerType.PANASONIC) {
            	
            	int delta = 0;
            	try {
					delta = Integer.parseInt(channel.getParam4());
				} catch (NumberFormatException xE) {
					Common.logException(xE);
				}

            	Calendar time = new GregorianCalendar();
            	time.setTimeInMillis(date.getTime() - 1000 * delta);
            	
            	VideoFramePanasonic videoFrame = new VideoFramePanasonic();
	            PanasonicVideoPanel videoPanel = new PanasonicVideoPanel();
	            videoFrame.setVideoPanel(videoPanel);
	            // Playback needs the frame to be open, so playArchive runs only from windowOpened.
	            videoFrame.addWindowListener(new WindowAdapter() {
	            	
					public void windowOpened(WindowEvent xEvent)
	                {
	                	super.windowOpened(xEvent);
	                	videoPanel.playArchive(channel, time);
	                }
	            });
	            videoFrame.display();
            } else if(server.getServerType() == CCTVServer.CCTVServerType.ISS) {
            	
            	// Uses the event time without any delta and hands it to the presenter with the
            	// channel.
            	Calendar time = new GregorianCalendar();
            	time.setTimeInMillis(date.getTime());
            	IssVideoDialogPresenter.initIssVideoDialogArchive(time, channel);
            	
            } else if (server.getServerType() == CCTVServer.CCTVServerType.PANASONIC_INSIGHT){
            	
            	int delta = 0;
            	try {
					delta = Integer.parseInt(channel.getParam4());
				} catch (NumberFormatException xE) {
					Common.logException(xE);
				}
    			Date dateTemp = new Date(date.getTime() - 1000*delta);
    			
            	PanasonicInsightPlayer piPlayer = new PanasonicInsightPlayer();
		    	SpnxMjpegFrame playerFrame = new SpnxMjpegFrame(piPlayer);
		    	piPlayer.setPanasonicInsightChannel(channel);
				piPlayer.setPanasonicInsightDate(dateTemp);
				
				playerFrame.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowOpened(WindowEvent xEvent)
					{
						super.windowOpened(xEvent);
						piPlayer.playArchive();
					}
				});
				
				playerFrame.execute(SpnxMjpegFrame.PlayMode.ARCHIVE);
        	
            } else if (server.getServerType() == CCTVServer.CCTVServerType.REVISOR){
            	
            	int delta = 0;
    			try {
    				delta = Integer.parseInt(channel.getParam4());
    			} catch(NumberFormatException e) {
    				Common.logException(e);
    			}
    			
            	Calendar time = new GregorianCalendar();
            	time.setTimeInMillis(date.getTime() - 1000 * delta);
            	
            	// The archive panel gets the server's address, port and credentials, the channel's
            	// param1 and the start time.
            	RevisorVideoPanel panel = RevisorVideoPanel.archive(server.getIP(), server.getPort(), server.getLogin(), server.getPasswd(), channel.getParam1(), time);
            	
            	VideoFrame frame = new VideoFrame();
            	frame.setVideoPanel(panel);
           		frame.display();
            	
            } else if(server.getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
            	// Same timing rule as the branch that uses the server's pre-seconds above,
            	// including the zone shift when no frame timestamp exists.
            	int delta = channel.getServer().getFgPreSeconds();
            	Calendar time = new GregorianCalendar();
            	if(frameTs > 0) {
            		time.setTimeInMillis(frameTs - (1000 * delta));	            	
            	} else {
    				time.setTime(date);
    				long ms = time.getTimeInMillis();
    				ms += time.getTimeZone().getOffset(ms);
    				ms -= 1000*delta; // time - 1000*delta
    				time.setTimeInMillis(ms);
            	}
            	
            	VideoFrame videoFrame = new VideoFrame();
            	FramesGrabberVideoPanel videoPanel = new FramesGrabberVideoPanel(channel, time);
            	videoFrame.setVideoPanel(videoPanel);
           		videoFrame.display();
           		
            }else if(server.getServerType() == CCTVServer.CCTVServerType.HIK_CENTRAL) {
            	// The offset defaults to 5 seconds and keeps that value if param4 is not a number.
            	// Unlike the other frame-grabber branches, the date fallback here takes no zone
            	// shift.
            	int delta = 5;
            	try
            	{
            	delta = Integer.parseInt(channel.getParam4());
            	} catch(NumberFormatException e) 
            	{
            		Common.logException(e);
            	}
            	Calendar time = new GregorianCalendar(Locale.US);
            	if(frameTs > 0) {
            		time.setTimeInMillis(frameTs - (1000 * delta));	            	
            	} else {
    				time.setTime(date);
    				long ms = time.getTimeInMillis();
    				ms -= 1000*delta; // time - 1000*delta
    				time.setTimeInMillis(ms);
            	}
            	VideoFrame videoFrame = new VideoFrame();
            	videoFrame.setTakeSnapshotVisible(true);
            	VideoChannel ch = new VideoChannel();
    		
            	// A temporary channel carries the generated RTSP URL in param1 together with the
            	// original server id, so RtspVideoPanel can play it.
            	ch.setParam1(HikCentralImpl.getRtspUrl(channel, time));
            	ch.setServerId(channel.getServerId());
    		
            	RtspVideoPanel videoPanel = new RtspVideoPanel(ch, null);
            	
            	videoFrame.setVideoPanel(videoPanel);
           		videoFrame.display();
            	
            } 
            
        } catch(Exception xE) 
        {
			Common.logException(xE);
		}        
    }
	
	/**
	 * Subtracts the delta in seconds through a calendar, so a negative delta moves the time
	 * forward.
	 */
	private static Date applyTimeDelta(Date time, int timeDelta)
	{
		Calendar calendar = Common.createCalendar();
		calendar.setTime(time);
		calendar.add(Calendar.SECOND, -timeDelta);
		
		return calendar.getTime();
	}
	
	/**
	 * Does nothing outside Windows. The stored channel number is shifted by one, e.g. param3 "0"
	 * is sent as "0001". The pipe to the host is created first, and the commands go out in the
	 * order time, source, play; the leading numbers are zero-padded to six digits.
	 */
	private static void videoNetPlay(String videoNetHostName, Date startDate, VideoChannel channel)
	{
		if (Common.getOsType() != OsType.WINDOWS) return;
		
		int iChannelNumber = Integer.parseInt(channel.getParam3()) + 1;
		
		VideonetExternalPlayerController.createNamedPipe(videoNetHostName);
		
		String command = String.format("<%06d|PLAYER|TIME|%s|%s>" , 40, Common.dateToStrNoTime(startDate), Common.timeToStr(startDate));
		VideonetExternalPlayerController.sendCommand(command);
		
		command = String.format("<%06d|PLAYER|SRCE|%04d>", 25, iChannelNumber);
		VideonetExternalPlayerController.sendCommand(command);
		
		command = "<000020|PLAYER|PLAY>";
		VideonetExternalPlayerController.sendCommand(command);
	}
	
	/**
	 * Does nothing outside Windows. An empty server param2 launches an external program with the
	 * connection details as arguments. Otherwise the recording is streamed over HTTP from the port
	 * in param2.
	 */
	private static void devlineArchivePlay(Date startDate, VideoChannel channel){
		if (Common.getOsType() != OsType.WINDOWS) return;
		
		
		if(channel.getServer().getParam2().isEmpty()) {
			// Takes the text between "/cameras/" and "/video", e.g. ".../cameras/3/video" gives
			// "3"; param1 must contain both markers, or substring throws.
			String camIndex = channel.getParam1()
					.substring(channel.getParam1().indexOf("/cameras/") + "/cameras/".length(), channel.getParam1().indexOf("/video"));
			
			String linePath = "";
			// The executable path comes from the install directory value in the Windows registry;
			// if the value is missing the user sees an error and linePath stays empty.
			RegistryKey r = new RegistryKey(RootKey.HKLM, "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Linia SKW");
			try {
				if(r.hasValue("InstallDir")) {
					RegistryValue v = r.getValue("InstallDir");
					linePath = v.toString().substring(18) + "\\observer.exe";
				} else {
					Common.error(MainWindow.get(), Common.getStr("Devline.ObserverNotFound"));
				}
			} catch (Win32Exception xW32E) {
				Common.logException(xW32E);
				Common.error(MainWindow.get(), Common.getStr("Devline.ObserverNotFound"));
			} catch (Exception xE) {
				Common.logException(xE);
			}
			
			String param1 = channel.getServer().getParam1();
			// An empty server param1 is replaced by a fixed default port.
			if(param1 == null || param1.length() < 1) {
				param1 = "9780";
			}
			
			Vector<String> args = new Vector<String>();
			args.add(linePath);
			args.add("-s");
			args.add(channel.getServer().getIP());
			args.add("-p");
			args.add(param1);
			args.add("-l");
			args.add(channel.getServer().getLogin());
			args.add("--pwd");
			args.add("\"" + channel.getServer().getPasswd() + "\"");
			args.add("-t");
			args.add(Common.formatDatetime(startDate));
			args.add("-c");
			args.add(camIndex);
			args.add("--simple");
			args.add("-a");
			args.add("--cam-stream");
			// The stream flag is "1" only when the channel's param3 is exactly "1", and "0" for
			// anything else, null included.
			args.add("1".equals(channel.getParam3()) ? "1" : "0");
			// the password following "--pwd" is masked in the log
			boolean maskNext = false;
			// The flag is set after each argument is printed, so it affects only the argument that
			// follows "--pwd".
			for(String arg : args) {
				Common.log((maskNext ? "***" : arg) + " ");
				maskNext = "--pwd".equals(arg);
			}
			Common.log("");
			
			ProcessBuilder pb = new ProcessBuilder(args);
			
			try {
				// The process is started without waiting; only a failure to start reaches the
				// user.
				pb.start();
			} catch (Exception e) {
				Common.error(MainWindow.get(), Common.getStr("Devline.ObserverNotStarted") + "\n" + e.getMessage());
			}
		} else {
			VideoChannel vc = new VideoChannel();
			// Keeps the path from "/cameras/" up to "/video" when present, otherwise the whole
			// param1. The time is formatted in local time without a zone.
			String cameraPath = channel.getParam1().contains("/video") ? channel.getParam1().substring(channel.getParam1().indexOf("/cameras/"), channel.getParam1().indexOf("/video")) : channel.getParam1();
			vc.setParam1("http://" + channel.getServer().getUrlUserInfo() + "@" + 
					channel.getServer().getIP() + ":" + channel.getServer().getParam2() + cameraPath +
					"/streaming/main.mp4?time=" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(startDate.getTime())
            );
			RtspVideoPanel panel = new RtspVideoPanel(vc, null);
			VideoFrame frame = new VideoFrame();
			frame.setVideoPanel(panel);
			frame.setTakeSnapshotVisible(true);
			frame.display();
		}
	}
	
	/**
	 * Opens the row's employee in the personal tab, which is found by its canonical class name; it
	 * stops when there is no selection, no employee or no such tab.
	 */
	private void onEmpPanelDoubleClick()
	{
		int row = table.getSelectedRow();
		if (row == -1) return;
		
		int emp = tableDataModel.getEmpByRow(row);
		if (emp == -1) return;
		
		MainWindowTab tab = MainWindow.get().findTabById(PersonalTab.class.getCanonicalName());
		if (tab == null) return;
		
		((PersonalTab)tab).onExternalSelectEmpIntent(emp);
	}
	
	private void savePhoto(Date date)
	{
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd (HH.mm.ss)");		
        
        ExtFileFilter filter = new ExtFileFilter(Common.getStr("Common.JpegDesc"));
        filter.addExtension("jpg");
        filter.addExtension("jpeg");

        KeepPathFileChooser chooser = new KeepPathFileChooser("ArchiveTab.SavePhoto.Dir");
        File dir = chooser.getCurrentDirectory();

        File file;
        // A root directory has no name elements and its absolute path already ends with a
        // separator, so none is added; otherwise one is inserted. The name follows the format
        // above plus ".jpg".
        if (dir.toPath().getNameCount() == 0) file = new File(dir.getAbsolutePath()  + format.format(date) + ".jpg");
        else file = new File(dir.getAbsolutePath() + File.separator + format.format(date) + ".jpg");
        
        chooser.setFileFilter(filter);
        chooser.setSelectedFile(file);
        if (chooser.showSaveDialog(MainWindow.get()) != JFileChooser.APPROVE_OPTION) return;
        
		file = chooser.getSelectedFile();
        if (file == null) return;
		
		// Writes the frame currently shown; an IOException is logged and shown with its message.
		try {framesGrabberPhotoPanel.saveToFile(file);}
		catch (IOException xE)
		{
			Common.logException(xE);
			Common.error(MainWindow.get(), Common.getStr("ArchiveTab.SavePhoto.Error", xE.getMessage()));
		}
	}
	
	public static String ICON_NAME = "icon-tab-archive.png"; 
	public static String ICON_TEXT = Common.getStr("ArchiveTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("ArchiveTab.Title");
	
	/**
	 * Shared with the table model and replaced together with it in onRefreshClick.
	 */
	private PersonalDataFiltered personalHolder;
	
	JPanel topPanel;
	JPanel toolbarPanel;
	ToolButton toXlsButton;
	JButton showCamAButton;
	JButton showCamBButton;
	
	JPanel filterPanel;
	/**
	 * Starts true to match the filter panel being shown at construction.
	 */
	boolean filterPanelVisible = true;
	DateTimePeriodEditor dateTimePeriodEditor = new DateTimePeriodEditor(true, true);
	
	JLabel apField;
	/**
	 * Written by the access-point chooser and reset to the full mask in applyFilter whenever that
	 * filter is inactive.
	 */
	ApMask apMask;
	/**
	 * Must stay a HashSet because applyFilter casts it to HashSet for the query; it is cleared and
	 * refilled on each apply.
	 */
	Set<Integer> personal = new HashSet<>();
	JCheckBox includeFiredCheck;
	EventTypeFilterPanel eventTypeFilterPanel;
	AlkoFilterEditPanel alkoFilterEditPanel;
	JLabel sortTitle;
	FilterableComboBox sortSelector;
	JButton applyFilterButton;
	
	IdFilterParamPanel empFilterPanel;
	IdFilter empFilter;
	
	IdFilterParamPanel apFilterPanel;
	IdFilter apFilter;
	
	JPanel filterSwitchPanel;
	JButton filterPanelShowButton;
	
	private OneSideExpanableSplitPane split;
	
	protected ArchiveTableDataModel tableDataModel;
	protected ArchiveTableColumnModel tableColumnModel;
	protected JTable table;
	protected JScrollPane logTableScroll;
	
	
	protected JPanel bottomPanel;
	
	protected FramesGrabberPhotoPanel framesGrabberPhotoPanel;
	
	protected GlassPanel empPanel;
	
	protected JTextField empDepField;
	protected JTextField empNameField;
	protected JTextField empNumberField;
	protected JTextField empPositionField;
	protected JScrollPane empDescScroll;
	protected JTextArea empDescArea;
	protected JLabel empPhotoField;
	protected BufferedImage defaultPhotoEmp;
	protected BufferedImage defaultPhotoCar;
	
	FlatSVGIcon iconPanelUp;
	FlatSVGIcon iconPanelDown;
	
	/**
	 * Replaced on every selection change; showCam, the camera buttons and the frame loader read
	 * whichever pair is current.
	 */
	VideoChannel camA;
	VideoChannel camB;
	
	/**
	 * These two labels stay null unless the counter setting was on at construction.
	 */
	JLabel specVVTotalLabel;
	JLabel specVVEnteredLabel;
}
