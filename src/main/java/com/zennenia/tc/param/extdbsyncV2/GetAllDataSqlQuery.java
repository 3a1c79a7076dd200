/*
 * Validates a query of type GET_PERSONAL_DATA and declares the columns it may return. validate
 * rechecks the query string when it is flagged as changed, then checks the param list against a
 * set of rules, and for each broken rule puts a Hint into the inherited hintManager at error or
 * warning level, taking it out again once the rule holds. removeHints clears the hints of this
 * class and of each param. The fields params, queryString, isQueryStringChanged, queryStringHint
 * and hintManager come from the base class.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.util.Vector;

public class GetAllDataSqlQuery extends AbstractSqlQuery {

	/**
	 * Each hint is created on the first failure of its rule and then reused, so later validate
	 * calls update one object rather than making new ones.
	 */
	private Hint keyHint = null;
	private Hint noParamsHint = null;
	private Hint noIdHint = null;
	private Hint onlyIdReturnsHint = null;
	private Hint photoHint = null;
	private Hint photoVersionHint = null;
	private Hint nameOrTypeHint = null;
	private Hint dbVersionHint = null;

	public GetAllDataSqlQuery() {
		super();
		type = SqlPanel.SqlQueryType.GET_PERSONAL_DATA;
	}

	@Override
	public void removeHints() {
		// The base call runs first; the eight hints below belong to this class, and each param
		// holds its own hints, cleared in the loop.
		super.removeHints();

		hintManager.removeHint(noIdHint);
		hintManager.removeHint(onlyIdReturnsHint);
		hintManager.removeHint(photoHint);
		hintManager.removeHint(photoVersionHint);
		hintManager.removeHint(keyHint);
		hintManager.removeHint(noParamsHint);
		hintManager.removeHint(nameOrTypeHint);
		hintManager.removeHint(dbVersionHint);

		for (SqlParam p : params) {
			p.removeHints();
		}
	}

	@Override
	public Vector<CondVar> getVars() {
		// Returns null rather than an empty vector, so callers must check for null before
		// iterating.
		return null;
	}

	@Override
	public Vector<Object> getResultColumns() {
		// Builds a new list on each call: 17 fixed columns, then every side param of the PERSONAL
		// table by order index, so with 3 personal side params the list holds 20 entries.
		// DB_VERSION is not among them.
		Vector<Object> r = new Vector<Object>();
		r.add(ColumnParamType.ID);
		r.add(ColumnParamType.DEPARTMENT);
		r.add(ColumnParamType.NAME);
		r.add(ColumnParamType.DESCRIPTION);
		r.add(ColumnParamType.POSITION);
		r.add(ColumnParamType.TABID);
		r.add(ColumnParamType.KEY_W26);
		r.add(ColumnParamType.KEY_DEC);
		r.add(ColumnParamType.KEY_HEX);
		r.add(ColumnParamType.EXPTIME);
		r.add(ColumnParamType.PHOTO);
		r.add(ColumnParamType.PHOTO_BASE64);
		r.add(ColumnParamType.PHOTO_VERSION);
		r.add(ColumnParamType.MAINRULE);
		r.add(ColumnParamType.RULES);
		r.add(ColumnParamType.BADGEA);
		r.add(ColumnParamType.BADGEB);

		for (int i = 0; i < SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL); i++) {
			r.add(SideParamTypesHolder.get().getParamByOrderIdx(SideParamType.TableId.PERSONAL, i));
		}
		return r;
	}

	@Override
	public boolean validate() {

		boolean result = true;

		// The query string is only rechecked when flagged as changed; otherwise result starts as
		// true and any earlier queryStringHint is left as it was.
		if (isQueryStringChanged) {
			result = validateQueryString();
		}

		// An empty param list is an error; the per-param rules below are then skipped and their
		// hints are left untouched.
		if (params.size() == 0) {
			if (noParamsHint == null) {
				noParamsHint = new Hint();
			}
			noParamsHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(noParamsHint);
			noParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString()
					+ ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.Params.No"));
			noParamsHint.setHelpMessage(
					Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
			result = false;
		} else {
			hintManager.removeHint(noParamsHint);
		}

		// One pass over the params sets flags. Each rule then adds or removes its own hint, so
		// after a run with params these hints reflect the current list.
		if (params.size() > 0) {

			int keyCount = 0;
			boolean isIdExist = false;
			boolean isPhoto = false;
			boolean isPhotoVersion = false;
			boolean isDbVersion = false;
			boolean isSameNameOrType = false;

			for (int i = 0; i < params.size(); i++) {
				if (params.get(i).getParamType() == ColumnParamType.ID) {
					isIdExist = true;
				}
				// PHOTO and PHOTO_BASE64 both count as a photo column.
				if (params.get(i).getParamType() == ColumnParamType.PHOTO
						|| params.get(i).getParamType() == ColumnParamType.PHOTO_BASE64) {
					isPhoto = true;
				}
				if (params.get(i).getParamType() == ColumnParamType.PHOTO_VERSION) {
					isPhotoVersion = true;
				}
				if (params.get(i).getParamType() == ColumnParamType.DB_VERSION) {
					isDbVersion = true;
				}
				
				// The three key formats are counted together; more than one of them in the list is
				// an error.
				if (params.get(i).getParamType() == ColumnParamType.KEY_W26
						|| params.get(i).getParamType() == ColumnParamType.KEY_DEC
						|| params.get(i).getParamType() == ColumnParamType.KEY_HEX) {
					keyCount++;
				}
				// Compares each pair once, since j starts after i. A pair clashes when both have
				// the same param type or the same toString text. A pair of two SIDEPARAM entries
				// is never flagged, even with equal text. Example: ID, NAME, NAME sets the flag on
				// the pair at indexes 1 and 2.
				for (int j = i + 1; j < params.size(); j++) {
					if (params.get(i).getParamType() == params.get(j).getParamType() || params.get(i).toString().equals(params.get(j).toString())) {
						if (!(params.get(i).getParamType() == ColumnParamType.SIDEPARAM
								&& params.get(j).getParamType() == ColumnParamType.SIDEPARAM)) {
							isSameNameOrType = true;
						}

					}
				}
			}
			// ID is required; without it validation fails.
			if (!isIdExist) {
				if (noIdHint == null) {
					noIdHint = new Hint();
				}
				noIdHint.setHintLevel(Hint.HintLevel.ERROR);
				hintManager.addHint(noIdHint);
				noIdHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString()
						+ ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.NoId"));
				noIdHint.setHelpMessage(
						Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
				result = false;
			} else {
				hintManager.removeHint(noIdHint);
			}
			// A photo column together with PHOTO_VERSION is an error. Otherwise the hint is first
			// removed, then re-added as a warning if a photo column is present on its own.
			// PHOTO_VERSION alone raises no hint.
			if (isPhoto && isPhotoVersion) {
				if (photoHint == null) {
					photoHint = new Hint();
				}
				photoHint.setHintLevel(Hint.HintLevel.ERROR);
				hintManager.addHint(photoHint);
				photoHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString()
						+ ". "
						+ Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.PhotoAndPhotoVersion"));
				photoHint.setHelpMessage(
						Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
				result = false;
			} else {
				hintManager.removeHint(photoHint);
				if (isPhoto) {
					if (photoHint == null) {
						photoHint = new Hint();
					}
					photoHint.setHintLevel(Hint.HintLevel.WARNING);
					hintManager.addHint(photoHint);
					photoHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString()
							+ ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.Photo"));
					photoHint.setHelpMessage(
							Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.Photo.Help"));
				} else {
					hintManager.removeHint(photoHint);
				}
			}
			if (isSameNameOrType) {
				if (nameOrTypeHint == null) {
					nameOrTypeHint = new Hint();
				}
				nameOrTypeHint.setHintLevel(Hint.HintLevel.ERROR);
				hintManager.addHint(nameOrTypeHint);
				nameOrTypeHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString()
						+ ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.SameNamesOrTypes"));
				nameOrTypeHint.setHelpMessage(
						Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
				result = false;
			} else {
				hintManager.removeHint(nameOrTypeHint);
			}
			// DB_VERSION is not accepted in this query and fails validation.
			if (isDbVersion) {
				if (dbVersionHint == null) {
					dbVersionHint = new Hint();
				}
				dbVersionHint.setHintLevel(Hint.HintLevel.ERROR);
				hintManager.addHint(dbVersionHint);
				dbVersionHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString()
						+ ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.DbVersion"));
				dbVersionHint.setHelpMessage(
						Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
				result = false;
			} else {
				hintManager.removeHint(dbVersionHint);
			}
			// Example: KEY_W26 and KEY_HEX give keyCount 2 and an error; one key column, or none,
			// passes.
			if (keyCount > 1) {
				if (keyHint == null) {
					keyHint = new Hint();
				}
				keyHint.setHintLevel(Hint.HintLevel.ERROR);
				hintManager.addHint(keyHint);
				keyHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString()
						+ ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.Keys"));
				keyHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
				result = false;
			} else {
				hintManager.removeHint(keyHint);
			}

			// A list holding only ID gives a warning but leaves result unchanged.
			if (params.size() == 1 && isIdExist) {
				if (onlyIdReturnsHint == null) {
					onlyIdReturnsHint = new Hint();
				}
				onlyIdReturnsHint.setHintLevel(Hint.HintLevel.WARNING);
				hintManager.addHint(onlyIdReturnsHint);
				onlyIdReturnsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " "
						+ this.toString() + ". "
						+ Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.OnlyId"));
				onlyIdReturnsHint.setHelpMessage(
						Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.OnlyId.Help"));
			} else {
				hintManager.removeHint(onlyIdReturnsHint);
			}
		}

		// &= does not short-circuit, so each param's validate still runs and updates its hints
		// after an earlier failure.
		for (SqlParam p : params) {
			result &= p.validate();
		}
		return result;
	}

	/**
	 * Checks in order: an empty string is an error, any '%' is an error, and anything else returns
	 * true.
	 */
	private boolean validateQueryString() {
		if ("".equals(queryString)) {
			if (queryStringHint == null) {
				queryStringHint = new Hint();
			}
			queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queryStringHint);
			queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString()
					+ ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Empty"));
			return false;
		}
		// Any '%' anywhere in the text rejects the query.
		if (queryString.indexOf("%") != -1) {
			if (queryStringHint == null) {
				queryStringHint = new Hint();
			}
			queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queryStringHint);
			queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString()
					+ ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.VariablesExist"));
			queryStringHint.setHelpMessage(
					Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.VariablesExist.Help"));
			return false;

		}

		// A passing string still gets a hint, reset to WARNING level with the Check text rather
		// than removed, so a hint stays visible after success.
		if (queryStringHint == null) {
			queryStringHint = new Hint();
		}
		queryStringHint.setHintLevel(Hint.HintLevel.WARNING);
		hintManager.addHint(queryStringHint);
		queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString()
				+ ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Check"));

		return true;
	}

}
