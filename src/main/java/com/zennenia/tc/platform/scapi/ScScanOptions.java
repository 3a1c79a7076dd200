/*
 * Holds a scanner's scan settings as package-private long fields, flags included.
 * ScScanner.getScanOptions creates a new instance and passes it to the native
 * ScapiImpl.ScGetScanOptions call to be filled in. It logs the object before and after that call.
 */
package com.zennenia.tc.platform.scapi;

public class ScScanOptions {
    long    nXResolution;
    long    nYResolution;
    long    nBitsPerPixel;
    long    pageLeft;
    long    pageTop;
    long    pageWidth;
    long    pageHeight;
    long    nQuality;
    long    bUseADF;
    long    bUseDuplex;
    long    hwndApp;
    long    bShowTWAINSettings;

    /**
     * Prints every field as name=value in declaration order. Logged before the native call, a new
     * instance shows Java's default zeros.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ScScanOptions(");
        {
            sb.append("nXResolution=");         sb.append(nXResolution);
            sb.append(",nYResolution=");        sb.append(nYResolution);
            sb.append(",nBitsPerPixel=");       sb.append(nBitsPerPixel);
            sb.append(",pageLeft=");            sb.append(pageLeft);
            sb.append(",pageTop=");             sb.append(pageTop);
            sb.append(",pageWidth=");           sb.append(pageWidth);
            sb.append(",pageHeight=");          sb.append(pageHeight);
            sb.append(",nQuality=");            sb.append(nQuality);
            sb.append(",bUseADF=");             sb.append(bUseADF);
            sb.append(",bUseDuplex=");          sb.append(bUseDuplex);
            sb.append(",hwndApp=");             sb.append(hwndApp);
            sb.append(",bShowTWAINSettings=");  sb.append(bShowTWAINSettings);
        }
        sb.append(")");
        return sb.toString();
    }
}
