/*
 * Prints badges for a set of employee ids inside a progress dialog. progressProcess loads each
 * requested, available employee's two badge ids, looks up those badges' width and height, and
 * groups employees whose badges share one size. For each size it finds a print configuration and
 * builds a page layout from it. It then splits the employees into batches by the pagination
 * setting and hands each batch to a PageGenerator that sends images to the printer. An employee or
 * size that cannot be printed is skipped with a log line, after which the dialog shows its text
 * and stays open after completion.
 */
package com.zennenia.tc.badges.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.badges.base.Db267port;
import com.zennenia.tc.badges.generator.GenerateMode;
import com.zennenia.tc.badges.generator.OptimizedPageLayout;
import com.zennenia.tc.badges.generator.PageGenerator;
import com.zennenia.tc.badges.generator.PageLayout;
import com.zennenia.tc.badges.generator.SimplePageLayout;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.badges.BadgePrintConfig;
import com.zennenia.tc.param.badges.BadgePrintConfigItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class GenerationDialog extends ProgressDialog {
	
	//
	// Classes
	//
	
	public static class EmpBadgeIds {
		public int empId = -1;
		public String name = null;
		public int badgeA = -1;
		public int badgeB = -1;
	}
	
	/**
	 * Key for grouping employees: badges with different ids but equal width and height fall into
	 * one group. The hash is 31*width+height, so 850x540 gives 26890.
	 */
	private static class BadgeSize {
		public int width = -1;
		public int height = -1;
		
        @Override
        public int hashCode() {
            return 31 * width + height;
        }

        @Override
        public boolean equals(Object obj) {
        	if (obj == null) { return false; }
        	if (!(obj instanceof BadgeSize)) { return false; }
        	final BadgeSize objImpl = (BadgeSize)obj;
        	if (width != objImpl.width) { return false; }
        	if (height != objImpl.height) { return false; }
        	return true;
        }		
	}
	
	//
	// Construction
	//
	
	private GenerationDialog(final JFrame parent) {
		super(parent, Common.getStr("Badges.GenerationDialog.Title"));

		// The dialog can be cancelled, hides its text log until a problem is logged, and closes
		// itself when done unless progressProcess turns that off.
		setCancelable(true, null);
		
		setTextFieldVisible(false);
		
		setCloseAfterCompletion(true);
	}
	
	private GenerationDialog(final JDialog parent) {
		super(parent, Common.getStr("Badges.GenerationDialog.Title"));

		setCancelable(true, null);
		
		setTextFieldVisible(false);
		
		setCloseAfterCompletion(true);
	}
	
	//
	// Message processing
	//
	
	public static void execute(final JFrame parent, final Set<Integer> emps) {
		// Db267port.execute runs before the dialog is built. emps must be set before start,
		// because progressProcess reads it.
		Db267port.execute();
		final GenerationDialog instance = new GenerationDialog(parent);
		instance.emps = emps;
		instance.start();
	}
	
	public static void execute(final JDialog parent, final Set<Integer> emps) {
		Db267port.execute();
		final GenerationDialog instance = new GenerationDialog(parent);
		instance.emps = emps;
		instance.start();
	}
	
	//
	// Helpers
	//
	
	public static ArrayList<EmpBadgeIds> loadBadgeIds(final Set<Integer> emps) throws SQLException {
		// Throws SQLException from the query; the connection is released in finally either way.
		SqlConnection xSqlConnection = null;
		final ArrayList<EmpBadgeIds> empBadgeIds = new ArrayList<EmpBadgeIds>();
		try {
			xSqlConnection = SqlPool.alloc();
			final StringBuilder sb = new StringBuilder();
			sb.append("SELECT ID,NAME,BADGE,BADGEB FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'");
			// Up to 100 ids are filtered in SQL with an IN list. Above that, every available
			// employee is read and only the contains check below filters them; for example, 150
			// ids give a query with no ID condition.
			if (emps.size() <= 100) {
				sb.append(" AND ID IN (");
				boolean first = true;
				for (Integer empId: emps) {
					if (first) { first = false; } else { sb.append(","); }
					sb.append(empId);
				}
				sb.append(")");
			}
			final ResultSet xSqlRes = xSqlConnection.query(sb.toString());
			while (xSqlRes.next()) {
				final int empId = xSqlRes.getInt("ID");
				final String name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
				final int badgeA = xSqlRes.getInt("BADGE");
				final int badgeB = xSqlRes.getInt("BADGEB");
				// Keeps rows with a positive, requested id and at least one badge id of 1 or more.
				// getInt returns 0 for SQL NULL, so a missing side does not count.
				if ((empId >= 1) && emps.contains(empId) && ((badgeA >= 1) || (badgeB >= 1))) {
					final EmpBadgeIds x = new EmpBadgeIds();
					x.empId = empId;
					x.name = name;
					x.badgeA = badgeA;
					x.badgeB = badgeB;
					empBadgeIds.add(x);
				}
			}
		} finally {
			SqlPool.release(xSqlConnection);
		}
		return empBadgeIds;
	}

	@Override
	protected void progressProcess() {
		// There is nothing to print for a null or empty set.
		if ((emps == null) || (emps.size() < 1)) { return; }
		SqlConnection xSqlConnection = null;
		
		// Load all personnel
		ArrayList<EmpBadgeIds> empBadgeIds = null;
		try {
			empBadgeIds = loadBadgeIds(emps);
		} catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
			return;
		}
		
		// Load all badges
		final HashSet<Integer> badgeIds = new HashSet<Integer>();
		// Collecting both sides into a set queries a badge shared by many employees only once. Ids
		// of 0 or less may enter the set, but they are never looked up below.
		for (EmpBadgeIds x: empBadgeIds) {
			badgeIds.add(x.badgeA);
			badgeIds.add(x.badgeB);
		}
		final HashMap<Integer, BadgeSize> badgeIdToSize = new HashMap<Integer, BadgeSize>();
		try {
			xSqlConnection = SqlPool.alloc();
			final StringBuilder sb = new StringBuilder();
			sb.append("SELECT ID,WIDTH,HEIGHT FROM BADGES2 WHERE ID IN (");
			boolean first = true;
			for (Integer badgeId: badgeIds) {
				if (first) { first = false; } else { sb.append(","); }
				sb.append(badgeId);
			}
			sb.append(")");
			final ResultSet xSqlRes = xSqlConnection.query(sb.toString());
			while (xSqlRes.next()) {
				final int badgeId = xSqlRes.getInt("ID");
				final int width = xSqlRes.getInt("WIDTH");
				final int height = xSqlRes.getInt("HEIGHT");
				final BadgeSize x = new BadgeSize();
				x.width = width;
				x.height = height;
				badgeIdToSize.put(badgeId, x); 
			}
		} catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
			return;
		} finally {
			SqlPool.release(xSqlConnection);
		}
		
		// Emps grouped by badge sizes
		final HashMap<BadgeSize, HashSet<Integer>> sizeToEmps = new HashMap<BadgeSize, HashSet<Integer>>();
		totalEmps = 0;
		for (EmpBadgeIds x: empBadgeIds) {
			// A side whose id is 0 or less, or that has no row in BADGES2, becomes null.
			final BadgeSize badgeA = (x.badgeA > 0) ? badgeIdToSize.get(x.badgeA) : null;
			final BadgeSize badgeB = (x.badgeB > 0) ? badgeIdToSize.get(x.badgeB) : null;
			if ((badgeA == null) && (badgeB == null)) { continue; }
			// Both sides must have the same size, since a whole group is laid out for one size;
			// otherwise the employee is logged and skipped.
			if ((badgeA != null) && (badgeB != null) && ((badgeA.width != badgeB.width) || (badgeA.height != badgeB.height))) {
				addLogLine(Common.getStr("Badges.GenerationDialog.SidesHaveDiffSize") + " " + x.name);
				setTextFieldVisible(true);
				setCloseAfterCompletion(false);
				continue;
			}
			// An employee with one usable side is grouped by that side's size.
			BadgeSize badgeSize = (badgeA != null) ? badgeA : badgeB;
			HashSet<Integer> empsForSize = sizeToEmps.get(badgeSize);
			if (empsForSize == null) {
				empsForSize = new HashSet<Integer>();
				sizeToEmps.put(badgeSize, empsForSize);
			}
			empsForSize.add(x.empId);
			// totalEmps counts only grouped employees and is the denominator for progress.
			totalEmps++;
		}
		
		BadgePrintConfig.load();
		
		processedEmps = 0;
		
		// Process emps per size
		for (Map.Entry<BadgeSize, HashSet<Integer> > sizeToEmpsEntry: sizeToEmps.entrySet()) {
			BadgeSize badgeSize = sizeToEmpsEntry.getKey();
			// This local emps is the group for one size and shadows the field.
			HashSet<Integer> emps = sizeToEmpsEntry.getValue();

			BadgePrintConfigItem printConfig = BadgePrintConfig.getForSize(badgeSize.width, badgeSize.height);
			
			if (printConfig == null) {
				// Pixels at 254 per inch times 2.54 give centimetres, which is width/100, so 850
				// pixels prints as 8.5.
				String sizeStr = String.format("%.1f x %.1f", badgeSize.width / 254.0 * 2.54, badgeSize.height / 254.0 * 2.54);
				addLogLine(Common.getStr("Badges.GenerationDialog.NoConfigForSize") + " " + sizeStr);
				setTextFieldVisible(true);
				setCloseAfterCompletion(false);
				continue;
			}
			
			PageLayout pl = null;
			// Layout id 1 is not rotated, 2 is rotated and 3 is optimized; any other id falls back
			// to not rotated.
			if (printConfig.getLayoutId() == 1) {
				pl = new SimplePageLayout(PageLayout.BadgeOrientation.NOTROTATED);
			} else if (printConfig.getLayoutId() == 2) {
				pl = new SimplePageLayout(PageLayout.BadgeOrientation.ROTATED);
			} else if (printConfig.getLayoutId() == 3) {
				pl = new OptimizedPageLayout();
			} else {
				pl = new SimplePageLayout(PageLayout.BadgeOrientation.NOTROTATED);
			}
			
			pl.setPageWidth(printConfig.getPageWidth());
			pl.setPageHeight(printConfig.getPageHeight());
			pl.setPageMargins(printConfig.getLeftMargins(), printConfig.getRightMargins(), printConfig.getTopMargins(), printConfig.getBottomMargins());
			pl.setBadgeWidth(badgeSize.width);
			pl.setBadgeHeight(badgeSize.height);
			
			// Fewer than one item per page means the badge does not fit the configured page and
			// margins, so the whole size is skipped.
			if (pl.getItemsPerPage() < 1) {
				String sizeStr = String.format("%.1f x %.1f", badgeSize.width / 254.0 * 2.54, badgeSize.height / 254.0 * 2.54);
				addLogLine(Common.getStr("Badges.GenerationDialog.BadgeDoesntFit") + " " + sizeStr);
				setTextFieldVisible(true);
				setCloseAfterCompletion(false);
				continue;
			}
			
			ArrayList<HashSet<Integer>> empBatches = new ArrayList<HashSet<Integer>>();			
			int printPagination = Configuration.get().getValueInt("Badges.Misc_PrintPagination");			
			if (printPagination >= 1) {  // 	If pagination set than process personnel separately in several pages
				HashSet<Integer> currentBatch = null;
				// Fills batches of printPagination ids in HashSet iteration order; for example, 7
				// ids with pagination 3 give batches of 3, 3 and 1.
				for (Integer emp: emps) {
					if (currentBatch == null) {
						currentBatch = new HashSet<Integer>();
					}
					currentBatch.add(emp);
					if (currentBatch.size() >= printPagination) {
						empBatches.add(currentBatch);
						currentBatch = new HashSet<Integer>();
					}
				}
				if (currentBatch != null) {
					empBatches.add(currentBatch);
				}
			} else {
				// A pagination value below 1 sends the whole group as one batch.
				empBatches.add(emps);
			}
			
			for (HashSet<Integer> empBatch : empBatches) { 
				PageGenerator pg = new PageGenerator(this, null, printConfig.getPrinterName(), empBatch, pl, printConfig.getLineSeparation() == 1) ;
				pg.setPrintConfig(printConfig);
				pg.addProgressListener((processed, total) -> {
					// Adds this batch's progress to the employees finished in earlier batches and
					// sizes. With totalEmps 10, processedEmps 6 and processed 2, the bar shows
					// 80.0. totalEmps is at least 1 here because the group is non-empty.
					double a = processedEmps + processed;
					double b = totalEmps;
					setProgressValue((100.0 * a / b));
				});
				pg.generate(GenerateMode.IMAGE_TO_PRINTER);
				// Updated only after generate returns, so while a batch runs the listener sees the
				// count from earlier batches.
				processedEmps = processedEmps + empBatch.size();
			}
			
		}

		return;
	}
	
	//
	// Fields
	//
	
	private Set<Integer> emps = null;
	/**
	 * Employees in batches already passed to generate, read live by the progress listener lambdas.
	 */
	private int processedEmps = 0;	
	private int totalEmps = 0;
}
