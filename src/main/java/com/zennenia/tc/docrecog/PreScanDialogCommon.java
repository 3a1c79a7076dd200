/*
 * Runs a dialog where the user picks a recognition source (a scanner or an image file), and for
 * the ABBYY and ContentAI engines also a document type and language, then runs the matching
 * recognizer. Each static execute entry point builds a private instance, calls initComponents to
 * build the layout and load the scanner list, and shows the dialog only when engine initialization
 * succeeded. Once setVisible returns, it reads the result field for that engine. recognition()
 * fills that field, and it stays null when the user cancels. Scanner, source, type and language
 * choices are restored from Configuration when the dialog opens and written back when recognition
 * starts. With the DocRecognitionEmul flag set, some entry points return a canned document without
 * any dialog.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.FilePreviewer;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.platform.abbyyapi.AbbyyImpl;
import com.zennenia.tc.platform.contentaiapi.ContentAIImpl;
import com.zennenia.tc.platform.regula.RegulaImpl;
import com.zennenia.tc.platform.scapi.ScError;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.ImageRectPanel;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.SpnxDragNDropFile;
import com.zennenia.tc.tools.WaitDialogBlank;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.LineBorder;

/**
 * An instance serves one RecognitionComponents value, fixed in the constructor, and every branch
 * in the fill, configuration and recognition methods is chosen by it. recognition() fills at most
 * one of the four document fields, the one for that component.
 */
public class PreScanDialogCommon extends TCDialog {
	private JFrame ownerFrame; 

	/**
	 * Set only by fillScannersList; the execute methods show the dialog only when it is true, so a
	 * failed engine start returns null without any dialog.
	 */
	private boolean isInitSuccess = false;
	
	private FilterableComboBox documentTypeChooser;
	private JLabel langLabel;
	private FilterableComboBox langCombo;
	
	/**
	 * Localized placeholder added as item 0 of scannerChooser. recognition() maps list index i to
	 * engine scanner i - 1, and scannerSelectorToConf stores this item as an empty name.
	 */
	private String defaultScannerName;

	/**
	 * Result holders, written only by recognition() just before dispose(); they stay null on
	 * cancel or failed initialization.
	 */
	private DocumentAbbyy docAbbyy = null;
	private DocumentContentAI docContentAI = null;
	private Document docCognitive = null;
	private DocumentRegula docRegula = null;
	
	private JRadioButton scannerRadio;
	private FilterableComboBox scannerChooser;
	private JRadioButton fileRadio;
	private JLabel fileNameLabel;
	private JButton fileChooseButton;	
	/**
	 * Shared by both radio buttons so that any source change refreshes the enabled state of the
	 * dependent controls.
	 */
	private ActionListener radioListener;
	private JLabel dragErrorLabel;
	/**
	 * The inner preview component; initComponents also declares a local JPanel of the same name
	 * for the bordered frame around it.
	 */
	private ImageRectPanel imagePanel;
	private JButton recognitionButton;
	
	private RecognitionComponents recogComponent;
	
	/**
	 * Written by the background task in fillScannersList; it stays null if getTWAINSources throws.
	 */
	private String[] scannerNamesCognitive;
	
	/**
	 * Private so that instances come only from the execute methods, which always call
	 * initComponents before showing the dialog.
	 */
	private PreScanDialogCommon(JFrame ownerFrame, RecognitionComponents recogComponent) {
		super(ownerFrame, Common.getStr("PreScanDialog.Title"));
		this.ownerFrame = ownerFrame;
		this.recogComponent = recogComponent;
	}

