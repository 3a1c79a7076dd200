/*
 * Lists the controller configuration kinds, each with a localized display name from Common.getStr,
 * a string for storage in SQL, and a rule for which parameter panels apply. Stored strings are
 * turned back into constants by getBySqlStr, and numeric codes by getHwConfByNum. Both fall back
 * to NO_DATA when nothing matches, so callers always get a non-null constant. The panel rule
 * defaults to showing nothing and is overridden by the four concrete device kinds.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.paramtypes.ParamPanel;

/**
 * Модель конфигурации контроллера.
 */
public enum HwConf {

	NO_DATA {
		@Override
		public final String toString() {
			return Common.getStr("TurnStateData.HwConf.NoData");
		}
                @Override
                public final String getSqlString() {
                    // A null SQL string means getBySqlStr never matches NO_DATA directly; it is
                    // reached only as the fallback.
                    return null;
                }
	},
	UNKNOWN {
		@Override
		public final String toString() {
			return Common.getStr("TurnStateData.HwConf.Unknown");
		}
                @Override
                public final String getSqlString() {
                    return "UNKNOWN";
                }
	},
	TURNSTILE {
		@Override
		public final String toString() {
			return Common.getStr("TurnStateData.HwConf.Turnstile");
		}
                @Override
                public final String getSqlString() {
                    return "TURNSTILE";
                }
                @Override
                public boolean isShowPanel(ParamPanel p) {
                    // Shows panels flagged as turnstile-specific plus panels common to all kinds.
                    return p.isTurn() || p.isCommon();
                }
	},
	GATE {
		@Override
		public final String toString() {
			return Common.getStr("TurnStateData.HwConf.Gate");
		}
                @Override
                public final String getSqlString() {
                    return "GATE";
                }
                @Override
                public boolean isShowPanel(ParamPanel p) {
                    return p.isGate() || p.isCommon();
                }
	},
	DOOR {
		@Override
		public final String toString() {
			return Common.getStr("TurnStateData.HwConf.Door");
		}
                @Override
                public final String getSqlString() {
                    return "DOOR";
                }
                @Override
                public boolean isShowPanel(ParamPanel p) {
                    return p.isDoor() || p.isCommon();
                }
	},
	REG {
		@Override
		public final String toString() {
			return Common.getStr("TurnStateData.HwConf.Reg");
		}
                @Override
                public final String getSqlString() {
                    return "REG";
                }
                @Override
                public boolean isShowPanel(ParamPanel p) {
                    return p.isReg() || p.isCommon();
                }
	};

	@Override
	abstract public String toString();
        abstract public String getSqlString();

        /**
         * Matching uses exact, case-sensitive equality against each constant's getSqlString, so
         * "gate" or a null argument yields NO_DATA.
         */
        public static HwConf getBySqlStr(String sConf) {
            if(sConf != null) {
                if (sConf.equals(UNKNOWN.getSqlString()))
                    return UNKNOWN;
                if (sConf.equals(TURNSTILE.getSqlString()))
                    return TURNSTILE;
                if (sConf.equals(GATE.getSqlString()))
                    return GATE;
                if (sConf.equals(DOOR.getSqlString()))
                    return DOOR;
                if (sConf.equals(REG.getSqlString()))
                    return REG;
            }
            return NO_DATA;
        }

        /**
         * NO_DATA and UNKNOWN keep this default, so no parameter panel is shown for them.
         */
        public boolean isShowPanel(ParamPanel p) {
            return false;
        }

    /**
     * Maps 1 to DOOR, 2 to TURNSTILE, 3 to GATE and 4 to REG; any other number, such as 0 or 5,
     * gives NO_DATA, and UNKNOWN is never returned here.
     */
    public static HwConf getHwConfByNum(int num) {
        if (num == 1)
            return HwConf.DOOR;
        else if (num == 2)
            return HwConf.TURNSTILE;
        else if (num == 3)
            return HwConf.GATE;
        else if (num == 4)
            return HwConf.REG;
        return HwConf.NO_DATA;
    }
}
