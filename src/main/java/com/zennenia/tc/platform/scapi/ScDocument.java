/*
 * Wraps the native handle of one recognized document in a package, together with the ScInstance
 * used to turn native failures into ScError. Documents form a chain: getNext asks the native side
 * for the following document and wraps it with the same instance, returning null when the returned
 * handle is zero. Each query first rejects a zero handle, then calls ScapiImpl, logging before and
 * after, and throws ScError built from the instance's current error code when the native result
 * signals failure.
 */
package com.zennenia.tc.platform.scapi;

public class ScDocument {
	private ScInstance scInstance=null;
	private long handle=0;

	/**
	 * Package-private, so only code in this package, such as getNext, creates documents.
	 */
	ScDocument(ScInstance scInstance, long handle) {
		this.scInstance=scInstance;
		this.handle=handle;
	}

	public ScInstance getScInstance() {
		return scInstance;
	}

	public long getHandle() {
		return handle;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ScDocument(");
		sb.append("scInstance=").append(scInstance);
		sb.append(",handle=").append(handle);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Gets the next recognized document in package
	 * @return ScDocument object, or null if there is none
	 * @throws ScError
	 */
	public ScDocument getNext() throws ScError {
		if (handle==0) {
			ScCommon.log("ScDocument.getNext(): handle==0");
			throw new ScError(ScCommon.MSG_DOCUMENT_HANDLE_IS_NULL);
		}
		ScCommon.log("ScPackageGetNextDoc("+handle+") ->");
		long documentHandle=ScapiImpl.ScPackageGetNextDoc(handle);
		ScCommon.log("ScPackageGetNextDoc("+handle+") -> "+documentHandle);
		if (documentHandle==0) {
			return null;
		}
		return new ScDocument(scInstance, documentHandle);
	}

	/**
	 * Returns the simplest information about recognized form
	 * @throws ScError
	 */
	public ScDocInformation getInformation() throws ScError {
		if (handle==0) {
			ScCommon.log("ScDocument.getInformation(): handle==0");
			throw new ScError(ScCommon.MSG_DOCUMENT_HANDLE_IS_NULL);
		}
		ScDocInformation r=new ScDocInformation();
		ScCommon.log("ScPackageGetDocInformation("+handle+","+r+") ->");
		boolean b=ScapiImpl.ScPackageGetDocInformation(handle, r);
		ScCommon.log("ScPackageGetDocInformation("+handle+","+r+") -> "+b);
		if (!b) {
			throw new ScError(scInstance);
		}
		return r;
	}

	/**
	 * Returns the text of a particular field
	 * @param fieldId
	 * @throws ScError
	 */
	public ScFieldValue getFieldValue(String fieldId) throws ScError {
		if (handle==0) {
			ScCommon.log("ScDocument.getFieldValue(): handle==0");
			throw new ScError(ScCommon.MSG_DOCUMENT_HANDLE_IS_NULL);
		}
		// The attribute object is created here and handed to the native call to be filled in; a
		// null text result counts as failure.
		ScFieldValue r=new ScFieldValue();
		r.attr=new ScFieldValueAttr();
		ScCommon.log("ScPackageGetFieldValue("+handle+","+fieldId+","+r.attr+") ->");
		r.value=ScapiImpl.ScPackageGetFieldValue(handle,fieldId,r.attr);
		ScCommon.log("ScPackageGetFieldValue("+handle+","+fieldId+","+r.attr+") -> "+r.value);
		if (r.value==null) {
			throw new ScError(scInstance);
		}
		return r;
	}
}
