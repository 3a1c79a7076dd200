/*
 * Enumerates the trigger kinds a condition can have and, for each kind, the variables that are
 * offered with it. Every constant except NEVER overrides getCondVars to build a fresh Vector of
 * CondVar in a fixed insertion order. Several constants add the PERSONAL side-parameter variables
 * from SideParamTypesHolder, which is queried anew on every call, so those lists grow or shrink
 * with whatever the holder returns. toString maps a constant to its localized label.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.util.Vector;

public enum CondType {

    /**
     * Has no override, so it gets the empty list from the default getCondVars.
     */
    NEVER,
    /**
     * Yields 17 fixed variables plus the PERSONAL side params, which are placed between OBJDEP and
     * DIRECTION, with SMSTILLDATE last. With three side params, for example, the list has 20
     * entries.
     */
    ON_PASS{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            r.add(new CondVar("APID"));
            r.add(new CondVar("APNAME"));
            r.add(new CondVar("OBJID"));
            r.add(new CondVar("OBJNAME"));
            r.add(new CondVar("OBJNAME1"));
            r.add(new CondVar("OBJNAME2"));
            r.add(new CondVar("OBJNAME3"));
            r.add(new CondVar("OBJTABNUM"));
            r.add(new CondVar("OBJPHONENUMBER"));
            r.add(new CondVar("OBJPOS"));
            r.add(new CondVar("OBJDEP"));
            r.addAll( SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL) );
            r.add(new CondVar("DIRECTION"));
            r.add(new CondVar("SMSTILLDATE"));
            return r;
        }
    },
    /**
     * Offers the same access-point and object variables as ON_PASS, but OBJDEP comes before
     * OBJPHONENUMBER and SMSTILLDATE is absent. That gives 16 fixed entries plus the side params.
     */
    ON_DENY{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            r.add(new CondVar("APID"));
            r.add(new CondVar("APNAME"));
            r.add(new CondVar("OBJID"));
            r.add(new CondVar("OBJNAME"));
            r.add(new CondVar("OBJNAME1"));
            r.add(new CondVar("OBJNAME2"));
            r.add(new CondVar("OBJNAME3"));
            r.add(new CondVar("OBJTABNUM"));
            r.add(new CondVar("OBJDEP"));
            r.add(new CondVar("OBJPHONENUMBER"));
            r.add(new CondVar("OBJPOS"));
            r.addAll( SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL) );
            r.add(new CondVar("DIRECTION"));
            return r;
        }
    },
    /**
     * Seven entries: the NOTIFY pair, DATE/TIME, the access-point pair and DIRECTION. It has no
     * object or side-param variables.
     */
    ON_BREAK{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            r.add(new CondVar("APID"));
            r.add(new CondVar("APNAME"));
            r.add(new CondVar("DIRECTION"));
            return r;
        }
    },
    /**
     * Seven entries, ending with APSTATE, and it has no object variables.
     */
    ON_APSTATECHA{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            r.add(new CondVar("APID"));
            r.add(new CondVar("APNAME"));
            r.add(new CondVar("APSTATE"));
            return r;
        }
    },
    /**
     * Only the two NOTIFY variables; DATE, TIME and the access-point variables are not offered
     * here.
     */
    ON_SCHEDULE{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            return r;
        }
    },
    /**
     * Six entries: the NOTIFY pair, DATE/TIME and the access-point pair. ON_DOORHOLD builds the
     * same six.
     */
    ON_FIREALARM{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            r.add(new CondVar("APID"));
            r.add(new CondVar("APNAME"));
            return r;
        }
    },
    /**
     * Fifteen entries, the same prefix as ON_PASS in the same order, without side params,
     * DIRECTION or SMSTILLDATE.
     */
    ON_MNGSTATECHANGE{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            r.add(new CondVar("APID"));
            r.add(new CondVar("APNAME"));
            r.add(new CondVar("OBJID"));
            r.add(new CondVar("OBJNAME"));
            r.add(new CondVar("OBJNAME1"));
            r.add(new CondVar("OBJNAME2"));
            r.add(new CondVar("OBJNAME3"));
            r.add(new CondVar("OBJTABNUM"));
            r.add(new CondVar("OBJPHONENUMBER"));
            r.add(new CondVar("OBJPOS"));
            r.add(new CondVar("OBJDEP"));
            return r;
        }
    },
    ON_DOORHOLD{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            r.add(new CondVar("APID"));
            r.add(new CondVar("APNAME"));
            return r;
        }
    },
    /**
     * The widest fixed set, with 25 entries including LINEID/LINENAME, the three KEY_ variants,
     * EVENT_NAME and ACTTEMP. The side params are appended at the very end rather than in the
     * middle, so two side params, for example, give 27 entries.
     */
    ON_CE{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            r.add(new CondVar("APID"));
            r.add(new CondVar("APNAME"));
            r.add(new CondVar("LINEID"));
            r.add(new CondVar("LINENAME"));
            r.add(new CondVar("OBJID"));
            r.add(new CondVar("OBJNAME"));
            r.add(new CondVar("OBJNAME1"));
            r.add(new CondVar("OBJNAME2"));
            r.add(new CondVar("OBJNAME3"));
            r.add(new CondVar("OBJTABNUM"));
            r.add(new CondVar("OBJDEP"));
            r.add(new CondVar("OBJPHONENUMBER"));
            r.add(new CondVar("OBJPOS"));
            r.add(new CondVar("SMSTILLDATE"));
            r.add(new CondVar("DIRECTION"));
            r.add(new CondVar("ALKOVALUE"));
            r.add(new CondVar("KEY_W26"));
            r.add(new CondVar("KEY_DEC"));
            r.add(new CondVar("KEY_HEX"));
            r.add(new CondVar("EVENT_NAME"));
            r.add(new CondVar("ACTTEMP"));
            r.addAll( SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL) );
            return r;
        }
    },
    /**
     * Has no DATE, TIME or access-point variables. It holds the NOTIFY pair, eight object entries,
     * the side params, then PAYACCTYPE and PAYACCVALUE, which makes 12 fixed entries.
     */
    ON_PAYBALANCECHANGE{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("OBJID"));
            r.add(new CondVar("OBJNAME"));
            r.add(new CondVar("OBJNAME1"));
            r.add(new CondVar("OBJNAME2"));
            r.add(new CondVar("OBJNAME3"));
            r.add(new CondVar("OBJTABNUM"));
            r.add(new CondVar("OBJDEP"));
            r.add(new CondVar("OBJPHONENUMBER"));
            r.add(new CondVar("OBJPOS"));
            r.addAll(SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL));
            r.add(new CondVar("PAYACCTYPE"));
            r.add(new CondVar("PAYACCVALUE"));
            return r;
        }
    },
    /**
     * Mirrors ON_CE but drops OBJPOS, EVENT_NAME and ACTTEMP, leaving 22 fixed entries before the
     * side params at the end.
     */
    ON_MONBUTTON{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            r.add(new CondVar("APID"));
            r.add(new CondVar("APNAME"));
            r.add(new CondVar("LINEID"));
            r.add(new CondVar("LINENAME"));
            r.add(new CondVar("OBJID"));
            r.add(new CondVar("OBJNAME"));
            r.add(new CondVar("OBJNAME1"));
            r.add(new CondVar("OBJNAME2"));
            r.add(new CondVar("OBJNAME3"));
            r.add(new CondVar("OBJTABNUM"));
            r.add(new CondVar("OBJDEP"));
            r.add(new CondVar("OBJPHONENUMBER"));
            r.add(new CondVar("SMSTILLDATE"));
            r.add(new CondVar("DIRECTION"));
            r.add(new CondVar("ALKOVALUE"));
            r.add(new CondVar("KEY_W26"));
            r.add(new CondVar("KEY_DEC"));
            r.add(new CondVar("KEY_HEX"));
            r.addAll( SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL) );
            return r;
        }
    },
    /**
     * The six base entries followed by PATROLRULENAME, seven in all.
     */
    ON_PATROLVIOLATION{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            r.add(new CondVar("APID"));
            r.add(new CondVar("APNAME"));
            r.add(new CondVar("PATROLRULENAME"));
            return r;
        }
    },
    /**
     * Ten entries: the six base ones, DIRECTION, then ALARMLEVEL, REFTEMP and ACTTEMP.
     */
    ON_BODYTEMPEXCESS{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            r.add(new CondVar("APID"));
            r.add(new CondVar("APNAME"));
            r.add(new CondVar("DIRECTION"));
            r.add(new CondVar("ALARMLEVEL"));
            r.add(new CondVar("REFTEMP"));
            r.add(new CondVar("ACTTEMP"));
            return r;
        }
    },
    /**
     * Four entries: the NOTIFY pair and DATE/TIME, with no access-point or object variables.
     */
    ON_EMP_COUNT_IN_ZONE{
        @Override public Vector<CondVar> getCondVars() {
            Vector<CondVar> r = new Vector<>();
            r.add(new CondVar("NOTIFYDATE"));
            r.add(new CondVar("NOTIFYTIME"));
            r.add(new CondVar("DATE"));
            r.add(new CondVar("TIME"));
            return r;
        }
    }
    ;
    /**
     * Only NEVER relies on this default. It returns a new empty Vector on each call, so a caller
     * may add to it without affecting later calls.
     */
    public Vector<CondVar> getCondVars() {
        return new Vector<>();
    }
    @Override
    public String toString() {
        // The label key is "CondType." plus the constant name; for example, ON_CE looks up
        // CondType.ON_CE through Common.getStr.
        return Common.getStr("CondType." + name() );
    }
}
