/*
 * Maps each item type to the BadgeItem subclass that draws it, choosing the full-name class by
 * badge type, then stamps the new item with its type and localized type name.
 */
package com.zennenia.tc.badges.base;

/**
 * Creates required instances of BadgeItem (or derived classes)
 * depending on the BadgeItemType.
 */
public class BadgeItemFactory {
	public static BadgeItem createBadgeItem(BadgeItemType itemType, BadgeType badgeType) {
		BadgeItem r=null;
		if(itemType==BadgeItemType.POS || itemType==BadgeItemType.NUM || itemType==BadgeItemType.DEP)
			r=new SimpleTextBadgeItem(itemType);
		else if(itemType==BadgeItemType.FIO) {
			// Full names get FIOTextBadgeItem only on regular badges; any other badge type shows
			// them as plain single-line text.
			if(badgeType==BadgeType.REGULAR) r=new FIOTextBadgeItem();
			else r=new SimpleTextBadgeItem(itemType);
		} else if(itemType==BadgeItemType.DESC) r=new MultilineTextBadgeItem(itemType);
		else if(itemType==BadgeItemType.EXPTIME || itemType==BadgeItemType.ISSUETIME)
			r=new DateTimeTextBadgeItem();
		else if(itemType==BadgeItemType.QR) r=new QrBadgeItem();
		else if(itemType==BadgeItemType.BARCODE) r=new TextBarcodeBadgeItem();
		else if(itemType==BadgeItemType.PHOTO) r=new PhotoBadgeItem();
		else if(itemType==BadgeItemType.IMG) r=new ImageBadgeItem();
		else if(itemType==BadgeItemType.TEXT) r=new UserTextBadgeItem();
		// r stays null for a null or unlisted type, and that null is returned to the caller.
		if(r!=null) {
			r.setType(itemType);
			r.setName(itemType.toString());
		}
		return r;
	}	
}
