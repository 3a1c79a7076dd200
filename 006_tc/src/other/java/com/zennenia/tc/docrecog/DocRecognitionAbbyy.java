/*
 * Recognizes an identity document with the AbbyyImpl engine, from a scanner or a file, and returns
 * the fields after the user reviews them. The setters choose the owner, the source and the
 * document type before execute is called. The defaults are the scanner and PASSPORT_RU. execute
 * shows a wait dialog, initializes the engine and obtains a recognition code. It then builds a
 * DocumentAbbyy and opens a preview dialog whose result is returned. Every failure ends in null
 * and hides the wait dialog.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.platform.abbyyapi.AbbyyImpl;
import com.zennenia.tc.tools.WaitDialogBlank;

import javax.swing.JDialog;

public class DocRecognitionAbbyy
{  
  private JDialog m_xOwnerDialog = null;
  private Source      m_eSource = Source.SCANNER; 
  DocType							 m_eDocumentType = DocType.PASSPORT_RU;
  
  DocumentAbbyy                    m_xDocument = null;
  /**
   * The code stays -1 until recognition runs. Any negative value is treated as "no document in
   * image". A source other than SCANNER or FILE therefore falls into that error.
   */
  long                     m_lRecogCode = -1;
/**
 * Empty constructor;
 */
	public DocRecognitionAbbyy()
	{
    
  }
	
	public void setOwnerDialog(JDialog ownerDialog)
	{
	  m_xOwnerDialog = ownerDialog;
	}
	
	public void setSource(Source source)
  {
    m_eSource = source;
  }
	
	public void setDocumentType(DocType docType)
	{
	  m_eDocumentType = docType;
	}
	
	public DocumentAbbyy execute()
	{
	  WaitDialogBlank xWDB = null;
	  try
	  {
  	  xWDB = new WaitDialogBlank(m_xOwnerDialog);
      xWDB.setText(Common.getStr("DocRecognition.RecognProgressText"));
      xWDB.showDialog();

    	// A negative init result aborts before any scan. The wait dialog is hidden by hand on
    	// every return path and in the exception catch.
    	if (AbbyyImpl.init() < 0)
    	{
    		xWDB.hideDialog();
    		Common.error(m_xOwnerDialog, Common.getStr("Abbyy.InitializationFail"));
    		return null;
    	}
    	
    	if (m_eSource == Source.SCANNER)
    	{    	  
    	  // Unless configuration says to skip settings, a fixed TWAIN profile is pushed to the
    	  // scanner before each scan.
    	  if (!Configuration.get().getValueBoolean("AbbyyDocRecogWithoutSettingsMode"))
        {
          AbbyyImpl.setScannerSettings("<settings interface-type=\"Twain\" brightness=\"50\" brightness-control=\"Manual\" delay=\"0\" duplex-mode=\"false\" paper-bottom=\"0\" paper-left=\"0\" paper-right=\"0\" paper-size=\"A4\" paper-top=\"0\" pause-between-pages=\"false\" picture-mode=\"Grayscale\" resolution=\"300\" rotation-angle=\"Rotation0\" stop-between-pages=\"false\" use-feeder=\"true\" allow-multi-pages=\"false\" />");
    	    Common.log("Abbyy work with scanner settings.");
        } else
        {
          Common.log("Abbyy work in AbbyyDocRecogWithoutSettingsMode.");
        }    	  
    	  
        if (Configuration.get().getValueBoolean("AbbyyDocRecogFileMode"))
        {
          // In file mode the scan is saved to an image file first, and that file is then
          // recognized as a separate step.
          String sScannedImegeFileName = AbbyyImpl.scan();
          m_lRecogCode = AbbyyImpl.recognize(sScannedImegeFileName, m_eDocumentType.getAbbyyId());
          Common.log("Abbyy work in AbbyyDocRecogFileMode.");
        } else
        {
          Common.log("Abbyy work in normal mode.");
          m_lRecogCode = AbbyyImpl.scanAndRecognize(m_eDocumentType.getAbbyyId());
        }
        Common.log("Abbyy scanner recognized with code: " + m_lRecogCode);      	
    	} else if (m_eSource == Source.FILE)
    	{    	  
    	  // The file path is read from the FILE constant itself, so it must be set there before
    	  // execute.
    	  m_lRecogCode = AbbyyImpl.recognize(m_eSource.m_sFilePath, m_eDocumentType.getAbbyyId());
    	  Common.log("Abbyy file recognized with code: " + m_lRecogCode);    	  
    	}    	     	
    	
    	if (m_lRecogCode < 0)
    	{
    		xWDB.hideDialog();
    		Common.error(m_xOwnerDialog, Common.getStr("Abbyy.NoDocumentInImage"));
    		return null;
    	}
    	
    	// The document is built only after a non-negative recognition code.
    	m_xDocument = getDocument();
    	
    	xWDB.hideDialog();
    	
    	DocRecResultPreviewAbbyy previewDialog = new DocRecResultPreviewAbbyy(m_xOwnerDialog, m_xDocument);
    	previewDialog.execute();
    	// The preview dialog's result replaces the recognized document and is what the caller
    	// receives.
    	m_xDocument = previewDialog.getResult();
    	return m_xDocument;
	  } catch(Exception xE)
	  {
	    // Any exception, including one thrown after the wait dialog is shown, is logged, the wait
	    // dialog is hidden, and the method returns null.
	    Common.logException(xE);
	    if (xWDB != null)
	      xWDB.hideDialog();
	    return null;
	  }
	}
	
	private DocumentAbbyy getDocument()
	{
	    DocumentAbbyy docAbbyy = new DocumentAbbyy(m_eDocumentType);
	    // The document fills its own fields for the chosen type; this method only constructs it
	    // and triggers fillValues.
	    docAbbyy.fillValues();
	    
	    return docAbbyy;
	}
}
