/*
 * Each constant checks whether one lowercased DataItem field contains the search text. The search
 * text itself is not lowercased, so callers should pass lowercase text. Each getter is
 * dereferenced directly, so a null field throws NullPointerException.
 */
package com.zennenia.tc.misc.simonsvossclub2.base;

import com.zennenia.tc.Common;

public enum CardFilterWhere {
	EVERYWHERE {
		// Ors the eight single-field checks left to right and stops at the first hit. For example,
		// text found in the name skips the other seven.
		public boolean matches(DataItem item, String what) {
			return 	NAME.matches(item, what) || 
					SURNAME.matches(item, what) || 
					OCCUPATION.matches(item, what) ||  
					RECOMMENDATION.matches(item, what) ||
					ACCESSLEVEL.matches(item, what) ||
					PHONE.matches(item, what) ||
					NUMBER.matches(item, what) ||
					COMMENT.matches(item, what) ||
					KEY.matches(item, what);
		}
	},
	NAME {
		public boolean matches(DataItem item, String what) {
			return item.getName().toLowerCase().contains(what);
		}
	},
	SURNAME {
		public boolean matches(DataItem item, String what) {
			return item.getSurname().toLowerCase().contains(what);
		}
	},
	OCCUPATION {
		public boolean matches(DataItem item, String what) {
			return item.getOccupation().toLowerCase().contains(what);
		}
	},
	RECOMMENDATION {
		public boolean matches(DataItem item, String what) {
			return item.getRecommendation().toLowerCase().contains(what);
		}
	},
	ACCESSLEVEL {
		public boolean matches(DataItem item, String what) {
			// Matches the localized label from AccessLevel.toString, not the constant name.
			return item.getAccessLevel().toString().toLowerCase().contains(what);
		}
		
	},
	PHONE {
		public boolean matches(DataItem item, String what) {
			return item.getPhone().toLowerCase().contains(what);
		}		
	},
	NUMBER {
		public boolean matches(DataItem item, String what) {
			// NUMBER searches the PIN value.
			return item.getPin().toLowerCase().contains(what);
		}		
	},
	COMMENT {
		public boolean matches(DataItem item, String what) {
			return item.getComment().toLowerCase().contains(what);
		}
	},
	KEY {
		public boolean matches(DataItem item, String what) {
			return item.getKeyStr().toLowerCase().contains(what);
		}
	};
	
	public abstract boolean matches(DataItem item, String what);
	
	public String toString() {
		// Gives each choice's localized label.
		return Common.getStr("SimonsVossClub2.CardSearch.Where." + name());
	}
}
