package com.zennenia.tc.fileimport.model.core;

/**
 * Interface for receiving import process callbacks.
 */
public interface ImportListener {

  /**
   * Called to report import progress.
   *
   * @param percent Current progress value.
   */
  void onProgress(int percent);

  /**
   * Called when the import process completes.
   */
  void onComplete();

  /**
   * Called when an error occurs during import.
   *
   * @param error The error message describing what went wrong.
   */
  void onLogError(String error);

  /**
   * Polled during import so the process can stop early when this returns true.
   */
  boolean shouldBeTerminated();

  /**
   * Reports the number of rows to process, giving the base for progress values.
   */
  void setTotalRowsCount(int total);

}
