/*
 * Builds a resizable dialog that edits one device configuration across three tabs: a filterable
 * list of parameter panels, a port map editor and a port reader editor. execute constructs the
 * dialog, shows it and then reads okPressed to decide whether to return the edited deviceConf or
 * null. The constructor must store deviceConf, style and branchAvail before calling
 * fillParamPanels, because the panel list is built from them. The paramPanels vector is shared
 * state: refilter lays it out, and onSetToDefaultClick refreshes it. onOkClick validates both tab
 * editors and closes the dialog only when neither reports an error.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.hw.HwConf;
import com.zennenia.tc.hwtab.confedit.paramtypes.AlkoLanitParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.BitOptionsParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.BoolParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.DelegationParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.DingoMultiplicatorParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.GateSmParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.KeyParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.ParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.RangeParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.ReaderLedParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.SpinnerParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.TitleParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.ZoneLimitParamPanel;
import com.zennenia.tc.hwtab.confedit.portmap.PortMapEditor;
import com.zennenia.tc.hwtab.confedit.portreader.PortReaderEditor;
import com.zennenia.tc.hwtab.confedit.portreader.PortReaderTableDataModel.PortReaderData;
import com.zennenia.tc.unit1.fw.DevVar.ConfigurationStyle;
import com.zennenia.tc.unit1.fw.DevVar.ConfigurationStyle.ControllerType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
public class DeviceConfEditor extends TCDialog
{
	/**
	 * Category filter checkboxes; each one's action listener calls refilter, so toggling it relays
	 * out the parameter list at once.
	 */
	JCheckBox filterCommon;
	JCheckBox filterDoor;
	JCheckBox filterTurn;
	JCheckBox filterGate;
	JCheckBox filterReg;
	/**
	 * When selected, refilter hides every panel not tagged basic, even if a category filter
	 * matches it.
	 */
	JCheckBox filterOnlyBasic;
	JTabbedPane tabbedPane;
	JPanel paramPanel;
	JScrollPane paramScroll;
	/**
	 * Uses a null layout, so panels appear only where refilter places them with setBounds.
	 */
	JPanel paramInternalPanel;
	PortMapEditor portMapEditor;
	PortReaderEditor portReaderEditor;
	/**
	 * Holds the parameter panels in display order; refilter stacks the visible ones top to bottom
	 * in this same order.
	 */
	Vector<ParamPanel> paramPanels = new Vector<ParamPanel>();
	/**
	 * The configuration the panels edit; execute returns this object when OK is accepted.
	 */
	DeviceConf deviceConf;
	/**
	 * Flags indexed by fixed positions (up to 69) that decide which optional panels
	 * fillParamPanels adds.
	 */
	boolean[] branchAvail;
	ConfigurationStyle style;
	/**
	 * Set only after validation passes in onOkClick; execute returns null while it stays false.
	 */
	boolean okPressed = false;
	
	/**
	 * Rebuilds paramPanels from deviceConf, branchAvail and style, tagging each panel with
	 * categories and, for some, a basic flag that refilter later matches against the checkboxes.
	 * The order of add calls is the order shown on screen. Panels are added to xPanelToAddTo only
	 * when it is non-null, so a null argument just refills the vector.
	 */
	private void fillParamPanels(JPanel xPanelToAddTo)
	{
		// Clearing first stops a second call from keeping the previous entries in the vector.
		paramPanels.clear();
		
		// One shared unit label, passed to every RangeParamPanel below.
		String sec = Common.getStr("DeviceConfEditor.sec");
		paramPanels.add(new TitleParamPanel(Common.getStr("DeviceConfEditor.ParamSection.Common")).setCommon().setBasic());
		paramPanels.add(new RangeParamPanel(deviceConf, 21, sec, 10, 60000, null, null).setCommon().setBasic());
		paramPanels.add(new BoolParamPanel(deviceConf, 30, 14).setCommon());
		paramPanels.add(new RangeParamPanel(deviceConf, 25, sec, 3000, 60000, null, Common.getStr("DeviceConfEditor.Param.25.value60000")).setCommon().setBasic());
		paramPanels.add(new RangeParamPanel(deviceConf, 52, sec, 3000, 60000, null, Common.getStr("DeviceConfEditor.Param.52.value60000")).setCommon().setBasic());
		paramPanels.add(new RangeParamPanel(deviceConf, 53, sec, 3000, 60000, null, Common.getStr("DeviceConfEditor.Param.53.value60000")).setCommon().setBasic());
		paramPanels.add(new RangeParamPanel(deviceConf, 32, sec, 10, 60000, null, null).setCommon());
		paramPanels.add(new BoolParamPanel(deviceConf, 30, 13).setCommon());
		paramPanels.add(new BoolParamPanel(deviceConf, 38, 2).setCommon());
		paramPanels.add(new BoolParamPanel(deviceConf, 38, 3).setCommon());
		paramPanels.add(new BoolParamPanel(deviceConf, 38, 4).setCommon());
		paramPanels.add(new DelegationParamPanel(deviceConf).setCommon());
		paramPanels.add(new ZoneLimitParamPanel(deviceConf).setCommon());		
		paramPanels.add(new RangeParamPanel(deviceConf, 39, sec, 0, 60000, null, Common.getStr("DeviceConfEditor.Param.39.value60000")).setCommon());
		paramPanels.add(new RangeParamPanel(deviceConf, 42, sec, 50, 10000, null, null).setCommon());
		// branchAvail is indexed directly, so it must be non-null and, since index 69 may be read,
		// must have at least 70 entries.
		if (this.branchAvail[47] || this.branchAvail[46] || this.branchAvail[59])
		{
			paramPanels.add(new SpinnerParamPanel(deviceConf, Common.getStr("DeviceConfEditor.Param.44.bolid"), 44, 0, 8, 1, 255).setCommon().setBasic());
			paramPanels.add(new BitOptionsParamPanel(deviceConf, 54, 0, 8).setCommon().setBasic());
		}
		// This block is independent of the previous one, so when both conditions hold, parameter
		// 44 gets two spinner editors, one with upper bound 255 and one with 247.
		if (this.branchAvail[60] || this.branchAvail[69])
		{
			paramPanels.add(new SpinnerParamPanel(deviceConf, Common.getStr("DeviceConfEditor.Param.44.rubezh"), 44, 0, 8, 1, 247).setCommon().setBasic());
		}

		paramPanels.add(new ReaderLedParamPanel(deviceConf).setCommon().setBasic());
		paramPanels.add(new BoolParamPanel(deviceConf, 38, 7).setCommon());
		paramPanels.add(new AlkoLanitParamPanel(deviceConf).setCommon().setBasic());
		paramPanels.add(new DingoMultiplicatorParamPanel(deviceConf).setCommon());
		
		// The parameter 6 panel appears only when the configuration holds a non-empty SpecMcu_6_0
		// value; that string is passed to the panel.
		String sSpecMcu_6_0 = Configuration.get().getValue("SpecMcu_6_0");
		if (sSpecMcu_6_0 != null && sSpecMcu_6_0.length() > 0)
		{
			paramPanels.add(new BoolParamPanel(deviceConf, 6, 0, sSpecMcu_6_0).setCommon());
		}
		
		paramPanels.add(new BitOptionsParamPanel(deviceConf, 51, 0, 1).setCommon());
		// The two extra parameter 51 panels, with arguments 8 and 10, are added only for these
		// branch flags; the parameter 51 panels after this block are always added.
		if (this.branchAvail[34] || this.branchAvail[42] || this.branchAvail[56] || this.branchAvail[57])
		{
			paramPanels.add(new BitOptionsParamPanel(deviceConf, 51, 8, 2).setCommon());
			paramPanels.add(new BitOptionsParamPanel(deviceConf, 51, 10, 2).setCommon());
		}
		paramPanels.add(new BoolParamPanel(deviceConf, 51, 12).setCommon());
		paramPanels.add(new BoolParamPanel(deviceConf, 51, 13).setCommon());
		paramPanels.add(new BoolParamPanel(deviceConf, 51, 14).setCommon());
		paramPanels.add(new BoolParamPanel(deviceConf, 51, 15).setCommon());
		paramPanels.add(new BoolParamPanel(deviceConf, 51, 1).setCommon());
		
		paramPanels.add(new RangeParamPanel(deviceConf, 31, sec, 10, 500, null, null).setCommon());

		// Each section begins with a TitleParamPanel that carries the same category tag as its
		// entries, so the heading is shown or hidden together with them.
		paramPanels.add(new TitleParamPanel(Common.getStr("DeviceConfEditor.ParamSection.Door")).setDoor().setBasic());
		paramPanels.add(new RangeParamPanel(deviceConf, 4, sec, 1000, 60000, null, Common.getStr("DeviceConfEditor.Param.4.value60000")).setDoor().setBasic());
		paramPanels.add(new RangeParamPanel(deviceConf, 5, sec, 500, 60000, null, null).setDoor().setBasic());
		paramPanels.add(new RangeParamPanel(deviceConf, 3, sec, 50, 60000, null, null).setDoor());
		paramPanels.add(new BitOptionsParamPanel(deviceConf, 30, 4, 1).setDoor());
		paramPanels.add(new RangeParamPanel(deviceConf, 33, sec, 0, 5000, Common.getStr("DeviceConfEditor.Param.33.value0"), null).setDoor());
		if (this.branchAvail[32] || this.branchAvail[34] || this.branchAvail[42])
		{
			paramPanels.add(new BoolParamPanel(deviceConf, 30, 5).setDoor().setBasic());
			paramPanels.add(new BoolParamPanel(deviceConf, 30, 6).setDoor().setBasic());
		}
		paramPanels.add(new BoolParamPanel(deviceConf, 30, 7).setDoor());
		paramPanels.add(new BoolParamPanel(deviceConf, 51, 2).setDoor());

		paramPanels.add(new BitOptionsParamPanel(deviceConf, 34, 0, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.34.0.Custom")).setDoor());
		paramPanels.add(new BitOptionsParamPanel(deviceConf, 34, 4, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.34.4.Custom")).setDoor());
		// The third and fourth parameter 34 panels, with arguments 8 and 12, exist only when the
		// style reports an AP count of exactly 4.
		if (this.style.getApCount() == 4)
		{
			paramPanels.add(new BitOptionsParamPanel(deviceConf, 34, 8, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.34.8.Custom")).setDoor());
			paramPanels.add(new BitOptionsParamPanel(deviceConf, 34, 12, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.34.12.Custom")).setDoor());
		}
		
		paramPanels.add(new TitleParamPanel(Common.getStr("DeviceConfEditor.ParamSection.Turn")).setTurn().setBasic());
		paramPanels.add(new RangeParamPanel(deviceConf, 20, sec, 500, 60000, null, null).setTurn().setBasic());
		paramPanels.add(new RangeParamPanel(deviceConf, 24, sec, 10, 60000, null, null).setTurn());
		paramPanels.add(new BoolParamPanel(deviceConf, 30, 2).setTurn());
		paramPanels.add(new BoolParamPanel(deviceConf, 30, 3).setTurn());
		if (this.branchAvail[32] || this.branchAvail[34]) paramPanels.add(new BitOptionsParamPanel(deviceConf, 38, 0, 1).setTurn().setBasic());
		
		paramPanels.add(new BitOptionsParamPanel(deviceConf, 40, 0, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.40.0.Custom")).setTurn());
		// For parameters 40 and 41, only the first panel is added for every controller type; the
		// other three of each are added only for UNIVERSAL_CONTROLLER.
		if (this.style.getType() == ControllerType.UNIVERSAL_CONTROLLER)
		{
			paramPanels.add(new BitOptionsParamPanel(deviceConf, 40, 4, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.40.4.Custom")).setTurn());
			paramPanels.add(new BitOptionsParamPanel(deviceConf, 40, 8, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.40.8.Custom")).setTurn());
			paramPanels.add(new BitOptionsParamPanel(deviceConf, 40, 12, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.40.12.Custom")).setTurn());
		}
		paramPanels.add(new BitOptionsParamPanel(deviceConf, 41, 0, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.41.0.Custom")).setTurn());
		if (this.style.getType() == ControllerType.UNIVERSAL_CONTROLLER)
		{
			paramPanels.add(new BitOptionsParamPanel(deviceConf, 41, 4, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.41.4.Custom")).setTurn());
			paramPanels.add(new BitOptionsParamPanel(deviceConf, 41, 8, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.41.8.Custom")).setTurn());
			paramPanels.add(new BitOptionsParamPanel(deviceConf, 41, 12, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.41.12.Custom")).setTurn());
		}
		
		paramPanels.add(new TitleParamPanel(Common.getStr("DeviceConfEditor.ParamSection.Gate")).setGate().setBasic());
		paramPanels.add(new GateSmParamPanel(deviceConf, false).setGate().setBasic());
		paramPanels.add(new KeyParamPanel(deviceConf, 26, Common.getStr("DeviceConfEditor.Param.26")).setGate().setBasic());
		paramPanels.add(new BoolParamPanel(deviceConf, 30, 0).setGate());
		paramPanels.add(new BoolParamPanel(deviceConf, 30, 1).setGate());
		paramPanels.add(new BoolParamPanel(deviceConf, 38, 1).setGate());
		paramPanels.add(new RangeParamPanel(deviceConf, 12, sec, 1000, 60000, null, null).setGate().setBasic());
		paramPanels.add(new RangeParamPanel(deviceConf, 15, sec, 1000, 60000, null, Common.getStr("DeviceConfEditor.Param.15.value60000")).setGate().setBasic());
		paramPanels.add(new RangeParamPanel(deviceConf, 7, sec, 50, 10000, null, null).setGate());
		paramPanels.add(new RangeParamPanel(deviceConf, 8, sec, 0, 10000, null, null).setGate());
		paramPanels.add(new RangeParamPanel(deviceConf, 11, sec, 1000, 60000, null, null).setGate());
		paramPanels.add(new RangeParamPanel(deviceConf, 13, sec, 0, 5000, null, null).setGate());
		paramPanels.add(new RangeParamPanel(deviceConf, 16, sec, 0, 60000, null, null).setGate());
		paramPanels.add(new RangeParamPanel(deviceConf, 17, sec, 0, 5000, Common.getStr("DeviceConfEditor.Param.17.value0"), null).setGate());
		paramPanels.add(new RangeParamPanel(deviceConf, 43, sec, 100, 10000, null, null).setGate());
		paramPanels.add(new BitOptionsParamPanel(deviceConf, 38, 5, 2).setGate());
		
		paramPanels.add(new TitleParamPanel(Common.getStr("DeviceConfEditor.ParamSection.Reg")).setReg().setBasic());
		paramPanels.add(new BoolParamPanel(deviceConf, 30, 12).setReg().setBasic());
		
		// Passing the same container on every call adds each panel once; visibility is then
		// handled only by refilter.
		if (xPanelToAddTo != null)
		{
			for (ParamPanel xPanel : paramPanels)
			{
				xPanelToAddTo.add(xPanel);
			}
		}
	}
	
	/**
	 * Builds the whole dialog, applies the starting filter state from eConfHint and then runs
	 * refilter once so the initial layout matches the checkboxes. A null xDeviceConf is replaced
	 * by a new DeviceConf built from style, so execute can also create a configuration from
	 * scratch.
	 */
	protected DeviceConfEditor(JFrame xOwner, DeviceConf xDeviceConf, HwConf eConfHint, boolean[] bBranchAvail, ConfigurationStyle style)
	{
		super(xOwner, Common.getStr("DeviceConfEditor.Title"));
		// The minimum size is derived from the owner, e.g. an owner of 1200x900 gives a minimum of
		// 1100x700.
		this.setMinimumSize(new Dimension(xOwner.getWidth() - 100, xOwner.getHeight() - 200));
		this.setLocation(MainWindow.get().getX() + MainWindow.get().getWidth() / 2 - this.getWidth() / 2, 
				MainWindow.get().getY() + MainWindow.get().getHeight() / 2 - this.getHeight() / 2);
		this.setResizable(true);
		
		deviceConf = xDeviceConf;
		// The null check has to come before fillParamPanels and the tab setup, because they all
		// read deviceConf.
		if (deviceConf == null)
		{
			deviceConf = new DeviceConf(style);
		}
		this.style = style;
		
		this.branchAvail = bBranchAvail;
		
		//основное разбиение контейнера
		this.setLayout(new BorderLayout());
		
		// One listener is shared by all six filter checkboxes, so any toggle triggers the same
		// full relayout.
		ActionListener xFilterActionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				refilter();
			}
		};
		
		//панель с фильтром
		JPanel xFilterPanel = new JPanel();
		add(xFilterPanel, BorderLayout.NORTH);
		//панель фильтров распределяется в столбик
		xFilterPanel.setLayout(new GridLayout(0, 1));
		//рисуем рамку с названием для панели
		xFilterPanel.setBorder(new TitledBorder(Common.getStr("DeviceConfEditor.Filter")));
		//чекбокс "общие"
		filterCommon = new JCheckBox(Common.getStr("DeviceConfEditor.Filter.Common"));
		xFilterPanel.add(filterCommon);
		filterCommon.addActionListener(xFilterActionListener);
		//чекбокс "для проходной"
		filterDoor = new JCheckBox(Common.getStr("DeviceConfEditor.Filter.Door"));
		xFilterPanel.add(filterDoor);
		filterDoor.addActionListener(xFilterActionListener);
		//чекбокс "для турникета"
		filterTurn = new JCheckBox(Common.getStr("DeviceConfEditor.Filter.Turn"));
		xFilterPanel.add(filterTurn);
		filterTurn.addActionListener(xFilterActionListener);
		//чекбокс "для калитки/шлагбаума"
		filterGate = new JCheckBox(Common.getStr("DeviceConfEditor.Filter.Gate"));
		xFilterPanel.add(filterGate);
		filterGate.addActionListener(xFilterActionListener);
		//чеобкс "для регистратора"
		filterReg = new JCheckBox(Common.getStr("DeviceConfEditor.Filter.Reg"));
		xFilterPanel.add(filterReg);
		filterReg.addActionListener(xFilterActionListener);
		
		//включаем чекбокс в соответствии с тем, какой тип конфигурации нам сказали открыть
		if (eConfHint == HwConf.DOOR)
			filterDoor.setSelected(true);
		else
		if (eConfHint == HwConf.TURNSTILE)
			filterTurn.setSelected(true);
		else
		if (eConfHint == HwConf.GATE)
			filterGate.setSelected(true);
		else
		if (eConfHint == HwConf.REG)
			filterReg.setSelected(true);
		else
		{
			// With no matching hint, all four specific categories are selected. Common is left
			// unchecked in every branch, so panels tagged only common start hidden until the user
			// checks it.
			filterDoor.setSelected(true);
			filterTurn.setSelected(true);
			filterGate.setSelected(true);
			filterReg.setSelected(true);
		}
		
		tabbedPane = new JTabbedPane();
		add(tabbedPane, BorderLayout.CENTER);
		
		paramPanel = new JPanel();

		tabbedPane.add(Common.getStr("DeviceConfEditor.Params"), paramPanel);
		
		paramPanel.setLayout(new BorderLayout());
		paramInternalPanel = new JPanel();
		// The null layout must be set before fillParamPanels adds children, so that no layout
		// manager repositions them over the bounds refilter sets.
		paramInternalPanel.setLayout(null);
		fillParamPanels(paramInternalPanel);
		paramScroll = new JScrollPane(paramInternalPanel);
		// Without this the wheel would move one pixel per unit; 16 pixels makes scrolling the tall
		// list usable.
		paramScroll.getVerticalScrollBar().setUnitIncrement(16);
		paramPanel.add(paramScroll, BorderLayout.CENTER);
		
		portMapEditor = new PortMapEditor(style);
		tabbedPane.add(Common.getStr("DeviceConfEditor.PortMap"), portMapEditor);
		// The port map tab is loaded from deviceConf once here; later edits stay inside the
		// editor.
		portMapEditor.setData(deviceConf.getPortMap());
		
		portReaderEditor = new PortReaderEditor(style);
		tabbedPane.add(Common.getStr("DeviceConfEditor.PortReaderMap"), portReaderEditor);
		ArrayList<PortReaderData> data = new ArrayList<PortReaderData>();
		// Parameter 36 packs two port reader entries: the low byte goes to index 1 and the next
		// byte to index 2, and a zero byte adds no entry. For example, 0x0305 gives value 5 for
		// index 1 and value 3 for index 2.
		int param = deviceConf.getParam(36);
		if ((param & 0xFF) != 0)
			data.add(new PortReaderData(param & 0xFF, 1));
		if (((param >> 8) & 0xFF) != 0)
			data.add(new PortReaderData((param >> 8) & 0xFF, 2));
		// Parameter 37 is decoded the same way for indices 3 and 4, but only when the style has
		// exactly 4 ports.
		if (this.style.getPortCount() == 4)
		{
			param = deviceConf.getParam(37);
			if ((param & 0xFF) != 0)
				data.add(new PortReaderData(param & 0xFF, 3));
			if (((param >> 8) & 0xFF) != 0)
				data.add(new PortReaderData((param >> 8) & 0xFF, 4));
		}
		portReaderEditor.setData(data);
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		add(bottomPanel, BorderLayout.SOUTH);
		
		filterOnlyBasic = new JCheckBox(Common.getStr("DeviceConfEditor.OnlyBaseParams"));
		filterOnlyBasic.addActionListener(xFilterActionListener);
		// Only-basic starts selected; setSelected fires no action event, so the closing refilter
		// call is what applies it.
		filterOnlyBasic.setSelected(true);
		JPanel filterOnlyPanel = new JPanel();
		filterOnlyPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		filterOnlyPanel.setPreferredSize(new Dimension(320, 68));
		JButton xSetToDefaultButton = new JButton(Common.getStr("DeviceConfEditor.SetToDefault"));
		xSetToDefaultButton.setPreferredSize(new Dimension(310, 30));
		xSetToDefaultButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onSetToDefaultClick();
			}
		});
		filterOnlyPanel.add(filterOnlyBasic);
		filterOnlyPanel.add(xSetToDefaultButton);
		bottomPanel.add(filterOnlyPanel, BorderLayout.WEST);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		JPanel bPanel = new JPanel();
		bPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		bottomPanel.add(buttonPanel, BorderLayout.EAST);
		
		JButton xOkButton = new JButton(Common.getStr("DeviceConfEditor.Ok"));
		xOkButton.setPreferredSize(new Dimension(200, 30));
		xOkButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onOkClick();
			}
		});
		bPanel.add(xOkButton);
		
		JButton xCancelButton = new JButton(Common.getStr("DeviceConfEditor.Cancel"));
		xCancelButton.setPreferredSize(new Dimension(200, 30));
		xCancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onCancelClick();
			}
		});
		bPanel.add(xCancelButton);
		
		buttonPanel.add(bPanel, BorderLayout.SOUTH);

		// Apply the filter for the first time
		this.refilter();
	}
	
	/**
	 * Returns the edited configuration when OK was accepted, or null when the dialog was closed
	 * any other way, including Cancel.
	 */
	public static DeviceConf execute(JFrame xOwner, DeviceConf xDeviceConf, HwConf eConfHint, boolean[] bBranchAvail, ConfigurationStyle style)
	{
		DeviceConfEditor xInstance = new DeviceConfEditor(xOwner, xDeviceConf, eConfHint, bBranchAvail, style);
		xInstance.setVisible(true); // This call is blocking, once this returns, dialog is already closed
		// okPressed stays false for any close that bypasses onOkClick's success path, so a window
		// close also yields null.
		if (xInstance.okPressed == false)
			return null;
		return xInstance.deviceConf;
	}
	
	/**
	 * Recomputes which parameter panels are visible and stacks the visible ones at x=0 with width
	 * 550, each keeping its own height. For example, visible panels of heights 30 and 40 are
	 * placed at y=0 and y=30, and the container's preferred height becomes 70.
	 */
	private void refilter()
	{
		int y = 0;
		for (ParamPanel xPanel : paramPanels)
		{
			boolean b = false;
			
			// A panel is shown if any selected category checkbox matches any of its tags; these
			// checks only ever turn b on.
			if (filterCommon.isSelected() && xPanel.isCommon()) b = true;
			if (filterDoor.isSelected() && xPanel.isDoor()) b = true;
			if (filterTurn.isSelected() && xPanel.isTurn()) b = true;
			if (filterGate.isSelected() && xPanel.isGate()) b = true;
			if (filterReg.isSelected() && xPanel.isReg()) b = true;
			
			// The only-basic filter runs last so it can override every category match above.
			if (filterOnlyBasic.isSelected() && !xPanel.isBasic()) b = false;
			
			if (b)
			{
				// Width is fixed at 550 because the container has no layout manager to size the
				// panels.
				xPanel.setBounds(0, y, 550, xPanel.getHeight());
				xPanel.setVisible(true);
				y += xPanel.getHeight();
			}
			else
			{
				xPanel.setVisible(false);
			}
		}
		// The preferred size tells the scroll pane how much to scroll; hidden panels add nothing
		// to y.
		paramInternalPanel.setPreferredSize(new Dimension(550, y));
	}
	
	/**
	 * Validates the port map and then the port reader tab, both writing messages into one buffer
	 * between the preface and postface strings. It closes the dialog with okPressed set only when
	 * no errors are found.
	 */
	private void onOkClick()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Common.getStr("PortMapEditor.Error.Preface"));
		// n is a running number passed to each validate call, and each call's return value is
		// added to it so the second editor continues the count where the first stopped.
		int n = 1;
		n += portMapEditor.validate(sb, n);
		n += portReaderEditor.validate(sb, n, deviceConf);
		// Anything above the starting value of 1 means at least one validator reported a problem,
		// so the dialog stays open and the collected text is shown.
		if (n > 1)
		{
			sb.append(Common.getStr("PortMapEditor.Error.Postface"));
			InfoTextDialog.execute(this, Common.getStr("Common.error"), sb.toString());
			return;
		}
		// All is fine
		okPressed = true;
		// Dispose comes after okPressed is set, so execute reads the final value once it resumes.
		dispose();
	}
	
	private void onCancelClick()
	{
		dispose();
	}
	
	/**
	 * Asks for confirmation, resets deviceConf to its defaults and then refreshes every parameter
	 * panel from the reset data. Declining the prompt leaves everything unchanged.
	 */
	private void onSetToDefaultClick()
	{
		if (!Common.askConfirm(this, Common.getStr("DeviceConfEditor.SetToDefault.ConfirmText"), Common.getStr("DeviceConfEditor.SetToDefault.ConfirmTitle")))
			return;
		deviceConf.setDefaults();
		// The panels need this refresh because setDefaults changes deviceConf directly. Only
		// paramPanels are updated here; the port map and port reader tabs keep their current
		// contents.
		for (ParamPanel xPanel : paramPanels)
		{
			xPanel.updateValueByData();
		}
	}
}
