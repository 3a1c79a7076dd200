/*
 * Receives update progress: each new operation name, error messages and completion.
 */
package com.zennenia.tc.AutoUpdate;

public interface UpdateListener
{
  public void updateOperationChanged(String operationName);
  public void updateErrorOccurred(String message);
  public void updateEnded();
}
