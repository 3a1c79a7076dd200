package com.zennenia.tc.reports.workuniversal;

import javax.swing.JPanel;

/**
 * Settings block of the report; each panel saves and loads its own values per profile.
 */
public abstract class SettingsPanel extends JPanel {
	/**
	 * @param iProfileId
	 * сохраняет собственные параметры в БД для данного профиля
	 */
	public abstract void storeSettingsToDb(int iProfileId);
	/**
	 * @param iProfileId
	 * загружает собственные параметры из БД для данного профиля
	 */
	public abstract void loadParamsFromDb(int iProfileId);
}
