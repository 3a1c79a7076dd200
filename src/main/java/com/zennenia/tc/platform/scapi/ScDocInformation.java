package com.zennenia.tc.platform.scapi;

/**
 * Filled by the native ScPackageGetDocInformation through its package-private field.
 */
public class ScDocInformation {
	long	nForm;		//Form ID

	public 
	ScDocInformation(){}

	/**
	 * Returns the id of the form which was recognized in the document
	 */
	public long getForm(){
		return nForm;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(); 
		sb.append("ScDocInformation(");
		sb.append("nForm=").append(nForm);
		sb.append(")");
		return sb.toString();
	}


}
