/*
 * Runs an incremental search over the personal tree. findNext starts a collector thread that walks
 * the tree from a chosen item and cuts it into batches of up to 1000 items. Each batch goes to a
 * single-thread query executor, which runs a mode-specific SQL query and appends matching ids to a
 * shared synchronized list. findNext either waits for the next new match or waits for the whole
 * search, then returns the cached ids rotated one step past the last returned position, so
 * repeated calls cycle through matches. The cached state persists across calls until the query or
 * mode changes; reset clears it.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PersonalSearchData {
	/**
	 * Batches are queried one at a time in submission order, so a later batch's matches are never
	 * added before an earlier batch's.
	 */
	private final ExecutorService searchQueryThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "searchQueryExecutorThread"));
	/**
	 * Holds the futures of submitted batches. runSearch waits on them and stopSearchThread cancels
	 * them.
	 */
	private final List<Future<?>> searchQueryTasks = Collections.synchronizedList(new LinkedList<>());
	private final boolean includeFired = Configuration.get().getValueBoolean("ArchiveTab.IncludeFired");
	private final boolean specSearchMatchFullTabId;
	private final boolean specSearchPANFioMode;
	private final boolean debug = Configuration.get().getValueInt("personal.search.debug") > 0;
	/**
	 * This count is captured once, when the object is built. It lets the traversal tell that it
	 * has come back to its start after visiting every item.
	 */
	private final int totalPersonalCount = PersonalDataHolder.getInstance().idToItem.size();
	/**
	 * Stays null, meaning no department filtering, unless runSearch finds the active user
	 * restricted.
	 */
	private Set<Integer> accessableDepSet = null;
	/**
	 * Holds matched ids in the order found. The executor thread writes it through addToResult and
	 * findNext reads it. It also serves as the monitor for the wait/notify handshake between them.
	 */
	private final List<Integer> resultCache = Collections.synchronizedList(new ArrayList<>());
	private PersonalDataFilterId cacheFilter = null;
	private String searchString = null;
	private PersonalSearchHow cacheHow = null;

	private static final int batchSize = 1000;
	/**
	 * Holds ids already put into some batch. This stops the wrapped traversal from submitting an
	 * item twice, and isNeedCheck relies on it to skip finished subtrees.
	 */
	private final Set<Integer> checkedIds = new HashSet<>();
	/**
	 * Index in resultCache of the match most recently returned first; -1 means nothing has been
	 * returned since the last reset.
	 */
	private int lastResultIndex;
	/**
	 * Becomes true once the traversal has covered the tree; it ends the batch loop in
	 * checkPersonalTree.
	 */
	private boolean isCircle;
	private Thread searchThread;
	/**
	 * Stays true until a search is started. findNext then launches one even when the string and
	 * mode are unchanged.
	 */
	private boolean needSearch;

	public PersonalSearchData() {
		specSearchMatchFullTabId = Configuration.get().getValueBoolean("Personal.Search.MatchFullTabid");
		specSearchPANFioMode = Configuration.get().getValueBoolean("Personal.Search.PANFioMode");
		// reset puts every field into its initial state. Because no search thread exists yet,
		// reset interrupts nothing here.
		reset();
	}

	/**
	 * Runs on searchBatchCollectorThread. It produces batches, then blocks until every submitted
	 * batch has finished, so once this thread ends resultCache holds the full result. findNext's
	 * join relies on this.
	 */
	public void runSearch(int selectedItemId) {
		long time0 = System.currentTimeMillis();
		debugLog("runSearch(): search started from id=" + selectedItemId);
		if (ActiveUser.getUser().isDepRestriction()) {
			accessableDepSet = ActiveUser.getUser().getAccessableDepSet();
		}

		checkPersonalTree(PersonalDataHolder.getInstance().getById(selectedItemId));
		debugLog("runSearch(): processing personal tree is finished, waiting when finish processing sets");
		// Iterating a copy means the synchronized list is not locked while each get blocks. A
		// cancelled task is only logged, so a stopped search still lets this method return.
		new ArrayList<>(searchQueryTasks).forEach(t-> {
			try {
				t.get();
			} catch (InterruptedException | ExecutionException e) {
				Common.logException(e);
			} catch (CancellationException e) {
				debugLog("runSearch(): task was been cancelled");
			}
		});
		debugLog("runSearch(): search is done in " + (System.currentTimeMillis() - time0) + " ms, resultCache.size="+ resultCache.size() +"; processed " + checkedIds.size() + " objects");
	}

	private void debugLog(String message) {
		if (debug) {
			Common.log(message);
		}
	}

	private void checkPersonalTree(PersonalDataItem item) {
		long time1 = System.currentTimeMillis();
		debugLog("checkPersonalTree() called.");

		PersonalDataHolder holder = PersonalDataHolder.getInstance();
		// With no start item, or with the super-root, the walk begins at item id 0.
		PersonalDataItem iter = item == null || item.isSuperRoot() ? holder.getById(0) : item;

		// Insertion order keeps the batch in traversal order, which the SQL ORDER BY later
		// preserves. The set also drops repeats within a batch.
		LinkedHashSet<PersonalDataItem> forCheck = new LinkedHashSet<>();

		// Walks the tree depth-first starting from the given item, wrapping around, and hands
		// the collected items to the query executor in batches.
		while (true) {
			long timeBatch1 = System.currentTimeMillis();

			debugLog("checkPersonalTree(). Creating forCheck set");
			// A batch closes after 1000 items, when the tree is covered, or when the thread is
			// interrupted.
			do {
				// Access objects are never descended into. Other nodes that still have unchecked
				// descendants are added themselves, and the walk moves to their first child.
				if (!iter.isAccessObject()) {
					if (isNeedCheck(iter)) {
						if (holder.getChild(iter, 0) != null) {
							forCheck.add(iter);
							checkedIds.add(iter.id);
							iter = holder.getChild(iter, 0);
							continue;
						}
					} else if (iter.isSuperRoot()) {
						isCircle = true;
						break;
					}
				}

				// Leaves and nodes whose subtrees are finished are added only once. A parent
				// reached again while climbing is already in checkedIds and is skipped.
				if (!forCheck.contains(iter) && !checkedIds.contains(iter.id)) {
					forCheck.add(iter);
					checkedIds.add(iter.id);
				}

				if (holder.isLastChildForParent(iter)) {
					iter = holder.getParent(iter);
				} else {
					int newIndex = holder.getIndexOfChild(iter);
					iter = holder.getBrothers(iter).get(++newIndex);
				}

				// This is a second stop condition: the walk is back at the start object after
				// every item has been checked.
				if (item == iter && checkedIds.size() == totalPersonalCount) {
					isCircle = true;
				}
			} while (!isCircle && forCheck.size() < batchSize && !Thread.currentThread().isInterrupted());

			// On interruption the partial batch is dropped, not submitted.
			if (!Thread.currentThread().isInterrupted()) {
				long timeBatch2 = System.currentTimeMillis();
				debugLog("checkPersonalTree(). Batch took " + (timeBatch2 - timeBatch1) + " ms to collect. forCheck.size()=" + forCheck.size());

				// The copy is needed because forCheck is cleared and refilled while the submitted
				// task may still be queued.
				final LinkedHashSet<PersonalDataItem> forCheckTmp = new LinkedHashSet<>(forCheck);
				Future<?> searchQueryTask = searchQueryThread.submit(() -> checkPersonalSet(forCheckTmp));
				searchQueryTasks.add(searchQueryTask);

				forCheck.clear();
			}

			if (isCircle || Thread.currentThread().isInterrupted()) break;
		}

		long time2 = System.currentTimeMillis();
		debugLog("checkPersonalTree() ended. Took " + (time2 - time1) + " ms");
	}

	/**
	 * An access object needs checking only if its id is not yet checked. Any other node needs
	 * checking if it is unchecked and either has no child list or has a child that, recursively,
	 * needs checking. So a department whose employees are all checked is skipped, at the cost of a
	 * walk over its subtree.
	 */
	private boolean isNeedCheck(PersonalDataItem item) {
		PersonalDataHolder holder = PersonalDataHolder.getInstance();
		if (item.isAccessObject()) {
			return !checkedIds.contains(item.id);
		} else {
			if (!checkedIds.contains(item.id)) {
				List<PersonalDataItem> children = holder.itemToChildren.get(item);
				return children == null || children.stream().anyMatch(this::isNeedCheck);
			}
		}
		return false;
	}

	/**
	 * Runs on the query executor thread for one batch. Every match goes through addToResult.
	 */
	private void checkPersonalSet(Collection<PersonalDataItem> items) {
		if (Thread.currentThread().isInterrupted()) {
			debugLog(Thread.currentThread().getName() + " was been interrupted");
			return;
		}

		// Access objects are kept when their parent's id is accessible; other nodes are kept when
		// their own id is.
		if (accessableDepSet != null) {
			items = items.stream()
				.filter(o -> o.isAccessObject() && accessableDepSet.contains(o.parentId) || !o.isAccessObject() && accessableDepSet.contains(o.id))
				.toList();
		}
		if (cacheFilter != null) {
			items = items.stream().filter(o -> cacheFilter.isFiltered(o.id)).toList();
		}

		// When every item is filtered out, no pooled connection is taken.
		if (items.isEmpty()) return;

		long time1 = System.currentTimeMillis();
		debugLog("checkPersonalSet() called. items.size=" + items.size());

		SqlConnection connection = SqlPool.alloc();
		String status = includeFired
			? "(STATUS='AVAILABLE' OR STATUS='FIRED')"
			: "STATUS='AVAILABLE'";
		// Joins the batch ids into a comma list; items 5, 9 and 2 give "5,9,2".
		String ids = items.stream().mapToInt(p -> p.id).mapToObj(Integer::toString).collect(Collectors.joining(","));

		String where = status + " AND ID IN (" + ids + ")";
		// Returns rows in the order of the id list. MySQL uses FIELD and other databases use
		// ARRAY_POSITION, so "5,9,2" yields row 5, then 9, then 2.
		String orderBy = SqlConnectionFactory.getDbmsType().isMysql()
			? " ORDER BY FIELD (ID, " + ids + ")"
			: " ORDER BY ARRAY_POSITION(ARRAY[" + ids + "], ID)";

		String query;
		debugLog("checkPersonalSet(). how=" + cacheHow.getHow());
		if (cacheHow.getHow() == PersonalSearchHow.HOW.EVERYWHERE) {
			// Each mode selects the id plus the columns it matches, and narrows which records
			// qualify.
			query = "SELECT ID,NAME,POS,TABID,DESCRIPTION,CODEKEY,CODEKEY_DISP_FORMAT,SMS_TARGETNUMBER,AD_USER_DN,USER_LOGIN FROM PERSONAL WHERE " + where + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.NAME
			|| cacheHow.getHow() == PersonalSearchHow.HOW.NAME_PART1
			|| cacheHow.getHow() == PersonalSearchHow.HOW.NAME_PART2
			|| cacheHow.getHow() == PersonalSearchHow.HOW.NAME_PART3) {
			query = "SELECT ID,NAME FROM PERSONAL WHERE " + where + " AND NOT (EMP_TYPE='AUTO_PERSONAL' OR EMP_TYPE='AUTO_OFFICIAL')" + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.LPNUMBER) {
			query = "SELECT ID,NAME FROM PERSONAL WHERE " + where + " AND TYPE='EMP' AND (EMP_TYPE='AUTO_PERSONAL' OR EMP_TYPE='AUTO_OFFICIAL')" + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.POS) {
			query = "SELECT ID,POS FROM PERSONAL WHERE  " +
				where + " AND TYPE='EMP' AND " +
				"NOT (EMP_TYPE='GUEST' OR EMP_TYPE='AUTO_PERSONAL' OR EMP_TYPE='AUTO_OFFICIAL')" + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.MODEL) {
			query = "SELECT ID,POS FROM PERSONAL WHERE " +
				where + " AND TYPE='EMP' AND " +
				"(EMP_TYPE='AUTO_PERSONAL' OR EMP_TYPE='AUTO_OFFICIAL')" + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.TABID) {
			query = "SELECT ID,TABID FROM PERSONAL WHERE " +
				where + " AND TYPE='EMP'" + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.DESC) {
			query = "SELECT ID,DESCRIPTION FROM PERSONAL WHERE " + where + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.CODEKEY) {
			query = "SELECT ID,CODEKEY,CODEKEY_DISP_FORMAT FROM PERSONAL WHERE " + where + " AND TYPE='EMP'" + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.USER_LOGIN) {
			query = "SELECT ID,USER_LOGIN FROM PERSONAL WHERE " +
				where + " AND TYPE='EMP'" + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.SMS_PHONE) {
			query = "SELECT ID,SMS_TARGETNUMBER FROM PERSONAL WHERE " +
				where + " AND TYPE='EMP'" + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.AD_DN) {
			query = "SELECT ID,AD_USER_DN FROM PERSONAL WHERE " +
				where + " AND TYPE='EMP'" + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.NOPHOTO) {
			// This mode has no STATUS condition. A row qualifies by record type and by having no
			// PHOTO row with the same id.
			query = "SELECT ID FROM PERSONAL WHERE " +
				"TYPE = 'EMP' AND EMP_TYPE IN ('EMP','AUTO_PERSONAL','AUTO_OFFICIAL') AND " +
				"ID IN (" + ids + ") AND ID NOT IN (SELECT ID FROM PHOTO WHERE ID IN (" + ids + "))" + orderBy;
		} else if (cacheHow.getHow() == PersonalSearchHow.HOW.ISUSER) {
			query = "SELECT ID,USER_ENABLED FROM PERSONAL WHERE " +
				where + " AND TYPE='EMP'" + orderBy;
		} else {
			// Any other mode, SIDEPARAM included, reads only the name. No row branch below assigns
			// value for those modes, so matching happens in the later queries.
			query = "SELECT ID,NAME FROM PERSONAL WHERE " + where + orderBy;
		}

		// The SMS number and AD DN enter the EVERYWHERE text only when the related module or
		// setting is enabled.
		boolean smsAvail = ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) ||
			ModuleManager.get().getBool(LicenceField.MODULE_EVENT) ||
			ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL);
		boolean adAvail = Globals.get().getInt("AD_ENABLED") > 0;
		try {
			debugLog("checkPersonalSet(). Going execute query for items to create cache");
			ResultSet resultSet = connection.query(query);
			debugLog("checkPersonalSet(). Executed query for items to create cache");

			while (resultSet.next()) {
				// An interrupted task returns at once. Matches already added stay in resultCache.
				if (Thread.currentThread().isInterrupted()) {
					debugLog(Thread.currentThread().getName() + " was been interrupted");
					return;
				}
				int id = resultSet.getInt(1);
				String value = "";

				if (cacheHow.getHow() == PersonalSearchHow.HOW.EVERYWHERE) {
					// Fields are joined with newlines, so a search string without a line break
					// cannot match across two fields.
					StringBuilder sb = new StringBuilder();
					sb.append(Common.bytesToStr(resultSet.getBytes(2))).append("\n");
					sb.append(Common.bytesToStr(resultSet.getBytes(3))).append("\n");
					sb.append(Common.bytesToStr(resultSet.getBytes(4))).append("\n");
					sb.append(Common.bytesToStr(resultSet.getBytes(5))).append("\n");
					// Column 7 names the display format and column 6 holds the raw key bytes.
					sb.append(CodeKeyDispFormat.valueOf(resultSet.getString(7)).keyToString(resultSet.getBytes(6))).append("\n");
					sb.append(Common.bytesToStr(resultSet.getBytes(10))).append("\n");
					if (smsAvail) sb.append(Common.bytesToStr(resultSet.getBytes(8))).append("\n");
					if (adAvail) sb.append(Common.bytesToStr(resultSet.getBytes(9))).append("\n");
					value = sb.toString();

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.NAME) {
					String name = Common.bytesToStr(resultSet.getBytes(2));
					String[] nameParts = splitString(name.trim().toLowerCase());
					// Name mode matches search words as prefixes of consecutive name words. For
					// example, name "alpha beta gamma" and search "be ga" give lenDelta 1. Start 0
					// fails on "alpha", start 1 matches, and the id is added.
					String[] arrSearchStrings = splitString(searchString);

					// In this mode a one-word search needs an exact match with the first name
					// word. The continue also skips the substring test at the end of the loop.
					if (specSearchPANFioMode && arrSearchStrings.length == 1) {
						if (nameParts.length >= 1 && nameParts[0].trim().equals(arrSearchStrings[0].trim())) {
							addToResult(id);
						}
						continue;
					} else {
						// An empty search string matches every name.
						if (arrSearchStrings.length == 0) {
							addToResult(id);
							continue;
						} else {
							int lenDelta = nameParts.length - arrSearchStrings.length;
							// A search with more words than the name can never match. The row is
							// skipped without the substring test.
							if (lenDelta < 0) {
								continue;
							}

							for (int beginPos = 0; beginPos <= lenDelta; beginPos++) {
								boolean match = true;
								for (int tokenIdx = 0; tokenIdx < arrSearchStrings.length; tokenIdx++) {
									if (!nameParts[beginPos + tokenIdx].startsWith(arrSearchStrings[tokenIdx])) {
										match = false;
										break;
									}
								}
								if (match) {
									addToResult(id);
								}
							}
						}
					}
					// Names not matched by prefix can still match the substring test below,
					// case-insensitively. For example, "ta ga" is found in "alpha beta gamma".
					value = name;

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.NAME_PART1) {
					String[] nameParts = splitString(Common.bytesToStr(resultSet.getBytes(2)).trim().toLowerCase());
					// The chosen name word, or an empty string when the name has fewer words; an
					// empty value never matches.
					value = nameParts.length >= 1 ? nameParts[0] : "";

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.NAME_PART2) {
					String[] nameParts = splitString(Common.bytesToStr(resultSet.getBytes(2)).trim().toLowerCase());
					value = nameParts.length >= 2 ? nameParts[1] : "";

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.NAME_PART3) {
					String[] nameParts = splitString(Common.bytesToStr(resultSet.getBytes(2)).trim().toLowerCase());
					value = nameParts.length >= 3 ? nameParts[2] : "";

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.LPNUMBER) {
					value = Common.bytesToStr(resultSet.getBytes(2));

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.POS) {
					value = Common.bytesToStr(resultSet.getBytes(2));

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.MODEL) {
					value = Common.bytesToStr(resultSet.getBytes(2));

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.TABID) {
					value = Common.bytesToStr(resultSet.getBytes(2));
					// With full tab-id matching, only a value equal to searchString reaches the
					// substring test.
					if (specSearchMatchFullTabId && !value.equals(searchString)) {
						continue;
					}

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.DESC) {
					value = Common.bytesToStr(resultSet.getBytes(2));

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.CODEKEY) {
					// Decodes the key through its stored display format.
					value = CodeKeyDispFormat.valueOf(resultSet.getString(3)).keyToString(resultSet.getBytes(2)) + "\n";

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.USER_LOGIN) {
					value = Common.bytesToStr(resultSet.getBytes(2));

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.SMS_PHONE) {
					value = Common.bytesToStr(resultSet.getBytes(2));

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.AD_DN) {
					value = Common.bytesToStr(resultSet.getBytes(2));

				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.ISUSER) {
					// ISUSER and NOPHOTO add ids directly. Their value stays empty, so the
					// substring test adds nothing for them.
					if (resultSet.getInt(2) > 0) {
						addToResult(id);
					}
				} else if (cacheHow.getHow() == PersonalSearchHow.HOW.NOPHOTO) {
					addToResult(id);
				}

				// This substring test is shared by most modes. It is skipped for an empty search
				// string.
				if (!searchString.isEmpty() && value.toLowerCase().contains(searchString)) {
					addToResult(id);
				}
			}
			resultSet.close();

			// A person's extra keys live in PERSONAL_KEYS. They are decoded the same way and
			// matched under the same status rule.
			if (cacheHow.getHow() == PersonalSearchHow.HOW.EVERYWHERE || cacheHow.getHow() == PersonalSearchHow.HOW.CODEKEY) {
				String personalStatus = includeFired
					? "(PERSONAL.STATUS='AVAILABLE' OR PERSONAL.STATUS='FIRED')"
					: "PERSONAL.STATUS='AVAILABLE'";

				debugLog("checkPersonalSet(). Going execute query for codeKeys for items");
				resultSet = connection.query(
					"SELECT " +
						"PERSONAL_KEYS.EMP_ID AS RESULT_ID," +
						"PERSONAL_KEYS.CODEKEY AS RESULT_CODEKEY," +
						"PERSONAL_KEYS.CODEKEY_DISP_FORMAT AS RESULT_CODEKEY_DISP_FORMAT " +
						"FROM PERSONAL_KEYS LEFT JOIN PERSONAL ON PERSONAL_KEYS.EMP_ID=PERSONAL.ID " +
						"WHERE " + personalStatus + " AND PERSONAL_KEYS.EMP_ID IN (" + ids + ")"
				);
				debugLog("checkPersonalSet(). Executed query for codeKeys for items");

				while (resultSet.next()) {
					if (Thread.currentThread().isInterrupted()) {
						debugLog(Thread.currentThread().getName() + " was been interrupted");
						return;
					}

					int id = resultSet.getInt(1);
					String codekey = CodeKeyDispFormat.valueOf(resultSet.getString(3)).keyToString(resultSet.getBytes(2));
					if (codekey.toLowerCase().contains(searchString)) {
						addToResult(id);
					}
				}
				resultSet.close();
			}

			// Also searches personal side parameters (TABLE_ID 0) for the batch.
			if (cacheHow.getHow() == PersonalSearchHow.HOW.EVERYWHERE) {
				List<String> dateTypes = List.of("DATE", "DATETIME", "TIME_HHMM");
				debugLog("checkPersonalSet(). Going execute query for sideParamValues for items");
				resultSet = connection.query(
					"SELECT " +
						"SIDEPARAMVALUES.OBJ_ID AS ID," +
						"SIDEPARAMVALUES.PARAM_IDX AS PARAM_IDX, " +
						"SIDEPARAMVALUES.VALUE AS VALUE " +
						"FROM SIDEPARAMVALUES WHERE SIDEPARAMVALUES.OBJ_ID IN (" + ids + ") AND SIDEPARAMVALUES.TABLE_ID=0"
				);
				debugLog("checkPersonalSet(). Executed query for sideParamValues for items");
				
				while (resultSet.next()) {
					if (Thread.currentThread().isInterrupted()) {
						debugLog(Thread.currentThread().getName() + " was been interrupted");
						return;
					}

					int id = resultSet.getInt(1);
					// Ids already matched are skipped, which saves the lookup and humanizing work.
					if (resultCache.contains(id)) continue;
					int paramIdx = resultSet.getInt(2);
					String value = resultSet.getString(3);
					String type = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, paramIdx).getType().name();
					// Date-like parameters are compared by testDate. All others are turned into
					// their display text before the substring test.
					if (dateTypes.contains(type)) {
						if (testDate(value, type)) {
							addToResult(id);
						}
						continue;
					}
					value = SideParamTypesHolder.get().humanizeSideparamValue(SideParamType.TableId.PERSONAL, paramIdx, value);
					if (value.toLowerCase().contains(searchString)) {
						addToResult(id);
					}
				}
				resultSet.close();
			}

			// Searches a single side parameter, whose type is looked up once for all rows.
			if (cacheHow.getHow() == PersonalSearchHow.HOW.SIDEPARAM) {
				List<String> dateTypes = List.of("DATE", "DATETIME", "TIME_HHMM");
				String type = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, cacheHow.getSideParamIdx()).getType().name();
				debugLog("checkPersonalSet(). Going execute query for sideParam=" + cacheHow.getSideParamIdx() + " for items");
				resultSet = connection.query(
					"SELECT " +
						"SIDEPARAMVALUES.OBJ_ID AS ID, " +
						"SIDEPARAMVALUES.VALUE AS VALUE " +
						"FROM SIDEPARAMVALUES WHERE OBJ_ID IN (" + ids + ") " +
						"AND SIDEPARAMVALUES.TABLE_ID=0 AND SIDEPARAMVALUES.PARAM_IDX=" + cacheHow.getSideParamIdx());
				debugLog("checkPersonalSet(). Executed query for sideParam=" + cacheHow.getSideParamIdx() + " for items");
				while (resultSet.next()) {
					int id = resultSet.getInt(1);
					if (resultCache.contains(id)) continue;
					String value = resultSet.getString(2);
					if (dateTypes.contains(type)) {
						if (testDate(value, type)) {
							addToResult(id);
						}
						continue;
					}
					value = SideParamTypesHolder.get().humanizeSideparamValue(SideParamType.TableId.PERSONAL, cacheHow.getSideParamIdx(), value);
					if (value.toLowerCase().contains(searchString)) {
						addToResult(id);
					}
				}
				resultSet.close();
			}

		} catch (SQLException e) {
			Common.logException(e);
			// Errors are logged and shown to the user. Matches added before the failure remain.
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			// The connection is returned to the pool on every path, including early returns after
			// interruption.
			SqlPool.release(connection);
		}

		long time2 = System.currentTimeMillis();
		debugLog("checkPersonalSet() ended. Took " + (time2 - time1) + " ms");
	}

	/**
	 * The lock makes check-then-add atomic, so a duplicate id from another pass is never stored
	 * twice. notifyAll wakes a findNext that is waiting for a new match.
	 */
	private void addToResult(int id) {
		synchronized (resultCache) {
			if (!resultCache.contains(id)) {
				debugLog(Thread.currentThread().getName() + "addToResult(): adding to result id=" + id);
				resultCache.add(id);
				resultCache.notifyAll();
			}
		}
	}

	/**
	 * A running search is stopped before its state is cleared. needSearch is set so the next
	 * findNext starts afresh.
	 */
	public void reset() {
		debugLog("reset() called.");
		stopSearchThread();
		searchQueryTasks.clear();
		searchString = "";
		checkedIds.clear();
		resultCache.clear();
		cacheFilter = null;
		lastResultIndex = -1;
		isCircle = false;
		needSearch = true;
		debugLog("reset() finished.");
	}

	private void stopSearchThread() {
		debugLog("stopSearchThread(): calling");
		// A thread that is already finished or already interrupted is left alone.
		if (isSearchProccessing()) {
			debugLog("stopSearchThread(). Going to interrupt thread");
			searchThread.interrupt();
			// cancel(true) interrupts the executor thread. checkPersonalSet checks that flag
			// before and between rows.
			searchQueryTasks.forEach(t -> t.cancel(true));
		}
	}

	/**
	 * An interrupted collector counts as stopped even while it is still alive.
	 */
	private boolean isSearchProccessing() {
		debugLog("isSearchProccessing(): searchThreadState=" + (searchThread != null ? searchThread.getState().name() : "null"));
		return searchThread != null
			&& searchThread.isAlive()
			&& !searchThread.isInterrupted();
	}

	private String[] splitString(String s) {
		s = s.trim();
		// Splits on runs of whitespace. A blank string yields zero words, so "  a  b " gives
		// ["a","b"].
		return s.isEmpty() ? new String[0] : s.split("\\s+");
	}

	/**
	 * For DATE and DATETIME, the first ten characters of the search are split on '.', '-' or '/'.
	 * They must form three parts with a four-digit year first or last, and are rebuilt year-first
	 * with dashes. For example, dd.mm.yyyy becomes yyyy-mm-dd, which is then looked for inside the
	 * stored value. DATETIME also needs the trimmed rest of the search to appear. Other types use
	 * a plain substring test.
	 */
	private boolean testDate(String date, String type) {
		if (type.equals("DATETIME") || type.equals("DATE")) {
			if (searchString.length() < 10) {
				return false;
			}
			String targerString = searchString.substring(0, 10);
			String regex = "[\\.\\-\\/]";
			Pattern pattern = Pattern.compile(regex);
			String[] dates = pattern.split(targerString);

			if (dates.length != 3) {
				return false;
			}

			StringBuilder searchDate = new StringBuilder();

			if (dates[0].length() == 4) {
				searchDate.append(dates[0]).append("-").append(dates[1]).append("-").append(dates[2]);
			} else if (dates[2].length() == 4) {
				searchDate.append(dates[2]).append("-").append(dates[1]).append("-").append(dates[0]);
			} else {
				return false;
			}

			if (type.equals("DATE")) {
				return date.contains(searchDate);
			}

			return date.contains(searchDate) && date.contains(searchString.substring(10).trim());
		}

		return !date.isEmpty() && date.contains(searchString);
	}

	/**
	 * A new search starts only when the trimmed string differs ignoring case, when the mode
	 * differs, or when none is running and needSearch is set. A change of filter or fromId alone
	 * does not restart it. An unchanged request reuses the cache and only rotates it.
	 */
	public List<Integer> findNext(PersonalSearchHow how, String searchRequest, int fromId, PersonalDataFilterId filter, int limit) {
		debugLog("findNext() called. query=[" + searchRequest + "]. limit=" + limit);
		long time1 = System.currentTimeMillis();
		if (!searchString.equalsIgnoreCase(searchRequest.trim())
			|| !how.equals(cacheHow)
			|| (!isSearchProccessing() && needSearch)) {

			String changesSearchCond = String.format("[searchStringIsChanged=%s; howIsChanged=%s; isNeedSearch=%s; !isSearchProccessing() && needSearch=%s]",
				!searchString.equalsIgnoreCase(searchRequest.trim()), !how.equals(cacheHow), needSearch, !isSearchProccessing() && needSearch);
			debugLog("findNext(): search conditions have changed: " + changesSearchCond);

			reset();
			cacheFilter = filter;
			searchString = searchRequest.toLowerCase().trim();
			cacheHow = how;

			searchThread = new Thread(() -> runSearch(fromId), "searchBatchCollectorThread");
			searchThread.start();
			needSearch = false;
		}

		List<Integer> result = new ArrayList<>();

		try {
			// With limit 1, the call waits in 100 ms slices until a match appears beyond
			// lastResultIndex or the search stops. Any other limit waits for the whole search.
			// limit only picks the waiting style; the list returned holds every cached match.
			if (limit == 1) {
				synchronized (resultCache) {
					while (isSearchProccessing() && resultCache.size() - 1 == lastResultIndex) {
						resultCache.wait(100);
					}
				}
			} else {
				searchThread.join();
			}
		} catch (InterruptedException e) {
			debugLog("SearchThread was been interrupted");
			Common.logException(e);
		}

		// The first call returns the cache as is and sets the index to 0. Later calls advance one
		// step and rotate. For example, with cache [7,3,9] and index 0, the next call gives
		// [3,9,7]. When the index is already last, it wraps to 0 and gives [7,3,9].
		if (!resultCache.isEmpty()) {
			if (lastResultIndex == -1) {
				result.addAll(resultCache);
				lastResultIndex++;

			} else {
				if (lastResultIndex == (resultCache.size() - 1)) {
					lastResultIndex = -1;
				}
				result.addAll(resultCache.subList(++lastResultIndex, resultCache.size()));
				result.addAll(resultCache.subList(0, lastResultIndex));
			}
		}

		long time2 = System.currentTimeMillis();
		debugLog("findNext() ended. Took " + (time2 - time1) + " ms. query=[" + searchRequest + "]. limit=" + limit + ". result.size=" + result.size() + ". lastResultIndex=" + lastResultIndex);

		return result;
	}

	/**
	 * Returns the first id of the rotated list, which is the next match, or -1 when nothing has
	 * matched.
	 */
	public int findNext(PersonalSearchHow how, String searchRequest, int fromId, PersonalDataFilterId filter) {
		List<Integer> list = findNext(how, searchRequest, fromId, filter, 1);
		if (list != null && !list.isEmpty()) {
			int id = list.get(0);
			debugLog("findNext(). query=[" + searchRequest + "]. Found next match. id=" + id);
			return id;
		}
		return -1;
	}

	/**
	 * Stops a running search but keeps the cached results and the search string.
	 */
	public void cancel() {
		stopSearchThread();
	}
}
