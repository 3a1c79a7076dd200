/*
 * Holds a mutable pair linking a personal id to a rule id. Both values come from the constructor
 * and can be replaced through setters, and equality is plain object identity.
 */
package com.zennenia.tc.db.orm.entities;

public class Rulebinding {
    private int personalId;
    private int ruleId;

    public Rulebinding(int personalId, int ruleId) {
        this.personalId = personalId;
        this.ruleId = ruleId;
    }

    public void setPersonalId(int personalId) {
        this.personalId = personalId;
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    public int getPersonalId() {
        return personalId;
    }

    public int getRuleId() {
        return ruleId;
    }
}
