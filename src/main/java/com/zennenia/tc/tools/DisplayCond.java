/*
 * Holds one display rule: a condition type, a search-for text and a search-where text.
 * testCondition resolves both texts through a StringVarResolver over the given data source, then
 * compares them according to the type. The where value is always the left operand. The ordering
 * types compare as integers when both values are numeric and as strings otherwise. equals and
 * hashCode use all three fields, so two rules with the same settings are interchangeable.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.util.Objects;

public class DisplayCond {
    
    public enum DisplayCondType {
        NEVER,
        ALWAYS,
        IF_EQUALS,
        IF_NOT_EQUAL,
        IF_CONTAINS,
        IF_NOT_CONTAIN,
        IF_EMPTY,
        IF_NOT_EMPTY,
        IF_LT,
        IF_LE,
        IF_GT,
        IF_GE;        
        /**
         * The display text is looked up under "DisplayCondType." plus the constant name, and combo
         * boxes holding these values render that text.
         */
        @Override public String toString() {
            return Common.getStr("DisplayCondType." + name());
        }
    }
    
    private DisplayCondType displayCondType;
    private String condSearchFor;
    private String condSearchWhere;
    
    /**
     * The default rule shows always and has empty texts.
     */
    public DisplayCond() {
        displayCondType = DisplayCondType.ALWAYS;
        condSearchFor = "";
        condSearchWhere = "";
    }

    public DisplayCond(DisplayCondType displayCondType, String condSearchFor, String condSearchWhere) {
        this.displayCondType = displayCondType;
        this.condSearchFor = condSearchFor;
        this.condSearchWhere = condSearchWhere;
    }

    /**
     * Any name valueOf rejects, including null, becomes NEVER, so an unrecognized stored type
     * hides instead of shows.
     */
    public DisplayCond(String displayCondType, String condSearchFor, String condSearchWhere) {
        try {
            this.displayCondType = DisplayCondType.valueOf(displayCondType);
        } catch (Exception e) {
            this.displayCondType = DisplayCondType.NEVER;
        }
        this.condSearchFor = condSearchFor;
        this.condSearchWhere = condSearchWhere;
    }

    public DisplayCondType getDisplayCondType() {
        return displayCondType;
    }

    public void setDisplayCondType(DisplayCondType displayCondType) {
        this.displayCondType = displayCondType;
    }

    public String getCondSearchFor() {
        return condSearchFor;
    }

    /**
     * Null is stored as an empty string; setCondSearchWhere does the same.
     */
    public void setCondSearchFor(String condSearchFor) {
        this.condSearchFor = condSearchFor;
        if (this.condSearchFor == null) {
            this.condSearchFor = "";
        }
    }

    public String getCondSearchWhere() {
        return condSearchWhere;
    }

    public void setCondSearchWhere(String condSearchWhere) {
        this.condSearchWhere = condSearchWhere;
        if (this.condSearchWhere == null) {
            this.condSearchWhere = "";
        }
    }
    
    /**
     * Returns whether to display, based on the two texts after the resolver has substituted values
     * from varDataSource.
     */
    public boolean testCondition(StringVarDataSource varDataSource) {
        // ALWAYS is answered before a resolver is built. NEVER still resolves both texts before
        // returning false.
        if (displayCondType == DisplayCondType.ALWAYS) {
            return true;
        }
        
        StringVarResolver stringVarResolver = new StringVarResolver(varDataSource);
        
        String searchForValue = stringVarResolver.resolve(condSearchFor);
        String searchWhereValue = stringVarResolver.resolve(condSearchWhere);
        
        if (displayCondType == DisplayCondType.NEVER) {
            return false;
        }
        
        if (displayCondType == DisplayCondType.ALWAYS) {
            return true;
        }
        
        if (displayCondType == DisplayCondType.IF_EQUALS) {
            // An exact, case-sensitive match.
            return searchWhereValue.equals(searchForValue);
        } 
                
        if (displayCondType == DisplayCondType.IF_NOT_EQUAL) {
            return !searchWhereValue.equals(searchForValue);
        }
        
        if (displayCondType == DisplayCondType.IF_CONTAINS) {
            // True when the for value appears anywhere in the where value, so an empty for value
            // always matches.
            return searchWhereValue.contains(searchForValue);
        }
        
        if (displayCondType == DisplayCondType.IF_NOT_CONTAIN) {
            return !searchWhereValue.contains(searchForValue);
        }
        
        // Only the where value matters here, and a value made only of spaces counts as empty.
        if (displayCondType == DisplayCondType.IF_EMPTY) {
            return searchWhereValue.trim().length() < 1;
        }
        
        if (displayCondType == DisplayCondType.IF_NOT_EMPTY) {
            return searchWhereValue.trim().length() > 0;
        }

        if (displayCondType == DisplayCondType.IF_LT) {
            // Example: where "9", for "10". Both are numeric, so 9 < 10 gives true; compareTo
            // would give false because '9' sorts after '1'.
            if (isNumeric(searchWhereValue) && isNumeric(searchForValue)) {
                return toNumber(searchWhereValue) < toNumber(searchForValue);
            } else {
                return searchWhereValue.compareTo(searchForValue) < 0;
            }
        }

        if (displayCondType == DisplayCondType.IF_LE) {
            if (isNumeric(searchWhereValue) && isNumeric(searchForValue)) {
                return toNumber(searchWhereValue) <= toNumber(searchForValue);
            } else {
                return searchWhereValue.compareTo(searchForValue) <= 0;
            }
        }

        if (displayCondType == DisplayCondType.IF_GT) {
            if (isNumeric(searchWhereValue) && isNumeric(searchForValue)) {
                return toNumber(searchWhereValue) > toNumber(searchForValue);
            } else {
                return searchWhereValue.compareTo(searchForValue) > 0;
            }
        }

        if (displayCondType == DisplayCondType.IF_GE) {
            if (isNumeric(searchWhereValue) && isNumeric(searchForValue)) {
                return toNumber(searchWhereValue) >= toNumber(searchForValue);
            } else {
                return searchWhereValue.compareTo(searchForValue) >= 0;
            }
        }

        return false;
    }
    
    /**
     * Accepts an optional leading minus followed by ASCII digits only, so null, "", "+5", "1.5"
     * and " 7" are not numeric. A lone "-" passes because the loop body never runs.
     */
    public boolean isNumeric(String s) {
        if (s == null || s.length() < 1) {
            return false;
        }
        int minus = s.charAt(0) == '-' ? 1 : 0;
        for (int i = minus; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Any text parseInt rejects, such as "-" or digits beyond int range, yields 0, and the numeric
     * branches then compare it as zero.
     */
    public int toNumber(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DisplayCond that = (DisplayCond) o;
        return displayCondType == that.displayCondType && Objects.equals(condSearchFor, that.condSearchFor) && Objects.equals(condSearchWhere, that.condSearchWhere);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayCondType, condSearchFor, condSearchWhere);
    }
}
