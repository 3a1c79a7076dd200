/*
 * Abstract base for date filter panels that also act as Notifiers. By default it reports no access
 * point filter: an empty id set and false, which panels with access point filtering override.
 */
package com.zennenia.tc.rules.filter;

import com.zennenia.tc.tools.editor.Notifier;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.swing.JPanel;

public abstract class FilterPanel extends JPanel implements Notifier
{
	public abstract void setFilterRange(Date startDate, Date endDate);
	public abstract void setStartDate(Date pStartDate);
	public abstract void setEndDate(Date pEndDate);
	public abstract void setDefaultFilter();
	public abstract boolean checkFilter();
	public abstract Date getStartDate();
	public abstract Date getEndDate();

	/**
	 * Returns an empty set that cannot be changed.
	 */
	public Set<Integer> getChosenAccessPointsIds() { return Collections.emptySet(); }
	public boolean isAccessPointFilterEnabled() { return false; }
}
