/*
 * Declares the Java signatures of the native scanning library. The library is loaded once, during
 * class initialization, and only on Windows. Callers pass around long handles for instances,
 * packages, scanners, images and documents, together with data objects that the native side reads
 * or fills. The class is package-private, so it is reached through wrappers such as ScScanner,
 * which treat a false result as failure.
 */
package com.zennenia.tc.platform.scapi;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

class ScapiImpl {
    public static final int SC_DEV_SCANNER = 1;
    public static final int SC_DEV_FILE    = 2;
    public static final int SC_DEV_MEMORY  = 3;

    static {
        // On any other OS no library is loaded, so a call to any native method here fails with
        // UnsatisfiedLinkError.
        if (Common.getOsType()==OsType.WINDOWS) {
            try {
                System.loadLibrary("guinative_scapi"); // Link to DLL
            } catch (Throwable e) {
                System.out.println("Failed to load guinative_scapi: " + e);
            }
        }
    }

    //----------------------------------------------------------------
    //
    //  'basic' functionality
    //
    //----------------------------------------------------------------
    public static native String    ScGetScanifyAPIVersion   ();
    /**
     * Returns the instance handle that the calls below take as scInstance.
     */
    public static native long      ScInitialize             (String sLicenseInstallPath);
    public static native boolean   ScTerminate              (long scInstance);
    public static native boolean   ScSetOption              (long scInstance, String sValueName, String sValue);
    public static native String    ScGetOption              (long scInstance, String sValueName);
    public static native boolean   ScSetupContext           (long scInstance, String sConfigFileName);
    public static native String    ScGetContext             (long scInstance);
    public static native long      ScGetErrorCode           (long scInstance);
    public static native String    ScGetErrorMessage        (long scInstance, long nErrorId);

    //----------------------------------------------------------------
    //
    //  package
    //
    //----------------------------------------------------------------
    public static native long      ScPackageCreate          (long scInstance, String sImagePath);
    /**
     * ScPackageCreate and ScPackageOpen return the package handle that later calls take as
     * scPackage.
     */
    public static native long      ScPackageOpen            (long scInstance, String sImagePath, boolean bWriteUnsignedImages);
    public static native boolean   ScPackageGetInformation  (long scPackage, ScPackageInformation xInfo);
    public static native boolean   ScPackageMove            (long scPackage, String sImagePath);
    public static native boolean   ScPackageClose           (long scPackage);
    public static native boolean   ScPackageDestroy         (long scPackage);

    //----------------------------------------------------------------
    //
    //  scanner
    //
    //----------------------------------------------------------------
    public static native boolean   ScScannerSelectTWAINSource       (long scInstance, long nTWAINSourceIndex);
    public static native long      ScScannerGetTWAINSourceCount     (long scInstance);
    public static native String    ScScannerGetTWAINSourceName      (long scInstance, long nTWAINSourceIndex);
    /**
     * Returns a scanner handle; ScScannerSetConfiguration and ScScannerClose take such a handle as
     * scScanner.
     */
    public static native long      ScScannerOpen                    (long scInstance, long nScannerType, String sFileName);
    public static native boolean   ScScannerSetConfiguration        (long scScanner, String sScanConfigName);
    public static native boolean   ScScannerClose                   (long scScanner);

    //----------------------------------------------------------------
    //
    //  scan-related stuff
    //
    //----------------------------------------------------------------
    public static native boolean   ScGetScanOptions          (long scScanner, ScScanOptions xScanOptions);
    public static native long      ScPackageScan             (long scPackage, long scScanner, ScScanRequest xScScanRequest);
    /**
     * Images are walked as a chain, starting from the package and then asking for the next image
     * from the previous image handle. ScPackageGetFirstDoc and ScPackageGetNextDoc walk documents
     * the same way.
     */
    public static native long      ScPackageGetFirstImage    (long scPackage);
    public static native long      ScPackageGetNextImage     (long scImage);
    public static native boolean   ScPackageGetImageInformation  (long scImage, ScImageInformation xScImageInformation);

    //----------------------------------------------------------------
    //
    //  recognition
    //
    //----------------------------------------------------------------
    public static native boolean ScPackageRecog(long scPackage, ScProgressIndicator xProgress);
    public static native long ScPackageGetFirstDoc(long scPackage);
    public static native long ScPackageGetNextDoc(long scDocument);
    public static native boolean ScPackageGetDocInformation(long scDocument, ScDocInformation xScDocInformation);
    public static native boolean ScPackageGetFormInformation(long scPackage, long nForm , ScFormInformation xScFormInformation);
    public static native boolean ScImageExport(long scImage, String sFileName, ScExportImageOptions xScExportImageOptions);
    public static native boolean ScImageResample(long scImage, long nWidth, long nHeight);

    //----------------------------------------------------------------
    //
    //  form fields
    //
    //----------------------------------------------------------------
    public static native boolean ScPackageGetFieldInformation(long scPackage, long nForm, long nFieldId, ScFieldInformation xScFieldInformation);
    /**
     * Field values are looked up by string id on a document handle, while field information uses a
     * numeric id on the package.
     */
    public static native String ScPackageGetFieldValue(long scDocument, String szFieldId, ScFieldValueAttr xScFieldValueAttr);

    //----------------------------------------------------------------
    //
    //  testing stuff
    //
    //----------------------------------------------------------------
    public static native int tmpTest();
    public static native int tmpTest2();
}
