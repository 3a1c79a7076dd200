/*
 * Drives one identity-document capture. It first makes sure the native recognition library can be
 * loaded, asking the user for its directory when it can't. It then runs background tasks through
 * ExecutionManager to create a scanner from a file or a TWAIN device, scan into a package,
 * recognize it and turn the recognized documents into Document objects with numbered fields, an
 * image and a person photo. Results go to DocRecResultPreview, and the chosen one is returned and
 * its image exported as a timestamped JPEG. The library instance, scanner, package, error and
 * document fields are shared between execute() and the Runnables it hands off; execute() resets
 * them per run, and its finally block closes the scanner and destroys the package.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.platform.scapi.ScDocument;
import com.zennenia.tc.platform.scapi.ScError;
import com.zennenia.tc.platform.scapi.ScFieldInformation;
import com.zennenia.tc.platform.scapi.ScFieldValue;
import com.zennenia.tc.platform.scapi.ScFormInformation;
import com.zennenia.tc.platform.scapi.ScImage;
import com.zennenia.tc.platform.scapi.ScInstance;
import com.zennenia.tc.platform.scapi.ScPackage;
import com.zennenia.tc.platform.scapi.ScScanner;
import com.zennenia.tc.tools.KeepPathFileChooser;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * setOwnerDialog and setSource must be called before execute(), because its dialogs and the
 * scanner-creation task read these fields when they run.
 */
public class DocRecognition {
  /**
   * Parent for the confirmation, chooser, progress and error dialogs this class opens.
   */
  private JDialog ownerDialog=null;
  /**
   * Defaults to the TWAIN scanner; only Source.FILE switches scanner creation to a file scanner.
   */
  private Source source=Source.SCANNER;
  private ScInstance scInstance=null;
  private ScPackage scPackage=null;
  private ScScanner scScanner=null;
  /**
   * Carries an ScError out of a Runnable back to execute(); it is cleared before each task and
   * checked after the task returns.
   */
  private ScError taskError=null;
  /**
   * Written either by the extraction task or by the emulation branch, then handed to the preview
   * dialog.
   */
  private List<Document> documents;
  /**
   * Set from the initialization task when the library could not be opened or the user cancelled.
   */
  private boolean isError=false;


  public void setOwnerDialog(JDialog ownerDialog) {
    this.ownerDialog=ownerDialog;
  }

  public void setSource(Source source) {
    this.source=source;
  }

  /**
   * Accepts a directory only if ScApi.dll exists in it; null or empty strings fail before any file
   * check.
   */
  private boolean precheckScapiRoot(String scapiRoot) {
    if(scapiRoot==null) return false;
    if(scapiRoot.length()==0) return false;
    File dllFile=new File(scapiRoot,"ScApi.dll");
    if(!dllFile.exists()) return false;
    return true;
  }

  /**
   * Loops until the library instance is obtained (true), or until the user declines the question
   * or closes the chooser without approving (false). Each failed pass picks one of three messages:
   * root set and checked but instance creation failed, root set but the DLL missing, or no root
   * set.
   */
  private boolean openScapiLib() {
    while(true) {
      String scapiRoot=Configuration.get().getValue("ScapiRoot");
      boolean isRootSet=scapiRoot!=null && scapiRoot.length()>0;
      boolean isRootPrecheckOk=isRootSet && precheckScapiRoot(scapiRoot);
      boolean isScapiOk=false;
      if(isRootPrecheckOk) {
        try {
          // An ScError here is only logged; the user sees the question below instead.
          scInstance=ScInstanceHolder.get().getScInstance();
          isScapiOk=true;
        } catch (ScError e) {
          Common.logException(e);
        }
      }
      if(isScapiOk) return true;
      String question;
      if(isRootPrecheckOk) question=Common.getStr("DocRecognition.ChaScapiRoot.PrecheckOk");
      else
      if(isRootSet) question=Common.getStr("DocRecognition.ChaScapiRoot.PrecheckFailed");
      else
        question=Common.getStr("DocRecognition.ChaScapiRoot.NothingSet");
      boolean confirmed=Common.askConfirm(ownerDialog,question,Common.getStr("DocRecognition.ChaScapiRootTitle"));
      if(!confirmed) return false;
      KeepPathFileChooser fileChooser=new KeepPathFileChooser("DocRecognition.openScapiLib.LastDir");
      fileChooser.setDialogTitle(Common.getStr("DocRecognition.SelectScapiRoot"));
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      // Preselects the configured directory so the chooser opens on the value that failed.
      if(isRootSet) fileChooser.setSelectedFile(new File(scapiRoot));
      int choice=fileChooser.showDialog(ownerDialog,Common.getStr("DocRecognition.SelectScapiRoot.OkButton"));
      if(choice!=JFileChooser.APPROVE_OPTION) return false;
      File file=fileChooser.getSelectedFile();
      // The choice is persisted and flushed before retrying, so the next pass reads it back from
      // Configuration exactly as a fresh start would.
      Configuration.get().setValue("ScapiRoot",file.getAbsolutePath());
      Configuration.get().flush();
      // повторяем с самого начала
    }
  }

