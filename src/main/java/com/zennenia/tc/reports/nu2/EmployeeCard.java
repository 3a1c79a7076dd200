/*
 * Builds a spreadsheet card for each given personal-record id, filled from PERSONAL rows that have
 * TYPE 'EMP' and STATUS 'AVAILABLE'. The constructor renders two default photo icons once, and
 * generateReport uses one of them for any row without a stored photo. generateReport runs in a
 * single SyncTransaction. For each id it queries the record and writes labels, values, the photo
 * and side parameters into a "ROW" template row. It then logs an audit entry through saveAudit,
 * and commits only after the loop. execute sets up the progress window, calls start() and then
 * frees the spreadsheet writer.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.audit.AuditService;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.DefaultPhotoIcons;
import com.zennenia.tc.tools.EmpVarsSet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class EmployeeCard extends Report {
	private final BufferedImage defaultPhotoEmp;
	private final BufferedImage defaultPhotoCar;
	/**
	 * Ids to export. The set's iteration order gives the row order, and its size is the progress
	 * denominator.
	 */
	private final Set<Integer> set;
	/**
	 * When this is null, saveAudit writes nothing for any row.
	 */
	private final @Nullable AuditPoint auditPoint;

	public EmployeeCard(Set<Integer> ids) {
		this(null, ids);
	}

	public EmployeeCard(@Nullable AuditPoint parentAuditPoint, Set<Integer> ids) {
		super(Common.getStr("PersonalTab.generateEmpCard.title"));
		auditPoint = AuditPoint.createNullable(AuditPointType.BUTTON, "PersonalTab.generateEmpCard", parentAuditPoint);

		set = ids;
		
        Image image = DefaultPhotoIcons.getDefaultEmpPhotoIcon().getImage();
        // The icon is copied into a 3-byte BGR image of its own size. That type has no alpha, so
        // drawImage paints transparent pixels in the given Color.BLACK.
        defaultPhotoEmp = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
        Graphics graphicsEmp = defaultPhotoEmp.getGraphics();
        graphicsEmp.drawImage(image, 0, 0, image.getWidth(null), image.getHeight(null), Color.BLACK, null);
        
        image = DefaultPhotoIcons.getDefaultCarPhotoIcon().getImage();
        defaultPhotoCar = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
	    Graphics graphicsCar = defaultPhotoCar.getGraphics();
	    graphicsCar.drawImage(image, 0, 0, image.getWidth(null), image.getHeight(null), Color.BLACK, null);
	}

	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException, SQLException {
		xlsBegin("empcard");
		SQLImage dstImg = null;
		// Preview photos are requested at 200×200.
		Dimension dim = new Dimension(200, 200);
		
		try (SyncTransaction transaction = new SyncTransaction()) {
			
			String empName = Common.getStr("ReportTemplate.EmpCard.NameEmp");
			String empPos = Common.getStr("ReportTemplate.EmpCard.Position");
			String carName = Common.getStr("ReportTemplate.EmpCard.NumberAuto");
			String carPos = Common.getStr("ReportTemplate.EmpCard.ModelAuto");
			String none = Common.getStr("ReportTemplate.EmpCard.Row.None");

			String sQuery = "SELECT PARENT_ID,EMP_TYPE,NAME,DESCRIPTION,POS,TABID,CODEKEY,CODEKEY_DISP_FORMAT,EXPTIME FROM PERSONAL WHERE ID=%d AND TYPE='EMP' AND STATUS='AVAILABLE'";
			final double MAX = 100.0;
			final double MIN = 0.0;

			// Side params
			ArrayList<SideParamType> params = SideParamTypesHolder.get()
					.getParamsInOrder(SideParamType.TableId.PERSONAL);

			int iProcessed = 0;
			// Progress is set before the query, so ids that match no row still advance it.
			// Example: with 4 ids, the third iteration sees iProcessed 2 and sets 0 + 100 × 2/4 =
			// 50.
			for (Integer id : set) {
				if (toBeTerminated()) {
					// On cancel the spreadsheet is ended with false, and the return leaves the try
					// block without commit().
					xlsEnd(false);
					return;
				}
				
				double fraction = iProcessed;
				fraction /= set.size();
				setProgressValue(MIN + (MAX - MIN) * fraction);
				iProcessed++;
				
				// An id that is missing, is not EMP or is not AVAILABLE yields no row and no audit
				// entry.
				ResultSet res = transaction.compute(connection -> connection.query(String.format(sQuery, id)));
				if (res != null && res.next()) {
					final int parentId = res.getInt("PARENT_ID");
					final PersonalDataItem.EmpType empType = PersonalDataItem.EmpType.fromString(Common.bytesToStr(res.getBytes("EMP_TYPE")));
					// Any type other than the two AUTO kinds is treated as a person. That choice
					// selects the person labels, the person default photo and the EmpVarsSet value
					// source.
					final boolean isEmp = !(empType == PersonalDataItem.EmpType.AUTO_OFFICIAL || empType == PersonalDataItem.EmpType.AUTO_PERSONAL);
					final String dep = Database.getPersonalDataHolder().getPathForDep(parentId);
					final String name = Common.bytesToStr(res.getBytes("NAME"));
					final String desc = Common.bytesToStr(res.getBytes("DESCRIPTION"));
					final String pos = Common.bytesToStr(res.getBytes("POS"));
					final String num = Common.bytesToStr(res.getBytes("TABID"));
					final Date time = res.getTimestamp("EXPTIME");
					
					byte[] codeKey = res.getBytes("CODEKEY");
					CodeKeyDispFormat dispFormat = CodeKeyDispFormat.valueOf(res.getString("CODEKEY_DISP_FORMAT"));
					String key = dispFormat.keyToString(codeKey);
					boolean bNone = dispFormat.isEmpty(codeKey);
					
					xlsWriter().beginRow("ROW");
					dstImg = SQLImage.getPreviewPhoto(id, dim, isEmp ? defaultPhotoEmp : defaultPhotoCar);
					xlsWriter().setImage("PHOTO", dstImg.getImage());
					
					xlsWriter().setValue("DEP", dep);
					xlsWriter().setValue("NAME_LABEL", isEmp ? empName : carName);
					xlsWriter().setValue("NAME", name);
					xlsWriter().setValue("POS_LABEL", isEmp ? empPos : carPos);
					xlsWriter().setValue("POS", pos);
					xlsWriter().setValue("NUM", num);
					// An empty key shows the placeholder text; otherwise the key is followed by
					// its display format in parentheses.
					xlsWriter().setValue("KEY", bNone ? none : key + " (" + dispFormat + ")");
					// A null expiry time leaves the cell empty.
					xlsWriter().setValue("EXP", time == null ? "" : Common.dateToStrNoTime(time));
					xlsWriter().setValue("COMMENT", desc);
					
					if (isEmp) {
						xlsWriter().setValueSource(new EmpVarsSet(id));
					}

					// Side params
					int paramIdx = 0;
					// Each side parameter fills the columns numbered paramIdx + 1. For example,
					// paramIdx 0 writes PARAMNAME1 and PARAMVALUE1.
					for (SideParamType sp : params) {
						paramIdx = sp.getParamIdx();
						final int finalParamIdx = paramIdx;
						String value = transaction.compute(connection -> SideParamTypesHolder.get().getSideparamValue(
								connection, SideParamType.TableId.PERSONAL, id, finalParamIdx));

						if (sp.getType() == SideParamType.Type.DATE) {
							// DATE values are parsed and reformatted without time; a value that
							// does not parse becomes empty.
							Date date = Common.strToDateNoTime2(value);
							value = date == null ? "" : Common.dateToStrNoTime(date);
						}

						xlsWriter().setValue("PARAMNAME" + (paramIdx + 1), sp.getName());
						xlsWriter().setValue("PARAMVALUE" + (paramIdx + 1), value);
					}
					// Side params

					xlsWriter().endRow();
					
					// The audit entry goes through the same transaction, so it is committed
					// together with the export.
					transaction.execute(connection -> saveAudit(connection, auditPoint, id));

				} // if
			} // for

			transaction.commit();
		}
		
		// Reached only when the loop finishes and the transaction was committed and closed.
		setProgressValue(100.0);
		xlsEnd(true);
	}
	
	/**
	 * Looks up the cached record for empId and logs an EMP_EXPORT entry with the record's name,
	 * the record as first object and its id as link.
	 */
	private void saveAudit(SqlConnection connection, @Nullable AuditPoint point, int empId) throws SQLException {
		if (point == null) {
			return;
		}
		PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
		AuditObject object = AuditObject.of(item);
		
		AuditDescription description = AuditDescription.of(AuditAction.EMP_EXPORT, item.name);
		AuditLog auditLog = AuditLog.builder(point, description)
				.firstObject(object)
				.objLink(item.id)
				.build();
		AuditService.log(connection, auditLog);
	}

	@Override
	public ReportParamPanel createReportParamPanel() {
		// There is no parameter panel; execute ignores its argument.
		return null;
	}

	@Override
	public void execute(ReportParamPanel paramPanel) {
		setProgressValue(0);
		setCancelable(true, null);
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true);

		this.start();
		
		// Frees the spreadsheet writer right after start() returns.
		xlsFree();
	}

} // class EmployeeCard
