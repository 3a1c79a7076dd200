/*
 * Pairs a condition variable name with a description and orders such pairs by name. The
 * one-argument constructor asks Common for the description under the key "CondVarDescription."
 * plus the name, so var X uses key CondVarDescription.X.
 */
package com.zennenia.tc.event.vars;

import com.zennenia.tc.Common;

public class CondVar implements Comparable<CondVar> {
  
  private String var;
  private String description;
    
  public CondVar(String var, String description) {
    this.var = var;
    this.description = description;
  }
  
  public CondVar(String var) {
    this(var, Common.getStr("CondVarDescription." + var));
  }

  public String getVar() {
    return var;
  }

  public String getDescription() {
    return description;
  }
  
  public int compareTo(CondVar o) {
    return this.var.compareTo(o.var);
  }
  
}
