package com.zennenia.tc.logdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/** Holds id value by which events are filtered in the log viewer. */
public class IdFilter
{
	/** At optimization of the selection, the maximum value of the number of IDs in the WHERE clause */
	static final int WHERE_OPTIMIZATION_TH = 200;

	/**
	 * Inactive by default, so every id passes until the filter is activated.
	 */
	private boolean isActive = false;
	/**
	 * May be null after deserialization or setIdSet; every method treats null as "no ids
	 * selected".
	 */
	public Set<Integer> idSet = new HashSet<>();
	/**
	 * Id 0 is handled apart from the set and passes by default.
	 */
	private boolean filterId0 = true;

	// constructor ---------------------------------------------------------------------------------

	@JsonCreator
	public IdFilter(@JsonProperty("isActive") boolean isActive,
		@JsonProperty("idSet") Set<Integer> idSet,
		@JsonProperty("filterId0") boolean filterId0)
	{
		this.isActive = isActive;
		// The set is stored by reference, not copied.
		this.idSet = idSet;
		this.filterId0 = filterId0;
	}

	@JsonIgnore
	public IdFilter()
	{
	}

	// toString ------------------------------------------------------------------------------------

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("IdFilter[isActive=").append(isActive).append(",")
			.append("filterId0=").append(filterId0).append(",")
			.append("idSet=");
		if(idSet == null)
		{
			sb.append("null").append(",");
		}
		else
		{
			sb.append("{");
			sb.append(idSet.stream().map(String::valueOf).collect(Collectors.joining(",")));
			sb.append("}");
		}
		sb.append("]");
		return sb.toString();
	}

	// isActive ------------------------------------------------------------------------------------

	public boolean isActive()
	{
		return isActive;
	}

	// setActive -----------------------------------------------------------------------------------

	public void setActive(boolean value)
	{
		isActive = value;
	}

	// getIdSet ------------------------------------------------------------------------------------

	public Set<Integer> getIdSet()
	{
		return idSet;
	}

	// getIdSetIfActive ----------------------------------------------------------------------------

	@JsonIgnore
	public Set<Integer> getIdSetIfActive()
	{
		return isActive() ? idSet : null;
	}

	// setIdSet ------------------------------------------------------------------------------------

	public void setIdSet(Set<Integer> value)
	{
		idSet = value;
	}

	// getFilterId0 ------------------------------------------------------------------------------------

	public boolean  getFilterId0()
	{
		return filterId0;
	}

	// setFilterId0 --------------------------------------------------------------------------------

	public void setFilterId0(boolean value)
	{
		filterId0 = value;
	}

	// isFiltered ----------------------------------------------------------------------------------

	/**
	 * @param id id to check
	 * @param id0specHandling should id 0 be treated special way?
	 * @return true if the event with the given id passes the filter
	 */
	public boolean isFiltered(int id, boolean id0specHandling)
	{
		// With special handling, id 0 depends only on filterId0, whatever the set holds.
		if(id0specHandling && id == 0)
		{
			return filterId0;
		}
		if(isActive)
		{
			if(idSet == null)
			{
				// An active filter with no set rejects every nonzero id.
				return false;
			}
			return idSet.contains(id);
		}
		return true;
	}

	public boolean isFiltered(int id)
	{
		return isFiltered(id, true);
	}

	// canBeOptimized ------------------------------------------------------------------------------
	/**
	 * @return true if there is not too many IDs that to include them directly in the WHERE clause in the SQL query.
	 */
	public boolean canBeOptimized()
	{
		// Only an active filter with at most WHERE_OPTIMIZATION_TH ids (200) is listed inline in
		// the WHERE clause.
		if(isActive)
		{
			if(idSet == null)
			{
				return true;
			}
			int count = idSet.size();
			return count <= WHERE_OPTIMIZATION_TH;
		}
		return false;
	}

	// getWhereList --------------------------------------------------------------------------------
	/**
	 * @return list of numbers of ids after the word WHERE in the SQL query, or null
	 * if this filter is not active and id 0 is not filtered.
	 */
	@JsonIgnore
	public String getWhereList()
	{
		return getWhereList(false);
	}

	/**
	 * @return list of numbers of ids after the word WHERE in the SQL query, or null
	 * if this filter is not active and id 0 is not filtered.
	 */
	private String getWhereList(boolean suppressOptimization)
	{
		if(isActive)
		{
			if(idSet == null)
			{
				// -1 serves as an id that matches nothing, keeping the IN list non-empty.
				return filterId0 ? "0" : "-1";
			}
			int count = idSet.size();
			// An empty set or, unless suppressed, more than 200 ids collapses to just "0" or "-1";
			// e.g. 250 ids with filterId0 gives "0".
			if(count < 1 || (!suppressOptimization && count > WHERE_OPTIMIZATION_TH))
			{
				if (filterId0)
				{
					return "0";
				}
				else
				{
					return "-1";
				}
			}
			StringBuffer sb = new StringBuffer();
			boolean bFirst = true;

			// With filterId0 the list starts with 0, e.g. {5,7} gives "0,5,7".
			if(filterId0)
			{
				sb.append("0");
				bFirst = false;
			}

			for(Integer id : idSet)
			{
				if(!bFirst)
				{
					sb.append(",");
				}
				sb.append(id.toString());
				bFirst = false;
			}
			return sb.toString();
		}
		// Inactive filter: only id 0 needs listing, or null when it is not filtered.
		return filterId0 ? "0" : null;
	}

	// toSqlCondition ------------------------------------------------------------------------------

	public String toSqlCondition(String idColumnName)
	{
		StringBuilder result = new StringBuilder();
		if (isActive())
		{
				// Always lists every id here, even beyond 200, so the condition stays exact.
				result.append(idColumnName).append(" IN ").append("(").append(getWhereList(true)).append(")");
		}
		else
		{
			// Inactive with filterId0 false excludes ids 0 and -1; otherwise an empty string means
			// no condition.
			if (!getFilterId0())
			{
				Set<Integer> idSetToIgnore = new HashSet<>();
				idSetToIgnore.add(0);
				idSetToIgnore.add(-1);
				String notIn = idSetToIgnore.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
				result.append(idColumnName).append(" NOT IN ").append(notIn);
			}
		}

		return result.toString();
	}
}