  /**
   * Returns the document picked in the preview, or null when initialization is cancelled, a step
   * fails, nothing was recognized or the preview gives no result. Each failing step after
   * initialization shows an error dialog, except a scanner-close failure, which is only logged.
   */
  public Document execute() {
    Document outcome=null;
    boolean isScannerClosed=false;
    try {
      // Per-run state is reset so documents or an error flag from a previous call cannot leak into
      // this one.
      documents=null;
      isError=false;
      // With DocRecognitionEmul enabled the whole library path is skipped and test documents go
      // straight to the preview.
      if(Configuration.get().getValueBoolean("DocRecognitionEmul")) {
        documents=Document.createTestDocuments();
      } else {
        ExecutionManager.get().executeTask(()->{
          if(!openScapiLib()) isError=true;
        },ownerDialog,Common.getStr("DocRecognition.InitProgressText"));
        // The flag is set inside the task, so this check relies on executeTask finishing the task
        // before it returns; the same holds for every taskError check below.
        if(isError) return null; // ошибку инициализации SCaPI здесь не показываем
        // -----------------------------------------------------------------------------------------------------------------------------------------------------

        ExecutionManager.get().executeTask(()->{
          // Runs without an owner dialog or progress text, unlike the scanning and recognition
          // steps.
          scInstance.clearImgCache();
        });
        // -----------------------------------------------------------------------------------------------------------------------------------------------------

        taskError=null;
        ExecutionManager.get().executeTask(new Runnable() {
          @Override
          public void run() {
            try {
              // The file path comes from the Source value itself; any other source means a TWAIN
              // device.
              if(source== Source.FILE) scScanner=scInstance.createFileScanner(source.filePath);
              else {
                String scannerName=Configuration.get().getValue("ScapiScannerName");
                // An empty configured name is passed to createTWAINScanner as null rather than as
                // an empty string.
                if("".equals(scannerName)) scannerName=null;
                scScanner=scInstance.createTWAINScanner(scannerName);
              }
            } catch (ScError scError) {
              taskError=scError;
            }
          }
        },ownerDialog,Common.getStr("DocRecognition.RecognProgressText"));
        if(taskError!=null) {
          Common.error(ownerDialog,Common.getStr("DocRecognition.FailedToRecognize")+taskError);
          return null;
        }
        taskError=null;
        ExecutionManager.get().executeTask(new Runnable() {
          @Override
          public void run() {
            try {
              // The package must exist before scan() below; the Scan4Documents scanner
              // configuration is applied in the same task.
              scPackage=scInstance.createPackage(null);
              scScanner.setConfiguration("Scan4Documents");
            } catch (ScError scError) {
              taskError=scError;
            }
          }
        });
        if(taskError!=null) {
          Common.error(ownerDialog,Common.getStr("DocRecognition.FailedToRecognize")+taskError);
          return null;
        }
        taskError=null;
        ExecutionManager.get().executeTask(new Runnable() {
          @Override
          public void run() {
            try {
              scPackage.scan(scScanner,null);
            } catch (ScError sce) {
              taskError=sce;
            }
          }
        },ownerDialog,Common.getStr("DocRecognition.RecognProgressText"));
        if(taskError!=null) {
          Common.error(ownerDialog,Common.getStr("DocRecognition.FailedToScan")+taskError);
          return null;
        }
        // The scanner is closed right after scanning, before recognition, and isScannerClosed
        // keeps the finally block from closing it again. If close fails, the flag stays false and
        // scScanner stays set, so finally tries once more.
        if(scScanner!=null) {
          taskError=null;
          Runnable task=new Runnable() {
            @Override
            public void run() {
              try {
                scScanner.close();
              } catch (ScError scError) {
                taskError=scError;
              }
            }
          };
          ExecutionManager.get().executeTask(task);
          if(taskError!=null) {
            Common.logException(taskError);
            return null;
          }
          isScannerClosed=true;
          scScanner=null;
        }

        taskError=null;
        ExecutionManager.get().executeTask(new Runnable() {
          @Override
          public void run() {
            try {
              scPackage.recognize();
            } catch (ScError sce) {
              taskError=sce;
            }
          }
        },ownerDialog,Common.getStr("DocRecognition.RecognProgressText"));
        if(taskError!=null) {
          Common.error(ownerDialog,Common.getStr("DocRecognition.FailedToRecognize")+taskError);
          return null;
        }
        taskError=null;
        Runnable task=new Runnable() {
          @Override
          public void run() {
            try {
              documents=getDocuments(scPackage);
            } catch (ScError e) {
              taskError=e;
            }
          }
        };
        ExecutionManager.get().executeTask(task);
        if(taskError!=null) {
          Common.error(ownerDialog,Common.getStr("DocRecognition.FailedToRecognize")+taskError);
          return null;
        }
        // An empty list is treated as a failure even though extraction itself succeeded.
        if(documents.size()<1) {
          Common.error(ownerDialog,Common.getStr("DocRecognition.NoDocsInResult"));
          return null;
        }
      }
      DocRecResultPreview previewDialog=new DocRecResultPreview(ownerDialog);
      previewDialog.setSourceDocuments(documents);
      previewDialog.execute();
      outcome=previewDialog.getResult();
      // Only a non-null choice is exported; cancelling the preview returns null without writing a
      // file.
      if(outcome!=null) saveScannedImageForNimel(outcome);
      return outcome;
    } finally {
      // Cleanup runs on every return path, including the early null returns; close errors are
      // logged and swallowed so they cannot replace the method's outcome.
      if(!isScannerClosed) {
        isScannerClosed=true;
        if(scScanner!=null) {
          Runnable task=new Runnable() {
            @Override
            public void run() {
              try {
                scScanner.close();
              } catch (Exception e) {
                Common.logException(e);
              }
            }
          };
          ExecutionManager.get().executeTask(task);
          scScanner=null;
        }
      }
      if(scPackage!=null) {
        Runnable task=new Runnable() {
          @Override
          public void run() {
            try {
              // The package is destroyed whatever the outcome, after documents have already been
              // built from it.
              scPackage.close(ScPackage.CloseAction.DESTROY);
            } catch(Exception e) {
              Common.logException(e);
            }
          }
        };
        ExecutionManager.get().executeTask(task);
        scPackage=null;
      }
      taskError=null;
    }
  }

