/*
 * Shows the memory state of a group of scanned devices and lets the user format their memory,
 * write a database, read or write an image, or update their microcode. A static execute method
 * scans variables from the chosen devices, drops devices with partial results, and builds the
 * dialog on the remaining map of scan records. The constructor lays out panels with absolute
 * bounds and works out the newest key and rule format that all devices support. It then fills the
 * fields through updateRevisionVal, updateMemParams and updateFormatResult, in that order. Each
 * action button hands the sorted device ids and the scan map to another dialog, then disposes this
 * one.
 */
package com.zennenia.tc.unit1.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.hwtab.upgrade.ui.FwUpgradeCommand;
import com.zennenia.tc.hwtab.upgrade.ui.FwUpgradeDialog;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.UnitMemory;
import com.zennenia.tc.unit1.fw.UnitMemoryFile;
import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Every summary field is reduced over all devices: when they agree, the common value is shown;
 * otherwise the field shows an asterisk and the comment label is made visible.
 */
public class MainOperationDialog extends TCDialog {
	/**
	 * Scan records keyed by device id. By the time the dialog is built, execute has left only
	 * devices with every requested variable, and every update and action method iterates this map.
	 */
	Map<Integer, ConfScannerDialog.ResultRecord> confScanResult;
	
	JTabbedPane actionTabbedPane;
	JTextField revisionValLabel;
	JTextField formatStateValLabel;
	JTextField memAvailValLabel;
	JTextField badMemAvailValLabel;
	JTextField keyMemUsageValLabel;
	JTextField ruleMemUsageValLabel;
	JTextField logMemUsageValLabel;

	JLabel ruleMemAllocationLabel;
	JLabel ruleMemAllocationMinLabel;
	JSlider ruleMemAllocationSlider;
	JLabel ruleMemAllocationMaxLabel;
	JLabel keyMemAllocationLabel;
	JLabel keyMemAllocationMinLabel;
	JSlider keyMemAllocationSlider;
	JLabel keyMemAllocationMaxLabel;
	JLabel ruleMemCapLabel;
	JTextField ruleMemCapValLabel;
	JLabel keyMemCapLabel;
	JTextField keyMemCapValLabel;
	JLabel logMemCapLabel;
	JTextField logMemCapValLabel;
	JLabel commentLabel;
	
	/**
	 * Common FRAM and flash byte counts across all devices, or -1 when devices disagree;
	 * updateFormatResult treats -1 as a reason to disable the format layout.
	 */
	int framMemAvail;
	int flashMemAvail;
	/**
	 * Newest format versions that every device supports, chosen in the constructor; -1 means no
	 * common version, and the mask version is only ever 1 or -1.
	 */
	int suggestedKeyFormatVer;
	int suggestedRuleFormatVer;
	int suggestedMaskFormatVer;
	/**
	 * Sector split last computed by updateFormatResult from the two slider values.
	 */
	int keySectors;
	int ruleSectors;
	int logSectors;
	/**
	 * Shares of the available sectors given to keys, rules and logs; onFormatClick passes these
	 * fractions, not the sector counts, to the format dialog.
	 */
	double keySpace;
	double ruleSpace;
	double logSpace;
	
	/**
	 * The first device sets the result and any later mismatch sets it to -1; after that, a further
	 * device leaves it at -1 unless its own revision is -1. Revisions 5, 5 and 7 give -1 and the
	 * field shows "(*)". An empty map also leaves -1.
	 */
	protected void updateRevisionVal() {
		int iRes=-1;
		boolean bResValid=false;
		for (Integer device: confScanResult.keySet()) {
			int iRev=confScanResult.get(device).getVarValue(DevVar.FE_VAR_SWREVISION);
			if (bResValid) {
				if (iRes!=iRev) {
					iRes=-1;
				};
			} else {
				iRes=iRev;
				bResValid=true;
			};
		};
		if (iRes==-1) {
			revisionValLabel.setText("(*)");
			commentLabel.setVisible(true);
		} else {
			revisionValLabel.setText(Common.parseSwRevision(iRes));			
		};
	};
	
