/*
 * Swing side panel that edits one monitoring item (MonItem) in place: setItem loads an item into
 * the controls, and control listeners write their new values straight back into currentItem. The
 * constructor builds the property blocks once as absolutely positioned PanelBlock rows and adds
 * them hidden in PanelBlocksEnum order. setMoreParameters later shows the subset that the item's
 * type needs and stacks those blocks from the top. The event-source radio buttons (none, other
 * item, access points, fixed video) share one ButtonGroup and funnel into onRadioButtonChanged,
 * which sets the source type and calls the listeners registered through
 * addEventsSourceChangedListener. Many handlers use currentItem without a null check, so an item
 * has to be loaded before the user can touch the controls.
 */
package com.zennenia.tc.monitoringV3.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.Dssl.TrassirChannelsManager;
import com.zennenia.tc.Integration.Intellect.IntellectChannelsManager;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.Integration.Vipaks.DominationChannelsManager;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.Cond;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.event.cond.CondType;
import com.zennenia.tc.event.condhelpers.DirSetEditor;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.monitoring.templateblocks.EventItemVarDataSource;
import com.zennenia.tc.monitoringV3.dialogs.TextPanelEditDialog;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.param.operatorrights.chooser.FilterableTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.StateModel;
import com.zennenia.tc.param.operatorrights.chooser.StateView;
import com.zennenia.tc.param.operatorrights.chooser.StatefulTreeChooser;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.UserAccessibleTreeBuilder;
import com.zennenia.tc.personal.EmpsChoosePanel;
import com.zennenia.tc.personal.PersonalChooserDialogWithCheckboxes;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DisplayCond;
import com.zennenia.tc.tools.DisplayCondEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.OpenImageDialog;
import com.zennenia.tc.tools.customtable.CustomTableColumns;
import com.zennenia.tc.tools.customtable.CustomTableColumnsEditor;
import com.zennenia.tc.tools.editor.ComboBoxWithEmptyValue;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChoosePanel;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.image.ImageHelper;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One instance is reused across item types: the same controls are refilled on each setItem call,
 * and blocks that do not apply to the loaded type stay hidden but keep their last values.
 */
public class MonitorItemPropertiesPanel extends JPanel {

	/**
	 * Bounds of both font size spinners; updateFontPanelState also falls back to FONT_SIZE_MIN
	 * when the stored size is below 1.
	 */
	public static final int FONT_SIZE_MIN = 8;
	public static final int FONT_SIZE_MAX = 72;
	private final static int fontSizeSpinnerWidth = 50;

	private final static int autoHideSpinnerWidth = 70;
	private final static int delaySpinnerWidth = 70;

	/**
	 * Layout constants used by PanelBlock: dx is the starting left margin and the lowest tab
	 * position, dy the top margin and the gap added after each line.
	 */
	private static final int dy = 5;
	private static final int dx = 5;

	/**
	 * Width of this panel; each PanelBlock is sized 2 pixels narrower and bases getMaxWidth on it.
	 */
	private static final int panelWidth = 290;

	/**
	 * Fixed widths of the small "..." and help buttons; the text fields beside them subtract these
	 * widths so that the row fits inside getMaxWidth.
	 */
	private final static int otherItemHelpButtonWidth = 28;
	private final static int chooseAPButtonWidth = 28;
	private final static int textPanelButtonWidth = 28;
	private final static int imagePanelButtonWidth = 40;
	private final static int chooseEmpsButtonWidth = 28;
	private final static int condPanelButtonWidth = 28;
	private final static int filterDialogButtonWidth = 28;
	private final static int chooseZonesButtonWidth = 28;

	// <editor-fold desc="Radio buttons">
	private final ButtonGroup radioButtonGroup;
	// none button
	private JRadioButton noneButton;
	// other item button
	private JRadioButton otherItemButton;
	/**
	 * Read-only field showing whether an event source item is set; onRadioButtonChanged paints it
	 * in the error colour when the other-item source is chosen but no item is set.
	 */
	private JTextField otherItemStatusLabel;
	private HelpButton otherItemHelpButton;
	// access points button
	private JRadioButton accessPointsButton;
	private JCheckBox apRestrictedCheckBox;
	private JTextField apField;
	private JButton changeApButton;
	/**
	 * Direction editor in the access point block; onApRestrictedClicked enables it only while the
	 * restriction box is checked, and its value is copied to currentItem.monItemAPsDir.
	 */
	private DirSetEditor dirSetEditor;
	/**
	 * Second direction editor with the same role, placed in the access point list block used by
	 * the AP list and pass counter sets; both editors write the same monItemAPsDir field.
	 */
	private DirSetEditor dirSetEditorForApListPanel;

	// fixed video button
	private JRadioButton fixedVideoButton;
	private VChannelSelector channelEditor;
	/**
	 * Writes the chosen channel into currentItem and notifies listeners; setItem detaches it while
	 * showing a video item's stored channel, so loading is not treated as a user change.
	 */
	private Notifier.Callback channelEditorChangeListener;

	/**
	 * Block set currently shown; setMoreParameters compares against it to skip redundant
	 * relayouts.
	 */
	private MoreParameters moreParametersStatus;
	// </editor-fold>

	// <editor-fold desc="Item type panel">
	private JTextField itemTypeLabel;

	private JLabel textPanelLabel;
	private JTextField textPanelField;
	private JButton textPanelButton;

	private JLabel filterLabel;
	private JTextField eventTypeLabel;
	private JButton filterDialogButton;

	private JCheckBox apRestrictedChangeBox;
	private JTextField apChangeField;
	private JButton changeApChangeButton;
	// </editor-fold>

	// <editor-fold desc="Property panels">
	private JCheckBox oprCheckBox;
	private JCheckBox redWarningCheckBox;
	private JCheckBox associatedEmpCheckBox;
	private JSpinner fontSizeSpinner;
	private JSpinner fontOnlySizeSpinner;
	private JCheckBox processHtmlCheckBox;
	/**
	 * Item being edited, replaced by setItem; control listeners write straight into it, and it is
	 * null after setItem(null).
	 */
	private MonItem currentItem;
	/**
	 * Access point mask rebuilt from currentItem.monItemAPs in setItem for the types that show
	 * access points, and used there to render the access point names.
	 */
	private ApMask currentAP;
	private JCheckBox autoHideCheckBox;
	private JSpinner autoHideTimerSpinner;

	private JRadioButton imagePanelFixedRadio;
	private JTextField imagePanelField;

	private JButton imagePanelButton;
	private JRadioButton imagePanelPersonalRadio;
	private JTextField imagePanelPersonalImgField;
	private HelpButton imagePanelPersonalImgButton;

	private final JCheckBox empsCheckBox = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.EmpsRadio"));
	private JLabel empsPanelLabel;
	private EmpsChoosePanel empsChooser;

	private final JCheckBox zonesComboBox = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ZonesRadio"));
	private JLabel zonesPanelLabel;
	private ObjectsChoosePanel<Zone> zonesChooser;

	private JRadioButton empLocationSortByName;
	private JRadioButton empLocationSortByZone;
	private JCheckBox empLocationShowActTime;
	private JCheckBox empLocationShowPos;
	private JCheckBox empLocationShow;
	private JCheckBox empLocationShowDepartment;

	private JTextField condPanelField;
	private JButton condPanelButton;

	/**
	 * Separator placed between names in the depsPanelLabel field.
	 */
	private final String delimiter = ", ";

	private FilterableComboBox periodPanelComboBox;
	private JSpinner fromDaysSpinner;
	private JSpinner untilDaysSpinner;
	private JDateChooser startDateChooser;
	private JDateChooser endDateChooser;
	/**
	 * Chooser over every MonItem.PassAuth value; its entity listener replaces
	 * currentItem.passesAuth with the selection.
	 */
	ObjectsChoosePanel<MonItem.PassAuth> passAuth = new ObjectsChoosePanel<>(
			() -> Arrays.asList(MonItem.PassAuth.values())
							 , 1
	);
	ObjectsChoosePanel<MonItem.PassDirection> passDirection = new ObjectsChoosePanel<>(
			() -> Arrays.asList(MonItem.PassDirection.values())
			, 1
	);

	private JLabel delayLabel;
	private JSpinner delaySpinner;

	private JTextField columnsLabel;
	/**
	 * Column set for an events list item, recreated from the item's TPFormat JSON each time such
	 * an item is loaded and handed to the columns editor.
	 */
	private CustomTableColumns customTableColumns;

	private CustomTableColumnsEditor customTableColumnsEditor;
	private AlarmMatrixEditPanel alarmMatrixEditor;
	private StorageDeviceObjectsEditPanel ecosEquipmentEditor;

	/**
	 * Free text field bound to currentItem's TPFormat; the columns block also stores JSON in
	 * TPFormat and the text panel block reads it, so what the value means depends on the item
	 * type.
	 */
	private JTextField field;
    private FilterableComboBox buttonActionCombo;
    private JLabel buttonCmdLabel;
    private JTextField buttonCmdField;
    private JButton buttonCmdVarsButton;
    private ComboBoxWithEmptyValue<ButtonCond> buttonCondCombo;
	private JTextField depsPanelLabel;
	private JSpinner columnsSpinner;
	private JSpinner rowsSpinner;

	/**
	 * Combo entry for a condition of type ON_MONBUTTON: toString supplies the name shown in the
	 * list, and condId is the value stored on the item.
	 */
	private static class ButtonCond {
		private final int condId;
		private final String condName;

		@Override
		public String toString() {
			return condName;
		}

        private ButtonCond(int condId, String condName) {
            this.condId = condId;
            this.condName = condName;
        }
    }
	/**
	 * Наборы панелей свойств, показываемые для разных типов элементов.
	 */
	private enum MoreParameters{
		/**
		 * NONE hides every block, including the item type header; setItem uses it for a null item
		 * and for clocks.
		 */
		NONE,
		STANDART,
		VIDEO,
		TEXT_PANEL,
		AP_LIST,
		EVENTS_LIST,
		EMP_INFO,
		PHOTO,
		IMAGE_PANEL,
		EMPLOCATION_TABLE,
		ALARM_MATRIX,
		BUTTON,
		MAGNETIC_BOARD,
		FG_PHOTO,
		COUNT_EMPS,
		LOCATION_EMPS,
		KEY_LOCKER,
		PASS_COUNTER,
		PLAN_CATALOG,
		ECOS_EQUIPMENT
	}

	/**
	 * Single listener shared by the four event-source radio buttons, so selecting any of them
	 * recomputes the whole source state.
	 */
	private final ActionListener radioButtonChangedListener;
	/**
	 * Receivers of event-source changes; notifyListeners calls each with a null event, so they
	 * cannot rely on the event object.
	 */
	private final List<ActionListener> eventsSourceChangedListener;

    private JCheckBox onlySelectedPlansCheck;
	private JButton selectPlanCatalogButton;
    private JTextField planCatalogName;

	// </editor-fold>

	/**
	 * Панели упорядоченны по очереди отображения. Индекс в списке является ID удобно закодированным.
	 */
	private static final class PanelBlocksEnum{
		/**
		 * Each constant is the index in panelBlocks of one block, so it has to match the order of
		 * the add calls in the constructor; setMoreParameters looks blocks up by these indices.
		 */
		public static final int ITEM_TYPE_PANEL = 0;
		public static final int FIELD_PANEL = 1;
		public static final int TABLE_COLUMNS_PANEL = 2;
		public static final int FONT_PANEL = 3;
		public static final int TEXT_PANEL = 4;
		public static final int IMAGE_PANEL = 5;
		public static final int EV_SOURCE_PANEL = 6;
		public static final int NONE_PANEL = 7;
		public static final int OTHER_ITEM_PANEL = 8;
		public static final int FIXED_VIDEO_PANEL = 9;
		public static final int AP_PANEL = 10;
		public static final int AP_LIST_PANEL = 11;
		public static final int FILTERS_PANEL = 12;
		public static final int RED_WARNING_PANEL = 13;
		public static final int ASSOCIATED_EMP_PANEL = 14;
		public static final int OPR_PANEL = 15;
		public static final int AUTOHIDE_PANEL = 16;
		public static final int COND_PANEL = 17;
		public static final int DELAY_PANEL = 18;
		public static final int OUTPUT_PANEL = 19;
		public static final int EMP_RADIO_PANEL = 20;
		public static final int EMPS_PANEL = 21;
		public static final int ZONES_RADIO_PANEL = 22;
		public static final int ZONES_PANEL = 23;
		public static final int EMPLOCATION_PANEL = 24;
		public static final int ALARM_MATRIX_EDIT_PANEL = 25;
		public static final int BUTTON_EDIT_PANEL = 26;
		public static final int DEPS_PANEL = 27;
		public static final int MAGNETIC_BOARD_PANEL = 28;
		public static final int PASS_TYPE_PANEL = 29;
		public static final int PERIOD_PANEL = 30;
		public static final int PLAN_CATALOG_PANEL = 31;
		public static final int ECOS_EQUIPMENT_PANEL = 32;
	}
	/**
	 * Property blocks in PanelBlocksEnum order; list order is also the top-to-bottom order used
	 * when laying out the visible ones.
	 */
	private final List<JPanel> panelBlocks;

	/**
	 * Absolute-layout row builder: components go at a moving cursor (x, y), endLine moves down by
	 * the line height plus dy and back to the current tab, and complete sizes the block to its
	 * content.
	 */
	private static class PanelBlock extends JPanel {
		/**
		 * Current indent; it persists across lines until removeTab, so an insertTab indents the
		 * following lines by another 10 pixels.
		 */
		private int tabLen;
		private int x, y;
		/**
		 * True once something was placed on the current line; tab changes then move only later
		 * lines, not the line in progress.
		 */
		private boolean componentAddedOnLine;
		
		public PanelBlock() {
			this.setLayout(null);
			this.tabLen = dx;
			this.x = dx;
			this.y = dy;
			this.componentAddedOnLine = false;
		}

		/**
		 * Components must already have their size, because the cursor advances by getWidth(); a
		 * zero-width component would leave the next one on top of it.
		 */
		public void insertComponent(Component c) {
			c.setLocation(x, y);
			x += c.getWidth();
			this.add(c);
			componentAddedOnLine = true;
		}
		
		/**
		 * cc.length >= 2 !!
		 * Вставляет набор элементов в одну позицию как один элемент.
		 * По X сдвиг делается на ширину первого элемента.
		 * Все размеры должны быть уастановленны до вставки
		 */
		public void insertComponents(Component[] cc) {
			// With fewer than two components nothing is placed at all, so a single component has
			// to go through insertComponent.
			if(cc.length < 2) return;
			for(Component c : cc) {
				c.setLocation(x, y);
				this.add(c);
			}
			// The cursor advances by the first component's width only; the button block relies on
			// this to put the command label and the condition combo in one slot, with the command
			// field starting after the 110-pixel label.
			x += cc[0].getWidth();
			componentAddedOnLine = true;
		}
		