  /**
   * Walks the package's documents in order and builds one Document per entry. The form id picks
   * the DocType and the image zone to look for. An unlisted form id aborts the whole extraction
   * with an ScError, which execute() reports as a recognition failure. Field indices are 1-based
   * and run up to getFieldsCount().
   */
  private List<Document> getDocuments(ScPackage scPackage) throws ScError {
    ArrayList<Document> result=new ArrayList<>();
    for(
      ScDocument doc=scPackage.getFirstDocument();
      doc!=null;
      doc=doc.getNext()
      ) {
      Common.log("Scanify: document exists");
      Document newDocument=new Document();
      // The document only knows its form index; the form id and field metadata come from the
      // package.
      long formIdx=doc.getInformation().getForm();
      ScFormInformation formInfo=scPackage.getFormInformation(formIdx);
      String formId=formInfo.getId();
      String expectedImageZoneType=null;
      if("Passport1".equals(formId)) {
        newDocument.setType(DocType.PASSPORT);
        expectedImageZoneType="ZoneOfPassportRF";
      } else
      if("DRVL".equals(formId)) {
        newDocument.setType(DocType.DRIVERS);
        expectedImageZoneType="ZoneOfDrivingLicenceRF";
      } else
      if("biopasp_mdl".equals(formId)) {
        newDocument.setType(DocType.PASSPORT_ZAGR_BIO);
        expectedImageZoneType="ZoneOfBioPassport";
      } else
      if("InoPas1".equals(formId)) {
        newDocument.setType(DocType.PASSPORT_ZAGR_RF);
        expectedImageZoneType="ZoneOfInoPassportRF";
      }
      else {
        // отладочный код для изучения типа документа
        for(
          long sourceFieldId=1;
          sourceFieldId<=formInfo.getFieldsCount();
          sourceFieldId++
          ) {
            scPackage.getFieldInformation(formIdx,sourceFieldId);
        }
        throw new ScError(String.format(Common.getStr("DocRecognition.UnknownDocType"),formId));
      }
      // Maps source field ids onto numbered Document slots, merging the variants of each form:
      // PP_Num, DR_Num and IN_SerNum2 all fill slot 2. Ids not listed are ignored.
      // saveScannedImageForNimel later reads slots 3, 4 and 5 to build the file name.
      for(
        long sourceFieldId=1;
        sourceFieldId<=formInfo.getFieldsCount();
        sourceFieldId++
        ) {
        ScFieldInformation fieldInfo=scPackage.getFieldInformation(formIdx,sourceFieldId);
        String fieldId=fieldInfo.getId();
        if("PP_Ser".equals(fieldId) || "DR_Ser".equals(fieldId)) setDocumentField(newDocument,1,doc.getFieldValue(fieldId)); else
        if("PP_Num".equals(fieldId) || "DR_Num".equals(fieldId) || "IN_SerNum2".equals(fieldId)) setDocumentField(newDocument,2,doc.getFieldValue(fieldId)); else
        if("PP_Name".equals(fieldId) || "DR_Name".equals(fieldId) || "IN_Name".equals(fieldId)) setDocumentField(newDocument,3,doc.getFieldValue(fieldId)); else
        if("PP_SurName".equals(fieldId) || "DR_SurName".equals(fieldId) || "IN_SurName".equals(fieldId)) setDocumentField(newDocument,4,doc.getFieldValue(fieldId)); else
        if("PP_SecName".equals(fieldId) || "DR_SecName".equals(fieldId)) setDocumentField(newDocument,5,doc.getFieldValue(fieldId)); else
        if("PP_BirthDate".equals(fieldId) || "DR_BirthDate".equals(fieldId) || "IN_BirthDate".equals(fieldId)) setDocumentField(newDocument,6,doc.getFieldValue(fieldId)); else
        if("PP_Date".equals(fieldId) || "IN_Date".equals(fieldId)) setDocumentField(newDocument,7,doc.getFieldValue(fieldId)); else
        if("PP_Kem".equals(fieldId) || "IN_Kem".equals(fieldId)) setDocumentField(newDocument,8,doc.getFieldValue(fieldId)); else
        if("MRZ".equals(fieldId)) setDocumentField(newDocument,9,doc.getFieldValue(fieldId));
      }
      // теперь ищем изображения документа
      for(
        ScImage scImage=scPackage.getFirstImage();
        scImage!=null;
        scImage=scImage.getNext()
        ) {
        // нам нужен тот, который указан в expectedImageZoneType
        if(!expectedImageZoneType.equals(scImage.getInformation().getZoneType())) continue;
        // Images come from the whole package, not from this document, filtered only by zone type.
        // If several match, the last one's image stays set, and the last existing photo file sets
        // the photo.
        newDocument.setImage(scImage);
        String fn=scImage.getInformation().getFileName();
        // The photo path is derived from the image file name: the extension is cut and a suffix
        // added. For zone ZoneOfPassportRF and file scan.tif this gives scan_photo.jpg; bio and
        // foreign passport zones get _IN_PHOTO2.jpg instead. A name without a dot is kept whole.
        int pntIndex=fn.lastIndexOf('.');
        if(pntIndex!=-1) fn=fn.substring(0,pntIndex);
        if("ZoneOfPassportRF_preproc".equals(scImage.getInformation().getZoneType()) ||
           "ZoneOfDrivingLicenceRF_preproc".equals(scImage.getInformation().getZoneType()) ||
           "ZoneOfPassportRF".equals(scImage.getInformation().getZoneType()) ||
           "ZoneOfDrivingLicenceRF".equals(scImage.getInformation().getZoneType())) {
          fn=fn+"_photo.jpg";
        } else
        if("ZoneOfBioPassport_preproc".equals(scImage.getInformation().getZoneType())
        || "ZoneOfBioPassport".equals(scImage.getInformation().getZoneType())
        || "ZoneOfInoPassportRF_preproc".equals(scImage.getInformation().getZoneType())
        || "ZoneOfInoPassportRF".equals(scImage.getInformation().getZoneType())
        ) {
          // берем второе фото
          fn=fn+"_IN_PHOTO2.jpg";
        }
        try {
          // A missing photo file is not an error; the document just keeps no person photo.
          if(new File(fn).exists()) {
            ImageIcon icon=new ImageIcon(fn);
            newDocument.setPersonPhoto(icon.getImage());
          }
        } catch (Exception e) {
          Common.logException(e);
          System.out.println(e); // todo потеря стека!
        }
      }
      result.add(newDocument);
    }
    return result;
  }

