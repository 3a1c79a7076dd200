/*
 * Enumerates the video system types an integration can use; each constant's toString returns a
 * label looked up by key through Common.getStr instead of the constant's name.
 */
package com.zennenia.tc.Integration;

import com.zennenia.tc.Common;

public enum VideoSystemType {
	/**
	 * toString returns an empty string, so this constant shows as a blank entry wherever its label
	 * is displayed.
	 */
	DO_NOT_CHANGE {
		@Override
		public final String toString() {return "";}
	},
	/**
	 * The label is read from the NotSet key, not from one named after this constant.
	 */
	NOT_AVAILABLE {
		@Override
		public final String toString() {return Common.getStr("Integration.Cam.Type.NotSet");}
	},
	DOMINATION {
		@Override
		public final String toString() {return Common.getStr("Integration.Cam.Type.Domination");}
	},
	EWCLID {
		@Override
		public final String toString() {return Common.getStr("Integration.Cam.Type.Ewclid");}
	},
	TRASSIR {
		@Override
		public final String toString() {return Common.getStr("Integration.Cam.Type.Trassir");}
	},
	INTELLECT {
		@Override
		public final String toString() {return Common.getStr("Integration.Cam.Type.Intellect");}
	};
}