	/**
	 * Uses absolute positioning, with compTop as the running y coordinate and one row per 30
	 * pixels. For ABBYY, starting at 10: type row 10, language 40, scanner 70, file 100, drag
	 * error 130, image frame 160. For COGNITIVE and REGULA the two ABBYY/ContentAI rows are
	 * absent, so everything below moves up by 60.
	 */
	private void initComponents() {
		setLayout(null);
		
		int border = 10;
		
		int compTop = border;
		
		scannerRadio = new JRadioButton(Common.getStr("Recognition.Scanner"));
			
		fileRadio = new JRadioButton(Common.getStr("Recognition.File"));
		
		ButtonGroup group = new ButtonGroup();
	    group.add(scannerRadio);
	    group.add(fileRadio);
		    
	    // Only these two engines get type and language rows. For the others, documentTypeChooser,
	    // langLabel and langCombo stay null, which is why updateLangSelector and the language
	    // reads null-check them.
	    if (recogComponent == RecognitionComponents.ABBYY || recogComponent == RecognitionComponents.CONTENT_AI) {
	        JLabel docTypeLabel = new JLabel(Common.getStr("PreScanDialog.DocType"));
		    add(docTypeLabel);
		    docTypeLabel.setBounds(10, compTop, 140, 20);
		    
		    documentTypeChooser = new FilterableComboBox();
			add(documentTypeChooser);
			documentTypeChooser.setBounds(150, compTop, 520, 20);			
			// The list is filled before the stored type is selected, so that the stored item
			// already exists when confToDocumentTypeSelector selects it.
			fillDocumentsList();			
			confToDocumentTypeSelector();
			// The listener is added after the stored selection is applied, so loading the
			// configuration does not rebuild the language list. updateLangSelector() is then
			// called once explicitly below.
			documentTypeChooser.addActionListener((e) -> updateLangSelector());
			compTop += 30;
			
			langLabel = new JLabel(Common.getStr("PreScanDialog.Lang"));
		    add(langLabel);
		    langLabel.setBounds(10, compTop, 140, 20);
		    
			langCombo = new FilterableComboBox();
			add(langCombo);
			langCombo.setBounds(150, compTop, 520, 20);
			// Must come after langLabel and langCombo are assigned; otherwise updateLangSelector
			// returns early and the language list stays empty.
			updateLangSelector();
			compTop += 30;
		}
		
	    add(scannerRadio);
	    scannerRadio.setBounds(border, compTop, 140, 20);
			
		scannerChooser = new FilterableComboBox();
		add(scannerChooser);
		scannerChooser.setBounds(150, compTop, 520, 20);
		// May show wait and error dialogs and decides isInitSuccess, which the caller checks
		// before showing this dialog.
		fillScannersList();
		compTop += 30;
		
		add(fileRadio);
		fileRadio.setBounds(border, compTop, 140, 20);
		
		fileNameLabel = new JLabel();
		fileNameLabel.setBounds(150, compTop, 420, 20);
		fileNameLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		add(fileNameLabel);
	    
	    fileChooseButton = new JButton(Common.getStr("Common.select"));

		fileChooseButton.setBounds(570, compTop, 100, 20);		
		add(fileChooseButton);
		fileChooseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// fileChoose returns an empty string when the chooser is cancelled, and
				// imageFileSelected ignores it, so the previous file stays.
				imageFileSelected(fileChoose());
			}
		});
		
		compTop += 30;
	    
		// Only ABBYY gets its own message; ContentAI, COGNITIVE and REGULA all show the ContentAI
		// text.
		dragErrorLabel = new JLabel(recogComponent != RecognitionComponents.ABBYY ? Common.getStr("ContentAI.File.DraggedContentTypeWrong") : 
			                                                                        Common.getStr("Abbyy.File.DraggedContentTypeWrong"));
		dragErrorLabel.setBounds(border, compTop, 300, 20);
		dragErrorLabel.setVisible(false);
		dragErrorLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		add(dragErrorLabel);
		
		compTop += 30;
		
		// A 500x330 frame with a 2-pixel border. The preview inside is inset by 2 pixels on each
		// side (496x326), so the border stays visible around it.
		JPanel imagePanel = new JPanel();
		imagePanel.setLayout(null);
		add(imagePanel);
		imagePanel.setBounds(border, compTop, 500, 330);
		imagePanel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor(), 2));
		
		this.imagePanel = new ImageRectPanel();
		this.imagePanel.setBounds(2, 2, 496, 326);	
		imagePanel.add(this.imagePanel);

		// The drop target is the outer frame, not the preview itself.
		SpnxDragNDropFile spnxDragNDropFile = new SpnxDragNDropFile(imagePanel, new SpnxDragNDropFile.SpnxDragNDropFileListener() {
			@Override
			public void fileDropped(String filePath) {
				imageFileSelected(filePath);
				// setSelected fires no action event, so radioListener does not run. The explicit
				// updateControlsState afterwards enables the OK button for the dropped file.
				fileRadio.setSelected(true);
				updateControlsState();
			}
			
			@Override
			public void correctDataDragEnter() {
			}
			
			@Override
			public void wrongDataDragEnter() {
				dragErrorLabel.setVisible(true);
			}
			
			@Override
			public void dragExit() {
				dragErrorLabel.setVisible(false);
			}
		});
		// The same five extensions that fileChoose accepts.
		spnxDragNDropFile.setFileExtensions(new String[] {"jpg", "jpeg", "gif", "png", "bmp"});
						
		// The buttons sit to the right of the frame (x 520, frame ends at 510). Advancing 265
		// instead of 330 aligns them with its bottom: with the frame at 160 to 490, OK covers 425
		// to 455 and Cancel 460 to 490.
		compTop +=265; 
		
		recognitionButton = new JButton(Common.getStr("PreScanDialog.Ok"));
		recognitionButton.setBounds(520, compTop, 150, 30);
		add(recognitionButton);		
		// Stays disabled until updateControlsState finds a usable source.
		recognitionButton.setEnabled(false);	
		recognitionButton.addActionListener((e) -> recognition());
		compTop +=35; 
		
		JButton cancelButton = new JButton(Common.getStr("PreScanDialog.Cancel"));
		cancelButton.setBounds(520, compTop, 150, 30);
		add(cancelButton);		
		cancelButton.addActionListener((e) -> onCancelClick());
		compTop +=35; 
		
		// For ABBYY compTop is 495 here, giving a 690x540 window; for REGULA and COGNITIVE it is
		// 435, giving 480.
		setSize(690, compTop + 45);
		center();
		
		// Enter triggers recognition, but only while updateControlsState keeps the button enabled.
		getRootPane().setDefaultButton(recognitionButton);
		
		// The saved source is applied first, so the enabled states computed next match it.
		confToSourceSelection();
		updateControlsState();
		
		radioListener = (e) -> updateControlsState(); 
	    scannerRadio.addActionListener(radioListener);		
		fileRadio.addActionListener(radioListener);
	}

	/**
	 * Fills scannerChooser and decides isInitSuccess. For ABBYY and ContentAI the list is the
	 * placeholder followed by the engine's scanners in engine index order. For example, two
	 * scanners give [default, s0, s1], and picking index 2 later selects engine scanner 1.
	 */
	private void fillScannersList() {
		defaultScannerName =  Common.getStr("PreScanDialog.Scanner.Default");
		if (recogComponent == RecognitionComponents.ABBYY) {
			{
				WaitDialogBlank wDB = new WaitDialogBlank(ownerFrame);
				wDB.setText(Common.getStr("Abbyy.InitializationWait"));
				wDB.showDialog();
				// The wait dialog is hidden on both branches before any error dialog opens.
				if (!AbbyyImpl.get().isInitSuccess()) {
					wDB.hideDialog();
					isInitSuccess = false;
					Common.error(ownerFrame, Common.getStr("Abbyy.InitializationFail"));
				} else {
					wDB.hideDialog();
					isInitSuccess = true;
					long lScannersCount = AbbyyImpl.get().scannersCount();
					scannerChooser.removeAllItems();
					scannerChooser.addItem(defaultScannerName);
					for (long i = 0; i < lScannersCount; i++)  {
						scannerChooser.addItem(AbbyyImpl.get().getScannerName(i));
					}
				}
			}
		} else if (recogComponent == RecognitionComponents.CONTENT_AI) {
			{
				WaitDialogBlank wDB = new WaitDialogBlank(ownerFrame);
				wDB.setText(Common.getStr("ContentAI.InitializationWait"));
				wDB.showDialog();
				if (!ContentAIImpl.get().isInitSuccess()) {
					wDB.hideDialog();
					isInitSuccess = false;
					Common.error(ownerFrame, Common.getStr("ContentAI.InitializationFail"));
				} else {
					wDB.hideDialog();
					isInitSuccess = true;
					long lScannersCount = ContentAIImpl.get().scannersCount();
					scannerChooser.removeAllItems();
					scannerChooser.addItem(defaultScannerName);
					for (long i = 0; i < lScannersCount; i++)  {
						scannerChooser.addItem(ContentAIImpl.get().getScannerName(i));
					}
				}
			}
		} else if (recogComponent == RecognitionComponents.COGNITIVE) {
			// Fetches TWAIN sources through ExecutionManager, with this dialog as parent and a
			// progress text. The list below is built from scannerNamesCognitive as it stands once
			// executeTask returns; a null array lists only the placeholder.
			ExecutionManager.get().executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						scannerNamesCognitive = ScInstanceHolder.get().getScInstance().getTWAINSources();
					} catch (ScError e) {
						Common.error(ownerFrame, Common.getStr("PreScanDialog.FailedToGetScannersList") + e);
						isInitSuccess  = false;
					}
				}
			}, this, Common.getStr("DocRecognition.InitProgressText"));
			isInitSuccess = true;
			scannerChooser.removeAllItems();
			scannerChooser.addItem(defaultScannerName);
			if (scannerNamesCognitive != null) {
				for (String s: scannerNamesCognitive) {
					scannerChooser.addItem(s);
				}
			}
		} else if (recogComponent == RecognitionComponents.REGULA) {
			// Starts false, and each step (load library, init, connect device) must return 0
			// before the next runs. A positive return from loadLibrary shows no message but still
			// leaves the flag false.
			isInitSuccess  = false;
			long ret = RegulaImpl.loadLibrary();
			if (ret == 0L) {
				ret = RegulaImpl.init();
				if (ret == 0L) {
					WaitDialogBlank wdb = new WaitDialogBlank(ownerFrame);
					wdb.setText(Common.getStr("Regula.ConnectDeviceDialog.Text"));
					wdb.showDialog();
					ret = RegulaImpl.connectDevice();
					wdb.hideDialog();
					if (ret == 0L) {
						isInitSuccess = true;
					} else {
						Common.error(ownerFrame, Common.getStr("Regula.ConnectDeviceFail"));	
					}
				} else {
					Common.error(ownerFrame, Common.getStr("Regula.InitializationFail"));	
				}
			} else if (ret < 0L) {
				Common.error(ownerFrame, Common.getStr("Regula.LoadLibraryFail"));
			}
			// Regula only ever lists the placeholder, and confToScannerSelector has no Regula
			// branch, so the placeholder stays selected.
			if (isInitSuccess) {
				scannerChooser.addItem(defaultScannerName);
			}
		}
		// Applies the stored scanner after the list is filled, so the stored name can match an
		// existing item.
		confToScannerSelector();
	}

	/**
	 * Lists every type supported by either ABBYY or ContentAI, whichever of the two this dialog
	 * runs. Per-engine language lists come later from getLangChoose.
	 */
	private void fillDocumentsList() {
		documentTypeChooser.removeAllItems();
		for (DocType docType: DocType.values()) {
			if (docType.isSupportedByAbbyy() || docType.isSupportedByContentAI()) {
				documentTypeChooser.addItem(docType);
			}
		}
	}

	private void  confToScannerSelector() {
		// Selects the placeholder first; a stored non-empty name then overrides it.
		scannerChooser.setSelectedItem(defaultScannerName);
		if (recogComponent == RecognitionComponents.ABBYY) {
			String scannerName = Configuration.get().getValue("AbbyyScannerName");
			if (scannerName != null && scannerName.length() > 0) {
				scannerChooser.setSelectedItem(scannerName);
			}
		} else if (recogComponent == RecognitionComponents.CONTENT_AI) {
			String scannerName = Configuration.get().getValue("ContentAIScannerName");
			if (scannerName != null && scannerName.length() > 0) {
				scannerChooser.setSelectedItem(scannerName);
			}
		} else if (recogComponent == RecognitionComponents.COGNITIVE) {
			String scannerName = Configuration.get().getValue("ScapiScannerName");
			if (scannerName != null && scannerName.length() > 0) {
				scannerChooser.setSelectedItem(scannerName);
			}
		}
	}
	
	/**
	 * The placeholder or no selection is saved as an empty name, which confToScannerSelector then
	 * skips. For REGULA no key is written, but flush still runs.
	 */
	private void scannerSelectorToConf() {
		String scannerName = (String) scannerChooser.getSelectedItem();
		if (scannerName == null || defaultScannerName.equals(scannerName)) {
			scannerName = "";
		}
		if (recogComponent == RecognitionComponents.ABBYY) {
			Configuration.get().setValue("AbbyyScannerName", scannerName);
		} else if (recogComponent == RecognitionComponents.CONTENT_AI) {
			Configuration.get().setValue("ContentAIScannerName", scannerName);
		} else if (recogComponent == RecognitionComponents.COGNITIVE) {
			Configuration.get().setValue("ScapiScannerName", scannerName);
		}
		Configuration.get().flush();
	}
	
	/**
	 * Falls back to PASSPORT_RU when the key is missing. Enum.valueOf throws
	 * IllegalArgumentException for any stored text that is not a DocType constant name, including
	 * an empty one. Every non-ABBYY component reads the ContentAI key, but this is only called for
	 * ABBYY and ContentAI.
	 */
	private void confToDocumentTypeSelector() {
		DocType docType;
		if (recogComponent == RecognitionComponents.ABBYY) {
			docType = DocType.valueOf(Configuration.get().getValue("AbbyyDocTypeName") == null?
					DocType.PASSPORT_RU.name() : Configuration.get().getValue("AbbyyDocTypeName"));
		} else {
			docType = DocType.valueOf(Configuration.get().getValue("ContentAIDocTypeName") == null?
					DocType.PASSPORT_RU.name() : Configuration.get().getValue("ContentAIDocTypeName"));
		}
		documentTypeChooser.setSelectedItem(docType);
	}
	
	/**
	 * Requires documentTypeChooser to be non-null, so it is only valid for ABBYY. A missing
	 * language is stored as an empty string, which updateLangSelector later skips.
	 */
	private void abbyySettingsToConf() {//saves abbyy settings
		DocLang lang = null;
		if (langCombo != null && langCombo.getSelectedItem() != null) {
			lang = (DocLang) langCombo.getSelectedItem();
		}
		Configuration.get().setValue("AbbyyDocTypeName", ((DocType)documentTypeChooser.getSelectedItem()).name());
		Configuration.get().setValue("AbbyyDocLang", lang == null? "" : lang.name());
		Configuration.get().flush();
	}
	
	private void contentAISettingsToConf() {//saves content ai settings
		DocLang lang = null;
		if (langCombo != null && langCombo.getSelectedItem() != null) {
			lang = (DocLang) langCombo.getSelectedItem();
		}
		Configuration.get().setValue("ContentAIDocTypeName", ((DocType)documentTypeChooser.getSelectedItem()).name());
		Configuration.get().setValue("ContentAIDocLang", lang == null? "" : lang.name());
		Configuration.get().flush();
	}
	
	/**
	 * Defaults to SCANNER when the key is missing; valueOf throws on an unknown stored name. Both
	 * radios are set explicitly so that exactly one ends up selected.
	 */
	private void confToSourceSelection() {
		Source source = Source.valueOf(
				Configuration.get().getValue("SourceForRecognition") == null?
						Source.SCANNER.name(): Configuration.get().getValue("SourceForRecognition"));
		scannerRadio.setSelected(source == Source.SCANNER);
		fileRadio.setSelected(source == Source.FILE);
	}
	
	private void sourceSelectionToConf() {
		// Anything other than the scanner radio is stored as FILE.
		Source source = scannerRadio.isSelected()? Source.SCANNER : Source.FILE;
		Configuration.get().setValue("SourceForRecognition", source.name());
		Configuration.get().flush();
	}

	/**
	 * Shows the path, refreshes button states, then tries a preview. A failed or skipped preview
	 * leaves the path in place, so recognition can still use it.
	 */
	private void imageFileSelected(String imageFilePath) {
		if (imageFilePath.equals("")) {
			return;
		}
		fileNameLabel.setText(imageFilePath);
		fileNameLabel.setToolTipText(imageFilePath);

		updateControlsState();

		// Treated as local when the second character is a colon, as in "C:\scan.jpg", or when the
		// path starts with two backslashes. Paths matching neither this rule nor a URL scheme
		// below, such as "/home/a.jpg", get no preview.
		if ((imageFilePath.length() >= 2 && imageFilePath.substring(1, 2).equals(":"))
				|| imageFilePath.indexOf("\\\\") == 0) {
			// local file
			File file = new File(imageFilePath);
			if (file.exists()) {
				try {
					Image image = ImageIO.read(file);
					imagePanel.setImage(image);
				} catch (IOException ioException) {
					Common.logException(ioException);
				}
			}
		} else if (imageFilePath.indexOf("http://") == 0
				|| imageFilePath.indexOf("ftp://") == 0
				|| imageFilePath.indexOf("https://") == 0) {
			// remote file
			try {
				URL url = new URL(imageFilePath);
				URLConnection c = url.openConnection();
				ImageInputStream iis = ImageIO.createImageInputStream(c.getInputStream());
				Image img = ImageIO.read(iis);
				imagePanel.setImage(img);
			} catch (MalformedURLException malformedUrlException) {
				malformedUrlException.printStackTrace();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}		
	}
	
	/**
	 * With emulation on, returns a prefilled RU passport document and never builds the dialog.
	 * Otherwise the result is null when init failed, the user cancelled, or the recognizer
	 * returned null.
	 */
	public static DocumentAbbyy executeForAbbyy(JFrame ownerFrame) {
		if (Configuration.get().getValueBoolean("DocRecognitionEmul")) {
			DocumentAbbyy doc = new DocumentAbbyy(DocType.PASSPORT_RU, DocLang.RU);
			
			doc.getFieldByType(DocumentAbbyy.FieldType.ISSUEDBY)
			   .setValue(Common.getStr("Document.Test.1.8"));
			
			doc.getFieldByType(DocumentAbbyy.FieldType.DATEOFISSUE)
			   .setValue(Common.getStr("Document.Test.1.7"));
		
			doc.getFieldByType(DocumentAbbyy.FieldType.DEPARTMENTCODE)
			   .setValue("123-123");
			
			doc.getFieldByType(DocumentAbbyy.FieldType.LASTNAME)
			   .setValue(Common.getStr("Document.Test.1.4"));
			
			doc.getFieldByType(DocumentAbbyy.FieldType.FIRSTNAME)
			   .setValue(Common.getStr("Document.Test.1.3"));
			
			doc.getFieldByType(DocumentAbbyy.FieldType.MIDDLENAME)
			   .setValue(Common.getStr("Document.Test.1.5"));
			
			doc.getFieldByType(DocumentAbbyy.FieldType.DATEOFBIRTH)
			   .setValue(Common.getStr("Document.Test.1.6"));
			
			doc.getFieldByType(DocumentAbbyy.FieldType.PLACEOFBIRTH)
			   .setValue("");
			
			doc.getFieldByType(DocumentAbbyy.FieldType.SERIES)
			   .setValue(Common.getStr("Document.Test.1.1"));
			
			doc.getFieldByType(DocumentAbbyy.FieldType.NUMBER)
			   .setValue(Common.getStr("Document.Test.1.2"));
			
			doc.getFieldByType(DocumentAbbyy.FieldType.SEX)
			   .setValue("");
			
			doc.getFieldByType(DocumentAbbyy.FieldType.FULLIMAGE)
			   .setImageValue(Common.createImageIcon("docrec-demo-pass_and_dr.jpg").getImage());
			
			doc.getFieldByType(DocumentAbbyy.FieldType.PHOTO)
			   .setImageValue(Common.createImageIcon("default-photo-emp.gif").getImage());
			
			// SPEC_DESCRIPTION is appended as a new field rather than fetched with getFieldByType.
			DocumentAbbyy.Field xDescField = new DocumentAbbyy.Field(DocumentAbbyy.FieldType.SPEC_DESCRIPTION);
			xDescField.setValue("SPEC_DESCRIPTION");
			doc.getFields().add(xDescField);	   
			
			return doc;
		}
		PreScanDialogCommon instance = new PreScanDialogCommon(ownerFrame, RecognitionComponents.ABBYY);
		instance.initComponents();
		if(instance.isInitSuccess) {
			instance.setVisible(true);
		}
		return instance.docAbbyy;
	}
	
	/**
	 * Same flow as executeForAbbyy, using ContentAI document and field types.
	 */
	public static DocumentContentAI executeForContentAI(JFrame ownerFrame) {
		if (Configuration.get().getValueBoolean("DocRecognitionEmul")) {
			DocumentContentAI doc = new DocumentContentAI(DocType.PASSPORT_RU, DocLang.RU);
			
			doc.getFieldByType(DocumentContentAI.FieldType.ISSUEDBY)
			   .setValue(Common.getStr("Document.Test.1.8"));
			
			doc.getFieldByType(DocumentContentAI.FieldType.DATEOFISSUE)
			   .setValue(Common.getStr("Document.Test.1.7"));
		
			doc.getFieldByType(DocumentContentAI.FieldType.DEPARTMENTCODE)
			   .setValue("123-123");
			
			doc.getFieldByType(DocumentContentAI.FieldType.LASTNAME)
			   .setValue(Common.getStr("Document.Test.1.4"));
			
			doc.getFieldByType(DocumentContentAI.FieldType.FIRSTNAME)
			   .setValue(Common.getStr("Document.Test.1.3"));
			
			doc.getFieldByType(DocumentContentAI.FieldType.MIDDLENAME)
			   .setValue(Common.getStr("Document.Test.1.5"));
			
			doc.getFieldByType(DocumentContentAI.FieldType.DATEOFBIRTH)
			   .setValue(Common.getStr("Document.Test.1.6"));
			
			doc.getFieldByType(DocumentContentAI.FieldType.PLACEOFBIRTH)
			   .setValue("");
			
			doc.getFieldByType(DocumentContentAI.FieldType.SERIES)
			   .setValue(Common.getStr("Document.Test.1.1"));
			
			doc.getFieldByType(DocumentContentAI.FieldType.NUMBER)
			   .setValue(Common.getStr("Document.Test.1.2"));
			
			doc.getFieldByType(DocumentContentAI.FieldType.SEX)
			   .setValue("");
			
			doc.getFieldByType(DocumentContentAI.FieldType.FULLIMAGE)
			   .setImageValue(Common.createImageIcon("docrec-demo-pass_and_dr.jpg").getImage());
			
			doc.getFieldByType(DocumentContentAI.FieldType.PHOTO)
			   .setImageValue(Common.createImageIcon("default-photo-emp.gif").getImage());
			
			DocumentContentAI.Field xDescField = new DocumentContentAI.Field(DocumentContentAI.FieldType.SPEC_DESCRIPTION);
			xDescField.setValue("SPEC_DESCRIPTION");
			doc.getFields().add(xDescField);	   
			
			return doc;
		}
		PreScanDialogCommon instance = new PreScanDialogCommon(ownerFrame, RecognitionComponents.CONTENT_AI);
		instance.initComponents();
		if(instance.isInitSuccess) {
			instance.setVisible(true);
		}
		return instance.docContentAI;
	}
	
	public static Document executeForCognitive(JFrame ownerFrame) {
		if (Configuration.get().getValueBoolean("DocRecognitionEmul")) {
			// With emulation on but no test documents, falls through to the real dialog.
			List<Document> docs = Document.createTestDocuments();
			if (docs.size() >= 1) {
				return docs.get(0);
			}
		}
		PreScanDialogCommon instance = new PreScanDialogCommon(ownerFrame, RecognitionComponents.COGNITIVE);
		instance.initComponents();
		if(instance.isInitSuccess) {
			instance.setVisible(true);
		}
		return instance.docCognitive;
	}
	
	/**
	 * Has no emulation branch; the dialog shows only when the library load, init and device
	 * connect all succeeded.
	 */
	public static DocumentRegula executeForRegula(JFrame ownerFrame) {
		PreScanDialogCommon instance = new PreScanDialogCommon(ownerFrame, RecognitionComponents.REGULA);
		instance.initComponents();
		if(instance.isInitSuccess) {
			instance.setVisible(true);
		}
		return instance.docRegula;
	}
	
	/**
	 * Does not use this dialog. The DLL must load, then the engine; each failure shows an error
	 * and returns null. The document is taken only when the SmartId dialog reports success.
	 */
	public static DocumentSmartId executeForSmartId(JFrame ownerFrame) {
		DocumentSmartId doc = null;
		if (!DocRecognitionSmartId.loadDll()) {
			Common.error(ownerFrame, Common.getStr("SmartId.LoadDllFail"));
		} else {//dll loaded successfully
			if (!DocRecognitionSmartId.loadEngine()) {
				Common.error(ownerFrame, Common.getStr("SmartId.LoadConfigurationFail"));
			} else {//engine loaded successfully
				DocRecDialogSmartId drrpsi = new DocRecDialogSmartId(null);
				drrpsi.setVisible(true);
				if (drrpsi.isSuccess()) {
					doc = drrpsi.getDocument();
				}
			}
		}
		return doc;
	}
	
	/**
	 * Saves the scanner and source choices for every component before the engine-specific steps.
	 */
	private void recognition() {
		//saves source settings
		scannerSelectorToConf();
		sourceSelectionToConf();
		if (recogComponent == RecognitionComponents.ABBYY) {
			//saves abbyy settings
			abbyySettingsToConf();

			DocRecognitionAbbyy docrec = new DocRecognitionAbbyy();//TODO: isn't it better to pass recognition properties as constructor parameters?
			docrec.setOwnerDialog(this);
			if(scannerRadio.isSelected()) {
				// Index 0 (the placeholder) leaves the engine's current scanner as it is;
				// otherwise the index minus one is the engine's own scanner index.
				if (scannerChooser.getSelectedIndex() != 0 && AbbyyImpl.get().isInitSuccess()) {
					AbbyyImpl.get().setCurrentScanner(scannerChooser.getSelectedIndex() - 1);//first item is the default scanner
				}
				docrec.setSource(Source.SCANNER);
			} else if (fileRadio.isSelected()) {
				Source eFile = Source.FILE;
				eFile.filePath = fileNameLabel.getText();
				docrec.setSource(eFile);
			}
			DocLang lang = null;
			if (langCombo != null && langCombo.getSelectedItem() != null) {
				lang = (DocLang) langCombo.getSelectedItem();
			}
			docrec.setDocumentType((DocType)documentTypeChooser.getSelectedItem(), lang);
			docAbbyy = docrec.execute();
		} else if (recogComponent == RecognitionComponents.CONTENT_AI) {
			//saves content ai settings
			contentAISettingsToConf();

			DocRecognitionContentAI docrec = new DocRecognitionContentAI();//TODO: isn't it better to pass recognition properties as constructor parameters?
			docrec.setOwnerDialog(this);
			if(scannerRadio.isSelected()) {
				if (scannerChooser.getSelectedIndex() != 0 && ContentAIImpl.get().isInitSuccess()) {
					ContentAIImpl.get().setCurrentScanner(scannerChooser.getSelectedIndex() - 1);//first item is the default scanner
				}
				docrec.setSource(Source.SCANNER);
			} else if (fileRadio.isSelected()) {
				Source eFile = Source.FILE;
				eFile.filePath = fileNameLabel.getText();
				docrec.setSource(eFile);
			}
			DocLang lang = null;
			if (langCombo != null && langCombo.getSelectedItem() != null) {
				lang = (DocLang) langCombo.getSelectedItem();
			}
			docrec.setDocumentType((DocType)documentTypeChooser.getSelectedItem(), lang);
			docContentAI = docrec.execute();
		} else if (recogComponent == RecognitionComponents.COGNITIVE) {
			// COGNITIVE and REGULA receive only the source, with no scanner index, type or
			// language.
			DocRecognition docrec = new DocRecognition();
			docrec.setOwnerDialog(this);
			if(scannerRadio.isSelected()) {
				docrec.setSource(Source.SCANNER);
			} else if (fileRadio.isSelected()) {
				Source eFile = Source.FILE;
				eFile.filePath = fileNameLabel.getText();
				docrec.setSource(eFile);
			}
			docCognitive = docrec.execute();
		} else if (recogComponent == RecognitionComponents.REGULA) {
			DocRecognitionRegula docrec = new DocRecognitionRegula();
			docrec.setOwnerDialog(this);
			if(scannerRadio.isSelected()) {
				docrec.setSource(Source.SCANNER);
			} else if (fileRadio.isSelected()) {
				Source eFile = Source.FILE;
				eFile.filePath = fileNameLabel.getText();
				docrec.setSource(eFile);
			}
			docRegula = docrec.execute();
		}
		// Runs after the result field is set, so the static caller reads the recognizer's output
		// once the dialog closes.
		dispose();
	}
	
	/**
	 * Closes without touching the result fields, so the execute method returns null.
	 */
	private void onCancelClick() {
		dispose();
	}
	
	/**
	 * Returns the chosen file's path, or an empty string for any result other than approve.
	 */
	private String fileChoose() {
		ExtFileFilter filter = new ExtFileFilter(Common.getStr("Common.JpegGifPngBmpFilterDesc"));
		filter.addExtension("jpg");
		filter.addExtension("jpeg");
		filter.addExtension("gif");
		filter.addExtension("png");
		filter.addExtension("bmp");
		// KeepPathFileChooser is given the configuration key "DocRecognition.execute.LastDir".
		KeepPathFileChooser fileChooser = new KeepPathFileChooser("DocRecognition.execute.LastDir");
		
		fileChooser.setFileFilter(filter);
		
		fileChooser.setDialogTitle(Common.getStr("DocRecognition.SelectSourceFile"));
		fileChooser.setAccessory(new FilePreviewer(fileChooser));
		int r = fileChooser.showOpenDialog(this);

		if (r != JFileChooser.APPROVE_OPTION) {
			return "";
		}
		return fileChooser.getSelectedFile().toString();
	}
	
	private void updateControlsState() {
		// Scanner mode always enables OK; file mode enables it only once a path has been shown.
		// For example, with the file radio selected and no file yet, OK stays disabled.
		recognitionButton.setEnabled(scannerRadio.isSelected()
				|| (fileRadio.isSelected() && !fileNameLabel.getText().equals("")));
		
		scannerChooser.setEnabled(scannerRadio.isSelected());
		
		fileNameLabel.setEnabled(fileRadio.isSelected());
		fileChooseButton.setEnabled(fileRadio.isSelected());	
	}
	
	/**
	 * Does nothing without the language row, that is for COGNITIVE, REGULA, or during
	 * construction. Otherwise it rebuilds the list from the selected type's languages for this
	 * engine and hides the row when there are none.
	 */
	private void updateLangSelector() {
		if (langLabel == null || langCombo == null)
			return;
		
		DocLang[] docLangs = null;
		if (documentTypeChooser != null && documentTypeChooser.getSelectedItem() != null) { 
			DocType dt = (DocType) documentTypeChooser.getSelectedItem();
			docLangs = dt.getLangChoose(recogComponent);
		}
		
		langCombo.removeAllItems();
		if (docLangs != null) {
			for (DocLang l: docLangs) {
				langCombo.addItem(l);
			}
		}

		langLabel.setVisible(docLangs != null && docLangs.length > 0);
		langCombo.setVisible(docLangs != null && docLangs.length > 0);
		
		// On every type change, the stored language (not the one currently shown) is reapplied.
		// Names that are not DocLang constants are swallowed by the catch, which leaves the
		// default selection.
		String langName = recogComponent == RecognitionComponents.ABBYY ? 
				Configuration.get().getValue("AbbyyDocLang") : Configuration.get().getValue("ContentAIDocLang");
		if (langName != null && langName.length() > 0) {
			try {
				DocLang lang = DocLang.valueOf(langName);
				langCombo.setSelectedItem(lang);
			} catch (Exception e) {
			}
		}
	}
}