  /**
   * Copies the recognized text, the warning and error flag bits, the field's image and its
   * rectangle into one FieldData. With flags 12 both booleans are true; with flags 4 only the
   * warning is.
   */
  private void setDocumentField(Document doc, int field, ScFieldValue scFieldValue) {
    String value=scFieldValue.getValue();
    // флаг 4 - предупреждение, 8 - ошибка
    boolean warningFlag=(scFieldValue.getAttr().getFlags() & 4L)!=0;
    boolean errorFlag=(scFieldValue.getAttr().getFlags() & 8L)!=0;
    // The image is fetched through scInstance, so this depends on openScapiLib having succeeded.
    ScImage image=scFieldValue.getAttr().getImage(scInstance);
    Rectangle rect=scFieldValue.getAttr().getRcValue();
    Document.FieldData fieldData=new Document.FieldData(value,warningFlag,errorFlag,image,rect);
    doc.setField(field,fieldData);
  }

  /**
   * Exports the chosen document's image as a JPEG under scanresults in a year-month folder, named
   * by the current time and the person's name. It does nothing if scanresults is absent; only the
   * month folder is created on demand. A failed export is logged, not raised.
   */
  private void saveScannedImageForNimel(Document d) {
    File imageRootDir=new File(Common.getRootPath(),"scanresults");
    if(!imageRootDir.isDirectory()) return;
    Calendar calendar=Common.createCalendar();
    calendar.setTime(new Date());
    int year=calendar.get(Calendar.YEAR);
    // Calendar months are zero-based, so 0 becomes 1 and prints as 01 in the folder name.
    int month=calendar.get(Calendar.MONTH)+1;
    int day=calendar.get(Calendar.DATE);
    int hour=calendar.get(Calendar.HOUR_OF_DAY);
    int minute=calendar.get(Calendar.MINUTE);
    int second=calendar.get(Calendar.SECOND);
    File monthDir=new File(imageRootDir,String.format("%04d-%02d",year,month));
    if(!monthDir.isDirectory() && !monthDir.mkdir()) {
      System.out.println("DEBUG: monthDir.mkdir()==false");
      return;
    }
    String sName=d.getField(3).getValue();
    String sSecName=d.getField(5).getValue();
    String sSurName=d.getField(4).getValue();
    StringBuffer sb=new StringBuffer();
    // Builds surname, name, second name with a space only between non-empty parts: surname Ab, an
    // empty name and second name Cd give Ab Cd.
    sb.append(sSurName);
    if(sb.length()>0 && sName.length()>0) sb.append(" ");
    sb.append(sName);
    if(sb.length()>0 && sSecName.length()>0) sb.append(" ");
    sb.append(sSecName);
    // Every character other than a letter or a space becomes an underscore, so Ab-Cd. turns into
    // Ab_Cd_. This keeps separators and dots out of the file name.
    for(int i=0;i<sb.length();i++) {
      char ch=sb.charAt(i);
      if(!Character.isLetter(ch) &&
         ch!=' ') sb.setCharAt(i,'_');
    }
    String sFio=sb.toString();
    // The path repeats the month folder computed above. The file name is the date and time in
    // hyphenated parts, then the sanitized name.
    String jpegName=String.format("%s/scanresults/%04d-%02d/%04d-%02d-%02d %02d-%02d-%02d %s.jpg",
                                  Common.getRootPath(),year,month,
                                  year,month,day,hour,minute,second,
                                  sFio);
    try {
      d.getImage().exportJpeg(jpegName,0L);
    } catch (Exception e) {
      System.out.println("DEBUG: exportJpeg() exception: "+e);
      Common.log("saveScannedImageForNimel(). exportJpeg() exception: "+e);
    }
  }

}
