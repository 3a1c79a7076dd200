/*
 * Exercises the scanning API in two ways: lowLevel calls the static ScapiImpl functions with raw
 * long handles, and highLevel does the same work through the ScInstance, ScPackage, ScScanner,
 * ScImage and ScDocument wrappers. Both follow the same order: create an instance from a binaries
 * folder, load its context from an ini file, create a package, open a scanner and set its
 * configuration, scan into the package, then walk the resulting images. highLevel then runs
 * recognition and reads each document's form fields. In the wrapper path, failures arrive as
 * ScError and are printed. lowLevel and tmp end by exiting the JVM.
 */
package com.zennenia.tc.platform.scapi;

import com.zennenia.tc.adminui.SystemExitCode;

public class Test {

    public static void lowLevel() {
        // The returned instance handle is what every later instance-level call in this method
        // takes, including the error-message, context, package and scanner calls.
        long scInstance = ScapiImpl.ScInitialize("C:\\Program Files\\Cognitive\\ScanifyAPI\\Scanify\\Bin32");
        System.out.println("scInstance: " + scInstance);
        String s = ScapiImpl.ScGetScanifyAPIVersion();
        System.out.println("ver: " + s);
        s = ScapiImpl.ScGetErrorMessage(scInstance, 3);
        System.out.println("error msg #3: " + s);
        boolean b = ScapiImpl.ScSetupContext(scInstance, "scapi.ini");
        System.out.println("ScSetupContext result: " + b);
        s = ScapiImpl.ScGetContext(scInstance);
        System.out.println("ScGetContext: " + s);
        long scPackage = ScapiImpl.ScPackageCreate(scInstance, null);
        System.out.println("scPackage: " + scPackage);
        ScPackageInformation xPackageInfo = new ScPackageInformation();
        b = ScapiImpl.ScPackageGetInformation(scPackage, xPackageInfo);
        System.out.println("xPackageInfo: " + xPackageInfo);
        long l = ScapiImpl.ScScannerGetTWAINSourceCount(scInstance);
        System.out.println("ScScannerGetTWAINSourceCount: " + l);
        // The long source count is compared against an int index, and each index from 0 to count-1
        // is used to fetch one source name.
        for (int i = 0; i < l; i++) {
            s = ScapiImpl.ScScannerGetTWAINSourceName(scInstance, i);
            System.out.println("    [" + i + "]: " + s);
        }
        // Opens a device of kind 2 on an image file; the returned device handle is what the
        // configuration, scan-option and scan calls below take.
        long scDevice = ScapiImpl.ScScannerOpen(scInstance, 2, "D:\\devuser\\Projects\\Cognitive\\ex1\\images\\mypassport.jpg");
        System.out.println("scDevice: " + scDevice);
        b = ScapiImpl.ScScannerSetConfiguration(scDevice, "ScanPassportAndDriveLic");
        System.out.println("ScScannerSetConfiguration: " + b);
        ScScanOptions xScanOptions = new ScScanOptions();
        b = ScapiImpl.ScGetScanOptions(scDevice, xScanOptions);
        System.out.println("xScanOptions: " + xScanOptions);
        ScScanRequest xScScanRequest = new ScScanRequest();
        xScScanRequest.nPagesRequested = -1;
        xScScanRequest.szNote = "test note";
        // The scan is made into the package with the opened device, and the request object is
        // printed again afterwards.
        long scImage = ScapiImpl.ScPackageScan(scPackage, scDevice, xScScanRequest);
        System.out.println("scImage: " + scImage);
        System.out.println("xScScanRequest: " + xScScanRequest);
        // loop on images
        scImage = ScapiImpl.ScPackageGetFirstImage(scPackage);
        // Image handles form a chain that ends at 0: GetFirstImage starts it and each GetNextImage
        // advances it.
        while (scImage != 0) {
            System.out.println("scImage: " + scImage);
            // next image
            scImage = ScapiImpl.ScPackageGetNextImage(scImage);
            // get image information
            ScImageInformation xImageInfo = new ScImageInformation();
            b = ScapiImpl.ScPackageGetImageInformation(scImage, xImageInfo);
            System.out.println("    ScPackageGetImageInformation: " + b);
            if (b) {
                System.out.println("    xImageInfo: " + xImageInfo);
            }
        }
       
        // Exits the whole JVM with the default exit code, so nothing the caller does after
        // lowLevel runs.
        System.exit(SystemExitCode.DEFAULT.getExitCode());
    }

