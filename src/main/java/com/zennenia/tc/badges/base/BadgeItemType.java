package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;

/**
 * Specialises the functionality of the BadgeItem class.
 */
public enum BadgeItemType {
	/**POS - position.*/POS,
	/**NUM - employee number.*/NUM,
	/**DEP - department.*/DEP,
	/**FIO - the full name.*/FIO,
	/**DESC - brief description.*/DESC,
	/**EXPTIME - expiry date.*/EXPTIME,
	/**ISSUETIME - issue date.*/ISSUETIME,
	/**QR - QR code.*/QR,
	/**BARCODE - barcode.*/BARCODE,
	/**PHOTO - the photograph.*/PHOTO,
	/**IMG - an arbitrary image.*/IMG,
	/**TEXT - an arbitrary text.*/TEXT;
	
	/**
	 * Localized caption under the key "Badges2.itemType." plus the constant name; toString uses it
	 * too, so it becomes the default item name set by the factory.
	 */
	public String getName() {
		return Common.getStr("Badges2.itemType."+this.name());
	}
	@Override
	public String toString() {
		return getName();
	}
}
