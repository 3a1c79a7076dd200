/*
 * Describes one way to search the personnel tree: a search mode, plus the index of a personnel
 * side parameter for side-parameter searches. The constructor resolves a localized display label
 * once, and toString returns it. toSessionString and equals identify a mode by its enum name plus,
 * only for SIDEPARAM, the index. getAll builds the list of offered modes, adding some only when a
 * licence module or the AD_ENABLED global allows them, and one entry per personnel side parameter.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.util.ArrayList;

public class PersonalSearchHow {
    public enum HOW {
        EVERYWHERE,
        NAME,
        NAME_PART1,
        NAME_PART2,
        NAME_PART3,
        LPNUMBER,
        POS,
        MODEL,
        TABID,
        DESC,
        CODEKEY,
        USER_LOGIN,
        SMS_PHONE,
        AD_DN, SIDEPARAM, NOPHOTO, ISUSER
    };
    private HOW how;
    private int sideParamIdx;
    private String name;

    public PersonalSearchHow(HOW how, int sideParamIdx) {
        // Stays "???" when how is null or when the side parameter index matches no known
        // parameter.
        String name = "???";
        if (how == HOW.SIDEPARAM) {
            SideParamType sideParam = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, sideParamIdx);
            if (sideParam != null)
                name = Common.getStr("PersonalSearchHow.SIDEPARAM", sideParam.getName());
        } else if (how != null) {
            name = Common.getStr("PersonalSearchHow." + how.name());
        }
        this.how = how;
        this.sideParamIdx = sideParamIdx;
        this.name = name;
    }

    public PersonalSearchHow(HOW how) {
        // -1 marks that no side parameter applies.
        this(how, -1);
    }

    public HOW getHow() {
        return how;
    }

    public int getSideParamIdx() {
        return sideParamIdx;
    }

    @Override
    public String toString() {
        return name;
    }

    public String toSessionString() {
        if (how == null)
            return "null";
        if (how == HOW.SIDEPARAM)
            return how.name() + "," + sideParamIdx;
        return how.name();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PersonalSearchHow objImpl))
            return false;
        // Modes other than SIDEPARAM are equal whatever index they carry.
        if (objImpl.how == how) {
            if (objImpl.how == HOW.SIDEPARAM) {
                return objImpl.sideParamIdx == sideParamIdx;
            }
            return true;
        }
        return false;
    }

    public static ArrayList<PersonalSearchHow> getAll() {
        ArrayList<PersonalSearchHow> r = new ArrayList<>();
        r.add(new PersonalSearchHow(HOW.EVERYWHERE));
        r.add(new PersonalSearchHow(HOW.NAME));
        r.add(new PersonalSearchHow(HOW.NAME_PART1));
        r.add(new PersonalSearchHow(HOW.NAME_PART2));
        r.add(new PersonalSearchHow(HOW.NAME_PART3));
        r.add(new PersonalSearchHow(HOW.LPNUMBER));
        r.add(new PersonalSearchHow(HOW.POS));
        r.add(new PersonalSearchHow(HOW.MODEL));
        r.add(new PersonalSearchHow(HOW.TABID));
        r.add(new PersonalSearchHow(HOW.DESC));
        r.add(new PersonalSearchHow(HOW.CODEKEY));
        r.add(new PersonalSearchHow(HOW.USER_LOGIN));
        // SMS phone search is offered when any one of the three modules is licensed.
        if (ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) || ModuleManager.get().getBool(LicenceField.MODULE_EVENT) || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL))
            r.add(new PersonalSearchHow(HOW.SMS_PHONE));
        if (Globals.get().getInt("AD_ENABLED") > 0)
            r.add(new PersonalSearchHow(HOW.AD_DN));
        // Side parameter entries follow the holder's ordering and sit between the fixed text modes
        // and the two flag modes.
        ArrayList<SideParamType> spa = SideParamTypesHolder.get().getParamsInOrder(SideParamType.TableId.PERSONAL);
        for (SideParamType sp : spa) {
            r.add(new PersonalSearchHow(HOW.SIDEPARAM, sp.getParamIdx()));
        }
        r.add(new PersonalSearchHow(HOW.NOPHOTO));
        r.add(new PersonalSearchHow(HOW.ISUSER));
        return r;
    }

    public boolean requiresText() {
        // NOPHOTO and ISUSER are the only modes that search without a text parameter.
        return how != HOW.NOPHOTO && how != HOW.ISUSER;
    }
}
