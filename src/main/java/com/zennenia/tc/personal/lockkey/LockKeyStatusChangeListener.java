/*
 * Single-method callback that carries the int empId whose key status changed.
 */
package com.zennenia.tc.personal.lockkey;

public interface LockKeyStatusChangeListener {
    
    void onEmpKeyStatusChanged(int empId);

}