		/**
		 * Moves the cursor right without placing anything, for example to align a second line
		 * under a checkbox caption.
		 */
		public void insertSpace(int spaceLen) {
			x += spaceLen;
		}
		
		/**
		 * Example: from tabLen 5, two calls give 25; on an empty line x jumps to 25 at once,
		 * otherwise the indent takes effect at the next endLine.
		 */
		public void insertTab() {
			tabLen += 10;
			if(!componentAddedOnLine) x = tabLen;
		}
		
		/**
		 * Never goes below dx, so surplus calls are harmless.
		 */
		public void removeTab() {
			tabLen -= 10;
			if(tabLen < dx) tabLen = dx;
			if(!componentAddedOnLine) x = tabLen;
		}
		
		/**
		 * Example: y 5 and endLine(20) give y 30; a height of -5 adds 0, so the next line starts
		 * at the same y and overlaps this one.
		 */
		public void endLine(int height) {
			x = tabLen;
			y += height + dy;
			componentAddedOnLine = false;
		}
		
		/**
		 * Height is y minus the trailing gap: a block with one 20-pixel line ends at y 30 and gets
		 * height 25; width is panelWidth minus 2, that is 288.
		 */
		public void complete() {
			setSize(new Dimension(panelWidth - 2,y - dy));
		}

		/**
		 * Usable width from the current tab: 290 - 5 - 2 = 283 with no tab (dx/2 is integer 2),
		 * 273 after one insertTab.
		 */
		public int getMaxWidth() {
			return panelWidth - tabLen - dx/2;
		}
	}

	/**
	 * Builds the blocks once and adds them hidden; the 320-pixel height is only a start value,
	 * because setMoreParameters later sets the preferred height from the visible blocks.
	 */
	public MonitorItemPropertiesPanel() {
		super();
		
		this.setLayout(null);
		this.setSize(panelWidth, 320);
		this.setPreferredSize(new Dimension(panelWidth, 320));
		radioButtonGroup = new ButtonGroup();

		// Synchronized wrapper; registration adds to it and notifyListeners walks it in
		// registration order.
		eventsSourceChangedListener = Collections.synchronizedList(new ArrayList<ActionListener>());

		// Created before the blocks because the radio button generators attach it while the
		// constructor runs.
		radioButtonChangedListener = e -> onRadioButtonChanged();
		
		panelBlocks = new ArrayList<>();
		
		// The add order below must stay in step with PanelBlocksEnum: moving or inserting a block
		// shifts every index after it and makes setMoreParameters show the wrong blocks.
		panelBlocks.add(generateItemTypePanel());
		//панель с полем Field
		panelBlocks.add(generateFieldEditPanel());
		//настройка колонок
		panelBlocks.add(generateColumnsPropPanel());
		panelBlocks.add(generateFontPanel());
		panelBlocks.add(generateTextPanel());
		panelBlocks.add(generateImagePanel());
		
		panelBlocks.add(generateEvSourcePanel());
		
		panelBlocks.add(generateNonePanel());
		panelBlocks.add(generateOtherItemPanel());
		panelBlocks.add(generateFixedVideoPanel());
		panelBlocks.add(generateAccessPointPanel());
		panelBlocks.add(generateAPListPanel());
		panelBlocks.add(generateFiltersPanel());
		panelBlocks.add(generateRedColorTextPanel());
		panelBlocks.add(generateAssociatedEmpPanel());
		panelBlocks.add(generateOPRPanel());
		panelBlocks.add(generateAutoHidePanel());
		panelBlocks.add(generateCondPanel());
		panelBlocks.add(generateDelayPanel());
		panelBlocks.add(generateOutputPanel());

		panelBlocks.add(generateEmpRadioPanel());
		panelBlocks.add(generateEmpsPanel());
		panelBlocks.add(generateZoneRadioPanel());
		panelBlocks.add(generateZonesPanel());
		panelBlocks.add(generateEmpLocationPanel());
		
		panelBlocks.add(generateAlarmMatrixEditPanel());
		
		panelBlocks.add(generateButtonEditPanel());
		
		panelBlocks.add(generateDepsPanel());

		panelBlocks.add(generateMagneticBoardPanel());
		
		panelBlocks.add(generatePassTypePanel());
		
		panelBlocks.add(generatePeriodPanel());

		panelBlocks.add(generatePlanCatalogPanel());
		panelBlocks.add(generateEcosEquipmentPanel());

		// Blocks are added to this panel hidden; they become visible only through
		// setMoreParameters.
		for(JPanel panel : panelBlocks) {
            panel.setVisible(false);
            this.add(panel);
        }

        // Starting as NONE means a first setItem(null) skips the relayout, while any other set
        // triggers it.
        moreParametersStatus = MoreParameters.NONE;
	}

	// <editor-fold desc="Panels generate">
	private JPanel generateEvSourcePanel() {
		PanelBlock result = new PanelBlock();
		
		JLabel evSourcesLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.EvSources"));
		evSourcesLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(evSourcesLabel);
		result.endLine(20);
		
		result.complete();
		return result;
	}
	
