/*
 * Holds an ON_PAYBALANCECHANGE condition made of a numeric value and a Kind that says how a
 * balance change is compared. The value is saved as a string in PARAM1 using Double.toString, and
 * the Kind's numeric code is saved in PARAM2. getCondVars offers the object names, then the
 * PERSONAL side parameters, then two payment account names.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CondOnPayBalanceChange extends Cond {

    /**
     * The code saved for each constant comes from its getCode override, not from its ordinal:
     * EQ=0, DOWN=1, UP=2, ANY=3. Reordering the constants therefore keeps saved rows readable.
     */
    enum Kind {
        EQ {
            @Override
            public int getCode() {
                return 0;
            }
        },
        DOWN {
            @Override
            public int getCode() {
                return 1;
            }
        },
        UP {
            @Override
            public int getCode() {
                return 2;
            }
        },
        ANY {
            @Override
            public int getCode() {
                return 3;
            }
        };

        public abstract int getCode();

        /**
         * A linear search over values(); a code with no match, such as 7, returns null instead of
         * throwing.
         */
        public static Kind getByCode(int code) {
            for(Kind k : Kind.values()) {
                if(k.getCode() == code)
                    return k;
            }
            return null;
        }

        /**
         * The display text comes from a resource key built from the constant name, for example
         * "CondEditor.OnPayBalanceChange.Kind.UP", and this is what combo boxes show.
         */
        public String toString() {
            return Common.getStr("CondEditor.OnPayBalanceChange.Kind." + name());
        }
    }

    private double value = 0;
    private Kind kind = Kind.EQ;

    public CondOnPayBalanceChange() {
        super(CondType.ON_PAYBALANCECHANGE, false, true);
    }

    public void updateFromDb(ResultSet xSqlRes) throws SQLException {
        super.updateFromDb(xSqlRes);
        String param1 = Common.bytesToStr(xSqlRes.getBytes("PARAM1"));
        String param2 = Common.bytesToStr(xSqlRes.getBytes("PARAM2"));
        // value is assigned before PARAM2 is parsed. A bad PARAM2 keeps the new value with the old
        // kind, and a bad PARAM1 keeps both old values. A code that matches no Kind stores null in
        // kind.
        try {
            value = Double.parseDouble(param1);
            kind = Kind.getByCode(Integer.parseInt(param2));
        }
        catch (Exception e) {
        }
    }

    public void updateDb() throws SQLException {
        // Example: value 150 with kind UP is written as "150.0" and "2".
        super.updateDb("PARAM1=?,PARAM2=?",
                new Object[] { Common.strToBytes(Double.toString(value)),
                        Common.strToBytes(Integer.toString(kind.getCode()))
                });
    }

    public Vector<CondVar> getCondVars() {
        // The side-parameter variables sit between the object names and the two payment account
        // names, so their position in the list depends on how many side parameters exist.
        Vector<CondVar> r = new Vector<CondVar>();

        r.add(new CondVar("NOTIFYDATE"));  // notification date
        r.add(new CondVar("NOTIFYTIME"));  // notification time
        r.add(new CondVar("OBJID"));
        r.add(new CondVar("OBJNAME"));
        r.add(new CondVar("OBJNAME1"));
        r.add(new CondVar("OBJNAME2"));
        r.add(new CondVar("OBJNAME3"));
        r.add(new CondVar("OBJTABNUM"));
        r.add(new CondVar("OBJDEP"));
        r.add(new CondVar("OBJPHONENUMBER"));
        r.add(new CondVar("OBJPOS"));

        // add side params
        r.addAll(SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL));

        // additional vars
        r.add(new CondVar("PAYACCTYPE"));
        r.add(new CondVar("PAYACCVALUE"));
        return r;
    }

    public double getValue() {
        return value;
    }
    public void setValue(double _value) {
        value = _value;
    }

    public Kind getKind() {
        return kind;
    }
    public void setKind(Kind _value) {
        kind = _value;
    }
}