    /**
     * Wrapper version of the same flow; any ScError thrown at any step skips the remaining steps
     * and is printed with its stack trace.
     */
    public static void highLevel() {
        try {
            ScInstance scInstance = new ScInstance("C:\\Program Files\\Cognitive\\ScanifyAPI\\Scanify\\Bin32");
            scInstance.setupContext("scapi.ini");
            
            System.out.println("scInstance: " + scInstance);
            System.out.println("API ver:    " + scInstance.getScanifyAPIVersion());
            System.out.println("Context:    " + scInstance.getContext());
            
            ScPackage scPackage = scInstance.createPackage(null);
            ScPackageInformation xPkgInfo = scPackage.getInformation();
            System.out.println("scPackage:  " + scPackage);
            System.out.println("xPkgInfo:   " + xPkgInfo);
            
            String[] scanners = scInstance.getTWAINSources();
            for (String scanner : scanners) {
                System.out.println("scanner:    " + scanner);
            }
            
            ScScanner scScanner = scInstance.createFileScanner("C:\\Program Files\\Cognitive\\ScanifyAPI\\Dataflow\\Images\\passport.jpg");
            scScanner.setConfiguration("ScanPassportAndDriveLic");
            System.out.println("scScanner:  " + scScanner);
            System.out.println("            " + scScanner.getScanOptions());
            
            // scan returns the first image of the new chain, and getNext yields null after the
            // last image, which ends the loop.
            ScImage scImage = scPackage.scan(scScanner, null);
            while (scImage != null) {
                System.out.println("scImage:    " + scImage);
                System.out.println("            " + scImage.getInformation());
                scImage = scImage.getNext();
            }
            
            // After recognition the image list is walked again from getFirstImage so it can be
            // compared with the listing printed before recognition.
            scPackage.recognize();
            System.out.println("After recognize():");
            scImage = scPackage.getFirstImage();
            for (int i = 0; scImage != null; ++i) {
                System.out.println("scImage:    " + scImage);
                System.out.println("            " + scImage.getInformation());
                scImage = scImage.getNext();
            }
            
            ScDocument scDocument = scPackage.getFirstDocument();
            while (scDocument != null) {
                System.out.println("scDocument: " + scDocument);
                System.out.println("            " + scDocument.getInformation());
                // Each document's nForm selects the form whose description supplies the field
                // count and field ids.
                long iForm = scDocument.getInformation().nForm;
                ScFormInformation formInfo = scPackage.getFormInformation(iForm);
                // Field indexes run from 1 to nFieldsCount inclusive; with nFieldsCount 3, fields
                // 1, 2 and 3 are read, and each value is looked up in the document by the field's
                // szId.
                for (int j = 1; j <= formInfo.nFieldsCount; j++) {
                    ScFieldInformation fieldInfo = scPackage.getFieldInformation(iForm, j);
                    ScFieldValue fieldValue = scDocument.getFieldValue(fieldInfo.szId);
                    System.out.println("            form field [" + fieldInfo.szId + "]: " + fieldValue);
                }
                scDocument = scDocument.getNext();
            }
            
            // Package information is read a second time so the state after scanning and
            // recognition can be compared with the first printout.
            xPkgInfo = scPackage.getInformation();
            System.out.println("xPkgInfo:   " + xPkgInfo);
            
        }
        catch (ScError e) {
            System.out.println("e: " + e);
            e.printStackTrace();
        }
    }
    
    /**
     * Prints the result of ScapiImpl.tmpTest, prints the stack trace of any exception, then exits
     * the JVM either way.
     */
    public static void tmp() {
        try {
            System.out.println("ScapiImpl.tmpTest(): " + ScapiImpl.tmpTest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(SystemExitCode.DEFAULT.getExitCode());
    }
    
    /**
     * Calls tmpTest without printing its result or exiting.
     */
    public static void tmpTest() {
        ScapiImpl.tmpTest();
    }

    /**
     * Builds an instance, a TWAIN scanner opened with a null argument, and a package, then scans
     * once with a null request; the scan result is not used.
     */
    public static void tmp2010() {
        try {
            ScInstance scInstance = new ScInstance("C:\\Program Files\\Cognitive\\ScanifyAPI\\Scanify\\Bin32");
            scInstance.setupContext("scapi.ini");
            ScScanner scScanner = scInstance.createTWAINScanner(null);
            ScPackage scPackage = scInstance.createPackage(null);
            scScanner.setConfiguration("ScanPassportAndDriveLic");
            scPackage.scan(scScanner, null);
        }
        catch (ScError e) {
            System.out.println("e: " + e);
            e.printStackTrace();
        }
    }

}
