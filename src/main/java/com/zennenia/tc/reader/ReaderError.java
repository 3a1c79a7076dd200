package com.zennenia.tc.reader;

/**
 * An error of a reader of this package: the reader library's error under the name its
 * subscribers here use.
 */
public class ReaderError extends com.dralevel.reader.ReaderError {

	/**
	 * Adds no state; the cause goes to the library base class.
	 */
	public ReaderError(Throwable cause) {
		super(cause);
	}
}