	/**
	 * Radio for no event source; setItem switches its caption between a generic and a text-panel
	 * wording.
	 */
	private JPanel generateNonePanel() {
		PanelBlock result = new PanelBlock();
		
		result.insertTab();
		noneButton = new JRadioButton(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.None"));
		noneButton.addActionListener(radioButtonChangedListener);
		noneButton.setSize(result.getMaxWidth(), 20);
		
		// The four source radios share radioButtonGroup, so selecting one clears the others.
		radioButtonGroup.add(noneButton);
		
		result.insertComponent(noneButton);
		result.endLine(20);
		
		result.complete();
		return result;
	}
	
	/**
	 * Radio for taking events from another item, plus a read-only status line and a help button;
	 * this block has no control that sets the source item.
	 */
	private JPanel generateOtherItemPanel() {
		PanelBlock result = new PanelBlock();
		
		result.insertTab();
		otherItemButton = new JRadioButton(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.OtherItem"));
		otherItemButton.addActionListener(radioButtonChangedListener);
		otherItemButton.setSize(result.getMaxWidth(), 20);
		
		radioButtonGroup.add(otherItemButton);
		
		result.insertComponent(otherItemButton);
		result.endLine(20);
		
		// Two more tabs indent the status line to 35 pixels, under the radio caption.
		result.insertTab();
		result.insertTab();
		
		otherItemStatusLabel = new JTextField(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.OtherItem.NotSetup"));
		otherItemStatusLabel.setEditable(false);
		otherItemStatusLabel.setSize(result.getMaxWidth() - chooseAPButtonWidth - 20, 20);
		result.insertComponent(otherItemStatusLabel);
		
		otherItemHelpButton = new HelpButton(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.OtherItemHelp",
															Common.getStr("MonitoringV3.ViewEditor.ItemTypes.Tooltips.Arrow")),
											 Common.createImageIcon("monitoringV3-yellow-arrow.gif"));
		result.insertComponent(otherItemHelpButton);

		result.endLine(20);
		
		result.complete();
		return result;
	}

	/**
	 * Radio for access point events, with a restriction checkbox, the access point list field, its
	 * chooser button and a direction editor.
	 */
	private JPanel generateAccessPointPanel() {
		PanelBlock result = new PanelBlock();

		result.insertTab();
		accessPointsButton = new JRadioButton(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AccessPoint"));
		accessPointsButton.addActionListener(radioButtonChangedListener);
		// The radio also re-runs onApRestrictedClicked, which sets the enabled state of the list
		// field, button and direction editor from the checkbox; onRadioButtonChanged does not
		// enable them for this source.
		accessPointsButton.addActionListener(e -> onApRestrictedClicked());
		accessPointsButton.setSize(result.getMaxWidth(), 20);

		radioButtonGroup.add(accessPointsButton);

		result.insertComponent(accessPointsButton);
		result.endLine(20);

		result.insertTab();
		apRestrictedCheckBox = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ApRestricted"));
		apRestrictedCheckBox.setSize(result.getMaxWidth(), 20);
		apRestrictedCheckBox.addActionListener(e -> onApRestrictedClicked());
		result.insertComponent(apRestrictedCheckBox);
		result.endLine(20);

		result.insertTab();
		apField = new JTextField();
		apField.setEditable(false);
		apField.setSize(result.getMaxWidth() - chooseAPButtonWidth - 20, 20);
		result.insertComponent(apField);

		changeApButton = new JButton("...");
		changeApButton.setSize(chooseAPButtonWidth, 20);
		// The target field is passed in because the same handler serves the AP list block with
		// apChangeField.
		changeApButton.addActionListener(e -> onChangeApButtonClicked(apField));
        result.insertComponent(changeApButton);
		result.endLine(20);

		dirSetEditor = new DirSetEditor();
		// Initial direction value; onApRestrictedClicked resets the editor to this same 14 when
		// the restriction is turned off.
		dirSetEditor.setValue(14);
		dirSetEditor.addNotifierListener(() -> onDirSetEditorChanged(dirSetEditor));
		result.insertComponent(dirSetEditor);
		// The direction editor takes a 95-pixel line.
		result.endLine(95);

		result.complete();
		return result;
	}

	/**
	 * Syncs the restriction state from apRestrictedCheckBox into the controls and currentItem,
	 * then writes the editor's direction to monItemAPsDir. setItem calls it as well, so loading an
	 * item rewrites its stored direction from the editor. There is no null check, so an item must
	 * be loaded.
	 */
	private void onApRestrictedClicked() {
		if(apRestrictedCheckBox.isSelected()) {
			apField.setEnabled(true);
			changeApButton.setEnabled(true);
			currentItem.setApRestricted(true);
			dirSetEditor.setEnabled(true);
		} else {
			apField.setEnabled(false);
			changeApButton.setEnabled(false);
			currentItem.setApRestricted(false);
			dirSetEditor.setEnabled(false);
			dirSetEditor.setValue(14);
		}
        // Read after the possible reset, so clearing the box stores 14, not the previous
        // direction.
        currentItem.monItemAPsDir = dirSetEditor.getValue();
		notifyListeners();
	}
	
	/**
	 * Read-only line showing the item type's tooltip text; it heads each block set except NONE.
	 */
	private JPanel generateItemTypePanel() {
		PanelBlock result = new PanelBlock();
		
		itemTypeLabel = new JTextField();
		itemTypeLabel.setEditable(false);
		itemTypeLabel.setSize(result.getMaxWidth() - 20, 20);
		result.insertComponent(itemTypeLabel);
		// The extra 5 pixels below the type line separate it from the blocks that follow.
		result.endLine(20 + 5);
		
		result.complete();
		return result;
	}
	
	/**
	 * Text panel settings: status of the formatting edited in TextPanelEditDialog, font size and
	 * the HTML flag.
	 */
	private JPanel generateTextPanel() {
		PanelBlock result = new PanelBlock();
		
		textPanelLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.TextPanelFormating"));
		textPanelLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(textPanelLabel);
		result.endLine(20);
		
		result.insertTab();
		
		textPanelField = new JTextField();
		textPanelField.setEditable(false);
		textPanelField.setSize(result.getMaxWidth() - textPanelButtonWidth - 20, 20);
		
		result.insertComponent(textPanelField);
		
		
		textPanelButton = new JButton("...");
		textPanelButton.setSize(textPanelButtonWidth, 20);
		textPanelButton.addActionListener(e->onTextPanelButtonClicked());
		
		result.insertComponent(textPanelButton);
		result.endLine(20);
		
		JLabel fontSizeLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.FontSize"));
		fontSizeLabel.setSize(100, 20);
		result.insertComponent(fontSizeLabel);
		
		fontSizeSpinner = new JSpinner();
		// commitEdit pushes typed text into the model; if it cannot be parsed the editor text is
		// set back to the last valid value, and in both cases the model value is then stored in
		// currentItem.
		fontSizeSpinner.addChangeListener((ChangeEvent e) -> {
			try {
				fontSizeSpinner.commitEdit();
			} catch (Exception xE) {
				Common.logException(xE);
				((JSpinner.DefaultEditor)fontSizeSpinner.getEditor()).getTextField().setValue(fontSizeSpinner.getValue());
			}
			currentItem.setFontSize((int)(fontSizeSpinner.getValue()));
		});
		// The model is set after the listener: 16 by default, limited to 8..72, step 1.
		fontSizeSpinner.setModel(new SpinnerNumberModel(16, FONT_SIZE_MIN, FONT_SIZE_MAX, 1));
		fontSizeSpinner.setSize(fontSizeSpinnerWidth, 20);
		
		result.insertComponent(fontSizeSpinner);
		result.endLine(20);
		
		processHtmlCheckBox = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ProcessHtml"));
		processHtmlCheckBox.setSize(result.getMaxWidth() - 20, 20);
		// Disabling the size spinner here keeps it in step with the flag; setItem applies the same
		// rule when loading.
		processHtmlCheckBox.addChangeListener(e->{
			// если флаг html то игнорируем размер шрифта
			currentItem.setProcessHtml((processHtmlCheckBox.isSelected()));
			fontSizeSpinner.setEnabled(!processHtmlCheckBox.isSelected());
		});

		result.insertComponent(processHtmlCheckBox);
		result.endLine(20);
		
		result.complete();
		return result;
	}
	
	/**
	 * Standalone font size line for types without the text panel block; it writes the same font
	 * size property as the text panel spinner.
	 */
	private JPanel generateFontPanel(){
		PanelBlock result = new PanelBlock();
		
		JLabel fontSizeLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.FontSize"));
		fontSizeLabel.setSize(100, 20);
		result.insertComponent(fontSizeLabel);
		
		fontOnlySizeSpinner = new JSpinner();
		fontOnlySizeSpinner.addChangeListener((ChangeEvent e) -> {
			try {
				fontOnlySizeSpinner.commitEdit();
			} catch (Exception xE) {
				Common.logException(xE);
				((JSpinner.DefaultEditor)fontOnlySizeSpinner.getEditor()).getTextField().setValue(fontOnlySizeSpinner.getValue());
			}
			currentItem.setFontSize((int)(fontOnlySizeSpinner.getValue()));
		});
		fontOnlySizeSpinner.setModel(new SpinnerNumberModel(16, FONT_SIZE_MIN, FONT_SIZE_MAX, 1));
		fontOnlySizeSpinner.setSize(fontSizeSpinnerWidth, 20);
		
		result.insertComponent(fontOnlySizeSpinner);
		result.endLine(20);
		
		result.complete();
		return result;
	}

	/**
	 * Events list column settings: the read-only field shows the column titles and the button
	 * opens CustomTableColumnsEditor on customTableColumns.
	 */
	private JPanel generateColumnsPropPanel(){
		PanelBlock result = new PanelBlock();

		JLabel culumnsLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ColumnsProp"));
		culumnsLabel.setSize(110 - 30, 20);
		result.insertComponent(culumnsLabel);

		columnsLabel = new JTextField();
		columnsLabel.setEditable(false);
		// The field fills what remains of the line: 283 - 80 - 30 - 20 = 153 pixels.
		columnsLabel.setSize(result.getMaxWidth() - culumnsLabel.getWidth() - 30 - 20, 20);
		result.insertComponent(columnsLabel);

		JButton columnsButton = new JButton("...");
		columnsButton.setSize(30, 20);
		columnsButton.addActionListener(e -> {
			// setItem creates both the editor and the column set for events lists, and this block
			// is shown only in the EVENTS_LIST set.
			if (customTableColumnsEditor.edit(customTableColumns, EventItemVarDataSource.getVars())) {
				currentItem.setTPFormat(customTableColumns.getJson());
				// Reloading the item through setItem refreshes the titles field from the new JSON.
				setItem(currentItem);
			}
		});
		result.insertComponent(columnsButton);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Fixed video source radio and a channel selector; onRadioButtonChanged enables the selector
	 * only when this radio is chosen.
	 */
	private JPanel generateFixedVideoPanel() {
		PanelBlock result = new PanelBlock();
		
		result.insertTab();
		fixedVideoButton = new JRadioButton(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.FixedVideo"));
		fixedVideoButton.addActionListener(radioButtonChangedListener);
		fixedVideoButton.setSize(result.getMaxWidth() - 20, 20);
		
		radioButtonGroup.add(fixedVideoButton);
		
		result.insertComponent(fixedVideoButton);
		result.endLine(20);
		
		result.insertTab();
		result.insertTab();
		
		channelEditor = new VChannelSelector();
		// Offered server types: NOT_SELECTED first, then the live types reported by
		// CCTVServersManager.
		Vector<CCTVServer.CCTVServerType> enabledVsTypes = new Vector<>();
		enabledVsTypes.add(CCTVServer.CCTVServerType.NOT_SELECTED);
		enabledVsTypes.addAll(CCTVServersManager.get().getAllLiveTypes());
		channelEditor.setEnabledTypes(enabledVsTypes);

		channelEditor.setSize(result.getMaxWidth() - 15, 55);
		channelEditor.setShowLpr(false);
		// Created here but registered only by setItem when a video item is loaded, so the selector
		// writes nothing to an item before then.
		channelEditorChangeListener = () -> {
			currentItem.setVideoChannel(channelEditor.getSelectedChannel());
			notifyListeners();
		};
		result.insertComponent(channelEditor);
		result.endLine(55);
		
		result.complete();
		return result;
	}
	
	/**
	 * Passes null as the event to each registered listener.
	 */
	private void notifyListeners() {
		for(ActionListener l : eventsSourceChangedListener) l.actionPerformed(null);
	}

	/**
	 * Метод генерирует панель с фильтрами которые удаляют
	 * не нужные типы событий
	 *
	 * @return готовая панель
	 */
	private JPanel generateFiltersPanel() {

		PanelBlock result = new PanelBlock();

		filterLabel = new JLabel(Common.getStr("MonitoringViewParamPanel.KeepTitle"));
		filterLabel.setSize(result.getMaxWidth() - 20, 20);
		result.insertComponent(filterLabel);
		result.endLine(20);

		// Indents the summary field by 30 pixels under the title.
		result.insertSpace(30);

		eventTypeLabel = new JTextField(Common.getStr("MonitoringViewParamPanel.KeepAllTypes"));
		eventTypeLabel.setEditable(false);
		// Width 283 - 50 - 28 = 205 leaves room for the 30-pixel indent and the dialog button.
		eventTypeLabel.setSize(result.getMaxWidth() - 50 - filterDialogButtonWidth, 20);
		result.insertComponent(eventTypeLabel);

		filterDialogButton = new JButton("...");
		filterDialogButton.setSize(filterDialogButtonWidth, 20);
		filterDialogButton.addActionListener(xEvent -> onFilterDialogButtonClicked());
		result.insertComponent(filterDialogButton);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Access point list block used by the AP list and pass counter sets; it mirrors the access
	 * point part of generateAccessPointPanel without a radio button, with its own checkbox, field
	 * and direction editor.
	 */
	private JPanel generateAPListPanel()
	{
		PanelBlock result = new PanelBlock();

		JLabel accessiblePointsLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AccessiblePoints"));
		accessiblePointsLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(accessiblePointsLabel);
		result.endLine(20);

		result.insertTab();
		apRestrictedChangeBox = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ApRestricted"));
		apRestrictedChangeBox.setSize(result.getMaxWidth(), 20);
		apRestrictedChangeBox.addActionListener(e -> onApRestrictedChangeBoxClicked());
		result.insertComponent(apRestrictedChangeBox);
		result.endLine(20);

		result.insertTab();
		apChangeField = new JTextField();
		apChangeField.setEditable(false);
		apChangeField.setSize(result.getMaxWidth() - chooseAPButtonWidth - 20, 20);
		result.insertComponent(apChangeField);

		changeApChangeButton = new JButton("...");
		changeApChangeButton.setSize(chooseAPButtonWidth, 20);
		changeApChangeButton.addActionListener(e -> onChangeApButtonClicked(apChangeField));
		result.insertComponent(changeApChangeButton);
		result.endLine(20);

		dirSetEditorForApListPanel = new DirSetEditor();
		dirSetEditorForApListPanel.setValue(14);
		dirSetEditorForApListPanel.addNotifierListener(() -> onDirSetEditorChanged(dirSetEditorForApListPanel));
		result.insertComponent(dirSetEditorForApListPanel);
		result.endLine(95);

		result.complete();
		return result;
	}

	/**
	 * Same logic as onApRestrictedClicked for the list block's controls: clearing the box resets
	 * the editor to 14 and stores that value in monItemAPsDir.
	 */
	private void onApRestrictedChangeBoxClicked()
	{
		if(apRestrictedChangeBox.isSelected()) {
			apChangeField.setEnabled(true);
			changeApChangeButton.setEnabled(true);
			currentItem.setApRestricted(true);
			dirSetEditorForApListPanel.setEnabled(true);
		} else {
			apChangeField.setEnabled(false);
			changeApChangeButton.setEnabled(false);
			currentItem.setApRestricted(false);
			dirSetEditorForApListPanel.setEnabled(false);
			dirSetEditorForApListPanel.setValue(14);
		}
		currentItem.monItemAPsDir = dirSetEditorForApListPanel.getValue();
		notifyListeners();
	}

	/**
	 * Auto-hide block: a checkbox on one line, then the timer spinner with its unit label on the
	 * next.
	 */
	private JPanel generateAutoHidePanel() {
		PanelBlock result = new PanelBlock();

		autoHideCheckBox = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AutoHideTimer1"));
		// Stores the flag, then updateAutoHidePanelState reloads both controls from currentItem,
		// which also enables or disables the spinner.
		autoHideCheckBox.addActionListener(e -> {

			currentItem.setAutoHideEnabled(autoHideCheckBox.isSelected());
			updateAutoHidePanelState();
		});
		autoHideCheckBox.setSize(result.getMaxWidth(), 20);
		result.insertComponent(autoHideCheckBox);
		result.endLine(20 -5);

		// 22 pixels of space place the spinner under the checkbox caption.
		result.insertSpace(20 + 2);

		autoHideTimerSpinner = new JSpinner();
		autoHideTimerSpinner.addChangeListener((ChangeEvent e) -> {
			try {
				autoHideTimerSpinner.commitEdit();
			} catch (Exception xE) {
				Common.logException(xE);
				((JSpinner.DefaultEditor)autoHideTimerSpinner.getEditor()).getTextField().setValue(autoHideTimerSpinner.getValue());
			}
			currentItem.setAutoHideTimer((int)(autoHideTimerSpinner.getValue()));
			// Re-applies the enabled state from currentItem after each value change.
			autoHideTimerSpinner.setEnabled(currentItem.getAutoHideEnabled());
		});
		// Timer values start at 60 and cannot go below 1.
		autoHideTimerSpinner.setModel(new SpinnerNumberModel(60, 1, Integer.MAX_VALUE, 1));
		autoHideTimerSpinner.setSize(autoHideSpinnerWidth, 20);
		result.insertComponent(autoHideTimerSpinner);
		JLabel autoHideTimerLabel = new JLabel(" " + Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AutoHideTimer2"));
		autoHideTimerLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(autoHideTimerLabel);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Checkbox for the item's OPR panel flag; the second line is an explanatory label aligned
	 * under the checkbox caption.
	 */
	private JPanel generateOPRPanel() {
		PanelBlock result = new PanelBlock();

		oprCheckBox = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.OPR1"));
		oprCheckBox.addActionListener(e -> {
			currentItem.setOPRPanel(oprCheckBox.isSelected());
		});
		oprCheckBox.setSize(result.getMaxWidth(), 20);
		result.insertComponent(oprCheckBox);
		result.endLine(20 -5);
		result.insertSpace(20 + 2);

		JLabel oprLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.OPR2"));
		oprLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(oprLabel);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Checkbox for the red warning flag with an explanation line; this block is shown only in the
	 * TEXT_PANEL set.
	 */
	private JPanel generateRedColorTextPanel() {
		PanelBlock result = new PanelBlock();

		redWarningCheckBox = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.RedWarning1"));
		redWarningCheckBox.addActionListener(e -> {
			currentItem.setRedWarning(redWarningCheckBox.isSelected());
		});
		redWarningCheckBox.setSize(result.getMaxWidth(), 20);
		result.insertComponent(redWarningCheckBox);
		result.endLine(20 -5);
		result.insertSpace(20 + 2);

		JLabel redWarningLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.RedWarning2"));
		redWarningLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(redWarningLabel);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Checkbox for the associated employee flag with an explanation line; shown in the EMP_INFO
	 * and PHOTO sets.
	 */
	private JPanel generateAssociatedEmpPanel() {
		PanelBlock result = new PanelBlock();

		associatedEmpCheckBox = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AssociatedEmp1"));
		associatedEmpCheckBox.addActionListener(e -> {
			currentItem.setAssociatedEmp(associatedEmpCheckBox.isSelected());
		});
		associatedEmpCheckBox.setSize(result.getMaxWidth(), 20);
		result.insertComponent(associatedEmpCheckBox);
		result.endLine(20 -5);
		result.insertSpace(20 + 2);

		JLabel associatedEmpLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AssociatedEmp2"));
		associatedEmpLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(associatedEmpLabel);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Image block: a fixed image loaded from a file, or a personal image chosen by name; the two
	 * radios form their own ButtonGroup, separate from the event source group.
	 */
	private JPanel generateImagePanel() {
		PanelBlock result = new PanelBlock();
		
		JLabel imagePanelLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ImagePanelLabel"));
		imagePanelLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(imagePanelLabel);
		result.endLine(20);

		result.insertTab();

		imagePanelFixedRadio = new JRadioButton(Common.getStr("monitoringV3.editor.MonitorItemPropertiesPanel.ImagePanelFixedRadio"));
		imagePanelFixedRadio.setSize(result.getMaxWidth() - 20, 20);
		result.insertComponent(imagePanelFixedRadio);
		result.endLine(20);

		result.insertTab();
		result.insertTab();

		imagePanelField = new JTextField();
		imagePanelField.setEditable(false);
		imagePanelField.setSize(result.getMaxWidth() - imagePanelButtonWidth - 20, 20);
		result.insertComponent(imagePanelField);

		imagePanelButton = new JButton("...");
		imagePanelButton.setSize(imagePanelButtonWidth, 20);
		imagePanelButton.addActionListener(e -> onImagePanelButtonClicked());
		result.insertComponent(imagePanelButton);
		result.endLine(20);
		// Two removeTab calls return to the single indent for the second radio.
		result.removeTab();
		result.removeTab();

		imagePanelPersonalRadio = new JRadioButton(Common.getStr("monitoringV3.editor.MonitorItemPropertiesPanel.ImagePanelPersonalRadio"));
		imagePanelPersonalRadio.setSize(result.getMaxWidth() - 20, 20);
		result.insertComponent(imagePanelPersonalRadio);
		ButtonGroup xBG = new ButtonGroup();
		xBG.add(imagePanelFixedRadio);
		xBG.add(imagePanelPersonalRadio);
		// Both radios call onImageTypeChanged, which reads the fixed radio to pick FIXED or
		// PERSONALIMG.
		imagePanelFixedRadio.addActionListener(ae->onImageTypeChanged());
		imagePanelPersonalRadio.addActionListener(ae->onImageTypeChanged());
		result.endLine(20);

		result.insertTab();
		result.insertTab();

		imagePanelPersonalImgField = new TextFieldWithContextMenu();
		imagePanelPersonalImgField.setSize(result.getMaxWidth() - imagePanelButtonWidth - 20, 20);
		result.insertComponent(imagePanelPersonalImgField);
		// Each insert or removal writes the whole text to currentItem; setItem's setText passes
		// through here too, so loading an item writes its own name back.
		imagePanelPersonalImgField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				onPersonalImageNameChanged();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				onPersonalImageNameChanged();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		imagePanelPersonalImgButton = new HelpButton(Common.getStr("Badges.Editor.Item.m_xImgEmpDescButton.DialogText"));
		imagePanelPersonalImgButton.setSize(imagePanelButtonWidth, 20);
		result.insertComponent(imagePanelPersonalImgButton);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Display condition block: the field shows whether the item is always shown or shown on a
	 * condition, and the button opens DisplayCondEditor.
	 */
	private JPanel generateCondPanel() {
		PanelBlock result = new PanelBlock();

		JLabel condPanelLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.CondPanelLabel"));
		condPanelLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(condPanelLabel);
		result.endLine(20);

		result.insertTab();

		condPanelField = new JTextField();
		condPanelField.setEditable(false);
		condPanelField.setSize(result.getMaxWidth() - condPanelButtonWidth - 20, 20);
		result.insertComponent(condPanelField);

		condPanelButton = new JButton("...");
		condPanelButton.setSize(condPanelButtonWidth, 20);
		condPanelButton.addActionListener(e->onCondPanelButtonClicked());
		result.insertComponent(condPanelButton);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Delay spinner, 0 or more with step 1, written to currentItem on each change.
	 */
	private JPanel generateDelayPanel() {
		PanelBlock result = new PanelBlock();

		delayLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.DelayLabel"));
		delayLabel.setSize(200, 20);
		result.insertComponent(delayLabel);

		delaySpinner = new JSpinner();
		delaySpinner.addChangeListener((ChangeEvent e) -> {
			try {
				delaySpinner.commitEdit();
			} catch (Exception xE) {
				Common.logException(xE);
				((JSpinner.DefaultEditor)delaySpinner.getEditor()).getTextField().setValue(delaySpinner.getValue());
			}
			currentItem.setDelay((int)(delaySpinner.getValue()));
		});
		delaySpinner.setModel(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		delaySpinner.setSize(delaySpinnerWidth, 20);
		result.insertComponent(delaySpinner);

		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Header line shown above the employee and zone sections of the location table set.
	 */
	private JPanel generateOutputPanel() {
		PanelBlock result = new PanelBlock();

		JLabel xOutputLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.Output"));
		xOutputLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(xOutputLabel);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Checkbox for bit 5 (0b100000) of the item flags; setItem reads the same bit to tick it.
	 */
	private JPanel generateEmpRadioPanel(){
		PanelBlock result = new PanelBlock();
		empsCheckBox.setSize(result.getMaxWidth(), 20);
		result.insertComponent(empsCheckBox);

		empsCheckBox.addActionListener(e->{

			if(currentItem==null) return;

			// Clears bit 5 with the mask, then ORs in the new value: flags 0b101101 with the box
			// cleared become 0b001101.
			int value = empsCheckBox.isSelected()?0b100000:0;
			int currentFlags = currentItem.getFlags()&0b11011111;
			int newFlags = currentFlags|value;
			currentItem.setFlags(newFlags);

		});
		result.endLine(20);

		result.complete();
		return result;

	}

	/**
	 * Checkbox for bit 3 (0b1000) of the item flags, handled like the employee checkbox.
	 */
	private JPanel generateZoneRadioPanel(){
		PanelBlock result = new PanelBlock();
		zonesComboBox.setSize(result.getMaxWidth(), 20);
		result.insertComponent(zonesComboBox);

		zonesComboBox.addActionListener(e->{

			if(currentItem==null) return;

			// Example: flags 0b0101 with the box ticked become 0b1101.
			int value = zonesComboBox.isSelected()?0b1000:0;
			int currentFlags = currentItem.getFlags()&0b11110111;
			int newFlags = currentFlags|value;
			currentItem.setFlags(newFlags);

		});

		result.endLine(20);

		result.complete();
		return result;

	}

	/**
	 * Employee filter block; the chooser's set of ids goes straight into currentItem's employee
	 * set.
	 */
	private JPanel generateEmpsPanel() {
		PanelBlock result = new PanelBlock();

		empsPanelLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.EmpsPanelLabel"));
		empsPanelLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(empsPanelLabel);
		result.endLine(20);

		result.insertTab();

		empsChooser = new EmpsChoosePanel("...", chooseEmpsButtonWidth);

		empsChooser.setSize(result.getMaxWidth() - 20, 20);
		empsChooser.addNotifierListener(() -> {
			if(currentItem==null) return;
			currentItem.setMonItemEmps(empsChooser.getSet());
		});

		result.insertComponent(empsChooser);
		result.endLine(20);

		result.complete();
		return result;

	}

	/**
	 * Location table options: sort mode radios and column checkboxes, each mapped by the handlers
	 * below to one bit of the item flags.
	 */
	private JPanel generateEmpLocationPanel() {
		PanelBlock result = new PanelBlock();

		JLabel empLocationSortLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.EmpLocation.Sort"));
		empLocationSortLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(empLocationSortLabel);
		result.endLine(20 - 5);

		result.insertTab();

		ActionListener al = e -> onEmpLocationSortModeChanged();
		empLocationSortByName = new JRadioButton(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.EmpLocation.Sort.1"));
		empLocationSortByName.setSize(result.getMaxWidth() - 20, 20);
		empLocationSortByName.addActionListener(al);

		empLocationSortByZone = new JRadioButton(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.EmpLocation.Sort.2"));
		empLocationSortByZone.setSize(result.getMaxWidth() - 20, 20);
		empLocationSortByZone.addActionListener(al);
		// Own group, so the sort radios do not interact with the event source radios.
		ButtonGroup group = new ButtonGroup();
		group.add(empLocationSortByName);
		group.add(empLocationSortByZone);

		result.insertComponent(empLocationSortByName);
		result.endLine(20 - 5);
		result.insertComponent(empLocationSortByZone);
		result.endLine(20);

		// Drops back to the block's base indent for the columns header.
		result.removeTab();

		JLabel xColumnsLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.Columns"));
		xColumnsLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(xColumnsLabel);
		result.endLine(20);

		result.insertTab();

		empLocationShow = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ShowCurrentLocation"));
		empLocationShow.setSize(result.getMaxWidth(), 20);

		empLocationShow.addActionListener(e -> onEmpLocationShowChanged());

		result.insertComponent(empLocationShow);
		result.endLine(20);

		empLocationShowActTime = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.EmpLocation.ShowAct"));
		empLocationShowActTime.setSize(result.getMaxWidth(), 20);

		empLocationShowActTime.addActionListener(e -> onEmpLocationShowActTimeChanged());

		result.insertComponent(empLocationShowActTime);
		result.endLine(20);

		empLocationShowPos = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.EmpLocation.ShowPos"));
		empLocationShowPos.setSize(result.getMaxWidth(), 20);

		empLocationShowPos.addActionListener(e -> onEmpLocationShowPosChanged());

		result.insertComponent(empLocationShowPos);
		result.endLine(20);

		empLocationShowDepartment = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.EmpLocation.ShowDepartment"));
		empLocationShowDepartment.setSize(result.getMaxWidth(), 20);

		empLocationShowDepartment.addActionListener(e -> onEmpLocationShowDepartmentChanged());

		result.insertComponent(empLocationShowDepartment);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Bit 1 selects sort by zone and sort by name clears it; example: flags 0b0111 with sort by
	 * name become 0b0101.
	 */
	private void onEmpLocationSortModeChanged() {
		if (currentItem == null) return;
		int value = empLocationSortByName.isSelected() ? 0b00 : 0b10;
		int currentFlags = currentItem.getFlags()&0b11111101;
		int newFlags = currentFlags|value;
		currentItem.setFlags(newFlags);
	}

	/**
	 * Bit 2 (0b100) backs the show-location checkbox.
	 */
	private void onEmpLocationShowChanged() {
		if (currentItem == null) return;
		int value = empLocationShow.isSelected() ? 0b0100 : 0b0000;
		int currentFlags = currentItem.getFlags()&0b11111011;
		int newFlags = currentFlags|value;
		currentItem.setFlags(newFlags);
	}

	/**
	 * Bit 0 (0b1) backs the empLocationShowActTime checkbox.
	 */
	private void onEmpLocationShowActTimeChanged() {
		if (currentItem == null) return;
		int value = empLocationShowActTime.isSelected() ? 0b0001 : 0b0000;
		int currentFlags = currentItem.getFlags()&0b11111110;
		int newFlags = currentFlags|value;
		currentItem.setFlags(newFlags);
	}

	/**
	 * Bit 4 (0b10000) backs the position column checkbox.
	 */
	private void onEmpLocationShowPosChanged() {
		if (currentItem == null) return;
		int value = empLocationShowPos.isSelected() ? 0b010000 : 0b000000;
		int currentFlags = currentItem.getFlags() & 0b11101111;
		int newFlags = currentFlags | value;
		currentItem.setFlags(newFlags);
	}

	/**
	 * Bit 6 (0b1000000) backs the department column checkbox; with bits 0 to 5 this covers the
	 * seven low bits that setItem decodes.
	 */
	private void onEmpLocationShowDepartmentChanged() {
		if (currentItem == null) return;
		int value = empLocationShowDepartment.isSelected() ? 0b1000000 : 0b0000000;
		int currentFlags = currentItem.getFlags() & 0b10111111;
		int newFlags = currentFlags | value;
		currentItem.setFlags(newFlags);
	}

	/**
	 * Fixed 530-pixel block holding the alarm matrix editor; setMoreParameters hands it the item
	 * each time this set is shown.
	 */
	private JPanel generateAlarmMatrixEditPanel() {
		PanelBlock result = new PanelBlock();
		
		alarmMatrixEditor = new AlarmMatrixEditPanel(result.getMaxWidth());
		alarmMatrixEditor .setSize(result.getMaxWidth(), 530);
		result.insertComponent(alarmMatrixEditor);
		result.endLine(530);
		
		result.complete();
		return result;
	}

	/**
	 * Single labelled text field bound to the item's TPFormat, shown in the BUTTON, FG_PHOTO and
	 * PASS_COUNTER sets.
	 */
	private JPanel generateFieldEditPanel()
	{
		PanelBlock result = new PanelBlock();

		JLabel fieldLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.Field"));
		fieldLabel.setSize(110 - 30, 20);
		result.insertComponent(fieldLabel);

		field = new TextFieldWithContextMenu();
		// Writes on each insert and removal, so the item follows every keystroke; it also fires
		// while setItem fills the field.
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				currentItem.setTPFormat(field.getText());
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				currentItem.setTPFormat(field.getText());
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		// Width 283 - 80 - 20 = 183 pixels.
		field.setSize(result.getMaxWidth() - fieldLabel.getWidth()  - 20, 20);
		result.insertComponent(field);
		result.endLine(20);

		result.complete();
		return result;

	}

	/**
	 * Button action block: an action combo, then one shared slot that shows either the command
	 * line (label, field, variables button) or the condition combo, depending on the chosen
	 * action.
	 */
	private JPanel generateButtonEditPanel() {
		PanelBlock result = new PanelBlock();

		JLabel buttonLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.Button.Action"));
		buttonLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(buttonLabel);
		result.endLine(20);

		buttonActionCombo = new FilterableComboBox();

		for (MonItem.ButtonAction x : MonItem.ButtonAction.getAllSupported()) {
			buttonActionCombo.addItem(x);
		}
		// Stores the action and switches the slot: EXEC_CMD shows the command controls,
		// TRIGGER_EVENT the condition combo, other actions neither.
		buttonActionCombo.addActionListener(e -> {
			Object temp = buttonActionCombo.getSelectedItem();
			if (temp != null) {
				MonItem.ButtonAction buttonActionSelected = (MonItem.ButtonAction) temp;
				currentItem.setButtonAction(buttonActionSelected);

				if (MonItem.ButtonAction.EXEC_CMD.equals(buttonActionSelected)) {
					buttonCmdLabel.setVisible(true);
					buttonCmdField.setVisible(true);
					buttonCmdVarsButton.setVisible(true);
					buttonCondCombo.setVisible(false);
				} else if (MonItem.ButtonAction.TRIGGER_EVENT.equals(buttonActionSelected)) {
					buttonCmdLabel.setVisible(false);
					buttonCmdField.setVisible(false);
					buttonCmdVarsButton.setVisible(false);
					buttonCondCombo.setVisible(true);
				} else {
					buttonCmdLabel.setVisible(false);
					buttonCmdField.setVisible(false);
					buttonCmdVarsButton.setVisible(false);
					buttonCondCombo.setVisible(false);
				}
			} else {
				// An empty selection is turned back into NONE, so this listener never stores a
				// null action.
				buttonActionCombo.setSelectedItem(MonItem.ButtonAction.NONE);
				currentItem.setButtonAction(MonItem.ButtonAction.NONE);

				buttonCmdLabel.setVisible(false);
				buttonCmdField.setVisible(false);
				buttonCmdVarsButton.setVisible(false);
				buttonCondCombo.setVisible(false);
			}
		});

		buttonActionCombo.setSize(result.getMaxWidth() - 20, 20);

		result.insertComponent(buttonActionCombo);
		result.endLine(20);

		buttonCmdLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.Button.Cmd"));
		buttonCmdLabel.setSize(110, 20);
            
		// Starts with an empty array; the model holding the conditions is set further down.
		buttonCondCombo = new ComboBoxWithEmptyValue<>(new ButtonCond[0]);

		buttonCondCombo.setSize(result.getMaxWidth() - 20, 20);

		Component[] cc = new Component[2];
		cc[0] = buttonCmdLabel;
		cc[1] = buttonCondCombo;
		// Label and condition combo share one slot; for a given action at most one of them is
		// visible.
		result.insertComponents(cc);

		buttonCmdField = new TextFieldWithContextMenu();
		buttonCmdField.setVisible(false);
		// Starts after the 110-pixel label: 283 - 110 - 30 - 20 = 123 pixels wide.
		buttonCmdField.setSize(result.getMaxWidth() - buttonCmdLabel.getWidth() - 30 - 20, 20);
		buttonCmdField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				currentItem.setButtonCmd(buttonCmdField.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				currentItem.setButtonCmd(buttonCmdField.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {

			}
		});
		result.insertComponent(buttonCmdField);

		buttonCmdVarsButton = new JButton("...");
		buttonCmdVarsButton.setVisible(false);
		buttonCmdVarsButton.setSize(30, 20);
		// Inserts the chosen variable wrapped in percent signs at the caret; a cancelled dialog
		// returns null and changes nothing.
		buttonCmdVarsButton.addActionListener(e -> {
			String var = CondVarDialog.execute((JDialog)SwingUtilities.getWindowAncestor(MonitorItemPropertiesPanel.this),
					EventItemVarDataSource.getVars());
			if (var == null) return;
			int offset = buttonCmdField.getCaretPosition();
			String cmdStr = buttonCmdField.getText();
			StringBuilder sb = new StringBuilder();
			// Example: text "run x" with caret 4 and variable ID gives "run %ID%x"; setText then
			// stores it through the document listener.
			sb.append(cmdStr.substring(0, offset)).append("%").append(var).append("%").append(cmdStr.substring(offset));
			buttonCmdField.setText(sb.toString());
		});

		result.insertComponent(buttonCmdVarsButton);

		// The condition list is read once, when the panel is built, after refreshing the holder
		// from the database; conditions added later appear only in a newly built panel.
		List<ButtonCond> buttonConds = new LinkedList<>();
		Database.getCondHolder().updateFromDb();
		Cond cond;
		for (int i = 0; i < Database.getCondHolder().getCount(); i++) {
			cond = Database.getCondHolder().getItem(i);
			// Null entries and conditions of other types are skipped.
			if (cond != null && CondType.ON_MONBUTTON.equals(cond.typedCond.getType())) {
				buttonConds.add(new ButtonCond(cond.id, cond.name));
			}
		}

		buttonCondCombo.setModel(new ComboBoxWithEmptyValue.ComboModelWithEmptyValue<>(buttonConds.toArray(new ButtonCond[0])));
		buttonCondCombo.setSelectedItem(null); // сбрасываем выбор после установки модели
		buttonCondCombo.setVisible(false);

		// Stores the chosen condition's id, or 0 when the empty entry is chosen.
		buttonCondCombo.addActionListener(e -> {
			ButtonCond buttonCond = buttonCondCombo.getSelectedItem();
			if (buttonCond != null) {
				currentItem.setCondIdTemp(buttonCond.condId);
			} else {
				currentItem.setCondIdTemp(0);
			}
		});

		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Block whose read-only field lists names from the personal data holder for the ids in the
	 * item's employee set, with a button that opens PersonalChooserDialogWithCheckboxes.
	 */
	private JPanel generateDepsPanel() {
		JLabel label = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.DepsPanel.Label"));
		depsPanelLabel = new JTextField();
		depsPanelLabel.setEditable(false);
		JButton button = new JButton("...");
		button.addActionListener(e -> {
			// A null set is replaced with an empty one, so the dialog always gets a set to start
			// from.
			Set<Integer> deps = currentItem.getMonItemEmps();
			if (deps == null) deps = new HashSet<>();
			PersonalChooserDialogWithCheckboxes dialog = new PersonalChooserDialogWithCheckboxes(
					(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, MonitorItemPropertiesPanel.this), true);
			dialog.setSet(deps);
			// Only a confirmed dialog replaces the set and refreshes the field.
			if (dialog.execute()) {
				currentItem.setMonItemEmps(dialog.getResult());
				updateDepsPanelState();
			}
		});

		PanelBlock result = new PanelBlock();
		label.setSize(result.getMaxWidth(), 20);
		result.insertComponent(label);
		result.endLine(20);

		result.insertTab();
		depsPanelLabel.setSize(result.getMaxWidth() - 20 - 30, 20);
		result.insertComponent(depsPanelLabel);
		button.setSize(30, 20);
		result.insertComponent(button);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Magnetic board size block: columns and rows spinners whose values are stored as decimal
	 * strings in param1 and param2.
	 */
	private JPanel generateMagneticBoardPanel() {
		JLabel columnsLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.MagneticBoard.ColumnsLabel"));
		JLabel rowsLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.MagneticBoard.RowsLabel"));
		// Double models from 1 upwards; the listener converts to int before storing.
		columnsSpinner = new JSpinner(new SpinnerNumberModel(1d, 1d, Integer.MAX_VALUE, 1d));
		rowsSpinner = new JSpinner(new SpinnerNumberModel(1d, 1d, Integer.MAX_VALUE, 1d));

		// One listener for both spinners, telling them apart by the event source; a parse failure
		// in commitEdit is logged and nothing is stored.
		ChangeListener listener = e -> {
			try {
				JSpinner spinner = (JSpinner)e.getSource();
				spinner.commitEdit();
				// Example: 3.0 becomes 3 and is stored as "3".
				int value = ((Double)spinner.getValue()).intValue();
				if (columnsSpinner == spinner) {
					currentItem.setParam1(Integer.toString(value));
				} else if (rowsSpinner == spinner) {
					currentItem.setParam2(Integer.toString(value));
				} else {
					throw new IllegalStateException();
				}
			} catch (ParseException xE) {
				Common.logException(xE);
			}
			// Reloads both spinners from param1 and param2, which also restores the stored value
			// after a failed edit.
			updateMagneticBoardPanelState();
		};

		columnsSpinner.addChangeListener(listener);
		rowsSpinner.addChangeListener(listener);

		PanelBlock result = new PanelBlock();
		columnsLabel.setSize(140, 20);
		result.insertComponent(columnsLabel);
		result.insertSpace(5);
		columnsSpinner.setSize(40, 20);
		result.insertComponent(columnsSpinner);
		result.endLine(20);

		rowsLabel.setSize(140, 20);
		result.insertComponent(rowsLabel);
		result.insertSpace(5);
		rowsSpinner.setSize(40, 20);
		result.insertComponent(rowsSpinner);
		result.endLine(20);

		result.complete();
		return result;
	}

	/**
	 * Zone filter block; the chooser lists zones from ZonesProvider and its entity listener stores
	 * the chosen zones' ids in the item.
	 */
	private JPanel generateZonesPanel() {
		PanelBlock result = new PanelBlock();

		zonesPanelLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ZonesPanelLabel"));
		zonesPanelLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(zonesPanelLabel);
		result.endLine(20);

		result.insertTab();

		zonesChooser = new ObjectsChoosePanel<>(() -> ZonesProvider.getInstance().getAll());

		zonesChooser.setSize(result.getMaxWidth() - 20, 20);
		zonesChooser.addEntityListener(e -> currentItem.setMonItemZones(e.stream()
				.map(z -> z.id)
				.collect(Collectors.toSet())));
		result.insertComponent(zonesChooser);
		result.endLine(20);

		result.complete();
		return result;
	}

    /**
     * Fixed 530-pixel block with the storage equipment editor, shown only when the module check in
     * setMoreParameters passes.
     */
    private JPanel generateEcosEquipmentPanel() {
		PanelBlock result = new PanelBlock();

		ecosEquipmentEditor = new StorageDeviceObjectsEditPanel(result.getMaxWidth());
		ecosEquipmentEditor.setSize(result.getMaxWidth(), 530);
		result.insertComponent(ecosEquipmentEditor);
		result.endLine(530);

		result.complete();
		return result;
	}

	/**
	 * Period block: a period kind combo, then two overlapping sub-panels, day offsets for a
	 * floating period and two date pickers for a fixed one; the combo decides which one is
	 * visible.
	 */
	private JPanel generatePeriodPanel()
	{
		PanelBlock result = new PanelBlock();
		JLabel periodPanelLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PeriodPanel.SelectPeriod"));
		periodPanelLabel.setSize(result.getMaxWidth() / 2, 20);
		result.insertComponent(periodPanelLabel);

		periodPanelComboBox = new FilterableComboBox(MonItem.Period.values());
		periodPanelComboBox.setSize(result.getMaxWidth() / 2 - 20, 20);
		result.insertComponent(periodPanelComboBox);
		result.endLine(20);

		// Sub-panels use their own absolute layout with two 20-pixel rows placed 25 pixels apart.
		JPanel floatingPeriodPanel = new JPanel(null);
		floatingPeriodPanel.setSize(result.getMaxWidth(), 50);
			JLabel fromDays0Label = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PeriodPanel.From"));
			fromDays0Label.setBounds(0, 0, 30, 20);
			floatingPeriodPanel.add(fromDays0Label);
			fromDaysSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
			fromDaysSpinner.setBounds(30, 0, result.getMaxWidth() / 2 - 30, 20);
			floatingPeriodPanel.add(fromDaysSpinner);
			JLabel fromDays1Label = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PeriodPanel.DaysUntilToday"));
			fromDays1Label.setBounds(result.getMaxWidth() / 2, 0, result.getMaxWidth() / 2 - 30, 20);
			floatingPeriodPanel.add(fromDays1Label);
			HelpButton hint = new HelpButton(Common.getStr("PeriodType.LAST_DAYS.Tip"));
			hint.setBounds(result.getMaxWidth() - 30, 0, 20, 20);
			floatingPeriodPanel.add(hint);
			JLabel toDays0Label = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PeriodPanel.Until"));
			toDays0Label.setBounds(0, 25, 30, 20);
			floatingPeriodPanel.add(toDays0Label);
			untilDaysSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
			untilDaysSpinner.setBounds(30, 25, result.getMaxWidth() / 2 - 30, 20);
			floatingPeriodPanel.add(untilDaysSpinner);
			JLabel toDays1Label = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PeriodPanel.DaysUntilToday"));
			toDays1Label.setBounds(result.getMaxWidth() / 2, 25, result.getMaxWidth() / 2 - 30, 20);
			floatingPeriodPanel.add(toDays1Label);
		result.insertComponent(floatingPeriodPanel);
		// A height of -5 cancels the dy gap, so the fixed period panel is placed at the same y and
		// overlaps this one.
		result.endLine(-5);

		JPanel fixedPeriodPanel = new JPanel(null);
		fixedPeriodPanel.setSize(result.getMaxWidth(), 50);
			JLabel fromDateLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PeriodPanel.From"));
			fromDateLabel.setBounds(0, 0, 30, 20);
			fixedPeriodPanel.add(fromDateLabel);
			startDateChooser = new JDateChooser();
			startDateChooser.setBounds(30, 0, result.getMaxWidth() / 2 - 30, 20);
			// Keeps start not after end: picking a start later than the end moves the end picker
			// to the start date.
			startDateChooser.addPropertyChangeListener(evt -> {
				if (evt.getPropertyName().equals("date")) {
					currentItem.startDay = startDateChooser.getDate();
					if (currentItem.startDay != null && currentItem.endDay != null
							&& currentItem.startDay.after(currentItem.endDay)) {
						endDateChooser.setDate(currentItem.startDay);
					}
				}
			});
			fixedPeriodPanel.add(startDateChooser);
			JLabel toDateLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PeriodPanel.Until"));
			toDateLabel.setBounds(0, 25, 30, 20);
			fixedPeriodPanel.add(toDateLabel);
			endDateChooser = new JDateChooser();
			endDateChooser.setBounds(30, 25, result.getMaxWidth() / 2 - 30, 20);
			// Mirror rule: an end before the start pulls the start picker back to the end date.
			endDateChooser.addPropertyChangeListener(evt -> {
				if (evt.getPropertyName().equals("date")) {
					currentItem.endDay = endDateChooser.getDate();
					if (currentItem.endDay != null && currentItem.startDay != null
							&& currentItem.endDay.before(currentItem.startDay)) {
						startDateChooser.setDate(currentItem.endDay);
					}
				}
			});
			fixedPeriodPanel.add(endDateChooser);
		result.insertComponent(fixedPeriodPanel);
		result.endLine(45);

		// Shows the sub-panel for the chosen period kind, hiding both for other values, and stores
		// the choice on the item.
		periodPanelComboBox.addItemListener(e -> {
			floatingPeriodPanel.setVisible(MonItem.Period.FLOATING_PERIOD.equals(periodPanelComboBox.getSelectedItem()));
			fixedPeriodPanel.setVisible(MonItem.Period.FIXED_PERIOD.equals(periodPanelComboBox.getSelectedItem()));
			currentItem.selectedPeriod = (MonItem.Period) periodPanelComboBox.getSelectedItem();
		});
		// Initial visibility, set before any item is loaded.
		floatingPeriodPanel.setVisible(MonItem.Period.FLOATING_PERIOD.equals(periodPanelComboBox.getSelectedItem()));
		fixedPeriodPanel.setVisible(MonItem.Period.FIXED_PERIOD.equals(periodPanelComboBox.getSelectedItem()));
		// These two listeners keep from no greater than until: raising from to 5 with until 3
		// lifts until to 5, and lowering until to 2 with from 4 pulls from down to 2.
		fromDaysSpinner.addChangeListener(e -> untilDaysSpinner.setValue(Math.max((Integer) fromDaysSpinner.getValue(), (Integer) untilDaysSpinner.getValue())));
		untilDaysSpinner.addChangeListener(e -> fromDaysSpinner.setValue(Math.min((Integer)fromDaysSpinner.getValue(), (Integer)untilDaysSpinner.getValue())));
		// Registered after the clamp listeners; when one spinner moves the other, the clamped
		// value also reaches the item through these.
		fromDaysSpinner.addChangeListener(e -> currentItem.fromDays = (Integer) fromDaysSpinner.getValue());
		untilDaysSpinner.addChangeListener(e -> currentItem.untilDays = (Integer) untilDaysSpinner.getValue());

		result.complete();
		return result;
	}

	/**
	 * Catalog block for map items: a checkbox limiting the map to selected catalogs, a read-only
	 * list of their names and a chooser button.
	 */
	private JPanel generatePlanCatalogPanel()
	{
		JLabel periodPanelLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PlanCatalogPanel.Label"));
		onlySelectedPlansCheck = new JCheckBox(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PlanCatalogPanel.Selected"));

		PanelBlock result = new PanelBlock();

		periodPanelLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(periodPanelLabel);
		result.endLine(20);

		result.insertTab();

		onlySelectedPlansCheck.setSize(150, 20);
		result.insertComponent(onlySelectedPlansCheck);

		result.endLine(20);

		planCatalogName = new JTextField();
		planCatalogName.setEditable(false);
		// Width 273 - 50 = 223 pixels at one tab.
		planCatalogName.setSize(result.getMaxWidth() - 50, 20);
		result.insertComponent(planCatalogName);
		selectPlanCatalogButton = new JButton("...");
		selectPlanCatalogButton.setSize(30, 20);
		result.insertComponent(selectPlanCatalogButton);
		selectPlanCatalogButton.addActionListener(a->onSelectPlanCatalogButtonClick());
		// Toggling the checkbox discards the current catalog selection through
		// onOnlySelectedPlansButtonClick.
		onlySelectedPlansCheck.addActionListener(a -> onOnlySelectedPlansButtonClick());
		result.endLine(20);

		result.removeTab();

		result.complete();
		return result;
	}

	/**
	 * Pass counter filters: pass authentication kinds and pass directions, each chosen from its
	 * enum's values and copied into the item's collections.
	 */
	private JPanel generatePassTypePanel()
	{
		PanelBlock result = new PanelBlock();

		JLabel authLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PassTypes.TypesOfPass"));
		authLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(authLabel);
		result.endLine(20);

		result.insertTab();

		passAuth.setEnabled(false);
		passAuth.setSize(result.getMaxWidth() - chooseAPButtonWidth - 20, 20);
		// Clears and refills the item's collection so that it matches the chooser exactly.
		passAuth.addEntityListener(e -> {
			currentItem.passesAuth.clear();
			currentItem.passesAuth.addAll(e);
		});

		result.insertComponent(passAuth);
		result.endLine(20);

		result.removeTab();

		JLabel passLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PassTypes.Dir"));
		passLabel.setSize(result.getMaxWidth(), 20);
		result.insertComponent(passLabel);
		result.endLine(20);

		result.insertTab();

		passDirection.setEnabled(false);
		passDirection.setSize(result.getMaxWidth() - chooseAPButtonWidth - 20, 20);
		passDirection.addEntityListener(e -> {
			currentItem.passesDirection.clear();
			currentItem.passesDirection.addAll(e);
		});

		result.insertComponent(passDirection);
		result.endLine(20);

		result.complete();
		return result;
	}
	// </editor-fold>

	public void setItem(MonItem item) {

		 // Loads item into the controls and picks the block set for its type. For null, CLOCK,
		 // ALARM_MATRIX and ECOS_EQUIPMENT it returns early and skips the shared refresh at the
		 // end; other types fall through to it. Several branches call handlers that write back
		 // into the item while loading, such as the restriction and radio handlers.
		 currentItem = item;
		 // Both labels are reset to their plain text first because the location table branch
		 // indents them with spaces; without this the indent would carry over to later item types.
		 empsPanelLabel.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.EmpsPanelLabel"));
		 zonesPanelLabel.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ZonesPanelLabel"));
		 // A null item hides everything; currentItem is then null, so handlers without a null
		 // check must not run until another item is set.
		 if(item==null) {
			 itemTypeLabel.setText("");
			 setMoreParameters(MoreParameters.NONE);
			 return;
		 }

		 // Clocks get no blocks at all, not even the type header.
		 if(currentItem.getItemType() == MonItem.ItemType.CLOCK) {
			 setMoreParameters(MoreParameters.NONE);
			 return;
		 }

		  else if(currentItem.getItemType() == MonItem.ItemType.EMPLOCATION_TABLE) {
			 // Three leading spaces indent these labels under the employee and zone checkboxes of
			 // the location table layout.
			 empsPanelLabel.setText("   "+Common.getStr("MonitoringV3.ViewEditor.ItemProperties.EmpsPanelLabel"));
			 zonesPanelLabel.setText("   "+Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ZonesPanelLabel"));
			 fontOnlySizeSpinner.setValue(currentItem.getFontSize());
			 setMoreParameters(MoreParameters.EMPLOCATION_TABLE);

			 // Flag bits decoded below: 0 act time, 1 sort by zone, 2 location, 3 zones, 4
			 // position, 5 employees, 6 department. Example: 0b0100101 ticks employees, location
			 // and act time and selects sort by name.
			 int flags = currentItem.getFlags();
			 boolean isShowForEmps = (flags&0b100000)!=0;
			 boolean isShowForZones = (flags&0b1000)!=0;
			 empsCheckBox.setSelected(isShowForEmps);
			 empsChooser.setSet(currentItem.getMonItemEmps());
			 zonesComboBox.setSelected(isShowForZones);
			 zonesChooser.setData(ZonesProvider.getInstance().get(currentItem.getMonItemZones()));

			 // Настройки таблицы закодированы в битах Flags.
			 boolean showActTime = (flags&0b1)!=0;
			 boolean isSortByName = (flags&0b10)==0;
			 boolean isShowLocation = (flags&0b100)!=0;
			 boolean showPos = (flags&0b10000)!=0;
			 boolean showDepartment = (flags & 0b1000000)!=0;

			 empLocationShow.setSelected(isShowLocation);
			 empLocationShowActTime.setSelected(showActTime);
			 empLocationShowPos.setSelected(showPos);
			 empLocationShowDepartment.setSelected(showDepartment);

			 if (isSortByName) {
				 empLocationSortByName.setSelected(true);
			 } else {
				 empLocationSortByZone.setSelected(true);
			 }

		 } else if (currentItem.getItemType() == MonItem.ItemType.ACCESS_POINT_LIST) {
			 // Rebuilds the mask from the item's access points to render their names.
			 currentAP = new ApMask();
			 for(int i=0; i<currentItem.monItemAPs.size(); i++) {
				 currentAP.set(currentItem.monItemAPs.get(i));
			 }

			 // With no access points the field shows the none text in the error colour and the
			 // direction editor is set to 0.
			 if(!currentItem.monItemAPs.isEmpty()) {
				 apChangeField.setText(Common.getApList(currentAP));
				 apChangeField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
				 dirSetEditorForApListPanel.setValue(currentItem.monItemAPsDir);
			 } else {
				 apChangeField.setText(Common.getStr("Common.NoneAp"));
				 apChangeField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
				 dirSetEditorForApListPanel.setValue(0);
			 }

			 setMoreParameters(MoreParameters.AP_LIST);
			 apRestrictedChangeBox.setSelected(currentItem.getApRestricted());
			 // Run after setting the checkbox so the enabled state matches it; it also writes the
			 // editor's direction back into monItemAPsDir, 14 when unrestricted.
			 onApRestrictedChangeBoxClicked();
			 accessPointsButton.setSelected(true);
			 // Selecting the AP radio lets onRadioButtonChanged record ACCESS_POINT as the event
			 // source, even though that radio's block is not part of the AP_LIST set.
			 onRadioButtonChanged();
		 } else if(currentItem.getItemType() == MonItem.ItemType.ALARM_MATRIX) {
			 // The matrix editor receives the item inside setMoreParameters; the return skips the
			 // shared refresh below.
			 itemTypeLabel.setText(item.getItemType().getToolTip());
			 setMoreParameters(MoreParameters.ALARM_MATRIX);
			 return;
		 }
		 else if(currentItem.getItemType() == MonItem.ItemType.ECOS_EQUIPMENT) {
			 // Without the module no block set is chosen and the label is not changed; either way
			 // the method returns before the shared refresh.
			 if(ModuleManager.get().isEcosEnabled()) {
				 itemTypeLabel.setText(item.getItemType().getToolTip());
				 setMoreParameters(MoreParameters.ECOS_EQUIPMENT);
			 }
			 return;
		 } else if (MonItem.ItemType.COUNT_EMPS_ZONE.equals(currentItem.getItemType())) {
			// Count set: font, employee and zone blocks.
			setMoreParameters(MoreParameters.COUNT_EMPS);
			 fontOnlySizeSpinner.setValue(currentItem.getFontSize());

			 empsChooser.setSet(currentItem.getMonItemEmps());
			 // interpretNotSelectedAsAllSelected is switched on here; this is the only call of it
			 // in this class.
			 empsChooser.interpretNotSelectedAsAllSelected(true);
			 zonesPanelLabel.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ZonesPanelLabel"));
			 zonesChooser.setData(ZonesProvider.getInstance().get(currentItem.getMonItemZones()));
		 } else if (MonItem.ItemType.LOCATION_EMPS_ZONE.equals(currentItem.getItemType())) {
			 setMoreParameters(MoreParameters.LOCATION_EMPS);
			 // The image status reflects whether binary image data is stored, as in the image
			 // branch.
			 if(currentItem.getBinData()!=null) {
				 imagePanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ImagePanelLabel.Setup"));
				 imagePanelField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
			 } else {
				 imagePanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ImagePanelLabel.NotSetup"));
				 imagePanelField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
			 }
			 empsChooser.setSet(currentItem.getMonItemEmps());
			 zonesPanelLabel.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ZonesPanelLabel"));
			 zonesChooser.setData(ZonesProvider.getInstance().get(currentItem.getMonItemZones()));
		} else if (MonItem.ItemType.PASS_COUNTER.equals(currentItem.getItemType())) {
			// The pass counter reuses the AP list block, the field, the font line, the pass
			// filters and the period controls.
			apRestrictedChangeBox.setSelected(currentItem.getApRestricted());
			field.setText(currentItem.getTPFormat());
			fontOnlySizeSpinner.setValue(currentItem.getFontSize());
			currentAP = new ApMask();
			currentItem.monItemAPs.forEach(ap->currentAP.set(ap));

			if(!currentItem.monItemAPs.isEmpty()) {
				apChangeField.setText(Common.getApList(currentAP));
				apChangeField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
				dirSetEditorForApListPanel.setValue(currentItem.monItemAPsDir);
			} else {
				apChangeField.setText(Common.getStr("Common.NoneAp"));
				apChangeField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
				dirSetEditorForApListPanel.setValue(0);
			}

			// Applies the restriction state to the list block controls and writes the direction
			// back, as in the AP_LIST branch.
			onApRestrictedChangeBoxClicked();
        	accessPointsButton.setSelected(true);

        	periodPanelComboBox.setSelectedItem(currentItem.selectedPeriod);
        	// Until is set before from; each setValue runs the clamp listeners, which keep from no
        	// greater than until and write the clamped values into currentItem before the next
        	// line reads them.
        	untilDaysSpinner.setValue(currentItem.untilDays);
        	fromDaysSpinner.setValue(currentItem.fromDays);
        	startDateChooser.setDate(currentItem.startDay);
        	endDateChooser.setDate(currentItem.endDay);

        	passDirection.setData(currentItem.passesDirection);
        	passAuth.setData(currentItem.passesAuth);
			// Blocks are switched only after the controls for this type are filled.
			setMoreParameters(MoreParameters.PASS_COUNTER);
		} else {
			// Remaining types share the event source radios; getFromEvents says whether the radio
			// should follow the item's EvSourceType.
			boolean getFromEvents = false;

			// Reset to the generic caption; only the text panel branch replaces it.
			noneButton.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.None"));

			if(currentItem.getItemType() == MonItem.ItemType.VIDEO) {

				// For video the radio follows VideoSource: FIXED selects the fixed video radio,
				// EVENTS defers to EvSourceType below, anything else selects none.
				if(currentItem.getVideoSource() == MonItem.VideoSource.FIXED) {
					fixedVideoButton.setSelected(true);
					onRadioButtonChanged();
				} else if(currentItem.getVideoSource() == MonItem.VideoSource.EVENTS) {
					getFromEvents = true;
				} else {
					noneButton.setSelected(true);
					onRadioButtonChanged();
				}

				setMoreParameters(MoreParameters.VIDEO);
				// Asks the channel manager of each server of the three types checked here to
				// refresh its channel list; servers of other types are skipped.
				for(CCTVServer server: CCTVServersManager.get().getServers()) {
					if(server.getServerType() == CCTVServer.CCTVServerType.TRASSIR) {
						TrassirChannelsManager.get(server).requestUpdate();
					} else if(server.getServerType() == CCTVServer.CCTVServerType.DOMINATION) {
						DominationChannelsManager.get(server).requestUpdate();
					} else if(server.getServerType() == CCTVServer.CCTVServerType.INTELLECT) {
						IntellectChannelsManager.get(server).requestUpdate();
					}
				}
				// The listener is detached while the stored channel is shown, so loading neither
				// writes the channel back nor notifies listeners, and attached again afterwards.
				channelEditor.removeNotifierListener(channelEditorChangeListener);
				channelEditor.setSelectedChannel(currentItem.getVideoChannel());
				channelEditor.addNotifierListener(channelEditorChangeListener);
			} else if(currentItem.getItemType() == MonItem.ItemType.TEXT_PANEL) {
				setMoreParameters(MoreParameters.TEXT_PANEL);
				// The status shows whether a format has been set; an empty TPFormat is drawn in
				// the error colour.
				if(!currentItem.getTPFormat().isEmpty()) {
					textPanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.TextPanelFormating.Setup"));
					textPanelField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
				} else {
					textPanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.TextPanelFormating.NotSetup"));
					textPanelField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
				}
				
				noneButton.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.NoneTextPanel"));

				// Font size and HTML flag are loaded together, and the size spinner is disabled
				// when HTML processing is on.
				fontSizeSpinner.setValue(currentItem.getFontSize());
				processHtmlCheckBox.setSelected(currentItem.getProcessHtml());
				fontSizeSpinner.setEnabled(!processHtmlCheckBox.isSelected());
				getFromEvents = true;
			} else if(currentItem.getItemType() == MonItem.ItemType.IMAGE) {
				setMoreParameters(MoreParameters.IMAGE_PANEL);
				if(currentItem.getBinData()!=null) {
					imagePanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ImagePanelLabel.Setup"));
					imagePanelField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
				} else {
					imagePanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ImagePanelLabel.NotSetup"));
					imagePanelField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
				}
				// Any image type other than FIXED selects the personal image radio.
				if (MonItem.ImageType.FIXED.equals(currentItem.getImageType())) {
					imagePanelFixedRadio.setSelected(true);
				} else {
					imagePanelPersonalRadio.setSelected(true);
				}
				imagePanelPersonalImgField.setText(currentItem.getEmpImageName());
				getFromEvents = true;
			} else if (currentItem.getItemType() == MonItem.ItemType.EMP_INFO) {
				setMoreParameters(MoreParameters.EMP_INFO);
				getFromEvents = true;
			} else if(currentItem.getItemType() == MonItem.ItemType.BUTTON) {
				setMoreParameters(MoreParameters.BUTTON);
				fontOnlySizeSpinner.setValue(currentItem.getFontSize());

				field.setText(currentItem.getTPFormat());
                // Selecting the action fires the combo listener, which stores it back and sets the
                // visibility of the command and condition controls.
                buttonActionCombo.setSelectedItem(currentItem.getButtonAction());
                if (MonItem.ButtonAction.EXEC_CMD.equals(buttonActionCombo.getSelectedItem())) {
                    buttonCmdField.setText(currentItem.getButtonCmd());
                    buttonCmdField.setVisible(true);
                    buttonCmdVarsButton.setVisible(true);
                } else if (MonItem.ButtonAction.TRIGGER_EVENT.equals(buttonActionCombo.getSelectedItem())) {
                    buttonCondCombo.setVisible(true);
	                boolean isEventFound = false;
	                // A condition id of 0 or below counts as none; otherwise the combo is searched
	                // for an entry with that id, and when none matches the empty entry is
	                // selected.
	                if (currentItem.getCondId() > 0) {
		                for (int i = 0; i < buttonCondCombo.getItemCount(); i++) {
			                ButtonCond xBC = buttonCondCombo.getItemAt(i);
							if (xBC != null) {
								if (xBC.condId == currentItem.getCondId()) {
									buttonCondCombo.setSelectedIndex(i);
									isEventFound = true;
									break;
								}
							}
		                }
	                }
	                if (!isEventFound) buttonCondCombo.setSelectedItem(null);
                }

				getFromEvents = true;
			} else if(currentItem.getItemType() == MonItem.ItemType.MAGNETIC_BOARD) {
				setMoreParameters(MoreParameters.MAGNETIC_BOARD);
				// Fills the font, names, zones and size controls from the item once the block set
				// is in place.
				updateFontPanelState();
				updateDepsPanelState();
				updateZonesPanelState();
				updateMagneticBoardPanelState();
			} else if(currentItem.getItemType() == MonItem.ItemType.PHOTO) {
				setMoreParameters(MoreParameters.PHOTO);
				getFromEvents = true;
			} else if (MonItem.ItemType.KEY_LOCKER.equals(currentItem.getItemType())) {
				setMoreParameters(MoreParameters.KEY_LOCKER);
				fontOnlySizeSpinner.setValue(currentItem.getFontSize());
			} else if (MonItem.ItemType.EVENTS_LIST.equals(currentItem.getItemType())) {
				setMoreParameters(MoreParameters.EVENTS_LIST);
				fontOnlySizeSpinner.setValue(currentItem.getFontSize());
				// A fresh column set and editor are built per events list item, the editor with
				// this panel's window ancestor cast to JDialog.
				customTableColumns = new CustomTableColumns();
				customTableColumns.setJson(currentItem.getTPFormat());
				columnsLabel.setText(customTableColumns.getColumnTitles());
				customTableColumnsEditor = new CustomTableColumnsEditor((JDialog) SwingUtilities.getWindowAncestor(this));
				getFromEvents = true;
			} else if(currentItem.getItemType().equals(MonItem.ItemType.MAP))
			{
				// Map items load asynchronously: the catalog controls and the PLAN_CATALOG block
				// set are applied later in the worker's done callback, while this method
				// continues.
				updateControlsForMap();
				getFromEvents = true;
			} else {
				setMoreParameters(MoreParameters.STANDART);
		    	getFromEvents = true;
			}

			// Selecting the radio for the stored source and calling onRadioButtonChanged writes
			// the same source back and enables the matching controls.
			if(getFromEvents) {
				if(currentItem.getEvSourceType() == MonItem.EvSourceType.NONE) {
					noneButton.setSelected(true);
					onRadioButtonChanged();
				} else if(currentItem.getEvSourceType() == MonItem.EvSourceType.OTHER_ITEM) {
					otherItemButton.setSelected(true);
					onRadioButtonChanged();
				} else if(currentItem.getEvSourceType() == MonItem.EvSourceType.ACCESS_POINT) {
					accessPointsButton.setSelected(true);
					onRadioButtonChanged();
				}
			}

			// Renders the event-source access point list, as for the AP list types but into
			// apField and dirSetEditor.
			currentAP = new ApMask();
			for(int i=0; i<currentItem.monItemAPs.size(); i++) {
				currentAP.set(currentItem.monItemAPs.get(i));
			}

			if(!currentItem.monItemAPs.isEmpty()) {
				apField.setText(Common.getApList(currentAP));
				apField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
				dirSetEditor.setValue(currentItem.monItemAPsDir);
			} else {
				apField.setText(Common.getStr("Common.NoneAp"));
				apField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
				dirSetEditor.setValue(0);
			}

			if(currentItem.getEvSourceItem()==null) {
				otherItemStatusLabel.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.OtherItem.NotSetup"));
			} else {
				otherItemStatusLabel.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.OtherItem.Setup"));
			}
			// Order matters: the checkbox is set first, onApRestrictedClicked applies it and
			// writes the direction, then onRadioButtonChanged re-applies the source state.
			apRestrictedCheckBox.setSelected(currentItem.getApRestricted());
			onApRestrictedClicked();
			onRadioButtonChanged();
		}

		// Shared refresh for each type that did not return early.
		updateAutoHidePanelState();
		updateDisplayCondPanelState();

		oprCheckBox.setSelected(currentItem.getOPRPanel());
		redWarningCheckBox.setSelected(currentItem.getRedWarning());
		associatedEmpCheckBox.setSelected(currentItem.getAssociatedEmp());

		itemTypeLabel.setText(currentItem.getItemType().getToolTip());
		delaySpinner.setValue(currentItem.getDelay());

		// Updates the event type summary, which rebuilds the event type tree to count the kept
		// types.
		setEventTypeLabelText();

	}

	/**
	 * Hides every block, shows those in the chosen set, then stacks the visible ones from y 1 in
	 * panelBlocks order and sets the preferred height to the final y plus 10. Example for
	 * STANDART: the type header (height 30) sits at y 1, the event source header (height 25) at y
	 * 31 and the none radio at y 56.
	 */
	private void setMoreParameters(MoreParameters status) {
		// An unchanged set returns early, except ALARM_MATRIX and ECOS_EQUIPMENT, whose editors
		// have to receive the new item on each call.
		if(moreParametersStatus == status && status != MoreParameters.ALARM_MATRIX && status != MoreParameters.ECOS_EQUIPMENT) {
			return;
		}
		for(JPanel p : panelBlocks) {
			p.setVisible(false);
		}

		//заголовок с типом элемента показываем для всех наборов, кроме NONE
		if(status != MoreParameters.NONE) {
			panelBlocks.get(PanelBlocksEnum.ITEM_TYPE_PANEL).setVisible(true);
		}

		// STANDART is the fallback set for types without their own branch in setItem.
		if(status==MoreParameters.STANDART) {
			panelBlocks.get(PanelBlocksEnum.EV_SOURCE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.NONE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OTHER_ITEM_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AP_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FILTERS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OPR_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AUTOHIDE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.COND_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.DELAY_PANEL).setVisible(true);
		} else if(status==MoreParameters.EMP_INFO) {
			panelBlocks.get(PanelBlocksEnum.EV_SOURCE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.NONE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OTHER_ITEM_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AP_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FILTERS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.ASSOCIATED_EMP_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OPR_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AUTOHIDE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.COND_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.DELAY_PANEL).setVisible(true);
		} else if(status==MoreParameters.PHOTO) {
			panelBlocks.get(PanelBlocksEnum.EV_SOURCE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.NONE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OTHER_ITEM_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AP_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FILTERS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.ASSOCIATED_EMP_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OPR_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AUTOHIDE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.COND_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.DELAY_PANEL).setVisible(true);
		} else if(status==MoreParameters.VIDEO) {
			panelBlocks.get(PanelBlocksEnum.EV_SOURCE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.NONE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OTHER_ITEM_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FIXED_VIDEO_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AP_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FILTERS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AUTOHIDE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.COND_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.DELAY_PANEL).setVisible(true);
		}  else if(status==MoreParameters.TEXT_PANEL) {
			panelBlocks.get(PanelBlocksEnum.TEXT_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.EV_SOURCE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.NONE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OTHER_ITEM_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AP_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FILTERS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.RED_WARNING_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OPR_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AUTOHIDE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.COND_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.DELAY_PANEL).setVisible(true);
		} else if(status==MoreParameters.IMAGE_PANEL) {
			panelBlocks.get(PanelBlocksEnum.IMAGE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.EV_SOURCE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.NONE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OTHER_ITEM_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AP_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FILTERS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OPR_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AUTOHIDE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.COND_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.DELAY_PANEL).setVisible(true);
		} else if(status==MoreParameters.EVENTS_LIST) {
			panelBlocks.get(PanelBlocksEnum.TABLE_COLUMNS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FONT_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.EV_SOURCE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.NONE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OTHER_ITEM_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AP_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FILTERS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OPR_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.DELAY_PANEL).setVisible(true);
		} else if(status==MoreParameters.AP_LIST) {
			panelBlocks.get(PanelBlocksEnum.AP_LIST_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FILTERS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OPR_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.DELAY_PANEL).setVisible(true);
		} else if(status==MoreParameters.EMPLOCATION_TABLE) {
			panelBlocks.get(PanelBlocksEnum.FONT_PANEL).setVisible(true);
			//секции вывода
			panelBlocks.get(PanelBlocksEnum.OUTPUT_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.EMP_RADIO_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.EMPS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.ZONES_RADIO_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.ZONES_PANEL).setVisible(true);
			//настройка колонок
			panelBlocks.get(PanelBlocksEnum.EMPLOCATION_PANEL).setVisible(true);
		} else if(status==MoreParameters.ALARM_MATRIX) {
            panelBlocks.get(PanelBlocksEnum.ALARM_MATRIX_EDIT_PANEL).setVisible(true);
		    // The matrix editor is handed the current item here, which is why this set is never
		    // skipped by the early return.
		    alarmMatrixEditor.setMonItem(currentItem);
		} else 	if(status==MoreParameters.ECOS_EQUIPMENT) {
			// The module is checked again here; when it is off the block stays hidden.
			if(ModuleManager.get().isEcosEnabled()) {
				panelBlocks.get(PanelBlocksEnum.ECOS_EQUIPMENT_PANEL).setVisible(true);
				ecosEquipmentEditor.setMonItem(currentItem);
			}

		} else 	if (status==MoreParameters.BUTTON) {
			panelBlocks.get(PanelBlocksEnum.FIELD_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FONT_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.EV_SOURCE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.NONE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OTHER_ITEM_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AP_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.BUTTON_EDIT_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.COND_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.DELAY_PANEL).setVisible(true);
		} else if (status == MoreParameters.MAGNETIC_BOARD) {
			panelBlocks.get(PanelBlocksEnum.DEPS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.ZONES_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FONT_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.MAGNETIC_BOARD_PANEL).setVisible(true);
		} else if (status == MoreParameters.FG_PHOTO) {
			panelBlocks.get(PanelBlocksEnum.FIELD_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.COND_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.DELAY_PANEL).setVisible(true);
		} else if (MoreParameters.COUNT_EMPS.equals(status)) {
		panelBlocks.get(PanelBlocksEnum.FONT_PANEL).setVisible(true);
		panelBlocks.get(PanelBlocksEnum.EMPS_PANEL).setVisible(true);
		panelBlocks.get(PanelBlocksEnum.ZONES_PANEL).setVisible(true);
	} else if (MoreParameters.LOCATION_EMPS.equals(status)) {
		panelBlocks.get(PanelBlocksEnum.IMAGE_PANEL).setVisible(true);
		panelBlocks.get(PanelBlocksEnum.EMPS_PANEL).setVisible(true);
		panelBlocks.get(PanelBlocksEnum.ZONES_PANEL).setVisible(true);
	} else if (MoreParameters.KEY_LOCKER.equals(status)) {
		panelBlocks.get(PanelBlocksEnum.FONT_PANEL).setVisible(true);
            panelBlocks.get(PanelBlocksEnum.AUTOHIDE_PANEL).setVisible(true);
        } else if (MoreParameters.PASS_COUNTER.equals(status)) {
			panelBlocks.get(PanelBlocksEnum.FIELD_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AP_LIST_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FONT_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.PASS_TYPE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.PERIOD_PANEL).setVisible(true);
		} else if (MoreParameters.PLAN_CATALOG.equals(status)) {
			panelBlocks.get(PanelBlocksEnum.EV_SOURCE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.NONE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OTHER_ITEM_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AP_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.FILTERS_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.OPR_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.AUTOHIDE_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.COND_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.DELAY_PANEL).setVisible(true);
			panelBlocks.get(PanelBlocksEnum.PLAN_CATALOG_PANEL).setVisible(true);
		}

		// Invisible blocks take no space, so list order alone decides the stacking.
		int y = 1;
		for(JPanel p : panelBlocks) {
			if(p.isVisible()) {
				p.setLocation(1, y);
				y += p.getHeight();
			}
		}
		// Only the preferred size changes; the size set in the constructor stays 320 high.
		this.setPreferredSize(new Dimension(panelWidth, y + 10));
		moreParametersStatus = status;
	}
	
	/**
	 * Applies the selected event source radio: sets the enabled state of the filter, access point,
	 * other item, channel and text panel controls, stores EvSourceType (and VideoSource for video
	 * items) on currentItem, and notifies listeners. With no radio selected only the colour resets
	 * and the notification happen.
	 */
	private void onRadioButtonChanged() {
		otherItemStatusLabel.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		textPanelField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());

		// An empty format is flagged in the error colour whichever source is chosen.
		if(currentItem.getTPFormat().isEmpty()) textPanelField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());

		if(noneButton.isSelected()) {
			setFiltersEnabled(false);

			apRestrictedCheckBox.setEnabled(false);
			apField.setEnabled(false);
			changeApButton.setEnabled(false);
			dirSetEditor.setEnabled(false);

			otherItemStatusLabel.setEnabled(false);
			otherItemHelpButton.setEnabled(false);
			channelEditor.setEnabled(false);

			textPanelLabel.setEnabled(true);
			textPanelField.setEnabled(true);
			textPanelButton.setEnabled(true);

			currentItem.setEvSourceType(MonItem.EvSourceType.NONE);
			// Video items also get a matching video source: NONE here, EVENTS for the other item
			// and access point radios, FIXED for the fixed radio.
			if(currentItem.getItemType() == MonItem.ItemType.VIDEO) {
				currentItem.setVideoSource(MonItem.VideoSource.NONE);
			}
		} else if(otherItemButton.isSelected()) {
			setFiltersEnabled(false);

			apRestrictedCheckBox.setEnabled(false);
			apField.setEnabled(false);
			changeApButton.setEnabled(false);
			dirSetEditor.setEnabled(false);

			otherItemStatusLabel.setEnabled(true);
			otherItemHelpButton.setEnabled(true);
			channelEditor.setEnabled(false);

			textPanelLabel.setEnabled(true);
			textPanelField.setEnabled(true);
			textPanelButton.setEnabled(true);

			if(currentItem.getEvSourceItem()==null) otherItemStatusLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());

			currentItem.setEvSourceType(MonItem.EvSourceType.OTHER_ITEM);
			if(currentItem.getItemType() == MonItem.ItemType.VIDEO) {
				currentItem.setVideoSource(MonItem.VideoSource.EVENTS);
			}
		} else if(accessPointsButton.isSelected()) {
			// Filters are enabled only for access point events; the list field, button and
			// direction editor are left to onApRestrictedClicked, which the same radio also
			// triggers.
			setFiltersEnabled(true);

			apRestrictedCheckBox.setEnabled(true);

			otherItemStatusLabel.setEnabled(false);
			otherItemHelpButton.setEnabled(false);
			channelEditor.setEnabled(false);

			textPanelLabel.setEnabled(true);
			textPanelField.setEnabled(true);
			textPanelButton.setEnabled(true);

			currentItem.setEvSourceType(MonItem.EvSourceType.ACCESS_POINT);
			if(currentItem.getItemType() == MonItem.ItemType.VIDEO) {
				currentItem.setVideoSource(MonItem.VideoSource.EVENTS);
			}
		} else if(fixedVideoButton.isSelected()) {
			setFiltersEnabled(false);

			apRestrictedCheckBox.setEnabled(false);
			apField.setEnabled(false);
			changeApButton.setEnabled(false);
			dirSetEditor.setEnabled(false);

			otherItemStatusLabel.setEnabled(false);
			otherItemHelpButton.setEnabled(false);
			channelEditor.setEnabled(true);

			// Fixed video means no event source plus a fixed video source; the text panel controls
			// are left as they were.
			currentItem.setEvSourceType(MonItem.EvSourceType.NONE);
			currentItem.setVideoSource(MonItem.VideoSource.FIXED);
		}
		// Listeners are told after each radio change, including the calls made by setItem.
		notifyListeners();
	}

	/**
	 * Filter title and button are switched together; only the access point source enables them.
	 */
	private void setFiltersEnabled(boolean enabled) {
		filterLabel.setEnabled(enabled);
		filterDialogButton.setEnabled(enabled);
	}
	
	/**
	 * Opens TextPanelEditDialog owned by the nearest JDialog, else the nearest JFrame, and does
	 * nothing without either; after a confirmed edit the status field is refreshed from TPFormat.
	 */
	private void onTextPanelButtonClicked() {
		Window parent = (Window)SwingUtilities.getAncestorOfClass(JDialog.class, this);
		if(parent == null) {
			parent = (Window)SwingUtilities.getAncestorOfClass(JFrame.class, this);
			if(parent == null) return;
		}
		
		TextPanelEditDialog dialog;
		
		if(parent instanceof JDialog) {
			dialog = new TextPanelEditDialog((JDialog)parent, Common.getStr("MonitoringV3.TextPanelEditDialog.Name"));
		} else if(parent instanceof JFrame) {
			dialog = new TextPanelEditDialog((JFrame)parent, Common.getStr("MonitoringV3.TextPanelEditDialog.Name"));
		} else {
			return;
		}

		// The dialog receives currentItem itself; only a confirmed dialog refreshes the status.
		if(dialog.execute(currentItem)) {
			if(!currentItem.getTPFormat().isEmpty()) {
				textPanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.TextPanelFormating.Setup"));
				textPanelField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
			} else {
				textPanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.TextPanelFormating.NotSetup"));
				textPanelField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
			}
		}


	}

	/**
	 * Reads a chosen image file into currentItem's binary data and updates the status field. A
	 * cancelled dialog returns without changes; a file failing ImageHelper.canLoad4KImage gets a
	 * warning and is not stored; a zero-length file stores null, shown as not set up.
	 */
	private void onImagePanelButtonClicked() {
		Window parent = (Window)SwingUtilities.getAncestorOfClass(JDialog.class, this);
		if(parent == null) {
			parent = (Window)SwingUtilities.getAncestorOfClass(JFrame.class, this);
			if(parent == null) return;
		}

		File f = null;
		try {
		// A native dialog error is reported through Common.fatalError; f then stays null and the
		// method returns.
		f = OpenImageDialog.execute(parent);
		} catch (NativeWin32Exception xE) {
			Common.fatalError(this, xE.getMessage());
		}
	      
        if(f == null) return;

        FileInputStream in = null;
        byte [] data = null;
		try {

			if (!ImageHelper.canLoad4KImage(f)){
				Common.warning(SwingUtilities.getWindowAncestor(this), Common.getStr("Badges2.badgeEditor.ImageSizeExceed.Warning"));
				return;
			}

			if(f.length() > 0) data = new byte[(int)f.length()];

        	if(data != null) {
                in = new FileInputStream(f);
                in.read(data);
        	}
        } catch(Exception e) {
			Common.logException(e);
        	Common.error(this, Common.getStr("Badges2.badgeEditor.selectImage.failedToLoad"));
        } finally {
			if(in != null) try {in.close();} catch (IOException e) { }
		}
        currentItem.setBinData(data);
		if(currentItem.getBinData()!=null) {
			imagePanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ImagePanelLabel.Setup"));
			imagePanelField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		} else {
			imagePanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ImagePanelLabel.NotSetup"));
			imagePanelField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		}
	}

	/**
	 * Stores FIXED when the fixed radio is selected, PERSONALIMG otherwise.
	 */
	void onImageTypeChanged()
	{
		currentItem.setImageType(imagePanelFixedRadio.isSelected()?
			MonItem.ImageType.FIXED: MonItem.ImageType.PERSONALIMG);

	}

	void onPersonalImageNameChanged() {
		currentItem.setEmpImageName(imagePanelPersonalImgField.getText());
	}

	/**
	 * Opens DisplayCondEditor on the item's display condition with the event variables, owned by
	 * the nearest dialog or frame, then refreshes the field from the item.
	 */
	private void onCondPanelButtonClicked() {
		Window parent = (Window)SwingUtilities.getAncestorOfClass(JDialog.class, this);
		if(parent == null) {
			parent = (Window)SwingUtilities.getAncestorOfClass(JFrame.class, this);
			if(parent == null) return;
		}
		
		DisplayCondEditor.execute(parent,
				                  currentItem.getDisplayCond(),
				                  EventItemVarDataSource.getVars());
		
		updateDisplayCondPanelState();

	}
	
	/**
	 * Opens the hardware tree chooser preselected with the item's access points, drops group
	 * entries from the result and, when the mask differs, replaces currentItem.monItemAPs and the
	 * given field's text. An empty result shows the none text in the error colour. The direction
	 * is not touched and no listener is notified.
	 */
	private void onChangeApButtonClicked(JTextField field) {
		if(currentItem==null) return;
		
		ApMask selectedAp = new ApMask();
		for(int i=0; i<currentItem.monItemAPs.size(); i++) {
			selectedAp.set(currentItem.monItemAPs.get(i));
		}

		Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("ArchiveTab.Filter.Ap.Cha.Title"),
				Database.getHwDataHolder().getTreeData(),
				selectedAp.toHwDataSet());
		// Entries reporting isGroup are removed, so only non-group items become the mask.
		set.removeIf(HwDataItem::isGroup);

		ApMask newApMask = new ApMask((Collection) set);
		// An unchanged selection returns before touching the item or the field.
		if (newApMask.equals(selectedAp))
			return;

		currentItem.monItemAPs.clear();
		currentItem.monItemAPs.addAll(newApMask.toSet());
		if(newApMask.toIntArray().length != 0){
			field.setText(Common.getApList(newApMask));
			field.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		} else {
			field.setText(Common.getStr("Common.NoneAp"));
			field.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		}
	}

	/**
	 * Either direction editor writes into the single monItemAPsDir field.
	 */
	private void onDirSetEditorChanged(DirSetEditor editor){
		if(currentItem==null) return;
		currentItem.monItemAPsDir = editor.getValue();
	}

    /**
     * Opens the event type tree chooser, built with the same exclusions as the summary, with the
     * current mask preselected; the result becomes the new filter mask, listeners are told and the
     * summary is refreshed.
     */
    private void onFilterDialogButtonClicked() {
        currentItem.setFilterMask(ObjectsChooser.execute(
                Common.getStr("MonitoringViewParamPanel.KeepTitle"),
                RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class).getTreeModel(getEventExclusions(), "EVENTS"),
                Arrays.asList(currentItem.getFilterMask().toArray())));
        notifyListeners();
		setEventTypeLabelText();
    }
	
	/**
	 * Listeners are called with a null event when the event source, restriction, filter or fixed
	 * video channel changes.
	 */
	public void addEventsSourceChangedListener(ActionListener l) {
		eventsSourceChangedListener.add(l);
	}
    	
	/**
	 * Copies the auto-hide flag and timer from the item into the checkbox and spinner, enabling
	 * the spinner only when the flag is set.
	 */
	private void updateAutoHidePanelState() {
		int timer = currentItem.getAutoHideTimer();
		boolean panelEnabled = currentItem.getAutoHideEnabled();
		autoHideCheckBox.setSelected(panelEnabled);
		autoHideTimerSpinner.setValue(timer);
		autoHideTimerSpinner.setEnabled(panelEnabled);
	}
	
	/**
	 * ALWAYS shows the always text; any other condition type shows the on-condition text.
	 */
	private void updateDisplayCondPanelState() {
		if(currentItem.getDisplayCond().getDisplayCondType() == DisplayCond.DisplayCondType.ALWAYS) {
			condPanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.CondPanelLabel.Always"));
		} else {
			condPanelField.setText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.CondPanelLabel.OnCondition"));
		}
	}

	/**
	 * Counts the EventType leaves of the event type tree, built with getEventExclusions, that the
	 * item's filter keeps. Example: 37 kept out of 40 shows the some-types text with 37 and 40;
	 * when the counts are equal, an empty tree included, the keep-all text is shown.
	 */
	private void setEventTypeLabelText() {
		Map<Object , Collection<Object>> map = RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class).getTreeModel(getEventExclusions(), "EVENTS");
		// A set, so an event type listed under several parents is counted once.
		Set<EventType> leafEvents = new HashSet<>();

		for (Collection<Object> children: map.values()) {
			for (Object item: children) {
				if (item instanceof EventType) {
					leafEvents.add((EventType)item);
				}
			}
		}
		int count = 0;
		for (EventType event: leafEvents) {
			if (currentItem.getFilterValue(event)) {
				count++;
			}
		}
		if (count == leafEvents.size()) {
			eventTypeLabel.setText(Common.getStr("MonitoringViewParamPanel.KeepAllTypes"));
		} else {
			eventTypeLabel.setText(Common.getStr("MonitoringViewParamPanel.KeepSomeTypes", count, leafEvents.size()));
		}
	}

	/**
	 * Skipped when the spinner is not visible or no item is loaded; a stored size below 1 is shown
	 * as 8.
	 */
	private void updateFontPanelState() {
		if (fontOnlySizeSpinner == null || !fontOnlySizeSpinner.isVisible()) {
			return;
		}
		if (currentItem == null) {
			return;
		}
		int size = currentItem.getFontSize();
		if(size<1) size=FONT_SIZE_MIN;
		fontOnlySizeSpinner.setValue(size);
	}

	/**
	 * Builds the name list: a null or empty set gives the not-selected text in the error colour;
	 * otherwise names of ids found in the personal data holder are joined with ", " and unknown
	 * ids skipped. Example: ids 3 and 7 named A and B give "A, B".
	 */
	private void updateDepsPanelState() {
		if (depsPanelLabel == null || !depsPanelLabel.isVisible()) {
			return;
		}
		if (currentItem == null) {
			return;
		}
		Set<Integer> deps = currentItem.getMonItemEmps();
		if (deps == null || deps.isEmpty()) {
			depsPanelLabel.setText(Common.getStr("ChooserCommon.NotSelected"));
			depsPanelLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		} else {
			PersonalDataHolder holder = Database.getPersonalDataHolder();
			StringBuilder builder = new StringBuilder();
			for (Integer dep: deps) {
				PersonalDataItem item = holder.getById(dep);
				if (item == null) continue;
				if (builder.length() > 0) {
					builder.append(delimiter);
				}
				builder.append(item.name);
			}
			depsPanelLabel.setText(builder.toString());
			depsPanelLabel.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		}
	}

	/**
	 * Reloads the zone chooser from the item's zone ids when the chooser is visible and an item is
	 * set.
	 */
	private void updateZonesPanelState() {
		if (zonesChooser == null || !zonesChooser.isVisible()) {
			return;
		}
		if (currentItem == null) {
			return;
		}
		zonesChooser.setData(ZonesProvider.getInstance().get(currentItem.getMonItemZones()));
	}

	/**
	 * Acts only for magnetic boards with visible spinners; an unparsable param1 or param2 is
	 * logged and shown as 1.
	 */
	private void updateMagneticBoardPanelState() {
		if (columnsSpinner == null || !columnsSpinner.isVisible()) {
			return;
		}
		if (rowsSpinner == null || !rowsSpinner.isVisible()) {
			return;
		}
		if (currentItem == null) {
			return;
		}
		if (currentItem.getItemType() != MonItem.ItemType.MAGNETIC_BOARD) {
			return;
		}
		int columns = 1, rows = 1;
		try {
			columns = Integer.parseInt(currentItem.getParam1());
		} catch (NumberFormatException xE) {
			Common.logException(xE);
		}
		try {
			rows = Integer.parseInt(currentItem.getParam2());
		} catch (NumberFormatException xE) {
			Common.logException(xE);
		}
		// Values go in as doubles to match the spinners' Double models.
		columnsSpinner.setValue((double)columns);
		rowsSpinner.setValue((double)rows);
	}

    /**
     * Runs the catalog chooser in a SwingWorker: catalogs the user can access are offered, those
     * marked FULL become the item's catalog ids, and done() puts their names, joined with commas,
     * into the field. A cancelled chooser, or one confirmed with no FULL entry, returns null and
     * leaves the field text unchanged.
     */
    private void onSelectPlanCatalogButtonClick() {
	    new SwingWorker<String, String>() {
		    @Override
		    protected void done() {
			    try
			    {
				    String text = get();
				    if(text != null)
						planCatalogName.setText(text);
			    }
			    catch(Exception e)
			    {
				    Common.logException(e);
				    planCatalogName.setText(Common.getStr("Common.errorAccessingDb"));
			    }
		    }

		    @SuppressWarnings("unchecked, rawtypes")
			@Override
		    protected String doInBackground()
		    {
			    List<PlanFloor> catalogsNodes = new ArrayList<>();

				// Tree of plan floors filtered to catalogs, then narrowed to those the user can
				// access.
				TreeBuilder<PlanFloor> treeBuilder =
						new UserAccessibleTreeBuilder<>(
								new FilterableTreeBuilder<>(Database.getPlanDataHolder().getTreeBuilder(), PlanFloor::isCatalog));
			    // The state model is built from currentItem.
			    StateModel<PlanFloor, MonFloorCatalogAccess> stateModel = new MonItemStateModel(currentItem);
			    StateView<PlanFloor, MonFloorCatalogAccess> stateView = new FloorAccessStateView<>();
			    StatefulTreeChooser.execute(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.PlanCatalogPanel.Chooser"),
					    treeBuilder, stateModel, stateView, true)
					    .ifPresent(action -> {
						    Set<Integer> integers = new HashSet<>();
						    // Only FULL access adds an entry; other states are dropped from both
						    // the id set and the name list.
						    action.forEach((key, access)-> {
							    final int catalogId = key.getId();
							    if(access.equals(MonFloorCatalogAccess.FULL)) {
								    integers.add(catalogId);
								    catalogsNodes.add(key);
							    }
						    });
						    currentItem.setPlanCatalogsIds(integers);
					    });

			    if(catalogsNodes.isEmpty()) {
				    return null;
			    }
			    return catalogsNodes.stream()
			                        .map(PlanFloor::getName)
			                        .collect(Collectors.joining(","));
		    }
	    }.execute();

    }

    /**
     * Stores SELECTED or ALL by name in param1, enables the chooser button only for SELECTED, and
     * clears both the stored catalog ids and the names field, so a fresh selection is needed after
     * each toggle.
     */
    private void onOnlySelectedPlansButtonClick()
    {
	    try
	    {
		    selectPlanCatalogButton.setEnabled(onlySelectedPlansCheck.isSelected());
			MonItem.PlanCatalogAccess access =
					onlySelectedPlansCheck.isSelected() ? MonItem.PlanCatalogAccess.SELECTED : MonItem.PlanCatalogAccess.ALL;
		    currentItem.setParam1(access.name());
		    currentItem.setPlanCatalogsIds(new HashSet<>());
		    planCatalogName.setText("");
	    }
	    catch(Exception e)
	    {
		    Common.logException(e);
		    Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
	    }
    }

	/**
	 * Loads the map's catalog state in a SwingWorker: when param1 holds SELECTED the stored ids
	 * are resolved to floor names off the event thread, and done() ticks the checkbox, fills the
	 * names, sets the chooser button state and shows the PLAN_CATALOG set.
	 */
	private void updateControlsForMap()
	{
		new SwingWorker<String, String>() {
			@Override
			protected void done() {
				try
				{
					String res = get();
					// Null means the item is not in SELECTED mode; an empty id set still yields an
					// empty string, which ticks the box with no names.
					if(res == null)
					{
						onlySelectedPlansCheck.setSelected(false);
						planCatalogName.setText("");
					}
					else
					{
						onlySelectedPlansCheck.setSelected(true);
						planCatalogName.setText(res);
					}
				}
				catch(Exception e)
				{
					planCatalogName.setText("");
					Common.logException(e);
					// A failure in the background work is rethrown by get and lands here too: the
					// names are cleared and a database error is shown.
					Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
				}

				// Runs after both paths, so the button state follows the checkbox.
				selectPlanCatalogButton.setEnabled(onlySelectedPlansCheck.isSelected());
				setMoreParameters(MoreParameters.PLAN_CATALOG);
			}

			@Override
			protected String doInBackground()
			{
				if(currentItem != null && currentItem.getParam1() != null
						&& currentItem.getParam1().equals(MonItem.PlanCatalogAccess.SELECTED.name()))
				{
					Set<Integer> catalogsIds = currentItem.getPlanCatalogsIds();
					List<PlanFloor> planFloors = new ArrayList<>();
					PlanDataHolder holder = Database.getPlanDataHolder();
					// Ids with no floor in the holder are skipped through the caught
					// NoSuchElementException.
					catalogsIds.forEach(id -> {
						try
						{
							PlanFloor p = holder.getFloorById(id);
							planFloors.add(p);
						}
						catch(NoSuchElementException ignored){}
					});

					return planFloors.stream()
					                 .map(PlanFloor::getName)
					                 .collect(Collectors.joining(","));
				}
				else
				{
					return null;
				}
			}
		}.execute();
	}

	/**
	 * Event types hidden from both the filter chooser and the summary count: two fixed entries,
	 * plus PALMJET_EVENTS when the licence count read from ModuleManager is 0 or less.
	 */
	private Set<String> getEventExclusions() {
		Set<String> exclusions = new HashSet<>();
		exclusions.add("ECOS_EVENTS");
		exclusions.add("CARD_PRESENTED");

		if (ModuleManager.get().getInt(LicenceField.INTEGRATION_BIOSMART_PALMJET_COUNT,
									   LicenceField.INTEGRATION_BIOSMART_PALMJET_EXPTIME) <= 0) {
			exclusions.add("PALMJET_EVENTS");
		}
		return exclusions;
	}

}
