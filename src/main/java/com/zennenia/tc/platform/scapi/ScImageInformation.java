/*
 * Holds one image's attributes: file name, page number, a document value, horizontal and vertical
 * DPI, width, height and zone type. The fields are package-private, so only code in this package
 * can set them. Only the file name and zone type have public getters, and toString prints all
 * eight fields in declaration order.
 */
package com.zennenia.tc.platform.scapi;

public class ScImageInformation
{
    String szFileName;
    long nFilePage;
    long pDoc;
    long cxDPI;
    long cyDPI;
    long cxWidth;
    long cyHeight;
    String szZoneType;

    public String toString()
    {
        // An unset object prints as "ScImageInformation(szFileName=null,nFilePage=0,...)", because
        // StringBuffer appends a null String as "null".
        StringBuffer sb=new StringBuffer();

        sb.append("ScImageInformation(");

        sb.append("szFileName=").append(szFileName);
        sb.append(",");
        sb.append("nFilePage=").append(nFilePage);
        sb.append(",");
        sb.append("pDoc=").append(pDoc);
        sb.append(",");
        sb.append("cxDPI=").append(cxDPI);
        sb.append(",");
        sb.append("cyDPI=").append(cyDPI);
        sb.append(",");
        sb.append("cxWidth=").append(cxWidth);
        sb.append(",");
        sb.append("cyHeight=").append(cyHeight);
        sb.append(",");
        sb.append("szZoneType=").append(szZoneType);

        sb.append(")");

        return sb.toString();
    }

    public String getFileName()
    {
        return szFileName;
    }

    public String getZoneType()
    {
        return szZoneType;
    }
}
