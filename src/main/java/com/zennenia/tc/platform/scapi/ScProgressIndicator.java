/*
 * Callback contract that receives action text, progress values and progress text, and returns a
 * process state that the three SCPI_STATE constants name.
 */
package com.zennenia.tc.platform.scapi;

interface ScProgressIndicator
{
    final int SCPI_STATE_ACTIVE=1;
    final int SCPI_STATE_PAUSED=2;
    final int SCPI_STATE_STOPPED=3;

    void OnSetActionComment(String actionComment);
    void OnSetProgress(long progress);
    void OnSetProgressComment(String progressComment);
    long GetProcessState();
}
