/*
 * Describes one result-column mapping as a ColumnParamType plus an optional side-parameter index.
 * For SIDEPARAM columns, the display name is looked up in the personal side-parameter table and
 * cached. toString, equals and hashCode all branch on the type to decide whether the index
 * matters.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

public class ColumnParam {
	public ColumnParamType type;
	/**
	 * A value of -1 means no index has been set.
	 */
	public int sideParamIdx = -1;
	public String sideParamNameCache = "???";

	public ColumnParam(ColumnParamType type) {
		this.type = type;
	}

	/**
	 * Only this constructor fills the name cache. A SIDEPARAM built with the type-and-index
	 * constructor keeps the "???" text.
	 */
	public ColumnParam(int sideParamIdx) {
		this.type = ColumnParamType.SIDEPARAM;
		this.sideParamIdx = sideParamIdx;
		updateSideParamNameCache();
	}

	public ColumnParam(ColumnParamType type, int sideParamIdx) {
		this.type = type;
		this.sideParamIdx = sideParamIdx;
	}

	private void updateSideParamNameCache() {
		// An index that is not found shows as, for example, "??? (idx=5)".
		SideParamType t = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, this.sideParamIdx);
		if (t == null) {
			this.sideParamNameCache = String.format("??? (idx=%d)", this.sideParamIdx);
		} else {
			this.sideParamNameCache = t.getName();
		}
	}

	@Override
	public String toString() {
		// Key types with a positive index get it as a suffix, so KEY_HEX with index 2 gives
		// "KEY_HEX_2". With an index of 0 or -1 the localized type name is returned.
		if (type == ColumnParamType.SIDEPARAM) {
			return sideParamNameCache;
		} else if (sideParamIdx > 0 && (type == ColumnParamType.KEY_DEC || type == ColumnParamType.KEY_W26 ||
				type == ColumnParamType.KEY_HEX || type == ColumnParamType.KEY_W34)) {
			return type.name() + "_" + sideParamIdx;
		}
		return type.toString();
	}

	@Override
	public int hashCode() {
		// XORs the index into the type's hash. With the default of -1, this flips every bit of the
		// type hash.
		return type.hashCode() ^ sideParamIdx;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ColumnParam)) {
			return false;
		}
		ColumnParam objImpl = (ColumnParam) obj;
		// The index is compared only for SIDEPARAM. For other types, matching types are enough for
		// equality.
		if (this.type != objImpl.type) {
			return false;
		}
		if (this.type == ColumnParamType.SIDEPARAM && this.sideParamIdx != objImpl.sideParamIdx) {
			return false;
		}
		return true;
	}
}
