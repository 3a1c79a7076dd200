/*
 * Carries a package's name, document count and form count. ScPackage.getInformation creates it
 * empty, has ScapiImpl fill the package-private fields, and returns it.
 */
package com.zennenia.tc.platform.scapi;

public class ScPackageInformation
{
    String szName;
    long nDocsCount;
    long nFormsCount;

    public String toString()
    {
        StringBuffer sb=new StringBuffer();

        sb.append("ScPackageInformation(");

        sb.append("szName=").append(szName);
        sb.append(",");
        sb.append("nDocsCount=").append(nDocsCount);
        sb.append(",");
        sb.append("nFormsCount=").append(nFormsCount);

        sb.append(")");

        return sb.toString();
    }
}