	/**
	 * Keeps the caller's map as it is; the reductions below rely on execute having already removed
	 * devices with partial results.
	 */
	protected MainOperationDialog(JFrame xOwner, Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult) {
		super(xOwner,Common.getStr("Unit1.MainOperationDialog.Title"));

		// Developer mode adds the write-image button and the read tab; without it the read panel
		// is still built but never added to the tabs.
		boolean develMode=Configuration.get().getValueBoolean("DevelMode");

		confScanResult=xConfScanResult; 

		// With a null layout every component is placed with setBounds, so each panel's bounds must
		// be set before y is advanced by its height. Panels use w=800 split into two columns of
		// 400, the left one at x=5 and the right one at x=405.
		setLayout(null);

		int y=5;
		int w=800;

		// Devices: caption, list
		JPanel xDevListPanel=new JPanel();
		add(xDevListPanel);
		xDevListPanel.setBorder(new TitledBorder(Common.getStr("Unit1.MainOperationDialog.DevList")));
		xDevListPanel.setLayout(null);
		xDevListPanel.setBounds(5,y,w/2,90);

		JTextField xDevListLabel=new JTextField();
		xDevListLabel.setEditable(false);
		xDevListPanel.add(xDevListLabel);
		xDevListLabel.setBounds(10,20,360,20);

		// Microcode: caption, revision, update {button}, technical details {button} 
		JPanel xPlatformPanel=new JPanel();
		add(xPlatformPanel);
		xPlatformPanel.setBorder(new TitledBorder(Common.getStr("Unit1.MainOperationDialog.Platform")));
		xPlatformPanel.setLayout(null);
		xPlatformPanel.setBounds(5+w/2,y,w/2,90);

		JLabel xRevisionLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Platform.CodeRevision"));
		xPlatformPanel.add(xRevisionLabel);
		xRevisionLabel.setBounds(10,20,200,20);

		revisionValLabel=new JTextField();
		revisionValLabel.setEditable(false);
		xPlatformPanel.add(revisionValLabel);
		revisionValLabel.setBounds(210,20,50,20);

		JButton xMicrocodeUpdateButton=new JButton(Common.getStr("Unit1.MainOperationDialog.Platform.CodeRevision.update"));
		// The update button is added for every vendor id except "u"; for that id it appears only
		// when EnableMcuUpdate is set in the configuration.
		if (!("u".equals(Common.getVendorId())) || (Configuration.get().getValueBoolean("EnableMcuUpdate"))) {
			xPlatformPanel.add(xMicrocodeUpdateButton);
		};
		xMicrocodeUpdateButton.setBounds(270,20,110,20);
		xMicrocodeUpdateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				onMicrocodeUpdateClick();
			};
		});
		
		JButton xTechPlatformInfoButton=new JButton(Common.getStr("Unit1.MainOperationDialog.Platform.TechDetails"));
		xPlatformPanel.add(xTechPlatformInfoButton);
		xTechPlatformInfoButton.setBounds(210,50,170,20);
		xTechPlatformInfoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				onTechPlatformInfoClick();
			};
		});
		
		// Moves y below the top row: 5+90+5 gives 100 for the memory panel and the action panel.
		y+=xPlatformPanel.getHeight()+5;
		
		// Memory: caption, format state; the other memory fields are created but not shown
		JPanel xMemPanel=new JPanel();
		add(xMemPanel);
		xMemPanel.setBorder(new TitledBorder(Common.getStr("Unit1.MainOperationDialog.Memory")));
		xMemPanel.setLayout(null);
		xMemPanel.setBounds(5,y,w/2,210);

		JLabel xFormatStateLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Memory.FormatState"));
		xMemPanel.add(xFormatStateLabel);
		xFormatStateLabel.setBounds(10,20,200,20);

		formatStateValLabel=new JTextField();
		formatStateValLabel.setEditable(false);
		xMemPanel.add(formatStateValLabel);
		formatStateValLabel.setBounds(210,20,160,20);

		JLabel xMemAvailLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Memory.MemAvailable"));
		xMemAvailLabel.setBounds(10,50,200,20);

		memAvailValLabel=new JTextField();
		memAvailValLabel.setEditable(false);
		memAvailValLabel.setBounds(210,50,160,20);

		JLabel xBadMemAvailLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Memory.IncludingBad"));
		xBadMemAvailLabel.setBounds(10,70,200,20);

		badMemAvailValLabel=new JTextField();
		badMemAvailValLabel.setEditable(false);
		badMemAvailValLabel.setBounds(210,70,160,20);

		JLabel xKeyMemUsageLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Memory.KeyMemUsage"));
		xKeyMemUsageLabel.setBounds(10,100,200,20);

		keyMemUsageValLabel=new JTextField();
		keyMemUsageValLabel.setEditable(false);
		keyMemUsageValLabel.setBounds(210,100,160,20);

		JLabel xRuleMemUsageLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Memory.RuleMemUsage"));
		xRuleMemUsageLabel.setBounds(10,120,200,20);

		ruleMemUsageValLabel=new JTextField();
		ruleMemUsageValLabel.setEditable(false);
		ruleMemUsageValLabel.setBounds(210, 120, 160, 20);

		JLabel xLogMemUsageLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Memory.LogMemUsage"));
		xLogMemUsageLabel.setBounds(10,140,200,20);

		logMemUsageValLabel=new JTextField();
		logMemUsageValLabel.setEditable(false);
		logMemUsageValLabel.setBounds(210, 140, 160, 20);

		// Actions: caption & sel(format,read,write) in tab, empty
		// ---- Format: Rule mem caption, slider, Key mem caption, slider, Rule capacity, Key capacity, Log capacity, do it
		JPanel xFormatActionPanel=new JPanel();
		xFormatActionPanel.setLayout(null);

		ruleMemAllocationLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Format.RuleMemAllocation"));
		xFormatActionPanel.add(ruleMemAllocationLabel);
		ruleMemAllocationLabel.setBounds(5,10,140,20);

		ruleMemAllocationMinLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Format.min"));
		xFormatActionPanel.add(ruleMemAllocationMinLabel);
		ruleMemAllocationMinLabel.setBounds(145,10,30,20);

		ruleMemAllocationSlider=new JSlider();
		xFormatActionPanel.add(ruleMemAllocationSlider);
		ruleMemAllocationSlider.setBounds(175,10,w/2-175-35,20);
		// The slider value divided by the 1024 maximum is the share of the allowed sectors that
		// goes to rules; the default of 1024/16=64 gives one sixteenth.
		ruleMemAllocationSlider.setMaximum(1024);
		ruleMemAllocationSlider.setValue(ruleMemAllocationSlider.getMaximum()/16);

		// The listener is attached after the default value is set, so the setValue above does not
		// call updateFormatResult before the memory sizes and format versions exist.
		ruleMemAllocationSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateFormatResult();
			};
		});

		ruleMemAllocationMaxLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Format.max"));
		xFormatActionPanel.add(ruleMemAllocationMaxLabel);
		ruleMemAllocationMaxLabel.setBounds(w/2-35,10,30,20);

		keyMemAllocationLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Format.KeyMemAllocation"));
		xFormatActionPanel.add(keyMemAllocationLabel);
		keyMemAllocationLabel.setBounds(5,30,140,20);

		keyMemAllocationMinLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Format.min"));
		xFormatActionPanel.add(keyMemAllocationMinLabel);
		keyMemAllocationMinLabel.setBounds(145,30,30,20);

		keyMemAllocationSlider=new JSlider();
		xFormatActionPanel.add(keyMemAllocationSlider);
		keyMemAllocationSlider.setBounds(175,30,w/2-175-35,20);
		keyMemAllocationSlider.setMaximum(1024);
		// Keys default to the full maximum, so by default keys take the whole key limit left by
		// rules, and logs get whatever remains.
		keyMemAllocationSlider.setValue(keyMemAllocationSlider.getMaximum());

		keyMemAllocationSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateFormatResult();
			};
		});

		keyMemAllocationMaxLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Format.max"));
		xFormatActionPanel.add(keyMemAllocationMaxLabel);
		keyMemAllocationMaxLabel.setBounds(w/2-35,30,30,20);

		ruleMemCapLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Format.RuleMemCap"));
		xFormatActionPanel.add(ruleMemCapLabel);
		ruleMemCapLabel.setBounds(5,60,100,20);

		ruleMemCapValLabel=new JTextField();
		ruleMemCapValLabel.setEditable(false);
		xFormatActionPanel.add(ruleMemCapValLabel);
		ruleMemCapValLabel.setBounds(105,60,80,20);

		keyMemCapLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Format.KeyMemCap"));
		xFormatActionPanel.add(keyMemCapLabel);
		keyMemCapLabel.setBounds(5,80,100,20);

		keyMemCapValLabel=new JTextField();
		keyMemCapValLabel.setEditable(false);
		xFormatActionPanel.add(keyMemCapValLabel);
		keyMemCapValLabel.setBounds(105,80,80,20);

		logMemCapLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.Format.LogMemCap"));
		xFormatActionPanel.add(logMemCapLabel);
		logMemCapLabel.setBounds(5,100,100,20);

		logMemCapValLabel=new JTextField();
		logMemCapValLabel.setEditable(false);
		xFormatActionPanel.add(logMemCapValLabel);
		logMemCapValLabel.setBounds(105,100,80,20);

		JButton xFormatButton=new JButton(Common.getStr("Unit1.MainOperationDialog.Format.doIt"));
		xFormatActionPanel.add(xFormatButton);
		xFormatButton.setBounds(210,130,170,20);
		xFormatButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				onFormatClick();
			};
		});

		// ---- Read: read image
		JPanel xReadActionPanel=new JPanel();
		xReadActionPanel.setLayout(null);

		JButton xReadImageButton=new JButton(Common.getStr("Unit1.MainOperationDialog.Read.readImage"));
		xReadActionPanel.add(xReadImageButton);
		xReadImageButton.setBounds(210,130,170,20);
		xReadImageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				onReadImageClick();
			};
		});

		// ---- Write: Write DB, write Image
		JPanel xWriteActionPanel=new JPanel();
		xWriteActionPanel.setLayout(null);

		JButton xWriteDbButton=new JButton(Common.getStr("Unit1.MainOperationDialog.Write.writeDb"));
		xWriteActionPanel.add(xWriteDbButton);
		xWriteDbButton.setBounds(110,100,270,20);
		xWriteDbButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				onWriteDbClick();
			};
		});

		if (develMode) {
			JButton xWriteImageButton=new JButton(Common.getStr("Unit1.MainOperationDialog.Write.writeImage"));
			xWriteActionPanel.add(xWriteImageButton);
			xWriteImageButton.setBounds(210,130,170,20);
			xWriteImageButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent xEvent) {
					onWriteImageClick();
				};
			});
		};

		// BorderLayout lets the tab pane fill the panel. The tab order (format, write, then read
		// in developer mode) matches the page indexes 0, 1 and 2 used by executeFormat,
		// executeWrite and executeRead.
		JPanel xActionPanel=new JPanel();
		add(xActionPanel);
		
		xActionPanel.setLayout(new BorderLayout());
		xActionPanel.setBounds(5+w/2,y,w/2,210);

		actionTabbedPane=new JTabbedPane(SwingConstants.TOP);
		xActionPanel.add(actionTabbedPane,BorderLayout.CENTER);

		actionTabbedPane.addTab(Common.getStr("Unit1.MainOperationDialog.Format"),Common.createImageIcon("icon-tab-devmanagement-mem-format.gif"),xFormatActionPanel);
		actionTabbedPane.addTab(Common.getStr("Unit1.MainOperationDialog.Write"),Common.createImageIcon("icon-tab-devmanagement-mem-write.gif"),xWriteActionPanel);
		if (develMode) {
			actionTabbedPane.addTab(Common.getStr("Unit1.MainOperationDialog.Read"),Common.createImageIcon("icon-tab-devmanagement-mem-read.gif"),xReadActionPanel);
		};

		// Comment (Memory values differ...)
		y+=xActionPanel.getHeight()+5;
		// One shared note that the update methods make visible whenever a reduced value differs
		// between devices.
		commentLabel=new JLabel(Common.getStr("Unit1.MainOperationDialog.valDiffersComment"));
		commentLabel.setBounds(5,y,w,20);
		y+=commentLabel.getHeight();

		setSize(w+20,y+40);
		center();

		// Calculate maximal (by capabilities) format version for devices
		boolean bEveryoneCanStoreMaskV1=true;
		boolean bEveryoneCanRunV11=true;
		boolean bEveryoneCanRunV22=true;
		boolean bEveryoneCanRunV23=true;
		boolean bEveryoneCanRunV24=true;
		boolean bEveryoneCanRunV34=true;
		boolean bEveryoneCanRunV35=true;
		boolean bEveryoneCanRunV45=true;
		boolean bEveryoneCanRunV56=true;
		
		for (Integer xDevice: confScanResult.keySet()) {
			int iKeyFormatCap=ConfScannerDialog.extractVarValueFromResult(confScanResult,xDevice,DevVar.FE_VAR_DB_KEY_FORMAT);
			int iRuleFormatCap=ConfScannerDialog.extractVarValueFromResult(confScanResult,xDevice,DevVar.FE_VAR_DB_RULE_FORMAT);
			ConfScannerDialog.extractVarValueFromResult(confScanResult,xDevice,DevVar.FE_VAR_DB_LOG_FORMAT);

			// Key formats 1 to 5 are bits 0x01, 0x02, 0x10, 0x20 and 0x40, and mask format 1 is
			// bit 0x04 in the same word. Rule formats 1 to 6 are bits 0x01 through 0x20. For
			// example, a key word of 0x17 sets key formats 1, 2 and 3 and mask format 1.
			boolean bKeyFormat1=((iKeyFormatCap&0x01)!=0);
			boolean bKeyFormat2=((iKeyFormatCap&0x02)!=0);
			boolean bKeyFormat3=((iKeyFormatCap&0x10)!=0);
			boolean bKeyFormat4=((iKeyFormatCap&0x20)!=0);
			boolean bKeyFormat5=((iKeyFormatCap&0x40)!=0);
			boolean bMaskFormat1=((iKeyFormatCap&0x04)!=0);

			boolean bRuleFormat1=((iRuleFormatCap&0x01)!=0);
			boolean bRuleFormat2=((iRuleFormatCap&0x02)!=0);
			boolean bRuleFormat3=((iRuleFormatCap&0x04)!=0);
			boolean bRuleFormat4=((iRuleFormatCap&0x08)!=0);
			boolean bRuleFormat5=((iRuleFormatCap&0x10)!=0);
			boolean bRuleFormat6=((iRuleFormatCap&0x20)!=0);

			if (!bMaskFormat1) {
				bEveryoneCanStoreMaskV1=false;
			};

			// Only the eight key and rule pairs tested here can be suggested; other combinations a
			// device reports are not considered.
			if ((!bKeyFormat1) || (!bRuleFormat1)) {
				bEveryoneCanRunV11=false;
			};

			if ((!bKeyFormat2) || (!bRuleFormat2)) {
				bEveryoneCanRunV22=false;
			};

			if ((!bKeyFormat2) || (!bRuleFormat3)) {
				bEveryoneCanRunV23=false;
			};

			if ((!bKeyFormat2) || (!bRuleFormat4)) {
				bEveryoneCanRunV24=false;
			};

			if ((!bKeyFormat3) || (!bRuleFormat4)) {
				bEveryoneCanRunV34=false;
			};

			if ((!bKeyFormat3) || (!bRuleFormat5)) {
				bEveryoneCanRunV35=false;
			};

			if ((!bKeyFormat4) || (!bRuleFormat5)) {
				bEveryoneCanRunV45=false;
			};

			if ((!bKeyFormat5) || (!bRuleFormat6)) {
				bEveryoneCanRunV56=false;
			};
		};

		// Mask format 1 is suggested only if every device can store it. The chain below picks the
		// newest common pair, checking from 5/6 down to 1/1. For example, one device with key
		// formats 3 and 4 and another with only key format 3, both with rule format 5, get key 3
		// and rule 5. If no pair is common, both versions are -1.
		suggestedMaskFormatVer=bEveryoneCanStoreMaskV1?1:-1;

		// Suggest key format to put on devices
		if (bEveryoneCanRunV56) {
			suggestedKeyFormatVer=5; suggestedRuleFormatVer=6;
		} else if (bEveryoneCanRunV45) {
			suggestedKeyFormatVer=4; suggestedRuleFormatVer=5;
		} else if (bEveryoneCanRunV35) {
			suggestedKeyFormatVer=3; suggestedRuleFormatVer=5;
		} else if (bEveryoneCanRunV34) {
			suggestedKeyFormatVer=3; suggestedRuleFormatVer=4;
		} else if (bEveryoneCanRunV24) {
			suggestedKeyFormatVer=2; suggestedRuleFormatVer=4;
		} else if (bEveryoneCanRunV23) {
			suggestedKeyFormatVer=2; suggestedRuleFormatVer=3;
		} else if (bEveryoneCanRunV22) {
			suggestedKeyFormatVer=2; suggestedRuleFormatVer=2;
		} else if (bEveryoneCanRunV11) {
			suggestedKeyFormatVer=1; suggestedRuleFormatVer=1;
		} else {
			suggestedKeyFormatVer=-1; suggestedRuleFormatVer=-1;
		}; 

		xDevListLabel.setText(Common.getDevList(confScanResult.keySet())); 
		// updateFormatResult reads framMemAvail and flashMemAvail, which updateMemParams writes,
		// and the suggested versions set just above, so it must run last.
		updateRevisionVal(); updateMemParams(); updateFormatResult();
	};
	
	/**
	 * iPageIndex picks the tab that opens: 0 for format, 1 for write, 2 for read. A null scan
	 * result returns without showing a dialog.
	 */
	protected static void execute(final JFrame xOwner, int[] iDevices, int iPageIndex) {
		int[] varsToCollect={DevVar.FE_VAR_HWCAP,DevVar.FE_VAR_SWCAP,DevVar.FE_VAR_SWREVISION,DevVar.FE_VAR_FIRSTNETID,DevVar.FE_VAR_HWPLATFORM,DevVar.FE_VAR_DB_KEY_FORMAT,DevVar.FE_VAR_DB_RULE_FORMAT,DevVar.FE_VAR_DB_LOG_FORMAT,DevVar.FE_VAR_NETIDCOUNT,DevVar.FE_VAR_SERIALNUMBER,DevVar.FE_VAR_FLAGS,DevVar.FE_VAR_CAPS,DevVar.FE_VAR_SWREVBRANCH};
		Map<Integer, ConfScannerDialog.ResultRecord> xConfScanResult=ConfScannerDialog.execute(xOwner,iDevices,true,varsToCollect,true);
		if (xConfScanResult==null) return;
		
		// Devices whose scan lacks any requested variable are removed so every later reduction
		// sees complete records. If none remain, the user is told and no dialog opens; otherwise
		// the user is told that some were dropped, and the dialog opens on the rest.
		int[] devicesToIgnore=ConfScannerDialog.getPartialResultDevices(xConfScanResult,iDevices,varsToCollect,true);
		if (devicesToIgnore.length>0) {
			for (int iDevice: devicesToIgnore) {
				xConfScanResult.remove(Integer.valueOf(iDevice));
			};
		};
		if (devicesToIgnore.length>0) {
			if (xConfScanResult.size()==0) {
				Common.info(xOwner,Common.getStr("Unit1.MainOperationDialog.partialColDevsRemovedAll"));
				return;
			};
			Common.info(xOwner,Common.getStr("Unit1.MainOperationDialog.partialColDevsRemoved"));
		};

		MainOperationDialog xInstance=new MainOperationDialog(xOwner, xConfScanResult);
		xInstance.actionTabbedPane.setSelectedIndex(iPageIndex);
		xInstance.setVisible(true);
	};
	
	public static void executeFormat(final JFrame xOwner, int[] iDevices) {
		execute(xOwner,iDevices,0);
	};

	public static void executeWrite(final JFrame xOwner, int[] iDevices) {
		execute(xOwner,iDevices,1);
	};

	public static void executeRead(final JFrame xOwner, int[] iDevices) {
		execute(xOwner,iDevices,2);
	};

	/**
	 * Reduces memory sizes and file-system figures over all devices, stores the common FRAM and
	 * flash sizes for updateFormatResult, and fills the memory fields. Each figure starts from the
	 * first device and becomes -1 at the first mismatch.
	 */
	protected void updateMemParams() {
		// Read avail mem
		int iFramRes=-1;
		int iFlashRes=-1;
		boolean bFramResValid=false;
		boolean bFlashResValid=false;
		for (Integer device: confScanResult.keySet()) {
			ConfScannerDialog.ResultRecord xRecord=confScanResult.get(device);

			// Memory sizes are looked up by the capability bits that both hardware and software
			// report, so a bit set in only one of them does not count.
			int iCapIndex=xRecord.getVarValue(DevVar.FE_VAR_HWCAP)&xRecord.getVarValue(DevVar.FE_VAR_SWCAP);
			int iFram=UnitMemory.getFramBytes(iCapIndex);
			int iFlash=UnitMemory.getFlashBytes(iCapIndex);

			if (bFramResValid) {
				if (iFram!=iFramRes) {
					iFramRes=-1;
				};
			} else {
				iFramRes=iFram;
				bFramResValid=true;
			};

			if (bFlashResValid) {
				if (iFlash!=iFlashRes) {
					iFlashRes=-1;
				};
			} else {
				iFlashRes=iFlash;
				bFlashResValid=true;
			};
		};
		framMemAvail=iFramRes;
		flashMemAvail=iFlashRes; 

		if ((iFramRes==-1) || (iFlashRes==-1)) {
			memAvailValLabel.setText("*");
			commentLabel.setVisible(true);			
		} else {
			// Shown in kilobytes using integer division: 8192 FRAM bytes and 1048576 flash bytes
			// give "8Kb + 1024Kb".
			memAvailValLabel.setText(Integer.toString(iFramRes/1024)+"Kb"+" + "+Integer.toString(iFlashRes/1024)+"Kb");			
		};

		// Read file system data
		boolean bFormattedRes=false;
		boolean bFormattedResValid=false;
		boolean bFormattedResDiffers=false;
		int iBadBlocksRes=-1;
		boolean bBadBlocksResValid=false;
		int iKeysUsedRes=-1;
		int iKeysTotalRes=-1; 
		boolean bKeysResValid=false;
		int iRulesUsedRes=-1;
		int iRulesTotalRes=-1;
		boolean bRulesResValid=false;
		int iLogsUsedRes=-1;
		int iLogsTotalRes=-1;
		boolean bLogsResValid=false;
		
		for (Integer device: confScanResult.keySet()) {
			ConfScannerDialog.ResultRecord xRecord=confScanResult.get(device);

			// Every file-system figure below is read from this sector-0 memory image of the
			// device.
			UnitMemory xMem=xRecord.getSector0Memory();

			// Check signature
			boolean bFormatted=false;
			// A read error on the content type byte counts as unformatted rather than ending the
			// whole reduction.
			try {
				bFormatted=xMem.getByte(UnitMemory.EXTMEM_ADDR_CONTENTTYPEID)==UnitMemory.EXTMEM_CTID_FORMAT1;
			} catch (UnitMemory.UnitMemoryException e) {
				bFormatted=false;
			};

			// Formatted state is a boolean, so a separate differs flag marks disagreement instead
			// of -1; the field shows a state only if every device agrees.
			if (bFormattedResValid) {
				if (bFormatted!=bFormattedRes) {
					bFormattedResDiffers=true;
				};
			} else {
				bFormattedRes=bFormatted; bFormattedResValid=true;
			};

			if (bFormatted) {
				UnitMemoryFile xMemoryFile;

				// #BadBlocks
				xMemoryFile=new UnitMemoryFile(xMem,UnitMemoryFile.FILEIDX_BADBLOCKS);
				// Each file stores its length at offset 4. A zero length means the file is empty
				// and its data is not read; otherwise the bad-block count follows at offset 8.
				int iBadBlocksFileLen=xMemoryFile.getInt(4);
				int iBadBlocks=(iBadBlocksFileLen==0)?0:xMemoryFile.getInt(8);
				if (bBadBlocksResValid) {
					if (iBadBlocks!=iBadBlocksRes) {
						iBadBlocksRes=-1;
					};
				} else {
					iBadBlocksRes=iBadBlocks; bBadBlocksResValid=true;
				};

				// #Keys in use/total
				xMemoryFile=new UnitMemoryFile(xMem,UnitMemoryFile.FILEIDX_KEYS);
				int iKeysFileLen=xMemoryFile.getInt(4);
				// The key file's format byte is at offset 8 and its used count at offset 9. The
				// total is the file length times 128 for format 1 or times 55 for format 2, so a
				// length of 10 in format 2 gives 550. Any other format yields -1, which turns the
				// key field into an asterisk.
				int iKeysFormat=(iKeysFileLen==0)?0:xMemoryFile.getByte(8);
				int iKeysUsed=-1; int iKeysTotal=-1;
				if (iKeysFormat==1) {
					iKeysUsed=xMemoryFile.getInt(9);
					iKeysTotal=iKeysFileLen*128;
				} else if (iKeysFormat==2) {
					iKeysUsed=xMemoryFile.getInt(9);
					iKeysTotal=iKeysFileLen*55;
				} else {
					iKeysUsed=-1; iKeysTotal=-1;
				};
				if (bKeysResValid) {
					if ((iKeysUsed!=iKeysUsedRes) || (iKeysTotal!=iKeysTotalRes)) {
						iKeysUsedRes=-1; iKeysTotalRes=-1;
					};
				} else {
					iKeysUsedRes=iKeysUsed; iKeysTotalRes=iKeysTotal; bKeysResValid=true;
				};

				// #Rules in use/total
				xMemoryFile=new UnitMemoryFile(xMem,UnitMemoryFile.FILEIDX_RULES);
				int iRulesFileLen=xMemoryFile.getInt(4);
				// Rule formats 1, 2 and 3 all give four rules per unit of file length, so a length
				// of 25 gives a total of 100; any other format leaves both counts at -1.
				int iRulesFormat=(iRulesFileLen==0)?0:xMemoryFile.getByte(8);
				int iRulesUsed=-1; int iRulesTotal=-1;
				if (iRulesFormat==1) {
					iRulesUsed=xMemoryFile.getInt(9);
					iRulesTotal=iRulesFileLen*4;
				} else if ((iRulesFormat==2) || (iRulesFormat==3)) {
					iRulesUsed=xMemoryFile.getInt(9);
					iRulesTotal=iRulesFileLen*4;
				}; 
				if (bRulesResValid) {
					if ((iRulesUsed!=iRulesUsedRes) || (iRulesTotal!=iRulesTotalRes)) {
						iRulesUsedRes=-1; iRulesTotalRes=-1;
					};
				} else {
					iRulesUsedRes=iRulesUsed; iRulesTotalRes=iRulesTotal; bRulesResValid=true;
				};

				// #Logs in use/total
				xMemoryFile=new UnitMemoryFile(xMem,UnitMemoryFile.FILEIDX_LOGS);
				int iLogsFileLen=xMemoryFile.getInt(4);
				// The value at offset 16 is shifted right by 3, which divides it by 8, to give the
				// entries used: 800 gives 100. The total is 64 entries per unit of file length.
				int iLogsUsed=xMemoryFile.getInt(16)>>3;
				int iLogsTotal=iLogsFileLen*64;
				if (bLogsResValid) {
					if ((iLogsUsed!=iLogsUsedRes) || (iLogsTotal!=iLogsTotalRes)) {
						iLogsUsedRes=-1; iLogsTotalRes=-1;
					};
				} else {
					iLogsUsedRes=iLogsUsed; iLogsTotalRes=iLogsTotal; bLogsResValid=true;
				};
			} else {
				// An unformatted device forces every count to -1 but leaves the valid flags set.
				// Any later device is then compared against -1, and the counts stay -1 unless that
				// device's own value is -1, so one unformatted device makes the usage fields show
				// asterisks.
				iBadBlocksRes=-1;
				iKeysUsedRes=-1; iKeysTotalRes=-1;
				iRulesUsedRes=-1; iRulesTotalRes=-1;
				iLogsUsedRes=-1; iLogsTotalRes=-1;
			};
			
		};

		// With an empty map or disagreeing devices, the leading icon is removed and an asterisk is
		// shown.
		if ((bFormattedResValid) && (!bFormattedResDiffers)) {
			if (bFormattedRes) {
				FlatSVGIcon icon = Common.createFlatSVGIcon("icon-small-check.svg",Common.IconType.ORIGINAL);
				Common.setCustomColorFilterForFlatSVGIcon(icon,ColorHandler.ForegroundColor.SUCCESS.getColor());
				formatStateValLabel.putClientProperty(FlatClientProperties.TEXT_FIELD_LEADING_ICON,icon);
				formatStateValLabel.setText(Common.getStr("Unit1.MainOperationDialog.Memory.FormatState.1"));
			} else {
				FlatSVGIcon icon = Common.createFlatSVGIcon("icon-small-close.svg",Common.IconType.ORIGINAL);
				Common.setCustomColorFilterForFlatSVGIcon(icon,ColorHandler.ForegroundColor.ERROR.getColor());
				formatStateValLabel.putClientProperty(FlatClientProperties.TEXT_FIELD_LEADING_ICON,icon);
				formatStateValLabel.setText(Common.getStr("Unit1.MainOperationDialog.Memory.FormatState.0"));
			};
		} else {
			formatStateValLabel.putClientProperty(FlatClientProperties.TEXT_FIELD_LEADING_ICON,null);
			formatStateValLabel.setText("*");
			commentLabel.setVisible(true);
		};

		if (iBadBlocksRes==-1) {
			badMemAvailValLabel.setText("*");
			commentLabel.setVisible(true);
		} else {
			// Each bad block counts as half a kilobyte, so 6 blocks show "3.0 Kb".
			badMemAvailValLabel.setText(String.format("%.1f Kb",0.5*(float)iBadBlocksRes));
		};

		if ((iKeysUsedRes==-1) || (iKeysTotalRes==-1)) {
			keyMemUsageValLabel.setText("*");
			commentLabel.setVisible(true);
		} else {
			// The percentage uses float division: 140 used of 550 shows " 140/550 (25.45%)" after
			// the approximation prefix.
			int i1=iKeysUsedRes; int i2=iKeysTotalRes; float f=100.0f*i1/i2;
			keyMemUsageValLabel.setText(Common.getStr("Unit1.MainOperationDialog.Memory.Approx")+String.format(" %d/%d (%4.2f%%)",i1,i2,f));
		};

		if ((iRulesUsedRes==-1) || (iRulesTotalRes==-1)) {
			ruleMemUsageValLabel.setText("*");
			commentLabel.setVisible(true);
		} else {
			int i1=iRulesUsedRes; int i2=iRulesTotalRes; float f=100.0f*i1/i2;
			ruleMemUsageValLabel.setText(Common.getStr("Unit1.MainOperationDialog.Memory.Approx")+String.format(" %d/%d (%4.2f%%)",i1,i2,f));
		};

		if ((iLogsUsedRes==-1) || (iLogsTotalRes==-1)) {
			logMemUsageValLabel.setText("*");
			commentLabel.setVisible(true);
		} else {
			int i1=iLogsUsedRes; int i2=iLogsTotalRes; float f=100.0f*i1/i2;
			logMemUsageValLabel.setText(Common.getStr("Unit1.MainOperationDialog.Memory.Approx")+String.format(" %d/%d (%4.2f%%)",i1,i2,f));
		};
	};
	
	/**
	 * Turns the two slider values into a split of storage sectors among rules, keys and logs, and
	 * shows the resulting capacities. It stores the split and its fractions for onFormatClick.
	 * Called once from the constructor and again on every slider change.
	 */
	protected void updateFormatResult() {
		// Any unknown memory size or format version hides the whole format layout; this branch
		// leaves the stored sector counts and space fractions untouched.
		if ((framMemAvail==-1) || (flashMemAvail==-1) || (suggestedKeyFormatVer==-1) || (suggestedRuleFormatVer==-1)) {
			// Faulty, single option only
			ruleMemAllocationSlider.setValue(0);
			ruleMemAllocationSlider.setEnabled(false);
			keyMemAllocationSlider.setValue(0);
			keyMemAllocationSlider.setEnabled(false);

			ruleMemCapValLabel.setText("(*)");
			keyMemCapValLabel.setText("(*)");
			logMemCapValLabel.setText("(*)");
			commentLabel.setVisible(true);

			ruleMemAllocationLabel.setVisible(false);
			ruleMemAllocationMinLabel.setVisible(false);
			ruleMemAllocationSlider.setVisible(false);
			ruleMemAllocationMaxLabel.setVisible(false);
			keyMemAllocationLabel.setVisible(false);
			keyMemAllocationMinLabel.setVisible(false);
			keyMemAllocationSlider.setVisible(false);
			keyMemAllocationMaxLabel.setVisible(false);
			ruleMemCapLabel.setVisible(false);
			ruleMemCapValLabel.setVisible(false);
			keyMemCapLabel.setVisible(false);
			keyMemCapValLabel.setVisible(false);
			logMemCapLabel.setVisible(false);
			logMemCapValLabel.setVisible(false);

			commentLabel.setVisible(false);
		} else {
			int iSectorsAvailable=0;
			// Below 2048 bytes of FRAM, no sectors are offered. Without flash, the sectors are
			// FRAM divided by 512, less two, so 8192 gives 14. With flash, they are flash divided
			// by 512, so 1048576 gives 2048.
			if (framMemAvail>=2048) {
				iSectorsAvailable=(flashMemAvail==0)?(framMemAvail/512-2):(flashMemAvail/512);
			};
			
			// With two or fewer sectors the sliders are disabled, but the split below is still
			// computed from their current values.
			ruleMemAllocationSlider.setEnabled(iSectorsAvailable>2);
			keyMemAllocationSlider.setEnabled(iSectorsAvailable>2);

			int iKeySectors=0; int iRuleSectors=0; int iLogSectors=0;
			// Rule format 1 allows at most 64 rule sectors and newer formats allow 16384, never
			// more than are available; the slider share is then taken with integer division
			// rounding down. With 2048 sectors and the default 64 of 1024, rules get
			// 2048*64/1024=128.
			int iMaxSectorsForRules=Math.min((suggestedRuleFormatVer==1)?64:16384,iSectorsAvailable);
			iRuleSectors=(iMaxSectorsForRules * ruleMemAllocationSlider.getValue() / ruleMemAllocationSlider.getMaximum());

			int iMaxSectorsForKeys;
			// When every device can store mask format 1, the key limit depends on the memory kind.
			// With flash it is capped at 7*(FRAM/512-2), for example 7*14=98 at 8192 bytes of
			// FRAM. Without flash the remainder is scaled by 7/8, leaving one mask sector per 7 key
			// sectors, for example 14 remaining sectors give 12.
			if (suggestedMaskFormatVer==1) {
				if (flashMemAvail>0) {
					iMaxSectorsForKeys=Math.min(iSectorsAvailable-iRuleSectors,7*(framMemAvail/512-2));
				} else {
					iMaxSectorsForKeys=7*(iSectorsAvailable-iRuleSectors)/8;
				};
			} else {
				iMaxSectorsForKeys=iSectorsAvailable-iRuleSectors;
			};
			// Keys take their slider share of the limit above, rounded down. With flash, 2048
			// sectors, 128 of them for rules and 8192 bytes of FRAM under mask format 1, the limit
			// is min(1920, 98)=98, and the full default slider gives 98.
			iKeySectors=(iMaxSectorsForKeys * keyMemAllocationSlider.getValue() / keyMemAllocationSlider.getMaximum());

			// Logs get what rules and keys leave, so the three counts sum to the available sectors
			// and the log count is never negative; in the example above, 2048-128-98=1822.
			iLogSectors=iSectorsAvailable-iRuleSectors-iKeySectors;

			keySectors=iKeySectors; ruleSectors=iRuleSectors; logSectors=iLogSectors;

			// Capacities per sector are 4 rules, 128 keys for key format 1 or 70 for newer
			// formats, and 64 log entries; the example gives 512 rules, 6860 keys and 116608 log
			// entries.
			ruleMemCapValLabel.setText(Integer.toString(((suggestedRuleFormatVer==1)?4:4)*iRuleSectors));
			keyMemCapValLabel.setText(Integer.toString(((suggestedKeyFormatVer==1)?128:70)*iKeySectors));
			logMemCapValLabel.setText(Integer.toString(64*iLogSectors));

			// Fractions of the available sectors, for example 98/2048, about 0.048, for keys.
			keySpace=(double)(iKeySectors)/iSectorsAvailable;
			ruleSpace=(double)(iRuleSectors)/iSectorsAvailable;
			logSpace=(double)(iLogSectors)/iSectorsAvailable;
		};
	};
	
	/**
	 * Lists each device as "ID=n:" followed by its decoded scan variables, one block per device,
	 * in the map's key order.
	 */
	protected void onTechPlatformInfoClick() {
		StringBuffer sb=new StringBuffer();
		for (Integer device: confScanResult.keySet()) {
			sb.append("ID="+device);
			sb.append(":\n");	
			sb.append(confScanResult.get(device).decodeVars());
			sb.append("\n");	
		};
		InfoTextDialog.execute(this,Common.getStr("Unit1.MainOperationDialog.Platform.TechDetails.Title"),sb.toString());
	};

	/**
	 * Copies the map keys into an ascending array for the operation dialogs; the count check
	 * reports a fatal error if the key set and the map size disagree.
	 */
	protected int[] getDevices() {
		int[] r=new int[confScanResult.size()];
		int i=0;
		for (Integer device: confScanResult.keySet()) {
			r[i++]=device;
		};
		if (i!=r.length) {
			Common.fatalError(this,"i!=r.length");
		};
		Arrays.sort(r);
		return r;
	}
	
	/**
	 * If the user declines the confirmation, this dialog stays open. The suggested versions and
	 * space fractions come from the latest updateFormatResult call.
	 */
	protected void onFormatClick() {
		if (!(Common.askConfirm(this,Common.getStr("Unit1.MainOperationDialog.confirmFormat.Text"),Common.getStr("Unit1.MainOperationDialog.confirmFormat.Title")))) return;

		FormatOperationDialog.execute(this,getDevices(),confScanResult,suggestedKeyFormatVer,suggestedRuleFormatVer,keySpace,ruleSpace,logSpace);
		// This dialog is disposed only after the operation dialog's execute call returns.
		dispose();
	};
	
	/**
	 * The read-image, write-database and write-image handlers pass the same sorted ids and scan
	 * map to their dialogs and then close this one.
	 */
	protected void onReadImageClick() {
		ReadImageOperationDialog.execute(this,getDevices(),confScanResult);
		dispose();
	};
	
	protected void onWriteDbClick() {
		WriteDbOperationDialog.execute(this,getDevices(),confScanResult);
		dispose();
	};
	
	protected void onWriteImageClick() {
		WriteImageOperationDialog.execute(this,getDevices(),confScanResult);
		dispose();
	};
	
	/**
	 * The firmware dialog takes a set instead of an array, so the sorted ids are boxed into one;
	 * the command it returns is executed here before this dialog is disposed.
	 */
	protected void onMicrocodeUpdateClick() {
		Set<Integer> devices = Arrays.stream(getDevices())
				.boxed()
				.collect(Collectors.toSet());
		FwUpgradeCommand command = FwUpgradeDialog.execute(this, devices, confScanResult);
		command.execute();
		dispose();
	};

};
